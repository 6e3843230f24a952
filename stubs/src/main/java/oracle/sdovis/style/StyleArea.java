/*
 * Stand-in for the host renderer's area style: fills polygons with a colour and draws their border
 * with a colour and width.
 */
package oracle.sdovis.style;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

import oracle.mapviewer.share.style.AreaStyleModel;

public class StyleArea extends Style
{
  private final Color fill;
  private final Color border;
  private final float borderWidth;

  public StyleArea(String name, Color fill, Color border, float borderWidth, String definition)
  {
    super(new AreaStyleModel(name, borderWidth), definition);
    this.fill = fill;
    this.border = border;
    this.borderWidth = borderWidth;
  }

  public void apply(Object feature, Graphics2D g, Shape shape, int gtype, Object value,
                    Object arg6, Object arg7, Object arg8, Object pixelMods)
  {
    paint(g, shape, gtype, fill, border, borderWidth);
  }
}
