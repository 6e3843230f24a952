/*
 * Stand-in for the renderer's non-spatial data handler: joins the attribute values of a
 * non-spatial data request to the features of the themes (by feature id, or by the value of the
 * key column), adding them to the features' renderable attributes, with the request's metadata
 * and, when it names one, its render style.
 */
package oracle.sdovis;

import oracle.lbs.mapcommon.NsDpInfo;
import oracle.mapviewer.share.Field;
import oracle.sdovis.util.Util;

public class NsDpHandler
{
  private final NsDpInfo info;

  public NsDpHandler(NsDpInfo info)
  {
    this.info = info;
  }

  /** Before a query: the data is not joined yet. */
  void begin()
  {
    info.setProcessed(false);
  }

  /** Joins the data to the features; returns how many features got data. */
  int join(StyledFeature[] features)
  {
    int joined = 0;
    Object style = info.getCustomRenderStyle();
    for (StyledFeature f : features)
    {
      String key;
      if (info.getKeyColumn() == null)
        key = f.getID();
      else
      {
        Field k = Util.getField(info.getKeyColumn(), f.getIdentifiableAttributes());
        if (k == null)
          k = Util.getField(info.getKeyColumn(), f.getRenderableAttributes());
        key = k == null ? null : k.toString();
      }
      Field[] values = info.getData(key);
      if (values == null)
        continue;
      Field[] own = f.getRenderableAttributes();
      Field[] all = new Field[own.length + values.length];
      System.arraycopy(own, 0, all, 0, own.length);
      System.arraycopy(values, 0, all, own.length, values.length);
      f.setRenderableAttributes(all);
      f.setNsdpMetaInfo(info.getMetaInfo());
      if (style != null)
      {
        f.setFeatureStyleName(style.toString());
        f.setFeatureStyle(null);
      }
      joined++;
    }
    info.setProcessed(true);
    return joined;
  }
}
