/*
 * Stand-in for the geometry library's WKT reader: parses well-known text (read with JTS) into a
 * JGeometry (points, lines, polygons with holes, their multi forms and collections; no SRID).
 */
package oracle.spatial.util;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geometry.JGeometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKTReader;

/**
 * Parses the text and rebuilds it as a JGeometry: a point goes to the point constructor, and
 * anything else is flattened by append into element-info triplets (1-based ordinate offset, etype,
 * interpretation 1) over one x,y ordinate list, with gtype 2000 plus the kind. Only x and y are
 * kept, so a Z value is dropped, and an empty geometry is rejected.
 */
public class WKT
{
  public WKT()
  {
  }

  /** Parses the WKT text (UTF-8 bytes). */
  public JGeometry toJGeometry(byte[] wkt) throws ParseException
  {
    Geometry g = new WKTReader().read(new String(wkt, StandardCharsets.UTF_8));
    if (g.isEmpty())
      throw new ParseException("Empty geometry: " + g.getGeometryType());
    if (g instanceof Point)
    {
      Coordinate c = g.getCoordinate();
      return new JGeometry(c.x, c.y, 0);
    }
    List<Integer> info = new ArrayList<Integer>();
    List<Double> ords = new ArrayList<Double>();
    append(g, info, ords);
    int type;
    if (g instanceof LineString)
      type = 2;
    else if (g instanceof Polygon)
      type = 3;
    else if (g instanceof MultiPoint)
      type = 5;
    else if (g instanceof MultiLineString)
      type = 6;
    else if (g instanceof MultiPolygon)
      type = 7;
    else
      type = 4;
    int[] elemInfo = new int[info.size()];
    for (int i = 0; i < elemInfo.length; i++)
      elemInfo[i] = info.get(i).intValue();
    double[] ordinates = new double[ords.size()];
    for (int i = 0; i < ordinates.length; i++)
      ordinates[i] = ords.get(i).doubleValue();
    return new JGeometry(2000 + type, 0, elemInfo, ordinates);
  }

  /** Appends the elements of a geometry (element info triplets and ordinates). */
  private static void append(Geometry g, List<Integer> info, List<Double> ords)
  {
    if (g.isEmpty())
      return;
    if (g instanceof Point)
    {
      element(info, ords, 1, 1);
      coordinates(ords, g.getCoordinates());
    }
    else if (g instanceof LineString)
    {
      element(info, ords, 2, 1);
      coordinates(ords, g.getCoordinates());
    }
    else if (g instanceof Polygon)
    {
      Polygon p = (Polygon) g;
      element(info, ords, 1003, 1);
      ring(ords, p.getExteriorRing().getCoordinates(), true);
      for (int i = 0; i < p.getNumInteriorRing(); i++)
      {
        element(info, ords, 2003, 1);
        ring(ords, p.getInteriorRingN(i).getCoordinates(), false);
      }
    }
    else if (g instanceof GeometryCollection)
    {
      for (int i = 0; i < g.getNumGeometries(); i++)
        append(g.getGeometryN(i), info, ords);
    }
  }

  private static void element(List<Integer> info, List<Double> ords, int etype, int interp)
  {
    info.add(Integer.valueOf(ords.size() + 1));
    info.add(Integer.valueOf(etype));
    info.add(Integer.valueOf(interp));
  }

  private static void coordinates(List<Double> ords, Coordinate[] cs)
  {
    for (Coordinate c : cs)
    {
      ords.add(Double.valueOf(c.x));
      ords.add(Double.valueOf(c.y));
    }
  }

  /** A ring, counter-clockwise when outer and clockwise when inner. */
  private static void ring(List<Double> ords, Coordinate[] cs, boolean outer)
  {
    double area2 = 0;
    for (int i = 0; i + 1 < cs.length; i++)
      area2 += cs[i].x * cs[i + 1].y - cs[i + 1].x * cs[i].y;
    boolean ccw = area2 > 0;
    if (ccw == outer)
    {
      coordinates(ords, cs);
      return;
    }
    for (int i = cs.length - 1; i >= 0; i--)
    {
      ords.add(Double.valueOf(cs[i].x));
      ords.add(Double.valueOf(cs[i].y));
    }
  }
}
