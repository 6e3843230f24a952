/*
 * Turns one feature-of-interest request into a list of FOIData entries on its own thread. run
 * calls render, which loads styled features for one or two query windows through a borrowed map
 * maker and may re-window them around a bounding theme. It then gives each feature an anchor point
 * in data units, an image (per feature, per marker, or one image for the whole layer) and an HTML
 * map area. Image files are named from style, theme and size abbreviations so later requests can
 * find and reuse them; known names sit in a static table shared by all threads or in a per-thread
 * table. The request object carries state both ways: render reads its window, scale and flags and
 * writes back ratios, windows, highlight sizes and the visualization context, while abort may set
 * its aborted flag from another thread, which the main stages check.
 */
package oracle.lbs.foi;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcache.MCSServlet;
import oracle.lbs.mapcache.MapCacheRequest;
import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapcache.config.PredefinedCacheConfigList;
import oracle.lbs.mapcache.config.ZoomLevelDefinition;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.lbs.mapserver.oms;
import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.style.StyleModel;
import oracle.mapviewer.share.style.TextStyleModel;
import oracle.mapviewer.share.stylex.AbstractBucketStyleModel;
import oracle.mapviewer.share.stylex.BarChartStyleModel;
import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.CollectionStyleModel;
import oracle.mapviewer.share.stylex.VariablePieChartStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.DBMapMaker;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LabelHelper;
import oracle.sdovis.MapMaker;
import oracle.sdovis.RSBundle;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.TextLabeler;
import oracle.sdovis.TextPlacementInfo;
import oracle.sdovis.Theme;
import oracle.sdovis.VisContext;
import oracle.sdovis.XFViewPort;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.georss.GeoFeedParser;
import oracle.sdovis.style.MarkerStyleModifiers;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.stylex.AdvancedStyleModifiers;
import oracle.sdovis.stylex.BarChartStyle;
import oracle.sdovis.stylex.BarChartStyleModifiers;
import oracle.sdovis.stylex.BucketStyle;
import oracle.sdovis.stylex.CollectionStyle;
import oracle.sdovis.stylex.PieChartStyle;
import oracle.sdovis.stylex.PieChartStyleModifiers;
import oracle.sdovis.stylex.VariableMarkerStyle;
import oracle.sdovis.stylex.VariablePieChartStyle;
import oracle.sdovis.theme.PredGeomThemeDefinition;
import oracle.sdovis.theme.ThemeDefinition;
import oracle.sdovis.util.RectArray;
import oracle.sdovis.util.ShapeUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;

public class ThemeRenderingThread extends Thread {

    private static Logger                   log                          = LogFactory.getLogger(LogFactory.LoggerEnum.FOI_SERVER);

    
    /**
     * Feature counts above which auto mode draws one image for the layer (WHOLE_IMAGE) or turns
     * clickability off (UNCLICKABLE). setWholeImageAndClickable uses them only when the request
     * gives no positive count of its own, with separate limits for point themes and for other
     * themes.
     */
    private final static int POINT_WHOLE_IMAGE_THRESHOLD = 750;
    private final static int POINT_UNCLICKABLE_THRESHOLD = 6000;
    private final static int NONPOINT_WHOLE_IMAGE_THRESHOLD = 150;
    private final static int NONPOINT_UNCLICKABLE_THRESHOLD = 3600;

    /**
     * Size of one abbreviation generation: getThemeAbbreviation empties themeAbrvTable whenever a
     * new theme arrives while themeCount is a multiple of this, including the very first one at
     * count 0.
     */
    private final static int MAX_THEME_COUNT = 1000;

    // separates the feature id from the component index of a split feature
    private final static String COMPONENT_SUFFIX = "^foi_sub_&&&_component_id^";


    /**
     * Maps the upper-cased "dataSource:theme" key to its short abbreviation, "t" plus a short form
     * of themeCount; it is read and written by the synchronized getThemeAbbreviation and shared by
     * all rendering threads.
     */
    protected static Hashtable themeAbrvTable = new Hashtable(20);
    /**
     * Running count of abbreviations handed out; clearNameTables does not reset it, so
     * abbreviations issued after a clear keep counting instead of reusing earlier numbers.
     */
    protected static int themeCount = 0;


    
    /**
     * Incremented by each constructor and appended to the "fig_" prefix of non-cacheable marker
     * image names in getPOIImageFileName, so those names carry the count of threads built so far.
     */
    private static int reqCount = 0;

    // image file names mapped to their URLs
    private static Hashtable fileNameTable  = new Hashtable(100);
    /**
     * Per-thread record of the image names for which isFigFileName holds, mapped to their URLs;
     * addFileNameToCache routes each name either here or to the shared fileNameTable, and
     * fileNameIsCached consults both.
     */
    private Hashtable tmpFileNameTable = new Hashtable(100);

    /**
     * Shared with the caller and updated in place: render writes back ratios, width and height,
     * bBox, featureMBR, boundingThemeMBR, vc, hiliteStyleAbrv and the highlight marker sizes.
     */
    FoiRequest fr = null;
    /**
     * Null when run returned before rendering or when render threw; otherwise an array, which is
     * empty when render returned null.
     */
    FOIData[] result = null;
    private Exception error = null;
    
    /**
     * Map maker borrowed from the worker pool inside getFeatures; abort uses it to stop the
     * preparation of its first theme.
     */
    private DBMapMaker mapper = null;
    
    public ThemeRenderingThread(FoiRequest req) {
        reqCount++;
        fr = req;
    }
    
    /**
     * Exceptions from render are kept for getError instead of escaping run, so a caller has to
     * check getError before relying on getRenderedResult.
     */
    public void run() {

        if (fr.aborted == true) {
            return;
        }
        
        try {
            ArrayList ret = render();
            if (ret == null) {
                ret = new ArrayList();
            }
            result = (FOIData[]) ret.toArray(new FOIData[ret.size()]);
        } catch (Exception err) {
            error = err;
        }
        

    }

    public Exception getError() {
        return error;
    }
    
    public FOIData[] getRenderedResult() {
        return result;
    }

      
    /**
     * Sets the shared aborted flag, which render and getFeatures test between stages, and
     * interrupts theme preparation when a map maker has been borrowed; the remaining work stops at
     * the next flag test rather than at once.
     */
    public void abort() {
        
        fr.aborted = true;
        if (mapper == null) {
            // work not started yet or already ended
            return;
        }
        Theme theme = mapper.getTheme(0);
        if (theme != null) {
            theme.abortPreparation();
        }
 
            
    }

    /**
     * Derives the scale, loads features, optionally re-windows to a bounding theme, chooses
     * whole-image and clickable modes, then emits one FOIData per kept feature with its anchor,
     * image URL and map area. Returns null when aborted or when nothing was loaded; when entries
     * exist, the first one also carries the JSON attribute names.
     */
    private ArrayList render() throws Exception {
        if (fr.aborted == true) {
            return null;
        }
        
        long ctime = System.currentTimeMillis();

        // Absolute values keep the window size positive even if the bBox corners arrive reversed.
        double v_w = Math.abs(fr.bBox[2] - fr.bBox[0]);
        double v_h = Math.abs(fr.bBox[3] - fr.bBox[1]);

        // Fills in whichever of scale or pixel size is missing from the other. Example: bBox [0,
        // 0, 100, 50] with width 400 and height 200 gives ratX 4 and ratY 4 pixels per data unit;
        // with ratX 4 but width 0, the width becomes 400.
        if (fr.ratX == 0 || fr.ratY == 0) {
            fr.ratX = fr.width / v_w;
            fr.ratY = fr.height / v_h;

        }

        if (fr.width == 0 || fr.height == 0) {
            fr.width = (int) (fr.ratX * v_w);
            fr.height = (int) (fr.ratY * v_h);
        }

        Rectangle2D.Double deviceRect = new Rectangle2D.Double(0, 0, fr.width,
                                                               fr.height);
        Rectangle2D.Double deviceRect2 = null;
        // without bbox: from the least finite corner, so that the window's maximum is +inf
        Rectangle2D.Double queryRect = new Rectangle2D.Double(Math.max(fr.bBox[0], -Double.MAX_VALUE),
                                                              Math.max(fr.bBox[1], -Double.MAX_VALUE), v_w,
                                                              v_h);
        Rectangle2D.Double queryRect2 = null;

        AffineTransform atf = getAffineTransform(queryRect, deviceRect);
        AffineTransform atf2 = null;

        // A second window is laid out to the right of the first in device space. Example: width
        // 400 and width2 200 put the second device rectangle at x 400 to 600, and atf2 maps the
        // second data window there.
        if (fr.bBox2 != null) {
            deviceRect2 = new Rectangle2D.Double(fr.width, 0, fr.width2,
                                                 fr.height2);
            queryRect2 = new Rectangle2D.Double(fr.bBox2[0], fr.bBox2[1],
                                                Math.abs(fr.bBox2[2] -
                                                         fr.bBox2[0]),
                                                Math.abs(fr.bBox2[3] -
                                                         fr.bBox2[1]));

            atf2 = getAffineTransform(queryRect2, deviceRect2);
        }

        // features of a bounding theme are queried with a whole-world window
        if (fr.isBoundingTheme == true) {
            // Bounding theme: every feature of the theme is loaded regardless of the requested
            // window, because the window is recomputed from the features' extent further down.
            queryRect = new Rectangle2D.Double(-Double.MAX_VALUE, -Double.MAX_VALUE,
                                               Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
        }

        // Stored on the request because static helpers such as getPOIImageFileName and
        // getStyleNameForStylingRules reach the context through req.vc.
        VisContext vc = prepareVC(fr, deviceRect, queryRect);

        fr.vc = vc;

        Style defaultHiliteStyle = null;
        String defaultHiliteStyleAbrv = null;
        // The highlight style string is split into data source and style name for this first
        // lookup; if that finds nothing, a second lookup after loading uses the whole string
        // against the request's data source.
        if (fr.hiliteStyle != null) {
            String dataSource = FoiRequest.getDSFromStyle(fr.hiliteStyle);
            String style = FoiRequest.getStyleFromStyle(fr.hiliteStyle);
            defaultHiliteStyle = FOIServer.getStyle(dataSource, style);

            // the abbreviation is kept even if the style itself is not found
            defaultHiliteStyleAbrv = FOIServer.getStyleAbbreviation(dataSource, 
                    style, vc);
        }

        // Loads both windows and merges them; this also sets fr.featureMBR and may change
        // fr.cacheFoi, fr.hiliteStyle and fr.isPointTheme from the theme definition and the loaded
        // geometry.
        ArrayList features = getFeatures(fr, queryRect, deviceRect, queryRect2, deviceRect2);

        if (fr.aborted == true || features == null || features.size() == 0) {
            return null;
        }

        log.finer(features.size() + " features loaded." + 
                  (System.currentTimeMillis() - ctime));

        if (fr.isBoundingTheme == true) {
            double[] featuresMBR = getFeaturesMBR(features);

            // Zoom mode fits the features to a map cache zoom level. getAdjustedQueryWindow
            // returns null only when the map cache cannot be found, and in that case it sets
            // adjustedZoomLevel to -1 and boundingThemeMBR, which the next test checks before
            // giving up.
            if (fr.recenterOnly == false) {

                queryRect = getAdjustedQueryWindow(featuresMBR, 
                                                   fr);
                if (queryRect == null && fr.adjustedZoomLevel < 0 &&
                    fr.boundingThemeMBR != null) {
                    return null;
                }

                // The scale follows the new window so later anchors and image sizes use the fitted
                // zoom. Example: width 256 over a 1000-unit window gives ratX 0.256.
                fr.ratX = fr.width / queryRect.getWidth();
                fr.ratY = fr.height / queryRect.getHeight();
            } else {
                // Recenter mode keeps the requested window size and moves it to the centre of the
                // features. Example: features spanning x 10 to 30 with a window 100 wide give a
                // new x range of -30 to 70.
                double centerX = (featuresMBR[0] + featuresMBR[2]) / 2;
                double centerY = (featuresMBR[3] + featuresMBR[1]) / 2;

                queryRect = new Rectangle2D.Double(centerX - v_w / 2,
                                                   centerY - v_h / 2, v_w, v_h);

                fr.boundingThemeMBR = new double[4];
                fr.boundingThemeMBR[0] = centerX - v_w / 2;
                fr.boundingThemeMBR[1] = centerY - v_h / 2;
                fr.boundingThemeMBR[2] = centerX + v_w / 2;
                fr.boundingThemeMBR[3] = centerY + v_h / 2;

                // fetch features with the updated query rect
                features = getFeatures(fr, queryRect, deviceRect);

                if (fr.aborted == true || features == null || 
                    features.size() == 0) {
                    return null;
                }

                log.finer(features.size() + " features loaded." + 
                          (System.currentTimeMillis() - ctime));

            }

            // update the request window and the affine transform
            fr.bBox[0] = queryRect.getMinX();
            fr.bBox[1] = queryRect.getMinY();
            fr.bBox[2] = queryRect.getMaxX();
            fr.bBox[3] = queryRect.getMaxY();
            // Rebuilt so shapes created later in the loop with atf land in the new window; the
            // labelling transform on vc is refreshed only when labels are drawn, matching
            // prepareVC.
            atf = getAffineTransform(queryRect, deviceRect);

            if (fr.renderLabels == true) {
                setAffineTransform(vc, deviceRect, queryRect);
            }

        }


        // Request-supplied styles must be registered on vc before resolveFeatureStyle runs,
        // because it looks names up among the dynamic styles first.
        if (fr.dynamicStyles != null && fr.dynamicStyles.size() > 0) {
            StyleFactory.createDynamicStyles(fr.dynamicStyles, 
                                             fr.dataSource, vc);
            if (fr.cacheFoi == true) {
                // publish the dynamic styles for cached FOIs
                FOIServer.addDynStyles(fr.dynamicStyles, vc);

            }
        }



        // Exact comparison: this logs only when this logger's own level is FINEST, not when FINEST
        // is inherited from a parent logger.
        if (log.getLevel() == Level.FINEST) {
            log.log(Level.FINEST, 
                    "Device window: " + deviceRect);
            log.log(Level.FINEST, "Query window: " + queryRect);
        }

        // These are the windows renderPOIImage reads to derive its data-per-pixel ratio; it
        // replaces them for each marker and puts these back afterwards.
        vc.setDeviceWindow(deviceRect);
        vc.setQueryWindow(queryRect);

        // Output coordinate system for the destination SRID, set only when the data source has an
        // SRS cache that holds it.
        SRSCache srsCache = DSManager.getSRSCache(fr.dataSource);
        if (srsCache != null) {
            SRS srs = srsCache.get(fr.dstSrid);
            if (srs != null) {
                vc.setSrs(srs);
            }
        }

        // checkings for heat map case
        setWholeImageAndClickable(features, fr, vc);

        long t_img = System.currentTimeMillis();

        String wholeImageURL = null;
        
        // Whole-layer image: drawn only when images are requested, and an abort during drawing
        // discards the whole result.
        if (fr.renderWholeImage == true) {
            if (fr.renderImages) {
                
                wholeImageURL = renderFOILayerAsWholeImage(fr, features, queryRect,
                    deviceRect, queryRect2, deviceRect2, vc);

                log.finer("Render FOI data as whole image:" + 
                          (System.currentTimeMillis() - t_img));
                
                
            } 
            if (fr.aborted == true) {
                return null;
            }
            
            // Without clickability, a single placeholder entry with the layer image and the first
            // feature's attribute names is the whole result; features is non-empty here because
            // empty results returned earlier.
            if (fr.clickable == false) {
                
                // place holder carrying the image and the attribute names
                ArrayList foiDatas = new ArrayList(0);
                FOIData data = new FOIData();
                data.setImgURL(wholeImageURL);
                data.setFoiX(0);
                data.setFoiY(0);
                data.setFoiAttrNames(foiUtil.getJSONAttrNamesString(
                                       getFOIAttributes((StyledFeature) features.get(0),
                                                         (fr.nsdp != null))));

                foiDatas.add(data);

                return foiDatas;
            } 
            
        }
            

        // Collision arrays sized for one rectangle per feature; renderPOIImage inserts marker
        // rectangles and setLabelingInfo inserts label rectangles.
        if (fr.renderLabels == true) {
            setCRArrays(vc, features.size());
        }

        // getFeatures may have set fr.hiliteStyle from the theme definition after the first
        // lookup, so the lookup runs again here: first as a style of the request's data source,
        // then through the context's own style resolution.
        if (defaultHiliteStyle == null && fr.hiliteStyle != null) {

            defaultHiliteStyle = FOIServer.getStyle(fr.dataSource, 
                    fr.hiliteStyle);
            if (defaultHiliteStyle == null) {
                defaultHiliteStyle = vc.resolveStyle(fr.hiliteStyle);
            } 
            
            defaultHiliteStyleAbrv = FOIServer.getStyleAbbreviation(fr.dataSource, 
                    fr.hiliteStyle, vc);
            
        }


        ArrayList foiDatas = new ArrayList(features.size());

        // Supplies the ids "0", "1" and so on to features without an id of their own, in the order
        // they reach id assignment.
        int nfeatures = 0;
        String foiAttrNames = null;

        // One flag pair per feature, kept parallel to features because duplicateMultipleComponents
        // appends to both lists together. The loop bound reads features.size() on every pass, so
        // appended parts are processed later in this same loop.
        ArrayList foiRenderFlags = createRenderingFlagArray(features);

        for (int ii = 0; fr.aborted == false && ii < features.size(); ii++) {
            StyledFeature fg = (StyledFeature) features.get(ii);

            int gType = fg.getGeomType();

            // The last digit of the geometry type decides the kind: 1 point, 5 multipoint, 2 and 6
            // lines, 3 and 7 polygons, 4 collections. Example: type 2005 is a multipoint, so
            // isPoint and isMulti both hold.
            boolean isPoint = (gType % 10 == 1 || gType % 10 == 5);
            boolean isMulti = (gType % 10 == 5);

            // Images may be cached only when the style did not come from the request's dynamic
            // styles and the request allows caching.
            boolean cacheable = false;
            if (resolveFeatureStyle(fg, vc)) {
                cacheable = fr.cacheFoi;
            } 

            if (fg.getFeatureStyle() == null) {
                continue;
            }

            // A multipoint with several elements is replaced by one appended feature per point,
            // and the original itself is never emitted; with a single element nothing is appended,
            // so that feature produces no entry.
            if (isMulti) {
                duplicateMultipleComponents(features, ii, vc, foiRenderFlags);
                continue;
            }

            // Collections, multi-lines and multi-polygons are either split into appended parts,
            // with this feature kept but its map area turned off, or, under a marker style,
            // reduced in place to their largest part.
            if ( (gType % 10 == 7 || gType % 10 == 6 || gType % 10 == 4)) {

                duplicateMultipleComponents(features, ii, vc, foiRenderFlags);
            }


            boolean[] flags = (boolean[]) foiRenderFlags.get(ii);

            // Outline width in pixels pads images and map anchors; it is skipped in whole-image
            // mode and recomputed there only when a map area is built. Lines of type 2 or 6 get at
            // least 1 pixel so their image and area are never zero wide.
            double lineWidth = 0;
            if (fr.renderWholeImage == false) {
                lineWidth = FOIImageRenderer.getLineWidth(fg.getFeatureStyle(), 
                                                          vc);
            }

            if ( (fg.getGeomType() == 2 ||
                  fg.getGeomType() == 6) &&
                lineWidth == 0) {
                lineWidth = 1;
            }

            double foiX = 0;
            double foiY = 0;
            String imageFileName = null;

            String foiURL = null;
            String foiDesc = null;
            String subComponentId = null;
            String id;
            int foiOpacity = 255;
            int imgWidth = 0;
            int imgHeight = 0;
            String map = null;

            FOIData aFoiData = new FOIData();

            boolean inQueryRect = false;

            // fgMBR is [minX, minY, maxX, maxY] in data units; data y grows upward, so maxY is the
            // top edge used for anchors.
            double[] fgMBR = foiUtil.get2DMBR(fg.getGeometry());


            double mbrWidth = fgMBR[2] - fgMBR[0];
            double mbrHeight = fgMBR[3] - fgMBR[1];

            // find the query rectangle this feature falls in
            Rectangle2D.Double queryRectToUse = queryRect;

            // Picks the window the feature belongs to: the first if it touches only that one, the
            // second if it touches only the second, and a combined window if it touches both.
            // Features touching neither window are skipped.
            if (foiUtil.anyInteract(queryRectToUse, fgMBR, 
                                    fg.getGeomType()) == false) {
                if (queryRect2 != null) {
                    if (foiUtil.anyInteract(queryRect2, 
                                            fgMBR, 
                                            fg.getGeomType()) == false) {
                        // fgMBR is outside of either query window
                        continue;
                    } else {
                        queryRectToUse = queryRect2;

                    }
                } else {
                    // fgMBR is outside the 1st and no 2nd query 
                    // window
                    continue;
                }
            } else {
                if (queryRect2 != null) {
                    // the feature interacts with both windows
                    if (foiUtil.anyInteract(queryRect2, 
                                            fgMBR, 
                                            fg.getGeomType()) == true) {


                        // The combined window starts at the smaller corner, is as wide as both
                        // widths added and as high as the first window. Example: x 0 to 10 and x
                        // 10 to 20 give x 0 to 20.
                        queryRectToUse = new Rectangle2D.Double(Math.min(queryRectToUse.getMinX(), 
                                                        queryRect2.getMinX()), 
                                               Math.min(queryRectToUse.getMinY(), 
                                                        queryRect2.getMinY()),
                                               queryRectToUse.getWidth() + 
                                               queryRect2.getWidth(),
                                               queryRectToUse.getHeight());

                    }
                } 
            }


            if (isPoint == false) {

                // A line or polygon whose box has zero size has nothing to draw and is skipped.
                if (mbrWidth == 0 && mbrHeight == 0) {
                    continue;
                }

                // Half the outline width, rounded up to whole pixels and divided by the scale,
                // moves the anchor out so the stroke is not cut. Example: lineWidth 3 gives 2
                // pixels, and with ratX 4 the anchor moves 0.5 units left.
                double lineWidthAdjust = Math.ceil(lineWidth / 2);

                // The true position is kept only for features with an id that, when caching,
                // either fit the window size or stay under 1000 pixels on both axes, and that,
                // without caching, lie wholly inside the window. Example: 300 units at ratX 2 is
                // 600 pixels, under the limit. inQueryRect also tells renderFOIImage it may reuse
                // a stable image name.
                if ((fg.getID() != null &&
                     (
                     (fr.cacheFoi == true &&
                      ((mbrWidth <= queryRectToUse.getWidth() && 
                        mbrHeight <= queryRectToUse.getHeight()) || 
                       // check pixel width
                       (mbrWidth * fr.ratX < 1000 && 
                        mbrHeight * fr.ratY < 1000))) 
                     || (fr.cacheFoi == false &&
                         queryRectToUse.contains(fgMBR[0], fgMBR[1], 
                                                 mbrWidth, mbrHeight))))) {
                    // place feature at original position
                    inQueryRect = true;

                    // The anchor is the top-left corner, min x and max y, pushed out by the half
                    // stroke.
                    foiX = fgMBR[0] - lineWidthAdjust / fr.ratX;
                    foiY = fgMBR[3] + lineWidthAdjust / fr.ratY;

                } else {

                    // for features partially in the query window, move the part
                    // out of the query window right against the edge of it
                    foiX = (fgMBR[0] < queryRectToUse.getMinX()) ? 
                            (queryRectToUse.getMinX() - lineWidthAdjust / fr.ratX) : 
                               (fgMBR[0] - lineWidthAdjust / fr.ratX);

                    // Example of the clamp: with a window spanning x 0 to 100 and a feature min x
                    // of -20, the anchor x becomes 0 minus the half stroke; a feature top above
                    // the window's max y is likewise pulled down to it.
                    foiY = (fgMBR[3] < queryRectToUse.getMaxY()) ? 
                                       (fgMBR[3] + lineWidthAdjust / fr.ratY) : 
                                              (queryRectToUse.getMaxY() + lineWidthAdjust / 
                                               fr.ratY);
                }

            } else if (isMulti == false &&
                       (fgMBR[1] == queryRectToUse.getMinY() || 
                        fgMBR[0] == queryRectToUse.getMaxX())) {
                // points on the lower or right edge of the window are skipped
                continue;
            }


            // Split parts carry the parent id, COMPONENT_SUFFIX and a part number, which are
            // separated again here. Example: id "A17", the suffix and "2" give id "A17" and
            // subComponentId "2". The test p > 0 treats a suffix at position 0 as no split.
            if (fg.getID() != null) {
                // extract parts
                id = fg.getID().toString();
                int p = id.indexOf(COMPONENT_SUFFIX);
                if (p > 0) {
                    subComponentId = id.substring(p + 
                                                  COMPONENT_SUFFIX.length());
                    id = id.substring(0, p);
                }
            } else {
                id = ( (nfeatures++) + "");
            }
            String foiName = fg.getLabel();

            Field[] attrs = getFOIAttributes(fg, (fr.nsdp != null));

            String foiAttrs = foiUtil.getJSONAttrString(attrs);
            String foiContexts = foiUtil.getJSONAttrContextsString(attrs);

            // Attribute names come from the first feature that gets this far and are later stored
            // on the first result entry.
            if (foiAttrNames == null) {
                foiAttrNames = foiUtil.getJSONAttrNamesString(attrs);
            }

            // needStyleName means that a map area is built; it starts from the request's
            // generateArea and is cleared below for features without a name or attributes and for
            // markers.
            boolean needStyleName = fr.generateArea;

            aFoiData.setStyledFeature(fg);

            // Lines and polygons drawn with a line or fill style; points and features with a
            // marker style take the other branch.
            if (isPoint == false && 
                (isMarkerStyle(fg.getFeatureStyle()) == false)) {
                // non-point features not using a marker style

                // lines/polygon with no foiName/attributes don't need a clickable map
                if ( (foiName == null || foiName.length() == 0) &&
                    (foiAttrs == null || foiAttrs.length() == 0)) {
                    needStyleName = false;
                }

                // flags[0] is false for parts appended by duplicateMultipleComponents, so only a
                // shape for their map area is made. With renderImages off, renderFOIImage only
                // names and draws the highlight image, through useImageNameOnly.
                if (flags[0] == true && fr.renderWholeImage == false) {

                    if (fr.renderImages) {
                        imageFileName = renderFOIImage(aFoiData, fr,
                                                       fg, vc, 
                                                       inQueryRect, 
                                                       lineWidth, 
                                                       fgMBR, 
                                                       defaultHiliteStyle, 
                                                       defaultHiliteStyleAbrv, 
                                                       false);
                    } else if (defaultHiliteStyle != null) {
                        // use only style
                        imageFileName = renderFOIImage(aFoiData, fr,
                                                       fg, vc, 
                                                       inQueryRect, 
                                                       lineWidth, 
                                                       fgMBR, 
                                                       defaultHiliteStyle, 
                                                       defaultHiliteStyleAbrv, 
                                                       true);
                    }
                        
                    // The shape, clipped and in pixels relative to its own box, is later turned
                    // into an HTML map area by getHTMLMapString.
                    if (needStyleName && flags[1]) {
                        // build shape to enable generating clickable map 
                        buildShape(fg, fr, lineWidth, null);
                    }

                } else {
                    // Without per-feature drawing, a map area is still built when one is needed:
                    // always when images are off, and for appended parts when images are on
                    // outside whole-image mode.
                    if (fr.renderImages == false && needStyleName && flags[1]) {
                        buildShape(fg, fr, lineWidth, null);
                    } else if ( (fr.renderWholeImage == false && 
                                 fr.renderImages) && 
                               needStyleName && flags[0] == false && 
                               flags[1]) {
                        // features not rendered one by one still need a
                        // shape to be registered as clickable areas
                        buildShape(fg, fr, lineWidth, null);
                    }

                }
            } else {

                // points, or features using a marker style
                gType = 2001;
                // Markers are reported with type 2001, a 2-D point code, whatever the feature's
                // geometry, and never get a map area.
                needStyleName = false;

                // Offset of the marker from the anchor corner in data units; points keep 0, 0 so
                // the marker sits on the point.
                float[] markerHotspot = new float[] { 0, 0 };

                // A marker on a line or polygon is placed from its pixel shape: the box size comes
                // from the MBR, buildShape makes the clipped shape, calculateMarkerOffset finds a
                // pixel position on it, and that is divided by the scale. Example: 20 pixels at
                // ratX 4 is 5 data units. A null offset means no marker size, and the feature is
                // skipped.
                if (isPoint == false) {
                    if (imgWidth == 0) {
                        imgWidth = (int) Math.ceil(fr.ratX * 
                                                   (fgMBR[2] - fgMBR[0]));
                    }
                    if (imgHeight == 0) {
                        imgHeight = (int) Math.ceil(fr.ratY * 
                                                    (fgMBR[3] - fgMBR[1]));
                    }
                    buildShape(fg, fr, 0, null);

                    markerHotspot = calculateMarkerOffset(fg, vc);

                    if (markerHotspot == null) {
                        continue;
                    }

                    // scale the offset to data units
                    markerHotspot[0] = (float) (markerHotspot[0] / fr.ratX);
                    markerHotspot[1] = (float) (markerHotspot[1] / fr.ratY);

                } 


                // In whole-image mode the marker is already on the layer image, so only an anchor
                // and a marker-sized box are recorded, using the label point when the feature has
                // one. Features whose style yields no positive marker size are dropped.
                if (fr.renderWholeImage) {
                    if (fg.getLabelPoint() != null) {
                        foiX = fg.getLabelPoint().getX();
                        foiY = fg.getLabelPoint().getY();
                    } else {
                        if (isPoint == false && markerHotspot != null) {
                            foiX = queryRect.getMinX() + markerHotspot[0];
                            foiY = queryRect.getMaxY() - markerHotspot[1];
                        } else {
                            foiX = fgMBR[0];
                            foiY = fgMBR[1];
                        }
                    }

                    int[] msize = getMarkerSize(fg, null, 
                                                vc.getDynamicStyles(), vc);
                    if (msize != null && msize[0] > 0 && msize[1] > 0) {
                        imgWidth = msize[0];
                        imgHeight = msize[1];
                    } else {
                        // skip, doesn't contain a marker
                        continue;
                    }

                } else if (fr.renderImages == false) {
                    // use style only
                    foiX = fgMBR[0] + markerHotspot[0];
                    foiY = fgMBR[3] - markerHotspot[1];

                    // The marker image is not drawn; renderPOIImage only forms its URL from the
                    // name and draws the highlight image.
                    if (defaultHiliteStyle != null) {
                        imageFileName = renderPOIImage(aFoiData, fr, fg, 
                                                       isPoint, (int) lineWidth,
                                                       defaultHiliteStyle, 
                                                       defaultHiliteStyleAbrv,
                                                       true, vc, cacheable);
                    }

                } else {

                    // A point's MBR is the point itself, so its min corner is the anchor; other
                    // geometries use their top-left corner clamped into the window plus the marker
                    // offset.
                    if (isPoint == true) {

                        foiX = fgMBR[0];
                        foiY = fgMBR[1];

                    } else {
                        // markers on line/polygon features are kept inside the query window
                        double markerX = (fgMBR[0] < queryRectToUse.getMinX()) ? 
                                            queryRectToUse.getMinX() : fgMBR[0];
                        double markerY = (fgMBR[3] < queryRectToUse.getMaxY()) ? 
                                               fgMBR[3] : queryRectToUse.getMaxY();

                        foiX = markerX + markerHotspot[0];
                        foiY = markerY - markerHotspot[1];
                    }

                    imageFileName = renderPOIImage(aFoiData, fr, fg,
                                                   isPoint, (int) lineWidth,
                                                   defaultHiliteStyle, 
                                                   defaultHiliteStyleAbrv,
                                                   false, vc, cacheable);

                }

            }

            // An entry is emitted unless the feature was meant to be drawn on its own and no image
            // came back; in highlight-only requests every feature reaching this point is kept.
            if (fr.renderWholeImage || (fr.renderImages == false || 
                                        imageFileName != null ||
                                        flags[0] == false || 
                                        fr.highlightOnly)) {

                // For map areas, x1 and y1 form the same clamped top-left corner as the anchor,
                // and outx1 and outy1 turn it into pixels from the window's top-left.
                if (needStyleName == true && flags[1] == true) {

                    double x1 = (fgMBR[0] < queryRectToUse.getMinX()) ? 
                                   queryRectToUse.getMinX() - 
                                   Math.ceil(lineWidth / 2) / fr.ratX : 
                                       fgMBR[0] - Math.ceil(lineWidth / 2) / fr.ratX;

                    double y1 = (fgMBR[3] < queryRectToUse.getMaxY()) ? 
                                   fgMBR[3] + Math.ceil(lineWidth / 2) / fr.ratY : 
                                       queryRectToUse.getMaxY() + Math.ceil(lineWidth / 2) / 
                                       fr.ratY;

                    // always (0, 0) for whole image
                    double outx1 = (fr.renderWholeImage && fr.renderImages) ? 0 :
                                   (x1 - queryRectToUse.getMinX()) * fr.ratX;

                    // Features of the second window sit to the right of the first in device space,
                    // so their areas shift by the first window's width.
                    if (queryRectToUse == queryRect2 && 
                        fr.renderWholeImage == false) {
                        outx1 += fr.width;
                    }

                    // Device y grows downward. Example: window max y 100, y1 80 and ratY 2 give 40
                    // pixels from the top.
                    double outy1 = (fr.renderWholeImage && fr.renderImages) ? 0 :
                                   (queryRectToUse.getMaxY() - y1) * fr.ratY;

                    // Box size in pixels, truncated. Example: 12.5 units at ratX 4 gives 50.
                    imgWidth = (int) (Math.abs(fgMBR[2] - fgMBR[0]) * fr.ratX);
                    imgHeight = (int) (Math.abs(fgMBR[3] - fgMBR[1]) * fr.ratY);


                    // rebuild the shape in the device coordinates of the
                    // query window used for this feature
                    Shape shape = fg.getShape();
                    // A missing shape, or a circle whose shape is no longer an ellipse, is rebuilt
                    // with the transform of its own window so the area uses that window's pixel
                    // grid.
                    if (fg.hasRenderableShape() == false ||
                        (shape != null && fg.getGeometry().isCircle() == true &&
                         (shape instanceof Ellipse2D) == false)
                        ) {
                        if (queryRectToUse == queryRect2) {
                            fg.buildShapeFromGeometry(atf2);
                        } else {
                            fg.buildShapeFromGeometry(atf);
                        }
                    }


                    if (fr.renderWholeImage) {
                        lineWidth = FOIImageRenderer.getLineWidth(fg.getFeatureStyle(), vc);
                    }


                    // The area is measured against the device width of the first window, plus the
                    // second window's width when this feature belongs to the second.
                    map = getHTMLMapString(fg, fr.width + (queryRectToUse == queryRect2 ? fr.width2 : 0), 
                            fr.height, lineWidth, outx1, outy1,
                            fr.renderWholeImage && fr.renderImages);

                    // don't render shapes outside the query window
                    if (map == null && 
                        (fg.getGeomType() == 3 || 
                         fg.getGeomType() == 7 || fg.getGeomType() == 2 || fg.getGeomType() == 6)) {
                        imageFileName = null;
                    }

                }

                aFoiData.setFoiX(foiX);
                aFoiData.setFoiY(foiY);
                aFoiData.setFoiGtype(gType);
                aFoiData.setFoiId(id);
                aFoiData.setSubComponentId(subComponentId);
                aFoiData.setFoiName(foiName);
                aFoiData.setFoiURL(foiURL);
                aFoiData.setFoiDesc(foiDesc);
                aFoiData.setNsdpMetadata(fg.getNsdpMetaInfo());

                // Attributes are sent only for clickable requests, and only when this feature has
                // a map area or none was needed.
                if (fr.clickable && (flags[1] == true || 
                                     needStyleName == false)) {
                    aFoiData.setFoiAttrs(foiAttrs);
                    aFoiData.setFoiContexts(foiContexts);
                }

                // The whole-image URL goes on the first emitted entry only; clearing the local
                // keeps later entries from repeating it.
                if (fr.renderWholeImage && wholeImageURL != null) {
                    aFoiData.setImgURL(wholeImageURL);
                    wholeImageURL = null; // not to be used for the rest of foi datas
                } else {
                    aFoiData.setImgURL(imageFileName);
                }


                aFoiData.setFoiHtmlMap(map);
                aFoiData.setFoiOpacity(foiOpacity);

                // The render helpers set sizes themselves; the box computed here is a fallback for
                // when they did not.
                if (aFoiData.getHeight() <= 0) {
                    aFoiData.setHeight(imgHeight);
                }

                if (aFoiData.getWidth() <= 0) {
                    aFoiData.setWidth(imgWidth);
                }

                foiDatas.add(aFoiData);
            }
        }
            
        // Label offsets need the final entries and the collision arrays filled above; in
        // whole-image mode labels are not placed per entry.
        if (fr.renderLabels == true && fr.renderWholeImage == false) {
            setLabelingInfo(foiDatas, vc);
        }

        if (fr.aborted == true) {
            return null;
        }

        // Recorded on the request: the prefix that turns an image name into its highlight image
        // name.
        fr.hiliteStyleAbrv = defaultHiliteStyleAbrv;


        if (foiDatas != null && foiDatas.size() > 0) {
            if (foiDatas.get(0) == null) {
                foiDatas.set(0, new FOIData());
            }

            ( (FOIData) foiDatas.get(0)).setFoiAttrNames(foiAttrNames);
        }


        log.finer("Total time rendering foi data:" + 
                  (System.currentTimeMillis() - t_img));

        return foiDatas;

    }


    /**
     * Renders all features into one image and returns its URL.
     */
    private String renderFOILayerAsWholeImage(FoiRequest req, 
                                              ArrayList features,
                                              Rectangle2D queryRect1, 
                                              Rectangle2D deviceRect1,
                                              Rectangle2D queryRect2, 
                                              Rectangle2D deviceRect2,
                                              VisContext vc)  
                                              throws Exception {

        FOIImageRenderer renderer = new FOIImageRenderer();
        BufferedImage img = renderer.renderFeaturesAsWholeImage(features,
                                                             queryRect1, deviceRect1, 
                                                             queryRect2, deviceRect2, 
                                                             vc, req);

        // The layer image gets a freshly generated name and is saved with refresh false; flush
        // releases the image's resources once it is saved.
        String url = foiUtil.savePNGImage(img, 
                                           foiUtil.getNextImageFileName(13), 
                                           false, req);

        img.flush();
        return url;

    }

    /**
     * Loads the features of both query windows and merges their MBRs
     * into the request's feature MBR.
     */
    private ArrayList getFeatures(FoiRequest req,
                                  Rectangle2D queryRect,
                                  Rectangle2D deviceRect,
                                  Rectangle2D queryRect2,
                                  Rectangle2D deviceRect2)
                                throws Exception {

        // Infinity sentinels: if the first window loads nothing, merging them into the second
        // window's MBR changes nothing.
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;

        ArrayList features = getFeatures(req, queryRect, deviceRect);

        if (features != null && features.size() > 0) {
            minX = req.featureMBR[0];
            minY = req.featureMBR[1];
            maxX = req.featureMBR[2];
            maxY = req.featureMBR[3];
        }

        // The second load resets req.featureMBR to its own extent, so the first window's saved
        // extent is merged back in and the result is the union of both windows' features.
        if (queryRect2 != null && deviceRect2 != null) {
            ArrayList features2 = getFeatures(req, queryRect2, deviceRect2);

            if (features2 != null) {
                if (req.featureMBR[0] > minX) {
                    req.featureMBR[0] = minX;
                }
                if (req.featureMBR[1] > minY) {
                    req.featureMBR[1] = minY;
                }
                if (req.featureMBR[2] < maxX) {
                    req.featureMBR[2] = maxX;
                }
                if (req.featureMBR[3] < maxY) {
                    req.featureMBR[3] = maxY;
                }
            }

            if (features == null) {
                features = features2;
            } else if (features2 != null) {
                features.addAll(features2);
            }
        }

        return features;
    }
   
    /**
     * Loads the styled features of one window through a map maker borrowed for the call and
     * returned in finally. Resets req.featureMBR and widens it to every feature's box, clears
     * req.isPointTheme on any non-point, and applies the theme rendering style. Returns null when
     * aborted on entry or when the server is missing, an empty list when aborted later or when
     * nothing matched, and rethrows loading errors.
     */
    private ArrayList getFeatures(FoiRequest req, 
                                  Rectangle2D queryRect,
                                  Rectangle2D deviceRect)
                                throws Exception {

        if (req.aborted == true) {
            return null;
        }

        if (req.nsdp != null) {
            // reset the id value
            req.nsdp.setProcessed(false);
        }
        
        // A fresh array on each call, so after two loads it reflects only the last one unless the
        // caller merges them.
        req.featureMBR = new double[4];

        req.featureMBR[0] = req.featureMBR[1] = Double.POSITIVE_INFINITY;
        req.featureMBR[2] = req.featureMBR[3] = Double.NEGATIVE_INFINITY;

        if (oms.server == null) {
            log.log(Level.SEVERE, "oms.server is null.");
            return null;
        }

        if (oms.server.mapDataSourceExists(req.dataSource) == false) {
            throw new OMSException(MSBundle.getMsg("MAPVIEWER-00019") + 
                                   " [" + req.dataSource + "]");
        } 

        if (req.themeDoc != null && req.isJDBCTheme == true && 
            RealWorker.getConfig().isJDBCThemeBasedFOIAllowed(req.dataSource) == false) {
            throw new OMSException(MSBundle.getMsg("MAPVIEWER-06016") + 
                                   " [" + req.dataSource + "]");
        }

        
        // Cleared before borrowing so that an abort arriving now sees no map maker instead of the
        // previous one.
        mapper = null;

        Exception err = null;
        StyledFeature[] fgs = null;
        try {

            mapper = RealWorker.getFreeMapMaker(req.dataSource);

            if (mapper == null) {
                throw new OMSException(MSBundle.getMsg("MAPVIEWER-00002") +  
                                       " [" + req.dataSource + "]");
            }
                        
            // Per-request user, language and an infinite current scale are set on the pooled map
            // maker before any theme is loaded.
            mapper.getVisContext().setUserIdentity(req.ids);
            mapper.getVisContext().setUserLanguage(req.langCode);
            mapper.getVisContext().setCurrentScale(Double.POSITIVE_INFINITY);
            
            String themeName = req.theme;


            // With an inline theme document, the request's flags choose a JDBC, WFS,
            // custom-geometry or local theme, tested in that order; without a document, the name
            // is either a feed prefixed with "__georss__" or a predefined theme.
            if (req.themeDoc != null) {
               if (req.isJDBCTheme == true) {
                   fgs = FOIDataProducer.getFoiDataFromJDBCTheme(mapper, req.dataSource, 
                           req.themeDoc,
                           queryRect, req.nsdp, 
                           req.dstSrid, 
                           deviceRect);
               } else if (req.isWFSTheme == true) {
                   fgs = FOIDataProducer.getFoiDataFromWFSTheme(mapper, req.dataSource,
                                                               req.themeDoc,
                                                               queryRect, req.nsdp);
               } else if (req.isCustomGeomTheme == true) {
                   fgs = FOIDataProducer.getFoiDataFromCustomGeomTheme(mapper, req.dataSource,
                           req.themeDoc,
                           queryRect, req.nsdp,
                           req.dstSrid,
                           deviceRect);
               } else {
                   
                   fgs = FOIDataProducer.getFoiDataFromLocalTheme(mapper, req.dataSource,
                                                               req.themeDoc,
                                                               queryRect, 
                                                               req.dstSrid,
                                                               deviceRect);
               }
            } else {

                String gfeed = "__georss__";

                if (themeName.startsWith(gfeed) == true) {
                    // Everything after the prefix is handed to the feed parser as the feed
                    // location.
                    themeName = themeName.substring(gfeed.length());
                    log.finer("georss url: " + themeName);

                    fgs = GeoFeedParser.loadFeatures(themeName, req.dataSource, req.dstSrid);
                } else {

                    Theme th = mapper.addPredefinedTheme(themeName, 
                                                         mapper.getMasterDataSource(), 
                                                         0, Double.POSITIVE_INFINITY,
                                                         Double.NEGATIVE_INFINITY, 
                                                         false, -1, 
                                                         false, false, true, 
                                                         req.parameters);

                    if (th == null) {
                        throw new OMSException(RSBundle.getMsg("MAPVIEWER-01015") + 
                                               " [" + req.dataSource + "." +
                                               req.theme + "]");
                    }


                    // use fast unpickling
                    th.getDecorator().fastUnpickle = true;

                    ThemeDefinition td = th.getDefinition();
                    if (td instanceof PredGeomThemeDefinition) {
                        // A theme defined with no caching turns image caching off for this whole
                        // request, including the naming done in render.
                        if (((PredGeomThemeDefinition)td).getCachingMode() == PredGeomThemeDefinition.CACHING_NONE) {
                            req.cacheFoi = false;
                        }

                        String hiStyle = 
                            ((PredGeomThemeDefinition) td).getHighlightStyleName();

                        // The theme's highlight style is used only when the request names none.
                        if (hiStyle != null && req.hiliteStyle == null) {
                            req.hiliteStyle = hiStyle;
                        }
                    }


                    if (req.highlightOnly == false) {
                        // getting all return data
                        fgs = FOIDataProducer.getFoiData(mapper, queryRect,
                                                         deviceRect, req.dstSrid,
                                                         req.nsdp);                        
                        
                    } else {
                        // highlight only case, we use array cgi parameter index 0
                        // as the primary geometry
                        JGeometry primaryGeom = null;
                        // Highlight-only requests need a geometry in parameters[0]; a missing
                        // parameter array or entry, or a value of another type, becomes this
                        // exception.
                        try {
                            primaryGeom = (JGeometry) req.parameters[0];                                
                        } catch (Exception err_) {
                            throw new Exception("No filtering geom found at cgi parameter index 0.", 
                                                           err_);
                        }

                        fgs = FOIDataProducer.getFoiData4HighlightOnly(mapper, queryRect, 
                                                                       deviceRect, req.dstSrid,
                                                                       req.nsdp, primaryGeom);
                        
                    }

                }
            }

            // An empty list returned here still passes through finally, which frees the map maker.
            if (fgs == null || fgs.length == 0) {
                return new ArrayList();
            }


            for (int ii = 0; req.aborted == false && ii < fgs.length; ii++) {

                StyledFeature feature = fgs[ii];

                double[] geomMBR = fgs[ii].getGeomMBR();

                // One non-point feature is enough to treat the theme as non-point, which selects
                // the lower auto whole-image limits.
                if (req.isPointTheme == true && fgs[ii].getGeomType() != 1 && fgs[ii].getGeomType() != 5) {
                    req.isPointTheme = false;
                }

                if (geomMBR[0] < req.featureMBR[0]) {
                    req.featureMBR[0] = geomMBR[0];
                }

                if (geomMBR[1] < req.featureMBR[1]) {
                    req.featureMBR[1] = geomMBR[1];
                }


                if (geomMBR[2] > req.featureMBR[2]) {
                    req.featureMBR[2] = geomMBR[2];
                }

                if (geomMBR[3] > req.featureMBR[3]) {
                    req.featureMBR[3] = geomMBR[3];
                }


                // A theme rendering style overrides each feature's style; with NSDP data it
                // applies only when no custom render style is set and the feature has renderable
                // attributes.
                if (req.themeRenderStyleName != null) {
                    if (req.nsdp == null) {
                        feature.setFeatureStyleName(req.themeRenderStyleName);
                    } else {

                        if (req.nsdp.getCustomRenderStyle() == null) {
                            // use the theme rendering style only for
                            // features with renderable attributes
                            Field[] renderAttrs =
                                feature.getRenderableAttributes();
                            if (renderAttrs != null &&
                                renderAttrs.length > 0) {
                                feature.setFeatureStyleName(req.themeRenderStyleName);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The error is held until after finally so the map maker is returned to the pool
            // first.
            err = e;
        } 
        finally {

            if (mapper != null) {
                RealWorker.freeMapMaker(mapper);
            }
            
            // An aborted request returns an empty list from finally, which also discards any held
            // error.
            if (req.aborted == true) {
                return new ArrayList();
            }
        }
        if (err != null) {
            throw err;
        }

        if (fgs != null && fgs.length > 0) {
            ArrayList featureList = new ArrayList(fgs.length);

            for (int ii = 0; ii < fgs.length; ii ++) {
                featureList.add(fgs[ii]);
            }

            return featureList;
        }
        
        return new ArrayList();

    }



    /**
     * Union of the features' 2-D boxes as [minX, minY, maxX, maxY]: the first box seeds the
     * rectangle and later corners widen it. Example: boxes [0, 0, 2, 2] and [5, -1, 6, 1] give [0,
     * -1, 6, 2]. render calls this only after checking that features is non-empty.
     */
    private double[] getFeaturesMBR(ArrayList features) {

        Rectangle2D.Double r = null;

        for (int ii = 0; fr.aborted == false && ii < features.size(); ii++) {
            double[] ft = foiUtil.get2DMBR(((StyledFeature) features.get(ii)).
                                               getGeometry());
            if (r == null) {
                r = new Rectangle2D.Double(ft[0], ft[1], 0, 0);
            } else {
                r.add(ft[0], ft[1]);
            }
            r.add(ft[2], ft[3]);
        }

        double[] ret = new double[4];
        ret[0] = r.getMinX();
        ret[1] = r.getMinY();
        ret[2] = r.getMaxX();
        ret[3] = r.getMaxY();

        return ret;

    }


    /**
     * Fits the features' box to a map cache zoom level: picks the highest-numbered level whose map
     * window still holds the box, scales that window to the request's pixel size and centres it on
     * the box. Stores the level, the resulting window and the whole-image choice on the request.
     * Returns null, with adjustedZoomLevel -1 and the raw box stored, when no map cache is found.
     */
    private Rectangle2D.Double getAdjustedQueryWindow(double[] mbr,
                                                      FoiRequest freq) throws OMSException {

        String cacheName = MapCacheRequest.getNameFromMapSourceName(freq.
                mapCacheName);
        String dataSource = 
            MapCacheRequest.getDSFromMapSourceName(freq.mapCacheName);

        ZoomLevelDefinition[] defs = null;

        // A name without a data source is first looked up as a predefined cache configuration;
        // failing that, the default data source is used for the map cache lookup.
        if (dataSource == null) {
            CacheInstanceConfig config = PredefinedCacheConfigList.getCacheConfig(freq.mapCacheName);

            if (config != null) {
                defs = config.zoomLevels.getAllZoomLevels();
            } else {
                if (RealWorker.getConfig().getDefaultDataSource() != null) {
                    dataSource = RealWorker.getConfig().getDefaultDataSource().name;
                }
            }
        }

        if (defs == null) {
        
            MapCache mapCache = MCSServlet.server.getMapCacheByName(dataSource, 
                                                                    cacheName);
            if (mapCache == null) {
                log.log(Level.FINEST, 
                        "Adjusting bounding theme: cannot find map cache instance:" + 
                        freq.mapCacheName + "!");
                freq.adjustedZoomLevel = -1;
                freq.boundingThemeMBR = mbr;
                return null;
            }

            defs = mapCache.config.zoomLevels.getAllZoomLevels();
            
        }


        double fullWidth = mbr[2] - mbr[0];
        double fullHeight = mbr[3] - mbr[1];

        int z = defs.length - 1;

        double wWidth = 0, wHeight = 0;

        // find the highest zoom level whose map window holds the whole MBR
        for (; z >= 0; z--) {
            // Data size of the map window at level z is the tile's data size times the window's
            // pixels over the tile's pixels. Example: tileWidth 1000 units, tileImageWidth 256 and
            // mapWindowWidth 512 give 2000 units.
            wWidth = defs[z].tileWidth * freq.mapWindowWidth /
                     defs[z].tileImageWidth;
            wHeight = defs[z].tileHeight *
                       freq.mapWindowHeight / defs[z].tileImageHeight;

            if (wWidth >= fullWidth && wHeight >= fullHeight) {
                break;
            }
        }

        // When no level fits, level 0 is used, and wWidth and wHeight keep level 0's window size
        // from the last pass.
        if (z < 0) {
            z = 0;
        }

        // size of the new window
        wWidth = (freq.width * wWidth) / freq.mapWindowWidth;
        wHeight = (freq.height * wHeight) / freq.mapWindowHeight;

        // Levels at or below the configured whole-image level draw the theme as a single image.
        if (z <= freq.wholeImageThemeLevel) {
            freq.renderWholeImage = true;
        } else {
            freq.renderWholeImage = false;
        }

        double imageCenterX = (mbr[2] + mbr[0]) / 2;
        double imageCenterY = (mbr[3] + mbr[1]) / 2;

        freq.adjustedZoomLevel = z;

        freq.boundingThemeMBR = new double[4];
        freq.boundingThemeMBR[0] = imageCenterX - wWidth/2;
        freq.boundingThemeMBR[1] = imageCenterY - wHeight/2;
        freq.boundingThemeMBR[2] = imageCenterX + wWidth/2;
        freq.boundingThemeMBR[3] = imageCenterY + wHeight/2;


        return new Rectangle2D.Double(imageCenterX - wWidth/2,
                                      imageCenterY - wHeight/2,
                                      wWidth, wHeight);

    }

    /**
     * Produces the marker image for one feature, plus a highlight image when a highlight style is
     * given, and returns the marker image URL or null. Existing files are reused by name unless
     * refresh is set; otherwise the marker is drawn into a box of marker size plus line width that
     * keeps vc's data-per-pixel ratio, and vc's windows are restored at the end. Sizes go onto the
     * FOI data and highlight sizes onto the request.
     */
    private String renderPOIImage(FOIData aFoiData, FoiRequest req,
                                  StyledFeature fg,
            boolean isPoint, double lineWidth, Style defaultHiliteStyle,
            String defaultHiliteStyleAbrv, boolean useImageNameOnly,
            VisContext vc, boolean cacheable) throws OMSException {


        String imageURL = null;

        Rectangle2D queryRect = vc.getQueryWindow();
        Rectangle2D deviceRect = vc.getDeviceWindow();

        // Data units per pixel of the map window, e.g. 100 units over 400 pixels is 0.25; used to
        // size each marker's data window.
        double vratX = queryRect.getWidth() / deviceRect.getWidth();
        double vratY = queryRect.getHeight() / deviceRect.getHeight();
        FOIImageRenderer renderer = new FOIImageRenderer();

        boolean bucketStyle = false;

        if (fg.getFeatureStyle() instanceof VariableMarkerStyle || 
            fg.getFeatureStyle() instanceof BucketStyle) {
            bucketStyle = true;
        }

        boolean foundFeatureImage = false;
        
        int[] imageSize = getMarkerSize(fg, null, 
                                        vc.getDynamicStyles(), vc);

        if (imageSize == null || imageSize[0] <= 0 || imageSize[1] <= 0) {
            // feature not to be rendered
            return null;
        }

        // Example: a marker size of 9 by 9 with lineWidth 2 gives an 11 by 11 image.
        int width = imageSize[0] + (int) lineWidth;
        int height = imageSize[1] + (int) lineWidth;

        // For labelled points, the marker's pixel box centred on the point goes into the marker
        // collision array, and the entry is marked so setLabelingInfo places its label.
        if (isPoint == true && req.renderLabels == true) {
            fg.buildShapeFromGeometry(vc.getAffineXF());

            vc.getMarkerCRArray().insert(fg.getPoint().getX() - 
                                         imageSize[0]/2,
                                         fg.getPoint().getY() - 
                                         imageSize[1]/2,
                                         imageSize[0],
                                         imageSize[1]);

            aFoiData.setHasLabelPoint(true);

        }

        Style fgStyle = fg.getFeatureStyle();
        boolean pieBarStyle = (fgStyle instanceof PieChartStyle || 
                               fgStyle instanceof BarChartStyle); 

        String imageFileName = null;
        
        // Pie and bar charts get a fresh name every time, so they are neither reused nor recorded
        // in the name tables.
        if (pieBarStyle == true) {
            // these images are not cached
            imageFileName = foiUtil.getNextImageFileName(13);
        } else {
            imageFileName = getPOIImageFileName(req, fg, width, height,
                                                cacheable);
        }

        String highlightFileName = null;

        // oriented markers get the orientation in degrees in their file name
        double orientation = fg.getMarkerStyleOrientation();

        // Orientation is in radians; the whole degrees, wrapped into 0 to 359, go before the
        // extension. Example: -π/2 gives -90, then 270, and "p_s3_11_11.png" becomes
        // "p_s3_11_11_o270.png".
        if (orientation != 0) {
            int p = imageFileName.lastIndexOf('.');

            int orientDeg = (int) (orientation * (180.0 / Math.PI));
            if (orientDeg < 0) {
                orientDeg += 360;
            }

            imageFileName = 
                imageFileName.substring(0, p) +
                "_o" + orientDeg + 
                imageFileName.substring(p);
        }

        // The highlight name is the style abbreviation put in front of the marker name, so both
        // files share the size and orientation part.
        if (defaultHiliteStyle != null) {
            // the highlight image name is prefixed with the highlight style abbreviation
            highlightFileName = defaultHiliteStyleAbrv + imageFileName;
        }


        // With useImageNameOnly the URL is formed without drawing. Otherwise, unless refresh is
        // set, a name already in either name table is taken as present, and any other name is
        // looked for on disk and recorded once found.
        if (useImageNameOnly == true || 
                (req.refresh == false && pieBarStyle == false)) {
            if (useImageNameOnly == false && 
                (pieBarStyle == true || 
                 fileNameIsCached(imageFileName) == false)) {
                File f = new File(getFOIImagePath(imageFileName));
                if (f.exists()) {
                    foundFeatureImage = true;
                    imageURL = getFOIImageURL(imageFileName);
                    if (pieBarStyle == false) {
                        addFileNameToCache(imageFileName, imageURL);
                    }
                }
            } else {
                foundFeatureImage = true;
                imageURL = getFOIImageURL(imageFileName);
            }

            // The highlight file is only recorded here when found; it is drawn below whenever a
            // marker URL exists.
            if (defaultHiliteStyle != null && 
                fileNameIsCached(highlightFileName) == false) {
                File f = new File(getFOIImagePath(highlightFileName));
                if (f.exists()) {
                    addFileNameToCache(highlightFileName, 
                                       getFOIImageURL(highlightFileName));
                }
            }
        }

        if (foundFeatureImage == false) {

            Image poiImage = null;
          
            // The marker is drawn into a box of its own pixel size whose data window keeps the
            // map's scale. Example: 11 pixels at 0.25 units per pixel is 2.75 units. Exceptions
            // while setting the windows are ignored.
            try {
                vc.setImageType(req.getImageType());
                // render the image
                vc.setDeviceWindow(new Rectangle2D.Double(0, 0, width,
                                                          height));
                vc.setQueryWindow(new Rectangle2D.Double(0, 0, 
                                                         width * vratX, 
                                                         height * vratY));

            } catch (Exception err_) {
                // ignored
            }

            poiImage = renderer.renderPoiImage(fg,
                                          vc, req);

            if (poiImage != null) {

                // Cacheable names are saved through savePNGImage4POI, chart and fig names through
                // savePNGImage with the refresh flag; chart images are never added to the name
                // tables.
                if (pieBarStyle == false && 
                    foiUtil.isFigFileName(imageFileName) == false) {
                    imageURL = foiUtil.savePNGImage4POI(poiImage, 
                                                        imageFileName, 
                                                        req);
                } else {
                    if (imageFileName == null)
                        imageFileName = foiUtil.getNextImageFileName(13);

                    imageURL = foiUtil.savePNGImage(poiImage, 
                                                    imageFileName, 
                                                    req.refresh, 
                                                    req);
                }

                poiImage.flush();
                poiImage = null;
                
                if (pieBarStyle == false) {
                    addFileNameToCache(imageFileName, imageURL);
                }
            }
        }


        // The highlight image is drawn by switching the feature's style to the highlight style,
        // which stays on the feature afterwards. Bucketed markers first pass their chosen pixel
        // size to a highlight marker so the two images match.
        if (imageURL != null && defaultHiliteStyle != null) {

            // bucket marker styles pass their size on to the highlight marker
            if (bucketStyle == true && defaultHiliteStyle instanceof StyleMarker) {
                ( (StyleMarker) defaultHiliteStyle).
                        setDesiredWidth(imageSize[0]);
                ( (StyleMarker) defaultHiliteStyle).
                        setDesiredHeight(imageSize[1]);
            }

            fg.setFeatureStyle(defaultHiliteStyle);

            // the highlight style may have a different marker size
            imageSize = getMarkerSize(fg, null, vc.getDynamicStyles(), vc);

            // Highlight sizes live on the request and carry over to later features; the fallback
            // below reads them for entries without a highlight image of their own.
            req.hiliteMarkerWidth = imageSize[0] + (int) lineWidth;
            req.hiliteMarkerHeight = imageSize[1] + (int) lineWidth;

            Image hiliteImage = null;
            try {
                vc.setImageType(req.getImageType());
                // render the image
                vc.setDeviceWindow(new Rectangle2D.Double(0, 0,
                        req.hiliteMarkerWidth, req.hiliteMarkerHeight));
                vc.setQueryWindow(new Rectangle2D.Double(0, 0,
                        req.hiliteMarkerWidth * vratX,
                        req.hiliteMarkerHeight * vratY));

            } catch (Exception err_) {
                // ignored
            }
            hiliteImage = renderer.renderPoiImage(fg, vc, req);

            String selectImageName = null;
            if (hiliteImage != null) {
                aFoiData.setHiliteWidth(req.hiliteMarkerWidth);
                aFoiData.setHiliteHeight(req.hiliteMarkerHeight);

                if (pieBarStyle == false && 
                    foiUtil.isFigFileName(highlightFileName) == false) {
                    selectImageName = foiUtil.
                                      savePNGImage4POI(hiliteImage, 
                                                       highlightFileName, req);
                } else {
                    if (highlightFileName == null)
                        highlightFileName = foiUtil.getNextImageFileName(13);

                    selectImageName = foiUtil.
                                      savePNGImage(hiliteImage, 
                                                   highlightFileName, 
                                                   req.refresh, req);
                }
                hiliteImage.flush();
                hiliteImage = null;

                if (pieBarStyle == false) {
                    addFileNameToCache(highlightFileName, selectImageName);
                }
            }
        }

        // Applies only when the request's highlight width is still not positive at this point; it
        // repeats the size assignment above and copies the sizes onto the entry even without a
        // drawn highlight image.
        if (imageURL != null && defaultHiliteStyle != null && 
                req.hiliteMarkerWidth <= 0) {

            if (bucketStyle == true && defaultHiliteStyle instanceof StyleMarker) {

                ( (StyleMarker) defaultHiliteStyle).
                        setDesiredWidth(imageSize[0]);
                ( (StyleMarker) defaultHiliteStyle).
                        setDesiredHeight(imageSize[1]);
            }

            fg.setFeatureStyle(defaultHiliteStyle);

            // the highlight style may have a different marker size
            imageSize = getMarkerSize(fg, null, vc.getDynamicStyles(), vc);

            req.hiliteMarkerWidth = imageSize[0] + (int) lineWidth;
            req.hiliteMarkerHeight = imageSize[1] + (int) lineWidth;

            aFoiData.setHiliteWidth(req.hiliteMarkerWidth);
            aFoiData.setHiliteHeight(req.hiliteMarkerHeight);

        }
        
        // Entries without a highlight size of their own take the request's last known one, which
        // may come from an earlier feature.
        if (aFoiData.getHiliteWidth() <= 0) {
            log.finest("foi.hw is not set. setting to " + 
                       req.hiliteMarkerWidth);

            aFoiData.setHiliteWidth(req.hiliteMarkerWidth);
            aFoiData.setHiliteHeight(req.hiliteMarkerHeight);
        }

        // set return values
        aFoiData.setImgURL(imageURL);
        aFoiData.setWidth(width);
        aFoiData.setHeight(height);

        req.sequence ++;

        
        // vc's windows are put back because render and later markers rely on the map-sized
        // windows.
        try {
            // reset vc 
            vc.setQueryWindow(queryRect);
            vc.setDeviceWindow(deviceRect);
        } catch (Exception err_) {
            // ignored
        }


        return imageURL;

    }



    /**
     * Produces the image of one line or polygon feature, plus a second image drawn with the
     * highlight style when one is given, and returns the image URL. Features inside the window of
     * a caching request get a stable name from theme, style, id and size, and an existing file is
     * reused unless refresh is set; other features get a generated name and are drawn unless only
     * the name is wanted. Image and box sizes are set on the FOI data.
     */
    private String renderFOIImage(FOIData aFoiData, FoiRequest req,
                                StyledFeature fg,
            VisContext vc, boolean inWindow, double lineWidth, 
            double[] fgMBR, Style defaultHiliteStyle,
            String defaultHiliteStyleAbrv, boolean useImageNameOnly) throws OMSException, 
                                                                            IOException {

        String imageName = null;
        String highlightFileName = null;
        String imageURL = null;


        boolean foundFeatureImage = false;
        
        boolean foundDefaultHiliteImage = false;

        FOIImageRenderer renderer = new FOIImageRenderer();

        int width = 0, height = 0;

        if (inWindow == true && req.cacheFoi == true) {

            // Example: 10 by 5 units at ratX and ratY 4 with lineWidth 1 gives 42 by 22 pixels;
            // the same numbers go into the name, so a changed scale gives a new file.
            width = (int) Math.ceil(req.ratX * (fgMBR[2] - fgMBR[0]) + lineWidth * 2);
            height = (int) Math.ceil(req.ratY * (fgMBR[3] - fgMBR[1]) + lineWidth * 2);

            imageName = getFOIImageFileName(req, fg, width, height);
            File f = new File(FOIServer.foiImageDir + imageName);

            if (useImageNameOnly) {
                foundFeatureImage = true;
                imageURL = req.foiImageBaseURL + imageName;
            } else {
                if (req.refresh == false) {
                    if (f.exists()) {
                        // Windows file lookup ignores letter case, so a file whose real name
                        // differs only in case can match; then the name is dropped and a generated
                        // one is used instead.
                        if (FOIServlet.OS.indexOf("windows") >= 0 && 
                            f.getCanonicalPath().endsWith(imageName) 
                            == false) {
                            imageName = null;
                        } else {
                            foundFeatureImage = true;
                            imageURL = req.foiImageBaseURL + imageName;
                        }
                    }
                }
            }

            // compose the image name
            if (defaultHiliteStyle != null) {
                highlightFileName = defaultHiliteStyleAbrv + imageName;
                f = new File(FOIServer.foiImageDir + highlightFileName);
                if (req.refresh == false) {
                    if (f.exists()) {
                        if (FOIServlet.OS.indexOf("windows") >= 0 && 
                            f.getCanonicalPath().endsWith(highlightFileName) == 
                            false) {
                            highlightFileName = null;
                        } else {
                            foundDefaultHiliteImage = true;
                        }
                    }
                }
            }

        } else {
            if (useImageNameOnly == true) {
                foundFeatureImage = true;
            }
        }

        // Drawing yields the final size, which replaces the computed one; the highlight name is
        // rebuilt because a generated name may have replaced the stable one.
        if (foundFeatureImage == false) {
            Image img = renderer.renderFoiImage(fg, lineWidth, inWindow, 
                                           vc, req);

            if (img != null) {
                if (imageName == null) {
                    imageName = foiUtil.getNextImageFileName(13);
                }
                imageURL = foiUtil.savePNGImage(img, imageName, 
                                                req.refresh, req);

                highlightFileName = defaultHiliteStyleAbrv + imageName;

                width = img.getWidth(null);
                height = img.getHeight(null);
                img.flush();
                img = null;
            }
        }

        // The feature is drawn again with the highlight style, which stays on the feature. Without
        // any highlight name a generated one is used, and the returned URL then points at that
        // highlight file under the fig base URL.
        if (defaultHiliteStyle != null && foundDefaultHiliteImage == false) {

            if (highlightFileName == null) {
                highlightFileName = foiUtil.getNextImageFileName(13);
                imageURL = req.figImageBaseURL + highlightFileName;
            }

            // render the feature again with the highlight style
            fg.setFeatureStyle(defaultHiliteStyle);
            Image img = renderer.renderFoiImage(fg, lineWidth, inWindow, 
                                           vc, req);

            if (img != null) {
                foiUtil.savePNGImage(img, highlightFileName, 
                                     req.refresh, req);

                img.flush();
                img = null;
            }

        }

        aFoiData.setImgURL(imageURL);
        aFoiData.setWidth(width);
        aFoiData.setHeight(height);

        // set img size to the shape's mbr size
        aFoiData.setRealWidth( (int) (req.ratX * (fgMBR[2] - fgMBR[0])));
        aFoiData.setRealHeight( (int) (req.ratY * (fgMBR[3] - fgMBR[1])));
        return imageURL;

    }

    /**
     * Circles are turned into polygons first, since area strings are built from polygon or line
     * outlines.
     */
    protected static String getHTMLMapString(StyledFeature fg, int width, 
                                             int height, double lineWidth,
                                             double outx1, double outy1,
                                             boolean clipToDevice) {

        Shape shape = fg.getShape();

        if (shape instanceof Ellipse2D) {
            shape = foiUtil.getCirclePolygon( (Ellipse2D) shape);
        }

        return getHTMLMapString(shape, fg.getGeomType(), 
                               width, height, lineWidth, 
                               outx1, outy1, clipToDevice);
    }
    
    /**
     * Builds the HTML map area string for a line or polygon shape, offset by outx1 and outy1
     * pixels; other types get null. With clipToDevice the shape is first clipped to the width by
     * height device box, and a line that clips away entirely gives null. Polygons use
     * getPolygonAreaStr and lines getLineStringAreaStr with the line width; a blank result becomes
     * null.
     */
    protected static String getHTMLMapString(Shape shape, int gtype, 
                                             int width, int height, 
                                             double lineWidth,
                                             double outx1, double outy1, 
                                             boolean clipToDevice) {

        String map = null;
        Rectangle2D.Double r = new Rectangle2D.Double(0, 0, width, height);

        // only lines and polygons get a map area
        if (gtype != 2 && gtype != 6 && gtype != 3 && gtype != 7) {
            return null;
        }

        if (clipToDevice) {

            if (gtype == 2 || gtype == 6) {
                shape = ShapeUtil.
                              clipLineString(r, shape);

                if (shape == null) {
                    // not rendered anyway, no map needed
                    return null;
                }
            }

            if (gtype == 3 || gtype == 7) {

                shape.getBounds2D();
                Rectangle2D.Double rect = new Rectangle2D.Double();

                rect.setFrame(0, 0, width, height);

                shape = ShapeUtil.
                              clipPolygon(rect, shape);

            }
        }

        if (gtype % 10 == 3 || 
            gtype % 10 == 7) {
            map = foiUtil.
                           getPolygonAreaStr(shape, 
                                             outx1, 
                                             outy1);
        } else {

            map = foiUtil.getLineStringAreaStr(shape, 
                                               lineWidth, outx1, outy1);
        }


        if (map != null && map.trim().length() == 0) {
            map = null;
        }
        return map;
    }


    /**
     * Style columns of the first rendering rule whose style name equals the feature's style name,
     * ignoring case; null when there are no rules or none matches.
     */
    private static String[] getStyleColumns(StyledFeature feature) {
        
        RenderingRule[] rules = feature.getRenderingRules();

        String[] columns = null;

        if (rules != null) {
            for (int j = 0; j < rules.length; j++) {
                String style = rules[j].getStyleName();

                if (style != null && 
                    style.equalsIgnoreCase(feature.getFeatureStyleName())) {
                    columns = rules[j].getStyleColumns();
                    break;
                }
            }
        }
        
        return columns;
        
    }

    /**
     * Defaults to the first renderable attribute and switches to the one named by the matching
     * rule's first style column, compared ignoring case.
     */
    private static Field getRenderableAttribute(StyledFeature feat) {

        Field attrField = null;

        attrField = feat.getRenderableAttribute(0);

        String[] columns = getStyleColumns(feat);

        if (columns != null) {
            // find the right attribute to use

            // only one column allowed for themes (color and marker styles)
            String mycol = columns[0];

            for (int j = 0; j < feat.getRenderableAttributes().length; j++) {
                Field fld = feat.getRenderableAttribute(j);

                if (fld.getName().equalsIgnoreCase(mycol) == true) {
                    attrField = fld;
                    break;
                }
            }
        }

        return attrField;
    }


    /**
     * Returns width and height of the rectangle after rotation about its
     * center, followed by the offset of its bounding box origin.
     */
    public static float[] getRotatedSize(double rotation, 
                                         float width, float height) {

        // The corners are turned about the centre and their bounding box gives the size. Example:
        // 10 by 20 turned by π/2 gives about 20 by 10, with min x -5 and min y 5, so the result is
        // about [20, 10, 5, -5].
        float[] rect = new float[] { 0, 0,
                                     width, 0, 
                                     width, height, 
                                     0, height };

        float[] rotatedRect = new float[8];

        AffineTransform trans = new AffineTransform();
        trans.rotate(rotation, width/2, height/2);

        trans.transform(rect, 0, rotatedRect, 0, 4);

        float minX = rotatedRect[0];
        float minY = rotatedRect[1];
        float maxX = rotatedRect[0];
        float maxY = rotatedRect[1];
        for (int j = 1; j < 4; j++) {
            if (minX > rotatedRect[j*2]) {
                minX = rotatedRect[j*2];
            }
            if (maxX < rotatedRect[j*2]) {
                maxX = rotatedRect[j*2];
            }
            
            if (minY > rotatedRect[j*2+1]) {
                minY = rotatedRect[j*2+1];
            }
            
            if (maxY < rotatedRect[j*2+1]) {
                maxY = rotatedRect[j*2+1];
            }
        }
     
        float[] ret = new float[4];
        ret[0] = maxX - minX;
        ret[1] = maxY - minY;
        ret[2] = -minX;
        ret[3] = -minY;
        
        return ret;
    }


    /**
     * Heat maps are drawn as one unclickable image. Otherwise, in auto mode, positive counts from
     * the request decide, and where a count is not positive the built-in limit for point or other
     * themes is used. Example: 800 point features with no request counts exceed 750 but not 6000,
     * so the layer becomes one image that stays clickable. Non-point themes that end up
     * whole-image yet clickable also get map areas.
     */
    private void setWholeImageAndClickable(ArrayList features,  
    											 FoiRequest req,  
                                                 VisContext vc) {

    	// a heat map is always rendered as a single unclickable image
    	if (FOIImageRenderer.isHeatMapRequest(features, vc)) {
    		req.clickable = false;
    		req.renderWholeImage = true;

    		return;
    	}

        if (req.autoWholeImage == true) {
        
            log.finer("Auto whole image mode is on.");

            if (req.minWholeImageFeatures > 0 && 
                features.size() > req.minWholeImageFeatures) {
                req.renderWholeImage = true;
            }

            if (req.minUnclickableFeatures > 0 && 
                (features.size() > req.minUnclickableFeatures)) {
                req.clickable = false;
            }
            
            if (req.isPointTheme == true)
            {
                if (req.minWholeImageFeatures <= 0 && 
                    features.size() > POINT_WHOLE_IMAGE_THRESHOLD) {
                    req.renderWholeImage = true;
                }
                if (req.minUnclickableFeatures <= 0 && 
                    (features.size() > POINT_UNCLICKABLE_THRESHOLD)) {
                    req.clickable = false;
                }
            } else {
                if (req.minWholeImageFeatures <= 0 && 
                    features.size() > NONPOINT_WHOLE_IMAGE_THRESHOLD) {
                    req.renderWholeImage = true;
                }
                if (req.minUnclickableFeatures <= 0 && 
                    (features.size() > NONPOINT_UNCLICKABLE_THRESHOLD)) {
                    req.clickable = false;
                }
                
                if (req.renderWholeImage == true && 
                    req.clickable == true) {
                    req.generateArea = true;
                }
            }

            log.finer("wholeImage:" + req.renderWholeImage + 
                          ", clickable:" + req.clickable);
        }
    }


    /**
     * The style is taken from the feature, then from the request's dynamic styles by name, then by
     * general style resolution, then as the default for the geometry type; the chosen one resolves
     * its sub-styles and is stored on the feature. Returns false only when a dynamic style was
     * used, which render treats as not cacheable.
     */
    public static boolean resolveFeatureStyle(StyledFeature fg, VisContext vc) {

        Style style = fg.getFeatureStyle();
        boolean cacheable = true;      

        if (style == null) {
            style = vc.getDynamicStyle(fg.getFeatureStyleName());
            if (style != null) {
                cacheable = false;
            } else {
                style = vc.resolveStyle(fg.getFeatureStyleName());
            }
        } 
        
        if (style == null) {
            style = StyleFactory.getDefaultStyle(fg.getGeomType());
        } 

        if (style != null) {
            style.resolveStyles(DSManager.
                                getStyleCache(fg.getDataSource()), 
                                vc.getDynamicStyles());
        }

        fg.setFeatureStyle(style);
        return cacheable;
    }


    /**
     * Handles a feature with several elements by changing the feature list in place. Multipoints,
     * and other features whose style is not a marker style, get one appended feature per element
     * with the parent's label, style, attributes and rules, an id of parent id plus
     * COMPONENT_SUFFIX plus element index, and flags {false, true}: not drawn alone, but given a
     * map area. Under a marker style the feature is instead replaced by its element with the
     * largest box. A single element, or elements that cannot be read, change nothing.
     */
    private void duplicateMultipleComponents(ArrayList features, 
                                             int geomIndex, VisContext vc,
                                             ArrayList foiRenderFlags) {
        StyledFeature fg = (StyledFeature) features.get(geomIndex);
        JGeometry[] components = {fg.getGeometry() };

        int gtype = fg.getGeomType();

        try {
            components = fg.getGeometry().getElements();
        } catch (Exception err_) {
            // When the elements cannot be read, the geometry is logged and components keeps just
            // the whole geometry, so the length test below returns.
            log.log(Level.WARNING, 
                    "Exception from JGeometry.getElements.", err_);

            JGeometry jg = fg.getGeometry();
            int[] elemInfo = jg.getElemInfo();

            log.finer("Bad geom: gtype=" + jg.getType());
            if (elemInfo != null) {
                String info = "Bad geom: elemInfo=";
                for (int j = 0; j < elemInfo.length; j++) {
                    info += (elemInfo[j] + " ");
                }

                log.finer(info);
            }
        }

        Style featureStyle = fg.getFeatureStyle();

        if (components.length <= 1) {
            return;
        }

        if ((gtype % 10) == 5 || 
            isMarkerStyle(fg.getFeatureStyle()) == false) {
            
            // add every component as a feature of its own
            boolean[] flags = (boolean[]) foiRenderFlags.get(geomIndex);
            // The parent is still drawn as a whole, but its map areas come from the parts.
            flags[1] = false; // don't generate areas from the whole feature
       
            for (int j = 0; j < components.length; j++) {
                StyledFeature newFoi = new StyledFeature();
                newFoi.setGeometry(JSDOGeometry.recast(components[j]));

                newFoi.setLabel(fg.getLabel());
                newFoi.setFeatureStyle(featureStyle);
                newFoi.setFeatureStyleName(fg.getFeatureStyleName());
                newFoi.setMarkerStyleOrientation(fg.getMarkerStyleOrientation());
                newFoi.setRenderableAttributes(fg.getRenderableAttributes());
                newFoi.setIdentifiableAttributes(fg.getIdentifiableAttributes());
                newFoi.setID(fg.getID() + COMPONENT_SUFFIX + j);
                newFoi.setRenderingRules(fg.getRenderingRules());
                newFoi.setNsdpMetaInfo(fg.getNsdpMetaInfo());
                
                features.add(newFoi);
                
                foiRenderFlags.add(new boolean[] {false, true});
            }
        } else {
            // keep only the part with the biggest MBR for the marker
            double maxArea = 0;
            double maxWidth = 0;
            double maxHeight = 0;
            JGeometry bigComp = components[0];

            for (int j = 0; j < components.length; j ++) {
                double[] mbr = foiUtil.get2DMBR(components[j]);
                double width = Math.abs(mbr[2] - mbr[0]);
                double height = Math.abs(mbr[3] - mbr[1]);
                double v = width * height;

                // The largest area wins; equal areas go to the wider or taller box. Example: boxes
                // 4 by 1 then 2 by 2 tie at area 4, and the second wins because it is taller.
                if (v > maxArea || 
                    (v == maxArea && 
                     (width > maxWidth || height > maxHeight))) {
                    maxArea = v;
                    maxWidth = width;
                    maxHeight = height;
                    bigComp = components[j];
                }

            }

            // The geometry type is copied as well, so later type tests in render see the element's
            // type.
            fg.setGeometry(new JSDOGeometry(bigComp.getType(), 
                                            bigComp.getSRID(), 
                                            bigComp.getElemInfo(), 
                                            bigComp.getOrdinatesArray()));
            fg.setGeomType(bigComp.getType());
            
        }
    }

    
    /**
     * Charts and variable markers count as markers; a bucket style counts only when every bucket
     * renders a marker style, checked recursively, so a bucket style with no buckets counts as
     * one.
     */
    private boolean isMarkerStyle(Style style) {

        if (style == null) {
            return false;
        }
        if (style instanceof StyleMarker ||
            style instanceof PieChartStyle ||
            style instanceof BarChartStyle ||
            style instanceof VariableMarkerStyle ||
            style instanceof VariablePieChartStyle) {
            return true;
        } else if (style instanceof BucketStyle) {
            BucketStyle bstyle = (BucketStyle) style;
            for (int j = 0; j < bstyle.getNumBuckets(); j++) {
                if (isMarkerStyle((Style) bstyle.getBucket(j).getRenderStyle()) == false) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Builds the device shape of the feature (or of the given geometry)
     * clipped to the request window and sets it on the feature.
     */
    protected static Shape buildShape(StyledFeature fg, FoiRequest req,  
                                      double lineWidth, JGeometry overrideGeom) {

        double[] g2dMBR = foiUtil.get2DMBR(overrideGeom  == null ? 
                                           fg.getGeometry() : overrideGeom);

        double[] mbr = req.bBox;
        int w = req.width;
        int h = req.height;
        double ratX = req.ratX;
        double ratY = req.ratY;

        if (req.bBox2 != null && (foiUtil.
                                       MBRsIntersect(req.bBox, 
                                                     g2dMBR) == false)) {
            // set another MBR
            mbr = req.bBox2;
        }

        // Intersection of the feature box with the window. Example: window x 0 to 100 and feature
        // x -20 to 30 give x 0 to 30, which at ratX 4 is 120 pixels.
        double x1 = (mbr[0] < g2dMBR[0]) ? g2dMBR[0] : mbr[0];
        double y1 = (mbr[1] < g2dMBR[1]) ? g2dMBR[1] : mbr[1];

        double x2 = (mbr[2] < g2dMBR[2]) ? mbr[2] : g2dMBR[2];
        double y2 = (mbr[3] < g2dMBR[3]) ? mbr[3] : g2dMBR[3];

        double outx2 = (x2 - x1) * ratX;
        double outy2 = (y2 - y1) * ratY;

        int gtype = (overrideGeom == null) ? 
                       fg.getGeomType() : overrideGeom.getType();

        // With nothing visible on either axis the shape is cleared. Lines that are flat on one
        // axis get one pixel there; other types need both sides positive.
        if (outx2 <= 0 && outy2 <= 0) {
            // size is 0, skip

            if (fg != null) {
                fg.setShape(null);
            }

            return null;
        }

        if (gtype == 2 || 
            gtype == 6) {
            if (outx2 == 0) {
                outx2 = 1;
            }
            if (outy2 == 0) {
                outy2 = 1;
            }
        } else if (outx2 == 0 || outy2 == 0) {
            // size is 0, skip

            if (fg != null) {
                fg.setShape(null);
            }

            return null;
        }


        // A zero data extent becomes one pixel's worth of data so the viewport transform stays
        // defined.
        Rectangle2D.Double dataRect = new Rectangle2D.Double(x1, y1, 
            (x2 - x1) == 0 ? 1/ratX : x2 - x1, 
            (y2 - y1) == 0 ? 1/ratY : y2 - y1);

        Rectangle2D.Double deviceRect = new Rectangle2D.Double(0, 0, outx2, outy2);

        // Maps the visible part of the feature onto a box starting at pixel 0, 0, so shapes are
        // relative to the feature's own top-left corner.
        XFViewPort vport = new XFViewPort();
        vport.setStrict(true);
        vport.setDataView(dataRect);
        vport.setDeviceView(deviceRect);

        AffineTransform af = vport.getAffineTransform();

        Shape shape = null;

        if (overrideGeom != null) {
            shape = overrideGeom.createShape(af);
        } else { 

            // An existing shape is kept as it is; only a missing one is built with this transform.
            if (fg.hasRenderableShape() == false) {
                fg.buildShapeFromGeometry(af);
            }
            shape = fg.getShape();
        }

        Rectangle2D.Double cr = new Rectangle2D.Double(0, 0, w, h);

        // Geometry reaching past the window is clipped to the request's full pixel size.
        if (mbr[0] > g2dMBR[0] || 
            mbr[2] < g2dMBR[2] || 
            mbr[1] > g2dMBR[1] || 
            mbr[3] < g2dMBR[3]) {


            if (gtype == 2 || 
                gtype == 6) {
                shape = ShapeUtil.clipLineString(cr, shape);
            }
            if (gtype == 3 || 
                gtype == 7) {
                shape.getBounds2D();
                Rectangle2D.Double rect = new Rectangle2D.Double();

                rect.setFrame(0, 0, w, h);
                
                shape = ShapeUtil.clipPolygon(rect, shape);

            }
        }

        if (fg != null) {
            fg.setShape(shape);
        }

        return shape;
    }

    /**
     * Pixel position for a marker on the shape made by buildShape: the centre of a rectangle or of
     * a line's bounds, or a spot inside a polygon found for a marker-sized box and moved by half
     * the box. Returns null when the marker has no size, there is no shape, or the type is none of
     * these.
     */
    private float[] calculateMarkerOffset(StyledFeature fg, VisContext vc) {

        float[] ret = null;

        Shape shape = fg.getShape();
        int gtype = fg.getGeomType();

        int[] imageSize =  getMarkerSize(fg, null, vc.getDynamicStyles(), vc);
        
        if (imageSize == null || imageSize[0] <= 0 || imageSize[1] <= 0) {
            // feature not to be rendered
            return ret;
        }

        int width = imageSize[0];
        int height = imageSize[1];

        if (shape != null && shape instanceof Rectangle2D) {
            Rectangle2D rect = (Rectangle2D) shape;
            ret = new float[] {(float) rect.getCenterX(), (float) rect.getCenterY()};

        } else if (shape != null && (gtype == 2 || gtype == 6)) {
            Rectangle2D rect = shape.getBounds2D();
            ret = new float[] {(float) rect.getCenterX(), (float) rect.getCenterY()};

        } else if (shape != null && (gtype == 3 || gtype == 7)) {
            double w = width;
            double h = height;

            ret = LabelHelper.findLoc4RectInPolygon(shape, 
                                                    w, h, 
                                                    null,
                                                    true, true);

            ret[0] = (float) (ret[0] + w/2);
            ret[1] = (float) (ret[1] - h/2);
        }
        
        return ret;
    }


    /**
     * Returns the pixel width and height of the marker used by the feature,
     * including the line width on both sides.
     */
    private int[] getMarkerSize(StyledFeature fg, Style style,  
                                Hashtable dsRenderStyles, VisContext vc) {

        Style defStyle = null;

        // A passed style is measured as it is, for nested bucket and collection styles; otherwise
        // the feature's style is resolved, defaulting to the point style, and stored on the
        // feature.
        if (style != null) {
            defStyle = style;
        } else {
            defStyle = fg.getFeatureStyle(); 

            if (defStyle == null) {
                defStyle = 
                        FOIServer.getStyle(fg.getDataSource(), 
                                           fg.getFeatureStyleName());
            }

            if (defStyle == null) {
                defStyle = StyleFactory.getDefaultStyle(1);
            }

            fg.setFeatureStyle(defStyle);
        }

        RenderingRule[] rules = fg.getRenderingRules();
        
        String[] columns = null;

        if (rules != null) {
            for (int j = 0; j < rules.length; j++) {
                String ruleStyleName = rules[j].getStyleName();

                if (ruleStyleName != null && 
                    ruleStyleName.equalsIgnoreCase(fg.getFeatureStyleName())) {
                    columns = rules[j].getStyleColumns();
                    break;
                }
            }
        }

        // Starting size of 9 by 9 pixels, kept when a marker style yields no size of its own.
        int lineWidth = 0;
        int width = 9;
        int height = 9;

        if (defStyle instanceof StyleMarker) {

            lineWidth = (int) FOIImageRenderer.
                                 getLineWidth(defStyle, vc);

            StyleMarker tstyle = (StyleMarker) defStyle;

            // For plain markers a per-feature size comes first, then the style's size converted to
            // pixels for vc, then its desired size; rotated markers take the box around the turned
            // marker.
            int markerSize = fg.getMarkerStyleSize();
            if (markerSize > 0) {
                width = height = markerSize;
            } else {
                MarkerStyleModifiers mods = (MarkerStyleModifiers)
                             tstyle.convertToPixelSize(vc);
                if (mods != null) {
                    width = mods.getWidth();
                    height = mods.getHeight();
                } else {
                    if (tstyle.getDesiredWidth() > 0) {
                        width = tstyle.getDesiredWidth();
                    }
                    if (tstyle.getDesiredHeight() > 0) {
                        height = tstyle.getDesiredHeight();
                    }
                }
            }

            if (fg.getMarkerStyleOrientation() != 0) {
                float[] rotatedSize = getRotatedSize(fg.
                                                     getMarkerStyleOrientation(),
                                                     width, height);

                width = (int) rotatedSize[0];
                height = (int) rotatedSize[1];
            }

        } else if (defStyle instanceof StyleColor) {
            // A colour style yields a 6 by 6 box.
            width = height = 6;
        } else if (defStyle instanceof VariableMarkerStyle) {

            // Variable markers take their size from the bucket picked by one attribute value: the
            // matching rule's first column, otherwise the first renderable attribute.
            VariableMarkerStyle tstyle = (VariableMarkerStyle) defStyle;

	        // need to scale this for image tile rendering case
	        AdvancedStyleModifiers mods = (AdvancedStyleModifiers)
                                             tstyle.convertToPixelSize(vc);

	        Field field = null; 
            Field[] foiFields = fg.getRenderableAttributes();
            field = foiFields[0];

            if (columns != null) {
                //only one column allowed for themes
                String mycol = columns[0];

                for (int j = 0; j < fg.getRenderableAttributes().length; j++) {
                    Field fld = fg.getRenderableAttribute(j);

                    if (fld.getName().equalsIgnoreCase(mycol) == true) {
                        field = fld;
                        break;
                    }
                }
            }

            BucketStyle.BucketDescription desc = tstyle.chooseRenderStyle(field, mods);

            StyleMarker bucketStyle = (StyleMarker) desc.style;
            if (bucketStyle == null) {
                log.warning("cannot find a suitable variable marker style based on your values [" + 
                            foiFields[0] + "].");

            } else {
                lineWidth = (int) FOIImageRenderer.
                                 getLineWidth(bucketStyle, vc);

                if (desc.styleMods != null && desc.styleMods instanceof 
                    MarkerStyleModifiers) {
                    width = ( (MarkerStyleModifiers) desc.styleMods).getWidth();
                    height = ( (MarkerStyleModifiers) desc.
                                    styleMods).getHeight();
                } else {
                    width = bucketStyle.getDesiredWidth();
                    height = bucketStyle.getDesiredHeight();
                }

                if (fg.getMarkerStyleOrientation() != 0) {
                    float[] rotatedSize = getRotatedSize(fg.
                                                     getMarkerStyleOrientation(),
                                                     width, height);

                    width = (int) rotatedSize[0];
                    height = (int) rotatedSize[1];
                }
            }

        } else if (defStyle instanceof VariablePieChartStyle) {

            VariablePieChartStyle tstyle = (VariablePieChartStyle) defStyle;
            AdvancedStyleModifiers mods = (AdvancedStyleModifiers) tstyle.
                convertToPixelSize(vc);

            // Variable pie charts bucket on the sum of their slice values; values stored as
            // strings are parsed, and unparsable ones are left out. Example: 3, "4.5" and "n/a"
            // sum to 7.5.
            Field[] foiFields = fg.getRenderableAttributes();

	        if (columns != null) {
                foiFields = new Field[ ( (VariablePieChartStyleModel)tstyle.
                                                   getModel()).getNumSlices()];
                
    	        for (int j = 0; j < columns.length; j ++) {
                    foiFields[j] = null;
                    foiFields[j] = Util.getField(columns[j], 
                                                 fg.getRenderableAttributes());
    	        }
	        }

	        // sum up all the values
            double total = 0;
            for (int j = 0; j < foiFields.length; j++) {
                if (foiFields[j].getShortJavaTypeName().
                    equalsIgnoreCase("string")) {
                    try {
                        double v = Double.parseDouble(foiFields[j].getString());
                        total += v;
                    } catch (Exception err_) {
                        // keep total as is
                    }
                } else {
                    total += foiFields[j].getDouble();
                }
            }

	        Field field = new Field(total);         

            BucketStyle.BucketDescription desc = tstyle.chooseRenderStyle(field, mods);

            PieChartStyle bucketStyle = (PieChartStyle) desc.style;
            if (bucketStyle == null) {
                log.warning("cannot find a suitable variable pie chart style based on your values [" + 
                            field + "].");

            } else {
                
                // The box is 2.5 times the radius, e.g. radius 10 gives 25 by 25; pixel modifiers,
                // when present, override the style's radius.
                width = height = (int) (bucketStyle.getPieRadius() * 2.5);

                if (desc.styleMods != null && desc.styleMods instanceof PieChartStyleModifiers) {
                     width = height = (int) (((PieChartStyleModifiers)desc.styleMods).
                                        getPieRadius() * 2.5);
                }

            }

        } else if (defStyle instanceof BucketStyle) {
            // A bucket style measures, by recursion, the bucket chosen for the attribute value,
            // and takes that bucket's line width.
            BucketStyle tstyle = (BucketStyle) defStyle;

            Field field = null; 

            field = fg.getRenderableAttribute(0);

	        if (columns != null) {
	            //only one column allowed for themes
	            String mycol = columns[0];

                for (int j = 0; j < fg.getRenderableAttributes().length; j++) {
                    Field fld = fg.getRenderableAttribute(j);

                    if (fld.getName().equalsIgnoreCase(mycol) == true) {
                        field = fld;
                        break;
                    }
                }
	        }

            Style bucketStyle = tstyle.chooseStyle(field);

            if (bucketStyle != null) {
                lineWidth = (int) FOIImageRenderer.
                                  getLineWidth(bucketStyle, vc);

                int[] bucketStyleImageSize = getMarkerSize(fg, bucketStyle, 
                                                           dsRenderStyles, vc);

                width = bucketStyleImageSize[0];
                height = bucketStyleImageSize[1];
            }

        } else if (defStyle instanceof PieChartStyle) {


            lineWidth = (int) FOIImageRenderer.
                    getLineWidth(defStyle, vc);

            PieChartStyle tstyle = (PieChartStyle) defStyle;

            PieChartStyleModifiers mods = (PieChartStyleModifiers)tstyle.
                                              convertToPixelSize(vc);

            
            width = height = (int) (tstyle.getPieRadius() * 2.5);

            if (mods != null) {
                width = height = (int) (mods.getPieRadius() * 2.5);
            }

        } else if (defStyle instanceof BarChartStyle) {

            lineWidth = (int) FOIImageRenderer.getLineWidth(defStyle, vc);

            BarChartStyle tstyle = (BarChartStyle) defStyle;
            BarChartStyleModel model = (BarChartStyleModel) tstyle.getModel();

            BarChartStyleModifiers mods = (BarChartStyleModifiers)tstyle.
                                              convertToPixelSize(vc);

            width = model.getWidth();
            height = model.getHeight();

            if (mods != null) {
                width = mods.getBarWidth();
                height = mods.getBarHeight();
            }

        } else if (defStyle instanceof CollectionStyle) {
            // A collection is as large as its biggest point sub-style on each axis; sub-styles for
            // other shapes are ignored.
            CollectionStyle tstyle = (CollectionStyle) defStyle;
            CollectionStyleModel cm = (CollectionStyleModel) tstyle.getModel();

            width = 0;
            height = 0;

            for (int x = 0; x < cm.getNumberOfStyles(); x++) {
                Style cstyle = cm.getStyle(x);
                String subShape = cm.getStyleShape(x);

                if (subShape == null || (subShape != null && 
                                         subShape.equalsIgnoreCase(CollectionStyleModel.POINT_SHAPE))) {
                    int[] compSize = getMarkerSize(fg, cstyle, dsRenderStyles, 
                                                   vc);
                    if (compSize[0] > width) {
                        width = compSize[0];
                    }
                    if (compSize[1] > height) {
                        height = compSize[1];
                    }
                }
            }
        }

        int[] ret = new int[2];

        // The outline is added on both sides, and only to a positive size. Example: 9 by 9 with
        // line width 1 gives 11 by 11.
        if (width > 0 && height > 0) {
            width = width + 2 * lineWidth;
            height = height + 2 * lineWidth;
        }

        ret[0] = width;
        ret[1] = height;
        
        return ret;
    }


    /**
     * Builds a reusable marker image name: "p" for cacheable styles or "fig_" plus reqCount
     * otherwise, then the style abbreviation, width and height, an optional sequence number and
     * ".png", with the island process id in front when positive. Example: abbreviation s3 at 11 by
     * 11 gives "p_s3_11_11.png". Styles that name as empty, such as variable pie charts, get a
     * generated name.
     */
    private static String getPOIImageFileName(FoiRequest req, StyledFeature newFeature,
            int width, int height, boolean cacheable)
            throws OMSException {

        String styleName = getStyleName(req, newFeature, true);

        if (styleName == null || styleName.length() == 0) {
            return foiUtil.getNextImageFileName(13);
        }

        if (req.renderSequence == true) {
            styleName = styleName + req.sequenceTextStyleName;
        }

        // compose the image name from the style abbv plus size information
        String imageName = FOIServer.getStyleAbbreviation(req.dataSource, 
                                                         styleName, req.vc);
        String prefix = null;

        if (cacheable == false) {
            prefix = "fig_" + reqCount;
        } else {
            prefix = "p";
        }

        imageName = prefix + "_" + imageName + "_" + width + "_" + height;

        if (req.renderSequence == true) {
            imageName += "_" + req.getSequence();
        }

        imageName += ".png";

        if (RealWorker.getIslandProcessID() > 0) {
            imageName = RealWorker.getIslandProcessID() + "_" + imageName;
        }

        return imageName;

    }

    /**
     * Names the style that decides a feature's marker look, for use in image names. Markers and
     * colours use the feature's style name; charts use it too unless markerOnly, which gives an
     * empty string; bucket styles name the chosen bucket; collections join the names of their
     * point sub-styles with "_".
     */
    private static String getStyleName(FoiRequest req, StyledFeature newFeature, boolean markerOnly) {

        Style newStyle = newFeature.getFeatureStyle();

        if (newStyle == null) {
            return "";
        }

        if (newStyle instanceof StyleMarker ||
                newStyle instanceof StyleColor) {
            return newFeature.getFeatureStyleName();

        } else if (newStyle instanceof PieChartStyle ||
                newStyle instanceof BarChartStyle ||
                newStyle instanceof VariablePieChartStyle) {
            if (markerOnly == true) {
                return "";
            } 
            return newFeature.getFeatureStyleName();

        } else if (newStyle instanceof VariableMarkerStyle ||
                newStyle instanceof BucketStyle) {
                

            BucketStyle tstyle = (BucketStyle) newStyle;
            RenderingRule[] rules = newFeature.getRenderingRules();             

            if (rules == null) {
                return getStyleNameForBucketStyle(getRenderableAttribute(newFeature), tstyle, 
                                                  newFeature.getFeatureStyleName(), req);
            } else {
                return getStyleNameForStylingRules(newFeature, rules, tstyle, req, markerOnly);
            } 

        } else if (newStyle instanceof CollectionStyle) {

            CollectionStyle tstyle = (CollectionStyle) newStyle;
            CollectionStyleModel cm = (CollectionStyleModel) tstyle.getModel();

            String ret = "";
            Style orgStyle = newFeature.getFeatureStyle();

            for (int x = 0; x < cm.getNumberOfStyles(); x++) {
                Style cstyle = cm.getStyle(x);
                String subShape = cm.getStyleShape(x);

                if (subShape == null || (subShape != null && 
                                         subShape.equalsIgnoreCase(CollectionStyleModel.POINT_SHAPE))) {
                    newFeature.setFeatureStyle(cstyle);

                    if (ret.length() > 0) {
                        ret += "_";
                    }

                    ret += getStyleName(req, newFeature, markerOnly);

                }
            }

            newFeature.setFeatureStyle(orgStyle);

            return ret;

        } else {
            return newFeature.getFeatureStyleName();
        }

    }

    /**
     * Names the bucket a value falls in: the bucket style's own name when it has one, otherwise
     * the bucket style name plus the 1-based index. Example: index 0 in an unnamed bucket of "POP"
     * gives "POP_1"; a negative index takes the default style.
     */
    private static String getStyleNameForBucketStyle(Field field, 
                                                     BucketStyle bstyle,  String bucketStyleName, 
                                                     FoiRequest req) {

        int bindex = bstyle.getBucketIndex(field);

        Style style = getStyleFromBuckets(bstyle, bindex);

        if (style == null) {
            return null;
        }

        String styleName = style.getModel().getName();

        if (styleName == null) {
            styleName = bucketStyleName + "_" + (bindex + 1);
        }

        return styleName;
    }

    /**
     * Builds the name from the rule matching the feature's style, then appends the names of every
     * other rule. In the first pass a 2-D sub-style adds "^" and its bucket name, in the second
     * pass "_". Rules are cleared while calling getStyleName so it names the plain style instead
     * of coming back here, then restored.
     */
    private static String getStyleNameForStylingRules(StyledFeature feat,
            RenderingRule[] rules, 
            Style orgStyle,
            FoiRequest req,
            boolean markerOnly) {

        if (rules == null || rules.length == 0) {
            return "";
        }

        boolean found = false;

        StringBuffer nameBuff = new StringBuffer(10);

        Field[] fields = feat.getRenderableAttributes();

        for (int ii = 0; ii < rules.length; ii++) {

            String styleName = rules[ii].getStyleName();

            if (styleName == null || 
                styleName.equalsIgnoreCase(feat.getFeatureStyleName()) == false) {
                continue;

            }

            found = true;

            Style subStyle = null;

            if (rules[ii].getSubStyleName() != null) {
                // sub-style of a 2-d bucket styling rule
                subStyle =  MapMaker.getStyleWithName(rules[ii].getSubStyleName(), 
                                                      feat.getDataSource(), req.vc);
                subStyle.resolveStyles(DSManager.getStyleCache(feat.getDataSource()),
                                       req.vc.getDynamicStyles());
            }


            String[] columns = rules[ii].getStyleColumns();


            if (columns != null && columns.length > 0 &&
                    orgStyle instanceof BucketStyle) {

                Field fld = Util.getField(columns[0], fields);
                // An unknown column falls back to the first attribute.
                if (fld == null && fields.length > 0) {
                    // invalid column name -- found nothing, use default style
                    fld = fields[0];
                }

                nameBuff.append(getStyleNameForBucketStyle(fld, (BucketStyle) orgStyle, 
                                                           styleName, req));

            } else {
                // clear the rules so that the feature's own style is named
                feat.setRenderingRules(null);

                nameBuff.append(getStyleName(req,
                                             feat, markerOnly));

                feat.setRenderingRules(rules);
            }

            if (subStyle != null && subStyle instanceof BucketStyle) {
                // add a 2-d bucket naming string
                String[] subColumns = rules[ii].getSubStyleColumns();
                if (subColumns != null && subColumns.length > 0) {

                    Field fld = Util.getField(subColumns[0], fields);
                    if (fld == null && fields.length > 0) {
                        // invalid column name -- found nothing, use default style
                        fld = fields[0];
                    }
                    
                    String subStyleName = getStyleNameForBucketStyle(fld, (BucketStyle) subStyle, 
                                                                     rules[ii].getSubStyleName(),
                                                                     req);
                    nameBuff.append("^" + subStyleName);
                }

            }
            break;
        }

        // When no rule matched, the feature's own style is named, by bucket for bucket styles.
        if (found == false) {

            if (orgStyle instanceof BucketStyle) {
                // use default style for this feature
                nameBuff.append(getStyleNameForBucketStyle(getRenderableAttribute(feat), (BucketStyle) orgStyle, 
                                                           feat.getFeatureStyleName(), req));

            } else {
                feat.setRenderingRules(null);
                nameBuff.append(getStyleName(req,
                                             feat, markerOnly));

                feat.setRenderingRules(rules);
            }
        }


        for (int ii = 0; ii < rules.length; ii++) {
            String styleName = rules[ii].getStyleName();

            if (styleName != null &&
                styleName.equalsIgnoreCase(feat.getFeatureStyleName())) {
                continue;
            }

            Style subStyle = null;
            
            
            // Rules whose style cannot be found add nothing to the name.
            Style style = MapMaker.getStyleWithName(styleName, feat.getDataSource(), req.vc);
            if (style == null) {
                continue;
            }

            style.resolveStyles(DSManager.getStyleCache(feat.getDataSource()), 
                                req.vc.getDynamicStyles());

            
            if (rules[ii].getSubStyleName() != null) {
                // sub-style of a 2-d bucket styling rule
                subStyle =  MapMaker.getStyleWithName(rules[ii].getSubStyleName(), 
                                                      feat.getDataSource(), req.vc);
                subStyle.resolveStyles(DSManager.getStyleCache(feat.getDataSource()),
                                       req.vc.getDynamicStyles());
            }



            String[] columns = rules[ii].getStyleColumns();

            // Non-bucket rule styles are named by putting them on the feature for the call, then
            // restoring both the style and the rules.
            if (columns == null || columns.length == 0 ||
                    (style instanceof BucketStyle) == false) {
                // name the rule's style as the feature's own style
                feat.setRenderingRules(null);
                Style originalStyle = feat.getFeatureStyle();
                feat.setFeatureStyle(style);
                nameBuff.append(getStyleName(req, feat, markerOnly));

                feat.setRenderingRules(rules);
                feat.setFeatureStyle(originalStyle);
            } else {

                Field fld = Util.getField(columns[0], fields);
                if (fld == null && fields.length > 0) {
                    // invalid column name -- found nothing, use default style
                    fld = fields[0];
                }

                nameBuff.append(getStyleNameForBucketStyle(fld, (BucketStyle) style, 
                                                           styleName, req));
            }

            if (subStyle != null && subStyle instanceof BucketStyle) {
                // add a 2-d bucket naming string
                Field fld = null;
                String[] subColumns = rules[ii].getSubStyleColumns();
                if (subColumns == null || subColumns.length == 0) {
                    // skip
                    continue;
                }

                fld = Util.getField(subColumns[0], fields);
                if (fld == null && fields.length > 0) {
                    // invalid column name -- found nothing, use default style
                    fld = fields[0];
                }
                
                String subStyleName = getStyleNameForBucketStyle(fld, (BucketStyle) subStyle, 
                                                                 rules[ii].getSubStyleName(),
                                                                 req);
                nameBuff.append("_" + subStyleName);

            }

        }

        return nameBuff.toString().trim();
    }



    /**
     * A negative index takes the style's default; an index without a bucket takes the series'
     * default render style.
     */
    private static Style getStyleFromBuckets(BucketStyle bStyle, int bindex) {
        Style style = null;

        if (bindex < 0) {
            style = bStyle.getDefaultStyle();
        } else {
            Bucket bucket = bStyle.getBucket(bindex);
            if (bucket == null) {
                style = (Style) 
                        ((AbstractBucketStyleModel) bStyle.getModel()).
                        getBucketSeries().getDefaultRenderStyle();
            } else {
                style = (Style) bucket.getRenderStyle();
            }
        }
        
        return style;
    }


    /**
     * Builds a reusable name for a line or polygon image from theme abbreviation, style
     * abbreviation, cleaned feature id, pixel size and an "l" when labels are on. Example: theme
     * tA, style s3, id A17 at 42 by 22 with labels give "tA_s3_A17_42_22l.png". A feature without
     * an id gets a generated name.
     */
    private static String getFOIImageFileName(FoiRequest req, 
                                              StyledFeature newFeature,
                                              int width, int height) 
                                                throws OMSException {

        if (newFeature.getID() == null) {
            return foiUtil.getNextImageFileName(13);
        }

        String styleName = getStyleName(req, newFeature, false);

        if (styleName == null || styleName.length() == 0) {
            styleName = newFeature.getFeatureStyleName();
        }

        // compose the image name from the style abbv plus size information
        String imageName = FOIServer.getStyleAbbreviation(req.dataSource, 
                                                          styleName, req.vc);

        String themeAbr = getThemeAbbreviation(req.dataSource, req.theme);

        imageName = themeAbr + "_" + imageName + "_" + 
                    cleanFileNameString(newFeature.getID()) + "_" + 
                    width + "_" + height + (req.renderLabels == true ? "l" : "") +
                    ".png";

        if (RealWorker.getIslandProcessID() > 0) {
            imageName = RealWorker.getIslandProcessID() + "_" + imageName;
        }

        return imageName;

    }

    /**
     * Makes ids usable in file names. Example: "a b/c:d" becomes "a_b_c_d".
     */
    private static String cleanFileNameString(String fname) {
        return fname.replaceAll(":", "_").replaceAll("/", "_").replaceAll(" ", 
                                                                          "_");
    }

    /**
     * Keys ignore case per data source and theme; synchronized because the table and the counter
     * are shared by all rendering threads.
     */
    private static synchronized String getThemeAbbreviation(String dataSource,  
                                               String name) {

        String key = dataSource + ":" + name;
        key = key.toUpperCase();
        String abrv = (String) themeAbrvTable.get(key);
        if (abrv == null) {
            if (themeCount % MAX_THEME_COUNT == 0) {
                themeAbrvTable.clear();
            }

            abrv = "t" + foiUtil.numberToShortString(themeCount++);
            themeAbrvTable.put(key, abrv);

        }
        return abrv;
    }


    ///////////////////////////// File name mgmt code /////////////////////////

    public static void clearFileNameTable() {
        // Only the shared table is cleared; the per-thread fig names live in tmpFileNameTable.
        fileNameTable.clear();
    }

    protected static void clearNameTables() {
        if (fileNameTable != null) {
            fileNameTable.clear();
        }

        if (themeAbrvTable != null) {
            themeAbrvTable.clear();
        }
    }


    /**
     * One {true, true} pair per feature: index 0 draws it on its own, index 1 builds its map area.
     * Returns null for a null list.
     */
    private ArrayList createRenderingFlagArray(ArrayList foiGeoms) {
        if (foiGeoms == null) {
            return null;
        }
        ArrayList ret = new ArrayList(foiGeoms.size());
        for (int j = 0; j < foiGeoms.size(); j++) {
            // [0] = render styled features for each either as a marker or
            // as a set of brushes/mask for line/polygon features
            // [1] = generate map areas
            ret.add(new boolean[] {true, true});
        }
        
        return ret;
    }

    /**
     * Places a label beside each marker that renderPOIImage marked for labelling, handling text
     * styles only. Each label's top-left offset is stored relative to the marker image's top-left,
     * and its box is inserted into vc's collision array. The text of the first text style met is
     * set on the first entry.
     */
    private void setLabelingInfo(ArrayList foiDatas, VisContext vc) {
        String style = null;


        for (int ii = 0; ii < foiDatas.size(); ii++) {

            FOIData foi = (FOIData) foiDatas.get(ii);
            
            StyledFeature fg = foi.getStyledFeature();


            if (foi.hasLabelPoint() == false) {
                // check only features with a valid label info
                continue;
            }

            if (fg.hasRenderableShape() == false) {
                fg.buildShapeFromGeometry(vc.getAffineXF());
            }
            TextPlacementInfo info = null;

            Style labelStyle = null;
            labelStyle = fg.getLabelStyle();

            if (labelStyle == null) {
                labelStyle = MapMaker.getStyleWithName(fg.getLabelStyleName(),
                                                       fg.getDataSource(), vc);
            }

            if (labelStyle == null) {
                labelStyle = StyleFactory.getDefaultTextStyle();
            }

            switch (labelStyle.getModel().getType()) {

            // text style
            case StyleModel.TEXT: {

                StyleText textStyle = (StyleText) labelStyle;

                if (style == null) {
                    style = getTextStyleString(textStyle);
                }

                String text = fg.getLabel();

                // A feature without an MBR gets one the size of its marker image before the text
                // is placed.
                if (fg.getMBR() == null && foi.getWidth() > 0 &&
                    foi.getHeight() > 0) {
                    fg.setMBR(new Rectangle2D.Double(0, 0, foi.getWidth(), 
                                                     foi.getHeight()));
                }

                info = TextLabeler.
                            findTextLabelPointOnPointFeature(fg, 
            		                                         textStyle, 
            		                                         text,
                    		                                 fg.getForceLabel(),
                                                             vc);
                
                break;
                }
                
            }

            if (info != null) {

                Rectangle2D textRect = info.getTextShapeMBR();

                // Offset example: label box min x 105, point x 100 and image width 20 give 105 -
                // 100 + 10 = 15 pixels from the image's left edge.
                double labelMinX = info.getTextCenterX() - 
                                      textRect.getWidth()/2;
                double labelMinY = info.getTextCenterY() - 
                                      textRect.getHeight()/2;
                
                // label offset in image coordinates
                foi.setLabelOffset((int)(labelMinX - fg.getPoint().getX() + 
                                 (foi.getWidth()/2)), 
                                 (int) (labelMinY - fg.getPoint().getY() + 
                                 (foi.getHeight()/2)));
                
                vc.getCRArray().insert(labelMinX,
                        labelMinY,
                        textRect.getWidth(),
                        textRect.getHeight());

            }

        }

        if (style != null) {
            ((FOIData) foiDatas.get(0)).setLabelStyle(style);
        }
    }

    /**
     * Changes vc's own viewport object, then stores the transform it now produces on vc.
     */
    private void setAffineTransform(VisContext vc, Rectangle2D deviceRect1, 
                                    Rectangle2D queryRect1) {
        
        XFViewPort vp = vc.getViewportTransform();
        vp.setStrict(true);
        vp.setDataView(queryRect1);
        vp.setDeviceView(deviceRect1);
        vc.setAffineXF(vp.getAffineTransform());

    }

    /**
     * A fresh context per request; the transform is set up only when labels need shapes.
     */
    private VisContext prepareVC(FoiRequest req, 
                                 Rectangle2D deviceRect, 
                                 Rectangle2D queryRect) {


        VisContext vc = new VisContext();

        // foi data request
        vc.setIsFOIRequest(true);        
        vc.setMasterDataSourceName(req.dataSource);


        if (req.renderLabels) {
            // we need affine transform and label shapes to be built
            setAffineTransform(vc, deviceRect, queryRect);
        } 

        if (req.langCode != null && req.langCode.length() > 0) {
            log.finest("setting user language code: " + req.langCode);
            vc.setUserLanguage(req.langCode);
        }

        return vc;
    }

    /**
     * CSS-style text for the client. Bold or italic alone give the weight word; bold italic
     * matches neither case and gives none. The colour drops the alpha byte from the ARGB hex.
     * Example: 12 bold opaque red Dialog gives "font:bold 12px Dialog;color:#ff0000".
     */
    private String getTextStyleString(StyleText textStyle) {

        Font f = textStyle.getFont();

        String sty = null;
        switch (f.getStyle()) {

        case Font.BOLD:
            sty = "bold";
            break;
        case Font.ITALIC:
            sty = "italic";
            break;
        default:
            sty = "";
        }

        String textStyleString = "font:" + sty + " " + f.getSize() + "px" + " " +
                f.getName() + ";" + "color:#" +
                Integer.toHexString(textStyle.getColor().getRGB()).substring(2);

        TextStyleModel model = (TextStyleModel) textStyle.getModel();
        if (model.getHaloWidth() > 0) {
            Color hc = model.getHaloColor();
            if (hc != null) {
                textStyleString += (";background-color:#" +  
                        Integer.toHexString(hc.getRGB()).substring(2));
            }
        }

        return textStyleString;
    }

    /**
     * Identifiable attributes alone, or in NSDP mode those followed by the renderable ones.
     */
    private Field[] getFOIAttributes(StyledFeature feature, boolean nsdpMode) {
        Field[] retAttrs = feature.getIdentifiableAttributes();

        if (nsdpMode == false) {
            return retAttrs;
        }

        // concatenate identifiable attributes followed by renderable
        // attributes in the NSDP mode
        Field[] attributes = feature.getRenderableAttributes();

        if (attributes == null || attributes.length == 0) {
            return retAttrs;
        }
        
        if (retAttrs == null || attributes.length == 0) {
            return attributes;
        }

        Field[] newArray = new Field[retAttrs.length + attributes.length];

        for (int ii = 0; ii < retAttrs.length; ii ++) {
            newArray[ii] = retAttrs[ii];
        }
        for (int ii = 0; ii < attributes.length; ii ++) {
            newArray[ii + retAttrs.length] = attributes[ii];
        }
        
        return newArray;
    }

    /**
     * Strict viewport from data window to device window; render uses atf for first-window shapes
     * and atf2 for the second.
     */
    private AffineTransform getAffineTransform(Rectangle2D queryRect1, 
                                               Rectangle2D deviceRect1) {

        XFViewPort viewPort1 = new XFViewPort();
        viewPort1.setStrict(true);
        viewPort1.setDataView(queryRect1);
        viewPort1.setDeviceView(deviceRect1);
        return viewPort1.getAffineTransform();
    }


    private boolean fileNameIsCached(String imageFileName) {
        return (fileNameTable.get(imageFileName) != null ||
                tmpFileNameTable.get(imageFileName) != null);

    }

    /**
     * Fig names are served from the fig base URL and stored under figImageDir; all other names use
     * the FOI base URL and foiImageDir.
     */
    private String getFOIImageURL(String fileName) {

        if (foiUtil.isFigFileName(fileName) == true) {
            return fr.figImageBaseURL + fileName;
        } 

        return fr.foiImageBaseURL + fileName;

    }

    private String getFOIImagePath(String fileName) {

        if (foiUtil.isFigFileName(fileName) == true) {
            return FOIServer.figImageDir + fileName;
        } 

        return FOIServer.foiImageDir + fileName;
    }

    /**
     * Fig names stay private to this thread; other names go to the static table that
     * fileNameIsCached checks in every thread.
     */
    private void addFileNameToCache(String fileName, String fileURL) {
        if (foiUtil.isFigFileName(fileName) == true) {
            tmpFileNameTable.put(fileName, fileURL);
        } else {
            fileNameTable.put(fileName, fileURL);
        }
    }


 
    /**
     * Sets all three collision arrays on vc, each sized for nrects rectangles.
     */
    static void setCRArrays(VisContext vc, int nrects) {

        vc.setCRArray(new RectArray(nrects));
        vc.setMarkerCRArray(new RectArray(nrects));
        vc.setRenderedMarkerCRArray(new RectArray(nrects));

    }


}
