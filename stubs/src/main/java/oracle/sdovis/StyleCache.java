/*
 * Stand-in for the renderer's style cache of a data source: the styles of its USER_SDO_STYLES
 * table, looked up by name (case-insensitively). The definitions read are kept; each get makes a
 * new Style from them, so that a caller may change its copy (e.g. a marker's size).
 */
package oracle.sdovis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleException;

public class StyleCache
{
  private static final Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPVIEWER);

  private final String dataSource;

  /** Upper-case name to {name, type, definition}. */
  private final Map<String, String[]> rows = new ConcurrentHashMap<String, String[]>();

  public StyleCache(String dataSource)
  {
    this.dataSource = dataSource;
  }

  /**
   * The style of that name, or null when the data source has none or its definition is not a
   * valid style.
   */
  public Style get(String name)
  {
    if (name == null || name.trim().length() == 0)
      return null;
    String key = name.trim().toUpperCase(Locale.ROOT);
    String[] row = rows.get(key);
    if (row == null)
    {
      row = read(key);
      if (row == null)
        return null;
      rows.put(key, row);
    }
    try
    {
      return StyleFactory.create(row[0], row[1], row[2]);
    }
    catch (StyleException e)
    {
      log.log(Level.WARNING, "Style " + name + " of data source " + dataSource
                             + " is not valid: " + e.getMessage());
      return null;
    }
  }

  private String[] read(String key)
  {
    try (Connection c = DSUtil.getDBConnection(dataSource, null);
         PreparedStatement ps = c.prepareStatement(
           "select NAME, TYPE, DEFINITION from USER_SDO_STYLES where upper(NAME)=?"))
    {
      ps.setString(1, key);
      try (ResultSet rs = ps.executeQuery())
      {
        return rs.next() ? new String[] { rs.getString(1), rs.getString(2), rs.getString(3) }
                         : null;
      }
    }
    catch (SQLException e)
    {
      log.log(Level.WARNING, "Cannot read style " + key + " of data source " + dataSource + ": "
                             + e.getMessage());
      return null;
    }
  }
}
