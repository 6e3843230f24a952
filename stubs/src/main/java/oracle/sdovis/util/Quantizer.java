/*
 * Stand-in for the renderer's colour quantizer: turns a true-colour image into an 8-bit indexed
 * one. Images with at most 255 colours keep them exactly; others are mapped onto a 6x7x6 colour
 * cube. The background colour (and any pixel with alpha below 128) can become the transparent
 * palette entry.
 */
package oracle.sdovis.util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.HashMap;
import java.util.Map;

public class Quantizer
{
  private static final int MAX_EXACT = 255;

  /**
   * @param image the image to quantize
   * @param bg    the background colour; null for none
   * @param transparentBg whether the background colour becomes transparent
   * @return an image of type TYPE_BYTE_INDEXED of the same size
   */
  public static BufferedImage rgb24to8(BufferedImage image, Color bg, boolean transparentBg)
  {
    int w = image.getWidth();
    int h = image.getHeight();
    int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
    int bgRgb = bg == null ? -1 : bg.getRGB() & 0xffffff;

    // palette entry 0 is the transparent one
    Map<Integer, Integer> exact = new HashMap<Integer, Integer>();
    boolean fits = true;
    for (int p : argb)
    {
      if (isTransparent(p, bgRgb, transparentBg))
        continue;
      Integer rgb = Integer.valueOf(p & 0xffffff);
      if (!exact.containsKey(rgb))
      {
        if (exact.size() == MAX_EXACT)
        {
          fits = false;
          break;
        }
        exact.put(rgb, Integer.valueOf(exact.size() + 1));
      }
    }

    int[] palette = new int[256];
    int size;
    if (fits)
    {
      for (Map.Entry<Integer, Integer> e : exact.entrySet())
        palette[e.getValue().intValue()] = e.getKey().intValue();
      size = exact.size() + 1;
    }
    else
    {
      size = 1;
      for (int r = 0; r < 6; r++)
        for (int g = 0; g < 7; g++)
          for (int b = 0; b < 6; b++)
            palette[size++] = (r * 255 / 5) << 16 | (g * 255 / 6) << 8 | (b * 255 / 5);
    }
    palette[0] = bgRgb < 0 ? 0 : bgRgb;

    byte[] r = new byte[size];
    byte[] g = new byte[size];
    byte[] b = new byte[size];
    for (int i = 0; i < size; i++)
    {
      r[i] = (byte) (palette[i] >> 16);
      g[i] = (byte) (palette[i] >> 8);
      b[i] = (byte) palette[i];
    }
    IndexColorModel cm = new IndexColorModel(8, size, r, g, b, 0);
    BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, cm);
    WritableRaster raster = out.getRaster();
    for (int y = 0; y < h; y++)
    {
      for (int x = 0; x < w; x++)
      {
        int p = argb[y * w + x];
        int index;
        if (isTransparent(p, bgRgb, transparentBg))
          index = 0;
        else if (fits)
          index = exact.get(Integer.valueOf(p & 0xffffff)).intValue();
        else
          index = 1 + Math.round(((p >> 16) & 0xff) * 5 / 255f) * 42
                  + Math.round(((p >> 8) & 0xff) * 6 / 255f) * 6
                  + Math.round((p & 0xff) * 5 / 255f);
        raster.setSample(x, y, 0, index);
      }
    }
    return out;
  }

  private static boolean isTransparent(int argb, int bgRgb, boolean transparentBg)
  {
    if ((argb >>> 24) < 128)
      return true;
    return transparentBg && bgRgb >= 0 && (argb & 0xffffff) == bgRgb;
  }
}
