/*
 * Stand-in for the host renderer's marker style modifiers: the size in pixels a marker is drawn
 * at.
 */
package oracle.sdovis.style;

public class MarkerStyleModifiers
{
  private final int width;
  private final int height;

  public MarkerStyleModifiers(int width, int height)
  {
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
