/*
 * Stand-in for the host's shared attribute field: a named value of a feature (a column value of
 * a theme row, a WFS or GeoRSS property, an NSDP value), either text or a number.
 */
package oracle.mapviewer.share;

public class Field
{
  private final String name;
  private final Object value;
  private String displayName;

  /** A text field; the value may be null. */
  public Field(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  /** A numeric field. */
  public Field(String name, double value)
  {
    this.name = name;
    this.value = Double.valueOf(value);
  }

  /** A numeric field without a name (a computed value). */
  public Field(double value)
  {
    this(null, value);
  }

  public String getName()
  {
    return name;
  }

  /** The name shown to users: the display name when one was set, else the name. */
  public String getDisplayName()
  {
    return displayName != null ? displayName : name;
  }

  public void setDisplayName(String displayName)
  {
    this.displayName = displayName;
  }

  /** "double" for a numeric field, "string" for a text field. */
  public String getShortJavaTypeName()
  {
    return value instanceof Double ? "double" : "string";
  }

  /** The value as text; null when there is no value. */
  public String getString()
  {
    return toString();
  }

  /** The value as a number; NaN when it is text that is not a number, or absent. */
  public double getDouble()
  {
    if (value instanceof Double)
      return ((Double) value).doubleValue();
    try
    {
      return value == null ? Double.NaN : Double.parseDouble(value.toString().trim());
    }
    catch (NumberFormatException e)
    {
      return Double.NaN;
    }
  }

  /** The value as text; whole numbers without ".0"; null when there is no value. */
  public String toString()
  {
    if (value instanceof Double)
    {
      double d = ((Double) value).doubleValue();
      if (d == Math.rint(d) && Math.abs(d) < 1e15)
        return Long.toString((long) d);
      return Double.toString(d);
    }
    return value == null ? null : value.toString();
  }
}
