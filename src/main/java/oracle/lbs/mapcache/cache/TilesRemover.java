/*
 * Runs as a daemon thread that frees disk space for one layer. It gathers the tile files under
 * each level folder of the cache root and deletes them oldest first while the layer's total size
 * stays at or above its maximum less a buffer. Each deletion is reported to the cache under the
 * level named by its folder.
 */
package oracle.lbs.mapcache.cache;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

/**
 * Deletes the oldest tile files of a layer until its cache is below its maximum size again.
 */
public class TilesRemover extends Thread
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);

  private final MapCache cache;

  public TilesRemover(MapCache cache)
  {
    this.cache = cache;
    setDaemon(true);
  }

  public void run()
  {
    try
    {
      // Deletion stops once the total drops below this, leaving a buffer's margin under the
      // maximum.
      long limit = cache.config.maxCacheSize - MapCache.CACHE_SIZE_BUFFER;
      List<File[]> files = new ArrayList<File[]>();
      File[] levels = new File(cache.config.cacheRoot).listFiles(File::isDirectory);
      for (int i = 0; levels != null && i < levels.length; i++)
        collect(levels[i], levels[i], files);
      // Ascending modification time, so the oldest files are deleted first.
      files.sort(Comparator.comparingLong(f -> f[1].lastModified()));
      for (int i = 0; i < files.size() && cache.getTotalCacheSize() >= limit; i++)
      {
        File file = files.get(i)[1];
        // The length is read before deleting, since a deleted file reports 0; a failed delete
        // changes no counter.
        long size = file.length();
        if (file.delete())
          cache.changeCacheSize(Integer.parseInt(files.get(i)[0].getName()), -size, -1);
      }
      log.fine("Tile cache of " + cache.config.getFullName() + " reduced to "
          + cache.getTotalCacheSize() + " bytes.");
    }
    finally
    {
      // Runs even when the scan or a deletion throws.
      cache.clearTilesRemover();
    }
  }

  /** Adds the tile files under a folder, each with its level folder. */
  private static void collect(File levelDir, File dir, List<File[]> files)
  {
    File[] entries = dir.listFiles();
    // Only names with an underscore after the first character count as tile files.
    for (int i = 0; entries != null && i < entries.length; i++)
    {
      if (entries[i].isDirectory())
        collect(levelDir, entries[i], files);
      else if (entries[i].getName().indexOf('_') > 0)
        files.add(new File[] { levelDir, entries[i] });
    }
  }
}
