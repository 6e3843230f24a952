/*
 * Stand-in for the host map server's configuration: read from the plain properties file
 * WEB-INF/conf/host.properties of the web application.
 */
package oracle.lbs.mapserver.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class MapperConfig
{
  public static final String FILE_NAME = "host.properties";

  /**
   * A data source of the host configuration.
   */
  public static class DataSource
  {
    public String name;
  }

  private final DataSource defaultDataSource = new DataSource();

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
  }

  public DataSource getDefaultDataSource()
  {
    return defaultDataSource;
  }
}
