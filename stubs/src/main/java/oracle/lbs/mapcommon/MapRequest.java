/*
 * Stand-in for the host map server's map request model: what to draw (a map definition), where
 * (query window, SRID), at what size and how (antialiasing, background, image format). It writes
 * itself as the <map_request> XML that XMLHelper4Mapper.convert reads back.
 */
package oracle.lbs.mapcommon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;

import oracle.lbs.util.UTFEncoder;

public class MapRequest
{
  private String originalXMLRequest;
  private MapDefinition mapDefinition;
  private int srid = 0;
  private boolean antiAliasing = true;
  private boolean bgTransparent = false;
  private Color backgroundColor;
  private int imageFormat;
  private boolean tileRequest;
  private Dimension deviceSize;
  // minX, minY, maxX, maxY as given, or null when no window is set
  private double[] queryWindow;

  public MapRequest()
  {
  }

  public void setOriginalXMLRequest(String xml)
  {
    originalXMLRequest = xml;
  }

  public void setMapDefinition(MapDefinition mapDefinition)
  {
    this.mapDefinition = mapDefinition;
  }

  public MapDefinition getMapDefinition()
  {
    return mapDefinition;
  }

  /**
   * Returns the data source of the map definition, or null when there is no definition.
   */
  public String getMapDataSource()
  {
    return mapDefinition == null ? null : mapDefinition.getMapDataSource();
  }

  public void setSRID(int srid)
  {
    this.srid = srid;
  }

  public int getSRID()
  {
    return srid;
  }

  public void setAntiAliasing(boolean on)
  {
    antiAliasing = on;
  }

  public boolean isAntiAliasing()
  {
    return antiAliasing;
  }

  public void setBgTransparent(boolean transparent)
  {
    bgTransparent = transparent;
  }

  public boolean isBgTransparent()
  {
    return bgTransparent;
  }

  public void setBackgroundColor(Color color)
  {
    backgroundColor = color;
  }

  public Color getBackgroundColor()
  {
    return backgroundColor;
  }

  public void setImageFormat(int format)
  {
    imageFormat = format;
  }

  public void setIsTileRequest(boolean isTileRequest)
  {
    tileRequest = isTileRequest;
  }

  public void setDeviceSize(Dimension size)
  {
    deviceSize = size == null ? null : new Dimension(size);
  }

  /**
   * Returns a copy of the device size, or null when none is set.
   */
  public Dimension getDeviceSize()
  {
    return deviceSize == null ? null : new Dimension(deviceSize);
  }

  public void setQueryWindow(double minX, double minY, double maxX, double maxY)
  {
    queryWindow = new double[] { minX, minY, maxX, maxY };
  }

  /**
   * Returns the query window as a new rectangle, or null when none is set.
   */
  public Rectangle2D getQueryWindow()
  {
    if (queryWindow == null)
      return null;
    return new Rectangle2D.Double(queryWindow[0], queryWindow[1], queryWindow[2] - queryWindow[0],
                                  queryWindow[3] - queryWindow[1]);
  }

  /**
   * Writes the request as a <map_request> element (see XMLHelper4Mapper for the form). Absent
   * values (no data source, base map, size, window or background colour) are left out.
   */
  public String toXMLString()
  {
    StringBuilder sb = new StringBuilder("<map_request");
    String dataSource = getMapDataSource();
    if (dataSource != null)
      attribute(sb, "datasource", dataSource);
    if (mapDefinition != null && mapDefinition.getBaseMap() != null)
      attribute(sb, "basemap", mapDefinition.getBaseMap());
    attribute(sb, "srid", Integer.toString(srid));
    if (deviceSize != null)
    {
      attribute(sb, "width", Integer.toString(deviceSize.width));
      attribute(sb, "height", Integer.toString(deviceSize.height));
    }
    attribute(sb, "antialias", Boolean.toString(antiAliasing));
    attribute(sb, "transparent", Boolean.toString(bgTransparent));
    if (backgroundColor != null)
      attribute(sb, "bgcolor", colorString(backgroundColor));
    sb.append('>');
    if (queryWindow != null)
      sb.append("<box>").append(queryWindow[0]).append(',').append(queryWindow[1]).append(',')
        .append(queryWindow[2]).append(',').append(queryWindow[3]).append("</box>");
    ThemeDescriptor[] themes = mapDefinition == null ? new ThemeDescriptor[0]
                                                     : mapDefinition.getThemes();
    if (themes.length > 0)
    {
      sb.append("<themes>");
      for (ThemeDescriptor t : themes)
      {
        sb.append("<theme");
        if (t.name != null)
          attribute(sb, "name", t.name);
        if (t.dataSource != null)
          attribute(sb, "datasource", t.dataSource);
        sb.append("/>");
      }
      sb.append("</themes>");
    }
    sb.append("</map_request>");
    return sb.toString();
  }

  private static void attribute(StringBuilder sb, String name, String value)
  {
    sb.append(' ').append(name).append("=\"").append(UTFEncoder.UTFEncode(value)).append('"');
  }

  /**
   * #rrggbb for an opaque colour, #aarrggbb otherwise.
   */
  private static String colorString(Color c)
  {
    if (c.getAlpha() == 255)
      return String.format("#%06x", c.getRGB() & 0xffffff);
    return String.format("#%08x", c.getRGB());
  }
}
