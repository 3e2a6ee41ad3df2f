/** Creates output lines in HTML format, from command line based query interface. The input to the formatter
    is always in the same format, according to the personal-query.txt file output of personal-dll
    or from output of one of the formats that this class converts to HTML.
    
    This formatter detects if the given page is another web page, and if so returns a link as-is. If the
    document is to be launched by external program, the url is massaged to the local dispatcher format.
  */    
public class PersonalFormatter {
    
    String pathToGif = new String("");
    String title = new String("");
    String text = new String("");
    String location = new String("");
    String date = new String("");
    String author = new String("");
    String subject = new String("");
    String rank = new String("");
    String objectID = new String("");
    String objectIDLength = new String("");
    ConfigFile configFile;

    String fmt;
    String pg;
    String what;
    String q;
    String r;
    String d0;
    String d1;
    String stq;


    /** Creates the formatter, with data parsed from the given query parser. */
    public PersonalFormatter( QueryParser parser)
    {
        fmt = parser.getValueUrlEncoded("fmt");
        what = parser.getValueUrlEncoded("what");
        pg = parser.getValueUrlEncoded("pg");
        stq = parser.getValueUrlEncoded("stq");
        q = parser.getValueUrlEncoded("q");
        r = parser.getValueUrlEncoded("r");
        d0 = parser.getValueUrlEncoded("d0");
        d1 = parser.getValueUrlEncoded("d1");

    }

    public void clearLastLine()
    {
        objectIDLength = "";
        objectID = "";
        rank = "";
        subject = "";
        author = "";
        date = "";
        location = "";
        text = "";
        title = "";
        pathToGif = "";
    }

    public void setConfigFile( ConfigFile newConfig)
    {
        configFile = newConfig;
    }

    /** Encodes the characters that are special in HTML text and attribute values. */
    private static String escapeHtml( String value)
    {
        if (value == null)
            return ("");
        StringBuffer escaped = new StringBuffer(value.length() + 16);
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': escaped.append("&amp;"); break;
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c); break;
            }
        }
        return (escaped.toString());
    }

    public String getHTMLBefore()
    {
        if (fmt.equals("c"))
            return( new String("<pre>"));
        else
            return( new String("<dl>"));
    }

    public String getHTMLAfter()
    {
        if (fmt.equals("c"))
            return( new String("</pre>"));
        else
            return( new String("</dl>"));
    }


    /** Adds a line of data, as output file of personal-dll, to block
        of data that can be displayed given to some user interface
        that can display HTML lines. */
    public void addLine( String line)
    {
	  if (line == null || line.length() < 2)
	    return;
	    
       // based on first word of line store the line contents in the appropriate field
        if (line.startsWith("title="))
        {
          if (line.equals("title=") || line.equals("title= "))
            title = new String("No Title");
          else
            title = new String(line.substring(6));
        }
        else if (line.startsWith("text="))
          text = new String(line.substring(5));
        else if (line.startsWith("location="))
          location = new String(line.substring(9));
        else if (line.startsWith("date="))
          date = new String(line.substring(5));
        else if (line.startsWith("author="))
          author = new String(line.substring(7));
        else if (line.startsWith("subject="))
          subject = new String(line.substring(8));
        else if (line.startsWith("rank="))
          rank = new String(line.substring(5));
        else if (line.startsWith("objectid="))
        {
          objectID = new String(line.substring(9));
          objectID = objectID.trim();
        }
        else if (line.startsWith("objectidlen="))
          objectIDLength = new String(line.substring(12));
	else if (line.startsWith("gif="))
	  pathToGif = new String(line.substring(4));
	else
	  if (Dispatcher.log) Dispatcher.logPrintln("PersonalFormatter:addLine:html formatter bad line=" + line);
	
    }

    public String getHTMLStandard()
    {
      return getHTMLDetailed();
    }


    /** Produces 2 html lines: a hyperlink that links to this document, and a link to the path or
        URL and to the file containing the selected component.

    <DT>
    <B>Title link</B>

    <DD> Text of component, if any.
    <BR>
    <A HREF=........> location
    </A>
    */
    public String getHTMLDetailed()
    {
      long entryTime =  System.currentTimeMillis();
      StringBuffer buffer = new StringBuffer(400);

      // lower case location, used to detect web pages and in the local dispatcher url
      String localFileUrl =  location.toLowerCase();
      	
      
      if (title == null)
	title = new String("NO TITLE");
      else if (localFileUrl.endsWith(".html") || localFileUrl.endsWith(".htm"))
      {
        // if url is actually a web page, let this server deliver the file
	buffer.append( new String("<dt><a href=\"http://127.0.0.1:" +
          configFile.getServerPort() + "/"));
	buffer.append("?u=file:///");
	buffer.append(escapeHtml(localFileUrl));
	buffer.append(new String("&w=" + escapeHtml(q)));
	buffer.append("\">");
	buffer.append("<strong>");
	buffer.append(title);
	buffer.append("</strong>");
	buffer.append("</a>");
      }
      else
      {
	// url is a local file, launch the app, with the same current query
	buffer.append( "<dt><a href=\"http://127.0.0.1:");
	buffer.append(configFile.getServerPort());
	buffer.append( "/?pg=");
	buffer.append(escapeHtml(pg));
	buffer.append("&what=");
	buffer.append(escapeHtml(what));
	buffer.append("&fmt=");
	buffer.append(escapeHtml(fmt));
	buffer.append("&q=");
	buffer.append(escapeHtml(q));
	buffer.append("&r=");
	buffer.append(escapeHtml(r));
	buffer.append("&d0=");
	buffer.append(escapeHtml(d0));
	buffer.append("&d1=");
	buffer.append(escapeHtml(d1));
	if (!stq.equals(""))
	{
          buffer.append("&stq=");
	  buffer.append(escapeHtml(stq));
	}
	buffer.append("&launch=app");
	buffer.append("&oid=");
	buffer.append(escapeHtml(objectID));
	buffer.append("\">");
	buffer.append("<strong>");
	buffer.append(title);
	buffer.append("</strong>");
	buffer.append("</a>");
      }

      if (text != null)
      {
	buffer.append("<dd>");
	buffer.append(text);
      }
      
      buffer.append("<cite>");
      buffer.append("<dd>");
      buffer.append("<a href=\"");
      buffer.append("file:///");
      buffer.append(escapeHtml(location));
      buffer.append("\">");
      buffer.append(escapeHtml(location));
      buffer.append("</a>");
      buffer.append("<br>");
      buffer.append("</cite>");
      buffer.append("<br>");
      
      if (Dispatcher.log)
      {
        long timeUsed = System.currentTimeMillis() - entryTime;
        Dispatcher.logPrintln("personalFormatter:getHTMLDetailed: took " + timeUsed +
          " to process line in detail, before toString()");
      }

      return (buffer.toString());
    }


    /** Produces compact html, that is, 1 line with title, date, and as much text as
        possible to fill 1 line that does not wrap.
	*/
    public String getHTMLCompact()
    {
        StringBuffer buffer = new StringBuffer(300);


	if (title == null)
	  return ("");

        // widen the title cut-off for each HTML entity found within it
	int indexToUse = 25;
	int foundAnd = title.indexOf("&");
	while (foundAnd != -1 && foundAnd < indexToUse && foundAnd + 1 < title.length())
	{
	  switch (title.charAt(foundAnd + 1))
          {
	    case 'q':
	        indexToUse += 5;
		break;
	    case 'a':
	        indexToUse += 4;
		break;
	    case 'l':
	        indexToUse += 2;
		break;
	    case 'g':
	        indexToUse += 2;
		break;
	    default:
	        break;
          }
	  foundAnd = title.indexOf("&", foundAnd + 1);
        }

	// if title or text is small, pad with more spaces	
	if (title != null && title.length() < 30)
	{
	  StringBuffer tmp = new StringBuffer(title.length() + 50);
	  tmp.append(title);
	  tmp.append("                                               ");
	  title = tmp.toString();
        }
	if (text != null && text.length() < 30)
	{
	  StringBuffer tmp = new StringBuffer(text.length() + 50);
	  tmp.append(text);
	  tmp.append("                                                ");
	  text = tmp.toString();
        }
	String tmpDate = new String(date + "           ");
        String localFileUrl =  location.toLowerCase();
	
	if (localFileUrl.endsWith(".html") ||
            localFileUrl.endsWith(".htm"))
	{
          // if it is actually a web page link to it as-is
          buffer.append( "<a href=\"file:///");	
	}
	else
	{
          // form a url to local installation of dispatcher to launch the local file
	  buffer.append( "<a href=\"http://127.0.0.1:");
	  buffer.append(configFile.getServerPort());
	  buffer.append( "/?pg=");
	  buffer.append(escapeHtml(pg));
	  buffer.append("&what=");
	  buffer.append(escapeHtml(what));
	  buffer.append("&fmt=");
	  buffer.append(escapeHtml(fmt));
	  buffer.append("&q=");
	  buffer.append(escapeHtml(q));
	  buffer.append("&r=");
	  buffer.append(escapeHtml(r));
	  buffer.append("&d0=");
	  buffer.append(escapeHtml(d0));
	  buffer.append("&d1=");
	  buffer.append(escapeHtml(d1));
	  if (!stq.equals(""))
	  {
            buffer.append("&stq=");
	    buffer.append(escapeHtml(stq));
	  }
	  buffer.append("&launch=app");
	  buffer.append("&oid=");
	  buffer.append(escapeHtml(objectID));
	  buffer.append( "\">");
	}
	
        if (localFileUrl.endsWith(".html") ||
            localFileUrl.endsWith(".htm"))
	{
	  buffer.append(escapeHtml(localFileUrl));
	  buffer.append("\">");
	  buffer.append(title.substring(0,Math.min(indexToUse, title.length())));
	  buffer.append("</a> [");
	  buffer.append(tmpDate.substring(0,7));
	  buffer.append("] ");
	}
	else
	{
	  buffer.append(title.substring(0,25));
	   buffer.append("</a> [" + tmpDate.substring(0,7) + "] ");
	}

	if (text != null)
	{	
	  if (text.length() > 30)
	    buffer.append(text.substring(0,30));
	  else
	    buffer.append(text);
        }
        return (buffer.toString());    
    }
};
