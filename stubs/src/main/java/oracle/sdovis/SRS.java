/*
 * Stand-in for the renderer's spatial reference system: an SRID with its proj4j coordinate
 * reference system (geodetic or projected, unit, valid bounds).
 */
package oracle.sdovis;

import java.util.Locale;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.units.Unit;

public class SRS
{
  private static final double MERCATOR_MAX = 20037508.342789244;
  private static final SRSCache BOUNDS_CACHE = new SRSCache();

  private final int srid;
  private final CoordinateReferenceSystem crs;

  SRS(int srid, CoordinateReferenceSystem crs)
  {
    this.srid = srid;
    this.crs = crs;
  }

  /** The proj4j name ("EPSG:nnnn") of an SRID. */
  static String epsgName(int srid)
  {
    switch (srid)
    {
      case 8307:
      case 4326:
        return "EPSG:4326";
      case 3857:
      case 900913:
      case 3785:
      case 54004:
        return "EPSG:3857";
      default:
        return "EPSG:" + srid;
    }
  }

  public int getSRID()
  {
    return srid;
  }

  public CoordinateReferenceSystem getCRS()
  {
    return crs;
  }

  public boolean isGeodetic()
  {
    return Boolean.TRUE.equals(crs.isGeographic());
  }

  /** 1 for a geodetic (lat/long) system, 2 for a projected one. */
  public int getCoordSysType()
  {
    return isGeodetic() ? 1 : 2;
  }

  public String getUnit()
  {
    if (isGeodetic())
    {
      return "DEGREE";
    }
    Unit unit = crs.getProjection() != null ? crs.getProjection().getUnits() : null;
    if (unit == null || unit.name == null)
    {
      return null;
    }
    return unit.name.toUpperCase(Locale.ROOT).replace("METRE", "METER").replace("U.S. ", "US_")
        .replace(' ', '_');
  }

  /** The screen resolution the host assumes. */
  public static int getDPI()
  {
    return 96;
  }

  /**
   * Fills bounds[0..3] with minX, minY, maxX, maxY of the valid area of the SRS; leaves the
   * array unchanged when that area is not known.
   */
  public static void getSRSBounds(int srid, double[] bounds)
  {
    if (bounds == null || bounds.length < 4)
    {
      return;
    }
    if ("EPSG:3857".equals(epsgName(srid)))
    {
      bounds[0] = -MERCATOR_MAX;
      bounds[1] = -MERCATOR_MAX;
      bounds[2] = MERCATOR_MAX;
      bounds[3] = MERCATOR_MAX;
      return;
    }
    SRS srs = BOUNDS_CACHE.get(srid);
    if (srs != null && srs.isGeodetic())
    {
      bounds[0] = -180;
      bounds[1] = -90;
      bounds[2] = 180;
      bounds[3] = 90;
    }
  }

  @Override
  public String toString()
  {
    return "SRS(" + srid + ", " + crs.getName() + ")";
  }
}
