/*
 * Checks how a zoom level over a 1000 by 500 grid splits tile indexes into folder path segments,
 * when a tile index falls outside the grid, and how a larger tile lists the tiles it covers. Each
 * test builds its level with level(), varying only the tile width and the larger-tiles flag. It
 * then compares MeshCode strings, bounds and child arrays against worked values.
 */
package oracle.lbs.mapcache.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import oracle.lbs.mapcache.config.CoordinateSystem;
import oracle.lbs.mapcache.config.ZoomLevelDefinition;

import org.junit.Test;

/**
 * Mesh codes: where the tiles of a zoom level lie in the tile grid and in the tile folders.
 */
public class TileGridTest
{
  /**
   * The coordinate system spans x from 0 to 1000 and y from 0 to 500, with the x bounds before the
   * y bounds as in WORLD of LayerConfigTest, and tile images are 256 by 256 pixels.
   */
  static ZoomLevelDefinition level(double tileWidth, boolean largerTiles) throws Exception
  {
    CoordinateSystem cs = new CoordinateSystem(0, null, 0, 1000, 0, 500);
    return new ZoomLevelDefinition(null, cs, null, largerTiles, 256, 256, 0, tileWidth, null);
  }

  @Test
  public void meshCodePathsHoldAtMostTwentyEntriesPerFolder() throws Exception
  {
    // With 100-unit tiles the 1000-unit width has 10 columns, so one path segment suffices and
    // tile (9, 4) is just "9_4".
    ZoomLevelDefinition few = level(100, false);
    assertEquals(1, few.meshCodeLength);
    assertEquals("9_4", new MeshCode(few, 9, 4, 1, 1).getMeshCodeString());

    // With 1-unit tiles there are 1000 columns, more than 20 × 20 = 400, so three segments of base
    // 20 are needed.
    ZoomLevelDefinition many = level(1, false);
    assertEquals(3, many.meshCodeLength);
    assertArrayEquals(new long[] { 400, 20, 1 }, many.tilesPerMeshX);
    String sep = File.separator;
    // 457 = 1×400 + 2×20 + 17 and 21 = 0×400 + 1×20 + 1, giving the segments 1_0, 2_1 and 17_1,
    // outermost folder first.
    assertEquals("1_0" + sep + "2_1" + sep + "17_1",
        new MeshCode(many, 457, 21, 1, 1).getMeshCodeString());
  }

  @Test
  public void tilesOutsideTheGridAreOutOfBound() throws Exception
  {
    // 300-unit tiles give columns 0 to 3 over the 1000-unit width, the last one only partly
    // filled, so column 4, row 2 and column -1 lie outside.
    ZoomLevelDefinition zl = level(300, false);
    assertFalse(new MeshCode(zl, 3, 1, 1, 1).isOutsideBound());
    assertTrue(new MeshCode(zl, 4, 0, 1, 1).isOutsideBound());
    assertTrue(new MeshCode(zl, 0, 2, 1, 1).isOutsideBound());
    assertTrue(new MeshCode(zl, -1, 0, 1, 1).isOutsideBound());
    // 999.9 / 300 = 3.33 falls in column 3; -0.1 gives row -1, so positions are rounded down, not
    // toward zero, and a point just below the grid lands outside it.
    assertEquals(3, Tile.column(zl, 999.9));
    assertEquals(-1, Tile.row(zl, -0.1));
  }

  @Test
  public void largerTileHoldsItsTilesTopRowFirst() throws Exception
  {
    ZoomLevelDefinition zl = level(100, true);
    assertEquals(2, zl.upperLevelXFactor);
    // A 2 by 2 larger tile at (4, 2) covers columns 4 and 5 and rows 2 and 3; its children are
    // indexed [row][column] with the higher row, 3, first.
    MeshCode[][] children = new MeshCode(zl, 4, 2, 2, 2).getChildrenMeshCodes();
    assertEquals("4_3", children[0][0].getMeshCodeString());
    assertEquals("5_3", children[0][1].getMeshCodeString());
    assertEquals("4_2", children[1][0].getMeshCodeString());
  }
}
