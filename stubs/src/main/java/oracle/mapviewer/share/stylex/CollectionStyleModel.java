/*
 * Stand-in for the host's collection style model: the styles of a collection style in drawing
 * order, each with the shape it applies to (point, line or polygon; null for any).
 */
package oracle.mapviewer.share.stylex;

import oracle.mapviewer.share.style.StyleModel;
import oracle.sdovis.style.Style;

public class CollectionStyleModel extends StyleModel
{
  public static final String POINT_SHAPE = "point";

  private final String[] names;
  private final String[] shapes;
  private final Style[] styles;

  public CollectionStyleModel(String name, String[] styleNames, String[] shapes)
  {
    super(name, ADVANCED);
    this.names = styleNames.clone();
    this.shapes = shapes.clone();
    this.styles = new Style[styleNames.length];
  }

  public int getNumberOfStyles()
  {
    return names.length;
  }

  public String getStyleName(int i)
  {
    return names[i];
  }

  /** The resolved style, or null when its name is not resolved (yet). */
  public Style getStyle(int i)
  {
    return styles[i];
  }

  public void setStyle(int i, Style style)
  {
    styles[i] = style;
  }

  public String getStyleShape(int i)
  {
    return shapes[i];
  }
}
