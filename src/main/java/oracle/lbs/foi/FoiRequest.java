/*
 * Parses the query parameters and a few headers of an FOI HTTP request into public fields,
 * validates them, and derives the values the rest of the server reads. The constructor reads the
 * raw strings first and rejects an unknown request type or an unregistered data source. It then
 * resolves the data source, scales the bounding boxes to pixels, loads sequence-label settings,
 * collects theme binding parameters and, for bounding themes, the map-window settings. That order
 * matters because the later steps look up styles, spatial reference systems and bindings against
 * the data source resolved earlier. Invalid input surfaces as OMSException from the constructor.
 */
package oracle.lbs.foi;

import java.awt.Color;
import java.awt.Shape;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import oracle.lbs.mapcommon.NsDpInfo;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.lbs.mapserver.core.XMLHelper4Mapper;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.MapMaker;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.StyleFactory;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.query.SpatialOp;
import oracle.sdovis.style.Style;
import oracle.sdovis.style.StyleText;
import oracle.sdovis.util.UserIdentity;
import oracle.spatial.geometry.JGeometry;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class FoiRequest
{
  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.FOI_SERVER);

  public static final int ANTIALIAS_AUTO = 0;
  public static final int ANTIALIAS_ON = 1;
  public static final int ANTIALIAS_OFF = 2;

  public static final int REQUEST_UNKNOWN = -1;
  public static final int REQUEST_GET_FOI = 0;
  public static final int REQUEST_GET_FIG = 1;
  public static final int REQUEST_GET_FIG_IMAGE = 2;
  public static final int REQUEST_GET_POI_IMAGE = 3;
  public static final int REQUEST_GET_LENGTH = 4;
  public static final int REQUEST_GET_AREA = 5;
  public static final int REQUEST_GET_THEME_ID = 6;
  public static final int REQUEST_ABORT_THEME = 7;
  public static final int REQUEST_REGISTER_THEME = 8;

  /**
   * Holds one of the REQUEST_* constants, set by setRequestType from the "request" parameter; the
   * constructor refuses to finish while it is REQUEST_UNKNOWN.
   */
  public int requestType;
  public String dataSource;

  public float version = 1.0f;

  public String theme;

  public double[] bBox;   // { getMinX(), getMinY(), getMaxX(), getMaxY() }
  /**
   * Optional second extent, parsed from "bbox2" with the same colon format and ordering rule as
   * bBox; left null when absent, which setRatXY treats as a single window.
   */
  public double[] bBox2;
  /**
   * Pixels per map unit along X (and Y below); either supplied as "ratx"/"raty" or computed by
   * setRatXY from width, height and the box extents.
   */
  public double ratX;
  public double ratY;
  public int width;
  public int height;
  /**
   * Pixel size of the second window; stays 0 unless setRatXY runs with bBox2 present.
   */
  public int width2;
  public int height2;
  public Object[] parameters;
  public boolean generateArea = true;  // Applies to Area of Interest request. By default, area should be generated.
  public boolean renderImages = true;  // Applies to FOI images. By default, FOI images should be rendered.
  /**
   * Both SRIDs stay -1 when their parameter is absent or not an integer; dstSrid selects the SRS
   * whose geodetic flag setRatXY checks.
   */
  public int srcSrid = -1;
  public int dstSrid = -1;
  /**
   * Only values whose last decimal digit is 2, 3, 6 or 7 are accepted by the constructor; 0 means
   * the parameter was not given.
   */
  public int gType = 0;
  public String foiStyle;
  public String figStyle;
  public String poiStyle;
  public boolean cacheFoi = false;
  public boolean isTileFoiRequest;
  public boolean renderWholeImage;
  public NsDpInfo nsdp;

  public JGeometry geometry = null;
  public String unit = null;
  public boolean transformToGeodetic = false;

  public boolean renderLabels = false;

  // for theme-based (bounding theme) request
  public boolean isBoundingTheme = false;
  public String mapCacheName = null;
  public int mapWindowHeight = 0; // in pixels
  public int mapWindowWidth = 0; // in pixels
  public int wholeImageThemeLevel = -1;
  public int adjustedZoomLevel = -1; // on server side
  public double[] boundingThemeMBR = null;
  public double[] featureMBR = null;
  public Hashtable dynamicStyles = null;
  public String dynamicStylesXML = null;
  public String themeRenderStyleName = null;
  public Document themeDoc = null;
  public SpatialOp op = null;
  public String jsCallBackId = null;
  public String figImageBaseURL = null;
  public String foiImageBaseURL = null;
  public boolean highlightOnly = false;
  public boolean clickable = true;
  public boolean refresh = false;

  public VisContext vc = null;
  public Shape shape = null;
  public UserIdentity ids = null;
  public boolean userAgentSupportsGzip = false;
  public boolean recenterOnly = false;

  // hilite parameters
  public String hiliteStyle;
  public String hiliteStyleAbrv;
  public int hiliteMarkerWidth = 0;
  public int hiliteMarkerHeight = 0;

  // image format
  public int format = 14;
  /**
   * Only set for the "png8" format, where it is used as the transparent color.
   */
  public Color backgroundColor = null;
  public int antiAliasMode = ANTIALIAS_AUTO;
  public int antiAliasThreshold = 5000;

  // variables below are set based on theme and request parameters
  public boolean isJDBCTheme = false;
  public boolean isWFSTheme = false;
  public boolean isLocalTheme = false;
  public boolean isCustomGeomTheme = false;
  public boolean isPointTheme = true;
  public boolean autoWholeImage = true; // (aw) if set to true we'll make decision whether foi
                                        // sensitive theme should be rendered as whole theme based
                                        // on the feature counts
  public int minWholeImageFeatures = -1; // (mw) the min. number of features required for the layer
                                        // to be rendered as whole theme
  public int minUnclickableFeatures = -1; // (mu) the min. number of feature required for the layer
                                            // to be rendered as unclickable
  public String themeId = null;
  /**
   * Checked right after setBoundingThemeParameters; a false value makes the constructor return
   * before temporary styles are parsed.
   */
  public boolean valid = true;
  public boolean aborted = false;

  public boolean renderSequence = false;
  public int sequenceType = 0;
  public StyleText sequenceTextStyle = null;
  public String sequenceTextStyleName = null;
  /**
   * One-based counter turned into a label by getSequence, for example 3 becomes "3" or "C"
   * depending on sequenceType.
   */
  public int sequence = 1;
  public String langCode = null;

  public boolean ssCoords = false;

  /**
   * Reads every parameter as a string, then validates and converts each one, throwing OMSException
   * with a bundle message on the first bad numeric or box value. Parameters that are absent keep
   * the field defaults declared above.
   */
  public FoiRequest(HttpServletRequest request) throws OMSException
  {
    jsCallBackId = request.getParameter("callback_id");
    // A blank callback id is treated the same as a missing one, so the browser version check below
    // only runs for real callbacks.
    if (jsCallBackId != null && jsCallBackId.trim().length() == 0)
      jsCallBackId = null;

    String acceptEncoding = request.getHeader("Accept-Encoding");
    // Gzip is allowed whenever the client advertises it, except for callback requests from a user
    // agent containing "MSIE ". There the major version after that marker must be at least 7. For
    // example, "MSIE 6.0;" yields "6", which parses to 6.0, so gzip stays off.
    if (acceptEncoding != null && acceptEncoding.indexOf("gzip") >= 0)
    {
      String userAgent = request.getHeader("user-agent");
      int msiePos = userAgent == null ? -1 : userAgent.indexOf("MSIE ");
      if (jsCallBackId != null && msiePos > 0)
      {
        String msie = userAgent.substring(msiePos + 5, userAgent.indexOf(";", msiePos));
        if (msie.indexOf(".") > 0)
          msie = msie.substring(0, msie.indexOf("."));
        double msieVersion = 0.0;
        try
        {
          msieVersion = Double.parseDouble(msie);
        }
        catch (Exception e) {}
        // A version string that fails to parse leaves msieVersion at 0.0, which falls into the
        // no-gzip branch.
        if (msieVersion >= 7.0)
          userAgentSupportsGzip = true;
        else
          userAgentSupportsGzip = false;
      }
      else
        userAgentSupportsGzip = true;
    }

    // Any value other than "no" (case-insensitive), including absence, keeps automatic whole-image
    // decisions on.
    autoWholeImage = !"no".equalsIgnoreCase(request.getParameter("aw"));

    try
    {
      // A missing or non-numeric "mu" or "mw" makes parseInt throw, and the catch leaves the field
      // at its default of -1.
      minUnclickableFeatures = Integer.parseInt(request.getParameter("mu"));
    }
    catch (Exception e)
    {
    }

    try
    {
      minWholeImageFeatures = Integer.parseInt(request.getParameter("mw"));
    }
    catch (Exception e)
    {
    }

    this.themeId = request.getParameter("tid");

    // Get request parameters
    setRequestType(request.getParameter("request"));
    this.dataSource = request.getParameter("datasource");
    this.theme = request.getParameter("theme");
    this.foiStyle = request.getParameter("style");
    this.figStyle = request.getParameter("figstyle");
    this.poiStyle = request.getParameter("poistyle");
    this.hiliteStyle = request.getParameter("hilitestyle");
    this.unit = request.getParameter("unit");

    // These flags become true only for "yes" in any case; every other value, and absence, gives
    // false.
    this.isBoundingTheme = "yes".equalsIgnoreCase(request.getParameter("boundingtheme"));
    this.recenterOnly = "yes".equalsIgnoreCase(request.getParameter("recenteronly"));
    this.themeRenderStyleName = request.getParameter("trs");
    // Presence alone turns refresh on, so even an empty "refresh=" value counts.
    this.refresh = request.getParameter("refresh") != null;
    this.langCode = request.getParameter("lang");

    String figord = request.getParameter("figord");
    String sVersion = request.getParameter("version");
    String bbox = request.getParameter("bbox");
    String bbox2 = request.getParameter("bbox2");
    String width = request.getParameter("width");
    String height = request.getParameter("height");
    String figgtype = request.getParameter("figgtype");
    String ratx = request.getParameter("ratx");
    String raty = request.getParameter("raty");
    String area = request.getParameter("area");
    String clickable = request.getParameter("clickable");
    String renderimg = request.getParameter("renderimg");

    String srcsrid = request.getParameter("srcsrid");
    String dstsrid = request.getParameter("dstsrid");
    String cachefoi = request.getParameter("cachefoi");
    String istile = request.getParameter("istile");
    String wholeimage = request.getParameter("wholeimage");
    String nsdpjson = request.getParameter("nsdp");
    String renderlabels = request.getParameter("renderlabels");
    String tempstyles = request.getParameter("tempstyles");
    String hilite = request.getParameter("hilite");
    String format = request.getParameter("format");
    String sbgcolor = request.getParameter("bgcolor");
    String aa = request.getParameter("aa");
    String ssc = request.getParameter("ssCoords");

    // "n" or "y" in any case selects a fixed mode; anything else keeps ANTIALIAS_AUTO.
    if ("n".equalsIgnoreCase(aa))
    {
      antiAliasMode = ANTIALIAS_OFF;
    }
    else if ("y".equalsIgnoreCase(aa))
    {
      antiAliasMode = ANTIALIAS_ON;
    }

    // The png8 format switches the format code and always sets a default background color, which a
    // non-blank "bgcolor" then overrides.
    if ("png8".equalsIgnoreCase(format))
    {
      this.format = 26;

      //set the default background color for transparent color
      this.backgroundColor = new Color(168, 168, 169);

      //set the background color if present
      if (sbgcolor != null && sbgcolor.trim().length() > 0)
      {
        // Integer.decode accepts decimal, "0x" or "#" hex and leading-zero octal forms, for
        // example "#FF0000" gives pure red.
        this.backgroundColor = new Color(Integer.decode(sbgcolor).intValue());
      }
    }

    // The type check runs only after all raw parameters have been read. Any name not matched by
    // setRequestType, or a missing one, ends construction here.
    if (this.requestType == REQUEST_UNKNOWN)
    {
      throw new OMSException("Unknow or missing FOI request type.");
    }
    // A named data source must already be registered with DSManager. A missing name is resolved
    // later by setDataSource.
    if (this.dataSource != null)
    {
      if (DSManager.get(this.dataSource) == null)
        throw new OMSException("Datasource does not exist. (" + this.dataSource + ")");
    }

    // parse geometry
    if (figord != null)
      this.geometry = foiUtil.stringToGeometry(figord);

    this.transformToGeodetic = "yes".equalsIgnoreCase(request.getParameter("togeodetic"));

    // Parse parameters
    if (area != null)
      this.generateArea = area.equalsIgnoreCase("yes");
    // Each of these three flags changes only when its parameter is present, and then any value
    // other than "yes" turns it off.
    if (clickable != null)
      this.clickable = clickable.equalsIgnoreCase("yes");
    if (renderimg != null)
      this.renderImages = renderimg.equalsIgnoreCase("yes");
    // Any cachefoi value except "no" enables caching; absence leaves it off.
    if (cachefoi != null)
      this.cacheFoi = !"no".equalsIgnoreCase(cachefoi);
    if (sVersion != null)
    {
      try
      {
        this.version = Float.parseFloat(sVersion);
        // The OMSException thrown here is not a NumberFormatException, so it passes through the
        // catch unchanged; both paths give the same message.
        if (this.version < 1.0f)
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06012"));
      }
      catch (NumberFormatException ne)
      {
        throw new OMSException(MSBundle.getMsg("MAPVIEWER-06012"));
      }
    }
    if (figgtype != null)
    {
      try
      {
        this.gType = Integer.parseInt(figgtype);
        // Only the last decimal digit is tested: 2003 passes because 2003 % 10 is 3, while 2001
        // fails because 2001 % 10 is 1.
        if (this.gType % 10 != 3 && this.gType % 10 != 7 && this.gType % 10 != 2 &&
            this.gType % 10 != 6)
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06013"));
      }
      catch (NumberFormatException ne)
      {
        throw new OMSException(MSBundle.getMsg("MAPVIEWER-06013"));
      }
    }
    if (width != null)
    {
      try
      {
        this.width = Integer.parseInt(width);
        // Zero and negative sizes are rejected the same way as non-numeric text. The ratio checks
        // below follow the same pattern, requiring a strictly positive double.
        if (this.width <= 0)
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06001"));
      }
      catch (NumberFormatException ne)
      {
        throw new OMSException(MSBundle.getMsg("MAPVIEWER-06001"));
      }
    }
    if (height != null)
    {
      try
      {
        this.height = Integer.parseInt(height);
        if (this.height <= 0)
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06002"));
      }
      catch (NumberFormatException ne)
      {
        throw new OMSException(MSBundle.getMsg("MAPVIEWER-06002"));
      }
    }
    if (ratx != null)
    {
      try
      {
        this.ratX = Double.parseDouble(ratx);
        if (this.ratX <= 0.0)
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06003"));
      }
      catch (NumberFormatException ne)
      {
        throw new OMSException(MSBundle.getMsg("MAPVIEWER-06003"));
      }
    }
    if (raty != null)
    {
      try
      {
        this.ratY = Double.parseDouble(raty);
        if (this.ratY <= 0.0)
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06004"));
      }
      catch (NumberFormatException ne)
      {
        throw new OMSException(MSBundle.getMsg("MAPVIEWER-06004"));
      }
    }
    // Unlike the other numbers, bad SRID text is ignored silently and the field keeps -1.
    if (srcsrid != null)
    {
      try
      {
        this.srcSrid = Integer.parseInt(srcsrid);
      }
      catch (Exception e)
      {
      }
    }
    if (dstsrid != null)
    {
      try
      {
        this.dstSrid = Integer.parseInt(dstsrid);
      }
      catch (Exception e)
      {
      }
    }
    // Parse bounding info
    {
      double[] bb = new double[4];
      if (bbox != null)
      {
        try
        {
          // The box is "minX:minY:maxX:maxY", for example "0:0:10:5". Fewer than four tokens, a
          // non-number or a min not strictly below its max all end in the same message, because
          // the broad catch also covers the index error and the ordering check.
          String[] points = bbox.trim().split(":");
          for (int p=0; p<4; p++)
          {
            bb[p] = Double.parseDouble(points[p]);
          }
          if (bb[0] >= bb[2] || bb[1] >= bb[3])
            throw new OMSException(MSBundle.getMsg("MAPVIEWER-06005"));
          else
            this.bBox = bb;
        }
        catch (Exception e)
        {
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06005"));
        }
      }
      else // take max bounding box for now...
      {
        // Without a bbox the extent is unbounded, and setRatXY is then skipped, so the infinite
        // values never reach the ratio arithmetic.
        bb[0] = Double.NEGATIVE_INFINITY;
        bb[1] = Double.NEGATIVE_INFINITY;
        bb[2] = Double.POSITIVE_INFINITY;
        bb[3] = Double.POSITIVE_INFINITY;
        this.bBox = bb;
      }
      // A fresh array is needed so that bBox2 does not share storage with the bBox just stored.
      bb = new double[4];
      if (bbox2 != null)
      {
        try
        {
          String[] points = bbox2.trim().split(":");
          for (int p=0; p<4; p++)
          {
            bb[p] = Double.parseDouble(points[p]);
          }
          if (bb[0] >= bb[2] || bb[1] >= bb[3])
            throw new OMSException(MSBundle.getMsg("MAPVIEWER-06005"));
          else
            this.bBox2 = bb;
        }
        catch (Exception e)
        {
          throw new OMSException(MSBundle.getMsg("MAPVIEWER-06005"));
        }
      }
    }
    this.isTileFoiRequest = "yes".equalsIgnoreCase(istile);
    this.renderWholeImage = "yes".equalsIgnoreCase(wholeimage);
    this.renderLabels = "yes".equalsIgnoreCase(renderlabels);
    this.highlightOnly = "yes".equalsIgnoreCase(hilite);
    // ssCoords changes only when the parameter is present, and then only "yes" turns it on.
    if (ssc != null)
    {
      this.ssCoords = "yes".equalsIgnoreCase(ssc);
    }

    if (nsdpjson != null)
    {
      NsDpInfo nsdpInfo = foiUtil.parseJsonNSDP(nsdpjson);
      // A JSON value that the parser rejects with null keeps any earlier nsdp setting.
      if (nsdpInfo != null)
        this.nsdp = nsdpInfo;
    }
    // Without a configured image base URL the paths are built from the request's own base URL plus
    // "/images/foi/" and "/images/fig/". A configured value is concatenated directly, so it must
    // already end with a slash.
    if (RealWorker.getConfig() == null || RealWorker.getConfig().imageBaseURL == null)
    {
      this.foiImageBaseURL = foiUtil.getBaseURL(request) + "/images/" + "foi" +
          "/";
      this.figImageBaseURL = foiUtil.getBaseURL(request) + "/images/" + "fig" +
          "/";
    }
    else
    {
      this.foiImageBaseURL = RealWorker.getConfig().imageBaseURL + "foi" +
          "/";
      this.figImageBaseURL = RealWorker.getConfig().imageBaseURL + "fig" +
          "/";
    }
    // Must run before setRatXY, setSequenceParameters and getThemeParameters, which all use
    // dataSource to find SRS caches, styles or binding types.
    setDataSource();

    // Populate ratX, ratY, width and height from bBox, width and height.
    // Also populate width2, height2 if there will be two feature images.
    if (bbox != null)
    {
      // Ratios are derived only when a real bbox was given, since the default infinite extent
      // would make them meaningless.
      setRatXY();
    }

    setSequenceParameters(request);

    // parameters will only be used for theme.
    this.parameters = getThemeParameters(request, this.dataSource);
    if (isBoundingTheme)
    {
      setBoundingThemeParameters(request);
      // Returning here skips the temporary-style parsing below for a bounding-theme request that
      // marked itself invalid.
      if (!valid)
        return;
    }

    // Values of 16 characters or fewer are ignored outright. Longer ones are always kept as raw
    // XML even when no styles could be extracted from them.
    if (tempstyles != null && tempstyles.length() > 16)
    {
      Hashtable styles = XMLHelper4Mapper.extractDynamicStyles(tempstyles);
      if (styles != null && styles.size() > 0)
        this.dynamicStyles = styles;
      this.dynamicStylesXML = tempstyles;
    }
  }

  /**
   * Fills in a missing data source. For version 1.0 requests without "datasource", it takes it
   * from the theme or style text according to the request type; any case still unresolved falls
   * back to the configured default data source.
   */
  private void setDataSource()
  {
    // To be backward compatible with older V(es) of FOI API, if data source name is
    // not passed in, will need to get it from the theme info, which is either in
    // style or theme parameter.
    if (this.version == 1.0f && this.dataSource == null)
    {
      // For a theme given as XML, the matching kind flag is set, escaped ampersands are restored
      // and the text is parsed into themeDoc. The data source then comes from that XML; a plain
      // name like "ds1.theme1" is instead split into "ds1" and "theme1".
      if (this.requestType == REQUEST_GET_FOI || this.requestType == REQUEST_REGISTER_THEME)
      {
        // The 'theme' parameter should be populated with a theme name defined in
        // the Map Viewer configuration file.
        if (this.theme != null &&
            (foiUtil.isJDBCTheme(this.theme) ||
             foiUtil.isWFSTheme(this.theme) ||
             foiUtil.isLocalTheme(this.theme) ||
             foiUtil.isCustomGeomTheme(this.theme)))
        {
          // The outer condition guarantees one of the four tests matched, so reaching the last
          // else means only the local-theme test was true.
          if (foiUtil.isJDBCTheme(this.theme))
            this.isJDBCTheme = true;
          else if (foiUtil.isWFSTheme(this.theme))
            this.isWFSTheme = true;
          else if (foiUtil.isCustomGeomTheme(this.theme))
            this.isCustomGeomTheme = true;
          else
            this.isLocalTheme = true;
          
          this.theme = escapeJDBCTheme(this.theme);
          themeDoc = foiUtil.parseXML(this.theme);
        }

        // Must run before the theme name is rewritten on the next line, because both helpers parse
        // the original "datasource.theme" text.
        this.dataSource = getDSFromFOILayer(this.theme, themeDoc);
        this.theme = getThemeFromFOILayer(this.theme, themeDoc);
        
        if (this.hiliteStyle != null && this.hiliteStyle.trim().length() == 0)
          this.hiliteStyle = null;
      }
      else if (this.requestType == REQUEST_GET_FIG)
      {
        // Parameter 'figstyle' should be populated with datasource.stylename
        this.dataSource = getDSFromStyle(this.figStyle);
        this.figStyle = getStyleFromStyle(this.figStyle);
      }
      else if (this.requestType == REQUEST_GET_FIG_IMAGE)
      {
        // Parameter 'figstyle' should be populated with datasource.stylename
        this.dataSource = getDSFromStyle(this.figStyle);
        this.figStyle = getStyleFromStyle(this.figStyle);
      }
      else if (this.requestType == REQUEST_GET_POI_IMAGE)
      {
        // Parameter 'poistyle' should be populated with datasource.stylename
        this.dataSource = getDSFromStyle(this.poiStyle);
        this.poiStyle = getStyleFromStyle(this.poiStyle);
      }
    }
    // This fallback also covers versions other than 1.0 and request types such as getlength that
    // derive nothing above.
    if (this.dataSource == null)
    {
      dataSource = RealWorker.getConfig().getDefaultDataSource().name;
    }
  }

  /**
   * Enables sequence labels when "sq" starts with Y in any case. "st" of A picks letters (2) and N
   * picks numbers (1); any other value leaves 0, which getSequence also renders as letters.
   */
  private void setSequenceParameters(HttpServletRequest request)
  {
    String sSeq = request.getParameter("sq");
    if (sSeq != null && sSeq.toUpperCase().startsWith("Y"))
    {
      renderSequence = true;
      String sType = request.getParameter("st");
      if ("A".equalsIgnoreCase(sType))
        sequenceType = 2; // A B C D
      else if ("N".equalsIgnoreCase(sType))
        sequenceType = 1; // 1 2 3 4
      String sSeqTextStyle = request.getParameter("ss");
      if (sSeqTextStyle != null && sSeqTextStyle.trim().length() > 0)
      {
        // The style is looked up against the already resolved data source and accepted only if it
        // is a text style. The requested name is recorded either way.
        Style s = MapMaker.getStyleWithName(sSeqTextStyle, this.dataSource, null);
        sequenceTextStyleName = sSeqTextStyle;
        
        if (s != null && s instanceof StyleText)
        {
          this.sequenceTextStyle = (StyleText) s;
        }
      }
      
      // Both a missing "ss" and a non-text or unknown style end with the default text style and
      // the name "default".
      if (sequenceTextStyle == null)
      {
        sequenceTextStyle = (StyleText) StyleFactory.getDefaultTextStyle();
        sequenceTextStyleName = "default";
      }
    }
  }

  /**
   * Reads the map cache name and map window size for a bounding-theme request. The cache name is
   * always required; width and height are required unless recenterOnly is set.
   */
  private void setBoundingThemeParameters(HttpServletRequest request) throws OMSException
  {
    log.finest("Processing params for bounding theme...");
    String mapCacheName = request.getParameter("mapcache");
    if (mapCacheName == null || mapCacheName.trim().length() == 0)
      throw new OMSException(MSBundle.getMsg("MAPVIEWER-06015"));
    this.mapCacheName = mapCacheName;

    String sMapWinWidth = request.getParameter("mapwinwidth");
    String sMapWinHeight = request.getParameter("mapwinheight");
    String sWholeImgZoom = request.getParameter("wholeimagelevel");
    // A missing or non-numeric level leaves wholeImageThemeLevel at -1 without an error.
    if (sWholeImgZoom != null)
    {
      try
      {
        wholeImageThemeLevel = Integer.parseInt(sWholeImgZoom);
      }
      catch (NumberFormatException e)
      {
      }
    }
    // When recenterOnly is false and the width is missing, parseInt(null) throws
    // NumberFormatException, which becomes the error below. A width that is supplied must be
    // positive even in recenter-only mode; the height check repeats the same rule.
    if (sMapWinWidth != null || !recenterOnly)
    {
      String errMsg = "Map window width is missing or invalid for bounding theme request!";
      try
      {
        mapWindowWidth = Integer.parseInt(sMapWinWidth);
        if (mapWindowWidth <= 0)
          throw new OMSException(errMsg);
      }
      catch (NumberFormatException e)
      {
        throw new OMSException(errMsg);
      }
    }

    if (sMapWinHeight != null || !recenterOnly)
    {
      String errMsg = "Map window height is missing or invalid for bounding theme request!";
      try
      {
        mapWindowHeight = Integer.parseInt(sMapWinHeight);
        if (mapWindowHeight <= 0)
          throw new OMSException(errMsg);
      }
      catch (NumberFormatException e)
      {
        throw new OMSException(errMsg);
      }
    }
  }

  public void setDataSource(String dataSource)
  {
    this.dataSource = dataSource;
  }

  public String getDataSource()
  {
    return this.dataSource;
  }

  public void setTheme(String theme)
  {
    this.theme = theme;
  }

  public String getTheme()
  {
    return this.theme;
  }

  public void setBBox(double[] bBox)
  {
    this.bBox = bBox;
  }

  public double[] getBBox()
  {
    return this.bBox;
  }

  public void setRatX(double ratX)
  {
    this.ratX = ratX;
  }

  public double getRatX()
  {
    return this.ratX;
  }

  public void setRatY(double ratY)
  {
    this.ratY = ratY;
  }

  public double getRatY()
  {
    return this.ratY;
  }

  public void setWidth(int width)
  {
    this.width = width;
  }

  public int getWidth()
  {
    return this.width;
  }

  public void setHeight(int height)
  {
    this.height = height;
  }

  public int getHeight()
  {
    return this.height;
  }

  public void setParameters(Object[] parameters)
  {
    this.parameters = parameters;
  }

  public Object[] getParameters()
  {
    return this.parameters;
  }

  public void setGenerateArea(boolean generateArea)
  {
    this.generateArea = generateArea;
  }

  public boolean isGenerateArea()
  {
    return this.generateArea;
  }

  public void setRenderImages(boolean renderImages)
  {
    this.renderImages = renderImages;
  }

  public boolean isRenderImages()
  {
    return this.renderImages;
  }

  public void setDstSrid(int dstSrid)
  {
    this.dstSrid = dstSrid;
  }

  public int getDstSrid()
  {
    return this.dstSrid;
  }

  public void setCacheFoi(boolean cacheFoi)
  {
    this.cacheFoi = cacheFoi;
  }

  public boolean isCacheFoi()
  {
    return this.cacheFoi;
  }

  public void setIsTileFoiRequest(boolean isTileFoiRequest)
  {
    this.isTileFoiRequest = isTileFoiRequest;
  }

  public boolean isIsTileFoiRequest()
  {
    return this.isTileFoiRequest;
  }

  public void setRenderWholeImage(boolean renderWholeImage)
  {
    this.renderWholeImage = renderWholeImage;
  }

  public boolean isRenderWholeImage()
  {
    return this.renderWholeImage;
  }

  public void setNsdp(NsDpInfo nsdpInfo)
  {
    this.nsdp = nsdpInfo;
  }

  public NsDpInfo getNsdp()
  {
    return this.nsdp;
  }

  /**
   * Maps the request name case-insensitively to a REQUEST_* constant, with "rt" meaning
   * REQUEST_REGISTER_THEME; null or an unmatched name gives REQUEST_UNKNOWN.
   */
  public void setRequestType(String type)
  {
    if (type == null)
      this.requestType = REQUEST_UNKNOWN;
    else if (type.equalsIgnoreCase("getfoi"))
      this.requestType = REQUEST_GET_FOI;
    else if (type.equalsIgnoreCase("getfig"))
      this.requestType = REQUEST_GET_FIG;
    else if (type.equalsIgnoreCase("getfigimage"))
      this.requestType = REQUEST_GET_FIG_IMAGE;
    else if (type.equalsIgnoreCase("getpoiimage"))
      this.requestType = REQUEST_GET_POI_IMAGE;
    else if (type.equalsIgnoreCase("getlength"))
      this.requestType = REQUEST_GET_LENGTH;
    else if (type.equalsIgnoreCase("getarea"))
      this.requestType = REQUEST_GET_AREA;
    else if (type.equalsIgnoreCase("getthemeid"))
      this.requestType = REQUEST_GET_THEME_ID;
    else if (type.equalsIgnoreCase("abort"))
      this.requestType = REQUEST_ABORT_THEME;
    else if (type.equalsIgnoreCase("rt"))
      this.requestType = REQUEST_REGISTER_THEME;
    else
      this.requestType = REQUEST_UNKNOWN;
  }

  public int getRequestType()
  {
    return this.requestType;
  }

  public void setVersion(float version)
  {
    this.version = version;
  }

  public float getVersion()
  {
    return this.version;
  }

  public void setSrcSrid(int srcSrid)
  {
    this.srcSrid = srcSrid;
  }

  public int getSrcSrid()
  {
    return this.srcSrid;
  }

  public void setGType(int gType)
  {
    this.gType = gType;
  }

  public int getGType()
  {
    return this.gType;
  }

  public void setFoiStyle(String foiStyle)
  {
    this.foiStyle = foiStyle;
  }

  public String getFoiStyle()
  {
    return this.foiStyle;
  }

  public void setFigStyle(String figStyle)
  {
    this.figStyle = figStyle;
  }

  public String getFigStyle()
  {
    return this.figStyle;
  }

  public void setPoiStyle(String poiStyle)
  {
    this.poiStyle = poiStyle;
  }

  public String getPoiStyle()
  {
    return this.poiStyle;
  }

  public void setDynamicStyles(Hashtable dynamicStyles)
  {
    this.dynamicStyles = dynamicStyles;
  }

  public Hashtable getDynamicStyles()
  {
    return this.dynamicStyles;
  }

  public void setHighlightOnly(boolean highlightOnly)
  {
    this.highlightOnly = highlightOnly;
  }

  public boolean isHighlightOnly()
  {
    return this.highlightOnly;
  }

  /**
   * Only format 26, which the constructor sets for "png8", uses the VisContext default image type;
   * every other format code returns 2.
   */
  public int getImageType()
  {
    if (this.format == 26)
      return VisContext.getDefaultImageType();
    else
      return 2;
  }

  /**
   * sequenceType 1 returns the number as text; every other type returns a capital letter counted
   * from 'A' (code 65). For example, sequence 1 gives "A" and 26 gives "Z", while 27 and above
   * give null.
   */
  public String getSequence()
  {
    if (sequenceType == 1)
      return sequence + "";
    else
    {
      if (sequence < 27)
        return (char) (65 + sequence - 1) + "";
      else
        return null;
    }
  }

  /**
   * Inline style XML starting with "<style " is returned unchanged. Otherwise the text after the
   * first dot is returned, so "ds1.red_line" gives "red_line", and a name with no dot is returned
   * whole.
   */
  public static String getStyleFromStyle(String style)
  {
    if (style != null && style.trim().startsWith("<style "))
      return style;

    if (style != null)
    {
      int pos = style.indexOf(".");
      if (pos < 0)
        return style;
      return style.substring(pos + 1);
    }
    return null;
  }

  /**
   * Counterpart of getStyleFromStyle. It returns the text before the first dot, so "ds1.red_line"
   * gives "ds1", and returns null for inline XML, a name without a dot or null.
   */
  public static String getDSFromStyle(String style)
  {
    if (style != null)
    {
      if (style.trim().startsWith("<style "))
        return null;

      int pos = style.indexOf(".");
      if (pos < 0)
        return null;
      return style.substring(0, pos);
    }
    return null;
  }

  /**
   * Builds binding values from "paramnum" and the numbered "paramN", "paramtypeN" and "sqltypeN"
   * parameters, counting from 1. For example, paramnum=2 reads param1 and param2. It returns null
   * when the count is missing, non-numeric, zero or negative.
   */
  public static Object[] getThemeParameters(HttpServletRequest request, String dsName)
  {
    Object[] parameters = null;
    int paramNum = 0;
    try
    {
      paramNum = Integer.parseInt(request.getParameter("paramnum"));
      // A count larger than the number of distinct parameter names cannot be satisfied, so it is
      // reset to 0 and null is returned.
      if (paramNum > request.getParameterMap().size())
        paramNum = 0;
      if (paramNum > 0)
        parameters = new Object[paramNum];
    }
    catch (Exception e)
    {
      // Do nothing. We will return null
    }
    // paramNum is still 0 whenever parsing failed, so the loop never touches a null array.
    for (int i = 0; i < paramNum; i++)
    {
      String p = request.getParameter("param" + (i + 1));
      String paramType = request.getParameter("paramtype" + (i + 1));
      String sqlType = request.getParameter("sqltype" + (i + 1));
      parameters[i] = foiUtil.getBindingParameter(p, paramType, sqlType, dsName);
    }
    return parameters;
  }

  // If the theme has no XML definition, then the first segment is the data source name.
  // We need to skip that and only return the name of the theme.
  public static String getThemeFromFOILayer(String theme, Document themeDoc)
  {
    // With parsed theme XML the text is returned as-is; otherwise the data source prefix before
    // the first dot is dropped, and a name without a dot is returned unchanged.
    if (theme != null)
    {
      if (themeDoc != null)
        return theme;
      else
      {
        int pos = theme.indexOf(".");
        if (pos < 0)
          return theme;
        return theme.substring(pos+1);
      }
    }
    return null;
  }

  /**
   * Returns the data source either from the XML or from the prefix before the first dot of a plain
   * "ds1.theme1" name. A plain name without a dot gives null.
   */
  public static String getDSFromFOILayer(String theme, Document themeDoc)
  {
    if (theme != null)
    {
      if (themeDoc != null)
      {
        NodeList nodeList = null;

        // The element searched depends on the theme kind: jdbc_query, then custom_geom_theme, and
        // local_theme for any other kind. Only the first matching element's "datasource" attribute
        // is read, and no match gives null.
        if (foiUtil.isJDBCTheme(theme))
          nodeList = themeDoc.getElementsByTagName("jdbc_query");
        else if (foiUtil.isCustomGeomTheme(theme))
          nodeList = themeDoc.getElementsByTagName("custom_geom_theme");
        else
          nodeList = themeDoc.getElementsByTagName("local_theme");
        
        if (nodeList != null && nodeList.getLength() > 0)
        {
          XMLElement themeElement = (XMLElement)nodeList.item(0);
          return themeElement.getAttribute("datasource");
        }
        else
          return null;
      }
      else
      {
        int pos = theme.indexOf(".");
        if (pos < 0)
          return null;
        return theme.substring(0, pos);
      }
    }
    return null;
  }

  // -- set ratx and raty to pull back enough data
  // -- however, for one window in a geodetic SRS, we'll keep ratx and raty unchanged
  private void setRatXY()
  {
    // Scales the request to pixels. It returns early, leaving ratios and sizes untouched, when the
    // destination SRS is geodetic and there is only one window; a missing SRS cache or SRS does
    // not trigger that return.
    SRS dstSRS = null;
    SRSCache cache = DSManager.getSRSCache(dataSource);
    if (cache != null)
    {
      dstSRS = cache.get(dstSrid);
    }
    if (dstSRS != null && dstSRS.isGeodetic() && this.bBox2 == null)
      return;

    double xDist = Math.abs(this.bBox[2] - this.bBox[0]);
    double yDist = Math.abs(this.bBox[3] - this.bBox[1]);

    double xDist2 = 0.0;
    double yDist2 = 0.0;
    if (this.bBox2 != null)
    {
      xDist2 = Math.abs(this.bBox2[2] - this.bBox2[0]);
      yDist2 = Math.abs(this.bBox2[3] - this.bBox2[1]);
    }

    // Calculate ratx and raty from width and height only if either ratio was not given.
    if (this.ratX == 0.0 || this.ratY == 0.0)
    {
      // The requested width covers both windows, so the X ratio divides it by their combined
      // extent. For example, a width of 200 over two boxes each 100 units wide gives ratX 1.
      this.ratX = this.width / (xDist + xDist2);
      this.ratY = this.height / yDist;
    }
    // Sizes are recomputed from the ratios even when ratx and raty were supplied. For example, a
    // 100-unit-wide box with ratx 3 yields width 300, whatever "width" said.
    this.width = (int) Math.round(xDist * this.ratX);
    this.height = (int) Math.round(yDist * this.ratY);

    // Without bBox2 both distances are 0.0, so width2 and height2 become 0.
    this.width2 = (int) Math.round(xDist2 * this.ratX);
    this.height2 = (int) Math.round(yDist2 * this.ratY);
  }

  /**
   * Restores every "%26" sequence to "&"; the argument must be non-null because indexOf is called
   * on it directly.
   */
  public static String escapeJDBCTheme(String theme)
  {
    // turn escaped ampersands back into '&'
    if (theme.indexOf("%26") >= 0)
    {
      theme = theme.replaceAll("%26", "&");
    }
    return theme;
  }

  /**
   * Returns null for no theme and passes inline theme XML through unchanged. For a named theme it
   * builds an element such as <theme name="t1"  render_labels="false" ></theme>, adding
   * render_style only when a style name was given.
   */
  public String getThemeXML()
  {
    String theme_xml = null;
    if (this.theme == null)
      return theme_xml;
    
    if (foiUtil.isJDBCTheme(this.theme) || foiUtil.isWFSTheme(this.theme) ||
        foiUtil.isCustomGeomTheme(this.theme) || foiUtil.isLocalTheme(this.theme))
    {
      theme_xml = this.theme;
    }
    else
    {
      // trad pre-defined theme
      theme_xml = "<theme name=\"" + this.theme + "\" ";

      theme_xml += " render_labels=\"";
      if (this.renderLabels)
        theme_xml += "true";
      else
        theme_xml += "false";
      theme_xml += "\" ";

      if (this.themeRenderStyleName != null)
      {
        theme_xml += "render_style=\"" + this.themeRenderStyleName + "\"";
      }
      theme_xml += "></theme>";
    }
    return theme_xml;
  }
}
