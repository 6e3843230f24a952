/*
 * Stand-in for the JDBC driver's callable statement interface: a plain
 * java.sql.CallableStatement that can also bind an oracle.sql.ARRAY.
 */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;

public interface OracleCallableStatement extends CallableStatement
{
  /**
   * Binds a collection value (for example an SDO_NUMBER_ARRAY) to a parameter.
   */
  void setARRAY(int parameterIndex, ARRAY array) throws SQLException;
}
