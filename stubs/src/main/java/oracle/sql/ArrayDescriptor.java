/*
 * Stand-in for the JDBC driver's collection type descriptor: names a collection type of the
 * database stand-in (an SQL domain such as SDO_NUMBER_ARRAY) after checking that it exists.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

public class ArrayDescriptor
{
  private final String typeName;

  private ArrayDescriptor(String typeName)
  {
    this.typeName = typeName;
  }

  /**
   * A descriptor for the named collection type; a schema prefix ("MDSYS.") is ignored.
   *
   * @throws SQLException when there is no connection or the type is not defined in it
   */
  public static ArrayDescriptor createDescriptor(String typeName, Connection c) throws SQLException
  {
    if (typeName == null || c == null)
    {
      throw new SQLException("A type name and a connection are needed for an array descriptor");
    }
    String name = typeName.trim().toUpperCase(Locale.ROOT);
    name = name.substring(name.lastIndexOf('.') + 1);
    try (PreparedStatement ps = c.prepareStatement(
        "select count(*) from information_schema.domains where domain_name=?"))
    {
      ps.setString(1, name);
      try (ResultSet rs = ps.executeQuery())
      {
        if (!rs.next() || rs.getInt(1) == 0)
        {
          throw new SQLException("Unknown collection type: " + typeName);
        }
      }
    }
    return new ArrayDescriptor(name);
  }

  public String getName()
  {
    return typeName;
  }
}
