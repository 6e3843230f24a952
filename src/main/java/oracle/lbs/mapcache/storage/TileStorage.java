package oracle.lbs.mapcache.storage;

import java.awt.geom.Rectangle2D;

import oracle.lbs.mapcache.admin.TileAdminTask;
import oracle.lbs.mapcache.cache.Tile;
import oracle.lbs.mapcache.config.ZoomLevelDefinition;
import oracle.lbs.mapserver.core.OMSException;

/**
 * This interface defines (stubs) methods to operate on tile storage.
 * Different approach (file, object, blob, etc.) will be implemented by
 * classes that implements this interface.
 * 
 * @see FileTileStorage
 */
public interface TileStorage
{
  /**
   * This level value is passed to readBlankTile and saveBlankTile for the cache-wide blank tile,
   * not a zoom level's own. FileTileStorage keeps that tile directly under the cache root, while
   * per-level blank tiles go in each level's directory. Blank tiles are stored apart from ordinary
   * tiles, and deleting a whole level or cache leaves them in place.
   */
  int ROOT_BLANK_TILE_LEVEL = -1;

  /**
   * Write current configuration to log version file.
   */
  public void writeConfigLog();

  /**
   * Read the configuration string from log version file.
   * @return The configuration string.
   */
  public String getConfigLogString();

  /**
   * Save a tile to storage.
   * @param tile The tile to save.
   * @return The size of the tile saved, 0 if no tile is saved.
   * @throws OMSException
   */
  public long saveTile(Tile tile) throws OMSException;

  /**
   * Delete all tiles from the storage.
   */
  public void deleteAllTiles();
  
  /**
   * Delete tiles within a rectangle from a zoom level from the storage.
   * @param zld A zoom level, for which tiles are deleted.
   * @param rect The rectangle, within which tiles are deleted.
   * @param task A TileAdminTask object that is running the operation.
   * @throws OMSException
   */
  public void deleteTiles(ZoomLevelDefinition zld, Rectangle2D rect, TileAdminTask task) throws OMSException;

  /**
   * Delete a tile from the storage.
   * @param tile A tile to delete.
   * @throws OMSException
   */
  public void deleteTile(Tile tile) throws OMSException;

  /**
   * Check whether a tile already exists in the storage.
   * @param tile A tile to check.
   * @return true if the tile exists, and false otherwise.
   * @throws OMSException
   */
  public boolean tileExists(Tile tile) throws OMSException;


  /**
   * Read a tile from the storage.
   * @param tile A tile to read.
   * @throws OMSException
   */
  public void readTile(Tile tile) throws OMSException;
  
  /**
   * Read blank tile image from the storage.
   * @param level An zoom level, which blank tile is read from.
   * @return Blank tile image data.
   * @throws OMSException
   */
  public byte[] readBlankTile(int level) throws OMSException;
  
  /**
   * Save blank tile image to the storage.
   * @param level A zoom level, which blank tile belongs to.
   * @param imageData The blank tile image data.
   * @throws OMSException
   */
  public void saveBlankTile(int level, byte[] imageData) throws OMSException;
}
