/*
 * Stand-in for the host map server's map definition: the data source, title and base map of a
 * map request, plus the themes the request adds beyond the base map.
 */
package oracle.lbs.mapcommon;

import java.util.ArrayList;
import java.util.List;

public class MapDefinition
{
  private String mapDataSource;
  private String title;
  private String baseMap;
  private final List<ThemeDescriptor> themes = new ArrayList<ThemeDescriptor>();

  public MapDefinition()
  {
  }

  public void setMapDataSource(String dataSource)
  {
    mapDataSource = dataSource;
  }

  public String getMapDataSource()
  {
    return mapDataSource;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public void setBaseMap(String baseMap)
  {
    this.baseMap = baseMap;
  }

  public String getBaseMap()
  {
    return baseMap;
  }

  /**
   * Returns the themes added by the request beyond the base map, in the order they were added;
   * an empty array when there are none.
   */
  public ThemeDescriptor[] getThemes()
  {
    return themes.toArray(new ThemeDescriptor[0]);
  }

  public void addTheme(ThemeDescriptor theme)
  {
    if (theme == null)
      throw new IllegalArgumentException("theme is null");
    themes.add(theme);
  }
}
