/*
 * Stand-in for the host's shared tile definition: what an external map source adapter needs to
 * know of the tile it is asked for.
 */
package oracle.mapviewer.share.mapcache;

import java.awt.geom.Rectangle2D;

public class TileDefinition
{
  private final String serverURL;
  private final int zoomLevel;
  private final long meshX, meshY;
  private final int imageFormat;
  private final Rectangle2D bounds;
  private final int imageWidth, imageHeight;

  public TileDefinition(String serverURL, int zoomLevel, long meshX, long meshY, int imageFormat,
      Rectangle2D bounds, int imageWidth, int imageHeight)
  {
    this.serverURL = serverURL;
    this.zoomLevel = zoomLevel;
    this.meshX = meshX;
    this.meshY = meshY;
    this.imageFormat = imageFormat;
    this.bounds = bounds;
    this.imageWidth = imageWidth;
    this.imageHeight = imageHeight;
  }

  /** The map service URL of the tile layer. */
  public String getServerURL()
  {
    return serverURL;
  }

  public int getZoomLevel()
  {
    return zoomLevel;
  }

  /** Column of the tile, counted from the layer's minimum x. */
  public long getMeshX()
  {
    return meshX;
  }

  /** Row of the tile, counted from the layer's minimum y. */
  public long getMeshY()
  {
    return meshY;
  }

  /** Image format code: 7 GIF, 14 PNG, 22 JPEG, 26 PNG8. */
  public int getImageFormat()
  {
    return imageFormat;
  }

  /** The tile's extent in the layer's coordinate system. */
  public Rectangle2D getBounds()
  {
    return bounds;
  }

  public int getImageWidth()
  {
    return imageWidth;
  }

  public int getImageHeight()
  {
    return imageHeight;
  }
}
