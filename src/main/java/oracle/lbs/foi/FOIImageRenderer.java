/*
 * Turns styled features and raw geometries into raster images, and parses colon-separated shape
 * strings into paths, bounding boxes and coordinate strings. Each rendering method follows the
 * same order. It works out a data box and a pixel box, builds an XFViewPort between them, and
 * creates a BufferedImage of the request's image type. It then sets anti-aliasing, fills the
 * background, and draws through VectorRenderer or a Style. renderFoiImage and
 * renderFeaturesAsWholeImage store the transform, device window and query window on the shared
 * VisContext before drawing, paint the context's cased lines after the features, and draw labels
 * last. The feature form of renderPoiImage leaves its scaled query window on the context, both fig
 * methods leave the built shape on request.shape, and getLineWidth supplies the stroke width that
 * pads fig and marker images so edge strokes have room.
 */
package oracle.lbs.foi;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.RenderingRule;
import oracle.mapviewer.share.style.AreaStyleModel;
import oracle.mapviewer.share.style.ColorStyleModel;
import oracle.mapviewer.share.style.LineStyleModel;
import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.HeatMapRenderer;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.LocalTheme;
import oracle.sdovis.MapMaker;
import oracle.sdovis.StyledFeature;
import oracle.sdovis.VectorRenderer;
import oracle.sdovis.VisContext;
import oracle.sdovis.XFViewPort;
import oracle.sdovis.style.LineStyleModifiers;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleArea;
import oracle.sdovis.style.StyleColor;
import oracle.sdovis.style.StyleLine;
import oracle.sdovis.style.StyleMarker;
import oracle.sdovis.style.StyleNotApplicableException;
import oracle.sdovis.stylex.HeatMapStyle;
import oracle.sdovis.theme.LocalThemeDefinition;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.WKT;

public class FOIImageRenderer {

    private static FontRenderContext fontRenderContext =
        new FontRenderContext(null, true, false);

    /**
     * Shared by the instance and static methods; several render methods log their failure here and
     * return null instead of throwing.
     */
    private static Logger log =
        LogFactory.getLogger(LogFactory.LoggerEnum.FOI_SERVER);

    /**
     * Render FOI image to requested image output device.
     *
     * @param foi    the foi to be rendered
     * @param margin the margin reserved for line buffer for line type FOI
     *               and point feature item
     * @param fullExtent whether to use the whole MBR of the current FOI
     * @param context the context for conversion between data and pixel
     * @param request the foi request object
     * @return       null if the image would be at most one pixel in size
     *               or if rendering fails
     */
    public Image renderFoiImage(StyledFeature foi, double margin,
                                boolean fullExtent,
                                VisContext context, FoiRequest request) {
        double ratX = request.ratX;
        double ratY = request.ratY;
        String dataSource = request.dataSource;

        try {
            // The get2DMBR result is read as [minX, minY, maxX, maxY] throughout this method.
            double[] foiMBR = foiUtil.get2DMBR(foi.getGeometry());
            boolean spansBothBoxes = false;
            // Only when a second request box is present can the feature be found to stretch across
            // both boxes, which changes both the clipping and the drawing below.
            if (request.bBox2 != null) {
                double width = foiMBR[2] - foiMBR[0];
                // The span runs from the second box's minimum x to the first box's maximum x, so
                // it covers both boxes together; spansBothBoxes is set when the feature's MBR width matches
                // that span to within one millionth. For example, bBox2[0] = -180 and bBox[2] =
                // 180 give a span of 360 and a tolerance of 0.00036.
                double combinedSpan = request.bBox[2] - request.bBox2[0];
                double delta = combinedSpan*0.000001;
                if (Math.abs(width - combinedSpan) < delta) spansBothBoxes = true;
            }

            double bBoxMinX,
                   bBoxMinY,
                   bBoxMaxX,
                   bBoxMaxY;
            // With fullExtent the feature's own MBR is used unclipped, so the image can reach past
            // the request boxes.
            if (fullExtent)
            {
                bBoxMinX = foiMBR[0];
                bBoxMinY = foiMBR[1];
                bBoxMaxX = foiMBR[2];
                bBoxMaxY = foiMBR[3];
            }
            else if (!spansBothBoxes) {
                // One box: the feature MBR is clipped to it, so bBox [0,0,10,10] and MBR
                // [5,-2,15,4] give [5,0,10,4].
                if (request.bBox2 == null) {
                bBoxMinX = Math.max(request.bBox[0],foiMBR[0]);
                bBoxMinY = Math.max(request.bBox[1],foiMBR[1]);
                bBoxMaxX = Math.min(request.bBox[2],foiMBR[2]);
                bBoxMaxY = Math.min(request.bBox[3],foiMBR[3]);
                } else {
                    // Two boxes without spanning: a feature whose min x lies right of bBox2's max
                    // x is clipped to bBox, and any other feature is clipped to bBox2.
                    if (foiMBR[0] > request.bBox2[2]) {
                        bBoxMinX = Math.max(request.bBox[0],foiMBR[0]);
                        bBoxMinY = Math.max(request.bBox[1],foiMBR[1]);
                        bBoxMaxX = Math.min(request.bBox[2],foiMBR[2]);
                        bBoxMaxY = Math.min(request.bBox[3],foiMBR[3]);
                    } else {
                        bBoxMinX = Math.max(request.bBox2[0],foiMBR[0]);
                        bBoxMinY = Math.max(request.bBox2[1],foiMBR[1]);
                        bBoxMaxX = Math.min(request.bBox2[2],foiMBR[2]);
                        bBoxMaxY = Math.min(request.bBox2[3],foiMBR[3]);
                    }
                }
            }
            else {
                // In the spansBothBoxes case the x range is widened to the union of bBox2 and the feature,
                // while the y range is still clipped.
                bBoxMinX = Math.min(request.bBox2[0],foiMBR[0]);
                bBoxMinY = Math.max(request.bBox2[1],foiMBR[1]);
                bBoxMaxX = Math.max(request.bBox2[2],foiMBR[2]);
                bBoxMaxY = Math.min(request.bBox2[3],foiMBR[3]);
            }

            // ratX and ratY convert data units to pixels, and ceil rounds partial pixels up: a
            // clipped width of 2.31 units at ratX 10 is 23.1 and becomes 24 pixels. When the
            // feature misses the box on an axis the difference, and so the size, is negative.
            double imgWidth = Math.ceil((bBoxMaxX - bBoxMinX) * ratX);
            double imgHeight = Math.ceil((bBoxMaxY - bBoxMinY) * ratY);

            // A zero side becomes one pixel, so a feature that is flat in one direction, such as a
            // horizontal line, still gets a row to draw into.
            if (imgWidth == 0) imgWidth = 1;
            if (imgHeight == 0) imgHeight = 1;
            log.finest("FOI image size [width x height]: "
                       + imgWidth + " x " + imgHeight);

            // An image of at most one pixel each way is not rendered; a miss on both axes, giving
            // two negative sizes, also ends here.
            if (imgWidth <= 1 && imgHeight <= 1)
                return null;

            // The data view's width and height are derived back from the rounded pixel size. This
            // keeps the scale exactly ratX by ratY, so the view reaches slightly past the clipped
            // box instead of stretching it.
            Rectangle2D.Double dataView
                = new Rectangle2D.Double(bBoxMinX,bBoxMinY,
                                         imgWidth / ratX, imgHeight / ratY);

            // The drawing area is inset by half the margin, rounded up, so a margin of 5 starts
            // drawing at pixel 3,3.
            Rectangle2D deviceView =
                new Rectangle2D.Double(Math.ceil(margin/2), Math.ceil(margin/2),
                                       imgWidth,imgHeight);
            
            // Catches a miss on one axis only, where one side is negative but the other is larger
            // than one pixel and so passed the test above.
            if (deviceView.getHeight() <= 0 || deviceView.getWidth() <= 0) return null;

            // The data source is set before the viewport transform is fetched, the same order
            // renderFeaturesAsWholeImage uses.
            context.setMasterDataSourceName(dataSource);
            // 2 = anti-aliasing off
            if (request.antiAliasMode != FoiRequest.ANTIALIAS_OFF)
                context.setAntialiasing(true);
            XFViewPort xf = context.getViewportTransform();


            // dataView is mapped strictly onto deviceView. The resulting affine transform, device
            // window and query window are stored on the context, which is passed to every
            // renderStyledFeature call below.
            xf.setStrict(true);
            xf.setDataView(dataView);
            xf.setDeviceView(deviceView);

            context.setAffineXF(xf.getAffineTransform());
            context.setDeviceWindow(deviceView);
            context.setQueryWindow(dataView);

            // The image holds the drawing area plus the margin on both sides and one spare pixel:
            // imgWidth 100 with margin 4 gives 109 pixels, with drawing starting at pixel 2.
            BufferedImage image =
                new BufferedImage((int) Math.ceil(imgWidth + 2 * margin + 1),
                                  (int) Math.ceil(imgHeight + 2 * margin + 1),
                                  request.getImageType());

            Graphics2D g2D = image.createGraphics();

            // Only format 14 also gets the Graphics2D hint; for other formats anti-aliasing is
            // requested only through the context flag set above.
            if (request.format == 14 &&
                request.antiAliasMode != FoiRequest.ANTIALIAS_OFF) {
                g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                     RenderingHints.VALUE_ANTIALIAS_ON);
            }

            // The fill covers the whole image, margins included; without a background colour the
            // image keeps the zeroed pixels of a new BufferedImage.
            if (request.backgroundColor != null)
            {
                g2D.setColor(request.backgroundColor);
                g2D.fillRect(0, 0, image.getWidth() + 2, image.getHeight() + 2);
            }

            // This instance is used only for labelling, because the features themselves are drawn
            // through static calls.
            VectorRenderer renderer = new VectorRenderer();
            
            if (spansBothBoxes) {
                // the feature spans both boxes: draw it shifted once for each
                int translation = (int)((request.bBox[0] - request.bBox2[0])/dataView.getWidth()*deviceView.getWidth() + .5);
                // translation is the data gap from bBox2's min x to bBox's min x, converted to
                // pixels at the data view's scale and rounded to the nearest pixel: a gap of 10
                // units over a 360-unit view drawn 720 pixels wide gives 20. The feature is drawn
                // once shifted left by that amount and once shifted right by the device width
                // minus it. Each translate is undone at once, so later drawing sees the original
                // transform.
                g2D.translate(-translation,0);
                VectorRenderer.renderStyledFeature(g2D, foi, context);
                g2D.translate(translation,0);
                
                g2D.translate(deviceView.getWidth()-translation,0);
                VectorRenderer.renderStyledFeature(g2D, foi, context);
                g2D.translate(translation-deviceView.getWidth(),0);
            }
            else {  
                VectorRenderer.renderStyledFeature(g2D, foi, context);
            }
            
            // Cased lines held on the context are painted over the feature afterwards. They are
            // then cleared so a later render sharing this context does not paint them again.
            if (context.getCasedLines().size() > 0)
            {
                context.getCasedLines().renderCasedLines(g2D, context);
                context.getCasedLines().clear();
            }
            
            // render the label for the feature
            if (request.renderLabels && foi.getLabel() != null && foi.getLabel().length() > 0)
            {
                // render label
                ThemeRenderingThread.setCRArrays(context, 1);
        
                // setCRArrays is sized for the single feature before labelling, and boundary is
                // the six-element buffer labelStyledFeature takes.
                float[] boundary = new float[6];
                renderer.labelStyledFeature(g2D, foi, boundary,
                                             false, false, false, context);
            }
            return image;
        }
        catch (Exception e)
        {
            // Any exception is logged and gives the same null as a too-small image, so a null
            // result does not tell the caller which case happened.
            log.log(Level.SEVERE, "Error rendering FOI image!", e);
        }
        return null;
    }
    
    /**
     * Draws the whole geometry into a picture of request.width by request.height, using the style
     * named by request.figStyle in request.dataSource. The pixel-space shape is left on
     * request.shape. It returns null when the style cannot be found or drawing throws, and it
     * builds its own XFViewPort instead of using the context's.
     */
    public BufferedImage renderFigImage(FoiRequest request, JGeometry geom, VisContext context) {
        String dataSource = request.dataSource;
        String figStyle = request.figStyle;
        double figWidth = request.width;
        double figHeight = request.height;
        BufferedImage image = null;
        
        try
        {
            double[] geomMBR = foiUtil.get2DMBR(geom);
            // A zero span becomes 0.1 data units, so a point or an axis-parallel segment still
            // gives the viewport a data box with area.
            Rectangle2D.Double dataView 
            = new Rectangle2D.Double(geomMBR[0], geomMBR[1], 
                    (geomMBR[2] - geomMBR[0]) == 0 ? 0.1 : (geomMBR[2] - geomMBR[0]), 
                    (geomMBR[3] - geomMBR[1]) == 0 ? 0.1 : (geomMBR[3] - geomMBR[1]));
            Style style = FOIServer.getStyle(dataSource, figStyle);
            if (style == null) {
                log.severe("Cannot resolve FOI style. ("
                        + dataSource + "." + figStyle + ")");
                return null;
            }
            // Half the stroke width insets the drawing and twice the stroke width pads the image.
            // For example, figWidth 100 with lineWidth 3 draws from pixel 2 over 101 pixels, in an
            // image ceil(100 + 1 + 6) = 107 wide.
            float lineWidth = getLineWidth(style, context);
            Rectangle2D.Double deviceView
            = new Rectangle2D.Double(Math.ceil(lineWidth/2),
                    Math.ceil(lineWidth/2), figWidth + 1, figHeight + 1);
            // A fresh viewport leaves the context's own transform as it was.
            XFViewPort xf = new XFViewPort();
            xf.setStrict(true);
            xf.setDataView(dataView);
            xf.setDeviceView(deviceView);
        
            // The shape is built straight in pixel coordinates, so style.apply below needs no
            // further transform; the same shape reaches the caller through request.shape.
            Shape shape = geom.createShape(xf.getAffineTransform());
            request.shape = shape;

            image = new BufferedImage((int)Math.ceil(figWidth + 1 + lineWidth * 2),
                    (int)Math.ceil(figHeight + 1 + lineWidth * 2),
                    request.getImageType());        

            Graphics2D graphics = image.createGraphics();

            if (request.antiAliasMode != FoiRequest.ANTIALIAS_OFF) {
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                        RenderingHints.VALUE_ANTIALIAS_ON);
            }

            if (request.backgroundColor != null) {
                graphics.setColor(request.backgroundColor);
                graphics.fillRect(0, 0, image.getWidth() + 2, image.getHeight() + 2);
            }

            // The style draws the shape with its sizes converted to pixels through the context.
            style.apply(null, graphics, shape, geom.getType(), null, null, null,
                    null, style.convertToPixelSize(context));
            graphics.dispose();
        } catch (Exception e) {
            // A partly drawn image is flushed and dropped, so a failure returns null rather than
            // an unfinished picture.
            log.severe("!!!Render fig image error!!!");
            if (image != null) {
                image.flush();
                image = null;
            }
            return null;
        }
        
        return image;
    }
    
    /**
     * Like renderFigImage, but the geometry is first clipped to request.bBox and drawn at the
     * request's scale rather than at a fixed size. Returns a two-element array holding the image
     * and an Integer pixel offset of the drawing inside it. Returns null for a null geometry, a
     * geometry outside the box, an unknown style or a failure.
     */
    public Object[] renderClippedFigImage(FoiRequest request, JGeometry geom, VisContext context) {
        String dataSource = request.dataSource;
        String figStyle = request.figStyle;
        double ratX = request.ratX;
        double ratY = request.ratY;
        double[] bBox = request.bBox;
        Object[] result = new Object[2];
        BufferedImage image = null;

        try {
            if (geom == null) {
                log.log(Level.SEVERE, "FOI geometry is null.");
                return null;
            }
    
            double[] geomMBR = foiUtil.get2DMBR(geom);
            double figWidth, figHeight, bBoxMinX, bBoxMaxX, bBoxMinY, bBoxMaxY;

            // The four comparisons take the intersection of bBox and the geometry MBR, so bBox
            // [0,0,10,10] and MBR [-3,4,6,12] give [0,4,6,10].
            if (bBox[0] < geomMBR[0]) {
                bBoxMinX = geomMBR[0];
            } else {
                bBoxMinX = bBox[0];
            }
            
            if (bBox[1] < geomMBR[1]) {
                bBoxMinY = geomMBR[1];
            } else {
                bBoxMinY = bBox[1];
            }
            
            if (bBox[2] < geomMBR[2]) {
                bBoxMaxX = bBox[2];
            } else {
                bBoxMaxX = geomMBR[2];
            }
            
            if (bBox[3] < geomMBR[3]) {
                bBoxMaxY = bBox[3];
            } else {
                bBoxMaxY = geomMBR[3];
            }
            
            // Sizes are in pixels and left unrounded here; only the image size is rounded up
            // later.
            figWidth = (bBoxMaxX - bBoxMinX)* ratX;
            figHeight = (bBoxMaxY - bBoxMinY) * ratY;
        
            // A negative size means the geometry lies outside the box on that axis; a zero size is
            // still allowed and handled below.
            if (figWidth < 0 || figHeight < 0) {
                log.log(
                        Level.WARNING, "Fig image can not be rendered: invalid fig image size."); //NOT-I18N
                return null;
            }
        
            Style style = FOIServer.getStyle(dataSource, figStyle);
            
            if (style == null) {
                log.log(Level.SEVERE, "Cannot resolve FOI style. ("
                        + dataSource + "." + figStyle + ")");
                return null;
            }
        
            float lineWidth = getLineWidth(style, context);
            // A zero span becomes one pixel's worth of data, so at ratX 50 a vertical segment gets
            // a data view 0.02 units wide.
            Rectangle2D.Double dataView
                = new Rectangle2D.Double(bBoxMinX, bBoxMinY,
                                       bBoxMaxX - bBoxMinX == 0 ? 1 / ratX : bBoxMaxX - bBoxMinX,
                                       bBoxMaxY - bBoxMinY == 0 ? 1 / ratY : bBoxMaxY - bBoxMinY);
            // Unlike renderFigImage, the device view gets no extra pixel, so the image is sized
            // from figWidth and twice the stroke only.
            Rectangle2D.Double deviceView
                = new Rectangle2D.Double(Math.ceil(lineWidth/2),
                                       Math.ceil(lineWidth/2), 
                                       figWidth, figHeight);
            XFViewPort xf = new XFViewPort();
            xf.setStrict(true);
            xf.setDataView(dataView);
            xf.setDeviceView(deviceView);
        
            Shape shape = geom.createShape(xf.getAffineTransform());
            request.shape = shape;

            // The image is placed in result[0] before drawing; if drawing then fails, the whole
            // result is discarded and null returned. For example, figWidth 40.2 with lineWidth 2
            // gives ceil(44.2) = 45 pixels.
            image = new BufferedImage((int)Math.ceil(figWidth + lineWidth * 2),
                                      (int)Math.ceil(figHeight + lineWidth * 2),
                                       request.getImageType());
            result[0] = image;
            // The offset equals the device view's inset and tells where the drawing area starts in
            // the image; lineWidth 3 gives 2.
            result[1] = new Integer((int)Math.ceil(lineWidth / 2));

            Graphics2D graphics = image.createGraphics();

            if (request.antiAliasMode != FoiRequest.ANTIALIAS_OFF) {
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                          RenderingHints.VALUE_ANTIALIAS_ON);
            }

            if (request.backgroundColor != null)
            {
                graphics.setColor(request.backgroundColor);
                graphics.fillRect(0, 0, image.getWidth() + 2, image.getHeight() + 2);
            }

            style.apply(null, graphics, shape, geom.getType(), null, null, null, 
                        null, style.convertToPixelSize(context));
            graphics.dispose();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error rendering fig image.", e); //NOT-I18N
            if (image != null) {
                image.flush();
                image = null; 
            }
            return null;
        }
        return result;
    }


    /**
     * render the pointFeatureItem type foi
     */
    public BufferedImage renderPoiImage(StyledFeature foi, VisContext context, 
                                        FoiRequest foiRequest) 
    {
        // A point with a matching marker-size rule has its query window grown or shrunk by that
        // factor; any other point keeps a factor of 1.
        double scaleFactor = getScaleFactor(foi);

        // scale the query window around its center by scaleFactor
        Rectangle2D q = context.getQueryWindow();
        // Scaling keeps the centre: a 100 by 50 window centred on 0,0 with factor 2 becomes 200 by
        // 100, starting at -100,-50. The new window stays on the context after this method
        // returns.
        double qw = q.getWidth() * scaleFactor;
        double qh = q.getHeight() * scaleFactor;
        Rectangle2D.Double qNew = 
            new Rectangle2D.Double(q.getCenterX() - qw / 2,
                                   q.getCenterY() - qh / 2, qw, qh);
        context.setQueryWindow(qNew);

        Rectangle2D dv = context.getDeviceWindow();

        // if anchor attribute specified
        Style foiStyle = foi.getFeatureStyle();
        // The anchor moves the draw point away from the device centre by (anchor - 0.5) times the
        // window size, truncated to whole pixels. For example, anchor 0,0 on a 100 by 60 window at
        // the origin gives 0,0 instead of the centre 50,30.
        if (foiStyle != null && foiStyle instanceof StyleMarker)
        {
            MarkerStyleModel msm = (MarkerStyleModel)((StyleMarker)foiStyle).getModel();
            double[] anchorPoint = msm.getAnchorPoint();

            foi.setPoint(new Point2D.Double((int)(dv.getCenterX()
                                                  + (anchorPoint[0] - 0.5) *
                                                  dv.getWidth()),
                                            (int)(dv.getCenterY()
                                                  + (anchorPoint[1] - 0.5) *
                                                  dv.getHeight())));
        }
        // if anchor attribute not specified
        else
        {
            foi.setPoint(new Point2D.Double(
                (int)dv.getCenterX(),(int)dv.getCenterY()));
        }

        // When the context already holds a map image the point is drawn onto it, and a background
        // colour paints over its content. Otherwise a new image the size of the device window is
        // made.
        BufferedImage image = context.getMapImage();

        if (image == null)
        {
            image = new BufferedImage((int) dv.getWidth(),
                                      (int) dv.getHeight(),
                                      foiRequest.getImageType());
        }

        Graphics2D g2D = image.createGraphics();

        if (foiRequest.antiAliasMode != FoiRequest.ANTIALIAS_OFF) {
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON);
        }

        if (foiRequest.backgroundColor != null)
        {
            g2D.setColor(foiRequest.backgroundColor);
            g2D.fillRect(0, 0, image.getWidth() + 2, image.getHeight() + 2);
        }

        // The label is swapped for the sequence text, or for null when sequences are off, so
        // renderStyledPoint sees only that text. Afterwards the saved label is restored and the
        // draw point set back to null.
        String sequenceText =
            foiRequest.renderSequence ? foiRequest.getSequence(): null;
        String savedLabel = foi.getLabel();
        foi.setLabel(sequenceText);
        // The count of one matches the single point being drawn.
        ThemeRenderingThread.setCRArrays(context, 1);
        VectorRenderer.renderStyledPoint(g2D, foi, context,
                                         sequenceText != null);
        foi.setPoint(null);
        foi.setLabel(savedLabel);


        if (g2D != null)
            g2D.dispose();
        return image;

    }


    /**
     * Renders a single style as a point image; non-marker styles are drawn
     * as a cross.
     *
     * @param style the style to render
     * @param foiRequest the foi request object
     */
    public BufferedImage renderPoiImage(Style style, FoiRequest foiRequest)
    {
        BufferedImage image = null;
        int width = foiRequest.width;
        int height = foiRequest.height;
        try
        {
            if (style instanceof StyleMarker)
            {
                StyleMarker marker = (StyleMarker)style;

                // The size comes from the request when positive, else from the marker's desired
                // size rounded up, else from its MBR. A size still zero gives null because there
                // is nothing to draw.
                int markerWidth = width > 0 ? width : (int)Math.ceil(marker.getDesiredWidth());
                int markerHeight = height > 0 ? height : (int)Math.ceil(marker.getDesiredHeight());

                if((markerWidth<=0) && (marker.getMBR()!=null)) markerWidth=(int)marker.getMBR().getWidth();
                if((markerHeight<=0) && (marker.getMBR()!=null)) markerHeight=(int)marker.getMBR().getHeight();
                if((markerWidth==0)||(markerHeight==0)) return null;


                // The requested size is set on a clone, so the Style passed in keeps its own
                // desired size.
                StyleMarker sizedMarker = (StyleMarker)marker.clone();
                if (width > 0)
                    sizedMarker.setDesiredWidth(width);

                if (height > 0)
                    sizedMarker.setDesiredHeight(height);

                // getLineWidth never reads the context for a marker, which is why null is passed.
                // The stroke pads each side, so a 20 by 20 marker with stroke 2 gets a 24 by 24
                // image.
                int strokeWidth = (int)getLineWidth(marker, null);

                image = new BufferedImage(markerWidth + 2 * strokeWidth, markerHeight + 2 * strokeWidth,
                                          foiRequest.getImageType());

                Graphics2D g2D = image.createGraphics();

                if (foiRequest.antiAliasMode != FoiRequest.ANTIALIAS_OFF)
                {
                    g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                         RenderingHints.VALUE_ANTIALIAS_ON);
                }

                if (foiRequest.backgroundColor != null)
                {
                    g2D.setColor(foiRequest.backgroundColor);
                    g2D.fillRect(0, 0, image.getWidth() + 2, image.getHeight() + 2);
                }

                // position the marker by its anchor point
                double[] anchor = ((MarkerStyleModel)sizedMarker.getModel()).getAnchorPoint();
                // The rectangle's corner is shifted by (anchor - 0.5) times the marker size.
                // Anchor 0.5,0.5 draws at 0,0, while anchor 0,1 on a 20 by 20 marker draws at
                // -10,10.
                sizedMarker.apply(null, g2D,
                            new Rectangle2D.Double((int)(0 + (anchor[0] - 0.5) * markerWidth),
                                                   (int)(0 +(anchor[1] - 0.5) * markerHeight),
                                                   markerWidth, markerHeight), null);

            }
            else
            {
                // try color
                StyleColor sColor = null;
                // Anything other than a marker or colour style is drawn in red. So is a colour
                // style whose fill and stroke are both missing or fully transparent.
                if (!(style instanceof StyleColor))
                    sColor = new StyleColor(Color.RED); // default to RED
                else
                    sColor = (StyleColor)style;

                // if all color are with alpha=0, change color to RED
                boolean hasColor = false;

                if (sColor.getFillColor() != null && sColor.getFillColor().getAlpha() != 0)
                    hasColor = true;
                if (sColor.getStrokeColor() != null && sColor.getStrokeColor().getAlpha() != 0)
                    hasColor = true;

                if (!hasColor)
                    sColor = new StyleColor(Color.RED); // default to RED

                // Without a requested size the cross is 6 by 6 pixels.
                int imgWidth = 6;
                int imgHeight = 6;
                if (width > 0)
                    imgWidth = width;
                if (height > 0)
                    imgHeight = height;

                image = new BufferedImage(imgWidth, imgHeight, foiRequest.getImageType());

                Graphics2D g2D = image.createGraphics();

                if (foiRequest.antiAliasMode != FoiRequest.ANTIALIAS_OFF) {
                    g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                         RenderingHints.VALUE_ANTIALIAS_ON);
                }
                if (foiRequest.backgroundColor != null)
                {
                    g2D.setColor(foiRequest.backgroundColor);
                    g2D.fillRect(0, 0, image.getWidth() + 2, image.getHeight() + 2);
                }

                // When both colours exist, the stroke colour is set last and wins.
                if (sColor.getFillColor() != null)
                    g2D.setColor(sColor.getFillColor());
                if (sColor.getStrokeColor() != null)
                    g2D.setColor(sColor.getStrokeColor());

                // Two corner-to-corner diagonals draw the cross; no fill is painted.
                g2D.drawLine(0, 0, imgWidth, imgHeight);
                g2D.drawLine(0, imgHeight, imgWidth, 0);
            }
        }
        catch (Exception e)
        {
            // A partly drawn image is flushed and dropped before null is returned.
            log.severe("!!!render poi image error!!!");
            if (image != null)
            {
                image.flush();
                image = null;
            }
            return null;
        }
        return image;
    }

    /**
    *
    * Render an array of StyledFeatures to an image
    *
    * @param foisToRender
    * @param extentMBR
    * @param deviceMBR
    * @param origExtentMBR
    * @param origDeviceMBR
    * @param context
    * @param foiRequest
    * @return
    */
   public BufferedImage renderFeaturesAsWholeImage(ArrayList foisToRender, Rectangle2D extentMBR, Rectangle2D deviceMBR,
                                                   Rectangle2D origExtentMBR, Rectangle2D origDeviceMBR,
                                                   VisContext context, FoiRequest foiRequest)
       throws Exception
   {
       // first create image and prepare graphics device
       String dataSourceName = foiRequest.dataSource;
       // Draws every feature into one image over deviceMBR, with extentMBR as the data view. When
       // origExtentMBR and origDeviceMBR are given, the image is widened by origDeviceMBR's width,
       // and features touching the original extent are placed with a second transform. An error
       // while drawing a feature is rethrown after the image is released.
       boolean renderLabels = foiRequest.renderLabels;
       
       // Height comes from deviceMBR alone, so a 256 by 256 device box plus a 256-wide original
       // box gives a 512 by 256 image; both sizes are truncated to ints.
       double width = deviceMBR.getWidth();
       double height = deviceMBR.getHeight();
       if (origDeviceMBR != null)
           width += origDeviceMBR.getWidth();
       
       BufferedImage wholeImage = new BufferedImage((int)width, (int)height, 
               foiRequest.getImageType());
       // Anti-aliasing is set on this graphics when the mode is ANTIALIAS_ON, or when it is not
       // ANTIALIAS_OFF and there are fewer features than antiAliasThreshold. With a threshold of
       // 500, 200 features are smoothed and 800 are not.
       Graphics2D g2D = wholeImage.createGraphics();

       // 1 = anti-aliasing on
       if (foiRequest.antiAliasMode == FoiRequest.ANTIALIAS_ON
           || (foiRequest.antiAliasMode != FoiRequest.ANTIALIAS_OFF && foisToRender.size() < foiRequest.antiAliasThreshold)) 
           g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
                                RenderingHints.VALUE_ANTIALIAS_ON);
       if (foiRequest.backgroundColor != null)
       {
           g2D.setColor(foiRequest.backgroundColor);
           g2D.fillRect(0, 0, wholeImage.getWidth() + 2, wholeImage.getHeight() + 2);
       }

       // The marker sequence is enabled and reset before any feature is drawn, so each image gets
       // its own numbering.
       if (foiRequest.renderSequence)
       {
           context.enableMarkerSequence(foiRequest.sequenceType);
           context.resetMarkerSequence();
       }


       // The CR arrays are sized for the number of features about to be drawn and labelled.
       ThemeRenderingThread.setCRArrays(context, foisToRender.size());
       //this sets the data source for the context so the viewport transforms
       //can be retreived
       context.setMasterDataSourceName(dataSourceName);

       //init affine transforms and clipRects
       XFViewPort xf = context.getViewportTransform();
       // This is the same strict viewport setup as in renderFoiImage. The context then carries the
       // transform for every feature not placed through the original extent.
       xf.setStrict(true);
       xf.setDataView(extentMBR);
       xf.setDeviceView(deviceMBR);
       context.setAffineXF(xf.getAffineTransform());
       context.setDeviceWindow(deviceMBR);
       context.setQueryWindow(extentMBR);

       VectorRenderer renderer = new VectorRenderer();
       // The renderer is prepared once with the set-up context and reused for all labels.
       renderer.prepare(context);


       AffineTransform affineXForm = null;
       // The second transform maps the original extent onto the original device box and is used
       // only for features that interact with that extent.
       if( origExtentMBR != null )
       {
           xf = new XFViewPort();
           xf.setStrict(true);
           xf.setDataView(origExtentMBR);
           xf.setDeviceView(origDeviceMBR);
           affineXForm = xf.getAffineTransform();
       }


       // handle heat map rendering for this tile
       if (isHeatMapRequest(foisToRender, context)) 
       {
           // Only the first feature's style decides. The whole list is then drawn as a heat map,
           // and per-feature drawing, cased lines and labels are skipped.
           renderHeatMap(foisToRender, context, g2D);
           g2D.dispose();
           return wholeImage;
       }



       // save labelpoints
       Point2D[] labelPoints = new Point2D[foisToRender.size()];
       // Setting foiRequest.aborted stops the loop between features. Cased lines, labels and label
       // points are still processed, and the partly drawn image is returned.
       for( int i = 0; !foiRequest.aborted && i < foisToRender.size(); ++i )
       {
           // get the next feature and its MBR
           StyledFeature sf = (StyledFeature)foisToRender.get(i);
           double[] sfMBR = sf.getGeomMBR();


           // if the feature extent is in the original extent,
           if ( origExtentMBR != null && foiUtil.anyInteract(origExtentMBR, sfMBR, sf.getGeomType()) )
           {
               // A feature touching the original extent has its shape built with the original
               // transform. If that leaves no renderable shape, or the feature lies elsewhere, the
               // context's transform builds it below.
               sf.buildShapeFromGeometry(affineXForm);
           }

           // if the feature was not in the original extent, then build its shape from geometry
           if( ! sf.hasRenderableShape() )
           {
               sf.buildShapeFromGeometry(context.getAffineXF());
           }

           Point2D lp = null;
           try
           {
               // A geometry type whose last digit is 1 is drawn as a numbered point when sequences
               // are on. That path returns no label point, so lp stays null.
               if (sf.getGeomType() % 10 == 1 && foiRequest.renderSequence)
               {
                   VectorRenderer.renderStyledPoint(g2D, sf, context, true);
               } else {
               lp = VectorRenderer.renderStyledFeature(g2D, sf, context);
               }
           }
           catch (Exception ex)
           {
               // release the image before passing the error on
               g2D.dispose();
               wholeImage.flush();
               wholeImage = null;
               // The exception reaches the caller after the graphics and image are released;
               // nothing after the loop runs.
               throw ex;
           }
           // A label point from drawing is kept only for features that have none. It is stored
           // after labelling below, so it does not change the labels drawn into this image.
           if( sf.getLabelPoint() == null )
               labelPoints[i] = lp;
       }

       // Cased lines on the context are painted once, after all features, and then cleared so the
       // next image does not paint them again.
       if (context.getCasedLines().size() > 0)
       {
           context.getCasedLines().renderCasedLines(g2D, context);
           context.getCasedLines().clear();
       }

       if (renderLabels)
       {
           renderWholeImageThemeLabels(renderer, g2D, foisToRender, context);
       }

       for( int i=0; i < labelPoints.length; ++i )
       {
           if( labelPoints[i] != null )
               ((StyledFeature)foisToRender.get(i)).setLabelPoint(labelPoints[i]);
       }

       g2D.dispose();

       return wholeImage;
   }


    /**
     * Labels every non-null feature that has a non-empty label, in list order. A
     * StyleNotApplicableException only skips that feature with a warning, while any other
     * exception reaches the caller. Afterwards the context's rendered-marker CR array is added to
     * its CR array and then freed.
     */
    private void renderWholeImageThemeLabels(VectorRenderer renderer, Graphics2D g2D,
                                             ArrayList features, VisContext context)
    {
        float[] boundary = new float[6];

        for (int i = 0; i < features.size(); i++)
        {
            StyledFeature next;
            if ((next = (StyledFeature)features.get(i)) != null)
            {
                String label = next.getLabel();
                if ( label == null || label.length() == 0 )
                    continue;

                // Cleared before each feature so the boundary left by the previous label is not
                // passed on.
                for ( int j = 0; j < 6; ++j )
                    boundary[j] = 0;
                try
                {
                    renderer.labelStyledFeature(g2D, next, boundary, 
                                                false, false, false, 
                                                context);
                }
                catch (StyleNotApplicableException snae)
                {
                    // ignore, continue with next
                    log.warning(snae.getMessage());
                }

            } // end if ((next = (StyledFeature)features.get(i)) != null)
        } // end for (int i = 0; i < features.size(); i++)

        // The marker entries are moved over once, after the loop, and the marker array is freed
        // straight after.
        context.getCRArray().addAll(context.getRenderedMarkerCRArray());
        context.getRenderedMarkerCRArray().freeAll();

    }

    private BufferedImage transparentize(BufferedImage img, int transparentColor) {
        ColorModel cm = img.getColorModel();
        if (cm instanceof IndexColorModel) {
            IndexColorModel icm = (IndexColorModel) cm;
            int[] rgbs = new int[icm.getMapSize()];
            icm.getRGBs(rgbs);
            int i = 0;
            for ( ; i < rgbs.length; i++) {
                if (rgbs[i] == transparentColor) break;
            }
            if (i != rgbs.length) {
                rgbs[i] = 0;
                icm = new IndexColorModel(8, rgbs.length, rgbs, 0, true, i, 0);
                Image tImg = img;
                img =  new BufferedImage(icm, img.getRaster(), false, null);
                tImg.flush();
                tImg = null;
            }
        }
        return img;
    }

    /**
      * A Utility Method to get an MBR of a single geometry's shape.
      *
      * @param xmlData  colon-separated FOI shape data
      * @param geomType geometry type
      *
      * @return double[] geometry MBR.
      */
     public static double[] getShapeMBR(String xmlData, int geomType){

         //Get FLs or FPs coors
         String rDataStr = xmlData.replaceAll("FM", "YY").
                           replaceAll("FL", "YY").
                           replaceAll("FA", "YY").
                           replaceAll("FP", "YY").
                           replaceAll("FR", "YY").
                           replaceAll("FC", "YY");

         // The data is split on colons into tokens. rStrArray is the same list with every tag
         // turned into YY, so finding where a run of numbers ends takes one comparison. For
         // example, "FL:0:0:2:3:FP" gives the tokens FL, 0, 0, 2, 3, FP.
         String[] sStrArray = xmlData.split(":");
         String[] rStrArray = rDataStr.split(":");

         double xMin, xMax, yMin, yMax;
         xMin = Double.POSITIVE_INFINITY;
         yMin = Double.POSITIVE_INFINITY;
         xMax = Double.NEGATIVE_INFINITY;
         yMax = Double.NEGATIVE_INFINITY;

         int endL = rStrArray.length;
         // Tokens that match no tag, such as FM and the numbers after it, are stepped over one at
         // a time.
         for(int i=0; i<sStrArray.length; i++){
           if(sStrArray[i].equals("FL")){
             // j starts at the second pair's x and jumps a pair at a time until it hits the next
             // tag or the end, then steps back to the last number. For FL:0:0:2:3:FP at i = 0, j
             // goes 3, 5 and ends at 4, giving four values.
             int j = i+3;
             while(j<endL && !rStrArray[j].equals("YY"))
               j = j+2;
             j = j-1;

             double[] geomCoors = new double[j-i];
             for(int k=i+1, m=0; k<=j; k++, m++){
               geomCoors[m] = Double.parseDouble(sStrArray[k]);

               // Values arrive x then y, so the bounds are updated at each odd m, when both halves
               // of the pair are known.
               if(m%2==0)
                 continue;
               if(geomCoors[m-1] < xMin)
                 xMin = geomCoors[m-1];
               if(geomCoors[m] < yMin)
                 yMin = geomCoors[m];
               if(geomCoors[m-1] > xMax)
                 xMax = geomCoors[m-1];
               if(geomCoors[m] > yMax)
                 yMax = geomCoors[m];
             }
             // i moves to the last number, so the loop's i++ lands on the next tag.
             i = j;
          }
          else if(sStrArray[i].equals("FA")){
            // The six numbers after the tag are linearized into a flat x,y list. The bounds come
            // from those points rather than the three given ones, so the bulge of the arc counts.
            double[] arcCoors = new double[6];
            double[] lineCoors;
            for(int k=i+1, m=0; k<=i+6; k++, m++){
              arcCoors[m] = Double.parseDouble(sStrArray[k]);
            }
            lineCoors = JSDOGeometry.linearizeArc(arcCoors[0],arcCoors[1],arcCoors[2],arcCoors[3],arcCoors[4],arcCoors[5]);
            for (int m=0; m<lineCoors.length; m=m+2){
              if(lineCoors[m] < xMin)
                xMin = lineCoors[m];
              if(lineCoors[m+1] < yMin)
                yMin = lineCoors[m+1];
              if(lineCoors[m] > xMax)
                xMax = lineCoors[m];
              if(lineCoors[m+1] > yMax)
                yMax = lineCoors[m+1];
            }
            i = i+6;
          }
          else if(sStrArray[i].equals("FP")){
             int j = i+3;
             while(j<endL && !rStrArray[j].equals("YY"))
               j = j+2;
             j = j-1;

             double[] geomCoors = new double[j-i];
             for(int k=i+1, m=0; k<=j; k++, m++){
               geomCoors[m] = Double.parseDouble(sStrArray[k]);

               if(m%2==0)
                 continue;
               if(geomCoors[m-1] < xMin)
                 xMin = geomCoors[m-1];
               if(geomCoors[m] < yMin)
                 yMin = geomCoors[m];
               if(geomCoors[m-1] > xMax)
                 xMax = geomCoors[m-1];
               if(geomCoors[m] > yMax)
                 yMax = geomCoors[m];
             }
             i = j;
          }
          else if(sStrArray[i].equals("FR")){
            // The four numbers are read as two opposite corners and expanded to all four, though
            // only the two given corners can move the bounds.
            double[] rectCoors = new double[4];
            double[] mbrCoors = new double[8];
            for(int k=i+1, m=0; k<=i+4; k++, m++){
              rectCoors[m] = Double.parseDouble(sStrArray[k]);
            }
            mbrCoors[0] = rectCoors[0];
            mbrCoors[1] = rectCoors[1];
            mbrCoors[2] = rectCoors[0];
            mbrCoors[3] = rectCoors[3];
            mbrCoors[4] = rectCoors[2];
            mbrCoors[5] = rectCoors[3];
            mbrCoors[6] = rectCoors[2];
            mbrCoors[7] = rectCoors[1];

            for (int m=0; m<mbrCoors.length; m=m+1){
              if(m%2==0)
                continue;
              if(mbrCoors[m-1] < xMin)
                xMin = mbrCoors[m-1];
              if(mbrCoors[m] < yMin)
                yMin = mbrCoors[m];
              if(mbrCoors[m-1] > xMax)
                xMax = mbrCoors[m-1];
              if(mbrCoors[m] > yMax)
                yMax = mbrCoors[m];
            }
            i = i+4;
          }
          else if(sStrArray[i].equals("FC")){
            double[] circleCoors = new double[6];
            double[] oMCoors;
            for(int k=i+1, m=0; k<=i+6; k++, m++){
              circleCoors[m] = Double.parseDouble(sStrArray[k]);
            }
            // For example, centre 5,5 with radius 2 gives bounds from 3,3 to 7,7.
            oMCoors = JSDOGeometry.computeArc(circleCoors[0],circleCoors[1],
                                              circleCoors[2],circleCoors[3],circleCoors[4],circleCoors[5]);
            // oMCoors holds center x, center y and radius
            if( (oMCoors[0] - oMCoors[2]) < xMin)
                xMin = oMCoors[0] - oMCoors[2];
            if( (oMCoors[1] - oMCoors[2]) < yMin)
                yMin = oMCoors[1] - oMCoors[2];
            if( (oMCoors[0] + oMCoors[2]) > xMax)
                xMax = oMCoors[0] + oMCoors[2];
            if( (oMCoors[1] + oMCoors[2]) > yMax)
                yMax = oMCoors[1] + oMCoors[2];

            i=i+6;
          }
        }

         // With no recognised tag the result keeps positive infinity for both minimums and
         // negative infinity for both maximums.
         double[] mbrCoors = new double[4];
         mbrCoors[0] = xMin;
         mbrCoors[1] = yMin;
         mbrCoors[2] = xMax;
         mbrCoors[3] = yMax;

         return mbrCoors;
     }

     //get shapeMBR, mapString and theShape.
     public static class shapeData{
       private Shape shape = null;
       private double[] mbr = new double[4];
       private String mapStr = "";

       public void setShape(Shape sp){
         shape = sp;
       }
       public Shape getShape(){
         return shape;
       }
       public void setMBR(double[] m){
         mbr = m;
       }
       public double[] getMBR(){
         return mbr;
       }
       public void setMapStr(String s){
         mapStr = s;
       }
       public String getMapStr(){
         return mapStr;
       }
     }


     /**
      * Gets the shape MBR, mapString, and shape object.
      *
      * @param xmlData  colon-separated FOI shape data
      * @param geomType geometry type
      *
      * @return shapeData object.
      */
     public static shapeData getShapeData(String xmlData, int geomType){

       // One pass builds the path, the bounds and the coordinate string together. geomAtt, the
       // last digit of geomType, decides the extras in the string. A value of 2 or 6 prefixes each
       // FL or FA run with "L,". A value of 3 or 7 appends a run's first point again, followed by
       // oneCoor.
       String mapStr = "";
       int geomAtt = geomType%10;
       boolean isClosed = true;

       //Shape object reference.
       GeneralPath GP = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

       //Get FLs or FPs coors
       String rDataStr = xmlData.replaceAll("FM", "YY").
                         replaceAll("FL", "YY").
                         replaceAll("FA", "YY").
                         replaceAll("FP", "YY").
                         replaceAll("FR", "YY").
                         replaceAll("FC", "YY");

       String[] sStrArray = xmlData.split(":");
       String[] rStrArray = rDataStr.split(":");

       // oneCoor is the raw text of tokens 1 and 2, the first pair after the leading tag; data
       // with fewer than three tokens throws here.
       String oneCoor = sStrArray[1]+","+sStrArray[2];
       double xMin, xMax, yMin, yMax;
       xMin = Double.POSITIVE_INFINITY;
       yMin = Double.POSITIVE_INFINITY;
       xMax = Double.NEGATIVE_INFINITY;
       yMax = Double.NEGATIVE_INFINITY;

       int endL = rStrArray.length;
       for(int i=0; i<sStrArray.length; i++){
         if(sStrArray[i].equals("FL")){
           int j = i+3;
           while(j<endL && !rStrArray[j].equals("YY"))
           j = j+2;
           j = j-1;

           double[] geomCoors = new double[j-i];
           if(geomAtt==2 || geomAtt==6)
             mapStr += "L,";
           for(int k=i+1, m=0; k<=j; k++, m++){
             geomCoors[m] = Double.parseDouble(sStrArray[k]);
             // The first pair of a run starts a new subpath, and each later pair extends it with a
             // straight segment.
             if(m%2!=0){
               if(m==1)
                 GP.moveTo((float)geomCoors[0], (float)geomCoors[1]);
               else
                 GP.lineTo((float)geomCoors[m-1], (float)geomCoors[m]);
               if(geomCoors[m-1] < xMin)
                 xMin = geomCoors[m-1];
               if(geomCoors[m] < yMin)
                 yMin = geomCoors[m];
               if(geomCoors[m-1] > xMax)
                 xMax = geomCoors[m-1];
               if(geomCoors[m] > yMax)
                 yMax = geomCoors[m];
               }
            // Every number is appended as a Java double, so FL:0:0:2:3 with geomAtt 2 gives
            // "L,0.0,0.0,2.0,3.0,".
            mapStr += geomCoors[m] + ",";
          }
          // With geomAtt 3 the same run instead ends "...,2.0,3.0,0.0,0.0,0,0,": its first point
          // again, then oneCoor in its raw text.
          if(geomAtt==3 || geomAtt==7)
            mapStr += geomCoors[0] + "," + geomCoors[1] + "," + oneCoor + ",";
          i = j;
        }
        else if(sStrArray[i].equals("FA")){
          isClosed = false;
          double[] arcCoors = new double[6];
          double[] lineCoors;
          for(int k=i+1, m=0; k<=i+6; k++, m++){
            arcCoors[m] = Double.parseDouble(sStrArray[k]);
          }
          // The path gets the true arc, while the string and bounds use the linearized points.
          GP.moveTo((float)arcCoors[0], (float)arcCoors[1]);

          double[] seg;
          if(geomAtt==2 || geomAtt==6)
            mapStr += "L,";
          lineCoors = JSDOGeometry.linearizeArc(arcCoors[0],arcCoors[1],arcCoors[2],arcCoors[3],arcCoors[4],arcCoors[5]);
          for (int m=0; m<lineCoors.length; m=m+2){
            if(lineCoors[m] < xMin)
              xMin = lineCoors[m];
            if(lineCoors[m+1] < yMin)
              yMin = lineCoors[m+1];
            if(lineCoors[m] > xMax)
              xMax = lineCoors[m];
            if(lineCoors[m+1] > yMax)
              yMax = lineCoors[m+1];

            mapStr += lineCoors[m]+","+lineCoors[m+1]+",";
          }
          if(geomAtt==3 || geomAtt==7)
            mapStr += lineCoors[0] + "," + lineCoors[1] + "," + oneCoor + ",";

          // The Arc2D reads seg[0] and seg[1] as the centre, seg[2] as the radius, and seg[3] and
          // seg[5] as start and end angles in radians, converted to degrees; 0 and pi/2 give a 90
          // degree sweep from 0. Appending with connect true joins the arc to the point set by
          // moveTo.
          seg = JSDOGeometry.reFormulateArc(new double[]{arcCoors[0],arcCoors[1],arcCoors[2],arcCoors[3],arcCoors[4],arcCoors[5]});
          GP.append(new Arc2D.Double(seg[0]-seg[2], seg[1]-seg[2], 2*seg[2], 2*seg[2], seg[3]/Math.PI*180, (seg[5]-seg[3])/Math.PI*180, java.awt.geom.Arc2D.OPEN),true);

          i=i+6;
        }
        else if(sStrArray[i].equals("FP")){
          int j = i+3;
          while(j<endL && !rStrArray[j].equals("YY"))
          j = j+2;
          j = j-1;

          double[] geomCoors = new double[j-i];

          for(int k=i+1, m=0; k<=j; k++, m++){
            geomCoors[m] = Double.parseDouble(sStrArray[k]);
            if(m%2!=0){
              if(m==1)
                GP.moveTo((float)geomCoors[0], (float)geomCoors[1]);
              else
                GP.lineTo((float)geomCoors[m-1], (float)geomCoors[m]);
              if(geomCoors[m-1] < xMin)
                xMin = geomCoors[m-1];
              if(geomCoors[m] < yMin)
                yMin = geomCoors[m];
              if(geomCoors[m-1] > xMax)
                xMax = geomCoors[m-1];
              if(geomCoors[m] > yMax)
                yMax = geomCoors[m];
               }

            mapStr += geomCoors[m] + ",";
          }
          if(geomAtt==3 || geomAtt==7)
            mapStr += geomCoors[0] + "," + geomCoors[1] + "," + oneCoor + ",";
          i = j;

          // If the last point differs from the first, a segment back to the start closes the ring
          // in the path; the string is left as given.
          if(geomCoors[0] != geomCoors[geomCoors.length-2] ||
             geomCoors[1] != geomCoors[geomCoors.length-1])
          {
              GP.lineTo((float)geomCoors[0], (float)geomCoors[1]);
          }
        }
        else if(sStrArray[i].equals("FR")){
          isClosed = false;
          double[] rectCoors = new double[4];
          // There are ten values: the four corners plus the first corner again, so rectangle
          // 0,0,4,2 gives 0,0 0,2 4,2 4,0 0,0. The ring is already closed, which is why geomAtt 3
          // or 7 append only oneCoor.
          double[] mbrCoors = new double[10];
          for(int k=i+1, m=0; k<=i+4; k++, m++){
            rectCoors[m] = Double.parseDouble(sStrArray[k]);
          }
          mbrCoors[0] = rectCoors[0];
          mbrCoors[1] = rectCoors[1];
          mbrCoors[2] = rectCoors[0];
          mbrCoors[3] = rectCoors[3];
          mbrCoors[4] = rectCoors[2];
          mbrCoors[5] = rectCoors[3];
          mbrCoors[6] = rectCoors[2];
          mbrCoors[7] = rectCoors[1];
          mbrCoors[8] = rectCoors[0];
          mbrCoors[9] = rectCoors[1];

          for(int k=0, m=0; k<mbrCoors.length; k++, m++){
            if(k%2!=0){
              if(k==1)
                GP.moveTo((float)mbrCoors[0], (float)mbrCoors[1]);
              else
                GP.lineTo((float)mbrCoors[k-1], (float)mbrCoors[k]);
              if(mbrCoors[k-1] < xMin)
                xMin = mbrCoors[k-1];
              if(mbrCoors[k] < yMin)
                yMin = mbrCoors[k];
              if(mbrCoors[k-1] > xMax)
                xMax = mbrCoors[k-1];
              if(mbrCoors[k] > yMax)
                yMax = mbrCoors[k];
            }

            mapStr += mbrCoors[k] + ",";
          }
          if(geomAtt==3 || geomAtt==7)
            mapStr += oneCoor + ",";
          i = i+4;
        }
        else if(sStrArray[i].equals("FC")){
          double[] circleCoors = new double[6];
          double[] oMCoors;

          for(int k=i+1, m=0; k<=i+6; k++, m++){
            circleCoors[m] = Double.parseDouble(sStrArray[k]);
          }
          // The subpath starts at the first defining point, while the circle itself is added below
          // as a separate ellipse.
          GP.moveTo((float)circleCoors[0], (float)circleCoors[1]);

          oMCoors = JSDOGeometry.computeArc(circleCoors[0],circleCoors[1],
                                            circleCoors[2],circleCoors[3],circleCoors[4],circleCoors[5]);
          if( (oMCoors[0] - oMCoors[2]) < xMin)
            xMin = oMCoors[0] - oMCoors[2];
          if( (oMCoors[1] - oMCoors[2]) < yMin)
            yMin = oMCoors[1] - oMCoors[2];
          if( (oMCoors[0] + oMCoors[2]) > xMax)
            xMax = oMCoors[0] + oMCoors[2];
          if( (oMCoors[1] + oMCoors[2]) > yMax)
            yMax = oMCoors[1] + oMCoors[2];
          //using 8 coors to represent circle-mbr with arcs for approximations
          double[] circleMBR = new double[8];
          // Four points around the circle, taken in turn from its left, upper, right and lower
          // sides; centre 0,0 with radius 1 gives -1,0 0,1 1,0 0,-1.
          circleMBR[0] = oMCoors[0]-oMCoors[2];
          circleMBR[1] = oMCoors[1];
          circleMBR[2] = oMCoors[0];
          circleMBR[3] = oMCoors[1]+oMCoors[2];
          circleMBR[4] = oMCoors[0]+oMCoors[2];
          circleMBR[5] = oMCoors[1];
          circleMBR[6] = oMCoors[0];
          circleMBR[7] = oMCoors[1]-oMCoors[2];

          double[] arcCoors1;
          double[] arcCoors2;
          // The first arc runs from the left point through the upper one to the right, and the
          // second from the right through the lower one back to the left. The string lists both
          // halves and repeats the very first point to close the ring.
          arcCoors1 = JSDOGeometry.linearizeArc(circleMBR[0],circleMBR[1],circleMBR[2],circleMBR[3],circleMBR[4],circleMBR[5]);
          arcCoors2 = JSDOGeometry.linearizeArc(circleMBR[4],circleMBR[5],circleMBR[6],circleMBR[7],circleMBR[0],circleMBR[1]);

          String arcStr1 = "";
          for(int j=0; j<arcCoors1.length; j++){
            if(j==0){
              arcStr1 += arcCoors1[j];
            }
            else{
              arcStr1 += ","+arcCoors1[j];
            }
          }
          for(int j=0; j<arcCoors2.length; j++){
            arcStr1 += ","+arcCoors2[j];
          }
          arcStr1 += ","+arcCoors1[0]+","+arcCoors1[1];
          mapStr += arcStr1+",";

          // Appended with connect false, so the ellipse becomes its own subpath and is not joined
          // to the point set by moveTo.
          GP.append(new Ellipse2D.Double(oMCoors[0]-oMCoors[2], oMCoors[1]-oMCoors[2], 2*oMCoors[2], 2*oMCoors[2]),false);

          i=i+6;
        }
      }

      // Drops the trailing comma; input that adds nothing to the string leaves it empty, and then
      // this call throws.
      mapStr = mapStr.substring(0,mapStr.length()-1);
      if((geomAtt%10==3 || geomAtt%10==7) && isClosed == true){
      }
      // closePath acts only on the last subpath.
      GP.closePath();
      shapeData sd = new shapeData();
      sd.setShape(GP);
      // The bounds are in the same coordinates as the input.
      sd.setMBR(new double[]{xMin,yMin,xMax,yMax});
      sd.setMapStr(mapStr);
      return sd;
    }

    //For JGeometry, in order to fulfill the mapping of affineXform
    public static shapeData getShapeData(String xmlData, int geomType, AffineTransform affineXf){
      // Without a transform this is the same as the two-argument form. With one, each x,y pair is
      // transformed as soon as it is read, so the path, bounds and coordinate string are all in
      // transformed coordinates.
      if(affineXf == null)
        return getShapeData(xmlData, geomType);

      String mapStr = "";
      int geomAtt = geomType%10;
      boolean isClosed = true;
      // Scratch points reused for every transformed pair.
      Point2D.Double pt1 = new Point2D.Double();
      Point2D.Double pt2 = new Point2D.Double();

      //Shape object reference.
      GeneralPath GP = new GeneralPath(GeneralPath.WIND_EVEN_ODD);

      //Get FLs or FPs coors
      String rDataStr = xmlData.replaceAll("FM", "YY").
                        replaceAll("FL", "YY").
                        replaceAll("FA", "YY").
                        replaceAll("FP", "YY").
                        replaceAll("FR", "YY").
                        replaceAll("FC", "YY");

      String[] sStrArray = xmlData.split(":");
      String[] rStrArray = rDataStr.split(":");

      String oneCoor = sStrArray[1]+","+sStrArray[2];
      double xMin, xMax, yMin, yMax;
      xMin = Double.POSITIVE_INFINITY;
      yMin = Double.POSITIVE_INFINITY;
      xMax = Double.NEGATIVE_INFINITY;
      yMax = Double.NEGATIVE_INFINITY;

      int endL = rStrArray.length;
      for(int i=0; i<sStrArray.length; i++){
        if(sStrArray[i].equals("FL")){
          int j = i+3;
          while(j<endL && !rStrArray[j].equals("YY"))
          j = j+2;
          j = j-1;

          double[] geomCoors = new double[j-i];
          if(geomAtt==2 || geomAtt==6)
            mapStr += "L,";
          for(int k=i+1, m=0; k<=j; k++, m++){
            geomCoors[m] = Double.parseDouble(sStrArray[k]);
            if(m%2!=0){
              pt1.setLocation(geomCoors[m-1],geomCoors[m]);
              // The transformed pair overwrites the parsed values, so a scale of 2 with a shift of
              // 10 in x turns 1,3 into 12,6.
              affineXf.transform(pt1,pt2);
              geomCoors[m-1] = pt2.getX();
              geomCoors[m] = pt2.getY();

              if(m==1)
                GP.moveTo((float)geomCoors[0], (float)geomCoors[1]);
              else
                GP.lineTo((float)geomCoors[m-1], (float)geomCoors[m]);
              if(geomCoors[m-1] < xMin)
                xMin = geomCoors[m-1];
              if(geomCoors[m] < yMin)
                yMin = geomCoors[m];
              if(geomCoors[m-1] > xMax)
                xMax = geomCoors[m-1];
              if(geomCoors[m] > yMax)
                yMax = geomCoors[m];
              }

            mapStr += geomCoors[m] + ",";
          }
          if(geomAtt==3 || geomAtt==7)
            mapStr += geomCoors[0] + "," + geomCoors[1] + "," + oneCoor + ",";
          i = j;
        }
        else if(sStrArray[i].equals("FA")){
          isClosed = false;
          double[] arcCoors = new double[6];
          double[] lineCoors;
          for(int k=i+1, m=0; k<=i+6; k++, m++){
            arcCoors[m] = Double.parseDouble(sStrArray[k]);
            if(m%2!=0){
              pt1.setLocation(arcCoors[m-1],arcCoors[m]);
              // All three arc points are transformed before the arc is linearized or reformulated,
              // so the arc is rebuilt through the transformed points.
              affineXf.transform(pt1,pt2);
              arcCoors[m-1] = pt2.getX();
              arcCoors[m] = pt2.getY();
            }
          }
          GP.moveTo((float)arcCoors[0], (float)arcCoors[1]);

          double[] seg;
          if(geomAtt==2 || geomAtt==6)
            mapStr += "L,";
          lineCoors = JSDOGeometry.linearizeArc(arcCoors[0],arcCoors[1],arcCoors[2],arcCoors[3],arcCoors[4],arcCoors[5]);
          for (int m=0; m<lineCoors.length; m=m+2){
            if(lineCoors[m] < xMin)
              xMin = lineCoors[m];
            if(lineCoors[m+1] < yMin)
              yMin = lineCoors[m+1];
            if(lineCoors[m] > xMax)
              xMax = lineCoors[m];
            if(lineCoors[m+1] > yMax)
              yMax = lineCoors[m+1];

            mapStr += lineCoors[m]+","+lineCoors[m+1]+",";
          }
          if(geomAtt==3 || geomAtt==7)
            mapStr += lineCoors[0] + "," + lineCoors[1] + "," + oneCoor + ",";

          seg = JSDOGeometry.reFormulateArc(new double[]{arcCoors[0],arcCoors[1],arcCoors[2],arcCoors[3],arcCoors[4],arcCoors[5]});
          GP.append(new Arc2D.Double(seg[0]-seg[2], seg[1]-seg[2], 2*seg[2], 2*seg[2], seg[3]/Math.PI*180, (seg[5]-seg[3])/Math.PI*180, java.awt.geom.Arc2D.OPEN),true);

          i=i+6;
        }
        else if(sStrArray[i].equals("FP")){
          int j = i+3;
          while(j<endL && !rStrArray[j].equals("YY"))
          j = j+2;
          j = j-1;

          double[] geomCoors = new double[j-i];

          for(int k=i+1, m=0; k<=j; k++, m++){
            geomCoors[m] = Double.parseDouble(sStrArray[k]);
            if(m%2!=0){
              pt1.setLocation(geomCoors[m-1],geomCoors[m]);
              affineXf.transform(pt1,pt2);
              geomCoors[m-1] = pt2.getX();
              geomCoors[m] = pt2.getY();

              if(m==1)
                GP.moveTo((float)geomCoors[0], (float)geomCoors[1]);
              else
                GP.lineTo((float)geomCoors[m-1], (float)geomCoors[m]);
              if(geomCoors[m-1] < xMin)
                xMin = geomCoors[m-1];
              if(geomCoors[m] < yMin)
                yMin = geomCoors[m];
              if(geomCoors[m-1] > xMax)
                xMax = geomCoors[m-1];
              if(geomCoors[m] > yMax)
                yMax = geomCoors[m];
             }

            mapStr += geomCoors[m] + ",";
          }
          if(geomAtt==3 || geomAtt==7)
            mapStr += geomCoors[0] + "," + geomCoors[1] + "," + oneCoor + ",";
          i = j;
          // The closure test compares the transformed values.
          if(geomCoors[0] != geomCoors[geomCoors.length-2] ||
             geomCoors[1] != geomCoors[geomCoors.length-1])
          {
              GP.lineTo((float)geomCoors[0], (float)geomCoors[1]);
          }


        }
        else if(sStrArray[i].equals("FR")){
          isClosed = false;
          double[] rectCoors = new double[4];
          double[] mbrCoors = new double[10];
          for(int k=i+1, m=0; k<=i+4; k++, m++){
            rectCoors[m] = Double.parseDouble(sStrArray[k]);
            if(m%2!=0){
              // Only the two given corners are transformed; the other two are built from them
              // afterwards.
              pt1.setLocation(rectCoors[m-1],rectCoors[m]);
              affineXf.transform(pt1,pt2);
              rectCoors[m-1] = pt2.getX();
              rectCoors[m] = pt2.getY();
            }
          }
          mbrCoors[0] = rectCoors[0];
          mbrCoors[1] = rectCoors[1];
          mbrCoors[2] = rectCoors[0];
          mbrCoors[3] = rectCoors[3];
          mbrCoors[4] = rectCoors[2];
          mbrCoors[5] = rectCoors[3];
          mbrCoors[6] = rectCoors[2];
          mbrCoors[7] = rectCoors[1];
          mbrCoors[8] = rectCoors[0];
          mbrCoors[9] = rectCoors[1];

          for(int k=0, m=0; k<mbrCoors.length; k++, m++){
            if(k%2!=0){
              if(k==1)
                GP.moveTo((float)mbrCoors[0], (float)mbrCoors[1]);
              else
                GP.lineTo((float)mbrCoors[k-1], (float)mbrCoors[k]);
              if(mbrCoors[k-1] < xMin)
                xMin = mbrCoors[k-1];
              if(mbrCoors[k] < yMin)
                yMin = mbrCoors[k];
              if(mbrCoors[k-1] > xMax)
                xMax = mbrCoors[k-1];
              if(mbrCoors[k] > yMax)
                yMax = mbrCoors[k];
            }

            mapStr += mbrCoors[k] + ",";
          }
          if(geomAtt==3 || geomAtt==7)
            mapStr += oneCoor + ",";
          i = i+4;
        }
        else if(sStrArray[i].equals("FC")){
          double[] circleCoors = new double[6];
          double[] oMCoors;

          for(int k=i+1, m=0; k<=i+6; k++, m++){
            circleCoors[m] = Double.parseDouble(sStrArray[k]);
            if(m%2!=0){
              // The circle is recomputed through the three transformed points.
              pt1.setLocation(circleCoors[m-1],circleCoors[m]);
              affineXf.transform(pt1,pt2);
              circleCoors[m-1] = pt2.getX();
              circleCoors[m] = pt2.getY();
            }
          }
          GP.moveTo((float)circleCoors[0], (float)circleCoors[1]);

          oMCoors = JSDOGeometry.computeArc(circleCoors[0],circleCoors[1],
                                            circleCoors[2],circleCoors[3],circleCoors[4],circleCoors[5]);
          if( (oMCoors[0] - oMCoors[2]) < xMin)
            xMin = oMCoors[0] - oMCoors[2];
          if( (oMCoors[1] - oMCoors[2]) < yMin)
            yMin = oMCoors[1] - oMCoors[2];
          if( (oMCoors[0] + oMCoors[2]) > xMax)
            xMax = oMCoors[0] + oMCoors[2];
          if( (oMCoors[1] + oMCoors[2]) > yMax)
            yMax = oMCoors[1] + oMCoors[2];
          double[] circleMBR = new double[8];
          circleMBR[0] = oMCoors[0]-oMCoors[2];
          circleMBR[1] = oMCoors[1];
          circleMBR[2] = oMCoors[0];
          circleMBR[3] = oMCoors[1]+oMCoors[2];
          circleMBR[4] = oMCoors[0]+oMCoors[2];
          circleMBR[5] = oMCoors[1];
          circleMBR[6] = oMCoors[0];
          circleMBR[7] = oMCoors[1]-oMCoors[2];
          double[] arcCoors1;
          double[] arcCoors2;
          arcCoors1 = JSDOGeometry.linearizeArc(circleMBR[0],circleMBR[1],circleMBR[2],circleMBR[3],circleMBR[4],circleMBR[5]);
          arcCoors2 = JSDOGeometry.linearizeArc(circleMBR[4],circleMBR[5],circleMBR[6],circleMBR[7],circleMBR[0],circleMBR[1]);
          String arcStr1 = "";
          for(int j=0; j<arcCoors1.length; j++){
            if(j==0){
              arcStr1 += arcCoors1[j];
            }
            else{
              arcStr1 += ","+arcCoors1[j];
            }
          }
          for(int j=0; j<arcCoors2.length; j++){
            arcStr1 += ","+arcCoors2[j];
          }
          arcStr1 += ","+arcCoors1[0]+","+arcCoors1[1];
          mapStr += arcStr1+",";
          GP.append(new Ellipse2D.Double(oMCoors[0]-oMCoors[2], oMCoors[1]-oMCoors[2], 2*oMCoors[2], 2*oMCoors[2]),false);

          i=i+6;
        }
      }

      // As in the untransformed form, an empty string throws here.
      mapStr = mapStr.substring(0,mapStr.length()-1);

      if((geomAtt%10==3 || geomAtt%10==7) && isClosed == true){
      }
      GP.closePath();
      shapeData sd = new shapeData();
      sd.setShape(GP);
      sd.setMBR(new double[]{xMin,yMin,xMax,yMax});
      sd.setMapStr(mapStr);
      return sd;
    }

    /**
     * Reads xmlData as WKT text, turned into bytes with the platform default charset, and returns
     * the JGeometry's shape in its own coordinates. Any parse or conversion error is logged and
     * gives null.
     */
    public static Shape getShape(String xmlData, int geomType){
      try{
        byte[] theWKT = xmlData.getBytes();
        return (new WKT()).toJGeometry(theWKT).createShape();
      }
      catch(Exception e){
        log.warning(e.getMessage());
        return null;
      }
    }

    /**
     * Same as the form above, except the shape is built through affXf.
     */
    public static Shape getShape(String xmlData, int geomType, AffineTransform affXf){
      try{
        byte[] theWKT = xmlData.getBytes();
        return (new WKT()).toJGeometry(theWKT).createShape(affXf);
      }
      catch(Exception e){
        log.warning(e.getMessage());
        return null;
      }
    }




    /**
     * Returns the stroke width in pixels for the style kinds it knows. It returns 0 for null, for
     * any other kind, and for a marker without a colour style or of type 5 or 6. Only a line style
     * whose width is not in pixel units reads the context, so callers may pass null for any other
     * style.
     */
    public static float getLineWidth(Style theFoiStyle, VisContext context)
    {

        if (theFoiStyle == null)
            return 0;

        // LS from different styles
        if (theFoiStyle instanceof StyleLine)
        {
            // A width already in pixels is returned as is; otherwise the style's pixel-size
            // conversion with this context supplies it.
            if (((LineStyleModel)theFoiStyle.getModel()).getLineWidthSize().isPixelUnit())
            {
                return ((LineStyleModel)theFoiStyle.getModel()).getLineWidth();
            }
            else
            {
               return (float)((LineStyleModifiers)((StyleLine)theFoiStyle).convertToPixelSize(context)).getLineWidth();
            }
        }
        else if (theFoiStyle instanceof StyleArea)
        {
            return ((AreaStyleModel)theFoiStyle.getModel()).getBorderWidth();
        }
        else if (theFoiStyle instanceof StyleColor)
        {
            return ((ColorStyleModel)theFoiStyle.getModel()).getStrokeWidth();
        }
        // marker types 5 and 6 have no stroke width from a color style
        else if (theFoiStyle instanceof StyleMarker &&
                 ((MarkerStyleModel)theFoiStyle.getModel()).getMarkerType() != 5
                 && ((MarkerStyleModel)theFoiStyle.getModel()).getMarkerType() != 6)
        {
            StyleColor sc = ((StyleMarker)theFoiStyle).getColorStyle();
            if (sc != null)
                return sc.getStrokeWidth();
        }
        return 0;
    }

    public static void renderAFeature(StyledFeature sf)
    {
    }

    /**
     * Decides from the first feature only, using its own style or else the style found by its name
     * and data source. A null first feature or an unresolved style gives false. An empty list
     * throws at get(0), and that is caught and logged here, also giving false.
     */
    public static boolean isHeatMapRequest(ArrayList features,
                                           VisContext context) {
        try {
            StyledFeature sf = (StyledFeature) features.get(0);
            if (sf == null) return false;
            Style style = sf.getFeatureStyle();
            if (style == null)
                style =
                        MapMaker.getStyleWithName(sf.getFeatureStyleName(),
                                                  sf.getDataSource(), context);
            if (style == null)
                return false;
            return style instanceof HeatMapStyle;
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception determining heat map style.",
                    e); //NOT-I18N
            return false;
        }
    }

    /**
     * Wraps the features in a temporary LocalTheme and draws it with HeatMapRenderer onto the
     * given graphics. The theme takes its data source and style name from the first feature, and a
     * null first feature leaves the definition as LocalTheme made it. renderFeaturesAsWholeImage
     * calls this only after isHeatMapRequest returned true, which rules out an empty list.
     */
    public static void renderHeatMap(ArrayList features,
                                     VisContext context,
                                     Graphics2D g2D) {
        // create a LocalTheme
        LocalTheme localTheme =
            new LocalTheme("__temp_heatmap_theme__", features);

        StyledFeature sf = (StyledFeature) features.get(0);
        if (sf != null) {
            LocalThemeDefinition def =
                (LocalThemeDefinition) localTheme.getDefinition();
            def.setDataSourceName(sf.getDataSource());
            def.setRenderingStyleName(sf.getFeatureStyleName());
        }
        HeatMapRenderer.renderHeatMap(g2D, localTheme, context);
    }

    /**
     * Finds the first rendering rule whose style name matches the feature's style name, ignoring
     * case, and whose sub-style change property is the marker size scale factor. The feature
     * attribute named by that rule's first sub-style column gives the factor. A missing style,
     * rule list, matching rule or attribute gives 1.
     */
    private double getScaleFactor(StyledFeature feature)
    {
        double ret = 1;
        if (feature.getFeatureStyle() == null)
            return 1;

        RenderingRule rrs[] = feature.getRenderingRules();
        String[] subStyleColumns = null;
        if (rrs != null)
        {
            for (int i = 0; i < rrs.length; i++)
            {
                String styleName = rrs[i].getStyleName();
                if (styleName != null && styleName.equalsIgnoreCase(feature.getFeatureStyleName()))
                {
                    if (rrs[i].getSubStyleChangeProperty() != null
                        && rrs[i].getSubStyleChangeProperty().equalsIgnoreCase(RenderingRule.MARKER_SIZE_SCALE_FACTOR_CHANGE))
                    {
                        subStyleColumns = rrs[i].getSubStyleColumns();
                        break;
                    }
                }
            }

            if (subStyleColumns == null)
                return 1;

            Field fld = Util.getField(subStyleColumns[0],
                                      feature.getRenderableAttributes());
            if (fld == null)
                return 1;

            // "2.5" gives 2.5; "0" or "-1" log a warning and give 1; text that is not a number
            // gives 1 without a warning.
            try
            {
                double d = Double.parseDouble(fld.toString());
                if (d <= 0)
                {
                    log.warning("Size [" + fld.toString()
                                + "] is not a valid scale factor");
                    d = 1;
                }
                ret = d;
            }
            catch (Exception e)
            {
                ret = 1;
            }
        }

        return ret;
    }


}
