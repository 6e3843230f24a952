package oracle.lbs.mapcache.config;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Logger;

import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.OMSException;
import oracle.mapviewer.share.util.LogFactory;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * Oracle Maps ZoomLevels class.
 * it is for maintaining all basic zoom level information.
 *
 */
public class ZoomLevels
{
  
  private static Logger log =
      LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);
  
  /**
   * This is the default ratio that determines that the request PPU and 
   * the zoom level's ppu belong to the same zoom level. 
   *  
   */
  private static final double RATIO_TOLERANCE = 1.05;

  /**
   * Tolerance on the difference of reciprocal PPUs under which a zoom level
   * is taken as an exact match.
   *  
   */
  private static final double PPU_TOLERANCE = 1.0E-5;


  // internal map: stores all zoom levels keyed by level name
  Hashtable levelsByName = new Hashtable(30);
  // internal map: stores all zoom levels keyed by scale
  Hashtable levelsByScale = new Hashtable(30);

  // internal array: store all zoom levels sorted by level order
  // zoom level id is its index in this array
  ArrayList levels = new ArrayList(30);

  /**
   * Creates an empty zoom levels.
   *
   */
  public ZoomLevels()
  {   
  }

  
  /**
   * This constructor creates a collection of ZoomLevelDefinition. 
   * When minTileWidth and maxTileWidth is available (they are greater than 0), 
   * this constructor lays them evenly in LOG scale; otherwise it does the
   * same with minScale and maxScale.
   * @param pcs 
   * @param doc
   * @param zoomLevelsElem
   * @param count
   * @param minScale
   * @param maxScale
   * @param minTileWidth
   * @param maxTileWidth
   * @param tileImageWidth
   * @param tileImageHeight
   * @param fetchUpperLevelTile
   * @param extent
   * 
   * @throws OMSException
   */
  public ZoomLevels(CoordinateSystem pcs,
                    XMLDocument doc, XMLElement zoomLevelsElem,
                    int count, 
                    double minScale, double maxScale,
                    double minTileWidth, double maxTileWidth,
                    int tileImageWidth, int tileImageHeight, 
                    boolean fetchUpperLevelTile,
                    Rectangle2D extent)
                  throws OMSException
  {    
    XMLElement xml_zoom;
    
    // Tile width bounds take precedence when both pairs are positive. If neither pair is positive, no
    // levels are added and the collection stays empty.
    if (minTileWidth > 0 && maxTileWidth > 0)
    {
      // ensure minTileWidth <= maxTileWidth
      if (minTileWidth > maxTileWidth)
      {
        double tmp = minTileWidth;
        minTileWidth = maxTileWidth;
        maxTileWidth = tmp;
      }
      // Common ratio between neighbouring tile widths so they are evenly spaced in log scale. For
      // example, minTileWidth 1000, maxTileWidth 1000000 and count 4 give per 10 and widths 1000000,
      // 100000, 10000, 1000. With count 1, only maxTileWidth is produced.
      double per = Math.exp((Math.log(maxTileWidth / minTileWidth) / (count - 1)));          
      double tileWidth = maxTileWidth;
      for (int i = 0; i < count; i++)
      {
        // Without a document, each level is built with a null element.
        xml_zoom = (doc == null? null:(XMLElement)doc.createElement("zoom_level"));
        if (zoomLevelsElem != null)
          zoomLevelsElem.appendChild(xml_zoom);
        
        // Values above 10 are cut to whole numbers but stay doubles, since the ternary promotes
        // long to double. So 31622.78 becomes 31622.0, while 3.16 is kept as is.
        addZoomLevel(new ZoomLevelDefinition(null, 
                                             pcs, 
                                             xml_zoom,
                                             fetchUpperLevelTile,
                                             tileImageWidth,
                                             tileImageHeight,
                                             0,
                                             tileWidth > 10? (long)tileWidth: tileWidth,                                             
                                             extent));
        // Levels are produced from largest tile width downward. The last one lands on minTileWidth up to
        // rounding error.
        tileWidth /= per;
      }   
    }
    else if (minScale > 0 && maxScale > 0)
    {
      // Only scale-based levels demand an srs. The tile width branch does not check it.
      if (pcs.srs == null)
        throw new OMSException(MSBundle.getMsg("MAPVIEWER-06019"));
      
      if (minScale > maxScale)
      {
        double tmp = minScale;
        minScale = maxScale;
        maxScale = tmp;
      }
      double per = Math.exp((Math.log(maxScale/minScale) /(count - 1)));
      double scale = maxScale;
      for (int i = 0; i < count; i++)
      {
        xml_zoom = (doc == null? null:(XMLElement)doc.createElement("zoom_level"));
        if (zoomLevelsElem != null)
          zoomLevelsElem.appendChild(xml_zoom);

        addZoomLevel(new ZoomLevelDefinition(null,
                                             pcs,
                                             xml_zoom,
                                             fetchUpperLevelTile,
                                             tileImageWidth,
                                             tileImageHeight,
                                             scale > 10? (long)scale: scale,
                                             0,
                                             extent));
 
        // Scale walks down from maxScale to minScale, like the tile width loop.
        scale /= per;
      }      
    }
  }
   
  /**
   * Add a zoom level to the zoom level collection.
   * 
   * @param definition
   */
  public void addZoomLevel(ZoomLevelDefinition definition)
  {
    // insert the zoom level before the first level with a smaller tile width
    boolean added = false;
    // Keeps the list in descending tile width. The strict comparison puts a new level after
    // existing ones of equal width, so insertion order holds among equal widths.
    if (levels.size() > 0)
    {
      for (int i = 0; i < levels.size(); i++)
      {
        if (((ZoomLevelDefinition)levels.get(i)).tileWidth < definition.tileWidth)
        {
          levels.add(i, definition);
          added = true;
          break;
        }
      }
    }
    if (!added)
      levels.add(definition);

    // populate zoom level id from left to right
    for (int i = 0; i < levels.size(); i++)
      ((ZoomLevelDefinition)levels.get(i)).level = i;
    
    // A duplicate name or scale replaces the map entry, but the list keeps both levels.
    if (definition.levelName != null)
      levelsByName.put(definition.levelName, definition);

    // Levels with zero or negative scale are not reachable by scale.
    if (definition.scale > 0)
      levelsByScale.put(new Double(definition.scale), definition);
  }

  
  /**
   * Returns zoom level count of this map tile layer.
   * 
   * @return zoom level count.
   */
  public int getZoomLevelsCount()
  {
    return levels.size();
  }

  /**
   * Get a zoom level definition by its integer id.
   * 
   * @param level zoom level id
   * @return the zoom level.
   */
  public ZoomLevelDefinition getZoomLevel(int level)
  {        
    return level >= levels.size() || level < 0 ? null : (ZoomLevelDefinition)levels.get(level);
  }

  
    /**
   * Get a zoom level definition by its name.
   * 
   * @param levelName zoom level name
   * @return the zoom level.
   */
  public ZoomLevelDefinition getZoomLevelByName(String levelName)
  {    
    return (ZoomLevelDefinition)levelsByName.get(levelName);    
  }

  /**
   * Get a zoom level definition by its scale.
   * 
   * @param scale scale
   * @return the zoom level.
   */
  public ZoomLevelDefinition getZoomLevelByScale(double scale)
  {        
    // Lookup needs the exact double value, for example 31622.0 rather than 31622.78.
    return (ZoomLevelDefinition)levelsByScale.get(new Double(scale));    
  }

  /**
   * Get a zoom level definition by the requested pixels_per_unit
   * 
   * @param pixelsPerUnit request pixels per unit
   * @param exactMatchOnly whether must find an exact matching zoom level definition
   * @param tileResizingOption unbiased, expand_biased or contract_biased
   * @return the zoom level.
   */
  public ZoomLevelDefinition getZoomLevelByPixelsPerYUnit(double pixelsPerUnit, boolean exactMatchOnly, String tileResizingOption)
  {
    // ratio threshold for choosing between the nearest levels on either side
    double biasFactor = 1;

    // use tile_resizing_option only when no exact match is needed
    if (!exactMatchOnly)
    {
      // adjust value of distance ratio according to option of tileResizingOption
      //     for biasFactor "Expand-biased", prefer the larger level
      //     for biasFactor "Contract-biased", prefer the smaller level
      String option = tileResizingOption;
      // biasFactor is compared with the ratio of the two nearest distances below. In
      // exact-match mode it stays 1.
      if (option.equalsIgnoreCase("unbiased"))
        biasFactor = 1;
      else if (option.equalsIgnoreCase("expand_biased"))
        biasFactor = 4;
      else if (option.equalsIgnoreCase("contract_biased"))
        biasFactor = 0.25;
      else
      { // unexpected option, shall log this, and then use the default value
        biasFactor = 1;
        log.warning("Map tile tile_resizing_option \"" + option +
                    "\" is not recognized. Must be in [unbiased, expand_biased, contract_biased]. \"unbiased\" is assumed.");
      }
    }

    // Null when no levels exist.
    ZoomLevelDefinition[] allLevels = getAllZoomLevels();
    if (allLevels == null)
      return null;
    int i;

    double interval;
    // The sentinels make the side that has levels win whenever the other side is empty.
    double maxNegativeInterval = -1E15;  
    double minPositiveInterval = 1E15;
    int maxNegativeIntervalIdx = allLevels.length - 1;
    int minPositiveIntervalIdx = 0;
    // Distances are compared in units per pixel, not pixels per unit.
    double recipIPPU = 1/ pixelsPerUnit;

    // for each level, find the minimum positive and maximum negative interval
    // in reciprocal form between definition PPU and request PPU.
    for (i = 0; i < allLevels.length; i++)
    {
      // Positive means the level has a smaller PPU than the request, negative a larger one.
      interval = 1/allLevels[i].getPixelsPerYUnit() - recipIPPU;
      
      // an interval within PPU_TOLERANCE means an exact match level.
      if (Math.abs(interval) < PPU_TOLERANCE)
      {
        log.finer("Level determined: [level] " + i + 
                  " level's pixel_per_unit: " + allLevels[i].getPixelsPerYUnit() + 
                  "; Request PPU: " + pixelsPerUnit);
        return allLevels[i];
      }

      if (interval > 0)
      {
        // remember the minimum positive interval
        minPositiveIntervalIdx = interval < minPositiveInterval ? i : minPositiveIntervalIdx;
        minPositiveInterval = Math.min(minPositiveInterval, interval);
      }
      else
      {
          // remember the maximum negative interval
          maxNegativeIntervalIdx = interval > maxNegativeInterval ? i : maxNegativeIntervalIdx;
          maxNegativeInterval = Math.max(maxNegativeInterval, interval);
      }  
    }

    // Picks the larger-PPU level when the smaller-PPU one is at least biasFactor times as far
    // away. For example, a request of 100 with levels 80 and 200 gives distances 0.0025 and 0.005
    // and ratio 0.5. That selects 80 for unbiased and 200 for contract_biased.
    int selectIndex = Math.abs(minPositiveInterval/maxNegativeInterval) >= biasFactor ? maxNegativeIntervalIdx : minPositiveIntervalIdx;
    if (exactMatchOnly)
    {
        // Rejects a request more than 5% above or below the selected level's PPU.
        double ratio = pixelsPerUnit / allLevels[selectIndex].getPixelsPerYUnit();
        if (ratio < RATIO_TOLERANCE && 1 / ratio < RATIO_TOLERANCE)
        {
            log.finer("Level determined: [level] " + selectIndex + 
                      " level's pixel_per_unit: " + allLevels[selectIndex].getPixelsPerYUnit() + 
                      "; Request PPU: " + pixelsPerUnit);
            return allLevels[selectIndex];
        }
        else
        {
            // the distance between the requested PPU and the closest matched 
            // zoom level's PPU is larger than RATIO_TOLERANCE
            log.warning("No exact scale was found from the Zoom Levles; return null");
            return null;
        }
    }

    log.finer("Level determined: [level] " + selectIndex + 
              "; Level's pixel_per_unit: " + allLevels[selectIndex].getPixelsPerYUnit() + 
              "; Request PPU: " + pixelsPerUnit);
    return allLevels[selectIndex];
  }

  /** 
   * Get All zoom levels of this base map. Zoom levels are ordered by level zoom level id. 
   * 
   * @return zoom level array.
   */
  public ZoomLevelDefinition[] getAllZoomLevels()
  {
    int count = levels.size();
    // Returns null, not an empty array, so callers must test for null.
    if (count == 0) return null;
    ZoomLevelDefinition[] zooms = new ZoomLevelDefinition[count];
    
    return (ZoomLevelDefinition[])levels.toArray(zooms);
  }
  
  public String toXMLString()
  {
    StringBuffer sb = new StringBuffer(300);
    sb.append("<zoom_levels>");
    ZoomLevelDefinition[] zooms = getAllZoomLevels();
    if (zooms != null)
    {
      for (int i = 0; i < zooms.length; i++)
      {
        sb.append(zooms[i].toXMLString());
      }
    }
    sb.append("</zoom_levels>");
    
    return sb.toString();
  }
  
  /**
   * Server side method. Get the XML description of all zoom levels.
   * 
   * @return XML description of the zoom levels.
   */
  public String toFullXMLString()
  {
    StringBuffer sb = new StringBuffer(300);
    // Requires at least one level. Attributes come from the first and last list entries, which are
    // ordered by tile width.
    sb.append("   <zoom_levels levels=\"" + levels.size() +"\" " +
    		      "min_scale=\"" + ((ZoomLevelDefinition)levels.get(levels.size()-1)).getScale() + "\" " +
    		      "max_scale=\"" + ((ZoomLevelDefinition)levels.get(0)).getScale() + "\" " +
    		      "min_tile_width=\"" + ((ZoomLevelDefinition)levels.get(levels.size()-1)).getTileWidth() + "\" " +
    		      "max_tile_width=\"" + ((ZoomLevelDefinition)levels.get(0)).getTileWidth() + "\">\n");
    ZoomLevelDefinition[] zooms = getAllZoomLevels();
    if (zooms != null)
    {
      for (int i = 0; i < zooms.length; i++)
      {
        sb.append(zooms[i].toFullXMLString() + "\n");
      }
    }
    sb.append("   </zoom_levels>");
    
    return sb.toString();
  }

  /**
   * Returns a deep copy of oracle.lbs.mapcache.config.ZoomLevels.
   * 
   * @return ZoomLevels copy
   */
  @Override
  public ZoomLevels clone()
  {
      // The source list is already in descending tile width, so each re-added clone lands at the
      // end and keeps its id. Both maps are rebuilt.
      ZoomLevelDefinition aZLevel[] = getAllZoomLevels();
      ZoomLevels zoomLevels = new ZoomLevels();
      if (aZLevel != null)
      {
          for (int i = 0; i < aZLevel.length; i++)
          {
              zoomLevels.addZoomLevel(aZLevel[i].clone());
          }
      }
      return zoomLevels;
  }
}
