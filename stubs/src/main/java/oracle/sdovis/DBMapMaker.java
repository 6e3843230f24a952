/*
 * Stand-in for the renderer's database map maker: the themes of one rendering over a master data
 * source, with its visualization context. Preparing the themes reads their features for the
 * context; a failure is kept in the context (getDataException) instead of being thrown.
 */
package oracle.sdovis;

import java.util.Vector;

import oracle.sdovis.theme.PredGeomThemeDefinition;

public class DBMapMaker
{
  private final String dataSource;
  private final VisContext vc = new VisContext();
  private final Vector<Theme> themes = new Vector<Theme>();
  private final Vector<Theme> hidden = new Vector<Theme>();

  public DBMapMaker(String dataSource)
  {
    this.dataSource = dataSource;
    vc.setMasterDataSourceName(dataSource);
  }

  public VisContext getVisContext()
  {
    return vc;
  }

  /** The name of the master data source. */
  public Object getMasterDataSource()
  {
    return dataSource;
  }

  /**
   * Adds a theme of USER_SDO_THEMES of the data source at the index (or at the end).
   *
   * @param dataSource the data source (its name); null for the master data source
   * @param minScale   the largest scale denominator the theme is shown at
   * @param maxScale   the smallest scale denominator the theme is shown at
   * @param labelAlways, transparency, partOfBaseMap, fixedSvgLabel label and drawing options
   *                   of the host that this stand-in does not use (features are read the same)
   * @param visible    whether the theme is prepared with the others
   * @param parameters values of the binds of the theme's conditions; null for none
   * @return the theme, or null when the data source has no theme of that name
   */
  public Theme addPredefinedTheme(String name, Object dataSource, int index, double minScale,
                                  double maxScale, boolean labelAlways, int transparency,
                                  boolean partOfBaseMap, boolean fixedSvgLabel, boolean visible,
                                  Object[] parameters) throws DataException
  {
    String ds = dataSource == null ? this.dataSource : dataSource.toString();
    if (name == null || name.trim().isEmpty())
      return null;
    PredGeomThemeDefinition def = PredefinedGeometryTheme.load(ds, name);
    if (def == null)
      return null;
    PredefinedGeometryTheme theme = new PredefinedGeometryTheme(ds, def, parameters);
    theme.setScaleRange(minScale, maxScale);
    addTheme(index, theme);
    if (!visible)
      hidden.add(theme);
    return theme;
  }

  /** Adds the theme at the end. */
  public void addTheme(Theme theme)
  {
    addTheme(themes.size(), theme);
  }

  /** Adds the theme at the index (at the end when the index is out of range). */
  public void addTheme(int index, Theme theme)
  {
    if (theme == null)
      throw new IllegalArgumentException("theme is null");
    if (index < 0 || index > themes.size())
      index = themes.size();
    themes.add(index, theme);
  }

  /** The theme at the index, or null. */
  public Theme getTheme(int index)
  {
    synchronized (themes)
    {
      return index >= 0 && index < themes.size() ? themes.get(index) : null;
    }
  }

  public Vector getThemes()
  {
    return themes;
  }

  public void removeAllThemes()
  {
    themes.clear();
    hidden.clear();
  }

  /**
   * Reads the features of every visible theme shown at the context's current scale; the others
   * hold no features. Stops at the first failure, which the context then reports.
   */
  public void prepareThemes(VisContext ctx)
  {
    ctx.setDataException(null);
    for (Theme theme : themes.toArray(new Theme[0]))
    {
      if (hidden.contains(theme))
        continue;
      if (!theme.isVisibleAt(ctx.getCurrentScale()))
      {
        theme.getProducer().setStyledFeatures(null);
        continue;
      }
      try
      {
        theme.prepare(ctx);
      }
      catch (DataException e)
      {
        ctx.setDataException(e);
        return;
      }
      catch (RuntimeException e)
      {
        ctx.setDataException(new DataException("Cannot prepare theme " + theme.getName() + ": "
                                               + e.getMessage(), e));
        return;
      }
    }
  }

  /** Before the themes are prepared: the non-spatial data is not joined yet. */
  public void beginHandlingNSProviders(VisContext ctx, Object unused)
  {
    for (NsDpHandler h : ctx.getNsDpHandlers())
      h.begin();
  }

  /** After the themes are prepared: joins the non-spatial data to their features. */
  public void endHandlingNSProviders(VisContext ctx, Object unused)
  {
    for (NsDpHandler h : ctx.getNsDpHandlers())
      for (Theme theme : themes.toArray(new Theme[0]))
        h.join(theme.getStyledFeatures());
  }
}
