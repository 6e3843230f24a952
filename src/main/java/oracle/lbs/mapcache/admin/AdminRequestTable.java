package oracle.lbs.mapcache.admin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tile admin tasks the tile server knows, by id.
 */
public class AdminRequestTable
{
  private final Map<Long, TileAdminTask> tasks = new LinkedHashMap<Long, TileAdminTask>();

  public AdminRequestTable()
  {
  }

  public synchronized void addTask(TileAdminTask task)
  {
    tasks.put(task.id, task);
  }

  public synchronized TileAdminTask getTask(long id)
  {
    return tasks.get(id);
  }

  public synchronized TileAdminTask removeTask(long id)
  {
    return tasks.remove(id);
  }

  /** The tasks of a tile layer, in the order they were added. */
  public synchronized List<TileAdminTask> getTasks(String dataSource, String layer)
  {
    List<TileAdminTask> list = new ArrayList<TileAdminTask>();
    for (TileAdminTask t : tasks.values())
      if (t.dataSource.equalsIgnoreCase(dataSource) && t.tileLayerName.equalsIgnoreCase(layer))
        list.add(t);
    return list;
  }

  /** An id above every id in the table. */
  public synchronized long nextId()
  {
    long max = 0;
    for (long id : tasks.keySet())
      max = Math.max(max, id);
    return max + 1;
  }

  public synchronized void clear()
  {
    tasks.clear();
  }
}
