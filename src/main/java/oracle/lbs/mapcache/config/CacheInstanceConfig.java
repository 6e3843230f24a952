package oracle.lbs.mapcache.config;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.foi.foiUtil;
import oracle.lbs.mapcache.storage.DBTileStorage;
import oracle.lbs.mapcache.storage.FileTileStorage;
import oracle.lbs.mapcache.storage.TileStorage;
import oracle.lbs.mapcache.util.Util;
import oracle.lbs.mapcommon.MapDefinition;
import oracle.lbs.mapcommon.MapRequest;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.lbs.mapserver.core.XMLHelper4Mapper;
import oracle.lbs.mapserver.oms;
import oracle.lbs.util.UTFEncoder;
import oracle.mapviewer.share.mapcache.MapSourceAdapter;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.BaseMap;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.VisContext;
import oracle.sdovis.ds.AbstractDBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.theme.ThemeDefinition;
import oracle.sdovis.util.XMLDOMParser;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLPrintDriver;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Configuration of a single cache instance. 
 */
public class CacheInstanceConfig 
{
	private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER); 
	
	public boolean isInternal = true;
	public String mapSourceName = null;
	public int imageFormat = 14;
	private String copyright = null;
	
	// internal map source specific definitions
	public Color backGroundColor = VisContext.DEFAULT_MAP_BACKGROUND;
	public String dataSource = null;
	public String baseMap = null;
	
	// Adapter class --  if there is one
	public String adapterClass = null;	
	public String adapterClassPath = null;
	public String defaultAdapterClassPath = null;

	// cache storage definition
	public long maxCacheSize = 0;
	private String maxCacheSizeString = null;
	public String cacheRoot = null;
	public String baseURL = null;
	
	// bounds, coordinate system and zoom levels
	public CoordinateSystem coordinateSystem = null;
	public Rectangle2D cacheBound = null;
	public Rectangle2D initCacheBound = null;
	public ZoomLevels zoomLevels = null;
	public boolean fetchUpperLevelTile = true;
	
	// external map source specific definitions
	public String externalMapServiceURL = null;
	public String proxyHost = null;
	public String proxyPort = null;
	public String httpMethod = null;
	public int timeout = 15000; // 15 seconds
	public MapSourceAdapter externalMapAdapter = null;
	public Properties extMapAdapterProp = null;
	
	public int concurrentThreads = 3;
	public boolean transparent = false;
	
	public CacheInstanceSecurityConstraint securityConstraint = null; 
	
	public int clippingBuffer = 0;
	
	public double httpHeaderExpires = 168; // hours, default is one week

	public boolean delayRequests = true;

	// tile storage
	public TileStorage tileStorage = null;
	
	private String configLogFile = null;
 	private XMLElement configElem = null;
	private String docRoot = null;
	public String adapterRoot = null; // Root of vendor specific adapter
    /**
     * Overrides the global adapter root when set.
     */
    private String configRoot = null;
	private SRS srs = null;
	private boolean loadAdapterClass = true;
	
	/**
	 * Stored in the database for DB configs. For file configs it comes from the offline attribute.
	 */
	public boolean isOnLine = true; // online status is stored in database
	private boolean isConfigLog = false;
	
	public boolean antiAliasOn = true; // anti aliasing for internal map source
	
 	public String tilesTable = null; // table name for saving tiles in database
 	
 	public boolean isDBConfig = false;
 	
 	/**
 	 * Stays -1 until a tile_image element or a setter supplies a size.
 	 */
 	private int tileImageWidth = -1;
 	private int tileImageHeight = -1;

 	// theme based tiling
 	private String theme=null;
 	private Object[] themeParameters=null;
 	
 	// new MapRequest stuff	
 	private MapRequest mapRequest = null;
	private String dynamicStylesXML = null;
	private boolean isTiledTheme = false;
	
	private String originalXmlDef = null;
	
	// client side tile access under MapViewer server:
	// 	accepted values - elocation, mapviewer, custom, or names starting with google, yahoo, bing, nokia.
	// if null, this type of tile access does not apply.
	public String clientSideTileAccessType = null;
	// MapViewer tile layer name used when doing the client side tile access
	public String clientSideMVTileLayerName = null;
	
	private Properties customTags = null;
	
	public CacheInstanceConfig()
	{		
	}
	
	/**
	 * A constructor for theme based tiling. No map source name is provided, because a theme based tile layer
	 * always uses a map request to get map data.
	 * 
	 * @param mapRequest base map request for tiling
	 * @param tileLayerXML dynamic styles XML appended to the map request
	 * @param coordinateSystem coordinate system definition
	 * @param zoomLevels zoom level definition
	 * @param tileImageWidth tile image width
	 * @param tileImageHeight tile image height
	 * @param tableName table name for tile storage
	 */
	public CacheInstanceConfig(MapRequest mapRequest, String tileLayerXML,
			    				CoordinateSystem coordinateSystem, ZoomLevels zoomLevels,
			    				int tileImageWidth, int tileImageHeight, String tableName) throws OMSException
	{
		isTiledTheme = true;
		this.mapRequest = mapRequest;
		dataSource = mapRequest.getMapDataSource();
		this.dynamicStylesXML = tileLayerXML;
		this.coordinateSystem = coordinateSystem;
		this.zoomLevels = zoomLevels;
		this.tileImageHeight = tileImageHeight;
		this.tileImageWidth = tileImageWidth;
		this.tilesTable = tableName;
		// Theme layers are drawn over other maps, so they are transparent and have no background
		// color.
		transparent = true;
		backGroundColor = null;	
		initializeMapRequest();
		
		// create tile storage
		if(!storeTilesInDB())
		{
			tileStorage = new FileTileStorage(this);
		}
		else
		{
			tileStorage = new DBTileStorage(this);
		}
	}	
	
	
	/**
	 * Creates tile layer configuration from a config file string.
	 * 
	 * @param configString configuration string
	 * @throws OMSException
	 */
	public CacheInstanceConfig(String configString) throws OMSException
	{
		if (configString == null || configString.trim().length() == 0)	
			throw new OMSException("Empty config string!");
		
		XMLDocument doc = null;
		
		Reader r = new StringReader(configString);
		DOMParser domParser = new DOMParser();
		
		try
		{
					
			domParser.setErrorStream(System.err);
			domParser.setValidationMode(0);
			domParser.setPreserveWhitespace(false);
			domParser.setEntityResolver(new XMLDOMParser.MyResolver());
			domParser.showWarnings(true);			
						
			// parse config file		
			domParser.parse(r);
			doc = domParser.getDocument();
			
			// Accepts either root element name, map_tile_layer or cache_instance, and uses only
			// the first match.
			NodeList elemList = doc.getChildrenByTagName("map_tile_layer");
							
			if ((elemList == null) || (elemList.getLength() == 0))	
				elemList = doc.getChildrenByTagName("cache_instance");
			
			if((elemList == null) || (elemList.getLength() == 0))
			{
				throw new OMSException("Invalid config string. (" + configString + ")");
			}
	
			// Parsed as a config log, so init skips name checks, directory creation, data source
			// checks and adapter loading.
			init(CacheServerConfig.docRoot, null, doc,
					(XMLElement) elemList.item(0), false, true, false);
		}
		catch(Exception e)
		{
			// Every failure, including the OMSException thrown above, is wrapped with the full
			// config text.
			throw new OMSException("Error in parsing configuration file. (" + configString + ")",e);
		}
		finally
		{
			try 
			{ 
				r.close();
			} 
			catch(Exception e) {} 
		}
		
	}
	
	private CacheInstanceConfig(String docRoot, 
    	   	 	   String configRoot,
    	   	 	   XMLDocument doc,
			       XMLElement configElem,
                   boolean loadAdapterClass,
                   boolean isConfigLog,
                   boolean isDBConfig) throws OMSException
	{
		init(docRoot, configRoot, doc, configElem, loadAdapterClass, isConfigLog, isDBConfig);
	}
	
	public CacheInstanceConfig(String docRoot,
					 		   String configRoot, 
							   XMLDocument doc,
							   XMLElement tileLayerElem,
							   String dataSource) throws OMSException
							  
	{
		// set data source
		if(dataSource != null && dataSource.trim().length() > 0)
		{
			this.dataSource = dataSource.trim();
			
			mapSourceName = tileLayerElem.getAttribute("name");
			
			if(mapSourceName == null || mapSourceName.trim().length() <= 0)
				throw new OMSException(MSBundle.getMsg("MAPVIEWER-06021"));
			
			if(mapSourceName.indexOf(".") >= 0)
				throw new OMSException(MSBundle.getMsg("MAPVIEWER-06020") + "(" + mapSourceName + ")");
			mapSourceName = mapSourceName.trim();
			 
			String offline =  tileLayerElem.getAttribute("offline");			
			if("true".equalsIgnoreCase(offline))	isOnLine = false;
				
			init(docRoot, configRoot, doc, tileLayerElem, false, false, true);			
		}
		else
		{
			init(docRoot, configRoot, doc, tileLayerElem, false, false, false);
		}
	}
	
	
		
	public CacheInstanceConfig(String docRoot, 
    	   	 	   String configRoot,
    	   	 	   XMLDocument doc,
			       XMLElement mapSourceElem) throws OMSException	 
	{
		this(docRoot, configRoot, doc, mapSourceElem, true, false, false);
	}
	
	public CacheInstanceConfig(String docRoot, String dataSource, String name,
			boolean isOnLine, String tilesTable, Blob adapterJarLibBlob, boolean isInternal,
            String baseMap,
			XMLDocument doc,
			XMLElement mapSourceElem)	throws OMSException	
	{
			this.dataSource = dataSource;
			// Names are later joined to the data source with a dot, in getFullName and in
			// directory names, so a dot in the name is rejected.
			if(name.indexOf(".") >= 0)
				throw new OMSException(MSBundle.getMsg("MAPVIEWER-06020") + "(" + name + ")");
			this.mapSourceName = name;
			this.isInternal = isInternal;
			this.baseMap = baseMap;
			this.isOnLine = isOnLine;
			this.tilesTable = tilesTable;
			
			// create lobs for adapter jar file
			if(!isInternal)
			{
				String adapterPathname = getAdapterLibDir(docRoot);
				File file = new File(adapterPathname);
				if(!file.exists())
					Util.createDirectory(adapterPathname);
				defaultAdapterClassPath = adapterClassPath = adapterPathname + File.separator + dataSource
					+ "." + this.mapSourceName + ".jar";
				
				FileOutputStream fout = null;
				InputStream in = null;
				try
				{
					// one way of loading data from database to external file
					in =  adapterJarLibBlob.getBinaryStream();
					byte[] bytes = new byte[1024];
					int len = in.read(bytes);
					// If the first read returns no bytes, no file is created and adapterClassPath
					// is cleared. The copy loop stops at the first read that returns zero or fewer
					// bytes.
					if (len > 0)
					{
						fout = new FileOutputStream(adapterClassPath);
						do
						{
							fout.write(bytes, 0, len);
							len = in.read(bytes);
						} while (len > 0);
					} 
					else
					{
						// empty adapter jar lib, which is OK.
						adapterClassPath = null;
					}
				}
				catch(Exception e)
				{
					throw new OMSException("Failed to load adapter jar lib from database", e);
				}
				finally
				{
					if(in != null)
					{
						try{ in.close();} catch(Exception e) {}
					}
					if(fout != null)
					{
						try{ fout.close();} catch(Exception e) {}
					}

				}
			}
							
			init(docRoot, null, doc,
					mapSourceElem, true, false, true);
			
	}
	
	/**
	 * Creates map source configuration
	 *
	 * @param	docRoot - MapViewer installed root directory
	 */
	public CacheInstanceConfig(String docRoot,
							   String configRoot, 
							   XMLDocument doc,
							   XMLElement mapSourceElem,
							   boolean loadAdapterClass) throws OMSException
	{
		this(docRoot, configRoot, doc, mapSourceElem, loadAdapterClass, false, false);
	}

	/**
	 * Gets map source name
	 * 
	 * @return the name of the map source
	 */
	public String getMapSourceName()
	{
		return mapSourceName;
	}

	/**
	 * Sets map source name
	 * 
	 * @param	name - the name of the map source
	 */	
	public void  setMapSourceName(String name)
	{
		mapSourceName = name;
	}
  
	/**
	 * checks if config log file exist
	 */
	public boolean instanceConfigLogExist()
	{
		// tileStorage must already be set, which every parsing constructor does.
		return tileStorage.getConfigLogString() != null;
	}
	
	/**
	 * Write config log to store configuration information
	 */
	public void writeConfigLog()
	{
		tileStorage.writeConfigLog();
	}
	
	/**
	 * Checks if existing config is the same as this config
	 * If the cache configuration has changed, all or part of the
	 * tiles should be deleted.
	 */
	public void  checkInstanceConfigLog()
	{	
		// The stored log is parsed back into a second config. A missing or unreadable log only
		// writes a fresh one, and nothing is deleted. Only an image format or transparency change
		// removes every tile. Other source changes just rewrite the log and skip the per-level
		// checks.
		CacheInstanceConfig oldConfig  = loadInstanceConfigLog();
		if (oldConfig == null) 
		{	
			writeConfigLog();
		    return;
		}
		
		// Compare main map source definition
		if (imageFormat != oldConfig.imageFormat ||
			!stringsAreEqual(baseMap, oldConfig.baseMap) ||
			(isInternal && !stringsAreEqual(dataSource, oldConfig.dataSource)) ||
		    !stringsAreEqual(externalMapServiceURL, oldConfig.externalMapServiceURL) ||
		    transparent != oldConfig.transparent)
		{
			if (imageFormat != oldConfig.imageFormat || transparent != oldConfig.transparent)
			{
				// all tiles of the tile layer should be removed
				log.log(Level.INFO, "Delete all tiles.");
				
				deleteAllTiles();
			}
			
			writeConfigLog();
			return;
		}
		
		// check each zoom levels:
		for (int i = 0; i < Math.max(zoomLevels.getZoomLevelsCount(), oldConfig.zoomLevels.getZoomLevelsCount()); i ++)
			checkZoomLevel(oldConfig, i);
		

		writeConfigLog();
	}
	
	/**
	 * Checks if another config has the same map source definition
	 * and zoom levels as this config.
	 */
	public boolean equalsTo(CacheInstanceConfig other)
	{	
		if(other == null) return false;

		// Compare main map source definition
		if ( imageFormat != other.imageFormat ||
			!stringsAreEqual(baseMap, other.baseMap) ||
			(isInternal && !stringsAreEqual(dataSource, other.dataSource)) ||
		    !stringsAreEqual(externalMapServiceURL, other.externalMapServiceURL) ||
		    transparent != other.transparent)
				return false;
		
		// Levels are compared pairwise by index, so reordered levels count as different.
		if(zoomLevels.getZoomLevelsCount() != other.zoomLevels.getZoomLevelsCount()) return false;

		int zlc = zoomLevels.getZoomLevelsCount();
		for(int i=0; i< zlc; i++)
		{
			if(!zoomLevels.getZoomLevel(i).equals(other.getZoomLevels().getZoomLevel(i)))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Translates double values enclosed in an XML coordinates tag into an array of doubles 
	 */
    public final static double[] getOrdinatesFromNode(XMLElement coordNode)
    {
	    if(coordNode == null || coordNode.getFirstChild() == null)
	    	return new double[0];
	    String cs = coordNode.getFirstChild().getNodeValue();

	    return parseCoordinates(cs, ", \n\t\r\f");
    }
    
    /**
     * Load adapter class
     */
    public void loadAdapterClass() throws OMSException
    {   	
    	// A built-in adapter created in loadExternalMapSourceDef skips jar loading. The settings
    	// below are still applied on every call.
    	if(externalMapAdapter == null)
    	{
	    	if(adapterClassPath == null) throw new OMSException(MSBundle.getMsg("MAPVIEWER-06022") + 
	    			"(" + adapterClass + ")");
	    		File adapterFile = new File(adapterClassPath);
				// A path that does not exist as given is retried relative to adapterRoot.
				if( !adapterFile.exists())
				{
					adapterClassPath = adapterRoot + adapterClassPath;
					adapterFile = new File(adapterClassPath);
				}
	
				if(adapterFile.exists())
				{			
					try
					{
						// Each call builds its own class loader, with this class's loader as
						// parent. The adapter class therefore sees the shared MapSourceAdapter
						// type.
						externalMapAdapter = (MapSourceAdapter) new URLClassLoader(
								   new URL[]{adapterFile.toURL()},
								   this.getClass().getClassLoader())
							       .loadClass(adapterClass)
							       .newInstance();
					}
					catch(Exception e)
					{
						String warningMsg = MSBundle.getMsg("MAPVIEWER-06022") + "(" + adapterClass + ")";
						log.log(Level.WARNING, warningMsg, e);
						throw new OMSException(warningMsg, e);
					}
					catch(Error err)
					{
						String warningMsg = MSBundle.getMsg("MAPVIEWER-06022") + "(" + adapterClass + ")";
						log.log(Level.WARNING, warningMsg, err);
						throw new OMSException(warningMsg, err);
					}
			} else {
	    			throw new OMSException(MSBundle.getMsg("MAPVIEWER-06022") + "(" + adapterClass + ")");
	    	}
    	}
		
		externalMapAdapter.setMapServiceURL(externalMapServiceURL);
		externalMapAdapter.setProperties(extMapAdapterProp);
		externalMapAdapter.setProxyHost(proxyHost);
		externalMapAdapter.setProxyPort(proxyPort);
		externalMapAdapter.setConnectionTimeout(timeout);
		externalMapAdapter.setHTTPMethod(httpMethod);
    }
    
    /**
     * To JSON string that contains all necessary client side tile infomation
     * @return tile layer definition in JSON format
     */
    public String toJSONClientConfig()
    {
    	StringBuffer strBuf = new StringBuffer(1000);
    	strBuf.append("{\"mapTileLayer\":\"" + mapSourceName + "\",");
		strBuf.append("\"mapSource\":\"" + mapSourceName + "\",");
		strBuf.append("\"dataSource\":\"" + dataSource + "\",");
		strBuf.append("\"format\":\"" + getImageFormatString() + "\",");
		strBuf.append("\"transparent\":" + transparent + ",");
		if(copyright != null)
			strBuf.append("\"copyright\":\"" + foiUtil.encodeStringAttribute(copyright) + "\",");
		strBuf.append("\"coordSys\":{");
		strBuf.append("\"srid\":" + coordinateSystem.srid + ",");
		strBuf.append("\"type\":\"" + coordinateSystem.getTypeString() + "\",");
		strBuf.append("\"distConvFactor\":" + coordinateSystem.getDistanceConversionFactor() + ",");
		strBuf.append("\"minX\":" + coordinateSystem.minX + ",");
		strBuf.append("\"minY\":" + coordinateSystem.minY + ",");
		strBuf.append("\"maxX\":" + coordinateSystem.maxX + ",");
		strBuf.append("\"maxY\":" + coordinateSystem.maxY + "},");
		// Layers with client-side access also export their adapter properties and tile server URL,
		// because the client fetches the tiles itself.
		if(isClientSideTileAccess())
		{
			strBuf.append("\"clientTileAccess\":{" + "\"type\":\""+ clientSideTileAccessType + "\"");
			
			// add client side tile access parameters
			if(extMapAdapterProp != null)
			{
				// Properties are enumerated in hash order, so their order in the output is not
				// fixed.
				Enumeration propertyEnum = extMapAdapterProp.keys();
				while(propertyEnum.hasMoreElements())
				{
					String propName = (String) propertyEnum.nextElement();
					strBuf.append(", \"" + propName + "\":\"" +
							    foiUtil.encodeStringAttribute(extMapAdapterProp.getProperty(propName)) + "\"");
				}
			}
			
			// add map service url
			if(externalMapServiceURL != null && externalMapServiceURL.trim().length() > 0)
			{
				strBuf.append(", \"tileServerURL\":\"" + externalMapServiceURL + "\"");
			}
			
			strBuf.append("},");
		}
		
		strBuf.append("\"zoomLevels\":");
		
		// zoom levels	
		strBuf.append("[");
		
		ZoomLevelDefinition[] levels = zoomLevels.getAllZoomLevels();
					
		for(int k =0; k<levels.length; k++)
		{
			if(k > 0) strBuf.append(",");
			strBuf.append("{");
			strBuf.append("\"zoomLevel\":" + k + ",");
			strBuf.append("\"name\":\"" + levels[k].levelName + "\",");
			// Scale is emitted as a JSON string, while tile sizes are numbers.
			strBuf.append("\"scale\":\"" + levels[k].getScale() + "\",");
			strBuf.append("\"tileWidth\":" + levels[k].getTileWidth() + ",");
			strBuf.append("\"tileHeight\":" +  levels[k].getTileHeight()+ ",");
			strBuf.append("\"tileImageWidth\":" + levels[k].getTileImageWidth()+ ",");
			strBuf.append("\"tileImageHeight\":" + levels[k].getTileImageHeight());
			strBuf.append("}");	
		}
		strBuf.append("]");
		
		strBuf.append("}");

		return strBuf.toString();
    }
    
    /**
     * Gets config log file full path name
     */
    public String getConfigLogFile()
    {
    	// Computed once and cached. A later setCacheRoot does not move the log file, and cacheRoot
    	// is expected to end with a separator.
    	if(configLogFile == null) configLogFile = cacheRoot + 
    			"instance.conf";
    	return configLogFile;
    }
 
    public String toString()
	{
    	String retStr = null;

    	// Layers built without an element, such as the theme constructor or clone, are serialised
    	// from their fields instead.
    	if(configElem == null) retStr = getFullXMLString();
    	else
    	{	
	    	StringWriter strWriter = null;
	    	strWriter = new StringWriter();
	    	try{configElem.print(strWriter); strWriter.flush();}
	    	catch (IOException e){log.log(Level.WARNING,
	    			  "Cannot get config string! (" + 
	    			  this.dataSource + "." + this.mapSourceName + ")");}
	    	retStr = strWriter.toString();
    	}
    	
    	if(!isTiledTheme) return retStr;
    	 
    	String theMapRequest = "";
    	
		try
		{
			theMapRequest = getMapRequestXML();		
		}
		catch(Exception e)
		{
			log.log(Level.SEVERE, "Can not get map request for tile layer config log file", e);
		}
    	
    	// For tiled-theme layers the map request XML is spliced in just before the closing tag. If
    	// building it fails, an empty string is inserted and the layer XML is still returned.
    	int i = retStr.indexOf("</map_tile_layer>");
    	String sAnchor = retStr.substring(0, i);
    	String eAnchor = "</map_tile_layer>";
    	retStr = sAnchor + theMapRequest + eAnchor;
    	
    	return retStr;
	}
    
    /**
     * To XML string that contains all necessary client side
     * 
     * @return tile layer definition in XML format
     */
    public String toXMLClientConfig()
    {
    	StringBuffer strBuf = new StringBuffer(1000);
		strBuf.append("<map_tile_layer name=\"" + mapSourceName + "\" ");
		strBuf.append("data_source=\"" + dataSource + "\" ");
		strBuf.append("format=\"" + getImageFormatString() + "\" ");
		strBuf.append("transparent=\"" + transparent + "\"");
		strBuf.append(">" + "\n");
		
		// external map source
		if (!isInternal)
			strBuf.append(getExternalMapSourceXMLString(true));
		
		// copy right
		if (copyright != null)
		{
			strBuf.append("<copyright>");
			strBuf.append("<![CDATA[" + copyright + "]]>");
			strBuf.append("</copyright>");
		}
		
		// coordinate system
		strBuf.append("  " + coordinateSystem.toXMLString(true) + "\n");
		
		// zoom levels
		ZoomLevelDefinition[] levels = zoomLevels.getAllZoomLevels();
		strBuf.append("  <zoom_levels>" + "\n");
		for(int i=0; i<levels.length; i++)
		{
			strBuf.append("    <zoom_level level=\"" + i + "\" ");
			strBuf.append("name=\"" + (levels[i].levelName==null?"":levels[i].levelName) + "\" ");
			strBuf.append("scale=\"" + levels[i].getScale() + "\" ");
			strBuf.append("tile_width=\"" + levels[i].getTileWidth() + "\" ");
			strBuf.append("tile_height=\"" + levels[i].getTileHeight() + "\" ");
			strBuf.append("tile_image_width=\"" + levels[i].getTileImageWidth() + "\" ");
			strBuf.append("tile_image_height=\"" + levels[i].getTileImageHeight() + "\"");			
			strBuf.append("/>" + "\n");
		}
		strBuf.append("  </zoom_levels>" + "\n");
		strBuf.append("</map_tile_layer>" + "\n");
		
		return strBuf.toString();
    }

    /**
     * Checks if a name of a base map is valid given data source
     * 
     * @param	dataSourceName - data source name which base map belongs to
     * @param	baseMapName - name of a base map
     * @return true if base map exists, false otherwise
     */
    public boolean baseMapExists(String dataSourceName, String baseMapName)
    {
    	String[] basemaps = null;
    	try
    	{
    		basemaps = oms.server.listMaps(dataSourceName);
    	} catch(Exception e){log.log(Level.WARNING, "Cannot list base maps.", e);}
    	
    	// A listing failure is logged and treated as the base map not existing. Names are compared
    	// ignoring case.
    	if(basemaps == null) return false;
    	
	    	for(int k=0; k<basemaps.length; k++)
	    		if(baseMapName.equalsIgnoreCase(basemaps[k]))
	    			return true;
	    	
	    	return false;
    }
    
    /**
	 * Set the tile layer online status
	 * 
	 * @param	isOnLine - true to load the tile layer, false to unload it.
	 * @throw OMSException - if with any errors
	 */
	public void setOnLineStatus(boolean isOnLine) throws OMSException
	{
    	// The in-memory status changes before the database update. A failed update still leaves
    	// the new value set here while the OMSException is thrown.
    	this.isOnLine = isOnLine;
    	Connection conn = null;
    	Exception exception = null;
		try
		{
			conn = DSUtil.getDBConnection(dataSource, null);
	    	
			// save online status of the cached map
  			PreparedStatement pStmt = null;
  			// Rows are matched by layer name only and stored as "YES" or "NO".
  			String sqlStr = "update user_sdo_cached_maps set is_online =?" +
  					" where name=?";
  					
  			pStmt = conn.prepareStatement(sqlStr);
        		
  			if(isOnLine) pStmt.setString(1, "YES");
  			else pStmt.setString(1, "NO");
  			
  			pStmt.setString(2, mapSourceName);
  			pStmt.execute();
  			pStmt.close();
  			conn.commit();
		}
		catch(Exception e)
		{
			exception = e;
		}
		finally
		{
			try{conn.close();}
			catch(Exception e){}
		}
		if(exception != null) throw 
		new OMSException(MSBundle.getMsg("MAPVIEWER-06023") + 
				"(" + dataSource + "," + mapSourceName + ")", exception);
	}
    
    
    /**
     * Getters and setters
     */
    
    public boolean isIsInternal()
    {
    	return isInternal;
    }

	public int getImageFormat()
	{
		return imageFormat;
	}

	public void setImageFormat(int imageFormat)
	{
		this.imageFormat = imageFormat;
	}

    public Color getBackGroundColor()
    {
        return backGroundColor;
    }

    public void setBackGroundColor(Color backGroundColor)
    {
        this.backGroundColor = backGroundColor;
    }
	
	public String getDataSource()
	{
		return dataSource;
	}

	public void setDataSource(String dataSource)
	{
		this.dataSource = dataSource;
	}

	public int getNumZoomLevels()
	{
		return zoomLevels == null?0:zoomLevels.getZoomLevelsCount();
	}

	/**
	 * @return Returns the baseMap.
	 */
	public String getBaseMap()
	{
		return baseMap;
	}
	/**
	 * @param baseMap The baseMap to set.
	 */
	public void setBaseMap(String baseMap)
	{
		this.baseMap = baseMap;
	}

	public String getAdapterClass()
	{
		return adapterClass;
	}
	public String getAdapterClassPath()
	{
		return adapterClassPath;
	}

	public long getMaxCacheSize()
	{
		return maxCacheSize;
	}

	public String getCacheRoot()
	{
		return cacheRoot;
	}
	
	public void setCacheRoot(String newCacheRoot)
	{
		cacheRoot = newCacheRoot;
	}

	public String getBaseURL()
	{
		return baseURL;
	}


	public CoordinateSystem getCoordinateSystem()
	{
		return coordinateSystem;
	}

	public void setCoordinateSystem(CoordinateSystem coordinateSystem)
	{
		this.coordinateSystem = coordinateSystem;
	}

	public Rectangle2D getCacheBound()
	{
		return cacheBound;
	}
	
	public Rectangle2D getInitCacheBound()
	{
		return initCacheBound;
	}

	public ZoomLevels getZoomLevels()
	{
		return zoomLevels;
	}

	public void setZoomLevels(ZoomLevels zoomLevels)
	{
		this.zoomLevels = zoomLevels;
	}

	public boolean isFetchUpperLevelTile()
	{
		return fetchUpperLevelTile;
	}

	public String getExternalMapServiceURL()
	{
		return externalMapServiceURL;
	}

	public MapSourceAdapter getExternalMapAdapter()
	{
		return externalMapAdapter;
	}
	
    public Properties getExtMapAdapterProp()
    {
        return extMapAdapterProp;
    }
    
	/**
	 * Getter of the property concurrentThreads.
	 * 
	 * @return current threads
	 */
	public int getConcurrentThreads()
	{
		return concurrentThreads;
	}
	

	public boolean isTransparent() 
	{
		return transparent;
	}

	public void setTransparent(boolean val) 
	{
		this.transparent = val;
	}   
	
    public String getDocRoot()
    {
    	return docRoot;
    }
    
    public String getAdapterRoot()
    {
    	return adapterRoot;
    }

    public boolean isIsOnLine()
    {
    	return isOnLine;
    }
    
    public boolean isAntiAliasOn()
    {
    	return antiAliasOn;
    }

	public void setAntiAliasOn(boolean antiAliasOn)
	{
		this.antiAliasOn = antiAliasOn;
	}
	
	/**
	 * Does the tile layer store tiles in the database?
	 */
	public boolean storeTilesInDB()
	{
		// A non-null table name is what selects database storage over file storage.
		return tilesTable != null;
	}
	
	/**
	 * Gets tile table name in database
	 * 
	 * @return tile table name in database
	 */
	public String getTilesTable()
	{
		return tilesTable;
	}
	
	public boolean isIsDBConfig()
	{
		return isDBConfig;
	}
	
	public int getTileImageWidth()
	{
		return tileImageWidth;
	}
	
	public int getTileImageHeight()
	{
		return tileImageHeight;
	}
	
	/**
	 * Setter for tileImageWidth
	 */
	public void setTileImageWidth(int tileImageWidth)
	{
		this.tileImageWidth = tileImageWidth;
	}
	
	/**
	 * Setter for tileImageHeight
	 */
	public void setTileImageHeight(int tileImageHeight)
	{
		this.tileImageHeight = tileImageHeight;
	}
	
	/**
	 * get transparent background color
	 */
	public Color getTransparentBG()
	{
		// A background color is returned only for transparent layers that have one.
		return this.transparent && this.backGroundColor != null?this.backGroundColor:null;
	}
	
	/**
	 * Checks if a tile is allowed to be cached or fetched
	 * 
	 * @param userName user name of a user making request
	 * @param zoomLevel zoom level of the tile 
	 * @param bounds bounds of the tile in base coordinate system
	 * 
	 * @return if a tile is allowed to be cached or fetched
	 * 
	 */
	public boolean isAllowed(String userName, int zoomLevel, Rectangle2D bounds)
	{
		// With no constraint every tile may be cached or fetched.
		if(securityConstraint == null) return true;
		
		return securityConstraint.isAllowed(userName, zoomLevel, bounds);
	}
	
	/**
	 * Creates a MapRequest object used for tiling user-defined theme.
	 * 
	 * @return a MapRequest
	 */
	public MapRequest createMapRequest() throws OMSException
	{
		// A new request is built on each call, but the MapDefinition object is shared with the
		// base request.
		MapRequest baseRequest = getMapRequest();
		MapRequest mapRequest = new MapRequest();
		mapRequest.setOriginalXMLRequest("");		
        mapRequest.setMapDefinition(baseRequest.getMapDefinition());
		mapRequest.setSRID(baseRequest.getSRID());
		mapRequest.setAntiAliasing(antiAliasOn);		
		mapRequest.setBgTransparent(baseRequest.isBgTransparent());
		mapRequest.setBackgroundColor(baseRequest.getBackgroundColor());
		mapRequest.setImageFormat(29);	
		mapRequest.setIsTileRequest(true);
		return mapRequest;
	}
	
	public String getProperty(String name)
	{
		// Returns null when no adapter properties were configured.
		if(extMapAdapterProp != null) return extMapAdapterProp.getProperty(name);
		return null;
	}
	
	private MapRequest getMapRequest() throws OMSException
	{
		if(!isInternal) return null;
		
		if(mapRequest == null)
			initializeMapRequest();
		
		return mapRequest;
	}
	
	/**
	 * A request already loaded from map_request is updated in place rather than replaced. SRID,
	 * anti-aliasing, background and base map are applied on top.
	 */
	private void initializeMapRequest() throws OMSException
	{
		if(mapRequest == null)
		{
			mapRequest = new MapRequest();
			MapDefinition mapDef = new MapDefinition();
			mapDef.setMapDataSource(dataSource);
			mapDef.setTitle("");
			mapRequest.setMapDefinition(mapDef);
		}

		mapRequest.setOriginalXMLRequest("");

		// A negative srid means none is known, so the request keeps its own SRID.
		if(coordinateSystem.srid >= 0)
			mapRequest.setSRID(coordinateSystem.srid);

		mapRequest.setAntiAliasing(antiAliasOn);
		// A transparent layer sends no background color, whatever backGroundColor holds.
		if(transparent)
		{
			mapRequest.setBgTransparent(true);
			mapRequest.setBackgroundColor(null);
		}
		else
		{
			mapRequest.setBackgroundColor(backGroundColor);
		}
		mapRequest.setImageFormat(29);
		
		if(baseMap != null)
	  		mapRequest.getMapDefinition().setBaseMap(baseMap);
	}
	
	/**
	 * The order of the steps matters. The map request is read before the internal source, so it
	 * suppresses internal_map_source. Names are uppercased before the default cache root is built
	 * from them. tile_image and tile_bound are read before zoom_levels, which receives them. Zoom
	 * levels are read before the security constraint, which takes their count. The adapter is
	 * loaded last, after its URL, proxy and properties are set.
	 */
	private void init(String docRoot, 
			   String configRoot,
			   XMLDocument doc,
		       XMLElement configElem,
               boolean loadAdapterClass,
               boolean isConfigLog,
               boolean isDBConfig) throws OMSException
	{
		this.isDBConfig = isDBConfig;
		this.docRoot = docRoot;
        this.configRoot = configRoot;
		this.loadAdapterClass = loadAdapterClass;
		this.isConfigLog = isConfigLog;
    	// Config logs keep the name from the log. DB configs get the name from the constructor, so
    	// only file configs read the name attribute.
    	if(!isConfigLog)
    	{
	    	// set map source name
        	if(!isDBConfig)
        	{
		    	mapSourceName = configElem.getAttribute("name");
		    	if(mapSourceName.indexOf(".") >= 0)
		    		throw new OMSException(MSBundle.getMsg("MAPVIEWER-06020") + 
		    				"(" + mapSourceName + ")");
		    		
				}
			
				if(mapSourceName == null || mapSourceName.trim().length() == 0)
		    	throw new OMSException(MSBundle.getMsg("MAPVIEWER-06021"));
			
				mapSourceName = mapSourceName.trim().toUpperCase();
    	}
			
		// get online status
		if(!isDBConfig)
		{
			String offline =  configElem.getAttribute("offline");
			if("true".equalsIgnoreCase(offline))	isOnLine = false;
		}
		
		// An explicit configRoot overrides the global adapter root used to resolve relative jar
		// paths.
		if(this.configRoot != null) this.adapterRoot = this.configRoot;
        else adapterRoot = ConfigLoader.adapterRoot;
				
		// image format
		imageFormat =  Util.getImageFormat(configElem.getAttribute("image_format"));
		
		// http header "expires" info
		try
		{
			// An unparsable or missing value keeps the default of 168 hours.
			httpHeaderExpires = Double.parseDouble(configElem.getAttribute("http_header_expires"));
		}
		catch(Exception e) {}
		
		// imaging of upper level tiles (the default is true)
		String fetchLargerTiles = configElem.getAttribute("fetch_larger_tiles");
		if(fetchLargerTiles != null)
		{
			// Only "false", in any case, turns this off, and anything else keeps the default of
			// true.
			if("FALSE".equalsIgnoreCase(fetchLargerTiles.trim())) fetchUpperLevelTile = false;
		}
		
		// concurrent fetching threads
		try
		{
			// A missing or unparsable value keeps the default of 3. Negative values become 1, and
			// zero is kept.
			concurrentThreads =  Integer.parseInt(configElem.getAttribute("concurrent_fetching_threads"));			
		}
		catch(Exception e) {}
		
		if(concurrentThreads < 0) concurrentThreads = 1;
		
		// delay requests to to the tile server
		delayRequests = !"false".equalsIgnoreCase(configElem.getAttribute("delay_requests"));
		
		this.configElem = configElem;
		
		// adapter library path (for external map source)
		String adapterPathname = getAdapterLibDir(this.docRoot);
		if ((!isConfigLog) && (!new File(adapterPathname).exists()))
			Util.createDirectory(adapterPathname);
		// Built before the map source elements are read and before names are uppercased. Only a
		// dataSource already set by the constructor appears in this path.
		defaultAdapterClassPath = adapterPathname + File.separator + dataSource
			+ "." + this.mapSourceName + ".jar";
		
		// copyright
		NodeList elemList = configElem.getChildrenByTagName("copyright");
		if ((elemList != null) && (elemList.getLength() > 0))			
			loadCopyright(elemList.item(0)); 
		
		// custom tags
		elemList = configElem.getChildrenByTagName("custom_tags");
		if ((elemList != null) && (elemList.getLength() > 0))			
			loadCustomTags(elemList.item(0)); 					
		
		// Load map request if it used to define the tile layer
		elemList = configElem.getChildrenByTagName("map_request");
		
		// When a map_request is present it defines the layer, so the internal_map_source block
		// below is skipped.
		if ((elemList != null) && (elemList.getLength() > 0))			
			loadMapRequest(elemList.item(0), configElem); 
				
		// Load external map source definition
		elemList = configElem.getChildrenByTagName("external_map_source");		
		if ((elemList != null) && (elemList.getLength() > 0))			
		{
			loadExternalMapSourceDef((XMLElement) elemList.item(0));
		}
		else
		{		
			// no external map source, then must specify internal map source.
			if(mapRequest == null)	// if there is no mapRequest
			{
				elemList = configElem.getChildrenByTagName("internal_map_source");		
				XMLElement mapSourceElem = null;
				if ((elemList != null) && (elemList.getLength() > 0))			
				{
					mapSourceElem = (XMLElement) elemList.item(0);
					loadInternalMapSourceDef(mapSourceElem, isDBConfig);
				}
				else if(!isDBConfig)
				{
					log.warning(MSBundle.getMsg("MAPVIEWER-06024"));
					throw new OMSException(MSBundle.getMsg("MAPVIEWER-06024"));
				}
				// A DB config may lack internal_map_source. The element is created so that
				// data_source and base_map from the database appear in the saved XML.
				if(mapSourceElem == null)
				{
					mapSourceElem = (XMLElement) doc.createElement("internal_map_source");
					configElem.appendChild(mapSourceElem);
				}
				
				// update xml tree
				mapSourceElem.setAttribute("data_source", dataSource);
				mapSourceElem.setAttribute("base_map", baseMap);
			}
		}
		
		// Uppercasing here precedes the default cache root below. Directory names are therefore
		// always DATASOURCE.NAME in uppercase.
		if(this.dataSource != null)
			this.dataSource = this.dataSource.toUpperCase(); 
		if(this.mapSourceName != null)
			this.mapSourceName = this.mapSourceName.toUpperCase();
			
		// load tile storage
		if(!storeTilesInDB())
		{ 
			elemList = configElem.getChildrenByTagName("tile_storage");		
			if((elemList == null) || (elemList.getLength() == 0))
				elemList = configElem.getChildrenByTagName("cache_storage");
			
			if ((elemList != null) && (elemList.getLength() > 0))			
				loadCacheStorageDef((XMLElement) elemList.item(0));			
				
			// Tiles go in cacheRoot + DATASOURCE.NAME + separator. For example, docRoot "/app/"
			// with MVDEMO and ROADS gives "/app/tilecache/MVDEMO.ROADS/".
			if(!storeTilesInDB() && (cacheRoot == null || cacheRoot.trim().length() == 0))
			{
				// use default root directory.
				if(CacheServerConfig.defaultCacheRoot != null)
				{
					this.cacheRoot = CacheServerConfig.defaultCacheRoot + this.dataSource + "." + this.mapSourceName
						+ File.separator;
				}
				else
				{
		    		String root = this.docRoot + "tilecache"  + File.separator;
		    		cacheRoot = root + this.dataSource + "." + this.mapSourceName + File.separator;
				}
			}
		}
		
		// Storage is chosen after tilesTable and cacheRoot are final. loadCacheStorageDef can
		// clear tilesTable and so switch the layer to file storage.
		if(!storeTilesInDB())
		{
			tileStorage = new FileTileStorage(this);
		}
		else
		{
			tileStorage = new DBTileStorage(this);
		}
		
		//coordinate system
		elemList = configElem.getChildrenByTagName("coordinate_system");		
		if ((elemList != null) && (elemList.getLength() > 0))			
			coordinateSystem = loadCoordinateSystemDef((XMLElement) elemList.item(0), srs);
		else
			throw new OMSException(MSBundle.getMsg("MAPVIEWER-06026"));
		
		// image size
		elemList = configElem.getChildrenByTagName("tile_image");
		if((elemList != null) && (elemList.getLength() > 0))
			loadTileImageDef((XMLElement) elemList.item(0));
        
		// cache bound
		elemList = configElem.getChildrenByTagName("tile_bound");
		if(elemList == null || elemList.getLength() == 0)
			elemList = configElem.getChildrenByTagName("cache_bound");
		if ((elemList != null) && (elemList.getLength() > 0))			
			loadCacheBound((XMLElement) elemList.item(0));	
		
		// zoom level definition
		elemList = configElem.getChildrenByTagName("zoom_levels");		
		if ((elemList != null) && (elemList.getLength() > 0))			
		{
			loadZoomLevelsDef(doc, (XMLElement) elemList.item(0));		
		}
		else
		{
			throw new OMSException(MSBundle.getMsg("MAPVIEWER-06025"));
		}
		
    	// Security settings for base map
    	elemList = configElem.getChildrenByTagName("security_constraint");		
		if ((elemList != null) && (elemList.getLength() > 0))	
		{
			XMLElement elem = (XMLElement) elemList.item(0);
			securityConstraint = new CacheInstanceSecurityConstraint(elem, zoomLevels.getZoomLevelsCount());
			// An empty constraint is dropped, so isAllowed short-circuits to true.
			if(securityConstraint.isEmpty()) securityConstraint = null;
		} 
			
		// Client-side access layers never fetch tiles on the server, and config logs are only
		// compared, so neither loads an adapter.
		if((!isInternal) && (!this.isConfigLog) && (!isClientSideTileAccess()))
		{
			loadAdapterClass();
		}
		
		// save the Xml document definition now so that it can be included in cache monitor log
		saveXmlDocContents(doc);
	}

	/**
	 * compute and return the adapter library directory of the app instance,
	 * placed under its WEB-INF directory.
	 * @param appRoot the app instance root
	 */
	private String getAdapterLibDir(String appRoot)
	{
		// appRoot is expected to end with a separator. For example, "/app/" and "/app/WEB-INF/"
		// both give "/app/WEB-INF/tileserver/adapterlibs" on a system whose separator is "/".
		String adDir = "tileserver" + File.separator + "adapterlibs";
		String retPath = null;
		// appRoot ends with "WEB-INF"?
		if (appRoot.endsWith("WEB-INF" + File.separator))
			retPath = appRoot + adDir;
		else 
			retPath = appRoot + "WEB-INF" + File.separator + adDir;
		
		return retPath ;
	}
	
	/**
	 * To save the XML document definition in the CacheInstanceConfig 
	 * @param doc definition of instance in the xml file
	 */
	private void saveXmlDocContents(Document doc) 
	{
		ByteArrayOutputStream baOutputStream;
		try
		{
			baOutputStream = new ByteArrayOutputStream(4096);
			// use an appropriate XMLPrintDriver instance
			XMLPrintDriver oXMLPrintDriver = new XMLPrintDriver( baOutputStream );
			oXMLPrintDriver.setEncoding("utf-8");
			// then use same "printDocument" method
			oXMLPrintDriver.printDocument( (XMLDocument) doc );
			oXMLPrintDriver.close();
			originalXmlDef = baOutputStream.toString();
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "error converting XML DOM to string", e);
		}		
	}

	/**
	 * Load definition of external map source
	 * 
	 * @param	e - DOM element object
	 */
	private void loadExternalMapSourceDef(XMLElement e) throws OMSException
	{
		// Anything read from external_map_source marks the layer external, which later switches
		// toXML and getFullXMLString to the external form.
		isInternal = false;

		// Load mapSourceURL
		externalMapServiceURL = e.getAttribute("url");
		
		// make sure url ends with a "/"
		if(!externalMapServiceURL.endsWith("/")) externalMapServiceURL += "/";
		
		// client side tile access
		String tileAccessType = e.getAttribute("client_side_tile_access");
		// client_side_tile_access takes precedence. The builtin_tile_layer attribute is read only
		// when the former is absent or blank.
		if(tileAccessType == null || tileAccessType.trim().length() == 0)
			tileAccessType = e.getAttribute("builtin_tile_layer");
		setClientSideTileAccessType(tileAccessType);
		
		// load external map adapter properties		
		NodeList node = e.getChildrenByTagName("properties");
		if(node != null && node.getLength() > 0)
		{
			loadProperties((XMLElement) node.item(0));
		}
		
		// With client-side access the adapter, proxy, timeout and method stay unset. Only the
		// properties and the access type are kept.
		if(clientSideTileAccessType != null)
		{
			// client side tile access
			if(clientSideTileAccessType.equalsIgnoreCase("mapviewer"))
			{
				// A mapviewer access type must name its tile layer through the tile_layer_name
				// property.
				clientSideMVTileLayerName = extMapAdapterProp == null ? null
					: (String) extMapAdapterProp.get("tile_layer_name");// property tile_layer_name
				if(clientSideMVTileLayerName == null)
					throw new OMSException(MSBundle.getMsg("MAPVIEWER-06058") + 
							"(" + dataSource + "," + mapSourceName + ")");
			}
			return; // skip the following statements, there is no tile fetch for client side tile access.
		}
			
		// Load adapter class
		adapterClass = e.getAttribute("adapter_class");
		
		// Load adapter class proxy host
		proxyHost = e.getAttribute("proxy_host");
		if(proxyHost == null) proxyHost = "";
			
		// Load adapter class proxy port
		proxyPort = e.getAttribute("proxy_port");
		if(proxyPort == null) proxyPort = "";
			
		// Load timeout
		try
		{
			timeout = Integer.parseInt(e.getAttribute("timeout"));
		}
		catch(Exception ex) {}

		// Load HTTP method
		httpMethod = e.getAttribute("request_method");
		// Any value other than GET, in any case, becomes POST, including a missing attribute.
		if(httpMethod == null || (!httpMethod.equalsIgnoreCase("GET")))
			httpMethod = "POST"; // default is POST
		
		// Load adapter class path
		if(isDBConfig && adapterClassPath != null){}
		else
		{
			adapterClassPath = e.getAttribute("adapter_class_path");
		
			if(adapterClassPathIsEmpty())
			{
				// Classes in this package prefix are on the server class path and load without a
				// jar. A failure falls back to the default jar path in the adapter library
				// directory.
				if(adapterClass.startsWith("oracle.lbs.mapcache.adapter"))
				{
					try
					{
						externalMapAdapter = 
							(MapSourceAdapter)Class.forName(adapterClass).newInstance();
					}
					catch(Exception exp){}
				}
				if(externalMapAdapter == null) 
				{
					adapterClassPath = defaultAdapterClassPath;
				}
			}
		}

		// DB configs carry the jar in the database, so the file path is removed from the XML that
		// gets saved.
		if(isDBConfig) e.removeAttribute("adapter_class_path");
		
		// Config logs are allowed without an adapter class because they are only compared against
		// the live config.
		if(!isConfigLog && (adapterClass == null || adapterClass.trim().length() == 0))
		{
			log.warning(MSBundle.getMsg("MAPVIEWER-06027") + "(" + this.dataSource + "," + mapSourceName + ")");
			throw new OMSException(MSBundle.getMsg("MAPVIEWER-06027") + 
					"(" + this.dataSource + "," + mapSourceName + ")");
		}
		
		// Load transparent
		transparent = "true".equalsIgnoreCase(e.getAttribute("transparent")); 
			
		// Load clipping buffer
		try
		{
			clippingBuffer = Integer.parseInt(e.getAttribute("clipping_buffer"));
		}
		catch(Exception ex) {}
	
	}
	
	/**
	 * Load properties node
	 * 
	 * @param props - a XMLElement props
	 */
	private void loadProperties(XMLElement props)
	{
		// extMapAdapterProp is replaced only when at least one property element exists. A blank
		// name only logs a warning, and values are trimmed.
		NodeList node = props.getChildrenByTagName("property");
		if(node != null && node.getLength() > 0)
		{
			extMapAdapterProp = new Properties(); 
				
			for (int j=0; j<node.getLength(); j++)
			{
				XMLElement propElem = (XMLElement) node.item(j);
				String name = propElem.getAttribute("name");
				if(name == null || name.trim().length() == 0) 
					log.warning(MSBundle.getMsg("MAPVIEWER-06028"));
					
				String value = propElem.getAttribute("value");
				if(value != null) value = value.trim();
				extMapAdapterProp.put(name, value);
			}				
		}
	} 
	
	private void loadTileImageDef(XMLElement e) throws OMSException
	{
		// image size
		String sizeValue = e.getAttribute("width");
		
		try
		{
			tileImageWidth = Integer.parseInt(sizeValue);
		}
		catch(Exception exp)
		{
			throw new OMSException(MSBundle.getMsg("MAPVIEWER-06029"));
		}
		
		sizeValue = e.getAttribute("height");
		
		try
		{
			tileImageHeight = Integer.parseInt(sizeValue);
		}
		catch(Exception exp)
		{
			throw new OMSException(MSBundle.getMsg("MAPVIEWER-06029"));
		}
		
		// Both dimensions must parse and be positive. A bad width or height gives the same
		// message.
		if(tileImageWidth <= 0)
			throw new OMSException(MSBundle.getMsg("MAPVIEWER-06029"));
			
		if(tileImageHeight <= 0)
			throw new OMSException(MSBundle.getMsg("MAPVIEWER-06029"));
	}
		
	
	/**
	 * Compares two strings, ignoring case and surrounding white space
	 * 
	 * @param	s1 - first string
	 * @param	s2 - second string
	 * @return	true if two input strings are equal, otherwise false
	 */
	private boolean stringsAreEqual(String s1, String s2)
	{
		// Null and blank compare equal. Comparison ignores case and surrounding white space.
		s1 = (s1 == null)? "" : s1.trim();
		s2 = (s2 == null)? "" : s2.trim();
		
		return s1.equalsIgnoreCase(s2);
	}
	
	/**
	 * Loads instance configuration log
	 */
	private CacheInstanceConfig loadInstanceConfigLog()
	{
		// A blank or unparsable log is treated as absent.
		String configString = tileStorage.getConfigLogString();		
		
		if(configString == null || configString.trim().length() == 0) 
			return null;
		
		try
		{
			return new CacheInstanceConfig(configString);
		}
		catch(OMSException e)
		{
			log.log(Level.WARNING, "Cannot read tile layer config log file. ", e);
			return null;
		}		
	}
	
	/**
	 * Load imaging zoom levels for base map
	 */
	protected void loadZoomLevelsDef(XMLDocument doc,
			                         XMLElement element)
						throws OMSException
	{
		NodeList zoomLevelsNodes = element.getChildrenByTagName("zoom_level");
		
		// Explicit zoom_level children take precedence. Otherwise levels are generated from a
		// count plus either a scale range or a tile width range.
		if ((zoomLevelsNodes != null) && (zoomLevelsNodes.getLength() > 0))			
		{
			zoomLevels = new ZoomLevels();
			for(int i=0; i<zoomLevelsNodes.getLength(); i++)
			{
				ZoomLevelDefinition levelDef = new ZoomLevelDefinition(
									coordinateSystem, 
									doc,
							        (XMLElement) zoomLevelsNodes.item(i),
							        fetchUpperLevelTile,
							        tileImageWidth,
							        tileImageHeight,
							        cacheBound
							        );
						
				zoomLevels.addZoomLevel(levelDef);
			}		
		}
		else
		{
			int levels = 0;
			double minScale = 0;
			double maxScale = 0;
			double minTileWidth = 0;
			double maxTileWidth = 0;
			double minTileHeight = 0;
			double maxTileHeight = 0;
			
			try
			{
				levels = Integer.parseInt(element.getAttribute("levels"));
			}
			catch(Exception e){}
			
			try
			{
				minScale = Double.parseDouble(element.getAttribute("min_scale"));
			}
			catch(Exception e){}				
			
			try
			{
				maxScale = Double.parseDouble(element.getAttribute("max_scale"));
			}
			catch(Exception e){}
			
			try
			{
				minTileWidth = Double.parseDouble(element.getAttribute("min_tile_width"));
			}
			catch(Exception e){}
			
			try
			{
				maxTileWidth = Double.parseDouble(element.getAttribute("max_tile_width"));
			}
			catch(Exception e){}
			
			// Generation needs a non-zero level count and a positive min and max for either scales
			// or tile widths.
			if((levels == 0) ||
				((minScale > 0.0 && maxScale > 0.0) ||
				 (minTileWidth > 0.0 && maxTileWidth > 0)) == false)
				  throw new OMSException(MSBundle.getMsg("MAPVIEWER-06030"));
			
			// Generated levels take their pixel size from tile_image, so it must be present and
			// positive.
			if(tileImageWidth <= 0) throw new OMSException(MSBundle.getMsg("MAPVIEWER-06029"));
			
			if(tileImageHeight <= 0) throw new OMSException(MSBundle.getMsg("MAPVIEWER-06029"));
				
			zoomLevels = new ZoomLevels(coordinateSystem, 
					 					doc, 
			                            element,
								  		levels,
								  		minScale,
								  		maxScale,
								  		minTileWidth, 
								  		maxTileWidth,
								  		tileImageWidth,
								  		tileImageHeight,
								  		fetchUpperLevelTile,
								  		cacheBound);		
		}
	}
	
	/**
	 * Load tile bound
	 */
	private void loadCacheBound(XMLElement element)
	{
		// cache bound
		NodeList coordNodes = element.getChildrenByTagName("coordinates");		
		if ((coordNodes != null) && (coordNodes.getLength() > 0))	
		{
			// Expects exactly minX, minY, maxX, maxY. For example, "0,0,100,50" gives a rectangle
			// at (0,0) that is 100 wide and 50 high. Any other count or an empty extent only logs
			// a warning and leaves cacheBound unchanged.
			double[] cc = getOrdinatesFromNode((XMLElement) coordNodes.item(0));
			
			if(cc == null || cc.length != 4)
			{
				log.warning("Invalid initialization tile bound.");
				return;
			}
			
			if(cc[0] >= cc[2] || cc[1] >= cc[3])
			{
				log.warning("Invalid initialization tile bound.");
				return;
			}
			
			cacheBound = new Rectangle2D.Double(cc[0], cc[1], cc[2] - cc[0], cc[3] - cc[1]);		
		}		
	}
	
	/**
	 * Parse string to get an array of doubles 
	 * 
	 * @param cs - string that containes coordinates 
	 * @param separator - delimiter characters between the values
	 * @return double[] - array of doubles
	 */
	private final static double[] parseCoordinates(String cs, String separator)
	{
		// The array starts at 8 and doubles when full. It is then trimmed to the values read, so
		// "1, 2 3" gives [1, 2, 3].
		int k = 0;
		double ord[] = new double[8];
				
		StringTokenizer st = new StringTokenizer(cs, separator);

		while(true)
		{		
			try
			{
				double d = Double.parseDouble(st.nextToken());

				if(k >= ord.length) //realloc
				{
					double[] r = new double[ord.length*2];
					System.arraycopy(ord, 0, r, 0, ord.length);
					ord = r;					
				}
				ord[k++] = d;
			}	
			catch(NoSuchElementException e)
			{	
				break;
			}
		}
		//truncate
		double[] r = new double[k];
		System.arraycopy(ord, 0, r, 0, k);
		
		return r;
	}
	
	private CoordinateSystem loadCoordinateSystemDef(XMLElement element, SRS mapSRS) throws OMSException
	{
		String sSRID = element.getAttribute("srid");
		int SRID = -1;
		if(sSRID != null && sSRID.trim().length() == 0) sSRID = null;
		
		double minX = 0;
		double maxX = 0;
		double minY = 0;
		double maxY = 0;
		
		String sMinX = element.getAttribute("minX");
		try
		{
			minX = Double.parseDouble(sMinX);
		}
		catch(Exception e) {throw new OMSException(MSBundle.getMsg("MAPVIEWER-06031") + "minX");}
		
		String sMaxX = element.getAttribute("maxX");
		try
		{
			maxX = Double.parseDouble(sMaxX);
		}
		catch(Exception e) {throw new OMSException(MSBundle.getMsg("MAPVIEWER-06031") + "maxX");}
		
		
		String sMinY = element.getAttribute("minY");
		try
		{
			minY = Double.parseDouble(sMinY);
		}
		catch(Exception e) {throw new OMSException(MSBundle.getMsg("MAPVIEWER-06031") + "minY");}
		
		String sMaxY = element.getAttribute("maxY");
		try
		{
			maxY = Double.parseDouble(sMaxY);
		}
		catch(Exception e) {throw new OMSException(MSBundle.getMsg("MAPVIEWER-06031") + "maxY");}
		
		// The extent must be non-empty on both axes. Equal min and max is rejected.
		if(minX >= maxX) throw new OMSException(MSBundle.getMsg("MAPVIEWER-06031") + "minX>=maxX");
		if(minY >= maxY) throw new OMSException(MSBundle.getMsg("MAPVIEWER-06031") + "minY>=maxY");
		
		if(mapSRS == null && sSRID != null)
		{
			// base map has no SRS, try to get a default one for it
			try
			{
				SRID = Integer.parseInt(sSRID);
			}
			catch(Exception e) {}
		
			mapSRS = getSRS(SRID, dataSource);
		}
		
		return new CoordinateSystem(SRID, mapSRS, minX, maxX, minY, maxY);
	}
	
	private void loadCacheStorageDef(XMLElement element)
	{
		// Accepts a plain byte count or a K, M or G suffix in any case. For example, "512m"
		// becomes 512*1024*1024 = 536870912. Unparsable text or a non-positive result leaves
		// maxCacheSize at 0.
		String theMaxCacheSize = element.getAttribute("max_cache_size");
		long size = 0;
		if(theMaxCacheSize != null && theMaxCacheSize.trim().length() > 0)
		{
			String sizeStr = theMaxCacheSize.trim().toUpperCase();
			try
			{
				if(sizeStr.endsWith("K"))
					size = Long.parseLong(sizeStr.substring(0, sizeStr.length() - 1)) * 1024;
				else if(sizeStr.endsWith("M"))							
					size = Long.parseLong(sizeStr.substring(0, sizeStr.length() - 1)) * 1024 * 1024;
				else if(sizeStr.endsWith("G")) 							
					size = Long.parseLong(sizeStr.substring(0, sizeStr.length() - 1)) * 1024 * 1024 * 1024;
				else
					size = Long.parseLong(sizeStr);
				// The uppercased text is kept only when parsing succeeded, so
				// getCacheStorageXMLString writes back the same suffix form.
				maxCacheSizeString = sizeStr;
			}
			catch(Exception e) {}
			
			if(size > 0) this.maxCacheSize = size;
		}

		if(null == null)
		{
			// Load cache root directory
			String theCacheRoot = element.getAttribute("root_path");
			if(theCacheRoot != null && theCacheRoot.trim().length() > 0)
			{
				this.cacheRoot = theCacheRoot.trim();
				if(!cacheRoot.endsWith(File.separator)) cacheRoot += File.separator;
					
				// check if cache root directory exist
				File rootDir = new File(this.cacheRoot);
				
				// A path that is not an existing directory is discarded. init then falls back to
				// the default root.
				if(!rootDir.exists() || !rootDir.isDirectory())
				{
					log.finer("Invalid cache root directory:" + this.cacheRoot + 
					 ". Cache root directory will be set to default root directory.");
					this.cacheRoot = null;
				}
				else
				{
					// add datasource.mapSourceName as sub directory
					// if it is not already there
					if(!cacheRoot.endsWith(this.dataSource + "." + this.mapSourceName 
					 + File.separator))
						cacheRoot += this.dataSource + "." + this.mapSourceName + 
						 File.separator;
				}
				
				// An explicit root_path forces file storage even if a tile table was set.
				this.tilesTable = null;
			}
			else cacheRoot = null; // use default cache root
		}
		
		// load base url for this cache
		String theBaseURL = element.getAttribute("base_url");
		if(theBaseURL != null && theBaseURL.trim().length() > 0)
		{
			this.baseURL = theBaseURL;
		}
	}

	private void loadInternalMapSourceDef(XMLElement element, 
			                              boolean isDBConfig) throws OMSException
	{
		isInternal = true;
	
		// Load base map
		if(dataSource == null)
			dataSource = element.getAttribute("data_source");
		if(baseMap == null)
			baseMap = element.getAttribute("base_map");

		if(dataSource == null ||dataSource.trim().length() == 0)
		{
			log.warning(MSBundle.getMsg("MAPVIEWER-06032"));
			throw new OMSException(MSBundle.getMsg("MAPVIEWER-06032"));
		}
		
		dataSource = dataSource.trim().toUpperCase();
		
		if(baseMap == null ||baseMap.trim().length() == 0)
		{
			log.warning(MSBundle.getMsg("MAPVIEWER-06033"));
			throw new OMSException(MSBundle.getMsg("MAPVIEWER-06033"));
		}
		
		baseMap = baseMap.trim().toUpperCase();
		
		// check if data source exists
		if(oms.server == null && !isConfigLog) 
			throw new OMSException("MapViewer is not ready. Cannot create map tile layer for internal map source." + 
				"(" + dataSource + ")");
		
		String useAntialias = element.getAttribute("antialias");
		
		if("false".equalsIgnoreCase(useAntialias)) antiAliasOn = false;
			
		// Offline layers and config logs are accepted even when the data source or base map cannot
		// be found.
		if(isOnLine && !isConfigLog)
		{
			if(!oms.server.mapDataSourceExists(dataSource)) 
				throw new OMSException(MSBundle.getMsg("MAPVIEWER-06034") + "(" + dataSource + ")");
		
			if(! baseMapExists(dataSource, baseMap))
	    	{
	    		throw new OMSException(MSBundle.getMsg("MAPVIEWER-06035") + 
	    				"(" + dataSource + "," + baseMap + ")");
	    	}
		}
		
		// background color
		String colorStr = element.getAttribute("bgcolor");
		// bgcolor "none" means a transparent background. Any other non-blank value goes through
		// Integer.decode, so "#FFFFFF", "0xFFFFFF" and "16777215" all give opaque white.
		if("none".equalsIgnoreCase(colorStr))
		{
			transparent = true;
		}
		else if(colorStr != null && colorStr.trim().length() > 0)
		{
			Integer intObj = Integer.decode(colorStr);
			this.backGroundColor = new Color(intObj.intValue());
		}
	}
	
	/**
	 * Returns a SRS object for the tile layer
	 * 
	 * @param theSrid srid
	 * @param dataSourceName data source name on which tile layer is defined
	 * @return a SRS object for the tile map layer
	 */
	public static SRS getSRS(int theSrid, String dataSourceName) throws OMSException
	{
		// A negative srid yields no SRS. With no data source named, the first listed one is used.
		// Any lookup failure also yields null.
		SRS srs = null;
		
		if(theSrid < 0)	return null;
		
		if(dataSourceName == null)
		{
			String[] dsNames = oms.server.listDataSourceNames();
			if(dsNames != null && dsNames.length > 0)
				dataSourceName = dsNames[0];
		}
						
		try
		{				
			SRSCache sc = DSManager.getSRSCache(dataSourceName);
			if(sc != null) srs = sc.get(theSrid); 
			
		}
		catch(Exception e) { srs = null; }
		
		return srs;
	}
	
	/**
	 * Returns a SRS object for the tile layer based on base map
	 * 
	 * @param dataSourceName data source name of base map
	 * @param baseMapName base map name
	 * 
	 * @return a SRS for base map
	 * 
	 */
	private SRS getSRS(String dataSourceName, String baseMapName) throws OMSException
	{		
		MapperConfig config = RealWorker.getConfig();
		// to initialization conn pool if it is not yet initialized
		config.getPool();
		BaseMap.PredefinedThemeDesc[] themes = config.getMapThemes(baseMapName, dataSourceName);
		BaseMap map = null;
		
        AbstractDBDataSource ads = (AbstractDBDataSource) DSManager.get(dataSourceName);
        map = ads.getBasemapCache().getOrLoadBasemap(baseMapName);
		if(map != null)
		{
			themes = map.getThemes();
		}

		if(themes == null || themes.length == 0) throw new OMSException("No theme is defined in the base map.");
		
		ThemeDefinition aThemeDef = null;
        aThemeDef = ads.getThemeCache().getOrLoadThemeDefinition(themes[0].name);
		
		SRSCache sc = DSManager.getSRSCache(dataSourceName);
		srs = sc != null ? sc.get(aThemeDef.getSrid()) : null;
				
		return srs;
	}
	

	
	/**
	 * Get original Xml definition of the tile layer
	 * 
	 * @return original Xml definition of the tile layer
	 */
	public String getOriginalXmlDef()
	{
		return this.originalXmlDef;
	}
	
	
	
	/**
	 * To obtain image format in string 
	 * @return format string converted from Integer. 
	 */
	public String getImageFormatString()
	{
		switch(imageFormat)
		{
	
		case 22:
			return "JPEG";
			
		case 7:
			return "GIF";
			
		case 14:		
			return "PNG";
		case 26:		
			return "PNG8";			
		
		// Unknown format codes are reported as "PNG".
		default:		
			return "PNG";			
		}
	}
	
	/**
	 * To obtain a shallow copy of the object; referenced objects are shared with the original.
	 * 
	 * @return copy of the object.
	 */	
	public CacheInstanceConfig clone()
	{
		// The copy is shallow. tileStorage, mapRequest, dynamicStylesXML, isTiledTheme and
		// clientSideMVTileLayerName are not copied and keep their field defaults in the copy.
		CacheInstanceConfig destInst = new CacheInstanceConfig();
		
		 destInst.httpHeaderExpires = this.httpHeaderExpires;
		
		 destInst.isInternal = this.isInternal;
		
		 destInst.mapSourceName = this.mapSourceName;
		
		 destInst.imageFormat	= this.imageFormat;
		
		 destInst.copyright = this.copyright;
		
		 destInst.backGroundColor = this.backGroundColor;
		
		 destInst.dataSource = this.dataSource;
		
		 destInst.baseMap = this.baseMap;
		
		 destInst.adapterClass = this.adapterClass;
		
		 destInst.adapterClassPath = this.adapterClassPath;

		 destInst.defaultAdapterClassPath = this.defaultAdapterClassPath;
		
		 destInst.maxCacheSize = this.maxCacheSize;
				
		 destInst.maxCacheSizeString = this.maxCacheSizeString;
		
		 destInst.cacheRoot = this.cacheRoot;
		
		 destInst.baseURL = this.baseURL;
		
		 destInst.coordinateSystem = this.coordinateSystem;
		
		 destInst.cacheBound = this.cacheBound;
		
		 destInst.initCacheBound = this.initCacheBound;
		
		 // This may be a problem if zoomLevels are changed 
		 destInst.zoomLevels = this.zoomLevels;
		 
		 destInst.fetchUpperLevelTile = this.fetchUpperLevelTile;
			
		 destInst.externalMapServiceURL = this.externalMapServiceURL;
			
		 destInst.proxyHost = this.proxyHost;
		
		 destInst.proxyPort = this.proxyPort;
	
		 destInst.httpMethod = this.httpMethod;
			
		 destInst.timeout = this.timeout;
		
		 destInst.externalMapAdapter = this.externalMapAdapter;
		
		 destInst.extMapAdapterProp = this.extMapAdapterProp;
		
		 destInst.concurrentThreads = this.concurrentThreads;
	
		 destInst.delayRequests = this.delayRequests;
			
		 destInst.transparent = this.transparent;
		 
		 destInst.securityConstraint = this.securityConstraint;
		
		 destInst.clippingBuffer = this.clippingBuffer;
	
					
		// More stuffs
			destInst.configLogFile = this.configLogFile;
			
			destInst.configElem = this.configElem;
							
			destInst.docRoot = this.docRoot;
			
			destInst.adapterRoot = this.adapterRoot;
							
			destInst.configRoot = this.configRoot;
				
			destInst.srs = this.srs;

			destInst.loadAdapterClass = this.loadAdapterClass;
		
			destInst.isOnLine = this.isOnLine; 
						
			destInst.isConfigLog = this.isConfigLog;
			
			destInst.antiAliasOn = this.antiAliasOn;
			
			destInst.tilesTable = this.tilesTable;
			
			destInst.isDBConfig = this.isDBConfig;
			
			destInst.tileImageWidth = this.tileImageWidth;
			
			destInst.tileImageHeight = this.tileImageHeight;
			
			destInst.originalXmlDef = this.originalXmlDef;
			
			destInst.customTags = this.customTags;
			
			destInst.clientSideTileAccessType = this.clientSideTileAccessType;
			
		 return destInst;
		 
	}

    /**
     * To obtain full tile layer configuration string
     */
	public String getFullXMLString()
	{
		StringBuffer strBuf = new StringBuffer(1000);
		strBuf.append("<map_tile_layer name=\"" + mapSourceName + "\" ");
		strBuf.append("image_format=\"" + getImageFormatString() + "\" ");
		strBuf.append("http_header_expires=\"" + httpHeaderExpires + "\" ");
		// Attributes appear only when they differ from the defaults applied in init. These are
		// fetch_larger_tiles only when false, threads only above 1, and delay_requests only when
		// false.
		strBuf.append((!fetchUpperLevelTile? "fetch_larger_tiles=\"" + fetchUpperLevelTile + "\" ":""));
		strBuf.append((concurrentThreads > 1? "concurrent_fetching_threads=\"" + concurrentThreads + "\" ":""));
		strBuf.append((!delayRequests? "delay_requests=\"false\" ":""));
		strBuf.append(">" + "\n");			

		// copy right
		if (copyright != null)
		{
			strBuf.append("   <copyright>");
			strBuf.append("<![CDATA[" + copyright + "]]>");
			strBuf.append("</copyright>");
		}
		
		if(customTags != null && !customTags.isEmpty())
		{
			strBuf.append("   <custom_tags>" + "\n");
			Enumeration keyEnum = customTags.keys();
			while(keyEnum.hasMoreElements())
			{
				String tagName = (String)keyEnum.nextElement();
				strBuf.append("      <tag>" + "\n");
				strBuf.append("         <name>" + tagName + "</name>" + "\n");
				strBuf.append("         <value>" + "<![CDATA[" + (String)customTags.get(tagName) + "]]>" + "</value>" + "\n");
				strBuf.append("      </tag>" + "\n");
			}
			
			strBuf.append("   </custom_tags>" + "\n");
		}
		
		if(isInternal)
			strBuf.append(getInternalMapSourceXMLString());
		else
			strBuf.append(getExternalMapSourceXMLString());
	
		strBuf.append(getCacheStorageXMLString());
		
		// tile_image is always written, with -1 when no size was configured.
		strBuf.append(coordinateSystem.toXMLString(false) + "\n");
		
		strBuf.append("   <tile_image width=\"" + tileImageWidth + "\" height=\"" + tileImageHeight + "\"/>" + "\n");
		
		if(cacheBound != null)
			strBuf.append("   <tile_bound><coordinates>" + cacheBound.getMinX() + "," +
											  cacheBound.getMinY() + "," +
											  cacheBound.getMaxX() + "," +
											  cacheBound.getMaxY() + "</coordinates></tile_bound>" + "\n");
		
		strBuf.append(zoomLevels.toFullXMLString() + "\n");

		if(securityConstraint != null)
			strBuf.append(securityConstraint.toXMLString() + "\n");
		
		strBuf.append("</map_tile_layer>");
		
		return strBuf.toString();		
	}
	
	/**
	 * To obtain internal map source definition in XML representation 
	 */
	private String getInternalMapSourceXMLString()
	{
		StringBuffer strBuf = new StringBuffer(200);
		if(dataSource == null)
			strBuf.append("   <internal_map_source");
		else
			strBuf.append("   <internal_map_source data_source=\"" + dataSource 
				+ "\" base_map=\"" + baseMap + "\"");
		// Only non-default values are written, so a file without these attributes reloads with the
		// same defaults.
		if(!antiAliasOn) 
			strBuf.append(" antialias=\"false\"");
		// "none" is the value loadInternalMapSourceDef reads back as transparent.
		if(transparent) strBuf.append(" bgcolor=\"none\"");
		else if(backGroundColor != null)
			strBuf.append(" bgcolor=\"#" + Integer.toHexString(backGroundColor.getRGB()).substring(2) + "\"");
		
		strBuf.append("/>" + "\n");
		return strBuf.toString();
	}
	
	/**
	 * To obtain external map source definition in XML representation 
	 */
	private String getExternalMapSourceXMLString()
	{
		return getExternalMapSourceXMLString(false);
	}

	
	private String getExternalMapSourceXMLString(boolean clientSideConfig)
	{
		StringBuffer strBuf = new StringBuffer(400);
		strBuf.append("   <external_map_source ");
		if(!clientSideConfig)
		{
			strBuf.append("url=\"" + this.externalMapServiceURL + 
					      (httpMethod != null? ("\" request_method=\"" + httpMethod):"") +
						  "\" timeout=\"" + this.timeout + 
						  (this.adapterClass != null? ("\" adapter_class=\"" + this.adapterClass):"") + 
						  (this.adapterClassPath != null? ("\" adapter_class_path=\"" + this.adapterClassPath):"") + 
						  "\"");
			if(this.proxyHost != null && 
					proxyHost.trim().length() > 0)
				strBuf.append(" proxy_host=\"" + UTFEncoder.UTFEncode(proxyHost) 
							  + "\" proxy_port=\"" + this.proxyPort + "\"");
			strBuf.append(" transparent=\"" + this.transparent + "\"");
			strBuf.append(" clipping_buffer=\"" + this.clippingBuffer + "\"");
		}
		if(clientSideTileAccessType != null)
			strBuf.append(" builtin_tile_layer=\"" + clientSideTileAccessType + "\"");			
		strBuf.append(">" + "\n");		
		if(extMapAdapterProp != null && !extMapAdapterProp.isEmpty())
		{
			strBuf.append("     <properties>" + "\n");
			Enumeration keyEnum = extMapAdapterProp.keys();
			while(keyEnum.hasMoreElements())
			{
				String key = (String) keyEnum.nextElement();
				strBuf.append("       <property name=\"" + key + 
							  "\" value=\"" + UTFEncoder.UTFEncode((String)extMapAdapterProp.get(key))
							  + "\"" + "/>" + "\n");
			}
			strBuf.append("     </properties>" + "\n");			
		}
		strBuf.append("   </external_map_source>" + "\n");
		return strBuf.toString();	
	}
	
	/**
	 * To obtain cache storage definition in XML representation 
	 */
	private String getCacheStorageXMLString()
	{
		if(storeTilesInDB()) return "";
		
		StringBuffer strBuf = new StringBuffer(150);
		strBuf.append("   <tile_storage root_path=\"" + cacheRoot + "\"");
		if(this.maxCacheSizeString != null)
			strBuf.append(" max_cache_size=\"" + maxCacheSizeString + "\"");
		if(this.baseURL != null && baseURL.length() > 0)
			strBuf.append(" base_url=\"" + baseURL + "\"");
		strBuf.append("/>" + "\n");
		return strBuf.toString();
	}
	
	/**
	 * This adapterClassPath could be a null, a '' or '\\mvbuiltin' all excluding its real use.
	 */
	public boolean adapterClassPathIsEmpty()
	{
		// The literal compares against two backslashes followed by mvbuiltin, matched in any case.
		// A null, blank or that value all count as no jar path.
		return adapterClassPath == null || adapterClassPath.trim().length() == 0 ||
			   adapterClassPath.equalsIgnoreCase("\\\\mvbuiltin");
	}
	
	
	private void deleteAllTiles()
	{
		// Call tileStorage to delete all tiles
		tileStorage.deleteAllTiles();
	}
	
	
	/**
	 * Check a zoom level against old cache instance config
	 * Because of the change in the zoom level configuration
	 * the tiles may have to be partially or fully deleted
	 * New tile will be created on request
	 */
	private void  checkZoomLevel(CacheInstanceConfig oldConfig, int level)
	{
		// A level the old config never had has no cached tiles, so nothing needs deleting.
		if (level >= oldConfig.getZoomLevels().getZoomLevelsCount())
			return;  // old zoom level
		
		if (level >= zoomLevels.getZoomLevelsCount() 
			|| !zoomLevels.getZoomLevel(level).equals(oldConfig.getZoomLevels().getZoomLevel(level)))
		{
			
			// zoom level has been deleted or modified  Delete tiles
			// at this zoom level
			
			// obtain a zoom level
			ZoomLevelDefinition zld = zoomLevels.getZoomLevel(level);
			// For a level removed from the new config, the old definition is used to locate the
			// tiles to delete.
			if(zld == null) zld = oldConfig.getZoomLevels().getZoomLevel(level);
			if(zld == null) return;
			
			// delete tiles of this zoom level
			try
			{
				log.log(Level.FINEST, "Delete tiles for zoom level " + 
						 level + ".");
				this.tileStorage.deleteTiles(zld, null, null);
			}
			catch(OMSException e)
			{
				log.warning("Error when deleting tiles. (" + this.getFullName() + ", " + level + ")");
			}
		}
	}
	
	/**
	 * To obtain a full name of tile layer
	 * 
	 * @return data source name and tile layer name joined by a dot
	 */
	public String getFullName()
	{
		return this.dataSource + "." + this.mapSourceName;
	}
	
	/**
	 * Converts cache instance configuration to MapRequest XML
	 * 
	 * @return <map_request/> of the tile layer
	 */
	public String getMapRequestXML() throws OMSException
	{		
		MapRequest baseRequest = getMapRequest();
		// Fixed device size and query window are set on the shared base request before
		// serialising. This changes the request that getMapRequest caches.
		baseRequest.setDeviceSize(new Dimension(256, 256));
		baseRequest.setQueryWindow(0.0, 0.0, 100.0, 100.0);
		String xml = baseRequest.toXMLString();
		// Text before "<map_request" is dropped, so the result can be embedded inside another
		// element.
		int i = xml.indexOf("<map_request");
		String str = xml.substring(i);
		if(dynamicStylesXML == null) return str;
		i = str.indexOf("</map_request>");
		// Dynamic styles go inside the request, just before its closing tag.
		return str.substring(0, i) + dynamicStylesXML + "</map_request>";
	}
	
	/**
	 * set copyright
	 * 
	 * @param copyrightNode copyrightNode
	 * @throws OMSException OMSException
	 */
	private void loadCopyright(Node copyrightNode) throws OMSException
	{
		copyright =  getNodeValue(copyrightNode);
	}
	
	/**
	 * set custom tags
	 * 
	 * @param tagsNode tagsNode
	 * @throws OMSException OMSException
	 */
	private void loadCustomTags(Node tagsNode) throws OMSException
	{
		NodeList tagList = ((XMLElement) tagsNode).getChildrenByTagName("tag");		
		customTags = new Properties();
		// Tags missing either a name or a value are skipped. A repeated name keeps the last value.
		for (int k = 0; k < tagList.getLength(); k ++)
		{
			XMLElement tagNode = (XMLElement) tagList.item(k);
			NodeList nodeList = tagNode.getChildrenByTagName("name");
			String tagName = null;
			String tagValue = null;
			if((nodeList != null) && (nodeList.getLength() > 0))
			{
				tagName = getNodeValue(nodeList.item(0));
			}
			
			if(tagName != null)
			{
				nodeList = tagNode.getChildrenByTagName("value");						
				if((nodeList != null) && (nodeList.getLength() > 0))
				{
					tagValue = getNodeValue(nodeList.item(0));
				}
			}
			
			if(tagName != null && tagValue != null)
				customTags.put(tagName, tagValue);
		}		
	}
	
	/**
	 * set map request
	 * 
	 * @param mapRequestNode mapRequestNode
	 * @throws OMSException
	 */
	private void loadMapRequest(Node mapRequestNode, XMLElement configElem) throws OMSException
	{
		XMLElement mapReqE = (XMLElement) mapRequestNode;
		mapRequest = XMLHelper4Mapper.convert(mapReqE, null);
		java.io.StringWriter sw = new java.io.StringWriter(1024);
		
		try
		{
			mapReqE.print(sw);
			mapRequest.setOriginalXMLRequest(sw.toString());	
		}
		catch(IOException ie){}
		
		if(mapRequest != null)
		{
			// The name is taken raw here and uppercased later in init. Map-request layers are
			// always transparent.
			mapSourceName = configElem.getAttribute("name");
			dataSource = mapRequest.getMapDataSource();
			transparent = true;
		}
	}
	
  /**
   * Set type of client side tile access
   */
  private void setClientSideTileAccessType(String tileAccessType)
  {
	  if(tileAccessType == null) 
	  {
		  return;
	  }
	  
	  // Only these access types are kept. elocation, mapviewer and custom match in any case, while
	  // the prefixes are case-sensitive. Any other value leaves the layer fetching tiles on the
	  // server.
	  if(tileAccessType.equalsIgnoreCase("elocation") || tileAccessType.equalsIgnoreCase("mapviewer")
		|| tileAccessType.startsWith("google") || tileAccessType.startsWith("yahoo")
		|| tileAccessType.startsWith("bing") || tileAccessType.startsWith("nokia")
		|| tileAccessType.equalsIgnoreCase("custom"))
     	 clientSideTileAccessType = tileAccessType;
  }
  
  /**
   * whether it has client side tile access?
   */
  public boolean isClientSideTileAccess()
  {
	  if(clientSideTileAccessType == null) return false;
	  return true;
  }
  
  public String getCopyright()
  {
	  return this.copyright;
  }
  
  public void setCopyright(String newCopyright)
  {
	  this.copyright = newCopyright;
  }
   
	/**
     * returns node value for a given node. If no value is found, returns null
     * @param node  node to be parsed for its value
     * @return value of the node
     */
    private String getNodeValue(Node node)
    {
    	// Returns the first child that has a value, such as text or CDATA. Element children have
    	// none and are skipped, and the value is not trimmed.
    	NodeList list = ((XMLElement)node).getChildNodes();
        for(int i=0; i<list.getLength(); i++)
        {
            Node child = list.item(i);
            if(child.getNodeValue()!=null)
            {
            	return child.getNodeValue();
            }
        }
        
        return null;
    }
}
