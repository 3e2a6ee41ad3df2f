import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/** Read one file:
    languages.txt

    The format of this file is:
    language1 Language One
    language2 Language Two

    There should only be two columns of data in this file.
    Reading stops at the first empty line.
*/

public class LangManager
{

    Hashtable availableLang;

    public LangManager() {
        availableLang = new Hashtable(10);
        update();
    }

    /** enumerate the available languages in the languages.txt file */
    public Enumeration languages() {
        return availableLang.keys();
    }


    /** read in the languages.txt file and update the available language */
    public void update() {
        availableLang.clear();
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(new FileInputStream("languages.txt"));
        } catch (IOException e) {
            if (Dispatcher.log)
                Dispatcher.logPrintln("LangManager:update: ERROR file languages.txt not found "+e);
            return;
        }

        String nLine;
        try {
            nLine = dis.readLine();
            while (nLine != null && !nLine.equals("")) {
                int separatorIndex = nLine.indexOf(" ");
                if (separatorIndex == nLine.length() || separatorIndex == -1)
                    break;  // invalid format, stop importing
                String isoCode = nLine.substring(0, separatorIndex);
                String isoName = nLine.substring(separatorIndex+1);
                if (isoCode != null && !isoCode.equals("") &&
                    isoName != null && !isoName.equals(""))
                    availableLang.put(isoCode, isoName);
                nLine = dis.readLine();
            }
        } catch (IOException e) {
            if (Dispatcher.log)
                Dispatcher.logPrintln("LangManager:update: ERROR while reading languages.txt "+e);
        } finally {
            try {
                dis.close();
            } catch (IOException e) {
                if (Dispatcher.log)
                    Dispatcher.logPrintln("LangManager:update: ERROR while closing languages.txt "+e);
            }
        }
    }


    /** Always returns an empty string */
    public String getHtml(String filename)
    {
        String htmlFileText = "";
        return htmlFileText;
    }


    public String getHtmlConfig() {
        if (availableLang.size() <= 1)
            // no choice, don't bother showing anything
            return "";
        StringBuffer htmlText = new StringBuffer(200);
        htmlText.append("<p></p><div align=center><center><br><table border=1 width=70%><tr>");
        htmlText.append("<td colspan=4 align=center width=55%><font size=4>");
        htmlText.append(Dispatcher.messages.getMessage("82"));
        htmlText.append("</font></td></tr><tr>\n");
        int cellsPerLine = 3;
        int curPos = 0; // current position in the table row
        Enumeration e = availableLang.keys();
        String langInEffect = Language.current.getCode();
        if (langInEffect == null) langInEffect = "";
        while (e.hasMoreElements()) {
            String isoCode = (String) e.nextElement();
            String isoName = (String) availableLang.get(isoCode);
            htmlText.append("<td><input type=radio");
            if (isoCode.equals(langInEffect))
                htmlText.append(" checked ");
            htmlText.append(" name=llang value=" +isoCode+ ">" +isoName+ "</td>\n");
            if (curPos++ >= cellsPerLine) {
                curPos = 0;
                htmlText.append("</tr><tr>");
            }
        }
        htmlText.append("</tr></table></center></div><p></p>\n");

        return htmlText.toString();
    }
}
