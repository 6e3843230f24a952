package oracle.lbs.mapcache;

import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import oracle.lbs.foi.foiUtil;
import oracle.lbs.mapcache.util.Util;
import oracle.lbs.mapcommon.MapRequest;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.lbs.mapserver.core.XMLHelper4Mapper;
import oracle.spatial.geometry.JGeometry;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

/**
 * A request to the map tile server, read from the HTTP parameters. The parameter request names
 * the operation; its index in REQUEST_NAMES is the request type.
 */
public class MapCacheRequest
{
  /** Request names by request type; null where a type has no name. */
  static final List<String> REQUEST_NAMES = Arrays.asList("getmap", "gettile", "prefetchtiles",
      "refreshtiles", "cleartiles", null, "restart", "createlayer", "redefinelayer",
      "removelayer", "status", "taskstatus", "clientconfig", "tileurl", "offline", "online",
      "transform", null, "removetask", "resumetask", "stoptask", "restarttask", "taskestimates",
      "messages", "registertheme");

  /** Client configuration formats: JSON, XML, JavaScript statements. */
  static final List<String> CLIENT_CONFIG_FORMATS = Arrays.asList("json", "xml", "js");

  public int requestType;
  public HttpServletRequest httpRequest;
  /** The URL of the tile server (MCSServlet), also for a request to the admin servlet. */
  public String requestURL;
  public String dataSource;
  public String mapSourceName;
  /** The layers of a client configuration request, a comma separated list of [DS.]NAME. */
  public String mapSourceList;
  public int clientConfigFormat = 0;
  /** Image format code; -1 means the tile layer's own format. */
  public int imageFormat = -1;
  /** Hours a client may keep an image; the tile layer sets it. */
  public double httpHeaderExpires = -1;
  public int zoomLevel = -1;
  public long meshX = -1, meshY = -1;
  /** A point of the tile asked for, when no mesh position is given. */
  public double x = Double.NaN, y = Double.NaN;
  public Rectangle2D bbox;
  public int width, height;
  public Locale locale;
  public JGeometry geometry;
  public int dstSrid = -1;
  /** 1 for JSON geometries, 0 for the text form. */
  public int geometryFormat = 0;
  public long adminRequestId = -1;
  public MapRequest mapRequest;
  public String tilesTable;
  /** The zoom levels of a tile admin task. */
  public int[] zoomLevels;
  public String description;
  /** The XML definition (a map_tile_layer element) of a tile layer to create or redefine. */
  public String layerDefinition;

  public MapCacheRequest(HttpServletRequest request) throws OMSException
  {
    httpRequest = request;
    String url = request.getRequestURL().toString();
    requestURL = url.substring(0, url.indexOf(request.getRequestURI())) + request.getContextPath()
        + request.getServletContext().getServletRegistration("MCSServlet").getMappings()
            .iterator().next().replace("/*", "");
    String name = getString(request.getParameter("request")).toLowerCase();
    requestType = name.length() == 0 ? -1 : REQUEST_NAMES.indexOf(name);
    if (requestType < 0)
      throw new OMSException("Unknown request: " + name);

    String layer = getString(request.getParameter("mapcache"));
    mapSourceList = layer;
    dataSource = getString(request.getParameter("datasource"));
    if (layer.length() > 0 && layer.indexOf(',') < 0)
    {
      mapSourceName = getNameFromMapSourceName(layer).toUpperCase();
      if (getDSFromMapSourceName(layer) != null)
        dataSource = getDSFromMapSourceName(layer);
    }
    if (dataSource.length() == 0)
      dataSource = RealWorker.getConfig().getDefaultDataSource().name;
    dataSource = dataSource.toUpperCase();

    String format = getString(request.getParameter("format"));
    if (requestType == 12)
      clientConfigFormat = Math.max(0, CLIENT_CONFIG_FORMATS.indexOf(format.toLowerCase()));
    else if (format.length() > 0)
      imageFormat = Util.getImageFormat(format);

    zoomLevel = (int) getNumber(request, "zoomlevel", -1);
    meshX = (long) getNumber(request, "mx", -1);
    meshY = (long) getNumber(request, "my", -1);
    x = getNumber(request, "x", Double.NaN);
    y = getNumber(request, "y", Double.NaN);
    width = (int) getNumber(request, "width", 0);
    height = (int) getNumber(request, "height", 0);
    dstSrid = (int) getNumber(request, "dstsrid", -1);
    adminRequestId = (long) getNumber(request, "request_id", -1);
    String box = getString(request.getParameter("bbox"));
    if (box.length() > 0)
    {
      String[] v = box.split(":");
      double[] c = new double[4];
      try
      {
        for (int i = 0; i < 4; i++)
          c[i] = Double.parseDouble(v[i]);
      }
      catch (RuntimeException e)
      {
        throw new OMSException("Invalid bbox (minx:miny:maxx:maxy): " + box);
      }
      if (c[0] >= c[2] || c[1] >= c[3])
        throw new OMSException("Invalid bbox (minx:miny:maxx:maxy): " + box);
      bbox = new Rectangle2D.Double(c[0], c[1], c[2] - c[0], c[3] - c[1]);
    }

    String lang = getString(request.getParameter("lang"));
    locale = lang.length() > 0 ? Locale.forLanguageTag(lang.replace('_', '-'))
        : request.getLocale();
    String geom = getString(request.getParameter("geometry"));
    if (geom.length() > 0)
      geometry = foiUtil.stringToGeometry(geom);
    geometryFormat = "json".equalsIgnoreCase(getString(request.getParameter("geomformat"))) ? 1 : 0;

    String mapRequestXML = getString(request.getParameter("map_request"));
    if (mapRequestXML.length() > 0)
    {
      try
      {
        DOMParser parser = new DOMParser();
        parser.parse(new StringReader(mapRequestXML));
        mapRequest = XMLHelper4Mapper.convert(
            (XMLElement) parser.getDocument().getDocumentElement(), null);
      }
      catch (OMSException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new OMSException("Invalid map request: " + e.getMessage(), e);
      }
    }
    String levels = getString(request.getParameter("zoomlevels"));
    if (levels.length() > 0)
    {
      String[] v = levels.split(",");
      zoomLevels = new int[v.length];
      for (int i = 0; i < v.length; i++)
      {
        try
        {
          zoomLevels[i] = Integer.parseInt(v[i].trim());
        }
        catch (NumberFormatException e)
        {
          throw new OMSException("Invalid zoomlevels: " + levels);
        }
      }
    }
    description = request.getParameter("description");
    layerDefinition = getString(request.getParameter("definition"));
    String table = getString(request.getParameter("tiles_table"));
    tilesTable = table.length() > 0 ? table.toUpperCase() : null;
  }

  private static double getNumber(HttpServletRequest request, String name, double defaultValue)
    throws OMSException
  {
    String value = getString(request.getParameter(name));
    try
    {
      return value.length() == 0 ? defaultValue : Double.parseDouble(value);
    }
    catch (NumberFormatException e)
    {
      throw new OMSException("Invalid " + name + ": " + value);
    }
  }

  /** The trimmed value, "" for null. */
  public static String getString(String value)
  {
    return value == null ? "" : value.trim();
  }

  /** The layer name of "DS.NAME" or "NAME". */
  public static String getNameFromMapSourceName(String name)
  {
    return name == null ? null : name.substring(name.lastIndexOf('.') + 1);
  }

  /** The data source of "DS.NAME", null for a bare name. */
  public static String getDSFromMapSourceName(String name)
  {
    return name == null || name.lastIndexOf('.') < 0 ? null
        : name.substring(0, name.lastIndexOf('.'));
  }

  public String toXMLString()
  {
    return "<map_cache_request request=\"" + REQUEST_NAMES.get(requestType)
        + "\" data_source=\"" + dataSource + "\" map_cache=\"" + getString(mapSourceList)
        + "\" zoom_level=\"" + zoomLevel + "\" mx=\"" + meshX + "\" my=\"" + meshY + "\"/>";
  }
}
