/*
 * Stand-in for the host's model of a variable pie chart style: pie charts whose radius grows with
 * the bucket of the sum of the slice values; the number of slices.
 */
package oracle.mapviewer.share.stylex;

public class VariablePieChartStyleModel extends AbstractBucketStyleModel
{
  private final int numSlices;

  public VariablePieChartStyleModel(String name, BucketSeries series, int numSlices)
  {
    super(name, series);
    this.numSlices = numSlices;
  }

  public int getNumSlices()
  {
    return numSlices;
  }
}
