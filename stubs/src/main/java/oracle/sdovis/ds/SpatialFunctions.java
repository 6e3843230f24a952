/*
 * Stand-in for the database's spatial types and SQL functions: H2 domains for SDO_GEOMETRY
 * (kept as its constructor text) and SDO_NUMBER_ARRAY, H2 aliases for the geometry constructors,
 * and EMPTY_BLOB().
 */
package oracle.sdovis.ds;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public final class SpatialFunctions
{
  private SpatialFunctions()
  {
  }

  /** SQL name -> Java method of this class. */
  private static final String[][] ALIASES = {
    { "SDO_GEOMETRY", "sdoGeometry" },
    { "SDO_POINT_TYPE", "sdoPointType" },
    { "SDO_ELEM_INFO_ARRAY", "sdoElemInfoArray" },
    { "SDO_ORDINATE_ARRAY", "sdoOrdinateArray" },
    { "EMPTY_BLOB", "emptyBlob" },
  };

  /**
   * Creates the types and (re)creates the functions in the database of the connection (an H2
   * connection in Oracle mode).
   */
  public static void register(Connection c) throws SQLException
  {
    try (Statement st = c.createStatement())
    {
      st.execute("CREATE DOMAIN IF NOT EXISTS SDO_GEOMETRY AS CHARACTER VARYING");
      st.execute("CREATE DOMAIN IF NOT EXISTS SDO_NUMBER_ARRAY AS DECFLOAT ARRAY");
      for (String[] alias : ALIASES)
      {
        st.execute("DROP ALIAS IF EXISTS " + alias[0]);
        st.execute("CREATE ALIAS " + alias[0] + " DETERMINISTIC FOR \""
            + SpatialFunctions.class.getName() + "." + alias[1] + "\"");
      }
    }
  }

  /**
   * SDO_GEOMETRY(gtype, srid, point, elemInfo, ordinates): the geometry's text, e.g.
   * SDO_GEOMETRY(2001,8307,SDO_POINT_TYPE(12.5,41.9,NULL),NULL,NULL).
   */
  public static String sdoGeometry(Integer gtype, Integer srid, String point, String elemInfo,
      String ordinates)
  {
    return "SDO_GEOMETRY(" + (gtype == null ? "NULL" : gtype.toString()) + ","
        + (srid == null || srid <= 0 ? "NULL" : srid.toString()) + ","
        + (point == null ? "NULL" : point) + ","
        + (elemInfo == null ? "NULL" : elemInfo) + ","
        + (ordinates == null ? "NULL" : ordinates) + ")";
  }

  /** SDO_POINT_TYPE(x, y, z) as text. */
  public static String sdoPointType(Double x, Double y, Double z)
  {
    return list("SDO_POINT_TYPE", new Double[] { x, y, z });
  }

  /** SDO_ELEM_INFO_ARRAY(n, ...) as text. */
  public static String sdoElemInfoArray(Double... values)
  {
    return list("SDO_ELEM_INFO_ARRAY", values);
  }

  /** SDO_ORDINATE_ARRAY(d, ...) as text. */
  public static String sdoOrdinateArray(Double... values)
  {
    return list("SDO_ORDINATE_ARRAY", values);
  }

  /** EMPTY_BLOB(): a BLOB of length 0. */
  public static byte[] emptyBlob()
  {
    return new byte[0];
  }

  private static String list(String name, Double[] values)
  {
    StringBuilder sb = new StringBuilder(name).append('(');
    for (int i = 0; values != null && i < values.length; i++)
    {
      if (i > 0)
        sb.append(',');
      sb.append(values[i] == null ? "NULL" : number(values[i]));
    }
    return sb.append(')').toString();
  }

  /** Integral numbers without ".0", others in plain decimal notation. */
  static String number(double d)
  {
    if (d == Math.rint(d) && Math.abs(d) < 1e15)
      return Long.toString((long) d);
    return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
  }
}
