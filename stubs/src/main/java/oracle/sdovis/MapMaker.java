/*
 * Stand-in for the renderer's map maker: looks up a style by name -- a dynamic style of the
 * context, an inline style definition, or a style of the data source's style cache.
 */
package oracle.sdovis;

import oracle.lbs.mapserver.core.RealWorker;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleException;

public class MapMaker
{
  /**
   * The style of that name; the data source defaults to the context's master data source, then
   * to the host's default one. Null when there is no such style.
   */
  public static Style getStyleWithName(String name, String dataSource, VisContext vc)
  {
    if (name == null || name.trim().isEmpty())
      return null;
    if (vc != null)
    {
      Style dynamic = vc.getDynamicStyle(name);
      if (dynamic != null)
        return dynamic;
      if (dataSource == null)
        dataSource = vc.getMasterDataSourceName();
    }
    if (dataSource == null && RealWorker.getConfig().getDefaultDataSource() != null)
      dataSource = RealWorker.getConfig().getDefaultDataSource().name;
    if (name.trim().startsWith("<style"))
    {
      try
      {
        return StyleFactory.createStyle(name, dataSource, null);
      }
      catch (StyleException e)
      {
        return null;
      }
    }
    StyleCache cache = DSManager.getStyleCache(dataSource);
    return cache == null ? null : cache.get(name.trim());
  }
}
