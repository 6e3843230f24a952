/*
 * Stand-in for the host's bar chart style model: the size of the chart in pixels.
 */
package oracle.mapviewer.share.stylex;

import oracle.mapviewer.share.style.StyleModel;

public class BarChartStyleModel extends StyleModel
{
  private final int width;
  private final int height;

  public BarChartStyleModel(String name, int width, int height)
  {
    super(name, ADVANCED);
    this.width = width;
    this.height = height;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }
}
