/*
 * Stand-in for the JDBC driver's object-type value: holds the SQL text of a geometry, which the
 * database stand-in binds as that string.
 */
package oracle.sql;

public class STRUCT
{
  private final String text;

  public STRUCT(String text)
  {
    this.text = text;
  }

  @Override
  public String toString()
  {
    return text;
  }
}
