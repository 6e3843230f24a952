/*
 * Stand-in for the host's colour style model: the outline width of a colour style in pixels.
 */
package oracle.mapviewer.share.style;

public class ColorStyleModel extends StyleModel
{
  private final float strokeWidth;

  public ColorStyleModel(String name, float strokeWidth)
  {
    super(name, COLOR);
    this.strokeWidth = strokeWidth;
  }

  public float getStrokeWidth()
  {
    return strokeWidth;
  }
}
