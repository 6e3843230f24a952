/*
 * Stand-in for the host map server's start-up servlet: reads the host configuration when the
 * web application starts and marks the host as up.
 */
package oracle.lbs.mapserver;

import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import oracle.lbs.mapserver.core.RealWorker;
import oracle.mapviewer.share.util.LogFactory;

public class oms extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPVIEWER);

  public static oms server;

  public void init() throws ServletException
  {
    String dataSource = RealWorker.getConfig().getDefaultDataSource().name;
    server = this;
    log.info("Map server host is up; default data source: " + dataSource);
  }
}
