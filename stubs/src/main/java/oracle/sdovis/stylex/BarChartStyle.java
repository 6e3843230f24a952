/*
 * Stand-in for the host renderer's bar chart style: a chart of a given size with one bar per
 * attribute, each in its own colour and as high as its value against the largest value.
 */
package oracle.sdovis.stylex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.mapviewer.share.stylex.BarChartStyleModel;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.Style;

public class BarChartStyle extends Style
{
  private final String[] barNames;
  private final Color[] barColors;
  private final double maxValue;

  /**
   * @param barNames the attribute name of each bar
   * @param barColors the colour of each bar
   * @param maxValue the value of a full-height bar; 0 to use the largest value drawn
   */
  public BarChartStyle(BarChartStyleModel model, String[] barNames, Color[] barColors,
                       double maxValue, String definition)
  {
    super(model, definition);
    this.barNames = barNames.clone();
    this.barColors = barColors.clone();
    this.maxValue = maxValue;
  }

  public Object convertToPixelSize(VisContext context)
  {
    BarChartStyleModel m = (BarChartStyleModel) getModel();
    return new BarChartStyleModifiers(m.getWidth(), m.getHeight());
  }

  /**
   * Draws the chart centred on each point of a point shape, else on the centre of the shape. The
   * bar values are the value (a double[] in bar order, or Field[] matched by name, else by
   * position); without values every bar is full height.
   */
  public void apply(Object feature, Graphics2D g, Shape shape, int gtype, Object value,
                    Object arg6, Object arg7, Object arg8, Object pixelMods)
  {
    BarChartStyleModel m = (BarChartStyleModel) getModel();
    int w = m.getWidth();
    int h = m.getHeight();
    if (pixelMods instanceof BarChartStyleModifiers)
    {
      w = ((BarChartStyleModifiers) pixelMods).getBarWidth();
      h = ((BarChartStyleModifiers) pixelMods).getBarHeight();
    }
    if (w <= 0 || h <= 0 || barColors.length == 0)
      return;
    double[] v = PieChartStyle.values(value, barNames);
    double max = maxValue;
    if (max <= 0)
      for (double d : v)
        max = Math.max(max, d);
    double bw = (double) w / v.length;
    for (Point2D p : anchorPoints(shape, gtype))
    {
      double x0 = p.getX() - w / 2.0;
      double y0 = p.getY() - h / 2.0;
      for (int i = 0; i < v.length; i++)
      {
        double bh = value == null || max <= 0 ? h : h * Math.min(v[i] / max, 1);
        g.setColor(barColors[i]);
        g.fill(new Rectangle2D.Double(x0 + i * bw, y0 + h - bh, bw, bh));
      }
      g.setColor(Color.DARK_GRAY);
      g.setStroke(new BasicStroke(1f));
      g.draw(new Rectangle2D.Double(x0, y0, w, h));
    }
  }
}
