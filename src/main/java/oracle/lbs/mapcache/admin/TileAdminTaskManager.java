package oracle.lbs.mapcache.admin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcache.MapCacheServer;
import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.oms;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;

/**
 * Keeps the tile admin tasks of the tile server, runs them one after the other, and saves them
 * in the task table of their data source when it has one.
 */
public class TileAdminTaskManager
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);

  /** The tile server whose layers the tasks work on. */
  public static MapCacheServer server;

  public static AdminRequestTable taskTable = new AdminRequestTable();

  public static Scheduler scheduler = new Scheduler();

  private static final Map<String, Boolean> taskViews = new ConcurrentHashMap<String, Boolean>();

  /**
   * Runs the tasks, one at a time, in the order they were scheduled.
   */
  public static class Scheduler
  {
    private final ExecutorService thread = Executors.newSingleThreadExecutor(r ->
    {
      Thread t = new Thread(r, "tile admin tasks");
      t.setDaemon(true);
      return t;
    });

    public void scheduleTask(TileAdminTask task) throws OMSException
    {
      if (server == null)
        throw new OMSException("The map tile server is not running.");
      task.setStatus(TileAdminTask.WAITING);
      thread.execute(() -> run(task));
    }

    private void run(TileAdminTask task)
    {
      if (task.shouldStop())
        return;
      MapCache cache = server.getMapCacheByName(task.dataSource, task.tileLayerName);
      try
      {
        if (cache == null)
          throw new OMSException("Unknown tile layer " + task.dataSource + "."
              + task.tileLayerName);
        task.initProgress(cache);
        task.setStatus(TileAdminTask.RUNNING);
        updateTask(task);
        for (int i = 0; i < task.zoomLevels.length && !task.shouldStop(); i++)
        {
          if (task.type == TileAdminTask.PREFETCH)
            cache.cacheTiles(task.zoomLevels[i], task);
          else if (task.type == TileAdminTask.REFRESH)
            cache.refreshTiles(task.zoomLevels[i], task);
          else
            cache.clearCache(task.zoomLevels[i], task);
        }
        task.setStatus(task.shouldStop() ? TileAdminTask.STOPPED : TileAdminTask.FINISHED);
      }
      catch (Exception e)
      {
        log.log(Level.WARNING, "Tile admin task " + task.id + " failed.", e);
        task.setStatus(TileAdminTask.FAILED);
      }
      try
      {
        updateTask(task);
      }
      catch (OMSException e)
      {
        log.log(Level.WARNING, e.getMessage(), e);
      }
    }
  }

  /**
   * Loads the tasks saved in the task table of each data source, and schedules again those that
   * had not finished.
   */
  public static void loadTasks() throws OMSException
  {
    String[] dataSources = oms.server.listDataSourceNames();
    for (int i = 0; dataSources != null && i < dataSources.length; i++)
      if (tasksViewExists(dataSources[i]))
        DBAdminTaskUtil.loadTasksFromDataSource(dataSources[i]);
  }

  /**
   * Saves the status and progress of a task.
   */
  public static void updateTask(TileAdminTask task) throws OMSException
  {
    try
    {
      DBAdminTaskUtil.updateTask(task);
    }
    catch (SQLException e)
    {
      throw new OMSException("Cannot save tile admin task " + task.id, e);
    }
  }

  /**
   * Whether the data source has the task table (checked once per data source).
   */
  public static boolean tasksViewExists(String dataSource)
  {
    return taskViews.computeIfAbsent(dataSource.toUpperCase(), ds ->
    {
      try (Connection conn = DSUtil.getDBConnection(ds, null))
      {
        conn.createStatement().executeQuery(
            "select count(1) from user_sdo_tile_admin_tasks where 1=0").close();
        return Boolean.TRUE;
      }
      catch (Exception e)
      {
        return Boolean.FALSE;
      }
    });
  }
}
