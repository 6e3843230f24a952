/*
 * Stand-in for the host's marker style model: the kind of symbol and the anchor point, the point
 * of the symbol (as fractions of its width and height from the top left) placed on the feature.
 */
package oracle.mapviewer.share.style;

public class MarkerStyleModel extends StyleModel
{
  public static final int CIRCLE = 1;
  public static final int RECTANGLE = 2;
  public static final int POLYGON = 3;

  private final int markerType;
  private final double[] anchor;

  public MarkerStyleModel(String name, int markerType, double anchorX, double anchorY)
  {
    super(name, MARKER);
    this.markerType = markerType;
    this.anchor = new double[] { anchorX, anchorY };
  }

  public double[] getAnchorPoint()
  {
    return anchor.clone();
  }

  public int getMarkerType()
  {
    return markerType;
  }
}
