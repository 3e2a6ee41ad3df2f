/*
 * Serves one browser request against a local search engine reached through native methods,
 * choosing the response from the pg, what, launch, w and query parameters. The constructor copies
 * request values into fields. processQuery then tests a fixed order of cases: shutdown, expiry,
 * app launch, highlighted document view, indexer, help, config, and the portal or init pages from
 * disk. If none of these applies, it runs a query. A query is streamed as startQuery, repeated
 * getNextResult calls, then endQuery, with formatResultsHeader, resultTop and
 * formatPersonalRawResult turning each block into HTML through a PersonalFormatter. resultTop
 * fills the shared bottomLinks buffer with paging links, which processQuery sends last.
 */
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * firstTerm and bottomLinks are set only by field initializers and the constructor, so the terms
 * header and the paging links are built once per instance.
 */
public class Local
{

	QueryParser theQuery;

	ConfigFile configFile;

	StringBuffer serverFooter = new StringBuffer();

	String serverHeader;

	String serverTip;

	ServicesFile servicesFile;

	StringBuffer bottomLinks;

	/**
	 * Cleared by processTerm once it has written the terms header, so later term lines add only a
	 * comma-separated entry.
	 */
	boolean firstTerm = true;

	boolean termsFound = false;

	/**
	 * what, pg and fmt keep their URL-encoded form because what is copied back into paging links;
	 * q, r, d0 and d1 are decoded and are only tested for emptiness.
	 */
	String what;

	String pg;

	String fmt;

	String q;

	String r;

	String d0;

	String d1;

	AVBrowser browser;

	/**
	 * Chunk size in bytes for reading a document in the highlight view.
	 */
	static final int BUFFER_SIZE = 2000;

	boolean log = false;

	/**
	 * True between startQuery and endQuery, so endTheQuery knows whether a native query is still
	 * open.
	 */
	boolean inQuery = false;

	NewsPuller newsPuller;

	public Local()
	{
	}

	/**
	 * A null query only toggles the native client when useOzy is set and the library loaded: it
	 * initializes if Dispatcher.jclientInitialized is false and deinitializes otherwise. Such an
	 * instance leaves pg and the other request fields null, so processQuery cannot run on it.
	 */
	public Local(QueryParser theQuery, ConfigFile configFile, AVBrowser browser, ServicesFile servicesFile, NewsPuller np)
	{
		if (Dispatcher.log)
		{
			Dispatcher.logPrintln("Local:<init>:");
			if (theQuery != null && browser != null)
			{
				Dispatcher.logPrintln("Local:<init>:theQuery=" + theQuery + " browser type=" + browser.getBrowserType());
			}
			else
			{
				Dispatcher.logPrintln("Local:<init>:args=null");
			}
		}
		if (theQuery == null)
		{
			if (Dispatcher.useOzy && Connection.dllFound)
			{
				if (!Dispatcher.jclientInitialized)
				{
					jclientInit();
					if (Dispatcher.log)
					{
						Dispatcher.logPrintln("Local: JCLIENT INIT");
					}
					Dispatcher.jclientInitialized = true;
				}
				else
				{
					if (Dispatcher.log)
					{
						Dispatcher.logPrintln("JCLIENT DEINIT");
					}
					jclientDeInit();
					Dispatcher.jclientInitialized = false;
				}
			}
			return;
		}
		newsPuller = np;
		this.servicesFile = servicesFile;
		this.theQuery = theQuery;
		this.configFile = configFile;
		pg = theQuery.getValueUrlEncoded("pg");
		what = theQuery.getValueUrlEncoded("what");
		q = theQuery.getValueUrlDecoded("q");
		r = theQuery.getValueUrlDecoded("r");
		d0 = theQuery.getValueUrlDecoded("d0");
		d1 = theQuery.getValueUrlDecoded("d1");
		fmt = theQuery.getValueUrlEncoded("fmt");
		this.browser = browser;
		bottomLinks = new StringBuffer(300);
	}

	public void processQuery() throws BrowserDoneException
	{
		// Snapshot of the dispatcher's logging flag, used here and by the helper methods.
		log = Dispatcher.log;

		// what=try sends a page whose confirm link carries what=do; what=do calls Dispatcher.die.
		if (pg.equals("die"))
		{
			if (what.equals("try"))
			{
				needDieConfirmation();
				return;
			}
			else if (what.equals("do"))
			{
				dieNow();
			}
		}
		
		// Once the expiry date has passed, every request gets only the expiry message, before any
		// other case is tried.
		if (null != Dispatcher.timeBombDate)
		{
			if (Dispatcher.timeBombDate.getTime() < System.currentTimeMillis())
			{ // time bomb is set and expired, inform browser
				browser.sendHttpHeader();
				browser.sendLine("<CENTER><h2>" + Dispatcher.messages.getMessage("94") + " </center></h2>");
				if (log)
				{
					Dispatcher.logPrintln("Local:processQuery: TIME BOMB EXPIRED " + Dispatcher.timeBombDate);
				}
				return;
			}
		}
		if (log)
		{
			Dispatcher.logPrintln("Local: processQuery: ");
		}

		// look for a launch
		String launchType = theQuery.getValueUrlEncoded("launch");
		String launchResult = new String("");
		if (log)
		{
			Dispatcher.logPrintln("Local:processQuery:launchtype=" + launchType);
		}
		// A non-empty launch parameter hands the oid to runApp, and the browser always gets a
		// no-content answer, whatever runApp returns.
		if (!launchType.equals(""))
		{ // just launch, don't do other stuff

			launchResult = launch(launchType);
			if (log)
			{
				Dispatcher.logPrintln("Local:processQuery:LAUNCH RESULT=" + launchResult);
			}
			browser.sendHttpHeaderNoContent();
			return;

		}
		// A w parameter means show a document with the search words marked. RequestInfo parses the
		// raw request line, and the target URL is cut out between ?u= and &w=.
		if (!theQuery.getValueUrlEncoded("w").equals(""))
		{ // fetch the page and highlight the search words
			DataInputStream in = null;
			String urlStr;
			RequestInfo stripperInfo = new RequestInfo();
			String tempStr = new String("");
			String line;
			byte[] buffer = new byte[BUFFER_SIZE];

			try
			{

				urlStr = browser.queryLine;

				stripperInfo.setInfo(urlStr);

				if (stripperInfo.valid())
				{
					line = urlStr;
					// Example: a request line holding ?u=file:/docs/my%20notes.txt&w=cat gives
					// file:/docs/my%20notes.txt, and the loop below turns each %20 into a space.
					urlStr = line.substring(line.indexOf("?u=") + 3, line.indexOf("&w="));

					int idx = -1;
					while ((idx = urlStr.indexOf("%20")) != -1)
					{
						tempStr = urlStr.substring(0, idx);
						tempStr += " " + urlStr.substring(idx + 3);
						urlStr = tempStr;
					}

					URL url = new URL(urlStr);
					// new File(url.getPath()).getPath() turns the URL path into a platform path
					// before it goes into the location query.
					if (!url.getProtocol().equals("file") || !Connection.dllFound
							|| !locationQuery(new File(url.getPath()).getPath()).startsWith("docs=1 1 1"))
					{ // only a found document is opened: a file the local engine has indexed
						browser.sendLine("Invalid request.");
						return;
					}
					URLConnection conn = url.openConnection();
					in = new DataInputStream(new BufferedInputStream(conn.getInputStream()));

					Vector words = stripperInfo.getWords();
					int amtRead = -1;
					int totalRead = 0;
					WordHighLighter highLighter = null;
					// With no word list from RequestInfo, nothing is sent past this point, not
					// even the blank line.
					if (words != null)
					{
						String contentType = conn.getContentType();
						int contentLength = conn.getContentLength();
						String color = configFile.getValue("HIT_COLOR=", "|END_HIT_COLOR");

						// The content type picks the marker. A missing type is treated as HTML,
						// text/plain gets asterisk markers, and text/html gets a colored bold font
						// tag. Any other type leaves highLighter null, so the bytes pass through
						// unchanged.
						if (contentType == null)
						{
							highLighter = new HtmlHighLighter("<font color=" + color + "><strong>", "</font></strong>");
						}
						else if (contentType.indexOf("text/plain") != -1)
						{
							highLighter = new TextHighLighter("*****", "*****");
						}
						else if (contentType.indexOf("text/html") != -1)
						{
							highLighter = new HtmlHighLighter("<font color=" + color + "><strong>", "</font></strong>");
						}
						if (highLighter != null)
						{
							highLighter.setWords(words);
							if (highLighter instanceof HtmlHighLighter)
							{
								((HtmlHighLighter) highLighter).setBase(urlStr);
							}
						}
						System.out.println("CONTENT LENGTH=" + contentLength);

						browser.sendLine("\r\n");
						// A contentLength of -1 means the size is unknown, so reading runs to end
						// of stream; otherwise reading also stops once totalRead reaches it. A
						// length of 0 sends no body.
						if (contentLength != 0)
						{
							do
							{
								amtRead = in.read(buffer);
								if (amtRead == -1)
								{
									break;
								}
								totalRead += amtRead;

								StringBuffer sb = new StringBuffer(BUFFER_SIZE);

								String ch = " ";
								if (highLighter != null)
								{
									for (int i = 0; i < amtRead; i++)
									{
										// Each byte goes through the highlighter as one char; a
										// null return appends nothing for that character.
										ch = highLighter.addChar((char) buffer[i]);
										if (ch != null)
										{
											sb.append(ch);
										}
									}
									browser.sendLine(sb.toString());
								}
								else
								{
									// This String constructor takes each byte as the low eight
									// bits of a char whose high byte is zero.
									ch = new String(buffer, 0, 0, amtRead);
									browser.sendLine(ch);
								}
							} while ((amtRead != -1) && ((contentLength == -1) || (totalRead < contentLength)));
							if (highLighter != null)
							{
								// A trailing space is fed after the last chunk, and any text the
								// highlighter returns for it is sent as the final piece.
								String final_string = highLighter.addChar(' ');
								if (final_string != null)
								{
									browser.sendLine(final_string);
								}
							}
						}
					} // end if(words != null)
				}
				else
				{
					browser.sendLine("Invalid request.");
				}

			}
			catch (IOException e)
			{
				System.out.println("ERROR " + e);
				browser.sendLine(Dispatcher.messages.getMessage("95"));
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
					}
				}
			}
			return;
		} // end w !""

		// showIndexer is native, and any Throwable from it, a missing library included, is only
		// logged, so the browser still gets an answer. Only MSIE receives the configuration page;
		// other browsers get no content.
		if (pg.equals("indexer"))
		{ // show the indexer configuration

			try
			{
				showIndexer();
			}
			catch (Throwable t)
			{
				if (Dispatcher.log)
				{
					Dispatcher.logPrintln("Local:ProcessQuery:tried to launch the indexer config gui but " + t);
				}
			}
			if (browser.getBrowserType() == Browser.MSIE)
			{
				this.browser.sendHttpHeader();
				// send the index config page HTML we have on disk
				browser.sendLine(configFile.getConfigurationPage());
			}
			else
			{
				this.browser.sendHttpHeaderNoContent();
			}
			return;
		}

		bottomLinks.append("<CENTER><STRONG>");

		// Help pages, and the advanced form opened with what=init, get the banner; the help file
		// follows only when pg is not aq.
		if (pg.equals("h") || pg.equals("ah") || (pg.equals("aq") && what.equals("init")))
		{ // help, or the advanced form the workgroup banner links to
			new Banner(servicesFile, configFile, browser, theQuery, "AltaVista Search", pg.equals("aq"), configFile.password.get());
			if (!pg.equals("aq")) sendHelpPage();
			return;
		}
		else if (pg.equals("config") || pg.equals("about"))
		{ // config or about, process localy

			// check delete flag
			String deleteFlag = theQuery.getValueUrlDecoded("del");
			// A non-empty del parameter makes configFile apply the request before the
			// configuration page is sent, so the page reflects the change.
			if (!deleteFlag.equals(""))
			{ // apply the config request
				configFile.config(theQuery, browser);
			}
			// send config page
			browser.sendLine(configFile.getConfigurationPage());
			return;

		}

		// A pg other than q with no query terms serves a file from disk. Example: a request line
		// "GET /docs/index.html HTTP/1.0" gives requestPath /docs/index.html and path /docs/.
		if (!pg.equals("q") && (what.equals("init") || what.equals("") || (q.equals("") && r.equals("") && d0.equals("") && d1.equals(""))))
		{ // start up portal

			DataInputStream in;
			String line;
			StringBuffer sb = null;
			int pos;
			try
			{
				boolean isDefault = true; // is server port the default
				String serverPort = configFile.getServerPort();

				// Any port other than Dispatcher.MY_DEFAULT_PORT makes text files pass through
				// changePort line by line.
				if (!serverPort.equals(String.valueOf(Dispatcher.MY_DEFAULT_PORT)))
				{
					isDefault = false;
				}

				String myDir = new String(System.getProperty("user.dir"));
				// myDir is the working directory, shortened by a fixed count and given forward
				// slashes; the requested file must lie inside it.
				myDir = myDir.substring(0, myDir.length() - 11);

				myDir = myDir.replace('\\', '/');

				String requestPath = browser.queryLine;

				// The +4 skips "GET " and the cut ends before " HTTP", leaving just the requested
				// path.
				requestPath = requestPath.substring(requestPath.indexOf("GET") + 4, requestPath.indexOf(" HTTP"));

				int idx = -1;

				// path is taken before %20 decoding, so the BASE href keeps the encoded form.
				String path = requestPath.substring(0, requestPath.lastIndexOf("/") + 1);
				while ((idx = requestPath.indexOf("%20")) != -1)
				{
					StringBuffer sb2 = new StringBuffer();
					sb2.append(requestPath.substring(0, idx));
					sb2.append(" ");
					sb2.append(requestPath.substring(idx + 3));
					requestPath = sb2.toString();
				}

				String fileName = requestPath;

				// A file whose canonical path falls outside myDir gets no response at all; the
				// method just returns.
				if (!isInsideFolder(new File(myDir), new File(fileName)))
				{
					return;
				}

				// send the HTML we have on disk
				in = new DataInputStream(new FileInputStream(fileName));
				// The lowercased name is used only for the extension test and the stream header.
				fileName = requestPath.toLowerCase();
				// get resource and send to user.
				// only insert html base for text, htm, html extensions
				if (fileName.endsWith(".txt") || fileName.endsWith(".htm") || fileName.endsWith(".html"))
				{

					// Text files go line by line so the port can be rewritten and a BASE tag
					// added; any other file is streamed whole after a header built from fileName.
					line = in.readLine();
					while (line != null)
					{
						if (!isDefault)
						{ // change port number if necessary
							line = changePort(line, serverPort.toString());
						}
						boolean putBase = false;
						String lowerLine = line.toLowerCase();
						// pos + 6 lands just past the six characters of <head>, and lastIndexOf
						// means only the last <head> on a line gets the tag.
						pos = lowerLine.lastIndexOf("<head>");
						int bodyPos = lowerLine.lastIndexOf("<body>");

						if (pos != -1)
						{
							// insert the base tag
							sb = new StringBuffer().append(line);
							sb.insert(pos + 6, "<BASE HREF=\"" + "http://127.0.0.1:" + serverPort.toString() + "/" + path + "\">");
							line = new String(sb);

							browser.sendLine(line + "\n");
						}
						else if (bodyPos != -1 && putBase)
						{
							// wrap the base tag in its own head
							sb = new StringBuffer().append(line);
							sb.insert(pos, "<HEAD><BASE HREF=\"" + "http://127.0.0.1:" + serverPort.toString() + "/" + path + "\"></HEAD>");
							line = new String(sb);

							browser.sendLine(line + "\n");
						}
						else
						{
							browser.sendLine(line + "\n");
						}
						line = in.readLine();
					}

				}
				else
				{
					browser.sendHttpHeaderApplicationCachOK(fileName);
					browser.sendStream(in);
				}
				in.close();

			}
			catch (IOException e)
			{
				browser.sendLine(Dispatcher.messages.getMessage("95"));
			}

			return;
		}
		else if (pg.equals("q") && (what.equals("init") || what.equals("") || (q.equals("") && r.equals("") && d0.equals("") && d1.equals(""))))
		{
			DataInputStream in;
			String line;
			StringBuffer sb = null;
			int pos;
			try
			{
				boolean isDefault = true; // is server port the default
				String serverPort = configFile.getServerPort();

				if (!serverPort.equals(String.valueOf(Dispatcher.MY_DEFAULT_PORT)))
				{
					isDefault = false;
				}

				// send the init page we have on disk
				String myDir = new String(System.getProperty("user.dir"));
				myDir = myDir.substring(0, myDir.length() - 11);

				myDir = myDir.replace('\\', '/');

				boolean putBase = false;

				in = new DataInputStream(new FileInputStream(configFile.getInitPage()));

				line = in.readLine();
				while (line != null)
				{
					if (!isDefault)
					{ // change port number if necessary
						line = changePort(line, serverPort.toString());
					}
					pos = line.toLowerCase().lastIndexOf("<head>");
					putBase = (pos != -1);
					if (putBase)
					{
						// insert the base tag
						sb = new StringBuffer().append(line);
						if (isDefault)
						{ // default port
							sb.insert(pos + 6, "<BASE HREF = \"file://" + myDir + "\">");
						}
						else
						{ // port change
							sb.insert(pos + 6, "<BASE HREF=\"" + "http://127.0.0.1:" + serverPort.toString() + "/" + myDir + "\">");
						}
						line = new String(sb);

						browser.sendLine(line + "\n");
					}
					else
					{
						browser.sendLine(line + "\n");
					}
					line = in.readLine();

				}
				in.close();

			}
			catch (IOException e)
			{
			}

			return;
		}
		
		String resultsStr = new String("");

		// The service named by what is mapped through servicesFile before it goes to the native
		// query.
		String realWhat = servicesFile.getRealWhat(what);
		if (theQuery.getValueUrlEncoded("dp").equals(""))
		{
            /* send banner */
			new Banner(servicesFile, configFile, browser, theQuery, "AltaVista Search", true, configFile.password.get());
		}
		
		PersonalFormatter pf = new PersonalFormatter(theQuery);
		pf.setConfigFile(configFile);
		
		// go query personal search ==============================================
		try
		{
			if (Connection.dllFound)
			{
				if (log)
				{
					Dispatcher.logPrintln("Local:processQuery:Submit query=" + theQuery.getQueryNoWhat(true) + "&what=" + realWhat + " num to return=" + configFile.getNumberOfResultsToReturn());
				}

				// call off to get results from local connector
				if (!theQuery.getValueUrlEncoded("dp").equals("val"))
				{
					// Set before startQuery so that endTheQuery, called from elsewhere, can close
					// a native query that is still open.
					inQuery = true;
					resultsStr = startQuery(theQuery.getQueryNoWhat(true) + "&what=" + realWhat, configFile.getNumberOfResultsToReturn());

					if (log)
					{
						Dispatcher.logPrintln("Local:processQuery:got result");
						if (resultsStr.startsWith("error"))
						{
							Dispatcher.logPrintln("Local:processQuery: ERROR returned from query:" + resultsStr);
						}
					}

					// One specific native error code is replaced by a message linking to the
					// indexer page. Other error texts containing -5366 are looked up as message
					// keys, using the text after error=.
					if (resultsStr.startsWith("error=-536608251"))
					{ // re-write error message
						resultsStr = new String("error=" + Dispatcher.messages.getMessage("77") + " <a href=http://127.0.0.1:" + configFile.getServerPort() + "/?pg=indexer> " + Dispatcher.messages.getMessage("78")
								+ " </a> " + Dispatcher.messages.getMessage("79"));
					}

					if ((resultsStr.startsWith("error=")) && (resultsStr.indexOf("-5366") != -1))
					{
						resultsStr = new String("error=" + Dispatcher.messages.getMessage(resultsStr.substring(6)));
					}
				} 
				else
				{
					String results = submitQuery(theQuery.getQueryNoWhat(true) + "&what=" + realWhat, configFile.getNumberOfResultsToReturn());

					byte[] responseBytes = new byte[results.length()];
					// This getBytes form keeps only the low eight bits of each char, so the byte
					// count equals results.length().
					results.getBytes(0, results.length(), responseBytes, 0);

					browser.sendBytes(responseBytes, results.length());

					return;
				}
			}
			else
			{
				if (log)
				{
					Dispatcher.logPrintln("Local:submitQuery: ERROR no local dll found");
				}
				// Without the library the page shows message 76; a link failure during the call
				// shows message 75 instead.
				resultsStr = new String("error=" + Dispatcher.messages.getMessage("76"));
			}
		}
		catch (UnsatisfiedLinkError e)
		{
			resultsStr = new String("error=" + Dispatcher.messages.getMessage("75"));
			if (log)
			{
				Dispatcher.logPrintln("Local:processQuery:Could not find personal edition : " + e);
			}
		}

		if (Dispatcher.log)
		{
			Dispatcher.logPrintln("Local:processQuery:launch result=" + launchResult);
		}

		// Error text is shown centered in place of results, and endQuery is not called on this
		// path.
		if (resultsStr.startsWith("error="))
		{
			browser.sendLine("<CENTER><b>" + resultsStr.substring(6) + "</CENTER></B>");

			
		}
		else
		{	
			long start = System.currentTimeMillis();
			
			// The first block from startQuery holds the docs= and term= lines. Each later
			// getNextResult block holds result records, and the loop stops after the first empty
			// block, which still reaches formatPersonalRawResult and produces no output.
			formatResultsHeader(resultsStr, pf);
			
			long portalFormatTime = System.currentTimeMillis() - start;
			
			while (resultsStr != null && !resultsStr.equals(""))
			{
				resultsStr = getNextResult();
				formatPersonalRawResult(resultsStr, pf);
			}
			
			browser.sendLine(pf.getHTMLAfter());

			endQuery();
			
			inQuery = false;

			if (Dispatcher.log)
			{
				Dispatcher.logPrintln("Local:processQuery:Formatting lasted " + portalFormatTime);
			}
		}
		

		// Closes the tags opened before the help case; the paging links that resultTop appended
		// sit between them.
		bottomLinks.append("</STRONG></CENTER>");
		browser.sendLine(bottomLinks.toString());

	}
	
	public boolean inQuery()
	{
		return inQuery;
	}

	/** Asks the local engine for the indexed document at path; "docs=1 1 1" starts the answer when it is one. */
	protected String locationQuery(String path)
	{
		return submitQuery("?pg=q&fmt=.&q=location:\"" + path + "\"&stq=&what=docs", 5);
	}

	/**
	 * Canonical paths resolve .. and links before the prefix test. Example: base /srv/www and file
	 * /srv/www/../etc/x resolve to /srv/www/ and /srv/etc/x, so the result is false.
	 */
	static boolean isInsideFolder(File base, File file) throws IOException
	{
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator))
		{
			basePath += File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	
	/**
	 * Closes a native query only if processQuery left one open.
	 */
	public void endTheQuery()
	{
		if (inQuery)
		{
			endQuery();
		}
	}

	/**
	 * Sends a warning page with a link to shut down (what=do) and a link back to the init page,
	 * then closes the connection.
	 */
	protected void needDieConfirmation() throws BrowserDoneException
	{
		browser.sendLine("<center><h2><blink>WARNING</blink><br>You have requested to end the Java Dispatcher.<br>");
		browser.sendLine("The Java Dispatcher is the the connection from the browser to the search functionality.<br>");
		browser.sendLine("If the Java Dispatcher is terminated, All functionality will be lost.<br>");
		browser.sendLine("To restore the Java Dispatcher you will have to reboot, or go to Start/Programs/Startup/AltaVista Java Dispatcher<br><p>");
		browser.sendLine("<a href=" + "http://127.0.0.1:" + configFile.getServerPort() + "/?pg=die&what=do>Yes, I would like the Java Dispatcher to end.</a><br>");
		browser.sendLine("<a href=" + "http://127.0.0.1:" + configFile.getServerPort() + "/?pg=q&what=init>No, continue search functionality</a>");
		browser.sendLine("</center>");
		browser.endBrowserConnection();
	}

	protected void dieNow() throws BrowserDoneException
	{
		Dispatcher.die();
	}

	/**
	 * Only "app" gives type 0; any other value, empty included, gives 1. A native answer starting
	 * with error=, in any case, loses that prefix, and a missing library yields message 95.
	 */
	public String launch(String typeStr)
	{
		if (log)
		{
			Dispatcher.logPrintln("Local:Launch: launch type=" + typeStr);
		}
		String oid = theQuery.getValueUrlDecoded("oid");

		int launchType = 0; // 0 for app, 1 for anything else
		if (typeStr.equals("app"))
		{
			launchType = 0;
		}
		else
		{
			launchType = 1;
		}

		String retStr = new String("");
		try
		{
			retStr = runApp(launchType, oid, oid.length());
			if (log)
			{
				Dispatcher.logPrintln("Local:Launch: ERROR from native code=" + retStr);
			}
		}
		catch (UnsatisfiedLinkError e)
		{
			retStr = Dispatcher.messages.getMessage("95");
			if (log)
			{
				Dispatcher.logPrintln("Local:launch:ERROR when launching app e=" + e);
			}
		}

		if (retStr.toLowerCase().startsWith("error="))
		{
			return retStr.substring(6);
		}
		return retStr;
	}

	/**
	 * Reads LocalHelp.<current language code>, falling back to the user default language file if
	 * that one does not exist, and copies it to the browser in 1000-byte chunks.
	 */
	protected void sendHelpPage() throws BrowserDoneException
	{
		if (log)
		{
			Dispatcher.logPrintln("Local:sendHelpPage:");
		}
		byte[] buffer = new byte[1000];
		try
		{
			String langCode = Language.current.getCode();
			File helpFile = new File("LocalHelp." + langCode);
			if (!helpFile.exists())
			{
				helpFile = new File("LocalHelp." + Language.userDefault.getCode());
			}

			FileInputStream in = new FileInputStream(helpFile);
			if (Dispatcher.log)
			{
				// When logging is on, the open stream is registered with a label in
				// Dispatcher.inStreams.
				Dispatcher.inStreams.put(in, new String("Local:sendHelpPage:in"));
			}
			int amt = 0;
			while (amt != -1)
			{
				amt = in.read(buffer);
				if (amt != -1)
				{
					browser.sendBytes(buffer, amt);
				}
			}
			in.close();
			browser.endBrowserConnection();
		}
		catch (IOException e)
		{
			browser.sendLine(Dispatcher.messages.getMessage("68"));
			if (log)
			{
				Dispatcher.logPrintln("Local:sendHelpPage:ERROR problem with local help file LocalHelp.html");
			}
		}
	}

	/**
	 * Runs once when the class loads. The library is loaded only when Dispatcher.useOzy is set,
	 * and Connection.dllFound is true only after loadLibrary succeeds.
	 */
	static
	{
		Connection.dllFound = false;
		try
		{
			if (Dispatcher.useOzy)
			{
				System.loadLibrary("Local");
				Connection.dllFound = true;
			}
			else
			{
				if (Dispatcher.log)
				{
					Dispatcher.logPrintln("Local:static load dll:no ozy batch file used. No local search will be available");
				}
			}

		}
		catch (UnsatisfiedLinkError e)
		{
			if (Dispatcher.log)
			{
				Dispatcher.logPrintln("Local:<static>:ERROR Could not link to native code library " + e);
			}
			Connection.dllFound = false;
		}
	}

	/**
	 * All native calls synchronize on this instance, so no two of them run at the same time on one
	 * Local.
	 */
	protected synchronized native String submitQuery(String query, int numDocs);

	protected synchronized native String runApp(int where, String oid, int oidLen);

	protected synchronized native void jclientInit();

	protected synchronized native void jclientDeInit();

	protected synchronized native int getTimeBombDate();

	protected synchronized native String startQuery(String query, int numDocs);

	protected synchronized native String getNextResult();

	protected synchronized native void endQuery();

	protected synchronized native void showIndexer();

	/**
	 * Each line is escaped first. A docs= line becomes the range summary through resultTop, and
	 * term= lines build the matched-terms block. With fmt=n the method returns right after the
	 * docs= line, since resultTop has already sent the count and returned an empty string.
	 */
	protected void formatResultsHeader(String lines, PersonalFormatter pf) throws BrowserDoneException
	{
		if (log)
		{
			Dispatcher.logPrintln("Local:formatResultHeader");
		}

		StringTokenizer st = new StringTokenizer(lines, "\r\n");
		String cur;
		String toReturn = "";
		StringBuffer sb = new StringBuffer(100);
		while (st.hasMoreTokens())
		{
			cur = formattedForBrowser(st.nextToken().trim());
			if (cur.startsWith("docs="))
			{
				toReturn = resultTop(cur);
				if (fmt.equals("n"))
				{
					browser.sendLine(toReturn);

					browser.sendLine(pf.getHTMLBefore());
					
					return;
				}
			}
			else if (cur.startsWith("term="))
			{
				sb.append(processTerm(cur));
			}
		}
		// Message 25 follows when terms were reported and message 26 otherwise; both follow the
		// range summary.
		if (sb.length() > 0)
		{
			sb.append("</FONT></PRE>");

			browser.sendLine(sb.toString());
			browser.sendLine(toReturn);

			browser.sendLine(" " + Dispatcher.messages.getMessage("25") + " </b>");
			
		}
		else
		{
			browser.sendLine(toReturn);

			browser.sendLine(" " + Dispatcher.messages.getMessage("26") + " </b>");
			
		}	
		browser.sendLine(pf.getHTMLBefore());
	}

	/**
	 * Lines collect in pf until one starts with objectid=, which closes a record. The record is
	 * then rendered compact for fmt=c, detailed for fmt=d and standard otherwise, and pf is
	 * cleared for the next record.
	 */
	protected void formatPersonalRawResult(String lines, PersonalFormatter pf) throws BrowserDoneException
	{
		pf.clearLastLine();

		if (log)
		{
			Dispatcher.logPrintln("Local:formatPersonalRawResult:");
		}

		StringTokenizer st = new StringTokenizer(lines, "\r\n");
		String cur;

		while (st.hasMoreTokens())
		{
			cur = st.nextToken().trim();

			cur = formattedForBrowser(cur);

			if (cur.startsWith("objectid="))
			{
				pf.addLine(cur);


				if (fmt.equals("c"))
				{
					browser.sendLine(pf.getHTMLCompact() + "\r\n");
				}
				else if (fmt.equals("d"))
				{
					browser.sendLine(pf.getHTMLDetailed() + "\r\n");
				}
				else
				{
					browser.sendLine(pf.getHTMLStandard() + "\r\n");
				}

				pf.clearLastLine();
			}
			else
			{
				pf.addLine(cur);
			}

		}

	}

	/**
	 * Splits on the special characters while keeping them as tokens and escapes each one. Example:
	 * a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. CR and LF tokens are kept as they are, and
	 * null or empty input gives an empty string.
	 */
	public String formattedForBrowser(String toParse)
	{

		String search1 = new String("&");
		String search2 = new String("\"");
		String search3 = new String("<");
		String search4 = new String(">");
		String search5 = new String("");

		String quotStr = new String("&quot;");
		String ampStr = new String("&amp;");
		String ltStr = new String("&lt;");
		String gtStr = new String("&gt;");
		StringBuffer sb = new StringBuffer(300);

		if ((toParse == null) || (toParse.equals("")))
		{ // cant format nothing...
			return search5;
		}

		StringTokenizer st = new StringTokenizer(toParse, search1 + search2 + search3 + search4 + "\r\n", true);
		String cur;
		while (st.hasMoreTokens())
		{
			cur = st.nextToken();

			// Only single-character tokens can be delimiters, so longer text is appended
			// unchanged.
			if (cur.length() == 1)
			{
				if (cur.equals(search1))
				{
					cur = ampStr;
				}
				else if (cur.equals(search2))
				{
					cur = quotStr;
				}
				else if (cur.equals(search3))
				{
					cur = ltStr;
				}
				else if (cur.equals(search4))
				{
					cur = gtStr;
				}
			}
			sb.append(cur);
		}

		return sb.toString();

	}

	/**
	 * Lines with fewer than three tokens add nothing, but they still set termsFound. The first
	 * token's last character picks the form: ending in y gives searchTerm:posMatchTerm, and
	 * otherwise message 33 precedes the term.
	 */
	public String processTerm(String line)
	{
		StringBuffer sb = new StringBuffer(300);
		termsFound = true;
		String cur;
		String posMatchTerm;
		String searchTerm;
		String prefix = ",  ";
		StringTokenizer st = new StringTokenizer(line, " \n");

		if (st.countTokens() < 3)
		{
			return "";
		}

		cur = st.nextToken();
		posMatchTerm = st.nextToken();
		searchTerm = st.nextToken();
		if (firstTerm)
		{
			prefix = "";
			sb.append("\r\n<PRE>" + "<FONT size=-1>" + Dispatcher.messages.getMessage("27") + ": ");
			
			firstTerm = false;
		}

		if (cur.endsWith("y"))
		{
			sb.append(prefix + searchTerm + ":" + posMatchTerm);
		}
		else
		{
			sb.append(prefix + Dispatcher.messages.getMessage("33") + searchTerm);
			
		}

		return sb.toString();
	}

	/**
	 * Parses "docs=first last total" into the range summary and appends the previous, page-number
	 * and next links to bottomLinks. Example: docs=11 20 57 with 10 results per page gives
	 * previous stq=0, page links 1 to 6 with 2 as the current page, and next stq=20.
	 */
	public String resultTop(String line) throws BrowserDoneException
	{
		String docsStr;

		String what_encoded = what;

		if (log)
		{
			Dispatcher.logPrintln("Local:resultTop: processing first line=" + line);
		}

		int totalDocs;

		line = line.trim();
		// Splitting on space and = drops the docs token, leaving first, last and total in that
		// order.
		StringTokenizer stFirst = new StringTokenizer(line, " =");
		stFirst.nextToken();
		String firstDocStr = stFirst.nextToken();
		String lastDocStr = stFirst.nextToken();
		String totalDocsStr = stFirst.nextToken();
		if (fmt.equals("n"))
		{
			browser.sendLine("<p>" + "<b>" + totalDocsStr + " " + Dispatcher.messages.getMessage("34") + "</b><br>");

			return "";
		}
		else
		{
			docsStr = new String("<p><b>" + Dispatcher.messages.getMessage("22") + " " + firstDocStr + "-" + lastDocStr + " " + Dispatcher.messages.getMessage("23") + " " + totalDocsStr + " " + Dispatcher.messages.getMessage("24") + ",");
		}

		// determine next start doc, previous start doc, and page links
		int nextStartDoc;
		int nextPageStartDoc;
		int prevStartDoc;
		int newStartDoc;
		int endDocId;
		int page;
		int maxStartDocs;
		int delta;
		int calcEndDoc;
		int numberOfResultsToReturn = 0;
		try
		{
			endDocId = Integer.parseInt(lastDocStr);
			numberOfResultsToReturn = configFile.getNumberOfResultsToReturn();
			// A page size of -1 is derived from the returned range; for 11..20 it is 10.
			if (numberOfResultsToReturn == -1)
			{
				numberOfResultsToReturn = endDocId - Integer.parseInt(firstDocStr) + 1; // derive the page size from the returned range
			}
			totalDocs = Integer.parseInt(totalDocsStr);
		}
		catch (NumberFormatException e)
		{
			if (Dispatcher.log)
			{
				Dispatcher.logPrintln("Local:resultTop: Problem with the formating of the document range " + e);
				
			}
			return "";
		}

		String realWhat = servicesFile.getRealWhat(what);

		// determine previous page start
		prevStartDoc = endDocId - (2 * numberOfResultsToReturn);
		// For example, endDocId 20 with a page size of 10 gives 0, the start of page 1; negative
		// values are clamped to 0.
		if (prevStartDoc < 0)
		{
			prevStartDoc = 0;
		}

		// determine next docs
		nextStartDoc = endDocId;

		nextPageStartDoc = nextStartDoc;

		// The previous link appears only when the range ends past the first page.
		if ((((endDocId - numberOfResultsToReturn > 0) && (endDocId > numberOfResultsToReturn)) && (!fmt.equals("n"))))
		{ // there is a previous page
			bottomLinks.append("<a href=http://127.0.0.1:" + configFile.getServerPort() + "/" + theQuery.getQueryNoWhatStqEncoded() + "&what=" + what_encoded
					+ "&stq=" + prevStartDoc + "> [" + Dispatcher.messages.getMessage("28") + " " + numberOfResultsToReturn + " " + Dispatcher.messages.getMessage("29") + "]</a>");
			
		}
		delta = numberOfResultsToReturn;
		page = 1;
		calcEndDoc = delta * page;

		if (calcEndDoc < totalDocs)
		{ // there are more pages
			bottomLinks.append(" " + Dispatcher.messages.getMessage("31"));
			
		}

		// Page links stop at page 20, or once a page's start reaches 200, or after the page
		// covering totalDocs.
		while ((calcEndDoc < totalDocs) && (page < 21) && ((delta * page - delta) < 200))
		{ // create page links
			calcEndDoc = delta * page;

			// The page whose span contains endDocId is shown as plain text, not as a link.
			if (endDocId < calcEndDoc + delta && endDocId >= calcEndDoc - 1)
			{
				bottomLinks.append(" " + page + " "); // current page
			}
			else
			{ // link needed
				newStartDoc = calcEndDoc - delta;
				bottomLinks.append("<a href=\"http://127.0.0.1:" + configFile.getServerPort() + "/" + theQuery.getQueryNoWhatStqEncoded() + "&what=" + what_encoded + "&"
						+ "stq=" + Integer.toString(newStartDoc) + "\"> " + page + " </a>");
				
			}

			page++;
		}

		// The next link is offered only while the current range ends at or below the start of the
		// last reachable page, which is capped at 200.
		maxStartDocs = 20 * delta;
		if (maxStartDocs > 200)
		{
			maxStartDocs = 200;
		}

		if (endDocId < totalDocs && !fmt.equals("n"))
		{
			if (endDocId <= maxStartDocs - numberOfResultsToReturn)
			{
				bottomLinks.append("<a href=http://127.0.0.1:" + configFile.getServerPort() + "/" + theQuery.getQueryNoWhatStqEncoded() + "&what=" + what_encoded + "&"
						+ "stq=" + Integer.toString(nextPageStartDoc) + "> [" + Dispatcher.messages.getMessage("30") + " " + numberOfResultsToReturn  + " " + Dispatcher.messages.getMessage("29") + "]</a>");
				
			}
		}

		bottomLinks.append("<br><br>");

		return docsStr;

	}
	
	public synchronized String changePort(String line, String newPort)
	{
		
		String localhost = "127.0.0.1:";
        
		StringBuffer sb = new StringBuffer(line.length());
        
        int pos = 0;
        
		int lastPos = line.indexOf(localhost);
		
		if (lastPos == -1)
		{
			return line;
		}
        while (lastPos != -1)
        {	
        	sb.append(line.substring(pos, lastPos + localhost.length()));
        	sb.append(newPort);
        	
        	
        	// The old port ends at the next /; the text from that slash on is copied in the next
        	// round or by the final append.
        	pos = line.indexOf("/", lastPos);
    		if (pos == -1)
    		{
    			if (Dispatcher.log)
    			{
    				Dispatcher.logPrintln("ConfigFile:changePort: ERROR didn't find terminating '/'");
    			}
    			
    			// With no / after an occurrence, the whole line is returned unchanged, including
    			// any earlier occurrences.
    			return line;
    		}
    		
    		
    		lastPos = line.indexOf(localhost, pos);
        }
        
        sb.append(line.substring(pos));
		
        return sb.toString();
	}

}
