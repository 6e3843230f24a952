/*
 * Stand-in for the host map server's information worker: converts geometries between spatial
 * reference systems with proj4j.
 */
package oracle.lbs.mapserver.core;

import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.spatial.geometry.JGeometry;

import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class InfoWorker
{
  private static final SRSCache SRS_CACHE = new SRSCache();
  private static final CoordinateTransformFactory TRANSFORMS = new CoordinateTransformFactory();

  /**
   * Returns the geometry in the SRS dstSrid: unchanged when it is null, when dstSrid is not
   * positive or when it is already in that SRS, else a new transformed geometry.
   */
  public static JGeometry processSRIDConversion(String dataSource, JGeometry geom, int dstSrid)
      throws OMSException
  {
    if (geom == null || dstSrid <= 0 || geom.getSRID() == dstSrid)
    {
      return geom;
    }
    int srcSrid = geom.getSRID();
    if (srcSrid <= 0)
    {
      throw new OMSException("Geometry has no SRID");
    }
    SRS src = SRS_CACHE.get(srcSrid);
    if (src == null)
    {
      throw new OMSException("Unknown source SRID " + srcSrid);
    }
    SRS dst = SRS_CACHE.get(dstSrid);
    if (dst == null)
    {
      throw new OMSException("Unknown target SRID " + dstSrid);
    }
    try
    {
      CoordinateTransform ct = TRANSFORMS.createTransform(src.getCRS(), dst.getCRS());
      double[] point = geom.getPoint();
      double[] ords = geom.getOrdinatesArray();
      if (geom.getElemInfo() == null && point != null)
      {
        double[] p = transform(ct, point, srcSrid, dstSrid);
        return new JGeometry(p[0], p[1], dstSrid);
      }
      double[] out = ords == null ? null : transform(ct, ords, srcSrid, dstSrid);
      int[] info = geom.getElemInfo() == null ? null : geom.getElemInfo().clone();
      return new JGeometry(2000 + geom.getType(), dstSrid, info, out);
    }
    catch (OMSException e)
    {
      throw e;
    }
    catch (RuntimeException e)
    {
      throw new OMSException("Cannot transform geometry from SRID " + srcSrid + " to SRID "
          + dstSrid + ": " + e.getMessage(), e);
    }
  }

  private static double[] transform(CoordinateTransform ct, double[] xy, int srcSrid, int dstSrid)
      throws OMSException
  {
    double[] out = new double[xy.length];
    ProjCoordinate in = new ProjCoordinate();
    ProjCoordinate res = new ProjCoordinate();
    for (int i = 0; i + 1 < xy.length; i += 2)
    {
      in.x = xy[i];
      in.y = xy[i + 1];
      ct.transform(in, res);
      if (!Double.isFinite(res.x) || !Double.isFinite(res.y))
      {
        throw new OMSException("Point (" + xy[i] + ", " + xy[i + 1] + ") of SRID " + srcSrid
            + " cannot be transformed to SRID " + dstSrid);
      }
      out[i] = res.x;
      out[i + 1] = res.y;
    }
    return out;
  }
}
