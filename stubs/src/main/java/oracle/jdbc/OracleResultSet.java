/*
 * Stand-in for the JDBC driver's result set interface: a plain java.sql.ResultSet that also hands
 * out a BLOB column as an oracle.sql.BLOB (writable when the row was selected "for update").
 */
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;

public interface OracleResultSet extends ResultSet
{
  /**
   * The BLOB value of a column, or null when it is SQL NULL.
   */
  BLOB getBLOB(int columnIndex) throws SQLException;
}
