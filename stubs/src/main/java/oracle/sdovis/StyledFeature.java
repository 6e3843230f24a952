/*
 * Stand-in for the renderer's styled feature: one feature of a theme -- its geometry (in map
 * coordinates), id, label, style (name, data source and, once resolved, the style itself), its
 * attributes (shown to users, and driving the style) and rendering rules -- plus what rendering
 * adds to it: the device shape or point, the label point and the label box.
 */
package oracle.sdovis;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.sdovis.style.Style;
import oracle.spatial.geometry.JGeometry;

public class StyledFeature
{
  private JGeometry geometry;
  private int geomType;
  private String id;
  private String label;
  private Style featureStyle;
  private String featureStyleName;
  private String dataSource;
  private Style labelStyle;
  private String labelStyleName;
  private boolean forceLabel;
  private Field[] renderableAttributes = new Field[0];
  private Field[] identifiableAttributes = new Field[0];
  private RenderingRule[] renderingRules;
  private double markerStyleOrientation;
  private int markerStyleSize;
  private String nsdpMetaInfo;
  private Shape shape;
  /** Whether shape/point were built from the geometry (rather than set). */
  private boolean renderable;
  private Point2D point;
  private Point2D labelPoint;
  private Rectangle2D mbr;

  public StyledFeature()
  {
  }

  /** Sets the geometry (map coordinates) and takes its type as the feature's type. */
  public void setGeometry(JGeometry geometry)
  {
    this.geometry = geometry;
    this.geomType = geometry == null ? 0 : geometry.getType();
    shape = null;
    point = null;
    renderable = false;
  }

  public JGeometry getGeometry()
  {
    return geometry;
  }

  /** The simple geometry type 1..7 (point, line, polygon, collection, multi-...). */
  public void setGeomType(int geomType)
  {
    this.geomType = geomType;
  }

  public int getGeomType()
  {
    return geomType;
  }

  /** The geometry's MBR {minX, minY, maxX, maxY}; all 0 without a geometry. */
  public double[] getGeomMBR()
  {
    double[] m = geometry == null ? null : geometry.getMBR();
    return m == null ? new double[4] : m;
  }

  public void setID(String id)
  {
    this.id = id;
  }

  /** The feature id; null when the theme has no key. */
  public String getID()
  {
    return id;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public String getLabel()
  {
    return label;
  }

  public void setFeatureStyle(Style style)
  {
    featureStyle = style;
  }

  /** The resolved style; null until someone resolved the style name. */
  public Style getFeatureStyle()
  {
    return featureStyle;
  }

  public void setFeatureStyleName(String name)
  {
    featureStyleName = name;
  }

  public String getFeatureStyleName()
  {
    return featureStyleName;
  }

  public void setDataSource(String dataSource)
  {
    this.dataSource = dataSource;
  }

  /** The data source the feature (and its styles) come from. */
  public String getDataSource()
  {
    return dataSource;
  }

  /** Keeps the label style once the renderer has resolved it. */
  void setLabelStyle(Style style)
  {
    labelStyle = style;
  }

  /** The resolved label style; null until the feature was labelled. */
  public Style getLabelStyle()
  {
    return labelStyle;
  }

  public void setLabelStyleName(String name)
  {
    labelStyleName = name;
  }

  public String getLabelStyleName()
  {
    return labelStyleName;
  }

  public void setForceLabel(boolean force)
  {
    forceLabel = force;
  }

  /** Whether the label is placed even where it collides with others. */
  public boolean getForceLabel()
  {
    return forceLabel;
  }

  public void setRenderableAttributes(Field[] attributes)
  {
    renderableAttributes = attributes == null ? new Field[0] : attributes;
  }

  /** The attribute values that drive the style (never null). */
  public Field[] getRenderableAttributes()
  {
    return renderableAttributes;
  }

  /** The i-th renderable attribute, or null. */
  public Field getRenderableAttribute(int i)
  {
    return i >= 0 && i < renderableAttributes.length ? renderableAttributes[i] : null;
  }

  public void setIdentifiableAttributes(Field[] attributes)
  {
    identifiableAttributes = attributes == null ? new Field[0] : attributes;
  }

  /** The attributes shown to users (never null). */
  public Field[] getIdentifiableAttributes()
  {
    return identifiableAttributes;
  }

  public void setRenderingRules(RenderingRule[] rules)
  {
    renderingRules = rules;
  }

  public RenderingRule[] getRenderingRules()
  {
    return renderingRules;
  }

  /** The marker rotation in radians (0: none). */
  public void setMarkerStyleOrientation(double radians)
  {
    markerStyleOrientation = radians;
  }

  public double getMarkerStyleOrientation()
  {
    return markerStyleOrientation;
  }

  /** The marker size in pixels that overrides the style's (0: the style's). */
  public void setMarkerStyleSize(int size)
  {
    markerStyleSize = size;
  }

  public int getMarkerStyleSize()
  {
    return markerStyleSize;
  }

  public void setNsdpMetaInfo(String info)
  {
    nsdpMetaInfo = info;
  }

  public String getNsdpMetaInfo()
  {
    return nsdpMetaInfo;
  }

  // ---- rendering state

  /**
   * Builds the device shape from the geometry with the transform (null: data coordinates); for
   * a point also the device point (of the first point of a multipoint). The shape is then the
   * renderable shape.
   */
  public void buildShapeFromGeometry(AffineTransform xf)
  {
    point = null;
    if (geometry == null)
    {
      shape = null;
      renderable = false;
      return;
    }
    shape = geometry.createShape(xf);
    renderable = true;
    int t = geomType % 10;
    if (t == 1 || t == 5)
    {
      double[] p = geometry.getPoint();
      if (p == null)
        p = geometry.getOrdinatesArray();
      if (p != null && p.length >= 2)
      {
        point = new Point2D.Double(p[0], p[1]);
        if (xf != null)
          xf.transform(point, point);
      }
    }
  }

  /**
   * Whether a device shape (for points: a device point) has been built from the geometry and not
   * replaced since.
   */
  public boolean hasRenderableShape()
  {
    int t = geomType % 10;
    return renderable && (t == 1 || t == 5 ? point != null : shape != null);
  }

  /**
   * Sets a device shape made elsewhere (e.g. clipped to a window); it is not taken as the
   * renderable shape, which is built from the geometry again when needed.
   */
  public void setShape(Shape shape)
  {
    this.shape = shape;
    renderable = false;
  }

  public Shape getShape()
  {
    return shape;
  }

  /** The device position of a point or marker. */
  public void setPoint(Point2D point)
  {
    this.point = point;
  }

  public Point2D getPoint()
  {
    return point;
  }

  /** The label anchor in map coordinates; null when none was found. */
  public void setLabelPoint(Point2D p)
  {
    labelPoint = p;
  }

  public Point2D getLabelPoint()
  {
    return labelPoint;
  }

  /** The device box of the feature's image, used to place a point's label beside it. */
  public void setMBR(Rectangle2D mbr)
  {
    this.mbr = mbr;
  }

  public Rectangle2D getMBR()
  {
    return mbr;
  }
}
