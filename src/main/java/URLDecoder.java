public class URLDecoder
{
    public URLDecoder()
    {
    }
   
   /**
	* Decodes a URL-encoded string: '+' becomes a space and each %XX
	* escape becomes the character it stands for.
	*/
	public String decode(String data)
   {
	   int loc;
	   char c1;
	   char c2;
	   char numChar;
	   
	   if (null == data || data.equals(""))
		   return new String("");

	   //replace +
	   String repData = data.replace('+', ' ');
	   
	   //find the % special char 
	   loc = data.indexOf("%");
		  
	   // An escape needs two characters after '%'. A trailing "%4" stays as it is. Replacing '+'
	   // keeps the length, so an index found in data also fits repData.
	   while (loc != -1 && loc + 2 < repData.length())
	   {
            //Get the 2 hexadecimal digits 
			c1 = repData.charAt(loc+1);	
			c2 = repData.charAt(loc+2);
			
			// Characters from 'A' up are upper-cased by & 0xDF, so both "%4a" and "%4A" give
			// 4*16+10 = 74.
			c1 = (char) ((c1 >= 'A') ? ((c1 & 0xDF) - 'A') + 10 : (c1 - '0'));
			c2 = (char) ((c2 >= 'A') ? ((c2 & 0xDF) - 'A') + 10 : (c2 - '0'));
			numChar = (char) (c1*16 +c2);		
		
			// Otherwise the escape ends the string and has no tail to append.
			if (repData.length() > (loc +3))
				repData = new String(repData.substring(0, loc)+numChar+repData.substring(loc + 3));			
			else
				repData = new String(repData.substring(0, loc) + numChar);	
			
            // continue after the decoded char so a decoded '%' is not decoded again
            loc = repData.indexOf("%", loc + 1);					
	   }
	  
	   return repData;
   }

  	 				
}
