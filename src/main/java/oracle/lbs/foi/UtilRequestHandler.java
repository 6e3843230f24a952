/*
 * Computes the length or area of a JGeometry by running a one-row spatial SQL query on a
 * connection from the named data source. Both queries share the same steps: a null geometry gives
 * 0, an SRID of 0 or less drops the unit, the geodetic transform and the unit are chosen from the
 * data source's SRS, the SQL is built with bind placeholders, the geometry is bound as a database
 * STRUCT, and the first column of the first row is returned. Result set, statement and connection
 * are released in finally.
 */
package oracle.lbs.foi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapserver.core.OMSException;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.SRS;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.Util;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.STRUCT;

public class UtilRequestHandler {
    
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.FOI_SERVER);
    
    
    /**
     * Delegates to runLengthQuery, which takes the data source first.
     */
    public static double getLength(JGeometry geometry,String dataSource, String unit, 
    	    boolean transformToGeodetic) throws Exception {
        return runLengthQuery(dataSource,geometry, unit, transformToGeodetic);
        
    }
    
    public static double getArea(JGeometry geometry,String dataSource, String unit, 
    	                         boolean transformToGeodetic) throws Exception {
    	return runAreaQuery(dataSource,geometry, unit, transformToGeodetic);    
    }
    
    private static double runLengthQuery(String dataSource,JGeometry geometry, 
	                                 String unit, boolean transformToGeodetic) throws Exception {
        		
	
        // A null geometry returns 0 without opening a connection.
        if (geometry==null) {
        	return 0;
        }
		
		// no srid, no unit. (local coordinate system)
		if(geometry.getSRID() <= 0)
			unit = null;
		
		// if requested use geodetic coordinate system
		boolean geodetic = false;
		// The geodetic transform is applied only when requested and the geometry has an SRID.
		// A projected SRS (type 2) is measured in 8307. The unit is also dropped when the SRS has
		// none.
		if(transformToGeodetic && (geometry.getSRID()>0)) {
		    SRS srs = CacheInstanceConfig.getSRS(geometry.getSRID(),dataSource);
		    if(srs.getCoordSysType() == 2)
		        geodetic = true;
		    if(srs.getUnit() == null)
			unit=null;
		}
		
		// The last argument before the unit is the tolerance. Example: unit "M" and no transform
		// give "select sdo_geom.sdo_length(:1,.05, :2) from dual" with :2 bound to "unit=M"; a
		// null unit closes the call right after the tolerance.
		String sql = "select sdo_geom.sdo_length(:1,.05";
		if(geodetic)
		    sql = "select sdo_geom.sdo_length(sdo_cs.transform(:1, 8307), 0.05";
		
		if(unit == null)
			sql += ") from dual";
		else
			sql += ", :2) from dual";
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		double length = 0;
		
		try {
		    conn = DSUtil.getDBConnection(dataSource, null);
		    // A closed connection is reported as an OMSException, so the finally block still
		    // returns it to DSUtil.
		    if (conn.isClosed()){
		    	log.severe("connection obtained is already closed!");
		    	throw(new OMSException("error obtaining connection!"));
		    }
		    pstmt = conn.prepareStatement(sql);
		    // The geometry is converted to a database STRUCT with descriptors built for this
		    // connection before it is bound.
		    pstmt.setObject(1, JGeometry.store(geometry, conn, Util.createDBGeomDescriptors(conn)));
		    if(unit != null)
		        pstmt.setString(2, "unit="+unit);
		    rs = pstmt.executeQuery();
		    
		    // If no row comes back, the result stays 0.
		    if(rs.next()) {
		        length = rs.getDouble(1);
		    }
		}
		catch (Exception ex) {
		   // The exception is rethrown unchanged; the finally block runs first, so cleanup happens
		   // on both success and failure.
		   throw ex;
		}
		finally {
			try {
				if(rs != null) rs.close();
			} catch(Exception ignore) {}
			
			try {
				if(pstmt != null) pstmt.close();
			} catch(Exception ignore) {}

			try {
				// A failure to release the connection is logged but does not replace the query's
				// result or exception.
				if(conn != null) DSUtil.closeDBConnection(conn ,dataSource); 
			} catch(Exception ex) { log.log(Level.SEVERE, ex.getMessage(), ex);}
		}
		return length;
		
    }
    
    private static double runAreaQuery(String dataSource,JGeometry geometry, 
    							   String unit, boolean transformToGeodetic) throws Exception{
    	
    	if (geometry==null){
    		return 0;
    	}
    	
		// no srid, no unit. (local coordinate system)
		if(geometry.getSRID() <= 0)
			unit = null;
		
		// if requested use geodetic coordinate system
		boolean geodetic = false;
		// Same rule as for length: the transform is applied only when requested and the SRID is
		// positive, and a unit-less SRS drops the unit.
		if(transformToGeodetic && (geometry.getSRID()>0)) {
		    SRS srs = CacheInstanceConfig.getSRS(geometry.getSRID(),dataSource);
		    if(srs.getCoordSysType() == 2)
		        geodetic = true;
		    if(srs.getUnit() == null)
			unit=null;
		}
		
		// The area is taken of the geometry unioned with itself, so the unit placeholder is :3
		// here, e.g. "unit=SQ_M" bound at position 3.
		String sql = "select sdo_geom.sdo_area(sdo_geom.sdo_union(:1,:2,.05),0.05";
		if(geodetic)
		    sql = "select sdo_geom.sdo_area(sdo_cs.transform(sdo_geom.sdo_union(:1,:2,.05), 8307), 0.05";
		
		if(unit == null)
			sql += ") from dual";
		else
			sql += ", :3) from dual";
		
		Connection conn = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		double area = 0;
		
		try {
		    conn = DSUtil.getDBConnection(dataSource, null);
		    if (conn.isClosed()){
		    	log.severe("connection obtained is already closed!");
		    	throw(new OMSException("error obtaining connection!"));
		    }
		    pstmt = conn.prepareStatement(sql);
		    // One STRUCT is created and bound to both union arguments, so the geometry is
		    // converted only once.
		    STRUCT geomStruct = JGeometry.store(geometry, conn,Util.createDBGeomDescriptors(conn));
		    
		    pstmt.setObject(1, geomStruct);
		    pstmt.setObject(2, geomStruct);
		    if(unit != null)
		        pstmt.setString(3, "unit="+unit);
		    
            rs = pstmt.executeQuery();
		    
		    // If no row comes back, the area stays 0.
		    if(rs.next()) {
		        area = rs.getDouble(1);
		    }
		}
		catch(Exception ex) {
			throw ex;
		}
		finally {
			try {
			    if(rs != null) rs.close();
			} catch(Exception ignore) {}
			
			try {
			    if(pstmt != null) pstmt.close();
			} catch(Exception ignore) {}
			
			try {
			    if(conn != null) DSUtil.closeDBConnection(conn, dataSource);
			} catch(Exception ex) { log.log(Level.SEVERE, ex.getMessage(), ex);}
		}    	
		
		return area;

    }
}
