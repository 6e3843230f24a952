package oracle.lbs.mapcache.config;

import java.awt.geom.Rectangle2D;

import oracle.lbs.mapcache.util.Util;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.OMSException;
import oracle.sdovis.SRS;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * One zoom level of a tile layer: the size of a tile in map units and in pixels, its scale, and
 * the mesh that lays its tiles out in folders of at most 20 x 20 entries.
 */
public class ZoomLevelDefinition implements Cloneable
{
  /** Entries per axis in one mesh folder. */
  static final int MESH_SIZE = 20;

  public int level;
  public String levelName;
  public double scale;
  public double tileWidth, tileHeight;
  public int tileImageWidth, tileImageHeight;
  public CoordinateSystem coordinateSystem;
  /** Tiles per axis fetched together as one larger image when larger tiles are fetched. */
  public int upperLevelXFactor = 1, upperLevelYFactor = 1;
  /** Tiles per axis under one mesh cell, for each mesh level. */
  public long[] tilesPerMeshX, tilesPerMeshY;
  public int meshCodeLength;

  /**
   * A zoom level from a zoom_level element of the layer configuration.
   */
  public ZoomLevelDefinition(CoordinateSystem cs, XMLDocument doc, XMLElement zoomLevelElem,
      boolean fetchUpperLevelTile, int tileImageWidth, int tileImageHeight, Rectangle2D cacheBound)
    throws OMSException
  {
    String name = zoomLevelElem.getAttribute("name");
    init(name.trim().length() == 0 ? null : name.trim(), cs, fetchUpperLevelTile,
        getInt(zoomLevelElem, "tile_image_width", tileImageWidth),
        getInt(zoomLevelElem, "tile_image_height", tileImageHeight),
        getDouble(zoomLevelElem, "scale"), getDouble(zoomLevelElem, "tile_width"),
        getDouble(zoomLevelElem, "tile_height"));
  }

  /**
   * A generated zoom level, given by its scale or by its tile width (the other one is 0). Its
   * values are written into the zoom_level element, when there is one.
   */
  public ZoomLevelDefinition(String name, CoordinateSystem cs, XMLElement zoomLevelElem,
      boolean fetchUpperLevelTile, int tileImageWidth, int tileImageHeight, double scale,
      double tileWidth, Rectangle2D extent) throws OMSException
  {
    init(name, cs, fetchUpperLevelTile, tileImageWidth, tileImageHeight, scale, tileWidth, 0);
    if (zoomLevelElem != null)
    {
      if (levelName != null)
        zoomLevelElem.setAttribute("name", levelName);
      zoomLevelElem.setAttribute("scale", String.valueOf(this.scale));
      zoomLevelElem.setAttribute("tile_width", String.valueOf(this.tileWidth));
      zoomLevelElem.setAttribute("tile_height", String.valueOf(this.tileHeight));
      zoomLevelElem.setAttribute("tile_image_width", String.valueOf(this.tileImageWidth));
      zoomLevelElem.setAttribute("tile_image_height", String.valueOf(this.tileImageHeight));
    }
  }

  private void init(String name, CoordinateSystem cs, boolean fetchUpperLevelTile,
      int imageWidth, int imageHeight, double scale, double width, double height)
    throws OMSException
  {
    if (imageWidth <= 0 || imageHeight <= 0)
      throw new OMSException(MSBundle.getMsg("MAPVIEWER-06029"));
    levelName = name;
    coordinateSystem = cs;
    tileImageWidth = imageWidth;
    tileImageHeight = imageHeight;
    // Map units in one inch of the screen image, times the scale, give the tile width.
    double unitsPerPixelAtScale1 = 1 / (SRS.getDPI() * Util.getInchesPerUnit(cs, cs.srs));
    if (width <= 0 && scale > 0)
    {
      if (Double.isInfinite(unitsPerPixelAtScale1))
        throw new OMSException(MSBundle.getMsg("MAPVIEWER-06019"));
      width = imageWidth * scale * unitsPerPixelAtScale1;
    }
    if (width <= 0)
      throw new OMSException(MSBundle.getMsg("MAPVIEWER-06030"));
    if (scale <= 0 && !Double.isInfinite(unitsPerPixelAtScale1))
      scale = width / (imageWidth * unitsPerPixelAtScale1);
    tileWidth = width;
    tileHeight = height > 0 ? height : width * imageHeight / imageWidth;
    this.scale = scale;
    if (fetchUpperLevelTile)
      upperLevelXFactor = upperLevelYFactor = 2;

    // The smallest mesh code length whose folders hold every tile of the level.
    long tiles = Math.max((long) Math.ceil((cs.maxX - cs.minX) / tileWidth),
        (long) Math.ceil((cs.maxY - cs.minY) / tileHeight));
    meshCodeLength = 1;
    for (long capacity = MESH_SIZE; capacity < tiles; capacity *= MESH_SIZE)
      meshCodeLength++;
    tilesPerMeshX = new long[meshCodeLength];
    tilesPerMeshY = tilesPerMeshX;
    long perCell = 1;
    for (int k = meshCodeLength - 1; k >= 0; k--, perCell *= MESH_SIZE)
      tilesPerMeshX[k] = perCell;
  }

  private static int getInt(XMLElement e, String name, int defaultValue) throws OMSException
  {
    String value = e.getAttribute(name).trim();
    try
    {
      return value.length() == 0 ? defaultValue : (int) Double.parseDouble(value);
    }
    catch (NumberFormatException ex)
    {
      throw new OMSException(MSBundle.getMsg("MAPVIEWER-06029") + "(" + name + ")");
    }
  }

  private static double getDouble(XMLElement e, String name) throws OMSException
  {
    String value = e.getAttribute(name).trim();
    try
    {
      return value.length() == 0 ? 0 : Double.parseDouble(value);
    }
    catch (NumberFormatException ex)
    {
      throw new OMSException(MSBundle.getMsg("MAPVIEWER-06030") + "(" + name + ")");
    }
  }

  public double getTileWidth()
  {
    return tileWidth;
  }

  public double getTileHeight()
  {
    return tileHeight;
  }

  public int getTileImageWidth()
  {
    return tileImageWidth;
  }

  public int getTileImageHeight()
  {
    return tileImageHeight;
  }

  public double getScale()
  {
    return scale;
  }

  public double getPixelsPerYUnit()
  {
    return tileImageHeight / tileHeight;
  }

  /**
   * Two levels are equal when their tiles cover the same ground with the same images.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof ZoomLevelDefinition))
      return false;
    ZoomLevelDefinition z = (ZoomLevelDefinition) o;
    return tileImageWidth == z.tileImageWidth && tileImageHeight == z.tileImageHeight
        && Math.abs(tileWidth - z.tileWidth) <= 1e-9 * tileWidth
        && Math.abs(tileHeight - z.tileHeight) <= 1e-9 * tileHeight;
  }

  public int hashCode()
  {
    return Double.hashCode(tileWidth) ^ tileImageWidth;
  }

  public String toXMLString()
  {
    return "<zoom_level level=\"" + level + "\"" + (levelName == null ? "" : " name=\"" + levelName
        + "\"") + " scale=\"" + scale + "\" tile_width=\"" + tileWidth + "\" tile_height=\""
        + tileHeight + "\" tile_image_width=\"" + tileImageWidth + "\" tile_image_height=\""
        + tileImageHeight + "\"/>";
  }

  public String toFullXMLString()
  {
    return "      " + toXMLString();
  }

  public ZoomLevelDefinition clone()
  {
    try
    {
      return (ZoomLevelDefinition) super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }
}
