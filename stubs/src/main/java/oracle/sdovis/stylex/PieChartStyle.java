/*
 * Stand-in for the host renderer's pie chart style: a pie of a given radius whose slices, one per
 * attribute, have their own colours and the share of their value in the sum.
 */
package oracle.sdovis.stylex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.style.StyleModel;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;

public class PieChartStyle extends Style
{
  private final int radius;
  private final String[] sliceNames;
  private final Color[] sliceColors;

  /**
   * @param radius the pie radius in pixels
   * @param sliceNames the attribute name of each slice
   * @param sliceColors the colour of each slice
   */
  public PieChartStyle(String name, int radius, String[] sliceNames, Color[] sliceColors,
                       String definition)
  {
    super(new StyleModel(name, StyleModel.ADVANCED), definition);
    this.radius = radius;
    this.sliceNames = sliceNames.clone();
    this.sliceColors = sliceColors.clone();
  }

  public int getPieRadius()
  {
    return radius;
  }

  public Object convertToPixelSize(VisContext context)
  {
    return new PieChartStyleModifiers(radius);
  }

  /**
   * Draws the pie on each point of a point shape, else on the centre of the shape. The slice values
   * are the value (a double[] in slice order, or Field[] matched to the slices by name, else by
   * position); without values the slices are equal.
   */
  public void apply(Object feature, Graphics2D g, Shape shape, int gtype, Object value,
                    Object arg6, Object arg7, Object arg8, Object pixelMods)
  {
    int r = pixelMods instanceof PieChartStyleModifiers
            ? ((PieChartStyleModifiers) pixelMods).getPieRadius() : radius;
    if (r <= 0 || sliceColors.length == 0)
      return;
    double[] v = values(value, sliceNames);
    double total = 0;
    for (double d : v)
      total += d;
    for (Point2D p : anchorPoints(shape, gtype))
    {
      double start = 90;
      for (int i = 0; i < v.length; i++)
      {
        double extent = total > 0 ? -360 * v[i] / total : -360.0 / v.length;
        Arc2D arc = new Arc2D.Double(p.getX() - r, p.getY() - r, 2 * r, 2 * r, start, extent,
                                     Arc2D.PIE);
        g.setColor(sliceColors[i]);
        g.fill(arc);
        start += extent;
      }
      g.setColor(Color.DARK_GRAY);
      g.setStroke(new BasicStroke(1f));
      g.draw(new Arc2D.Double(p.getX() - r, p.getY() - r, 2 * r, 2 * r, 0, 360, Arc2D.OPEN));
    }
  }

  /**
   * The values of the named series from a double[] or Field[] (matched by name, else by
   * position); negative and missing values count as 0.
   */
  static double[] values(Object value, String[] names)
  {
    double[] v = new double[names.length];
    if (value instanceof double[])
    {
      double[] d = (double[]) value;
      for (int i = 0; i < v.length && i < d.length; i++)
        v[i] = Math.max(d[i], 0);
    }
    else if (value instanceof Field[])
    {
      Field[] f = (Field[]) value;
      for (int i = 0; i < v.length; i++)
      {
        Field match = i < f.length ? f[i] : null;
        for (Field x : f)
          if (x != null && names[i] != null && names[i].equalsIgnoreCase(x.getName()))
            match = x;
        Double d = BucketStyle.number(match);
        v[i] = d == null ? 0 : Math.max(d, 0);
      }
    }
    return v;
  }
}
