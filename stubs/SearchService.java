/*
 * Stand-in for a search service on the web, the kind the dispatcher forwards queries to. It
 * answers on a port of this machine: "GET /" gives the page that lists its services in the
 * comment the dispatcher reads (ServicesFile.readNewServices); a request for its script with a
 * query lists the documents of a folder that hold every word of q, with a search form back to the
 * query's action. The absolute form a proxy gets (GET http://host:port/path) is taken as well, so
 * it can stand in for a proxy too. Built by stubs/build.sh.
 *
 * Usage: java -cp target/stubs SearchService <port> <folder>
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SearchService {

  static final String SCRIPT = "/cgi-bin/query";
  static final String SERVICES = "<!-- Alta La Vista\r\n"
      + "what=web\tscript=" + SCRIPT + "\ttext=Web pages\r\n"
      + "what=news\tscript=" + SCRIPT + "\ttext=News\r\n"
      + "-->\r\n";

  public static void main(String[] args) throws IOException {
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    Path folder = Paths.get(args.length > 1 ? args[1] : ".");
    for (;;) {
      Socket socket = server.accept();
      new Thread(() -> answer(socket, folder)).start();
    }
  }

  static void answer(Socket socket, Path folder) {
    try (socket) {
      BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
      String request = in.readLine();
      for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
        ;
      String target = request.split(" ")[1];
      if (target.startsWith("http://")) {
        int slash = target.indexOf('/', 7);
        target = slash < 0 ? "/" : target.substring(slash);
      }
      int question = target.indexOf('?');
      String page = target.equals("/") ? "" : results(params(question < 0 ? "" : target.substring(question + 1)), folder);
      OutputStream out = socket.getOutputStream();
      out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><head><title>Search service</title></head><body>\r\n"
          + SERVICES + page + "</body></html>\r\n").getBytes(StandardCharsets.ISO_8859_1));
    } catch (Exception e) {
      System.err.println("SearchService: " + e);
    }
  }

  static Map<String, String> params(String query) {
    Map<String, String> params = new HashMap<>();
    for (String pair : query.split("&")) {
      int equal = pair.indexOf('=');
      if (equal > 0)
        params.put(pair.substring(0, equal), URLDecoder.decode(pair.substring(equal + 1), StandardCharsets.ISO_8859_1));
    }
    return params;
  }

  static String results(Map<String, String> params, Path folder) throws IOException {
    String q = params.getOrDefault("q", "");
    StringBuilder page = new StringBuilder();
    page.append("<form method=GET action=\"http://").append(escape(params.getOrDefault("action", ""))).append("/\">\r\n");
    page.append("<input type=hidden name=pg value=q><select name=what>\r\n");
    String[] menu = params.getOrDefault("menu", "").split("\\.");
    for (int i = 0; i + 1 < menu.length; i += 2)
      page.append("<option value=").append(escape(menu[i + 1])).append(">").append(escape(menu[i])).append("\r\n");
    page.append("</select> <input name=q value=\"").append(escape(q)).append("\"> <input type=submit value=Search></form>\r\n");

    List<String> words = Arrays.stream(q.toLowerCase().split("[^\\p{Alnum}]+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
    List<Path> found = new ArrayList<>();
    if (!words.isEmpty()) {
      try (Stream<Path> files = Files.walk(folder)) {
        for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
          String text = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).toLowerCase();
          if (Arrays.asList(text.split("[^\\p{Alnum}]+")).containsAll(words))
            found.add(file);
        }
      }
    }
    page.append("<p>").append(found.size()).append(" documents of <b>").append(escape(params.getOrDefault("what", "")))
        .append("</b> hold <b>").append(escape(q)).append("</b></p>\r\n<ul>\r\n");
    for (Path file : found)
      page.append("<li><a href=\"file://").append(escape(file.toAbsolutePath().toString())).append("\">")
          .append(escape(file.getFileName().toString())).append("</a>\r\n");
    return page.append("</ul>\r\n").toString();
  }

  static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }
}
