/*
 * Stand-in for the host's line style model: the line width as given in the definition (value and
 * unit).
 */
package oracle.mapviewer.share.style;

public class LineStyleModel extends StyleModel
{
  private final Length lineWidth;

  public LineStyleModel(String name, Length lineWidth)
  {
    super(name, LINE);
    this.lineWidth = lineWidth;
  }

  /** The width in the unit of the definition (see getLineWidthSize). */
  public float getLineWidth()
  {
    return lineWidth.getValue();
  }

  public Length getLineWidthSize()
  {
    return lineWidth;
  }
}
