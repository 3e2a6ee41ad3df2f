/*
 * Renders one search hit as HTML whose links point at its file on the base host, or at a relative
 * path when no base was sent. Both layouts turn the location into a URL path the same way:
 * lowercase it, change the file separator and any colon into slashes, prefix a slash and encode
 * each segment with filePathUrlEncode. The separator comes from the file.separator system
 * property, read once in the constructor, with a backslash when it is missing or empty.
 */
import java.net.URLEncoder;
import java.util.StringTokenizer;

public class RemotePersonalFormatter extends PersonalFormatter{
  String baseUrlDecoded;
  char separator;
    
 
  public RemotePersonalFormatter(QueryParser theQuery){
      super(theQuery);
      baseUrlDecoded=theQuery.getValueUrlDecoded("base");
      String sepString=System.getProperties().getProperty("file.separator");
      if(sepString==null||sepString.equals(""))
	sepString="\\";
      separator=sepString.charAt(0);

  }



/**
 * Title links to the file, followed by the text and a second link showing location and date; a
 * missing title becomes NO TITLE. Example with a backslash separator: docs\a b.txt becomes
 * /docs/a+b.txt.
 */
public String getHTMLDetailed(){
   StringBuffer formats = new StringBuffer(400);
   String locationTemp;
   String filenameUrlEncoded=null;
  	
  //first lowerCase the file then replace the file path separator with 
  // the URL path separator
   locationTemp=location.toLowerCase().replace(separator,'/');
   // then build the URL path
   filenameUrlEncoded=filePathUrlEncode("/" + locationTemp.replace(':','/'));
   if(title==null)
        title = new String("NO TITLE");  



   formats.append("<dt><a href=\"");
   // An empty base leaves a relative href on the requesting host.
   if(baseUrlDecoded.equals(""))
     formats.append("");
   else
     formats.append("http://"+attributeEncode(baseUrlDecoded));
   

   formats.append(filenameUrlEncoded);
   formats.append("\"><strong>");
   formats.append(title);
   formats.append("</strong></a>");
   if(text!=null)
       formats.append("<dd>").append(text);

   formats.append("<cite>");

   formats.append("<dd><a href=\"");
   if(baseUrlDecoded.equals(""))
     formats.append("");
   else
     formats.append("http://"+attributeEncode(baseUrlDecoded));
  
   formats.append(filenameUrlEncoded);  
   formats.append("\">").append(location);
   formats.append("</a><font size=-1> - ").append(date);
   formats.append("</font><br>");
   formats.append("</cite><br>");  

   return formats.toString();
       	
 }

/**
 * One-line layout: title cut near 25 characters, date cut to 7, text cut to 30; a hit without a
 * title yields an empty string.
 */
public String getHTMLCompact(){
   StringBuffer formats = new StringBuffer(300);
   int ampersandPos;
   String locationTemp;
   String filenameUrlEncoded=null;
   if(title== null)
        return "";
    
   // widen the visible title for each HTML entity within it
   int sizeMax = 25;
   // The cut grows for each entity found before it, &a by 4, &g and &l by 2, &q by 5, and each
   // check uses the widened limit. Example: an ampersand at index 3 followed by a raises the limit
   // to 29.
   ampersandPos=title.indexOf("&");
   while ((ampersandPos !=-1) && ampersandPos < sizeMax && ampersandPos+1 < title.length()){
        switch (title.charAt(ampersandPos+1)){
	    case 'a':
	        sizeMax+=4;
		break;
	    case 'g':
		sizeMax+=2;
		break;
	    case 'l':
		sizeMax+=2;
		break;
	    case 'q':
		sizeMax+=5;
		break;
	}
	ampersandPos=title.indexOf("&",ampersandPos+1);
    }
  // Short title and text are padded with spaces so compact lines keep a similar width.
  if (title != null && title.length()<30)
   {
     StringBuffer s = new StringBuffer(title.length()+50);
     s.append(title);
     s.append("                                               ");
     title = s.toString();
   }
  if(text != null && text.length()<30)
   {
     StringBuffer s = new StringBuffer(text.length()+50);
     s.append(text);
     s.append("                                                ");
     text = s.toString();
   }
 
  
  // Padding lets substring(0,7) work even for dates shorter than seven characters.
  String dateTmp = date + "           ";
  // first lowerCase string, then replace the file path separator with URL separator

  locationTemp=location.toLowerCase().replace(separator,'/');

  // file path needs further processing 
  // avoid encoding slashes
  // change things like c:\foo\ into /c/foo/
  filenameUrlEncoded=filePathUrlEncode("/" + locationTemp.replace(':','/'));

  //building output string 
  //header
  formats.append("<a href=\"");
  if(baseUrlDecoded.equals(""))
     formats.append("");
   else
     formats.append("http://"+attributeEncode(baseUrlDecoded));
  
 formats.append(filenameUrlEncoded);  
  formats.append("\">");
	
  formats.append(title.substring(0,Math.min(sizeMax,title.length())));
  formats.append("</a> [").append(dateTmp.substring(0,7)).append("] ");
  if(text!=null)
    {
      if(text.length() > 30) 
        formats.append(text.substring(0,30));
      else
	formats.append(text);
    }

  return formats.toString();
     
 }



 /**
  * Escapes characters that can close or break the quoted href built around the base host.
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

 /**
  * Tokenizing with delimiters returned keeps every slash and dot, doubled ones included, and
  * URL-encodes only the text between them: /a b/c.txt becomes /a+b/c.txt.
  */
 protected String filePathUrlEncode(String filePath){
  StringBuffer encodedFilePath=new StringBuffer(50);
  StringTokenizer STpath;
  String lastToken;

// encode each path segment, keeping slashes and dots as they are
  STpath = new StringTokenizer(filePath,"/.",true);
    
  while(STpath.hasMoreTokens()){
    lastToken=STpath.nextToken();
    if(lastToken.equals("/")){
     encodedFilePath.append("/");
    }else if(lastToken.equals(".")){
     encodedFilePath.append(".");  
      }else{
           encodedFilePath.append(URLEncoder.encode(lastToken));
        }
      
    }// while
  return encodedFilePath.toString();
    
 }// filePathUrlEncode
 
}
