/*
 * Runs a background thread, started by the constructor, that waits ten seconds and then refreshes
 * a news block once every 24 hours. Each refresh fetches a per-language page from a remote site,
 * going through the configured proxy when there is one. It substitutes localized messages when the
 * site is unreachable or the page is missing, and appends a timestamp. The result is kept in
 * newInfo for getMarketingInfo. It is also spliced into initPage.html between the newsstart and
 * newsend marker lines. Interrupts are ignored in both sleeps.
 */
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/**
   This class is used to put news in the initPage.html
   It provides feeding of a single static html page from a remote site:
   once a day the page is fetched and merged into the local initPage.html
   between the <!--newsstart--> and <!--newsend--> markers.
*/

public class NewsPuller extends Thread {


    ConfigFile theConfigFile;
    RemoteSite remoteSite;
    String newInfo = "";
    /**
     * Holds Language.current itself, so each update reads whatever code it has then, and later
     * language changes are followed.
     */
    Language lang;
    RegIE regIE;
    RegNetscape regN;
    boolean active = true;

    /**
     * Host and port of the site the news page is fetched from.
     */
    String updateHost = new String("www.news-update.example");

    int updateHostPort = 80;

    public NewsPuller(ConfigFile aConfFile) {
        theConfigFile = aConfFile;

        start();
    }

    public void run() {
        lang = Language.current;
        try {
           Thread.sleep(10000);
        }
        catch ( InterruptedException e ) {
        }
        this.setPriority(3);
        while (true) {
           update();
           try {
              Thread.sleep(24 * 60*60*1000);
           }
           catch ( InterruptedException e ) {
           }
        }
    }

    /** store a marketing info in a variable that will be retrieved by process */
    public void update() {
        remoteSite = new RemoteSite(updateHost, updateHostPort);
        // The language code selects the remote directory, e.g. "de" requests
        // /avbroadcast/de/index.htm.
        String langCode = lang.getCode();
        String proxyHost = theConfigFile.getProxy();
        int proxyPort = theConfigFile.getProxyPort();

        if (proxyHost != null && !proxyHost.equals("") && proxyPort > 0)
            remoteSite.setManualProxy(proxyHost, proxyPort);

        newInfo = remoteSite.readFile("/avbroadcast/" + langCode + "/index.htm");
        // RemoteSite reports failures through these sentinel strings instead of page text, so they
        // are replaced by readable messages before being shown.
        if (newInfo.equals(RemoteSite.UNREACHABLE)) {
            newInfo = "<Center>" + Dispatcher.messages.getMessage("100") +"</center>";
        } else if (newInfo.equals(RemoteSite.FILE_NOT_FOUND)) {
            newInfo = "<center>" + Dispatcher.messages.getMessage("101")
                      + " /avbroadcast/" + langCode + "/index.htm "
                      + Dispatcher.messages.getMessage("102") + "</center>";
        }
        newInfo = newInfo
                  + "<CENTER><br><font size=-1 color=red>"
                  + Dispatcher.messages.getMessage("103")
                  + " "
                  + (new java.util.Date())
                  + "</CENTER></font>\r\n";

        // then diddle the initPage
        DataOutputStream dos = null;
        DataInputStream pdis = null;
        if ((newInfo != null) && (!newInfo.equals(""))) {
            // Don't do it unless the file is fine and not empty
            StringBuffer wholeDocument = new StringBuffer(1000);
            try {
                String nLine;
                pdis = new DataInputStream(new FileInputStream("initPage.html"));
                boolean inNews = false;
                nLine = pdis.readLine();
                while (nLine != null) {
                    // Markers match case-insensitively at the start of a line; the start line is
                    // written followed by the new news, and inNews then suppresses every old line
                    // up to the end marker.
                    if (nLine.toLowerCase().startsWith("<!--newsstart-->")) {
                        wholeDocument.append(nLine + "\n" + newInfo);
                        inNews = true;
                    }
                    // The end marker clears inNews before the check below, so the marker line
                    // itself is kept; lines A, start, old, end, B become A, start, news, end, B.
                    if (nLine.toLowerCase().startsWith("<!--newsend-->")) {
                        inNews = false;
                    }
                    if (inNews == false)
                        wholeDocument.append(nLine + "\n");
                    nLine = pdis.readLine();
                }
                // The file is rewritten only when at least 100 characters were gathered and no
                // start marker was left unclosed, so a missing end marker cannot drop the rest of
                // the page.
                if ((wholeDocument != null) && (wholeDocument.length() >= 100)
                   && (inNews == false)) {
                    dos = new DataOutputStream(new BufferedOutputStream(
                                                   new FileOutputStream("initPage.html")));
                    // Lines are rejoined with "\n" whatever their original endings were.
                    dos.writeBytes(wholeDocument.toString());
                    dos.flush();
                }
            } catch (Throwable t) {
            } finally {
                try {
                    if (pdis != null) pdis.close();
                } catch (IOException e) {
                }
                try {
                    if (dos != null) dos.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /** return the current static html */
    public String getMarketingInfo() {
        // Returns "" while deactivated through setMarketingActive(false), even if news was
        // fetched.
        if (active && newInfo != null)
            return newInfo;
        else
            return "";
     }
     public void setMarketingActive(boolean truth) { active = truth; }
     public boolean getMarketingActive() { return active; }
}
