/*
 * Stand-in for the renderer's predefined geometry theme definition: where a theme's features come
 * from (a base table, or a SQL query for a JDBC theme), its geometry and key columns, its styling
 * rules (style, attribute columns, condition, label), the attributes shown to users, its
 * highlight style and caching mode.
 */
package oracle.sdovis.theme;

public class PredGeomThemeDefinition extends ThemeDefinition
{
  /** Caching modes: images of features may be cached (normal, all) or not (none). */
  public static final int CACHING_NORMAL = 1;
  public static final int CACHING_ALL = 2;
  public static final int CACHING_NONE = 3;

  /** One styling rule: the features that meet its condition are drawn with its style. */
  public static class Rule
  {
    public final String styleName;
    /** Columns driving the style (e.g. of a bucket style); null for none. */
    public final String[] columns;
    /** SQL condition on the base table; null for all rows. */
    public final String condition;
    public final String labelColumn;
    public final String labelStyleName;
    public final String subStyleName;
    public final String[] subColumns;
    public final String subStyleChange;

    public Rule(String styleName, String[] columns, String condition, String labelColumn,
                String labelStyleName, String subStyleName, String[] subColumns,
                String subStyleChange)
    {
      this.styleName = styleName;
      this.columns = columns;
      this.condition = condition;
      this.labelColumn = labelColumn;
      this.labelStyleName = labelStyleName;
      this.subStyleName = subStyleName;
      this.subColumns = subColumns;
      this.subStyleChange = subStyleChange;
    }
  }

  private final String name;
  private final String baseTable;
  private final String query;
  private final String geomColumn;
  private final String keyColumn;
  private final Rule[] rules;
  private final String[] infoColumns;
  private final String[] infoNames;
  private final String highlightStyleName;
  private final int cachingMode;

  /**
   * @param baseTable table of the features (null for a JDBC theme)
   * @param query     SQL query of a JDBC theme (null for a table theme)
   * @param srid      SRID of the geometries; 0 when it is taken from each geometry
   */
  public PredGeomThemeDefinition(String name, String baseTable, String query, String geomColumn,
                                 String keyColumn, int srid, Rule[] rules, String[] infoColumns,
                                 String[] infoNames, String highlightStyleName, int cachingMode)
  {
    super(srid);
    this.name = name;
    this.baseTable = baseTable;
    this.query = query;
    this.geomColumn = geomColumn;
    this.keyColumn = keyColumn;
    this.rules = rules == null ? new Rule[0] : rules.clone();
    this.infoColumns = infoColumns == null ? new String[0] : infoColumns.clone();
    this.infoNames = infoNames == null ? this.infoColumns.clone() : infoNames.clone();
    this.highlightStyleName = highlightStyleName;
    this.cachingMode = cachingMode;
  }

  public String getName()
  {
    return name;
  }

  public String getBaseTable()
  {
    return baseTable;
  }

  public String getQuery()
  {
    return query;
  }

  public String getGeomColumn()
  {
    return geomColumn;
  }

  /** The column whose value is the feature id; null when features have none. */
  public String getKeyColumn()
  {
    return keyColumn;
  }

  public Rule[] getRules()
  {
    return rules.clone();
  }

  public String[] getInfoColumns()
  {
    return infoColumns.clone();
  }

  /** The display names of the info columns, in the same order. */
  public String[] getInfoNames()
  {
    return infoNames.clone();
  }

  /** The style selected features are highlighted with; null for none. */
  public String getHighlightStyleName()
  {
    return highlightStyleName;
  }

  /** One of CACHING_NORMAL, CACHING_ALL, CACHING_NONE. */
  public int getCachingMode()
  {
    return cachingMode;
  }
}
