package oracle.lbs.mapcache.cache;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import oracle.lbs.mapcache.config.CoordinateSystem;
import oracle.lbs.mapcache.config.ZoomLevelDefinition;

/**
 * The tiles of a zoom level that cover a window (the whole layer when the window is null), all
 * at once or in batches. Batches go row by row from the lowest row and can resume at a tile.
 */
public class TileIterator
{
  /** Tiles in a batch. */
  static final int BATCH_SIZE = 64;

  private final MapCache cache;
  private final ZoomLevelDefinition zl;
  private final long minX, minY, maxX, maxY;
  private long nextX, nextY;

  /**
   * @param startX column of the tile to start at, -1 to start at the first tile
   * @param startY row of the tile to start at, -1 to start at the first tile
   */
  public TileIterator(MapCache cache, ZoomLevelDefinition zl, Rectangle2D mbr, long startX,
      long startY)
  {
    this.cache = cache;
    this.zl = zl;
    CoordinateSystem cs = zl.coordinateSystem;
    if (mbr == null)
      mbr = cache.config.cacheBound != null ? cache.config.cacheBound
          : new Rectangle2D.Double(cs.minX, cs.minY, cs.maxX - cs.minX, cs.maxY - cs.minY);
    minX = Tile.column(zl, mbr.getMinX());
    minY = Tile.row(zl, mbr.getMinY());
    // A window that ends on a tile edge does not reach into the next tile.
    maxX = Math.max(minX, (long) Math.ceil((mbr.getMaxX() - cs.minX) / zl.tileWidth) - 1);
    maxY = Math.max(minY, (long) Math.ceil((mbr.getMaxY() - cs.minY) / zl.tileHeight) - 1);
    boolean resume = startX >= minX && startX <= maxX && startY >= minY && startY <= maxY;
    nextX = resume ? startX : minX;
    nextY = resume ? startY : minY;
  }

  /**
   * All tiles of the window, the top row first, each row from left to right.
   */
  public ArrayList getAllTiles()
  {
    ArrayList tiles = new ArrayList();
    for (long y = maxY; y >= minY; y--)
      for (long x = minX; x <= maxX; x++)
        tiles.add(new Tile(cache, zl, x, y, false));
    return tiles;
  }

  /**
   * The next batch of tiles of the window that lie in the tile grid, or null when all were
   * given.
   */
  public ArrayList getNextBatchTiles(boolean refresh)
  {
    ArrayList tiles = new ArrayList();
    while (tiles.size() < BATCH_SIZE && nextY <= maxY)
    {
      Tile tile = new Tile(cache, zl, nextX, nextY, false);
      if (!tile.outOfBound())
        tiles.add(tile);
      if (++nextX > maxX)
      {
        nextX = minX;
        nextY++;
      }
    }
    return tiles.isEmpty() ? null : tiles;
  }
}
