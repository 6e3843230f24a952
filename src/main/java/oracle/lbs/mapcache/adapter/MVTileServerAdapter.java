/*
 * Builds the URL for one map tile by appending a gettile query to the tile's server URL, naming
 * the layer from the "tile_layer" property plus the tile's zoom level and mesh X/Y.
 */
package oracle.lbs.mapcache.adapter;

import oracle.mapviewer.share.mapcache.MapSourceAdapter;
import oracle.mapviewer.share.mapcache.TileDefinition;

public class MVTileServerAdapter
  extends MapSourceAdapter
{
  public String getMapTileRequest(TileDefinition tileRequest)
  {
    String layerName = getProperties().getProperty("tile_layer");
    // Image format codes other than 7, 14 and 22 keep this PNG default.
    String format = "PNG";
    switch (tileRequest.getImageFormat()) {
    case 7: 
      format = "GIF"; 
      break;
    case 14: 
      format = "PNG"; 
      break;
    case 22: 
      format = "JPG"; 
    }
    return tileRequest.getServerURL() + "?request=gettile&format=" + format + "&zoomlevel=" + tileRequest.getZoomLevel() + "&mapcache=" + layerName + "&mx=" + tileRequest.getMeshX() + "&my=" + tileRequest.getMeshY();
  }
}
