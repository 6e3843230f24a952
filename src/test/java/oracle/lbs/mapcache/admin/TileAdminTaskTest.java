/*
 * Builds TileAdminTask objects directly inside the running web application and checks three rules:
 * the XML form a task writes and reads back, the tile counts per zoom level within a bound, and
 * how a task stored part-way through goes on after TileAdminTaskManager loads it again. Every
 * count uses jpegLayer, which startTileServer fetches once the server is up, so that method must
 * run before any test.
 */
package oracle.lbs.mapcache.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;

import oracle.lbs.WebApp;
import oracle.lbs.mapcache.MCSServlet;
import oracle.lbs.mapcache.cache.MapCache;
import oracle.lbs.mapserver.core.OMSException;
import oracle.sdovis.ds.DSUtil;
import oracle.spatial.geometry.JGeometry;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules tile admin tasks rest on: their stored form, their tile counts, and where a task
 * that was stopped goes on.
 */
public class TileAdminTaskTest
{
  /**
   * Set once in startTileServer and shared by every test; it is null until the server exists.
   */
  static MapCache jpegLayer;

  @BeforeClass
  public static void startTileServer() throws Exception
  {
    WebApp.base();
    for (int i = 0; i < 600 && MCSServlet.server == null; i++)
      Thread.sleep(100);
    // If the server never started, server is null and this line throws, failing the whole class.
    jpegLayer = MCSServlet.server.getMapCacheByName("DEMO", "DEMO_MAP_JPG");
  }

  @Test
  public void taskReadsBackWhatItWrites() throws Exception
  {
    String progress = "<progress><zoom_level level=\"1\" total_tile_number=\"8\" "
        + "processed_tile_number=\"5\" tile_x=\"1\" tile_y=\"1\" start_time=\"2026-01-02 03:04:05\" "
        + "/></progress>";
    // The type and status are given in lower case; toXMLString writes both in upper case, while
    // the progress string comes back unchanged.
    TileAdminTask task = new TileAdminTask(7, "refresh", "x", "d", "DEMO", "DEMO_MAP_JPG", null,
        new int[] { 1 }, null, "stopped", progress);
    assertEquals(progress, task.getProgressString());
    assertEquals("<tile_admin_task id=\"7\" type=\"REFRESH\" data_source=\"DEMO\" tile_layer="
        + "\"DEMO_MAP_JPG\" status=\"STOPPED\"><description><![CDATA[d]]></description>" + progress
        + "</tile_admin_task>", task.toXMLString());
    // A stopped task is not rescheduled.
    assertFalse(task.shouldReschedule());
    try
    {
      // "copy" is not a task type, so the constructor throws.
      new TileAdminTask(7, "copy", "x", "d", "DEMO", "L", null, new int[] { 1 }, null, "waiting",
          null);
      fail();
    }
    catch (OMSException e)
    {
      assertTrue(e.getMessage().contains("Invalid task type"));
    }
  }

  static TileAdminTask task(double... bound)
  {
    // With no arguments the task has no bound and covers the whole layer; otherwise the four
    // numbers are the two corners of a rectangle in 8307.
    JGeometry g = bound.length == 0 ? null
        : new JGeometry(2003, 8307, new int[] { 1, 1003, 3 }, bound);
    TileAdminTask task = new TileAdminTask(-1, TileAdminTask.PREFETCH, null, "DEMO",
        "DEMO_MAP_JPG", g, new int[] { 0, 1, 2 });
    // initProgress computes the total tile count of each requested level from the layer's tile
    // grid.
    task.initProgress(jpegLayer);
    return task;
  }

  static long total(TileAdminTask task, int level)
  {
    return task.getProgressByZoomLevel(level).getTotalTileNumber();
  }

  @Test
  public void tilesCountedPerLevelWithinTheBound()
  {
    TileAdminTask whole = task();
    // With no bound, the count grows four times per level: 2, 8, 32.
    assertEquals(2, total(whole, 0));
    assertEquals(8, total(whole, 1));
    assertEquals(32, total(whole, 2));
    // a bound across tile edges counts every tile it touches; one that ends on an edge does not
    // reach into the next tile
    TileAdminTask across = task(-10, -10, 10, 10);
    assertEquals(2, total(across, 0));
    assertEquals(4, total(across, 1));
    assertEquals(1, total(task(0, 0, 90, 90), 1));
    // The estimate sums all levels: 2 plus 4 plus 4 at level 2 gives 10.
    assertTrue(across.getEstimatesAsXML().startsWith("<estimates tile_number=\"10\""));
  }

  @Test
  public void storedTaskIsLoadedAndGoesOnFromItsTilePosition() throws Exception
  {
    Path level1 = WebApp.root.resolve("tilecache/DEMO.DEMO_MAP_JPG/1");
    // All level 1 tiles are cleared first, so the checks below see only the files the resumed task
    // writes.
    jpegLayer.clearCache(1, task());
    // The stored task is marked running, with 5 of 8 tiles done and its position at tile_x 1,
    // tile_y 1.
    TileAdminTask stopped = new TileAdminTask(-1, "prefetch", null, "resumed", "DEMO",
        "DEMO_MAP_JPG", null, new int[] { 1 }, null, "running", "<progress><zoom_level "
            + "level=\"1\" total_tile_number=\"8\" processed_tile_number=\"5\" tile_x=\"1\" "
            + "tile_y=\"1\" start_time=\"2026-01-02 03:04:05\"/></progress>");
    DBAdminTaskUtil.insertTask(stopped);
    // Inserting the task gives it a positive id.
    assertTrue(stopped.id > 0);
    // a row without zoom levels is skipped, and the rows after it are still loaded
    try (Connection c = DSUtil.getDBConnection("demo", null);
        PreparedStatement ps = c.prepareStatement("insert into user_sdo_tile_admin_tasks(id, "
            + "submitted_by, cached_map_name, type, status) values (0, ?, 'DEMO_MAP_JPG', "
            + "'PREFETCH', 'WAITING')"))
    {
      // The row gets the same submitter as the task stored above.
      ps.setString(1, TileAdminTask.submittedBy);
      ps.execute();
    }

    // Loading the rows makes the stored task run again; the loop below then waits at most 300
    // rounds of 100 ms for FINISHED.
    TileAdminTaskManager.loadTasks();
    TileAdminTask loaded = TileAdminTaskManager.getTask(stopped.id);
    for (int i = 0; i < 300 && !loaded.getStatusString().equals("FINISHED"); i++)
      Thread.sleep(100);
    assertEquals("FINISHED", loaded.getStatusString());
    // The count of processed tiles reaches all 8 of level 1.
    assertEquals(8, loaded.getProgressByZoomLevel(1).getProcessedTileNumber());
    // rows are numbered from the south: row 1 from column 1 on was left to do
    for (String tile : new String[] { "1_1", "2_1", "3_1" })
      assertTrue(tile, Files.exists(level1.resolve(tile + ".jpg")));
    // Tiles before the stored position were not rendered again, so their files stay absent.
    for (String tile : new String[] { "0_1", "0_0", "3_0" })
      assertFalse(tile, Files.exists(level1.resolve(tile + ".jpg")));
  }
}
