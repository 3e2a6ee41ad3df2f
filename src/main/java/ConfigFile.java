import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.util.Enumeration;

public final class ConfigFile {
   String version;
   String imagePath;
   String installPath;
   // proxy settings via config page
   String proxy;
   String proxyPort;
   boolean useConfigPageProxy = true;
   DomainList noProxyList;
   // proxy settings via automatic proxy configuration
   String registryProxy = "";
   String registryProxyPort = "";
   // registry proxy settings; contains "1" when a proxy is enabled
   String registryProxyType = "";
   DomainList registryNoProxyList;
   String bgColor;
   String linkColor;
   String vlinkColor;
   String serverPort;
   String initPage;
   String numResults;
   Registry registry;
   ServicesFile servicesFile;
   String fileName;
   String contents;
   String defaultWhat;
   Connection connection;
   String configHelp;
   int port;
   PManager password;

   public String getPassword() {
       return password.get();
    }

   public void setPassword(String pw) {
     password.set(pw);
     try {
       password.save();
     } catch (IOException e) {
       if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:setPassword failed to save :"+e);
     }
  }

   protected synchronized String loadConfigHelp() {
    if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:loadConfigHelp:");
       DataInputStream in=null;
       StringBuffer theBuffer = new StringBuffer(500);
       try {
	   Language l = Language.current;
	   while (true) {
	       String name = "configHelp." + l.getCode() ;

	       File helpFile = new File(name);
	       if (helpFile.exists()) {
		   if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:loadConfigHelp: file="+helpFile);
		   in = new DataInputStream( new FileInputStream(helpFile));
		   if (Dispatcher.log) Dispatcher.inStreams.put(in,new String("ConfigFile:laodConfigHelp:in"));
		   
		   String inLine=in.readLine();
		   while (inLine!=null) { 
		       theBuffer.append(inLine+"\r\n");
		       inLine = in.readLine();
		   }
		   return theBuffer.toString();
	       } else {
		   if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:loadConfigHelp: ERROR file="+
							       helpFile+" not found");
		   Language parent = l.defaultLanguage();
	       
		   if (l == parent) {
		       return "";
		   } else {
		       l = parent;
		   }
	       }
	   }
       } catch (IOException e) {
	   if (e instanceof FileNotFoundException) {
	       // Add html file not found to the dispatcher logs
	       if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:loadConfigHelp:ERROR "+
							 "file configHelp.html not found "+e);
	       return "The help file 'configHelp.html' was not found."+
		   "No help is available fo the configuration page";
	   } else {
	       if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:loadConfigHelp:ERROR "+
							 "while reading file "+e);
	       return "An error occured while reading the configuration help"+
		   "the error was:"+ e;
	   }
       } finally {
	   try {
	       if (in != null) in.close();
	   } catch (IOException e2) {
	       if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:laodConfigHelp:ERROR could not close stream 'in'"+e2);
	   }
       }
    }

   
   public synchronized String getInitPage() {
    return initPage;
  }//end method getInitPage

   public synchronized void setConnection(Connection conn) {
      if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:setConnection: setting connection="+conn);
      connection = conn;
    }//end method setConnection



    // Construct the object out of the name of the config file.
    // Load values from the file
    public ConfigFile(String fName,ServicesFile servicesFile) {
      if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:<init>:SET USECONFIGPAGEPROXY to true,file name="+fName);
      useConfigPageProxy = true;
      this.password = new PManager("p.exe");
      configHelp = loadConfigHelp();
      this.servicesFile = servicesFile;
      defaultWhat = "0";
      fileName = fName;
      contents = readFile();
      processConfigFile();
  }//end c'tor ConfigFile



   // read the file
   synchronized private String readFile() {
     if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:readFile:");
     FileInputStream toRead = null;
     int charsRead = 0;
    
     try {
        File file = new File(fileName);
	toRead = new FileInputStream(file);
	if (Dispatcher.log) Dispatcher.inStreams.put(toRead,new String("ConfigFile:readFile:in"));
        int fileSize= (int)file.length();
    
        byte b[] = new byte[fileSize];
	while (charsRead < fileSize) charsRead = charsRead + toRead.read(b,charsRead,fileSize-charsRead);
	return new String(b,0);
      } catch (IOException ioe) { 	// failed to read the config file...
	if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:readFile:ERROR problem with file "+
										fileName+" "+ioe);
	return "";
      } finally {
	try {
	    if (toRead != null) toRead.close();
	} catch (IOException ioe)  {		
		if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:readFile:ERROR could close stream 'in'");
	    }
      }// end try/catch/finally
    }//end method readFile



   // set if the proxy used comes from the config page as manual
   // set or from the automatic proxy configuration
   public synchronized void useConfigPageProxy(boolean use) {
      if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:useConfigPageProxy: SETTING TO "+use);
      // set the no proxy lists for all the servces 
      if (use) {
	// manual proxy
	servicesFile.setServicesNoProxy(noProxyList);
      }   
      useConfigPageProxy = use;
    }// end method useConfigPageProxy
   



   // returns if a given host uses the proxy server or not,
   // using either the config page or the registry settings
   public synchronized boolean useProxy(String h) {
     if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:useProxy:testing if host "+h+" uses proxy");

     if (useConfigPageProxy) {
       try {
	 if (proxy.equals("")) return false;
	 if (noProxyList.hostInDomain(h)) return false; 
	 else return true;
       } catch (MalformedURLException ue) {
	// default to using proxy
	if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:useProxy: bad host '"+h+
						  "' could not decide proxy, default to use proxy");
	return true;
      }//end try/catch
     } else { 
       // check the registry setting
       if (registryProxyType.indexOf("1")==-1) return false; // no need to check the no proxy list
       try {
	 if (registryNoProxyList.hostInDomain(h)) return false;
       else return true;
      } catch (MalformedURLException ue) {
	// default to using proxy
	if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:useProxy: bad host '"+h+
						  "' could not decide proxy, default to use proxy");
	return true;
      }//end try/catch
    }//end if/else
  }//end method useProxy


    // Returns the proxy server
    public synchronized String getProxy() {
        if (useConfigPageProxy) {
	    if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:getProxy: returning config page proxy "+proxy);
	    return proxy;
	} else  {
	    if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:getProxy: returning auto proxy "+registryProxy);
	    return registryProxy;
	}
     }//end method getProxy



   // returns the port the proxy server listens to
   public synchronized int getProxyPort() {
       if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:getProxyPort: configPageProxy?"+
								useConfigPageProxy);
       try {
	   
	   int tmp = -1;
	   if (useConfigPageProxy) tmp = Integer.parseInt(proxyPort);
	   else tmp = Integer.parseInt(registryProxyPort);
	   if (tmp<0) {
	       if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:getProxyPort: ERROR proxy <0 returning 8080 ");
	       return 8080;
	   } else {
	       if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:getProxyPort: returning proxy "+tmp);
	       return tmp;
	   }
       } catch (NumberFormatException e) {
	   if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:getProxyPort: ERROR bad proxy format, returning 8080 "+e);
	   return 8080;
       }//end try/catch
   }//end method getProxyPort
   


   // returns the list of host where the proxy will not be used
   public synchronized DomainList getNoProxyList() {
        if ( useConfigPageProxy) {
	    if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:getNoProxyList: manual proxy "+noProxyList);
	    return noProxyList;
	} else  {
	    if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:getNoProxyList: auto proxy "+registryNoProxyList);
	    return registryNoProxyList;
	} 
    }//end method getNoProxyList



      // Returns where the images are stored
      synchronized public String getImagePath() {
          return imagePath;
       }//end getImagePath



      // Returns the current version
      synchronized public String getVersion() {
          return version;
       }//end method getVersion



     // Returns the path where the program is installed 
     synchronized public String getInstallPath() { 
         return installPath;
       }//end method getInstallpath
     


    // returns the HTML body color
    synchronized public String getBgColor() {
        return bgColor;
     }//end method getbgColor
    


      // returns the link color
      synchronized public String getLinkColor() {
          return linkColor;
        }//end method getLinkColor




      // returns the visited link color
      synchronized public String getVLinkColor() {
          return vlinkColor;
        }//end method getVlinkColor




     // Returns the default service that is selected when 
     // dispatcher is started
     public synchronized String getDefaultWhat() {
         return defaultWhat;
       }//end method getDefaultWhat
     



      // set the proxy read from the automatic proxy configuration
      public synchronized void setRegistryProxy(String p,String pt,String autoProxySettings) {
	if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:setRegistryProxy: proxy="+p+
							     " port="+pt);
	registryProxy = p;
	registryProxyPort=pt;
	registryProxyType = autoProxySettings;
     }//end method setRegistryProxy




      public synchronized void setRegistryNoProxyList(DomainList list) {
	if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:setRegistryNoProxyList: list = "+list);
	registryNoProxyList = list;
      }//end method setRegistryNoProxyList



      public synchronized int getNumberOfResultsToReturn() {
          if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:getNumberOfResultsToReturn: local search only."+
				    " If no number in next line returned -1");
	  int tmp = -1;
          try {
              tmp = Integer.parseInt(numResults);
              if (tmp <-1) {
		  numResults = new String("-1"); // fix it
		  return -1;
	      }
           } catch (NumberFormatException nfe) {
	       numResults = new String("-1"); // fix it
	       return -1; 
	   }//end try/catch
          if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:getNumberOfResultsToReturn: returning "+tmp);
          return tmp; //return the number of results to return  

        }//end method getNumberOfResultsToReturn
     


     // returns the port where the server is listening 
    public synchronized String getServerPort() {
	if (serverPort!=null && !serverPort.equals("")) return serverPort;
	else {
	   if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:getServerPort:ERROR no port so returning 8866");
	  return  String.valueOf(Dispatcher.MY_DEFAULT_PORT);
	}//end if/else
     }//end method getServerPort
    
    

   // returns the String on the config file between key and end key as a string
   public synchronized String getValue(String key, String endKey) {
      int startIndex = indexOfIgnoreCase(contents,key);
      int endIndex = indexOfIgnoreCase(contents,endKey);
      // return the key without the end key as a string
      if ((startIndex>-1)&&(endIndex>-1)&&(endIndex>startIndex)) {
	return contents.substring(startIndex+key.length(),endIndex);
      } else  return ""; //return an empty string
    }//end method getValue
    


     // retrieves the values for config elements form the file
     private synchronized void processConfigFile() {
       if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:processConfigFile: loading values from file");
        
        // find the path to the current directory where the program
        // was called from....
        String dir = System.getProperty("user.dir");
        imagePath =  new String(dir+"\\Images\\");
        installPath = new String(dir+"\\");


	// initialize the needed values
        version = getValue("VERSION=", "|END_VERSION");
        proxy = getValue("PROXY=", "|END_PROXY");
        proxyPort = getValue("PROXY_PORT=", "|END_PROXY_PORT");
        useConfigPageProxy =(getValue("USE_CONFIG_PAGE_PROXY=","|END_USE_CONFIG_PAGE_PROXY").equals("true"));
        noProxyList = new DomainList(getValue("NO_PROXY=","|END_NO_PROXY"));
       


	// read from the registry the port on which the server is listening
	// if cannot find it in the registry, read from configFile
	String key = new String("\\HKEY_CURRENT_USER\\SOFTWARE\\DigitalEquipmentCorporation\\AltaVista Search\\My CD-ROM\\1.0");
	String prop = new String("Server Port");
	registry = new Registry();
	serverPort = registry.fetchRegistry(key, prop);
	if (serverPort==null || serverPort.length()==0) serverPort = getValue("SERVER_PORT=","|END_SERVER_PORT");
	initPage = getValue("INIT_PAGE=", "|END_INIT_PAGE");
	numResults = getValue("NUMBER_RESULTS=", "|END_NUMBER_RESULTS");
	bgColor = getValue ("BACKGROUND_COLOR=", "|END_BACKGROUND_COLOR");
	linkColor=  getValue("LINK_COLOR=", "|END_LINK_COLOR");
	vlinkColor = getValue("VISITED_LINK_COLOR=", "|END_VISITED_LINK_COLOR");
	defaultWhat = getValue("DEFAULT_WHAT=","|END_DEFAULT_WHAT");
	if (defaultWhat.equals("")) defaultWhat = new String("0");
	if (numResults == null || numResults.equals("")) numResults = new String("-1");

 	if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:processConfigFile: installPath="+installPath+
			 "\r\nversion="+version+
			 "\r\nproxy="+proxy+
			 "\r\nproxyPort="+proxyPort+
			 "\r\nuseConfigPageProxy="+useConfigPageProxy+
		         "\r\nnoProxyList="+noProxyList+                              
			 "\r\nimagePath="+imagePath+
			 "\r\nserverPort="+serverPort+
			 "\r\ninitPage="+initPage+
			 "\r\nnumResults="+numResults+
		         "\r\ndefaultWhat="+defaultWhat);
       }//end method processConfigFile
       




    // does a string search for "find" in "stringToSearch" returning the index
    // ignoring case
    private static int indexOfIgnoreCase(String stringToSearch,String find) {
      return stringToSearch.toLowerCase().indexOf(find.toLowerCase());
    }// end method indexOfIgnoreCase



    // encodes a value so that it is shown as plain text in the html page
    private static String htmlEncode(Object value) {
      String s = String.valueOf(value);
      StringBuffer out = new StringBuffer(s.length()+16);
      for (int i=0; i<s.length(); i++) {
	char c = s.charAt(i);
	switch (c) {
	case '&': out.append("&amp;"); break;
	case '<': out.append("&lt;"); break;
	case '>': out.append("&gt;"); break;
	case '"': out.append("&quot;"); break;
	case '\'': out.append("&#39;"); break;
	default: out.append(c);
	}
      }
      return out.toString();
    }// end method htmlEncode
   


       
     // extracts the parameters from theQuery and updates the 
     // configuration file accordingly   
     public synchronized String config(QueryParser theQuery,Browser browser) {
       if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:config:theQuery="+theQuery+
					" \r\nbrowser type="+browser.getBrowserType());
       String tempValue; // a temporary value to store the different parameters
       // parse the query to get the parameter values

       boolean changedProxySource=false;
       if (theQuery.getValueUrlDecoded("proxydetect").equals("auto")) {
	 // if need to change proxy get it from autoconfig stuff
	 if (useConfigPageProxy) changedProxySource = true;
	 useConfigPageProxy=false;

	 if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:config:detected request to use auto proxy, is this a change in proxy source?"+changedProxySource+
						   "\r\n going to read registry, if fails will set source to manual");
	 // read the automatic proxy settings
	 AutoProxyConfigurator.autoConfig(browser.getBrowserType()); 
	 if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:config:proxy should be auto if read registry correctly, is it manual?"+
						   useConfigPageProxy);	 
       } else {// use manual proxy methods         
	   if (!useConfigPageProxy) changedProxySource=true; // use to be auto
	   useConfigPageProxy=true;  
	   if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:config: setting proxy source to manual: proxy changed = "+
						     changedProxySource);
       }// end if/else

       tempValue = theQuery.getValueUrlDecoded("defaultwhat");
       if (tempValue.equals("")) tempValue = "0"; 
       if  (theQuery.getValueUrlDecoded("del").equals(tempValue)) tempValue = "0"; // deleted service can't stay default
       if (!tempValue.equals(defaultWhat)) {
	   if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:config: change in default what from "+defaultWhat+" to "+tempValue+
						     " call services file to update init page menu");
	   defaultWhat = tempValue;
	   servicesFile.updateInitPage();
       }//end if defaultWhat change
 
 
       tempValue = theQuery.getValueUrlDecoded("proxy");	//fix manual proxy
       if (useConfigPageProxy) {
	 int index = tempValue.indexOf(":");
	 if (index!=-1) {
	   proxy = tempValue.substring(0,index);
	   if (index==tempValue.length()-1) proxyPort="8080";
	   else proxyPort = tempValue.substring(index+1);
	 } else {
	   proxy = tempValue;
	   proxyPort="8080";
	 }//end if else		 
	 noProxyList =  new DomainList(theQuery.getValueUrlDecoded("noproxy"));
	 if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:config: Since manual proxy updating manual proxy="+
						   proxy+" proxyPort="+proxyPort+" noProxyList="+noProxyList);
       }//end if proxyManual

       tempValue = theQuery.getValueUrlDecoded("nres");
       if (tempValue.toLowerCase().equals("all")) numResults=new String("-1");
       else numResults = tempValue;

       servicesFile.configure(theQuery);  //update services

       if (useConfigPageProxy) {
	 if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:config: manual proxy, setting all services using the list "+
						   noProxyList); 
	 if (proxy.equals("")) servicesFile.setAllServicesUseProxy(false);
	else servicesFile.setServicesNoProxy(noProxyList);
      } else {
	if (registryProxyType.indexOf("1")!=-1) {
	    // proxy exists and valid
	    if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:config: auto proxy updating all services using list "+
						      registryNoProxyList); 
	    
	    servicesFile.setServicesNoProxy(registryNoProxyList);
	} else {
	    // not valid proxy
	    servicesFile.setAllServicesUseProxy(false);
	}// end set all or 
      }//end if/else setting the services proxy lists    
      // update the server port
      updateInitHTMLPage(theQuery.getValueUrlDecoded("serverport"));
      updateConfigFile(); // written once the new port is taken
      // the language chosen on the page reloads the messages and the start page
      tempValue = theQuery.getValueUrlDecoded("llang");
      if (!tempValue.equals("")) Language.current.setCode(tempValue);
      return "OK";
    }//end method config




   // method that updates the init html pages
   // to the new server port
   public synchronized void updateInitHTMLPage(String port) {
      String filename = initPage;
      File f = new File(filename);
      if (f.exists()) updateOneInitPage(port,f);
      int index = filename.indexOf(".");
      Enumeration languages = Dispatcher.langManager.languages();
      while (languages.hasMoreElements()) {
	  String lang = (String) languages.nextElement();
	  if (lang.equals("")) continue;
	  File currentFile;
	  if (index != -1) {
	      currentFile = new File(filename.substring(0,index)+lang+filename.substring(index));
	  } else {
	      currentFile = new File(filename+lang);
	  }
	  if (currentFile.exists()) {
	      updateOneInitPage(port,currentFile);
	  }
      }
      serverPort = port;
   }






   public synchronized void updateOneInitPage(String port,File file) {
      if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:updateInitHtmlPage: if new port update init page serverPort="+port);
      String oldPort =  serverPort;
      if (!oldPort.equals(port)) { // have to update init page
	 if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:updateInitHtmlPage: new port detected updating "+
						   initPage);
         try {
	   int fileLength= (int)file.length();
	   FileInputStream init =new FileInputStream(file);
	   if (Dispatcher.log) Dispatcher.inStreams.put(init,new String("ConfigFile:updateInitHTMLPage:in"));
	   byte b[] = new byte[fileLength]; // read init page into byte[]
	   int charsRead=0;
	   while (charsRead<fileLength) {
	       charsRead=charsRead+init.read(b,charsRead,fileLength-charsRead);
	   }          
	   String initString = new String(b,0);
	   initString = changePortTo("127.0.0.1:",port,initString);
	   initString = changePortTo("127.0.0.1:",port,initString);
	   
	   init.close();
	   // write the string out again
	   PrintStream writeTo = new PrintStream(new FileOutputStream(file));
	   if (Dispatcher.log) Dispatcher.outStreams.put(writeTo,new String("ConfigFile:updateInitHTMLPage:out"));
	   writeTo.println(initString);
	   writeTo.close();
	 } catch (IOException e2) {
	     if(Dispatcher.log) Dispatcher.logPrintln("ConfigFile:updateInitHtmlPage:ERROR Problem with initPage: "+e2);
         }
	 wakeServer(oldPort);
       }//end if change in port
    }//end updateOneInitPage



    // method wakes up the server listening on the old port
    protected synchronized void wakeServer(String oldPort) {
       if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:wakeServer:oldPort="+oldPort);
       int oPort;
       try {
	  oPort = Integer.parseInt(oldPort);
       } catch (NumberFormatException nfe) {
	  if (Dispatcher.log) Dispatcher.logPrintln("configFile:wakeServer:ERROR Tried to connect to server at port "+
						    oldPort+ " but the format of this port is wrong.");
	  return;
       }//end try/catch
       updateConfigFile();
       try {	
	  Socket dummy = new Socket("localhost",oPort);
	  if (Dispatcher.log) Dispatcher.sockets.put(dummy,new String("ConfigFile:WakeServer:socket"));
	  try {
	      Thread.sleep(1000);
         }catch (InterruptedException ie) {}
	  dummy.close();
       } catch (IOException e) {
	  if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:wakeServer:Error while talking to server:"+e);
       }
    }//end wakeServer



    // method that switches the old port number to the new port
    public synchronized String  changePortTo(String find,String newPort,String file) {
       if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:changePortTo:word="+find+" newPort="+newPort);
       StringBuffer buf = new StringBuffer(2000);
       int index = file.indexOf(find);
       int lastIndex=0;
       if (index==-1) {
	  if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:changePortTo: ERROR could not find "+find+
						    " in the file");
	  return file;
       }//end if not found
       while (index!=-1) {
	  buf.append(file.substring(lastIndex,index+find.length()));
	  buf.append(newPort);
	  lastIndex = file.indexOf("/",index); // copy up to next '/'
	  if (lastIndex==-1) {
	     if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:changePortTo: ERROR didn't find terminating '/'");
	     return file;
          }//end if
	  index = file.indexOf(find,lastIndex);
       }//end while searching
       buf.append(file.substring(lastIndex));
       return buf.toString();
    }//end method changePortTo



    // method writes out the updated options to the config file
    protected synchronized void updateConfigFile() {
      if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:updateConfigFile");
      try {
	File file = new File(fileName);
	FileOutputStream configFileOut = new FileOutputStream(file);
	if (Dispatcher.log) Dispatcher.outStreams.put(configFileOut,new String("ConfigFile:updateConfigFile:out"));
	PrintStream toWrite = new PrintStream(configFileOut);
	if (Dispatcher.log) Dispatcher.outStreams.put(toWrite,new String("ConfigFile:updateConfigFile:printOut"));
        // write it out to the file
        toWrite.print("A configuration file for the AltaVista dispatcher\r\n");
        toWrite.print("PROXY="+proxy+"|END_PROXY\r\n");
	toWrite.print("PROXY_PORT="+proxyPort+"|END_PROXY_PORT\r\n");
        toWrite.print("USE_CONFIG_PAGE_PROXY="+useConfigPageProxy+"|END_USE_CONFIG_PAGE_PROXY\r\n");
	toWrite.print("NO_PROXY="+noProxyList+"|END_NO_PROXY\r\n");
        toWrite.print("//menu options for the servers text;URL;path to cgi;include in menu\r\n");
        toWrite.print("//must include the last '/'\r\n");
        toWrite.print("IMAGE_PATH="+imagePath+"|END_IMAGE_PATH\r\n");
       
        toWrite.print("INSTALL_PATH="+installPath+"|END_INSTALL_PATH\r\n");
        toWrite.print("VERSION="+version+"|END_VERSION\r\n");
	toWrite.print("NUMBER_RESULTS="+numResults+"|END_NUMBER_RESULTS\r\n");
        toWrite.print("DEFAULT_WHAT="+defaultWhat+"|END_DEFAULT_WHAT\r\n");
	toWrite.print("INIT_PAGE="+initPage+"|END_INIT_PAGE\r\n");
        if (serverPort!=null && !serverPort.equals(""))
           toWrite.print("SERVER_PORT="+serverPort+"|END_SERVER_PORT\r\n");
      else  toWrite.print("SERVER_PORT="+Dispatcher.MY_DEFAULT_PORT+"|END_SERVER_PORT\r\n");
        toWrite.print("BACKGROUND_COLOR="+bgColor+"|END_BACKGROUND_COLOR\r\n");
        toWrite.print("LINK_COLOR="+linkColor+"|END_LINK_COLOR\r\n");
        toWrite.print("VISITED_LINK_COLOR="+vlinkColor+"|END_VISITED_LINK_COLOR\r\n");
        toWrite.print("HIT_COLOR="+getValue("HIT_COLOR=", "|END_HIT_COLOR")+"|END_HIT_COLOR\r\n");
      configFileOut.close();
      } catch (IOException ioe) { // failed to write the config file...
      if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:updateConfigFile: ERROR problem with file "+
						fileName+" "+ioe);
      return;
      }//end try/catch           
 }//end method updateConfigFile 






     // this method looks for "theCurrentOption" in options and changes the html
     // so that the current option is chosen default in the options box.
    private synchronized String conserveState(String options,String theCurrentOption)  {
      if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:conserveState: options="+
						options+" theCurrentOption="+theCurrentOption);
      if ((theCurrentOption==null)||(theCurrentOption.equals(""))) return options;
      int index = indexOfIgnoreCase(options,"OPTION VALUE="+theCurrentOption);
      // the value of an option may also be written between quotes
      if (index ==-1) {
	  index =  indexOfIgnoreCase(options,"OPTION VALUE=\""+theCurrentOption);
	  if (index !=-1 ) index = index + 15;
      } else index = index+13;
	   
      int length = theCurrentOption.length();
      if (index!=-1) // found it 
	return options.substring(0,index+length)+" SELECTED "+options.substring(index+length);         else return options;
     }//end method stateConserve
 
     
           

    synchronized public String getConfigurationPage() {
	if (Dispatcher.log) Dispatcher.logPrintln("ConfigFile:getConfigurationPage");
	StringBuffer page = new StringBuffer(1000);
	//convert numResults to a string the user can view
	String nres;
	if (numResults.toLowerCase().equals("-1")) nres = new String("all");
	else nres = numResults;
	
	page.append("<html><head><title>"+Dispatcher.messages.getMessage("59")+"</title></head>");
	page.append( "<body    bgcolor=\"#ffffff\"  text=\"#000000\"  link=\"#0000ee\" vlink=\"551a8b\" alink=\"ff0000\">");
	page.append("<center> \n");
	page.append("<form method=GET action=/>\n"); 
	page.append("<h3 align=center><font size=5>"+Dispatcher.messages.getMessage("35")+"<br></font></h3>");
	page.append("<font size=-1>"+Dispatcher.messages.getMessage("36")+" ");
	page.append(version);
	page.append("</font>");
	
	if (Dispatcher.timeBombDate!=null) {
	    long dsl = (Dispatcher.timeBombDate.getTime()-System.currentTimeMillis())/(1000*60*60*24);
	    page.append("<br> <font size=-1>"+Dispatcher.messages.getMessage("88")+" "+Dispatcher.timeBombDate
			+" "+Dispatcher.messages.getMessage("91")+" "+dsl+" "+Dispatcher.messages.getMessage("89")+
			"</font>");
	}
	page.append("<div align=center><br> "); 
	page.append(servicesFile.getHtmlConfig()); //get the menu items
	page.append("\r\n<p></p></div></center><input type=hidden name=pg value=config>");		    
	//get the default service menu and the languages menu	    
	page.append("<div align=center><center>");
	page.append("<table border=1 width=70%><tr><th widht=50% colspan=2 align=CENTER><font size=4><strong>");
	page.append(Dispatcher.messages.getMessage("43") +"</th></strong></font></tr>\r\n");
	page.append("<tr><td width=50%><b>");
	page.append(Dispatcher.messages.getMessage("44")+
		    "</b></td><td><SELECT name=del size=1>");
	page.append("<option SELECTED value=-1>"+
				 Dispatcher.messages.getMessage("81"));
	page.append(servicesFile.getHtml("","del",false));
	page.append("</SELECT></td></tr>\r\n" );
	page.append("<tr><td width=50%><b>"+ Dispatcher.messages.getMessage("45")+
			    "</td>\r\n<td></b>" +
			    "<input type=text name=newhost size=32 maxlength=200 value=\"http://\">" +
		"</td></tr>\r\n");
	
	page.append("<tr><td width=50%><b>"+ Dispatcher.messages.getMessage("46") +
		    "</td></b>\r\n<td>");
	page.append(servicesFile.getHtml(defaultWhat,"defaultwhat",true));
	page.append("</td></tr></table><p></p></center></div>\r\n"); 
	//add the reload button and link to my pages	    
	page.append("<div align=center><center><br><table border=1><tr><td><a href=\"http://127.0.0.1:");
	page.append(htmlEncode(serverPort)+"/?pg=indexer\"> "+
		    "<b>"+Dispatcher.messages.getMessage("47")+
		    "</a></b></td><td>\r\n<input type=submit value=\""+
		    Dispatcher.messages.getMessage("48")+
		    "\"></td><td>\r\n"+
		    "<a href=\"#service\"><b> "+Dispatcher.messages.getMessage("49")+
		    "</b></a></td></tr></table><p></p></center></div>\r\n");   
	page.append(Dispatcher.langManager.getHtmlConfig());
	
	// then the default options
	page.append("<div align=center><center><table border=1 width=70%>");
	page.append( "<tr><td align=center colspan=2 width=55%><font size=4><strong>"+
		   Dispatcher.messages.getMessage("50")+"</strong><br></font>\r\n"+
		   "<font size=3><strong>"+Dispatcher.messages.getMessage("51")+"</strong></font></td></tr>");
        
	 page.append("<tr><td width=55%><strong>"+Dispatcher.messages.getMessage("52")+
		   "</strong></td><td>");
	 if (useConfigPageProxy) {	
	     page.append( "<input type=radio         name=proxydetect value=auto><strong>"+
			  Dispatcher.messages.getMessage("53")+"</strong>"+
			  " <input type=radio checked name=proxydetect value=manual><strong>"+
			  Dispatcher.messages.getMessage("54")+"</strong>  "+
			    "  ");
	 } else {
	     page.append( "<input type=radio checked name=proxydetect value=auto><strong>"+
			  Dispatcher.messages.getMessage("53")+"</strong>"+
			  "<input type=radio         name=proxydetect value=manual><strong>"+
			  Dispatcher.messages.getMessage("54")+"</strong>  "+
			    "  " );	         
	 }// end if/else
	 page.append("</td></tr>\r\n");  
	 // now the information for the proxy   
	 page.append("<tr><td with=55%><strong><a name=\"changeProxy\"</a>\r\n");
	 if (useConfigPageProxy) {
	     page.append(Dispatcher.messages.getMessage("55")+"</strong></td>\r\n<td>");
	     page.append("<input name=proxy size=25 maxlength=200 value=\""); // set up current proxy value
	     if (!proxy.equals("")) page.append(htmlEncode(proxy)+":"+htmlEncode(proxyPort));
	     page.append("\">\r\n");
	 } else {
	     page.append(Dispatcher.messages.getMessage("60")+"</strong></td>\r\n");
	     if (registryProxyType.indexOf("1")!=-1) {   // have valid proxy value		 
		 page.append("<td><i>");
		 page.append( htmlEncode(registryProxy)+":"+htmlEncode(registryProxyPort)+" </i></td></tr> \r\n");
	     } else  { 
		 // no proxy stored for dispatcher don't use it
		 page.append("<td><i> "+Dispatcher.messages.getMessage("61"));
		 page.append("</i></td></tr>\r\n");
	     }
	 }
	 if (useConfigPageProxy) {
	     page.append("<tr><td width=55%><strong>"+Dispatcher.messages.getMessage("56")+
			 "</strong></td>\r\n<td><textarea name=noproxy cols=20 rows=2 >");
	     page.append(htmlEncode(noProxyList)+"</textarea>\r\n</td></tr>"); 
	 } else {
	     page.append("<tr><td width=55%><strong>"+Dispatcher.messages.getMessage("62")+
			 "</strong></td>\r\n");
	     if (registryProxyType.indexOf("1")!=-1) {   // have valid proxy value		 
		 page.append("<td><i>");
		 page.append( htmlEncode(registryNoProxyList)+"</i></td></tr>\r\n");
	     } else  { 
		 // no proxy stored for dispatcher don't use it
		 page.append("<td><i> "+Dispatcher.messages.getMessage("63"));
		 page.append("</i></td></tr>\r\n");
	     }
	 }
	 
	// now the rest of the options
	page.append("<tr><td><b>"+Dispatcher.messages.getMessage("57")+
		    "</b></td>\r\n<td><input name=nres"+
		    " size=10 maxlength=200 value=\""+htmlEncode(nres)+"\"></td></tr>\r\n" );
	page.append("<tr><td width=55%><strong>"+Dispatcher.messages.getMessage("58")+
			    "</strong></td>" +
			    "<td><input name=serverport size=10 maxlength=200 value=\""+
			    htmlEncode(serverPort)+"\"></td></tr>\r\n");
	page.append("</table><p></p></center></div>\r\n");
	// reload the help so it follows the current language
	configHelp = loadConfigHelp();
	return (page.toString()+configHelp+"</form>\n</body></center>\n</html>\n");
    }
}//end class configFile
