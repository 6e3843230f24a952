package oracle.lbs.mapcache.cache;

import java.io.File;

import oracle.lbs.mapcache.config.CoordinateSystem;
import oracle.lbs.mapcache.config.ZoomLevelDefinition;

/**
 * Position of a tile in the tile grid of a zoom level: its column (meshX, from the minimum x of
 * the coordinate system) and row (meshY, from the minimum y). The mesh code string is the tile's
 * path under the level folder: one folder "cx_cy" per mesh level, then "rx_ry" for the tile.
 */
public class MeshCode
{
  private final ZoomLevelDefinition zoomLevel;
  private final long meshX, meshY;
  private final int xFactor, yFactor;

  /**
   * The mesh code of a tile, or of a larger tile of xFactor x yFactor tiles whose lower left tile
   * is at meshX, meshY.
   */
  MeshCode(ZoomLevelDefinition zoomLevel, long meshX, long meshY, int xFactor, int yFactor)
  {
    this.zoomLevel = zoomLevel;
    this.meshX = meshX;
    this.meshY = meshY;
    this.xFactor = xFactor;
    this.yFactor = yFactor;
  }

  public long getMeshX()
  {
    return meshX;
  }

  public long getMeshY()
  {
    return meshY;
  }

  /** Number of tile columns of the level. */
  static long columns(ZoomLevelDefinition zl)
  {
    CoordinateSystem cs = zl.coordinateSystem;
    return (long) Math.ceil((cs.maxX - cs.minX) / zl.tileWidth);
  }

  /** Number of tile rows of the level. */
  static long rows(ZoomLevelDefinition zl)
  {
    CoordinateSystem cs = zl.coordinateSystem;
    return (long) Math.ceil((cs.maxY - cs.minY) / zl.tileHeight);
  }

  public boolean isOutsideBound()
  {
    return meshX < 0 || meshY < 0 || meshX >= columns(zoomLevel) || meshY >= rows(zoomLevel);
  }

  public String getMeshCodeString()
  {
    StringBuffer sb = new StringBuffer();
    long rx = meshX, ry = meshY;
    for (int k = 0; k < zoomLevel.meshCodeLength - 1; k++)
    {
      sb.append(rx / zoomLevel.tilesPerMeshX[k]).append('_').append(ry / zoomLevel.tilesPerMeshY[k])
        .append(File.separator);
      rx %= zoomLevel.tilesPerMeshX[k];
      ry %= zoomLevel.tilesPerMeshY[k];
    }
    return sb.append(rx).append('_').append(ry).toString();
  }

  /**
   * The mesh codes of the tiles of a larger tile, indexed [row][column] with row 0 at the top.
   */
  public MeshCode[][] getChildrenMeshCodes()
  {
    MeshCode[][] children = new MeshCode[yFactor][xFactor];
    for (int row = 0; row < yFactor; row++)
      for (int col = 0; col < xFactor; col++)
        children[row][col] = new MeshCode(zoomLevel, meshX + col, meshY + yFactor - 1 - row, 1, 1);
    return children;
  }
}
