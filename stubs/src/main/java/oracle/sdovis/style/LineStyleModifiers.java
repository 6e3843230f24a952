/*
 * Stand-in for the host renderer's line style modifiers: a line style's width in pixels.
 */
package oracle.sdovis.style;

public class LineStyleModifiers
{
  private final float lineWidth;

  public LineStyleModifiers(float lineWidth)
  {
    this.lineWidth = lineWidth;
  }

  public float getLineWidth()
  {
    return lineWidth;
  }
}
