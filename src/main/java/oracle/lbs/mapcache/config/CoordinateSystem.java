package oracle.lbs.mapcache.config;

import oracle.lbs.mapcache.util.Util;
import oracle.lbs.mapserver.core.OMSException;
import oracle.sdovis.SRS;

/**
 * The coordinate system of a tile layer: its SRID, its spatial reference system (null when
 * unknown) and the extent that the tile grid covers.
 */
public class CoordinateSystem
{
  public int srid;
  public SRS srs;
  public double minX, minY, maxX, maxY;

  public CoordinateSystem(int srid, SRS srs, double minX, double maxX, double minY, double maxY)
  {
    this.srid = srid;
    this.srs = srs;
    this.minX = minX;
    this.maxX = maxX;
    this.minY = minY;
    this.maxY = maxY;
  }

  /**
   * GEODETIC, PROJECTED, or NON_GEODETIC when the system is not known.
   */
  public String getTypeString()
  {
    if (srs == null)
      return "NON_GEODETIC";
    return srs.getCoordSysType() == 2 ? "PROJECTED" : "GEODETIC";
  }

  /**
   * Metres in one unit of the coordinate system, 0 when the unit is unknown.
   */
  public double getDistanceConversionFactor()
  {
    try
    {
      return Util.getInchesPerUnit(this, srs) / 39.37;
    }
    catch (OMSException e)
    {
      return 0;
    }
  }

  /**
   * The coordinate_system element; the client form also tells the type and the distance factor.
   */
  public String toXMLString(boolean clientSide)
  {
    return "<coordinate_system srid=\"" + srid + "\" minX=\"" + minX + "\" minY=\"" + minY
        + "\" maxX=\"" + maxX + "\" maxY=\"" + maxY + "\""
        + (clientSide ? " type=\"" + getTypeString() + "\" distConvFactor=\""
            + getDistanceConversionFactor() + "\"" : "") + "/>";
  }
}
