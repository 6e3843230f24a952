/*
 * Stand-in for the renderer's text labeler: finds where the label of a point feature goes --
 * right of its marker, else left, above or below it -- so that it does not collide with the
 * labels and markers placed before.
 */
package oracle.sdovis;

import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.sdovis.style.StyleText;

public class TextLabeler
{
  private static final FontRenderContext FRC = new FontRenderContext(null, true, true);
  /** Gap in pixels between a marker and its label. */
  private static final int GAP = 2;
  /** Marker box assumed when the feature gives none. */
  private static final int DEFAULT_MARKER = 6;

  /**
   * The label position of a point feature (its device point, its marker box from getMBR); null
   * when the feature has no point or text, or when every position collides and the label is not
   * forced (a forced label goes right of the marker).
   */
  public static TextPlacementInfo findTextLabelPointOnPointFeature(StyledFeature sf,
                                                                   StyleText style, String text,
                                                                   boolean force,
                                                                   VisContext vc)
  {
    Point2D p = sf.getPoint();
    if (p == null || text == null || text.isEmpty() || style == null)
      return null;
    Rectangle2D marker = sf.getMBR();
    double mw = marker != null ? marker.getWidth() : DEFAULT_MARKER;
    double mh = marker != null ? marker.getHeight() : DEFAULT_MARKER;
    Rectangle2D box = textBounds(style, text);
    double w = box.getWidth();
    double h = box.getHeight();
    double[][] centres = {
      {p.getX() + mw / 2 + GAP + w / 2, p.getY()},
      {p.getX() - mw / 2 - GAP - w / 2, p.getY()},
      {p.getX(), p.getY() - mh / 2 - GAP - h / 2},
      {p.getX(), p.getY() + mh / 2 + GAP + h / 2}};
    for (double[] c : centres)
    {
      if (!collides(vc, c[0] - w / 2, c[1] - h / 2, w, h))
        return info(c, box);
    }
    return force ? info(centres[0], box) : null;
  }

  private static TextPlacementInfo info(double[] centre, Rectangle2D box)
  {
    return new TextPlacementInfo((int) Math.round(centre[0]), (int) Math.round(centre[1]),
                                 new Rectangle2D.Double(0, 0, box.getWidth(), box.getHeight()));
  }

  /** The size of the text in the style's font (as a box at 0, 0). */
  static Rectangle2D textBounds(StyleText style, String text)
  {
    Rectangle2D b = new TextLayout(text, style.getFont(), FRC).getBounds();
    return new Rectangle2D.Double(0, 0, Math.ceil(b.getWidth()) + 2, Math.ceil(b.getHeight()) + 2);
  }

  /** Whether the box overlaps a label or marker placed before. */
  static boolean collides(VisContext vc, double x, double y, double w, double h)
  {
    return vc.getCRArray() != null && vc.getCRArray().intersects(x, y, w, h)
           || vc.getMarkerCRArray() != null && vc.getMarkerCRArray().intersects(x, y, w, h)
           || vc.getRenderedMarkerCRArray() != null
              && vc.getRenderedMarkerCRArray().intersects(x, y, w, h);
  }
}
