/*
 * Stand-in for the host's bucket series of an advanced style: its buckets in order and the style
 * used for values that fall in no bucket.
 */
package oracle.mapviewer.share.stylex;

import java.util.ArrayList;
import java.util.List;

public class BucketSeries
{
  private final List<Bucket> buckets;
  private final String defaultStyleName;
  private Object defaultRenderStyle;

  public BucketSeries(List<Bucket> buckets, String defaultStyleName)
  {
    this.buckets = new ArrayList<Bucket>(buckets);
    this.defaultStyleName = defaultStyleName;
  }

  public int size()
  {
    return buckets.size();
  }

  /** The bucket at that index, or null when there is none. */
  public Bucket getBucket(int index)
  {
    return index >= 0 && index < buckets.size() ? buckets.get(index) : null;
  }

  /** The name of the style for values in no bucket; null when there is none. */
  public String getDefaultRenderStyleName()
  {
    return defaultStyleName;
  }

  /** The resolved style for values in no bucket (an oracle.sdovis.style.Style), or null. */
  public Object getDefaultRenderStyle()
  {
    return defaultRenderStyle;
  }

  public void setDefaultRenderStyle(Object style)
  {
    this.defaultRenderStyle = style;
  }
}
