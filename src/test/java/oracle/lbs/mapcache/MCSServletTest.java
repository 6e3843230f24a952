/*
 * Sends requests to the tile server endpoint of the running web application and checks the
 * replies: status, content type, pixels of the decoded images against the demo colours, and the
 * tile files and table rows the server leaves. The static helpers and constants here
 * (startTileServer, mcs, image, the colours and EAST_TILE) are shared with AdminServletTest. Tests
 * share the tile cache folder and DEMO_TILES, so the one that changes a tile file on disk writes
 * it back in a finally block.
 */
package oracle.lbs.mapcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.imageio.ImageIO;

import oracle.lbs.WebApp;
import oracle.sdovis.ds.DSUtil;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the map tile server, through the running web application. The example layers
 * show the demo data: a red square over longitude and latitude 0..20, a blue one over
 * -60..-40, -30..-10, on a #c0d0e0 background.
 */
public class MCSServletTest
{
  /**
   * Colours are ARGB values as BufferedImage.getRGB returns them, so the top byte ff means opaque.
   */
  static final int RED = 0xffff0000, BLUE = 0xff0000ff, BACKGROUND = 0xffc0d0e0;

  @BeforeClass
  public static void startTileServer() throws Exception
  {
    WebApp.base();
    // Waits at most 600 rounds of 100 ms, about 60 seconds, for MCSServlet.server; if it never
    // appears, the loop ends quietly and the later requests fail instead.
    for (int i = 0; i < 600 && MCSServlet.server == null; i++)
      Thread.sleep(100);
  }

  static WebApp.Reply mcs(String query) throws Exception
  {
    return WebApp.get("/mcserver?" + query);
  }

  static BufferedImage image(WebApp.Reply r, String contentType) throws Exception
  {
    // Status and exact content type are asserted before decoding, so a reply in the wrong format
    // fails here rather than inside ImageIO.
    assertEquals(200, r.status);
    assertEquals(contentType, r.contentType);
    return ImageIO.read(new ByteArrayInputStream(r.body));
  }

  /** The tile of level 0 that covers longitude 0..180: the red square lies at pixel 14, 114. */
  static final String EAST_TILE = "&zoomlevel=0&mx=1&my=0";

  @Test
  public void tilesOfAnInternalLayerAreRenderedThenReadFromTheirFiles() throws Exception
  {
    // The first request renders the tile and writes it to the file checked below.
    WebApp.Reply first = mcs("request=gettile&mapcache=DEMO_MAP" + EAST_TILE);
    BufferedImage tile = image(first, "image/png");
    assertEquals(256, tile.getWidth());
    assertEquals(RED, tile.getRGB(14, 114));
    assertEquals(BACKGROUND, tile.getRGB(200, 240));
    // the second request reads the tile file: a file changed on disk comes back as it is
    Path file = WebApp.root.resolve("tilecache/DEMO.DEMO_MAP/0/1_0.png");
    assertArrayEquals(first.body, Files.readAllBytes(file));
    byte[] west = Files.readAllBytes(WebApp.root.resolve("tilecache/DEMO.DEMO_MAP/0/0_0.png"));
    // The east tile's file is overwritten with the west tile's bytes; getting those bytes back
    // proves the server reads the file instead of rendering again.
    Files.write(file, west);
    try
    {
      assertArrayEquals(west, mcs("request=gettile&mapcache=DEMO_MAP" + EAST_TILE).body);
    }
    finally
    {
      // The original bytes go back even if the assertion fails, so later tests still see the red
      // square.
      Files.write(file, first.body);
    }
  }

  @Test
  public void gifAndJpegLayers() throws Exception
  {
    assertEquals(RED, image(mcs("request=gettile&mapcache=DEMO.DEMO_MAP_GIF" + EAST_TILE), "image/gif")
        .getRGB(14, 114));
    int jpeg = image(mcs("request=gettile&mapcache=DEMO_MAP_JPG" + EAST_TILE), "image/jpeg")
        .getRGB(14, 114);
    // JPEG is lossy, so only the channels are bounded: red above 200 and green below 60. For
    // example, 0xfffe0201 gives red 254 and green 2, and passes.
    assertTrue(Integer.toHexString(jpeg), (jpeg >> 16 & 255) > 200 && (jpeg >> 8 & 255) < 60);
  }

  @Test
  public void externalLayerReadsTheTilesOfThisServer() throws Exception
  {
    // DEMO_REMOTE fetches its tiles from this same server, so its pixels match DEMO_MAP's.
    BufferedImage remote = image(mcs("request=gettile&mapcache=DEMO_REMOTE" + EAST_TILE), "image/png");
    assertEquals(RED, remote.getRGB(14, 114));
    assertEquals(BACKGROUND, remote.getRGB(200, 240));
  }

  @Test
  public void databaseLayerKeepsItsTilesInItsTable() throws Exception
  {
    String query = "request=gettile&mapcache=DEMO.DEMO_DB_MAP" + EAST_TILE;
    WebApp.Reply first = mcs(query);
    assertEquals(RED, image(first, "image/png").getRGB(14, 114));
    try (Connection c = DSUtil.getDBConnection("demo", null))
    {
      // After the first request, exactly one row holds the level 0 tile at x 1, y 0.
      ResultSet rs = c.createStatement().executeQuery("select count(1) from DEMO_TILES "
          + "where tile_layer='DEMO_DB_MAP' and zoom_level=0 and x=1 and y=0");
      rs.next();
      assertEquals(1, rs.getInt(1));
    }
    // The second request gives back the stored bytes unchanged.
    assertArrayEquals(first.body, mcs(query).body);
  }

  @Test
  public void mapOfTheRequestedSizeOverTheWindow() throws Exception
  {
    // A getmap reply has exactly the requested width and height, whatever the window's aspect
    // ratio.
    BufferedImage map = image(mcs("request=getmap&mapcache=DEMO_MAP&bbox=-30:-40:50:40"
        + "&width=400&height=300"), "image/png");
    assertEquals(400, map.getWidth());
    assertEquals(300, map.getHeight());
    // These two pixels lie inside the red and the blue square.
    assertEquals(RED, map.getRGB(200, 121));
    assertEquals(BLUE, map.getRGB(29, 207));
  }

  @Test
  public void statusClientConfigAndTileURL() throws Exception
  {
    String status = mcs("request=status").text();
    assertTrue(status, status.contains("<map_tile_layer name=\"DEMO_DB_MAP\" data_source=\"DEMO\""));
    assertTrue(status, status.contains("storage=\"database\""));
    // The layer name is accepted with and without the DEMO prefix.
    assertTrue(mcs("request=clientconfig&mapcache=DEMO.DEMO_MAP").text()
        .contains("\"mapTileLayers\":[{\"mapTileLayer\":\"DEMO_MAP\""));
    assertTrue(mcs("request=clientconfig&mapcache=DEMO_MAP&format=xml").text()
        .contains("<map_tile_layer name=\"DEMO_MAP\" data_source=\"DEMO\" format=\"PNG\""));
    // With format=js and callback_id, the reply is wrapped in a call to the named function.
    assertTrue(mcs("request=clientconfig&mapcache=DEMO_MAP&format=js&callback_id=f").text()
        .startsWith("f(\"mapTileServerURL=\\\""));
    // The reply ends with the gettile URL of the tile that holds x 10, y 10 at level 2, with the
    // data source put in front of the layer name.
    assertTrue(mcs("request=tileurl&mapcache=DEMO_MAP&zoomlevel=2&x=10&y=10").text().trim()
        .endsWith("/mcserver?request=gettile&format=PNG&zoomlevel=2&mapcache=DEMO.DEMO_MAP&mx=4&my=2"));
  }

  @Test
  public void messagesOfTheLocale() throws Exception
  {
    String messages = mcs("request=messages&lang=en").text();
    // Messages come back as JavaScript assignments to MVMessages.
    assertTrue(messages, messages.contains("MVMessages[\"default_datasource\"]=\"demo\";"));
  }

  @Test
  public void transformInBothForms() throws Exception
  {
    String point = "request=transform&dstsrid=3857&geometry="
        + URLEncoder.encode("SDO_GEOMETRY(2001,8307,SDO_POINT_TYPE(10,10,NULL),NULL,NULL)", "UTF-8");
    String text = mcs(point).text();
    // The text form keeps the geometry syntax, with the srid changed to 3857.
    assertTrue(text, text.startsWith("SDO_GEOMETRY(2001,3857,SDO_POINT_TYPE(1113194.9"));
    // The JSON form lists the point's coordinates rounded and puts null for the missing element
    // info and ordinates.
    assertEquals("{\"gtype\":2001,\"srid\":3857,\"point\":[1113194.9,1118890],\"elemInfo\":null,"
        + "\"ordinates\":null}", mcs(point + "&geomformat=json").text().trim());
  }

  @Test
  public void registeredThemeLayerRendersItsTheme() throws Exception
  {
    // Registering a theme answers with the name of a new layer under DEMO, starting with THEME_.
    String layer = mcs("request=registertheme&mapcache=DEMO_MAP&map_request=" + URLEncoder.encode(
        "<map_request datasource=\"demo\"><themes><theme name=\"DEMO_LAKES\"/></themes></map_request>",
        "UTF-8")).text().trim();
    assertTrue(layer, layer.startsWith("DEMO.THEME_"));
    BufferedImage tile = image(mcs("request=gettile&mapcache=" + layer + "&zoomlevel=1&mx=1&my=0"),
        "image/png");
    // The tile shows the theme alone: blue where a lake is drawn, and alpha 0 (fully transparent)
    // where nothing is.
    assertEquals(BLUE, tile.getRGB(114, 57));
    assertEquals(0, tile.getRGB(10, 240) >>> 24);
  }

  @Test
  public void errorsOfBadRequests() throws Exception
  {
    WebApp.Reply r = mcs("request=gettile&mapcache=NOPE&zoomlevel=0&mx=0&my=0");
    // Errors come back as XML; the content type is lowercased and stripped of spaces before
    // comparing.
    assertEquals("text/xml;charset=utf-8", r.contentType.toLowerCase().replace(" ", ""));
    assertTrue(r.text(), r.text().contains("<mcs_error>MCSServlet:Unknown map tile layer: DEMO.NOPE"));
    // A zoom level of 6 on DEMO_MAP gives the expected error code.
    assertTrue(mcs("request=gettile&mapcache=DEMO_MAP&zoomlevel=6&mx=0&my=0").text()
        .contains("MAPVIEWER-06041"));
    // With a callback_id, even an error reply is wrapped in the callback.
    assertTrue(mcs("request=bogus&callback_id=cb").text().startsWith("cb(\"<?xml"));
    assertTrue(mcs("request=bogus").text().contains("<mcs_error>MCSServlet:Unknown request: bogus"));
    // an error outside the request checks is reported too, not answered with an empty body
    assertTrue(mcs("request=getmap&mapcache=DEMO_MAP&bbox=-30:-40:50:40&width=0&height=0").text()
        .contains("<mcs_error>MCSServlet:"));
  }
}
