/*
 * Stand-in for the renderer's base map: a named list of themes (from USER_SDO_MAPS).
 */
package oracle.sdovis;

public class BaseMap
{
  /** A theme of a base map. */
  public static class PredefinedThemeDesc
  {
    public String name;

    public PredefinedThemeDesc(String name)
    {
      this.name = name;
    }
  }

  private final PredefinedThemeDesc[] themes;

  public BaseMap(PredefinedThemeDesc[] themes)
  {
    this.themes = themes;
  }

  public PredefinedThemeDesc[] getThemes()
  {
    return themes;
  }
}
