import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * One thread per accepted request: reads the query and hands it to its handler, Local for this
 * computer, AVConnection for a search service on the web, RemoteLocal and RemoteFileActualShipper
 * for the workgroup side.
 */
public class Connection extends Thread {

  // set by Local when the native search engine library is loaded
  static boolean dllFound;

  AVBrowser browser;
  ConfigFile configFile;
  ServicesFile servicesFile;
  AutoProxyConfigurator autoProxyConfig;
  NewsPuller newsPuller;
  Local local;

  public Connection(AVBrowser browser, ConfigFile configFile, ServicesFile servicesFile,
                    AutoProxyConfigurator autoProxyConfig, NewsPuller newsPuller) {
    super("Connection");
    this.browser = browser;
    this.configFile = configFile;
    this.servicesFile = servicesFile;
    this.autoProxyConfig = autoProxyConfig;
    this.newsPuller = newsPuller;
    start();
  }

  public void run() {
    if (Dispatcher.icon != null)
      Dispatcher.icon.openConnection();
    try {
      QueryParser theQuery = new QueryParser(browser.getQueryLine());
      if (theQuery.getValueUrlEncoded("log").equals("stop"))
        Dispatcher.stopLog();
      String what = theQuery.getValueUrlEncoded("what");
      String base = theQuery.getValueUrlDecoded("base");
      String path = remoteFilePath();
      if (what.equals("group") || browser.emptyRequest() || path != null) {
        String password = configFile.getPassword();
        if (!password.equals("") && !browser.authenticate(password))
          return;
        if (path != null)
          new RemoteFileActualShipper(path, new DataOutputStream(browser.getOutputStream()), Dispatcher.messages);
        else
          new RemoteLocal(theQuery, browser, Dispatcher.timeBombDate, Dispatcher.messages, configFile.getImagePath()).processQuery();
      } else if (isWebService(what) || (!isNumber(what) && !base.equals("") && !base.startsWith("127.0.0.1"))) {
        new AVConnection(theQuery, browser, servicesFile, configFile, autoProxyConfig);
      } else {
        local = new Local(theQuery, configFile, browser, servicesFile, newsPuller);
        local.processQuery();
      }
    } catch (BrowserDoneException e) {
      if (Dispatcher.log)
        Dispatcher.logPrintln("Connection:run: browser gone " + e);
    } finally {
      browser.endBrowserConnection();
      if (Dispatcher.icon != null)
        Dispatcher.icon.closeConnection();
    }
  }

  // stops the browser and a local query still running
  public void browserStop() {
    browser.stopSending();
    if (local != null)
      local.endTheQuery();
  }

  private static boolean isNumber(String what) {
    try {
      Integer.parseInt(what);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  // a numbered service that isn't this computer, or a bad id that AVConnection reports
  private boolean isWebService(String what) {
    if (!isNumber(what))
      return false;
    aService service = servicesFile.getAService(what);
    return service == null || !service.url.startsWith("127.0.0.1");
  }

  /**
   * The file path of a workgroup link (RemotePersonalFormatter puts a '/' before a found
   * document's location): a request without a query for a path outside the install folder.
   */
  private String remoteFilePath() {
    String line = browser.getQueryLine();
    int end = line.indexOf(" HTTP");
    if (!line.startsWith("GET /") || end == -1 || line.indexOf('?') != -1 || browser.emptyRequest())
      return null;
    String path = new File(line.substring(4, end)).getPath();
    String myDir = System.getProperty("user.dir");
    try {
      if (Local.isInsideFolder(new File(myDir.substring(0, myDir.length() - 11)), new File(path)))
        return null;
    } catch (IOException e) {
      return null;
    }
    return path;
  }
}
