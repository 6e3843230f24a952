/*
 * Stand-in for the host renderer's colour style: a fill colour and an outline colour and width.
 */
package oracle.sdovis.style;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

import oracle.mapviewer.share.style.ColorStyleModel;

public class StyleColor extends Style
{
  private final Color fill;
  private final Color stroke;
  private final float strokeWidth;

  /** A colour style that fills with a colour and draws no outline. */
  public StyleColor(Color fill)
  {
    this(null, fill, null, 0f, "<svg width=\"1in\" height=\"1in\"><g class=\"color\" style=\"fill:"
                                + hex(fill) + "\"><rect width=\"50\" height=\"50\"/></g></svg>");
  }

  /**
   * @param fill the fill colour, or null for none
   * @param stroke the outline colour, or null for none
   * @param strokeWidth the outline width in pixels
   */
  public StyleColor(String name, Color fill, Color stroke, float strokeWidth, String definition)
  {
    super(new ColorStyleModel(name, strokeWidth), definition);
    this.fill = fill;
    this.stroke = stroke;
    this.strokeWidth = strokeWidth;
  }

  /** The fill colour, or null for none. */
  public Color getFillColor()
  {
    return fill;
  }

  /** The outline colour, or null for none. */
  public Color getStrokeColor()
  {
    return stroke;
  }

  public float getStrokeWidth()
  {
    return strokeWidth;
  }

  public void apply(Object feature, Graphics2D g, Shape shape, int gtype, Object value,
                    Object arg6, Object arg7, Object arg8, Object pixelMods)
  {
    paint(g, shape, gtype, fill, stroke, strokeWidth);
  }

  static String hex(Color c)
  {
    return c == null ? "none" : String.format("#%06x", c.getRGB() & 0xffffff);
  }
}
