/*
 * Answers a search request with an HTML results page. The constructor copies the request
 * parameters. processQuery checks expiry, sends the header and banner, and runs the query through
 * the inherited submitQuery. It then either shows an error or passes the raw result text to
 * formatPersonalRawResults, which sends the summary, the term list and each hit through a
 * RemotePersonalFormatter. resultTop builds the summary and also fills bottomLinks with paging
 * links; processQuery opens bottomLinks and sends it last, so resultTop must run in between.
 */
import java.util.Date;
import java.util.StringTokenizer;

public class RemoteLocal extends Local {

  QueryParser theQuery;  
  AVBrowser browser;
  String action;
  String menu;
  String base;
  String menuEncoded;
  String baseEncoded;
  String actionEncoded;
  
  /**
   * Expiry moment; null disables the expiry check in processQuery.
   */
  Date timeBombDate;
  /**
   * Paging links collected by resultTop and sent only at the end of processQuery, after all hits.
   */
  StringBuffer bottomLinks;
  TaggedTextMessages messagesManager;
  
  /**
   * Hits requested from submitQuery and page size for paging links; -1 makes resultTop derive the
   * page size from the docs line.
   */
  int NUMBER_RESULTS=10;

  String configImagePath;

  public RemoteLocal(QueryParser theQuery,
			  AVBrowser browser,
			  Date endDate,
			  TaggedTextMessages messagesManager,
			  String configImagePath){
	  this.configImagePath=configImagePath;
	  this.messagesManager=messagesManager;
	  this.theQuery = theQuery;
	  // Encoded values are pasted back into link URLs; decoded values are shown or used as host
	  // names.
	  pg =      theQuery.getValueUrlEncoded("pg");
	  what=     theQuery.getValueUrlEncoded("what");
	  q =       theQuery.getValueUrlDecoded("q");
	  r =       theQuery.getValueUrlDecoded("r");
	  d0 =      theQuery.getValueUrlDecoded("d0");
	  d1 =      theQuery.getValueUrlDecoded("d1");
	  fmt =     theQuery.getValueUrlEncoded("fmt");
	  action =  theQuery.getValueUrlDecoded("action");
	  base =    theQuery.getValueUrlDecoded("base");
	  menu =    theQuery.getValueUrlDecoded("menu");
	  menuEncoded =   theQuery.getValueUrlEncoded("menu");
	  baseEncoded =   theQuery.getValueUrlEncoded("base");
	  actionEncoded =   theQuery.getValueUrlEncoded("action");
	  
	  // Only the decoded action gets this default; actionEncoded stays empty, so resultTop keeps
	  // building relative paging links when no action was sent.
	  if(action.equals("")){
	    action = "127.0.0.1:" + Dispatcher.MY_DEFAULT_PORT;
	  }  
	  this.browser = browser;
	this.timeBombDate=endDate;
	bottomLinks=new  StringBuffer(300);
  }

  /**
   * Escapes the five characters that can break out of a quoted HTML attribute, e.g. a&b becomes
   * a&amp;b; used on host values placed inside href.
   */
  private static String attributeEncode(String value){
    StringBuffer out=new StringBuffer(value.length()+16);
    for(int i=0;i<value.length();i++){
      char c=value.charAt(i);
      switch(c){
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
  

 public void processQuery()throws BrowserDoneException {
      
      // Past the expiry date only the plain header and message 94 are sent.
      if(timeBombDate!=null&&timeBombDate.getTime()<System.currentTimeMillis()){
	  	  browser.sendHttpHeader();
          browser.sendLine(new StringBuffer().append("<CENTER><h2>").append(messagesManager.getMessage("94")).append("</center></h2>").toString());
	 	return;
      } 
      browser.sendHttpHeaderCacheOK();

    bottomLinks.append("<CENTER><STRONG>");


	new RemoteBanner(browser,theQuery,"AltaVista Search",true,timeBombDate,messagesManager);
    
	// With neither q nor r the page ends after the banner; bottomLinks is opened but never sent.
	if((theQuery.getValueUrlEncoded("q").equals(""))&&(theQuery.getValueUrlEncoded("r").equals ("")))
	  return;

	RemotePersonalFormatter formatter = new RemotePersonalFormatter(theQuery);
    String results;
    try{
    	// Asks for document results whatever the request's what value was, limited to
    	// NUMBER_RESULTS hits.
    	results = submitQuery(theQuery.getQueryNoWhat(true) + "&what=docs", NUMBER_RESULTS);
		if(results.startsWith("error=-536608251")){
	  		results = "error=" + messagesManager.getMessage("77") + " <a href=\"http://"+attributeEncode(action)+"/?pg=indexer\"> " + messagesManager.getMessage("78") + " </a> " + messagesManager.getMessage("79");  
		}
		// Other codes containing -5366 are looked up directly as message keys, using the text
		// after error=.
		if(results.startsWith("error=")&&(results.indexOf("-5366")!=-1))
	  		results = "error=" + messagesManager.getMessage(results.substring(6));
    } catch (UnsatisfiedLinkError e){
      // UnsatisfiedLinkError means a native method could not be linked; it is shown as message 75
      // instead of ending the request.
      results =  "error=" + messagesManager.getMessage("75");
    }

    if (results.startsWith("error="))
      browser.sendLine("<CENTER><b>" + results.substring(6) + "</CENTER></B>");
    else 
	formatPersonalRawResults(results,formatter);

	bottomLinks.append("</STRONG></CENTER>");
    browser.sendLine(bottomLinks.toString());
  }

  
  
 /**
  * Lines come in order: docs= gives the summary, term= lines build the term list, and other lines
  * feed the formatter as fields of the coming hit. Each objectid= line completes a hit and sends
  * it. Summary and terms wait for the first hit, so without any objectid= line they are never
  * sent, while getHTMLAfter always is.
  */
 protected void formatPersonalRawResults(String s, PersonalFormatter formatter)throws   BrowserDoneException{
    StringTokenizer st;
    String line, formattedLine;
    StringBuffer resultsLines=new StringBuffer(200);
    StringBuffer linesTerms=new StringBuffer(100);
    boolean resultsTopSent=false;
        
    st = new StringTokenizer(s,"\r\n");
        
    while(st.hasMoreTokens()){
      
      line = st.nextToken().trim();
      // Prefixes are tested on the browser-formatted line, but processTerm gets the raw trimmed
      // line.
      formattedLine = formattedForBrowser(line);
     
      if(formattedLine.startsWith("docs=")){
	// With fmt n, resultTop has already sent the total and returns an empty string; the loop stops
	// before any hit.
	resultsLines.append(resultTop(formattedLine));
    //only the links at the bottom if fmt==n
	if (fmt.equals("n"))
	     break;
      }
      else if(formattedLine.startsWith("term=")){
	  linesTerms.append(processTerm(line));
      }
      else if(formattedLine.startsWith("objectid=")){
	  // First hit only: terms go out with their PRE block closed, then the summary closed by
	  // message 25 or 26 depending on whether any term was seen, then the list opening.
	  if(resultsTopSent==false){
                    
	  if(termsFound==true){
	   linesTerms.append("</FONT></PRE>");
   	   browser.sendLine(linesTerms.toString());
	   resultsLines.append(" " + messagesManager.getMessage("25") + " </b>");
	  }
	  else
	   resultsLines.append(" " + messagesManager.getMessage("26") + " </b>");
       browser.sendLine(resultsLines.toString());
       browser.sendLine(formatter.getHTMLBefore());
       resultsTopSent=true;
      
	  }// end if resultsTopSent
	    formatter.addLine(formattedLine);

	    // c selects compact, d detailed, and any other value, including empty, the standard
	    // layout.
	    if(fmt.equals("c"))
		  browser.sendLine(formatter.getHTMLCompact() + "\r\n");
	    else if(fmt.equals("d"))
		  browser.sendLine(formatter.getHTMLDetailed() + "\r\n");
	    else
		  browser.sendLine(formatter.getHTMLStandard() + "\r\n");


	  formatter.clearLastLine();
	  // compact or detailed
      }
      else
	formatter.addLine(formattedLine);
    } // end of while hasmoreTokens
             
    browser.sendLine(formatter.getHTMLAfter());
    }
    
    // term data, if there is any, goes here
    public String processTerm(String line){
        
        StringBuffer descriptionStringBuffer=new StringBuffer(300);
        // Set before the token check, so even a line with fewer than three tokens counts as a term
        // for the summary message.
        termsFound=true;
        String searchTerm="", term="", occ="";
        String comma=",  ";
	StringTokenizer st;

        st = new StringTokenizer(line," \n");

        if(st.countTokens()<3)
            return "";
            
        term = st.nextToken(); // term=
        occ = st.nextToken(); // occurence number
        searchTerm=st.nextToken();
        // Only the first term opens the PRE block with message 27 as heading and has no leading
        // comma; every later term starts with a comma.
        if(firstTerm==true){
	    comma="";
	    descriptionStringBuffer.append("\r\n<PRE><FONT size=-1>" + messagesManager.getMessage("27") + ": ");
	    firstTerm=false;
        }
        // Example: tokens X 12 foo, with X ending in y, give foo:12; otherwise message 33 followed
        // by foo.
        if(term.endsWith("y"))
        	descriptionStringBuffer.append(comma + searchTerm + ":" + occ);
        else
	    descriptionStringBuffer.append(comma + messagesManager.getMessage("33") + searchTerm);
        return descriptionStringBuffer.toString();
    }

   /**
    * Returns the summary for the docs= line and appends paging links to bottomLinks. Example:
    * docs=11 20 57 splits on spaces and = into docs, 11, 20 and 57; fewer than four tokens makes
    * nextToken throw NoSuchElementException.
    */
   public String resultTop(String data)throws BrowserDoneException{   
   
   /*

	The tokens after docs= are start, end and total

   */
       

       data=data.trim();
        
       StringTokenizer st = new StringTokenizer(data," =");
       st.nextToken();
       String firstDocStr = st.nextToken();
       String lastDocStr = st.nextToken();
       String totalDocsStr = st.nextToken();


    if (fmt.equals("n")) {
		browser.sendLine("<p><b>" + totalDocsStr + " " + messagesManager.getMessage("34") + "</b><br>");
		return "";
	}
       String printLine =  "<p><b>" + messagesManager.getMessage("22") + " " + firstDocStr + "-" + lastDocStr + " " + messagesManager.getMessage("23") + " " + totalDocsStr + " " + messagesManager.getMessage("24") + ",";

       int last;
       int total;
       int docNumber;
       int page;
       int maxPage;
       int perPage;

       // A non-numeric count returns an empty summary and adds no links.
       try{
	    last = Integer.parseInt(lastDocStr);
	    if(NUMBER_RESULTS== -1)
		perPage = last - Integer.parseInt(firstDocStr) +1;
	    else
		perPage = NUMBER_RESULTS;
	    total = Integer.parseInt(totalDocsStr);
       }catch(NumberFormatException e){
	   return "";
       }

       String sendToCGI="/" + theQuery.getQueryNoWhatStqEncoded();
       //if the metadata filter is used, send to metadata filter
       if(!actionEncoded.equals("")) {
	 sendToCGI="http://"+attributeEncode(base)+"/"+theQuery.getQueryNoWhatStqEncoded()+"&base="+baseEncoded+"&action="+actionEncoded+"&menu="+menuEncoded;
       }


	// Previous link starts two pages before last, clamped at 0: last 20 with perPage 10 gives
	// stq=0, last 25 gives stq=5; it appears only when last exceeds one page.
	docNumber = last - 2*perPage;
	if( docNumber < 0){
            docNumber=0;
	}
	if (((last - perPage) > 0) && (last > perPage) && !fmt.equals("n")) {
            bottomLinks.append("<a href=\"" + sendToCGI + "&stq=" + docNumber + "\"> [" + messagesManager.getMessage("28") + " " + perPage + " " + messagesManager.getMessage("29") + "]</a>\r\n");
        }
        
        page = 1;
	
	docNumber = page * perPage;        
	if (docNumber < total){
	  bottomLinks.append(" " + messagesManager.getMessage("31"));      
	}
	// the loop test uses the page start computed in the previous pass
	while((docNumber < total) && (page < 21) && (((page * perPage) - perPage) < 200)){
	    docNumber = page * perPage;
            // The page holding last is plain text. Example: last 20, total 57, perPage 10: page 2
            // is plain, and pages 1 and 3 to 6 link with stq 0, 20, 30, 40, 50. At most 20 pages
            // are listed.
            if ((last < (docNumber + perPage))&&(last >= docNumber-1)){
	      bottomLinks.append(" " + page + " ");	
	    }else{
		  bottomLinks.append("<a href=\"" + sendToCGI + "&stq=" + Integer.toString(docNumber-perPage) + "\"> " + page + " </a>\r\n");
	    }
	  page++;      
	}

	// Next link appears only while the next page stays within 20 pages or 200 results (last up to
	// 190 for perPage 10); its stq is last.
	maxPage= 20*perPage;
	if (maxPage > 200)
	    maxPage=200;
        
	if ((last < total) && !fmt.equals("n") && (last <= maxPage - perPage)) {
	   bottomLinks.append("<a href=\"" + sendToCGI + "&stq=" + Integer.toString(last) + "\"> [" + messagesManager.getMessage("30") + " " + perPage + " " + messagesManager.getMessage("29") + "]</a>\r\n");	      
	}
      return printLine;
    }
 
}
