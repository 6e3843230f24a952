/*
 * Stand-in for the renderer's text placement: where a label goes (its centre in device pixels)
 * and the size of its text box.
 */
package oracle.sdovis;

import java.awt.geom.Rectangle2D;

public class TextPlacementInfo
{
  private final int centerX;
  private final int centerY;
  private final Rectangle2D textShapeMBR;

  public TextPlacementInfo(int centerX, int centerY, Rectangle2D textShapeMBR)
  {
    this.centerX = centerX;
    this.centerY = centerY;
    this.textShapeMBR = textShapeMBR;
  }

  public int getTextCenterX()
  {
    return centerX;
  }

  public int getTextCenterY()
  {
    return centerY;
  }

  /** The text box (its width and height are those of the label). */
  public Rectangle2D getTextShapeMBR()
  {
    return textShapeMBR;
  }
}
