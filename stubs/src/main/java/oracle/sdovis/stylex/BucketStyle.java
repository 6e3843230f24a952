/*
 * Stand-in for the host renderer's bucket style: an advanced style that draws a feature with the
 * style of the bucket its attribute value falls in (numeric ranges or lists of values), else with
 * a default style.
 */
package oracle.sdovis.stylex;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Hashtable;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.stylex.AbstractBucketStyleModel;
import oracle.mapviewer.share.stylex.Bucket;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.sdovis.StyleCache;
import oracle.sdovis.style.Style;

public class BucketStyle extends Style
{
  /** The style chosen for a value, with its sizes in pixels (null: the style's own). */
  public static class BucketDescription
  {
    public Style style;
    public Object styleMods;

    public BucketDescription(Style style, Object styleMods)
    {
      this.style = style;
      this.styleMods = styleMods;
    }
  }

  public BucketStyle(AbstractBucketStyleModel model, String definition)
  {
    super(model, definition);
  }

  public int getNumBuckets()
  {
    return series().size();
  }

  /** The bucket at that index, or null when there is none. */
  public Bucket getBucket(int index)
  {
    return series().getBucket(index);
  }

  /** The index of the first bucket that holds the field's value, or -1 when none does. */
  public int getBucketIndex(Field field)
  {
    return bucketIndex(number(field), text(field));
  }

  /** The style of the bucket of the field's value, else the default style (may be null). */
  public Style chooseStyle(Field field)
  {
    int i = getBucketIndex(field);
    return i < 0 ? getDefaultStyle() : (Style) getBucket(i).getRenderStyle();
  }

  /** The style for values in no bucket, or null when there is none. */
  public Style getDefaultStyle()
  {
    return (Style) series().getDefaultRenderStyle();
  }

  /** Finds the buckets' styles and the default style by their names. */
  public void resolveStyles(StyleCache cache, Hashtable dynamicStyles)
  {
    BucketSeries series = series();
    for (int i = 0; i < series.size(); i++)
    {
      Bucket b = series.getBucket(i);
      if (b.getRenderStyleName() != null)
        b.setRenderStyle(lookup(b.getRenderStyleName(), cache, dynamicStyles));
    }
    if (series.getDefaultRenderStyleName() != null)
      series.setDefaultRenderStyle(lookup(series.getDefaultRenderStyleName(), cache,
                                          dynamicStyles));
  }

  /** Draws with the style chosen for the value (a Field), or the default style without one. */
  public void apply(Object feature, Graphics2D g, Shape shape, int gtype, Object value,
                    Object arg6, Object arg7, Object arg8, Object pixelMods)
  {
    Style style = value instanceof Field ? chooseStyle((Field) value) : getDefaultStyle();
    if (style != null)
      style.apply(feature, g, shape, gtype, null, arg6, arg7, arg8, null);
  }

  protected BucketSeries series()
  {
    return ((AbstractBucketStyleModel) getModel()).getBucketSeries();
  }

  protected int bucketIndex(Double number, String text)
  {
    BucketSeries series = series();
    for (int i = 0; i < series.size(); i++)
      if (series.getBucket(i).holds(number, text))
        return i;
    return -1;
  }

  /** The field's value as a number, or null when it is none. */
  protected static Double number(Field field)
  {
    if (field == null)
      return null;
    try
    {
      if ("string".equalsIgnoreCase(field.getShortJavaTypeName()))
        return Double.valueOf(field.getString().trim());
      return field.getDouble();
    }
    catch (RuntimeException e)
    {
      return null;
    }
  }

  private static String text(Field field)
  {
    if (field == null)
      return null;
    return "string".equalsIgnoreCase(field.getShortJavaTypeName()) ? field.getString()
                                                                      : String.valueOf(field);
  }
}
