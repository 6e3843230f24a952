/*
 * Stand-in for the JDBC driver's collection value: the elements of a number collection (such as
 * SDO_NUMBER_ARRAY) as BigDecimals, which the database stand-in binds as an SQL array.
 */
package oracle.sql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;

public class ARRAY
{
  private final ArrayDescriptor descriptor;

  /** The elements, or null for an SQL NULL collection. */
  private final BigDecimal[] elements;

  /**
   * @param elements a Java array of numbers (int[], long[], double[], Number[], ...) or null
   */
  public ARRAY(ArrayDescriptor d, Connection c, Object elements) throws SQLException
  {
    this.descriptor = d;
    if (elements == null)
    {
      this.elements = null;
      return;
    }
    if (!elements.getClass().isArray())
    {
      throw new SQLException("Not an array: " + elements.getClass().getName());
    }
    int n = java.lang.reflect.Array.getLength(elements);
    this.elements = new BigDecimal[n];
    for (int i = 0; i < n; i++)
    {
      this.elements[i] = toBigDecimal(java.lang.reflect.Array.get(elements, i));
    }
  }

  private static BigDecimal toBigDecimal(Object o) throws SQLException
  {
    if (o == null)
      return null;
    if (o instanceof BigDecimal)
      return (BigDecimal) o;
    if (o instanceof BigInteger)
      return new BigDecimal((BigInteger) o);
    if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte)
      return BigDecimal.valueOf(((Number) o).longValue());
    if (o instanceof Number)
      return BigDecimal.valueOf(((Number) o).doubleValue());
    try
    {
      return new BigDecimal(o.toString().trim());
    }
    catch (NumberFormatException e)
    {
      throw new SQLException("Not a number: " + o, e);
    }
  }

  public ArrayDescriptor getDescriptor()
  {
    return descriptor;
  }

  public String getSQLTypeName()
  {
    return descriptor == null ? null : descriptor.getName();
  }

  /**
   * A copy of the elements as a BigDecimal[], or null for an SQL NULL collection.
   */
  public Object getArray()
  {
    return elements == null ? null : elements.clone();
  }
}
