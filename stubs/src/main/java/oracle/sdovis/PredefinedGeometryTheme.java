/*
 * Stand-in for the renderer's predefined geometry theme: a theme whose features are rows of a
 * database table (a theme of USER_SDO_THEMES) or of a SQL query (a JDBC theme), one feature per
 * row and styling rule; the geometry column holds the SDO_GEOMETRY text. Preparing it keeps the
 * rows whose geometry interacts with the query window.
 *
 * Styling rules of a USER_SDO_THEMES row (every attribute optional except the style):
 * <pre>
 * &lt;styling_rules key_column="ID" highlight_style="C.BLUE" caching="NORMAL|ALL|NONE"&gt;
 *   &lt;hidden_info&gt;&lt;field column="NAME" name="Name"/&gt;&lt;/hidden_info&gt;
 *   &lt;rule column="POP" sub_style="M.X" sub_column="SIZE" sub_style_change="..."&gt;
 *     &lt;features style="C.RED"&gt;SQL condition, may use :1, :2 binds&lt;/features&gt;
 *     &lt;label column="NAME" style="T.NAME"/&gt;
 *   &lt;/rule&gt;
 * &lt;/styling_rules&gt;
 * </pre>
 * Without key_column the row id (_ROWID_) is the feature id.
 */
package oracle.sdovis;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Pattern;

import oracle.lbs.mapcommon.ThemeDescriptor;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.theme.PredGeomThemeDefinition;
import oracle.sdovis.util.XMLDOMParser;
import oracle.spatial.geometry.JGeometry;
import oracle.xml.parser.v2.DOMParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Runs one SQL select per styling rule over a single connection released in finally, stopping
 * between rules or rows once the theme is aborted. The select list holds checked, upper-cased
 * identifiers, geometry first, then key, label, info and style columns without duplicates;
 * parameters are bound up to the statement's bind count, geometries as their full text. A row's
 * geometry takes the definition's SRID when it has none, is moved to the map SRID, and must meet
 * the window and any operator to become a feature. Definitions come from a USER_SDO_THEMES row's
 * styling-rules XML or, as one rule, from a JDBC theme descriptor.
 */
public class PredefinedGeometryTheme extends Theme
{
  /** Table and column names must look like (qualified) identifiers. */
  private static final Pattern IDENTIFIER =
    Pattern.compile("[A-Za-z_][A-Za-z0-9_$#]*(\\.[A-Za-z_][A-Za-z0-9_$#]*)?");

  private final PredGeomThemeDefinition definition;
  private final Object[] parameters;

  /**
   * @param parameters values of the :1, :2 ... binds of the rule conditions (or of the query);
   *                   null for none
   */
  public PredefinedGeometryTheme(String dataSource, PredGeomThemeDefinition definition,
                                 Object[] parameters)
  {
    super(definition.getName(), dataSource);
    this.definition = definition;
    this.parameters = parameters == null ? new Object[0] : parameters.clone();
  }

  public PredGeomThemeDefinition getDefinition()
  {
    return definition;
  }

  protected StyledFeature[] fetch(VisContext vc) throws DataException
  {
    List<StyledFeature> list = query(vc, null, true);
    return list.toArray(new StyledFeature[0]);
  }

  /**
   * The features that pass the operator (and, when useQueryWindow is set, interact with the
   * context's query window); the theme's own features are left as they are.
   */
  public Vector fetchStyledFeatures(SpatialOp op, VisContext vc, boolean useQueryWindow)
    throws DataException
  {
    return new Vector<StyledFeature>(query(vc, op, useQueryWindow));
  }

  private List<StyledFeature> query(VisContext vc, SpatialOp op, boolean useQueryWindow)
    throws DataException
  {
    double[] window = useQueryWindow ? window(vc)
        : new double[] {Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
                        Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
    List<StyledFeature> result = new ArrayList<StyledFeature>();
    Connection conn = null;
    try
    {
      conn = DSUtil.getDBConnection(getDataSource(), null);
      for (PredGeomThemeDefinition.Rule rule : definition.getRules())
      {
        if (isAborted())
          break;
        queryRule(conn, rule, vc, op, window, result);
      }
    }
    catch (SQLException e)
    {
      throw new DataException("Cannot read the features of theme " + getName() + ": "
                              + e.getMessage(), e);
    }
    finally
    {
      DSUtil.closeDBConnection(conn, getDataSource());
    }
    return result;
  }

  private void queryRule(Connection conn, PredGeomThemeDefinition.Rule rule, VisContext vc,
                         SpatialOp op, double[] window, List<StyledFeature> result)
    throws SQLException, DataException
  {
    // select list: geometry, key, label, info columns, style columns
    Set<String> columns = new LinkedHashSet<String>();
    columns.add(column(definition.getGeomColumn()));
    String key = definition.getKeyColumn();
    if (key != null)
      columns.add(column(key));
    if (rule.labelColumn != null)
      columns.add(column(rule.labelColumn));
    for (String c : definition.getInfoColumns())
      columns.add(column(c));
    for (String c : styleColumns(rule))
      columns.add(column(c));
    List<String> names = new ArrayList<String>(columns);

    StringBuilder sql = new StringBuilder("select ");
    for (int i = 0; i < names.size(); i++)
      sql.append(i > 0 ? ", " : "").append(names.get(i));
    if (definition.getBaseTable() != null)
      sql.append(" from ").append(column(definition.getBaseTable()));
    else
      sql.append(" from (").append(definition.getQuery()).append(") q");
    if (rule.condition != null)
      sql.append(" where (").append(rule.condition).append(')');

    PreparedStatement ps = conn.prepareStatement(sql.toString());
    try
    {
      int binds = ps.getParameterMetaData().getParameterCount();
      for (int i = 0; i < binds && i < parameters.length; i++)
      {
        Object p = parameters[i];
        ps.setObject(i + 1, p instanceof JGeometry ? ((JGeometry) p).toStringFull() : p);
      }
      ResultSet rs = ps.executeQuery();
      while (rs.next() && !isAborted())
      {
        String text = rs.getString(1);
        if (text == null)
          continue;
        JGeometry g = JGeometry.load(text.getBytes(StandardCharsets.UTF_8));
        if (g == null)
          continue;
        if (g.getSRID() <= 0 && definition.getSrid() > 0)
          g.setSRID(definition.getSrid());
        g = toMapSrid(g, vc);
        if (!interacts(g.getMBR(), window) || (op != null && !op.test(g)))
          continue;
        result.add(feature(rs, names, rule, g));
      }
    }
    finally
    {
      ps.close();
    }
  }

  private StyledFeature feature(ResultSet rs, List<String> names,
                                PredGeomThemeDefinition.Rule rule, JGeometry g)
    throws SQLException
  {
    StyledFeature f = new StyledFeature();
    f.setGeometry(JSDOGeometry.recast(g));
    f.setDataSource(getDataSource());
    f.setFeatureStyleName(rule.styleName);
    f.setLabelStyleName(rule.labelStyleName);
    String key = definition.getKeyColumn();
    if (key != null)
      f.setID(rs.getString(names.indexOf(column(key)) + 1));
    if (rule.labelColumn != null)
      f.setLabel(rs.getString(names.indexOf(column(rule.labelColumn)) + 1));

    String[] info = definition.getInfoColumns();
    String[] infoNames = definition.getInfoNames();
    Field[] attrs = new Field[info.length];
    for (int i = 0; i < info.length; i++)
    {
      attrs[i] = field(rs, names.indexOf(column(info[i])) + 1, info[i]);
      if (i < infoNames.length && infoNames[i] != null)
        attrs[i].setDisplayName(infoNames[i]);
    }
    f.setIdentifiableAttributes(attrs);

    List<String> styleColumns = styleColumns(rule);
    Field[] values = new Field[styleColumns.size()];
    for (int i = 0; i < values.length; i++)
      values[i] = field(rs, names.indexOf(column(styleColumns.get(i))) + 1,
                        styleColumns.get(i));
    f.setRenderableAttributes(values);
    f.setRenderingRules(renderingRules());
    return f;
  }

  /** The rendering rules of the theme, one per styling rule. */
  private RenderingRule[] renderingRules()
  {
    PredGeomThemeDefinition.Rule[] rules = definition.getRules();
    RenderingRule[] out = new RenderingRule[rules.length];
    for (int i = 0; i < rules.length; i++)
      out[i] = new RenderingRule(rules[i].styleName, rules[i].columns, rules[i].subStyleName,
                                 rules[i].subColumns, rules[i].subStyleChange);
    return out;
  }

  private static List<String> styleColumns(PredGeomThemeDefinition.Rule rule)
  {
    List<String> list = new ArrayList<String>();
    if (rule.columns != null)
      for (String c : rule.columns)
        list.add(c);
    if (rule.subColumns != null)
      for (String c : rule.subColumns)
        list.add(c);
    return list;
  }

  /** A column value as a field: numbers as numbers, anything else as text. */
  static Field field(ResultSet rs, int index, String name) throws SQLException
  {
    Object v = rs.getObject(index);
    if (v instanceof Number)
      return new Field(name, ((Number) v).doubleValue());
    return new Field(name, v == null ? null : rs.getString(index));
  }

  /** The upper-cased column name after checking that it is an identifier. */
  private static String column(String name) throws IllegalArgumentException
  {
    String n = name.trim();
    if (!IDENTIFIER.matcher(n).matches())
      throw new IllegalArgumentException("Not a column or table name: " + name);
    return n.toUpperCase(Locale.ROOT);
  }

  // ---- definitions

  /**
   * The definition of a JDBC theme: the descriptor's query, geometry column (default GEOM), key
   * column (none: features have no id), SRID, style, label and info columns.
   */
  public static PredGeomThemeDefinition fromDescriptor(ThemeDescriptor td) throws DataException
  {
    if (td.query == null || td.query.trim().isEmpty())
      throw new DataException("JDBC theme " + td.name + " has no query");
    if (td.renderStyleName == null)
      throw new DataException("JDBC theme " + td.name + " names no render style");
    PredGeomThemeDefinition.Rule rule =
      new PredGeomThemeDefinition.Rule(td.renderStyleName, list(td.renderStyleAttributes), null,
                                       td.labelColumn, td.labelStyleName, null, null, null);
    return new PredGeomThemeDefinition(td.name, null, td.query.trim(),
                                       td.spatialColumn != null ? td.spatialColumn : "GEOM",
                                       td.keyColumn, td.srid,
                                       new PredGeomThemeDefinition.Rule[] {rule},
                                       td.hiddenInfoColumns, td.hiddenInfoNames, null,
                                       PredGeomThemeDefinition.CACHING_NORMAL);
  }

  /**
   * The definition of a theme of USER_SDO_THEMES of the data source; null when there is no such
   * theme.
   */
  static PredGeomThemeDefinition load(String dataSource, String themeName) throws DataException
  {
    Connection conn = null;
    try
    {
      conn = DSUtil.getDBConnection(dataSource, null);
      PreparedStatement ps = conn.prepareStatement(
        "select NAME, BASE_TABLE, GEOMETRY_COLUMN, STYLING_RULES from USER_SDO_THEMES "
        + "where upper(NAME)=?");
      try
      {
        ps.setString(1, themeName.trim().toUpperCase(Locale.ROOT));
        ResultSet rs = ps.executeQuery();
        if (!rs.next())
          return null;
        return fromStylingRules(rs.getString(1), rs.getString(2), rs.getString(3),
                                rs.getString(4));
      }
      finally
      {
        ps.close();
      }
    }
    catch (SQLException e)
    {
      throw new DataException("Cannot read theme " + themeName + ": " + e.getMessage(), e);
    }
    finally
    {
      DSUtil.closeDBConnection(conn, dataSource);
    }
  }

  private static PredGeomThemeDefinition fromStylingRules(String name, String table,
                                                          String geomColumn, String rulesXml)
    throws DataException
  {
    if (table == null || geomColumn == null || !IDENTIFIER.matcher(table.trim()).matches()
        || !IDENTIFIER.matcher(geomColumn.trim()).matches())
      throw new DataException("Theme " + name + " has an invalid base table or geometry column");
    Element root;
    try
    {
      DOMParser parser = new DOMParser();
      parser.setEntityResolver(new XMLDOMParser.MyResolver());
      parser.parse(new InputSource(new StringReader(rulesXml == null ? "" : rulesXml)));
      Document doc = parser.getDocument();
      root = doc.getDocumentElement();
    }
    catch (Exception e)
    {
      throw new DataException("Theme " + name + " has invalid styling rules: " + e.getMessage(),
                              e);
    }

    List<String> infoColumns = new ArrayList<String>();
    List<String> infoNames = new ArrayList<String>();
    NodeList fields = root.getElementsByTagName("field");
    for (int i = 0; i < fields.getLength(); i++)
    {
      Element f = (Element) fields.item(i);
      String column = attr(f, "column");
      if (column == null)
        continue;
      infoColumns.add(column);
      infoNames.add(attr(f, "name") != null ? attr(f, "name") : column);
    }

    List<PredGeomThemeDefinition.Rule> rules = new ArrayList<PredGeomThemeDefinition.Rule>();
    NodeList ruleList = root.getElementsByTagName("rule");
    for (int i = 0; i < ruleList.getLength(); i++)
    {
      Element r = (Element) ruleList.item(i);
      Element features = child(r, "features");
      if (features == null || attr(features, "style") == null)
        throw new DataException("A styling rule of theme " + name + " names no style");
      String condition = features.getTextContent().trim();
      Element label = child(r, "label");
      rules.add(new PredGeomThemeDefinition.Rule(attr(features, "style"),
                                                 list(attr(r, "column")),
                                                 condition.isEmpty() ? null : condition,
                                                 label == null ? null : attr(label, "column"),
                                                 label == null ? null : attr(label, "style"),
                                                 attr(r, "sub_style"),
                                                 list(attr(r, "sub_column")),
                                                 attr(r, "sub_style_change")));
    }
    if (rules.isEmpty())
      throw new DataException("Theme " + name + " has no styling rule");

    String caching = attr(root, "caching");
    int mode = "NONE".equalsIgnoreCase(caching) ? PredGeomThemeDefinition.CACHING_NONE
        : "ALL".equalsIgnoreCase(caching) ? PredGeomThemeDefinition.CACHING_ALL
        : PredGeomThemeDefinition.CACHING_NORMAL;
    String key = attr(root, "key_column");
    return new PredGeomThemeDefinition(name, table.trim(), null, geomColumn.trim(),
                                       key != null ? key : "_ROWID_", 0,
                                       rules.toArray(new PredGeomThemeDefinition.Rule[0]),
                                       infoColumns.toArray(new String[0]),
                                       infoNames.toArray(new String[0]),
                                       attr(root, "highlight_style"), mode);
  }

  private static Element child(Element e, String name)
  {
    NodeList list = e.getElementsByTagName(name);
    return list.getLength() == 0 ? null : (Element) list.item(0);
  }

  /** The trimmed attribute, or null when absent or blank. */
  private static String attr(Element e, String name)
  {
    String v = e.getAttribute(name);
    return v == null || v.trim().isEmpty() ? null : v.trim();
  }

  /** A comma-separated list, or null when blank. */
  static String[] list(String s)
  {
    if (s == null || s.trim().isEmpty())
      return null;
    String[] parts = s.split(",");
    for (int i = 0; i < parts.length; i++)
      parts[i] = parts[i].trim();
    return parts;
  }
}
