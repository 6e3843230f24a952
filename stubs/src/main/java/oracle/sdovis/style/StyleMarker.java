/*
 * Stand-in for the host renderer's marker style: a vector symbol (circle, rectangle or polygon)
 * with a fill and an outline, drawn at a desired size with its anchor point on the feature.
 */
package oracle.sdovis.style;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import oracle.mapviewer.share.style.MarkerStyleModel;
import oracle.sdovis.VisContext;

public class StyleMarker extends Style implements Cloneable
{
  private final Shape symbol;
  private final Color fill;
  private final Color stroke;
  private final float strokeWidth;
  private int desiredWidth;
  private int desiredHeight;

  /**
   * @param symbol the symbol's outline in its own coordinates (y down)
   * @param fill the fill colour, or null for none
   * @param stroke the outline colour, or null for none
   * @param width the desired width in pixels
   * @param height the desired height in pixels
   * @param anchorX the anchor as a fraction of the width from the left
   * @param anchorY the anchor as a fraction of the height from the top
   */
  public StyleMarker(String name, int markerType, Shape symbol, Color fill, Color stroke,
                     float strokeWidth, int width, int height, double anchorX, double anchorY,
                     String definition)
  {
    super(new MarkerStyleModel(name, markerType, anchorX, anchorY), definition);
    this.symbol = symbol;
    this.fill = fill;
    this.stroke = stroke;
    this.strokeWidth = strokeWidth;
    this.desiredWidth = width;
    this.desiredHeight = height;
  }

  public int getDesiredWidth()
  {
    return desiredWidth;
  }

  public int getDesiredHeight()
  {
    return desiredHeight;
  }

  public void setDesiredWidth(int width)
  {
    desiredWidth = width;
  }

  public void setDesiredHeight(int height)
  {
    desiredHeight = height;
  }

  /** The bounds of the symbol in its own coordinates. */
  public Rectangle2D getMBR()
  {
    return symbol.getBounds2D();
  }

  /** The symbol's colours as a colour style. */
  public StyleColor getColorStyle()
  {
    return new StyleColor(null, fill, stroke, strokeWidth, getDefinition());
  }

  /** A copy whose desired size can be changed without changing this style. */
  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch (CloneNotSupportedException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /** The same symbol under another name, at another desired size. */
  public StyleMarker derive(String name, int width, int height)
  {
    double[] anchor = ((MarkerStyleModel) getModel()).getAnchorPoint();
    return new StyleMarker(name, ((MarkerStyleModel) getModel()).getMarkerType(), symbol, fill,
                           stroke, strokeWidth, width, height, anchor[0], anchor[1],
                           getDefinition());
  }

  public Object convertToPixelSize(VisContext context)
  {
    return new MarkerStyleModifiers(desiredWidth, desiredHeight);
  }

  /**
   * Draws the symbol scaled into the bounds, its outline kept inside them.
   */
  public void apply(Object feature, Graphics2D g, Rectangle2D bounds, Object unused)
  {
    Rectangle2D sb = symbol.getBounds2D();
    if (bounds == null || sb.getWidth() <= 0 || sb.getHeight() <= 0)
      return;
    double inset = stroke != null ? strokeWidth / 2 : 0;
    double w = Math.max(bounds.getWidth() - 2 * inset, 1);
    double h = Math.max(bounds.getHeight() - 2 * inset, 1);
    AffineTransform at = AffineTransform.getTranslateInstance(bounds.getX() + inset,
                                                              bounds.getY() + inset);
    at.scale(w / sb.getWidth(), h / sb.getHeight());
    at.translate(-sb.getX(), -sb.getY());
    Shape s = at.createTransformedShape(symbol);
    if (fill != null)
    {
      g.setColor(fill);
      g.fill(s);
    }
    if (stroke != null && strokeWidth > 0)
    {
      g.setColor(stroke);
      g.setStroke(new BasicStroke(strokeWidth));
      g.draw(s);
    }
  }

  /**
   * Draws the symbol at each point of a point shape, else at the centre of the shape, with its
   * anchor on that point; at the size of the MarkerStyleModifiers given, else the desired size.
   */
  public void apply(Object feature, Graphics2D g, Shape shape, int gtype, Object value,
                    Object arg6, Object arg7, Object arg8, Object pixelMods)
  {
    int w = desiredWidth;
    int h = desiredHeight;
    if (pixelMods instanceof MarkerStyleModifiers)
    {
      w = ((MarkerStyleModifiers) pixelMods).getWidth();
      h = ((MarkerStyleModifiers) pixelMods).getHeight();
    }
    if (w <= 0 || h <= 0)
      return;
    double[] anchor = ((MarkerStyleModel) getModel()).getAnchorPoint();
    for (Point2D p : anchorPoints(shape, gtype))
      apply(feature, g, new Rectangle2D.Double(p.getX() - anchor[0] * w,
                                               p.getY() - anchor[1] * h, w, h), null);
  }
}
