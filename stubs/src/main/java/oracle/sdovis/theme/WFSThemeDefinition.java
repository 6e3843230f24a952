/*
 * Stand-in for the renderer's WFS theme definition: a theme read from a web feature service
 * (service URL, feature type, geometry property, SRS), with its style, label and the feature
 * properties shown to users.
 */
package oracle.sdovis.theme;

import oracle.mapviewer.share.Field;

public class WFSThemeDefinition extends ThemeDefinition
{
  private final String serviceUrl;
  private final String featureType;
  private final String spatialColumn;
  private final String srsName;
  private final String renderStyleName;
  private final String labelColumn;
  private final String labelStyleName;
  private Field[] identifiableColumns = new Field[0];

  public WFSThemeDefinition(String serviceUrl, String featureType, String spatialColumn,
                            String srsName, int srid, String renderStyleName, String labelColumn,
                            String labelStyleName)
  {
    super(srid);
    this.serviceUrl = serviceUrl;
    this.featureType = featureType;
    this.spatialColumn = spatialColumn;
    this.srsName = srsName;
    this.renderStyleName = renderStyleName;
    this.labelColumn = labelColumn;
    this.labelStyleName = labelStyleName;
  }

  public String getServiceUrl()
  {
    return serviceUrl;
  }

  public String getFeatureType()
  {
    return featureType;
  }

  /** The feature property holding the geometry; null for the first geometry found. */
  public String getSpatialColumn()
  {
    return spatialColumn;
  }

  public String getSrsName()
  {
    return srsName;
  }

  public String getRenderStyleName()
  {
    return renderStyleName;
  }

  public String getLabelColumn()
  {
    return labelColumn;
  }

  public String getLabelStyleName()
  {
    return labelStyleName;
  }

  /**
   * The properties shown to users: each field's name is the property, its display name the name
   * shown.
   */
  public void setIdentifiableColumns(Field[] columns)
  {
    identifiableColumns = columns == null ? new Field[0] : columns.clone();
  }

  public Field[] getIdentifiableColumns()
  {
    return identifiableColumns.clone();
  }
}
