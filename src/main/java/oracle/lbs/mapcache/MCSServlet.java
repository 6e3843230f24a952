/*
 * Serves public map tile server requests and holds the process-wide MapCacheServer instance that
 * AdminServlet also reads. init prepares a default cache directory, then builds the server on a
 * background thread, so requests that arrive before it is ready, or after destroy, get an error
 * from the null check in doPost. doPost parses each request, counts it by type in static counters,
 * and either streams image bytes or sends text, which foiUtil.getJSWrapper wraps using the
 * callback_id parameter. The static reportError, reportException and sendTextResponse helpers are
 * shared with AdminServlet.
 */
package oracle.lbs.mapcache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.lbs.foi.FOIServlet;
import oracle.lbs.foi.foiUtil;
import oracle.lbs.mapcache.admin.TileAdminTaskManager;
import oracle.lbs.mapcache.config.CacheServerConfig;
import oracle.lbs.mapcache.messages.MessagesBundle;
import oracle.lbs.mapcache.util.JSONGeometryUtil;
import oracle.lbs.mapcache.util.Util;
import oracle.lbs.mapserver.core.InfoWorker;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.oms;
import oracle.lbs.mbeans.MCSConfig;
import oracle.lbs.util.ServerInitListener;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.ds.DSManager;
import oracle.spatial.geometry.JGeometry;

import org.apache.commons.lang.exception.ExceptionUtils;

public class MCSServlet extends HttpServlet
{
  private static Logger log = LogFactory.getLogger(
      oracle.mapviewer.share.util.LogFactory.LoggerEnum.MAPCACHE_SERVER);
  private static Logger accessLog = LogFactory.getLogger(LogFactory.LoggerEnum.ACCESS);
  
  static String webRootPath = null;
  /**
   * Set once from the first request served and not recomputed after that.
   */
  public static String baseURL = null;
  
  String nlStr = null;
  
  /**
   * Stays null until ColdStart finishes, and also if startup fails; destroy sets it back to null.
   */
  public static MapCacheServer server = null;
  
  /**
   * Per-type request totals since the class was loaded; nothing in this class resets them.
   */
  public static long numTileUrlRequests = 0;
  public static long numTileImageRequests = 0;
  public static long numClientCfgRequests = 0;
  public static long numCacheStatusRequests = 0;
  public static long numCSTransformRequests = 0;
  public static long numInfoMessagesRequests = 0;
  public static long numThemeRegisterRequests = 0;
  
  /**
   * Builds the server off the servlet init thread so deployment does not wait for it. loadTasks
   * runs only if the constructor succeeds, because an OMSException jumps straight to the catch and
   * leaves server null.
   */
  static class ColdStart implements Runnable
  {
    public void run()
    {
      try
      {
        server = new MapCacheServer(webRootPath);
        
        TileAdminTaskManager.loadTasks();
        log.info("*** Oracle MapTileServer started. ***");
      }
      catch (OMSException e)
      {
        log.severe("!!! Oracle MapTileServer FAILED to start. !!!");
      }
    }
  }
    
  public void init(ServletConfig cfg) throws ServletException
  {
    super.init(cfg);
    // try to guess the deployment root of the MapViewer context
    webRootPath = ServerInitListener.getPrivateRootFolder();
    
    log.info("MapTileServer root path:  " + webRootPath);
    
    // No separator is inserted before "tilecache", so the root path must end with one for the
    // directory to nest under it.
    String defaultCacheRoot = webRootPath + "tilecache" + File.separator;
    
    try
    {
      Util.createDirectory(defaultCacheRoot);
    }
    catch (OMSException e)
    {
      log.log(Level.SEVERE, "Map tile server failed to start!", e);
      // Returning here skips both the ColdStart thread and the MBean registration, so server stays
      // null and every request gets the startup error.
      return;      
    }
    
    // A cache root that is already configured is kept; the computed directory is only a fallback.
    if (CacheServerConfig.defaultCacheRoot == null)
      CacheServerConfig.defaultCacheRoot = defaultCacheRoot;
    
    nlStr = System.getProperty("line.separator");
    
    Thread th = new Thread(new ColdStart());
    th.start();
    
    // Registration problems are only logged as warnings and do not stop the servlet from starting.
    try
    {
        MBeanServer mbs = oms.getMBeanServer();
        
        if ( mbs != null )
        {
          MCSConfig mbean = new MCSConfig();
          
          log.info("mbean domain: " + mbs.getDefaultDomain());
          mbs.registerMBean(
              mbean, 
              new ObjectName(
                  mbs.getDefaultDomain() + ":name=MCSConfig"));
          log.info("MCSConfig mbean registered.");
        } else
        {
            log.warning("Cannot get MBeanServer instance.");
        }
    } 
    catch( Throwable t)
    {
        log.warning(t.getMessage());
    }
  }
  
  public void destroy()
  {
    if (server == null)
    {
      log.severe("No server instance found. MapTileServer didnt start properly?");
    }
    else
    {
      // Nulling the field after shutdown makes any later request fail the null check in doPost
      // instead of using a stopped server.
      server.shutdown();
      server = null;
    }
    
    log.severe("!!! Oracle MapTileServer destroyed. !!!");
  }

  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    doPost(request, response);
  }
  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    request.setCharacterEncoding("UTF-8");
    // The callback id is read before the null check so that even the startup error is wrapped for
    // the caller.
    String jsonpCallbackId = request.getParameter("callback_id");
    if ( server == null )
    {
        reportError(response, MSBundle.getMsg("MAPVIEWER-06036"), jsonpCallbackId);
        return;
    }
    
    if(log.getLevel() == Level.FINEST)
      FOIServlet.dumpURLParams(request, log);
    
    if (baseURL == null)
      baseURL = getBaseURL(request);
    
    String xmlStr = null;
    
    try
    {
      MapCacheRequest req = new MapCacheRequest(request);
      
      String reqStr = req.toXMLString();
      
      // The access log shows at most the first 15 characters of the request text; a 40-character
      // request logs 15 characters followed by " ...".
      int reqStrLength = 0;
      if(reqStr != null)
      {
        reqStrLength = reqStr.length();
        if(reqStrLength > 15)
        {
          reqStrLength = 15;
        }
      }
      
      accessLog.finer("[mcs] recevied request: " + (reqStr != null ? reqStr.substring(0, reqStrLength) : "null") + " ...");
      log.finer(reqStr);
      
      switch (req.requestType)
      {
      // map image and tile requests
      case 0 :
      case 1 :
        numTileImageRequests++;
        // The stream is handed to streamImageData, which closes it on every path, including an
        // unknown format.
        InputStream imageStream = server.getMapImageStream(req);
        streamImageData(response, imageStream, req);        
        break;
        
      case 10 :
        numCacheStatusRequests++;
        xmlStr = server.getStatus();
        sendTextResponse(xmlStr, response, jsonpCallbackId);
        break;
        
      case 12:
        numClientCfgRequests++;
        xmlStr = server.getClientConfig(
            req.mapSourceList,
            req.clientConfigFormat,
            req.requestURL);
        sendTextResponse(xmlStr, response, jsonpCallbackId);        
        break;
        
      case 13 :
        numTileUrlRequests++;
        xmlStr = server.getTileURL(req);
        sendTextResponse(xmlStr, response, jsonpCallbackId);
        break;
        
      case 16:
        numCSTransformRequests++;
        xmlStr = transformCS(req);
        sendTextResponse(xmlStr, response, jsonpCallbackId);
        break;
      
      case 23:
        numInfoMessagesRequests++;
        xmlStr = MessagesBundle.getInfoMessages(req.locale);
        sendTextResponse(xmlStr, response, jsonpCallbackId);
        break;
          
      case 24:
        numThemeRegisterRequests++;
        xmlStr = server.registerThemeTileCache(req);
        sendTextResponse(xmlStr, response, jsonpCallbackId);
        break;
      }
    }
    catch(OMSException e)
    {
      reportException(response, e, log, jsonpCallbackId);
    }
    catch (Exception e2)
    {
      log.log(Level.SEVERE, "", e2);
      reportException(response, e2, log, jsonpCallbackId);
    }
  }
  
  private void sendHTMLResponse(String xml, HttpServletResponse response) throws IOException
  {
    response.setContentType("text/html; charset=UTF-8");  
    PrintWriter out = response.getWriter();
    out.println(xml);
    out.close();
  }
  
  /**
   * Errors while writing are printed to standard error and not rethrown, so callers can return
   * right after calling this.
   */
  public static void reportError(HttpServletResponse response, String message, String jsonpCallbackId)
  {
    try 
    {
        response.setContentType("text/plain; charset=UTF-8");
        PrintWriter out = response.getWriter();
        out.print(foiUtil.getJSWrapper(message, jsonpCallbackId));
        out.close();
    } 
    catch (Exception ex) 
    {
        ex.printStackTrace(System.err);
    }
  }
  
  public static void reportException(HttpServletResponse response, Exception e, Logger logger, String jsonpCallbackId)
  {
    PrintWriter out = null;
    response.setContentType("text/xml; charset=UTF-8");    
    // The full stack trace is captured here but logged only at FINEST; the warning carries the
    // wrapped response text.
    String stackTrace = ExceptionUtils.getFullStackTrace(e);
    // ExceptionUtils.getRootCause returns null when there is no nested cause, in which case the
    // exception's own message is used.
    Throwable t = ExceptionUtils.getRootCause(e);
    if ( t == null )
      t = e;

    String errMessage = "MCSServlet:"+t.getMessage();
    try
    {
      out = response.getWriter();
      if (errMessage == null || errMessage.length() == 0)
        errMessage = "Cannot determine root cause. Please check MapViewer server log files.";

      String responseText = foiUtil.getJSWrapper("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mcs_error>" + errMessage + "</mcs_error>", jsonpCallbackId);
      out.println(responseText);
      if (logger != null)
      {
        log.log(Level.WARNING, responseText);
        log.log(Level.FINEST, stackTrace);

      }
    }
    catch(Exception e1)
    {
      e1.printStackTrace(System.err);
    }
    finally
    {
      if(out != null)
      {
        out.close();
      }
    }
  }
  
  public static void sendTextResponse(String text, HttpServletResponse response, String jsonpCallbackId) throws IOException
  {
    response.setContentType("text/plain; charset=UTF-8");    
    PrintWriter out = response.getWriter();
    out.println(foiUtil.getJSWrapper(text, jsonpCallbackId));
    out.close();
  }
  
  private void streamImageData(HttpServletResponse response, InputStream inputStream, MapCacheRequest req)
  {
    // Only formats 7, 14, 22 and 26 map to a content type. Any other format closes the input and
    // returns without writing a body.
    int f = req.imageFormat;
    if(f == 7)
      response.setContentType("image/gif");
    else if(f == 14 || f == 26)
      response.setContentType("image/png");
    else if(f == 22)
      response.setContentType("image/jpeg");
    else
    {
      log.severe("cannot stream image data with unknown format");
      try{inputStream.close();}catch(Exception e){}
      return;
    }
    
    // A positive value is read as hours: 2 gives an Expires header 7,200,000 ms after now. Zero
    // disables caching, and a negative value adds no caching headers.
    if(req.httpHeaderExpires > 0)
      response.setDateHeader("Expires", (java.lang.System.currentTimeMillis() +  (long)(req.httpHeaderExpires * 3600 * 1000)));
    else if(req.httpHeaderExpires == 0)
    {
      response.addHeader("Cache-Control", "no-cache");
      response.addHeader("Expires", "Mon, 26 Jul 1997 05:00:00 GMT"); // anything in the past
    }
    
    OutputStream outStream = null;
    try
    {
      outStream = response.getOutputStream();
      
      // Copies in 2048-byte blocks until read returns 0 or -1 at end of stream.
      byte[] block = new byte[2048];
      int bytesRead = inputStream.read(block);
      while(bytesRead > 0)
      {
        outStream.write(block, 0, bytesRead);
        bytesRead = inputStream.read(block);
      }
    }
    catch(IndexOutOfBoundsException e)
    {
      
    }
    catch(IOException ioe)
    {
      // IO failures while writing are logged only at FINER; other exceptions are logged as severe,
      // and none of them reach the caller.
      log.finer(ioe.getMessage());
    }
    catch(Exception e)
    {
      log.severe(e.getMessage());
    }
    finally
    {
      // Each close and flush has its own try, so a failure in one still lets the others run.
      try{inputStream.close();}catch(Exception e){}
      try{if(outStream != null) outStream.flush();}catch(Exception e){}
      try{if(outStream != null) outStream.close();}catch(Exception e){}
    }
  }
  
  /**
   * The scheme is always http, whatever scheme the request used; server name, port and context
   * path come from the request.
   */
  String getBaseURL(HttpServletRequest req)
  {
    return "http://" + 
      req.getServerName() + ":" + 
      req.getServerPort() + 
      req.getContextPath();
  }
  
  public static String transformCS(MapCacheRequest req) throws OMSException
  {
    String retVal = "";
    if(req.geometry == null)
      throw new OMSException("Geometry is null or invalid.");
    log.finest("Transform geometry " + req.geometry.toStringFull() + " to " + req.dstSrid);
    // The source SRID comes from the geometry itself and is converted to dstSrid against the
    // request's data source.
    JGeometry transformedGeom = InfoWorker.processSRIDConversion(req.dataSource, req.geometry, req.dstSrid);
    SRSCache srsCache = DSManager.getSRSCache(req.dataSource);
    // A missing SRS cache or an unknown target SRID leaves coordSysType at 5.
    SRS targetSRS = srsCache != null ? srsCache.get(req.dstSrid) : null;
    // coordinate system type 2 (projected) uses 1, anything else 5
    int coordSysType = 5;
    if (targetSRS != null && targetSRS.getCoordSysType() == 2)
      coordSysType = 1;
    
    // Format 1 selects JSON output, the only branch that uses coordSysType; any other format uses
    // foiUtil's string form.
    if(req.geometryFormat == 1)
    {
      retVal = JSONGeometryUtil.geometryToString(transformedGeom, coordSysType);
    }
    else
    {
      retVal = foiUtil.geometryToString(transformedGeom);
    }    
    return retVal;
  }
}
