/*
 * Handles administrative requests for the map tile server. Both GET and POST go through doPost,
 * which needs the server instance that MCSServlet starts and, when role enforcement is on, the
 * map_admin role. Each request is parsed into a MapCacheRequest and dispatched on its numeric type
 * to TileAdminTaskManager or MapCacheServer operations. When an operation produces no text, a
 * generic success reply is sent. Otherwise the text is wrapped in a map_tile_server_response
 * element, except client configurations in formats 0 and 2, which are sent as plain text.
 */
package oracle.lbs.mapcache;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.lbs.foi.FOIServlet;
import oracle.lbs.mapcache.admin.AdminRequestTable;
import oracle.lbs.mapcache.admin.TileAdminTask;
import oracle.lbs.mapcache.admin.TileAdminTaskManager;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.mapserver.core.OMSException;
import oracle.mapviewer.share.util.LogFactory;

public class AdminServlet extends HttpServlet
{
  private static final Logger log = LogFactory.getLogger(oracle.mapviewer.share.util.LogFactory.LoggerEnum.MAPCACHE_SERVER);
  public static Logger accessLog = oracle.mapviewer.share.util.LogFactory.getLogger(LogFactory.LoggerEnum.ACCESS);
  
  String webRootPath = null;

  String nlStr = null;

  /**
   * Shared by every instance of this servlet and emptied when the server is restarted through case
   * 6.
   */
  public static AdminRequestTable requestTable = new AdminRequestTable();
  
  public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // GET and POST are handled identically, so admin operations can be issued either way.
    doPost(request, response);
  }
  
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    MapCacheServer server = MCSServlet.server;
    
    // The server is created asynchronously when MCSServlet starts and is set back to null on
    // destroy, so in those windows every admin request gets this error before its parameters are
    // parsed.
    if (server == null)
    {
      MCSServlet.reportError(response, MSBundle.getMsg("MAPVIEWER-06036"), null);
      return;
    }
    
    accessLog.finer("[mcs admin] recevied a request.");
    log.finest("request.getRemoteUser = " + request.getRemoteUser());
    // The role check applies only when enforcement is configured; without it, any caller that
    // reaches this servlet can run these operations.
    if ((MapperConfig.getEnforceSecurityRoleFlag() == true) && (request.isUserInRole("map_admin") != true))
    {
      MCSServlet.reportError(response, MSBundle.getMsg("MAPVIEWER-06037"), null);
      return;
    }
    
    // The encoding has to be set before any parameter is read, which happens first in the
    // parameter dump below or in the MapCacheRequest constructor.
    request.setCharacterEncoding("UTF-8");
    
    // getLevel returns only a level set on this logger itself, so the dump runs only when FINEST
    // is set explicitly, not when it is inherited.
    if (log.getLevel() == Level.FINEST)
    {
      FOIServlet.dumpURLParams(request, log);
    }
    
    try
    {
      MapCacheRequest req = new MapCacheRequest(request);
      String xmlStr = null;
      
      switch (req.requestType)
      {
      // tile admin tasks: copy, preload, delete
      case 2:
      case 3:
      case 4:
        // The returned task id is what later status, remove, resume, stop, restart and estimate
        // requests pass back as adminRequestId.
        TileAdminTask task = TileAdminTaskManager.createNewTask(req);
        xmlStr = "<request_status>Submitted</request_status>\n" +
                 "<request_id>" + task.id + "</request_id>\n" +
                 task.getEstimatesAsXML();
        break;
        
      case 6 :
        server = MCSServlet.server;
        server.restart();
        requestTable.clear();
        break;
  
      case 7 :
        server = MCSServlet.server;
        server.createCacheInstance(req);
        break;
        
      case 8 :
        server = MCSServlet.server;
        server.redefineCacheInstance(req);
        break;
        
      case 9 :
        server = MCSServlet.server;
        server.removeCacheInstance(req);
        break;
        
      case 10 :
        xmlStr = MCSServlet.server.getStatus();
        break;
        
      case 11 :
        xmlStr = "";
        // A non-negative id selects one task, and the reply is empty if it is unknown; a negative
        // id lists every task of the given data source and map source, concatenated. Both paths
        // leave an empty string rather than null, so the reply is an empty response element and
        // not "Succeeded!".
        if (req.adminRequestId >= 0)
        {
          task = TileAdminTaskManager.getTask(req.adminRequestId);
          if (task != null)
            xmlStr = task.toXMLString();
        }
        else
        {
          TileAdminTask[] tasks = TileAdminTaskManager.getTasksForTileLayer(
              req.dataSource,
              req.mapSourceName);
          if (tasks != null)
          {
            for (int i = 0; i < tasks.length; i++)
              xmlStr += tasks[i].toXMLString();
          }
        }
        break;
        
      case 12:
        xmlStr = server.getClientConfig(
            req.mapSourceList,
            req.clientConfigFormat,
            req.requestURL);
        break;
        
      case 14 :
        server.takeCacheOffline(req.dataSource, req.mapSourceName);
        break;
        
      case 15 :
        server.bringCacheOnline(req.dataSource, req.mapSourceName);
        break;
        
      case 18:
        // Cases 18 to 21 share one shape: the boolean from the task manager, true when a task with
        // that id was found, picks the reply text.
        if (req.adminRequestId >= 0)
        {
          if (TileAdminTaskManager.removeTask(req.adminRequestId) == true)
            xmlStr = "Succeeded.";
          else
            xmlStr = "Request not found!";
        }
        break;
        
      case 19:
        if (req.adminRequestId >= 0)
        {
          if (TileAdminTaskManager.resumeTask(req.adminRequestId) == true)
            xmlStr = "Succeeded.";
          else
            xmlStr = "Request not found!";
        }
        break;  
        
      case 20:
        if (req.adminRequestId >= 0)
        {
          if (TileAdminTaskManager.stopTask(req.adminRequestId) == true)
            xmlStr = "Succeeded.";
          else
            xmlStr = "Request not found!";
        }
        break;  
        
      case 21:
        if (req.adminRequestId >= 0)
        {
          if (TileAdminTaskManager.restartTask(req.adminRequestId) == true)
            xmlStr = "Succeeded.";
          else
            xmlStr = "Request not found!";
        }
        break;  
        
      case 22:
        if (req.adminRequestId >= 0)
        {
          task = TileAdminTaskManager.getTask(req.adminRequestId);
          if (task != null)
            xmlStr = task.getEstimatesAsXML();
          else
            xmlStr = "Request not found!";
        }
        break;  
      }
      
      // Null means the branch produced no text, as for cases 6 to 9, 14 and 15, and for any type
      // not listed above.
      if (xmlStr == null)
      {
        reportSucceeded(response);
      }
      else
      {
        // client config formats 0 and 2 are sent as plain text
        if (req.requestType == 12 &&
            (req.clientConfigFormat == 0 ||
             req.clientConfigFormat == 2))
          MCSServlet.sendTextResponse(xmlStr, response, null);
        else
          sendXMLResponse(xmlStr, response);
      }
    }
    catch(OMSException e)
    {
      MCSServlet.reportException(response, e, log, null);
    }
  }

  private void reportSucceeded(HttpServletResponse response) throws IOException
  {
    sendXMLResponse("Succeeded!", response);
  }
  
  /**
   * The writer is closed after the closing tag, so nothing can be appended to the response
   * afterwards.
   */
  private void sendXMLResponse(String xml, HttpServletResponse response) throws IOException
  {
    response.setContentType("text/xml; charset=UTF-8");  
    PrintWriter out = response.getWriter();
    out.println("<map_tile_server_response>");      
    out.println(xml);
    out.println("</map_tile_server_response>");      
    out.close();
  }
}
