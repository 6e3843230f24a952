/*
 * Stand-in for the host renderer's text style: a font and a colour, with an optional halo
 * (outline around the letters).
 */
package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.mapviewer.share.style.TextStyleModel;

public class StyleText extends Style
{
  private final Font font;
  private final Color color;

  public StyleText(String name, Font font, Color color, Color haloColor, int haloWidth,
                   String definition)
  {
    super(new TextStyleModel(name, haloColor, haloWidth), definition);
    this.font = font;
    this.color = color;
  }

  public Font getFont()
  {
    return font;
  }

  public Color getColor()
  {
    return color;
  }

  /**
   * Writes the text given as value (a String; anything else has no text to write) centred on
   * each point of a point shape, else on the centre of the shape.
   */
  public void apply(Object feature, Graphics2D g, Shape shape, int gtype, Object value,
                    Object arg6, Object arg7, Object arg8, Object pixelMods)
  {
    if (!(value instanceof String) || ((String) value).isEmpty() || shape == null)
      return;
    FontRenderContext frc = g.getFontRenderContext();
    TextLayout layout = new TextLayout((String) value, font, frc);
    Rectangle2D b = layout.getBounds();
    TextStyleModel model = (TextStyleModel) getModel();
    for (Point2D p : anchorPoints(shape, gtype))
    {
      double x = p.getX() - b.getCenterX();
      double y = p.getY() - b.getCenterY();
      Shape outline = layout.getOutline(AffineTransform.getTranslateInstance(x, y));
      if (model.getHaloWidth() > 0)
      {
        g.setColor(model.getHaloColor());
        g.setStroke(new BasicStroke(2f * model.getHaloWidth(), BasicStroke.CAP_ROUND,
                                    BasicStroke.JOIN_ROUND));
        g.draw(outline);
      }
      g.setColor(color);
      g.fill(outline);
    }
  }
}
