/*
 * Stand-in for the renderer's local theme definition: a theme whose features are given in memory;
 * the data source and rendering style apply to features that name none.
 */
package oracle.sdovis.theme;

public class LocalThemeDefinition extends ThemeDefinition
{
  private String dataSourceName;
  private String renderingStyleName;

  public LocalThemeDefinition(int srid)
  {
    super(srid);
  }

  public void setDataSourceName(String dataSourceName)
  {
    this.dataSourceName = dataSourceName;
  }

  public String getDataSourceName()
  {
    return dataSourceName;
  }

  public void setRenderingStyleName(String renderingStyleName)
  {
    this.renderingStyleName = renderingStyleName;
  }

  public String getRenderingStyleName()
  {
    return renderingStyleName;
  }
}
