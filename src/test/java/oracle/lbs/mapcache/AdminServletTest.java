/*
 * Drives the tile server's admin endpoint over HTTP against the running web application, then
 * checks what each job leaves behind: tile files, the config file, adapter folders and rows of the
 * demo data source. Layer definitions are built as XML strings by layer and INTERNAL and sent by
 * define; tasks are sent by submit, which returns the request id that waitFor then polls until a
 * given status. All tests share one server, one tile cache folder and one database, and each test
 * that creates a layer removes it again at its end when it passes.
 */
package oracle.lbs.mapcache;

import static oracle.lbs.mapcache.MCSServletTest.BACKGROUND;
import static oracle.lbs.mapcache.MCSServletTest.RED;
import static oracle.lbs.mapcache.MCSServletTest.image;
import static oracle.lbs.mapcache.MCSServletTest.mcs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.lbs.WebApp;
import oracle.lbs.mapcache.config.CacheServerConfig;
import oracle.lbs.mapserver.core.OMSException;
import oracle.sdovis.ds.DSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the tile server administration, through the running web application.
 */
public class AdminServletTest
{
  @BeforeClass
  public static void startTileServer() throws Exception
  {
    // Reuses the start-up of MCSServletTest, which polls until MCSServlet.server is set, so no
    // admin request reaches a server that is still starting.
    MCSServletTest.startTileServer();
  }

  static String admin(String query) throws Exception
  {
    // The query goes into the URL as given, so callers must encode any value that needs it, as
    // define does for the definition.
    return WebApp.get("/mcsadmin?" + query).text();
  }

  /** A layer of the demo base map with a green background; SOURCE is its map source. */
  static String layer(String name, String source)
  {
    // Every layer built here has two zoom levels over the whole 8307 extent, so the level 0 tile
    // that EAST_TILE names, covering longitude 0..180, exists in each of them.
    return "<map_tile_layer name=\"" + name + "\" image_format=\"PNG\">" + source
        + "<coordinate_system srid=\"8307\" minX=\"-180\" minY=\"-90\" maxX=\"180\" maxY=\"90\"/>"
        + "<tile_image width=\"256\" height=\"256\"/>"
        + "<zoom_levels levels=\"2\" min_tile_width=\"90\" max_tile_width=\"180\"/></map_tile_layer>";
  }

  /**
   * The green background, read back as 0xff00ff00, tells tiles of these layers apart from the demo
   * layers' #c0d0e0 background.
   */
  static final String INTERNAL = "<internal_map_source data_source=\"demo\" base_map=\"DEMO_MAP\" "
      + "bgcolor=\"#00ff00\"/>";

  static String define(String request, String definition, String more) throws Exception
  {
    // MORE is appended unencoded and must start with "&"; the definition is URL-encoded as UTF-8
    // because it holds quotes, spaces, angle brackets and "#".
    return admin("request=" + request + more + "&definition="
        + URLEncoder.encode(definition, "UTF-8"));
  }

  static long submit(String query) throws Exception
  {
    // A reply without both the Submitted status and the estimates fails the test here, before any
    // id is parsed.
    String reply = admin(query);
    assertTrue(reply, reply.contains("<request_status>Submitted</request_status>"));
    assertTrue(reply, reply.contains("<estimates tile_number="));
    // Only the digits of the first request_id element are taken.
    Matcher m = Pattern.compile("<request_id>(\\d+)</request_id>").matcher(reply);
    assertTrue(reply, m.find());
    return Long.parseLong(m.group(1));
  }

  static String waitFor(long id, String status) throws Exception
  {
    String reply = "";
    // Polls every 100 ms for at most 300 rounds, about 30 seconds; the reply starts empty, so the
    // first round always sleeps and asks.
    for (int i = 0; i < 300 && !reply.contains("status=\"" + status + "\""); i++)
    {
      Thread.sleep(100);
      reply = admin("request=taskstatus&request_id=" + id);
    }
    // On a timeout the last reply is shown in the failure; on success it is returned so callers
    // can check the progress it carries.
    assertTrue(reply, reply.contains("status=\"" + status + "\""));
    return reply;
  }

  @Test
  public void prefetchRefreshAndClearTheTileFiles() throws Exception
  {
    // Level 1 tiles are files named column_row.gif in the layer's folder.
    Path level1 = WebApp.root.resolve("tilecache/DEMO.DEMO_MAP_GIF/1");
    // The window 0:0:180:90 at level 1 is expected to cover exactly two tiles, 2_1 and 3_1, and
    // not the tile 1_1 to their west.
    long id = submit("request=prefetchtiles&mapcache=DEMO.DEMO_MAP_GIF&zoomlevels=1"
        + "&bbox=0:0:180:90&description=east");
    String status = waitFor(id, "FINISHED");
    assertTrue(status, status.contains("<zoom_level level=\"1\" total_tile_number=\"2\" "
        + "processed_tile_number=\"2\""));
    assertTrue(Files.exists(level1.resolve("2_1.gif")));
    assertTrue(Files.exists(level1.resolve("3_1.gif")));
    assertFalse(Files.exists(level1.resolve("1_1.gif")));
    // Asking for status by layer name lists this task among that layer's tasks.
    assertTrue(admin("request=taskstatus&mapcache=DEMO_MAP_GIF").contains("id=\"" + id + "\""));
    assertTrue(admin("request=taskestimates&request_id=" + id).contains("tile_number=\"0\""));

    // A one-byte tile file makes a refresh visible: refreshing 0:0:90:90 must render 2_1 again, so
    // its size grows past 1.
    Files.write(level1.resolve("2_1.gif"), new byte[] { 1 });
    waitFor(submit("request=refreshtiles&mapcache=DEMO_MAP_GIF&zoomlevels=1&bbox=0:0:90:90"),
        "FINISHED");
    assertTrue(Files.size(level1.resolve("2_1.gif")) > 1);

    // The window 100:10:110:20 lies only in tile 3_1, so clearing it deletes that file and leaves
    // 2_1.
    waitFor(submit("request=cleartiles&mapcache=DEMO_MAP_GIF&zoomlevels=1&bbox=100:10:110:20"),
        "FINISHED");
    assertFalse(Files.exists(level1.resolve("3_1.gif")));
    assertTrue(Files.exists(level1.resolve("2_1.gif")));
  }

  @Test
  public void stopResumeRestartAndRemoveTasks() throws Exception
  {
    // tasks run one at a time: the second waits while the first renders 2048 tiles
    long first = submit("request=prefetchtiles&mapcache=DEMO_MAP&zoomlevels=5");
    // The second task is still waiting behind the first, so it can be stopped, and resuming puts
    // it back to WAITING rather than running it.
    long second = submit("request=prefetchtiles&mapcache=DEMO_MAP&zoomlevels=0");
    assertTrue(admin("request=stoptask&request_id=" + second).contains("Succeeded."));
    assertTrue(admin("request=taskstatus&request_id=" + second).contains("status=\"STOPPED\""));
    assertTrue(admin("request=resumetask&request_id=" + second).contains("Succeeded."));
    assertTrue(admin("request=taskstatus&request_id=" + second).contains("status=\"WAITING\""));
    // Removing the first task frees the queue, so the second one runs to the end.
    assertTrue(admin("request=removetask&request_id=" + first).contains("Succeeded."));
    waitFor(second, "FINISHED");
    // A finished task can be restarted, and it runs to FINISHED again.
    assertTrue(admin("request=restarttask&request_id=" + second).contains("Succeeded."));
    waitFor(second, "FINISHED");
    // Once removed, the first id is unknown to every task request.
    for (String request : new String[] { "removetask", "stoptask", "resumetask", "restarttask",
        "taskestimates" })
      assertTrue(admin("request=" + request + "&request_id=" + first)
          .contains("Request not found!"));
  }

  @Test
  public void tasksAreKeptInTheTaskTable() throws Exception
  {
    // The request is cleartiles, but the stored row's type reads CLEAR.
    long id = submit("request=cleartiles&mapcache=DEMO_MAP&zoomlevels=3&description=kept");
    waitFor(id, "FINISHED");
    try (Connection c = DSUtil.getDBConnection("demo", null);
        ResultSet rs = c.createStatement().executeQuery("select type, status, progress from "
            + "user_sdo_tile_admin_tasks where id=" + id))
    {
      assertTrue(rs.next());
      // Type, status and progress are read from the task table row whose id is the one submit
      // returned.
      assertEquals("CLEAR", rs.getString(1));
      assertEquals("FINISHED", rs.getString(2));
      assertTrue(rs.getString(3).contains("<zoom_level level=\"3\""));
    }
  }

  @Test
  public void layersInTheConfigurationFile() throws Exception
  {
    // Layers created without a datasource parameter are written to this master config file.
    Path master = WebApp.root.resolve("WEB-INF/tileserver/mapCacheServerConfig.xml");
    assertTrue(define("createlayer", layer("ADMIN_FILE", INTERNAL), "").contains("Succeeded!"));
    assertTrue(new String(Files.readAllBytes(master), StandardCharsets.UTF_8)
        .contains("name=\"ADMIN_FILE\""));
    String tile = "request=gettile&mapcache=DEMO.ADMIN_FILE" + MCSServletTest.EAST_TILE;
    // The new layer renders its green background at pixel 200, 240 of the east tile.
    assertEquals(0xff00ff00, image(mcs(tile), "image/png").getRGB(200, 240));

    // "PNG" occurs only in image_format and "00ff00" only in bgcolor, so these two replacements
    // switch the format to GIF and the background to blue.
    assertTrue(define("redefinelayer", layer("ADMIN_FILE", INTERNAL).replace("PNG", "GIF")
        .replace("00ff00", "0000ff"), "").contains("Succeeded!"));
    // The same tile request now answers in the new format and colour, so the PNG tile rendered
    // before is not what comes back.
    assertEquals(0xff0000ff, image(mcs(tile), "image/gif").getRGB(200, 240));

    // restart reads the layer from the file again
    assertTrue(admin("request=restart").contains("Succeeded!"));
    assertTrue(admin("request=status").contains("name=\"ADMIN_FILE\""));
    // The red square of the base map is at pixel 14, 114 of this tile.
    assertEquals(RED, image(mcs(tile), "image/gif").getRGB(14, 114));

    assertTrue(admin("request=removelayer&mapcache=DEMO.ADMIN_FILE").contains("Succeeded!"));
    // Removal deletes the layer from the master file and from the server's status.
    assertFalse(new String(Files.readAllBytes(master), StandardCharsets.UTF_8)
        .contains("ADMIN_FILE"));
    assertFalse(admin("request=status").contains("ADMIN_FILE"));
  }

  @Test
  public void externalLayerInItsAdapterFolder() throws Exception
  {
    // The external source reads tiles of DEMO.DEMO_MAP from this same server, so the new layer
    // shows the red square.
    String source = "<external_map_source url=\"" + WebApp.base() + "/mcserver\" adapter_class="
        + "\"oracle.lbs.mapcache.adapter.MVTileServerAdapter\"><properties><property "
        + "name=\"tile_layer\" value=\"DEMO.DEMO_MAP\"/></properties></external_map_source>";
    assertTrue(define("createlayer", layer("ADMIN_EXT", source), "").contains("Succeeded!"));
    Path folder = WebApp.root.resolve("WEB-INF/tileserver/adapters/ADMIN_EXT");
    // A file layer with an external source gets its own folder under adapters, named after the
    // layer and holding its own config file.
    assertTrue(Files.exists(folder.resolve("mapCacheServerConfig.xml")));
    String tile = "request=gettile&mapcache=ADMIN_EXT" + MCSServletTest.EAST_TILE;
    assertEquals(RED, image(mcs(tile), "image/png").getRGB(14, 114));
    assertTrue(admin("request=removelayer&mapcache=ADMIN_EXT").contains("Succeeded!"));
    // Removing the layer deletes its whole adapter folder.
    assertFalse(Files.exists(folder));
    assertFalse(admin("request=status").contains("ADMIN_EXT"));
  }

  @Test
  public void externalLayerKeepsItsAdapterJarAndReportsAnAdapterNotStored() throws Exception
  {
    Path jar = WebApp.root.resolve("WEB-INF/tileserver/adapters/ADMIN_JAR/adapter.jar");
    // An empty jar is placed in the layer's adapter folder before the layer exists, to check that
    // create, redefine and remove keep it.
    Files.createDirectories(jar.getParent());
    new JarOutputStream(Files.newOutputStream(jar)).close();
    String source = "<external_map_source url=\"" + WebApp.base() + "/mcserver\" adapter_class="
        + "\"oracle.lbs.mapcache.adapter.MVTileServerAdapter\" adapter_class_path=\"adapter.jar\"/>";
    assertTrue(define("createlayer", layer("ADMIN_JAR", source), "").contains("Succeeded!"));
    assertTrue(define("redefinelayer", layer("ADMIN_JAR", source).replace("PNG", "GIF"), "")
        .contains("Succeeded!"));
    // The jar that adapter_class_path names is still there after the layer is created and
    // redefined.
    assertTrue(Files.exists(jar));
    assertTrue(admin("request=removelayer&mapcache=ADMIN_JAR").contains("Succeeded!"));

    // Without adapter_class_path and with datasource=demo, the same external source is defined in
    // the database instead.
    assertTrue(define("createlayer", layer("ADMIN_DB_EXT", source.replace(" adapter_class_path="
        + "\"adapter.jar\"", "")), "&datasource=demo").contains("Succeeded!"));
    try
    {
      // Storing an adapter from a path that does not exist must fail with an OMSException whose
      // cause carries the expected error code.
      CacheServerConfig.updateAdapter("demo", "ADMIN_DB_EXT", jar + ".missing");
      fail("a missing adapter file was stored");
    }
    catch (OMSException e)
    {
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("MAPVIEWER-06048"));
    }
    assertTrue(admin("request=removelayer&mapcache=DEMO.ADMIN_DB_EXT").contains("Succeeded!"));
  }

  @Test
  public void layerInTheDataSourceGoesOfflineAndOnline() throws Exception
  {
    // The source names no data_source; the data source and the tiles table come from the request
    // parameters instead.
    String definition = layer("ADMIN_DB", "<internal_map_source base_map=\"DEMO_MAP\" "
        + "bgcolor=\"#00ff00\"/>");
    assertTrue(define("createlayer", definition, "&datasource=demo&tiles_table=DEMO_TILES")
        .contains("Succeeded!"));
    // A layer kept in the database has a row in user_sdo_cached_maps, whose is_online is YES after
    // creation.
    assertEquals("YES", cachedMap("ADMIN_DB"));
    assertTrue(admin("request=status").contains("name=\"ADMIN_DB\" data_source=\"DEMO\" "
        + "valid=\"true\" internal=\"true\" external_adapter=\"false\" online=\"true\" "
        + "storage=\"database\""));
    String west = "request=gettile&mapcache=DEMO.ADMIN_DB&zoomlevel=1&mx=0&my=0";
    // This request renders the west tile of level 1 and stores it in DEMO_TILES, so it can still
    // be served while the layer is offline.
    assertEquals(0xff00ff00, image(mcs(west), "image/png").getRGB(10, 10));

    assertTrue(admin("request=offline&mapcache=DEMO.ADMIN_DB").contains("Succeeded!"));
    assertEquals("NO", cachedMap("ADMIN_DB"));
    // the cached tile still comes back; an uncached one is the blank tile, without the square
    assertEquals(0xff00ff00, image(mcs(west), "image/png").getRGB(10, 10));
    String east = "request=gettile&mapcache=DEMO.ADMIN_DB" + MCSServletTest.EAST_TILE;
    // The east tile at level 0 was never rendered for this layer, so offline it is blank: green
    // where the square would be.
    assertEquals(0xff00ff00, image(mcs(east), "image/png").getRGB(14, 114));
    assertTrue(admin("request=online&mapcache=DEMO.ADMIN_DB").contains("Succeeded!"));
    assertEquals("YES", cachedMap("ADMIN_DB"));
    // Back online, the same tile is rendered and shows the red square.
    assertEquals(RED, image(mcs(east), "image/png").getRGB(14, 114));

    // a shorter definition replaces the whole config log kept in the tiles table
    assertTrue(define("redefinelayer", definition.replace("levels=\"2\"", "levels=\"1\""),
        "&datasource=demo").contains("Succeeded!"));
    // Rows with a negative zoom level hold the layer's stored config log rather than tiles.
    try (Connection c = DSUtil.getDBConnection("demo", null);
        ResultSet rs = c.createStatement().executeQuery("select data from demo_tiles where "
            + "tile_layer='ADMIN_DB' and zoom_level<0"))
    {
      assertTrue(rs.next());
      String log = new String(rs.getBytes(1), StandardCharsets.UTF_8).trim();
      // indexOf finds the first closing tag; requiring it at the very end proves the log holds one
      // definition only. With a log of 500 characters, the 17-character tag must start at index
      // 483.
      assertEquals(log, log.length() - "</map_tile_layer>".length(), log.indexOf("</map_tile_layer>"));
    }

    assertTrue(admin("request=removelayer&mapcache=DEMO.ADMIN_DB").contains("Succeeded!"));
    // Removal deletes the layer's row, so the lookup finds none.
    assertEquals(null, cachedMap("ADMIN_DB"));
  }

  /** is_online of a layer in user_sdo_cached_maps, null when it has no row. */
  static String cachedMap(String name) throws Exception
  {
    try (Connection c = DSUtil.getDBConnection("demo", null);
        ResultSet rs = c.createStatement().executeQuery(
            "select is_online from user_sdo_cached_maps where name='" + name + "'"))
    {
      // Reads only the first row; a layer with no row gives null.
      return rs.next() ? rs.getString(1) : null;
    }
  }

  @Test
  public void fileLayerOfflineStateIsWrittenToItsFile() throws Exception
  {
    // DEMO_REMOTE is a file layer with its own folder under adapters, so its online state is kept
    // in that folder's config file.
    Path file = WebApp.root.resolve("WEB-INF/tileserver/adapters/DEMO_REMOTE/"
        + "mapCacheServerConfig.xml");
    assertTrue(admin("request=offline&mapcache=DEMO_REMOTE").contains("Succeeded!"));
    assertTrue(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
        .contains("offline=\"true\""));
    assertTrue(admin("request=online&mapcache=DEMO_REMOTE").contains("Succeeded!"));
    // Going online removes the offline attribute entirely instead of writing it as false.
    assertFalse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
        .contains("offline"));
    // The admin endpoint also answers clientconfig, as JSON that starts with this server's tile
    // URL.
    assertTrue(admin("request=clientconfig&mapcache=DEMO_REMOTE")
        .startsWith("{\"tileServerURL\":\"" + WebApp.base() + "/mcserver\""));
  }

  @Test
  public void errorsOfDefinitionsAndTasks() throws Exception
  {
    // Each bad definition must give its own error: an empty name, a non-numeric level count, an
    // unknown data source and a name already in use.
    assertTrue(define("createlayer", layer("", INTERNAL), "").contains("MAPVIEWER-06021"));
    assertTrue(define("createlayer", layer("BAD", INTERNAL).replace("levels=\"2\"", "levels=\"x\""),
        "").contains("MAPVIEWER-06030"));
    assertTrue(define("createlayer", layer("BAD", INTERNAL.replace("demo", "nope")), "")
        .contains("MAPVIEWER-06034"));
    assertTrue(define("createlayer", layer("DEMO_MAP", INTERNAL), "").contains("already exists"));
    // An unqualified layer name is looked up under the DEMO data source, as the error text shows.
    assertTrue(admin("request=prefetchtiles&mapcache=NOPE&zoomlevels=0")
        .contains("<mcs_error>MCSServlet:Unknown map tile layer: DEMO.NOPE</mcs_error>"));
  }
}
