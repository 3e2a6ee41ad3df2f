/*
 * Plays the part of another dispatcher. An empty GET advertises the group service; what=group
 * searches link to files that are shipped on request; paths outside the index are refused; a
 * password kept in p.exe is asked for; two dispatchers are linked through newhost.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** The workgroup side, answering another dispatcher's searches and file requests. */
class WorkgroupTest {

  @Test
  void emptyRequestAdvertisesTheGroupService() throws Exception {
    try (DispatcherRun d = new DispatcherRun().start(null)) {
      // A bare "/" counts as an empty request and is answered by the group side.
      String page = d.get("/");
      assertTrue(page.startsWith("HTTP/1.0 200 OK") && page.contains("\r\nwhat=group\tscript=/\ttext=Workgroup ["), page);
    }
  }

  @Test
  void groupSearchLinksTheFilesItShipsAndRefusesOthers() throws Exception {
    Path docs = DispatcherRun.docs("a.txt", "alpha beta", "q.html", "<html><head><title>\"A\" & \"B\"</title></head>kappa</html>");
    Path other = DispatcherRun.docs("secret.txt", "alpha");
    try (DispatcherRun d = new DispatcherRun().start(docs)) {
      String page = d.get("/?pg=q&what=group&fmt=.&q=alpha");
      // A group result links to '/' followed by the document's location, with no host, so the link
      // comes back to this dispatcher.
      Matcher link = Pattern.compile("<dt><a href=\"(/[^\"]*)\"><strong>a.txt</strong>").matcher(page);
      assertTrue(link.find());
      assertTrue(page.contains("<a href=\"/?pg=aq&what=init\">"), page);
      String compact = d.get("/?pg=q&what=group&fmt=c&q=kappa");
      // The quotes and the ampersand of the title are written as HTML entities in the compact
      // format.
      assertTrue(compact.contains("q.html\">&quot;A&quot; &amp; &quot;B&quot;</a>"), compact);
      assertTrue(d.get("/?pg=aq&what=init").contains("<INPUT TYPE=hidden NAME=pg VALUE=aq>"));
      String file = d.get(link.group(1));
      assertTrue(file.startsWith("HTTP/1.0 200 Document follows\r\nDate: ") && file.endsWith("\r\n\r\nalpha beta"), file);
      // A path inside the install folder is not shipped as a document; here it comes back under
      // 200 OK with the help text.
      String installed = d.get(d.run + "/LocalHelp.en");
      assertTrue(installed.startsWith("HTTP/1.0 200 OK") && installed.contains("Searching this computer"), installed);
      String refused = d.get("/" + other + "/secret.txt");
      // A file outside the indexed folder gets 403 and its text is never sent.
      assertTrue(refused.startsWith("HTTP/1.0 403 Forbidden") && refused.contains("This file is not indexed:") && !refused.contains("\r\n\r\nalpha"), refused);
    }
  }

  @Test
  void storedPasswordIsAskedFor() throws Exception {
    try (DispatcherRun d = new DispatcherRun()) {
      // Whatever p.exe holds becomes the password, so requests must send a matching Basic
      // credential.
      d.write("p.exe", "dXNlcjpwdw==");
      d.start(null);
      assertTrue(d.get("/").startsWith("HTTP/1.0 401 Unauthorized"));
      // A different credential is refused, and a matching one gets the group listing.
      assertTrue(d.get("/", "Authorization: Basic dXNlcjpvdGhlcg==").startsWith("HTTP/1.0 401 Authorization Refused"));
      assertTrue(d.get("/", "Authorization: Basic dXNlcjpwdw==").contains("what=group"));
    }
  }

  @Test
  void anotherDispatcherAddsThisOneAndSearchesThroughIt() throws Exception {
    Path docs = DispatcherRun.docs("a.txt", "alpha beta");
    // The first dispatcher holds the documents; the second adds it as a new host.
    try (DispatcherRun group = new DispatcherRun().start(docs); DispatcherRun d = new DispatcherRun().start(null)) {
      d.get("/?pg=config&inMenu_0=yes&del=-1&defaultwhat=0&proxydetect=manual&proxy=&noproxy=&nres=10&serverport="
          + d.port + "&newhost=http%3A%2F%2Flocalhost%3A" + group.port);
      // The group's root page lists what=group, so it is stored as service 3 with its root as
      // address.
      assertTrue(d.file("services.txt").contains("3\tlocalhost:" + group.port + "/\tgroup\tyes\tWorkgroup ["), d.file("services.txt"));
      String page = d.get("/?pg=q&what=3&fmt=.&q=beta");
      // Result links point at the group dispatcher's host and port followed by the document path.
      assertTrue(page.contains("<a href=\"http://localhost:" + group.port + "/" + docs + "/a.txt\"><strong>a.txt</strong>"), page);
    }
  }
}
