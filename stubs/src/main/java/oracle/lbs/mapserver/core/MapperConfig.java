/*
 * Stand-in for the host map server's configuration: read from the plain properties file
 * WEB-INF/conf/host.properties of the web application (default data source, data sources, where
 * feature images are saved and under which URL they are served, the data sources that allow
 * JDBC themes, whether tile server administration needs the map_admin role).
 */
package oracle.lbs.mapserver.core;

import oracle.sdovis.BaseMap;
import oracle.sdovis.ds.DSManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import oracle.lbs.util.ServerInitListener;

public class MapperConfig
{
  public static final String FILE_NAME = "host.properties";

  /**
   * A data source of the host configuration.
   */
  public static class DataSource
  {
    public String name;
    /** JDBC URL; "{root}" in the file is replaced by the private root folder. */
    public String url;
    public String user;
    public String password;
    /** Example-data SQL script, relative to the configuration folder; null for none. */
    public String script;
  }

  private final DataSource defaultDataSource = new DataSource();

  private final DataSource[] dataSources;

  MapperConfig(String file)
  {
    Properties props = new Properties();
    try (InputStream in = new FileInputStream(file))
    {
      props.load(in);
    }
    catch (IOException e)
    {
      throw new UncheckedIOException("Cannot read " + file, e);
    }
    defaultDataSource.name = props.getProperty("default_datasource", "").trim();
    multipleProcesses = "true".equalsIgnoreCase(props.getProperty("multiple_processes"));
    enforceSecurityRole = "true".equalsIgnoreCase(props.getProperty("enforce_security_role"));

    // datasources=a,b with datasource.<name>.url/user/password/script for each
    List<DataSource> list = new ArrayList<>();
    for (String name : props.getProperty("datasources", "").split(","))
    {
      name = name.trim();
      if (name.isEmpty())
        continue;
      DataSource ds = new DataSource();
      ds.name = name;
      ds.url = property(props, "datasource." + name + ".url");
      String root = ServerInitListener.getPrivateRootFolder();
      if (ds.url != null && root != null)
        ds.url = ds.url.replace("{root}", root);
      ds.user = property(props, "datasource." + name + ".user");
      ds.password = property(props, "datasource." + name + ".password");
      ds.script = property(props, "datasource." + name + ".script");
      list.add(ds);
    }
    dataSources = list.toArray(new DataSource[0]);

    // save_images_at: folder of the saved images (default: the web application's images/)
    String images = property(props, "save_images_at");
    if (images == null)
      images = ServerInitListener.getPrivateRootFolder() + "images" + File.separator;
    saveImagesAt = images.endsWith("/") || images.endsWith(File.separator) ? images
        : images + File.separator;
    imageBaseURL = property(props, "image_base_url");
    if (imageBaseURL != null && !imageBaseURL.endsWith("/"))
      imageBaseURL += "/";

    // jdbc_theme_datasources=a,b: the data sources whose JDBC themes may be queried
    for (String name : props.getProperty("jdbc_theme_datasources", "").split(","))
      if (!name.trim().isEmpty())
        jdbcThemeDataSources.add(name.trim().toUpperCase(Locale.ROOT));
  }

  /**
   * Folder (ending with a separator) the feature images are saved in, under foi/ and fig/: the
   * web application's images/ folder unless save_images_at names another.
   */
  public String saveImagesAt;

  /**
   * URL (ending with /) under which the saved images are served, from image_base_url; null
   * when they are served by this web application at images/.
   */
  public String imageBaseURL;

  private final List<String> jdbcThemeDataSources = new ArrayList<>();

  /** Whether JDBC themes may be queried on the data source (listed in jdbc_theme_datasources). */
  public boolean isJDBCThemeBasedFOIAllowed(String dataSource)
  {
    return dataSource != null
           && jdbcThemeDataSources.contains(dataSource.trim().toUpperCase(Locale.ROOT));
  }

  private static String property(Properties props, String key)
  {
    String value = props.getProperty(key);
    return value == null || value.trim().isEmpty() ? null : value.trim();
  }

  public DataSource[] getDataSources()
  {
    return dataSources.clone();
  }

  /**
   * The data source of that name (case-insensitive), or null.
   */
  public DataSource getDataSource(String name)
  {
    if (name == null)
      return null;
    for (DataSource ds : dataSources)
    {
      if (ds.name.equalsIgnoreCase(name.trim()))
        return ds;
    }
    return null;
  }

  /**
   * Whether the host runs several processes (read as multiple_processes, default false).
   */
  public boolean multipleProcesses;

  private boolean enforceSecurityRole;

  /**
   * Whether tile server administration requests need the map_admin role (read as
   * enforce_security_role, default false).
   */
  public static boolean getEnforceSecurityRoleFlag()
  {
    return RealWorker.getConfig().enforceSecurityRole;
  }

  /**
   * Connections are opened per request by DSUtil; there is no pool to set up.
   */
  public void getPool()
  {
  }

  /**
   * The themes of a base map of a data source.
   */
  public BaseMap.PredefinedThemeDesc[] getMapThemes(String baseMap, String dataSource)
    throws OMSException
  {
    try
    {
      BaseMap map = DSManager.get(dataSource).getBasemapCache().getOrLoadBasemap(baseMap);
      return map == null ? null : map.getThemes();
    }
    catch (Exception e)
    {
      throw new OMSException("Cannot read base map " + baseMap, e);
    }
  }

  public DataSource getDefaultDataSource()
  {
    return defaultDataSource;
  }
}
