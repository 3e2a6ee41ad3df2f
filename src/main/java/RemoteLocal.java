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
  
  Date timeBombDate;
  StringBuffer bottomLinks;
  TaggedTextMessages messagesManager;
  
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
	  
	  if(action.equals("")){
	    action = "127.0.0.1:" + Dispatcher.MY_DEFAULT_PORT;
	  }  
	  this.browser = browser;
	this.timeBombDate=endDate;
	bottomLinks=new  StringBuffer(300);
  }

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
      
      if(timeBombDate!=null&&timeBombDate.getTime()<System.currentTimeMillis()){
	  	  browser.sendHttpHeader();
          browser.sendLine(new StringBuffer().append("<CENTER><h2>").append(messagesManager.getMessage("94")).append("</center></h2>").toString());
	 	return;
      } 
      browser.sendHttpHeaderCacheOK();

    bottomLinks.append("<CENTER><STRONG>");


    StringBuffer metadataPartHTML= new StringBuffer(200);
	String hrefVal = new String("");

	new RemoteBanner(browser,theQuery,"AltaVista Search",true,timeBombDate,messagesManager);
    
	if((theQuery.getValueUrlEncoded("q").equals(""))&&(theQuery.getValueUrlEncoded("r").equals ("")))
	  return;

	RemotePersonalFormatter formatter = new RemotePersonalFormatter(theQuery);
    String results;
    try{
    	results = submitQuery(theQuery.getQueryNoWhat(true) + "&what=docs", NUMBER_RESULTS);
		if(results.startsWith("error=-536608251")){
	  		results = "error=" + messagesManager.getMessage("77") + " <a href=\"http://"+attributeEncode(action)+"/?pg=indexer\"> " + messagesManager.getMessage("78") + " </a> " + messagesManager.getMessage("79");  
		}
		if(results.startsWith("error=")&&(results.indexOf("-5366")!=-1))
	  		results = "error=" + messagesManager.getMessage(results.substring(6));
    } catch (UnsatisfiedLinkError e){
      results =  "error=" + messagesManager.getMessage("75");
    }

    if (results.startsWith("error="))
      browser.sendLine("<CENTER><b>" + results.substring(6) + "</CENTER></B>");
    else 
	formatPersonalRawResults(results,formatter);

	bottomLinks.append("</STRONG></CENTER>");
    browser.sendLine(bottomLinks.toString());
  }

  
  
 protected void formatPersonalRawResults(String s, PersonalFormatter formatter)throws   BrowserDoneException{
    StringTokenizer st;
    String line, formattedLine;
    StringBuffer resultsLines=new StringBuffer(200);
    StringBuffer linesTerms=new StringBuffer(100);
    boolean resultsTopSent=false;
    long start, end;
        
    st = new StringTokenizer(s,"\r\n");
        
    while(st.hasMoreTokens()){
      
      line = st.nextToken().trim();
      formattedLine = formattedForBrowser(line);
     
      if(formattedLine.startsWith("docs=")){
	// Processing starts here - first part of first line of results
	start = System.currentTimeMillis();
	resultsLines.append(resultTop(formattedLine));
    //only the links at the bottom if fmt==n
	if (fmt.equals("n"))
	     break;
	end = System.currentTimeMillis();
	// Processing ends here - first part of first line
      }
      else if(formattedLine.startsWith("term=")){
	  linesTerms.append(processTerm(line));
      }
      else if(formattedLine.startsWith("objectid=")){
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
	  start = System.currentTimeMillis();
	    formatter.addLine(formattedLine);

	    if(fmt.equals("c"))
		  browser.sendLine(formatter.getHTMLCompact() + "\r\n");
	    else if(fmt.equals("d"))
		  browser.sendLine(formatter.getHTMLDetailed() + "\r\n");
	    else
		  browser.sendLine(formatter.getHTMLStandard() + "\r\n");


	  end = System.currentTimeMillis();
	  formatter.clearLastLine();
	  // processing ends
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
        termsFound=true;
        String descTemp="", term="", occ="";
        String comma=",  ";
	StringTokenizer st;

        st = new StringTokenizer(line," \n");

        if(st.countTokens()<3)
            return "";
            
        term = st.nextToken(); // term=
        occ = st.nextToken(); // occurence number
        descTemp=st.nextToken();
        if(firstTerm==true){
	    comma="";
	    descriptionStringBuffer.append("\r\n<PRE><FONT size=-1>" + messagesManager.getMessage("27") + ": ");
	    firstTerm=false;
        }
        if(term.endsWith("y"))
        	descriptionStringBuffer.append(comma + descTemp + ":" + occ);
        else
	    descriptionStringBuffer.append(comma + messagesManager.getMessage("33") + descTemp);
        return descriptionStringBuffer.toString();
    }

   public String resultTop(String data)throws BrowserDoneException{   
   
   /*

	The tokens after docs= are start, end and total

   */
       

       data=data.trim();
        
       StringTokenizer st = new StringTokenizer(data," =");
       st.nextToken();
       String num1 = st.nextToken();
       String num2 = st.nextToken();
       String num3 = st.nextToken();


    if (fmt.equals("n")) {
		browser.sendLine("<p><b>" + num3 + " " + messagesManager.getMessage("34") + "</b><br>");
		return "";
	}
       String printLine =  "<p><b>" + messagesManager.getMessage("22") + " " + num1 + "-" + num2 + " " + messagesManager.getMessage("23") + " " + num3 + " " + messagesManager.getMessage("24") + ",";

       int last;
       int total;
       int someVal;
       int page;
       int maxPage;
       int perPage;

       try{
	    last = Integer.parseInt(num2);
	    if(NUMBER_RESULTS== -1)
		perPage = last - Integer.parseInt(num1) +1;
	    else
		perPage = NUMBER_RESULTS;
	    total = Integer.parseInt(num3);
       }catch(NumberFormatException e){
	   return "";
       }

       String sendToCGI="/" + theQuery.getQueryNoWhatStqEncoded();
       //if the metadata filter is used, send to metadata filter
       if(!actionEncoded.equals("")) {
	 sendToCGI="http://"+attributeEncode(base)+"/"+theQuery.getQueryNoWhatStqEncoded()+"&base="+baseEncoded+"&action="+actionEncoded+"&menu="+menuEncoded;
       }


	int pg = perPage;
	someVal = last - 2*pg;
	if( someVal < 0){
            someVal=0;
	}
	if (((last - pg) > 0) && (last > pg) && !fmt.equals("n")) {
            bottomLinks.append("<a href=\"" + sendToCGI + "&stq=" + someVal + "\"> [" + messagesManager.getMessage("28") + " " + pg + " " + messagesManager.getMessage("29") + "]</a>\r\n");
        }
        
        page = 1;
	
	someVal = page * perPage;        
	if (someVal < total){
	  bottomLinks.append(" " + messagesManager.getMessage("31"));      
	}
	// the loop test uses the page start computed in the previous pass
	while((someVal < total) && (page < 21) && (((page * perPage) - perPage) < 200)){
	    someVal = page * perPage;
            if ((last < (someVal + perPage))&&(last >= someVal-1)){
	      bottomLinks.append(" " + page + " ");	
	    }else{
		  bottomLinks.append("<a href=\"" + sendToCGI + "&stq=" + Integer.toString(someVal-perPage) + "\"> " + page + " </a>\r\n");
	    }
	  page++;      
	}

	maxPage= 20*perPage;
	if (maxPage > 200)
	    maxPage=200;
        
	if ((last < total) && !fmt.equals("n") && (last <= maxPage - perPage)) {
	   bottomLinks.append("<a href=\"" + sendToCGI + "&stq=" + Integer.toString(last) + "\"> [" + messagesManager.getMessage("30") + " " + pg + " " + messagesManager.getMessage("29") + "]</a>\r\n");	      
	}
      return printLine;
    }
 
}
