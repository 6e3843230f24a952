/*
 * Stand-in for the host map server's theme descriptor: a theme named in a map request, with the
 * data source it is read from (null means the request's own data source); for a theme defined
 * inline (JDBC query, custom geometries, WFS) also how its features are obtained and drawn.
 */
package oracle.lbs.mapcommon;

public class ThemeDescriptor
{
  public String name;
  public String dataSource;

  /** Set by callers that want the features read in one pass (kept for the caller's use). */
  public boolean fastUnpickle;

  /** Style of the features and label column/style. */
  public String renderStyleName;
  public String labelColumn;
  public String labelStyleName;
  /** Columns whose values drive the render style (comma-separated), or null. */
  public String renderStyleAttributes;
  /** Columns shown as the features' attributes, with their display names. */
  public String[] hiddenInfoColumns;
  public String[] hiddenInfoNames;

  /** JDBC theme: the SQL query, its geometry column, key column and SRID (0: from the data). */
  public String query;
  public String spatialColumn;
  public String keyColumn;
  public int srid;

  /** Custom geometry theme: the geometries given inline. */
  public GeoFeature[] geoFeatures;

  /** WFS theme: service URL, SRS name, feature type, requested properties and filter. */
  public String WFS_url;
  public String WMS_SRS;
  public String featureTableName;
  public String WFS_attributeList;
  public String WFS_queryCondition;
  public String WFS_featureIds;
}
