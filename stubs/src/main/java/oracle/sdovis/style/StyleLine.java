/*
 * Stand-in for the host renderer's line style: strokes with a colour and a width, optionally
 * dashed.
 */
package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

import oracle.mapviewer.share.style.Length;
import oracle.mapviewer.share.style.LineStyleModel;
import oracle.sdovis.VisContext;

public class StyleLine extends Style
{
  private final Color color;
  private final float[] dash;

  /**
   * @param width the line width as given in the definition
   * @param dash dash and gap lengths in pixels, or null for a solid line
   */
  public StyleLine(String name, Color color, Length width, float[] dash, String definition)
  {
    super(new LineStyleModel(name, width), definition);
    this.color = color;
    this.dash = dash == null ? null : dash.clone();
  }

  public Object convertToPixelSize(VisContext context)
  {
    return new LineStyleModifiers(((LineStyleModel) getModel()).getLineWidthSize().toPixels());
  }

  public void apply(Object feature, Graphics2D g, Shape shape, int gtype, Object value,
                    Object arg6, Object arg7, Object arg8, Object pixelMods)
  {
    if (shape == null || color == null)
      return;
    float width = pixelMods instanceof LineStyleModifiers
                  ? ((LineStyleModifiers) pixelMods).getLineWidth()
                  : ((LineStyleModel) getModel()).getLineWidthSize().toPixels();
    width = Math.max(width, 1f);
    g.setColor(color);
    g.setStroke(dash == null
                ? new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                : new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dash,
                                  0f));
    int k = kind(gtype);
    if (k == 1 || k == 5)
    {
      // a point is drawn as a dot as wide as the line
      for (Point2D p : anchorPoints(shape, gtype))
        g.fill(new Ellipse2D.Double(p.getX() - width / 2, p.getY() - width / 2, width, width));
      return;
    }
    g.draw(shape);
  }
}
