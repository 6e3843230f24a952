/*
 * Stand-in for the renderer's label helper: finds a place for a rectangle (a label or marker)
 * inside a polygon's device shape.
 */
package oracle.sdovis;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;

public class LabelHelper
{
  /** Grid steps tried across the polygon's bounds in each direction. */
  private static final int STEPS = 40;

  /**
   * The position {x, y} of a w x h rectangle spanning x..x+w and y-h..y (device coordinates, y
   * down) that lies inside the polygon, the one nearest to the centre of its bounds; when no
   * such rectangle fits, the rectangle is centred on a point of the polygon (or on the centre of
   * its bounds).
   */
  public static float[] findLoc4RectInPolygon(Shape polygon, double w, double h, Object unused,
                                              boolean unused1, boolean unused2)
  {
    Rectangle2D b = polygon.getBounds2D();
    double cx = b.getCenterX();
    double cy = b.getCenterY();
    Area area = new Area(polygon);
    if (area.contains(cx - w / 2, cy - h / 2, w, h))
      return corner(cx, cy, w, h);
    double[] best = null;
    double bestDist = Double.POSITIVE_INFINITY;
    double[] inside = null;
    double insideDist = Double.POSITIVE_INFINITY;
    for (int i = 0; i <= STEPS; i++)
    {
      for (int j = 0; j <= STEPS; j++)
      {
        double x = b.getMinX() + b.getWidth() * i / STEPS;
        double y = b.getMinY() + b.getHeight() * j / STEPS;
        double d = Math.hypot(x - cx, y - cy);
        if (d < bestDist && area.contains(x - w / 2, y - h / 2, w, h))
        {
          best = new double[] {x, y};
          bestDist = d;
        }
        if (d < insideDist && area.contains(x, y))
        {
          inside = new double[] {x, y};
          insideDist = d;
        }
      }
    }
    double[] c = best != null ? best : inside != null ? inside : new double[] {cx, cy};
    return corner(c[0], c[1], w, h);
  }

  private static float[] corner(double cx, double cy, double w, double h)
  {
    return new float[] {(float) (cx - w / 2), (float) (cy + h / 2)};
  }
}
