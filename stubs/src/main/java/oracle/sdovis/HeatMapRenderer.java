/*
 * Stand-in for the renderer's heat map renderer: draws the features of a local theme as a heat
 * map -- each feature adds a spot of the theme's heat map style (a default ramp when the theme
 * names no heat map style) at its point or centre.
 */
package oracle.sdovis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

import oracle.sdovis.style.Style;
import oracle.sdovis.stylex.HeatMapStyle;
import oracle.sdovis.theme.LocalThemeDefinition;

public class HeatMapRenderer
{
  private static final Color[] DEFAULT_RAMP = {Color.BLUE, Color.GREEN, Color.YELLOW, Color.RED};
  private static final int DEFAULT_RADIUS = 20;
  private static final float DEFAULT_OPACITY = 0.7f;

  public static void renderHeatMap(Graphics2D g, LocalTheme theme, VisContext vc)
  {
    LocalThemeDefinition def = theme.getDefinition();
    Style style = MapMaker.getStyleWithName(def.getRenderingStyleName(),
                                            def.getDataSourceName(), vc);
    if (!(style instanceof HeatMapStyle))
      style = new HeatMapStyle("default heat map", DEFAULT_RAMP, DEFAULT_RADIUS, DEFAULT_OPACITY,
                               null);
    for (StyledFeature sf : theme.getStyledFeatures())
    {
      if (sf.getGeometry() == null)
        continue;
      if (!sf.hasRenderableShape())
        sf.buildShapeFromGeometry(vc.getAffineXF());
      Shape shape = sf.getShape();
      if (shape == null)
        continue;
      int kind = sf.getGeomType() % 10;
      if (kind == 1 || kind == 5)
        style.apply(sf, g, shape, kind, null, null, null, null, null);
      else
        style.apply(sf, g, VectorRenderer.pointShape(VectorRenderer.anchor(sf, shape, kind)), 1,
                    null, null, null, null, null);
    }
  }
}
