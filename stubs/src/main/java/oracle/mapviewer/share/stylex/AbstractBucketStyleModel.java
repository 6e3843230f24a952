/*
 * Stand-in for the host's model of the bucket-based advanced styles: their bucket series.
 */
package oracle.mapviewer.share.stylex;

import oracle.mapviewer.share.style.StyleModel;

public class AbstractBucketStyleModel extends StyleModel
{
  private final BucketSeries series;

  public AbstractBucketStyleModel(String name, BucketSeries series)
  {
    super(name, ADVANCED);
    this.series = series;
  }

  public BucketSeries getBucketSeries()
  {
    return series;
  }
}
