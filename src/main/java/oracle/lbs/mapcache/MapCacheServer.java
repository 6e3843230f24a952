package oracle.lbs.mapcache;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import oracle.lbs.mapcache.admin.TileAdminTaskManager;
import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapcache.cache.Tile;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapcache.config.CacheServerConfig;
import oracle.lbs.mapcache.config.ConfigLoader;
import oracle.lbs.mapcache.config.ZoomLevelDefinition;
import oracle.lbs.mapcache.storage.DBTileStorage;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.mapviewer.share.util.LogFactory;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * The map tile server: the tile layers (one MapCache each) loaded from the tile server
 * configuration, and the requests that read them.
 */
public class MapCacheServer
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);

  private final String docRoot;
  private final CacheServerConfig serverConfig;
  private final Map<String, MapCache> caches = new LinkedHashMap<String, MapCache>();

  /**
   * Loads every tile layer of the server.
   *
   * @param webRootPath the web application root, ending with a separator
   */
  public MapCacheServer(String webRootPath) throws OMSException
  {
    docRoot = webRootPath;
    serverConfig = new CacheServerConfig(docRoot, null, null);
    TileAdminTaskManager.server = this;
    load();
  }

  private void load() throws OMSException
  {
    ConfigLoader.loadConfigs(docRoot);
    CacheInstanceConfig[] configs = serverConfig.getCacheConfigList();
    for (int i = 0; configs != null && i < configs.length; i++)
    {
      try
      {
        addCache(new MapCache(configs[i]));
      }
      catch (OMSException e)
      {
        log.log(Level.WARNING, "Cannot start tile layer " + configs[i].getFullName(), e);
      }
    }
  }

  private synchronized void addCache(MapCache cache)
  {
    caches.put(cache.config.getFullName().toUpperCase(), cache);
  }

  /**
   * The tile layer of that data source and name, null when there is none. A layer without a
   * data source (an external layer of a configuration file) is found by its name alone.
   */
  public synchronized MapCache getMapCacheByName(String dataSource, String name)
  {
    MapCache cache = caches.get((dataSource + "." + name).toUpperCase());
    return cache != null ? cache : caches.get(("null." + name).toUpperCase());
  }

  private MapCache getCache(String dataSource, String name) throws OMSException
  {
    MapCache cache = getMapCacheByName(dataSource, name);
    if (cache == null)
      throw new OMSException("Unknown map tile layer: " + dataSource + "." + name);
    return cache;
  }

  /**
   * The image of a tile (gettile) or of a map assembled from tiles (getmap), in the requested
   * format or else the layer's format.
   */
  public InputStream getMapImageStream(MapCacheRequest req) throws OMSException
  {
    MapCache cache = getCache(req.dataSource, req.mapSourceName);
    int layerFormat = cache.config.imageFormat;
    if (req.imageFormat < 0)
      req.imageFormat = layerFormat;
    req.httpHeaderExpires = cache.config.httpHeaderExpires;
    try
    {
      if (req.requestType == 1)
      {
        Tile tile = req.meshX >= 0 || Double.isNaN(req.x)
            ? cache.getTile(req.zoomLevel, req.meshX, req.meshY, req.httpRequest)
            : cache.getTile(req.zoomLevel, req.x, req.y, req.httpRequest);
        byte[] bytes = tile.getTileImageBytes();
        if (bytes == null)
          throw new OMSException("No image for the tile.");
        if (req.imageFormat != layerFormat)
          bytes = Tile.encode(ImageIO.read(new ByteArrayInputStream(bytes)), req.imageFormat, null);
        return new ByteArrayInputStream(bytes);
      }
      if (req.bbox == null)
        throw new OMSException(MSBundle.getMsg("MAPVIEWER-06005"));
      Image map = req.zoomLevel >= 0 ? cache.getMap(req.zoomLevel, req.bbox, req.imageFormat)
          : cache.getMap(req.bbox, req.width, req.height, false, req.imageFormat,
              new Properties(), "unbiased");
      if (map == null)
        throw new OMSException("No zoom level of the tile layer fits the map.");
      return new ByteArrayInputStream(Tile.encode((BufferedImage) map, req.imageFormat, null));
    }
    catch (IOException e)
    {
      throw new OMSException("Cannot encode the image: " + e.getMessage(), e);
    }
  }

  /**
   * The status of every tile layer, as XML.
   */
  public String getStatus()
  {
    StringBuffer sb = new StringBuffer("<map_tile_server_status>\n");
    for (MapCache cache : allCaches())
      sb.append(cache.getStatus().toXMLString()).append('\n');
    return sb.append("</map_tile_server_status>").toString();
  }

  private synchronized List<MapCache> allCaches()
  {
    return new ArrayList<MapCache>(caches.values());
  }

  /**
   * The client configuration of the listed tile layers (all when the list is empty): JSON
   * (format 0), XML (1) or JavaScript statements (2), with the URL of the tile server.
   */
  public String getClientConfig(String mapSourceList, int format, String requestURL)
    throws OMSException
  {
    List<MapCache> list = new ArrayList<MapCache>();
    if (MapCacheRequest.getString(mapSourceList).length() == 0)
      list = allCaches();
    else
    {
      for (String name : mapSourceList.split(","))
      {
        String ds = MapCacheRequest.getDSFromMapSourceName(name.trim());
        list.add(getCache(ds == null ? RealWorker.getConfig().getDefaultDataSource().name : ds,
            MapCacheRequest.getNameFromMapSourceName(name.trim())));
      }
    }
    StringBuffer sb = new StringBuffer();
    if (format == 1)
      sb.append("<map_tile_layers tile_server_url=\"" + requestURL + "\">\n");
    else if (format == 2)
      sb.append("mapTileServerURL=\"" + requestURL + "\";\n");
    else
      sb.append("{\"tileServerURL\":\"" + requestURL + "\",\"mapTileLayers\":[");
    for (int i = 0; i < list.size(); i++)
    {
      CacheInstanceConfig config = list.get(i).config;
      if (format == 1)
        sb.append(config.toXMLClientConfig());
      else if (format == 2)
        sb.append("mapTileLayers[\"" + config.getFullName() + "\"]="
            + config.toJSONClientConfig() + ";\n");
      else
        sb.append(i > 0 ? "," : "").append(config.toJSONClientConfig());
    }
    return sb.append(format == 1 ? "</map_tile_layers>" : format == 2 ? "" : "]}").toString();
  }

  /**
   * The URL of a tile: under the layer's base_url when the layer gives one, else a gettile
   * request to this server.
   */
  public String getTileURL(MapCacheRequest req) throws OMSException
  {
    MapCache cache = getCache(req.dataSource, req.mapSourceName);
    Tile tile = req.meshX >= 0 || Double.isNaN(req.x)
        ? new Tile(cache, req.meshX, req.meshY, req.zoomLevel)
        : new Tile(cache, req.x, req.y, req.zoomLevel);
    CacheInstanceConfig config = cache.config;
    if (config.baseURL != null)
      return config.baseURL + (config.baseURL.endsWith("/") ? "" : "/") + tile.getZoomLevel() + "/"
          + tile.getMeshCode().getMeshCodeString().replace(File.separatorChar, '/') + "."
          + Tile.getFileExtension(config.imageFormat);
    return req.requestURL + "?request=gettile&format=" + config.getImageFormatString()
        + "&zoomlevel=" + tile.getZoomLevel() + "&mapcache=" + config.getFullName()
        + "&mx=" + tile.getTileX() + "&my=" + tile.getTileY();
  }

  /**
   * Registers a tile layer of the map request's themes, on the coordinate system and zoom levels
   * of the tile layer the request names, and answers its name DS.NAME. The same map request on
   * the same layer gives the same tile layer.
   */
  public synchronized String registerThemeTileCache(MapCacheRequest req) throws OMSException
  {
    MapCache base = getCache(req.dataSource, req.mapSourceName);
    if (req.mapRequest == null)
      throw new OMSException("The request has no map_request.");
    String dataSource = req.mapRequest.getMapDataSource().toUpperCase();
    String key = base.config.getFullName() + "|" + MapCacheRequest.getString(req.tilesTable) + "|"
        + req.mapRequest.toXMLString();
    String name = "THEME_" + Integer.toHexString(key.hashCode()).toUpperCase();
    if (getMapCacheByName(dataSource, name) != null)
      return dataSource + "." + name;
    if (req.tilesTable != null && !DBTileStorage.tilesTableExists(dataSource, req.tilesTable))
      throw new OMSException("No tiles table " + req.tilesTable + " in " + dataSource);
    ZoomLevelDefinition level0 = base.config.zoomLevels.getZoomLevel(0);
    CacheInstanceConfig config = new CacheInstanceConfig(req.mapRequest, null,
        base.config.coordinateSystem, base.config.zoomLevels.clone(), level0.tileImageWidth,
        level0.tileImageHeight, req.tilesTable);
    config.setDataSource(dataSource);
    config.setMapSourceName(name);
    config.setCacheRoot(CacheServerConfig.defaultCacheRoot + dataSource + "." + name
        + File.separator);
    MapCache cache = new MapCache(config);
    addCache(cache);
    ArrayList configs = new ArrayList();
    configs.add(config);
    CacheServerConfig.addCacheInstanceConfigs(configs);
    return dataSource + "." + name;
  }

  /**
   * Stops every tile layer and loads the layers again from where they are kept.
   */
  public synchronized void restart() throws OMSException
  {
    shutdown();
    caches.clear();
    CacheServerConfig.clear();
    load();
  }

  private static XMLDocument parseDefinition(MapCacheRequest req) throws OMSException
  {
    try
    {
      DOMParser parser = new DOMParser();
      parser.setPreserveWhitespace(false);
      parser.parse(new StringReader(req.layerDefinition));
      return parser.getDocument();
    }
    catch (Exception e)
    {
      throw new OMSException("Invalid map tile layer definition: " + e.getMessage(), e);
    }
  }

  /**
   * The configuration of a layer definition: kept in the data source, with its tiles in the
   * tiles table when one is given; without a data source kept in a file, with its own adapter
   * folder for an external layer's files.
   */
  private CacheInstanceConfig newConfig(XMLDocument doc, String dataSource, String tilesTable)
    throws OMSException
  {
    XMLElement elem = (XMLElement) doc.getDocumentElement();
    String name = MapCacheRequest.getString(elem.getAttribute("name"));
    if (dataSource != null && tilesTable != null)
      return new CacheInstanceConfig(docRoot, dataSource, name, true, tilesTable, null, true,
          null, doc, elem);
    return new CacheInstanceConfig(docRoot, dataSource != null ? null
        : ConfigLoader.adapterRoot + name.toUpperCase() + File.separator, doc, elem, dataSource);
  }

  /**
   * Creates the tile layer of the request's definition. It is kept in the user_sdo_cached_maps
   * table of the data source when the request names one (datasource; tiles_table for its
   * tiles), else in the master configuration file (internal map source) or its own adapter
   * folder (external map source).
   */
  public synchronized void createCacheInstance(MapCacheRequest req) throws OMSException
  {
    XMLDocument doc = parseDefinition(req);
    CacheInstanceConfig config = newConfig(doc, req.httpRequest.getParameter("datasource"),
        req.tilesTable);
    if (getMapCacheByName(config.dataSource, config.mapSourceName) != null)
      throw new OMSException("The same map tile layer name already exists. ("
          + config.getFullName() + ")");
    CacheServerConfig.addCacheInstanceConfig((XMLElement) doc.getDocumentElement(), config);
    addCache(new MapCache(config));
  }

  /**
   * Replaces the definition of the tile layer of the same name where that layer is kept; a layer
   * of a data source keeps its tiles table unless the request names another.
   */
  public synchronized void redefineCacheInstance(MapCacheRequest req) throws OMSException
  {
    XMLDocument doc = parseDefinition(req);
    XMLElement elem = (XMLElement) doc.getDocumentElement();
    MapCache old = getCache(req.dataSource, elem.getAttribute("name"));
    CacheInstanceConfig config = newConfig(doc,
        old.config.isDBConfig ? old.config.dataSource : null,
        req.tilesTable != null ? req.tilesTable : old.config.getTilesTable());
    CacheServerConfig.reDefineCacheInstanceConfig(elem, config);
    old.stopAllFetchers();
    caches.remove(old.config.getFullName().toUpperCase());
    addCache(new MapCache(config));
  }

  /**
   * Removes a tile layer from where it is kept; its tiles stay.
   */
  public synchronized void removeCacheInstance(MapCacheRequest req) throws OMSException
  {
    MapCache cache = getCache(req.dataSource, req.mapSourceName);
    CacheServerConfig.removeCacheInstanceConfig(cache.config.dataSource,
        cache.config.mapSourceName);
    cache.stopAllFetchers();
    caches.remove(cache.config.getFullName().toUpperCase());
  }

  /**
   * Takes a tile layer offline: it serves only tiles it has.
   */
  public void takeCacheOffline(String dataSource, String name) throws OMSException
  {
    MapCache cache = getCache(dataSource, name);
    cache.takeOffline();
    if (!cache.config.isDBConfig)
      CacheServerConfig.saveOnLineStatus(cache.config);
  }

  public void bringCacheOnline(String dataSource, String name) throws OMSException
  {
    MapCache cache = getCache(dataSource, name);
    cache.bringOnline();
    if (!cache.config.isDBConfig)
      CacheServerConfig.saveOnLineStatus(cache.config);
  }

  /**
   * Stops the fetchers of every tile layer.
   */
  public void shutdown()
  {
    for (MapCache cache : allCaches())
      cache.stopAllFetchers();
  }
}
