/*
 * Stand-in for the renderer's connection utility: hands out a new connection per call to the
 * database of a data source -- an H2 database in Oracle mode behind the OracleConnectionProxy
 * layer. On first use in this JVM the database gets the spatial types and functions, the system
 * tables (system.sql) and, when it has no base map yet, the data source's example-data script.
 */
package oracle.sdovis.ds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

import oracle.lbs.mapserver.core.RealWorker;
import oracle.mapviewer.share.util.LogFactory;

public class DSUtil
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPVIEWER);

  private static final String SYSTEM_SCRIPT = "system.sql";

  /** JDBC URLs of the databases made ready in this JVM. */
  private static final Set<String> READY = new HashSet<>();

  /**
   * A new connection to the database of the named data source (name matched case-insensitively;
   * null for the default data source).
   *
   * @throws SQLException for an unknown data source or when the database cannot be opened
   */
  public static Connection getDBConnection(String dataSource, Object unused) throws SQLException
  {
    if (dataSource == null)
      dataSource = RealWorker.getConfig().getDefaultDataSource().name;
    AbstractDBDataSource ds = DSManager.get(dataSource);
    if (ds == null)
      throw new SQLException("Unknown data source: " + dataSource);
    if (ds.getUrl() == null || ds.getUrl().trim().isEmpty())
      throw new SQLException("No JDBC URL for data source " + dataSource);
    String url = effectiveUrl(ds.getUrl().trim());
    prepare(ds, url);
    return OracleConnectionProxy.wrap(connect(ds, url));
  }

  /**
   * Closes a connection from getDBConnection; errors are ignored.
   */
  public static void closeDBConnection(Connection c, String ds)
  {
    if (c == null)
      return;
    try
    {
      c.close();
    }
    catch (Exception e)
    {
      // ignored
    }
  }

  /** The URL in Oracle mode, the database kept open while the JVM runs. */
  private static String effectiveUrl(String url)
  {
    String upper = url.toUpperCase(Locale.ROOT);
    if (!upper.contains(";MODE="))
      url += ";MODE=Oracle";
    if (!upper.contains(";DB_CLOSE_DELAY="))
      url += ";DB_CLOSE_DELAY=-1";
    return url;
  }

  private static Connection connect(AbstractDBDataSource ds, String url) throws SQLException
  {
    Properties props = new Properties();
    if (ds.getUser() != null)
      props.setProperty("user", ds.getUser());
    if (ds.getPassword() != null)
      props.setProperty("password", ds.getPassword());
    Connection c = org.h2.Driver.load().connect(url, props);
    if (c == null)
      throw new SQLException("Not a URL of the database stand-in: " + ds.getUrl());
    return c;
  }

  private static void prepare(AbstractDBDataSource ds, String url) throws SQLException
  {
    synchronized (READY)
    {
      if (READY.contains(url))
        return;
      try (Connection c = connect(ds, url))
      {
        c.setAutoCommit(true);
        SpatialFunctions.register(c);
        try (InputStream in = DSUtil.class.getResourceAsStream(SYSTEM_SCRIPT))
        {
          if (in == null)
            throw new SQLException("Missing resource " + SYSTEM_SCRIPT);
          runScript(c, new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        String script = ds instanceof DBDataSource ? ((DBDataSource) ds).getScript() : null;
        if (script != null && isEmpty(c))
        {
          log.info("Loading example data of data source " + ds.getName() + " from " + script);
          try (Reader r = Files.newBufferedReader(Paths.get(script), StandardCharsets.UTF_8))
          {
            runScript(c, r);
          }
        }
      }
      catch (IOException e)
      {
        throw new SQLException("Cannot read a script of data source " + ds.getName(), e);
      }
      READY.add(url);
    }
  }

  /** Whether the database has no base map yet. */
  private static boolean isEmpty(Connection c) throws SQLException
  {
    try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("select count(*) from USER_SDO_MAPS"))
    {
      return rs.next() && rs.getLong(1) == 0;
    }
  }

  /**
   * Runs a script whose statements end with ";" at the end of a line; lines starting with "--"
   * are comments.
   */
  private static void runScript(Connection c, Reader reader) throws IOException, SQLException
  {
    BufferedReader in = new BufferedReader(reader);
    StringBuilder sql = new StringBuilder();
    try (Statement st = c.createStatement())
    {
      for (String line = in.readLine(); line != null; line = in.readLine())
      {
        String trimmed = line.trim();
        if (trimmed.startsWith("--") || (trimmed.isEmpty() && sql.length() == 0))
          continue;
        if (trimmed.endsWith(";"))
        {
          sql.append(trimmed, 0, trimmed.length() - 1);
          execute(st, sql.toString());
          sql.setLength(0);
        }
        else
          sql.append(line).append('\n');
      }
      if (sql.toString().trim().length() > 0)
        execute(st, sql.toString());
    }
  }

  private static void execute(Statement st, String sql) throws SQLException
  {
    try
    {
      st.execute(sql);
    }
    catch (SQLException e)
    {
      throw new SQLException("Script statement failed: " + sql.trim() + ": " + e.getMessage(), e);
    }
  }
}
