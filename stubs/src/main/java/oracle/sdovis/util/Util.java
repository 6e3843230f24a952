/*
 * Stand-in for the renderer's utilities: geodetic test of an SRID, circle linearization, the
 * geometry descriptors for storing geometries (none are needed by the text storage) and the
 * lookup of an attribute field by name.
 */
package oracle.sdovis.util;

import java.sql.Connection;

import oracle.mapviewer.share.Field;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.spatial.geometry.JGeometry;

public class Util
{
  private static final SRSCache SRS_CACHE = new SRSCache();
  private static final int CIRCLE_POINTS = 64;

  /** True when the SRID names a geodetic (lat/long) system. */
  public static boolean isGeodetic(int srid)
  {
    SRS srs = SRS_CACHE.get(srid);
    return srs != null && srs.isGeodetic();
  }

  /**
   * A circle becomes a counter-clockwise polygon of 64 points (closed), same SRID; any other
   * geometry comes back unchanged.
   */
  public static JGeometry linearizeCircle(JGeometry g)
  {
    if (g == null || !g.isCircle())
    {
      return g;
    }
    double[] mbr = g.getMBR();
    if (mbr == null)
    {
      return g;
    }
    double cx = (mbr[0] + mbr[2]) / 2;
    double cy = (mbr[1] + mbr[3]) / 2;
    double r = (mbr[2] - mbr[0]) / 2;
    double[] ords = new double[2 * (CIRCLE_POINTS + 1)];
    for (int i = 0; i < CIRCLE_POINTS; i++)
    {
      double a = 2 * Math.PI * i / CIRCLE_POINTS;
      ords[2 * i] = cx + r * Math.cos(a);
      ords[2 * i + 1] = cy + r * Math.sin(a);
    }
    ords[2 * CIRCLE_POINTS] = ords[0];
    ords[2 * CIRCLE_POINTS + 1] = ords[1];
    return new JGeometry(2003, g.getSRID(), new int[] {1, 1003, 1}, ords);
  }

  /** The text storage of geometries needs no descriptors. */
  public static Object[] createDBGeomDescriptors(Connection conn)
  {
    return new Object[0];
  }

  /** The field of that name (ignoring case) among the fields, or null. */
  public static Field getField(String name, Field[] fields)
  {
    if (name == null || fields == null)
    {
      return null;
    }
    for (Field f : fields)
    {
      if (f != null && f.getName() != null && f.getName().equalsIgnoreCase(name.trim()))
      {
        return f;
      }
    }
    return null;
  }
}
