/*
 * Searches this computer through a dispatcher started with a folder of documents, checking the
 * paged result formats, the engine's error text, advanced and raw queries, hit marking in opened
 * pages, the launcher, the indexer, the tray icon and the noOzy switch. Helper processes print
 * lines such as "launcher: open", "indexer: shown" and "tray icon: ..." into out.txt. The tests
 * read them back through output() to see what the dispatcher called.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** This computer's search through the local engine stand-in, its launcher, indexer and the tray icon. */
class LocalSearchTest {

  /**
   * All three documents hold alpha, while beta is only in a.txt, gamma only in b.txt and delta
   * only in c.html, whose title is "Alpha page".
   */
  static Path docs() throws Exception {
    return DispatcherRun.docs("a.txt", "alpha beta", "b.txt", "alpha gamma",
        "c.html", "<html><head><title>Alpha page</title></head><body>alpha delta</body></html>");
  }

  /**
   * Two results per page, written before start, so that the three alpha hits span two pages: 1-2,
   * then 3-3.
   */
  static DispatcherRun pagesOfTwo() throws Exception {
    DispatcherRun d = new DispatcherRun();
    d.replace("config.txt", "NUMBER_RESULTS=10", "NUMBER_RESULTS=2");
    return d;
  }

  @Test
  void searchPagesTheResultsInEachFormat() throws Exception {
    Path docs = docs();
    try (DispatcherRun d = pagesOfTwo().start(docs)) {
      String first = d.get("/?pg=q&what=0&fmt=.&q=alpha");
      assertTrue(first.startsWith("HTTP/1.0 200 OK") && first.contains("<FORM method=GET"), first);
      assertTrue(first.contains("Word count: alpha:3"));
      assertTrue(first.contains("Documents 1-2 of 3 matching the query"));
      assertTrue(first.contains("<dl><dt>") && first.contains(docs + "/a.txt") && first.contains(docs + "/b.txt"));
      // The second page is reached through stq=2, the offset of its first document.
      assertTrue(first.contains("&stq=2\"> 2 </a>"), first);
      String second = d.get("/?pg=q&what=0&fmt=.&q=alpha&stq=2");
      // The third hit, c.html, is listed by its title, and the link back uses stq=0.
      assertTrue(second.contains("Documents 3-3 of 3") && second.contains("Alpha page"), second);
      assertTrue(second.contains("&stq=0> [Previous 2 documents]"), second);
      // fmt=c gives a compact <pre> list, fmt=d adds the document text under <dd>, and fmt=n gives
      // only the count with no locations.
      assertTrue(d.get("/?pg=q&what=0&fmt=c&q=alpha").contains("<pre><a href="));
      assertTrue(d.get("/?pg=q&what=0&fmt=d&q=beta").contains("<dd>alpha beta"));
      String count = d.get("/?pg=q&what=0&fmt=n&q=alpha");
      assertTrue(count.contains("<b>3 documents match the query</b>") && !count.contains("a.txt"), count);
      // omega is in no document, so the engine reports it as not indexed.
      assertTrue(d.get("/?pg=q&what=0&fmt=.&q=omega").contains("Not indexed:omega"));
    }
  }

  @Test
  void engineErrorIsShownAsItsMessages() throws Exception {
    try (DispatcherRun d = new DispatcherRun().start(null)) {
      // Without a documents folder the engine has no index, and its message links back to the
      // dispatcher at 127.0.0.1.
      assertTrue(d.get("/?pg=q&what=0&q=alpha").contains("There is no index of this computer yet. Use the <a href=http://127.0.0.1:"));
    }
  }

  @Test
  void advancedSearchLeavesOutTheRejectedWords() throws Exception {
    try (DispatcherRun d = new DispatcherRun().start(docs())) {
      // r=gamma rejects documents holding gamma, and the date bounds d0 and d1 are left empty.
      // That drops b.txt and leaves a.txt and c.html: 2 of 2.
      String page = d.get("/?pg=aq&what=0&fmt=.&q=alpha&r=gamma&d0=&d1=");
      assertTrue(page.contains("<textarea name=r cols=68 rows=1>gamma</textarea>"), page);
      assertTrue(page.contains("Documents 1-2 of 2") && page.contains("a.txt") && !page.contains("b.txt"));
    }
  }

  @Test
  void rawResults() throws Exception {
    Path docs = docs();
    try (DispatcherRun d = new DispatcherRun().start(docs)) {
      // dp=val sends the engine's fields raw after the blank line that ends the headers, one
      // name=value per line, with the location as an absolute path.
      String raw = d.get("/?pg=q&what=0&q=gamma&dp=val");
      assertTrue(raw.contains("\r\n\r\ndocs=1 1 1\nterm=y 1 gamma\ntitle=b.txt\ntext=alpha gamma\nlocation=" + docs + "/b.txt\n"), raw);
      // dp=1 gives the formatted results without the search form around them.
      String bare = d.get("/?pg=q&what=0&q=gamma&dp=1");
      assertTrue(bare.contains("Documents 1-1 of 1") && !bare.contains("<FORM"), bare);
    }
  }

  @Test
  void foundWebPageOpensWithTheWordsMarked() throws Exception {
    Path docs = docs();
    try (DispatcherRun d = new DispatcherRun().start(docs)) {
      // u= opens a found file and w= lists the words to mark, each occurrence wrapped in red bold
      // tags.
      String page = d.get("/?u=file:///" + docs + "/c.html&w=delta");
      assertTrue(page.startsWith("HTTP/1.0 200 OK"));
      assertTrue(page.contains("<body>alpha <font color=#ff0000><strong> delta </font></strong>"), page);
      Files.writeString(docs.resolve("d.html"), "<html><body>Apples, pears. Fox and <b>the</b> fox.</body></html>");
      // "+" decodes to a space, so pears and fox are two words; both "Fox" and "fox" are marked,
      // showing the match ignores case, while "the" is left alone.
      String marked = d.get("/?u=file:///" + docs + "/d.html&w=pears+fox");
      assertTrue(marked.contains("Apples, <font color=#ff0000><strong> pears </font></strong>. <font color=#ff0000><strong> Fox "
          + "</font></strong> and <b>the</b> <font color=#ff0000><strong> fox </font></strong>."), marked);
      Path other = DispatcherRun.docs("e.html", "<html><body>alpha delta</body></html>");
      // A file outside the indexed folder is refused with "Invalid request." and none of its text
      // is sent.
      String notFound = d.get("/?u=file:///" + other + "/e.html&w=delta");
      assertTrue(notFound.endsWith("Invalid request.") && !notFound.contains("delta"), notFound);
    }
  }

  @Test
  void hitColourOutlivesAnApplyAndARestart() throws Exception {
    Path docs = docs();
    try (DispatcherRun d = new DispatcherRun().start(docs)) {
      // Applying the configuration rewrites the settings files before the restart, which reuses
      // the same run folder and the same documents.
      d.get("/?pg=config&inMenu_0=yes&del=-1&defaultwhat=0&proxydetect=manual&proxy=&noproxy=&nres=10&serverport=" + d.port);
      d.process.destroy();
      d.process.waitFor();
      String page = d.start(docs).get("/?u=file:///" + docs + "/c.html&w=delta");
      assertTrue(page.contains("<font color=#ff0000><strong> delta "), page);
    }
  }

  @Test
  void foundDocumentGoesToTheLauncher() throws Exception {
    Path docs = docs();
    try (DispatcherRun d = new DispatcherRun().start(docs)) {
      // Captures the path and query of a result link that carries launch=app and an oid.
      Matcher link = Pattern.compile("href=\"http://127.0.0.1:\\d+(/\\?[^\"]*&launch=app&oid=\\d+)\"")
          .matcher(d.get("/?pg=q&what=0&fmt=.&q=beta"));
      assertTrue(link.find());
      assertTrue(d.get(link.group(1)).startsWith("HTTP/1.0 204 No Content"));
      assertTrue(d.output().contains("launcher: open " + docs + "/a.txt"), d.output());
      // A bare launch request with oid=1 and no query still gets 204, but the single "launcher:
      // open" count shows it opened nothing more.
      assertTrue(d.get("/?pg=q&what=0&launch=app&oid=1").startsWith("HTTP/1.0 204 No Content"));
      assertEquals(1, d.output().split("launcher: open").length - 1);
    }
  }

  @Test
  void indexerShowsTheConfigurationToInternetExplorerOnly() throws Exception {
    try (DispatcherRun d = new DispatcherRun().start(docs())) {
      // An MSIE user agent gets the configuration page and the default agent only 204 No Content,
      // yet both requests show the indexer, hence two lines.
      assertTrue(d.get("/?pg=indexer", DispatcherRun.MSIE).contains("Configuration of the dispatcher"));
      assertTrue(d.get("/?pg=indexer").startsWith("HTTP/1.0 204 No Content"));
      assertEquals(2, d.output().split("indexer: shown").length - 1);
    }
  }

  @Test
  void trayIconShowsEachConnection() throws Exception {
    try (DispatcherRun d = new DispatcherRun().start(null)) {
      d.get("/?pg=config");
      // The icon starts closed, then opens and closes again around the one connection of the
      // config request; the close comes after the answer, so it is polled for up to 5 seconds.
      String shown = "tray icon: closed\ntray icon: open\ntray icon: closed\n";
      for (int i = 0; i < 50 && !d.output().contains(shown); i++)
        Thread.sleep(100);
      assertTrue(d.output().contains(shown), d.output());
    }
  }

  @Test
  void noOzyLeavesTheLocalEngineOut() throws Exception {
    // The extra argument noOzy goes to dispatcher.sh, and then searching this computer is reported
    // unavailable even with documents present.
    try (DispatcherRun d = new DispatcherRun().start(docs(), "noOzy")) {
      String page = d.get("/?pg=q&what=0&q=alpha");
      assertTrue(page.contains("Searching this computer is not available.") && !page.contains("a.txt"), page);
    }
  }
}
