/*
 * Stand-in for the host map server's worker: holds the host configuration, read once from the
 * configuration folder, and renders map requests to images; hands out map makers for feature
 * queries and adds themes defined in a request (JDBC query, custom geometries, local features)
 * to them.
 */
package oracle.lbs.mapserver.core;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import oracle.lbs.mapcommon.GeoFeature;
import oracle.lbs.mapcommon.MapDefinition;
import oracle.lbs.mapcommon.MapRequest;
import oracle.lbs.mapcommon.ThemeDescriptor;
import oracle.lbs.util.ServerInitListener;
import oracle.sdovis.BaseMap;
import oracle.sdovis.DBMapMaker;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.PredefinedGeometryTheme;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VectorRenderer;
import oracle.sdovis.VisContext;
import oracle.sdovis.XFViewPort;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.spatial.geometry.JGeometry;

public class RealWorker
{
  private static MapperConfig config;

  public static synchronized MapperConfig getConfig()
  {
    if (config == null)
      config = new MapperConfig(ServerInitListener.getConfigHomeFolder() + MapperConfig.FILE_NAME);
    return config;
  }

  /**
   * Renders a map request to an ARGB image of its device size: the query window maps exactly
   * onto the image (maxY on row 0); the background colour fills it unless the request is
   * transparent; then the base map's themes are drawn in their order, then the request's own.
   */
  public static BufferedImage processMapRequest(MapRequest req) throws OMSException
  {
    MapDefinition def = req.getMapDefinition();
    String ds = req.getMapDataSource();
    Dimension size = req.getDeviceSize();
    Rectangle2D window = req.getQueryWindow();
    if (def == null || ds == null || size == null || window == null || size.width <= 0
        || size.height <= 0 || !(window.getWidth() > 0) || !(window.getHeight() > 0))
      throw new OMSException("The map request needs a data source, a device size and a window");
    DBMapMaker maker = new DBMapMaker(ds);
    List<String[]> themes = new ArrayList<String[]>();
    if (def.getBaseMap() != null)
    {
      AbstractDBDataSource source = DSManager.get(ds);
      BaseMap map = source == null ? null
          : source.getBasemapCache().getOrLoadBasemap(def.getBaseMap());
      if (map == null)
        throw new OMSException("Base map not found: " + def.getBaseMap() + " (data source " + ds
            + ")");
      for (BaseMap.PredefinedThemeDesc theme : map.getThemes())
        themes.add(new String[] { theme.name, ds });
    }
    for (ThemeDescriptor td : def.getThemes())
      themes.add(new String[] { td.name, td.dataSource == null ? ds : td.dataSource });
    try
    {
      for (String[] theme : themes)
        if (maker.addPredefinedTheme(theme[0], theme[1], -1, Double.POSITIVE_INFINITY,
            Double.NEGATIVE_INFINITY, false, 0, true, false, true, null) == null)
          throw new OMSException("Theme not found: " + theme[0] + " (data source " + theme[1] + ")");
    }
    catch (DataException e)
    {
      throw new OMSException(e.getMessage(), e);
    }

    // the window maps exactly onto the image, maxY on row 0; features are read a little beyond
    // it, so that symbols crossing its edge are drawn whole
    VisContext vc = maker.getVisContext();
    Rectangle2D device = new Rectangle2D.Double(0, 0, size.width, size.height);
    XFViewPort xf = vc.getViewportTransform();
    xf.setStrict(true);
    xf.setDataView(window);
    xf.setDeviceView(device);
    vc.setAffineXF(xf.getAffineTransform());
    vc.setDeviceWindow(device);
    double mx = 16 * window.getWidth() / size.width, my = 16 * window.getHeight() / size.height;
    vc.setQueryWindow(new Rectangle2D.Double(window.getMinX() - mx, window.getMinY() - my,
        window.getWidth() + 2 * mx, window.getHeight() + 2 * my));
    maker.prepareThemes(vc);
    if (vc.getDataException() != null)
      throw new OMSException(vc.getDataException().getMessage(), vc.getDataException());

    BufferedImage img = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = img.createGraphics();
    try
    {
      if (!req.isBgTransparent() && req.getBackgroundColor() != null)
      {
        g.setColor(req.getBackgroundColor());
        g.fillRect(0, 0, size.width, size.height);
      }
      if (req.isAntiAliasing())
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      for (Object theme : maker.getThemes())
      {
        StyledFeature[] features = ((Theme) theme).getStyledFeatures();
        for (int i = 0; features != null && i < features.length; i++)
        {
          features[i].buildShapeFromGeometry(vc.getAffineXF());
          VectorRenderer.renderStyledFeature(g, features[i], vc);
        }
      }
      vc.getCasedLines().renderCasedLines(g, vc);
      vc.getCasedLines().clear();
    }
    catch (Exception e)
    {
      throw new OMSException("Cannot render the map: " + e.getMessage(), e);
    }
    finally
    {
      g.dispose();
    }
    return img;
  }

  /**
   * This host runs a single process.
   */
  public static int getIslandProcessID()
  {
    return 0;
  }

  /**
   * A map maker of its own for the data source (with a fresh context); null when there is no
   * such data source.
   */
  public static DBMapMaker getFreeMapMaker(String dataSource)
  {
    if (dataSource == null || DSManager.get(dataSource.trim()) == null)
      return null;
    return new DBMapMaker(dataSource.trim());
  }

  /** Gives a map maker back: it drops its themes and non-spatial data handlers. */
  public static void freeMapMaker(DBMapMaker maker)
  {
    maker.removeAllThemes();
    maker.getVisContext().removeAllNsDpHandlers();
  }

  /**
   * Adds a JDBC theme (the descriptor's query over its data source, else the maker's) at the
   * index.
   */
  public static void addJDBCTheme(DBMapMaker maker, ThemeDescriptor td, int index)
    throws OMSException
  {
    String ds = td.dataSource != null ? td.dataSource : (String) maker.getMasterDataSource();
    try
    {
      maker.addTheme(index, new PredefinedGeometryTheme(ds,
                                                        PredefinedGeometryTheme.fromDescriptor(td),
                                                        null));
    }
    catch (DataException e)
    {
      throw new OMSException(e.getMessage(), e);
    }
  }

  /**
   * Adds a custom geometry theme (the descriptor's geometries, drawn with its render style
   * unless they name their own) at the index.
   */
  public static void addCustomGeomTheme(DBMapMaker maker, ThemeDescriptor td, int index)
    throws OMSException
  {
    if (td.geoFeatures == null || td.geoFeatures.length == 0)
      throw new OMSException("Custom geometry theme " + td.name + " has no geometries");
    String ds = td.dataSource != null ? td.dataSource : (String) maker.getMasterDataSource();
    LocalTheme theme = localTheme(td.name, td.geoFeatures, ds, td.srid);
    theme.getDefinition().setRenderingStyleName(td.renderStyleName);
    theme.setDecorator(td);
    maker.addTheme(index, theme);
  }

  public static void addLocalTheme(DBMapMaker maker, int index, LocalTheme theme)
  {
    maker.addTheme(index, theme);
  }

  /**
   * A local theme of the features; geometries without an SRID take the request's SRID.
   */
  public static LocalTheme createLocalThemeFromGeoFeatures(MapRequest req, GeoFeature[] features,
                                                           String dataSource)
  {
    return localTheme("LOCAL_THEME", features, dataSource, req == null ? 0 : req.getSRID());
  }

  private static LocalTheme localTheme(String name, GeoFeature[] features, String dataSource,
                                       int srid)
  {
    ArrayList<StyledFeature> list = new ArrayList<StyledFeature>();
    for (GeoFeature gf : features)
    {
      JGeometry g = gf.getGeometry();
      if (g == null)
        continue;
      if (g.getSRID() <= 0 && srid > 0)
        g.setSRID(srid);
      StyledFeature f = new StyledFeature();
      f.setGeometry(JSDOGeometry.recast(g));
      f.setID(gf.getId());
      f.setLabel(gf.getLabel());
      f.setFeatureStyleName(gf.getRenderStyle());
      f.setLabelStyleName(gf.getLabelStyle());
      f.setDataSource(gf.getDataSource() != null ? gf.getDataSource() : dataSource);
      f.setIdentifiableAttributes(gf.getAttributes());
      f.setRenderableAttributes(gf.getAttributes());
      list.add(f);
    }
    LocalTheme theme = new LocalTheme(name, list);
    theme.getDefinition().setDataSourceName(dataSource);
    return theme;
  }
}
