package oracle.lbs.foi;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcache.config.CacheServerConfig;
import oracle.lbs.mapcache.util.Util;
import oracle.lbs.mapserver.core.InfoWorker;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleCache;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleException;
import oracle.spatial.geometry.JGeometry;

/**
 * FOIServer is the main FOI rendering processing agent. It provides methods for FOI related
 * rendering and at the same time maintains directories for FOI and feature images that are rendered on the fly.
 *
 * Two threads recycle the FOI/FIG images that are rendered on the fly ({@link FOIImageRecycleThread}).
 *
 * FOI/FIG themes are rendered in separate rendering threads ({@link ThemeRenderingThread}), while
 * single feature images are rendered with {@link FOIImageRenderer}.
 */

public class FOIServer
{
  // FOI server related directory structure
  public static final String foiDir     = "foi";
  public static final String figDir     = "fig";
  public static String foiImageDir = null;
  public static String figImageDir = null;
  
  // Janitor threads
  public static FOIImageRecycleThread figJanitor = null;
  public static FOIImageRecycleThread foiJanitor = null;
  
  // Configuration info for FOI server
  //
  private static Logger log = LogFactory.getLogger( LogFactory.LoggerEnum.FOI_SERVER );

  private static final int MAX_STYLE_COUNT = 1000; // Maximum number of style abbreviations before
                                                   // the abbreviation table is cleared.

  // Name prefixes for feature, FOI and POI images.
  protected static final String figPrefix = "fig";
  protected static final String foiPrefix = "t";
  protected static final String poiPrefix = "p";
  
  // FOI Image file janitor parameters 
  private static final int FOI_IMAGE_RECYCLE_INTERVAL = 75;  // # of sec before the next FOI image recycle check
  private static final int FOI_IMAGE_LIFE             = 120; // # of sec foi image does not get recycled even
                                                             // after the client is done with the image
  private static final int FIG_IMAGE_RECYCLE_INTERVAL = 30;  // # of sec before the next feature image recycle check
  private static final int FIG_IMAGE_LIFE             = 90;  // # of sec feature image does not get recycled even
                                                             // after the client is done with the image

  // Style abbreviation table
  private static Hashtable styleAbrvTable = new Hashtable(200);

  // Dynamic style table (key: style name, value: style definition)
  private static Hashtable dynStyleTable = new Hashtable(200);

  // Counter for creating style abbreviations
  private static int styleCount = 0;

  // Theme ID look up table
  private static Hashtable themeLookupTable = new Hashtable(100);

  // Counter to create unique theme id
  //
  private static int themeIdCounter = 0;
  private static String themeIdPrefix = "";

  
  /** 
   * Constructor.
   * @throws OMSException 
   */
  public FOIServer() throws OMSException
  {
    // init starts new janitor threads without stopping existing ones, so destroy must run before
    // init is called again, as restart does.
    init();
  }
  
  /**
   * Initialization. Whenever the config parameter changes, the method must be called.
   * @throws OMSException
   */
  public void init() throws OMSException
  {
    // Waits for MapViewer before the config is read below.
    CacheServerConfig.waitForMapViewer();
    ThemeRenderingThread.clearNameTables();
    
    // Initialize static variables
    if (styleAbrvTable != null){
      styleAbrvTable.clear();
    }
    if (dynStyleTable != null) {
      dynStyleTable.clear();
    }

    //
    // Make sure the work directories are ready.
    //
    foiImageDir = RealWorker.getConfig().saveImagesAt + foiDir + File.separator; 
    figImageDir = RealWorker.getConfig().saveImagesAt + figDir + File.separator;
    
    File f = new File(foiImageDir);
    if (f.exists()) {
      if (f.isFile()) {
        throw new OMSException("Cannot create directory " + foiImageDir 
                             + " for foi images. A file with the same name already exists.");
      }
      // An existing directory is emptied on every init, so images from an earlier run do not
      // survive.
      Util.deleteAllFiles(foiImageDir);
    } 
    else {
      Util.createDirectory(foiImageDir);
    }
    
    f = new File(figImageDir);
    if (f.exists()) {
      if (f.isFile()) {
        throw new OMSException("Cannot create directory " + figImageDir 
                             + " for foi images. A file with the same name already exists.");
      }
      Util.deleteAllFiles(figImageDir);
    } 
    else {
      Util.createDirectory(figImageDir);
    }

    //
    // Start janitor threads
    //
    figJanitor = new FOIImageRecycleThread(null, figImageDir, FIG_IMAGE_LIFE, FIG_IMAGE_RECYCLE_INTERVAL, 1000);
    figJanitor.setDaemon(true);
    figJanitor.setPriority(Thread.MIN_PRIORITY);
    figJanitor.start();
    
    // FOI images are kept 120 seconds and checked every 75 seconds.
    foiJanitor = new FOIImageRecycleThread(null, foiImageDir, FOI_IMAGE_LIFE, FOI_IMAGE_RECYCLE_INTERVAL, 3000);
    foiJanitor.setDaemon(true);
    foiJanitor.setPriority(Thread.MIN_PRIORITY);
    foiJanitor.start();
    
    log.info("*** Oracle Feature of Interest (FOI) Server started. ***");
  }
  
  /**
   * This method stops the current FOIServer instance and then initializes it again
   * within the same thread.
   * 
   * @throws OMSException
   */
  public void restart() throws OMSException
  {
    // Stop the current FOIServer instance
    destroy();
    
    // init FOIServer again to start a new instance
    init();
  }
  
  /**
   * Gets a unique theme ID. This method is synchronized to guarantee that each theme request gets 
   * a different id.
   * 
   * @return id String
   */
  public synchronized String getNextThemeId(){
    // For example, prefix "7_" with counter 12 gives "7_12".
    return themeIdPrefix + themeIdCounter++;
  }

  /**
   * This method aborts current theme rendering thread associated by theme id.
   * 
   * @param id String
   */
  public synchronized void abortThemeRendering(String id){
    if (id != null){
      
      ArrayList aList = (ArrayList)themeLookupTable.get(id);
    
      if (aList != null) {
        ThemeAbortingThread thread = new ThemeAbortingThread(aList);
        thread.start();
        try {
          // Blocks while holding this instance's lock until the abort finishes.
          thread.join();
        }
        catch (InterruptedException e) {}
        aList.clear();
        themeLookupTable.remove(id, aList);
      }
    }
  }
  
  /**
   * This method stops current theme rendering threads and registers a new theme rendering thread
   * under the same theme id.
   * 
   * @param id String
   * @param thread ThemeRenderingThread
   */
  private void abortAndAddThemeRenderingThread(String id, ThemeRenderingThread thread)
  {
    if (id != null) {
      ArrayList aList = null;
      // Removing the old list and registering the new one happen together under the table's lock.
      // A concurrent request for the same id sees either the old list or the new one, never
      // neither.
      synchronized (themeLookupTable) {
        aList = (ArrayList)themeLookupTable.remove(id);
        ArrayList aNewList = new ArrayList();
        aNewList.add(thread);
        themeLookupTable.put(id, aNewList);
      }
      
      // The old threads are stopped outside the lock and waited for. renderFOILayer starts the new
      // thread only after this returns, so old and new renderings of one theme id never run
      // together.
      if (aList != null) {
        ThemeAbortingThread abortThread = new ThemeAbortingThread(aList);
        abortThread.start();
        try {
          abortThread.join();
        }
        catch (InterruptedException e){}
        aList.clear();
      }
    }
  }

  /**
   * @param request
   * @return FOIData[]
   * @throws Exception 
   */
  public FOIData[] renderFOILayer(FoiRequest request) throws Exception
  {
    long sTime = System.currentTimeMillis();
    ThemeRenderingThread thread = new ThemeRenderingThread(request);
    if (request.themeId != null) {
      abortAndAddThemeRenderingThread(request.themeId, thread);
    }
    
    long posTime = System.currentTimeMillis();
    log.log(Level.FINEST, "Total time spent on aborting theme:" + (posTime-sTime));

    thread.start();
    try {
      // The caller waits for the result. The work runs in its own thread so that a later request
      // with the same theme id can abort it.
      thread.join();
    } 
    catch(InterruptedException e){/* ignore */}
    
    log.log(Level.FINEST, "Total time spent in ThemeRenderingThread.run():" + (System.currentTimeMillis()-posTime));
    
    // Removes only this thread. If a later request already replaced the list for this id, this
    // thread is not in it and the call changes nothing.
    removeThemeRenderingThreadFromTable(thread, request.themeId);
    
    log.log(Level.FINE, "Total time spent in FOIServer.renderFOILayer:" + (System.currentTimeMillis()-sTime));
    
    // Re-throw any error the rendering thread encountered.
    //
    if (thread.getError() != null) {
      // Rethrown only after the thread has been removed from the lookup table, so a failed
      // rendering leaves no entry.
      throw thread.getError();
    }

    return thread.getRenderedResult();
  }

  private synchronized void removeThemeRenderingThreadFromTable(ThemeRenderingThread thread, String themeId){
    if (themeId != null){
      ArrayList aList = (ArrayList)themeLookupTable.get(themeId);
      if (aList != null){
        aList.remove(thread);
        // An empty list is dropped so that ids that have finished rendering leave no entry behind.
        if (aList.size() == 0){ // in this case, we don't need to hang on to the object either
          themeLookupTable.remove(themeId, aList);
        }
      }
    }
  }
  
  /**
   * Method renderFOI. Render an individual FOI.
   */
  public FOIData renderFOI(FoiRequest request) throws OMSException, Exception
  {
    JGeometry g  = request.geometry;
    
    // The MBR is taken before any SRID conversion, so SSCOORDS returns the box in source
    // coordinates, while FoiX and FoiY below use the converted geometry.
    double[] jmbr = g.getMBR();
    String jgStr = null;
    // A positive SRID on the geometry overrides the one given in the request.
    if (g.getSRID() > 0){
      request.srcSrid = g.getSRID();
    }
    
    //
    // Convert the input geometry to the target coordinates if applicable
    //
    if (request.srcSrid > 0 && request.dstSrid > 0 && request.srcSrid != request.dstSrid){
      g.setSRID(request.srcSrid);
      g = InfoWorker.processSRIDConversion(request.dataSource, g, request.dstSrid);  // Note: 'g' is modified here
      jgStr = foiUtil.geometryToString(g);                                           //  to the target coordinates
    }
    
    // For image map rendering on the client side
    //    
    VisContext context = null;
    FOIImageRenderer renderer = new FOIImageRenderer();
    BufferedImage image = null;
    int imgOffset = 0;
    try
    {
      // NEGATIVE_INFINITY in the first slot means no bounding box was given.
      if (request.bBox != null && request.bBox[0] != java.lang.Float.NEGATIVE_INFINITY)
      {   
        // if BB is provided, width and height could be non-zero, so a rendering context is set up.
        if (request.width > 0 && request.height > 0){
          Rectangle2D.Double deviceWindow = new Rectangle2D.Double(0, 0, request.width, request.height);
          // Math.abs gives a positive size whichever order the corners come in.
          Rectangle2D.Double queryWindow = new Rectangle2D.Double(request.bBox[0], request.bBox[1], 
              Math.abs(request.bBox[2]-request.bBox[0]), Math.abs(request.bBox[3]-request.bBox[1]));
          context = new VisContext();
          context.setDeviceWindow(deviceWindow);
          context.setQueryWindow(queryWindow);
          
          SRSCache srsCache = DSManager.getSRSCache(request.dataSource);
          if (srsCache != null) {
            SRS sRS = srsCache.get(request.dstSrid);
            if (sRS != null){
              context.setSrs(sRS);
            }
          }
        }
        // Pixels per map unit. For example, a width of 400 over a box 200 units wide gives ratX
        // 2.0. A zero width gives a ratio of 0.
        if (request.ratX == 0.0 || request.ratY == 0.0){
          request.ratX = request.width/Math.abs(request.bBox[2]-request.bBox[0]);
          request.ratY = request.height/Math.abs(request.bBox[3]-request.bBox[1]);
        }
         
        // Element 0 is the image; element 1, when present, is an Integer offset.
        Object[] rArray = renderer.renderClippedFigImage(request, g, context);
        
        if (rArray != null){
          image = (BufferedImage)rArray[0];
          if (rArray[1] != null){
            imgOffset = ((Integer)rArray[1]).intValue();
          }
        }
      }
      else {
        image = renderer.renderFigImage(request, g, null);
      }
  
      if (image == null) {
        return null;
      }
  
      String imgURL = foiUtil.savePNGImage(image, foiUtil.getNextImageFileName(13), false, request);
  
      FOIData data = new FOIData();
      // For example, type 3 becomes 2003.
      data.setFoiGtype(g.getType() + 2000);
  
      // The id is the file name with its directory and extension stripped, so "a/b/x.png" gives
      // "x".
      String id = imgURL.substring(imgURL.lastIndexOf("/") + 1, imgURL.lastIndexOf("."));
      data.setFoiId(id);
      // The offset is returned negated.
      data.setImgOffset(-imgOffset);  // returns the offset value computed for rendering a feature image 
      
      if (request.ssCoords)     // We do this based on the request SSCOORDS parameter
        data.setGeomBBox(jmbr);
      
      // if CLICKABLE is specified, we need to create html map.
      if (request.clickable){
              
        // The point increment is one pixel more than the style's line width.
        double pointIncr = FOIImageRenderer.getLineWidth(getStyle(request.dataSource, request.figStyle), context) + 1;
        Shape s = null;
        if (request.bBox != null && request.bBox[0] != java.lang.Float.NEGATIVE_INFINITY){
          // This overwrites the request's size with the box span times the ratio, keeping the
          // sign. For example, a span of 100 at ratX 2.0 gives 200.
          request.width = (int)(((request.bBox[2]-request.bBox[0])*request.ratX));
          request.height = (int)(((request.bBox[3]-request.bBox[1])*request.ratY));
          s = ThemeRenderingThread.buildShape(null, request, pointIncr, g);
        } else {
          s = request.shape;
        }
        data.setFoiHtmlMap(ThemeRenderingThread.getHTMLMapString(s, g.getType(), request.width, request.height, pointIncr, 0F, 0F, false));

      }
      
      data.setImgURL(imgURL);
      data.setGeometryString(jgStr);
      data.setFoiX(g.getMBR()[0]);
      data.setFoiY(g.getMBR()[1]);
      data.setWidth(image.getWidth(null));
      data.setHeight(image.getHeight(null));
      return data;
    }
    finally {
      if (image != null){
        image.flush();
        image = null;
      }
    }
  }

  /**
   * Method renderFOIImage. Render a feature image without saving it.
   */
  public BufferedImage renderFOIImage(FoiRequest request) throws OMSException
  {
    JGeometry g = request.geometry;    // input geometry object
    
    if (g.getSRID() > 0){
      request.srcSrid = g.getSRID();
    }
    
    //
    // Convert the input geometry to the target srid space if applicable
    //
    if (request.srcSrid > 0 && request.dstSrid > 0 && request.srcSrid != request.dstSrid){
      g.setSRID(request.srcSrid);
      g = InfoWorker.processSRIDConversion(request.dataSource, g, request.dstSrid);  // Note: 'g' is modified here
    }
    
    VisContext context = null;
    
    FOIImageRenderer renderer = new FOIImageRenderer();
    if (request.bBox != null && request.bBox[0] != java.lang.Float.NEGATIVE_INFINITY)
    {        
      // if BB is provided, width and height could be non-zero, so a rendering context is set up.
      if (request.width > 0 && request.height > 0){
        Rectangle2D.Double deviceWindow = new Rectangle2D.Double(0, 0, request.width, request.height);
        Rectangle2D.Double queryWindow = new Rectangle2D.Double(request.bBox[0], request.bBox[1], 
            Math.abs(request.bBox[2]-request.bBox[0]), Math.abs(request.bBox[3]-request.bBox[1]));
        context = new VisContext();
        try {
          context.setDeviceWindow(deviceWindow);
        }
        catch (Exception e) {}
        context.setQueryWindow(queryWindow);
        SRSCache srsCache = DSManager.getSRSCache(request.dataSource);
        if (srsCache != null){
          SRS sRS = srsCache.get(request.dstSrid);
          if (sRS != null){
            context.setSrs(sRS);
          }
        }
      }
     
      if (request.ratX == 0.0 || request.ratY == 0.0){
        request.ratX = request.width/Math.abs(request.bBox[2]-request.bBox[0]);
        request.ratY = request.height/Math.abs(request.bBox[3]-request.bBox[1]);
      }
      
      Object[] rArray = renderer.renderClippedFigImage(request, g, context);
      if (rArray != null){
        return (BufferedImage)rArray[0];
      }
    }
    else {
      return renderer.renderFigImage(request, g, null);
    }
    // Reached only when renderClippedFigImage returns null.
    return null;
  }
  
  /**
   * Method renderPOIImage. Render a POI image.
   *
   * @param request
   * @param imgFileName
   * @return
   * @throws OMSException
   */
  public BufferedImage renderPOIImage(FoiRequest request, String imgFileName)
      throws OMSException
  {
    FOIImageRenderer renderer = new FOIImageRenderer();
    Style style = getStyle(request.dataSource, request.poiStyle);
    if (style == null) {
      log.severe(MSBundle.getMsg("MAPVIEWER-06014"));
      throw new OMSException(MSBundle.getMsg("MAPVIEWER-06014"));
    }
    BufferedImage image = renderer.renderPoiImage(style, request);
    foiUtil.savePNGImage4POI(image, imgFileName, request);
    return image;
  }

  /**
   * Return the requested Style. If 'name' is an inlined style, StyleFactory.createStyle
   * is called to create a Style object. Otherwise, it is loaded from the style cache
   * of the data source.
   *
   * @param dataSource dataSource to get style from
   * @param name name of the style
   * @return
   */
  public static Style getStyle( String dataSource, String name )
  {
    Style style = null;
    //
    // Check if 'name' is an entire style definition. If so, Style must be created from
    // scratch.
    //
    if (name != null && name.trim().startsWith("<style ")) {
      try {
        style = StyleFactory.createStyle(name, dataSource, null);
      } 
      catch (StyleException e) {
        log.log(Level.WARNING, e.getMessage(), e);
      }
      if (style != null){
        return style;
      }
    }
    
    //
    // Retrieve style from style cache.
    //
    StyleCache styleCache = DSManager.getStyleCache(dataSource);
    if (styleCache == null) {
      return null;
    }
    
    Style s = styleCache.get(name);
    if (s != null) {
      // Resolves the styles this one refers to before it is returned.
      s.resolveStyles(styleCache, null);
    }
    return s;
  }

  static long counter = 1;
  /**
   * Method getPOIImageFileName. Get unique POI image file name for a POI and given style name. 
   * @param dataSource
   * @param style
   * @param rotation
   * @param altitude
   * @return
   * @throws OMSException
   */
  public static String getPOIImageFileName(String dataSource, String style, int rotation, int altitude) throws OMSException
  {
    if (style == null){
      throw new OMSException("Null style name for POI image.");
    }
    String styleAbrv = getStyleAbbreviation(dataSource, style, null);
    
    // For example, rotation 90 and altitude 0 give "p_90_0_" followed by the abbreviation and
    // ".png".
    String fileName = poiPrefix + "_" + rotation+"_"+altitude + "_" + styleAbrv + ".png";
    // A positive island process id is prepended. For example, 3 gives "3_p_90_0_...".
    if (RealWorker.getIslandProcessID() > 0){
      fileName = RealWorker.getIslandProcessID()+"_"+fileName;
    }
    
    return fileName;
  }
  
  /**
   * Method getStyleAbbreviation. Get an abbreviation for the given style name. It is needed
   * to keep the style name (which can be very long) as a part of image file name.
   *
   * @param dataSource
   * @param style
   * @param context
   * @return
   */
  protected static synchronized String getStyleAbbreviation(String dataSource, String style, VisContext context)
  {
    if (style == null || style.length() == 0) {
      style = "default";
    }

    // 
    // Dynamic styles from the vis context are keyed by style name only.
    //
    String key = null;
    if (context != null && context.getDynamicStyle(style) != null) {
      // Must match the key written by addDynStyles, or a changed dynamic style would keep its old
      // abbreviation.
      key = style.toUpperCase(); // case insensitive
    } 
    else {
      key = (dataSource + ":" + style).toUpperCase(); // case insensitive,
                                                      // data source ensures the same
                                                      // style from different data sources
                                                      // gets different images.
    }
    
    String abrv = (String)styleAbrvTable.get(key);
    if (abrv == null) {
      // The table is cleared whenever the counter reaches a multiple of MAX_STYLE_COUNT, so it
      // holds at most 1000 entries. styleCount itself is never reset, not even by init, so styles
      // looked up again after a clear get abbreviations with higher numbers. For example, after
      // 1000 abbreviations the table empties and the next one is built from 1000.
      if (styleCount%MAX_STYLE_COUNT == 0){
        styleAbrvTable.clear();
      }
      abrv = "S" + foiUtil.numberToShortString(styleCount++);
      styleAbrvTable.put(key, abrv);
    }

    return abrv;
  }
  
  /**
   * Method destroy. Stops the janitor threads.
   */
  public void destroy(){
    
    // Both janitors are marked dead before either is interrupted, so the flag is already set when
    // the interrupt wakes them.
    if (figJanitor != null){
      figJanitor.markDead();
    }
    if (foiJanitor != null) {
      foiJanitor.markDead();
    }
    
    if (figJanitor != null){
      figJanitor.interrupt();
    }
    if (foiJanitor != null){   
      foiJanitor.interrupt();
    }
    figJanitor = null;
    foiJanitor = null;
  }
  
  /**
   * Method addDynStyles. Assigns a new abbreviation to each dynamic style whose definition changed.
   *
   * @param styles
   * @param context
   */
  protected static synchronized void addDynStyles(Hashtable styles, VisContext context)
  {
    Enumeration ee = styles.keys();
    while (ee.hasMoreElements()) {
      String name = (String)ee.nextElement();
      Style dstyle = context.getDynamicStyle(name);
      if (dstyle != null) {
        String definition = dstyle.getDefinition();
        // Note: Two syntactically different but semantically identical style definitions
        // are treated as different here.
        String oldDefinition = (String)dynStyleTable.get(name.toUpperCase()); 
        // A new abbreviation is assigned only when the definition text differs, ignoring case.
        // Images rendered with the old definition are then no longer reached through the style's
        // abbreviation.
        if (oldDefinition == null || !oldDefinition.equalsIgnoreCase(definition)) {
          dynStyleTable.put(name.toUpperCase(), definition);          
          if (styleCount%MAX_STYLE_COUNT == 0) {
            styleAbrvTable.clear();
          }
          String s = "S" + foiUtil.numberToShortString(styleCount++);
          // Stored under the upper-cased name alone, the same key getStyleAbbreviation builds for
          // dynamic styles. The fresh abbreviation therefore replaces the one used for the old
          // definition.
          styleAbrvTable.put(name.toUpperCase(), s);
        }
      }
    }
  }
  
  /**
   * This method sets the theme id prefix to newPrefix
   * @param newPrefix
   */
  protected static void setThemeCounterPrefix(int newPrefix){
    // For example, 5 gives "5_".
    themeIdPrefix = newPrefix + "_";
  }
  
}
