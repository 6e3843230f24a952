/*
 * Stand-in for the renderer's viewport transform: maps a data window onto a device window, y
 * flipped (the data window's maxY lies on the device window's top edge). Strict mapping scales x
 * and y separately so that the windows match exactly; otherwise one scale keeps the aspect ratio
 * and the data window is centred in the device window.
 */
package oracle.sdovis;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class XFViewPort
{
  private boolean strict;
  private Rectangle2D dataView;
  private Rectangle2D deviceView;

  public XFViewPort()
  {
  }

  public void setStrict(boolean strict)
  {
    this.strict = strict;
  }

  public void setDataView(Rectangle2D dataView)
  {
    this.dataView = (Rectangle2D) dataView.clone();
  }

  public void setDeviceView(Rectangle2D deviceView)
  {
    this.deviceView = (Rectangle2D) deviceView.clone();
  }

  /**
   * The data-to-device transform; the identity while either window is missing or empty.
   */
  public AffineTransform getAffineTransform()
  {
    if (dataView == null || deviceView == null || !(dataView.getWidth() > 0)
        || !(dataView.getHeight() > 0))
      return new AffineTransform();
    double sx = deviceView.getWidth() / dataView.getWidth();
    double sy = deviceView.getHeight() / dataView.getHeight();
    double dx = deviceView.getMinX();
    double dy = deviceView.getMinY();
    if (!strict)
    {
      double s = Math.min(sx, sy);
      dx += (deviceView.getWidth() - dataView.getWidth() * s) / 2;
      dy += (deviceView.getHeight() - dataView.getHeight() * s) / 2;
      sx = s;
      sy = s;
    }
    return new AffineTransform(sx, 0, 0, -sy, dx - dataView.getMinX() * sx,
                               dy + dataView.getMaxY() * sy);
  }
}
