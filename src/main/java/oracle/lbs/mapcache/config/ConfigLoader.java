package oracle.lbs.mapcache.config;

import java.io.File;
import java.io.StringReader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.oms;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;

/**
 * Loads the tile layer definitions of the tile server: the master configuration file, the
 * configuration file of each external layer's adapter folder, and the layers that each data
 * source keeps in its user_sdo_cached_maps table.
 */
public class ConfigLoader
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);

  /** Folder of the adapter folders, one per external layer; ends with a separator. */
  public static String adapterRoot = null;

  /**
   * Loads every layer definition into CacheServerConfig.
   *
   * @param docRoot the web application root, ending with a separator
   */
  public static void loadConfigs(String docRoot) throws OMSException
  {
    String serverRoot = docRoot + "WEB-INF" + File.separator + "tileserver" + File.separator;
    adapterRoot = serverRoot + "adapters" + File.separator;
    CacheServerConfig.loadConfig(serverRoot);

    File[] adapterDirs = new File(adapterRoot).listFiles(File::isDirectory);
    if (adapterDirs != null)
    {
      Arrays.sort(adapterDirs);
      for (File dir : adapterDirs)
        CacheServerConfig.loadConfig(dir.getPath() + File.separator);
    }

    String[] dataSources = oms.server.listDataSourceNames();
    for (int i = 0; dataSources != null && i < dataSources.length; i++)
      CacheServerConfig.addCacheInstanceConfigs(loadDBConfigs(dataSources[i]));
  }

  /**
   * The layers stored in a data source's user_sdo_cached_maps table. A data source that cannot
   * be read gives none.
   */
  static ArrayList loadDBConfigs(String dataSource)
  {
    ArrayList configs = new ArrayList();
    Connection conn = null;
    try
    {
      conn = DSUtil.getDBConnection(dataSource, null);
      Statement stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery("select name, tiles_table, is_online, is_internal, "
          + "definition, base_map, map_adapter from user_sdo_cached_maps");
      while (rs.next())
      {
        String name = rs.getString(1);
        Clob definition = rs.getClob(5);
        XMLDocument doc = null;
        try
        {
          DOMParser parser = new DOMParser();
          parser.setPreserveWhitespace(false);
          parser.parse(new StringReader(readStringFromCLOB(definition)));
          doc = parser.getDocument();
        }
        catch (Exception e)
        {
          log.log(Level.WARNING, "Invalid map tile layer definition. (" + dataSource + "."
              + name + ")", e);
          continue;
        }
        CacheInstanceConfig config = CacheServerConfig.loadDBConfig(doc, dataSource, name,
            "YES".equalsIgnoreCase(rs.getString(3)), rs.getString(2), rs.getBlob(7),
            "YES".equalsIgnoreCase(rs.getString(4)), rs.getString(6));
        if (config != null)
          configs.add(config);
      }
      rs.close();
      stmt.close();
    }
    catch (SQLException e)
    {
      log.log(Level.WARNING, "Cannot load map tile layers of data source " + dataSource, e);
    }
    finally
    {
      try
      {
        if (conn != null)
          conn.close();
      }
      catch (SQLException e)
      {
      }
    }
    return configs;
  }

  public static String readStringFromCLOB(Clob clob) throws SQLException
  {
    return clob == null ? null : clob.getSubString(1, (int) clob.length());
  }
}
