package oracle.lbs.mapcache.cache;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import oracle.lbs.mapcache.admin.TaskProgress;
import oracle.lbs.mapcache.admin.TileAdminTask;
import oracle.lbs.mapcache.admin.TileAdminTaskManager;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapcache.config.ZoomLevelDefinition;
import oracle.lbs.mapcache.util.Util;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.oms;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.SRS;
import oracle.sdovis.VisContext;

public class MapCache
{
    public CacheInstanceConfig config = null;
    /**
     * Margin subtracted from maxCacheSize before the tile remover starts.
     */
    public static final int CACHE_SIZE_BUFFER = 1024; // about 1K
    public static final String SIZE_FILE_NAME = "size.log";

    private Logger log = 
      LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);

    private SynchronizedTileTable tilesBeingFetched =
      new SynchronizedTileTable(100);
    private SynchronizedTileTable tilesBeingLoaded =
      new SynchronizedTileTable(100);
    private TileFetcherPool fetcherPool = null;
    private boolean isOnLine = true; // regardless the max cache size

    private Tile[] pngBlankTiles = null;
    private Tile[] gifBlankTiles = null;
    private Tile[] jpgBlankTiles = null;

    //the size of all cached tiles for each zoom level,
    //excluding empty tile files created under the directory
    private long[] cacheSizeArray = null;
    private long[] tileCountArray = null;
    private TilesRemover tilesRemover = null;

    /**
     * Create a MapCache object based on the configuration specified.
     * @param config the cache configuration
     */
    public MapCache(CacheInstanceConfig config) throws OMSException
    {
        log.log(Level.INFO, "Initialize tile layer "+ 
                config.dataSource + "." + config.mapSourceName);
        this.config = config;
        this.isOnLine = config.isOnLine;

        int zoomLevelsCount = this.config.getZoomLevels().getZoomLevelsCount();

        // With client-side tile access, construction stops here: the blank tile and size arrays
        // stay null and no fetcher pool is created.
        if( this.config.isClientSideTileAccess() == true )
            return;

        pngBlankTiles = new Tile[zoomLevelsCount];
        gifBlankTiles = new Tile[zoomLevelsCount];
        jpgBlankTiles = new Tile[zoomLevelsCount];
        cacheSizeArray = new long[zoomLevelsCount];
        tileCountArray = new long[zoomLevelsCount];

        if( !config.storeTilesInDB() )
        {
            // check cache root directory to see whether 
            // we need to create it or its parent directories
            Util.checkDirectories(this.config.cacheRoot);
            Util.createDirectory(this.config.cacheRoot);
        }

        // check instance config log files
        if (!this.config.instanceConfigLogExist())
            this.config.writeConfigLog();
        else
        {
            log.log(Level.FINEST, "Checking instance config log.");
            this.config.checkInstanceConfigLog ();
        }

        // Zoom-level folders must exist before loadCacheSizeFromFileSystem writes size.log into
        // them.
        if( !config.storeTilesInDB() )
        {
	        // check zoom level*, i.e. subfolders under cache root
	        log.log(Level.FINEST, "Checking zoom level directories.");
	        this.createDirsForZoomLevels();
        }
        
        if( !config.storeTilesInDB() )
        {
        	// read the cache size of each zoom level
	        log.log(Level.FINEST, "Loading cache size from file system.");
	        this.loadCacheSizeFromFileSystem();
        }

        // load offline images into the cache root.
        log.log(Level.FINEST, "Loading offline images.");
        this.loadOffLineImagesFromAdapterJar();

        //Create a TileFetcherPool
        log.log(Level.FINEST, "Creating TileFetcherPool.");
        // The pool shares tilesBeingFetched, so stopAllFetchers on that table is seen by both this
        // class and the pool.
        fetcherPool = new TileFetcherPool(this.config, tilesBeingFetched);

        log.log(Level.INFO, "Tile layer initialized.");
    }

    public CacheInstanceConfig getConfig()
    {
        return config;
    }

    /**
     * Get a cached tile image.
     *
     * @param tileLevel the zoom level of the tile.
     * @param tileINC the INC of the tile.
     * @return the cached tile. If access to the tile is not allowed, a
     *         blank image tile is returned.
     */
    public Tile getTile(int tileLevel, String tileINC, 
        HttpServletRequest request) throws OMSException
    {
        // Requests are refused once fetchers are being stopped, before any tile is built.
        if( tilesBeingFetched.shouldStopFetchers() == true )
            throw new OMSException("Map tile server is being shutdown!");

        Tile tile = new Tile(this, tileINC, tileLevel);

        // Access denied, including every request with client-side access, gets a blank tile rather
        // than an exception.
        if( !accessIsAllowed(tile, request) )
        {
          tile.fetchBlankTile(tilesBeingFetched);
        } 
        else
        {
          tile.fetchTile(tilesBeingFetched, fetcherPool,
            false, isOnLine, true, null);
        }

        return tile;
    }

    /**
     * Get a cached tile image.
     *
     * @param tileLevel the zoom level of the tile.
     * @param bbX X coordinator of any point within the spatial extending 
     *            of the tile.
     * @param bbY Y coordinator of any point within the spatial extending 
     *            of the tile.
     * @return the cached tile. If access to the tile is not allowed, a
     *         blank image tile is returned.
     */
    public Tile getTile(int tileLevel, double bbX, double bbY, 
        HttpServletRequest request) throws OMSException
    {
        if( tilesBeingFetched.shouldStopFetchers() == true )
            throw new OMSException("Map tile server is being shutdown!");

        Tile tile = new Tile(this, bbX, bbY, tileLevel);
        // get the tile from DB, file system, or create it by using 
        // offline images, or the external map adapter.

        if( !accessIsAllowed(tile, request) )
        {
          tile.fetchBlankTile(tilesBeingFetched);
        }
        else
        {
          tile.fetchTile(tilesBeingFetched, fetcherPool, 
            false, isOnLine, true, null);
        }

        return tile;
    }

    /**
     * Get a cached tile image.
     *
     * @param tileLevel the zoom level of the tile.
     * @param meshX col number (X) of a single tile mesh.
     * @param meshY row number (Y) of a single tile mesh.
     * @return the cached tile. If failed to get the tile, a blank
     *         image tile is returned.
     */
    public Tile getTile(int tileLevel, long meshX, long meshY, 
        HttpServletRequest request) throws OMSException
    {
        if( tilesBeingFetched.shouldStopFetchers() == true )
            throw new OMSException("Map tile server is being shutdown!");

        Tile tile = new Tile(this, meshX, meshY, tileLevel);
        // get the tile from DB, file system, or create it by using 
        // offline images, or the external map adapter.

        if( !accessIsAllowed(tile, request) )
        {
          tile.fetchBlankTile(tilesBeingFetched);
        }
        else
        {
          // Unlike the other getTile variants, a failed fetch here falls back to a blank tile
          // instead of throwing.
          try
          {
              tile.fetchTile(tilesBeingFetched, fetcherPool, false, 
                             isOnLine, true, null);
          }
          catch (OMSException ex)
          {
              // fall back to a blank tile
              tile.fetchBlankTile(tilesBeingFetched);
          }
        }

        return tile;
    }

    /** Construct a map with center and size specified. The returned
     *  map will have at most the size specified.
     *
     * @param zoomLevel the zoom level of the map
     * @param centerX X coordinator of the center point of the map.
     * @param centerY Y coordinator of the center point of the map. 
     * @param width the width of the map to be constructed.
     * @param height the height of the map to be constructed.
     * @param imageFormat format of the visualized image of the returned map.
     * @return a map image
     */
    public Image getMap(int zoomLevel, double centerX, double centerY, 
                        int width, int height, int imageFormat) 
      throws OMSException
    {
        if( this.tilesBeingFetched.shouldStopFetchers() == true )
            throw new OMSException(MSBundle.getMsg("MAPVIEWER-06040"));
        Rectangle2D mbr = getBoundingBox(zoomLevel, centerX, centerY, 
                                         width, height);

        return getMap(zoomLevel, mbr, imageFormat);
    }

    /** Construct a map with a bounding rectangle and the zoom level specified.
     *
     * @param zoomLevel the zoom level of the map
     * @param mbr the bounding box of the region in which the tiles will be
     *            put into a single map image.
     * @param imageFormat format of the visualized image of the returned map.
     * @return a map image
     */
    public Image getMap(int zoomLevel, Rectangle2D mbr, int imageFormat)
      throws OMSException
    {
      if( tilesBeingFetched.shouldStopFetchers() == true )
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06040"));

      ZoomLevelDefinition zl =  config.zoomLevels.getZoomLevel(zoomLevel);
      if (zl == null)
        throw new OMSException("Invalid zoom level: " + zoomLevel + ".");

      return renderMap(zl, mbr, imageFormat, new Properties());
    }

    /** Construct a map image with a bounding rectangle.
     *
     * @param mbr the bounding box of the map
     * @param imageFormat format of the visualized image of the returned map.
     * @return a map, null if no zoom level matches
     */
    public Image getMap (Rectangle2D mbr, int width, int height,
                         boolean strictScale, int imageFormat, String scaleType)
      throws OMSException
    {
      if( this.tilesBeingFetched.shouldStopFetchers() == true )
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06040"));
      ZoomLevelDefinition zl = 
        getZoomLevel(mbr, width, height, strictScale, scaleType);
      if (zl == null)
        return null;
      Rectangle2D mapMBR = getMapBoundingBox(
        mbr, width, height, strictScale, scaleType);
      return renderMap(zl, mapMBR, imageFormat, new Properties());
    }

    /** Construct a map image with a bounding rectangle.
     *
     * @param mbr the bounding box of the map
     * @return a map
     */
    public Image getMap (Rectangle2D mbr, int width, int height,
                         String scaleType) throws OMSException
    {
      if( this.tilesBeingFetched.shouldStopFetchers() == true )
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06040"));
      return getMap(mbr, width, height, true, 14, scaleType);
    }

    /** Construct a map image with a bounding rectangle.
     *
     * @param mbr the bounding box of the map
     * @return a map
     */
    public Image getMap (Rectangle2D mbr, int width, int height,
                         Properties props,
                         String scaleType) throws OMSException
   {
      if( this.tilesBeingFetched.shouldStopFetchers() == true )
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06040"));
      return getMap(mbr, width, height, true, 14,
                    props, scaleType);
   }

    /** Construct a map image with a bounding rectangle.
     *
     * @param mbr the bounding box of the map
     * @param imageFormat format of the visualized image of the returned map.
     * @return a map, null if no zoom level matches
     */
    public Image getMap (Rectangle2D mbr, int width, int height,
                         boolean strictScale, int imageFormat,
                         Properties props,
                         String scaleType) throws OMSException
    {
      if( this.tilesBeingFetched.shouldStopFetchers() == true )
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06040"));
      ZoomLevelDefinition zl =
        getZoomLevel(mbr, width, height, strictScale, scaleType);
      if (zl == null)
        return null;
      Rectangle2D mapMBR = getMapBoundingBox(
        mbr, width, height, strictScale, scaleType);
      return renderMap(zl, mapMBR, imageFormat, props);
    }

    /** Construct a map image with a bounding rectangle.
     *
     * @param mbr the bounding box of the map
     * @param imageFormat format of the visualized image of the returned map.
     * @return a map
     */
    public Image getMap (Rectangle2D mbr, int width, int height,
                         int imageFormat, String scaleType)
      throws OMSException
    {
      if( this.tilesBeingFetched.shouldStopFetchers() == true )
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06040"));
      return getMap(mbr, width, height, true, imageFormat, scaleType);
    }

    /** Get the expected map bounding box, which is determined
     *  by the parameters passed in.
     *
     * @param mbr the bounding box of the map
     * @return the map bounding box, null if no zoom level matches
     */
    public Rectangle2D getMapBoundingBox (Rectangle2D mbr, int width, 
                                          int height,
                                          boolean strictScale, 
                                          String scaleType)
    {
      ZoomLevelDefinition zl =
        getZoomLevel(mbr, width, height, strictScale, scaleType);
      if (zl == null)
        return null;
      double centerx = mbr.getCenterX();
      double centery = mbr.getCenterY();
      // The returned box has the requested pixel size at the matched level, centered on mbr's
      // center, so it can differ from mbr itself.
      double mapWidth = width * zl.getTileWidth() / zl.getTileImageWidth();
      double mapHeight = height * zl.getTileHeight() / zl.getTileImageHeight();
      return new Rectangle2D.Double(
        centerx - mapWidth / 2, centery - mapHeight / 2, mapWidth, mapHeight);
    }

    /** Prefetch tiles of a zoom level within the task's bounding box
     *  and store the tiles in the cache.
     *
     * @param level the zoom level of the tiles to be prefetched.
     * @param task the admin task providing the bounding box and progress.
     */
    public void cacheTiles(int level, TileAdminTask task) throws OMSException
    {
      if( this.config.isClientSideTileAccess() == true )
          return;
      if( tilesBeingFetched.shouldStopFetchers() == true )
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06040"));
      ZoomLevelDefinition zdl = config.zoomLevels.getZoomLevel(level);
      if( zdl == null )
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06041") + 
                                 "(" + level + ")");
      fetchTiles(zdl, task.getBoundMBR(), task);
    }

    /** Refresh tiles of a zoom level within the task's bounding box and
     *  store the tiles in the cache, regardless if the cache has this
     *  version of the tile or not.
     *
     * @param level the zoom level of the tiles to be refreshed.
     * @param task the admin task providing the bounding box and progress.
     */
    public void refreshTiles(int level, TileAdminTask task) throws OMSException
    {
      if( this.config.isClientSideTileAccess() == true )
          return;
      if( tilesBeingFetched.shouldStopFetchers() == true )
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06040"));
      ZoomLevelDefinition zdl = config.zoomLevels.getZoomLevel(level);
      if (zdl == null)
        throw new OMSException(MSBundle.getMsg("MAPVIEWER-06041") + 
                               "(" + level + ")");
      fetchTiles(zdl, task.getBoundMBR(), task, true);
    }

    /** Delete all tiles from cache
     *
     */
    public void clearCache() throws OMSException 
    {
      if( this.config.isClientSideTileAccess() == true )
          return;
      if( config.zoomLevels == null )
          return;
      log.log(Level.INFO, "Deleting all tiles that belong to tile layer "+ 
              config.dataSource + "." + config.mapSourceName + ".");
      ZoomLevelDefinition[] zdls = config.zoomLevels.getAllZoomLevels();
      for (int i = 0; zdls != null && i < zdls.length; i ++)
        deleteTiles(zdls[i], null, null);
    }

    /** Delete tiles from a certain level
     *
     * @param level the zoom level of the tiles to be deleted.
     */
    public void clearCache(int level, TileAdminTask task) throws OMSException
    {
      if( this.config.isClientSideTileAccess() == true )
          return;
      if( tilesBeingFetched.shouldStopFetchers() == true )
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06040"));
      ZoomLevelDefinition zdl = config.zoomLevels.getZoomLevel(level);
      if (zdl == null)
        throw new OMSException(MSBundle.getMsg("MAPVIEWER-06041") + 
                               "(" + level + ")");
      // Progress is marked complete after deletion by setting processed to the total.
      TaskProgress tp = task.getProgressByZoomLevel(level);
      tp.setStartTime(new Date(System.currentTimeMillis()));
      deleteTiles(zdl, task.getBoundMBR(), task);
      tp.setFinishTime(new Date(System.currentTimeMillis()));
      tp.setProcessedTileNumber(tp.getTotalTileNumber());
    }

    public ZoomLevelDefinition getZoomLevel(
      Rectangle2D mbr, int mapWidth, int mapHeight, 
      boolean strictScale, String scaleType)
    {
      // The level is matched by pixels per y unit, mapHeight / mbr height; only the height decides
      // the level.
      return config.zoomLevels.getZoomLevelByPixelsPerYUnit((double)mapHeight /
        mbr.getHeight(), strictScale, scaleType);
    }

    public CacheStatus getStatus()
    {
      return new CacheStatus(config, true, (config.externalMapAdapter != null),
                             isOnLine, config.maxCacheSize, 0L);
    }

    /** 
     *  Stop all the tile fetcher threads that have been invoked,
     *  call this method when shutting down the tile server, or 
     *  recreating the tile server.
     */
    public void stopAllFetchers()
    {
        this.tilesBeingFetched.stopAllFetchers();
    }

    /**
     * Set the map access to offline
     */
    public void takeOffline() throws OMSException
    {
      if( this.config.isClientSideTileAccess() == true )
          return;
      this.isOnLine = false;
      this.config.setOnLineStatus(false);
    }

    /**
     * Bring the map access to online.
     */
    public void bringOnline() throws OMSException 
    {
      if( this.config.isClientSideTileAccess() == true )
          return;
      // Non-internal caches go online with no checks; internal ones first need the server, the
      // data source and the base map to exist.
      if (!config.isInternal)
        this.isOnLine = true;
      else
      {
        if (oms.server == null)
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06042"));
        if (!oms.server.mapDataSourceExists(config.dataSource))
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06034") + 
                                 "(" + config.dataSource + ")");
        if ((!config.baseMapExists(config.dataSource, config.baseMap)))
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06035") +
                                 "(" + config.dataSource + "," +
                                 config.baseMap + ")");
        this.isOnLine = true;
      }
      // The status is saved to the config only after all checks pass.
      this.config.setOnLineStatus(true);
    }

    private synchronized void deleteTiles(ZoomLevelDefinition zl,
                                          Rectangle2D mbr, TileAdminTask task)
      throws OMSException
    {
      // A null mbr deletes a whole level, so its counters reset and are written; a partial delete
      // leaves the counters untouched here.
      if (mbr == null)
      {
        config.tileStorage.deleteTiles(zl, null, task);
        this.cacheSizeArray[zl.level] = 0;
        this.tileCountArray[zl.level] = 0;
        this.updateCacheSizeFile(zl.level);
      }
      else
        config.tileStorage.deleteTiles(zl, mbr, task);
    }

    private void fetchTiles(ZoomLevelDefinition zl,
                            Rectangle2D mbr) throws OMSException
    {
      this.fetchTiles(zl, mbr, null);
    }
    
    private void fetchTiles(ZoomLevelDefinition zl, 
                            Rectangle2D mbr, TileAdminTask task) 
      throws OMSException
    {
      this.fetchTiles(zl, mbr, task, false);
    }

    private void fetchTiles(ZoomLevelDefinition zl, 
                            Rectangle2D mbr, TileAdminTask task, boolean refresh)
      throws OMSException
    {
      TaskProgress tp = task.getProgressByZoomLevel(zl.level);
      // A task already started and fully processed is not run again; a partly processed one
      // resumes from the recorded tile X and Y.
      if (tp.getStartTime() == null)
      {
        tp.setStartTime(new Date(System.currentTimeMillis()));
        TileAdminTaskManager.updateTask(task);
      }
      else if (tp.getProcessedTileNumber() >= tp.getTotalTileNumber())
        return;

      TileIterator iter = new TileIterator(this, zl, mbr, 
                                           tp.getTileX(), tp.getTileY());
      for (ArrayList tiles = iter.getNextBatchTiles(refresh);
           tiles != null && (task == null || !task.shouldStop()) && 
           !this.tilesBeingFetched.shouldStopFetchers();
           tiles = iter.getNextBatchTiles(refresh))
      {
        fetchTiles(tiles, false, task, true, refresh);
        // The batch is emptied after fetching, before the iterator produces the next batch.
        while(tiles.size() > 0)
        {
          tiles.remove(0);
        }
      }

      tp.setFinishTime(new Date(System.currentTimeMillis()));
      // Processed count is forced to the total only on normal completion, so a stopped task can
      // resume later.
      if (!task.shouldStop())
        tp.setProcessedTileNumber(tp.getTotalTileNumber());
      TileAdminTaskManager.updateTask(task);
    }

    private Rectangle2D getValidDeviceMapMBR(Rectangle2D mbr, 
                                     int mapImageWidth, int mapImageHeight,
                                     ArrayList tiles)
    {
       Rectangle2D deviceMapMBR = null;

       //The tile offset on device map (left-up corner)
       int tileOffsetX = 0;
       int tileOffsetY = 0;

       for (int i = 0; i < tiles.size(); i ++)
       {
           Tile tile = (Tile)tiles.get(i);
           Rectangle2D tileBoundingBox = tile.getTileBoundingBox();

           Point2D pointOnMap = 
             this.getTileLocationOnMap(mbr, mapImageWidth, mapImageHeight, 
                                       tileBoundingBox);
           // The grid offset comes from the first tile in the list even when that tile is out of
           // bound, because this runs before the outOfBound check.
           if (i == 0)
           {
             tileOffsetX = (int)Math.round(pointOnMap.getX());
             tileOffsetY = (int)Math.round(pointOnMap.getY());
           }

           if (tile.outOfBound())
             continue;

           int tilecol = (int)Math.round((pointOnMap.getX() - tileOffsetX) / 
                                         tile.getTileImageWidth());
           // Snap to the grid started by the first tile when the average step per column is within
           // 2 pixels of the tile image width; otherwise rounding error would leave 1-pixel gaps
           // or overlaps. Example: offset 10, width 256, x 522.6 gives column 2, step 256.3, so sx
           // = 10 + 2*256 = 522.
           int tilerow = (int)Math.round((pointOnMap.getY() - tileOffsetY) / 
                                         tile.getTileImageHeight());

           int sx = 0;
           int sy = 0;
           if (tilecol == 0 || 
               ((Math.abs(tilecol) > 0 &&
                 Math.abs((pointOnMap.getX() -
                 tileOffsetX) / tilecol - tile.getTileImageWidth()) < 2)))
           {
             sx = tileOffsetX + 
                  tilecol * tile.getTileImageWidth();
           }
           else
             sx = (int)Math.round(pointOnMap.getX());

           if (tilerow == 0 ||
               (Math.abs(tilerow) > 0 &&
                Math.abs((pointOnMap.getY() -
                tileOffsetY) / tilerow - 
                tile.getTileImageHeight()) < 2))
           {
             sy = tileOffsetY + 
                  tilerow * tile.getTileImageHeight();
           }
           else
             sy = (int)Math.round(pointOnMap.getY());
 
           // The result is the union of the snapped pixel rectangles of all in-bound tiles; it
           // stays null if every tile is out of bound.
           if (i == 0 || deviceMapMBR == null)
             deviceMapMBR = 
               new Rectangle2D.Float(sx, sy, 0, 0);
           else
             deviceMapMBR.add(sx, sy);
           deviceMapMBR.add(sx + tile.getTileImageWidth(),
                           sy + tile.getTileImageHeight());
        }

       return deviceMapMBR;
    }

    private Image renderMap(ZoomLevelDefinition zl, Rectangle2D mbr,
                   int imageFormat, Properties props)
       throws OMSException
    {
       long wrapOffset = 0;

      if (this.config.isClientSideTileAccess() == true)
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06059"));

       // Pixels = tile image pixels per map unit times the extent. Example: a 256 px tile covering
       // 1000 units and an mbr 3000 units wide give 768 px.
       int mapWidth = (int)Math.round(
         (zl.tileImageWidth * mbr.getWidth() / zl.tileWidth));
       int mapHeight = (int)Math.round(
         (zl.tileImageHeight * mbr.getHeight() / zl.tileHeight));

       long t0 = System.currentTimeMillis();
       Tile tile = null;
       boolean doWrap = false;
       int wrapSrid = -1;

       String borderCrossValue = props.getProperty("wraparound", "false");
       if (borderCrossValue.equalsIgnoreCase("true"))
       {
         doWrap = true;
         wrapSrid = Integer.parseInt(props.getProperty("srid", "-1"));
       }

       //fetch the tiles first
       TileIterator iter;
       // With wraparound the iterator covers the whole x range of the SRS bounds at the requested
       // y range, so one full world width of tiles is fetched; the srid comes from props and
       // defaults to -1.
       if (doWrap)
       {
         double[] bounds = new double[4];
         SRS.getSRSBounds(wrapSrid, bounds);
         Rectangle2D adjMBR = new Rectangle2D.Double(bounds[0], mbr.getMinY(),
                                                     bounds[2] - bounds[0],
                                                     mbr.getHeight());
         iter = new TileIterator(this, zl, adjMBR, -1, -1);
       }
       else
         iter = new TileIterator(this, zl, mbr, -1, -1);
       ArrayList tiles = iter.getAllTiles();
       // Blank tiles are shown for failures, and no first-tile timing probe runs for interactive
       // maps.
       fetchTiles(tiles, true, null, false, false);
       // Fetching returns early when fetchers are being stopped, so the tile list may be
       // incomplete; do not render it.
       if (this.tilesBeingFetched.shouldStopFetchers())
         throw new OMSException(MSBundle.getMsg("MAPVIEWER-06040"));

       this.log.finer("time to fetch tiles:" + 
                      (System.currentTimeMillis() - t0));
       long t1 = System.currentTimeMillis();

       Graphics2D g = null;
       int imagetype = BufferedImage.TYPE_INT_RGB;
       // Format 14 and Mac OS X get an alpha channel; every other case is opaque RGB.
       if (VisContext.MAC_OS_X || imageFormat == 14)
         imagetype = BufferedImage.TYPE_INT_ARGB;
       BufferedImage img = new BufferedImage(mapWidth, mapHeight, imagetype);
       g = img.createGraphics();

       Rectangle2D deviceMapMBR = null;
       if (doWrap)
       {
           deviceMapMBR = 
             getValidDeviceMapMBR(mbr, mapWidth, mapHeight, tiles);
           // Pixel width of all fetched tiles, which span the full SRS x range, is the repeat
           // distance for wrapped copies.
           wrapOffset = (int)deviceMapMBR.getWidth();
           this.log.finer("Actual MBR on device: [minx] " +
               deviceMapMBR.getMinX() + ", [miny] " +
               deviceMapMBR.getMinY() + ", [maxx] " +
               deviceMapMBR.getMaxX() + ", [maxy] " +
               deviceMapMBR.getMaxY() + ".");
       }

       //The tile offset on device map (left-up corner)
       int tileOffsetX = 0;
       int tileOffsetY = 0;

       //render the tile to the image
       for (int i = 0; i < tiles.size(); i ++)
       {
         tile = (Tile)tiles.get(i);
         Rectangle2D tileBoundingBox = tile.getTileBoundingBox();

         Point2D pointOnMap = 
           this.getTileLocationOnMap(mbr, mapWidth, mapHeight, tileBoundingBox);
         if (i == 0)
         {
           tileOffsetX = (int)Math.round(pointOnMap.getX());
           tileOffsetY = (int)Math.round(pointOnMap.getY());
         }
         
         if (tile.outOfBound())
           continue;

         int tilecol = (int)Math.round((pointOnMap.getX() - tileOffsetX) / 
                                       tile.getTileImageWidth());
         int tilerow = (int)Math.round((pointOnMap.getY() - tileOffsetY) / 
                                       tile.getTileImageHeight());

         int sx = 0;
         int sy = 0;
         // Same grid snapping as in getValidDeviceMapMBR, so the tiles drawn here line up with the
         // device extent that fixed wrapOffset.
         if (tilecol == 0 || 
             ((Math.abs(tilecol) > 0 &&
               Math.abs((pointOnMap.getX() -
               tileOffsetX) / tilecol - tile.getTileImageWidth()) < 2)))
           sx = tileOffsetX + 
                tilecol * tile.getTileImageWidth();
         else
           sx = (int)Math.round(pointOnMap.getX());
         if (tilerow == 0 ||
             (Math.abs(tilerow) > 0 &&
             Math.abs((pointOnMap.getY() -
             tileOffsetY) / tilerow - 
             tile.getTileImageHeight()) < 2))
           sy = tileOffsetY + 
                tilerow * tile.getTileImageHeight();
         else
           sy = (int)Math.round(pointOnMap.getY());
         int w = tile.getTileImageWidth();
         int h = tile.getTileImageHeight();
         g.drawImage(tile.getTileImage(), sx, sy, w, h, null);
         // Copies of the tile are repeated one device world width apart in both directions.
         // Example: sx 100, w 256, wrapOffset 1024, mapWidth 3000: leftwards, -924 is not beyond
         // -256, so none; rightwards, copies go at 1124 and 2148, then 3172 stops the loop.
         if (doWrap && wrapOffset > 0)
         {
            int wx = sx - (int)wrapOffset;
            // Keep drawing to the left while any part of the copy, from wx to wx + w, can still
            // reach x >= 0.
            while (wx > -w)
            {
              g.drawImage(tile.getTileImage(), wx, sy, w, h, null);
              wx -= wrapOffset;
            }
            wx = sx + (int)wrapOffset;
            while (wx < mapWidth)
            {
              g.drawImage(tile.getTileImage(), wx, sy, w, h, null);
              wx += wrapOffset;
            }
         }
         g.setColor(Color.RED);
         // Each tile's image is released once drawn, so memory is held for only one tile image at
         // a time during rendering.
         tile.clearImage();
       }
       tiles.clear();
       g.dispose();
       this.log.finer("time to render map:" + 
                      (System.currentTimeMillis() - t1));
       return img;
    }

    private Point2D getTileLocationOnMap(Rectangle2D mapMBR, int mapImageWidth, 
                                         int mapImageHeight, 
                                         Rectangle2D tileMBR)
    {
      // Image y grows downwards while map y grows upwards, so dy is measured from the map's maxY
      // to the tile's maxY. Example: map maxY 100, tile maxY 80, height 200 units drawn in 400 px
      // gives dy = 40.
      double dx = 
        (tileMBR.getMinX() - mapMBR.getMinX()) * 
          mapImageWidth / mapMBR.getWidth();
      double dy = 
        (mapMBR.getMaxY() - tileMBR.getMaxY()) * 
          mapImageHeight / mapMBR.getHeight();
      return new Point2D.Double(dx, dy);
    }

    private void createDirsForZoomLevels() throws OMSException
    {
        ZoomLevelDefinition[] zdls = config.zoomLevels.getAllZoomLevels();
        if( zdls == null )
            return;
        for(int i = 0; i < zdls.length; i ++)
            Util.createDirectory(config.cacheRoot+zdls[i].level);
    }

    private Rectangle2D getBoundingBox(int tileLevel, 
                                       double centerX, double centerY, 
                                       int width, int height) 
      throws OMSException
    {
        ZoomLevelDefinition zdl = config.zoomLevels.getZoomLevel(tileLevel);
        if (zdl == null)
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06041") + 
                                 "(" + tileLevel + ")");
        //to simplify the returned bounding box, we assume that the returned
        //map will have at most the given width (or height)
        double mapTileWidth = zdl.tileWidth;
        double mapTileHeight = zdl.tileHeight;
        int mapTileImageHeight = zdl.tileImageHeight;
        //the ratio of mapTileImageWidth, mapTileImageHeight is considered same as the
        //ratio of mapTileWidth, mapTileHeight
        double displayWidth = width * mapTileWidth / zdl.tileImageWidth;
        double displayHeight = height * mapTileHeight / mapTileImageHeight;

        return new Rectangle2D.Double(
            centerX - displayWidth / 2,
            centerY - displayHeight / 2,
            displayWidth, displayHeight);
    }

    private void fetchTiles(ArrayList tiles, boolean showBlankTile, 
                            TileAdminTask task,
                            boolean firstTimeInit, boolean deleteExistingTile)
      throws OMSException 
    {
      if (tiles.size() == 0)
        return;
      TaskProgress tp = null;
      if (task != null)
        tp = 
          task.getProgressByZoomLevel(((Tile)tiles.get(0)).getZoomLevel());

      long timeCostForAllTiles = System.currentTimeMillis();
      
      int i = 0;
      // With more than one thread, tiles are fetched one at a time until one really starts a
      // fetcher; its elapsed time divided by the thread count becomes the pool's start delay.
      // Example: 800 ms with 4 threads gives 200 ms.
      if (this.config.concurrentThreads > 1 && firstTimeInit &&
          tiles != null && tiles.size() > 0)
      {
        // fetch the first tile alone to measure the delay for the pool
        long timeCost = 0;
        for (; i < tiles.size(); i ++)
        {
          log.finest("fetching tile "+(i+1)+" of "+tiles.size());

          if (this.tilesBeingFetched.shouldStopFetchers() || 
              (task != null && task.shouldStop()))
            return;

          Tile tile = (Tile)tiles.get(i);
          //Time now
          long t0 = System.currentTimeMillis();
          if (deleteExistingTile)
            this.config.tileStorage.deleteTile(tile);
          tile.fetchTile(tilesBeingFetched, fetcherPool, 
                  false, isOnLine, false, task);
          // Tiles served without a fetcher give no timing, so the next tile is tried.
          if (tile.tileFetcherIsNull())
            continue;

          tile.joinTileFetcher();
          timeCost = (System.currentTimeMillis() - t0) /
                     this.config.concurrentThreads;

          this.fetcherPool.setInitDelay(timeCost, this.config.concurrentThreads);
          break;
        }
        // Skip the tile already fetched and joined above; if no fetcher was ever started, i passes
        // the list size and the second loop does nothing.
        i ++;
      }

      for (; i < tiles.size(); i ++)
      {
        if (this.tilesBeingFetched.shouldStopFetchers() || 
            (task != null && task.shouldStop()))
          break;
        Tile tile = (Tile)tiles.get(i);
        if (deleteExistingTile)
          this.config.tileStorage.deleteTile(tile);
        tile.fetchTile(tilesBeingFetched, fetcherPool, 
                       showBlankTile, isOnLine, false, task);
        log.finest("fetching tile "+(i+1)+" of "+tiles.size());
      }
      
      //wait for all fetchers to finish, or abort them when stopping

      if (this.tilesBeingFetched.shouldStopFetchers() || 
          (task != null && task.shouldStop()))
        this.fetcherPool.abort();
      else
      {
        // Progress advances per joined tile and records its mesh X and Y; a resumed task starts
        // its TileIterator from those values.
        for (i = 0; i < tiles.size(); i ++)
        {
          Tile tile = (Tile)tiles.get(i);
          tile.joinTileFetcher();

          if (tp != null)
          {
            tp.setProcessInfo(tp.getProcessedTileNumber() + 1, tile.getMeshCode().getMeshX(),
                              tile.getMeshCode().getMeshY());
          }
        }
      }
      if (task != null && task.shouldUpdateStatus())
        TileAdminTaskManager.updateTask(task);

      if (task != null)
      {
        // Stored in seconds per tile. Example: 5000 ms for 50 tiles gives 0.1.
        timeCostForAllTiles = System.currentTimeMillis() - timeCostForAllTiles;
        task.setTimeCostPerTile(
          (double)timeCostForAllTiles / (1000.0 * tiles.size()));
      }
    }

    private boolean accessIsAllowed(Tile tile, HttpServletRequest request)
    {
      // Client-side access always denies server-side tile serving.
      if (this.config.isClientSideTileAccess() == true)
        return false;

      if (this.config.securityConstraint == null)
        return true;
      return this.config.securityConstraint.isAllowed(
        request, tile.getZoomLevel(), tile.getTileBoundingBox());
    }

    public Tile getCachedBlankTile(int zoomLevel, int imageFormat)
    {
      // Format 7 and 22 have their own arrays; every other format uses the png array.
      switch (imageFormat)
      {
      case 7:
        return this.gifBlankTiles[zoomLevel];
      case 22:
        return this.jpgBlankTiles[zoomLevel];
      default:
        return this.pngBlankTiles[zoomLevel];
      }
    }

    public void addCachedBlankTile(Tile tile)
    {
      // Tiles without image bytes are never kept as the shared blank tile.
      if (tile.getTileImageBytes() == null ||
          tile.getTileImageBytes().length == 0)
        return;
      int zoomLevel = tile.getTileDefinition().getZoomLevel();
      switch (tile.getTileDefinition().getImageFormat())
      {
      case 7:
        // The first blank tile per level and format is kept; later ones drop their image.
        if (this.gifBlankTiles[zoomLevel] == null)
          this.gifBlankTiles[zoomLevel] = tile;
        else
          tile.clearImage();
        break;
      case 22:
        if (this.jpgBlankTiles[zoomLevel] == null)
          this.jpgBlankTiles[zoomLevel] = tile;
        else
          tile.clearImage();
        break;
      default:
        if (this.pngBlankTiles[zoomLevel] == null)
          this.pngBlankTiles[zoomLevel] = tile;
        else
          tile.clearImage();
      }
    }

    private synchronized void updateCacheSizeFile(int zoomLevel)
    {
    	if (config.storeTilesInDB())
    		return;
      //check if size.log file exists, if not, we assume the 
      //cacheRoot folder has been just deleted 
      if (this.shouldResetCacheSize(zoomLevel))
      {
        this.cacheSizeArray[zoomLevel] = 0;
        this.tileCountArray[zoomLevel] = 0;
      }

      BufferedWriter writer = null;
      String fileName = this.config.cacheRoot + zoomLevel + 
                        File.separator + MapCache.SIZE_FILE_NAME;
      try
      {
        writer = 
          new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(fileName)));
        // Overwrites the file with a single "size,count" line, the format
        // loadCacheSizeFromFileSystem parses.
        writer.write(
          this.cacheSizeArray[zoomLevel] + "," + 
          this.tileCountArray[zoomLevel]);
      }
      catch (IOException ex)
      {
        this.log.severe("Cannot create cache size file " + fileName);
        this.log.log(Level.SEVERE, ex.getMessage(), ex);
      }
      finally
      {
        try
        {
          if (writer != null)
            writer.close();
        }
        catch (Exception ex)
        {
        }
      }
    }

    public synchronized void checkCacheSize(int zoomLevel)
    {
      if (this.shouldResetCacheSize(zoomLevel))
      {
        this.cacheSizeArray[zoomLevel] = 0;
        this.tileCountArray[zoomLevel] = 0;
      }
    }

    public synchronized void changeCacheSize(
      int zoomLevel, long size, int count)
    {
      // A negative running size resets both counters to 0 rather than keeping a negative value.
      this.cacheSizeArray[zoomLevel] += size;
      this.tileCountArray[zoomLevel] += count;
      if (this.cacheSizeArray[zoomLevel] < 0)
      {
        this.cacheSizeArray[zoomLevel] = 0;
        this.tileCountArray[zoomLevel] = 0;
      }
      this.updateCacheSizeFile(zoomLevel);
      //start the tile remover if cache size exceeds the limit
      //save an extra buffer of about 1K
      if (this.tilesRemover == null && this.config.maxCacheSize > 0 && 
          (this.config.maxCacheSize - CACHE_SIZE_BUFFER) < 
           getTotalCacheSize())
      {
          this.tilesRemover = new TilesRemover(this);
          this.tilesRemover.start();
      }
    }

    public long getCacheSizeByZoomLevel(int zoomLevel)
    {
        return this.cacheSizeArray[zoomLevel];
    }

    public long getTileCountByZoomLevel(int zoomLevel)
    {
      return this.tileCountArray[zoomLevel];
    }

    public int[] getVisibleZoomLevelRange(
      double minScale, double maxScale, String scaleType)
     throws OMSException
     {
        double h0 = 0, h1 = 0;
        if ("MAPVIEWER_NATIVE".equalsIgnoreCase(scaleType))
        {
          h0 = this.getTileHeightByNativeScale(minScale);
          h1 = this.getTileHeightByNativeScale(maxScale);
        }
        else
        {
          h0 = this.getTileHeightByRatioScale(minScale);
          h1 = this.getTileHeightByRatioScale(maxScale);
        }

        int tlevel0 = -1, tlevel1 = -1;
        //h0 (minScale) should >= tileHeight(tlevel0)
        for (int i = 0; i < config.getZoomLevels().getZoomLevelsCount(); i ++)
        {
          // The first level, counting up from 0, whose tile height is at most h0 is the low end of
          // the range.
          if (h0 >= config.getZoomLevels().getZoomLevel(i).getTileHeight())
          {
            tlevel0 = i;
            break;
          }
        }

        // The last level, counting down from the top, whose tile height is at least h1 is the high
        // end.
        for (int i = config.getZoomLevels().getZoomLevelsCount() -1;
             i >= 0; i --)
        {
          if (h1 <= config.getZoomLevels().getZoomLevel(i).getTileHeight())
          {
            tlevel1 = i;
            break;
          }
        }

        //no valid zoom level range if either end was not found
        if (tlevel0 < 0 || tlevel1 < 0)
          return null;

        return new int[] {tlevel0, tlevel1};
     }

    public double getTileHeightByRatioScale(double ratioScale)
      throws OMSException
    {
      double mapUnitInInches = Util.getInchesPerUnit(config.coordinateSystem,
                                                     config.coordinateSystem.srs);
      // A coordinate unit with no inch conversion gives 0 instead of dividing by zero.
      if (mapUnitInInches == 0) //Unsupported coordinate unit.
        return 0;
      // The result equals tileImageHeight * ratioScale / (DPI * inchesPerUnit). Example: 256 px,
      // ratio 10000, DPI 96, 39.37 inches per unit gives about 677.3.
      double pixelsPerUnit = SRS.getDPI() / ratioScale  * mapUnitInInches;
      int tileImageHeight = this.config.getTileImageHeight();
      return tileImageHeight / pixelsPerUnit;
    }

    public double getTileHeightByNativeScale(double nativeScale)
    {
      int tileImageHeight = this.config.getTileImageHeight();
      // Example: native scale 1000, 256 px tiles, DPI 96 gives about 2666.7.
      return nativeScale * tileImageHeight / SRS.getDPI();
    }

    private long getTotalTileNumber() 
    {
      long tileNumber = 0;
      for (int i = 0; i < this.tileCountArray.length; i ++)
        tileNumber += this.tileCountArray[i];
      return tileNumber;
    }

    public long getTotalCacheSize() 
    {
      long totalSize = 0;
      for (int i = 0; i < cacheSizeArray.length; i ++)
        totalSize += cacheSizeArray[i];
      return totalSize;
    }

    public int getEstimatedTileSizeOnDisk()
    {
      // Average of the recorded sizes when any tile is counted; otherwise a 10000-byte default
      // scaled by the zoom level 0 tile image size against 256x256.
      long tileNumber = getTotalTileNumber();
      if (tileNumber > 0)
        return (int)(getTotalCacheSize() / tileNumber);

      //default estimate per image format, scaled by the tile image
      //size of zoom level 0 relative to 256x256
      int defaultTileSize = 0;
      if (config.getImageFormat() == 22)
        defaultTileSize = 10000; //10 KB
      else if (config.getImageFormat() == 7)
        defaultTileSize = 10000;
      else if (config.getImageFormat() == 14)
        defaultTileSize = 10000;
      ZoomLevelDefinition zdl = config.zoomLevels.getZoomLevel(0);
      // Integer arithmetic runs left to right. Example: 512x512 gives 10000*512/256 = 20000, then
      // *512/256 = 40000. Formats other than 22, 7 and 14 give 0.
      return defaultTileSize * zdl.tileImageHeight / 256 * zdl.tileImageWidth / 256; 
    }

    public void clearTilesRemover()
    {
        this.tilesRemover = null;
    }

    //Call me with mutual exclusion
    private boolean shouldResetCacheSize(int zoomLevel)
    {
        // size.log present means the counters are kept. A missing zoom-level folder is created and
        // counters reset. An existing folder resets them only if no entry name contains "_".
        String fileName = config.cacheRoot +
                          File.separator + zoomLevel + File.separator +
                          MapCache.SIZE_FILE_NAME;
        File file = new File(fileName);
        if (file.exists())
          return false;

        fileName = config.cacheRoot + File.separator + zoomLevel;
        file = new File(fileName);
        if (!file.exists())
        {
          try
          {
            Util.createDirectory(fileName);
          }
          catch (Exception ex)
          {
            this.log.log(Level.FINER, ex.getMessage(), ex);
          }
          return true;
        }
        else
        {
          String[] files = file.list();
          for (int i = 0; i < files.length; i ++)
          {
            int pos = files[i].indexOf("_");
            if (pos >= 0)
              return false;
          }
          return true;
        }
    }

    private void loadCacheSizeFromFileSystem()
    {
      // Read the size log of each zoom level, creating it if missing
      for(int zoomLevel = 0;
          zoomLevel < config.getZoomLevels().getZoomLevelsCount();
          zoomLevel ++)
      {
        long cacheSize = 0;
        long cacheTileCount = 0;

        String fileName = this.config.cacheRoot + zoomLevel + 
                          File.separator + MapCache.SIZE_FILE_NAME;
        File file = new File(fileName);
        // A missing size log is created as "0,0"; this needs the zoom-level folder made earlier in
        // the constructor.
        if( !file.exists() )
        {
          BufferedWriter writer = null;
          try
          {
            writer = 
              new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(fileName)));
            writer.write("0" + "," + "0");
          }
          catch (IOException ex)
          {
            this.log.severe("Cannot create cache size file " + fileName);
            this.log.log(Level.SEVERE, ex.getMessage(), ex);
          }
          finally
          {
            try
            {
              if (writer != null)
                writer.close();
            }
            catch (IOException ex1)
            {
            }
          }
        }
        else
        {
          BufferedReader reader = null;
          try
          {
            reader = 
              new BufferedReader(
                new InputStreamReader(new FileInputStream(fileName)));
            String sizeLog = reader.readLine();
            if (sizeLog == null)
            {
              cacheSize = 0;
              cacheTileCount = 0;
            }
            else
            {
              // Both values are parsed in order; if the count is missing or bad, the size already
              // parsed is kept and the count stays 0. An empty file gives 0 and 0.
              String[] values = sizeLog.split(","); 
              try
              {
                  cacheSize = Long.parseLong(values[0]);
                  cacheTileCount = Long.parseLong(values[1]);
              }
              catch (Exception ex) // keep whatever could be parsed
              {
              }
            }
          }
          catch (IOException ex)
          {
            this.log.severe("Cannot read cache size file " + fileName);
            this.log.log(Level.SEVERE, ex.getMessage(), ex);
          }
          finally
          {
            try
            {
              if (reader != null)
                reader.close();
            }
            catch (IOException ex1)
            {
            }
          }
        }
        cacheSizeArray[zoomLevel] = cacheSize;
        tileCountArray[zoomLevel] = cacheTileCount;
      }
    }

    private void loadOffLineImagesFromAdapterJar() {
        try
        {
            if (this.config.adapterClassPathIsEmpty())
                return;

            try (JarFile adapterJar = new JarFile(this.config.adapterClassPath))
            {
                if (adapterJar == null)
                    return;
                for (Enumeration enums=adapterJar.entries(); enums.hasMoreElements();)
                {
                    JarEntry entry = (JarEntry)enums.nextElement();
                    // Entries named "offline.*" are copied into cacheRoot; the first one already on
                    // disk ends the copy for all remaining entries.
                    if (entry.getName().startsWith("offline."))
                    {
                        File image = new File(this.config.cacheRoot + entry.getName());
                        if (image.exists())
                            return;
                        try (InputStream in = adapterJar.getInputStream(entry);
                             FileOutputStream fos = 
                                 new FileOutputStream(image.getAbsolutePath()))
                        {
                            byte[] buf = new byte[100];
                            int len = in.read(buf);
                            while (len > 0)
                            {
                                fos.write(buf, 0, len);
                                len = in.read(buf);
                            }
                        }
                    }
                }
            }
        } 
        catch (IOException ex) 
        {
            this.log.warning("Cannot load the offline image from "+
                              "the adapter jar file: "+
                              this.config.adapterClassPath);
            this.log.log(Level.WARNING, ex.getMessage(), ex);
        }
    }

}
