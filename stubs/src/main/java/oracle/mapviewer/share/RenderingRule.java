/*
 * Stand-in for the host's shared rendering rule: one rule of a theme's styling rules, naming the
 * style its features are drawn with and the attribute columns that drive that style (and
 * optionally a second, sub style with its own columns).
 */
package oracle.mapviewer.share;

public class RenderingRule
{
  /** Sub-style change property: the sub style's column scales the marker size. */
  public static final String MARKER_SIZE_SCALE_FACTOR_CHANGE = "marker_size_scale_factor";

  private final String styleName;
  private final String[] styleColumns;
  private final String subStyleName;
  private final String[] subStyleColumns;
  private final String subStyleChangeProperty;

  public RenderingRule(String styleName, String[] styleColumns, String subStyleName,
                       String[] subStyleColumns, String subStyleChangeProperty)
  {
    this.styleName = styleName;
    this.styleColumns = styleColumns;
    this.subStyleName = subStyleName;
    this.subStyleColumns = subStyleColumns;
    this.subStyleChangeProperty = subStyleChangeProperty;
  }

  public String getStyleName()
  {
    return styleName;
  }

  /** The columns of the rule's style; null when it has none. */
  public String[] getStyleColumns()
  {
    return styleColumns;
  }

  public String getSubStyleName()
  {
    return subStyleName;
  }

  public String[] getSubStyleColumns()
  {
    return subStyleColumns;
  }

  public String getSubStyleChangeProperty()
  {
    return subStyleChangeProperty;
  }
}
