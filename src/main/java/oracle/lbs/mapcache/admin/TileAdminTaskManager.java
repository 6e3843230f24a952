package oracle.lbs.mapcache.admin;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcache.MapCacheRequest;
import oracle.lbs.mapcache.MapCacheServer;
import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.oms;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.spatial.geometry.JGeometry;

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
      int run = ++task.runs;
      thread.execute(() -> run(task, run));
    }

    private void run(TileAdminTask task, int run)
    {
      if (task.shouldStop() || run != task.runs)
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
   * Submits a prefetch (request type 2), refresh (3) or clear (4) task for the request's tile
   * layer and zoom levels, within its bbox (the whole layer when there is none), and saves it.
   */
  public static TileAdminTask createNewTask(MapCacheRequest req) throws OMSException
  {
    MapCache cache = server.getMapCacheByName(req.dataSource, req.mapSourceName);
    if (cache == null)
      throw new OMSException("Unknown map tile layer: " + req.dataSource + "."
          + req.mapSourceName);
    if (req.zoomLevels == null)
      throw new OMSException("The task has no zoom levels (zoomlevels).");
    JGeometry bound = req.bbox == null ? null : new JGeometry(2003,
        cache.config.coordinateSystem.srid, new int[] { 1, 1003, 3 }, new double[] {
            req.bbox.getMinX(), req.bbox.getMinY(), req.bbox.getMaxX(), req.bbox.getMaxY() });
    TileAdminTask task = new TileAdminTask(-1, req.requestType - 2, req.description,
        req.dataSource, req.mapSourceName, bound, req.zoomLevels);
    task.initProgress(cache);
    try
    {
      DBAdminTaskUtil.insertTask(task);
    }
    catch (SQLException e)
    {
      throw new OMSException("Cannot save the tile admin task.", e);
    }
    if (task.id < 0)
      task.id = taskTable.nextId();
    taskTable.addTask(task);
    scheduler.scheduleTask(task);
    return task;
  }

  public static TileAdminTask getTask(long id)
  {
    return taskTable.getTask(id);
  }

  /** The tasks of a tile layer, null when it has none. */
  public static TileAdminTask[] getTasksForTileLayer(String dataSource, String layer)
  {
    TileAdminTask[] tasks = taskTable.getTasks(dataSource, layer).toArray(new TileAdminTask[0]);
    return tasks.length == 0 ? null : tasks;
  }

  /** Stops a task and forgets it; false when there is no such task. */
  public static boolean removeTask(long id) throws OMSException
  {
    TileAdminTask task = taskTable.removeTask(id);
    if (task == null)
      return false;
    task.setStop(true);
    try
    {
      DBAdminTaskUtil.deleteTask(task);
    }
    catch (SQLException e)
    {
      throw new OMSException("Cannot delete tile admin task " + id, e);
    }
    return true;
  }

  /** Stops a waiting or running task after the tiles being fetched; false when there is none. */
  public static boolean stopTask(long id) throws OMSException
  {
    TileAdminTask task = taskTable.getTask(id);
    if (task == null)
      return false;
    task.setStop(true);
    if (task.status == TileAdminTask.WAITING)
    {
      task.setStatus(TileAdminTask.STOPPED);
      updateTask(task);
    }
    return true;
  }

  /**
   * Runs a stopped or failed task again from the tile it had reached; false when there is none.
   */
  public static boolean resumeTask(long id) throws OMSException
  {
    TileAdminTask task = taskTable.getTask(id);
    if (task == null)
      return false;
    task.setStop(false);
    if (!task.isBeingProcessed())
      scheduler.scheduleTask(task);
    return true;
  }

  /** Runs a task again from its first tile; false when there is none. */
  public static boolean restartTask(long id) throws OMSException
  {
    TileAdminTask task = taskTable.getTask(id);
    if (task == null)
      return false;
    task.setStop(true);
    for (int i = 0; i < 600 && task.isBeingProcessed(); i++)
    {
      try
      {
        Thread.sleep(100);
      }
      catch (InterruptedException e)
      {
        break;
      }
    }
    task.resetProgress();
    task.setStop(false);
    scheduler.scheduleTask(task);
    return true;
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
