/*
 * Stand-in for the host map server's geo feature: one feature given inline in a request (a
 * <geoFeature> of a local theme), with its geometry, id, label, style and attributes.
 */
package oracle.lbs.mapcommon;

import oracle.mapviewer.share.Field;
import oracle.spatial.geometry.JGeometry;

public class GeoFeature
{
  private final JGeometry geometry;
  private final String id;
  private final String label;
  private final String renderStyle;
  private final String labelStyle;
  private final String dataSource;
  private final Field[] attributes;

  public GeoFeature(JGeometry geometry, String id, String label, String renderStyle,
                    String labelStyle, String dataSource, Field[] attributes)
  {
    this.geometry = geometry;
    this.id = id;
    this.label = label;
    this.renderStyle = renderStyle;
    this.labelStyle = labelStyle;
    this.dataSource = dataSource;
    this.attributes = attributes == null ? new Field[0] : attributes;
  }

  public JGeometry getGeometry()
  {
    return geometry;
  }

  public String getId()
  {
    return id;
  }

  public String getLabel()
  {
    return label;
  }

  public String getRenderStyle()
  {
    return renderStyle;
  }

  public String getLabelStyle()
  {
    return labelStyle;
  }

  public String getDataSource()
  {
    return dataSource;
  }

  public Field[] getAttributes()
  {
    return attributes.clone();
  }
}
