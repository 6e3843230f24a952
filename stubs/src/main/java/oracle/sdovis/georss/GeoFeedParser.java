/*
 * Stand-in for the renderer's GeoRSS reader: fetches an RSS or Atom feed over HTTP and turns its
 * items into features -- GeoRSS Simple (point, line, polygon, box), GeoRSS GML (georss:where)
 * and W3C geo (geo:lat/geo:long) locations in WGS 84, brought into the map SRID; the title is the
 * label, and title, description and link are the attributes. Also reads GML geometries (for the
 * WFS theme).
 */
package oracle.sdovis.georss;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.lbs.mapserver.core.InfoWorker;
import oracle.mapviewer.share.Field;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.util.XMLDOMParser;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.WKT;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class GeoFeedParser
{
  /** SRID of GeoRSS locations (WGS 84 longitude/latitude). */
  private static final int WGS84 = 8307;
  private static final int TIMEOUT_MS = 30000;

  /**
   * The located items of the feed at the URL (items without a location are left out).
   *
   * @param dstSrid the SRID to bring the geometries into; not positive: WGS 84
   */
  public static StyledFeature[] loadFeatures(String url, String dataSource, int dstSrid)
    throws Exception
  {
    Document doc = fetchXml(url);
    List<StyledFeature> features = new ArrayList<StyledFeature>();
    List<Element> items = new ArrayList<Element>();
    collect(doc.getDocumentElement(), items);
    for (int i = 0; i < items.size(); i++)
    {
      Element item = items.get(i);
      JGeometry g = location(item);
      if (g == null)
        continue;
      if (dstSrid > 0 && dstSrid != WGS84)
        g = InfoWorker.processSRIDConversion(dataSource, g, dstSrid);
      StyledFeature f = new StyledFeature();
      f.setGeometry(JSDOGeometry.recast(g));
      f.setDataSource(dataSource);
      String title = text(item, "title");
      String link = link(item);
      String id = text(item, "guid");
      if (id == null)
        id = text(item, "id");
      if (id == null)
        id = link;
      f.setID(id != null ? id : Integer.toString(i + 1));
      f.setLabel(title);
      String description = text(item, "description");
      if (description == null)
        description = text(item, "summary");
      f.setIdentifiableAttributes(new Field[] {new Field("title", title),
                                               new Field("description", description),
                                               new Field("link", link)});
      features.add(f);
    }
    return features.toArray(new StyledFeature[0]);
  }

  /** Fetches and parses an XML document over HTTP(S). */
  public static Document fetchXml(String url) throws IOException
  {
    URL u = new URL(url);
    String protocol = u.getProtocol().toLowerCase(Locale.ROOT);
    if (!protocol.equals("http") && !protocol.equals("https"))
      throw new IOException("Only http and https URLs are read: " + url);
    HttpURLConnection c = (HttpURLConnection) u.openConnection();
    c.setConnectTimeout(TIMEOUT_MS);
    c.setReadTimeout(TIMEOUT_MS);
    try
    {
      if (c.getResponseCode() / 100 != 2)
        throw new IOException("HTTP " + c.getResponseCode() + " from " + url);
      try (InputStream in = c.getInputStream())
      {
        DOMParser parser = new DOMParser();
        parser.setEntityResolver(new XMLDOMParser.MyResolver());
        parser.parse(new InputSource(in));
        return parser.getDocument();
      }
      catch (org.xml.sax.SAXException e)
      {
        throw new IOException("The document at " + url + " is not XML: " + e.getMessage(), e);
      }
    }
    finally
    {
      c.disconnect();
    }
  }

  /**
   * The GML geometry (Point, LineString, LinearRing, Polygon, Box/Envelope and the Multi... forms)
   * of the element or of its first descendant that is one; null when there is none.
   *
   * @param latLon whether coordinates come as latitude, longitude (GeoRSS) instead of x, y
   */
  public static JGeometry parseGml(Element e, int srid, boolean latLon) throws Exception
  {
    Element g = findGeometry(e);
    if (g == null)
      return null;
    String srsName = g.getAttribute("srsName");
    int s = srsName.isEmpty() ? srid : sridOf(srsName, srid);
    JGeometry geom = new WKT().toJGeometry(wkt(g, latLon).getBytes(StandardCharsets.UTF_8));
    geom.setSRID(s);
    return geom;
  }

  /** The SRID at the end of an SRS name (EPSG:4326, urn:...:4326, ...#4326), else dflt. */
  public static int sridOf(String srsName, int dflt)
  {
    if (srsName == null)
      return dflt;
    int end = srsName.length();
    int start = end;
    while (start > 0 && Character.isDigit(srsName.charAt(start - 1)))
      start--;
    return start == end ? dflt : Integer.parseInt(srsName.substring(start, end));
  }

  // ---- feed

  private static void collect(Element e, List<Element> items)
  {
    String n = local(e);
    if (n.equals("item") || n.equals("entry"))
    {
      items.add(e);
      return;
    }
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
      if (c instanceof Element)
        collect((Element) c, items);
  }

  private static JGeometry location(Element item) throws Exception
  {
    Element where = child(item, "where");
    if (where != null)
      return parseGml(where, WGS84, true);
    String[] simple = {"point", "line", "polygon", "box"};
    for (String kind : simple)
    {
      String t = text(item, kind);
      if (t != null)
        return simple(kind, numbers(t));
    }
    String lat = text(item, "lat");
    String lon = text(item, "long");
    if (lat != null && lon != null)
      return new JGeometry(Double.parseDouble(lon), Double.parseDouble(lat), WGS84);
    return null;
  }

  /** A GeoRSS Simple geometry from its "lat lon lat lon ..." numbers. */
  private static JGeometry simple(String kind, double[] latLon) throws Exception
  {
    if (latLon.length < 2)
      return null;
    if (kind.equals("point"))
      return new JGeometry(latLon[1], latLon[0], WGS84);
    if (kind.equals("box") && latLon.length >= 4)
      return new JGeometry(2003, WGS84, new int[] {1, 1003, 3},
                           new double[] {latLon[1], latLon[0], latLon[3], latLon[2]});
    StringBuilder wkt = new StringBuilder(kind.equals("line") ? "LINESTRING(" : "POLYGON((");
    for (int i = 0; i + 1 < latLon.length; i += 2)
      wkt.append(i > 0 ? "," : "").append(latLon[i + 1]).append(' ').append(latLon[i]);
    wkt.append(kind.equals("line") ? ")" : "))");
    JGeometry g = new WKT().toJGeometry(wkt.toString().getBytes(StandardCharsets.UTF_8));
    g.setSRID(WGS84);
    return g;
  }

  private static String link(Element item)
  {
    Element l = child(item, "link");
    if (l == null)
      return null;
    String href = l.getAttribute("href");
    if (!href.isEmpty())
      return href;
    String t = l.getTextContent().trim();
    return t.isEmpty() ? null : t;
  }

  // ---- GML

  private static final String[] GML_TYPES = {"Point", "LineString", "LinearRing", "Polygon",
    "Box", "Envelope", "MultiPoint", "MultiLineString", "MultiCurve", "MultiPolygon",
    "MultiSurface", "MultiGeometry"};

  private static Element findGeometry(Element e)
  {
    for (String t : GML_TYPES)
      if (t.equals(local(e)))
        return e;
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (c instanceof Element)
      {
        Element g = findGeometry((Element) c);
        if (g != null)
          return g;
      }
    }
    return null;
  }

  /** The WKT of a GML geometry element. */
  private static String wkt(Element g, boolean latLon)
  {
    String type = local(g);
    switch (type)
    {
      case "Point":
        return "POINT(" + coordinates(g, latLon) + ")";
      case "LineString":
        return "LINESTRING(" + coordinates(g, latLon) + ")";
      case "LinearRing":
      case "Polygon":
        return "POLYGON" + polygon(g, latLon);
      case "Box":
      case "Envelope":
      {
        double[] c = numbers(coordinates(g, latLon).replace(',', ' '));
        if (c.length < 4)
          throw new IllegalArgumentException("A GML " + type + " needs two corners");
        return "POLYGON((" + c[0] + " " + c[1] + "," + c[2] + " " + c[1] + "," + c[2] + " "
               + c[3] + "," + c[0] + " " + c[3] + "," + c[0] + " " + c[1] + "))";
      }
      default:
      {
        // a multi geometry: the geometries of its members
        List<Element> parts = new ArrayList<Element>();
        for (Node m = g.getFirstChild(); m != null; m = m.getNextSibling())
        {
          if (!(m instanceof Element))
            continue;
          for (Node c = m.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && findGeometry((Element) c) == c)
              parts.add((Element) c);
        }
        String prefix = type.equals("MultiPoint") ? "MULTIPOINT"
            : type.equals("MultiLineString") || type.equals("MultiCurve") ? "MULTILINESTRING"
            : type.equals("MultiPolygon") || type.equals("MultiSurface") ? "MULTIPOLYGON"
            : "GEOMETRYCOLLECTION";
        boolean keepTypes = prefix.equals("GEOMETRYCOLLECTION");
        StringBuilder sb = new StringBuilder(prefix).append('(');
        for (int i = 0; i < parts.size(); i++)
        {
          String part = wkt(parts.get(i), latLon);
          // members of a typed multi geometry are written without their type name
          sb.append(i > 0 ? "," : "")
            .append(keepTypes ? part : part.substring(part.indexOf('(')));
        }
        return sb.append(')').toString();
      }
    }
  }

  /** "((outer),(inner),...)" of a Polygon or LinearRing element. */
  private static String polygon(Element g, boolean latLon)
  {
    if (local(g).equals("LinearRing"))
      return "((" + coordinates(g, latLon) + "))";
    StringBuilder sb = new StringBuilder("(");
    List<Element> rings = new ArrayList<Element>();
    rings(g, rings);
    for (int i = 0; i < rings.size(); i++)
      sb.append(i > 0 ? "," : "").append('(').append(coordinates(rings.get(i), latLon))
        .append(')');
    return sb.append(')').toString();
  }

  /** The LinearRings of a polygon, outer first. */
  private static void rings(Element e, List<Element> rings)
  {
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (!(c instanceof Element))
        continue;
      String n = local(c);
      if (n.equals("LinearRing"))
      {
        if (isOuter((Element) e))
          rings.add(0, (Element) c);
        else
          rings.add((Element) c);
      }
      else
        rings((Element) c, rings);
    }
  }

  private static boolean isOuter(Element boundary)
  {
    String n = local(boundary);
    return n.equals("outerBoundaryIs") || n.equals("exterior");
  }

  /** The coordinates of an element as "x y,x y,..." (from coordinates, pos, posList). */
  private static String coordinates(Element g, boolean latLon)
  {
    List<double[]> points = new ArrayList<double[]>();
    gather(g, points);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < points.size(); i++)
    {
      double[] p = points.get(i);
      double x = latLon ? p[1] : p[0];
      double y = latLon ? p[0] : p[1];
      sb.append(i > 0 ? "," : "").append(x).append(' ').append(y);
    }
    return sb.toString();
  }

  private static void gather(Element e, List<double[]> points)
  {
    String n = local(e);
    if (n.equals("coordinates"))
    {
      // "x,y x,y ..." tuples
      for (String tuple : e.getTextContent().trim().split("\\s+"))
      {
        double[] v = numbers(tuple.replace(',', ' '));
        if (v.length >= 2)
          points.add(v);
      }
      return;
    }
    if (n.equals("pos") || n.equals("posList") || n.equals("lowerCorner")
        || n.equals("upperCorner"))
    {
      int dim = 2;
      String d = e.getAttribute("srsDimension");
      if (!d.isEmpty())
        dim = Integer.parseInt(d.trim());
      double[] v = numbers(e.getTextContent());
      for (int i = 0; i + 1 < v.length; i += dim)
        points.add(new double[] {v[i], v[i + 1]});
      return;
    }
    if (n.equals("coord"))
    {
      String x = text(e, "X");
      String y = text(e, "Y");
      if (x != null && y != null)
        points.add(new double[] {Double.parseDouble(x), Double.parseDouble(y)});
      return;
    }
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
      if (c instanceof Element)
        gather((Element) c, points);
  }

  // ---- DOM helpers

  private static String local(Node n)
  {
    String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    int colon = name.indexOf(':');
    return colon >= 0 ? name.substring(colon + 1) : name;
  }

  private static Element child(Element e, String localName)
  {
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
      if (c instanceof Element && local(c).equals(localName))
        return (Element) c;
    return null;
  }

  /** The trimmed text of the first child element of that local name; null when none/blank. */
  private static String text(Element e, String localName)
  {
    Element c = child(e, localName);
    if (c == null)
      return null;
    String t = c.getTextContent().trim();
    return t.isEmpty() ? null : t;
  }

  private static double[] numbers(String text)
  {
    String t = text.trim();
    if (t.isEmpty())
      return new double[0];
    String[] parts = t.split("[\\s,]+");
    double[] v = new double[parts.length];
    for (int i = 0; i < parts.length; i++)
      v[i] = Double.parseDouble(parts[i]);
    return v;
  }
}
