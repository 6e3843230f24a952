/*
 * Stand-in for the host renderer's pie chart style modifiers: the pie radius in pixels.
 */
package oracle.sdovis.stylex;

public class PieChartStyleModifiers
{
  private final int pieRadius;

  public PieChartStyleModifiers(int pieRadius)
  {
    this.pieRadius = pieRadius;
  }

  public int getPieRadius()
  {
    return pieRadius;
  }
}
