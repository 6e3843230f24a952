/*
 * Stand-in for the renderer's shape utilities: clips device shapes of lines and polygons to a
 * rectangle.
 */
package oracle.sdovis.util;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

public class ShapeUtil
{
  /**
   * The parts of a line shape (its curves flattened) that lie inside the rectangle; null when no
   * part does.
   */
  public static Shape clipLineString(Rectangle2D rect, Shape line)
  {
    if (line == null)
      return null;
    Path2D.Double out = new Path2D.Double();
    boolean any = false;
    double[] c = new double[6];
    double startX = 0, startY = 0, lastX = 0, lastY = 0;
    // the end of the last segment drawn into 'out', to join consecutive segments
    double penX = Double.NaN, penY = Double.NaN;
    for (PathIterator it = line.getPathIterator(null, 0.25); !it.isDone(); it.next())
    {
      int type = it.currentSegment(c);
      if (type == PathIterator.SEG_MOVETO)
      {
        startX = lastX = c[0];
        startY = lastY = c[1];
        continue;
      }
      double x = type == PathIterator.SEG_CLOSE ? startX : c[0];
      double y = type == PathIterator.SEG_CLOSE ? startY : c[1];
      double[] seg = clipSegment(rect, lastX, lastY, x, y);
      if (seg != null)
      {
        if (seg[0] != penX || seg[1] != penY)
          out.moveTo(seg[0], seg[1]);
        out.lineTo(seg[2], seg[3]);
        penX = seg[2];
        penY = seg[3];
        any = true;
      }
      lastX = x;
      lastY = y;
    }
    return any ? out : null;
  }

  /**
   * The part of a polygon shape inside the rectangle (an empty shape when there is none).
   */
  public static Shape clipPolygon(Rectangle2D rect, Shape polygon)
  {
    if (polygon == null)
      return null;
    Area area = new Area(polygon);
    area.intersect(new Area(rect));
    return new Path2D.Double(area);
  }

  /** Liang-Barsky: the part of the segment inside the rectangle, or null. */
  private static double[] clipSegment(Rectangle2D r, double x0, double y0, double x1, double y1)
  {
    double dx = x1 - x0;
    double dy = y1 - y0;
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {x0 - r.getMinX(), r.getMaxX() - x0, y0 - r.getMinY(), r.getMaxY() - y0};
    double t0 = 0;
    double t1 = 1;
    for (int i = 0; i < 4; i++)
    {
      if (p[i] == 0)
      {
        if (q[i] < 0)
          return null;
      }
      else
      {
        double t = q[i] / p[i];
        if (p[i] < 0)
        {
          if (t > t1)
            return null;
          t0 = Math.max(t0, t);
        }
        else
        {
          if (t < t0)
            return null;
          t1 = Math.min(t1, t);
        }
      }
    }
    return new double[] {x0 + t0 * dx, y0 + t0 * dy, x0 + t1 * dx, y0 + t1 * dy};
  }
}
