/*
 * Checks that zoom levels come out the same from a tile width, a scale or a generated range, and
 * that tile layer XML lacking required parts is refused with its message code. It also checks that
 * a security constraint limits access by user, role, level and area, and that image format names
 * map to codes and file extensions. Single elements are parsed with element(), whole layers with
 * CacheInstanceConfig, after setDocRoot has given CacheServerConfig.docRoot a value.
 */
package oracle.lbs.mapcache.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.geom.Rectangle2D;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import oracle.lbs.mapcache.cache.Tile;
import oracle.lbs.mapcache.util.Util;
import oracle.lbs.mapserver.core.OMSException;
import oracle.sdovis.SRSCache;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLElement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Zoom levels, image formats and the errors of tile layer definitions.
 */
public class LayerConfigTest
{
  @BeforeClass
  public static void setDocRoot() throws Exception
  {
    // Sets docRoot only when it is unset, so a value left by another test class in the same JVM is
    // kept; the temporary folder is given a trailing slash.
    if (CacheServerConfig.docRoot == null)
      CacheServerConfig.docRoot = Files.createTempDirectory("docroot").toString() + "/";
  }

  /**
   * Parses an XML string with the Oracle DOM parser and returns its root element, for the
   * constructors that take a single element.
   */
  static XMLElement element(String xml) throws Exception
  {
    DOMParser parser = new DOMParser();
    parser.parse(new StringReader(xml));
    return (XMLElement) parser.getDocument().getDocumentElement();
  }

  /**
   * SRID 8307 with x from -180 to 180 and y from -90 to 90, its SRS looked up through SRSCache.
   */
  static final CoordinateSystem WORLD =
    new CoordinateSystem(8307, new SRSCache().get(8307), -180, 180, -90, 90);

  @Test
  public void zoomLevelByTileWidthOrByScale() throws Exception
  {
    ZoomLevelDefinition byWidth = new ZoomLevelDefinition(WORLD, null,
        element("<zoom_level name=\"a\" tile_width=\"90\" tile_image_height=\"128\"/>"), false,
        256, 256, null);
    // A 90-unit tile drawn 256 by 128 pixels gets a height of 90 × 128 / 256 = 45 units, hence 128
    // pixels over 45 units vertically.
    assertEquals(45, byWidth.getTileHeight(), 1e-9);
    assertEquals(128 / 45.0, byWidth.getPixelsPerYUnit(), 1e-9);
    // Feeding the first level's scale back in must recover the 90-unit tile width, within
    // rounding.
    ZoomLevelDefinition byScale = new ZoomLevelDefinition(WORLD, null,
        element("<zoom_level scale=\"" + byWidth.getScale() + "\"/>"), false, 256, 256, null);
    assertEquals(90, byScale.getTileWidth(), 1e-6);
    // An explicit tile_height equal to the derived one compares equal, even though this element
    // has no name attribute.
    assertTrue(byWidth.equals(new ZoomLevelDefinition(WORLD, null,
        element("<zoom_level tile_width=\"90\" tile_height=\"45\" tile_image_height=\"128\"/>"),
        false, 256, 256, null)));
  }

  /**
   * Passes only when the constructor throws OMSException whose message, or its cause's message,
   * contains the given code; a layer that is accepted fails the test.
   */
  static void assertRejected(String message, String layerXML)
  {
    try
    {
      new CacheInstanceConfig(layerXML);
      fail("accepted: " + layerXML);
    }
    catch (OMSException e)
    {
      String all = e.getMessage() + (e.getCause() == null ? "" : e.getCause().getMessage());
      assertTrue(all, all.contains(message));
    }
  }

  static final String SOURCE = "<internal_map_source data_source=\"D\" base_map=\"M\"/>";
  static final String CS = "<coordinate_system minX=\"0\" minY=\"0\" maxX=\"100\" maxY=\"50\"/>";

  @Test
  public void generatedZoomLevelsAndLayerErrors() throws Exception
  {
    CacheInstanceConfig config = new CacheInstanceConfig("<map_tile_layer name=\"L\" "
        + "concurrent_fetching_threads=\"2\" delay_requests=\"false\">" + SOURCE
        + CS + "<tile_image width=\"256\" height=\"256\"/>"
        + "<zoom_levels levels=\"3\" min_tile_width=\"25\" max_tile_width=\"100\"/></map_tile_layer>");
    assertEquals(3, config.zoomLevels.getZoomLevelsCount());
    // Three levels from tile width 100 down to 25 put level 1 at 50, halving at each step, rather
    // than at the arithmetic middle 62.5.
    assertEquals(50, config.zoomLevels.getZoomLevel(1).getTileWidth(), 1e-9);
    // an exact match is a level within 5% of the request, above or below: 256/25 ppu at level 2
    assertEquals(2, config.zoomLevels.getZoomLevelByPixelsPerYUnit(10.5, true, "").level);
    // The levels give 256/100 = 2.56, 5.12 and 10.24 pixels per unit, so 1.28, half the coarsest,
    // matches none of them.
    assertEquals(null, config.zoomLevels.getZoomLevelByPixelsPerYUnit(1.28, true, ""));
    // a layer written back from its fields reads the same again
    assertTrue(config.equalsTo(new CacheInstanceConfig(config.getFullXMLString())));

    // Only a map source, with no coordinate system.
    assertRejected("MAPVIEWER-06026", "<map_tile_layer name=\"L\">" + SOURCE + "</map_tile_layer>");
    // A maxX of -1 lies below the minX of 0.
    assertRejected("MAPVIEWER-06031", "<map_tile_layer name=\"L\">" + SOURCE
        + CS.replace("maxX=\"100\"", "maxX=\"-1\"") + "</map_tile_layer>");
    // A coordinate system, but neither tile_image nor zoom_levels.
    assertRejected("MAPVIEWER-06025", "<map_tile_layer name=\"L\">" + SOURCE + CS + "</map_tile_layer>");
    // zoom_levels gives a level count without min and max tile widths.
    assertRejected("MAPVIEWER-06030", "<map_tile_layer name=\"L\">" + SOURCE + CS
        + "<tile_image width=\"256\" height=\"256\"/><zoom_levels levels=\"3\"/></map_tile_layer>");
    // zoom_levels is complete, but tile_image is missing.
    assertRejected("MAPVIEWER-06029", "<map_tile_layer name=\"L\">" + SOURCE + CS
        + "<zoom_levels levels=\"3\" min_tile_width=\"25\" max_tile_width=\"100\"/></map_tile_layer>");
    // internal_map_source has no base_map.
    assertRejected("MAPVIEWER-06033", "<map_tile_layer name=\"L\"><internal_map_source "
        + "data_source=\"D\"/>" + CS + "</map_tile_layer>");
  }

  static HttpServletRequest user(String name, String role)
  {
    // The dynamic proxy answers getRemoteUser with name and isUserInRole with true only for the
    // given role, so never when role is null; every other method returns null.
    return (HttpServletRequest) Proxy.newProxyInstance(LayerConfigTest.class.getClassLoader(),
        new Class[] { HttpServletRequest.class }, (proxy, method, args) ->
          method.getName().equals("getRemoteUser") ? name
          : method.getName().equals("isUserInRole") ? (Object) args[0].equals(role) : null);
  }

  @Test
  public void securityConstraintLimitsItsLevelsAndAreaToItsUsersAndRoles() throws Exception
  {
    // One constraint for user ann or role staff from level 2 on, over the box from 0,0 to 10,10.
    CacheInstanceSecurityConstraint sc = new CacheInstanceSecurityConstraint(element(
        "<security_constraint><constraint users=\"ann\" roles=\"staff\" min_level=\"2\">"
        + "<coordinates>0,0,10,10</coordinates></constraint></security_constraint>"), 5);
    Rectangle2D inside = new Rectangle2D.Double(5, 5, 1, 1);
    // Only a request at level 2 or higher inside the box, from neither ann nor a staff member, is
    // refused; a level below 2 or a box outside the area is allowed for anyone, and a null user at
    // level 2 inside the box is refused.
    assertFalse(sc.isAllowed(user("bob", null), 3, inside));
    assertTrue(sc.isAllowed(user("ann", null), 4, inside));
    assertTrue(sc.isAllowed(user("bob", "staff"), 3, inside));
    assertTrue(sc.isAllowed(user("bob", null), 1, inside));
    assertTrue(sc.isAllowed(user("bob", null), 3, new Rectangle2D.Double(20, 20, 1, 1)));
    assertFalse(sc.isAllowed((String) null, 2, inside));
  }

  @Test
  public void imageFormatCodesAndTheirFiles()
  {
    // Names are matched ignoring case, JPG and jpeg share code 22, and an empty or unknown name
    // gets 14, the same code as tiff.
    assertEquals(7, Util.getImageFormat("gif"));
    assertEquals(22, Util.getImageFormat("JPG"));
    assertEquals(22, Util.getImageFormat("jpeg"));
    assertEquals(26, Util.getImageFormat("PNG8"));
    assertEquals(14, Util.getImageFormat(""));
    assertEquals(14, Util.getImageFormat("tiff"));
    assertEquals("gif", Tile.getFileExtension(7));
    assertEquals("jpg", Tile.getFileExtension(22));
    // Code 26, read from PNG8, is written with the plain png extension.
    assertEquals("png", Tile.getFileExtension(26));
  }
}
