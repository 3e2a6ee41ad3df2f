/*
 * Relays one search request from a local browser connection to a remote search service, and pipes
 * the reply back. The constructor picks the target from the parsed query. A numeric what is a menu
 * id looked up in the services file; otherwise what and base select either a listed service or an
 * unknown base. openService and openUnknownService open a stream with getProxyStream or
 * getDirectStream, which build the outgoing query with getAVQuery, and then readAStream copies the
 * response to the browser. If a first connection fails, or the first response line lacks 200,
 * readRegistry reruns AutoProxyConfigurator.autoConfig and retries once when the settings changed.
 * The socket and stream fields are shared across these methods and are released by closeStreams
 * and by readAStream's finally block.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;

/**
 * Each instance serves a single browser request, and the constructor runs the whole relay before
 * returning.
 */
public final class AVConnection{
    QueryParser theQuery;
    AVBrowser browser;
    ServicesFile servicesFile;
    ConfigFile configFile;
    /**
     * what and lang keep the URL-encoded form taken from the query, while base is decoded, because
     * base is used as a host and path string for sockets and lookups.
     */
    String what;
    String lang;
    String base;
    /**
     * Language of the chosen listed service; it stays null for an unknown service and only appears
     * in log lines.
     */
    String serviceLang;
    /**
     * Number of bytes asked for on each read while piping the response body.
     */
    int BUFFER_SIZE=10000;
    AutoProxyConfigurator autoProxyConfig;
    /**
     * Set only by openService, so it is null for unknown services, which makes readRegistry give
     * up at once.
     */
    aService chosenService;
    /**
     * Header text appended after the request line in both proxy and direct requests; empty when
     * the browser had none.
     */
    String httpHeader;
    /**
     * Proxy socket and its two streams, set by getProxyStream and closed by closeStreams or by
     * readAStream's finally block.
     */
    Socket realProxy;
    DataInputStream proxyIn;
    PrintStream proxyOut;
    /**
     * Stream currently piped to the browser; readAStream may swap it for the stream from a retried
     * connection.
     */
    InputStream altaVistaIn;
    /**
     * Socket of a direct connection, opened by getDirectStream.
     */
    Socket avSocket;

    
    public AVConnection(QueryParser _theQuery, 
                        AVBrowser _browser, 
                        ServicesFile _servicesFile, 
                        ConfigFile _configFile, 
                        AutoProxyConfigurator _autoProxyConfig) throws BrowserDoneException{
       
        if (Dispatcher.log==true){
            Dispatcher.logPrintln("AVConnection:<init>: theQuery="+_theQuery);
        }

        theQuery=_theQuery;
        // Example: for what=rhubarb and base=search.example the term is searched at that base,
        // while what=12 instead selects menu entry 12 of the services file.
        what=theQuery.getValueUrlEncoded("what");
        lang=theQuery.getValueUrlEncoded("lang");
        base=theQuery.getValueUrlDecoded("base");
        browser=_browser;
        autoProxyConfig=_autoProxyConfig;
        servicesFile=_servicesFile;
        configFile=_configFile;
        // Converted to text once here; a missing header becomes an empty string so request
        // building can append it unconditionally.
        httpHeader=browser.httpHeader!=null ? browser.httpHeader.toString():"";
               
        try{    
               
            // A numeric what is a menu id; anything else, including an empty value, is treated as
            // a search term for the base.
            if (isWhatANumber()==true){
                aService tmp;
                tmp=servicesFile.getAService(what);
                if (tmp==null){
                    // An id unknown to the services file stops the relay after a message line; no
                    // stream has been opened yet, so nothing needs closing.
                    browser.sendLine(Dispatcher.messages.getMessage("64")); 
                    if (Dispatcher.log==true){
                        Dispatcher.logPrintln("AVConnection:<init>: bad id found "+what);
                    }
                    return;
                }
                // The menu tag is looked up by the same id and passed down into query building and
                // retries.
                openService(tmp,servicesFile.getMenuTag(what));               
            }
            else{  // what is not a number : we got a query directed at a particular menu
                aService tmpAService;
                // A non-numeric what may still match a listed service for this base; only when
                // nothing matches is the base handled as unknown.
                tmpAService=servicesFile.getAServiceByWhatField(what,base);
                if (tmpAService==null){
                    openUnknownService (servicesFile.getMenuTagByBase(base),base,what);
                }
                else{
                    openService(tmpAService,servicesFile.getMenuTagByBase(base));
                }
                        
            }
        }
        catch (BrowserDoneException e){
            // Releases whatever sockets were opened before the browser went away, then rethrows so
            // the caller stops too.
            closeStreams();
            throw e;
        }
 
    }

      /**
       * Open access to a known search engine (one that with a URL which is listed
       * in the services file).
       */
      public void openService (aService _aservice,String menuTag) throws BrowserDoneException{
          if (Dispatcher.log==true){
              Dispatcher.logPrintln("AVConnection:openService: url="
                                    +_aservice.url+
                                    " menuTag="+menuTag);
          }
          // Stored so readRegistry can compare the service's proxy flag before and after the
          // registry is re-read.
          chosenService=_aservice;
          serviceLang=chosenService.lang;
          if (Dispatcher.log==true){
              Dispatcher.logPrintln("AVConnection:openService:opening known service via proxy?"+
                                    chosenService.useProxy);
          }
          
          
             /*
              * Go through the proxy if the service says so, using the
              * url associated with the service.
              */
              if (chosenService.useProxy==true){
                  // The service's url is passed as the base, a host with optional port and path
                  // but no scheme, which both stream methods prefix or parse themselves.
                  altaVistaIn=getProxyStream(true,menuTag,chosenService.url,chosenService.whatField);
              }
              else{
                  altaVistaIn=getDirectStream(true,menuTag,chosenService.url,chosenService.whatField);
              }
              
              if (Dispatcher.log==true){
                  Dispatcher.logPrintln("altavista in="+altaVistaIn);
              }
              
              // Null means the first attempt and any registry retry both failed; the browser then
              // gets a header, an error message and the end of its connection.
              if (altaVistaIn==null){
                  if (Dispatcher.log==true){
                      Dispatcher.logPrintln("AVConnection:openService:ERROR Connection failed");
                  }
                  Browser.browserHasChanged=true;
                  browser.sendHttpHeader();
                  browser.sendLine(Dispatcher.messages.getMessage("65"));
                  browser.endBrowserConnection();
                  return;
              }
              // Only reached with an open stream; readAStream does the piping and its own cleanup.
              readAStream(menuTag,chosenService.url,chosenService.whatField);

          
      }
    
      /**
       * Open a connection to read data from a URL that was not in the menu services
       * file, then record it in the services file.
       */
      protected void openUnknownService (String menuTag,String base,String newWhat) throws BrowserDoneException{
           if (Dispatcher.log==true){
                   Dispatcher.logPrintln("AVConnection:openKnownService: menuTag="+menuTag+
                                         " base="+base+" newWhat="+
                                         newWhat+" service lang="+serviceLang);
           }
                /* 
                 * Remove the port number and path, if any, from the base url.
                 */
               int portnum;
               String host;
               
               
               // Strips port and path to get the host key for proxy and service lookups. Example:
               // search.example:8080/q has its colon at index 14, giving host search.example;
               // search.example/q is cut at the slash; a bare host is used as is.
               portnum=base.indexOf(":");
               int slash;
               slash=base.indexOf("/");
               if (portnum!=-1){
                   host=base.substring(0,portnum);
               }
               else if (slash!=-1){
                   host=base.substring(0,slash);
               }
               else{
                    host=base;
               }
               if (Dispatcher.log==true){
                   Dispatcher.logPrintln("AVConnection:openKnownService: host="+host);
               }
               // Remembers which route was taken so the new entry is saved with the matching proxy
               // flag.
               boolean viaProxy=false;

               /* 
                * The services file decides whether traffic to this
                * host goes through the proxy.
                */

               if (servicesFile.useProxyForUnknownService(host)==true){
                   viaProxy=true;
                   altaVistaIn=getProxyStream(true,menuTag,base,newWhat);
               }
               else{
                   viaProxy=false;
                   altaVistaIn=getDirectStream(true,menuTag,base,newWhat);
               }
                
               // The service is recorded only after a stream was opened and piped to the browser.
               if (altaVistaIn!=null){
                   readAStream(menuTag,base,newWhat);
                   boolean servicesFound=false;
                   
                   /*
                    * Save this service so that in the 
                    * future it is known to the services file.
                    */
                   if (viaProxy==true){
                       // The host alone is tried first; if the services file reports nothing found
                       // for it, the full base with its port and path is tried instead.
                       servicesFound=servicesFile.getNewServicesProxy(host,"yes");
                   }
                   else{
                       servicesFound=servicesFile.getNewServices(host,"no");
                   }
                   if (servicesFound==false){
                       if (viaProxy==true){
                           servicesFile.getNewServicesProxy(base,"yes");
                       }
                       else{
                           servicesFile.getNewServices(base,"no");
                       }
                   }
                   
                   // Persists the added entry so later requests can find it as a listed service.
                   servicesFile.saveServices();
               }
               else{
                   if (Dispatcher.log==true){
                       Dispatcher.logPrintln("AVConnection:openUnknownService:ERROR222 connection failed");
                   }
                  
                   // On failure only a message line is sent, and nothing is written to the
                   // services file.
                   browser.sendLine(Dispatcher.messages.getMessage("65"));
                
              }

      }

      /**
       * Close all the streams and socket.
       */
      protected void closeStreams(){
          // Each resource is closed in its own try block, so a failure on one is logged and the
          // rest are still closed.
          if (Dispatcher.log==true){
              Dispatcher.logPrintln("AVCOnenction:closeStreams: closing altaVistaIn,realProxy,proxyIn,proxyOut");
          }
    
          if (altaVistaIn!=null){
              try{
                  altaVistaIn.close();
              }
              catch (IOException e){
                  if (Dispatcher.log==true){
                      Dispatcher.logPrintln("AVConnection:closeStreams: ERROR could not close altaVistaIn Stream");
                  }
              }
          }
          if (avSocket!=null){
              try{
                  avSocket.close();
              }
              catch (IOException e){
                  if (Dispatcher.log==true){
                      Dispatcher.logPrintln("AVConnection:closeStreams: ERROR could not close avSocket Stream");
                  }
              }
          }

	  if (realProxy!=null){
            try{
                realProxy.close();
            }
            catch (IOException e){
                if (Dispatcher.log==true){
                    Dispatcher.logPrintln("AVConnection:closeStreams: ERROR could not close realProxy Stream");
                }
            }
        }
        if (proxyIn!=null){
            try{
                proxyIn.close();
            }
            catch (IOException e){
                if (Dispatcher.log==true){
                    Dispatcher.logPrintln("AVConnection:closeStreams: ERROR could not close proxyIn Stream");
                }
            }
        }
        // PrintStream.close reports no IOException, so no try block is needed here.
        if (proxyOut!=null){
            proxyOut.close();
        }
        
      }

      /** 
       * Read data from Altavista and spit it out to the browser. Before spitting,
       * test if first line is NOT a 200 response. If so, re-read the registry
       * and, if the proxy settings changed, read from a new connection instead.
       */
    public void readAStream(String menuTag,String base,String what) throws BrowserDoneException{
        DataInputStream inLines=null;
        InputStream newInputStream=null;

        if (Dispatcher.log==true){
            Dispatcher.logPrintln("AVConnection:ReadAStream in method."+
                                  "menuTag="+menuTag+" base="+base+" what="+what+
                                  " servicelang="+serviceLang+
                                  " query lang="+lang);
        }
        // Start time for the total pipe time logged at the end of the method.
        long startTime=System.currentTimeMillis();
        
        String firstLine;

        try{

            byte[] buffer=new byte[BUFFER_SIZE];  //this must be byte, otherwise altavista images dont work
            int bytesRead;
            int total=0;
            
            // Wrapped only to read the status line; the body is later read from altaVistaIn
            // directly, in raw bytes.
            inLines=new DataInputStream(altaVistaIn);
            if (Dispatcher.log==true){
                Dispatcher.logPrintln("AVConnection:ReadAStream: created inLines stream. Going to read from AV server");
                
            }
            if (Dispatcher.log==true){
                // When logging is on, open streams are registered in Dispatcher.inStreams under a
                // label naming where they were made.
                Dispatcher.inStreams.put(inLines,new String("AVConnection:readAStream:inLines"));
            }
            
            /* 
             * Read the first line from Altavista. If it is not a 200 response, the
             * registry is read again and a new connection may be opened.
             */
            // check if browser is still there

            if (browser.sendOK==false){
                        if (inLines!=null){
                            try{
                                inLines.close();
                            }
                            catch (IOException e){
                                if (Dispatcher.log==true){
                                    Dispatcher.logPrintln("AVConnection:readAStream:ERROR could not close inLines Stream");
                                }
                            }
                        }

                        closeStreams();
                        
                        throw new BrowserDoneException();
                    }
                    
                 long firstLineStartTime=System.currentTimeMillis();
                 // DataInputStream.readLine drops the line terminator and returns null if the
                 // stream ends before any byte, so an empty response gives null here.
                 firstLine=inLines.readLine();         
                 long firstLineEndTime=System.currentTimeMillis();                        
                 long firstLineTime=firstLineEndTime-firstLineStartTime;
                 // Checked again after the blocking read of the first line.
                 if (browser.sendOK==false){
                        if (inLines!=null){
                            try{
                                inLines.close();
                            }
                            catch (IOException e){
                                if (Dispatcher.log==true){
                                    Dispatcher.logPrintln("AVConnection:readAStream:ERROR could not close inLines Stream");
                                }
                            }
                        }

                        closeStreams();
                        throw new BrowserDoneException();
                    }

                 if (Dispatcher.log==true){
                        Dispatcher.logPrintln("AVConnection:ReadAStream: First line of"+
                                      " response="+firstLine+" took "+firstLineTime+
                                      " millis");
                  }

                    // Set in both branches below, before any bytes of the response reach the
                    // browser.
                    browser.httpHeaderSent=true;  // the service's own status line is piped
                    // Any 200 in the line counts. HTTP/1.0 200 OK passes, while HTTP/1.1 302 Found
                    // or a null line goes to the registry retry.
                    if (firstLine!=null && firstLine.indexOf("200")!=-1){
                            // CRLF is added back because readLine removed the terminator.
                            browser.sendLine(firstLine+"\r\n");
                    }
                    else{     //not a 200 response. See if we can get
                              //registry.
                            newInputStream=readRegistry(menuTag,base,what);           
                            if (newInputStream!=null){
                                // The old stream is closed before the swap; inLines still wraps it
                                // but is not read again.
                                altaVistaIn.close();  // kill the old one
                                altaVistaIn=newInputStream;  // open the new one
                            } 
                            else{     // no new registry info, just use the first line
                                browser.sendLine(firstLine+"\r\n");      
                            } 
                    }
                    // Copies raw bytes until end of stream, checking before each read that the
                    // browser is still connected.
                    while (true){

                        // check if browser is still there
            
                       if (browser.sendOK==false){
                            if (inLines!=null){
                                try{
                                    inLines.close();
                                }
                                catch (IOException e){
                                    if (Dispatcher.log==true){
                                        Dispatcher.logPrintln("AVConnection:readAStream:ERROR could not close inLines Stream");
                                    }
                                }
                            }

                            closeStreams();

                            throw new BrowserDoneException();
                        }
                        
                        bytesRead=altaVistaIn.read(buffer);
                        if (Dispatcher.log==true){
                            Dispatcher.logPrintln("read in "+bytesRead+" bytes");
                        }
                        // -1 marks end of stream and is the only normal exit from the loop.
                        if (bytesRead==-1) break;
                        total+=bytesRead;
                        // Only the first bytesRead bytes of the buffer are valid on each pass.
                        browser.sendBytes(buffer,bytesRead);
                        
                        
                    }
                    if (Dispatcher.log==true){
                        Dispatcher.logPrintln("AVConnection:readAStream: read in "+total+" bytes");
                    }
                   
        }
        catch (IOException e){
            // Read and write errors are logged and swallowed; the method still returns normally
            // after cleanup.
            if (Dispatcher.log==true){
                Dispatcher.logPrintln("Problem while reading from altavista or writing to the browser:\r\n"+e);
            }
            
        }
        finally{
            // The finally block runs after normal end, IOException and BrowserDoneException alike,
            // so resources already closed by closeStreams are closed again here.
            try{
                   if (inLines!=null){
                       inLines.close();
                   }
                }
             catch (IOException e3){
                 if (Dispatcher.log==true){
                     Dispatcher.logPrintln("AVConnection:readAStream:ERROR could not close inLines stream "+e3);
                 }
             }
            
            try{
                   if (newInputStream!=null){
                       // After a swap this is the same object as altaVistaIn, so this closes the
                       // retried stream.
                       newInputStream.close();  // in case the buck stops here
                   }
            }
             catch (IOException e3){
                 if (Dispatcher.log==true){
                     Dispatcher.logPrintln("AVConnection:readAStream:ERROR could not close newInputStream stream "+e3);
                 }
             }
              if (realProxy!=null){
                    try{
                        realProxy.close();
                    }
                    catch (IOException e){
                        if (Dispatcher.log==true){
                            Dispatcher.logPrintln("AVConnection:readAStream:ERROR could not close realProxy Socket "+e);
                        }
                    }
                }
                Dispatcher.logPrintln(">>>>>>>proxyIn="+proxyIn);
                if (proxyIn!=null){
                        try{
                            proxyIn.close();
                        }
                        catch (IOException e){
                            if (Dispatcher.log==true){
                                Dispatcher.logPrintln("AVConnection:readAStream:ERROR could not close proxyIn stream "+e);
                            }
                        }
                }
                if (proxyOut!=null){
                    proxyOut.close();
                    // checkError flushes and reports whether the stream ever hit an error; the
                    // result is only logged.
                    if (proxyOut.checkError()){
                        if (Dispatcher.log==true){
                            Dispatcher.logPrintln("AVConnection:readAStream:ERROR could not close proxyOut stream ");
                        }  
                    }
                }
                
        }
        // Measures the whole method, including connection waiting for the first line.
        long endTime=System.currentTimeMillis();
        long totalTime=endTime-startTime;
        if (Dispatcher.log==true){
            Dispatcher.logPrintln("Time to pipe to browser "+totalTime);
        }
        return;

    }

      /**
       * Re-reads proxy settings and, if they changed, opens a fresh stream with firstTry false, so
       * a second failure returns null instead of coming back here. Returns null when registry
       * access is unavailable, for unknown services, or when nothing changed.
       */
      protected InputStream readRegistry(String menuTag,String base,String what)throws BrowserDoneException{
        boolean proxySetting;
   
        if (Dispatcher.log==true){
            Dispatcher.logPrintln("AVConnection:readRegistry: Registry.dllFound="+Registry.dllFound+
                                  " menuTag="+menuTag+" base="+base+"what="+what+" querylang="+
                                  lang);
        }
        if (Registry.dllFound==false || chosenService==null){  // an unknown service has no proxy setting to retry
            return null;
        }

       // The flag is copied before autoConfig so a change to it can be detected afterwards.
       if (chosenService.useProxy==true){
                proxySetting=true;
       }
       else{ 
                proxySetting=false;
       }
       int proxyPort;

       /*
        * Remember the current settings and read the registry again.
        */
       String oldProxy=configFile.getProxy();
       // The old proxy host and port are kept for the same before and after comparison.
       proxyPort=configFile.getProxyPort();

       if (Dispatcher.log==true){
           Dispatcher.logPrintln("AVConnection:readRegistry: autoConfig browser type="+browser.getBrowserType());
       }
       // Re-reads settings for this browser type; configFile and the service flag are then
       // compared with the saved values.
       AutoProxyConfigurator.autoConfig(browser.getBrowserType());
            
       // Any one change is enough. Example: same proxy host but port 8080 now 3128 leads to a
       // retry, while identical host, port and flag end with null.
       if ((chosenService.useProxy!=proxySetting) ||
           (configFile.getProxy().equals(oldProxy)==false) ||
           (proxyPort!=configFile.getProxyPort()))
            {  // settings changed, so we have a chance now
                    // The route follows the service's current flag, which may differ from the
                    // route that just failed.
                    if (chosenService.useProxy==true){
                         return getProxyStream(false,menuTag,base,what);
                    }
                    else{
                         return getDirectStream(false,menuTag,base,what);
                     }
            }
        else{            // no luck with retrying registry                  
                     if (Dispatcher.log==true){
                         Dispatcher.logPrintln("AVConnection:readRegistry: no change in registry, connection failed");
                     }
                     return null;
         }         
             
          
    }

       /** 
       * Open a connection to AltaVista through the proxy.
       */
      protected InputStream getProxyStream(boolean firstTry, 
                                           String menuTag,
                                           String base,
                                           String what)throws BrowserDoneException{
       if (Dispatcher.log==true){
                Dispatcher.logPrintln("AVConnection:getProxyStream firstTry="+
                                       firstTry+" menuTag="+menuTag+"base="+base+
                                       " what="+what+" query lang="+lang);

       }
       
       // Cleared first so a failed attempt leaves no references from an earlier attempt for the
       // cleanup code to close.
       realProxy=null;
       proxyIn=null;
       proxyOut=null;
       try{
        try{
         if (Dispatcher.log==true){
             Dispatcher.logPrintln("AVConnection:getProxyStream:going to proxy "+
                                   configFile.getProxy()+":"+
                                   configFile.getProxyPort());
         }
         // Dispatcher timestamps mark when contact started, when the socket existed and when the
         // streams were ready.
         Dispatcher.contactServer=System.currentTimeMillis();
         realProxy=new Socket(configFile.getProxy(),configFile.getProxyPort());
         Dispatcher.socketCreated=System.currentTimeMillis();
         if (Dispatcher.log==true){
                 Dispatcher.sockets.put(realProxy,new String("AVConnection:getProxyStream:realProxy"));
         }
        
        }    
        catch (UnknownHostException e){
            if (realProxy!=null){
                realProxy.close();
            }
            if (Dispatcher.log==true){
                Dispatcher.logPrintln("AVConnection:getProxyStream: proxy socket failed"+e);
            }

            // On the first try the failure is silent and readRegistry decides what happens; only a
            // failed retry tells the browser which proxy host and port failed.
            if (firstTry!=true){
                browser.sendLine("<center><b>"+Dispatcher.messages.getMessage("66")+
                                 configFile.getProxy()+" "+configFile.getProxyPort()+
                                 "</b></CENTER>");
            }

            if (firstTry==true){
                return readRegistry(menuTag,base,what);
            }
            else{
                return null;
            }
        }
 
            // An IOException from the socket constructor or from these stream calls lands in the
            // outer catch, handled the same way as an unknown host.
            proxyIn=new DataInputStream(realProxy.getInputStream());
            if (Dispatcher.log==true){
                Dispatcher.inStreams.put(proxyIn,new String("AVConnection:getProxyStream:proxyIn"));
            }
            proxyOut=new PrintStream(realProxy.getOutputStream());
            if (Dispatcher.log==true){
                
                Dispatcher.outStreams.put(proxyOut,new String("AVConnection:getProxyStream:proxyOut"));
            } 
            Dispatcher.gotStreams=System.currentTimeMillis();
       }
        catch (IOException e){
                if (Dispatcher.log==true){
                    Dispatcher.logPrintln("AVConnection:getProxyStream"+
                                          ":Could not open connection to proxy server:"+configFile.getProxy());
                }
                 if (firstTry!=true){
                    
                    browser.sendLine("<center><b>"+Dispatcher.messages.getMessage("66")+
                                     configFile.getProxy() +" "+
                                     configFile.getProxyPort()+
                                     "</center></b>"); 
                 }

                if (firstTry==true){
                    return readRegistry(menuTag,base,what);
                }
                else{
                    return null;
                }
       }
        
       
       proxyOut.println("GET http://"+base+
                                "?"+getAVQuery()+" HTTP/1.0\r\n"+
                                httpHeader);
       // Flushed so the whole request leaves before the caller starts reading the reply.
       proxyOut.flush();
        
        
       if (Dispatcher.log==true){
           Dispatcher.logPrintln("AVConnection:getProxyStream: SENT TO PROXY=GET http://"+base+
                                "?"+getAVQuery()+" HTTP/1.0\r\n"+
                                httpHeader);
       }

       if (proxyOut!=null){
            // checkError flushes and returns true if any write failed; this only produces a log
            // line, and proxyIn is returned anyway.
            if (proxyOut.checkError()){
                  if (Dispatcher.log==true){
                      Dispatcher.logPrintln("AVConnection:getProxyStream:ERROR could not close proxyOut");
                  }  
            }
       }
       // The caller reads the reply from proxyIn, while the socket stays open in realProxy until
       // cleanup.
       return proxyIn;

      }

      /**
       * Open a direct connection to the search engine. If that fails on the
       * first try, re-read the registry in case it changed and try again.
       */
       protected InputStream getDirectStream(boolean firstTry,
                                             String menuTag,
                                             String base,
                                             String what) throws BrowserDoneException{

            if (Dispatcher.log==true){
                Dispatcher.logPrintln("AVConnection:getDirectStream:firstTry="+firstTry+
                                      " menuTag="+menuTag+
                                      "base="+base+
                                      " what="+what+
                                      " query lang="+lang);
            }
            PrintStream out;
            InputStream altaVistaData;
            
                /*
                 * Split the base into host, port and file.
                 */
                URL tmpUrl;
                int port;
                String file;
                String host;
                try{
                    // The scheme is prefixed so URL can split the base. Example:
                    // search.example:8080/cgi/q gives port 8080 and file /cgi/q; search.example
                    // gives port -1, made 80, and an empty file, made /.
                    tmpUrl=new URL("http://"+base);
                }
                catch (MalformedURLException e){
                    if (Dispatcher.log==true){
                        Dispatcher.logPrintln("AVConnection:getDirectStream: failed to create URL :"+e);
                    }
                    // A malformed base fails with null and no registry retry, even on the first
                    // try.
                    return null;
                }
                host=tmpUrl.getHost();
                port=tmpUrl.getPort();
                if (port==-1){
                    port=80;
                }
                file=tmpUrl.getFile();
                if (file==null || file.equals("")){
                    file="/";
                }

                try{     
                    Dispatcher.contactServer=System.currentTimeMillis();
                    if (Dispatcher.log==true){
                        Dispatcher.logPrintln("AVConnection:getDirectStream:Connecting, creating socket to "+host+":80");
                    }
                    avSocket=new Socket(host,port);
                    if (Dispatcher.log==true){
                        Dispatcher.sockets.put(avSocket,new String("AVConnection:getDirectStream:avSocket"));
                    }
                    Dispatcher.socketCreated=System.currentTimeMillis();
                    altaVistaData=avSocket.getInputStream();
                    if (Dispatcher.log==true){
                        Dispatcher.inStreams.put(altaVistaData,new String("AVConnection:getDirectStream:altaVistaData"));
                    }
                    out = new PrintStream(avSocket.getOutputStream());
                    if (Dispatcher.log==true){
                        Dispatcher.outStreams.put(out,new String("AVConnection:getDirectStream:avOut"));
                    }
                    Dispatcher.gotStreams=System.currentTimeMillis();
                    }

                catch (IOException e){
                    if (Dispatcher.log==true){
                        Dispatcher.logPrintln("AVConnection:getDirectStream: Connection to "+base+" failed:\r\n"+e);
                    }

                    // As in getProxyStream, only a first-try failure may lead to a registry retry,
                    // and the retry passes false so a second failure ends with null.
                    if (firstTry==true){
                        return readRegistry(menuTag,base,what);
                    }
                    else{
                        return null;
                    }
                }
                
                // The request line uses the path only, e.g. GET /cgi/q?<query> HTTP/1.0, followed
                // by the browser header text.
                StringBuffer request=new StringBuffer(100);
                request.append("GET ");
                request.append(file);
                request.append("?");
                request.append(getAVQuery());
                request.append(" HTTP/1.0\r\n");
                request.append(httpHeader);
                if (Dispatcher.log==true){
                    Dispatcher.logPrintln("AVConnection:getDirectStream:sent request to server "+request.toString());
                }
                out.println(request.toString());
                out.flush();
                // The socket stays open in avSocket; the returned stream is piped, then closed by
                // the caller.
                return altaVistaData;
    }      

      


      /* 
       * Return true if what field of the request contains a number.
       * Returns false otherwise
       */ 
      protected boolean isWhatANumber(){
          try{
              Integer.parseInt(theQuery.getValueUrlEncoded("what"));
          }
          catch (NumberFormatException e){
              return false;
          }
          return true;
      }
      


     
      /** Get query string to send to AV server.
       *  When a request comes in from a browser it contains the following data:
       *
       *  tag=m0&lang=en&base=www.altavista.com&what=rhubarb&submit=Find
       *
       * an addition to what the browser sends can be a menu item number as in:
       *
       *  tag=m0&lang=en&base=www.altavista.com&what=<Menu number>&submit=Find
       *
       * The what, lang and base parameters are rebuilt from the services file
       * or from the query, and a default action is added if there is none.
       */
      protected String getAVQuery(){    
          if (Dispatcher.log==true){
              Dispatcher.logPrintln("AVConnection:getAVQuery:");
          }
          
          String realWhat;
          String newBase;
          
          
          // Decoded values are used for services-file lookups, while encoded values are copied
          // into the query text.
          realWhat=theQuery.getValueUrlDecoded("what");
          newBase=theQuery.getValueUrlDecoded("base");
          
          
          // Starts with every other parameter of the browser query; what, lang and base are then
          // appended from the services file or from the query.
          StringBuffer properQuery=new StringBuffer(300);

          
          /*
           * Get all the parameters _except_ for base,what,lang
           */
          properQuery.append(theQuery.getNameValueListNoWhatNoLangNoBase());
          
          
          if (theQuery.getValueUrlEncoded("action").equals("")){
                 //only put this default if there is not one
                  properQuery.append("&action="+URLEncoder.encode("127.0.0.1:")+configFile.getServerPort());
          }
          
          // Listed service: language, menu tag, what and base all come from the services file
          // entry for the numeric id.
          if (isWhatANumber()==true){    //  We know the service
            String tmpLang;
            tmpLang=servicesFile.getLanguageById(realWhat);
            // A language of default adds no lang parameter.
            if (tmpLang.equals("default")==false){
                properQuery.append("&lang="+tmpLang);
            }
            properQuery.append("&menu="+servicesFile.getMenuTag(theQuery.getValueUrlEncoded("what"))); 
            properQuery.append("&what="+servicesFile.getRealWhat(realWhat));
            properQuery.append("&base="+servicesFile.getBaseById(realWhat));

            if (Dispatcher.log==true){
                Dispatcher.logPrintln("AVConnection:getAVQuery: KNOWN SERVICE created query (query lang="+
                                      lang+
                                        ", service lang="+serviceLang+
                                       ")\r\n"+properQuery.toString());
            }
          }
          else{                          // We're dealing with an unknown service: the query
                                         // was sent to a base URL which is not in our list of menus.

            // If no lang was given in the query, record the service under the default language.
            if (lang.equals("")==true){
                    // Records the language for this base and term in the services file before the
                    // query text is built.
                    servicesFile.updateLanguageUnknownWhat(newBase,realWhat,"default");
             }
            else{
                    servicesFile.updateLanguageUnknownWhat(newBase,realWhat,lang);
            }

            // Unknown service: the menu tag for the base is appended exactly as returned, then the
            // browser's own encoded what and base.
            properQuery.append(servicesFile.getMenuTagByBase(newBase));
            properQuery.append("&what="+theQuery.getValueUrlEncoded("what"));
            properQuery.append("&base="+theQuery.getValueUrlEncoded("base"));

                // lang is forwarded only when it names a language, so neither an empty value nor
                // default reaches the service.
                if (lang.equals("")==false && lang.equals("default")==false){   //pass it in query to AV
                    properQuery.append("&lang="+lang);
                }
                if (Dispatcher.log==true){
                    Dispatcher.logPrintln("AVConnection:getAVQuery: UNKNOWN SERVICE created query (query lang="+lang+
                                          ", service lang="+serviceLang+
                                          ")\r\n"+properQuery.toString());
                }
          }
          if (Dispatcher.log==true){
                  Dispatcher.logPrintln("AVConnection:getAVQuery: avQuery="+properQuery.toString());
          }         
          return properQuery.toString();  
      }

}
