/*
 * Stand-in for the renderer's theme: a named layer of features of a data source. Preparing a
 * theme for a context reads its features that interact with the context's query window, brought
 * into the context's map SRID; the features are kept by the theme's producer.
 */
package oracle.sdovis;

import java.awt.geom.Rectangle2D;

import oracle.lbs.mapcommon.ThemeDescriptor;
import oracle.lbs.mapserver.core.InfoWorker;
import oracle.lbs.mapserver.core.OMSException;
import oracle.sdovis.theme.ThemeDefinition;
import oracle.spatial.geometry.JGeometry;

public abstract class Theme
{
  /** Holds the features of a theme. */
  public static class FeatureProducer
  {
    private StyledFeature[] features = new StyledFeature[0];

    public void setStyledFeatures(StyledFeature[] features)
    {
      this.features = features == null ? new StyledFeature[0] : features;
    }

    public StyledFeature[] getStyledFeatures()
    {
      return features;
    }
  }

  private final String name;
  private final String dataSource;
  private ThemeDescriptor decorator;
  private final FeatureProducer producer = new FeatureProducer();
  private double minScale = Double.POSITIVE_INFINITY;
  private double maxScale = Double.NEGATIVE_INFINITY;
  private volatile boolean aborted;

  protected Theme(String name, String dataSource)
  {
    this.name = name;
    this.dataSource = dataSource;
    decorator = new ThemeDescriptor();
    decorator.name = name;
    decorator.dataSource = dataSource;
  }

  public String getName()
  {
    return name;
  }

  public String getDataSource()
  {
    return dataSource;
  }

  /** The descriptor of the theme as a map request names it. */
  public ThemeDescriptor getDecorator()
  {
    return decorator;
  }

  public void setDecorator(ThemeDescriptor decorator)
  {
    if (decorator != null)
      this.decorator = decorator;
  }

  public abstract ThemeDefinition getDefinition();

  /** The features the theme holds (from its last preparation). */
  public StyledFeature[] getStyledFeatures()
  {
    return producer.getStyledFeatures();
  }

  public FeatureProducer getProducer()
  {
    return producer;
  }

  /** Stops a running preparation; the theme then holds the features read so far. */
  public void abortPreparation()
  {
    aborted = true;
  }

  protected boolean isAborted()
  {
    return aborted;
  }

  /**
   * The scales the theme is shown at: from maxScale up to minScale (scale denominators; the
   * defaults show it at every scale).
   */
  void setScaleRange(double minScale, double maxScale)
  {
    this.minScale = minScale;
    this.maxScale = maxScale;
  }

  boolean isVisibleAt(double scale)
  {
    return !(scale > minScale) && !(scale < maxScale);
  }

  /** Reads the theme's features for the context. */
  void prepare(VisContext vc) throws DataException
  {
    producer.setStyledFeatures(fetch(vc));
  }

  /** The features of the theme that interact with the context's query window. */
  protected abstract StyledFeature[] fetch(VisContext vc) throws DataException;

  // ---- helpers of the theme kinds

  /**
   * The context's query window in the map SRID as {minX, minY, maxX, maxY}; a side that is not
   * bounded (no window, or an infinite one) is infinite.
   */
  protected double[] window(VisContext vc) throws DataException
  {
    Rectangle2D w = vc.getQueryWindow();
    double inf = Double.POSITIVE_INFINITY;
    if (w == null)
      return new double[] {-inf, -inf, inf, inf};
    double[] r = {bound(w.getX(), -inf), bound(w.getY(), -inf),
                  bound(w.getX() + w.getWidth(), inf), bound(w.getY() + w.getHeight(), inf)};
    int from = vc.getQueryWindowSrid();
    int to = vc.getMasterSRID();
    if (from > 0 && to > 0 && from != to && !Double.isInfinite(r[0] + r[1] + r[2] + r[3]))
    {
      JGeometry box = new JGeometry(2003, from, new int[] {1, 1003, 3}, r.clone());
      double[] m = toSrid(box, to).getMBR();
      if (m != null)
        r = m;
    }
    return r;
  }

  private static double bound(double v, double unbounded)
  {
    return Double.isNaN(v) || Double.isInfinite(v) ? unbounded : v;
  }

  /** Whether an MBR {minX, minY, maxX, maxY} interacts with a window (see window()). */
  protected static boolean interacts(double[] mbr, double[] window)
  {
    return mbr != null && mbr[0] <= window[2] && mbr[2] >= window[0] && mbr[1] <= window[3]
           && mbr[3] >= window[1];
  }

  /** The geometry in the context's map SRID (unchanged when either SRID is not known). */
  protected JGeometry toMapSrid(JGeometry g, VisContext vc) throws DataException
  {
    int to = vc.getMasterSRID();
    if (g == null || to <= 0 || g.getSRID() <= 0 || g.getSRID() == to)
      return g;
    return toSrid(g, to);
  }

  private JGeometry toSrid(JGeometry g, int srid) throws DataException
  {
    try
    {
      return InfoWorker.processSRIDConversion(dataSource, g, srid);
    }
    catch (OMSException e)
    {
      throw new DataException("Theme " + name + ": " + e.getMessage(), e);
    }
  }
}
