/*
 * Stand-in for the renderer's rectangle array: the device rectangles already taken by labels or
 * markers, used to keep new labels from colliding with them.
 */
package oracle.sdovis.util;

import java.util.ArrayList;
import java.util.List;

public class RectArray
{
  private final List<double[]> rects;

  public RectArray(int capacity)
  {
    rects = new ArrayList<double[]>(Math.max(capacity, 0));
  }

  /** Adds the rectangle with top-left corner (x, y) and size w x h. */
  public void insert(double x, double y, double w, double h)
  {
    rects.add(new double[] {x, y, w, h});
  }

  /** Adds every rectangle of the other array. */
  public void addAll(RectArray other)
  {
    if (other != null && other != this)
      rects.addAll(other.rects);
  }

  /** Removes all rectangles. */
  public void freeAll()
  {
    rects.clear();
  }

  public int size()
  {
    return rects.size();
  }

  /** Whether the rectangle (x, y, w, h) overlaps one of the array's rectangles. */
  public boolean intersects(double x, double y, double w, double h)
  {
    for (double[] r : rects)
    {
      if (x < r[0] + r[2] && r[0] < x + w && y < r[1] + r[3] && r[1] < y + h)
        return true;
    }
    return false;
  }
}
