/*
 * Stand-in for the host's bucket of an advanced style: the values it holds (a numeric range
 * low <= v < high, or a list of values) and the style that draws them, named in the definition and
 * set once the name is resolved.
 */
package oracle.mapviewer.share.stylex;

public class Bucket
{
  private final String styleName;
  private final double low;
  private final double high;
  private final String[] values;
  private Object renderStyle;

  /** A bucket of the numbers in [low, high). */
  public Bucket(String styleName, double low, double high)
  {
    this.styleName = styleName;
    this.low = low;
    this.high = high;
    this.values = null;
  }

  /** A bucket of a list of values (matched ignoring case, numbers by value). */
  public Bucket(String styleName, String[] values)
  {
    this.styleName = styleName;
    this.low = Double.NaN;
    this.high = Double.NaN;
    this.values = values.clone();
  }

  /** The name of the style of this bucket; null when the bucket's style is made by its owner. */
  public String getRenderStyleName()
  {
    return styleName;
  }

  /** The resolved style (an oracle.sdovis.style.Style), or null before it is resolved. */
  public Object getRenderStyle()
  {
    return renderStyle;
  }

  public void setRenderStyle(Object renderStyle)
  {
    this.renderStyle = renderStyle;
  }

  /**
   * Whether the bucket holds a value, given as a number (null when it is not one) and as text.
   */
  public boolean holds(Double number, String text)
  {
    if (values == null)
      return number != null && number >= low && number < high;
    for (String v : values)
    {
      if (text != null && v.trim().equalsIgnoreCase(text.trim()))
        return true;
      if (number != null)
      {
        try
        {
          if (Double.parseDouble(v.trim()) == number)
            return true;
        }
        catch (NumberFormatException e)
        {
          // not a number: compared as text only
        }
      }
    }
    return false;
  }
}
