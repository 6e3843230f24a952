package oracle.lbs.foi;

import java.awt.geom.Rectangle2D;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.logging.Logger;

import oracle.lbs.mapcommon.GeoFeature;
import oracle.lbs.mapcommon.MapDefinition;
import oracle.lbs.mapcommon.MapRequest;
import oracle.lbs.mapcommon.NsDpInfo;
import oracle.lbs.mapcommon.ThemeDescriptor;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.lbs.mapserver.core.XMLHelper4Mapper;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DBMapMaker;
import oracle.sdovis.DataException;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.NsDpHandler;
import oracle.sdovis.PredefinedGeometryTheme;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.WFSTheme;
import oracle.sdovis.query.SDORelate;
import oracle.sdovis.theme.PredGeomThemeDefinition;
import oracle.sdovis.theme.WFSThemeDefinition;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers that configure the DBMapMaker's VisContext, run the theme query and return the
 * styled features of the first theme. Every path removes the maker's themes and NsDp handlers in a
 * finally block, so the maker holds no themes afterwards.
 */
public class FOIDataProducer {

    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.FOI_SERVER);

    /**
     * Query feature data from theme based FOI data
     * @param mapMaker DBMapMaker object to use.
     * @param bb The bounding box of the query window
     * @param scaleWindow the scale window of the bounding box
     * @param mapSrid The SRID of map used to map the query window to.
     * @param nsdpInfo The NsDp info, may be null.
     * @return An array of StyledFeature of the first theme.
     */
    public static StyledFeature[] getFoiData(DBMapMaker mapMaker, Rectangle2D bb, Rectangle2D scaleWindow, int mapSrid, NsDpInfo nsdpInfo)
            throws OMSException, SQLException, DataException
    {
        // Queries themes that the caller has already added to mapMaker; this method adds none.
        StyledFeature[] sFeatures = null;
        VisContext visCtx = mapMaker.getVisContext();
        try {
            visCtx.setIsTileRequest(false);
            visCtx.setRotation(0.0);
            // A non-positive SRID leaves the context's existing master SRID, query-window SRID and
            // scale unchanged.
            if (mapSrid > 0) {
                visCtx.setMasterSRID(mapSrid);
                visCtx.setQueryWindowSrid(mapSrid);
                visCtx.setScale(bb, scaleWindow);
            }
            visCtx.setQueryWindow(bb);
            // Handlers left from an earlier request are cleared before the one for this request is
            // added.
            visCtx.removeAllNsDpHandlers();

            if (nsdpInfo != null) {
                visCtx.addNsDpHandler(new NsDpHandler(nsdpInfo));
                // NS provider handling begins before prepareThemes so the handler takes part in
                // the query, and it ends after the features are fetched.
                mapMaker.beginHandlingNSProviders(visCtx, null);
            }

            mapMaker.prepareThemes(mapMaker.getVisContext());
            // prepareThemes reports failure through the context rather than by throwing, so it is
            // checked here and wrapped.
            DataException dataEx = mapMaker.getVisContext().getDataException();
            if (dataEx != null) {
                throw new OMSException("Error fetching theme based FOI data.", dataEx);
            }

            if (nsdpInfo != null) {
                mapMaker.endHandlingNSProviders(visCtx, null);
            }

            Vector themes = mapMaker.getThemes();
            // Only the first theme is used. Any further themes are discarded by removeAllThemes
            // below.
            if ((themes == null) || (themes.size() == 0) || (themes.get(0) == null)) {
                throw new OMSException("Empty theme list from MapMaker.");
            }

            sFeatures = ((Theme) themes.get(0)).getStyledFeatures();

        } finally {
            // This runs even on failure, so the next call starts with no themes or handlers.
            mapMaker.removeAllThemes();
            visCtx.removeAllNsDpHandlers();
        }
        return sFeatures;
    }

    
    /**
     * Get the FOI data for a JDBC theme.
     * @param maker The DBMapMaker.
     * @param defaultDS The default data source name.
     * @param pdoc The parsed document.
     * @param bb The bounding box of the query window
     * @param nsdpInfo The NsDp info, may be null.
     * @param mapSrid The SRID of map used to map the query window to.
     * @param scaleWindow the scale window of the bounding box
     * @return An array of StyledFeature of the theme, or null if the document has no theme.
     */
    public static StyledFeature[] getFoiDataFromJDBCTheme(DBMapMaker maker, String defaultDS, Document pdoc, Rectangle2D bb, NsDpInfo nsdpInfo, int mapSrid, Rectangle2D scaleWindow)
            throws OMSException, SQLException, DataException
    {
        // Only the first theme element of the document is used.
        XMLElement xt = (XMLElement) pdoc.getElementsByTagName("theme").item(0);

        MapRequest mapReq = new MapRequest();

        //Parse the input to construct a MapRequest object.
        mapReq.setMapDefinition(new MapDefinition());
        XMLHelper4Mapper.parseTheme(xt, mapReq);

        ThemeDescriptor[] themes = mapReq.getMapDefinition().getThemes();
        // Returns null when the document yields no theme descriptor. In that case no theme is
        // added and the context is left untouched.
        if (themes.length < 1) {
            return null;
        }

        themes[0].fastUnpickle = true;
        // Added at index 0, which is the position read back after the query.
        RealWorker.addJDBCTheme(maker, themes[0], 0);

        VisContext visCtx = maker.getVisContext();
        visCtx.setIsTileRequest(false);
        visCtx.setRotation(0.0);
        visCtx.setQueryWindow(bb);
        visCtx.removeAllNsDpHandlers();

        // Without a positive SRID, the query window is taken in whatever SRID the context already
        // has.
        if (mapSrid > 0) {
            visCtx.setMasterSRID(mapSrid);
            visCtx.setScale(bb, scaleWindow);
            visCtx.setQueryWindowSrid(mapSrid);
        }

        if (nsdpInfo != null) {
            visCtx.addNsDpHandler(new NsDpHandler(nsdpInfo));
            maker.beginHandlingNSProviders(visCtx, null);
        }

        try {
            // When the context is flagged noQuery, the query is skipped and the features the theme
            // already holds are returned.
            if (!visCtx.getNoQuery()) {
                maker.prepareThemes(visCtx);

                if (visCtx.getDataException() != null) {
                    // The DataException is rethrown as-is, not wrapped in an OMSException.
                    throw visCtx.getDataException();
                }
            }

            if (nsdpInfo != null) {
                maker.endHandlingNSProviders(visCtx, null);
            }

            return ((Theme) maker.getThemes().get(0)).getStyledFeatures();
        } finally {
            // noQuery is reset so the flag affects only this one call.
            visCtx.setNoQuery(false);
            maker.removeAllThemes();
            visCtx.removeAllNsDpHandlers();
        }
    }

    /**
     * Query feature data from WFS theme
     * @param maker The DBMapMaker.
     * @param defaultDS The data source used when the theme names none.
     * @param pdoc The parsed document.
     * @param bb The bounding box of the query window
     * @param nsdpInfo The NsDp info, may be null.
     * @return An array of StyledFeature of the theme, or null if the document has no theme.
     */
    public static StyledFeature[] getFoiDataFromWFSTheme(DBMapMaker maker, String defaultDS, Document pdoc, Rectangle2D bb, NsDpInfo nsdpInfo)
            throws OMSException, SQLException, DataException
    {
        XMLElement xt = (XMLElement) pdoc.getElementsByTagName("theme").item(0);

        MapRequest mapReq = new MapRequest();

        //Parse the input to construct a MapRequest object.
        mapReq.setMapDefinition(new MapDefinition());
        XMLHelper4Mapper.parseTheme(xt, mapReq);

        ThemeDescriptor[] themes = mapReq.getMapDefinition().getThemes();
        if (themes.length < 1) {
            return null;
        }

        ThemeDescriptor themeDesc = themes[0];
        // A theme with no data source gets defaultDS. This changes the parsed descriptor.
        if (themeDesc.dataSource == null) {
            themeDesc.dataSource = defaultDS;
        }
        WFSTheme theme = null;
        // With feature ids present, the theme is built from those ids. Otherwise it is built from
        // the WFS query condition.
        if (themeDesc.WFS_featureIds == null) {
            theme = new WFSTheme(themeDesc.name, themeDesc.dataSource, themeDesc.WFS_url, themeDesc.WMS_SRS, themeDesc.featureTableName, themeDesc.spatialColumn, themeDesc.renderStyleName, themeDesc.labelColumn, themeDesc.labelStyleName, themeDesc.WFS_attributeList, themeDesc.renderStyleAttributes, themeDesc.WFS_queryCondition);
        } else {
            theme = new WFSTheme(themeDesc.name, themeDesc.dataSource, themeDesc.WFS_url, themeDesc.WMS_SRS, themeDesc.featureTableName, themeDesc.spatialColumn, themeDesc.renderStyleName, themeDesc.labelColumn, themeDesc.labelStyleName, themeDesc.WFS_attributeList, themeDesc.renderStyleAttributes, themeDesc.WFS_featureIds);
        }
        WFSThemeDefinition def = (WFSThemeDefinition) theme.getDefinition();
        // Each hidden info column becomes an identifiable field, named by the entry at the same
        // index in hiddenInfoNames. That array must be at least as long as hiddenInfoColumns.
        if ((themeDesc.hiddenInfoColumns != null) && (themeDesc.hiddenInfoColumns.length > 0)) {
            Field[] flds = new Field[themeDesc.hiddenInfoColumns.length];
            for (int i = 0; i < flds.length; i++) {
                Field fld = new Field(themeDesc.hiddenInfoColumns[i], (String) null);
                fld.setDisplayName(themeDesc.hiddenInfoNames[i]);
                flds[i] = fld;
            }
            def.setIdentifiableColumns(flds);
        }
        theme.setDecorator(themeDesc);
        maker.addTheme(theme);

        VisContext visCtx = maker.getVisContext();
        visCtx.setIsTileRequest(false);
        visCtx.setRotation(0.0);
        // No SRID is applied here, so the query window keeps the context's current SRID and scale.
        visCtx.setQueryWindow(bb);
        visCtx.removeAllNsDpHandlers();

        if (nsdpInfo != null) {
            visCtx.addNsDpHandler(new NsDpHandler(nsdpInfo));
            maker.beginHandlingNSProviders(visCtx, null);
        }

        try {
            if (!visCtx.getNoQuery()) {
                maker.prepareThemes(visCtx);

                if (visCtx.getDataException() != null) {
                    throw visCtx.getDataException();
                }
            }

            if (nsdpInfo != null) {
                maker.endHandlingNSProviders(visCtx, null);
            }

            return ((Theme) maker.getThemes().get(0)).getStyledFeatures();
        } finally {
            visCtx.setNoQuery(false);
            maker.removeAllThemes();
            visCtx.removeAllNsDpHandlers();
        }
    }

    /**
     * Convert the on the fly geometries into layer theme for rendering
	 * @param mapMaker The DBMapMaker instance.
     * @param defaultDS The master data source name.
     * @param pdoc The DOM document.
     * @param bb The bounding box of the query window
     * @param mapSrid The SRID of map used to map the query window to.
     * @param scaleWindow the scale window of the bounding box
     * @return An array of StyledFeature of the first theme.
     */
    public static StyledFeature[] getFoiDataFromLocalTheme(DBMapMaker mapMaker, String defaultDS, Document pdoc, Rectangle2D bb, int mapSrid, Rectangle2D scaleWindow)
            throws OMSException, SQLException, DataException
    {
		// Every geoFeature element is parsed, in document order, before the theme is built.
		NodeList nl = pdoc.getElementsByTagName("geoFeature");
		MapRequest mapReq = new MapRequest();
        //Parse the input to construct a MapRequest object.
        mapReq.setMapDefinition(new MapDefinition());
		ArrayList<GeoFeature> geoFeatureArrList = new ArrayList<GeoFeature>(nl.getLength());
		// process geoFeature first
		for (int idx = 0; idx < nl.getLength(); idx++) {
			Node geoFeatureNode = nl.item(idx);
			GeoFeature geoFeature = XMLHelper4Mapper.parseGeoFeature(geoFeatureNode, defaultDS);
			geoFeatureArrList.add(geoFeature);
		}
		     	
		/** Create the local theme with the geo features */
        GeoFeature[] geoFeatures = null;
		// With no geoFeature elements, or when createLocalThemeFromGeoFeatures returns null,
		// nothing is added and there are no features.
		if (geoFeatureArrList.size() > 0) {
			geoFeatures = new GeoFeature[geoFeatureArrList.size()];
			geoFeatures = geoFeatureArrList.toArray(geoFeatures);
        }

        LocalTheme localTheme = null;
		if (geoFeatures != null) {
            localTheme = RealWorker.createLocalThemeFromGeoFeatures(mapReq, geoFeatures, defaultDS);
            if (localTheme != null) {
                RealWorker.addLocalTheme(mapMaker, 0, localTheme);
            }
        }
        if (localTheme == null) {
            return null;
        }

        Theme theme = null;

        VisContext visCtx = mapMaker.getVisContext();
        visCtx.setIsTileRequest(false);
        visCtx.setRotation(0.0);
        visCtx.setQueryWindow(bb);
        // No NsDp handler is added on this path. Any earlier ones are only cleared.
        visCtx.removeAllNsDpHandlers();
        if (mapSrid > 0) {
            visCtx.setMasterSRID(mapSrid);
            visCtx.setScale(bb, scaleWindow);
            visCtx.setQueryWindowSrid(mapSrid);
        }


        try {
            if (!visCtx.getNoQuery()) {
                mapMaker.prepareThemes(visCtx);
                if (visCtx.getDataException() != null) {
                    throw visCtx.getDataException();
                }
            }

			theme = (Theme) mapMaker.getThemes().get(0);
			/** check the theme objects to get the data */
            return theme.getStyledFeatures();
        } finally {
            visCtx.setNoQuery(false);
            mapMaker.removeAllThemes();
            visCtx.removeAllNsDpHandlers();
        }
    }

    /**
     * Fetch the features of the first predefined geometry theme that interact
     * with the given geometry.
     */
   public static StyledFeature[] getFoiData4HighlightOnly(DBMapMaker mapMaker, Rectangle2D bb, Rectangle2D scaleWindow, int mapSrid, NsDpInfo nsdpInfo, JGeometry operationGeometry) throws Exception
   {
       StyledFeature[] sfs = null;
       // Fetches only the features of the caller-added first theme that interact with
       // operationGeometry. The first theme must be a PredefinedGeometryTheme, or the cast fails.
       VisContext visCtx = mapMaker.getVisContext();
       try {
           visCtx.setIsTileRequest(false);
           visCtx.setRotation(0.0);
           if (mapSrid > 0) {
             visCtx.setMasterSRID(mapSrid);
             visCtx.setQueryWindowSrid(mapSrid);
             visCtx.setScale(bb, scaleWindow);
           }
           visCtx.setQueryWindow(bb);
           visCtx.removeAllNsDpHandlers();
           if (nsdpInfo != null) {
              visCtx.addNsDpHandler(new NsDpHandler(nsdpInfo));
              mapMaker.beginHandlingNSProviders(visCtx, null);
           }
           Vector themes = mapMaker.getThemes();
           if (themes == null || themes.size() == 0 || themes.get(0) == null)
                throw new OMSException("Empty theme list from MapMaker");
           Theme theme = (Theme)(themes.get(0));
           PredefinedGeometryTheme pgt = (PredefinedGeometryTheme)theme;
           PredGeomThemeDefinition def = (PredGeomThemeDefinition)pgt.getDefinition();
           pgt.getDecorator().fastUnpickle = true;
           // An anyinteract relate on the theme's geometry column, in the master data source.
           SDORelate rel = new SDORelate(visCtx.getMasterDataSourceName(),
                                 def.getGeomColumn(), "anyinteract");
           // A circle in a geodetic SRID is replaced by its linearized form before it is used as
           // the relate geometry.
           if (Util.isGeodetic(operationGeometry.getSRID()) && operationGeometry.isCircle())
                operationGeometry = Util.linearizeCircle(operationGeometry);
           rel.setOperationGeometry(operationGeometry);
           Vector vsf = pgt.fetchStyledFeatures(rel, visCtx, true);
           sfs = (StyledFeature[])vsf.toArray(new StyledFeature[vsf.size()]);
           // Without NsDp, the fetched features are returned directly. With NsDp, they are handed
           // to the theme's producer so NS provider handling can finish on them, and the theme's
           // features are returned instead.
           if (nsdpInfo == null) {
                   return sfs;
           }
           pgt.getProducer().setStyledFeatures(sfs);
           if (nsdpInfo != null)
              mapMaker.endHandlingNSProviders(visCtx, null);

           return pgt.getStyledFeatures();
       } catch (DataException ex) {
                // Only DataException is wrapped. Other exceptions pass through unchanged.
                throw new OMSException("Error fetching theme based FOI data.",
                                 ex);
       } finally {
          mapMaker.removeAllThemes();
          visCtx.removeAllNsDpHandlers();
       }
   }  

    /**
     * Query feature data from custom geometry theme based FOI data
     * @param mapMaker DBMapMaker object to use.
     * @param defaultDS The default data source.
     * @param pdoc The parsed XML document containing the theme.
     * @param bb The bounding box of the query window
     * @param nsdpInfo The NsDp info, may be null.
     * @param mapSrid The SRID of map used to map the query window to.
     * @param scaleWindow the scale window of the bounding box
     * @return An array of StyledFeature of the theme, or null if the document has no theme.
     */
    public static StyledFeature[] getFoiDataFromCustomGeomTheme(DBMapMaker mapMaker, String defaultDS, Document pdoc, Rectangle2D bb, NsDpInfo nsdpInfo, int mapSrid, Rectangle2D scaleWindow)
            throws OMSException, SQLException, DataException
    {
        XMLElement xt = (XMLElement) pdoc.getElementsByTagName("theme").item(0);

        MapRequest mapReq = new MapRequest();

        //Parse the input to construct a MapRequest object.
        mapReq.setMapDefinition(new MapDefinition());
        XMLHelper4Mapper.parseTheme(xt, mapReq);

        ThemeDescriptor[] themes = mapReq.getMapDefinition().getThemes();
        if (themes.length < 1) {
            return null;
        }

        // Same flow as the JDBC theme path, except that the theme is added as a custom geometry
        // theme.
        themes[0].fastUnpickle = true;
        RealWorker.addCustomGeomTheme(mapMaker, themes[0], 0);

        VisContext visCtx = mapMaker.getVisContext();
        visCtx.setIsTileRequest(false);
        visCtx.setRotation(0.0);
        visCtx.setQueryWindow(bb);
        visCtx.removeAllNsDpHandlers();

        if (mapSrid > 0) {
            visCtx.setMasterSRID(mapSrid);
            visCtx.setScale(bb, scaleWindow);
            visCtx.setQueryWindowSrid(mapSrid);
        }

        if (nsdpInfo != null) {
            visCtx.addNsDpHandler(new NsDpHandler(nsdpInfo));
            mapMaker.beginHandlingNSProviders(visCtx, null);
        }

        try {
            if (!visCtx.getNoQuery()) {
                mapMaker.prepareThemes(visCtx);

                if (visCtx.getDataException() != null) {
                    throw visCtx.getDataException();
                }
            }

            if (nsdpInfo != null) {
                mapMaker.endHandlingNSProviders(visCtx, null);
            }

            return ((Theme) mapMaker.getThemes().get(0)).getStyledFeatures();
        } finally {
            visCtx.setNoQuery(false);
            mapMaker.removeAllThemes();
            visCtx.removeAllNsDpHandlers();
        }
    }
}
