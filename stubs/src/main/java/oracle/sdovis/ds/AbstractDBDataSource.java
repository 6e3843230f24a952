/*
 * Stand-in for the renderer's database data source: a named JDBC data source of the host
 * configuration (URL, user, password).
 */
package oracle.sdovis.ds;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sdovis.BaseMap;
import oracle.sdovis.theme.ThemeDefinition;
import oracle.spatial.geometry.JGeometry;

public abstract class AbstractDBDataSource
{
  private final String name;
  private final String url;
  private final String user;
  private final String password;

  protected AbstractDBDataSource(String name, String url, String user, String password)
  {
    this.name = name;
    this.url = url;
    this.user = user;
    this.password = password;
  }

  public String getName()
  {
    return name;
  }

  public String getUrl()
  {
    return url;
  }

  public String getUser()
  {
    return user;
  }

  public String getPassword()
  {
    return password;
  }

  /** The base maps of the data source, read from USER_SDO_MAPS. */
  public class BasemapCache
  {
    public BaseMap getOrLoadBasemap(String name)
    {
      String definition = value("select DEFINITION from USER_SDO_MAPS where upper(NAME)=?", name);
      if (definition == null)
        return null;
      List<BaseMap.PredefinedThemeDesc> themes = new ArrayList<BaseMap.PredefinedThemeDesc>();
      Matcher m = Pattern.compile("<theme\\s+name=\"([^\"]+)\"").matcher(definition);
      while (m.find())
        themes.add(new BaseMap.PredefinedThemeDesc(m.group(1)));
      return new BaseMap(themes.toArray(new BaseMap.PredefinedThemeDesc[0]));
    }
  }

  /** The themes of the data source, read from USER_SDO_THEMES. */
  public class ThemeCache
  {
    /** The theme, with the SRID of the first geometry of its table. */
    public ThemeDefinition getOrLoadThemeDefinition(String name)
    {
      String table = value("select BASE_TABLE from USER_SDO_THEMES where upper(NAME)=?", name);
      String column = value("select GEOMETRY_COLUMN from USER_SDO_THEMES where upper(NAME)=?",
          name);
      if (table == null || column == null || !(table + column).matches("[\\w.$#]+"))
        return null;
      String geometry = value("select " + column + " from " + table, null);
      try
      {
        return new ThemeDefinition(geometry == null ? 0
            : JGeometry.load(geometry.getBytes(StandardCharsets.UTF_8)).getSRID());
      }
      catch (SQLException e)
      {
        return null;
      }
    }
  }

  private final BasemapCache basemaps = new BasemapCache();
  private final ThemeCache themes = new ThemeCache();

  public BasemapCache getBasemapCache()
  {
    return basemaps;
  }

  public ThemeCache getThemeCache()
  {
    return themes;
  }

  /**
   * The first column of the first row of a query, with the upper-cased name as its parameter;
   * null when there is none or the query fails.
   */
  private String value(String sql, String name)
  {
    try (Connection c = DSUtil.getDBConnection(this.name, null);
        PreparedStatement ps = c.prepareStatement(sql))
    {
      if (name != null)
        ps.setString(1, name.toUpperCase());
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    }
    catch (SQLException e)
    {
      return null;
    }
  }
}
