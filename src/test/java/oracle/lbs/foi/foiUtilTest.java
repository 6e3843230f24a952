package oracle.lbs.foi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import oracle.lbs.mapserver.core.OMSException;
import oracle.mapviewer.share.Field;

import org.junit.Test;

public class foiUtilTest
{
  @Test
  public void wrapperEscapesThePayloadForItsStringLiteral()
  {
    assertEquals("a\"b", foiUtil.getJSWrapper("a\"b", null));
    assertEquals("a\"b", foiUtil.getJSWrapper("a\"b", " "));
    assertEquals("cb(\"a\\\"b\\\\c\\nd\\u0001\");", foiUtil.getJSWrapper("a\"b\\c\nd\u0001", "cb"));
    // an escaped payload is not escaped again
    assertEquals("cb(\"a\\\"b\");", foiUtil.getJSWrapper(foiUtil.encodeStringAttribute("a\"b"), "cb", false));
    assertEquals("\\'q\\' \"x\"", foiUtil.escapeQuote("'q' \"x\"", '\''));
  }

  @Test
  public void jsonEscapesTextAndKeepsNumbers()
  {
    FOIData d = new FOIData();
    d.setFoiId("a\"b\nc");
    d.setFoiX(-71.5);
    String json = foiUtil.foiToJSON(d);
    assertTrue(json, json.startsWith("{\"id\":\"a\\\"b\\nc\",\"x\":-71.5,"));
    assertEquals("null", foiUtil.foiToJSON(null));
    assertEquals("[\"x\\\"y\",2.5]", foiUtil.getJSONAttrString(new Field[] {new Field("s", "x\"y"),
        new Field("n", 2.5)}));
  }

  @Test
  public void geometryTextRoundTrips() throws Exception
  {
    String[] texts = {"SDO_GEOMETRY(2003,8307,NULL,SDO_ELEM_INFO_ARRAY(1,1003,1,11,2003,1),"
        + "SDO_ORDINATE_ARRAY(0,0,4,0,4,4,0,4,0,0,1,1,2,1,2,2,1,1))",
        "SDO_GEOMETRY(2001,NULL,SDO_POINT_TYPE(12.5,-41.25,NULL),NULL,NULL)"};
    for (String text : texts)
      assertEquals(text, foiUtil.geometryToString(foiUtil.stringToGeometry(text)));
    try
    {
      foiUtil.stringToGeometry("POLYGON((0 0,1 0,1 1))");
      throw new AssertionError("no error");
    }
    catch (OMSException expected)
    {
    }
  }

  @Test
  public void mbrAndIntersectionIncludeEdges() throws Exception
  {
    // a circle through three points: its centre plus and minus its radius
    assertArrayEquals(new double[] {-5, -5, 5, 5}, foiUtil.get2DMBR(foiUtil.stringToGeometry(
        "SDO_GEOMETRY(2003,NULL,NULL,SDO_ELEM_INFO_ARRAY(1,1003,4),"
        + "SDO_ORDINATE_ARRAY(0,-5,5,0,0,5))")),
        1e-9);
    Rectangle2D window = new Rectangle2D.Double(0, 0, 10, 10);
    // a horizontal line (no height) on the window's top edge
    assertTrue(foiUtil.anyInteract(window, new double[] {2, 10, 8, 10}, 2));
    assertFalse(foiUtil.anyInteract(window, new double[] {11, 0, 12, 1}, 3));
    // the whole-world window of a request without bbox
    Rectangle2D world = new Rectangle2D.Double(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
        Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);
    assertTrue(foiUtil.anyInteract(world, new double[] {1e9, 1e9, 1e9, 1e9}, 1));
    assertTrue(foiUtil.MBRsIntersect(new double[] {0, 0, 1, 1}, new double[] {1, 1, 2, 2}));
    assertFalse(foiUtil.MBRsIntersect(new double[] {0, 0, 1, 1}, new double[] {1.1, 0, 2, 1}));
  }

  @Test
  public void temporaryImageNamesAreUniqueAndToldFromCachedOnes()
  {
    String a = foiUtil.getNextImageFileName(13);
    String b = foiUtil.getNextImageFileName(13);
    assertNotEquals(a, b);
    assertTrue(a, a.endsWith(".png") && a.indexOf('/') < 0);
    for (String fig : new String[] {a, "S1A" + a, "3_" + a, "fig_7_p.png"})
      assertTrue(fig, foiUtil.isFigFileName(fig));
    for (String cached : new String[] {"p_20_20_S0.png", "tS1_S2_7_10_10.png", "S1p_20_20_S0.png"})
      assertFalse(cached, foiUtil.isFigFileName(cached));
    assertEquals("10", foiUtil.numberToShortString(36));
  }
}
