package oracle.lbs.mapcache.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The tiles of a layer that are being fetched, so that each tile is fetched once however many
 * requests ask for it at the same time, and the flag that stops all fetching of the layer.
 */
public class SynchronizedTileTable
{
  private final Map<String, Future<Map<String, byte[]>>> fetches;
  private volatile boolean stopFetchers = false;

  public SynchronizedTileTable(int capacity)
  {
    fetches = new HashMap<String, Future<Map<String, byte[]>>>(capacity);
  }

  /**
   * The fetch of the tile with that key: the one already running, or a new one made from the
   * job. The second value says whether the fetch is new and must be started.
   */
  synchronized Object[] getOrAdd(String key, Callable<Map<String, byte[]>> job)
  {
    Future<Map<String, byte[]>> fetch = fetches.get(key);
    if (fetch != null)
      return new Object[] { fetch, Boolean.FALSE };
    FutureTask<Map<String, byte[]>> task = new FutureTask<Map<String, byte[]>>(() ->
    {
      try
      {
        return job.call();
      }
      finally
      {
        remove(key);
      }
    });
    fetches.put(key, task);
    return new Object[] { task, Boolean.TRUE };
  }

  private synchronized void remove(String key)
  {
    fetches.remove(key);
  }

  public boolean shouldStopFetchers()
  {
    return stopFetchers;
  }

  /**
   * Stops all fetching: running fetches are cancelled and no new tile is fetched.
   */
  public synchronized void stopAllFetchers()
  {
    stopFetchers = true;
    for (Future<Map<String, byte[]>> fetch : fetches.values())
      fetch.cancel(true);
    fetches.clear();
  }
}
