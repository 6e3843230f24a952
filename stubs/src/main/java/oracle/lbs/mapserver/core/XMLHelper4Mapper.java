/*
 * Stand-in for the host map server's XML request reader: turns a <map_request> element into a
 * MapRequest (the form MapRequest.toXMLString writes), a <theme> element of a request into a
 * theme descriptor, a <geoFeature> into a geo feature, and a list of <style> elements into the
 * request's dynamic styles.
 */
package oracle.lbs.mapserver.core;

import java.awt.Color;
import java.awt.Dimension;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.lbs.mapcommon.GeoFeature;
import oracle.lbs.mapcommon.MapDefinition;
import oracle.lbs.mapcommon.MapRequest;
import oracle.lbs.mapcommon.ThemeDescriptor;
import oracle.mapviewer.share.Field;
import oracle.sdovis.georss.GeoFeedParser;
import oracle.sdovis.util.XMLDOMParser;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.WKT;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Turns request XML into map server objects, and reports every malformed input as an OMSException.
 * convert reads a map_request element's attributes and its box and themes children into a
 * MapRequest, and falls back to the data source that RealWorker.getConfig names as default.
 * parseTheme adds one ThemeDescriptor to a request's map definition; when several source elements
 * are present, jdbc_query wins over custom_geom_theme, which wins over wfs_query. For a custom
 * theme it calls parseGeoFeature on every nested geoFeature. extractDynamicStyles parses a whole
 * XML string and maps each style name to that element written back out as text. All methods are
 * static and keep no state between calls. The shared attr helper trims values and treats blank
 * attributes as absent, so each null check also rejects empty or whitespace-only values.
 */
public class XMLHelper4Mapper
{
  /**
   * Reads a map request of this form (every attribute and child optional):
   * <pre>
   * &lt;map_request datasource="DEMO" basemap="DEMO_MAP" srid="8307" width="256" height="256"
   *              antialias="true" transparent="false" bgcolor="#ffffff"&gt;
   *   &lt;box&gt;minx,miny,maxx,maxy&lt;/box&gt;
   *   &lt;themes&gt;&lt;theme name="DEMO_AREAS" datasource="DEMO"/&gt;&lt;/themes&gt;
   * &lt;/map_request&gt;
   * </pre>
   * Without a datasource the host's default data source is used. Other child elements are
   * ignored.
   */
  public static MapRequest convert(XMLElement mapRequestElem, Object unused) throws OMSException
  {
    if (mapRequestElem == null || !"map_request".equals(name(mapRequestElem)))
      throw new OMSException("Not a <map_request> element");

    MapDefinition def = new MapDefinition();
    MapRequest req = new MapRequest();
    req.setMapDefinition(def);

    String dataSource = attr(mapRequestElem, "datasource");
    if (dataSource == null)
      dataSource = defaultDataSource();
    def.setMapDataSource(dataSource);
    def.setTitle("");
    def.setBaseMap(attr(mapRequestElem, "basemap"));

    String srid = attr(mapRequestElem, "srid");
    if (srid != null)
      req.setSRID(parseInt("srid", srid));

    String width = attr(mapRequestElem, "width");
    String height = attr(mapRequestElem, "height");
    if (width != null || height != null)
    {
      if (width == null || height == null)
        throw new OMSException("<map_request> needs both width and height, or neither");
      int w = parseInt("width", width);
      int h = parseInt("height", height);
      if (w <= 0 || h <= 0)
        throw new OMSException("<map_request> width and height must be positive: " + w + "x" + h);
      req.setDeviceSize(new Dimension(w, h));
    }

    String antialias = attr(mapRequestElem, "antialias");
    req.setAntiAliasing(!"false".equalsIgnoreCase(antialias));
    req.setBgTransparent("true".equalsIgnoreCase(attr(mapRequestElem, "transparent")));

    String bgcolor = attr(mapRequestElem, "bgcolor");
    if (bgcolor != null)
      req.setBackgroundColor(parseColor(bgcolor));

    for (Node n = mapRequestElem.getFirstChild(); n != null; n = n.getNextSibling())
    {
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      if ("box".equals(name(n)))
        readBox(req, n.getTextContent());
      else if ("themes".equals(name(n)))
      {
        for (Node t = n.getFirstChild(); t != null; t = t.getNextSibling())
        {
          if (t.getNodeType() != Node.ELEMENT_NODE || !"theme".equals(name(t)))
            continue;
          ThemeDescriptor td = new ThemeDescriptor();
          td.name = attr((Element) t, "name");
          if (td.name == null)
            throw new OMSException("<theme> without a name in <map_request>");
          td.dataSource = attr((Element) t, "datasource");
          def.addTheme(td);
        }
      }
    }
    return req;
  }

  /**
   * Adds the theme of a request's <theme name="..."> element to the request's map definition.
   * The element holds one of (attributes optional unless said otherwise):
   * <pre>
   * &lt;jdbc_query datasource= spatial_column="GEOM" key_column= srid= render_style= (required)
   *             label_column= label_style= style_columns="A,B"&gt;select ...&lt;/jdbc_query&gt;
   * &lt;custom_geom_theme datasource= srid= render_style= label_style=&gt;
   *   &lt;geoFeature .../&gt; ... (see parseGeoFeature) &lt;/custom_geom_theme&gt;
   * &lt;wfs_query datasource= service_url= (required) feature_name= (required) srs=
   *             spatial_column= render_style= label_column= label_style=
   *             feature_attributes="A,B" style_columns="A,B" feature_ids="id1,id2"&gt;
   *   &lt;query_condition&gt;an OGC filter&lt;/query_condition&gt; &lt;/wfs_query&gt;
   * </pre>
   * or none of them (a theme of the data source named by the element's datasource attribute),
   * and optionally &lt;hidden_info&gt;&lt;field column= name=/&gt;...&lt;/hidden_info&gt;.
   */
  public static void parseTheme(XMLElement theme, MapRequest req) throws OMSException
  {
    if (theme == null || !"theme".equals(name(theme)))
      throw new OMSException("Not a <theme> element");
    if (req.getMapDefinition() == null)
      req.setMapDefinition(new MapDefinition());
    ThemeDescriptor td = new ThemeDescriptor();
    td.name = attr(theme, "name");
    if (td.name == null)
      throw new OMSException("<theme> without a name");
    td.dataSource = attr(theme, "datasource");

    Element jdbc = child(theme, "jdbc_query");
    Element custom = child(theme, "custom_geom_theme");
    Element wfs = child(theme, "wfs_query");
    Element source = jdbc != null ? jdbc : custom != null ? custom : wfs;
    if (source != null)
    {
      if (attr(source, "datasource") != null)
        td.dataSource = attr(source, "datasource");
      td.renderStyleName = attr(source, "render_style");
      td.labelColumn = attr(source, "label_column");
      td.labelStyleName = attr(source, "label_style");
      td.spatialColumn = attr(source, "spatial_column");
      td.renderStyleAttributes = attr(source, "style_columns");
      td.srid = attr(source, "srid") == null ? 0 : parseInt("srid", attr(source, "srid"));
    }
    if (jdbc != null)
    {
      td.query = jdbc.getTextContent().trim();
      td.keyColumn = attr(jdbc, "key_column");
      if (td.query.isEmpty())
        throw new OMSException("<jdbc_query> of theme " + td.name + " has no query");
    }
    else if (custom != null)
    {
      List<GeoFeature> list = new ArrayList<GeoFeature>();
      NodeList features = custom.getElementsByTagName("geoFeature");
      for (int i = 0; i < features.getLength(); i++)
        list.add(parseGeoFeature(features.item(i), td.dataSource));
      td.geoFeatures = list.toArray(new GeoFeature[0]);
    }
    else if (wfs != null)
    {
      td.WFS_url = attr(wfs, "service_url");
      td.featureTableName = attr(wfs, "feature_name");
      if (td.WFS_url == null || td.featureTableName == null)
        throw new OMSException("<wfs_query> of theme " + td.name
                               + " needs service_url and feature_name");
      td.WMS_SRS = attr(wfs, "srs");
      td.WFS_attributeList = attr(wfs, "feature_attributes");
      td.WFS_featureIds = attr(wfs, "feature_ids");
      Element condition = child(wfs, "query_condition");
      if (condition != null)
      {
        Element filter = firstElement(condition);
        String text = filter != null ? serialize(filter) : condition.getTextContent().trim();
        td.WFS_queryCondition = text.isEmpty() ? null : text;
      }
    }

    Element hidden = child(theme, "hidden_info");
    if (hidden != null)
    {
      NodeList fields = hidden.getElementsByTagName("field");
      List<String> columns = new ArrayList<String>();
      List<String> names = new ArrayList<String>();
      for (int i = 0; i < fields.getLength(); i++)
      {
        String column = attr((Element) fields.item(i), "column");
        if (column == null)
          continue;
        columns.add(column);
        String n = attr((Element) fields.item(i), "name");
        names.add(n != null ? n : column);
      }
      td.hiddenInfoColumns = columns.toArray(new String[0]);
      td.hiddenInfoNames = names.toArray(new String[0]);
    }
    req.getMapDefinition().addTheme(td);
  }

  /**
   * Reads a feature given in a request:
   * <pre>
   * &lt;geoFeature id= label= render_style= label_style= datasource= srid=&gt;
   *   &lt;geometricProperty&gt;SDO_GEOMETRY(...), well-known text or a GML geometry
   *   &lt;/geometricProperty&gt;
   *   &lt;attribute name="POP" value="1000"/&gt; ...
   * &lt;/geoFeature&gt;
   * </pre>
   * Without geometricProperty the element's own text (or GML) is the geometry. Attribute values
   * that are numbers are kept as numbers.
   */
  public static GeoFeature parseGeoFeature(Node node, String dataSource) throws OMSException
  {
    if (!(node instanceof Element))
      throw new OMSException("A geoFeature is not an element");
    Element e = (Element) node;
    Element gp = child(e, "geometricProperty");
    Element holder = gp != null ? gp : e;
    int srid = attr(e, "srid") == null ? 0 : parseInt("srid", attr(e, "srid"));
    JGeometry g;
    try
    {
      Element gml = firstElement(holder);
      if (gml != null && !"attribute".equals(name(gml)))
        g = GeoFeedParser.parseGml(gml, srid, false);
      else
      {
        String text = gp != null ? gp.getTextContent().trim() : ownText(e);
        if (text.isEmpty())
          throw new OMSException("geoFeature " + attr(e, "id") + " has no geometry");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        g = text.toUpperCase().startsWith("SDO_GEOMETRY") ? JGeometry.load(bytes)
            : new WKT().toJGeometry(bytes);
      }
    }
    catch (OMSException ex)
    {
      throw ex;
    }
    catch (Exception ex)
    {
      throw new OMSException("geoFeature " + attr(e, "id") + " has an invalid geometry: "
                             + ex.getMessage(), ex);
    }
    if (g == null)
      throw new OMSException("geoFeature " + attr(e, "id") + " has no geometry");
    if (srid > 0)
      g.setSRID(srid);

    List<Field> attributes = new ArrayList<Field>();
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (!(c instanceof Element) || !"attribute".equals(name(c)))
        continue;
      String n = attr((Element) c, "name");
      if (n == null)
        continue;
      String v = ((Element) c).getAttribute("value");
      Field text = new Field(n, v);
      attributes.add(Double.isNaN(text.getDouble()) ? text : new Field(n, text.getDouble()));
    }
    String ds = attr(e, "datasource");
    return new GeoFeature(g, attr(e, "id"), attr(e, "label"), attr(e, "render_style"),
                          attr(e, "label_style"), ds != null ? ds : dataSource,
                          attributes.toArray(new Field[0]));
  }

  /**
   * The styles of a request (any element holding &lt;style name="..."&gt; elements): style name
   * to the style's XML text.
   */
  public static Hashtable extractDynamicStyles(String xml) throws OMSException
  {
    Hashtable styles = new Hashtable();
    Document doc;
    try
    {
      DOMParser parser = new DOMParser();
      parser.setEntityResolver(new XMLDOMParser.MyResolver());
      parser.parse(new InputSource(new StringReader(xml)));
      doc = parser.getDocument();
    }
    catch (Exception e)
    {
      throw new OMSException("The dynamic styles are not valid XML: " + e.getMessage(), e);
    }
    NodeList list = doc.getElementsByTagName("style");
    for (int i = 0; i < list.getLength(); i++)
    {
      Element style = (Element) list.item(i);
      String n = attr(style, "name");
      if (n == null)
        throw new OMSException("A dynamic style has no name");
      styles.put(n, serialize(style));
    }
    return styles;
  }

  private static Element child(Element e, String name)
  {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && name.equals(name(n)))
        return (Element) n;
    return null;
  }

  private static Element firstElement(Element e)
  {
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element)
        return (Element) n;
    return null;
  }

  /** The element's own text (not that of its child elements), trimmed. */
  private static String ownText(Element e)
  {
    StringBuilder sb = new StringBuilder();
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
      if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
        sb.append(n.getNodeValue());
    return sb.toString().trim();
  }

  /** An element as XML text (without XML declaration). */
  private static String serialize(Element e) throws OMSException
  {
    try
    {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter out = new StringWriter();
      t.transform(new DOMSource(e), new StreamResult(out));
      return out.toString();
    }
    catch (Exception ex)
    {
      throw new OMSException("Cannot write XML: " + ex.getMessage(), ex);
    }
  }

  private static String defaultDataSource() throws OMSException
  {
    String name = null;
    try
    {
      MapperConfig.DataSource ds = RealWorker.getConfig().getDefaultDataSource();
      if (ds != null)
        name = ds.name;
    }
    catch (RuntimeException e)
    {
      throw new OMSException("<map_request> names no data source and the host configuration "
                             + "cannot be read", e);
    }
    if (name == null || name.trim().length() == 0)
      throw new OMSException("<map_request> names no data source and the host has no default "
                             + "data source");
    return name.trim();
  }

  private static void readBox(MapRequest req, String text) throws OMSException
  {
    String[] parts = text == null ? new String[0] : text.trim().split("\\s*,\\s*");
    if (parts.length != 4)
      throw new OMSException("<box> needs minx,miny,maxx,maxy: " + text);
    double[] v = new double[4];
    for (int i = 0; i < 4; i++)
    {
      try
      {
        v[i] = Double.parseDouble(parts[i]);
      }
      catch (NumberFormatException e)
      {
        throw new OMSException("<box> has a value that is not a number: " + text);
      }
    }
    req.setQueryWindow(v[0], v[1], v[2], v[3]);
  }

  private static String name(Node n)
  {
    return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
  }

  /**
   * The trimmed attribute value, or null when the attribute is absent or blank.
   */
  private static String attr(Element e, String name)
  {
    String v = e.getAttribute(name);
    if (v == null || v.trim().length() == 0)
      return null;
    return v.trim();
  }

  private static int parseInt(String what, String value) throws OMSException
  {
    try
    {
      return Integer.parseInt(value);
    }
    catch (NumberFormatException e)
    {
      throw new OMSException("<map_request> " + what + " is not an integer: " + value);
    }
  }

  /**
   * #rrggbb, or #aarrggbb with alpha.
   */
  private static Color parseColor(String s) throws OMSException
  {
    String hex = s.startsWith("#") ? s.substring(1) : null;
    try
    {
      if (hex != null && hex.length() == 6)
        return new Color(Integer.parseInt(hex, 16));
      if (hex != null && hex.length() == 8)
        return new Color((int) Long.parseLong(hex, 16), true);
    }
    catch (NumberFormatException e)
    {
      // reported below
    }
    throw new OMSException("<map_request> bgcolor is not #rrggbb or #aarrggbb: " + s);
  }
}
