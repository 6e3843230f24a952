package oracle.lbs.mapcache.cache;

import oracle.lbs.mapcache.config.CacheInstanceConfig;

/**
 * The status of a tile layer, as the status request reports it.
 */
public class CacheStatus
{
  private final CacheInstanceConfig config;
  private final boolean valid, hasExternalAdapter, isOnLine;
  private final long maxCacheSize;

  /**
   * @param valid whether the layer was loaded
   * @param hasExternalAdapter whether an adapter fetches its tiles
   * @param isOnLine whether it fetches tiles it does not have
   * @param maxCacheSize its maximum tile cache size in bytes, 0 for no limit
   * @param reserved not reported
   */
  public CacheStatus(CacheInstanceConfig config, boolean valid, boolean hasExternalAdapter,
      boolean isOnLine, long maxCacheSize, long reserved)
  {
    this.config = config;
    this.valid = valid;
    this.hasExternalAdapter = hasExternalAdapter;
    this.isOnLine = isOnLine;
    this.maxCacheSize = maxCacheSize;
  }

  public String toXMLString()
  {
    return "<map_tile_layer name=\"" + config.mapSourceName + "\" data_source=\""
        + config.dataSource + "\" valid=\"" + valid + "\" internal=\"" + config.isInternal
        + "\" external_adapter=\"" + hasExternalAdapter + "\" online=\"" + isOnLine
        + "\" storage=\"" + (config.storeTilesInDB() ? "database" : "file")
        + "\" max_cache_size=\"" + maxCacheSize + "\"/>";
  }
}
