/*
 * Stand-in for the host map server's map renderer: draws a map request's themes, with the
 * styles, themes and base maps kept in the data source's USER_SDO_STYLES, USER_SDO_THEMES and
 * USER_SDO_MAPS tables, onto an image of the request's size.
 */
package oracle.lbs.mapserver.core;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.lbs.mapcommon.MapDefinition;
import oracle.lbs.mapcommon.MapRequest;
import oracle.lbs.mapcommon.ThemeDescriptor;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.XMLDOMParser;
import oracle.spatial.geometry.JGeometry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

class MapRenderer
{
  /** Table and column names taken from a theme row must look like (qualified) identifiers. */
  private static final Pattern IDENTIFIER =
    Pattern.compile("[A-Za-z_][A-Za-z0-9_$#]*(\\.[A-Za-z_][A-Za-z0-9_$#]*)?");

  /** A style read from USER_SDO_STYLES. */
  private static class Style
  {
    String type;          // COLOR, LINE or MARKER
    Color fill;           // area fill, marker fill
    Color stroke;         // outline, line colour (a line style's fill)
    float strokeWidth = 1f;
    float markerWidth;
    float markerHeight;
  }

  private final MapRequest request;
  private final String dataSource;
  private final Map<String, Connection> connections = new HashMap<String, Connection>();
  private final Map<String, Style> styles = new HashMap<String, Style>();

  private MapRenderer(MapRequest request, String dataSource)
  {
    this.request = request;
    this.dataSource = dataSource;
  }

  static BufferedImage render(MapRequest req) throws OMSException
  {
    if (req == null)
      throw new OMSException("No map request");
    MapDefinition def = req.getMapDefinition();
    String ds = req.getMapDataSource();
    if (def == null || ds == null || ds.trim().length() == 0)
      throw new OMSException("The map request names no data source");
    Dimension size = req.getDeviceSize();
    if (size == null || size.width <= 0 || size.height <= 0)
      throw new OMSException("The map request has no device size");
    Rectangle2D window = req.getQueryWindow();
    if (window == null || !(window.getWidth() > 0) || !(window.getHeight() > 0))
      throw new OMSException("The map request has no query window with a positive area");

    MapRenderer r = new MapRenderer(req, ds.trim());
    try
    {
      return r.draw(def, size, window);
    }
    finally
    {
      r.closeConnections();
    }
  }

  private BufferedImage draw(MapDefinition def, Dimension size, Rectangle2D window)
    throws OMSException
  {
    // themes to draw: [name, data source]; the base map's first, then the request's own
    List<String[]> themes = new ArrayList<String[]>();
    if (def.getBaseMap() != null && def.getBaseMap().trim().length() > 0)
      for (String name : baseMapThemes(def.getBaseMap().trim()))
        themes.add(new String[] { name, dataSource });
    for (ThemeDescriptor td : def.getThemes())
      themes.add(new String[] { td.name, td.dataSource == null ? dataSource : td.dataSource });

    BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    try
    {
      Color bg = request.getBackgroundColor();
      if (!request.isBgTransparent() && bg != null)
      {
        g.setColor(bg);
        g.fillRect(0, 0, size.width, size.height);
      }
      Object aa = request.isAntiAliasing() ? RenderingHints.VALUE_ANTIALIAS_ON
                                           : RenderingHints.VALUE_ANTIALIAS_OFF;
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
      g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);

      // the window maps exactly onto the image, y flipped so that maxY is row 0
      double sx = size.width / window.getWidth();
      double sy = size.height / window.getHeight();
      AffineTransform at = new AffineTransform(sx, 0, 0, -sy, -window.getMinX() * sx,
                                               window.getMaxY() * sy);
      for (String[] theme : themes)
        drawTheme(g, theme[0], theme[1], at, window, sx, sy);
    }
    finally
    {
      g.dispose();
    }
    return img;
  }

  /** The theme names of a base map, in the order of its definition. */
  private List<String> baseMapThemes(String baseMap) throws OMSException
  {
    String definition;
    try
    {
      PreparedStatement ps = connection(dataSource).prepareStatement(
        "select DEFINITION from USER_SDO_MAPS where upper(NAME)=?");
      try
      {
        ps.setString(1, baseMap.toUpperCase(Locale.ROOT));
        ResultSet rs = ps.executeQuery();
        if (!rs.next())
          throw new OMSException("Base map not found: " + baseMap + " (data source " + dataSource
                                 + ")");
        definition = rs.getString(1);
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      throw new OMSException("Cannot read base map " + baseMap + ": " + e.getMessage(), e);
    }
    NodeList list = parse(definition, "base map " + baseMap).getElementsByTagName("theme");
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < list.getLength(); i++)
    {
      String name = ((Element) list.item(i)).getAttribute("name").trim();
      if (name.length() == 0)
        throw new OMSException("Base map " + baseMap + " has a theme without a name");
      names.add(name);
    }
    return names;
  }

  private void drawTheme(Graphics2D g, String theme, String ds, AffineTransform at,
                         Rectangle2D window, double sx, double sy) throws OMSException
  {
    if (theme == null || theme.trim().length() == 0)
      throw new OMSException("A theme of the map request has no name");
    theme = theme.trim();
    Connection conn = connection(ds);
    String table;
    String column;
    String rules;
    try
    {
      PreparedStatement ps = conn.prepareStatement(
        "select BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES from USER_SDO_THEMES "
        + "where upper(NAME)=?");
      try
      {
        ps.setString(1, theme.toUpperCase(Locale.ROOT));
        ResultSet rs = ps.executeQuery();
        if (!rs.next())
          throw new OMSException("Theme not found: " + theme + " (data source " + ds + ")");
        table = rs.getString(1);
        column = rs.getString(2);
        rules = rs.getString(3);
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      throw new OMSException("Cannot read theme " + theme + ": " + e.getMessage(), e);
    }
    table = table == null ? "" : table.trim();
    column = column == null ? "" : column.trim();
    if (!IDENTIFIER.matcher(table).matches() || !IDENTIFIER.matcher(column).matches())
      throw new OMSException("Theme " + theme + " has an invalid base table or geometry column: "
                             + table + "." + column);

    NodeList features = parse(rules, "styling rules of theme " + theme)
                          .getElementsByTagName("features");
    String styleName = features.getLength() == 0 ? ""
                       : ((Element) features.item(0)).getAttribute("style").trim();
    if (styleName.length() == 0)
      throw new OMSException("Theme " + theme + " names no style in its styling rules");
    Style style = style(ds, styleName);

    // features whose drawn marks may reach into the window are kept: the window is widened by
    // the largest reach of the style in pixels, so that neighbouring tiles join seamlessly
    double reach = Math.max(style.strokeWidth, 0) / 2
                   + Math.max(style.markerWidth, style.markerHeight) / 2 + 1;
    Rectangle2D wide = new Rectangle2D.Double(window.getMinX() - reach / sx,
                                              window.getMinY() - reach / sy,
                                              window.getWidth() + 2 * reach / sx,
                                              window.getHeight() + 2 * reach / sy);
    try
    {
      PreparedStatement ps = conn.prepareStatement("select " + column + " from " + table);
      try
      {
        ResultSet rs = ps.executeQuery();
        while (rs.next())
        {
          String text = rs.getString(1);
          if (text == null)
            continue;
          JGeometry geom = JGeometry.load(text.getBytes(StandardCharsets.UTF_8));
          if (geom == null)
            continue;
          double[] mbr = geom.getMBR();
          if (mbr == null || mbr[2] < wide.getMinX() || mbr[0] > wide.getMaxX()
              || mbr[3] < wide.getMinY() || mbr[1] > wide.getMaxY())
            continue;
          drawGeometry(g, geom, style, at);
        }
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      throw new OMSException("Cannot read the features of theme " + theme + " from " + table
                             + "." + column + ": " + e.getMessage(), e);
    }
  }

  private void drawGeometry(Graphics2D g, JGeometry geom, Style style, AffineTransform at)
  {
    switch (geom.getType())
    {
      case 1:
      {
        double[] p = geom.getPoint();
        if (p == null)
          p = geom.getOrdinatesArray();
        if (p != null && p.length >= 2)
          drawMarker(g, p[0], p[1], style, at);
        break;
      }
      case 5:
      {
        JGeometry[] elements = geom.getElements();
        if (elements != null)
          for (JGeometry e : elements)
            drawGeometry(g, e, style, at);
        break;
      }
      case 2:
      case 6:
      {
        Color c = style.stroke != null ? style.stroke : style.fill;
        if (c == null)
          break;
        g.setColor(c);
        g.setStroke(new BasicStroke(style.strokeWidth, BasicStroke.CAP_ROUND,
                                    BasicStroke.JOIN_ROUND));
        g.draw(geom.createShape(at));
        break;
      }
      case 3:
      case 7:
      {
        Shape shape = geom.createShape(at);
        if (style.fill != null)
        {
          g.setColor(style.fill);
          g.fill(shape);
        }
        if (style.stroke != null && style.strokeWidth > 0)
        {
          g.setColor(style.stroke);
          g.setStroke(new BasicStroke(style.strokeWidth));
          g.draw(shape);
        }
        break;
      }
      case 4:
      {
        JGeometry[] elements = geom.getElements();
        if (elements != null)
          for (JGeometry e : elements)
            drawGeometry(g, e, style, at);
        break;
      }
      default:
        break;
    }
  }

  private void drawMarker(Graphics2D g, double x, double y, Style style, AffineTransform at)
  {
    Point2D p = at.transform(new Point2D.Double(x, y), null);
    float w = style.markerWidth;
    float h = style.markerHeight;
    Shape marker = new Ellipse2D.Double(p.getX() - w / 2.0, p.getY() - h / 2.0, w, h);
    if (style.fill != null)
    {
      g.setColor(style.fill);
      g.fill(marker);
    }
    if (style.stroke != null)
    {
      g.setColor(style.stroke);
      g.setStroke(new BasicStroke(1f));
      g.draw(marker);
    }
  }

  /** Reads (once per rendering) a style of USER_SDO_STYLES. */
  private Style style(String ds, String name) throws OMSException
  {
    String key = ds.toUpperCase(Locale.ROOT) + "." + name.toUpperCase(Locale.ROOT);
    Style style = styles.get(key);
    if (style != null)
      return style;
    String type;
    String definition;
    try
    {
      PreparedStatement ps = connection(ds).prepareStatement(
        "select TYPE, DEFINITION from USER_SDO_STYLES where upper(NAME)=?");
      try
      {
        ps.setString(1, name.toUpperCase(Locale.ROOT));
        ResultSet rs = ps.executeQuery();
        if (!rs.next())
          throw new OMSException("Style not found: " + name + " (data source " + ds + ")");
        type = rs.getString(1);
        definition = rs.getString(2);
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      throw new OMSException("Cannot read style " + name + ": " + e.getMessage(), e);
    }

    style = new Style();
    style.type = type == null ? "" : type.trim().toUpperCase(Locale.ROOT);
    NodeList gs = parse(definition, "style " + name).getElementsByTagName("g");
    Map<String, String> props = new HashMap<String, String>();
    if (gs.getLength() > 0)
      for (String part : ((Element) gs.item(0)).getAttribute("style").split(";"))
      {
        int colon = part.indexOf(':');
        if (colon > 0)
          props.put(part.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                    part.substring(colon + 1).trim());
      }
    Color fill = color(props.get("fill"), name);
    Color stroke = color(props.get("stroke"), name);
    if ("LINE".equals(style.type))
    {
      // a line style gives its colour as fill
      style.stroke = fill != null ? fill : stroke;
    }
    else
    {
      style.fill = fill;
      style.stroke = stroke;
    }
    style.strokeWidth = number(props.get("stroke-width"), 1f, name);
    if ("MARKER".equals(style.type))
    {
      float w = number(props.get("width"), -1f, name);
      float h = number(props.get("height"), -1f, name);
      if (w < 0 && h < 0)
        throw new OMSException("Marker style " + name + " gives no width or height");
      style.markerWidth = w < 0 ? h : w;
      style.markerHeight = h < 0 ? w : h;
    }
    styles.put(key, style);
    return style;
  }

  private static Color color(String value, String style) throws OMSException
  {
    if (value == null || value.length() == 0 || "none".equalsIgnoreCase(value))
      return null;
    try
    {
      return Color.decode(value);
    }
    catch (NumberFormatException e)
    {
      throw new OMSException("Style " + style + " has a colour that is not #rrggbb: " + value);
    }
  }

  private static float number(String value, float dflt, String style) throws OMSException
  {
    if (value == null || value.length() == 0)
      return dflt;
    try
    {
      // a unit such as "px" may follow the number
      return Float.parseFloat(value.replaceAll("[A-Za-z%]+$", ""));
    }
    catch (NumberFormatException e)
    {
      throw new OMSException("Style " + style + " has a size that is not a number: " + value);
    }
  }

  private static Document parse(String xml, String what) throws OMSException
  {
    if (xml == null || xml.trim().length() == 0)
      throw new OMSException("The " + what + " is empty");
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
      f.setExpandEntityReferences(false);
      DocumentBuilder b = f.newDocumentBuilder();
      b.setEntityResolver(new XMLDOMParser.MyResolver());
      b.setErrorHandler(new DefaultHandler());
      return b.parse(new InputSource(new StringReader(xml)));
    }
    catch (Exception e)
    {
      throw new OMSException("The " + what + " is not valid XML: " + e.getMessage(), e);
    }
  }

  private Connection connection(String ds) throws OMSException
  {
    String key = ds.toUpperCase(Locale.ROOT);
    Connection c = connections.get(key);
    if (c != null)
      return c;
    try
    {
      c = DSUtil.getDBConnection(ds, null);
    }
    catch (Exception e)
    {
      throw new OMSException("Cannot connect to data source " + ds + ": " + e.getMessage(), e);
    }
    if (c == null)
      throw new OMSException("Cannot connect to data source " + ds);
    connections.put(key, c);
    return c;
  }

  private void closeConnections()
  {
    for (Connection c : connections.values())
    {
      try
      {
        c.close();
      }
      catch (SQLException e)
      {
        // nothing more can be done with a connection that does not close
      }
    }
    connections.clear();
  }
}
