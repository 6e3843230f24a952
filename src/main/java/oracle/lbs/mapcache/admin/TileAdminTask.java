package oracle.lbs.mapcache.admin;

import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;

import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapcache.config.ZoomLevelDefinition;
import oracle.lbs.mapserver.core.OMSException;
import oracle.spatial.geometry.JGeometry;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
 * A tile admin task: prefetch, refresh or clear the tiles of some zoom levels of a tile layer,
 * within a bound (the whole layer when there is none), with its progress per zoom level.
 */
public class TileAdminTask
{
  public static final int PREFETCH = 0, REFRESH = 1, CLEAR = 2;
  static final String[] TYPES = { "PREFETCH", "REFRESH", "CLEAR" };

  public static final int WAITING = 0, RUNNING = 1, FINISHED = 2, STOPPED = 3, FAILED = 4;
  static final String[] STATUSES = { "WAITING", "RUNNING", "FINISHED", "STOPPED", "FAILED" };

  /** Marks the tasks of this tile server in a task table that several servers may share. */
  public static String submittedBy = "tile server";

  static
  {
    try
    {
      submittedBy = "tile server@" + InetAddress.getLocalHost().getHostName();
    }
    catch (Exception e)
    {
    }
  }

  public long id;
  public String description;
  public String dataSource;
  public String tileLayerName;
  public JGeometry bound;
  public int[] zoomLevels;
  public String schedule;
  int type;
  volatile int status = WAITING;
  /** Counts the times the task was scheduled; only the latest run goes ahead. */
  volatile int runs;
  private volatile boolean stop = false;
  private final Map<Integer, TaskProgress> progress = new TreeMap<Integer, TaskProgress>();
  private double timeCostPerTile = 0;
  private long lastUpdate = 0;

  /**
   * A task as stored in the task table.
   */
  public TileAdminTask(long id, String type, String submittedBy, String description,
      String dataSource, String cachedMapName, JGeometry bound, int[] zoomLevels, String schedule,
      String status, String progressXML) throws OMSException
  {
    this(id, indexOf(TYPES, type, "type"), description, dataSource, cachedMapName, bound,
        zoomLevels);
    this.schedule = schedule;
    this.status = indexOf(STATUSES, status, "status");
    if (progressXML == null || progressXML.trim().length() == 0)
      return;
    try
    {
      DOMParser parser = new DOMParser();
      parser.parse(new StringReader(progressXML));
      NodeList levels = parser.getDocument().getElementsByTagName("zoom_level");
      for (int i = 0; i < levels.getLength(); i++)
      {
        TaskProgress tp = new TaskProgress((XMLElement) levels.item(i));
        progress.put(tp.zoomLevel, tp);
      }
    }
    catch (Exception e)
    {
      throw new OMSException("Invalid task progress: " + progressXML, e);
    }
  }

  TileAdminTask(long id, int type, String description, String dataSource, String layer,
      JGeometry bound, int[] zoomLevels)
  {
    this.id = id;
    this.type = type;
    this.description = description;
    this.dataSource = dataSource;
    this.tileLayerName = layer;
    this.bound = bound;
    this.zoomLevels = zoomLevels;
  }

  private static int indexOf(String[] names, String name, String what) throws OMSException
  {
    for (int i = 0; i < names.length; i++)
      if (names[i].equalsIgnoreCase(name == null ? "" : name.trim()))
        return i;
    throw new OMSException("Invalid task " + what + ": " + name);
  }

  public boolean isValid()
  {
    return dataSource != null && tileLayerName != null && zoomLevels != null
        && zoomLevels.length > 0;
  }

  /** Whether the task still has work to do after a restart of the server. */
  public boolean shouldReschedule()
  {
    return status == WAITING || status == RUNNING;
  }

  public boolean isBeingProcessed()
  {
    return status == RUNNING;
  }

  public void setStatus(int status)
  {
    this.status = status;
  }

  public String getTypeString()
  {
    return TYPES[type];
  }

  public String getScheduleString()
  {
    return schedule;
  }

  public String getStatusString()
  {
    return STATUSES[status];
  }

  public synchronized String getProgressString()
  {
    StringBuffer sb = new StringBuffer("<progress>");
    for (TaskProgress tp : progress.values())
      sb.append(tp.toXMLString());
    return sb.append("</progress>").toString();
  }

  /** The bound of the task, null for the whole layer. */
  public Rectangle2D getBoundMBR()
  {
    if (bound == null)
      return null;
    double[] mbr = bound.getMBR();
    return new Rectangle2D.Double(mbr[0], mbr[1], mbr[2] - mbr[0], mbr[3] - mbr[1]);
  }

  /**
   * Counts the tiles of each zoom level of the task in its layer, for levels that have no
   * progress yet.
   */
  synchronized void initProgress(MapCache cache)
  {
    Rectangle2D mbr = getBoundMBR();
    if (mbr == null)
      mbr = cache.config.cacheBound;
    for (int level : zoomLevels)
    {
      ZoomLevelDefinition zl = cache.config.zoomLevels.getZoomLevel(level);
      if (zl == null || progress.containsKey(level))
        continue;
      double minX = zl.coordinateSystem.minX, minY = zl.coordinateSystem.minY;
      double maxX = zl.coordinateSystem.maxX, maxY = zl.coordinateSystem.maxY;
      if (mbr != null)
      {
        minX = Math.max(minX, mbr.getMinX());
        minY = Math.max(minY, mbr.getMinY());
        maxX = Math.min(maxX, mbr.getMaxX());
        maxY = Math.min(maxY, mbr.getMaxY());
      }
      long columns = Math.max(0, (long) Math.ceil((maxX - zl.coordinateSystem.minX) / zl.tileWidth)
          - (long) Math.floor((minX - zl.coordinateSystem.minX) / zl.tileWidth));
      long rows = Math.max(0, (long) Math.ceil((maxY - zl.coordinateSystem.minY) / zl.tileHeight)
          - (long) Math.floor((minY - zl.coordinateSystem.minY) / zl.tileHeight));
      progress.put(level, new TaskProgress(level, columns * rows, 0));
    }
  }

  /** Forgets the progress, so that the task starts again at its first tile. */
  synchronized void resetProgress()
  {
    progress.clear();
  }

  public synchronized TaskProgress getProgressByZoomLevel(int level)
  {
    TaskProgress tp = progress.get(level);
    if (tp == null)
      progress.put(level, tp = new TaskProgress(level, 0, 0));
    return tp;
  }

  public boolean shouldStop()
  {
    return stop;
  }

  void setStop(boolean stop)
  {
    this.stop = stop;
  }

  /** Whether the progress should be saved now: at most once every five seconds. */
  public synchronized boolean shouldUpdateStatus()
  {
    long now = System.currentTimeMillis();
    if (now - lastUpdate < 5000)
      return false;
    lastUpdate = now;
    return true;
  }

  /** Seconds that the last batch took per tile. */
  public void setTimeCostPerTile(double seconds)
  {
    timeCostPerTile = seconds;
  }

  /**
   * The tiles still to process, the disk space they take (estimated from the layer's tiles) and
   * the seconds they take (from the last batch; 0 before the first).
   */
  public String getEstimatesAsXML()
  {
    long tiles = 0;
    synchronized (this)
    {
      for (TaskProgress tp : progress.values())
        tiles += tp.getTotalTileNumber() - tp.getProcessedTileNumber();
    }
    MapCache cache = TileAdminTaskManager.server == null ? null
        : TileAdminTaskManager.server.getMapCacheByName(dataSource, tileLayerName);
    long size = cache == null ? 0 : tiles * cache.getEstimatedTileSizeOnDisk();
    return "<estimates tile_number=\"" + tiles + "\" disk_size=\"" + size + "\" time_cost=\""
        + Math.round(tiles * timeCostPerTile) + "\"/>";
  }

  public String toXMLString()
  {
    StringBuffer sb = new StringBuffer("<tile_admin_task id=\"" + id + "\" type=\""
        + getTypeString() + "\" data_source=\"" + dataSource + "\" tile_layer=\""
        + tileLayerName + "\" status=\"" + getStatusString() + "\">");
    if (description != null)
      sb.append("<description><![CDATA[" + description + "]]></description>");
    return sb.append(getProgressString()).append("</tile_admin_task>").toString();
  }
}
