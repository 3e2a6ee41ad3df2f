import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
    Parses a query string, with name=value pairs separated by '&', '?', '/', line breaks or spaces.

    URL Encoding and decoding is supported.

  */
public class QueryParser
{
    Hashtable nameValueTable = new Hashtable(100);


    /**
        Parses the query string for cgi name value pairs.
        Values are stored as given; use getValueUrlDecoded to remove URL encoding.
        Separators are '&', '?', '/', carriage return, line feed and space.
      */ 
    public QueryParser( String newQueryString)
    {
        // assume nothing about what is passed to the query parser,
        // but only parse the query string
        // example " GET http://203.0.113.3:85/?u=file:///c: HTTP1.1 "
        int foundHttp;

        int foundQuestion = newQueryString.indexOf("?");
        if (foundQuestion != -1)
            newQueryString = newQueryString.substring( foundQuestion);
            
        foundHttp = newQueryString.indexOf(" HTTP");
        if (foundHttp != -1)
            newQueryString = newQueryString.substring( 0, foundHttp);

        StringTokenizer tokenizer = new StringTokenizer(
          newQueryString, "&\r\n/ ?");
        while (tokenizer.hasMoreTokens())
        {
            String nextToken = tokenizer.nextToken();
            String name;
            String value;
            int foundEqual = nextToken.indexOf("=");
            if ( foundEqual != -1)
            {
                name = nextToken.substring( 0, foundEqual);
                // handle token with value, null or empty
                if (foundEqual < nextToken.length())
                    value = nextToken.substring( foundEqual + 1);
                else
                    value = new String( "");
            }
            else
            {
                name = nextToken;
                value = new String( "");
            }
            nameValueTable.put( name, value);
        };
    };
    
    /** Returns the value of the named variable. */
    public String getValueUrlEncoded( String name)
    {
        String returnValue = (String) nameValueTable.get( name);
        if ( returnValue == null)
            returnValue = "";
        return ( returnValue);
    }

    /** Returns a string of key/value pairs not including the what,
        lang, or base query values. */
    public String getNameValueListNoWhatNoLangNoBase()
    {
        StringBuffer returnBuffer = new StringBuffer(300);
        boolean firstTime = true;
        
        // get form variable and value
        String formName;
        Enumeration enumeration = nameValueTable.keys(); 
        while (enumeration.hasMoreElements())
        {
            formName = (String) enumeration.nextElement();
            String formValue = (String) nameValueTable.get(formName);
            if (formName.equals("what") ||
                formName.equals("lang") ||
                formName.equals("base"))
                continue;
            if (firstTime)
                firstTime = false;
            else
                returnBuffer.append("&");
            returnBuffer.append( formName + "=");
            if (formValue != null)
                returnBuffer.append( formValue);
        }
        return (returnBuffer.toString());
    }

    /** Returns a query string of the form ?pg=value&fmt=value&q=value, followed by
        &r=, &d0= and &d1= values when pg is aq, and the debug value if present.
        The q, r, d0, d1 and debug values are URL decoded.
        Include an option for omitting the stq field.
      */
    public String getQueryNoWhat( boolean includeStq)
    {
        StringBuffer returnBuffer = new StringBuffer(300);
        
        returnBuffer.append("?pg=" + getValueUrlEncoded("pg"));
        returnBuffer.append("&fmt=" + getValueUrlEncoded("fmt"));
        returnBuffer.append("&q=" + getValueUrlDecoded("q"));
        if (getValueUrlEncoded("pg").equals("aq"))
        {
            returnBuffer.append("&r=" + getValueUrlDecoded("r"));
            returnBuffer.append("&d0=" + getValueUrlDecoded("d0"));
            returnBuffer.append("&d1=" + getValueUrlDecoded("d1"));
        }
        String debugString = getValueUrlDecoded("debug");
        if (!debugString.equals(""))
          returnBuffer.append("&debug=" + debugString);
	
	String stqString = getValueUrlEncoded("stq");
        if (stqString != null && includeStq)
          returnBuffer.append("&stq=" + stqString);

        return (returnBuffer.toString());
    }

    /** Returns a query string of the form ?pg=value&fmt=value&q=value, followed by
        &r=, &d0= and &d1= values when pg is aq, with all values kept URL encoded. */
    public String getQueryNoWhatStqEncoded()
    {
        StringBuffer returnBuffer = new StringBuffer(300);
        returnBuffer.append("?pg=" + getValueUrlEncoded("pg"));
        returnBuffer.append("&fmt=" + getValueUrlEncoded("fmt"));
        returnBuffer.append("&q=" + getValueUrlEncoded("q"));
        if (getValueUrlEncoded("pg").equals("aq"))
        {
            returnBuffer.append("&r=" + getValueUrlEncoded("r"));
            returnBuffer.append("&d0=" + getValueUrlEncoded("d0"));
            returnBuffer.append("&d1=" + getValueUrlEncoded("d1"));
        }
        return (returnBuffer.toString());
    }


    /** Returns an enumeration of all the names present in this query. */
    public Enumeration getAllKeys()
    {
        return ( nameValueTable.keys());
    }

    
    // version where another vector contains information whether variable should be decoded or not
    /** Returns a query string of the form &name=value&name=value for the list of
        fields given. */
    public String getQuery( Vector fields, Vector decodedCheckList)
    {
        StringBuffer returnBuffer = new StringBuffer(300);
        // form output String by going through the required names
        Enumeration fieldEnumerator = fields.elements();
        Enumeration decodedCheckListEnumerator = decodedCheckList.elements();
        while ( fieldEnumerator.hasMoreElements() &&
          decodedCheckListEnumerator.hasMoreElements())
        {
            // depending on whether a field is flagged true or false, decode it
            Boolean isDecoded = (Boolean) decodedCheckListEnumerator.nextElement();
            String fieldName = (String) fieldEnumerator.nextElement();
            String fieldValue;
            if (isDecoded.booleanValue())
                fieldValue = getValueUrlDecoded( fieldName);
            else
                fieldValue = getValueUrlEncoded( fieldName);
 
            if (fieldValue != null)
                returnBuffer.append("&" + fieldName + "=" + fieldValue);
        }
        return ( returnBuffer.toString());
    }
 
    /** Returns the value of the named item, with all URL encoding removed. */
    public String getValueUrlDecoded( String name)
    {
        // if corresponding value exists, remove any url coding
        String returnValue = (String) nameValueTable.get( name);
        if ( returnValue == null)
            returnValue = "";
        else
            returnValue = unencodeUrl( returnValue);
        return ( returnValue);
    }

    /** Parses a URL encoded string, converting %xx escapes
        back to readable characters.
	Also removes '+' characters and replaces them with spaces.
      */
    private   String unencodeUrl( String newString)
    {
        if ( newString == null || newString.equals(""))
            return ( new String(""));

        int foundPercentIndex;
        final String PERCENT = "%";
        
        // replace all '+' characters with spaces first
        newString = newString.replace('+', ' ');

        foundPercentIndex =  newString.indexOf( PERCENT);
        while ( foundPercentIndex != -1)
        {
            // a '%' without two following characters is kept as it is
            if (foundPercentIndex + 2 >= newString.length())
              break;
            char firstChar = newString.charAt( foundPercentIndex + 1);
            char secondChar = newString.charAt( foundPercentIndex + 2);
            int firstCharValue = (firstChar >= 'A') ?
              (firstChar & 0xdf) - 'A' + 10 : firstChar - '0';
            int secondCharValue = (secondChar >= 'A') ?
              (secondChar & 0xdf) - 'A' + 10 : secondChar - '0';
            char decodedChar = ( char) (firstCharValue * 16 + secondCharValue);

            // rejoin the substrings together with decoded character
            if (newString.length() > (foundPercentIndex + 3))
              newString = new String(
                newString.substring( 0, foundPercentIndex) +
                decodedChar +
                newString.substring( foundPercentIndex + 3));
            else
              newString = new String(
                newString.substring( 0, foundPercentIndex) +
                decodedChar); 
            
            // search for more occurrences after the decoded character
            foundPercentIndex =  newString.indexOf( PERCENT, foundPercentIndex + 1);
        }
        return( newString);
    }

    /** Overridden to return a friendly string for debugging. */
    public  String toString()
    {
        StringBuffer returnBuffer = new StringBuffer(300);
        Enumeration namesEnumerator = nameValueTable.keys();
        Enumeration valuesEnumerator = nameValueTable.elements();

        returnBuffer.append("Query Parser content:\r\n");
        StringBuffer namesBuffer = new StringBuffer(300);
        while (namesEnumerator.hasMoreElements())
        {
            namesBuffer.append("\t" + namesEnumerator.nextElement());
        }

        // add all names separated by tabs
        returnBuffer.append("names: " + namesBuffer.toString() + "\r\n");
        
        StringBuffer valuesBuffer = new StringBuffer(300);
        while (valuesEnumerator.hasMoreElements())
        {
            valuesBuffer.append("\t" + valuesEnumerator.nextElement());
        }

        // add all values separated by tabs
        returnBuffer.append("values: " + valuesBuffer.toString() + "\r\n");

        return (returnBuffer.toString());
    };
};
