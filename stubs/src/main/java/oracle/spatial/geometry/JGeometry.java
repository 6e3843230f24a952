/*
 * Stand-in for the geometry library's JGeometry: a small real two-dimensional geometry class
 * (type, SRID, point, element info, ordinates) with MBR, element split, Java2D shapes and one
 * text form, SDO_GEOMETRY(...), that is written and parsed back.
 */
package oracle.spatial.geometry;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.sql.STRUCT;

public class JGeometry
{
  private final int gtype;
  private int srid;
  private final double[] point;
  private final int[] elemInfo;
  private final double[] ordinates;

  public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates)
  {
    this(gtype, srid, null, elemInfo, ordinates);
  }

  public JGeometry(double x, double y, int srid)
  {
    this(2001, srid, new double[] {x, y}, null, null);
  }

  private JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates)
  {
    // A bare type (1..9) is taken as a two-dimensional geometry of that type.
    this.gtype = gtype > 0 && gtype < 100 ? 2000 + gtype : gtype;
    this.srid = srid;
    this.point = point;
    this.elemInfo = elemInfo;
    this.ordinates = ordinates;
  }

  public int getType()
  {
    return gtype % 100;
  }

  public int getDimensions()
  {
    return gtype < 1000 ? 2 : gtype / 1000;
  }

  public int getSRID()
  {
    return srid;
  }

  public void setSRID(int srid)
  {
    this.srid = srid;
  }

  public int[] getElemInfo()
  {
    return elemInfo;
  }

  public double[] getOrdinatesArray()
  {
    return ordinates;
  }

  public double[] getPoint()
  {
    return point;
  }

  public boolean isPoint()
  {
    return getType() == 1;
  }

  public boolean isCircle()
  {
    return elemInfo != null && elemInfo.length == 3
        && (elemInfo[1] == 1003 || elemInfo[1] == 2003) && elemInfo[2] == 4;
  }

  /**
   * Returns {minX, minY, maxX, maxY}, or null for an empty geometry.
   */
  public double[] getMBR()
  {
    double[] mbr = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
        Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
    if (point != null)
    {
      extend(mbr, point[0], point[1]);
    }
    if (elemInfo != null && ordinates != null)
    {
      int n = elemInfo.length / 3;
      for (int i = 0; i < n; i++)
      {
        int etype = elemInfo[3 * i + 1];
        int interp = elemInfo[3 * i + 2];
        int start = elemInfo[3 * i] - 1;
        int end = i + 1 < n ? elemInfo[3 * (i + 1)] - 1 : ordinates.length;
        double[] circle = (etype == 1003 || etype == 2003) && interp == 4 && end - start >= 6
            ? circle(ordinates, start) : null;
        if (circle != null)
        {
          extend(mbr, circle[0] - circle[2], circle[1] - circle[2]);
          extend(mbr, circle[0] + circle[2], circle[1] + circle[2]);
        }
        else
        {
          for (int k = Math.max(start, 0); k + 1 < Math.min(end, ordinates.length); k += 2)
          {
            extend(mbr, ordinates[k], ordinates[k + 1]);
          }
        }
      }
    }
    else if (ordinates != null)
    {
      for (int k = 0; k + 1 < ordinates.length; k += 2)
      {
        extend(mbr, ordinates[k], ordinates[k + 1]);
      }
    }
    return mbr[0] > mbr[2] ? null : mbr;
  }

  /**
   * Splits the geometry into its elements: each point, each line, each outer ring with the inner
   * rings that follow it.
   */
  public JGeometry[] getElements()
  {
    if (elemInfo == null || elemInfo.length < 3 || ordinates == null)
    {
      return point != null ? new JGeometry[] {new JGeometry(point[0], point[1], srid)}
          : new JGeometry[0];
    }
    List<JGeometry> result = new ArrayList<>();
    int n = elemInfo.length / 3;
    int groupFirst = -1;
    int i = 0;
    while (i < n)
    {
      int etype = elemInfo[3 * i + 1];
      int interp = elemInfo[3 * i + 2];
      int next = etype == 4 || etype == 1005 || etype == 2005 ? i + 1 + interp : i + 1;
      next = Math.min(next, n);
      if (etype == 2003 || etype == 2005)
      {
        if (groupFirst < 0)
        {
          groupFirst = i;
        }
      }
      else
      {
        if (groupFirst >= 0)
        {
          result.add(slice(groupFirst, i, 3));
          groupFirst = -1;
        }
        if (etype == 1003 || etype == 1005)
        {
          groupFirst = i;
        }
        else if (etype == 1)
        {
          int start = elemInfo[3 * i] - 1;
          int count = interp == 0 ? 0 : interp;
          for (int k = 0; k < count && start + 2 * k + 1 < ordinates.length; k++)
          {
            result.add(new JGeometry(2001, srid, null, new int[] {1, 1, 1},
                new double[] {ordinates[start + 2 * k], ordinates[start + 2 * k + 1]}));
          }
        }
        else if (etype == 2 || etype == 4)
        {
          result.add(slice(i, next, 2));
        }
      }
      i = next;
    }
    if (groupFirst >= 0)
    {
      result.add(slice(groupFirst, n, 3));
    }
    return result.toArray(new JGeometry[0]);
  }

  public Shape createShape()
  {
    return createShape(null);
  }

  public Shape createShape(AffineTransform at)
  {
    if (isCircle() && ordinates != null && ordinates.length >= 6)
    {
      double[] c = circle(ordinates, 0);
      if (c != null)
      {
        Ellipse2D e = new Ellipse2D.Double(c[0] - c[2], c[1] - c[2], 2 * c[2], 2 * c[2]);
        if (at == null)
        {
          return e;
        }
        if (at.getShearX() == 0 && at.getShearY() == 0)
        {
          Point2D p1 = at.transform(new Point2D.Double(e.getMinX(), e.getMinY()), null);
          Point2D p2 = at.transform(new Point2D.Double(e.getMaxX(), e.getMaxY()), null);
          return new Ellipse2D.Double(Math.min(p1.getX(), p2.getX()), Math.min(p1.getY(), p2.getY()),
              Math.abs(p2.getX() - p1.getX()), Math.abs(p2.getY() - p1.getY()));
        }
        return at.createTransformedShape(e);
      }
    }
    Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
    if (elemInfo != null && ordinates != null)
    {
      appendElements(path);
    }
    else if (point != null)
    {
      path.moveTo(point[0], point[1]);
      path.lineTo(point[0], point[1]);
    }
    if (at != null)
    {
      path.transform(at);
    }
    return path;
  }

  public String toStringFull()
  {
    StringBuilder sb = new StringBuilder("SDO_GEOMETRY(");
    sb.append(gtype).append(',');
    sb.append(srid > 0 ? Integer.toString(srid) : "NULL").append(',');
    if (point != null)
    {
      sb.append("SDO_POINT_TYPE(").append(num(point[0])).append(',').append(num(point[1]))
          .append(",NULL)");
    }
    else
    {
      sb.append("NULL");
    }
    sb.append(',');
    if (elemInfo != null)
    {
      sb.append("SDO_ELEM_INFO_ARRAY(");
      for (int i = 0; i < elemInfo.length; i++)
      {
        sb.append(i > 0 ? "," : "").append(elemInfo[i]);
      }
      sb.append(')');
    }
    else
    {
      sb.append("NULL");
    }
    sb.append(',');
    if (ordinates != null)
    {
      sb.append("SDO_ORDINATE_ARRAY(");
      for (int i = 0; i < ordinates.length; i++)
      {
        sb.append(i > 0 ? "," : "").append(num(ordinates[i]));
      }
      sb.append(')');
    }
    else
    {
      sb.append("NULL");
    }
    return sb.append(')').toString();
  }

  @Override
  public String toString()
  {
    return toStringFull();
  }

  /**
   * Parses the text form written by toStringFull (UTF-8 bytes). Null or empty gives null.
   */
  public static JGeometry load(byte[] text) throws SQLException
  {
    if (text == null || text.length == 0)
    {
      return null;
    }
    // Reads the bytes as UTF-8 text of the SDO_GEOMETRY(...) form in this stub, unlike the
    // library, whose load(byte[]) converts a binary image of a stored SDO_GEOMETRY object into a
    // JGeometry.
    String s = new String(text, StandardCharsets.UTF_8);
    if (s.isBlank())
    {
      return null;
    }
    Parser p = new Parser(s);
    p.name("SDO_GEOMETRY");
    p.expect("(");
    int gtype = (int) p.integer();
    p.expect(",");
    int srid = p.nullIf() ? 0 : (int) p.integer();
    p.expect(",");
    double[] point = null;
    if (!p.nullIf())
    {
      p.name("SDO_POINT_TYPE");
      p.expect("(");
      double x = p.number();
      p.expect(",");
      double y = p.number();
      if (p.accept(","))
      {
        if (!p.nullIf())
        {
          p.number();
        }
      }
      p.expect(")");
      point = new double[] {x, y};
    }
    p.expect(",");
    int[] info = null;
    if (!p.nullIf())
    {
      p.name("SDO_ELEM_INFO_ARRAY");
      double[] v = p.list();
      info = new int[v.length];
      for (int i = 0; i < v.length; i++)
      {
        info[i] = (int) v[i];
        if (info[i] != v[i])
        {
          throw new SQLException("Element info values must be integers: " + v[i]);
        }
      }
    }
    p.expect(",");
    double[] ords = null;
    if (!p.nullIf())
    {
      p.name("SDO_ORDINATE_ARRAY");
      ords = p.list();
    }
    p.expect(")");
    p.end();
    validate(gtype, point, info, ords);
    return new JGeometry(gtype, srid, point, info, ords);
  }

  public static STRUCT store(JGeometry geom, Connection conn, Object[] descriptors) throws SQLException
  {
    if (geom == null)
    {
      return null;
    }
    // The connection and descriptors are ignored in this stub, and the STRUCT only carries the
    // text from toStringFull, unlike the library, which builds a database SDO_GEOMETRY object
    // through the connection and its descriptors.
    return new STRUCT(geom.toStringFull());
  }

  // ---------------------------------------------------------------------------------------------

  private static void validate(int gtype, double[] point, int[] info, double[] ords) throws SQLException
  {
    int type = gtype % 100;
    if (gtype <= 0 || type < 1 || type > 9 || type == 8)
    {
      throw new SQLException("Invalid geometry type: " + gtype);
    }
    // Only two-dimensional geometries are accepted here, unlike the library, which also handles
    // geometries with three or more dimensions.
    if (gtype >= 1000 && gtype / 1000 != 2)
    {
      throw new SQLException("Only two-dimensional geometries are supported: " + gtype);
    }
    if (point == null && info == null)
    {
      throw new SQLException("Geometry has neither a point nor elements");
    }
    if ((info == null) != (ords == null))
    {
      throw new SQLException("Element info and ordinates must be given together");
    }
    if (info == null)
    {
      return;
    }
    if (info.length == 0 || info.length % 3 != 0)
    {
      throw new SQLException("Element info must hold triplets");
    }
    if (ords.length % 2 != 0)
    {
      throw new SQLException("Ordinates must hold x,y pairs");
    }
    int previous = 0;
    for (int i = 0; i < info.length; i += 3)
    {
      int offset = info[i];
      if (offset < 1 || offset > ords.length || offset % 2 != 1 || offset < previous)
      {
        throw new SQLException("Invalid element offset: " + offset);
      }
      previous = offset;
    }
  }

  private static void extend(double[] mbr, double x, double y)
  {
    mbr[0] = Math.min(mbr[0], x);
    mbr[1] = Math.min(mbr[1], y);
    mbr[2] = Math.max(mbr[2], x);
    mbr[3] = Math.max(mbr[3], y);
  }

  private static String num(double d)
  {
    if (Double.isNaN(d) || Double.isInfinite(d))
    {
      return "NULL";
    }
    return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
  }

  /**
   * The circle through the three points at ords[k..k+5] as {cx, cy, r}, or null when they lie
   * on one line.
   */
  private static double[] circle(double[] ords, int k)
  {
    double ax = ords[k];
    double ay = ords[k + 1];
    double bx = ords[k + 2];
    double by = ords[k + 3];
    double cx = ords[k + 4];
    double cy = ords[k + 5];
    double d = 2 * (ax * (by - cy) + bx * (cy - ay) + cx * (ay - by));
    if (d == 0)
    {
      return null;
    }
    double a2 = ax * ax + ay * ay;
    double b2 = bx * bx + by * by;
    double c2 = cx * cx + cy * cy;
    double ux = (a2 * (by - cy) + b2 * (cy - ay) + c2 * (ay - by)) / d;
    double uy = (a2 * (cx - bx) + b2 * (ax - cx) + c2 * (bx - ax)) / d;
    return new double[] {ux, uy, Math.hypot(ax - ux, ay - uy)};
  }

  /** Ordinate index where the top-level or sub-element triplet t starts. */
  private int start(int t)
  {
    return elemInfo[3 * t] - 1;
  }

  /** Ordinate index (exclusive) where the element triplet t ends at top level. */
  private int topEnd(int t)
  {
    int n = elemInfo.length / 3;
    return t + 1 < n ? start(t + 1) : ordinates.length;
  }

  /** The element triplets first..last-1 as a geometry of the given type. */
  private JGeometry slice(int first, int last, int type)
  {
    int from = start(first);
    int to = last < elemInfo.length / 3 ? start(last) : ordinates.length;
    int[] info = Arrays.copyOfRange(elemInfo, 3 * first, 3 * last);
    for (int i = 0; i < info.length; i += 3)
    {
      info[i] -= from;
    }
    return new JGeometry(2000 + type, srid, null, info, Arrays.copyOfRange(ordinates, from, to));
  }

  private void appendElements(Path2D.Double path)
  {
    int n = elemInfo.length / 3;
    int i = 0;
    while (i < n)
    {
      int etype = elemInfo[3 * i + 1];
      int interp = elemInfo[3 * i + 2];
      int start = start(i);
      if (etype == 4 || etype == 1005 || etype == 2005)
      {
        int last = Math.min(i + interp, n - 1);
        int compoundEnd = last + 1 < n ? start(last + 1) : ordinates.length;
        boolean first = true;
        for (int s = i + 1; s <= last; s++)
        {
          int subEnd = s < last ? start(s + 1) + 2 : compoundEnd;
          appendPath(path, start(s), subEnd, elemInfo[3 * s + 2] == 2, first);
          first = false;
        }
        if (etype != 4)
        {
          path.closePath();
        }
        i = last + 1;
        continue;
      }
      int end = topEnd(i);
      if (etype == 1)
      {
        for (int k = start; interp > 0 && k + 1 < end; k += 2)
        {
          path.moveTo(ordinates[k], ordinates[k + 1]);
          path.lineTo(ordinates[k], ordinates[k + 1]);
        }
      }
      else if (etype == 2)
      {
        appendPath(path, start, end, interp == 2, true);
      }
      else if (etype == 1003 || etype == 2003)
      {
        if (interp == 3 && end - start >= 4)
        {
          double x1 = Math.min(ordinates[start], ordinates[start + 2]);
          double y1 = Math.min(ordinates[start + 1], ordinates[start + 3]);
          double x2 = Math.max(ordinates[start], ordinates[start + 2]);
          double y2 = Math.max(ordinates[start + 1], ordinates[start + 3]);
          path.moveTo(x1, y1);
          path.lineTo(x2, y1);
          path.lineTo(x2, y2);
          path.lineTo(x1, y2);
          path.closePath();
        }
        else if (interp == 4 && end - start >= 6)
        {
          double[] c = circle(ordinates, start);
          if (c != null)
          {
            path.append(new Ellipse2D.Double(c[0] - c[2], c[1] - c[2], 2 * c[2], 2 * c[2]), false);
          }
        }
        else
        {
          appendPath(path, start, end, interp == 2, true);
          path.closePath();
        }
      }
      i++;
    }
  }

  /** Appends the points ords[start..end) as straight segments or as three-point arcs. */
  private void appendPath(Path2D.Double path, int start, int end, boolean arcs, boolean moveFirst)
  {
    end = Math.min(end, ordinates.length);
    if (end - start < 2)
    {
      return;
    }
    if (moveFirst || path.getCurrentPoint() == null)
    {
      path.moveTo(ordinates[start], ordinates[start + 1]);
    }
    else
    {
      path.lineTo(ordinates[start], ordinates[start + 1]);
    }
    if (!arcs)
    {
      for (int k = start + 2; k + 1 < end; k += 2)
      {
        path.lineTo(ordinates[k], ordinates[k + 1]);
      }
      return;
    }
    int k = start;
    while (k + 5 < end)
    {
      appendArc(path, k);
      k += 4;
    }
    for (k += 2; k + 1 < end; k += 2)
    {
      path.lineTo(ordinates[k], ordinates[k + 1]);
    }
  }

  /** Appends the arc from the point at k through k+2 to k+4 (the path is at the point k). */
  private void appendArc(Path2D.Double path, int k)
  {
    double[] c = circle(ordinates, k);
    if (c == null)
    {
      path.lineTo(ordinates[k + 2], ordinates[k + 3]);
      path.lineTo(ordinates[k + 4], ordinates[k + 5]);
      return;
    }
    double a1 = Math.atan2(ordinates[k + 1] - c[1], ordinates[k] - c[0]);
    double a2 = Math.atan2(ordinates[k + 3] - c[1], ordinates[k + 2] - c[0]);
    double a3 = Math.atan2(ordinates[k + 5] - c[1], ordinates[k + 4] - c[0]);
    double d12 = ccw(a2 - a1);
    double d13 = ccw(a3 - a1);
    double sweep = d12 < d13 ? d13 : d13 - 2 * Math.PI;
    int steps = Math.max(2, (int) Math.ceil(Math.abs(sweep) / (Math.PI / 32)));
    for (int s = 1; s < steps; s++)
    {
      double a = a1 + sweep * s / steps;
      path.lineTo(c[0] + c[2] * Math.cos(a), c[1] + c[2] * Math.sin(a));
    }
    path.lineTo(ordinates[k + 4], ordinates[k + 5]);
  }

  private static double ccw(double a)
  {
    double r = a % (2 * Math.PI);
    return r < 0 ? r + 2 * Math.PI : r;
  }

  /** A small tokenizer/parser for the SDO_GEOMETRY text form. */
  private static final class Parser
  {
    private final String s;
    private int pos;

    Parser(String s)
    {
      this.s = s;
    }

    private String peek()
    {
      while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
      {
        pos++;
      }
      if (pos >= s.length())
      {
        return null;
      }
      char ch = s.charAt(pos);
      if (ch == '(' || ch == ')' || ch == ',')
      {
        return String.valueOf(ch);
      }
      int end = pos;
      while (end < s.length())
      {
        char c = s.charAt(end);
        if (Character.isWhitespace(c) || c == '(' || c == ')' || c == ',')
        {
          break;
        }
        end++;
      }
      return s.substring(pos, end);
    }

    private String next() throws SQLException
    {
      String t = peek();
      if (t == null)
      {
        throw new SQLException("Unexpected end of geometry text");
      }
      pos += t.length();
      return t;
    }

    void expect(String token) throws SQLException
    {
      String t = next();
      if (!t.equals(token))
      {
        throw new SQLException("Expected '" + token + "' but found '" + t + "' in geometry text");
      }
    }

    boolean accept(String token)
    {
      String t = peek();
      if (t != null && t.equalsIgnoreCase(token))
      {
        pos += t.length();
        return true;
      }
      return false;
    }

    boolean nullIf()
    {
      return accept("NULL");
    }

    void name(String expected) throws SQLException
    {
      String t = next();
      String u = t.toUpperCase();
      if (u.startsWith("MDSYS."))
      {
        u = u.substring(6);
      }
      if (!u.equals(expected))
      {
        throw new SQLException("Expected " + expected + " but found '" + t + "' in geometry text");
      }
    }

    double number() throws SQLException
    {
      String t = next();
      try
      {
        double d = Double.parseDouble(t);
        if (Double.isNaN(d) || Double.isInfinite(d) || !t.matches("[-+0-9.eE]+"))
        {
          throw new NumberFormatException();
        }
        return d;
      }
      catch (NumberFormatException e)
      {
        throw new SQLException("Not a number in geometry text: '" + t + "'");
      }
    }

    long integer() throws SQLException
    {
      double d = number();
      if (d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE)
      {
        throw new SQLException("Not an integer in geometry text: " + d);
      }
      return (long) d;
    }

    double[] list() throws SQLException
    {
      expect("(");
      List<Double> values = new ArrayList<>();
      if (!accept(")"))
      {
        do
        {
          values.add(number());
        }
        while (accept(","));
        expect(")");
      }
      double[] v = new double[values.size()];
      for (int i = 0; i < v.length; i++)
      {
        v[i] = values.get(i);
      }
      return v;
    }

    void end() throws SQLException
    {
      accept(";");
      if (peek() != null)
      {
        throw new SQLException("Unexpected text after geometry: '" + s.substring(pos) + "'");
      }
    }
  }
}
