package oracle.lbs.mapcache.config;

import java.util.HashMap;
import java.util.Map;

import oracle.lbs.mapserver.core.OMSException;

/**
 * Built-in tile layers that clients use without naming a data source: the tile layers of the
 * public web map services (names starting with GOOGLE, BING, YAHOO or NOKIA), whose tiles the
 * client fetches itself on the common spherical mercator grid (SRID 3857, 256 x 256 pixel
 * tiles, each zoom level halving the tile size of the one before).
 */
public class PredefinedCacheConfigList
{
  private static final String[] BUILTIN_TYPES = { "google", "bing", "yahoo", "nokia" };

  /** Half the circumference of the earth on the spherical mercator grid, in metres. */
  private static final double HALF_WORLD = 20037508.342789244;

  private static final int LEVELS = 20;

  private static final Map<String, CacheInstanceConfig> configs =
    new HashMap<String, CacheInstanceConfig>();

  /**
   * The built-in layer of that name, or null when the name is not one.
   */
  public static synchronized CacheInstanceConfig getCacheConfig(String name)
  {
    if (name == null)
      return null;
    String key = name.trim().toUpperCase();
    for (String type : BUILTIN_TYPES)
    {
      if (!key.toLowerCase().startsWith(type))
        continue;
      if (!configs.containsKey(key))
      {
        try
        {
          configs.put(key, new CacheInstanceConfig("<map_tile_layer name=\"" + key + "\">"
              + "<external_map_source builtin_tile_layer=\"" + type + "\"/>"
              + "<coordinate_system srid=\"3857\" minX=\"" + -HALF_WORLD + "\" minY=\""
              + -HALF_WORLD + "\" maxX=\"" + HALF_WORLD + "\" maxY=\"" + HALF_WORLD + "\"/>"
              + "<tile_image width=\"256\" height=\"256\"/>"
              + "<zoom_levels levels=\"" + LEVELS + "\" max_tile_width=\"" + 2 * HALF_WORLD
              + "\" min_tile_width=\"" + 2 * HALF_WORLD / (1 << (LEVELS - 1)) + "\"/>"
              + "</map_tile_layer>"));
        }
        catch (OMSException e)
        {
          return null;
        }
      }
      return configs.get(key);
    }
    return null;
  }
}
