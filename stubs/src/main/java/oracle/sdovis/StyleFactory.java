/*
 * Stand-in for the host renderer's style factory: makes styles from their XML definitions.
 *
 * Simple styles are SVG-like, as in USER_SDO_STYLES: one <g> element whose class (color, line,
 * marker, area, text) gives the kind (the TYPE column wins when given) and whose style attribute
 * holds CSS-like properties:
 *   color   fill, stroke, stroke-width, fill-opacity, stroke-opacity
 *   line    fill (or stroke) as the line colour, stroke-width, stroke-dasharray
 *   area    fill, stroke (border), stroke-width
 *   marker  fill, stroke, stroke-width, width, height, anchor-x, anchor-y (fractions, default
 *           0.5); the symbol is the <g>'s <circle r cx cy>, <rect x y width height> or
 *           <polygon points> (default a circle)
 *   text    font-family, font-size, font-style (italic), font-weight (bold), fill (text colour),
 *           stroke and stroke-width (halo)
 * e.g. <svg width="1in" height="1in"><g class="marker" style="fill:#ffff00;width:10;height:10">
 * <circle r="5"/></g></svg>. Sizes are pixels unless given in pt, in, cm or mm; colours are #rgb or
 * #rrggbb (or none).
 *
 * Advanced styles (TYPE ADVANCED) have one of these root elements:
 *   <buckets default_style="S"> <bucket style="S" low="0" high="10"/> or
 *       <bucket style="S" values="A,B"/> ... </buckets>                      (a missing bound is
 *       open)
 *   <variable_marker base_marker="M" start_size="6" increment="4"> <bucket low= high=/> ...
 *   <pie_chart radius="10"> <slice name="COLUMN" color="#ff0000"/> ... </pie_chart>
 *   <variable_pie_chart start_radius="6" increment="3"> <slice .../> ... <bucket .../> ...
 *   <bar_chart width="20" height="30" max_value="100"> <bar name="COLUMN" color="#ff0000"/> ...
 *   <collection> <style name="S" shape="point|line|polygon"/> ... </collection>
 *   <heat_map radius="20" opacity="0.7"> <color value="#0000ff"/> ... (cool to hot) </heat_map>
 *
 * An inline style wraps a definition: <style name="N" type="COLOR">definition</style>.
 */
package oracle.sdovis;

import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.mapviewer.share.style.Length;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.stylex.AbstractBucketStyleModel;
import oracle.mapviewer.share.stylex.BarChartStyleModel;
import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.mapviewer.share.stylex.CollectionStyleModel;
import oracle.mapviewer.share.stylex.VariablePieChartStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleArea;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleException;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.BarChartStyle;
import oracle.sdovis.stylex.BucketStyle;
import oracle.sdovis.stylex.CollectionStyle;
import oracle.sdovis.stylex.HeatMapStyle;
import oracle.sdovis.stylex.PieChartStyle;
import oracle.sdovis.stylex.VariableMarkerStyle;
import oracle.sdovis.stylex.VariablePieChartStyle;
import oracle.sdovis.util.XMLDOMParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class StyleFactory
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPVIEWER);

  private static final String DEFAULT_MARKER =
    "<svg width=\"1in\" height=\"1in\"><g class=\"marker\" style=\"stroke:#000000;fill:#ff0000;"
    + "width:9;height:9\"><circle r=\"4.5\"/></g></svg>";
  private static final String DEFAULT_LINE =
    "<svg width=\"1in\" height=\"1in\"><g class=\"line\" style=\"fill:#0000ff;stroke-width:2\">"
    + "<line class=\"base\"/></g></svg>";
  private static final String DEFAULT_COLOR =
    "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"stroke:#0000ff;fill:#c0c0ff;"
    + "stroke-width:1\"><rect width=\"50\" height=\"50\"/></g></svg>";
  private static final String DEFAULT_TEXT =
    "<svg width=\"1in\" height=\"1in\"><g class=\"text\" style=\"font-family:Dialog;"
    + "font-size:12px;fill:#000000\">Hello World!</g></svg>";

  /**
   * A style from an inline style (<style name= type=>definition</style>) or a bare definition.
   *
   * @param dataSource not needed: styles named by the definition are found by resolveStyles
   */
  public static Style createStyle(String xml, String dataSource, Object unused)
    throws StyleException
  {
    return create(null, null, xml);
  }

  /** The style drawn for features of that geometry type that have none. */
  public static Style getDefaultStyle(int gtype)
  {
    int k = Math.abs(gtype) % 10;
    String xml = k == 1 || k == 5 ? DEFAULT_MARKER : k == 2 || k == 6 ? DEFAULT_LINE
                                                                       : DEFAULT_COLOR;
    return builtIn(xml);
  }

  /** Black 12-pixel Dialog text without halo. */
  public static Style getDefaultTextStyle()
  {
    return builtIn(DEFAULT_TEXT);
  }

  /**
   * Makes the request's dynamic styles (name to Style or to a definition) and registers them with
   * the context under their names. A definition that is not a valid style is logged and skipped.
   */
  public static void createDynamicStyles(Hashtable styles, String dataSource, VisContext context)
  {
    Hashtable registry = context.getDynamicStyles();
    for (Object o : styles.entrySet())
    {
      Map.Entry e = (Map.Entry) o;
      String name = String.valueOf(e.getKey());
      Style style = null;
      if (e.getValue() instanceof Style)
        style = (Style) e.getValue();
      else if (e.getValue() != null)
      {
        try
        {
          style = create(name, null, e.getValue().toString());
        }
        catch (StyleException ex)
        {
          log.log(Level.WARNING, "Dynamic style " + name + " skipped: " + ex.getMessage());
        }
      }
      if (style != null)
        registry.put(name, style);
    }
  }

  /**
   * A style from a definition.
   *
   * @param name the style's name, or null to take it from an inline style's name attribute
   * @param type the TYPE column (COLOR, LINE, MARKER, AREA, TEXT, ADVANCED), or null to take the
   *          kind from the definition
   */
  static Style create(String name, String type, String xml) throws StyleException
  {
    Element root = parse(xml);
    if ("style".equalsIgnoreCase(root.getTagName()))
    {
      if (name == null && root.getAttribute("name").trim().length() > 0)
        name = root.getAttribute("name").trim();
      if (type == null && root.getAttribute("type").trim().length() > 0)
        type = root.getAttribute("type").trim();
      root = firstChild(root, null);
      if (root == null)
        throw new StyleException("Inline style " + name + " has no definition");
    }
    String kind = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
    try
    {
      if ("svg".equalsIgnoreCase(root.getTagName()) || "g".equalsIgnoreCase(root.getTagName()))
        return simple(name, kind, root, xml);
      return advanced(name, root, xml);
    }
    catch (IllegalArgumentException e)
    {
      throw new StyleException("Style " + name + ": " + e.getMessage(), e);
    }
  }

  private static Style builtIn(String xml)
  {
    try
    {
      return create(null, null, xml);
    }
    catch (StyleException e)
    {
      throw new IllegalStateException("built-in style definition is wrong", e);
    }
  }

  private static Style simple(String name, String kind, Element root, String xml)
    throws StyleException
  {
    Element g = "g".equalsIgnoreCase(root.getTagName()) ? root : firstChild(root, "g");
    if (g == null)
      throw new StyleException("Style " + name + " has no <g> element");
    if (kind.length() == 0)
      kind = g.getAttribute("class").trim().toLowerCase(Locale.ROOT);
    Map<String, String> p = properties(g.getAttribute("style"));
    Color fill = color(p.get("fill"), p.get("fill-opacity"));
    Color stroke = color(p.get("stroke"), p.get("stroke-opacity"));
    float strokeWidth = p.containsKey("stroke-width") ? pixels(p.get("stroke-width"))
                                                      : stroke != null ? 1f : 0f;
    switch (kind)
    {
      case "color":
        return new StyleColor(name, fill, stroke, strokeWidth, xml);
      case "area":
        return new StyleArea(name, fill, stroke, strokeWidth, xml);
      case "line":
      {
        Length width = p.containsKey("stroke-width") ? Length.parse(p.get("stroke-width"))
                                                     : Length.pixels(1f);
        return new StyleLine(name, fill != null ? fill : stroke, width,
                             dashes(p.get("stroke-dasharray")), xml);
      }
      case "marker":
        return marker(name, g, p, fill, stroke, strokeWidth, xml);
      case "text":
        return text(name, p, fill, stroke, xml);
      default:
        throw new StyleException("Style " + name + " is of an unknown kind: " + kind);
    }
  }

  private static Style marker(String name, Element g, Map<String, String> p, Color fill,
                              Color stroke, float strokeWidth, String xml)
  {
    Element sym = firstChild(g, null);
    String tag = sym == null ? "circle" : sym.getTagName().toLowerCase(Locale.ROOT);
    Shape symbol;
    int type;
    switch (tag)
    {
      case "rect":
        symbol = new Rectangle2D.Double(number(sym, "x", 0), number(sym, "y", 0),
                                        number(sym, "width", 10), number(sym, "height", 10));
        type = MarkerStyleModel.RECTANGLE;
        break;
      case "polygon":
      case "polyline":
      {
        String[] xy = sym.getAttribute("points").trim().split("[\\s,]+");
        if (xy.length < 6 || xy.length % 2 != 0)
          throw new IllegalArgumentException("marker polygon needs three or more x,y points");
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < xy.length; i += 2)
        {
          double x = Double.parseDouble(xy[i]);
          double y = Double.parseDouble(xy[i + 1]);
          if (i == 0)
            path.moveTo(x, y);
          else
            path.lineTo(x, y);
        }
        path.closePath();
        symbol = path;
        type = MarkerStyleModel.POLYGON;
        break;
      }
      default:
      {
        double r = sym == null ? 5 : number(sym, "r", 5);
        double cx = sym == null ? 0 : number(sym, "cx", 0);
        double cy = sym == null ? 0 : number(sym, "cy", 0);
        symbol = new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
        type = MarkerStyleModel.CIRCLE;
      }
    }
    Rectangle2D b = symbol.getBounds2D();
    if (!(b.getWidth() > 0) || !(b.getHeight() > 0))
      throw new IllegalArgumentException("marker symbol has no area");
    int w = p.containsKey("width") ? Math.round(pixels(p.get("width"))) : -1;
    int h = p.containsKey("height") ? Math.round(pixels(p.get("height"))) : -1;
    if (w < 0 && h < 0)
    {
      w = (int) Math.ceil(b.getWidth());
      h = (int) Math.ceil(b.getHeight());
    }
    else if (w < 0)
      w = h;
    else if (h < 0)
      h = w;
    double ax = fraction(p.get("anchor-x"));
    double ay = fraction(p.get("anchor-y"));
    return new StyleMarker(name, type, symbol, fill, stroke, strokeWidth, w, h, ax, ay, xml);
  }

  private static Style text(String name, Map<String, String> p, Color fill, Color stroke,
                            String xml)
  {
    String family = p.containsKey("font-family") ? p.get("font-family") : Font.DIALOG;
    int size = p.containsKey("font-size") ? Math.max(1, Math.round(pixels(p.get("font-size"))))
                                          : 12;
    int fontStyle = Font.PLAIN;
    if ("bold".equalsIgnoreCase(p.get("font-weight")))
      fontStyle |= Font.BOLD;
    if ("italic".equalsIgnoreCase(p.get("font-style")))
      fontStyle |= Font.ITALIC;
    int halo = p.containsKey("stroke-width") ? Math.round(pixels(p.get("stroke-width"))) : 1;
    return new StyleText(name, new Font(family, fontStyle, size),
                         fill != null ? fill : Color.BLACK, stroke, stroke == null ? 0 : halo,
                         xml);
  }

  private static Style advanced(String name, Element root, String xml) throws StyleException
  {
    String tag = root.getTagName().toLowerCase(Locale.ROOT);
    switch (tag)
    {
      case "buckets":
        return new BucketStyle(new AbstractBucketStyleModel(name, series(root,
            attribute(root, "default_style"), true)), xml);
      case "variable_marker":
      {
        String base = attribute(root, "base_marker");
        if (base == null)
          throw new StyleException("Variable marker style " + name + " names no base_marker");
        BucketSeries buckets = series(root, null, false);
        return new VariableMarkerStyle(new AbstractBucketStyleModel(name, buckets), base,
                                       sizeAttribute(root, "start_size", 6),
                                       sizeAttribute(root, "increment", 4), xml);
      }
      case "pie_chart":
      {
        List<String> names = new ArrayList<String>();
        List<Color> colors = new ArrayList<Color>();
        series(root, "slice", names, colors);
        return new PieChartStyle(name, sizeAttribute(root, "radius", 10),
                                 names.toArray(new String[0]), colors.toArray(new Color[0]), xml);
      }
      case "variable_pie_chart":
      {
        List<String> names = new ArrayList<String>();
        List<Color> colors = new ArrayList<Color>();
        series(root, "slice", names, colors);
        BucketSeries buckets = series(root, null, false);
        return new VariablePieChartStyle(new VariablePieChartStyleModel(name, buckets,
            names.size()), names.toArray(new String[0]), colors.toArray(new Color[0]),
                                         sizeAttribute(root, "start_radius", 6),
                                         sizeAttribute(root, "increment", 3), xml);
      }
      case "bar_chart":
      {
        List<String> names = new ArrayList<String>();
        List<Color> colors = new ArrayList<Color>();
        series(root, "bar", names, colors);
        String max = attribute(root, "max_value");
        return new BarChartStyle(new BarChartStyleModel(name, sizeAttribute(root, "width", 20),
            sizeAttribute(root, "height", 30)), names.toArray(new String[0]),
                                 colors.toArray(new Color[0]),
                                 max == null ? 0 : Double.parseDouble(max), xml);
      }
      case "collection":
      {
        List<String> names = new ArrayList<String>();
        List<String> shapes = new ArrayList<String>();
        for (Element e : children(root, "style"))
        {
          String s = attribute(e, "name");
          if (s == null)
            throw new StyleException("Collection style " + name + " has a style without name");
          names.add(s);
          shapes.add(attribute(e, "shape"));
        }
        return new CollectionStyle(new CollectionStyleModel(name, names.toArray(new String[0]),
            shapes.toArray(new String[0])), xml);
      }
      case "heat_map":
      {
        List<Color> ramp = new ArrayList<Color>();
        for (Element e : children(root, "color"))
          ramp.add(color(attribute(e, "value"), null));
        ramp.removeIf(c -> c == null);
        if (ramp.isEmpty())
          throw new StyleException("Heat map style " + name + " has no colours");
        String opacity = attribute(root, "opacity");
        float o = opacity == null ? 0.7f : Float.parseFloat(opacity);
        return new HeatMapStyle(name, ramp.toArray(new Color[0]), sizeAttribute(root, "radius", 20),
                                Math.max(0f, Math.min(1f, o)), xml);
      }
      default:
        throw new StyleException("Style " + name + " has an unknown definition: <" + tag + ">");
    }
  }

  /** The <bucket> children as a bucket series. */
  private static BucketSeries series(Element root, String defaultStyle, boolean styled)
    throws StyleException
  {
    List<Bucket> buckets = new ArrayList<Bucket>();
    for (Element e : children(root, "bucket"))
    {
      String style = attribute(e, "style");
      if (styled && style == null)
        throw new StyleException("A bucket names no style");
      String values = attribute(e, "values");
      if (values != null)
        buckets.add(new Bucket(style, values.split(",")));
      else
      {
        String low = attribute(e, "low");
        String high = attribute(e, "high");
        buckets.add(new Bucket(style, low == null ? Double.NEGATIVE_INFINITY
                                                  : Double.parseDouble(low),
                               high == null ? Double.POSITIVE_INFINITY
                                            : Double.parseDouble(high)));
      }
    }
    if (buckets.isEmpty())
      throw new StyleException("The style has no buckets");
    return new BucketSeries(buckets, defaultStyle);
  }

  /** The named, coloured children (slices, bars). */
  private static void series(Element root, String tag, List<String> names, List<Color> colors)
    throws StyleException
  {
    for (Element e : children(root, tag))
    {
      Color c = color(attribute(e, "color"), null);
      if (c == null)
        throw new StyleException("A <" + tag + "> has no colour");
      names.add(attribute(e, "name"));
      colors.add(c);
    }
    if (names.isEmpty())
      throw new StyleException("The chart style has no <" + tag + "> elements");
  }

  private static Element parse(String xml) throws StyleException
  {
    if (xml == null || xml.trim().length() == 0)
      throw new StyleException("The style definition is empty");
    try
    {
      DocumentBuilderFactory f = DocumentBuilderFactory.newDefaultInstance();
      f.setExpandEntityReferences(false);
      DocumentBuilder b = f.newDocumentBuilder();
      b.setEntityResolver(new XMLDOMParser.MyResolver());
      b.setErrorHandler(new DefaultHandler());
      return b.parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
    }
    catch (Exception e)
    {
      throw new StyleException("The style definition is not valid XML: " + e.getMessage(), e);
    }
  }

  /** The first child element with that tag (any tag for null), or null. */
  private static Element firstChild(Element parent, String tag)
  {
    List<Element> list = children(parent, tag);
    return list.isEmpty() ? null : list.get(0);
  }

  private static List<Element> children(Element parent, String tag)
  {
    List<Element> list = new ArrayList<Element>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element
          && (tag == null || tag.equalsIgnoreCase(((Element) n).getTagName())))
        list.add((Element) n);
    return list;
  }

  /** A trimmed attribute value, or null when it is absent or blank. */
  private static String attribute(Element e, String name)
  {
    String v = e.getAttribute(name).trim();
    return v.length() == 0 ? null : v;
  }

  private static double number(Element e, String name, double dflt)
  {
    String v = attribute(e, name);
    return v == null ? dflt : Double.parseDouble(v);
  }

  private static int sizeAttribute(Element e, String name, int dflt)
  {
    String v = attribute(e, name);
    return v == null ? dflt : Math.round(pixels(v));
  }

  /** "a:b;c:d" as a map with lower-case keys. */
  private static Map<String, String> properties(String style)
  {
    Map<String, String> props = new HashMap<String, String>();
    for (String part : style.split(";"))
    {
      int colon = part.indexOf(':');
      if (colon > 0 && part.substring(colon + 1).trim().length() > 0)
        props.put(part.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                  part.substring(colon + 1).trim());
    }
    return props;
  }

  private static float pixels(String size)
  {
    return Length.parse(size).toPixels();
  }

  private static double fraction(String value)
  {
    if (value == null)
      return 0.5;
    double d = Double.parseDouble(value);
    if (d < 0 || d > 1)
      throw new IllegalArgumentException("anchor must be between 0 and 1: " + value);
    return d;
  }

  private static float[] dashes(String value)
  {
    if (value == null || "none".equalsIgnoreCase(value))
      return null;
    String[] parts = value.trim().split("[\\s,]+");
    float[] d = new float[parts.length];
    for (int i = 0; i < parts.length; i++)
    {
      d[i] = pixels(parts[i]);
      if (!(d[i] > 0))
        throw new IllegalArgumentException("dash lengths must be positive: " + value);
    }
    return d;
  }

  /** #rgb or #rrggbb with an optional opacity (0 to 1); null for absent or none. */
  private static Color color(String value, String opacity)
  {
    if (value == null || "none".equalsIgnoreCase(value))
      return null;
    String v = value.trim();
    if (v.matches("#[0-9a-fA-F]{3}"))
      v = "#" + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2) + v.charAt(3) + v.charAt(3);
    if (!v.matches("#[0-9a-fA-F]{6}"))
      throw new IllegalArgumentException("colour is not #rgb or #rrggbb: " + value);
    int rgb = Integer.parseInt(v.substring(1), 16);
    int alpha = 255;
    if (opacity != null)
    {
      double o = Double.parseDouble(opacity);
      if (o < 0 || o > 1)
        throw new IllegalArgumentException("opacity must be between 0 and 1: " + opacity);
      alpha = (int) Math.round(o * 255);
    }
    return new Color((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff, alpha);
  }
}
