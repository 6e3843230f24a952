/*
 * Stand-in for the host renderer's style: a parsed style definition (its model and its text) that
 * draws device shapes on a Graphics2D. Sizes are in pixels; styles that refer to other styles by
 * name find them with resolveStyles.
 */
package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import oracle.mapviewer.share.style.StyleModel;
import oracle.sdovis.StyleCache;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.VisContext;

public abstract class Style
{
  /** Side in pixels of the square a colour or area style marks a point with. */
  static final int POINT_MARK_SIZE = 6;

  /** How deep styles that refer to styles are resolved (a guard against circular references). */
  private static final int MAX_DEPTH = 8;
  private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

  private final StyleModel model;
  private final String definition;

  protected Style(StyleModel model, String definition)
  {
    this.model = model;
    this.definition = definition;
  }

  public StyleModel getModel()
  {
    return model;
  }

  /** The XML text the style was made from. */
  public String getDefinition()
  {
    return definition;
  }

  /**
   * Finds the styles this style refers to by name: first among the dynamic styles (name to Style
   * or to a definition), then in the style cache of the data source. A simple style refers to no
   * other style, so there is nothing to do for it; the advanced styles override this.
   */
  public void resolveStyles(StyleCache cache, Hashtable dynamicStyles)
  {
    // a simple style (colour, line, area, marker, text) names no other style
  }

  /**
   * The style's sizes in pixels as modifiers of the kind the style uses, or null for a style
   * without sizes. Sizes do not depend on the map scale, so the context may be null.
   */
  public Object convertToPixelSize(VisContext context)
  {
    return null;
  }

  /**
   * Draws a device shape with this style.
   *
   * @param feature not used by this stand-in
   * @param g where to draw
   * @param shape the feature's shape in device coordinates
   * @param gtype the geometry type: 1/5 points, 2/6 lines, 3/7 polygons, 4 collections (a number
   *          whose last digit is that type also does)
   * @param value the value the style draws where it needs one (the label text of a text style,
   *          the Field of a bucket style, the double[] or Field[] values of a chart style); may be
   *          null
   * @param arg6 not used by this stand-in
   * @param arg7 not used by this stand-in
   * @param arg8 not used by this stand-in
   * @param pixelMods what convertToPixelSize gave, or null for the style's own sizes
   */
  public abstract void apply(Object feature, Graphics2D g, Shape shape, int gtype, Object value,
                             Object arg6, Object arg7, Object arg8, Object pixelMods);

  /** A style by name from the dynamic styles, else from the cache; null when neither has it. */
  protected static Style lookup(String name, StyleCache cache, Hashtable dynamicStyles)
  {
    if (name == null)
      return null;
    if (dynamicStyles != null)
      for (Object o : dynamicStyles.entrySet())
      {
        Map.Entry e = (Map.Entry) o;
        if (!name.equalsIgnoreCase(String.valueOf(e.getKey())))
          continue;
        if (e.getValue() instanceof Style)
          return (Style) e.getValue();
        if (e.getValue() instanceof String)
        {
          try
          {
            Style style = StyleFactory.createStyle((String) e.getValue(), null, null);
            resolveNested(style, cache, dynamicStyles);
            return style;
          }
          catch (StyleException ex)
          {
            return null;
          }
        }
      }
    Style style = cache == null ? null : cache.get(name);
    if (style != null)
      resolveNested(style, cache, dynamicStyles);
    return style;
  }

  private static void resolveNested(Style style, StyleCache cache, Hashtable dynamicStyles)
  {
    int[] depth = DEPTH.get();
    if (depth[0] >= MAX_DEPTH)
      return;
    depth[0]++;
    try
    {
      style.resolveStyles(cache, dynamicStyles);
    }
    finally
    {
      depth[0]--;
    }
  }

  /** The last digit of a geometry type. */
  static int kind(int gtype)
  {
    return Math.abs(gtype) % 10;
  }

  /**
   * Where point symbols go: the points of a point shape (gtypes 1 and 5), else the centre of the
   * shape's bounds.
   */
  protected static List<Point2D> anchorPoints(Shape shape, int gtype)
  {
    List<Point2D> points = new ArrayList<Point2D>();
    if (shape == null)
      return points;
    int k = kind(gtype);
    if (k == 1 || k == 5)
    {
      double[] c = new double[6];
      for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next())
        if (it.currentSegment(c) == PathIterator.SEG_MOVETO)
          points.add(new Point2D.Double(c[0], c[1]));
    }
    if (points.isEmpty())
    {
      Rectangle2D b = shape.getBounds2D();
      points.add(new Point2D.Double(b.getCenterX(), b.getCenterY()));
    }
    return points;
  }

  /**
   * Draws with a fill and an outline: a polygon is filled and outlined, a line is stroked (with the
   * outline colour, else the fill colour), a point is marked with a small square.
   */
  static void paint(Graphics2D g, Shape shape, int gtype, Color fill, Color stroke, float width)
  {
    if (shape == null)
      return;
    int k = kind(gtype);
    if (k == 1 || k == 5)
    {
      double h = POINT_MARK_SIZE / 2.0;
      for (Point2D p : anchorPoints(shape, gtype))
        paint(g, new Rectangle2D.Double(p.getX() - h, p.getY() - h, POINT_MARK_SIZE,
                                        POINT_MARK_SIZE), 3, fill, stroke, width);
      return;
    }
    if (k == 2 || k == 6)
    {
      Color c = stroke != null ? stroke : fill;
      if (c != null)
      {
        g.setColor(c);
        g.setStroke(new BasicStroke(Math.max(width, 1f), BasicStroke.CAP_ROUND,
                                    BasicStroke.JOIN_ROUND));
        g.draw(shape);
      }
      return;
    }
    if (fill != null)
    {
      g.setColor(fill);
      g.fill(shape);
    }
    if (stroke != null && width > 0)
    {
      g.setColor(stroke);
      g.setStroke(new BasicStroke(width));
      g.draw(shape);
    }
  }
}
