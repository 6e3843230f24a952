/*
 * Stand-in for the host's shared style model: what a parsed style definition is (its name and
 * kind). The kinds are numbered as the callers expect; a text style is kind 5.
 */
package oracle.mapviewer.share.style;

public class StyleModel
{
  public static final int COLOR = 1;
  public static final int MARKER = 2;
  public static final int LINE = 3;
  public static final int AREA = 4;
  public static final int TEXT = 5;
  public static final int ADVANCED = 6;

  private final String name;
  private final int type;

  public StyleModel(String name, int type)
  {
    this.name = name;
    this.type = type;
  }

  /** The style's name, or null for a style made on the fly. */
  public String getName()
  {
    return name;
  }

  public int getType()
  {
    return type;
  }
}
