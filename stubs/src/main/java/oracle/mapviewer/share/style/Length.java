/*
 * Stand-in for the host's style size: a length given in a style definition, with its unit
 * (px, the default, or one of the fixed units pt, in, cm, mm at 96 pixels an inch).
 */
package oracle.mapviewer.share.style;

import java.util.Locale;

public class Length
{
  private static final double PIXELS_PER_INCH = 96;

  private final float value;
  private final String unit;

  private Length(float value, String unit)
  {
    this.value = value;
    this.unit = unit;
  }

  /**
   * Parses "4", "4px", "12pt", "0.2in", "5mm" or "1cm".
   *
   * @throws IllegalArgumentException for anything else
   */
  public static Length parse(String text)
  {
    String s = text.trim().toLowerCase(Locale.ROOT);
    int end = s.length();
    while (end > 0 && Character.isLetter(s.charAt(end - 1)))
      end--;
    String unit = end == s.length() ? "px" : s.substring(end);
    if (!unit.matches("px|pt|in|cm|mm"))
      throw new IllegalArgumentException("unknown unit in size " + text);
    float value = Float.parseFloat(s.substring(0, end).trim());
    if (!(value >= 0) || Float.isInfinite(value))
      throw new IllegalArgumentException("size must not be negative: " + text);
    return new Length(value, unit);
  }

  public static Length pixels(float value)
  {
    return new Length(value, "px");
  }

  public boolean isPixelUnit()
  {
    return "px".equals(unit);
  }

  /** The value in its own unit. */
  public float getValue()
  {
    return value;
  }

  /** The length in pixels. */
  public float toPixels()
  {
    switch (unit)
    {
      case "pt":
        return (float) (value * PIXELS_PER_INCH / 72);
      case "in":
        return (float) (value * PIXELS_PER_INCH);
      case "cm":
        return (float) (value * PIXELS_PER_INCH / 2.54);
      case "mm":
        return (float) (value * PIXELS_PER_INCH / 25.4);
      default:
        return value;
    }
  }
}
