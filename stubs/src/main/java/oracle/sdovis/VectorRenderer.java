/*
 * Stand-in for the renderer's vector renderer: draws styled features on a Graphics2D through the
 * context's data-to-device transform -- areas filled and outlined, lines stroked (put off until
 * the context's cased lines are drawn, so that they lie on top), points and any feature drawn
 * with a point symbol (marker, chart) marked at their points or label anchor -- and draws labels
 * where they do not collide with the labels and markers drawn before.
 */
package oracle.sdovis;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.MarkerStyleModifiers;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.BarChartStyle;
import oracle.sdovis.stylex.BucketStyle;
import oracle.sdovis.stylex.PieChartStyle;
import oracle.sdovis.stylex.VariablePieChartStyle;
import oracle.sdovis.util.Util;

public class VectorRenderer
{
  public VectorRenderer()
  {
  }

  /** Starts a rendering with the context: no lines are waiting to be drawn. */
  public void prepare(VisContext vc)
  {
    vc.getCasedLines().clear();
  }

  /**
   * Draws the feature with its style (resolved when only its name is known).
   *
   * @return the feature's label anchor in map coordinates; null when nothing was drawn
   */
  public static Point2D renderStyledFeature(Graphics2D g, StyledFeature sf, VisContext vc)
  {
    Style style = resolveStyle(sf, vc);
    if (style == null || sf.getGeometry() == null)
      return null;
    if (!sf.hasRenderableShape())
      sf.buildShapeFromGeometry(vc.getAffineXF());
    Shape shape = sf.getShape();
    if (shape == null)
      return null;
    setAntialiasing(g, vc);
    int kind = sf.getGeomType() % 10;
    Point2D anchor = anchor(sf, shape, kind);
    if (kind == 1 || kind == 5)
      drawPoints(g, style, sf, shape, vc);
    else if (isPointSymbol(style))
      drawSymbol(g, style, sf, anchor, vc);
    else if ((kind == 2 || kind == 6) && style instanceof StyleLine)
      vc.getCasedLines().add(shape, style, sf.getGeomType(), style.convertToPixelSize(vc),
                             g.getTransform());
    else
      style.apply(sf, g, shape, sf.getGeomType(), value(sf, style), null, null, null,
                  style.convertToPixelSize(vc));
    return toData(anchor, vc);
  }

  /**
   * Draws the feature's point symbol at its device point (or, without one, at its points or
   * label anchor); with withLabel the next marker sequence text (or, when the context numbers no
   * markers, the feature's label) is written on it.
   */
  public static void renderStyledPoint(Graphics2D g, StyledFeature sf, VisContext vc,
                                       boolean withLabel)
  {
    Style style = resolveStyle(sf, vc);
    if (style == null)
      return;
    setAntialiasing(g, vc);
    Point2D p = sf.getPoint();
    if (p == null)
    {
      if (!sf.hasRenderableShape())
        sf.buildShapeFromGeometry(vc.getAffineXF());
      p = sf.getPoint();
      if (p == null && sf.getShape() != null)
        p = anchor(sf, sf.getShape(), sf.getGeomType() % 10);
      if (p == null)
        return;
    }
    drawSymbol(g, style, sf, p, vc);
    if (!withLabel)
      return;
    String text = vc.isMarkerSequenceEnabled() ? vc.nextMarkerSequence() : sf.getLabel();
    if (text == null || text.isEmpty())
      return;
    Style ts = StyleFactory.getDefaultTextStyle();
    ts.apply(sf, g, pointShape(p), 1, text, null, null, null, null);
  }

  /**
   * Writes the feature's label with its label style (a text style) beside its point or on its
   * label anchor, unless it collides with a label or marker drawn before (a feature that forces
   * its label is always labelled). The label box goes into boundary[0..3] (x, y, width, height),
   * the anchor into boundary[4..5]; boundary is left as it is when no label is written.
   */
  public void labelStyledFeature(Graphics2D g, StyledFeature sf, float[] boundary,
                                 boolean unused1, boolean unused2, boolean unused3,
                                 VisContext vc) throws StyleNotApplicableException
  {
    String text = sf.getLabel();
    if (text == null || text.trim().isEmpty())
      return;
    Style style = sf.getLabelStyle();
    if (style == null && sf.getLabelStyleName() != null)
      style = MapMaker.getStyleWithName(sf.getLabelStyleName(), sf.getDataSource(), vc);
    if (style == null)
      style = StyleFactory.getDefaultTextStyle();
    if (!(style instanceof StyleText))
      throw new StyleNotApplicableException("The label style " + sf.getLabelStyleName()
                                            + " is not a text style");
    StyleText ts = (StyleText) style;
    sf.setLabelStyle(ts);
    if (!sf.hasRenderableShape())
      sf.buildShapeFromGeometry(vc.getAffineXF());

    int kind = sf.getGeomType() % 10;
    double cx;
    double cy;
    Rectangle2D box;
    if ((kind == 1 || kind == 5) && sf.getPoint() != null)
    {
      TextPlacementInfo info =
        TextLabeler.findTextLabelPointOnPointFeature(sf, ts, text, sf.getForceLabel(), vc);
      if (info == null)
        return;
      cx = info.getTextCenterX();
      cy = info.getTextCenterY();
      box = info.getTextShapeMBR();
    }
    else
    {
      Point2D anchor = null;
      if (sf.getLabelPoint() != null && vc.getAffineXF() != null)
        anchor = vc.getAffineXF().transform(sf.getLabelPoint(), null);
      else if (sf.getShape() != null)
        anchor = anchor(sf, sf.getShape(), kind);
      if (anchor == null)
        return;
      Rectangle2D b = TextLabeler.textBounds(ts, text);
      cx = anchor.getX();
      cy = anchor.getY();
      if (!sf.getForceLabel() && TextLabeler.collides(vc, cx - b.getWidth() / 2,
                                                      cy - b.getHeight() / 2, b.getWidth(),
                                                      b.getHeight()))
        return;
      box = b;
    }
    double x = cx - box.getWidth() / 2;
    double y = cy - box.getHeight() / 2;
    ts.apply(sf, g, pointShape(new Point2D.Double(cx, cy)), 1, text, null, null, null, null);
    if (vc.getCRArray() != null)
      vc.getCRArray().insert(x, y, box.getWidth(), box.getHeight());
    if (boundary != null && boundary.length >= 6)
    {
      boundary[0] = (float) x;
      boundary[1] = (float) y;
      boundary[2] = (float) box.getWidth();
      boundary[3] = (float) box.getHeight();
      boundary[4] = (float) cx;
      boundary[5] = (float) cy;
    }
  }

  // ---- helpers

  /**
   * The feature's style: its resolved style, else its style name looked up among the dynamic
   * styles and in its data source, else the default style of its geometry type; styles it
   * refers to are resolved.
   */
  static Style resolveStyle(StyledFeature sf, VisContext vc)
  {
    Style style = sf.getFeatureStyle();
    if (style != null)
      return style;
    String ds = sf.getDataSource() != null ? sf.getDataSource() : vc.getMasterDataSourceName();
    style = MapMaker.getStyleWithName(sf.getFeatureStyleName(), ds, vc);
    if (style == null)
      style = StyleFactory.getDefaultStyle(sf.getGeomType());
    if (style != null)
      style.resolveStyles(DSManager.getStyleCache(ds), vc.getDynamicStyles());
    return style;
  }

  /** Styles drawn as a symbol on a point rather than along the feature's outline. */
  private static boolean isPointSymbol(Style style)
  {
    if (style instanceof StyleMarker || style instanceof PieChartStyle
        || style instanceof BarChartStyle || style instanceof VariablePieChartStyle)
      return true;
    if (style instanceof BucketStyle)
    {
      BucketStyle b = (BucketStyle) style;
      for (int i = 0; i < b.getNumBuckets(); i++)
      {
        Object s = b.getBucket(i).getRenderStyle();
        if (!(s instanceof Style) || !isPointSymbol((Style) s))
          return false;
      }
      return b.getNumBuckets() > 0;
    }
    return false;
  }

  /**
   * What the style needs to choose or draw: a bucket style the attribute of its rule's column
   * (else the first attribute), any other style all renderable attributes.
   */
  private static Object value(StyledFeature sf, Style style)
  {
    if (!(style instanceof BucketStyle))
      return sf.getRenderableAttributes();
    RenderingRule[] rules = sf.getRenderingRules();
    if (rules != null)
    {
      for (RenderingRule r : rules)
      {
        if (r.getStyleName() != null && r.getStyleName().equalsIgnoreCase(sf.getFeatureStyleName())
            && r.getStyleColumns() != null && r.getStyleColumns().length > 0)
        {
          Field f = Util.getField(r.getStyleColumns()[0], sf.getRenderableAttributes());
          if (f != null)
            return f;
        }
      }
    }
    return sf.getRenderableAttribute(0);
  }

  /** Marks each point of a point shape with the style (rotated by the marker orientation). */
  private static void drawPoints(Graphics2D g, Style style, StyledFeature sf, Shape shape,
                                 VisContext vc)
  {
    double[] c = new double[6];
    boolean any = false;
    for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next())
    {
      if (it.currentSegment(c) == PathIterator.SEG_MOVETO)
      {
        drawSymbol(g, style, sf, new Point2D.Double(c[0], c[1]), vc);
        any = true;
      }
    }
    if (!any && sf.getPoint() != null)
      drawSymbol(g, style, sf, sf.getPoint(), vc);
  }

  /** Draws the style's symbol with its anchor on the device point. */
  private static void drawSymbol(Graphics2D g, Style style, StyledFeature sf, Point2D p,
                                 VisContext vc)
  {
    if (p == null)
      return;
    Object mods = style.convertToPixelSize(vc);
    int size = sf.getMarkerStyleSize();
    if (size > 0 && style instanceof StyleMarker)
      mods = new MarkerStyleModifiers(size, size);
    AffineTransform saved = g.getTransform();
    double angle = sf.getMarkerStyleOrientation();
    if (angle != 0)
      g.rotate(angle, p.getX(), p.getY());
    try
    {
      style.apply(sf, g, pointShape(p), 1, value(sf, style), null, null, null, mods);
    }
    finally
    {
      g.setTransform(saved);
    }
    if (vc.getRenderedMarkerCRArray() != null)
    {
      int w = 6;
      int h = 6;
      if (mods instanceof MarkerStyleModifiers)
      {
        w = ((MarkerStyleModifiers) mods).getWidth();
        h = ((MarkerStyleModifiers) mods).getHeight();
      }
      vc.getRenderedMarkerCRArray().insert(p.getX() - w / 2.0, p.getY() - h / 2.0, w, h);
    }
  }

  /**
   * The device point a label or symbol of the feature goes on: its point, the middle of the
   * longest part of a line, a point inside a polygon, else the centre of the shape.
   */
  static Point2D anchor(StyledFeature sf, Shape shape, int kind)
  {
    if ((kind == 1 || kind == 5) && sf.getPoint() != null)
      return sf.getPoint();
    Rectangle2D b = shape.getBounds2D();
    if (kind == 2 || kind == 6)
      return lineMiddle(shape, b);
    if (kind == 3 || kind == 7)
    {
      float[] corner = LabelHelper.findLoc4RectInPolygon(shape, 1, 1, null, true, true);
      return new Point2D.Double(corner[0] + 0.5, corner[1] - 0.5);
    }
    return new Point2D.Double(b.getCenterX(), b.getCenterY());
  }

  /** The middle of the longest segment of a line shape. */
  private static Point2D lineMiddle(Shape shape, Rectangle2D bounds)
  {
    double[] c = new double[6];
    double lastX = 0;
    double lastY = 0;
    double best = -1;
    Point2D middle = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
    for (PathIterator it = shape.getPathIterator(null, 0.5); !it.isDone();
         it.next())
    {
      int type = it.currentSegment(c);
      if (type == PathIterator.SEG_LINETO)
      {
        double len = Math.hypot(c[0] - lastX, c[1] - lastY);
        if (len > best)
        {
          best = len;
          middle = new Point2D.Double((c[0] + lastX) / 2, (c[1] + lastY) / 2);
        }
      }
      if (type != PathIterator.SEG_CLOSE)
      {
        lastX = c[0];
        lastY = c[1];
      }
    }
    return middle;
  }

  /** A device point as a point shape. */
  static Shape pointShape(Point2D p)
  {
    Path2D.Double s = new Path2D.Double();
    s.moveTo(p.getX(), p.getY());
    s.lineTo(p.getX(), p.getY());
    return s;
  }

  /** A device point in map coordinates; null without an invertible transform. */
  private static Point2D toData(Point2D device, VisContext vc)
  {
    AffineTransform xf = vc.getAffineXF();
    if (device == null || xf == null)
      return null;
    try
    {
      return xf.inverseTransform(device, null);
    }
    catch (NoninvertibleTransformException e)
    {
      return null;
    }
  }

  private static void setAntialiasing(Graphics2D g, VisContext vc)
  {
    if (vc.isAntialiasing())
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
  }
}
