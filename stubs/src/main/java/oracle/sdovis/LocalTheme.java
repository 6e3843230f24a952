/*
 * Stand-in for the renderer's local theme: a theme whose features are given in memory (features
 * of a request, or a layer's features drawn as a heat map). Preparing it keeps the features that
 * interact with the query window, brought into the map SRID; features that name no data source
 * or style take the definition's.
 */
package oracle.sdovis;

import java.util.ArrayList;
import java.util.List;

import oracle.sdovis.theme.LocalThemeDefinition;
import oracle.spatial.geometry.JGeometry;

public class LocalTheme extends Theme
{
  private final LocalThemeDefinition definition = new LocalThemeDefinition(0);
  private final List<StyledFeature> features = new ArrayList<StyledFeature>();

  /** @param features the StyledFeatures of the theme */
  public LocalTheme(String name, ArrayList features)
  {
    super(name, null);
    if (features != null)
      for (Object o : features)
        if (o instanceof StyledFeature)
          this.features.add((StyledFeature) o);
    getProducer().setStyledFeatures(this.features.toArray(new StyledFeature[0]));
  }

  public LocalThemeDefinition getDefinition()
  {
    return definition;
  }

  protected StyledFeature[] fetch(VisContext vc) throws DataException
  {
    double[] window = window(vc);
    List<StyledFeature> result = new ArrayList<StyledFeature>();
    for (StyledFeature f : features)
    {
      if (isAborted())
        break;
      JGeometry g = f.getGeometry();
      if (g == null)
        continue;
      JGeometry mapped = toMapSrid(g, vc);
      if (mapped != g)
        f.setGeometry(JSDOGeometry.recast(mapped));
      if (!interacts(f.getGeomMBR(), window))
        continue;
      if (f.getDataSource() == null)
        f.setDataSource(definition.getDataSourceName());
      if (f.getFeatureStyleName() == null && f.getFeatureStyle() == null)
        f.setFeatureStyleName(definition.getRenderingStyleName());
      result.add(f);
    }
    return result.toArray(new StyledFeature[0]);
  }
}
