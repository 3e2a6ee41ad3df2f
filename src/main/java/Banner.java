/*
 * Builds the HTML for the dispatcher's title page and streams it to the browser line by line. The
 * constructor copies the request parameters and config values into fields, always sends the page
 * header, and sends the banner only when asked. The banner shows an optional company image, then
 * the advanced or simple search form depending on the page code, then a license expiry warning
 * when one applies. Later calls such as the option builders and sendImage read fields the
 * constructor filled, so they work only after construction.
 */
import java.io.File;

/* ===================================================================
Description: class to display the title page of the dispatcher

==================================================================== */

public final class Banner {
	ConfigFile configFile;
	ServicesFile servicesFile;
	/**
	 * Server port as a string; used to build every link back to the local dispatcher.
	 */
	String serverPort;
	String pg;
	String what;
	String fmt;
	String q;
	String r;
	String d0;
	String d1;
	String strDispatchHREF;
	String strImagePath;
	QueryParser theQuery;
	String password;

	public Banner(ServicesFile services_file,  // constructor
					ConfigFile config_file,
					AVBrowser browser,
					QueryParser theQuery,
					String title,
					boolean bBanner,String pw
					) throws BrowserDoneException {
		password = pw;
		this.theQuery = theQuery;
		this.configFile = config_file;
		this.servicesFile = services_file;
		serverPort = configFile.getServerPort();

		// Page, service and format codes stay URL-encoded because they are compared with fixed
		// codes or written back into link query strings.
		pg = theQuery.getValueUrlEncoded("pg");
		what = theQuery.getValueUrlEncoded("what");
		fmt = theQuery.getValueUrlEncoded("fmt");

		strImagePath = configFile.getImagePath();
		// Local loopback host plus the configured port; used as the action of the simple form.
		strDispatchHREF = "http://127.0.0.1:"+serverPort.toString();

		// Query text and the two date fields are decoded because they are written back into form
		// fields for the user to see and edit.
		q = theQuery.getValueUrlDecoded("q");
		r = theQuery.getValueUrlDecoded("r");
		d0 = theQuery.getValueUrlDecoded("d0");
		d1 = theQuery.getValueUrlDecoded("d1");
		// The header opens the html and body tags, so it has to go out before any banner content.
		sendHtmlHeader(browser, title);
		if(bBanner)
			sendBannerHtml(browser, theQuery);
	}

	public void sendHtmlHeader(AVBrowser browser, String title) throws BrowserDoneException{
			browser.sendLine("<html>\r\n<head><title>");
			browser.sendLine(title);
			browser.sendLine("</title>");
			// Page colours come from the config file; only the active-link colour is fixed.
			browser.sendLine("</head>\r\n<body    bgcolor=\""+configFile.getBgColor()+"\"  text=\"#000000\"  link=\""+configFile.getLinkColor()+"\" vlink=\""+configFile.getVLinkColor()+"\" alink=\"ff0000\">\r\n");

	}

	/**********************************************************************
	 * public void sendBannerHtml(AVBrowser browser,QueryParser theQuery)
	 * Sends the top html stuff
	 **********************************************************************/
	public void sendBannerHtml(AVBrowser browser,QueryParser theQuery) throws BrowserDoneException{

		File fp_company_image;
		long tday,tnow,dif;



		// File joins the directory and name itself, but the img src below concatenates the path
		// and file name directly, so the path must end with a separator for the image to load.
		fp_company_image = new File(configFile.getImagePath(),"company.gif");
		if (fp_company_image.exists()) {
		browser.sendLine("<IMG SRC=\"file:///");
		browser.sendLine(configFile.getImagePath());
		browser.sendLine("company.gif\" BORDER=0 ALIGN=middle><BR><BR>\r\n");
		}

		// A page code of "aq" gets the advanced form; every other code, including empty, gets the
		// simple form.
		if (pg.equals("aq"))
			sendAdvancedForm(browser,theQuery);
		else
			sendSimpleForm(browser,theQuery);

	// if there is a timelimit license,
	// tell user if expiring in less than 14 days.
		if (Dispatcher.timeBombDate !=null) {

		// Both values are epoch milliseconds, so their difference divided by one day in
		// milliseconds gives whole days left.
		tday = Dispatcher.timeBombDate.getTime();
		tnow = System.currentTimeMillis();
		// get the number of days
		dif = (tday-tnow)/(24*3600*1000);
			// if there is less than 14 days left, warn user
		if (dif <14) {
		browser.sendLine("<center><font  color=#990000>"+ Dispatcher.messages.getMessage("88")+" "+Dispatcher.timeBombDate+" "+ Dispatcher.messages.getMessage("91")+" "+dif+" "+ Dispatcher.messages.getMessage("89")+"<br></font></center> ");
		// Returning here skips the trailing center/font lines, so a page that shows the warning
		// never receives them.
		return;
			}
		}
		browser.sendLine("<CENTER><FONT size=-1>");
		// Only the simple query page closes the center and font tags it has just opened.
		if (pg.equals("q")) browser.sendLine("</FONT></CENTER>");
	}

		/**********************************************************************
		 * public void sendSimpleForm(AVBrowser browser,QueryParser theQuery)
		 * Sends the simple form (by default)
		 **********************************************************************/

	public void sendSimpleForm(AVBrowser browser,QueryParser theQuery) throws BrowserDoneException {

		String what_query;

		if (Dispatcher.log) Dispatcher.logPrintln("Banner:sendSimpleForm:");
		what_query = theQuery.getValueUrlEncoded("what");
		// An "init" or empty service code falls back to the config's default service.
		if ((what_query.equals("init"))||(what_query.equals("")))
			      {what_query = configFile.getDefaultWhat();
			}
		// The hidden fields fix the page, service and format codes, so a search from this form
		// always returns to the simple page with format d.
		browser.sendLine("<FORM method=GET action=\""+strDispatchHREF+"\">");
		browser.sendLine("<INPUT TYPE=hidden NAME=pg VALUE=q>\n");
		browser.sendLine("<INPUT TYPE=hidden NAME=what VALUE=0>\n");
		browser.sendLine("<INPUT TYPE=hidden NAME=fmt VALUE=d>\n");

		// *****display the html to draw text field with attached "search" button

		browser.sendLine("<TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>\n");
		browser.sendLine("<tr>\n");
		// Spacer and pixel images draw a one-pixel grey border around the query box, using the
		// same directly concatenated image path as the banner.
		browser.sendLine("<td rowspan=3><IMG src=\"file:///" +strImagePath+"space.gif\" alt=\"\" height=1 width=10 border=0 ></td>\n");
		browser.sendLine("<TD><TABLE BORDER=0 CELLPADDING=0 CELLSPACING=0>\n");
		browser.sendLine("<tr><td colspan=3 bgcolor=\"#aaaaaa\"><IMG src=\"file:///" +strImagePath+"pixel.gif\" alt=\"\" height=1 width=1 border=0 ></td>\n");
		browser.sendLine("<tr><td bgcolor=\"#aaaaaa\"><IMG src=\"file:///" +strImagePath+"pixel.gif\" alt=\"\" height=1 width=1 border=0 ></td> \n");
		browser.sendLine("<td><table border=0 bgcolor=\"#ffffcc\" cellspacing=0 cellpadding=4>\n");
		browser.sendLine("<tr><td colspan=3><INPUT NAME=q size=65 maxlength=800 wrap=virtual VALUE=\"");
		// Writing the decoded query back into the field keeps the user's text when the page is
		// reloaded with results.
		browser.sendLineFormattedForBrowser(q);
		browser.sendLine("\"></td>\n");
		browser.sendLine("<tr><td align=left><a href=\"http://altavista.software.digital.com/\"><img src=\"file:///" +strImagePath+"powered_by.gif\" height=24 width=65 border=0 value=\"Help.gif\" name=\"help\" alt=\"help\"></a></td>\n");
		browser.sendLine("<td align=center><a href=\"file:///" +strImagePath+"localHelp.htm\"><img src=\"file:///" +strImagePath+"exampleTextsm.gif\" height=15 width=186 border=0 value=\"exampleText.gif\" name=\"help\" alt=\"help\"></a></td>\n");
		browser.sendLine("<td align=right><INPUT type=image src=\"file:///" +strImagePath+"Search.gif\" height=17 width=85 border=0 value=\"search.gif\" name=\"search\" alt=\"search\"><a href=\"file:///" +strImagePath+"localHelp.htm\"><img src=\"file:///" +strImagePath+"Help.gif\" height=17 width=85 border=0 value=\"Help.gif\" name=\"help\" alt=\"help\"></a></td></table></td>\n");
		browser.sendLine("<td bgcolor=\"#aaaaaa\"><IMG src=\"file:///" +strImagePath+"pixel.gif\" alt=\"\" height=1 width=1 border=0 ></td><tr><td colspan=3 bgcolor=\"#aaaaaa\"><IMG src=\"file:///" +strImagePath+"pixel.gif\" alt=\"\" height=1 width=1 border=0 ></td><tr><td colspan=3 bgcolor=\"#ffffff\" align=right></td></table></center>\n");


		browser.sendLine("<p><center>\n");
		browser.sendLine("<tr><td>\n");

		browser.sendLine("</td></table>\n");
	}


	/**********************************************************************
	 * public void sendAdvancedForm(AVBrowser browser,QueryParser theQuery)
	 * Sends the advanced form (form you get from the logo)
	 **********************************************************************/
	public void sendAdvancedForm(AVBrowser browser,QueryParser theQuery) throws BrowserDoneException {

		String what_query;

		what_query = theQuery.getValueUrlEncoded("what");

		// The resolved service code decides which entry the service list below marks as chosen.
		if ((what_query.equals("init"))||(what_query.equals("")))
			what_query = configFile.getDefaultWhat();

		// Here is the form that gets displayed in response to pg=aq

		browser.sendLine("<CENTER><FORM method=GET action=\"http://127.0.0.1:");
		browser.sendLine(serverPort);
		browser.sendLine("/\">\r\n<P><INPUT TYPE=hidden NAME=pg VALUE=aq>\r\n<B>");
		browser.sendLine(Dispatcher.messages.getMessage("12")+" ");

		// The services file renders the service selector for the "what" parameter, built around
		// the resolved code.
		browser.sendLine(servicesFile.getHtml(what_query,"what",true));

		browser.sendLine(" "+Dispatcher.messages.getMessage("13"));
		browser.sendLine(" <SELECT NAME=fmt>\r\n");
		// Format options are rebuilt from the fmt field so the user's last choice stays selected.
		browser.sendLine(conserveFmtStateAdvanced());
		browser.sendLine("</SELECT></B>");
		browser.sendLine(Dispatcher.messages.getMessage("14"));
		browser.sendLine("<BR>\r\n");
		browser.sendLine(Dispatcher.messages.getMessage("16"));
		browser.sendLine("<br> <textarea name=q cols=68 rows=3>");
		// These four fields are refilled from the current query, so a reload keeps the user's
		// input.
		browser.sendLineFormattedForBrowser(theQuery.getValueUrlDecoded("q"));
		browser.sendLine("</textarea>\r\n<p>");
		browser.sendLine(Dispatcher.messages.getMessage("17"));
		browser.sendLine("<br><textarea name=r cols=68 rows=1>");
		browser.sendLineFormattedForBrowser(theQuery.getValueUrlDecoded("r"));
		browser.sendLine("</textarea><P>\r\n");
		browser.sendLine(Dispatcher.messages.getMessage("18"));
		browser.sendLine(" <INPUT TYPE=text NAME=d0 SIZE=12 MAXLENGTH=32 VALUE=\"");
		browser.sendLineFormattedForBrowser(theQuery.getValueUrlDecoded("d0"));
		browser.sendLine("\">\r\n");
		browser.sendLine(Dispatcher.messages.getMessage("19"));
		browser.sendLine(" <INPUT TYPE=text NAME=d1 SIZE=12 MAXLENGTH=32 VALUE=\"");
		browser.sendLineFormattedForBrowser(theQuery.getValueUrlDecoded("d1"));
		browser.sendLine("\">");
		browser.sendLine(Dispatcher.messages.getMessage("20"));
		browser.sendLine("<BR><INPUT TYPE=submit VALUE=\"");
		browser.sendLine(Dispatcher.messages.getMessage("21"));
		browser.sendLine("\">\r\n<br></FORM></CENTER>\r\n<FONT size=-1></FONT><P>");
	}

	/**********************************************************************
	 * protected String  conserveFmtStateAdvanced()
	 *
	 * keeps the fmt button selection state on a reload
	 **********************************************************************/
	protected String  conserveFmtStateAdvanced() {

		// Offers four formats (".", c, d, n) and marks exactly one SELECTED to match fmt; any
		// other value, including empty, selects "." (for example fmt "n" selects the fourth option
		// and fmt "x" the first).
		StringBuffer sb = new StringBuffer(100);

		if (fmt.equals("c")) {
			sb.append("<OPTION VALUE=\".\" >"); sb.append( Dispatcher.messages.getMessage("8"));
			sb.append("<OPTION VALUE=c SELECTED>");sb.append( Dispatcher.messages.getMessage("9"));
			sb.append("<OPTION VALUE=d>");sb.append( Dispatcher.messages.getMessage("10"));
			sb.append("<OPTION VALUE=n>");sb.append( Dispatcher.messages.getMessage("15"));
			return sb.toString();
		}

		else if (fmt.equals("d")) {
			sb.append("<OPTION VALUE=\".\" >"); sb.append( Dispatcher.messages.getMessage("8"));
			sb.append("<OPTION VALUE=c>");sb.append( Dispatcher.messages.getMessage("9"));
			sb.append("<OPTION VALUE=d SELECTED>");sb.append( Dispatcher.messages.getMessage("10"));
			sb.append("<OPTION VALUE=n>");sb.append( Dispatcher.messages.getMessage("15"));
			return sb.toString();
		}

		else if (fmt.equals("n")) {
			sb.append("<OPTION VALUE=\".\" >"); sb.append( Dispatcher.messages.getMessage("8"));
			sb.append("<OPTION VALUE=c>");sb.append( Dispatcher.messages.getMessage("9"));
			sb.append("<OPTION VALUE=d >");sb.append( Dispatcher.messages.getMessage("10"));
			sb.append("<OPTION VALUE=n SELECTED>");sb.append( Dispatcher.messages.getMessage("15"));
			return sb.toString();
		}

		else  {
			sb.append("<OPTION VALUE=\".\" SELECTED>"); sb.append( Dispatcher.messages.getMessage("8"));
			sb.append("<OPTION VALUE=c>");sb.append( Dispatcher.messages.getMessage("9"));
			sb.append("<OPTION VALUE=d>");sb.append( Dispatcher.messages.getMessage("10"));
			sb.append("<OPTION VALUE=n >");sb.append( Dispatcher.messages.getMessage("15"));
			return sb.toString();
		}
	}

    /**********************************************************************
	 * protected String  conserveFmtStateSimple()
	 *
	 * keeps the fmt button selection state on a reload
	 **********************************************************************/
	protected String  conserveFmtStateSimple() {

		// Offers only three formats (".", c, d); a fmt of "n" or any other unmatched value falls
		// to the last branch and selects ".".
		StringBuffer sb= new StringBuffer(100);

		if (fmt.equals("d"))  {
			sb.append("<OPTION VALUE=\".\" >"); sb.append(Dispatcher.messages.getMessage("8"));
			sb.append("<OPTION VALUE=c>");  sb.append(Dispatcher.messages.getMessage("9"));
			sb.append("<OPTION VALUE=d SELECTED>");  sb.append(Dispatcher.messages.getMessage("10"));
			return sb.toString();
		}
		else if  (fmt.equals("c"))  {
			sb.append("<OPTION VALUE=\".\" >"); sb.append(Dispatcher.messages.getMessage("8"));
			sb.append("<OPTION VALUE=c SELECTED>");  sb.append(Dispatcher.messages.getMessage("9"));
			sb.append("<OPTION VALUE=d>");  sb.append(Dispatcher.messages.getMessage("10"));
			return sb.toString();
		}
		else {
			sb.append("<OPTION VALUE=\".\" SELECTED >"); sb.append(Dispatcher.messages.getMessage("8"));
			sb.append("<OPTION VALUE=c>");  sb.append(Dispatcher.messages.getMessage("9"));
			sb.append("<OPTION VALUE=d >");  sb.append(Dispatcher.messages.getMessage("10"));
			return sb.toString();
		}

	}

    public void sendImages(AVBrowser browser) throws BrowserDoneException {
	// Language-specific images are found by prefixing the current language code to the file name,
	// so code X loads "Xadvanced.gif"; the first image has no prefix.
	String currentlanguage = Language.current.getCode();

	browser.sendLine("<CENTER>\r\n");

	sendImage("altavista.gif", Dispatcher.messages.getMessage("69"), browser, "about");
	sendImage(currentlanguage + "advanced.gif",  Dispatcher.messages.getMessage("70"), browser, "aq");
	sendImage(currentlanguage + "simple.gif",    Dispatcher.messages.getMessage("71"), browser, "q");
	sendImage(currentlanguage + "help.gif",      Dispatcher.messages.getMessage("74"), browser, "h");

	// With logging on, an extra heading is added under the image links.
	if (Dispatcher.log) {
		browser.sendLine("<br><h2>" + Dispatcher.messages.getMessage("90") + "</h2>");
	}
	browser.sendLine("</CENTER>\n");
    }

	/**
	 * Each image links back to the local dispatcher with the given page code and the current
	 * service code, so the chosen service carries over when the user switches pages.
	 */
	public void sendImage(String strImageSrc, String strImageAlt, AVBrowser browser, String strPageName) throws BrowserDoneException {
		browser.sendLine("<a href=\"http://127.0.0.1:");
		browser.sendLine(serverPort);
		browser.sendLine("/?pg=");
		browser.sendLine(strPageName);
		browser.sendLine("&what=");
		browser.sendLine(what);
		browser.sendLine("\"> <IMG src=\"file:///");
		// As in the banner, the image path is concatenated directly with the file name and must
		// end with a separator.
		browser.sendLine(configFile.getImagePath() );
		browser.sendLine(strImageSrc);
		browser.sendLine("\" alt=\"[");
		browser.sendLine(strImageAlt);
		browser.sendLine("] \" BORDER=0 ALIGN=middle ></a>\r\n");

	}

	
}; // end class
