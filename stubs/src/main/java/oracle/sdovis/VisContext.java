/*
 * Stand-in for the renderer's visualization context: the state one rendering works with -- the
 * query (data) window and the device window with the transform between them, the map SRID, the
 * master data source and the request's dynamic styles, the non-spatial data handlers, the error
 * of the last theme preparation, the collision rectangles of labels and markers, the marker
 * sequence and the line features drawn last (cased lines). Also the default map background
 * colour and whether the host runs on Mac OS X.
 */
package oracle.sdovis;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import oracle.sdovis.style.Style;
import oracle.sdovis.util.RectArray;
import oracle.sdovis.util.UserIdentity;

public class VisContext
{
  public static final Color DEFAULT_MAP_BACKGROUND = new Color(0xc0, 0xd0, 0xe0);

  public static final boolean MAC_OS_X =
    System.getProperty("os.name", "").toLowerCase().startsWith("mac os x");

  /**
   * Line features whose drawing is put off until the other features are drawn, so that they lie
   * on top; each is drawn with the graphics transform it was collected under.
   */
  public static class CasedLines
  {
    private static class Entry
    {
      final Shape shape;
      final Style style;
      final int gtype;
      final Object modifiers;
      final AffineTransform transform;

      Entry(Shape shape, Style style, int gtype, Object modifiers, AffineTransform transform)
      {
        this.shape = shape;
        this.style = style;
        this.gtype = gtype;
        this.modifiers = modifiers;
        this.transform = transform;
      }
    }

    private final List<Entry> entries = new ArrayList<Entry>();

    void add(Shape shape, Style style, int gtype, Object modifiers, AffineTransform transform)
    {
      entries.add(new Entry(shape, style, gtype, modifiers, transform));
    }

    public int size()
    {
      return entries.size();
    }

    public void clear()
    {
      entries.clear();
    }

    /** Draws the collected lines in the order they were collected. */
    public void renderCasedLines(Graphics2D g, VisContext vc)
    {
      AffineTransform saved = g.getTransform();
      try
      {
        for (Entry e : entries)
        {
          g.setTransform(e.transform);
          e.style.apply(null, g, e.shape, e.gtype, null, null, null, null, e.modifiers);
        }
      }
      finally
      {
        g.setTransform(saved);
      }
    }
  }

  private Rectangle2D queryWindow;
  private Rectangle2D deviceWindow;
  private AffineTransform affineXF;
  private final XFViewPort viewport = new XFViewPort();
  private SRS srs;
  private int masterSRID;
  private int queryWindowSrid;
  private double scale;
  private double currentScale = Double.POSITIVE_INFINITY;
  private double rotation;
  private String masterDataSourceName;
  private String userLanguage;
  private UserIdentity userIdentity;
  private boolean foiRequest;
  private boolean tileRequest;
  private boolean antialiasing;
  private int imageType = BufferedImage.TYPE_INT_ARGB;
  private boolean noQuery;
  private DataException dataException;
  private final List<NsDpHandler> nsDpHandlers = new ArrayList<NsDpHandler>();
  private final Hashtable dynamicStyles = new Hashtable();
  private BufferedImage mapImage;
  private final CasedLines casedLines = new CasedLines();
  private RectArray crArray;
  private RectArray markerCRArray;
  private RectArray renderedMarkerCRArray;
  private int markerSequenceType;
  private int markerSequence = 1;

  public VisContext()
  {
  }

  /** The image type of 8-bit (PNG8) renderings: drawn opaque, then quantized. */
  public static int getDefaultImageType()
  {
    return BufferedImage.TYPE_INT_RGB;
  }

  // ---- windows and transform

  public void setQueryWindow(Rectangle2D window)
  {
    queryWindow = window;
  }

  public Rectangle2D getQueryWindow()
  {
    return queryWindow;
  }

  public void setDeviceWindow(Rectangle2D window)
  {
    deviceWindow = window;
  }

  public Rectangle2D getDeviceWindow()
  {
    return deviceWindow;
  }

  /** The context's own viewport, to be set up by the caller before setAffineXF. */
  public XFViewPort getViewportTransform()
  {
    return viewport;
  }

  public void setAffineXF(AffineTransform xf)
  {
    affineXF = xf;
  }

  /** The data-to-device transform; null until one is set. */
  public AffineTransform getAffineXF()
  {
    return affineXF;
  }

  public void setSrs(SRS srs)
  {
    this.srs = srs;
  }

  /** The SRID the features are brought into (0: as they are). */
  public void setMasterSRID(int srid)
  {
    masterSRID = srid;
  }

  int getMasterSRID()
  {
    return masterSRID;
  }

  /** The SRID of the query window (0: the master SRID). */
  public void setQueryWindowSrid(int srid)
  {
    queryWindowSrid = srid;
  }

  int getQueryWindowSrid()
  {
    return queryWindowSrid;
  }

  /** The map scale as data units per device pixel, from a data and a device window. */
  public void setScale(Rectangle2D dataWindow, Rectangle2D deviceWindow)
  {
    if (dataWindow != null && deviceWindow != null && deviceWindow.getWidth() > 0)
      scale = dataWindow.getWidth() / deviceWindow.getWidth();
  }

  /** The current map scale, compared with the visible scale range of themes. */
  public void setCurrentScale(double scale)
  {
    currentScale = scale;
  }

  double getCurrentScale()
  {
    return currentScale;
  }

  public void setRotation(double rotation)
  {
    this.rotation = rotation;
  }

  // ---- request

  public void setMasterDataSourceName(String name)
  {
    masterDataSourceName = name;
  }

  public String getMasterDataSourceName()
  {
    return masterDataSourceName;
  }

  public void setUserLanguage(String language)
  {
    userLanguage = language;
  }

  public void setUserIdentity(UserIdentity identity)
  {
    userIdentity = identity;
  }

  public void setIsFOIRequest(boolean foiRequest)
  {
    this.foiRequest = foiRequest;
  }

  public void setIsTileRequest(boolean tileRequest)
  {
    this.tileRequest = tileRequest;
  }

  public void setAntialiasing(boolean on)
  {
    antialiasing = on;
  }

  boolean isAntialiasing()
  {
    return antialiasing;
  }

  public void setImageType(int type)
  {
    imageType = type;
  }

  /** When set, theme preparation keeps the features the themes already hold. */
  public void setNoQuery(boolean noQuery)
  {
    this.noQuery = noQuery;
  }

  public boolean getNoQuery()
  {
    return noQuery;
  }

  /** The error of the last theme preparation; null when it succeeded. */
  public DataException getDataException()
  {
    return dataException;
  }

  void setDataException(DataException e)
  {
    dataException = e;
  }

  // ---- non-spatial data

  public void addNsDpHandler(NsDpHandler handler)
  {
    if (handler != null)
      nsDpHandlers.add(handler);
  }

  public void removeAllNsDpHandlers()
  {
    nsDpHandlers.clear();
  }

  List<NsDpHandler> getNsDpHandlers()
  {
    return new ArrayList<NsDpHandler>(nsDpHandlers);
  }

  // ---- styles

  /**
   * The request's dynamic styles: style name to Style (the live table; styles created for the
   * request are put here).
   */
  public Hashtable getDynamicStyles()
  {
    return dynamicStyles;
  }

  /** The dynamic style of that name (ignoring case), or null. */
  public Style getDynamicStyle(String name)
  {
    if (name == null)
      return null;
    Object s = dynamicStyles.get(name);
    if (s == null)
    {
      for (Object o : dynamicStyles.entrySet())
      {
        Map.Entry e = (Map.Entry) o;
        if (name.equalsIgnoreCase(String.valueOf(e.getKey())))
        {
          s = e.getValue();
          break;
        }
      }
    }
    return s instanceof Style ? (Style) s : null;
  }

  /** A dynamic style of that name, else the style of that name of the master data source. */
  public Style resolveStyle(String name)
  {
    return MapMaker.getStyleWithName(name, masterDataSourceName, this);
  }

  // ---- rendering

  /** The image a rendering draws into, when one was given; null otherwise. */
  public BufferedImage getMapImage()
  {
    return mapImage;
  }

  public void setMapImage(BufferedImage image)
  {
    mapImage = image;
  }

  public CasedLines getCasedLines()
  {
    return casedLines;
  }

  /** Numbers (type 1) or letters (any other type) are drawn on markers from now on. */
  public void enableMarkerSequence(int type)
  {
    markerSequenceType = type == 1 ? 1 : 2;
  }

  public void resetMarkerSequence()
  {
    markerSequence = 1;
  }

  boolean isMarkerSequenceEnabled()
  {
    return markerSequenceType != 0;
  }

  /** The next marker sequence text: 1, 2, 3... or A, B, ... Z (then numbers). */
  String nextMarkerSequence()
  {
    int n = markerSequence++;
    if (markerSequenceType == 2 && n <= 26)
      return String.valueOf((char) ('A' + n - 1));
    return Integer.toString(n);
  }

  // ---- collision rectangles

  public void setCRArray(RectArray a)
  {
    crArray = a;
  }

  /** Rectangles taken by labels. */
  public RectArray getCRArray()
  {
    return crArray;
  }

  public void setMarkerCRArray(RectArray a)
  {
    markerCRArray = a;
  }

  /** Rectangles of the markers of the layer being labelled. */
  public RectArray getMarkerCRArray()
  {
    return markerCRArray;
  }

  public void setRenderedMarkerCRArray(RectArray a)
  {
    renderedMarkerCRArray = a;
  }

  /** Rectangles of the markers drawn so far. */
  public RectArray getRenderedMarkerCRArray()
  {
    return renderedMarkerCRArray;
  }
}
