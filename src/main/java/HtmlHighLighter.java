/*
 * Splits HTML text, fed one character at a time to addChar, into word text and markup, using a
 * five-state table over four character classes. Word characters build up in the inherited
 * currentWord and are handed back through returnCurrentWord when a separator or '<' ends them.
 * Each tag is collected whole and returned only once its closing '>' arrives. On the way it
 * inserts a base element carrying the URL from setBase, and setWords resets that tracking.
 */
import java.util.Vector;

public class HtmlHighLighter extends WordHighLighter {
    /**
     * Rows are states and columns are character classes (0 word, 1 '>', 2 separator, 3 '<'); after
     * '<' every class except '>' stays inside the tag (state 2), and '>' gives state 4.
     */
    int myStateTable[][] = {{0,0,3,1},{2,4,2,2},{2,4,2,2},{0,0,3,1},{0,0,3,1}};
    String baseURL;
    StringBuffer tag;
    boolean inHead = false;
    boolean baseFound = false;
    boolean inBody = false;
    int count;

    public HtmlHighLighter( String startTag, String endTag) {
        super(startTag, endTag);
        stateTable = myStateTable;
    }

    public void setBase(String base) {
       // Backslashes become forward slashes, so "C:\docs\a" is emitted as "C:/docs/a" in the href.
       baseURL = base.replace('\\','/');
    }

    public void setWords(Vector words) {
        super.setWords(words);
        inHead = false;
        inBody = false;
        // Clearing the flags together with the words lets the base insertion run again on the
        // following text.
        baseFound = false;
    }

    public String addChar(char c) {
        String result;
        int col;
        // The range bounds are exclusive, so ':' (58) and '[' (91) fall into column 0 and count as
        // word characters.
        if (c == '<') { col = 3; }
        else if (c == '>') { col = 1; }
        else if ((c > 0 && c < 48) || (c > 58 && c < 65) ||
            (c > 91 && c < 97) || (c > 123 && c < 196)) { col = 2; }
        else { col = 0; }
        currentState = stateTable[currentState][col];
        if (currentState == 0) {
            currentWord.append(c);
            result = null;
        }
        else {
            if (currentState == 1) {
                tag = new StringBuffer();
                tag.append(c);
                result = returnCurrentWord();
            }
            else if ((currentState == 2) || (currentState == 4)) {
                tag.append(c);
                if (currentState == 4) {
                    if (!inBody) {     // if the base tag has not been added yet
                      String t = tag.toString().toLowerCase();
                      System.out.println("testing tag="+t);
                      if (t.indexOf("head") != -1)  {inHead = true;}
                      if ( (inHead==true) && (t.indexOf("base href") != -1) ) { baseFound = true; }
                      // "/head" also contains "head", so a closing head tag both sets inHead and
                      // triggers the insertion when no base was seen.
                      if ( (inHead==true) && (baseFound==false) && (t.indexOf("/head") != -1) ) {
                          System.out.println("adding base before /head");
                          tag.insert(0,("<base href=\"" + baseURL + "\">"));
                          inBody = true;
                      }
                      else if ( (inHead==false) && (t.indexOf("html") == -1) && (t.indexOf("doctype") == -1) &&
                                (t.indexOf("<!--") == -1) && (t.indexOf("meta") == -1) ) {
                          System.out.println("adding base before "+t);
                          tag.insert(0,("<head><base href=\"" + baseURL + "\"></head>") );
                          inBody = true;
                      }
                    }
                    result = tag.toString();
                }
                else {  result = null; }
            }
            else {
                // State 3 is a separator: the finished word comes back followed by the separator
                // itself.
                result = returnCurrentWord() + c;
            }
        }
        return result;
    }
  
}
