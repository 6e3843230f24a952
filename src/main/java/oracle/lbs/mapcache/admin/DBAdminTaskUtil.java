/*
 * Reads, inserts, updates and deletes rows of the user_sdo_tile_admin_tasks view, each scoped to
 * TileAdminTask.submittedBy. Loading turns each row into a TileAdminTask, registers the valid ones
 * with TileAdminTaskManager and queues those that ask to be rescheduled. The write methods share
 * one pattern. Each returns early when the manager reports no tasks view and opens a connection
 * with autocommit off. It runs one statement, then commits and closes in finally before rethrowing
 * any SQLException it held.
 */
package oracle.lbs.mapcache.admin;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleResultSet;
import oracle.lbs.mapcache.config.ConfigLoader;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.OMSException;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.JSDOGeometry;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.ds.FileDataSource;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

class DBAdminTaskUtil
{
  static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);
  
  /**
   * Static and synchronized, so only one load runs at a time. A file data source yields no tasks.
   * A read that still fails after the retries ends in an OMSException. A failure to get the
   * connection is only logged.
   */
  public static synchronized Hashtable loadTasksFromDataSource(String dataSource)
    throws OMSException
  {
    Hashtable taskTable = new Hashtable();
    if (((Object) DSManager.get(dataSource) instanceof FileDataSource)) {
      return taskTable;
    }
    
    // Rows come back in ascending id order, so tasks are registered and scheduled in that order.
    String sql = "select ID, DESCRIPTION, SUBMITTED_BY, CACHED_MAP_NAME, TYPE, BOUND, ZOOM_LEVELS, SCHEDULE, STATUS, PROGRESS from user_sdo_tile_admin_tasks where submitted_by=? order by id";
    boolean success = true;
    Connection connection = null;
    try {
      connection = DSUtil.getDBConnection(dataSource, null);
      if (connection != null) {
        connection.setAutoCommit(false);
      }
      // There are up to three attempts, five seconds apart. Attempt 0 runs at once. If it fails
      // with error code 54, attempt 1 waits 5000 ms first. A third code-54 failure sets success
      // false, so at most 10 s is spent waiting.
      boolean retry = true;
      int maxTrials = 3;
      int waitInterval = 5000;
      for (int loop = 0; (loop < maxTrials) && (retry); loop++)
      {
        if (loop > 0) {
          try {
            Thread.sleep(waitInterval);
          }
          catch (Exception ignored) {}
        }
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
          // retry is cleared before each attempt, so only the code-54 branch below can ask for
          // another pass.
          retry = false;
          // 1003 and 1008 are the JDBC constants TYPE_FORWARD_ONLY and CONCUR_UPDATABLE.
          ps = connection.prepareStatement(sql, 1003, 1008);
          ps.setString(1, TileAdminTask.submittedBy);
          rs = ps.executeQuery();
          while (rs.next()) {
            long id = rs.getLong(1);
            String description = rs.getString(2);
            String submittedBy = rs.getString(3);
            String cachedMapName = rs.getString(4);
            String type = rs.getString(5);
            
            // BOUND is read as raw bytes and parsed by JSDOGeometry. A parse failure is logged and
            // the task is built with a null bound rather than skipped.
            byte[] clobData = ((OracleResultSet)rs).getBytes(6);
            JSDOGeometry bound = null;
            try {
              bound = JSDOGeometry.loadFromDB(clobData);
            } catch (Exception e) {
              log.warning("Cannot load admin bound from database.(" + dataSource + "." + cachedMapName + ")");
              
              log.log(Level.FINEST, e.getMessage(), e);
            }
            
            Array zoomOracleArray = rs.getArray(7);
            // ZOOM_LEVELS arrives as a SQL array of BigDecimal. A null array leaves zoomLevels
            // null, and intValue drops any fraction, e.g. 3.0 gives 3.
            java.math.BigDecimal[] zoomLevelObjArray = zoomOracleArray == null ? null : (java.math.BigDecimal[])zoomOracleArray.getArray();
            int[] zoomLevels = null;
            if (zoomLevelObjArray != null) {
              zoomLevels = new int[zoomLevelObjArray.length];
              for (int i = 0; i < zoomLevelObjArray.length; i++) {
                zoomLevels[i] = zoomLevelObjArray[i].intValue();
              }
            }
            Clob scheduleClob = rs.getClob(8);
            String schedule = null;
            if (scheduleClob != null) {
              schedule = ConfigLoader.readStringFromCLOB(scheduleClob);
            }
            String status = rs.getString(9);
            
            Clob progressClob = rs.getClob(10);
            String progress = null;
            if (progressClob != null) {
              progress = ConfigLoader.readStringFromCLOB(progressClob);
            }
            TileAdminTask task = null;
            try
            {
              // An OMSException from the constructor is logged and leaves task null, so only that
              // row is skipped and the load goes on.
              task = new TileAdminTask(id, type, submittedBy, description, dataSource, cachedMapName, bound, zoomLevels, schedule, status, progress);

            }
            catch (OMSException e)
            {
              log.warning("Invalid admin task. (id:" + id + ", datasource:" + dataSource + ")");
              
              log.warning(e.getMessage());
            }
            if (task != null && task.isValid()) {
              TileAdminTaskManager.taskTable.addTask(task);
              if (task.shouldReschedule()) {
                try
                {
                  // A scheduled task still marked as being processed is reset to WAITING and
                  // written back before it is queued again, so the stored status matches the
                  // queued task.
                  if ((task.schedule != null) && 
                    (task.isBeingProcessed()))
                  {
                    task.setStatus(TileAdminTask.WAITING);
                    TileAdminTaskManager.updateTask(task);
                  }
                  TileAdminTaskManager.scheduler.scheduleTask(task);
                }
                catch (OMSException e) {
                  log.log(Level.SEVERE, "Failed to schedule task." + task.toXMLString(), e);
                }
              } } }
        } catch (SQLException e) { if (e.getErrorCode() == 54)
          {
            if (loop < maxTrials - 1) {
              retry = true;
            } else {
              log.info("Cannot read USER_SDO_TILE_ADMIN_TASKS view from database.(" + dataSource + ")");
              success = false;
            }
          }
          else
          {
            log.info("Cannot read USER_SDO_TILE_ADMIN_TASKS view from database.(" + dataSource + ")");
            
            success = false;
          }
        }
        finally {
          try {
            if (rs != null) {
              rs.close();
            }
          }
          catch (Exception ignored) {}
          try {
            if (ps != null) {
              ps.close();
            }
          }
          catch (Exception ignored) {}
          // With autocommit off, committing after every attempt ends that attempt's transaction
          // before any retry starts.
          try {
            if (connection != null) {
              connection.commit();
            }
          }
          catch (Exception ignored) {}
        }
      }
    } catch (SQLException e) {
      log.severe("Failed to get database connection. (" + dataSource + ")");
      
      log.log(Level.SEVERE, e.getMessage(), e);
    } finally {
      try {
        connection.close();
      } catch (Exception ignored) {}
    }
    // Only read failures reach this throw. A connection failure was logged above and the table is
    // returned.
    if (!success) {
      throw new OMSException(MSBundle.getMsg("MAPVIEWER-06018"));
    }
    return taskTable;
  }
  
  /**
   * Adds the task as a new row and stores the generated id in task.id. Nothing is done when the
   * manager reports no tasks view for the task's data source.
   */
  public static void insertTask(TileAdminTask task) throws SQLException {
    if (!TileAdminTaskManager.tasksViewExists(task.dataSource)) {
      return;
    }
    
    SQLException exception = null;
    Connection connection = null;
    OracleCallableStatement stmt = null;
    try {
      connection = DSUtil.getDBConnection(task.dataSource, null);
      if (connection != null) {
        connection.setAutoCommit(false);
      }
      // The SDO_NUMBER_ARRAY descriptor lets the int zoom levels be bound as a database array at
      // parameter 5.
      ArrayDescriptor sdoNumberArrayDesc = ArrayDescriptor.createDescriptor("SDO_NUMBER_ARRAY", connection);
      

      String sql = null;
      // With a bound, BOUND is parameter 9 and the returned id is parameter 10. Without one, the
      // id is parameter 9. The binds below follow the same split.
      if (task.bound != null) {
        sql = "begin insert into user_sdo_tile_admin_tasks(DESCRIPTION, SUBMITTED_BY, CACHED_MAP_NAME, TYPE, ZOOM_LEVELS, SCHEDULE, STATUS, PROGRESS, BOUND) values(?, ?, ?, ?, ?, ?, ?, ?, ?) returning id into ?; END;";

      }
      else
      {
        sql = "begin insert into user_sdo_tile_admin_tasks(DESCRIPTION, SUBMITTED_BY, CACHED_MAP_NAME, TYPE, ZOOM_LEVELS, SCHEDULE, STATUS, PROGRESS) values(?, ?, ?, ?, ?, ?, ?, ?) returning id into ?; END;";
      }
      



      stmt = (OracleCallableStatement)connection.prepareCall(sql);
      stmt.setString(1, task.description);
      stmt.setString(2, TileAdminTask.submittedBy);
      stmt.setString(3, task.tileLayerName);
      stmt.setString(4, task.getTypeString());
      ARRAY array = new ARRAY(sdoNumberArrayDesc, connection, task.zoomLevels);
      stmt.setARRAY(5, array);
      stmt.setString(6, task.getScheduleString());
      stmt.setString(7, task.getStatusString());
      stmt.setString(8, task.getProgressString());
      if (task.bound != null) {
        // A circle in a geodetic SRID is replaced on the task itself by a linearized geometry
        // before storing, so the task keeps that form after the insert.
        if ((Util.isGeodetic(task.bound.getSRID())) && (task.bound != null) && (task.bound.isCircle()))
        {

          task.bound = Util.linearizeCircle(task.bound);
        }
        Object[] geomDescriptors = Util.createDBGeomDescriptors(connection);
        Object geom = JGeometry.store(task.bound, connection, geomDescriptors);
        stmt.setObject(9, geom);
      }
      if (task.bound != null) {
        // Type code 2 is java.sql.Types.NUMERIC, read back as the generated id.
        stmt.registerOutParameter(10, 2);

      }
      else
      {
        stmt.registerOutParameter(9, 2);
      }
      stmt.execute();
      task.id = (task.bound != null ? stmt.getLong(10) : stmt.getLong(9));

    }
    catch (SQLException e)
    {
      // The exception is held so commit and close in finally run first, then rethrown.
      log.log(Level.SEVERE, e.getMessage(), e);
      exception = e;
    } finally {
      try { if (stmt != null) stmt.close(); } catch (Exception ignored) {}
      try {
        // Commit runs whether or not the statement succeeded. Commit or close failures are
        // ignored, so only the SQLException from the main block reaches the caller.
        connection.commit();
        connection.close();
      } catch (Exception ignored) {}
    }
    if (exception != null) {
      throw exception;
    }
  }
  
  /**
   * Writes back only description, schedule, status and progress, matching the row on both id and
   * submitter. Layer name, type, zoom levels and bound stay as inserted, and a missing row changes
   * nothing without error.
   */
  public static void updateTask(TileAdminTask task) throws SQLException {
    if (!TileAdminTaskManager.tasksViewExists(task.dataSource)) {
      return;
    }
    
    SQLException exception = null;
    Connection connection = null;
    PreparedStatement ps = null;
    try {
      connection = DSUtil.getDBConnection(task.dataSource, null);
      if (connection != null) {
        connection.setAutoCommit(false);
      }
      String sql = "update user_sdo_tile_admin_tasks set DESCRIPTION=?, SCHEDULE=?, STATUS=?, PROGRESS=? where id=? and submitted_by=?";
      


      ps = connection.prepareStatement(sql);
      ps.setString(1, task.description);
      ps.setString(2, task.getScheduleString());
      ps.setString(3, task.getStatusString());
      ps.setString(4, task.getProgressString());
      ps.setLong(5, task.id);
      ps.setString(6, TileAdminTask.submittedBy);
      ps.execute();
    }
    catch (SQLException e)
    {
      log.log(Level.SEVERE, e.getMessage(), e);
      exception = e;
    } finally {
      try { if (ps != null) ps.close(); } catch (Exception ignored) {}
      try {
        connection.commit();
        connection.close();
      } catch (Exception ignored) {}
    }
    if (exception != null) {
      throw exception;
    }
  }
  
  /**
   * Removes the task's row, matching both id and submitter, so rows of other submitters are not
   * touched. A missing row is not an error.
   */
  public static void deleteTask(TileAdminTask task) throws SQLException {
    if (!TileAdminTaskManager.tasksViewExists(task.dataSource)) {
      return;
    }
    
    SQLException exception = null;
    Connection connection = null;
    PreparedStatement ps = null;
    try {
      connection = DSUtil.getDBConnection(task.dataSource, null);
      if (connection != null) {
        connection.setAutoCommit(false);
      }
      String sql = "delete from user_sdo_tile_admin_tasks where id=? and submitted_by=?";
      


      ps = connection.prepareStatement(sql);
      ps.setLong(1, task.id);
      ps.setString(2, TileAdminTask.submittedBy);
      ps.execute();
    }
    catch (SQLException e)
    {
      log.log(Level.SEVERE, e.getMessage(), e);
      exception = e;
    } finally {
      try { if (ps != null) ps.close(); } catch (Exception ignored) {}
      try {
        connection.commit();
        connection.close();
      } catch (Exception ignored) {}
    }
    if (exception != null) {
      throw exception;
    }
  }
}
