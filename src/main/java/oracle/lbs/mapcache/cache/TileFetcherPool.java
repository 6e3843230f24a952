package oracle.lbs.mapcache.cache;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcache.admin.TileAdminTask;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapcache.config.ZoomLevelDefinition;
import oracle.lbs.mapcommon.MapRequest;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.mapviewer.share.util.LogFactory;

/**
 * The fetcher threads of a tile layer. A fetcher gets the image of a tile from the layer's map
 * source -- rendered by the host map server for an internal source, downloaded through the
 * adapter for an external one -- and saves it in the tile storage. An internal layer that
 * fetches larger tiles renders the block of tiles around the tile as one image and saves every
 * tile of it.
 */
public class TileFetcherPool
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);

  private final CacheInstanceConfig config;
  private final SynchronizedTileTable tilesBeingFetched;
  private final ExecutorService threads;
  private final List<Future<?>> started = new ArrayList<Future<?>>();
  private long initDelay = 0;
  private long nextStart = 0;

  public TileFetcherPool(CacheInstanceConfig config, SynchronizedTileTable tilesBeingFetched)
  {
    this.config = config;
    this.tilesBeingFetched = tilesBeingFetched;
    this.threads = Executors.newFixedThreadPool(Math.max(1, config.concurrentThreads), r ->
    {
      Thread t = new Thread(r, "tile fetcher " + config.getFullName());
      t.setDaemon(true);
      return t;
    });
  }

  /**
   * Sets the time between the starts of two fetchers when the layer delays its requests.
   */
  public synchronized void setInitDelay(long delay, int threadCount)
  {
    initDelay = delay;
  }

  /**
   * Stops the fetchers that have not finished.
   */
  public synchronized void abort()
  {
    for (Future<?> f : started)
      f.cancel(true);
    started.clear();
  }

  /**
   * Starts (or joins) the fetch of a tile. The result maps the keys of the tiles fetched to their
   * images.
   */
  Future<Map<String, byte[]>> fetch(Tile tile, TileAdminTask task)
  {
    ZoomLevelDefinition zl = tile.zoomLevelDef;
    boolean larger = config.isInternal && config.fetchUpperLevelTile
        && (zl.upperLevelXFactor > 1 || zl.upperLevelYFactor > 1);
    long x = tile.getTileX(), y = tile.getTileY();
    Tile target = larger
        ? new Tile(tile.getCache(), zl, x - x % zl.upperLevelXFactor, y - y % zl.upperLevelYFactor, true)
        : tile;
    Object[] fetch = tilesBeingFetched.getOrAdd(target.getKey() + (larger ? "_upper" : ""),
        () -> fetchImages(target));
    @SuppressWarnings("unchecked")
    Future<Map<String, byte[]>> future = (Future<Map<String, byte[]>>) fetch[0];
    if (fetch[1] == Boolean.TRUE)
    {
      synchronized (this)
      {
        started.removeIf(Future::isDone);
        started.add(future);
      }
      threads.execute((FutureTask<?>) future);
    }
    return future;
  }

  private Map<String, byte[]> fetchImages(Tile tile) throws Exception
  {
    waitForTurn();
    Map<String, byte[]> images = new HashMap<String, byte[]>();
    if (tilesBeingFetched.shouldStopFetchers())
      return images;
    if (!config.isInternal)
    {
      byte[] bytes = config.externalMapAdapter.getTileImageBytes(tile.getTileDefinition());
      save(tile, bytes, images);
      return images;
    }
    MapRequest request = config.createMapRequest();
    Rectangle2D box = tile.getTileBoundingBox();
    request.setDeviceSize(new Dimension(tile.getTileImageWidth(), tile.getTileImageHeight()));
    request.setQueryWindow(box.getMinX(), box.getMinY(), box.getMaxX(), box.getMaxY());
    BufferedImage image = RealWorker.processMapRequest(request);
    if (!tile.isUpperLevelTile())
    {
      save(tile, Tile.encode(image, config.imageFormat, Tile.background(config)), images);
      return images;
    }
    ZoomLevelDefinition zl = tile.zoomLevelDef;
    MeshCode[][] children = tile.getMeshCode().getChildrenMeshCodes();
    for (int row = 0; row < children.length; row++)
    {
      for (int col = 0; col < children[row].length; col++)
      {
        Tile child = new Tile(tile.getCache(), zl, children[row][col].getMeshX(),
            children[row][col].getMeshY(), false);
        if (child.outOfBound())
          continue;
        BufferedImage part = image.getSubimage(col * zl.tileImageWidth, row * zl.tileImageHeight,
            zl.tileImageWidth, zl.tileImageHeight);
        save(child, Tile.encode(part, config.imageFormat, Tile.background(config)), images);
      }
    }
    return images;
  }

  private void save(Tile tile, byte[] bytes, Map<String, byte[]> images)
  {
    tile.setTileImageBytes(bytes);
    images.put(tile.getKey(), bytes);
    try
    {
      config.tileStorage.saveTile(tile);
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot save tile " + tile.getKey() + " of " + config.getFullName(), e);
    }
  }

  /**
   * With delayed requests, fetchers start at least the init delay apart.
   */
  private void waitForTurn() throws InterruptedException
  {
    long wait;
    synchronized (this)
    {
      if (!config.delayRequests || initDelay <= 0)
        return;
      long now = System.currentTimeMillis();
      wait = Math.max(0, nextStart - now);
      nextStart = Math.max(now, nextStart) + initDelay;
    }
    Thread.sleep(wait);
  }
}
