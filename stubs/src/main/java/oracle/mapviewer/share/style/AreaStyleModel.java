/*
 * Stand-in for the host's area style model: the border width of an area style in pixels.
 */
package oracle.mapviewer.share.style;

public class AreaStyleModel extends StyleModel
{
  private final float borderWidth;

  public AreaStyleModel(String name, float borderWidth)
  {
    super(name, AREA);
    this.borderWidth = borderWidth;
  }

  public float getBorderWidth()
  {
    return borderWidth;
  }
}
