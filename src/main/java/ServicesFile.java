import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class ServicesFile
{

	/* String that holds the name of the initial file
	* used by this program for instance, services.txt
	*/
	String fileName;
	DataInputStream in; /* file input stream that retrieves services
	*	from the file
	*/


	/* int holds and id that can be used to add a new service to the file */
	int nextId;


	/* Hashtable stores the services by
	* their id's
	*/
	Hashtable knownServices;

	/* Vector holds services that are to appear on the Initial page
	*/
	Vector inMenuServices;

	/* Vector that holds all the aServices in order, used to write out the
	* manage services config page
	*/
	Vector knownServicesVector;

	/* ConfigFile supplies the initial page name, the default_what
	* variable and the proxy settings
	*/
	ConfigFile configFile;


	public ServicesFile(String fileName)
	{
		String tempLine;
		
		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:<init>:Creating class, file name="+fileName);

		this.fileName = fileName;
		knownServices = new Hashtable(20);
		inMenuServices = new Vector(20);
		knownServicesVector = new Vector(20);
		
		/* open the file with services */
		try
		{
			in = new DataInputStream(new FileInputStream(fileName));

			if(Dispatcher.log)
				Dispatcher.inStreams.put(in, new String("ServicesFile:<init>:in"));

		}
		catch(FileNotFoundException err)
		{

			if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:<init>:ERROR services file not found:\r\n"+err);

			return;

		}


		try
		{
			/* get in the services, and make an aService for each one */
			try
			{
				tempLine = in.readLine();
			}
			catch(IOException err)
			{
					if(Dispatcher.log)
						Dispatcher.logPrintln("ServicesFile:<init>ERROR problem while reading the services file:\r\n"+err);

					return;
			}

			while(tempLine != null)
			{
				if(tempLine != null && tempLine.trim().equals("") == false)
				{
					createAService(tempLine);
				}

				//get the next line
				try
				{
					tempLine = in.readLine();
				}
				catch(IOException err)
				{
					if(Dispatcher.log)
						Dispatcher.logPrintln("ServicesFile:<init>:ERROR problem while reading the services file:\r\n"+err);

					return;
				}

			}

			try
			{
				in.close();
			}
			catch(IOException err)
			{

						if(Dispatcher.log)
							Dispatcher.logPrintln("ServicesFile:<init>:ERROR could not close the services file:"+err);

			}
		}
		finally
		{

				if(in != null)
				{
					try
					{
				 		in.close();
	  				}
	  				catch(IOException err)
					{
	      					if(Dispatcher.log)
							Dispatcher.logPrintln("ServicesFile:<init>:ERROR could not close stream 'in'");
      				}
	  			}
		}
	} //end method




	/* addService to lists is used by all the public data functions
	* This adds the service to the knownSerivces hashtable, which is how
	* services are accessed by id.
	* If the service is in the Menu the service is also added to the inMenuServices Vector.
	* If the service is localHost it is added to the start of the vector
	* to insure that it appears first on the manage services page,
	* alta vista services are added to the end of the vector.
	* All other services are kept grouped with the services from the same url,
	* otherwise they are put before the alta vista services, for example
	* http://search.example/stuff... and
	* http://search.example/stuff...
	* Both stay together, but other services can happen between them
	*/
	public synchronized void addServiceToLists(aService theObj)
	{
		
		String tempUrl;


		knownServices.put(theObj.id, theObj);

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:addServiceToLists:Adding service "+theObj.url);


		tempUrl = theObj.url.toLowerCase();

		if(tempUrl.startsWith("127.0.0.1") )
		{
			knownServicesVector.insertElementAt(theObj, 0);

			if(theObj.inMenu)
				inMenuServices.insertElementAt(theObj, 0);

			return;
		}

		if(tempUrl.startsWith("altavista.digital.com") )
		{
			knownServicesVector.addElement(theObj);

			if(theObj.inMenu)
				inMenuServices.addElement(theObj);

			return;
		}


		if(theObj.inMenu)
			findPlaceToAddService(theObj, inMenuServices);


		findPlaceToAddService(theObj, knownServicesVector);

	}


	protected synchronized void findPlaceToAddService(aService theObj, Vector vect)
	{
		aService nextObj;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:findPlaceToAddService: trying to find a place to add new service "+theObj.url);

		if(vect.size() == 0)
		{
			vect.addElement(theObj);
			return;
		}


		for(int i = 0; i < vect.size(); i++)
		{
				
			nextObj = (aService) vect.elementAt(i);

			/* if this one has the same url as an existing object, group them */
			if(nextObj.url.equals(theObj.url))
			{

				vect.insertElementAt(theObj, i);
				if(Dispatcher.log)
					Dispatcher.logPrintln("ServicesFile: findPlaceToAddService: adding new service to group of services from same host "+theObj.url+" at location "+i+" in vector");
						
				return;

			}


			/* otherwise put it before the alta vista services */
			if(nextObj.url.toLowerCase().startsWith("altavista.digital.com"))
			{
				vect.insertElementAt(theObj,i);

				if(Dispatcher.log)
					Dispatcher.logPrintln("ServicesFile: findPlaceToAddService: adding new service to group of services from same host "+theObj.url+" at location "+i+" in vector");

				return;

			}

					
		} // for i


		vect.addElement(theObj);

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile: findPlaceToAddService: adding new service, first from this host "+theObj.url+" at end of vector ");

	}

	
	public synchronized void setConfigFile(ConfigFile newConfig)
	{
		configFile = newConfig;
	}
	
	
	/* method that creates a new aService object
	* and then adds it to the correct added data structures
	*/
	 protected synchronized void createAService(String line)
	{
		aService newService;
		String id;      /*
					*  id, the index into the
					*  hastable of services
					*/
		String url;    /* base url to which to send the request
				  for instance, http://altavista/cgi-bin/query
			       */
		String whatField; /* on the initial page, Alta LaVista
				   provides options under what for image, video...
				   this could have more data such as sound ...
				*/
		String inMenuStr; /* a string that specifies if this url will be included
				   in the menu on the next page
				   ("yes" is in Menu "no" is not in menu)
				*/
		String menuName;  /* this variable holds the name of the service.
				* it is what gets displayed on the menu on the Initial page
				* it has an text entry that is stored in messages.txt
				*/
		String useProxy; /* whether this web site uses the proxy, "yes" uses the proxy*/
		String lang; /* lang hold the name of the language, this service wants documents in
				 default is used if no language was specified for this service
				 otherwise it is a two letter code for instance en or ru
			      */

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:createAService: creating a service from line="+line);



		StringTokenizer tokenizer = new StringTokenizer(line, "\t\n");

		if(tokenizer.countTokens() < 7)
		{
			if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:createAService:Error Bad line read from services file");

			return;
		}

		id = tokenizer.nextToken();

		url = tokenizer.nextToken();

		whatField = tokenizer.nextToken();

		inMenuStr = tokenizer.nextToken();

		menuName  = tokenizer.nextToken();

		useProxy =  tokenizer.nextToken();

		lang = tokenizer.nextToken();

		try
		{
			if(Integer.parseInt(id) >= nextId )
				nextId = Integer.parseInt(id) + 1;
		}
		catch(NumberFormatException err)
		{
			//do nothing
		}
		

		/* create a service from the data */
		newService = new aService(id, url, whatField, inMenuStr, menuName, useProxy, lang);

		/* add the service to all the lists */
		addServiceToLists(newService);


	}//end function

	public synchronized void setAllServicesUseProxy(boolean val)
	{
		aService nextService;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:setAllServicesUseProxy: setting all service to use proxy "+val);

		for(Enumeration e = knownServicesVector.elements(); e.hasMoreElements(); )
		{
			nextService = (aService) e.nextElement();

			nextService.setUseProxy(val);
		}
	}


	public synchronized void setServicesNoProxy(DomainList noProxyList)
	{

		aService nextService;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFiles:setServicesNoProxy:Using no proxy list "+noProxyList);

		setAllServicesUseProxy(true);

		for(Enumeration e = knownServicesVector.elements(); e.hasMoreElements(); )
		{
			nextService = (aService) e.nextElement() ;


			if(nextService.inDomain(noProxyList))
				nextService.setUseProxy(false);

		}

	}


	public synchronized String getMenuTag(String id)
	{
		StringBuffer menuTag = new StringBuffer(300);
		aService nextService;
		aService thisService;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getMenuTag: Creating the &menu tag for id "+id);


		thisService = (aService) knownServices.get(id);

		if(thisService == null)
		{

			if(Dispatcher.log)
				Dispatcher.logPrintln("Services File:GetMenuTag:ERROR Bad id used "+id);

			return "";
		}

		for(Enumeration e = inMenuServices.elements(); e.hasMoreElements(); )
		{
			nextService = (aService) e.nextElement() ;

			if(nextService.url.equals(thisService.url) == false)
				menuTag.append(nextService.translateName()+"."+nextService.id+".");

		}

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getMenuTage: Returning the menu tag="+URLEncoder.encode(menuTag.toString()));

		return URLEncoder.encode(menuTag.toString());
	}


	public synchronized String getBaseById(String id)
	{
		aService temp;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getBaseById: in function id="+id);

		temp = (aService) knownServices.get(id);

		if(temp == null)
		{

			if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:getBaseById: ERROR bad id="+id+" returning \"\"");

			return "";
		}

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getBaseById: returning service :"+temp.url);

		return(temp.url);

	} //end method

	public synchronized String getLanguageById(String id)
	{
		aService temp;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getLanguageById: id="+id);

		temp = (aService) knownServices.get(id);
		if(temp == null)
		{

			if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:getLangById: ERROR bad id"+id);

			return "";
		}

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getLangugaeById: returning language "+temp.lang);

		return temp.lang;
	}

	public synchronized void updateLanguageById(String id, String newLang)
	{
		aService temp;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:updateLangById: id="+id+" new lang="+newLang);

		temp = (aService)knownServices.get(id);

		if(temp == null)
		{

			if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:updateLangById: ERROR bad id "+id);

			return;
		}

	}

	/* note what is the unknown what, we have to find the correct service
	* by matching the base value and the unknown what,
	* and then update lang
	*/
	public synchronized void updateLanguageUnknownWhat(String base, String what, String newLang)
	{
		aService temp;
		boolean needSave = false;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:updateLangUnknownwhat: base="+base+" what="+what+" newLang="+newLang);

		temp = getAServiceByWhatField(what, base);
		if(temp == null)
		{

			if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:updateLangUnknownWhat:ERROR Tried to set language of unknown service:"+base+" "+what);

			return;
		}

		/* now update the services structure if necessary*/
		if(newLang.equals(temp.lang) == false)
		{
			temp.lang = newLang;
			temp.createCleanLang();
			needSave = true;
		}

		if(needSave)
			saveServices();
	}


	public synchronized aService getAServiceByWhatField(String whatField, String baseUrl)
	{
		aService temp;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getAServiceByWhatField: what="+whatField+" url="+baseUrl);


		/* first we need to find the correct service from the list
		* search all services by what field inMenu services or they would have
		* been picked up already, we need to match both whatField and base to find the service
		*/
		for(Enumeration e = inMenuServices.elements(); e.hasMoreElements();)
		{
			temp = (aService) e.nextElement() ;

			//if user left off slash at end add one
			if(temp.url.startsWith(baseUrl) && baseUrl.endsWith("/") == false && temp.url.endsWith("/") == true)
				baseUrl += "/";

			if(temp.url.equals(baseUrl) && temp.whatField.equals(whatField) )
			{
				if(Dispatcher.log)
					Dispatcher.logPrintln("ServicesFile:getAServiceByWhatField:returning service "+temp.id);

				return temp;
			}
		}

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getAServiceByWhatField:ERROR could not find service");

		return null;
	}


	public synchronized String getRealWhat(String id)
	{
		aService thisService;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getRealWhat: id="+id);

		thisService = (aService)knownServices.get(id);

		if(thisService == null)
		{

			if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:getRealWhat:ERROR bad id "+id);

			return("");
		}

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getRealWhat: returning "+thisService.whatField);

		return(thisService.whatField);

	} //end method


	public synchronized String getMenuTagByBase(String baseUrl)
	{
		StringBuffer menuTag = new StringBuffer(300);
		aService nextService;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getMenuTagByBase: base="+baseUrl);


		for(Enumeration e = inMenuServices.elements(); e.hasMoreElements(); )
		{
				nextService = (aService) e.nextElement(); 

				if(nextService.url.equals(baseUrl) == false)
					menuTag.append(nextService.translateName()+"."+nextService.id+".");
		}

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getMenuTagByBase: returning &manu="+URLEncoder.encode(menuTag.toString()));

		return "&menu="+URLEncoder.encode(menuTag.toString());
	}

	/* Method to build the html to go into the initial page
	* includeSelect wraps the options in a select tag
	*/
	public synchronized String getHtml(String lang, String menuName, boolean includeSelect)
	{
		StringBuffer output = new StringBuffer(300);
		aService curService;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getHtml:id="+lang+" menuName="+menuName+" includeHeader="+includeSelect);

		if(includeSelect)
		{
			output.append("<SELECT NAME="+menuName+">\r\n");
		}

		Enumeration servicesEnum = null;


		/* for the delete menu we need all services and not just the ones in the menu */
		if(menuName.equals("del"))
		{
			servicesEnum = knownServicesVector.elements();

		}
		else
		{
			servicesEnum = inMenuServices.elements();
		}

		/* for each menu services make the html tag and add it to the string */
		while(servicesEnum.hasMoreElements() )
		{
			curService = (aService) servicesEnum.nextElement(); 

			/* for the delete menu exclude preset services, these cannot be deleted */
			if(curService.inMenu  && menuName.equals("del") == false ||
			   menuName.equals("del") && curService.id.equals("-1") == false && curService.id.equals("0") == false &&
						     curService.id.equals("1") == false && curService.id.equals("2") == false	)
			{
					output.append(curService.getHtml(lang)+"\r\n");
			}
		}

		/*
		* if the select tag was added close it
		*/
		if(includeSelect)

			output.append("</SELECT>");

		return output.toString();

	}//end function

	public synchronized void updateLanguage(aService obj, String lang)
	{
		boolean needSave = false;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:updateLanguage: service="+obj.url+" lang="+lang);

		if(lang.equals(obj.lang) == false)
		{
			obj.lang = lang;
			obj.createCleanLang();
			needSave = true;
		}

		if(needSave)
			saveServices();
	}


	/* function to build up the html for the manage services
	* configuration page
	* all the services are listed here not just inMenu
	*/
	public synchronized String getHtmlConfig()
	{
		StringBuffer output = new StringBuffer(300);
		aService nextService;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getHtmlConfig:");


		output.append("<table border=1 width=70%><tr>\r\n");
		output.append("<tr><th colspan=5 align=center width=45%><font size=4>");
		output.append(Dispatcher.messages.getMessage("37"));
		output.append("</font></th></tr>");

		output.append("<tr><th width=45%>");
		output.append(Dispatcher.messages.getMessage("38"));
		output.append("</th><th width=40%>");
		output.append(Dispatcher.messages.getMessage("39"));
		output.append("</th><th>");
		output.append(Dispatcher.messages.getMessage("40"));
		output.append("</th><th>");
		output.append(Dispatcher.messages.getMessage("41"));
		output.append("</th><th>");
		output.append(Dispatcher.messages.getMessage("42"));
		output.append("</th></tr>");

		for(Enumeration e = knownServicesVector.elements(); e.hasMoreElements();)
		{
			nextService = (aService) e.nextElement();

			output.append(nextService.getHtmlConfig()+"</tr>\r\n");

		}

		output.append("</table>");


		return output.toString();
	}

	/*
	* function to configure the services
	* from the form info and write out the new services.txt file
	* the check boxes are for the inMenuServices,
	* the text is for newhost and the menu is for del
	*/
	public synchronized void configure(QueryParser queryParser)
	{
		Enumeration enumeration;
		String key;
		Vector inMenuIds = new Vector(30);
		String tempId;
		aService nextService;
		String delId;
		String newHost;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:configure:theQuery="+queryParser);


		/* the inMenu check boxes are encoded as input value=ID in the name , and value=on
		* because if the check box is checked the query will have name=on if not, there is
		* no name value pair, the only way is to get the names all look for names that start with
		* inmenu_ and extract any that do , then add them to inMenuIds
		*/


		for(enumeration = queryParser.getAllKeys(); enumeration.hasMoreElements();)
		{
				key = (String)enumeration.nextElement();

				if(key.toLowerCase().startsWith("inmenu_"))
					inMenuIds.addElement(key.substring(7) );
		}


		/* retrieve the id to delete, if delete is empty it is not added to the query */
		delId = queryParser.getValueUrlDecoded("del");

		/* now go through the inmenu = false for all services except the local host */
		for(enumeration = knownServicesVector.elements(); enumeration.hasMoreElements(); )
		{
			nextService = (aService)enumeration.nextElement() ;

			if( nextService.url.startsWith("127.0.0.1") == false)
				nextService.inMenu = false;

		}

		inMenuServices.removeAllElements();

		/* now go through the inMenuIds array and mark services inMenu as true */

		for(enumeration=inMenuIds.elements(); enumeration.hasMoreElements();)
		{
		  	tempId = (String)enumeration.nextElement();

		  	nextService = (aService)knownServices.get(tempId);

		  	if(nextService != null)
		  	{
			  	nextService.inMenu = true;

			  	if(Dispatcher.log)
					Dispatcher.logPrintln("ServicesFile:configure:setting service "+nextService.url+" in Menu");

		  	}
		}

		/*
		* now go through all known services and if they
		* are in the menu add them to inMenutServices
		*/
		for(Enumeration e = knownServicesVector.elements(); e.hasMoreElements(); )
		{
			nextService = (aService)e.nextElement();
			if(nextService.inMenu)
				inMenuServices.addElement(nextService);

		}


		/* now retrieve the new host */
		newHost = queryParser.getValueUrlDecoded("newhost");

		if(newHost.startsWith("http://") )
			newHost = newHost.substring(7);

		/*
		* If they added a new host then we need to go fetch the new host and get the default services
		*/
		if(newHost.equals("") == false && newHost.equals("http://") == false)
		
		{
			String useProxy;

			
			if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:configure:adding host "+newHost);

			if(configFile.useProxy(newHost))
				useProxy = "yes";
			else
				useProxy = "no";


			if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:configure: new host will use proxy?"+useProxy);



			if(useProxy.equals("yes"))
				getNewServicesProxy(newHost, useProxy);
			else
				getNewServices(newHost, useProxy);

		}

		/* don't delete 0,1,2 -1, these are our pre_installed things*/
		if(delId != null && delId.equals("-1") == false && delId.equals("0") == false && delId.equals("1") == false
				&& delId.equals("2") == false && delId.equals("-1") == false)
		{
				nextService = (aService)knownServices.get(delId);

				if(nextService != null)

				{
						if(Dispatcher.log)
							Dispatcher.logPrintln("ServicesFile:configure:deleting service "+nextService.url);

						knownServices.remove(delId);

						inMenuServices.removeElement(nextService);

						//now remove this service from knownServicesVector

						knownServicesVector.removeElement(nextService);

				}

		}


		/*
		* reapply the no proxy list to all services, including any new ones
		*/
		setServicesNoProxy(configFile.getNoProxyList() );


		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:configure: saving services and updating initpage.html");


		saveServices();
		updateInitPage();
		

	} //end method

   /*
    * method to rewrite the initial html page
    * and the per language versions of it that exist
    */

	public synchronized void updateInitPage()
	{

		String initPage;

		int index;

		String langCode;

		initPage = configFile.getInitPage();

		File fileObj = new File(initPage);

		if(fileObj.exists())
		   updateOneInitPage(fileObj);

		index = initPage.indexOf(".");


		for (Enumeration e = Dispatcher.langManager.languages(); e.hasMoreElements() ;)
		{
			
			langCode = (String)e.nextElement() ;

			if(langCode.equals(""))
				continue;

		    if(index != -1)
			{
		    	//we have an extension
		     	fileObj = new File(initPage.substring(0, index)+langCode+initPage.substring(index) );
			}
		  	else
		  	{
		  		//we need to append this to our initPageName
		     	fileObj = new File(initPage+langCode);
		 	}

		 	   //dont' need to update something that isn't there.
			if(fileObj.exists())
				updateOneInitPage(fileObj);
		}
	} //end method

    /*
    * use the file name given to read in the template
    * and go replace the "what" select menue with the menu in services
    * we can just wrte out the menu in services, the rest of the template
    * stays the same.
    * algorithm: read in the template to a string, find the index of <select name=what>
    *  and </select> subtract the index of <select name=what> from the </select>
    *  then substitute the services menu to get the template
    */
    public synchronized void updateOneInitPage(File fileObj)
    {
		StringBuffer buffer;
		DataInputStream in;
		FileOutputStream out;
		PrintStream printOut;
		String data;
		int selectStart;
		int selectEnd;

		in = null;
		out = null;
		printOut = null;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:updateInitPage: updating, initpage = "+configFile.getInitPage());


		try
		{
			in = new DataInputStream(new FileInputStream(fileObj));

			if(Dispatcher.log)
				Dispatcher.inStreams.put(in, new String("ServicesFile:updateInitPage:in"));

			//put the template into data

			buffer = new StringBuffer(1000);

			data = in.readLine();

			while(data != null)
			{
				 buffer.append(data+"\r\n");
				 data = in.readLine();
			 }

			//now we have the template put into buffer

			data = buffer.toString();

			/* now find start/end of where to substitute */

			selectStart = data.toLowerCase().indexOf("<select name=what>");

			selectEnd = data.toLowerCase().indexOf("</select>", selectStart);

			if(selectStart != -1 && selectEnd != -1)
			{
				/* string positions, we need the ending tag of select*/
				selectEnd = selectEnd + 9;

				/* build the new html page */
				data =  data.substring(0, selectStart) + getHtml(configFile.getDefaultWhat(), "what", true)+
						data.substring(selectEnd);

				//now write this out to the file

				out = new FileOutputStream(fileObj);

				if(Dispatcher.log)
					Dispatcher.outStreams.put(out, new String("ServicesFile:updateInitPage:out"));

				printOut = new PrintStream(out);

				if(Dispatcher.log)
					Dispatcher.outStreams.put(printOut, new String("ServicesFile:updateInitPage:printOut"));

				printOut.print(data);
			}//end if found select
			else
			{
					if(Dispatcher.log)
						Dispatcher.logPrintln("ServicesFile:updateInitpage:ERROR failed to find menu <select or </select>, init page not changed");

					return;

			}

		} //end try

		catch(IOException err)  //handles problems with opening file
		{

			if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:updateInitPage:ERROR problem with file "+fileName+" "+err);

		}
		finally
		{
				try
				{
					if(in != null)
						in.close();
				}

				catch(IOException err)
				{
					if(Dispatcher.log)
						Dispatcher.logPrintln("ServicesFile:UpdateInitPage:ERROR could not close 'in' stream");
				}

				try
				{
					if(out != null)
						out.close();
				}
				catch(IOException err)
				{
					if(Dispatcher.log)
						Dispatcher.logPrintln("ServicesFile:UpdateInitPage:ERROR could not close 'out' stream");
				}

				
				 if(printOut != null)
				 {
				 		printOut.close();

		  		if(printOut.checkError())
		  		{
		     			if(Dispatcher.log)
		     				Dispatcher.logPrintln("ServicesFile:UpdateInitPage:ERROR:Could not close printStream printOut");
		  		}
		  	}
		 }

		if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:UpdateInitPage:Done");
    }//end method


      /*
	* method to fetch new services from a new host
	* opens a socket to realProxy and directly
	* send the GET request
	* SHOULD READ THE FORWARD HEADER AND PICK IT"S BASE TO USE IN THE
	* ACTUAL LOOKUP
	*/
  public synchronized boolean getNewServicesProxy(String newHost, String useProxy)
  {

        DataInputStream proxyIn = null;
        PrintStream proxyOut = null;
        Socket realProxy = null;
        String tempLine;
        boolean success = false;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getNewServicesProxy:newHost="+newHost+" useProxy="+useProxy);

		for(int i = 0; i < newHost.length(); i++)
		{
			char c = newHost.charAt(i);

			if(c <= ' ' || c == 0x7f)
			{
				if(Dispatcher.log)
					Dispatcher.logPrintln("ServicesFile:getNewServicesProxy:ERROR host contains control or space characters, not requested");

				return false;
			}
		}

        try
        {
			// opens a socket to the proxy
	        try
	        {
	            realProxy = new Socket( configFile.getProxy(), configFile.getProxyPort() );

				if(Dispatcher.log)
				{
					Dispatcher.sockets.put(realProxy, new String("ServicesFile:getNewServersProxy:realProxy") );
					Dispatcher.logPrintln("ServicesFile:getNewServicesProxy: connecting to proxy "+ configFile.getProxy() + configFile.getProxyPort());
				}
	        }
	        catch(UnknownHostException e)
	        {

				if(Dispatcher.log)
					Dispatcher.logPrintln("ServicesFile:getNewServicesProxy:ERROR proxy socket failed"+e);

	            return false;
	        }

	        //gets the input and output streams for this socket
            proxyIn = new DataInputStream(realProxy.getInputStream() );
            
			if(Dispatcher.log)
				Dispatcher.inStreams.put(proxyIn, new String("ServicesFile:getNewServicesFile:proxyIn") );

            proxyOut = new PrintStream(realProxy.getOutputStream() );

			if(Dispatcher.log)
           		 Dispatcher.outStreams.put(proxyOut, new String("ServicesFile:getNewServicesFile:proxyOut") );

        }
        catch(IOException err )
        {
				if(Dispatcher.log)
				{
					Dispatcher.logPrintln("ServicesFile:getNewServicesProxy:ERROR Could not open connection to proxy server:"+configFile.getProxy() );


					Dispatcher.logPrintln("ServicesFile:getNewServicesProxy: closing realProxy, proxyIn, proxyOut");


				}

				try
				{
					if(realProxy != null)
						realProxy.close();
				}

				catch(IOException e)
				{
						if(Dispatcher.log)
							Dispatcher.logPrintln("ServicesFile:getNewServicesProxy:ERROR Could not close the socket realProxy "+e);

				}

				try
				{
					if(proxyIn != null)
						proxyIn.close();
				}
				catch(IOException e)
				{
						if(Dispatcher.log)
							Dispatcher.logPrintln("ServicesFile:getNewServicesProxy:ERROR Could not close stream proxyIn "+e);

				}

				if(proxyOut != null)
				{
					proxyOut.close();

					if(proxyOut.checkError() )
					{
						if(Dispatcher.log)
							Dispatcher.logPrintln("ServicesFile:getNewServicesProxy:ERROR Could not close printStream proxyOut");

					}
				}

                return false;  //we return false because we didn't connect

        } //end catch

		//now write out the ask for the new page

        proxyOut.println("GET http://"+newHost+" HTTP/1.0\r\n" +
                         "User-Agent: AltaVista Search PE\r\n" +
                         "Pragma: no-cache\r\n");


        proxyOut.flush();


		if(Dispatcher.log)
		{
			if(proxyOut.checkError() )
			{
				Dispatcher.logPrintln("ServicesFile:getNewServicesProxy:ERROR Tried to write to proxy but failed");
				Dispatcher.logPrintln("tried to send GET http://"+newHost+" HTTP/1.0\r\n" +
                         "User-Agent: AltaVista Search PE\r\n" +
                         "Pragma: no-cache\r\n");

			}
			else
				Dispatcher.logPrintln("SENT TO PROXY=GET http://"+newHost+" HTTP/1.0\r\n" +
                         "User-Agent: AltaVista Search PE\r\n" +
                         "Pragma: no-cache\r\n");
		}

		try
		{

			tempLine = proxyIn.readLine();

			while(tempLine != null)
			{
				if(tempLine.startsWith("<!-- Alta La Vista"))
				{
					/* ok parse from here to -->
					*/
					success = true;
					readNewServices(proxyIn, newHost, useProxy);
					break;
				}


				tempLine = proxyIn.readLine();
			}
		}
		catch(IOException err)
		{
			if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:configure:ERROR Could not query server:"+err);

		}
		finally
		{
			try
			{
				if(realProxy != null)
					realProxy.close();
			}

			catch(IOException e)
			{
					if(Dispatcher.log)
						Dispatcher.logPrintln("ServicesFile:getNewServicesProxy22:ERROR Could not close the socket realProxy "+e);

			}

			try
			{
				if(proxyIn != null)
					proxyIn.close();
			}
			catch(IOException e)
			{
					if(Dispatcher.log)
						Dispatcher.logPrintln("ServicesFile:getNewServicesProxy22:ERROR Could not close stream proxyIn "+e);

			}

			if(proxyOut != null)
			{
				proxyOut.close();

				if(proxyOut.checkError() )
				{
					if(Dispatcher.log)
						Dispatcher.logPrintln("ServicesFile:getNewServicesProxy22:ERROR Could not close printStream proxyOut ");
				}
			} 

			
		} //end finally





        return success;

  } //end method

  	/* returns true if this service does use the proxy
  	* this is used because when a session is saved and we need to connect to a service
  	* not on the menu page, we need to know if we need to use the proxy for this unknown page
  	*/
 	 public synchronized boolean useProxyForUnknownService(String url)
	 {
	  	aService nextService;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:useProxyForUnknownService: host="+url);


	  	for(Enumeration e = knownServicesVector.elements(); e.hasMoreElements();)
	  	{
	  		nextService = (aService) e.nextElement();

	  		if(nextService.url.regionMatches(true,0, url, 0, url.length()))
	  		{
	  			/* then we found the service */
				if(Dispatcher.log)
					Dispatcher.logPrintln("ServicesFile:useProxyForUnknownService: found service "+nextService.url+" does it use proxy?"+nextService.useProxy);


	  			return nextService.useProxy;
	  		}
	  	}

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:useProxyForUnknownService:ERROR did not find any service with this host");


	  	/* we didn't find the service */
	  	return false;
  } //end method


	/*
	* method to fetch new services from a new host
	* accesses the server directly
	* SHOULD READ THE FORWARD HEADER AND PICK IT"S BASE TO USE IN THE
	* ACTUAL LOOKUP
	*/
  public synchronized boolean getNewServices(String newHost, String useProxy)
  {
        DataInputStream newHostData = null;

        URL url;
        String tempLine;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getNewServices:newHost="+newHost+" useProxy="+useProxy);


	    try
        {
            url = new URL("http://"+newHost);
        }
        catch(MalformedURLException e)
        {
			if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:getNewServices: ERROR failed to connect to http://"+newHost);
        		

            return false;
        }

		try
        {

             newHostData =  new DataInputStream
                              (url.openStream() );

			if(Dispatcher.log)
				Dispatcher.inStreams.put(newHostData, new String("ServicesFile:GetNewServices:newHostData"));

            //now we have to find the comment with altavista search
            //before we can input the services
            //the comment is once again called Alta La Vista search
            //we stop at the -->

			tempLine = newHostData.readLine();

			/* read in the services from the new host */
			while(tempLine != null)
			{
				if(tempLine.startsWith("<!-- Alta La Vista"))
				{
					/* ok parse from here to -->
					*/
					readNewServices(newHostData, newHost, useProxy);

					return true;
				}
				tempLine=newHostData.readLine();
			}

		}
		catch(IOException err)
        {

		   if(Dispatcher.log)
           		Dispatcher.logPrintln("ServicesFile:getNewService: ERROR URL stream failed: "+err);

        }
		finally
		{
				if(newHostData!= null)
				{
					try
					{
						newHostData.close();
					}
					catch(IOException e)
					{
						if(Dispatcher.log)
							Dispatcher.logPrintln("ServicesFile:getNewServices:ERROR could not close newHostData "+e);

					}
				}

		}

		return false;
	}//end method

	/* read in the services from the specified newhost
	* check for duplicates and then let addServiceToLists add them to the correct
	* list if needed
	*/
	protected synchronized void readNewServices(DataInputStream in, String hostNameNohttp, String useProxy)
 	{
		String tempLine;
		StringTokenizer tokenizer;
		String fullBase;
		String what;
 		String url;
		String menuName;
 		aService nextService;
 		aService newService;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:readNewServices: in="+in+" hostNameNohttp="+hostNameNohttp+" useProxy="+useProxy);

		try
		{
			tempLine = in.readLine();
			while(tempLine != null)
			{
				/* we are done we have read in all the services*/
				if(tempLine.startsWith("-->"))
					break;


				if(Dispatcher.log)
					Dispatcher.logPrintln("ServicesFile:readNewServices: read in line="+tempLine);


				tokenizer = new StringTokenizer(tempLine, "\t\r\n=");

				if(tokenizer.countTokens() == 6)
				{
					/* the line holds name=value pairs, keep the values */
					tokenizer.nextToken();
					what = tokenizer.nextToken();
					tokenizer.nextToken();
					url = tokenizer.nextToken();
					tokenizer.nextToken();
					menuName = tokenizer.nextToken();

					if(hostNameNohttp.indexOf(url) != -1)
						fullBase = hostNameNohttp;
					else
						fullBase = hostNameNohttp+url;


					 /* now search through the services to see if this one is already there */
					boolean found = false;
					for(Enumeration e = knownServicesVector.elements(); e.hasMoreElements();)
					{
						nextService = (aService) e.nextElement(); 

						if(nextService.whatField.equals(what) && nextService.url.equals(fullBase))
						{
							found = true;
							if(Dispatcher.log)
								Dispatcher.logPrintln("ServicesFile:readNewServices: this service is known , not adding it, old services is"+nextService.url+nextService.whatField);


							break;
						}

					}

					/* we have a new service */
					if(found == false)
					{
						/* create this service and add it to or list */
						newService = new aService(Integer.toString(nextId), fullBase, what, "yes", menuName, useProxy, "default");

						if(Dispatcher.log)
							Dispatcher.logPrintln("ServicesFile:readNewServices: found new service, creating it id="+nextId+" what="+what+" in Menu=yes menuName="+
												menuName+" useProxy="+useProxy+" lang=default");


						addServiceToLists(newService);

						//increment the next_id value to get the next id
						nextId++;

					}

				}
				else
				{
					return;
				}

				tempLine = in.readLine();
			}

		} //end try
		catch(IOException err)
		{

			if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:readNewServices: Error while reading from new host: "+err);

			return;
		}
	}//end method


	public synchronized aService getAService(String id)
	{
		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:getAService: asked for id="+id);

		return (aService) knownServices.get(id);

	}

   /*
    * method to open file and save the services file
    * really just goes through the services vector
    * and writes out all the services to the file
    */
	public synchronized void saveServices()
    {
		aService nextService;
		PrintStream out = null;
		FileOutputStream streamOut = null;

		if(Dispatcher.log)
			Dispatcher.logPrintln("ServicesFile:saveServices:");

		try
		{
			File file = new File(fileName);

            streamOut = new FileOutputStream(file);
            
			if(Dispatcher.log)
				Dispatcher.outStreams.put(streamOut, new String("ServicesFile:saveServices:out"));

            out = new PrintStream(streamOut, true ); //set autoflush to true

			if(Dispatcher.log)
				Dispatcher.outStreams.put(out, new String("ServicesFile:saveServices:printOut"));


			/* go through the vector forward
			*/
			for(Enumeration e = knownServicesVector.elements(); e.hasMoreElements();)
			{
				nextService = (aService) e.nextElement();

				if(Dispatcher.log)
					Dispatcher.logPrintln("ServicesFile:saveServices:saving service->"+nextService.url+" id="+nextService.id);

				out.print(nextService.getReadyForFile());

			}


		}
		catch(IOException err)  //handles problems with opening file
		{
			if(Dispatcher.log)
				Dispatcher.logPrintln("ServicesFile:saveServices: ERROR problem with file "+fileName+" "+err);

		}
		finally
		{

			try
			{
				if(streamOut != null)
					streamOut.close();
			}
			catch(IOException err)
			{
	 			if(Dispatcher.log)
					Dispatcher.logPrintln("ServicesFile:saveServices:ERROR when closing 'out' stream"+err);

			}

			if(out != null)
			{
				out.close();

				if(out.checkError() && Dispatcher.log)
					Dispatcher.logPrintln("ServicesFile:saveServices:ERROR when closing printOut stream");
			}

		} //end finally

    } //end method  saveServices



} //end class
