/*
 * Sends the FOI servlet's other request types to the running web application: getfig, getfigimage,
 * getpoiimage, getlength, getarea, getthemeid and abort. It checks their JSON, PNG and text
 * replies, and also runs the image recycle thread on its own. startFOIServer starts the server
 * through WebApp and waits for the servlet's FOI server. foi builds the query, while png and field
 * decode replies. They are shared with FOILayerTest together with the colours and geometries.
 */
package oracle.lbs.foi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import oracle.lbs.WebApp;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the FOI server, through the running web application, on the demo data source.
 */
public class FOIServletTest
{
  /**
   * Opaque ARGB values in the form BufferedImage.getRGB returns them.
   */
  static final int RED = 0xffff0000, BLUE = 0xff0000ff, YELLOW = 0xffffff00;
  /**
   * A 20 degree square 0..20 by 0..20 in SRID 8307, longitude/latitude.
   */
  static final String SQUARE = "SDO_GEOMETRY(2003,8307,NULL,SDO_ELEM_INFO_ARRAY(1,1003,1),"
      + "SDO_ORDINATE_ARRAY(0,0,20,0,20,20,0,20,0,0))";
  /**
   * A two segment line rising to (10,10) and falling back to (20,0).
   */
  static final String LINE = "SDO_GEOMETRY(2002,8307,NULL,SDO_ELEM_INFO_ARRAY(1,2,1),"
      + "SDO_ORDINATE_ARRAY(0,0,10,10,20,0))";

  @BeforeClass
  public static void startFOIServer() throws Exception
  {
    WebApp.base();
    // Polls every 100 ms for up to 600 rounds, about a minute, until the servlet has its FOI
    // server; the loop does not fail if none appears.
    for (int i = 0; i < 600 && FOIServlet.getFOIServer() == null; i++)
      Thread.sleep(100);
  }

  /**
   * A /foi request of the name, value pairs (values URL-encoded), on the data source demo unless
   * the pairs name one.
   */
  static WebApp.Reply foi(String... pairs) throws Exception
  {
    StringBuilder q = new StringBuilder("/foi?");
    for (int i = 0; i + 1 < pairs.length; i += 2)
      q.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8")).append('&');
    // datasource=demo goes after the pairs, so a data source they name comes first in the query.
    return WebApp.get(q.append("datasource=demo").toString());
  }

  static BufferedImage png(WebApp.Reply r) throws Exception
  {
    assertEquals(200, r.status);
    assertEquals("image/png", r.contentType);
    return ImageIO.read(new ByteArrayInputStream(r.body));
  }

  static String field(String json, String key)
  {
    // The value is a quoted string or the text up to the next comma or brace; quotes are stripped
    // and only the first match counts. For example {"x":"0","w":102} gives 102 for w. Arrays are
    // cut at their first comma, so tests check those with contains.
    Matcher m = Pattern.compile("\"" + key + "\":(\"[^\"]*\"|[^,}]*)").matcher(json);
    return m.find() ? m.group(1).replace("\"", "") : null;
  }

  @Test
  public void getfigAnswersJsonAndServesTheImage() throws Exception
  {
    // the red square 0..20 in a 200 x 200 window over -10..30: 100 pixels, 1 pixel border
    String json = foi("request", "getfig", "figord", SQUARE, "figstyle", "C.RED", "bbox",
        "-10:-10:30:30", "width", "200", "height", "200", "clickable", "yes", "srcsrid", "8307",
        "dstsrid", "8307").text();
    assertEquals("0", field(json, "x"));
    // The 100 pixel square plus a one pixel border on each side gives 102.
    assertEquals("102", field(json, "w"));
    assertEquals("0,100,100,100,100,0,0,0,0,100", field(json, "map"));
    // No geom is returned here; the 3857 request below returns the converted geometry.
    assertEquals(null, field(json, "geom"));
    String img = field(json, "img");
    assertTrue(img, img.startsWith(WebApp.base() + "/images/fig/fig_"));
    assertEquals(RED, png(WebApp.get(img.substring(WebApp.base().length()))).getRGB(51, 51));
    // a line in an inline style, converted to 3857, fitted into 200 x 100 (3 pixel border)
    json = foi("request", "getfig", "figord", LINE, "dstsrid", "3857", "width", "200", "height",
        "100", "figstyle", "<style name=\"B\" type=\"LINE\"><svg><g class=\"line\" "
        + "style=\"fill:#0000ff;stroke-width:6\"><line class=\"base\"/></g></svg></style>").text();
    assertTrue(json, field(json, "geom").startsWith("SDO_GEOMETRY(2002,3857,NULL,"));
    BufferedImage line = png(WebApp.get(field(json, "img").substring(WebApp.base().length())));
    // (53,53) lies on the thick stroke, while (103,90), under the apex between the two legs, stays
    // fully transparent.
    assertEquals(BLUE, line.getRGB(53, 53));
    assertEquals(0, line.getRGB(103, 90));
  }

  @Test
  public void getfigimageStreamsPNGAndPNG8() throws Exception
  {
    assertEquals(BLUE, png(foi("request", "getfigimage", "figord", SQUARE, "figstyle", "C.BLUE",
        "bbox", "-10:-10:30:30", "width", "200", "height", "200")).getRGB(51, 51));
    BufferedImage png8 = png(foi("request", "getfigimage", "figord", SQUARE, "figstyle", "C.BLUE",
        "width", "100", "height", "100", "format", "png8", "bgcolor", "0xffffff"));
    assertTrue(png8.getColorModel() instanceof IndexColorModel);
    assertEquals(BLUE, png8.getRGB(50, 50));
    assertEquals(0x00ffffff, png8.getRGB(0, 0));
    // without bbox the black border is drawn on the right and bottom edges as on the others
    BufferedImage fig = png(foi("request", "getfigimage", "figord", SQUARE, "figstyle", "C.BLUE",
        "width", "100", "height", "100"));
    assertEquals(0xff000000, fig.getRGB(1, 51));
    assertEquals(0xff000000, fig.getRGB(fig.getWidth() - 1, 51));
    assertEquals(0xff000000, fig.getRGB(51, fig.getHeight() - 1));
  }

  @Test
  public void imageRecyclerOutlivesAFolderItCannotList() throws Exception
  {
    // The folder is deleted right after it is made, so the thread starts on a path it cannot list.
    File dir = Files.createTempDirectory("recycle").toFile();
    dir.delete();
    FOIImageRecycleThread janitor = new FOIImageRecycleThread(null, dir.getPath(), 0, 1, -1);
    janitor.start();
    Thread.sleep(300);
    // The folder then appears with a file for the thread to remove; the loop waits up to 3
    // seconds.
    dir.mkdir();
    File old = new File(dir, "old.png");
    Files.write(old.toPath(), new byte[1]);
    for (int i = 0; i < 30 && old.exists(); i++)
      Thread.sleep(100);
    // markDead and interrupt end the thread before the folder is removed.
    janitor.markDead();
    janitor.interrupt();
    dir.delete();
    assertFalse(old.exists());
  }

  @Test
  public void getpoiimageRendersThenStreamsTheSavedFile() throws Exception
  {
    WebApp.Reply first = foi("request", "getpoiimage", "poistyle", "M.CITY", "width", "20",
        "height", "20");
    assertEquals(YELLOW, png(first).getRGB(11, 11));
    // The saved marker file is named with its width and height, and exactly one exists.
    File[] saved = new File(FOIServer.foiImageDir).listFiles((d, n) -> n.startsWith("p_20_20_"));
    assertEquals(1, saved.length);
    assertArrayEquals(first.body, WebApp.get("/images/foi/" + saved[0].getName()).body);
    byte[] other = foi("request", "getfigimage", "figord", SQUARE, "figstyle", "C.RED").body;
    // The file is overwritten with another image, and the next getpoiimage returns those bytes, so
    // it streams the saved file without drawing again.
    Files.write(saved[0].toPath(), other);
    assertArrayEquals(other, foi("request", "getpoiimage", "poistyle", "M.CITY", "width", "20",
        "height", "20").body);
  }

  @Test
  public void lengthAndAreaInTheDatabase() throws Exception
  {
    // 20 degrees of the equator: a * 20 * pi / 180 with a = 6378137 m
    assertEquals(2226.3898158654715, number(foi("request", "getlength", "figord",
        "SDO_GEOMETRY(2002,8307,NULL,SDO_ELEM_INFO_ARRAY(1,2,1),SDO_ORDINATE_ARRAY(0,0,20,0))",
        "unit", "KM")), 1e-9);
    String square = "SDO_GEOMETRY(2003,3857,NULL,SDO_ELEM_INFO_ARRAY(1,1003,1),"
        + "SDO_ORDINATE_ARRAY(0,0,1000,0,1000,1000,0,1000,0,0))";
    // A 1000 m square in the projected SRID 3857 is 1 square km in area and 4 km round.
    assertEquals(1, number(foi("request", "getarea", "figord", square, "unit", "SQ_KM")), 1e-12);
    assertEquals(4, number(foi("request", "getlength", "figord", square, "unit", "KM")), 1e-12);
    // on the ellipsoid: 1000 m along the equator by 1000 * (1 - e^2) m along the meridian
    assertEquals(0.99330562, number(foi("request", "getarea", "figord", square, "unit", "SQ_KM",
        "togeodetic", "yes")), 1e-7);
    // the longitude/latitude cell 0..1, 0..1: its zone area a^2/2 * dlon * (q(1) - q(0)) is
    // 12308.46 km2; the geodesic top edge bulges north by a few metres
    assertEquals(12308.46, number(foi("request", "getarea", "figord", "SDO_GEOMETRY(2003,8307,"
        + "NULL,SDO_ELEM_INFO_ARRAY(1,1003,1),SDO_ORDINATE_ARRAY(0,0,1,0,1,1,0,1,0,0))", "unit",
        "SQ_KM")), 0.5);
  }

  static double number(WebApp.Reply r)
  {
    assertEquals(r.text(), "text/plain;charset=utf-8", r.contentType.toLowerCase());
    return Double.parseDouble(r.text().trim());
  }

  @Test
  public void themeIdsTakeTheStartPrefixAndAbortAnswers() throws Exception
  {
    // The prefix is the content of foi_proc.id in the copied web application, followed by an
    // underscore.
    String prefix = new String(Files.readAllBytes(WebApp.root.resolve("WEB-INF/conf/foi_proc.id")),
        StandardCharsets.UTF_8).trim() + "_";
    String id = foi("request", "getthemeid").text().trim();
    assertTrue(id, id.startsWith(prefix));
    // Successive ids count up by one.
    int n = Integer.parseInt(id.substring(prefix.length()));
    assertEquals(prefix + (n + 1), foi("request", "getthemeid").text().trim());
    assertEquals("aborted", foi("request", "abort", "tid", id).text().trim());
  }

  @Test
  public void errorReplies() throws Exception
  {
    assertError("MAPVIEWER-06005", "request", "getfig", "figord", SQUARE, "figstyle", "C.RED",
        "bbox", "30:0:10:20");
    assertError("MAPVIEWER-06001", "request", "getfigimage", "figord", SQUARE, "width", "0");
    // A data source named in the pairs comes before the appended demo, so nods is the one used.
    assertError("Datasource does not exist. (nods)", "request", "getthemeid", "datasource", "nods");
    assertError("MAPVIEWER-06014", "request", "getpoiimage", "poistyle", "M.NONE");
    assertError("MAPVIEWER-06007", "request", "getfigimage", "figord", SQUARE, "figstyle",
        "C.NONE");
    assertError("Unknow or missing FOI request type.", "request", "bogus");
    // With callback_id, the message comes back wrapped as a call of that function name.
    assertEquals("cb(\"MAPVIEWER-06011: Unknown FOI request type.\");",
        foi("request", "rt", "callback_id", "cb").text().trim());
  }

  static void assertError(String text, String... pairs) throws Exception
  {
    WebApp.Reply r = foi(pairs);
    assertEquals("text/plain;charset=utf-8", r.contentType.toLowerCase());
    assertTrue(r.text(), r.text().contains(text));
  }
}
