/*
 * Sends getfoi requests to the running web application and checks the JSON feature list and the
 * PNG images it links to. The server is started through FOIServletTest.startFOIServer. layer
 * builds the query, json adds the content type check, entries splits the feature array and image
 * fetches a linked image back through the same server. field, png and the colours come from
 * FOIServletTest. Inline themes are built by inline on the demo data source, and failures are
 * checked by error.
 */
package oracle.lbs.foi;

import static oracle.lbs.foi.FOIServletTest.BLUE;
import static oracle.lbs.foi.FOIServletTest.RED;
import static oracle.lbs.foi.FOIServletTest.YELLOW;
import static oracle.lbs.foi.FOIServletTest.field;
import static oracle.lbs.foi.FOIServletTest.png;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpServer;

import oracle.lbs.WebApp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FOI layers (request=getfoi) through the running web application: the theme kinds, whole
 * images, labels, highlighting, bounding themes, two windows, theme ids, dynamic styles, gzip
 * and errors.
 */
public class FOILayerTest
{
  /**
   * The whole world: 2 pixels a degree at 720 x 360, and 1 pixel a degree at 360 x 180.
   */
  static final String WORLD = "-180:-90:180:90";
  /**
   * A blue 20 degree square over -60..-40 by -30..-10, appended after other features of the local
   * themes.
   */
  static final String LAKE = "<geoFeature id=\"lake\" label=\"Lake\" render_style=\"C.BLUE\">"
      + "<geometricProperty>SDO_GEOMETRY(2003,8307,NULL,SDO_ELEM_INFO_ARRAY(1,1003,1),"
      + "SDO_ORDINATE_ARRAY(-60,-30,-40,-30,-40,-10,-60,-10,-60,-30))</geometricProperty>"
      + "</geoFeature>";

  @BeforeClass
  public static void startFOIServer() throws Exception
  {
    FOIServletTest.startFOIServer();
  }

  /** A getfoi request of the name, value pairs (values URL-encoded). */
  static WebApp.Reply layer(String... pairs) throws Exception
  {
    // Unlike FOIServletTest.foi, no data source is added, so the data source must come from a
    // datasource pair, a name prefix or the theme XML.
    StringBuilder q = new StringBuilder("/foi?request=getfoi");
    for (int i = 0; i + 1 < pairs.length; i += 2)
      q.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
    return WebApp.get(q.toString());
  }

  static String json(String... pairs) throws Exception
  {
    WebApp.Reply r = layer(pairs);
    // The body is the assertion message, so a failing check shows the server's reply.
    assertEquals(r.text(), "text/plain;charset=utf-8", r.contentType.toLowerCase());
    return r.text();
  }

  /** The entries of the reply's foiarray. */
  static String[] entries(String json)
  {
    // 12 is the length of "foiarray":[ so start is the first entry; the end keeps the last entry's
    // brace, and when no }] is found Math.max yields an empty array.
    int start = json.indexOf("\"foiarray\":[") + 12;
    String array = json.substring(start, Math.max(start, json.indexOf("}]") + 1));
    // Splitting on },{"id" removes that text from each later entry:
    // [{"id":"1",...},{"id":"2",...}] gives a second entry starting :"2", so field(entry, "id")
    // works on the first entry only.
    return array.isEmpty() ? new String[0] : array.split("\\},\\{\"id\"");
  }

  static BufferedImage image(String url) throws Exception
  {
    // img URLs are absolute; the base is cut off because WebApp.get prepends it again.
    return png(WebApp.get(url.substring(WebApp.base().length())));
  }

  static String inline(String kind, String attributes, String body)
  {
    // Every inline theme uses the demo data source; tests replace that attribute to use another.
    return "<themes><theme name=\"T\"><" + kind + " datasource=\"demo\" " + attributes + ">" + body
        + "</" + kind + "></theme></themes>";
  }

  @Test
  public void predefinedThemeGivesFeaturesWithImagesAndReusesCachedOnes() throws Exception
  {
    // The last element is the cachefoi value, switched to no further down.
    String[] q = {"datasource", "demo", "theme", "DEMO_AREAS", "bbox", "-10:-10:30:30", "width",
        "200", "height", "200", "cachefoi", "yes"};
    String json = json(q);
    assertEquals(1, entries(json).length);
    assertEquals("1", field(json, "id"));
    assertEquals("Red square", field(json, "name"));
    assertTrue(json, json.contains("\"attrs\":[\"Red square\"]"));
    assertTrue(json, json.contains("\"attrnames\":[\"Name\"]"));
    // 200 pixels over 40 degrees is 5 pixels a degree, so the 20 degree square spans 100 pixels,
    // shifted by the one pixel image border to 1..101, with y counted downwards.
    assertEquals("1,101,101,101,101,1,1,1,1,101", field(json, "map"));
    String img = field(json, "img");
    assertTrue(img, img.startsWith(WebApp.base() + "/images/foi/"));
    assertEquals(RED, image(img).getRGB(51, 51));
    // the same request again serves the saved image as it is
    File saved = new File(FOIServer.foiImageDir, img.substring(img.lastIndexOf('/') + 1));
    // The saved file is overwritten with a different image, so the next reply proves the file is
    // served from disk as it stands.
    byte[] other = FOIServletTest.foi("request", "getfigimage", "figord", FOIServletTest.SQUARE,
        "figstyle", "C.BLUE").body;
    Files.write(saved.toPath(), other);
    assertEquals(img, field(json(q), "img"));
    assertArrayEquals(other, WebApp.get(img.substring(WebApp.base().length())).body);
    q[q.length - 1] = "no";
    // Without caching, the image is placed under /images/fig/ instead.
    assertTrue(field(json(q), "img").startsWith(WebApp.base() + "/images/fig/"));
    // without bbox the window is unbounded: the image's top left at 2 pixels a degree
    json = json("datasource", "demo", "theme", "DEMO_AREAS", "ratx", "2", "raty", "2");
    // y is in map units: the square's top at 20, plus one border pixel, which is half a degree at
    // 2 pixels a degree.
    assertEquals("20.5", field(json, "y"));

    // the older form data source.theme: points get marker images
    json = json("theme", "demo.DEMO_CITIES", "bbox", WORLD, "width", "720", "height", "360");
    String[] cities = entries(json);
    assertEquals(3, cities.length);
    assertEquals("City C", field(cities[2], "name"));
    // 2001 is the SDO_GTYPE of a two-dimensional point; x below is City C's longitude in map
    // units.
    assertEquals("2001", field(cities[0], "gt"));
    assertEquals("140", field(cities[2], "x"));
    assertEquals(YELLOW, image(field(cities[0], "img")).getRGB(6, 6));
  }

  @Test
  public void jdbcThemeRunsOnAllowedDataSourcesOnly() throws Exception
  {
    String query = "select ID, NAME, GEOM from DEMO_LAKES";
    String attributes = "render_style=\"C.BLUE\" label_column=\"NAME\" key_column=\"ID\"";
    String json = json("theme", inline("jdbc_query", attributes, query), "bbox", WORLD, "width",
        "720", "height", "360");
    assertEquals("Blue square", field(json, "name"));
    assertEquals(BLUE, image(field(json, "img")).getRGB(21, 21));
    // jdbc_theme_datasources written by WebApp lists only demo, so the same query on plain must
    // fail.
    error("MAPVIEWER-06016", "theme",
        inline("jdbc_query", attributes, query).replace("\"demo\"", "\"plain\""), "bbox", WORLD);
  }

  @Test
  public void customGeometryAndLocalThemesDrawTheFeaturesOfTheRequest() throws Exception
  {
    // At 360 x 180 one pixel is one degree.
    String json = json("theme", inline("custom_geom_theme", "render_style=\"C.RED\"",
        "<geoFeature id=\"a\" label=\"Tri\"><geometricProperty>SDO_GEOMETRY(2003,8307,NULL,"
        + "SDO_ELEM_INFO_ARRAY(1,1003,1),SDO_ORDINATE_ARRAY(0,0,40,0,20,30,0,0))"
        + "</geometricProperty><attribute name=\"POP\" value=\"12\"/></geoFeature>"), "bbox",
        WORLD, "width", "360", "height", "180");
    assertEquals("Tri", field(json, "name"));
    // The POP value comes back unquoted, as a number.
    assertTrue(json, json.contains("\"attrs\":[12]"));
    // Triangle (0,0), (40,0), (20,30) in image pixels: x plus the one pixel border, y counted down
    // from the top at 30. So (0,0) becomes (1,31), (40,0) becomes (41,31) and (20,30) becomes
    // (21,1); the closing pair repeats the first.
    assertEquals("1,31,41,31,21,1,1,31", field(json, "map"));
    assertEquals(RED, image(field(json, "img")).getRGB(21, 20));

    json = json("theme", inline("local_theme", "", LAKE + "<geoFeature id=\"p\" label=\"Pt\" "
        + "render_style=\"M.CITY\"><geometricProperty>SDO_GEOMETRY(2001,8307,SDO_POINT_TYPE(10,10,"
        + "NULL),NULL,NULL)</geometricProperty></geoFeature>"), "bbox", WORLD, "width", "360",
        "height", "180");
    String[] features = entries(json);
    assertEquals(2, features.length);
    // The lake's 20 degrees are 20 pixels here, so (11,11) lies inside it.
    assertEquals(BLUE, image(field(features[0], "img")).getRGB(11, 11));
    assertEquals("Pt", field(features[1], "name"));
    assertEquals(YELLOW, image(field(features[1], "img")).getRGB(6, 6));
  }

  @Test
  public void wfsAndGeoRSSThemesReadTheDocumentTheyName() throws Exception
  {
    // The service URL points at a static document served by the web application itself.
    String wfs = "<themes><theme name=\"W\"><wfs_query service_url=\"" + WebApp.base()
        + "/examples/rivers-wfs.xml\" feature_name=\"demo:RIVERS\" srs=\"EPSG:4326\" "
        + "spatial_column=\"GEOM\" render_style=\"L.ROAD\" label_column=\"NAME\" "
        + "feature_attributes=\"NAME\"/></theme></themes>";
    String[] rivers = entries(json("theme", wfs, "bbox", WORLD, "width", "360", "height", "180"));
    assertEquals(2, rivers.length);
    assertEquals("River Two", field(rivers[1], "name"));
    // only the river that meets the window
    String json = json("theme", wfs, "bbox", "-30:-30:30:0", "width", "360", "height", "180");
    assertEquals(1, entries(json).length);
    assertEquals("R1", field(json, "id"));

    // A __georss__ prefix makes the rest of the theme name the feed URL; trs sets the style of its
    // items.
    json = json("datasource", "demo", "theme", "__georss__" + WebApp.base()
        + "/examples/ports.rss", "trs", "M.CITY", "bbox", WORLD, "width", "360", "height", "180");
    String[] ports = entries(json);
    assertEquals(2, ports.length);
    assertEquals("Port South", field(ports[1], "name"));
    // y is the item's latitude, in map units.
    assertEquals("-40", field(ports[1], "y"));
    assertEquals(YELLOW, image(field(ports[0], "img")).getRGB(6, 6));
  }

  @Test
  public void wholeImageClickableAndNot() throws Exception
  {
    String json = json("datasource", "demo", "theme", "DEMO_AREAS", "wholeimage", "yes", "bbox",
        WORLD, "width", "720", "height", "360");
    assertEquals("true", field(json, "wholeimage"));
    // With wholeimage the map is in pixels of the whole 720 x 360 image: the square's x 0 and 20
    // become 360 and 400, and its y 20 and 0 become 140 and 180.
    assertEquals("360,140,360,180,400,180,400,140,360,140", field(json, "map"));
    BufferedImage whole = image(field(json, "img"));
    assertEquals(720, whole.getWidth());
    // (380,160) is the middle of that square in the whole image.
    assertEquals(RED, whole.getRGB(380, 160));

    json = json("datasource", "demo", "theme", "DEMO_CITIES", "wholeimage", "yes", "clickable",
        "no", "bbox", WORLD, "width", "720", "height", "360", "aa", "n");
    assertEquals(1, entries(json).length);
    // The single entry carries the whole image and no feature id.
    assertEquals("", field(json, "id"));
    assertEquals("false", field(json, "clickable"));
    whole = image(field(json, "img"));
    assertEquals(YELLOW, whole.getRGB(600, 250));
    // aa=n: no blended pixel on the marker's edge
    for (int x = 590; x < 610; x++)
      for (int y = 240; y < 260; y++)
        assertTrue(Integer.toHexString(whole.getRGB(x, y)), whole.getRGB(x, y) == YELLOW
            || whole.getRGB(x, y) == 0xff000000 || whole.getRGB(x, y) == 0);
  }

  /** Point layers: whole image above 750 features; others above 150, unclickable above 3600. */
  @Test
  public void wholeImageAndClickableThresholds() throws Exception
  {
    // DEMO_CITIES has three cities: 250 copies give 750 features, not above the limit, while 251
    // give 753.
    assertEquals("false", field(counted("DEMO_CITIES", 250), "wholeimage"));
    assertEquals("true", field(counted("DEMO_CITIES", 251), "wholeimage"));
    // DEMO_AREAS holds one square, so n is the feature count.
    String json = counted("DEMO_AREAS", 150);
    assertEquals("false", field(json, "wholeimage"));
    json = counted("DEMO_AREAS", 151);
    assertEquals("true", field(json, "wholeimage"));
    assertEquals("true", field(json, "clickable"));
    assertEquals("true", field(counted("DEMO_AREAS", 3600), "clickable"));
    assertEquals("false", field(counted("DEMO_AREAS", 3601), "clickable"));
    // mw and mu set the counts; aw=no turns the switch off
    String[] q = {"datasource", "demo", "theme", "DEMO_CITIES", "bbox", WORLD, "width", "720",
        "height", "360", "mw", "2", "mu", "3", "aw", "yes"};
    // Three cities against mw=2 and mu=3: more than 2 makes a whole image, and not more than 3
    // keeps it clickable.
    json = json(q);
    assertEquals("true", field(json, "wholeimage"));
    assertEquals("true", field(json, "clickable"));
    // q[13] is the mu value; three features above 2 make the layer unclickable.
    q[13] = "2";
    assertEquals("false", field(json(q), "clickable"));
    // q[15] is the aw value; with it off, no whole image is made.
    q[15] = "no";
    json = json(q);
    assertEquals("false", field(json, "wholeimage"));
    assertEquals("true", field(json, "clickable"));
  }

  /** A JDBC theme of each feature of the table n times. */
  static String counted(String table, int n) throws Exception
  {
    // SYSTEM_RANGE(1, n) is an H2 table function of n rows, so the cross join repeats each row of
    // the table n times.
    return json("theme", inline("jdbc_query", "render_style=\"" + (table.equals("DEMO_CITIES")
        ? "M.CITY" : "C.RED") + "\"", "select GEOM from " + table + ", SYSTEM_RANGE(1, " + n
        + ")"), "bbox", WORLD, "width", "360", "height", "180", "renderimg", "no");
  }

  @Test
  public void labelsAndMarkerSequence() throws Exception
  {
    String json = json("datasource", "demo", "theme", "DEMO_CITIES", "renderlabels", "yes",
        "bbox", WORLD, "width", "720", "height", "360");
    assertEquals("font: 12px Dialog;color:#000000", field(json, "labelstyle"));
    // With labels on, every city entry carries an lo array.
    for (String city : entries(json))
      assertTrue(city, city.contains("\"lo\":["));
    // the label of an area is written into its image
    assertEquals(0, dark(false));
    // Without labels the square's image has no dark pixel; with labels the text adds more than 20.
    assertTrue(dark(true) > 20);
    json = json("datasource", "demo", "theme", "DEMO_CITIES", "sq", "yes", "bbox", WORLD, "width",
        "720", "height", "360");
    String[] cities = entries(json);
    // With sq=yes, marker images are named by sequence letter: the first city's ends in _A and the
    // third's in _C.
    assertTrue(field(cities[0], "img"), field(cities[0], "img").endsWith("_A.png"));
    assertTrue(field(cities[2], "img"), field(cities[2], "img").endsWith("_C.png"));
  }

  /** Dark (text) pixels inside the red square's image, its outline left out. */
  static int dark(boolean labels) throws Exception
  {
    // This window puts the red square over the middle 100 pixels of its image.
    BufferedImage img = image(field(json("datasource", "demo", "theme", "DEMO_AREAS",
        "renderlabels", labels ? "yes" : "no", "bbox", "-10:-10:30:30", "width", "200", "height",
        "200"), "img"));
    int n = 0;
    // 5..96 stays inside the square and leaves out its outline; the fill is pure red, so a red
    // channel below 0x80 comes only from label text.
    for (int x = 5; x < 97; x++)
      for (int y = 5; y < 97; y++)
        n += (img.getRGB(x, y) & 0xff0000) < 0x800000 ? 1 : 0;
    return n;
  }

  @Test
  public void highlightOnlyKeepsTheFeaturesMeetingTheGeometry() throws Exception
  {
    // An area over longitudes 110..150 and latitudes -40..-20.
    String box = "SDO_GEOMETRY(2003,8307,NULL,SDO_ELEM_INFO_ARRAY(1,1003,1),"
        + "SDO_ORDINATE_ARRAY(110,-40,150,-40,150,-20,110,-20,110,-40))";
    String[] cities = entries(json("datasource", "demo", "theme", "DEMO_CITIES", "hilite", "yes",
        "paramnum", "1", "param1", box, "paramtype1", "geometry", "bbox", WORLD, "width", "720",
        "height", "360"));
    // Only City B and City C fall inside the box.
    assertEquals(2, cities.length);
    assertEquals("City B", field(cities[0], "name"));
    assertEquals("City C", field(cities[1], "name"));
    // the highlight image is saved beside the image, named by the style's abbreviation
    String json = json("datasource", "demo", "theme", "DEMO_AREAS", "hilite", "yes", "paramnum",
        "1", "param1", box.replace("110,-40", "10,10").replace("150,-40", "30,10")
        .replace("150,-20", "30,30").replace("110,-20", "10,30"), "paramtype1",
        "geometry", "hilitestyle", "C.BLUE", "cachefoi", "yes", "bbox", WORLD, "width", "720",
        "height", "360");
    // The request above moves the box to 10..30 by 10..30, which overlaps the square 0..20.
    String img = field(json, "img");
    assertEquals(RED, image(img).getRGB(21, 21));
    // The highlight file's path inserts the returned hilitestyle value right after /foi/.
    assertEquals(BLUE, image(img.replace("/foi/", "/foi/" + field(json, "hilitestyle")))
        .getRGB(21, 21));
  }

  @Test
  public void boundingThemeFitsTheTileLayersZoomLevels() throws Exception
  {
    // q[9] is the mapwinwidth value and q[11] the mapwinheight value.
    String[] q = {"datasource", "demo", "theme", "DEMO_CITIES", "boundingtheme", "yes",
        "mapcache", "demo.DEMO_MAP", "mapwinwidth", "512", "mapwinheight", "256", "width", "512",
        "height", "256"};
    // cities 100..140 x -35..-25: level 3 (22.5 degree tiles) shows 45 x 22.5 degrees
    String json = json(q);
    // At level 3, two 22.5 degree tiles across and one down give 45 x 22.5 degrees, so the 40
    // degree spread fits. The window is centred on (120,-30): 120 ± 22.5 and -30 ± 11.25.
    assertEquals("3", field(json, "zoomlevel"));
    assertTrue(json, json.contains("\"bbox\":[97.5,-41.25,142.5,-18.75]"));
    assertEquals(3, entries(json).length);
    q[9] = "256";
    // A 256 pixel window shows only 22.5 degrees at level 3, less than the cities' 40, so the
    // coarser level 2 is chosen.
    assertEquals("2", field(json(q), "zoomlevel"));
    q[9] = "20000";
    q[11] = "20000";
    assertEquals("5", field(json(q), "zoomlevel"));
    // The tile layer can also be named without its data source.
    json = json("datasource", "demo", "theme", "DEMO_CITIES", "boundingtheme", "yes", "mapcache",
        "DEMO_MAP", "recenteronly", "yes", "bbox", WORLD, "width", "512", "height", "256");
    // recenteronly keeps the request's 360 x 180 degree extent and moves its centre to (120,-30):
    // 120 ± 180 and -30 ± 90.
    assertTrue(json, json.contains("\"bbox\":[-60,-120,300,60]"));
    error("Map window width is missing", "theme", "DEMO_CITIES", "boundingtheme", "yes",
        "mapcache", "DEMO_MAP");
  }

  /** bbox2: features of the second window are drawn right of the first window's width. */
  @Test
  public void twoWindows() throws Exception
  {
    // 240 pixels for 90 + 150 degrees; the lake (-60..-40) lies in the second window
    String json = json("datasource", "demo", "theme", "DEMO_LAKES", "bbox", "90:-90:180:90",
        "bbox2", "-180:-90:-30:90", "width", "240", "height", "180", "wholeimage", "yes",
        "dstsrid", "8307");
    // One pixel a degree over 240 pixels; the second window starts at x 90. The lake's -60 and -40
    // give 90 + 120 = 210 and 90 + 140 = 230, and latitudes -10 and -30 give y 100 and 120.
    assertEquals("210,100,210,120,230,120,230,100,210,100", field(json, "map"));
    assertEquals(BLUE, image(field(json, "img")).getRGB(220, 110));
    // a road in both windows does not move the lake after it into the first one
    json = json("theme", inline("local_theme", "", "<geoFeature id=\"road\" render_style="
        + "\"L.ROAD\"><geometricProperty>SDO_GEOMETRY(2002,8307,NULL,SDO_ELEM_INFO_ARRAY(1,2,1),"
        + "SDO_ORDINATE_ARRAY(-100,40,100,40))</geometricProperty></geoFeature>" + LAKE), "bbox",
        "0:-90:180:90", "bbox2", "-180:-90:0:90", "width", "360", "height", "180", "wholeimage",
        "yes");
    String[] features = entries(json);
    // Here the first window is 180 pixels wide, so the lake's -60 maps to 180 + 120 = 300.
    assertEquals("300,100,300,120,320,120,320,100,300,100",
        field(features[features.length - 1], "map"));
    // the feature MBR of the first window stays when the second has no feature
    json = json("datasource", "demo", "theme", "DEMO_CITIES", "bbox", "90:-90:180:90", "bbox2",
        "-180:-90:-90:90", "width", "180", "height", "180");
    // featurembr is the extent of the cities, all of which lie in the first window.
    assertTrue(json, json.contains("\"featurembr\":[100,-35,140,-25]"));
  }

  @Test
  public void themeIdAbortsTheEarlierRequest() throws Exception
  {
    // a feed that answers after two seconds
    HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The handler waits two seconds before sending the ports feed, long enough for the second
    // request to arrive first.
    slow.createContext("/feed", x -> {
      try
      {
        Thread.sleep(2000);
      }
      catch (InterruptedException e)
      {
      }
      byte[] feed = Files.readAllBytes(new File("src/main/webapp/examples/ports.rss").toPath());
      x.sendResponseHeaders(200, feed.length);
      try (OutputStream out = x.getResponseBody())
      {
        out.write(feed);
      }
    });
    slow.start();
    try
    {
      // The slow request runs on another thread with theme id T9; the supplier cannot throw
      // checked exceptions, so they are wrapped.
      CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> {
        try
        {
          return json("datasource", "demo", "tid", "T9", "theme", "__georss__http://127.0.0.1:"
              + slow.getAddress().getPort() + "/feed", "bbox", WORLD, "width", "360", "height",
              "180");
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      });
      // Half a second lets the first request reach the server before the second one with the same
      // id.
      Thread.sleep(500);
      String second = json("datasource", "demo", "tid", "T9", "theme", "DEMO_CITIES", "bbox",
          WORLD, "width", "360", "height", "180");
      assertEquals(3, entries(second).length);
      // The earlier request with the same id comes back with no features.
      assertEquals(0, entries(first.get()).length);
    }
    finally
    {
      // A delay of 0 stops the feed server at once, also when an assertion fails.
      slow.stop(0);
    }
  }

  @Test
  public void dynamicStylesAndGzip() throws Exception
  {
    // tempstyles defines GREEN within the request and trs applies it to the theme.
    String json = json("datasource", "demo", "theme", "DEMO_AREAS", "trs", "GREEN", "tempstyles",
        "<styles><style name=\"GREEN\" type=\"COLOR\"><svg><g class=\"color\" style=\"fill:"
        + "#00ff00\"/></svg></style></styles>", "bbox", "-10:-10:30:30", "width", "200",
        "height", "200");
    assertEquals(0xff00ff00, image(field(json, "img")).getRGB(51, 51));

    WebApp.Reply r = WebApp.get("/foi?request=getfoi&datasource=demo&theme=DEMO_CITIES&bbox="
        + WORLD + "&width=720&height=360", "Accept-Encoding", "gzip");
    // HttpURLConnection does not undo gzip, so the body is decompressed here; a body that decodes
    // proves the server compressed it.
    String text = new String(new GZIPInputStream(new ByteArrayInputStream(r.body)).readAllBytes(),
        StandardCharsets.UTF_8);
    assertEquals(3, entries(text).length);
  }

  @Test
  public void markerOnAPolygonLiesInsideWithOrWithoutImages() throws Exception
  {
    String tri = inline("custom_geom_theme", "render_style=\"M.CITY\"", "<geoFeature id=\"a\">"
        + "<geometricProperty>SDO_GEOMETRY(2003,8307,NULL,SDO_ELEM_INFO_ARRAY(1,1003,1),"
        + "SDO_ORDINATE_ARRAY(0,0,40,0,0,30,0,0))</geometricProperty></geoFeature>");
    // The last element is renderimg, switched to no so the positions can be compared without
    // images.
    String[] q = {"theme", tri, "bbox", WORLD, "width", "720", "height", "360", "hilitestyle",
        "M.CITY", "renderimg", "yes"};
    String drawn = json(q);
    q[q.length - 1] = "no";
    String styleOnly = json(q);
    assertEquals(field(drawn, "x"), field(styleOnly, "x"));
    assertEquals(field(drawn, "y"), field(styleOnly, "y"));
    double x = Double.parseDouble(field(drawn, "x"));
    double y = Double.parseDouble(field(drawn, "y"));
    // x/40 + y/30 < 1 holds on the triangle's side of its hypotenuse from (40,0) to (0,30).
    assertTrue(drawn, x / 40 + y / 30 < 1);
  }

  @Test
  public void errorReplies() throws Exception
  {
    error("MAPVIEWER-01015: The theme is not found in the data source. [demo.NOPE]", "theme",
        "NOPE");
    // a data source without the theme; an unknown data source
    error("MAPVIEWER-01015", "theme", "plain.DEMO_AREAS");
    // plain exists, added by WebApp, but has no DEMO_AREAS; nods is not a configured data source.
    error("MAPVIEWER-00019", "theme", "nods.DEMO_AREAS");
    // bbox2 5:5:1:1 has its minimum corner above its maximum.
    error("MAPVIEWER-06005", "theme", "DEMO_AREAS", "bbox", WORLD, "bbox2", "5:5:1:1");
  }

  static void error(String text, String... pairs) throws Exception
  {
    WebApp.Reply r = layer(pairs);
    assertEquals("text/plain;charset=utf-8", r.contentType.toLowerCase());
    // Every getfoi failure is wrapped in MAPVIEWER-06009, with the inner message after it.
    assertTrue(r.text(), r.text().contains("MAPVIEWER-06009") && r.text().contains(text));
  }
}
