/*
 * Runs a real dispatcher process through DispatcherRun and talks to it with raw HTTP GETs,
 * checking its start, help, configuration and about pages, the two-step stop and the log switch.
 * Each test gets its own copy of the run folder in a temporary directory on a free port. Closing
 * the DispatcherRun destroys the process and deletes that directory. The configuration tests read
 * config.txt, services.txt and initPage.html back from the run folder to see what applying the
 * form wrote.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** Start, the dispatcher's own pages, configuration, stop, log. */
class DispatcherPagesTest {

  @Test
  void startListensOnTheConfiguredPortAndRefusesOtherClients() throws Exception {
    // With null no DISPATCHER_DOCS folder is given, and start returns once "tray icon" shows in
    // the output or after about 20 seconds.
    try (DispatcherRun d = new DispatcherRun().start(null)) {
      assertTrue(d.get("/?pg=q&what=init").startsWith("HTTP/1.0 200 OK"));
      assertTrue(Files.exists(d.run.resolve("jboot.log")));
      try (Socket other = new Socket()) {
        other.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 0));
        other.connect(new InetSocketAddress("127.0.0.1", d.port));
        assertEquals(-1, other.getInputStream().read());
      }
    }
  }

  @Test
  void startsWithoutTheLogFolderProperty() throws Exception {
    try (DispatcherRun d = new DispatcherRun()) {
      // Starts the Dispatcher class directly from target/classes instead of through dispatcher.sh,
      // so none of the script's settings reach it; the working directory is still the run folder.
      d.process = new ProcessBuilder("java", "-cp", Paths.get("target/classes").toAbsolutePath().toString(), "Dispatcher")
          .directory(d.run.toFile()).redirectErrorStream(true).redirectOutput(d.root.resolve("out.txt").toFile()).start();
      // No wait on "tray icon" happens here, so this polls up to 100 times, 100 ms apart; an empty
      // answer fails the check and prints the process output.
      String page = DispatcherRun.getOnceListening(d.port, "/?pg=q&what=init", 100);
      assertTrue(page.startsWith("HTTP/1.0 200 OK"), d.output());
    }
  }

  @Test
  void startPageHasItsBaseAndThePortItRunsOn() throws Exception {
    try (DispatcherRun d = new DispatcherRun().start(null)) {
      String page = d.get("/?pg=q&what=init");
      // The BASE HREF must point at the temporary root, the folder that holds Dispatcher/, on the
      // port the dispatcher really listens on.
      assertTrue(page.contains("<BASE HREF=\"http://127.0.0.1:" + d.port + "/" + d.root), page);
      assertTrue(page.contains("action=\"http://127.0.0.1:" + d.port + "/\""));
      // 8866 is the port config.txt held before the constructor replaced it, so no part of the
      // page may still carry it.
      assertFalse(page.contains("8866"));
    }
  }

  @Test
  void helpPageOrMessage68WhenTheFileIsMissing() throws Exception {
    try (DispatcherRun d = new DispatcherRun().start(null)) {
      String help = d.get("/?pg=h&what=init");
      assertTrue(help.startsWith("HTTP/1.0 200 OK") && help.contains("Searching this computer"), help);
      // Removing the help file from the run folder makes the next help request answer with a
      // message instead of the file.
      Files.delete(d.run.resolve("LocalHelp.en"));
      assertTrue(d.get("/?pg=ah").contains("The help file is missing."));
    }
  }

  @Test
  void configurationAndAboutPages() throws Exception {
    try (DispatcherRun d = new DispatcherRun().start(null)) {
      for (String pg : new String[] {"config", "about"}) {
        String page = d.get("/?pg=" + pg);
        assertTrue(page.startsWith("HTTP/1.0 200 OK"));
        // Both pages give the configuration form, and name=inMenu_1 shows the menu checkbox of
        // service 1.
        assertTrue(page.contains("Configuration of the dispatcher") && page.contains("name=inMenu_1"), page);
      }
    }
  }

  @Test
  void applyingTheConfigurationUpdatesTheFilesAndMovesTheListener() throws Exception {
    try (DispatcherRun d = new DispatcherRun()) {
      // Service 3 is written before start so that it is read at start-up, and the form's del=3 can
      // then remove it.
      d.write("services.txt", d.file("services.txt") + "3\tgone.example/q\tweb\tyes\tGone\tno\tdefault\r\n");
      d.start(null);
      int newPort = DispatcherRun.freePort();
      String page = d.get("/?pg=config&inMenu_0=yes&inMenu_1=yes&del=3&defaultwhat=1&proxydetect=manual"
          + "&proxy=proxy.example%3A3128&noproxy=intra.example&nres=5&newhost=http%3A%2F%2F&serverport=" + newPort);
      assertTrue(page.contains("value=\"proxy.example:3128\"") && page.contains("value=\"5\""), page);
      String config = d.file("config.txt");
      // Each setting in config.txt ends with '|'; the proxy field is split into host and port, and
      // ';' is appended to the no-proxy list.
      for (String line : new String[] {"PROXY=proxy.example|", "PROXY_PORT=3128|", "NO_PROXY=intra.example;|",
          "NUMBER_RESULTS=5|", "DEFAULT_WHAT=1|", "SERVER_PORT=" + newPort + "|"})
        assertTrue(config.contains(line), line + " in " + config);
      String services = d.file("services.txt");
      assertFalse(services.contains("gone.example"));
      // Service 2 stays listed but its menu flag becomes no, since inMenu_2 was not sent.
      assertTrue(services.contains("2\tlocalhost:8867/cgi-bin/query\tnews\tno"), services);
      String menu = d.file("initPage.html");
      // The menu page marks service 1 as selected and leaves service 2 out entirely.
      assertTrue(menu.contains("<OPTION value=1 SELECTED>") && !menu.contains("value=2"), menu);
      // The listener moves to the new port, polled for up to 5 seconds; close still ends the
      // process wherever it listens.
      String moved = DispatcherRun.getOnceListening(newPort, "/?pg=q&what=init", 50);
      assertTrue(moved.contains("action=\"http://127.0.0.1:" + newPort + "/\""), moved);
    }
  }

  @Test
  void stopAsksFirstThenEnds() throws Exception {
    try (DispatcherRun d = new DispatcherRun().start(null)) {
      // what=try only returns a confirmation page with a Yes link to what=do, so the process must
      // still be running afterwards.
      assertTrue(d.get("/?pg=die&what=try").contains("/?pg=die&what=do>Yes"));
      assertTrue(d.process.isAlive());
      d.get("/?pg=die&what=do");
      // waitFor returns true only if the process exits within 10 seconds of the what=do request.
      assertTrue(d.process.waitFor(10, TimeUnit.SECONDS));
    }
  }

  @Test
  void logKeepsAnsweringUntilStopped() throws Exception {
    // The extra argument "log" is passed on to dispatcher.sh.
    try (DispatcherRun d = new DispatcherRun().start(DispatcherRun.docs("a.txt", "alpha"), "log")) {
      assertTrue(d.get("/?pg=q&what=0&fmt=.&q=alpha").contains("Documents 1-1 of 1"));
      assertTrue(d.file("jserver.log").contains("Local:processQuery"));
      // Any request carrying log=stop turns logging off, here a help page that is still answered
      // normally.
      assertTrue(d.get("/?pg=h&log=stop").contains("Searching this computer"));
      long size = Files.size(d.run.resolve("jserver.log"));
      assertTrue(d.get("/?pg=q&what=0&fmt=.&q=alpha").contains("Documents 1-1 of 1"));
      // An unchanged size shows that the second search, though still answered, wrote nothing more
      // to the log.
      assertEquals(size, Files.size(d.run.resolve("jserver.log")));
    }
  }
}
