/*
 * Each test starts a SearchService on a free port over three documents and keeps a second free
 * port, deadPort, on which nothing listens, for services out of reach. dispatcher() writes a
 * services.txt that holds service 0 for this computer plus the given lines, with PORT and DEAD
 * replaced by those two ports. The tests cover forwarding a search, going through a proxy,
 * recording an unknown service, the error messages, adding the services of a new host, and proxy
 * settings read from registry.txt.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Searches through the stand-in web service; a new host and the automatic proxy. */
class WebServiceTest {
  /**
   * The registry key under which registry.txt supplies ProxyEnable, ProxyServer and ProxyOverride.
   */
  static final String IE_KEY = "HKEY_CURRENT_USER\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

  int port;
  int deadPort;
  Process service;

  @BeforeEach
  void startService() throws Exception {
    port = DispatcherRun.freePort();
    // freePort closes its socket before returning, so this port stays free with nothing listening
    // on it.
    deadPort = DispatcherRun.freePort();
    Path docs = DispatcherRun.docs("a.txt", "alpha beta", "b.txt", "alpha gamma", "c.txt", "delta");
    service = DispatcherRun.searchService(port, docs);
  }

  @AfterEach
  void stopService() {
    service.destroy();
  }

  DispatcherRun dispatcher(String... services) throws Exception {
    DispatcherRun d = new DispatcherRun();
    // Tab-separated fields: id, address, what, in the menu, menu text, through the proxy, and a
    // last field.
    StringBuilder lines = new StringBuilder("0\t127.0.0.1:8866/\tdocs\tyes\tThis computer\tno\tdefault\r\n");
    for (String service : services)
      lines.append(service.replace("PORT", "" + port).replace("DEAD", "" + deadPort)).append("\r\n");
    d.write("services.txt", lines.toString());
    return d;
  }

  static int count(String text, String part) {
    // The limit of -1 keeps trailing empty pieces, so a part at the very end is still counted;
    // part is used as a regular expression.
    return text.split(part, -1).length - 1;
  }

  @Test
  void searchIsForwardedAndTheAnswerPipedBack() throws Exception {
    try (DispatcherRun d = dispatcher("1\tlocalhost:PORT/cgi-bin/query\tweb\tyes\tWeb\tno\tdefault").start(null)) {
      String page = d.get("/?pg=q&what=1&fmt=.&q=alpha");
      assertTrue(page.startsWith("HTTP/1.0 200 OK\r\nContent-Type: text/html"), page);
      // Only one status line, so the service's answer is not wrapped under a second one from the
      // dispatcher.
      assertEquals(1, count(page, "HTTP/1.0"));
      // alpha is in a.txt and b.txt, hence two documents.
      assertTrue(page.contains("2 documents of <b>web</b> hold <b>alpha</b>") && page.contains("b.txt"), page);
      // The service builds its form from the action it is sent, so this shows the dispatcher
      // passes its own address.
      assertTrue(page.contains("action=\"http://127.0.0.1:" + d.port + "/\""));
    }
  }

  @Test
  void serviceThatUsesTheProxyIsReachedThroughIt() throws Exception {
    try (DispatcherRun d = dispatcher("1\tlocalhost:DEAD/cgi-bin/query\tweb\tyes\tWeb\tyes\tdefault")) {
      // Service 1 points at the dead port but uses the proxy, and the proxy is set to the
      // SearchService, which also takes the absolute GET form; an answer can only come through it.
      d.replace("config.txt", "PROXY=|END_PROXY\r\nPROXY_PORT=8080", "PROXY=localhost|END_PROXY\r\nPROXY_PORT=" + port);
      d.start(null);
      assertTrue(d.get("/?pg=q&what=1&q=delta").contains("1 documents of <b>web</b> hold <b>delta</b>"));
    }
  }

  @Test
  void unknownServiceIsAnsweredThenRecorded() throws Exception {
    try (DispatcherRun d = dispatcher("1\tlocalhost:PORT/cgi-bin/query\tweb\tyes\tWeb\tno\tdefault").start(null)) {
      String page = d.get("/?pg=q&what=news&base=localhost%3A" + port + "%2Fcgi-bin%2Fquery&q=gamma");
      assertTrue(page.contains("1 documents of <b>news</b> hold <b>gamma</b>"), page);
      // The unknown service is then saved as id 2, with the name News taken from its page.
      assertTrue(d.file("services.txt").contains("2\tlocalhost:" + port + "/cgi-bin/query\tnews\tyes\tNews"), d.file("services.txt"));
    }
  }

  @Test
  void badIdAndServicesOutOfReachGetTheirMessages() throws Exception {
    try (DispatcherRun d = dispatcher("2\tlocalhost:DEAD/cgi-bin/query\tweb\tyes\tWeb\tno\tdefault").start(null)) {
      // No service has id 9; an unknown numeric id still goes to the web side, which answers with
      // its message under 200 OK.
      String unknownId = d.get("/?pg=q&what=9&q=alpha");
      assertTrue(unknownId.startsWith("HTTP/1.0 200 OK") && unknownId.endsWith("This search service is unknown."), unknownId);
      String known = d.get("/?pg=q&what=2&q=alpha");
      assertTrue(known.startsWith("HTTP/1.0 200 OK") && known.endsWith("The search service could not be reached."), known);
      // A service given only by base on the dead port gets the same unreachable message as a known
      // one.
      String unknown = d.get("/?pg=q&what=web&base=localhost%3A" + deadPort + "%2Fq&q=alpha");
      assertTrue(unknown.startsWith("HTTP/1.0 200 OK") && unknown.endsWith("The search service could not be reached."), unknown);
    }
  }

  @Test
  void newHostAddsTheServicesOfItsPage() throws Exception {
    try (DispatcherRun d = dispatcher("1\tlocalhost:PORT/cgi-bin/query\tweb\tyes\tWeb\tno\tdefault").start(null)) {
      // newhost points at the service's root page, which lists web and news; web at that address
      // already exists as service 1, so only news is added, as id 2.
      String page = d.get("/?pg=config&inMenu_0=yes&inMenu_1=yes&del=-1&defaultwhat=0&proxydetect=manual&proxy=&noproxy="
          + "&nres=10&serverport=" + d.port + "&newhost=http%3A%2F%2Flocalhost%3A" + port);
      assertTrue(page.contains("<td width=45%>News</td><td width=40%>localhost:" + port + "/cgi-bin/query</td>"), page);
      assertTrue(d.file("services.txt").contains("2\tlocalhost:" + port + "/cgi-bin/query\tnews\tyes\tNews"));
      assertTrue(d.file("initPage.html").contains("<OPTION value=2 >News"));
      assertTrue(d.get("/?pg=q&what=2&q=beta").contains("1 documents of <b>news</b> hold <b>beta</b>"));
    }
  }

  @Test
  void automaticProxyFollowsTheBrowsersRegistry() throws Exception {
    try (DispatcherRun d = dispatcher("3\tlocalhost:DEAD/cgi-bin/query\tweb\tyes\tDead\tno\tdefault",
        "4\tother.example/q\tweb\tyes\tOther\tyes\tdefault")) {
      // The registry enables a proxy at the SearchService and exempts other.example.
      d.write("registry.txt", IE_KEY + "\tProxyEnable\t1\n" + IE_KEY + "\tProxyServer\tlocalhost:" + port + "\n"
          + IE_KEY + "\tProxyOverride\tother.example\n");
      d.start(null);
      // With proxydetect=auto and the MSIE agent, the proxy is taken from registry.txt: the page
      // shows it, with ';' after the exempt host.
      String page = d.get("/?pg=config&inMenu_0=yes&inMenu_3=yes&inMenu_4=yes&del=-1&defaultwhat=0&proxydetect=auto"
          + "&nres=10&serverport=" + d.port + "&newhost=", DispatcherRun.MSIE);
      assertTrue(page.contains("<i>localhost:" + port + " </i>") && page.contains("<i>other.example;</i>"), page);
      String services = d.file("services.txt");
      // Each service's proxy flag is reset from the registry: Dead now goes through the proxy, and
      // Other, being exempt, does not.
      assertTrue(services.contains("Dead\tyes") && services.contains("Other\tno"), services);
      assertTrue(d.get("/?pg=q&what=3&q=delta", DispatcherRun.MSIE).contains("1 documents of <b>web</b> hold <b>delta</b>"));
      // Netscape 4 keeps its settings in a prefs.js that the registry doesn't name here
      String netscape4 = d.get("/?pg=config&inMenu_0=yes&del=-1&defaultwhat=0&proxydetect=auto&nres=10&serverport=" + d.port
          + "&newhost=", "User-Agent: Mozilla/4.5 [en] (X11; Linux)");
      // With no settings found for this agent, applying still answers with the configuration page.
      assertTrue(netscape4.contains("Configuration of the dispatcher"), netscape4);
    }
  }
}
