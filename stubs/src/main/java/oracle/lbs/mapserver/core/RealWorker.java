/*
 * Stand-in for the host map server's worker: holds the host configuration, read once from the
 * configuration folder, and renders map requests to images; hands out map makers for feature
 * queries and adds themes defined in a request (JDBC query, custom geometries, local features)
 * to them.
 */
package oracle.lbs.mapserver.core;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import oracle.lbs.mapcommon.GeoFeature;
import oracle.lbs.mapcommon.MapRequest;
import oracle.lbs.mapcommon.ThemeDescriptor;
import oracle.lbs.util.ServerInitListener;
import oracle.sdovis.DBMapMaker;
import oracle.sdovis.DataException;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.PredefinedGeometryTheme;
import oracle.sdovis.StyledFeature;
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
    return MapRenderer.render(req);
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
