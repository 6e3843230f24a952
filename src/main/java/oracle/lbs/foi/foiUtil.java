package oracle.lbs.foi;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;

import oracle.lbs.mapcommon.NsDpInfo;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.Quantizer;
import oracle.sdovis.util.XMLDOMParser;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.xml.parser.v2.DOMParser;

/**
 * Static helpers shared by the FOI server and the map tile server.
 */
public class foiUtil
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.FOI_SERVER);

  /** Image format code of an 8-bit (palette) PNG. */
  private static final int FORMAT_PNG8 = 26;

  /** Number of vertices of the polygon that stands for a circle. */
  private static final int CIRCLE_VERTICES = 36;

  /**
   * Names of temporary images: an optional highlight-style abbreviation ("S" + upper-case base
   * 36), an optional island process id with "_", then "fig_". Cached names start with "t" or "p"
   * instead, and numberToShortString never writes lower-case letters, so no abbreviation can
   * spell "fig".
   */
  private static final Pattern FIG_NAME = Pattern.compile("^(?:S[0-9A-Z]*)?(?:\\d+_)?fig_.*");

  /** Tells temporary image names of this run from those of an earlier one. */
  private static final String RUN_ID = toBase36(System.currentTimeMillis());

  private static final AtomicLong imageCounter = new AtomicLong();

  /** Element names of the inline XML themes, in the order of their kind codes below. */
  private static final String[] THEME_TAGS = {"jdbc_query", "wfs_query", "local_theme",
      "custom_geom_theme"};
  private static final int JDBC_THEME = 0;
  private static final int WFS_THEME = 1;
  private static final int LOCAL_THEME = 2;
  private static final int CUSTOM_GEOM_THEME = 3;

  private static final Pattern JSON_NUMBER =
      Pattern.compile("-?(?:0|[1-9]\\d*)(?:\\.\\d+)?(?:[eE][+-]?\\d+)?");

  /**
   * Wraps a text reply for a JavaScript client: with a callback id the reply becomes the call
   * <code>callbackId("text");</code> with the text escaped as a string literal; without one (null
   * or blank) the text is returned unchanged.
   */
  public static String getJSWrapper(String payload, String callbackId)
  {
    return getJSWrapper(payload, callbackId, true);
  }

  /**
   * As getJSWrapper(payload, callbackId), but leaves the payload as it is when encode is false,
   * for a payload that encodeStringAttribute has already escaped.
   */
  public static String getJSWrapper(String payload, String callbackId, boolean encode)
  {
    if (callbackId == null || callbackId.trim().length() == 0)
      return payload;
    return callbackId.trim() + "(\"" + (encode ? encodeStringAttribute(payload) : payload) + "\");";
  }

  /**
   * Escapes a value that is placed between double quotes in JSON or JavaScript.
   */
  public static String encodeStringAttribute(String s)
  {
    return escapeQuote(s, '"');
  }

  /**
   * Escapes backslashes, the given quote character and control characters, so that the text can
   * stand in a JavaScript string literal delimited by that quote. Null stays null.
   */
  public static String escapeQuote(String s, char quote)
  {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\' || c == quote)
        sb.append('\\').append(c);
      else if (c == '\n')
        sb.append("\\n");
      else if (c == '\r')
        sb.append("\\r");
      else if (c == '\t')
        sb.append("\\t");
      else if (c < 0x20)
        sb.append(String.format("\\u%04x", (int) c));
      else
        sb.append(c);
    }
    return sb.toString();
  }

  /**
   * The text form of a geometry, e.g.
   * SDO_GEOMETRY(2003,8307,NULL,SDO_ELEM_INFO_ARRAY(1,1003,1),SDO_ORDINATE_ARRAY(0,0,1,0,1,1,0,0)).
   */
  public static String geometryToString(JGeometry geometry)
  {
    return geometry == null ? null : geometry.toStringFull();
  }

  /**
   * The geometry of a text that geometryToString writes.
   */
  public static JGeometry stringToGeometry(String text) throws OMSException
  {
    try
    {
      return JGeometry.load(text.getBytes(StandardCharsets.UTF_8));
    }
    catch (Exception e)
    {
      throw new OMSException("Invalid geometry: " + text, e);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // JSON replies
  // ---------------------------------------------------------------------------------------------

  /**
   * The reply of a layer (getfoi) request: one object with the features under "foiarray" and the
   * values that hold for the whole layer:
   * <ul>
   * <li>"foiarray": the features, each as foiToJSON writes it (empty when the request was aborted
   * before anything was rendered, and then "aborted":true is added);</li>
   * <li>"attrnames": the attribute names (a JSON array), "labelstyle": the CSS of the labels,
   * both only when set;</li>
   * <li>"hilitestyle": the highlight style abbreviation that prefixes the highlight image file
   * names, when there is a highlight style;</li>
   * <li>"bbox": the query window [minx,miny,maxx,maxy] (re-centred for a bounding theme),
   * "featurembr": the extent of the features, "boundingthemembr" and "zoomlevel": what a bounding
   * theme chose, each only when known and finite;</li>
   * <li>"wholeimage", "clickable", "pointtheme": the decisions the server took.</li>
   * </ul>
   */
  public static String foiArrayToJSON(FOIData[] data, FoiRequest req)
  {
    StringBuilder sb = new StringBuilder(256 + (data == null ? 0 : data.length * 256));
    sb.append("{\"foiarray\":[");
    if (data != null)
    {
      boolean first = true;
      for (FOIData d : data)
      {
        if (d == null)
          continue;
        if (!first)
          sb.append(',');
        first = false;
        sb.append(foiToJSON(d));
      }
    }
    sb.append(']');
    if (data == null || (req != null && req.aborted))
      sb.append(",\"aborted\":true");
    FOIData first = data != null && data.length > 0 ? data[0] : null;
    if (first != null)
    {
      appendRaw(sb, "attrnames", first.getFoiAttrNames());
      appendString(sb, "labelstyle", first.getLabelStyle());
    }
    if (req != null)
    {
      appendString(sb, "hilitestyle", req.hiliteStyleAbrv);
      appendNumbers(sb, "bbox", req.bBox);
      appendNumbers(sb, "featurembr", req.featureMBR);
      appendNumbers(sb, "boundingthemembr", req.boundingThemeMBR);
      if (req.adjustedZoomLevel >= 0)
        sb.append(",\"zoomlevel\":").append(req.adjustedZoomLevel);
      sb.append(",\"wholeimage\":").append(req.renderWholeImage);
      sb.append(",\"clickable\":").append(req.clickable);
      sb.append(",\"pointtheme\":").append(req.isPointTheme);
    }
    sb.append('}');
    return sb.toString();
  }

  /**
   * One feature as a JSON object, or "null" when there is none. Keys: "id", "sid" (part of a
   * multi-geometry), "x", "y" (top-left of the image in data units), "gt" (geometry type), "name",
   * "url", "desc", "attrs" (attribute values), "ctx" (attribute contexts), "img" (image URL),
   * "map" (image-map coordinates), "op" (opacity 0-255), "w", "h" (image size), "rw", "rh" (size
   * of the feature's MBR in pixels), "hw", "hh" (highlight image size), "lo" (label offset
   * [dx,dy]), "nsdp" (data provider metadata), "geom" (geometry text), "bbox" (geometry MBR),
   * "off" (image offset). Values that are not set are left out.
   */
  public static String foiToJSON(FOIData data)
  {
    if (data == null)
      return "null";
    StringBuilder sb = new StringBuilder(256);
    sb.append("{\"id\":\"").append(encodeStringAttribute(nonNull(data.getFoiId()))).append('"');
    appendString(sb, "sid", data.getSubComponentId());
    appendRaw(sb, "x", data.getFoiX());
    appendRaw(sb, "y", data.getFoiY());
    sb.append(",\"gt\":").append(data.getFoiGtype());
    appendString(sb, "name", blankToNull(data.getFoiName()));
    appendString(sb, "url", blankToNull(data.getFoiURL()));
    appendString(sb, "desc", blankToNull(data.getFoiDesc()));
    appendRaw(sb, "attrs", data.getFoiAttrs());
    appendRaw(sb, "ctx", data.getFoiContexts());
    appendString(sb, "img", blankToNull(data.getImgUrl()));
    appendString(sb, "map", blankToNull(data.getFoiHtmlMap()));
    sb.append(",\"op\":").append(data.getFoiOpacity());
    sb.append(",\"w\":").append(data.getWidth());
    sb.append(",\"h\":").append(data.getHeight());
    sb.append(",\"rw\":").append(data.getRealWidth());
    sb.append(",\"rh\":").append(data.getRealHeight());
    if (data.getHiliteWidth() > 0 || data.getHiliteHeight() > 0)
    {
      sb.append(",\"hw\":").append(data.getHiliteWidth());
      sb.append(",\"hh\":").append(data.getHiliteHeight());
    }
    int[] lo = data.getLabelOffset();
    if (data.hasLabelPoint() && lo != null)
      sb.append(",\"lo\":[").append(lo[0]).append(',').append(lo[1]).append(']');
    appendString(sb, "nsdp", blankToNull(data.getNsdpMetadata()));
    appendString(sb, "geom", data.getGeometryString());
    appendNumbers(sb, "bbox", data.getGeomBBox());
    if (data.getImgOffset() != 0)
      sb.append(",\"off\":").append(data.getImgOffset());
    sb.append('}');
    return sb.toString();
  }

  /**
   * The attribute values as a JSON array: strings quoted, numbers as numbers; null when there are
   * no attributes.
   */
  public static String getJSONAttrString(Field[] attrs)
  {
    if (attrs == null || attrs.length == 0)
      return null;
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < attrs.length; i++)
    {
      if (i > 0)
        sb.append(',');
      Field f = attrs[i];
      String text = null;
      if (f != null)
        text = "string".equalsIgnoreCase(f.getShortJavaTypeName()) ? f.getString() : f.toString();
      if (text == null)
        sb.append("null");
      else if (!"string".equalsIgnoreCase(f.getShortJavaTypeName())
          && JSON_NUMBER.matcher(text.trim()).matches())
        sb.append(text.trim());
      else
        sb.append('"').append(encodeStringAttribute(text)).append('"');
    }
    return sb.append(']').toString();
  }

  /**
   * The attribute names (their display names) as a JSON array of strings; null when there are
   * no attributes.
   */
  public static String getJSONAttrNamesString(Field[] attrs)
  {
    return jsonStrings(attrs, Field::getDisplayName);
  }

  /**
   * The context of each attribute, as a JSON array of strings: the kind of its value (the field's
   * short Java type name, e.g. "string" or "double"), which tells the client how to show and
   * compare it; null when there are no attributes.
   */
  public static String getJSONAttrContextsString(Field[] attrs)
  {
    return jsonStrings(attrs, Field::getShortJavaTypeName);
  }

  /** A JSON array of one string of each attribute; null when there are no attributes. */
  private static String jsonStrings(Field[] attrs, java.util.function.Function<Field, String> text)
  {
    if (attrs == null || attrs.length == 0)
      return null;
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < attrs.length; i++)
    {
      if (i > 0)
        sb.append(',');
      String value = attrs[i] == null ? null : text.apply(attrs[i]);
      sb.append(value == null ? "null" : '"' + encodeStringAttribute(value) + '"');
    }
    return sb.append(']').toString();
  }

  private static void appendString(StringBuilder sb, String key, String value)
  {
    if (value != null)
      sb.append(",\"").append(key).append("\":\"").append(encodeStringAttribute(value)).append('"');
  }

  /** Appends a value that is already JSON (a number or a fragment), unless null or blank. */
  private static void appendRaw(StringBuilder sb, String key, String json)
  {
    if (json != null && json.trim().length() > 0)
      sb.append(",\"").append(key).append("\":").append(json);
  }

  /**
   * Appends an array of numbers, unless it is null or holds a value that is not finite (such as
   * the unbounded window of a request without bbox).
   */
  private static void appendNumbers(StringBuilder sb, String key, double[] values)
  {
    if (values == null)
      return;
    StringBuilder a = new StringBuilder();
    for (double value : values)
    {
      String v = formatNumber(value);
      if (v == null)
        return;
      a.append(a.length() == 0 ? "" : ",").append(v);
    }
    sb.append(",\"").append(key).append("\":[").append(a).append(']');
  }

  private static String nonNull(String s)
  {
    return s == null ? "" : s;
  }

  private static String blankToNull(String s)
  {
    return s == null || s.length() == 0 ? null : s;
  }

  /**
   * A number as plain locale-independent text with at most 9 decimals and no trailing zeros
   * (e.g. "0", "-71.5", "0.000001"); null for NaN and infinities, which JSON cannot carry.
   */
  public static String formatNumber(double v)
  {
    if (Double.isNaN(v) || Double.isInfinite(v))
      return null;
    BigDecimal d = BigDecimal.valueOf(v).setScale(9, RoundingMode.HALF_UP).stripTrailingZeros();
    if (d.signum() == 0)
      return "0";
    return d.toPlainString();
  }

  // ---------------------------------------------------------------------------------------------
  // Geometry math
  // ---------------------------------------------------------------------------------------------

  /**
   * The two-dimensional MBR {minX, minY, maxX, maxY} of a geometry (circles by centre and
   * radius); null for no geometry or one without coordinates.
   */
  public static double[] get2DMBR(JGeometry geometry)
  {
    if (geometry == null)
      return null;
    double[] mbr = geometry.getMBR();
    if (mbr == null || mbr.length < 4)
      return null;
    if (mbr.length == 4)
      return mbr;
    int dim = mbr.length / 2;
    return new double[] {mbr[0], mbr[1], mbr[dim], mbr[dim + 1]};
  }

  /**
   * Whether a feature MBR {minX, minY, maxX, maxY} interacts with a window, edges included, so
   * that points and horizontal or vertical lines (MBRs without width or height) on the window or
   * its edge count. The test is the same for every geometry type (gtype). A window given as x =
   * -infinity with width +infinity (whose max is NaN) is unbounded on that axis.
   */
  public static boolean anyInteract(Rectangle2D window, double[] mbr, int gtype)
  {
    if (window == null || mbr == null || mbr.length < 4)
      return false;
    double[] w = {window.getMinX(), window.getMinY(), upper(window.getMaxX(), window.getWidth()),
        upper(window.getMaxY(), window.getHeight())};
    return MBRsIntersect(w, mbr);
  }

  private static double upper(double max, double size)
  {
    return Double.isNaN(max) && size == Double.POSITIVE_INFINITY ? Double.POSITIVE_INFINITY : max;
  }

  /**
   * Whether two MBRs {minX, minY, maxX, maxY} intersect, edges included.
   */
  public static boolean MBRsIntersect(double[] a, double[] b)
  {
    if (a == null || b == null || a.length < 4 || b.length < 4)
      return false;
    return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
  }

  /**
   * A closed polygon of 36 vertices on the outline of a circle (or ellipse).
   */
  public static Shape getCirclePolygon(Ellipse2D e)
  {
    double cx = e.getCenterX();
    double cy = e.getCenterY();
    double rx = e.getWidth() / 2;
    double ry = e.getHeight() / 2;
    Path2D.Double p = new Path2D.Double();
    for (int i = 0; i < CIRCLE_VERTICES; i++)
    {
      double a = 2 * Math.PI * i / CIRCLE_VERTICES;
      double x = cx + rx * Math.cos(a);
      double y = cy + ry * Math.sin(a);
      if (i == 0)
        p.moveTo(x, y);
      else
        p.lineTo(x, y);
    }
    p.closePath();
    return p;
  }

  /**
   * The coordinates of an HTML image-map polygon for a polygon shape in device pixels, relative
   * to (offX, offY): "x,y,x,y,...". Each ring is closed, and each further ring is followed by
   * the first vertex of the whole shape, so that several rings fit in one list and the outline
   * returns to where it began. "" for a shape without vertices.
   */
  public static String getPolygonAreaStr(Shape shape, double offX, double offY)
  {
    StringBuilder sb = new StringBuilder();
    int[] shapeStart = null;
    for (List<double[]> ring : parts(shape))
    {
      List<int[]> pts = pixels(ring, offX, offY);
      if (pts.isEmpty())
        continue;
      int[] first = pts.get(0);
      int[] last = pts.get(pts.size() - 1);
      if (first[0] != last[0] || first[1] != last[1])
        pts.add(first);
      if (shapeStart == null)
        shapeStart = first;
      else
        pts.add(shapeStart);
      for (int[] p : pts)
        sb.append(p[0]).append(',').append(p[1]).append(',');
    }
    if (sb.length() > 0)
      sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  /**
   * The coordinates of an HTML image-map polygon around a line shape (device pixels, relative to
   * (offX, offY)): each part of the line becomes a band lineWidth pixels wide (at least one),
   * written as getPolygonAreaStr writes rings. "" for a shape without vertices.
   */
  public static String getLineStringAreaStr(Shape shape, double lineWidth, double offX, double offY)
  {
    double half = Math.max(lineWidth, 1) / 2;
    Path2D.Double bands = new Path2D.Double();
    for (List<double[]> part : parts(shape))
    {
      List<double[]> pts = new ArrayList<>();
      for (double[] p : part)
      {
        double[] prev = pts.isEmpty() ? null : pts.get(pts.size() - 1);
        if (prev == null || prev[0] != p[0] || prev[1] != p[1])
          pts.add(p);
      }
      if (pts.size() == 1)
        pts.add(new double[] {pts.get(0)[0] + 1, pts.get(0)[1]});
      if (pts.isEmpty())
        continue;
      int n = pts.size();
      double[][] left = new double[n][];
      double[][] right = new double[n][];
      for (int i = 0; i < n; i++)
      {
        double[] a = pts.get(Math.max(i - 1, 0));
        double[] b = pts.get(Math.min(i + 1, n - 1));
        if (i > 0 && i < n - 1)
        {
          // The normal at an inner vertex is the mean of the normals of its two segments.
          double[] n1 = normal(pts.get(i - 1), pts.get(i));
          double[] n2 = normal(pts.get(i), pts.get(i + 1));
          double[] m = unit(n1[0] + n2[0], n1[1] + n2[1], n1);
          // Widened as a mitre joint would be, at most twice, so that the band keeps its width.
          double scale = 1 / Math.max(m[0] * n1[0] + m[1] * n1[1], 0.5);
          m = new double[] {m[0] * scale, m[1] * scale};
          left[i] = new double[] {pts.get(i)[0] + m[0] * half, pts.get(i)[1] + m[1] * half};
          right[i] = new double[] {pts.get(i)[0] - m[0] * half, pts.get(i)[1] - m[1] * half};
        }
        else
        {
          double[] m = normal(i == 0 ? pts.get(0) : a, i == 0 ? b : pts.get(i));
          left[i] = new double[] {pts.get(i)[0] + m[0] * half, pts.get(i)[1] + m[1] * half};
          right[i] = new double[] {pts.get(i)[0] - m[0] * half, pts.get(i)[1] - m[1] * half};
        }
      }
      bands.moveTo(left[0][0], left[0][1]);
      for (int i = 1; i < n; i++)
        bands.lineTo(left[i][0], left[i][1]);
      for (int i = n - 1; i >= 0; i--)
        bands.lineTo(right[i][0], right[i][1]);
      bands.closePath();
    }
    return getPolygonAreaStr(bands, offX, offY);
  }

  /** The unit normal (left of the direction) of the segment a-b. */
  private static double[] normal(double[] a, double[] b)
  {
    return unit(-(b[1] - a[1]), b[0] - a[0], new double[] {0, 1});
  }

  private static double[] unit(double x, double y, double[] fallback)
  {
    double len = Math.hypot(x, y);
    return len == 0 ? fallback : new double[] {x / len, y / len};
  }

  /** The parts (subpaths) of a shape with curves flattened, each as a list of x,y points. */
  private static List<List<double[]>> parts(Shape shape)
  {
    List<List<double[]>> parts = new ArrayList<>();
    if (shape == null)
      return parts;
    List<double[]> part = null;
    double[] c = new double[6];
    for (PathIterator it = shape.getPathIterator(null, 0.5); !it.isDone(); it.next())
    {
      int seg = it.currentSegment(c);
      if (seg == PathIterator.SEG_MOVETO || part == null)
      {
        part = new ArrayList<>();
        parts.add(part);
      }
      if (seg == PathIterator.SEG_CLOSE)
      {
        part = null;
        continue;
      }
      part.add(new double[] {c[0], c[1]});
    }
    return parts;
  }

  /** Points rounded to whole pixels relative to an offset, without repeated neighbours. */
  private static List<int[]> pixels(List<double[]> pts, double offX, double offY)
  {
    List<int[]> out = new ArrayList<>();
    for (double[] p : pts)
    {
      int[] q = {(int) Math.round(p[0] - offX), (int) Math.round(p[1] - offY)};
      int[] prev = out.isEmpty() ? null : out.get(out.size() - 1);
      if (prev == null || prev[0] != q[0] || prev[1] != q[1])
        out.add(q);
    }
    return out;
  }

  // ---------------------------------------------------------------------------------------------
  // Image files
  // ---------------------------------------------------------------------------------------------

  /**
   * A new unique name for a temporary image in the fig folder: "fig_&lt;run&gt;_&lt;n&gt;.png",
   * prefixed with "&lt;island id&gt;_" when several processes share the folder. The code names
   * the kind of image; callers pass 13, a PNG image.
   */
  public static String getNextImageFileName(int code)
  {
    String name = "fig_" + RUN_ID + "_" + toBase36(imageCounter.incrementAndGet()) + ".png";
    int island = RealWorker.getIslandProcessID();
    return island > 0 ? island + "_" + name : name;
  }

  /**
   * Whether an image file name is a temporary one (kept in the fig folder): a name from
   * getNextImageFileName or a non-cacheable marker name "fig_...", with or without an island id,
   * and their highlight twins ("S&lt;abbreviation&gt;" + name). Cached names ("t...", "p...")
   * are not.
   */
  public static boolean isFigFileName(String fileName)
  {
    return fileName != null && FIG_NAME.matcher(fileName).matches();
  }

  /**
   * Saves an image as PNG (8-bit palette with the request's background colour transparent when
   * the request asks for format 26) in the fig folder for temporary names (isFigFileName), else
   * in the foi folder, and returns its URL. The file is always written: callers render an image
   * only when no current file exists, or with refresh set to replace a cached one.
   */
  public static String savePNGImage(Image img, String fileName, boolean refresh, FoiRequest req)
    throws OMSException
  {
    boolean fig = isFigFileName(fileName);
    String dir = fig ? FOIServer.figImageDir : FOIServer.foiImageDir;
    writePNG(img, dir, fileName, req, fig ? FOIServer.figJanitor : FOIServer.foiJanitor);
    return (fig ? req.figImageBaseURL : req.foiImageBaseURL) + fileName;
  }

  /**
   * Saves a marker (POI) image as savePNGImage does, always in the foi folder, where marker
   * images are looked up by name, and returns its URL.
   */
  public static String savePNGImage4POI(Image img, String fileName, FoiRequest req)
    throws OMSException
  {
    writePNG(img, FOIServer.foiImageDir, fileName, req, FOIServer.foiJanitor);
    return req.foiImageBaseURL + fileName;
  }

  private static void writePNG(Image img, String dir, String fileName, FoiRequest req,
                               FOIImageRecycleThread janitor) throws OMSException
  {
    if (img == null || fileName == null || fileName.indexOf('/') >= 0
        || fileName.indexOf(File.separatorChar) >= 0)
      throw new OMSException("Cannot save image " + fileName);
    if (dir == null)
      throw new OMSException("The FOI image folders are not set up.");
    BufferedImage bi = toBufferedImage(img);
    if (req != null && req.format == FORMAT_PNG8)
      bi = (BufferedImage) Quantizer.rgb24to8(bi, req.backgroundColor, true);
    File target = new File(dir, fileName);
    boolean existed = target.exists();
    File tmp = null;
    try
    {
      // Written to a temporary file first, so that no client reads a half-written image.
      tmp = File.createTempFile(".save", ".tmp", new File(dir));
      if (!ImageIO.write(bi, "png", tmp))
        throw new IOException("no PNG writer for this image");
      try
      {
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                   StandardCopyOption.ATOMIC_MOVE);
      }
      catch (AtomicMoveNotSupportedException e)
      {
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    catch (IOException e)
    {
      if (tmp != null)
        tmp.delete();
      throw new OMSException("Cannot save image " + target + ": " + e.getMessage(), e);
    }
    if (!existed && janitor != null)
      janitor.increaseImageCount();
  }

  private static BufferedImage toBufferedImage(Image img) throws OMSException
  {
    if (img instanceof BufferedImage)
      return (BufferedImage) img;
    int w = img.getWidth(null);
    int h = img.getHeight(null);
    if (w <= 0 || h <= 0)
      throw new OMSException("The image has no size yet.");
    BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = bi.createGraphics();
    try
    {
      g.drawImage(img, 0, 0, null);
    }
    finally
    {
      g.dispose();
    }
    return bi;
  }

  /**
   * A short file-name and URL safe text for a number: base 36 with digits and upper-case letters
   * (0 gives "0", 35 "Z", 36 "10").
   */
  public static String numberToShortString(int n)
  {
    return toBase36(n);
  }

  private static String toBase36(long n)
  {
    return Long.toString(n, 36).toUpperCase(Locale.ROOT);
  }

  // ---------------------------------------------------------------------------------------------
  // Request parsing
  // ---------------------------------------------------------------------------------------------

  /**
   * The URL of the web application: scheme://host[:port] plus the context path, without a
   * trailing slash. The port is left out when it is the scheme's default.
   */
  public static String getBaseURL(HttpServletRequest request)
  {
    String scheme = request.getScheme();
    int port = request.getServerPort();
    boolean defaultPort = port <= 0 || ("http".equalsIgnoreCase(scheme) && port == 80)
        || ("https".equalsIgnoreCase(scheme) && port == 443);
    return scheme + "://" + request.getServerName() + (defaultPort ? "" : ":" + port)
        + request.getContextPath();
  }

  /** Whether the theme is an inline XML theme with a &lt;jdbc_query&gt; (an SQL query). */
  public static boolean isJDBCTheme(String theme)
  {
    return themeKind(theme) == JDBC_THEME;
  }

  /** Whether the theme is an inline XML theme with a &lt;wfs_query&gt; (a WFS service). */
  public static boolean isWFSTheme(String theme)
  {
    return themeKind(theme) == WFS_THEME;
  }

  /** Whether the theme is an inline XML theme with a &lt;local_theme&gt; (features given). */
  public static boolean isLocalTheme(String theme)
  {
    return themeKind(theme) == LOCAL_THEME;
  }

  /** Whether the theme is an inline XML theme with a &lt;custom_geom_theme&gt;. */
  public static boolean isCustomGeomTheme(String theme)
  {
    return themeKind(theme) == CUSTOM_GEOM_THEME;
  }

  /**
   * The kind of an inline XML theme: the one of THEME_TAGS whose element starts first in the
   * text (so the kinds exclude each other); -1 for a theme name or XML without such an element.
   */
  private static int themeKind(String theme)
  {
    if (theme == null || theme.indexOf('<') < 0)
      return -1;
    String text = theme.toLowerCase(Locale.ROOT);
    int kind = -1;
    int best = Integer.MAX_VALUE;
    for (int k = 0; k < THEME_TAGS.length; k++)
    {
      int pos = elementStart(text, THEME_TAGS[k]);
      if (pos >= 0 && pos < best)
      {
        best = pos;
        kind = k;
      }
    }
    return kind;
  }

  /** The position of the first start tag of the element in lower-case XML text, or -1. */
  private static int elementStart(String text, String tag)
  {
    for (int pos = text.indexOf("<" + tag); pos >= 0; pos = text.indexOf("<" + tag, pos + 1))
    {
      int end = pos + 1 + tag.length();
      if (end >= text.length())
        return -1;
      char c = text.charAt(end);
      if (c == '>' || c == '/' || Character.isWhitespace(c))
        return pos;
    }
    return -1;
  }

  /**
   * Parses XML text (an inline theme) into a document whose elements are XMLElements.
   *
   * @throws IllegalArgumentException when the text is not well-formed XML (unchecked, since the
   *         request parser that calls this declares nothing; the servlet reports it as an error)
   */
  public static Document parseXML(String xml)
  {
    if (xml == null)
      throw new IllegalArgumentException("No XML to parse.");
    try
    {
      DOMParser parser = new DOMParser();
      parser.setValidationMode(0);
      parser.setPreserveWhitespace(false);
      parser.setEntityResolver(new XMLDOMParser.MyResolver());
      parser.parse(new StringReader(xml));
      return parser.getDocument();
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Invalid XML theme: " + e.getMessage(), e);
    }
  }

  /**
   * The value to bind for a query parameter of a predefined theme (param&lt;i&gt;), by its type
   * (paramtype&lt;i&gt;, case-insensitive):
   * <ul>
   * <li>"geometry" or "sdo_geometry" (or SQL type SDO_GEOMETRY): a JGeometry from the text
   * that geometryToString writes; null when it is not a valid geometry;</li>
   * <li>"array": a collection of numbers from a comma-separated list, of the SQL collection type
   * named by sqlType (e.g. SDO_NUMBER_ARRAY) in the data source dsName; null when it cannot be
   * made;</li>
   * <li>"int"/"integer", "long", "double"/"float"/"number": that number; "date"
   * (yyyy-mm-dd) and "timestamp" (yyyy-mm-dd hh:mm:ss): java.sql values;</li>
   * <li>anything else, or a value that does not parse as its type: the text itself.</li>
   * </ul>
   */
  public static Object getBindingParameter(String value, String paramType, String sqlType,
                                           String dsName)
  {
    if (value == null)
      return null;
    String type = paramType == null ? "" : paramType.trim().toLowerCase(Locale.ROOT);
    String sql = sqlType == null ? "" : sqlType.trim().toUpperCase(Locale.ROOT);
    String v = value.trim();
    if (type.equals("geometry") || type.equals("sdo_geometry") || sql.endsWith("SDO_GEOMETRY"))
    {
      try
      {
        return stringToGeometry(v);
      }
      catch (OMSException e)
      {
        log.log(Level.WARNING, "Parameter is not a geometry: " + value, e);
        return null;
      }
    }
    if (type.equals("array"))
      return toSQLArray(v, sql, dsName);
    try
    {
      switch (type)
      {
        case "int":
        case "integer":
          return Integer.valueOf(v);
        case "long":
          return Long.valueOf(v);
        case "double":
        case "float":
        case "number":
          return Double.valueOf(v);
        case "date":
          return java.sql.Date.valueOf(v);
        case "timestamp":
          return java.sql.Timestamp.valueOf(v);
        default:
          return value;
      }
    }
    catch (IllegalArgumentException e)
    {
      log.warning("Parameter [" + value + "] is not of type " + paramType + "; bound as text.");
      return value;
    }
  }

  private static ARRAY toSQLArray(String list, String sqlType, String dsName)
  {
    Connection c = null;
    try
    {
      String[] items = list.length() == 0 ? new String[0] : list.split(",");
      BigDecimal[] numbers = new BigDecimal[items.length];
      for (int i = 0; i < items.length; i++)
        numbers[i] = new BigDecimal(items[i].trim());
      c = DSUtil.getDBConnection(dsName, null);
      return new ARRAY(ArrayDescriptor.createDescriptor(sqlType, c), c, numbers);
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot make a " + sqlType + " of [" + list + "]", e);
      return null;
    }
    finally
    {
      DSUtil.closeDBConnection(c, dsName);
    }
  }

  /**
   * The non-spatial data provider (NSDP) request of a layer, from its JSON object:
   * <pre>
   * {"provider":"sales", "keycolumn":"NAME", "style":"C.RED", "metadata":"...",
   *  "data":{"&lt;key&gt;":{"&lt;attribute&gt;":&lt;number or text&gt;, ...}, ...}}
   * </pre>
   * "provider" names the provider; "keycolumn" is the feature attribute whose value is the key
   * of "data" (absent: the feature id); "style" the style to render the joined features with
   * (absent: their own); "metadata" the text handed back with each joined feature (absent: the
   * provider name); "data" the attribute values per key. Null when the text is not such an
   * object.
   */
  public static NsDpInfo parseJsonNSDP(String json)
  {
    try
    {
      Object v = new JsonReader(json).readDocument();
      if (!(v instanceof Map))
        throw new IllegalArgumentException("not a JSON object");
      Map<?, ?> obj = (Map<?, ?>) v;
      NsDpInfo info = new NsDpInfo(text(obj.get("provider")), text(obj.get("keycolumn")),
                                   text(obj.get("style")));
      String meta = text(obj.get("metadata"));
      if (meta != null)
        info.setMetaInfo(meta);
      Object data = obj.get("data");
      if (data != null && !(data instanceof Map))
        throw new IllegalArgumentException("\"data\" is not an object");
      if (data != null)
      {
        for (Map.Entry<?, ?> row : ((Map<?, ?>) data).entrySet())
        {
          if (!(row.getValue() instanceof Map))
            throw new IllegalArgumentException("the values of " + row.getKey() + " are not an object");
          List<Field> fields = new ArrayList<>();
          for (Map.Entry<?, ?> attr : ((Map<?, ?>) row.getValue()).entrySet())
          {
            String name = (String) attr.getKey();
            Object value = attr.getValue();
            fields.add(value instanceof Double ? new Field(name, ((Double) value).doubleValue())
                           : new Field(name, value == null ? (String) null : value.toString()));
          }
          info.addData((String) row.getKey(), fields.toArray(new Field[0]));
        }
      }
      return info;
    }
    catch (IllegalArgumentException e)
    {
      log.warning("Invalid nsdp parameter: " + e.getMessage());
      return null;
    }
  }

  /** A JSON value as text (numbers without ".0" when whole); null for null or blank. */
  private static String text(Object v)
  {
    if (v == null)
      return null;
    if (v instanceof Double)
      return new Field(null, ((Double) v).doubleValue()).toString();
    String s = v.toString().trim();
    return s.length() == 0 ? null : s;
  }

  /**
   * A small JSON reader: objects become LinkedHashMaps, arrays Lists, numbers Doubles, and
   * true/false/null Booleans and null. Throws IllegalArgumentException on bad input.
   */
  private static class JsonReader
  {
    private final String s;
    private int pos;

    JsonReader(String s)
    {
      if (s == null)
        throw new IllegalArgumentException("no JSON text");
      this.s = s;
    }

    Object readDocument()
    {
      Object v = readValue();
      skipSpace();
      if (pos < s.length())
        throw error("text after the value");
      return v;
    }

    private Object readValue()
    {
      skipSpace();
      if (pos >= s.length())
        throw error("value expected");
      char c = s.charAt(pos);
      if (c == '{')
        return readObject();
      if (c == '[')
        return readArray();
      if (c == '"')
        return readString();
      if (s.startsWith("true", pos))
      {
        pos += 4;
        return Boolean.TRUE;
      }
      if (s.startsWith("false", pos))
      {
        pos += 5;
        return Boolean.FALSE;
      }
      if (s.startsWith("null", pos))
      {
        pos += 4;
        return null;
      }
      int start = pos;
      while (pos < s.length() && "+-.eE0123456789".indexOf(s.charAt(pos)) >= 0)
        pos++;
      String num = s.substring(start, pos);
      if (!JSON_NUMBER.matcher(num).matches())
        throw error("bad value");
      return Double.valueOf(num);
    }

    private Map<String, Object> readObject()
    {
      Map<String, Object> m = new LinkedHashMap<>();
      pos++;
      skipSpace();
      if (peek() == '}')
      {
        pos++;
        return m;
      }
      while (true)
      {
        skipSpace();
        if (peek() != '"')
          throw error("name expected");
        String key = readString();
        skipSpace();
        expect(':');
        m.put(key, readValue());
        skipSpace();
        if (peek() == ',')
        {
          pos++;
          continue;
        }
        expect('}');
        return m;
      }
    }

    private List<Object> readArray()
    {
      List<Object> l = new ArrayList<>();
      pos++;
      skipSpace();
      if (peek() == ']')
      {
        pos++;
        return l;
      }
      while (true)
      {
        l.add(readValue());
        skipSpace();
        if (peek() == ',')
        {
          pos++;
          continue;
        }
        expect(']');
        return l;
      }
    }

    private String readString()
    {
      StringBuilder sb = new StringBuilder();
      pos++;
      while (true)
      {
        if (pos >= s.length())
          throw error("unterminated string");
        char c = s.charAt(pos++);
        if (c == '"')
          return sb.toString();
        if (c != '\\')
        {
          sb.append(c);
          continue;
        }
        if (pos >= s.length())
          throw error("unterminated string");
        char e = s.charAt(pos++);
        switch (e)
        {
          case 'n':
            sb.append('\n');
            break;
          case 'r':
            sb.append('\r');
            break;
          case 't':
            sb.append('\t');
            break;
          case 'b':
            sb.append('\b');
            break;
          case 'f':
            sb.append('\f');
            break;
          case 'u':
            if (pos + 4 > s.length())
              throw error("bad escape");
            try
            {
              sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
            }
            catch (NumberFormatException x)
            {
              throw error("bad escape");
            }
            pos += 4;
            break;
          default:
            sb.append(e);
        }
      }
    }

    private char peek()
    {
      return pos < s.length() ? s.charAt(pos) : '\0';
    }

    private void expect(char c)
    {
      if (peek() != c)
        throw error("'" + c + "' expected");
      pos++;
    }

    private void skipSpace()
    {
      while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
        pos++;
    }

    private IllegalArgumentException error(String what)
    {
      return new IllegalArgumentException(what + " at position " + pos);
    }
  }
}
