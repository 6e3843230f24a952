/*
 * Stand-in for the renderer's PNG encoder: writes an image as PNG to a stream with ImageIO.
 */
package oracle.sdovis.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class PNGMaker
{
  private final OutputStream out;

  public PNGMaker(OutputStream out)
  {
    this.out = out;
  }

  public void encode(BufferedImage image) throws IOException
  {
    if (!ImageIO.write(image, "png", out))
      throw new IOException("No PNG writer for an image of type " + image.getType());
    out.flush();
  }
}
