/*
 * Stand-in for the host renderer's collection style: draws a feature with several named styles in
 * turn, each limited to the shape it is meant for (point, line or polygon).
 */
package oracle.sdovis.stylex;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Hashtable;

import oracle.mapviewer.share.stylex.CollectionStyleModel;
import oracle.sdovis.StyleCache;
import oracle.sdovis.style.Style;

public class CollectionStyle extends Style
{
  public CollectionStyle(CollectionStyleModel model, String definition)
  {
    super(model, definition);
  }

  /** Finds the member styles by their names. */
  public void resolveStyles(StyleCache cache, Hashtable dynamicStyles)
  {
    CollectionStyleModel m = (CollectionStyleModel) getModel();
    for (int i = 0; i < m.getNumberOfStyles(); i++)
      m.setStyle(i, lookup(m.getStyleName(i), cache, dynamicStyles));
  }

  /** Applies, in order, each resolved member style meant for the feature's kind of shape. */
  public void apply(Object feature, Graphics2D g, Shape shape, int gtype, Object value,
                    Object arg6, Object arg7, Object arg8, Object pixelMods)
  {
    CollectionStyleModel m = (CollectionStyleModel) getModel();
    int k = Math.abs(gtype) % 10;
    String kind = k == 1 || k == 5 ? CollectionStyleModel.POINT_SHAPE
                  : k == 2 || k == 6 ? "line" : "polygon";
    for (int i = 0; i < m.getNumberOfStyles(); i++)
    {
      Style s = m.getStyle(i);
      String shapeKind = m.getStyleShape(i);
      if (s != null && (shapeKind == null || shapeKind.equalsIgnoreCase(kind)))
        s.apply(feature, g, shape, gtype, value, arg6, arg7, arg8, null);
    }
  }
}
