/*
 * Stand-in for the renderer's WFS theme: a theme whose features are read with a WFS GetFeature
 * request (HTTP GET, WFS 1.0.0) from a web feature service -- by feature ids, by an OGC filter,
 * or by the query window as bbox -- and parsed from the GML answer.
 */
package oracle.sdovis;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import oracle.mapviewer.share.Field;
import oracle.sdovis.georss.GeoFeedParser;
import oracle.sdovis.theme.WFSThemeDefinition;
import oracle.spatial.geometry.JGeometry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class WFSTheme extends Theme
{
  private final WFSThemeDefinition definition;
  private final String[] attributes;
  private final String[] styleColumns;
  private final String filter;
  private final String featureIds;

  /**
   * @param serviceUrl      the service's URL
   * @param srsName         the SRS to ask for (e.g. EPSG:4326); null for the service's own
   * @param featureType     the feature type name
   * @param spatialColumn   the geometry property; null for the first geometry found
   * @param attributeList   properties shown to users (comma-separated); null for none
   * @param styleAttributes properties driving the render style (comma-separated); null for none
   * @param condition       an OGC filter (XML), or comma-separated feature ids; null for none
   */
  public WFSTheme(String name, String dataSource, String serviceUrl, String srsName,
                  String featureType, String spatialColumn, String renderStyle,
                  String labelColumn, String labelStyle, String attributeList,
                  String styleAttributes, String condition)
  {
    super(name, dataSource);
    definition = new WFSThemeDefinition(serviceUrl, featureType, spatialColumn, srsName,
                                        GeoFeedParser.sridOf(srsName, 0), renderStyle,
                                        labelColumn, labelStyle);
    attributes = list(attributeList);
    styleColumns = list(styleAttributes);
    String c = condition == null || condition.trim().isEmpty() ? null : condition.trim();
    filter = c != null && c.startsWith("<") ? c : null;
    featureIds = c != null && !c.startsWith("<") ? c : null;
  }

  public WFSThemeDefinition getDefinition()
  {
    return definition;
  }

  protected StyledFeature[] fetch(VisContext vc) throws DataException
  {
    if (definition.getServiceUrl() == null || definition.getFeatureType() == null)
      throw new DataException("WFS theme " + getName() + " names no service URL or feature type");
    double[] window = window(vc);
    String url = requestUrl(window);
    Document doc;
    try
    {
      doc = GeoFeedParser.fetchXml(url);
    }
    catch (Exception e)
    {
      throw new DataException("WFS theme " + getName() + ": " + e.getMessage(), e);
    }
    Element root = doc.getDocumentElement();
    if (local(root).endsWith("ExceptionReport") || local(root).endsWith("ServiceExceptionReport"))
      throw new DataException("WFS theme " + getName() + ": the service reports "
                              + root.getTextContent().trim());
    List<Element> members = new ArrayList<Element>();
    members(root, members);
    List<StyledFeature> result = new ArrayList<StyledFeature>();
    for (int i = 0; i < members.size() && !isAborted(); i++)
    {
      StyledFeature f = feature(members.get(i), i, vc);
      if (f != null && interacts(f.getGeomMBR(), window))
        result.add(f);
    }
    return result.toArray(new StyledFeature[0]);
  }

  private String requestUrl(double[] window) throws DataException
  {
    String base = definition.getServiceUrl();
    StringBuilder url = new StringBuilder(base).append(base.indexOf('?') >= 0 ? '&' : '?');
    url.append("service=WFS&version=1.0.0&request=GetFeature&typeName=")
       .append(enc(definition.getFeatureType()));
    if (definition.getSrsName() != null)
      url.append("&srsName=").append(enc(definition.getSrsName()));
    if (featureIds != null)
      url.append("&featureID=").append(enc(featureIds));
    else if (filter != null)
      url.append("&filter=").append(enc(filter));
    else if (!Double.isInfinite(window[0] + window[1] + window[2] + window[3]))
      url.append("&bbox=").append(window[0]).append(',').append(window[1]).append(',')
         .append(window[2]).append(',').append(window[3]);
    return url.toString();
  }

  private StyledFeature feature(Element e, int index, VisContext vc) throws DataException
  {
    JGeometry g = null;
    try
    {
      Element geomProperty = definition.getSpatialColumn() == null ? e
          : child(e, definition.getSpatialColumn());
      if (geomProperty != null)
        g = GeoFeedParser.parseGml(geomProperty, definition.getSrid(), false);
    }
    catch (Exception ex)
    {
      throw new DataException("WFS theme " + getName() + ": a feature has an invalid geometry: "
                              + ex.getMessage(), ex);
    }
    if (g == null)
      return null;
    StyledFeature f = new StyledFeature();
    f.setGeometry(JSDOGeometry.recast(toMapSrid(g, vc)));
    f.setDataSource(getDataSource());
    String id = e.getAttribute("fid");
    if (id.isEmpty())
      id = e.getAttributeNS("http://www.opengis.net/gml", "id");
    if (id.isEmpty())
      id = e.getAttribute("gml:id");
    f.setID(id.isEmpty() ? Integer.toString(index + 1) : id);
    f.setFeatureStyleName(definition.getRenderStyleName());
    f.setLabelStyleName(definition.getLabelStyleName());
    if (definition.getLabelColumn() != null)
      f.setLabel(property(e, definition.getLabelColumn()));

    List<Field> shown = new ArrayList<Field>();
    Field[] columns = definition.getIdentifiableColumns();
    for (Field c : columns)
    {
      Field v = new Field(c.getName(), property(e, c.getName()));
      v.setDisplayName(c.getDisplayName());
      shown.add(v);
    }
    if (columns.length == 0)
      for (String a : attributes)
        shown.add(new Field(a, property(e, a)));
    f.setIdentifiableAttributes(shown.toArray(new Field[0]));

    Field[] values = new Field[styleColumns.length];
    for (int i = 0; i < values.length; i++)
    {
      String v = property(e, styleColumns[i]);
      Field numeric = new Field(styleColumns[i], v);
      values[i] = Double.isNaN(numeric.getDouble()) ? numeric
          : new Field(styleColumns[i], numeric.getDouble());
    }
    f.setRenderableAttributes(values);
    return f;
  }

  /** The features of a GetFeature answer (children of featureMember(s) or member). */
  private static void members(Element e, List<Element> out)
  {
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
    {
      if (!(c instanceof Element))
        continue;
      String n = local(c);
      if (n.equals("featureMember") || n.equals("member") || n.equals("featureMembers"))
      {
        for (Node f = c.getFirstChild(); f != null; f = f.getNextSibling())
          if (f instanceof Element)
            out.add((Element) f);
      }
      else if (n.equals("FeatureCollection"))
        members((Element) c, out);
    }
  }

  /** The text of a simple property of a feature; null when absent. */
  private static String property(Element feature, String name)
  {
    Element p = child(feature, name);
    if (p == null)
      return null;
    String t = p.getTextContent().trim();
    return t.isEmpty() ? null : t;
  }

  private static Element child(Element e, String localName)
  {
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
      if (c instanceof Element && local(c).equalsIgnoreCase(localName))
        return (Element) c;
    return null;
  }

  private static String local(Node n)
  {
    String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    int colon = name.indexOf(':');
    return colon >= 0 ? name.substring(colon + 1) : name;
  }

  private static String[] list(String s)
  {
    if (s == null || s.trim().isEmpty())
      return new String[0];
    String[] parts = s.split(",");
    for (int i = 0; i < parts.length; i++)
      parts[i] = parts[i].trim();
    return parts;
  }

  private static String enc(String s) throws DataException
  {
    try
    {
      return URLEncoder.encode(s, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      throw new DataException("UTF-8 is not supported", e);
    }
  }
}
