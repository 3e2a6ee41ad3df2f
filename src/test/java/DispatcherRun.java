import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * A dispatcher started as the README starts it (dispatcher.sh), in a temporary copy of the run
 * folder Dispatcher/ on a free port; its standard output (the stand-ins' lines) goes to a file.
 */
class DispatcherRun implements AutoCloseable {
  static final String BROWSER = "User-Agent: Mozilla/5.0 (X11; Linux x86_64) Chrome/120.0";
  static final String MSIE = "User-Agent: Mozilla/4.0 (compatible; MSIE 5.0; Windows 98)";

  final Path root;
  final Path run;
  final int port;
  Process process;

  DispatcherRun() throws IOException {
    root = Files.createTempDirectory("install");
    run = root.resolve("Dispatcher");
    try (Stream<Path> files = Files.list(Paths.get("Dispatcher"))) {
      Files.createDirectory(run);
      for (Path file : (Iterable<Path>) files::iterator)
        Files.copy(file, run.resolve(file.getFileName()));
    }
    port = freePort();
    replace("config.txt", "SERVER_PORT=8866", "SERVER_PORT=" + port);
  }

  /** Starts it; docs is the folder the local search engine searches, or null for none. */
  DispatcherRun start(Path docs, String... args) throws Exception {
    List<String> command = new ArrayList<>(List.of("sh", "dispatcher.sh"));
    command.addAll(List.of(args));
    ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
        .redirectOutput(root.resolve("out.txt").toFile());
    builder.environment().put("DISPATCHER_RUN", root.toString());
    builder.environment().remove("DISPATCHER_DOCS");
    if (docs != null)
      builder.environment().put("DISPATCHER_DOCS", docs.toString());
    process = builder.start();
    // the tray icon is set once the listener is up
    for (int i = 0; i < 200 && !output().contains("tray icon"); i++)
      Thread.sleep(100);
    return this;
  }

  String get(String path, String... headers) throws IOException {
    return get(port, path, headers);
  }

  /** The whole answer to a GET, status line and headers included. */
  static String get(int port, String path, String... headers) throws IOException {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      socket.setSoTimeout(30000);
      StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.0\r\n");
      for (String header : headers.length == 0 ? new String[] {BROWSER} : headers)
        request.append(header).append("\r\n");
      socket.getOutputStream().write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
      return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  /** The answer to a GET once something answers on port, or "" after tries tenths of a second. */
  static String getOnceListening(int port, String path, int tries) throws Exception {
    for (int i = 0; i < tries; i++) {
      Thread.sleep(100);
      try {
        String answer = get(port, path);
        if (!answer.isEmpty())
          return answer;
      } catch (IOException notYet) {
      }
    }
    return "";
  }

  String output() throws IOException {
    Path out = root.resolve("out.txt");
    return Files.exists(out) ? Files.readString(out, StandardCharsets.ISO_8859_1) : "";
  }

  String file(String name) throws IOException {
    return Files.readString(run.resolve(name), StandardCharsets.ISO_8859_1);
  }

  void write(String name, String text) throws IOException {
    Files.writeString(run.resolve(name), text, StandardCharsets.ISO_8859_1);
  }

  void replace(String name, String old, String text) throws IOException {
    write(name, file(name).replace(old, text));
  }

  static int freePort() throws IOException {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /** A folder of documents for the search engines. */
  static Path docs(String... nameAndText) throws IOException {
    Path docs = Files.createTempDirectory("docs");
    for (int i = 0; i + 1 < nameAndText.length; i += 2)
      Files.writeString(docs.resolve(nameAndText[i]), nameAndText[i + 1]);
    return docs;
  }

  /** The stand-in search service of stubs/, as its README command starts it. */
  static Process searchService(int port, Path docs) throws Exception {
    Process service = new ProcessBuilder("java", "-cp", "target/stubs", "SearchService", "" + port, docs.toString())
        .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    for (int i = 0; i < 200; i++) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return service;
      } catch (IOException e) {
        Thread.sleep(100);
      }
    }
    return service;
  }

  public void close() throws Exception {
    if (process != null) {
      process.destroy();
      process.waitFor();
    }
    try (Stream<Path> files = Files.walk(root)) {
      for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator)
        Files.delete(file);
    }
  }
}
