/*
 * Stand-in for the renderer's cache of spatial reference systems: SRIDs resolved through proj4j's
 * EPSG definitions.
 */
package oracle.sdovis;

import java.util.HashMap;
import java.util.Map;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;

public class SRSCache
{
  private final CRSFactory factory = new CRSFactory();

  /** Resolved SRIDs; an unknown SRID maps to null. */
  private final Map<Integer, SRS> cache = new HashMap<>();

  public SRSCache()
  {
  }

  /**
   * The SRS of an SRID, or null when the SRID is not positive or not known.
   */
  public synchronized SRS get(int srid)
  {
    if (srid <= 0)
    {
      return null;
    }
    if (cache.containsKey(srid))
    {
      return cache.get(srid);
    }
    SRS srs = null;
    try
    {
      CoordinateReferenceSystem crs = factory.createFromName(SRS.epsgName(srid));
      if (crs != null)
      {
        srs = new SRS(srid, crs);
      }
    }
    catch (RuntimeException e)
    {
      srs = null;
    }
    cache.put(srid, srs);
    return srs;
  }
}
