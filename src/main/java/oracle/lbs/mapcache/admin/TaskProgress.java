/*
 * Tracks tile generation progress for one zoom level. The object is either read from a zoom_level
 * XML element or created with counts, and toXMLString writes it back with the same attribute
 * names. The processed count and tile position change under the object lock, while start and
 * finish times are set separately.
 */
package oracle.lbs.mapcache.admin;

import java.text.SimpleDateFormat;
import java.util.Date;

import oracle.xml.parser.v2.XMLElement;

public class TaskProgress
{
  int zoomLevel;
  long totalNumberOfTiles;
  private long processedNumberOfTiles;
  private Date startTime;
  private Date finishTime;
  /**
   * -1 marks that no tile position has been recorded, and it is written to XML as -1.
   */
  private long tileX = -1L;
  private long tileY = -1L;
  /**
   * SimpleDateFormat is not thread-safe, so each thread gets its own instance for both parsing and
   * formatting.
   */
  public static final ThreadLocal<SimpleDateFormat> dateFormat =
      ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
  
  /**
   * Each attribute is parsed on its own. A missing or malformed one is ignored and keeps its
   * default of 0, -1 or null, so a partial element still yields an object.
   */
  protected TaskProgress(XMLElement ele)
  {
    String attr = ele.getAttribute("level");
    try {
      zoomLevel = Integer.parseInt(attr);
    }
    catch (Exception ignored) {}
    attr = ele.getAttribute("total_tile_number");
    try {
      totalNumberOfTiles = Long.parseLong(attr);
    } catch (Exception ignored) {}
    attr = ele.getAttribute("processed_tile_number");
    try {
      processedNumberOfTiles = Long.parseLong(attr);
    } catch (Exception ignored) {}
    attr = ele.getAttribute("start_time");
    if (attr != null) {
      try { startTime = dateFormat.get().parse(attr); }
      catch (Exception ignored) {}
    }
    attr = ele.getAttribute("stop_time");
    if (attr != null) {
      try { finishTime = dateFormat.get().parse(attr); }
      catch (Exception ignored) {}
    }
    attr = ele.getAttribute("tile_x");
    if (attr != null) {
      try { tileX = Long.parseLong(attr); }
      catch (Exception ignored) {}
    }
    attr = ele.getAttribute("tile_y");
    if (attr != null) {
      try { tileY = Long.parseLong(attr); }
      catch (Exception ignored) {}
    }
  }
  
  protected TaskProgress(int zoomLevel, long totalNumberOfTiles, long processedNumberOfTiles) {
    this.zoomLevel = zoomLevel;
    this.totalNumberOfTiles = totalNumberOfTiles;
    this.processedNumberOfTiles = processedNumberOfTiles;
  }
  
  public Date getStartTime()
  {
    return startTime;
  }
  
  public void setStartTime(Date time) {
    startTime = time;
  }
  
  public Date getFinishTime()
  {
    return finishTime;
  }
  
  public void setFinishTime(Date time) {
    finishTime = time;
  }
  
  public synchronized void setProcessInfo(long processedNumberOfTiles, long tileX, long tileY)
  {
    // The count is capped at the total, e.g. a total of 100 with 120 processed stores 100.
    if (processedNumberOfTiles > totalNumberOfTiles)
      processedNumberOfTiles = totalNumberOfTiles;
    this.processedNumberOfTiles = processedNumberOfTiles;
    this.tileX = tileX;
    this.tileY = tileY;
  }
  
  /**
   * Unlike setProcessInfo, this does not cap the count at the total.
   */
  public synchronized void setProcessedTileNumber(long processedTileNumber) {
    processedNumberOfTiles = processedTileNumber;
  }
  
  public long getProcessedTileNumber()
  {
    return processedNumberOfTiles;
  }
  
  public long getTotalTileNumber() {
    return totalNumberOfTiles;
  }
  
  public String toXMLString()
  {
    // Times are written only when set, and finishTime goes out as stop_time, the name the XML
    // constructor reads.
    return "<zoom_level level=\"" + zoomLevel + "\" " + "total_tile_number=\"" + totalNumberOfTiles + "\" " + "processed_tile_number=\"" + processedNumberOfTiles + "\" " + "tile_x=\"" + tileX + "\" " + "tile_y=\"" + tileY + "\" " + (startTime != null ? new StringBuilder().append("start_time=\"").append(dateFormat.get().format(startTime)).append("\" ").toString() : "") + (finishTime != null ? new StringBuilder().append("stop_time=\"").append(dateFormat.get().format(finishTime)).append("\"").toString() : "") + "/>";
  }
  


  public long getTileX()
  {
    return tileX;
  }
  
  public long getTileY() {
    return tileY;
  }
}
