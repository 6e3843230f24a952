/*
 * Stand-in for the renderer's data source manager: the data sources of the host configuration
 * (looked up by name, case-insensitively) and one SRS cache and one style cache per data source.
 */
package oracle.sdovis.ds;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.lbs.util.ServerInitListener;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;

public class DSManager
{
  /** A data source made from a configuration entry. */
  private static final class Entry
  {
    final MapperConfig.DataSource config;
    final DBDataSource dataSource;

    Entry(MapperConfig.DataSource config, DBDataSource dataSource)
    {
      this.config = config;
      this.dataSource = dataSource;
    }
  }

  private static final Map<String, Entry> DATA_SOURCES = new ConcurrentHashMap<>();
  private static final Map<String, SRSCache> SRS_CACHES = new ConcurrentHashMap<>();
  private static final Map<String, StyleCache> STYLE_CACHES = new ConcurrentHashMap<>();

  /**
   * The data source of that name, or null when the host configuration has none.
   */
  public static AbstractDBDataSource get(String name)
  {
    if (name == null)
      return null;
    MapperConfig.DataSource config = RealWorker.getConfig().getDataSource(name);
    if (config == null)
      return null;
    String key = name.toUpperCase(Locale.ROOT);
    Entry entry = DATA_SOURCES.compute(key,
        (k, old) -> old != null && old.config == config ? old : new Entry(config, create(config)));
    return entry.dataSource;
  }

  /**
   * The SRS cache of that data source, or null when there is no such data source.
   */
  public static SRSCache getSRSCache(String name)
  {
    if (get(name) == null)
      return null;
    return SRS_CACHES.computeIfAbsent(name.toUpperCase(Locale.ROOT), k -> new SRSCache());
  }

  /**
   * The style cache of that data source (its USER_SDO_STYLES), or null when there is no such data
   * source.
   */
  public static StyleCache getStyleCache(String name)
  {
    if (get(name) == null)
      return null;
    return STYLE_CACHES.computeIfAbsent(name.toUpperCase(Locale.ROOT), k -> new StyleCache(name));
  }

  private static DBDataSource create(MapperConfig.DataSource config)
  {
    String script = null;
    if (config.script != null && !config.script.trim().isEmpty())
    {
      File file = new File(config.script.trim());
      if (!file.isAbsolute() && ServerInitListener.getConfigHomeFolder() != null)
        file = new File(ServerInitListener.getConfigHomeFolder(), config.script.trim());
      script = file.getAbsolutePath();
    }
    return new DBDataSource(config.name, config.url, config.user, config.password, script);
  }
}
