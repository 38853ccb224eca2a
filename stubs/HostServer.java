/*
 * Stand-in for the servers that the app names and that can't be had here: media-site.example
 * (REMOTE_LIST), downloads.example (version.json and the APK), the embed hosts and streams.example.
 * A loopback HTTP server of the JDK that serves the files written under ROOT/HOST/PATH, with the
 * extra response headers of ROOT/HOST/PATH.headers ("Name: value" a line), and 404 for the rest.
 * start() also sends every https://HOST/PATH that this JVM opens to it as /HOST/PATH, so the app's
 * own addresses stay as they are. Each request is kept in `requests` as "METHOD /HOST/PATH?QUERY".
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HostServer {
  public static final List<String> requests = new CopyOnWriteArrayList<>();
  static volatile Path root;
  static HttpServer server;

  private HostServer() {
  }

  /** Starts the server once for the JVM; each call gives it a new, empty folder to serve. */
  public static synchronized void start() throws IOException {
    root = Files.createTempDirectory("hosts");
    requests.clear();
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", new Serve());
      server.start();
      URL.setURLStreamHandlerFactory(new Https());
    }
  }

  /** Writes the file that https://HOST/PATH serves. */
  public static void put(String host, String path, byte[] body) throws IOException {
    Path file = root.resolve(host + path);
    Files.createDirectories(file.getParent());
    Files.write(file, body);
  }

  static final class Serve implements HttpHandler {
    @Override
    public void handle(HttpExchange ex) throws IOException {
      String query = ex.getRequestURI().getRawQuery();
      String path = ex.getRequestURI().getPath();
      requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
      Path file = root.resolve(path.substring(1));
      byte[] body;
      int status;
      if (Files.isRegularFile(file)) {
        status = 200;
        body = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", typeOf(path));
        Path extra = file.resolveSibling(file.getFileName() + ".headers");
        if (Files.exists(extra)) {
          for (String line : Files.readAllLines(extra)) {
            int colon = line.indexOf(':');
            if (colon > 0) ex.getResponseHeaders().add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
          }
        }
      } else {
        status = 404;
        body = "no encontrado".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
      }
      boolean head = ex.getRequestMethod().equals("HEAD");
      ex.sendResponseHeaders(status, head ? -1 : body.length);
      try (OutputStream out = ex.getResponseBody()) {
        if (!head) out.write(body);
      }
    }

    static String typeOf(String path) {
      if (path.endsWith(".html")) return "text/html; charset=utf-8";
      if (path.endsWith(".htm")) return "text/html";
      if (path.endsWith(".js")) return "application/javascript; charset=utf-8";
      if (path.endsWith(".json")) return "application/json";
      if (path.endsWith(".txt")) return "text/plain; charset=utf-8";
      if (path.endsWith(".m3u8")) return "application/vnd.apple.mpegurl";
      if (path.endsWith(".apk")) return "application/vnd.android.package-archive";
      return "application/octet-stream";
    }
  }

  static final class Https implements URLStreamHandlerFactory {
    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
      return protocol.equals("https") ? new ToLoopback() : null;
    }
  }

  static final class ToLoopback extends URLStreamHandler {
    @Override
    protected URLConnection openConnection(URL url) throws IOException {
      return new URL("http", "127.0.0.1", server.getAddress().getPort(), "/" + url.getHost() + url.getFile()).openConnection();
    }
  }
}
