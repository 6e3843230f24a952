package oracle.lbs.mapcache.cache;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import oracle.lbs.mapcache.admin.TileAdminTask;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapcache.config.CoordinateSystem;
import oracle.lbs.mapcache.config.ZoomLevelDefinition;
import oracle.lbs.mapcache.storage.TileStorage;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.OMSException;
import oracle.mapviewer.share.mapcache.TileDefinition;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.Quantizer;

/**
 * A tile of a tile layer: its place in the tile grid of a zoom level and its image. A larger
 * ("upper level") tile covers upperLevelXFactor x upperLevelYFactor tiles of its level; it is
 * rendered as one image and cut into them.
 */
public class Tile
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);

  public ZoomLevelDefinition zoomLevelDef;
  private final MapCache cache;
  private final MeshCode meshCode;
  private final boolean upperLevelTile;
  private byte[] imageBytes;
  private Image image;
  private long lastModified;
  private Future<Map<String, byte[]>> fetcher;
  private boolean showBlankTile;

  public Tile(MapCache cache, long meshX, long meshY, int level) throws OMSException
  {
    this(cache, zoomLevel(cache, level), meshX, meshY, false);
  }

  /**
   * The tile that holds the point x, y.
   */
  public Tile(MapCache cache, double x, double y, int level) throws OMSException
  {
    this(cache, zoomLevel(cache, level), column(zoomLevel(cache, level), x),
        row(zoomLevel(cache, level), y), false);
  }

  /**
   * The tile of a mesh code string, "column_row" or the full path "cx_cy/.../rx_ry".
   */
  public Tile(MapCache cache, String inc, int level) throws OMSException
  {
    this(cache, zoomLevel(cache, level), meshCodePart(zoomLevel(cache, level), inc, 0),
        meshCodePart(zoomLevel(cache, level), inc, 1), false);
  }

  Tile(MapCache cache, ZoomLevelDefinition zl, long meshX, long meshY, boolean upperLevelTile)
  {
    this.cache = cache;
    this.zoomLevelDef = zl;
    this.upperLevelTile = upperLevelTile;
    this.meshCode = upperLevelTile
        ? new MeshCode(zl, meshX, meshY, zl.upperLevelXFactor, zl.upperLevelYFactor)
        : new MeshCode(zl, meshX, meshY, 1, 1);
  }

  private static ZoomLevelDefinition zoomLevel(MapCache cache, int level) throws OMSException
  {
    ZoomLevelDefinition zl = cache.config.zoomLevels.getZoomLevel(level);
    if (zl == null)
      throw new OMSException(MSBundle.getMsg("MAPVIEWER-06041") + "(" + level + ")");
    return zl;
  }

  static long column(ZoomLevelDefinition zl, double x)
  {
    return (long) Math.floor((x - zl.coordinateSystem.minX) / zl.tileWidth);
  }

  static long row(ZoomLevelDefinition zl, double y)
  {
    return (long) Math.floor((y - zl.coordinateSystem.minY) / zl.tileHeight);
  }

  private static long meshCodePart(ZoomLevelDefinition zl, String inc, int part)
    throws OMSException
  {
    String[] cells = (inc == null ? "" : inc.trim()).split("[/\\\\]");
    if (cells.length > zl.meshCodeLength)
      throw new OMSException("Invalid tile mesh code: " + inc);
    long value = 0;
    try
    {
      for (int i = 0; i < cells.length; i++)
      {
        long v = Long.parseLong(cells[i].split("_")[part]);
        value += cells.length == 1 ? v : v * zl.tilesPerMeshX[zl.meshCodeLength - cells.length + i];
      }
    }
    catch (RuntimeException e)
    {
      throw new OMSException("Invalid tile mesh code: " + inc);
    }
    return value;
  }

  /**
   * Gets the tile: from the tile storage when it is there, else from the layer's map source
   * through the fetcher pool (waiting for it when wait is set), else a blank tile when the layer
   * is offline or the tile lies outside the layer.
   */
  public void fetchTile(SynchronizedTileTable tilesBeingFetched, TileFetcherPool fetcherPool,
      boolean showBlankTile, boolean isOnLine, boolean wait, TileAdminTask task)
    throws OMSException
  {
    this.showBlankTile = showBlankTile;
    if (outOfBound() || tilesBeingFetched.shouldStopFetchers())
    {
      fetchBlankTile(tilesBeingFetched);
      return;
    }
    TileStorage storage = cache.config.tileStorage;
    if (storage.tileExists(this))
    {
      storage.readTile(this);
      if (imageBytes != null)
        return;
    }
    if (!isOnLine)
    {
      fetchBlankTile(tilesBeingFetched);
      return;
    }
    fetcher = fetcherPool.fetch(this, task);
    if (wait)
    {
      joinTileFetcher();
      if (imageBytes == null)
        throw new OMSException("Cannot fetch tile " + getKey() + " of tile layer "
            + cache.config.getFullName());
    }
  }

  /**
   * Gives the tile the blank image of its level, as stored for the layer or made from the
   * layer's background.
   */
  public void fetchBlankTile(SynchronizedTileTable tilesBeingFetched)
  {
    CacheInstanceConfig config = cache.config;
    int level = zoomLevelDef.level;
    boolean clientSide = config.isClientSideTileAccess();
    Tile cached = clientSide ? null : cache.getCachedBlankTile(level, config.imageFormat);
    if (cached != null)
    {
      imageBytes = cached.imageBytes;
      return;
    }
    byte[] bytes = null;
    try
    {
      bytes = config.tileStorage.readBlankTile(level);
      if (bytes == null)
        bytes = config.tileStorage.readBlankTile(TileStorage.ROOT_BLANK_TILE_LEVEL);
      if (bytes == null)
      {
        BufferedImage blank = new BufferedImage(zoomLevelDef.tileImageWidth,
            zoomLevelDef.tileImageHeight, BufferedImage.TYPE_INT_ARGB);
        bytes = encode(blank, config.imageFormat, background(config));
        if (!clientSide)
          config.tileStorage.saveBlankTile(level, bytes);
      }
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot make the blank tile of " + config.getFullName(), e);
      return;
    }
    imageBytes = bytes;
    if (!clientSide)
    {
      Tile blank = new Tile(cache, zoomLevelDef, -1, -1, false);
      blank.imageBytes = bytes;
      cache.addCachedBlankTile(blank);
    }
  }

  /**
   * Encodes an image in an image format (7 GIF, 14 PNG, 22 JPEG, 26 8-bit PNG), over a background
   * colour when one is given; JPEG, which has no transparency, gets white when none is given.
   */
  public static byte[] encode(BufferedImage img, int format, Color background) throws IOException
  {
    if (format == 22 && background == null)
      background = Color.WHITE;
    if (background != null)
    {
      BufferedImage filled = new BufferedImage(img.getWidth(), img.getHeight(),
          format == 22 ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
      Graphics2D g = filled.createGraphics();
      g.setColor(background);
      g.fillRect(0, 0, img.getWidth(), img.getHeight());
      g.drawImage(img, 0, 0, null);
      g.dispose();
      img = filled;
    }
    if (format == 26)
      img = Quantizer.rgb24to8(img, null, false);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (!ImageIO.write(img, format == 7 ? "gif" : format == 22 ? "jpeg" : "png", out))
      throw new IOException("No image writer for format " + format);
    return out.toByteArray();
  }

  /** The background of the layer's tiles, null for a transparent layer. */
  static Color background(CacheInstanceConfig config)
  {
    return config.transparent ? null : config.backGroundColor;
  }

  public boolean tileFetcherIsNull()
  {
    return fetcher == null;
  }

  /**
   * Waits for the fetcher of the tile and takes the image it got; without one, and with blank
   * tiles asked for, the tile gets the blank image.
   */
  public void joinTileFetcher()
  {
    if (fetcher != null && imageBytes == null)
    {
      try
      {
        Map<String, byte[]> images = fetcher.get();
        if (images != null)
          imageBytes = images.get(getKey());
      }
      catch (Exception e)
      {
        log.log(Level.FINER, "Tile fetch failed: " + getKey(), e);
      }
    }
    if (imageBytes == null && showBlankTile)
      fetchBlankTile(null);
  }

  /** The key of the tile among the tiles of its layer: level_column_row. */
  String getKey()
  {
    return zoomLevelDef.level + "_" + meshCode.getMeshX() + "_" + meshCode.getMeshY();
  }

  public Rectangle2D getTileBoundingBox()
  {
    CoordinateSystem cs = zoomLevelDef.coordinateSystem;
    int fx = upperLevelTile ? zoomLevelDef.upperLevelXFactor : 1;
    int fy = upperLevelTile ? zoomLevelDef.upperLevelYFactor : 1;
    return new Rectangle2D.Double(cs.minX + meshCode.getMeshX() * zoomLevelDef.tileWidth,
        cs.minY + meshCode.getMeshY() * zoomLevelDef.tileHeight, fx * zoomLevelDef.tileWidth,
        fy * zoomLevelDef.tileHeight);
  }

  /**
   * Whether the tile lies outside the tile grid or outside the layer's tile bound.
   */
  public boolean outOfBound()
  {
    Rectangle2D bound = cache.config.cacheBound;
    return meshCode.isOutsideBound() || (bound != null && !bound.intersects(getTileBoundingBox()));
  }

  public int getTileImageWidth()
  {
    return zoomLevelDef.tileImageWidth * (upperLevelTile ? zoomLevelDef.upperLevelXFactor : 1);
  }

  public int getTileImageHeight()
  {
    return zoomLevelDef.tileImageHeight * (upperLevelTile ? zoomLevelDef.upperLevelYFactor : 1);
  }

  public Image getTileImage()
  {
    if (image == null && imageBytes != null)
    {
      try
      {
        image = ImageIO.read(new ByteArrayInputStream(imageBytes));
      }
      catch (IOException e)
      {
        log.log(Level.WARNING, "Cannot decode tile image " + getKey(), e);
      }
    }
    return image;
  }

  public void clearImage()
  {
    image = null;
  }

  public byte[] getTileImageBytes()
  {
    return imageBytes;
  }

  public void setTileImageBytes(byte[] bytes)
  {
    imageBytes = bytes;
    image = null;
  }

  public TileDefinition getTileDefinition()
  {
    CacheInstanceConfig config = cache.config;
    return new TileDefinition(config.externalMapServiceURL, zoomLevelDef.level,
        meshCode.getMeshX(), meshCode.getMeshY(), config.imageFormat, getTileBoundingBox(),
        getTileImageWidth(), getTileImageHeight());
  }

  public int getZoomLevel()
  {
    return zoomLevelDef.level;
  }

  public MeshCode getMeshCode()
  {
    return meshCode;
  }

  public long getTileX()
  {
    return meshCode.getMeshX();
  }

  public long getTileY()
  {
    return meshCode.getMeshY();
  }

  public String getTileFilePath()
  {
    return cache.config.cacheRoot + zoomLevelDef.level + File.separator
        + meshCode.getMeshCodeString() + "." + getFileExtension(cache.config.imageFormat);
  }

  public MapCache getCache()
  {
    return cache;
  }

  public void setLastModified(long time)
  {
    lastModified = time;
  }

  public boolean isUpperLevelTile()
  {
    return upperLevelTile;
  }

  /**
   * File name extension of an image format: gif (7), jpg (22), png (14, 26 and any other).
   */
  public static String getFileExtension(int imageFormat)
  {
    return imageFormat == 7 ? "gif" : imageFormat == 22 ? "jpg" : "png";
  }
}
