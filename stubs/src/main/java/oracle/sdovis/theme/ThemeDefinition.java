/*
 * Stand-in for the renderer's theme definition: a theme (from USER_SDO_THEMES) with the SRID of
 * its geometries.
 */
package oracle.sdovis.theme;

public class ThemeDefinition
{
  private final int srid;

  public ThemeDefinition(int srid)
  {
    this.srid = srid;
  }

  public int getSrid()
  {
    return srid;
  }
}
