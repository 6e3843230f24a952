/*
 * Stand-in for the host's text style model: the halo (outline) drawn around the letters.
 */
package oracle.mapviewer.share.style;

import java.awt.Color;

public class TextStyleModel extends StyleModel
{
  private final Color haloColor;
  private final int haloWidth;

  public TextStyleModel(String name, Color haloColor, int haloWidth)
  {
    super(name, TEXT);
    this.haloColor = haloColor;
    this.haloWidth = haloWidth;
  }

  /** The halo colour, or null for no halo. */
  public Color getHaloColor()
  {
    return haloColor;
  }

  /** The halo width in pixels; 0 for no halo. */
  public int getHaloWidth()
  {
    return haloColor == null ? 0 : haloWidth;
  }
}
