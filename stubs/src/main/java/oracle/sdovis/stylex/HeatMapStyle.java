/*
 * Stand-in for the host renderer's heat map style: a colour ramp (coolest first) and a spot radius;
 * each feature adds a round spot that fades from the hottest colour at its centre to transparent
 * at its edge, so that overlapping spots add up.
 */
package oracle.sdovis.stylex;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RadialGradientPaint;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

import oracle.mapviewer.share.style.StyleModel;
import oracle.sdovis.style.Style;

public class HeatMapStyle extends Style
{
  private final Color[] ramp;
  private final int spotRadius;
  private final float opacity;

  /**
   * @param ramp the colours from cool to hot (at least one)
   * @param spotRadius the spot radius in pixels
   * @param opacity the opacity of a spot, 0 to 1
   */
  public HeatMapStyle(String name, Color[] ramp, int spotRadius, float opacity,
                      String definition)
  {
    super(new StyleModel(name, StyleModel.ADVANCED), definition);
    this.ramp = ramp.clone();
    this.spotRadius = spotRadius;
    this.opacity = opacity;
  }

  public void apply(Object feature, Graphics2D g, Shape shape, int gtype, Object value,
                    Object arg6, Object arg7, Object arg8, Object pixelMods)
  {
    if (spotRadius <= 0)
      return;
    // hottest colour in the centre, the ramp outwards, transparent at the edge
    int n = ramp.length;
    float[] fractions = new float[n + 1];
    Color[] colors = new Color[n + 1];
    for (int i = 0; i < n; i++)
    {
      fractions[i] = (float) i / n;
      colors[i] = ramp[n - 1 - i];
    }
    fractions[n] = 1f;
    Color edge = ramp[0];
    colors[n] = new Color(edge.getRed(), edge.getGreen(), edge.getBlue(), 0);
    Composite old = g.getComposite();
    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity));
    for (Point2D p : anchorPoints(shape, gtype))
    {
      g.setPaint(new RadialGradientPaint(p, spotRadius, fractions, colors));
      g.fill(new Ellipse2D.Double(p.getX() - spotRadius, p.getY() - spotRadius, 2 * spotRadius,
                                  2 * spotRadius));
    }
    g.setComposite(old);
  }
}
