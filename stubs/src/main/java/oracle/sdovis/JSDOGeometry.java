/*
 * Stand-in for the renderer's geometry subclass: a JGeometry that can be read from the text form
 * the database stand-in stores, made from any JGeometry, with the circular-arc helpers (circle
 * through three points, arc as line points, arc as centre, radius and angles).
 */
package oracle.sdovis;

import oracle.spatial.geometry.JGeometry;

public class JSDOGeometry extends JGeometry
{
  public JSDOGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates)
  {
    super(gtype, srid, elemInfo, ordinates);
  }

  private JSDOGeometry(double x, double y, int srid)
  {
    super(x, y, srid);
  }

  /**
   * Reads a geometry from its stored text (UTF-8 bytes); null or empty gives null.
   */
  public static JSDOGeometry loadFromDB(byte[] text) throws Exception
  {
    JGeometry g = JGeometry.load(text);
    if (g == null)
    {
      return null;
    }
    if (g.getElemInfo() == null && g.getPoint() != null)
    {
      return new JSDOGeometry(g.getPoint()[0], g.getPoint()[1], g.getSRID());
    }
    return new JSDOGeometry(2000 + g.getType(), g.getSRID(), g.getElemInfo(), g.getOrdinatesArray());
  }

  /** The same geometry as a JSDOGeometry (the argument itself when it is one). */
  public static JSDOGeometry recast(JGeometry g)
  {
    if (g == null || g instanceof JSDOGeometry)
    {
      return (JSDOGeometry) g;
    }
    if (g.getElemInfo() == null && g.getPoint() != null)
    {
      return new JSDOGeometry(g.getPoint()[0], g.getPoint()[1], g.getSRID());
    }
    return new JSDOGeometry(2000 + g.getType(), g.getSRID(), g.getElemInfo(),
        g.getOrdinatesArray());
  }

  /**
   * The circle through three points as {centreX, centreY, radius}. For points on one line the
   * smallest circle around their bounding box is given.
   */
  public static double[] computeArc(double x1, double y1, double x2, double y2, double x3,
      double y3)
  {
    double d = 2 * (x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2));
    if (d == 0)
    {
      double minX = Math.min(x1, Math.min(x2, x3));
      double maxX = Math.max(x1, Math.max(x2, x3));
      double minY = Math.min(y1, Math.min(y2, y3));
      double maxY = Math.max(y1, Math.max(y2, y3));
      return new double[] {(minX + maxX) / 2, (minY + maxY) / 2,
          Math.hypot(maxX - minX, maxY - minY) / 2};
    }
    double a2 = x1 * x1 + y1 * y1;
    double b2 = x2 * x2 + y2 * y2;
    double c2 = x3 * x3 + y3 * y3;
    double cx = (a2 * (y2 - y3) + b2 * (y3 - y1) + c2 * (y1 - y2)) / d;
    double cy = (a2 * (x3 - x2) + b2 * (x1 - x3) + c2 * (x2 - x1)) / d;
    return new double[] {cx, cy, Math.hypot(x1 - cx, y1 - cy)};
  }

  /**
   * The arc from the first point through the second to the third as {centreX, centreY, radius,
   * angle1, angle2, angle3} (radians); the angles run monotonically from angle1 over angle2 to
   * angle3 (increasing for a counter-clockwise arc, decreasing for a clockwise one).
   */
  public static double[] reFormulateArc(double[] arc)
  {
    double[] c = computeArc(arc[0], arc[1], arc[2], arc[3], arc[4], arc[5]);
    double a1 = Math.atan2(arc[1] - c[1], arc[0] - c[0]);
    double a2 = Math.atan2(arc[3] - c[1], arc[2] - c[0]);
    double a3 = Math.atan2(arc[5] - c[1], arc[4] - c[0]);
    double d12 = positive(a2 - a1);
    double d13 = positive(a3 - a1);
    if (d12 < d13)
    {
      // counter-clockwise
      return new double[] {c[0], c[1], c[2], a1, a1 + d12, a1 + d13};
    }
    return new double[] {c[0], c[1], c[2], a1, a1 - (2 * Math.PI - d12),
        a1 - (2 * Math.PI - d13)};
  }

  /**
   * The arc from the first point through the second to the third as line points {x, y, ...},
   * at most PI/32 apart, starting at the first point and ending at the third. Points on one
   * line give the three points.
   */
  public static double[] linearizeArc(double x1, double y1, double x2, double y2, double x3,
      double y3)
  {
    double d = 2 * (x1 * (y2 - y3) + x2 * (y3 - y1) + x3 * (y1 - y2));
    if (d == 0)
    {
      return new double[] {x1, y1, x2, y2, x3, y3};
    }
    double[] a = reFormulateArc(new double[] {x1, y1, x2, y2, x3, y3});
    double sweep = a[5] - a[3];
    int steps = Math.max(2, (int) Math.ceil(Math.abs(sweep) / (Math.PI / 32)));
    double[] ords = new double[2 * (steps + 1)];
    ords[0] = x1;
    ords[1] = y1;
    for (int s = 1; s < steps; s++)
    {
      double angle = a[3] + sweep * s / steps;
      ords[2 * s] = a[0] + a[2] * Math.cos(angle);
      ords[2 * s + 1] = a[1] + a[2] * Math.sin(angle);
    }
    ords[2 * steps] = x3;
    ords[2 * steps + 1] = y3;
    return ords;
  }

  private static double positive(double angle)
  {
    double r = angle % (2 * Math.PI);
    return r < 0 ? r + 2 * Math.PI : r;
  }
}
