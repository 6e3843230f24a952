/*
 * Stand-in for the host renderer's variable pie chart style: pie charts whose radius grows with the
 * bucket the sum of the slice values falls in (a start radius plus an increment per bucket).
 */
package oracle.sdovis.stylex;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

import oracle.mapviewer.share.Field;
import oracle.mapviewer.share.stylex.BucketSeries;
import oracle.mapviewer.share.stylex.VariablePieChartStyleModel;
import oracle.sdovis.VisContext;

public class VariablePieChartStyle extends BucketStyle
{
  private final String[] sliceNames;
  private final int startRadius;
  private final int increment;

  /**
   * @param startRadius the pie radius in pixels of the first bucket
   * @param increment the radius added per further bucket, in pixels
   */
  public VariablePieChartStyle(VariablePieChartStyleModel model, String[] sliceNames,
                               Color[] sliceColors, int startRadius, int increment,
                               String definition)
  {
    super(model, definition);
    this.sliceNames = sliceNames.clone();
    this.startRadius = startRadius;
    this.increment = increment;
    BucketSeries series = series();
    String name = model.getName() == null ? "pie" : model.getName();
    for (int i = 0; i < series.size(); i++)
      series.getBucket(i).setRenderStyle(new PieChartStyle(name + "_" + (i + 1), radius(i),
                                                           sliceNames, sliceColors, definition));
  }

  public Object convertToPixelSize(VisContext context)
  {
    int[] radii = new int[getNumBuckets()];
    for (int i = 0; i < radii.length; i++)
      radii[i] = radius(i);
    return new AdvancedStyleModifiers(radii);
  }

  /**
   * The pie chart of the bucket of the total (the field) with its radius
   * (PieChartStyleModifiers); an empty description when the total is in no bucket.
   */
  public BucketDescription chooseRenderStyle(Field total, AdvancedStyleModifiers mods)
  {
    return describe(getBucketIndex(total), mods);
  }

  /** Draws the pie of the bucket of the sum of the values (a double[] or Field[]). */
  public void apply(Object feature, Graphics2D g, Shape shape, int gtype, Object value,
                    Object arg6, Object arg7, Object arg8, Object pixelMods)
  {
    double[] v = PieChartStyle.values(value, sliceNames);
    double total = 0;
    for (double d : v)
      total += d;
    BucketDescription d = describe(bucketIndex(total, null),
                                   pixelMods instanceof AdvancedStyleModifiers
                                   ? (AdvancedStyleModifiers) pixelMods : null);
    if (d.style != null)
      d.style.apply(feature, g, shape, gtype, value, arg6, arg7, arg8, d.styleMods);
  }

  private BucketDescription describe(int bucket, AdvancedStyleModifiers mods)
  {
    if (bucket < 0)
      return new BucketDescription(null, null);
    int r = mods != null ? mods.size(bucket) : radius(bucket);
    return new BucketDescription((PieChartStyle) getBucket(bucket).getRenderStyle(),
                                 new PieChartStyleModifiers(r));
  }

  private int radius(int bucket)
  {
    return startRadius + bucket * increment;
  }
}
