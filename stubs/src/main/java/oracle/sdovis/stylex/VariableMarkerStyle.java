/*
 * Stand-in for the host renderer's variable marker style: a bucket style whose buckets draw one
 * base marker at growing sizes (a start size plus an increment per bucket).
 */
package oracle.sdovis.stylex;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.util.Hashtable;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.stylex.AbstractBucketStyleModel;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.sdovis.StyleCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.style.MarkerStyleModifiers;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleMarker;

public class VariableMarkerStyle extends BucketStyle
{
  private final String baseMarkerName;
  private final int startSize;
  private final int increment;

  /**
   * @param baseMarkerName the name of the marker style drawn in every bucket
   * @param startSize the marker size in pixels of the first bucket
   * @param increment the size added per further bucket, in pixels
   */
  public VariableMarkerStyle(AbstractBucketStyleModel model, String baseMarkerName,
                             int startSize, int increment, String definition)
  {
    super(model, definition);
    this.baseMarkerName = baseMarkerName;
    this.startSize = startSize;
    this.increment = increment;
  }

  /** Makes each bucket's marker from the base marker. */
  public void resolveStyles(StyleCache cache, Hashtable dynamicStyles)
  {
    Style base = lookup(baseMarkerName, cache, dynamicStyles);
    if (!(base instanceof StyleMarker))
      return;
    BucketSeries series = series();
    String name = getModel().getName() == null ? baseMarkerName : getModel().getName();
    for (int i = 0; i < series.size(); i++)
      series.getBucket(i).setRenderStyle(((StyleMarker) base).derive(name + "_" + (i + 1),
                                                                     size(i), size(i)));
  }

  public Object convertToPixelSize(VisContext context)
  {
    int[] sizes = new int[getNumBuckets()];
    for (int i = 0; i < sizes.length; i++)
      sizes[i] = size(i);
    return new AdvancedStyleModifiers(sizes);
  }

  /**
   * The marker of the bucket of the field's value with its size (MarkerStyleModifiers); an empty
   * description when the value is in no bucket.
   */
  public BucketDescription chooseRenderStyle(Field field, AdvancedStyleModifiers mods)
  {
    int i = getBucketIndex(field);
    if (i < 0)
      return new BucketDescription(null, null);
    int size = mods != null ? mods.size(i) : size(i);
    return new BucketDescription((Style) getBucket(i).getRenderStyle(),
                                 new MarkerStyleModifiers(size, size));
  }

  /** Draws the marker of the bucket of the value (a Field). */
  public void apply(Object feature, Graphics2D g, Shape shape, int gtype, Object value,
                    Object arg6, Object arg7, Object arg8, Object pixelMods)
  {
    if (!(value instanceof Field))
      return;
    BucketDescription d = chooseRenderStyle((Field) value,
                                            pixelMods instanceof AdvancedStyleModifiers
                                            ? (AdvancedStyleModifiers) pixelMods : null);
    if (d.style != null)
      d.style.apply(feature, g, shape, gtype, null, arg6, arg7, arg8, d.styleMods);
  }

  private int size(int bucket)
  {
    return startSize + bucket * increment;
  }
}
