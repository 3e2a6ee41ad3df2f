/*
 * Writes the top of a search page to an AVBrowser, and building the object is what writes it: the
 * constructor reads the query parameters, then sends the HTML head and then the banner. The banner
 * has the navigation images, then the advanced form (pg=aq) or the simple form, then either a
 * demo-expiry notice or the tips line. Each form fills its fields from the current query so the
 * user sees what was submitted, and its format drop-down reselects the current fmt. Messages are
 * looked up in the TaggedTextMessages by numeric tag, and query text placed in attributes goes
 * through encodeHtml. Any write may throw BrowserDoneException, which propagates out of the
 * constructor.
 */
import java.util.Date;
import java.util.StringTokenizer;

//*******************************************************************************************

public class RemoteBanner {
	QueryParser theQuery;
	TaggedTextMessages messagesManager;

	//*******************************************************************************************
	Date timeBombDate;

	AVBrowser browser;
	String title;
	/**
	 * Label shown as the workgroup name: the user.name property with dots turned into spaces.
	 */
	String serverName;

	/**
	 * Copied once in the constructor. The methods below call equals on these values, so they rely
	 * on QueryParser returning non-null values even for missing parameters.
	 */
	String pg;
	String what;
	String fmt;
	String q;
	String r;
	String d0;
	String d1;
	String base;
	String action;

	//*******************************************************************************************
	public RemoteBanner(AVBrowser browser, 
						QueryParser theQuery, 
						String title, 
						boolean advancedDisplay, 
						Date timeBombDate , 
						TaggedTextMessages messagesManager
						) throws BrowserDoneException {
		// Every field must be set before sendHtmlHeader and sendBannerHtml run, because both read
		// these fields.
		this.theQuery=theQuery;//fetch all parameters first
		this.messagesManager=messagesManager;
		this.timeBombDate=timeBombDate;
		this.browser=browser;
		this.title=title;
		// System.getProperty returns null when the property is not set, so an empty label is used
		// in that case.
		serverName=System.getProperty("user.name");
		if (serverName==null) serverName=new String("");
		// For example "j.smith" becomes "j smith".
		serverName=serverName.replace('.', ' ');

		// pg, what and fmt stay URL-encoded because they are only compared against short literal
		// codes. The free-text fields below are decoded so they are shown back exactly as the user
		// typed them.
		pg=theQuery.getValueUrlEncoded("pg");
		what=theQuery.getValueUrlEncoded("what");
		fmt=theQuery.getValueUrlEncoded("fmt");
		q=theQuery.getValueUrlDecoded("q");//user may have typed %
		r=theQuery.getValueUrlDecoded("r");
		d0=theQuery.getValueUrlDecoded("d0");
		d1=theQuery.getValueUrlDecoded("d1");//and needs to see it correctly
		base=theQuery.getValueUrlDecoded("base");
		action=theQuery.getValueUrlDecoded("action");

		// Order matters: the head must be written before any body content.
		sendHtmlHeader();
		sendBannerHtml();
	}

	//*******************************************************************************************
	public void sendHtmlHeader() throws BrowserDoneException {
		StringBuffer header=new StringBuffer(200);

		header.append("<html>\r\n<head><title>");
		header.append(title);
		header.append("</title>");

		//test
		String test = theQuery.getValueUrlEncoded("test");
		// A non-empty test value becomes a meta refresh, so for example test=5 makes the page
		// reload after 5 seconds.
		if (!test.equals(""))
			header.append("<meta http-equiv=\"Refresh\" content=\"" + encodeHtml(test) + "\">");

		if (!base.equals("")) {
			header.append("<base href=\"http://" + encodeHtml(base) + "\">");
		}

		header.append("</head>\r\n<body    bgcolor=\"#ffffff\"  text=\"#000000\"  link=\"#0000ee\" vlink=\"551a8b\" alink=\"ff0000\">\r\n");

		// An HTML comment block that carries a tab-separated what=group line with the workgroup
		// label. Browsers do not display it.
		header.append("<!-- Alta La Vista\r\n");
		header.append("what=group\tscript=/\ttext=Workgroup [");
		header.append(serverName);
		header.append("]\r\n");
		header.append("-->\r\n");

		browser.sendLine(header.toString());
	}

	//*******************************************************************************************
	public void sendBannerHtml() throws BrowserDoneException {

		sendImages();
		if (pg.equals("aq")) {
			sendAdvancedForm();
		}
		else {
			sendSimpleForm();
		}
		if (timeBombDate!=null) {
			// Whole days left, using integer division that truncates toward zero. For example, 36
			// hours left gives 1, and 12 hours past the date gives 0. Any date already past is
			// below 14, so the notice still shows.
			long remainingDays= ((timeBombDate.getTime()-System.currentTimeMillis())/(24*3600*1000));
			if (remainingDays<14) {
				browser.sendLine("<center><font  color=#990000>"
									+messagesManager.getMessage("88")  //Demo copy
									+" "
									+ timeBombDate
									+ messagesManager.getMessage("91")
									+ remainingDays
									+ messagesManager.getMessage("89") //days remaining
									+ "<br></font></center> "
								);
				// Returning here skips the tips block entirely while the expiry notice is shown.
				return;
			}
		}

		//news
		browser.sendLine("<CENTER><FONT size=-1>");

		// Only plain query mode shows a tip.
		if (pg.equals("q")) {//general user tips for help mode
			browser.sendLine(
				"<b>"+messagesManager.getMessage("32")+"</b>:"
				+TipMessages.tipMessages.getMessage()
			);
		}

		browser.sendLine("</FONT></CENTER>");
	}

	//*******************************************************************************************
	public void sendSimpleForm() throws BrowserDoneException {
		//simple query form
		if (Dispatcher.log) Dispatcher.logPrintln ("Banner:sendSimpleForm:");
		browser.sendLine("<CENTER><FORM method=GET ");
		if (action.equals("")) {
			browser.sendLine("");
		}
		else {
			browser.sendLine("action=\"http://"+encodeHtml(action));
		}
		browser.sendLine("/\">\r\n<INPUT TYPE=hidden NAME=pg VALUE=q><B> ");
		browser.sendLine(messagesManager.getMessage("1") + " ");
		// Hidden fields carry the mode and the base value into the next request.
		browser.sendLine("<INPUT TYPE=hidden NAME=base VALUE=\"" + encodeHtml(base) + "\">");

		browser.sendLine(sendSelectFromMenuTag());

		//Search the Web
		browser.sendLine(" "+messagesManager.getMessage("2") );

		browser.sendLine(" <SELECT NAME=fmt>\r\n");
		browser.sendLine(conserveFmtStateSimple()); //Default, Concise, Detailed
		browser.sendLine("</SELECT></B>");

		browser.sendLine(messagesManager.getMessage("3") );
		browser.sendLine("<BR>\r\n<INPUT NAME=q size=55 maxlength=200 VALUE=\"");
		browser.sendLineFormattedForBrowser(q);
		browser.sendLine("\">\r\n<INPUT TYPE=submit VALUE=\"");
		browser.sendLine(messagesManager.getMessage("11")); //Search
		browser.sendLine("\"><br></FORM></CENTER>\n");

	}

	//**************************************************************************************
	protected String sendSelectFromMenuTag() {
			// An empty menu parameter gives just the plain workgroup label and no drop-down at
			// all.
			String text = theQuery.getValueUrlDecoded("menu");
			if (text.equals("") )
				return(serverName);
			else {
				//implement the menus: "name.value" pairs separated by dots
				StringTokenizer textElements= new StringTokenizer(text, ".");
				StringBuffer selectText=new StringBuffer(200);
				selectText.append("<SELECT NAME=what>\r\n");
				// The workgroup option always comes first and is preselected, whatever the menu
				// holds.
				selectText.append("<OPTION value=group SELECTED>Workgroup ["+serverName +"]\r\n") ;
				String optionName;
				String optionValue;
				while  (textElements.hasMoreTokens() ) {
					optionName=textElements.nextToken();
					if (textElements.hasMoreTokens() ) {
						optionValue=textElements.nextToken();
						selectText.append("<OPTION value=\""+encodeHtml(optionValue)+"\">"+encodeHtml(optionName)+"\r\n");
					}
					else
						break;
				}
				selectText.append("</SELECT>\r\n");
				return selectText.toString();
			}
	}
	//*******************************************************************************************
	public void sendAdvancedForm() throws BrowserDoneException {

		//advanced query form
		browser.sendLine("<CENTER><FORM method=GET ") ;

		if (action.equals("")) {
			browser.sendLine("");
		}
		else {
			browser.sendLine("action=\"http://"+encodeHtml(action));
		}
		// The hidden pg=aq keeps the submitted request in advanced mode.
		browser.sendLine("/\">\r\n<P><INPUT TYPE=hidden NAME=pg VALUE=aq>\r\n<B>");
		browser.sendLine(messagesManager.getMessage("12") + " ");

		browser.sendLine("<INPUT TYPE=hidden NAME=base VALUE=\"" + encodeHtml(base) + "\">") ;
		browser.sendLine(sendSelectFromMenuTag());

		browser.sendLine(" "+messagesManager.getMessage("13") ); //Search the Web

		browser.sendLine(" <SELECT NAME=fmt>\r\n");
		browser.sendLine(conserveFmtStateAdvanced());
		browser.sendLine("</SELECT></B>");

		browser.sendLine( messagesManager.getMessage("14") );//; results
		browser.sendLine("<BR>\r\n");
		browser.sendLine( messagesManager.getMessage("16") ); //Completely these words or phrases:

		// The textarea content goes between its tags, not into a VALUE attribute.
		browser.sendLine("<br> <textarea name=q cols=68 rows=3>");
		browser.sendLineFormattedForBrowser(q);

		browser.sendLine("</textarea>\r\n<p>") ;
		browser.sendLine( messagesManager.getMessage("17") ); //Not these words or phrases:
		browser.sendLine("<br><textarea name=r cols=68 rows=1>");
		browser.sendLineFormattedForBrowser(r);

		browser.sendLine("</textarea><P>\r\n");

		browser.sendLine( messagesManager.getMessage("18") ); //Return pages from
		browser.sendLine(" <INPUT TYPE=text NAME=d0 SIZE=12 MAXLENGTH=32 VALUE=\"");
		browser.sendLineFormattedForBrowser(d0);

		browser.sendLine("\">\r\n");

		browser.sendLine( messagesManager.getMessage("19") );//Through

		browser.sendLine(" <INPUT TYPE=text NAME=d1 SIZE=12 MAXLENGTH=32 VALUE=\"");
		browser.sendLineFormattedForBrowser(d1);

		browser.sendLine("\">")	;

		browser.sendLine(messagesManager.getMessage("20"));

		browser.sendLine("<BR><INPUT TYPE=submit VALUE=\""	);
		browser.sendLine( messagesManager.getMessage("21") ) ; //Submit Query
		browser.sendLine("\">\r\n<br></FORM>"
			+ "</CENTER>\r\n"
			+ "<FONT size=-1>"
			+ "</FONT><P>"
			);
	}

	//*******************************************************************************************
	protected String conserveFmtStateAdvanced() {
		// Advanced mode offers four formats. fmt c, d or n marks that option SELECTED; any other
		// value, including empty, selects the default ".".
		StringBuffer text = new StringBuffer(100);

		if (fmt.equals("c")) {
			//conserve this state
			text.append("<OPTION VALUE=\".\" >");
			text.append(messagesManager.getMessage("8")); //Result page: default
			text.append("<OPTION VALUE=c SELECTED>");
			text.append(messagesManager.getMessage("9")); //Result page: concise
			text.append("<OPTION VALUE=d>");
			text.append(messagesManager.getMessage("10")); //Result page: detailed
			text.append("<OPTION VALUE=n>");
			text.append(messagesManager.getMessage("15")); //Result page: all supported
			return text.toString();
		}
		else if (fmt.equals("d"))  {
			text.append("<OPTION VALUE=\".\" >");
			text.append(messagesManager.getMessage("8")); //Result page: default
			text.append("<OPTION VALUE=c>");
			text.append(messagesManager.getMessage("9")); //Result page: concise
			text.append("<OPTION VALUE=d SELECTED>");
			text.append(messagesManager.getMessage("10")); //Result page: detailed
			text.append("<OPTION VALUE=n>");
			text.append(messagesManager.getMessage("15")); //Result page: all supported
			return text.toString();
		}
		else if (fmt.equals("n"))  {
			text.append("<OPTION VALUE=\".\" >");
			text.append(messagesManager.getMessage("8"));
			text.append("<OPTION VALUE=c>");
			text.append(messagesManager.getMessage("9"));
			text.append("<OPTION VALUE=d >");
			text.append(messagesManager.getMessage("10"));
			text.append("<OPTION VALUE=n SELECTED>");
			text.append(messagesManager.getMessage("15")); //Result page: all supported
			return text.toString();
		}
		else {
			text.append("<OPTION VALUE=\".\" SELECTED>");
			text.append(messagesManager.getMessage("8")); //Result page: default
			text.append("<OPTION VALUE=c>");
			text.append(messagesManager.getMessage("9")); //Result page: concise
			text.append("<OPTION VALUE=d>");
			text.append(messagesManager.getMessage("10")); //Result page: detailed
			text.append("<OPTION VALUE=n >");
			text.append(messagesManager.getMessage("15")); //Result page: all supported
			return text.toString();
		}
	}

	//*******************************************************************************************
	protected String conserveFmtStateSimple() {

		// Simple mode offers only three formats, so fmt=n falls into the final branch and the
		// default is selected.
		StringBuffer text = new StringBuffer(100);
		if (fmt.equals("d")) {
			//conserve this state
			text.append("<OPTION VALUE=\".\" >");
			text.append( messagesManager.getMessage("8")); //default
			text.append("<OPTION VALUE=c>");
			text.append( messagesManager.getMessage("9")); //concise
			text.append("<OPTION VALUE=d SELECTED>");
			text.append( messagesManager.getMessage("10")); //detailed
			return text.toString();
		}
		else if (fmt.equals("c"))  {
			text.append("<OPTION VALUE=\".\" >");
			text.append( messagesManager.getMessage("8")); //default
			text.append("<OPTION VALUE=c SELECTED>");
			text.append( messagesManager.getMessage("9")); //concise
			text.append("<OPTION VALUE=d>");
			text.append( messagesManager.getMessage("10")); //detailed
			return text.toString();
		}
		else {
			text.append("<OPTION VALUE=\".\" SELECTED >");
			text.append( messagesManager.getMessage("8")); //default
			text.append("<OPTION VALUE=c>");
			text.append( messagesManager.getMessage("9")); //concise
			text.append("<OPTION VALUE=d >");
			text.append( messagesManager.getMessage("10")); //detailed
			return text.toString();
		}
	}

	//*******************************************************************************************
	public void sendImages() throws BrowserDoneException {

		// The language code prefixes every image name except the logo. For example code "en" gives
		// "enadvanced.gif".
		String code = Language.current.getCode();
		//display the banner images
		browser.sendLine("<CENTER>\r\n");
		sendImage( "altavista.gif",
					messagesManager.getMessage("69"),
					browser,
					"about",//location where the query goes
					204,
					73
					) ;
		sendImage(	code+"advanced.gif",
					messagesManager.getMessage("70"),//Advanced query mode
					browser,
					"aq",
					59,
					73
					) ;
		sendImage(	code+"simple.gif",	messagesManager.getMessage("71"),
					browser,
					"q",
					42,
					73
					) ;

		//spacer image linked to the product page
		browser.sendLine("<a href=\"http://search-product.example/search/index.htm\">");
		String baseUrl;
		if (base.equals("")) {
			baseUrl=new String("\"");
		}
		else {
			baseUrl=new String("\"http://"+encodeHtml(base));
		}
		browser.sendLine(" <IMG src="+baseUrl+"/images/px.gif/\" alt=\"[" + messagesManager.getMessage("73") + "] \" BORDER=0 ALIGN=middle HEIGHT=73 WIDTH=65></a>\r\n");

		//help mode
		sendImage(	code + "help.gif",
					messagesManager.getMessage("74"),//Browse the online help
					browser,
					"h",
					35,
					73
					) ;

		// Tells the user that logging is on and how to turn it off.
		if (Dispatcher.log)
			browser.sendLine("<br><h2>Log file active, to stop the log please add &amp;log=stop to the browser URL</h2>");

		browser.sendLine("</CENTER>\n");
	}

	//*******************************************************************************************
	public void sendImage(String image, String imageDescription, AVBrowser browser, String pg, int width, int height)
												throws BrowserDoneException {

		// Builds one linked image. With an empty action and base, pg "aq" and image
		// "enadvanced.gif", the result is href "/?pg=aq&what=init" and src
		// "/images/enadvanced.gif/". The parameters pg and browser hide the fields of the same
		// names.
		StringBuffer texte = new StringBuffer(200);
		texte.append("<a href=\"");
		if (action.equals("")) {
			texte.append("");
		}
		else {
			texte.append("http://"+encodeHtml(action));
		}

		texte.append("/?pg=");
		texte.append(pg);
		texte.append("&what=init");

		texte.append("\"> <IMG src=");
		if (!base.equals("")) {
			texte.append("\"http://" + encodeHtml(base));
		}
		else {
			texte.append("\"");
		}

		texte.append("/images/");
		texte.append(image);
		texte.append("/\"");
		texte.append(" alt=\"[");
		texte.append(imageDescription);
		texte.append("] \" BORDER=0 ALIGN=middle HEIGHT="+height+" WIDTH="+width+" ></a>\r\n");
		browser.sendLine(texte.toString());
	}

	//*******************************************************************************************
	private static String encodeHtml(String text) {
		// Null becomes "". The five HTML-special characters become entities, so a"b<c becomes
		// a&quot;b&lt;c. The extra 16 in the capacity is only a sizing hint.
		if (text == null) return "";
		StringBuffer out = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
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
	}
}
//*******************************************************************************************
