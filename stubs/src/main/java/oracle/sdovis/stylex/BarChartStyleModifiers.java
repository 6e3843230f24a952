/*
 * Stand-in for the host renderer's bar chart style modifiers: the chart size in pixels.
 */
package oracle.sdovis.stylex;

public class BarChartStyleModifiers
{
  private final int barWidth;
  private final int barHeight;

  public BarChartStyleModifiers(int barWidth, int barHeight)
  {
    this.barWidth = barWidth;
    this.barHeight = barHeight;
  }

  public int getBarWidth()
  {
    return barWidth;
  }

  public int getBarHeight()
  {
    return barHeight;
  }
}
