/*
 * Stand-in for the host map server's start-up servlet: reads the host configuration when the
 * web application starts and marks the host as up; answers which data sources and base maps
 * exist, who the authenticated user of a request is, and hands out the platform MBean server.
 */
package oracle.lbs.mapserver;

import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oracle.lbs.mapserver.core.MapperConfig;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.UserIdentity;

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

  /**
   * The names of the data sources of the host configuration.
   */
  public String[] listDataSourceNames()
  {
    MapperConfig.DataSource[] sources = RealWorker.getConfig().getDataSources();
    List<String> names = new ArrayList<String>();
    if (sources != null)
      for (MapperConfig.DataSource ds : sources)
        if (ds != null && ds.name != null)
          names.add(ds.name);
    return names.toArray(new String[0]);
  }

  /**
   * Whether the host configuration has a data source of this name (ignoring case).
   */
  public boolean mapDataSourceExists(String name)
  {
    if (name == null)
      return false;
    for (String ds : listDataSourceNames())
      if (ds.equalsIgnoreCase(name.trim()))
        return true;
    return false;
  }

  /**
   * The names (upper case) of the base maps in USER_SDO_MAPS of a data source.
   */
  public String[] listMaps(String dataSource) throws OMSException
  {
    if (!mapDataSourceExists(dataSource))
      throw new OMSException("Data source not found: " + dataSource);
    Connection conn;
    try
    {
      conn = DSUtil.getDBConnection(dataSource.trim(), null);
    }
    catch (Exception e)
    {
      throw new OMSException("Cannot connect to data source " + dataSource + ": "
                             + e.getMessage(), e);
    }
    if (conn == null)
      throw new OMSException("Cannot connect to data source " + dataSource);
    try
    {
      List<String> names = new ArrayList<String>();
      PreparedStatement ps = conn.prepareStatement("select NAME from USER_SDO_MAPS order by NAME");
      try
      {
        ResultSet rs = ps.executeQuery();
        while (rs.next())
          if (rs.getString(1) != null)
            names.add(rs.getString(1).trim().toUpperCase(Locale.ROOT));
      }
      finally
      {
        ps.close();
      }
      return names.toArray(new String[0]);
    }
    catch (SQLException e)
    {
      throw new OMSException("Cannot list the base maps of data source " + dataSource + ": "
                             + e.getMessage(), e);
    }
    finally
    {
      try
      {
        conn.close();
      }
      catch (SQLException e)
      {
        // nothing more can be done with a connection that does not close
      }
    }
  }

  /**
   * The platform MBean server.
   */
  public static MBeanServer getMBeanServer()
  {
    return ManagementFactory.getPlatformMBeanServer();
  }

  /**
   * The authenticated user of the request (the container's remote user; none for an anonymous
   * request).
   */
  public static UserIdentity getAuthenticatedUserIds(HttpServletRequest request, Logger logger)
  {
    String user = request.getRemoteUser();
    if (user != null && logger != null)
      logger.finest("Authenticated user: " + user);
    return new UserIdentity(user);
  }
}
