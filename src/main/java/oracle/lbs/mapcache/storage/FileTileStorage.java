/*
 * Stores map cache tiles as image files under the configured cache root and keeps the cache's size
 * counters in step by calling changeCacheSize with a byte delta and a file-count delta on each
 * write or delete. saveTile, readTile and tileExists work on the single file path that each Tile
 * reports, while the range deletes rebuild paths from the zoom level and the nested "i_j" mesh
 * directories. Blank tiles are kept as "offline.<ext>" files, and the directory sweeps skip those
 * files at their top level, as well as every "size.log" file.
 */
package oracle.lbs.mapcache.storage;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcache.admin.TileAdminTask;
import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapcache.cache.MeshCode;
import oracle.lbs.mapcache.cache.Tile;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapcache.config.ZoomLevelDefinition;
import oracle.lbs.mapcache.util.Util;
import oracle.lbs.mapserver.core.OMSException;
import oracle.mapviewer.share.util.LogFactory;

/**
 * This class implements the TileStorage interface to save tiles to
 * file system.
 * @see TileStorage
 */
public class FileTileStorage implements TileStorage
{
  /**
   * The logger for debugging and logging.
   */
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);

  /**
   * Shared by every method for the cache root, the image format and the path of the configuration
   * log file.
   */
  CacheInstanceConfig config = null;

  /**
   * Construct a FileTileStorage object.
   * @param config The cache instance configuration.
   */
  public FileTileStorage(CacheInstanceConfig config)
  {
    this.config = config;
  }

  /* (non-Javadoc)
   * @see oracle.lbs.mapcache.storage.TileStorage#writeConfigLog()
   */
  @Override
  public void writeConfigLog()
  {
    try
    {
      // A failure here is only logged, so the storage still works without a configuration log.
      PrintWriter pw = new PrintWriter(new FileWriter(config.getConfigLogFile()));
      pw.print(config.toString());
      pw.close();
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot write instance configuration log file. (" + config.getConfigLogFile() + ")", e);
    }
  }

  /* (non-Javadoc)
   * @see oracle.lbs.mapcache.storage.TileStorage#getConfigLogString()
   */
  @Override
  public String getConfigLogString()
  {
    return Util.readFileToString(config.getConfigLogFile());
  }

  /* (non-Javadoc)
   * @see oracle.lbs.mapcache.storage.TileStorage#saveTile(oracle.lbs.mapcache.cache.Tile)
   */
  @Override
  public long saveTile(Tile tile) throws OMSException
  {
    // Returns 0 without touching the disk when the tile has no image bytes, or when its file
    // already exists.
    if (tile.getTileImageBytes() == null)
      return 0;

    String tilePath = tile.getTileFilePath();

    File imageFile = new File(tilePath);
    if (imageFile.exists())
    {
      // file already exists.
      // do nothing.
      return 0;
    }

    Util.checkDirectories(tilePath);

    MapCache cache = tile.getCache();

    // Called before the write, for the tile's zoom level.
    cache.checkCacheSize(tile.zoomLevelDef.level);

    try
    {
      int retryCount = 0;
      // Writes, then validates the written file, and retries after a pause if validation fails.
      // retryCount is tested before it is incremented, so validation fails on counts 0 to 3
      // without stopping, and the fifth write gives up with a return of 0.
      while (true)
      {
        writeFile(tilePath, tile.getTileImageBytes());
        if (Util.validateTileImageFile(tilePath))
        {
          long fileSize = getFileSize(tilePath);

          // The cache size grows by the byte length actually on disk and by one file, only once
          // the file has passed validation.
          cache.changeCacheSize(tile.zoomLevelDef.level, fileSize, 1);
          tile.setLastModified(System.currentTimeMillis());

          return fileSize;
        }

        if (retryCount++ > 3)
        {
          log.log(Level.SEVERE, "Failed to save tile image " + tilePath);
          return 0;
        }

        // wait needs the tile's monitor held. A notify on the tile ends the pause early; an
        // interrupt keeps the thread's interrupt flag and ends the retries.
        synchronized (tile)
        {
          try
          {
            tile.wait(500);
          }
          catch (InterruptedException ie)
          {
            Thread.currentThread().interrupt();
            return 0;
          }
        }

        // A file that failed validation is removed before the next write.
        imageFile = new File(tilePath);
        if (imageFile.exists())
          imageFile.delete();
      }
    }
    catch (Exception e)
    {
      // Any I/O failure, including one from writing or validating, is wrapped with the tile path.
      throw new OMSException("Cannot save tile image file. (" + tilePath + ")", e);
    }
  }

  /* (non-Javadoc)
   * @see oracle.lbs.mapcache.storage.TileStorage#deleteTile(oracle.lbs.mapcache.cache.Tile)
   */
  @Override
  public void deleteTile(Tile tile)
  {
    // Upper-level tiles are removed through their child mesh files. Other tiles are removed as a
    // single file.
    if (tile.isUpperLevelTile())
    {
      delete(tile);
    }
    else
    {
      String tilePath = tile.getTileFilePath();

      File imageFile = new File(tilePath);
      if (imageFile.exists())
      {
        
        File imageDirectory = imageFile.getParentFile();
        // The length is read before the delete, because File.length gives 0 once the file is gone
        // and the cache total would then be left too high.
        tile.getCache().changeCacheSize(tile.zoomLevelDef.level, -1l * imageFile.length(), -1);
        imageFile.delete();
        // The tile's directory is removed as soon as its last file is gone.
        if (imageDirectory.listFiles().length == 0)
        {
          imageDirectory.delete();
        }
      }
    }
  }

  /**
   * Delete all the tiles of the cache.
   */
  @Override
  public void deleteAllTiles()
  {
    try
    {
      // delete all files under cache root dir
      deleteDirectory(new File(config.cacheRoot), 0, null);
    }
    catch (OMSException e)
    {
      log.log(Level.WARNING, "Encountered error when deleting tile files. (" + config.cacheRoot + ")", e);
    }
  }

  /* (non-Javadoc)
   * @see oracle.lbs.mapcache.storage.TileStorage#deleteTiles(oracle.lbs.mapcache.config.ZoomLevelDefinition, java.awt.geom.Rectangle2D, oracle.lbs.mapcache.admin.TileAdminTask)
   */
  @Override
  public void deleteTiles(ZoomLevelDefinition zoomLevelDef, Rectangle2D rect, TileAdminTask task) throws OMSException
  {
    // With no rectangle, the level's whole directory is swept. Its top-level "offline" blank tile
    // and any "size.log" files survive.
    if (rect == null)
    {
      String topDir = config.cacheRoot + File.separator + zoomLevelDef.level;
      deleteDirectory(new File(topDir), 0, task);
    }
    else
    {
      // Tile indices come from floor((coordinate - origin) / tile size). For example, with origin
      // 0, tile width 256 and a rectangle minX of 300, the start index is floor(300/256) = 1.
      long maxIdxX = (long) Math.floor((zoomLevelDef.coordinateSystem.maxX - zoomLevelDef.coordinateSystem.minX) / zoomLevelDef.getTileWidth());
      long maxIdxY = (long) Math.floor((zoomLevelDef.coordinateSystem.maxY - zoomLevelDef.coordinateSystem.minY) / zoomLevelDef.getTileHeight());
      long minIdxX = (long) Math.floor((rect.getMinX() - zoomLevelDef.coordinateSystem.minX) / zoomLevelDef.getTileWidth());
      long rectMaxIdxX = (long) Math.floor((rect.getMaxX() - zoomLevelDef.coordinateSystem.minX) / zoomLevelDef.getTileWidth());
      long minIdxY = (long) Math.floor((rect.getMinY() - zoomLevelDef.coordinateSystem.minY) / zoomLevelDef.getTileHeight());
      long rectMaxIdxY = (long) Math.floor((rect.getMaxY() - zoomLevelDef.coordinateSystem.minY) / zoomLevelDef.getTileHeight());


      // An index below 0 is raised to 0, but a start index past the level's last index means the
      // rectangle lies wholly outside the grid, so nothing is deleted.
      if (minIdxX < 0)
        minIdxX = 0;
      else if (minIdxX > maxIdxX)
        return;

      if (minIdxY < 0)
        minIdxY = 0;
      else if (minIdxY > maxIdxY)
        return;

      // An end index below 0 likewise means no overlap. An end index past the last index is cut
      // back to it.
      if (rectMaxIdxX < 0)
        return;
      else if (rectMaxIdxX > maxIdxX)
        rectMaxIdxX = maxIdxX;

      if (rectMaxIdxY < 0)
        return;
      else if (rectMaxIdxY > maxIdxY)
        rectMaxIdxY = maxIdxY;

      String dir = config.cacheRoot + zoomLevelDef.level + File.separator;

      deleteTiles(zoomLevelDef, dir, 0, minIdxX, minIdxY, rectMaxIdxX, rectMaxIdxY, task);
    }
  }

  /* (non-Javadoc)
   * @see oracle.lbs.mapcache.storage.TileStorage#tileExists(oracle.lbs.mapcache.cache.Tile)
   */
  @Override
  public boolean tileExists(Tile tile) throws OMSException
  {
    String tilePath = tile.getTileFilePath();

    File imageFile = new File(tilePath);
    if (imageFile.exists())
    {
      return true;
    }

    return false;
  }


  /* (non-Javadoc)
   * @see oracle.lbs.mapcache.storage.TileStorage#readTile(oracle.lbs.mapcache.cache.Tile)
   */
  @Override
  public void readTile(Tile tile) throws OMSException
  {
    if (tile.getTileImageBytes() != null)
      return;

    String tilePath = tile.getTileFilePath();
    try
    {
      byte[] bytes = readFile(tilePath);
      if (bytes != null && bytes.length > 0)
        tile.setTileImageBytes(bytes);
      // The timestamp is set even when the file is empty and no bytes were stored.
      tile.setLastModified(new File(tilePath).lastModified());
    }
    catch (Exception e)
    {
      throw new OMSException("Cannot load tile image from file " + tilePath + ".");
    }
  }
  
  /* (non-Javadoc)
   * @see oracle.lbs.mapcache.storage.TileStorage#readBlankTile(int)
   */
  @Override
  public byte[] readBlankTile(int level) throws OMSException
  {
    // ROOT_BLANK_TILE_LEVEL places the blank tile directly under the cache root. Any other level
    // uses its own subdirectory.
    String path = level == TileStorage.ROOT_BLANK_TILE_LEVEL ? "" : level+File.separator;
    String tilePath = this.config.cacheRoot + path + "offline." + Tile.getFileExtension(this.config.imageFormat);
    try
    {
      byte[] bytes = readFile(tilePath);
      // An empty or unreadable file gives null instead of an empty array.
      if(bytes != null && bytes.length > 0)
      {
        return bytes; 
      }
      else
        return null;
    }
    catch (Exception e)
    {
      log.log(Level.FINER, "Cannot load tile image from file " + tilePath + ".");
      return null;
    }
  }


  /* (non-Javadoc)
   * @see oracle.lbs.mapcache.storage.TileStorage#saveBlankTile(int, byte[])
   */
  @Override
  public void saveBlankTile(int level, byte[] imageData) throws OMSException
  {
    String path = level == TileStorage.ROOT_BLANK_TILE_LEVEL ? "" : level+File.separator;
    
    String tilePath = this.config.cacheRoot + path + "offline." + Tile.getFileExtension(this.config.imageFormat);
    try
    {
      // Failures are only logged, so callers never see an exception from this method.
      writeFile(tilePath, imageData); 
    }
    catch (Exception e)
    {
      log.log(Level.WARNING, "Cannot write tile image to file " + tilePath + "."); 
    }
  }

  /**
   * Returns 0 both for a null name and for a missing file.
   */
  private static long getFileSize(String fileName)
  {
    if (fileName != null)
    {
      File f = new File(fileName);
      if (f.exists())
        return f.length();
    }

    return 0;
  }


  private void delete(Tile tile)
  {
    if (!tile.isUpperLevelTile())
    {
      File imageFile = new File(tile.getTileFilePath());
      if (imageFile.exists())
      {
        tile.getCache().changeCacheSize(tile.zoomLevelDef.level, -1l * imageFile.length(), -1);
        imageFile.delete();
      }
    }
    else
    {
      int ulxf = tile.zoomLevelDef.upperLevelXFactor;
      int ulyf = tile.zoomLevelDef.upperLevelYFactor;

      // Each child mesh code of the upper-level tile names one file at the same zoom level. The
      // grid is upperLevelXFactor by upperLevelYFactor, and rows are read from the last one back.
      MeshCode[][] children = tile.getMeshCode().getChildrenMeshCodes();

      long totalSize = 0;
      for (int j = 0; j < ulyf; j++)
      {
        for (int i = 0; i < ulxf; i++)
        {
          MeshCode mc = children[ulyf - j - 1][i];
          // Children that lie outside the grid bounds have no file and are skipped.
          if (!mc.isOutsideBound())
          {
            String basePath = this.config.cacheRoot + tile.zoomLevelDef.level + File.separator + mc.getMeshCodeString();
            String filePath = basePath + "." + Tile.getFileExtension(this.config.imageFormat);

            File imageFile = new File(filePath);

            if (imageFile.exists())
            {
              // As in deleteTile, the length is subtracted before the file is removed.
              tile.getCache().changeCacheSize(tile.zoomLevelDef.level, -1l * imageFile.length(), -1);
              imageFile.delete();
            }
          }
        }
      }
    }

  }



  private void writeFile(String tilePath, byte[] image) throws Exception
  {
    Util.checkDirectories(tilePath);
    // FileOutputStream truncates any existing file at the path, and try-with-resources closes the
    // stream even when the write fails.
    try (FileOutputStream fos = new FileOutputStream(tilePath))
    {
      fos.write(image);
      fos.flush();
    }
  }

  private byte[] readFile(String tilePath) throws IOException
  {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
    try (FileInputStream fis = new FileInputStream(tilePath))
    {
      byte[] tmp = new byte[1024];
      // Reads in 1024-byte chunks until read returns -1. An empty file gives a zero-length array.
      int length = fis.read(tmp);
      while (length >= 0)
      {
        bos.write(tmp, 0, length);
        length = fis.read(tmp);
      }
    }
    bos.close();
    return bos.toByteArray();
  }

  private boolean deleteDirectory(File path, int depth, TileAdminTask task) throws OMSException
  {
    if (path.exists())
    {
      File[] files = path.listFiles();
      for (int i = 0; i < files.length; i++)
      {
        // Returning false tells the caller not to remove this directory, so a stopped sweep leaves
        // the parent directories in place.
        if (task != null && task.shouldStop())
          return false;

        // "size.log" is kept at every depth, but "offline" files only at the depth where the sweep
        // started.
        if (files[i].getName().equals("size.log") || (depth == 0 && files[i].getName().startsWith("offline")))
          continue;

        if (files[i].isDirectory())
        {
          // A subdirectory is removed only when its own sweep finished without being stopped and
          // left it empty. Kept "size.log" files therefore keep their directory.
          if (deleteDirectory(files[i], depth + 1, task) && files[i].list().length == 0)
            files[i].delete();
        }
        else
        {
          files[i].delete();
        }
      }
    }
    return true;
  }

  /**
   * Recursively deletes the tiles in the given index range below a mesh
   * directory. An upper bound of -1 stands for the whole mesh.
   */
  private void deleteTiles(ZoomLevelDefinition zoomLevelDef, String dir, int meshLevel, long minIdxX, long minIdxY, long maxIdxX, long maxIdxY, TileAdminTask task)
  {
    if (!new File(dir).exists())
      return;
    // Dividing a tile index by the tiles per mesh at this level gives the mesh cell, which names
    // the "i_j" subdirectory.
    int minMeshX = (int) (minIdxX / zoomLevelDef.tilesPerMeshX[meshLevel]);
    int minMeshY = (int) (minIdxY / zoomLevelDef.tilesPerMeshY[meshLevel]);
    // A bound of -1 makes the range open on that side. The mesh loop below runs only up to cell
    // 19.
    int maxMeshX = (maxIdxX == -1 ? 20 : (int) (maxIdxX / zoomLevelDef.tilesPerMeshX[meshLevel]));
    int maxMeshY = (maxIdxY == -1 ? 20 : (int) (maxIdxY / zoomLevelDef.tilesPerMeshY[meshLevel]));


    // At the last mesh level, the indices are local tile numbers and files are named "i_j.<ext>"
    // inside dir.
    if (meshLevel == zoomLevelDef.meshCodeLength - 1)
    {
      int startIdxX = (int) minIdxX;
      int startIdxY = (int) minIdxY;
      int endIdxX = (maxIdxX == -1 ? 20 : (int) maxIdxX);
      int endIdxY = (maxIdxY == -1 ? 20 : (int) maxIdxY);
      
      for (int i = startIdxX; i <= endIdxX; i++)
      {
        for (int j = startIdxY; j <= endIdxY; j++)
        {
          if (task != null && task.shouldStop())
            return;
          new File(dir + i + "_" + j + "." + Tile.getFileExtension(this.config.imageFormat)).delete();
        }
      }

      File dirFile = new File(dir);
      // The leaf directory is removed once no files are left in it.
      if (dirFile.listFiles() == null || dirFile.listFiles().length == 0)
      {
        Util.deleteDir(dir, task);
      }
    }
    else
    {
      for (int i = Math.max(minMeshX, 0); i <= Math.min(maxMeshX, 19); i++)
      {
        for (int j = Math.max(minMeshY, 0); j <= Math.min(maxMeshY, 19); j++)
        {
          if (task != null && task.shouldStop())
            return;
          
          long minX, maxX, minY, maxY;
          // A mesh strictly inside the range on both axes is removed whole. A mesh on an edge is
          // searched one level down with local bounds.
          if (i > minMeshX && i < maxMeshX && j > minMeshY && j < maxMeshY)
          {
            Util.deleteDir(dir + i + "_" + j, task);
          }
          else
          {
            // Only an edge mesh keeps a bound, as the remainder within the mesh. For example, with
            // 100 tiles per mesh and x indices 250 to 480, mesh 2 gets minX 50 and maxX -1, mesh 4
            // gets minX -1 and maxX 80, and mesh 3 is open on both sides.
            minX = (i == minMeshX ? minIdxX % zoomLevelDef.tilesPerMeshX[meshLevel] : -1);
            maxX = (i == maxMeshX ? maxIdxX % zoomLevelDef.tilesPerMeshX[meshLevel] : -1);
            minY = (j == minMeshY ? minIdxY % zoomLevelDef.tilesPerMeshY[meshLevel] : -1);
            maxY = (j == maxMeshY ? maxIdxY % zoomLevelDef.tilesPerMeshY[meshLevel] : -1);
            
            deleteTiles(zoomLevelDef, dir + i + "_" + j + File.separator, meshLevel + 1, minX, minY, maxX, maxY, task);
          }
        }
      }
      File dirFile = new File(dir);
      // After the children are handled, this mesh directory is removed if it became empty.
      if (dirFile.listFiles() == null || dirFile.listFiles().length == 0)
      {
        Util.deleteDir(dir);
      }
    }
  }

}
