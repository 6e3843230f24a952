/*
 * Starts the web application once per JVM and sends HTTP GET requests to it. base() copies the
 * webapp to a temporary directory and rewrites its remote tile layer config. It also appends two
 * data sources to host.properties, starts Jetty and caches the URL. get() calls base() first, so a
 * test can call get() with no setup of its own. A shutdown hook stops the server and deletes the
 * copy.
 */
package oracle.lbs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the real web application (a copy of src/main/webapp with its web.xml, the built classes)
 * in an in-process Jetty on a free loopback port, once for all tests. Tile layers of the copy
 * that read tiles from this server on port 8080 are pointed at that port.
 */
public class WebApp
{
  /**
   * The started context; null until base() has run.
   */
  public static WebAppContext context;
  /**
   * The temporary copy of the web application; tests read files from it, such as the theme id
   * prefix.
   */
  public static Path root;
  /**
   * Cached URL; once set, base() returns it without starting anything.
   */
  private static String base;

  /** A reply: status, content type and body. */
  public static class Reply
  {
    public int status;
    public String contentType;
    public byte[] body;

    public String text()
    {
      return new String(body, StandardCharsets.UTF_8);
    }
  }

  /**
   * Synchronized so that concurrent first callers start a single server; later calls only return
   * the cached URL.
   */
  public static synchronized String base() throws Exception
  {
    if (base != null)
      return base;
    root = Files.createTempDirectory("webapp");
    Path src = Paths.get("src/main/webapp");
    try (Stream<Path> files = Files.walk(src))
    {
      // Files.walk lists a directory before its contents, so each directory exists before the
      // files copied into it.
      for (Path p : (Iterable<Path>) files::iterator)
        Files.copy(p, root.resolve(src.relativize(p).toString()),
                   java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    int port;
    // Port 0 lets the system pick a free port; the probe socket is closed again so Jetty can bind
    // that port.
    try (ServerSocket free = new ServerSocket(0))
    {
      port = free.getLocalPort();
    }
    Path tileConfig = root.resolve("WEB-INF/tileserver/adapters/DEMO_REMOTE/mapCacheServerConfig.xml");
    Files.write(tileConfig, new String(Files.readAllBytes(tileConfig), StandardCharsets.UTF_8)
        .replace("http://localhost:8080/", "http://127.0.0.1:" + port + "/")
        .getBytes(StandardCharsets.UTF_8));
    // JDBC themes are allowed on demo, and not on a second, empty data source
    Files.write(root.resolve("WEB-INF/conf/host.properties"), ("jdbc_theme_datasources=demo\n"
        + "datasources=demo,plain\ndatasource.plain.url=jdbc:h2:file:{root}WEB-INF/db/plain;"
        + "MODE=Oracle\ndatasource.plain.user=plain\ndatasource.plain.password=plain\n")
        .getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
    Server server = new Server(new InetSocketAddress("127.0.0.1", port));
    context = new WebAppContext(root.toString(), "/");
    // Classes from the test classpath are loaded ahead of the webapp's own, so the built classes
    // are the ones used.
    context.setParentLoaderPriority(true);
    // A webapp that fails to start makes server.start() throw instead of leaving a server that
    // answers with errors.
    context.setThrowUnavailableOnStartupException(true);
    server.setHandler(context);
    server.start();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try
      {
        server.stop();
        try (Stream<Path> files = Files.walk(root))
        {
          // Reverse order puts each child path before its parent, so every directory is already
          // empty when it is deleted.
          files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
      }
      catch (Exception ignored)
      {
      }
    }));
    // The port is read back from the started connector rather than reused from the probe.
    base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    return base;
  }

  public static Reply get(String pathAndQuery, String... headers) throws Exception
  {
    HttpURLConnection c = (HttpURLConnection) new URL(base() + pathAndQuery).openConnection();
    // Headers come as name, value pairs; an odd trailing name is ignored.
    for (int i = 0; i + 1 < headers.length; i += 2)
      c.setRequestProperty(headers[i], headers[i + 1]);
    Reply r = new Reply();
    r.status = c.getResponseCode();
    r.contentType = c.getContentType();
    // Statuses of 400 and above carry their body on the error stream; getErrorStream may return
    // null, which gives an empty body.
    try (InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream())
    {
      r.body = in == null ? new byte[0] : readAll(in);
    }
    return r;
  }

  private static byte[] readAll(InputStream in) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }
}
