/*
 * Stores map tiles for one cache instance as BLOB rows in a database table, keyed by upper-cased
 * layer name, zoom level, x and y, and implements the TileStorage operations on that table. The
 * same table also holds a configuration log row at level -1, position 0,0. It also holds blank
 * tiles at x=-1, y=-1, either per level or at the root blank-tile level. Each operation gets its
 * own connection from DSUtil and closes the statement and connection in finally, and every write
 * commits its own work. Writes first store an empty BLOB and then stream the bytes through a row
 * locked with select-for-update.
 */
package oracle.lbs.mapcache.storage;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleResultSet;
import oracle.lbs.mapcache.admin.TileAdminTask;
import oracle.lbs.mapcache.cache.Tile;
import oracle.lbs.mapcache.config.CacheInstanceConfig;
import oracle.lbs.mapcache.config.ZoomLevelDefinition;
import oracle.lbs.mapserver.core.OMSException;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DSUtil;
import oracle.sql.BLOB;

/*
 * Tile storage in database.
 */

public class DBTileStorage implements TileStorage {
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);
    
    /**
     * Supplies the data source, table name and layer name used by every instance query, and is set
     * once by the constructor.
     */
    CacheInstanceConfig config = null;    
    /**
     * These are the coordinates of the pseudo tile that holds the configuration log. Level -1
     * keeps it apart from real zoom levels, which the level filters in deleteTiles treat as zero
     * or above.
     */
    private static final int CONFIG_X = 0, CONFIG_Y = 0, CONFIG_LEVEL = -1;
    
    public DBTileStorage(CacheInstanceConfig config)
    {
    	this.config = config;
    }

    /*
     * Find out if the tile table exists or not.  It won't create it.  Here, 'Exists' doesn't mean that
     * the table is in the right format.  
     */
    public static boolean tilesTableExists(String dataSource, String tableName)
    {
    	// Counting rows serves only as a probe. Any failure, whether a missing table, a bad name
    	// or no connection, makes the method report false, and success says nothing about the
    	// column layout.
    	String sql = "select count(1) from " + tableName;
     	Connection conn = null; 
    	Statement stmt = null;
    	
    	try
    	{
        	conn = DSUtil.getDBConnection(dataSource, null);
        	if (conn.isClosed()) {
            	log.severe("connection obtained is already closed!");
            	throw new OMSException("error obtaining connection!");
        }
    		
    		stmt = conn.createStatement();
    		stmt.executeQuery(sql);
    		
    		return true;
    	}
    	catch (Exception ex)
    	{
    		log.warning("Cannot read database tile table, use file system to store tiles. (" + dataSource + ":" + tableName);
    		
    		// A missing table is expected, so only other errors get their stack trace, and then
    		// only at FINEST.
    		if (!isTableNotExists(ex))
    			log.log(Level.FINEST, "Error", ex);
    	}
    	finally
    	{
    		if (stmt != null)
    		{
    			try { stmt.close(); } catch (Exception ex) {}
    		}
    		if (conn != null)
    		{
    			try { conn.close(); } catch (Exception ex) {}
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Recognises the table-or-view-does-not-exist error by its code in the exception message. A
     * null exception or a null message counts as some other error.
     */
    private static boolean isTableNotExists(Exception e)
    {
		if (e != null)
		{
			String msg = e.getMessage();
			if (msg != null)
			{
				if (msg.indexOf("ORA-00942") >= 0) // table does not exist
					return true;
			}
		}
    	return false;
    }
    
    @Override
    /*
     * Write layer configuration info log to the database
     */
    public void writeConfigLog()
    {
    	String configStr = config.toString();
    	// getBytes here and the String constructor in getConfigLogString both use the platform
    	// default charset, so the log reads back correctly only while that charset stays the same.
    	byte[] data = configStr.getBytes();
    	
    	try
    	{
    		// Upsert: updateTile returns false when no config row exists yet, and only then is a
    		// new row inserted. A failure in either step is logged, not thrown.
    		if (!updateTile(config.dataSource, config.getTilesTable(), config.getMapSourceName(), 
    				CONFIG_LEVEL, CONFIG_X, CONFIG_Y, data))
    			insertTile(config.dataSource, config.getTilesTable(), config.getMapSourceName(), 
    					CONFIG_LEVEL, CONFIG_X, CONFIG_Y, data);
    	}
    	catch (Exception e)
    	{
       		log.warning("Cannot write tile layer config log to database.(" +
						config.getDataSource() + "." + config.getMapSourceName());
       		log.log(Level.FINEST, "Error", e);
    	}
    }
    
    
    @Override
    public String getConfigLogString()
    {
    	// Returns null when the row is missing, its BLOB is empty or the read fails, since
    	// readTileData folds all three cases into null.
    	byte[] data = readTileData(CONFIG_LEVEL, CONFIG_X, CONFIG_Y);
    	
    	if (data != null)
    		return new String(data);
    	
    	return null;
    }

    @Override
    /*
     * Save a tile.  tile's last modified is updated to the current time.
     */
    public long saveTile(Tile tile) throws OMSException
    {
    	// do not save tiles with error.
    	if (tile.getTileImageBytes() == null || tileExistsInTable(tile))
    		return 0;
    	
    	// Reached only for a tile that has bytes and no row yet at its layer, level and position,
    	// so existing rows are left as they are, never overwritten.
    	insertTile(config.getDataSource(),
    			     config.getTilesTable(),
    			     config.getMapSourceName(), 
    			     tile.getZoomLevel(),
		             tile.getTileX(), 
		             tile.getTileY(),
		             tile.getTileImageBytes());
	    // The tile's timestamp comes from a separate clock read, so it can differ by a few
	    // milliseconds from the modified column written by insertTile.
	    tile.setLastModified(System.currentTimeMillis());
	    
	    // Both paths return 0, so callers cannot tell from the result whether a row was written.
	    return 0;
    }

    @Override
    public void deleteTile(Tile tile) throws OMSException
    {
	    long tileX = tile.getTileX();
	    long tileY = tile.getTileY();
	    // An ordinary tile deletes its one row. An upper-level tile spans upperLevelXFactor by
	    // upperLevelYFactor positions; for example, factors 2 and 2 at (4,6) delete x 4..5 and y
	    // 6..7 at that level.
	    if (!tile.isUpperLevelTile())
		deleteTiles(tile.zoomLevelDef.level, tileX, tileY);
	    else
		deleteTiles(tile.zoomLevelDef.level, tileX, tileY, tileX + tile.zoomLevelDef.upperLevelXFactor - 1,
				    tileY + tile.zoomLevelDef.upperLevelYFactor - 1, null);
    }
    
        @Override
        public void deleteAllTiles()
        {
            // Level -1 makes the three-argument deleteTiles filter on zoom_level > -1. Every level
            // of this layer is cleared, including per-level blank tiles at level 0 or above, while
            // the configuration log row at level -1 stays.
            deleteTiles(-1, -1, -1);
        }
        
        @Override
        public void deleteTiles(ZoomLevelDefinition zldef,
                                Rectangle2D           area,
                                TileAdminTask         task) throws OMSException
        {
            int      zoomLevel = zldef.level;
            // The value -1 in x1 and y1 means no position filter, so a null area deletes the whole
            // zoom level.
            long     x0 = -1, y0 = -1, x1 = -1, y1 = -1;
            
            if (area != null)
            {
                long     levelXNum, levelYNum;
                
                // Number of tiles that fit across the level's coordinate extent, used as the upper
                // clamp for the tile indices below.
                levelXNum = (long)Math.floor((zldef.coordinateSystem.maxX - zldef.coordinateSystem.minX) / zldef.getTileWidth());
                levelYNum = (long)Math.floor((zldef.coordinateSystem.maxY - zldef.coordinateSystem.minY) / zldef.getTileHeight());
    
                // Maps the area corners to tile indices by their offset from the level origin
                // divided by tile size. For example, origin 0, tile width 100 and an area from -50
                // to 350 give x0 = -1 and x1 = 3.
                x0 = (long)Math.floor((area.getMinX() - zldef.coordinateSystem.minX) / zldef.getTileWidth());
                x1 = (long)Math.floor((area.getMaxX() - zldef.coordinateSystem.minX) / zldef.getTileWidth());
                y0 = (long)Math.floor((area.getMinY() - zldef.coordinateSystem.minY) / zldef.getTileHeight());
                y1 = (long)Math.floor((area.getMaxY() - zldef.coordinateSystem.minY) / zldef.getTileHeight());
                
                // Start indices below zero are clamped to 0, and a start beyond the level leaves
                // nothing to delete. In the example, x0 becomes 0, so tiles 0..3 are deleted.
                if (x0 < 0)
                    x0 = 0;
                else if (x0 > levelXNum)
                    return;
                if (y0 < 0)
                    y0 = 0;
                else if (y0 > levelYNum)
                    return;
        
                // An end index below zero means the area lies wholly before the level, so nothing
                // is deleted. End indices past the level are clamped to levelXNum or levelYNum.
                if (x1 < 0)
                    return;
                else if (x1 > levelXNum)
                    x1 = levelXNum;
                if (y1 < 0)
                    return;
                else if (y1 > levelYNum)
                    y1 = levelYNum;
            }
            
            deleteTiles(zoomLevel, x0, y0, x1, y1, task);
        }
        
    private void deleteTiles(int zoomLevel, long x0, long y0, long x1, long y1, TileAdminTask task)
        throws OMSException
    {
        // The filter is built up piece by piece, so the parameter bindings below must follow the
        // same order: layer, then level, then the x and y bounds.
        String sql = "delete from " + config.getTilesTable() + " where tile_layer=?";

        // A negative level drops the level filter. With no x/y bounds as well, every row of the
        // layer is deleted, including the config and blank rows.
        if (zoomLevel >= 0)
            sql += " and zoom_level=?";
        if (x1 >= 0 && y1 >= 0)
            sql += " and x<=? and x>=? and y<=? and y>=?";

        Connection conn = null; 
        PreparedStatement ps = null;
        
        try
        {
                conn = DSUtil.getDBConnection(config.getDataSource(), null);
                if (conn.isClosed()) {
                        log.severe("connection obtained is already closed!");
                        throw new OMSException("error obtaining connection!");
                }
                
                ps = conn.prepareStatement(sql);
                ps.setString(1, config.getMapSourceName().toUpperCase());
                int     pIdx = 2;
                if (zoomLevel >= 0)
                    ps.setInt(pIdx++, zoomLevel);
                if (x1 >= 0 && y1 >= 0)
                {
                    // Upper bounds are bound before lower ones to match the "x<=? and x>=?" order
                    // in the SQL text.
                    ps.setLong(pIdx++, x1);
                    ps.setLong(pIdx++, x0);
                    ps.setLong(pIdx++, y1);
                    ps.setLong(pIdx++, y0);
                }
                ps.execute();
                conn.commit();                
        }
        catch (Exception e)
        {
               log.warning("Cannot delete tiles from database.(" +
                                       config.getDataSource() + "." + config.getMapSourceName() + "," + zoomLevel +")");
               log.log(Level.FINEST, "Error", e);
               // Unlike the three-argument form, failures here are rethrown as OMSException after
               // logging, so area and upper-level deletes report errors to the caller.
               throw new OMSException("Cannot delete tiles from database.(" +
                                       config.getDataSource() + "." + config.getMapSourceName() + "," + zoomLevel +")", e);
        }
        finally
        {
                if (ps != null)
                {
                        try { ps.close(); } catch (Exception e) {}
                }
                if (conn != null)
                {
                        try { conn.close(); } catch (Exception e) {}
                }
        }
    }

    @Override
    public boolean tileExists(Tile tile) throws OMSException
    {
    	// Existence is judged by readTile loading non-empty data, so a row with an empty BLOB
    	// counts as absent. The tile's bytes are filled in as a side effect.
    	readTile(tile);
    	return (tile.getTileImageBytes() != null);
    }

    @Override
    public void readTile(Tile tile) throws OMSException
    {
    	// Bytes already on the tile are kept and no query runs, so a tile must have null bytes for
    	// this method to load from the table.
    	if (tile.getTileImageBytes() != null)
    		return;
    	
	    String sql = "select data, modified from " + config.getTilesTable() +
	            " where tile_layer=:1 and x=:2 and y=:3 and zoom_level=:4";

	    Connection conn = null; 
	    PreparedStatement ps = null;
	    OracleResultSet rs = null;
	    InputStream blobStream = null;
	    ByteArrayOutputStream bos = null;

	    try
	    {
	    	conn = DSUtil.getDBConnection(config.getDataSource(), null);
	    	if (conn.isClosed()) {
	    		log.severe("connection obtained is already closed!");
	    		throw new OMSException("error obtaining connection!");
	    	}
	    	
	    	ps = conn.prepareStatement(sql);
	    	// The layer is stored upper-cased, so every lookup upper-cases the configured name to
	    	// match.
	    	ps.setString(1, config.getMapSourceName().toUpperCase());
	    	ps.setLong(2, tile.getTileX());
	    	ps.setLong(3, tile.getTileY());
	    	ps.setInt(4, tile.getZoomLevel());
	    
	    	rs = (OracleResultSet)ps.executeQuery();
	    	if (rs.next())
	    	{
	    		// The modified time is copied before the data, so even a row with an empty BLOB
	    		// updates the tile's lastModified while leaving its bytes null.
	    		tile.setLastModified(rs.getTimestamp(2).getTime());
	    		java.sql.Blob tileImage = rs.getBlob(1);
	    		blobStream = tileImage.getBinaryStream();
	    		bos = new ByteArrayOutputStream();
	    		byte[] bTmp = new byte[1024];
	    			
	    		// Copies the BLOB in 1 KB chunks until read returns -1.
	    		for (int tmpLen = blobStream.read(bTmp); 
	    			tmpLen >= 0; 
	    			tmpLen = blobStream.read(bTmp))
	    		{
	    			bos.write(bTmp, 0, tmpLen);
	    		}
	    		bos.close();
	    		
	    		// An empty BLOB leaves the bytes null, and no matching row leaves the tile
	    		// untouched. Any database or stream error below is wrapped in OMSException.
	    		if (bos.size() > 0)
	    			tile.setTileImageBytes(bos.toByteArray());
	    	}
	    }
	    catch (Exception e)
	    {
	    	throw new OMSException("Cannot read tile from database.(" +
									config.getDataSource() + "." + config.getMapSourceName() + 
									":" + tile.getTileX() + "_" + tile.getTileY() + "," +
									tile.getZoomLevel(), e);
	    }
	    finally
	    {
	    	if (blobStream != null)
	    	{
	    		try { blobStream.close(); } catch (Exception e) {}
	    	}
	    	if (ps != null)
		    {
		    	try { ps.close(); } catch (Exception e) {}
		    }
		    if (conn != null)
		    {
		    	try { conn.close(); } catch (Exception e) {}
		    }
	    }
    }
    
    @Override
    public byte[] readBlankTile(int zoomLevel) throws OMSException
    {
    	// Blank tiles sit at x = -1, y = -1. A negative level asks for the root blank tile at
    	// ROOT_BLANK_TILE_LEVEL instead of a per-level one, and the result is null when none is
    	// stored.
    	if (zoomLevel >= 0)
    		return readTileData(zoomLevel, -1, -1);
    	else
    		return readTileData(TileStorage.ROOT_BLANK_TILE_LEVEL, -1, -1);
    }
    
    /*
     * Write a blank tile to the database
     * zoomLevel:  if it is greater or equal to 0, it is a level specific blank tile.
     *             if it is less than 0, it is a global blank tile.
     */
    @Override
    public void saveBlankTile(int zoomLevel, byte[] tileImage) throws OMSException
    {
    	// Inserts without looking for an existing blank row, unlike writeConfigLog, which tries an
    	// update first.
    	if (zoomLevel >= 0)
    	{
    		insertTile(config.dataSource, config.tilesTable, config.mapSourceName, 
    				zoomLevel, -1, -1, tileImage);
    	}
    	else
    	{
    		insertTile(config.dataSource, config.tilesTable, config.mapSourceName, 
    				TileStorage.ROOT_BLANK_TILE_LEVEL, -1, -1, tileImage);
    	}
    
    }
    
    /**
     * Writes a row in two steps: insert it with empty_blob(), then lock it and stream the bytes
     * into its BLOB. Both steps share one connection and are committed together at the end.
     */
    private void insertTile(String dataSource, String tableName, String tileLayer, 
    		int zoomLevel, long x, long y, byte[] data) throws OMSException
    {
    	Connection conn = null; 
    	PreparedStatement ps = null;
    	
    	ByteArrayInputStream bais = null;
    	OracleResultSet rs = null;
    	OutputStream os = null;
    	
    	try
    	{
    		String sql = "insert into " + tableName +
    					 "(tile_layer, zoom_level, x, y, modified, data) " +
    					 "values(?, ?, ?, ?, ?, empty_blob())";
    		
	    	conn = DSUtil.getDBConnection(dataSource, null);
	    	if (conn.isClosed()) {
	    		log.severe("connection obtained is already closed!");
	    		throw new OMSException("error obtaining connection!");
	    	}
	    	
	    	ps = conn.prepareStatement(sql);
	    	ps.setString(1, tileLayer.toUpperCase());
	    	ps.setInt(2, zoomLevel);
	    	ps.setLong(3, x);
	    	ps.setLong(4, y);
	    	ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
	    	// The first statement is closed before ps is reused, so the finally block only has to
	    	// close the second one.
	    	ps.execute();
	    	ps.close();
	    	
	    	// FOR UPDATE locks the new row and returns a writable BLOB for the empty BLOB just
	    	// inserted.
	    	sql = "select data from " + tableName +
	    		  " where tile_layer=? and zoom_level=? and x=? and y=? for update";
	    			  
	    	ps = conn.prepareStatement(sql);
	    	bais = new ByteArrayInputStream(data);
	    	ps.setString(1, tileLayer.toUpperCase());
	    	ps.setInt(2, zoomLevel);
	    	ps.setLong(3, x);
	    	ps.setLong(4, y);
	    	rs = (OracleResultSet)ps.executeQuery();
	    	if (rs.next())
	    	{
	    		BLOB imageBlob = rs.getBLOB(1);
	    		os = imageBlob.setBinaryStream(1);
	    		// Chunks are sized by the BLOB's preferred buffer size. Closing os flushes the
	    		// written bytes, and os is set to null so finally does not close it a second time.
	    		byte[] bTmp = new byte[imageBlob.getBufferSize()];
	    		int tmpLen = -1;
	    		while((tmpLen = bais.read(bTmp)) != -1)
	    			os.write(bTmp, 0, tmpLen);
	    		os.close();
	    		os = null;
	    	}
	    	
	    	// If the select finds no row, the commit still happens, leaving the row with an empty
	    	// BLOB.
	    	conn.commit();
    	}
    	catch (Exception e)
    	{
    		throw new OMSException(
    			"Cannot insert tile into database. (" +
    			dataSource + "." + tileLayer + ":" + zoomLevel + 
    			"->" + x + "," + y + ")", e);
    	}
    	finally
    	{
    		if (bais != null)
    		{
    			try { bais.close(); } catch (Exception e) {}
    		}
    		if (os != null)
    		{
    			try { os.close(); } catch (Exception e) {}
    		}
    		if (rs != null)
    		{
    			try { rs.close(); } catch (Exception e) {}
    		}
    		if (ps != null)
    		{
    			try { ps.close(); } catch (Exception e) {}
    		}
    		if (conn != null)
    		{
    			try
    			{
    				conn.close();
    			}
    			catch (Exception e) {}
    		}
    	}
    }
    
    /**
     * Overwrites the BLOB of an existing row and refreshes its modified time. When no row matches,
     * it returns false without changes, which lets writeConfigLog fall back to insertTile.
     */
    private boolean updateTile(String dataSource, String tableName, String tileLayer, 
    		int zoomLevel, long x, long y, byte[] data) throws OMSException
    {
    	Connection conn = null; 
    	PreparedStatement ps = null;
    	
    	OracleResultSet rs = null;
    	InputStream is = null;
    	OutputStream os = null;
    	
    	try
    	{
    		conn = DSUtil.getDBConnection(dataSource, null);
	    	if (conn.isClosed()) {
	    		log.severe("connection obtained is already closed!");
	    		throw new OMSException("error obtaining connection!");
	    	}
	    	
	    	String sql = "select data from " + tableName +
	    				 " where tile_layer=? and zoom_level=? and x=? and y=? for update";
	    	ps = conn.prepareStatement(sql);
	    	ps.setString(1, tileLayer.toUpperCase());
	    	ps.setInt(2, zoomLevel);
	    	ps.setLong(3, x);
	    	ps.setLong(4, y);
	    	
	    	rs = (OracleResultSet)ps.executeQuery();
	    	if (rs.next())
	    	{
	    		is = new ByteArrayInputStream(data);
	    		BLOB imageBlob = rs.getBLOB(1);
	    		os = imageBlob.setBinaryStream(1);
	    		byte[] bTmp = new byte[imageBlob.getBufferSize()];
	    		int tmpLen = -1;
	    		while((tmpLen = is.read(bTmp)) != -1)
	    			os.write(bTmp, 0, tmpLen);
	    		is.close();
	    		is = null;
	    		os.close();
	    		os = null;
	    		// Writing from offset 1 replaces only the first data.length bytes, so truncating
	    		// drops any tail left by a longer old value. For example, 500 new bytes written
	    		// over 800 old ones leave 500.
	    		imageBlob.truncate(data.length);
	    		rs.close();
	    		rs = null;
	    		ps.close();	    		
	    	}
	    	else 
	    		// trying to update a non-existence tile
	    		return false;
	    	
	    	// The timestamp update runs on the same connection, so the BLOB write and the new
	    	// modified time commit together.
	    	sql = "update " + tableName +
	    	      " set modified=? " + 
	    		  " where tile_layer=? and zoom_level=? and x=? and y=?";
	    	ps = conn.prepareStatement(sql);
	    	ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
	    	ps.setString(2, tileLayer.toUpperCase());
	    	ps.setInt(3, zoomLevel);
	    	ps.setLong(4, x);
	    	ps.setLong(5, y);
	    	
	    	ps.execute();
	    	
	    	conn.commit();
	    	
	    	return true;
    	}
    	catch (Exception e)
    	{
    		throw new OMSException("Cannot update database tile table. (" +
									dataSource + "." + tileLayer + ":" + zoomLevel + 
									"->" + x + "," + y + ")", e);
    	}
    	finally
    	{
    		if (is != null)
    		{
    			try { is.close(); } catch (Exception e) {}
    		}
    		if (os != null)
    		{
    			try { os.close(); } catch (Exception e) {}
    		}
    		if (rs != null)
    		{
    			try { rs.close(); } catch (Exception e) {}
    		}
    		if (ps != null)
    		{
    			try { ps.close(); } catch (Exception e) {}
    		}
    		if (conn != null)
    		{
    			try
    			{
    				conn.close();
    			}
    			catch (Exception e) {}
    		}
    	}
    }

    /*
     * Return the blob data, null if the blob is empty
     */
    private byte[] readTileData(int zoomLevel, long x, long y)
    {
	    // Shared reader for the configuration log and blank tiles; it returns only the data column
	    // and never touches a Tile or its timestamp.
	    String sql = "select data from " + config.getTilesTable() +
	            " where tile_layer=:1 and x=:2 and y=:3 and zoom_level=:4";

	    Connection conn = null; 
	    PreparedStatement ps = null;
	    OracleResultSet rs = null;
	    InputStream is = null;
	    ByteArrayOutputStream bos = null;	
	    
	    try
	    {
	    	conn = DSUtil.getDBConnection(config.getDataSource(), null);
	    	if (conn.isClosed()) {
	    		log.severe("connection obtained is already closed!");
	    		throw new OMSException("error obtaining connection!");
	    	}
	    	
	    	ps = conn.prepareStatement(sql);
	    	ps.setString(1, config.getMapSourceName().toUpperCase());
	    	ps.setLong(2, x);
	    	ps.setLong(3, y);
	    	ps.setInt(4, zoomLevel);

	    	rs = (OracleResultSet)ps.executeQuery();
	    	if (rs.next())
	    	{
	    		java.sql.Blob tileImage = rs.getBlob(1);
	    		is = tileImage.getBinaryStream();
	    		byte[] bTmp = new byte[1024];
	    			
	    		// The loop stops on any read of 0 or less, and bos is created only after the first
	    		// non-empty chunk, so an empty BLOB yields null rather than an empty array.
	    		for (int tmpLen = is.read(bTmp); 
	    			 tmpLen > 0; 
	    			 tmpLen = is.read(bTmp))
	    		{
	    			if (bos == null)
	    				bos = new ByteArrayOutputStream();
	    			bos.write(bTmp, 0, tmpLen);
	    		}
	    		
	    		if (bos != null && bos.size() > 0)
	    			return bos.toByteArray();
	    		else
	    			return null;
	    	}
	    	else
	    		return null;
	    }
	    catch (Exception e)
	    {
	       	// Every failure, including a blank-tile read, is logged with the config-log message
	       	// and turned into null, so callers cannot tell an error from a missing row.
	       	log.warning("Cannot read tile layer config log from database.(" +
					config.getDataSource() + "." + config.getMapSourceName());
	       	log.log(Level.FINEST, "Error", e);
	    	return null;
	    }
	    finally
	    {
	    	if (is != null)
	    	{
	    		try { is.close(); } catch (Exception e) {}
	    	}
	    	if (bos != null)
	    	{
	    		try { bos.close(); } catch (Exception e) {}
	    	}
	    	if (ps != null)
		    {
		    	try { ps.close(); } catch (Exception e) {}
		    }
		    if (conn != null)
		    {
		    	try { conn.close(); } catch (Exception e) {}
		    }
	    }
    }
    
    /**
     * Checks only for a row at the tile's layer, level and position, whether or not its BLOB is
     * empty, unlike tileExists.
     */
    private boolean tileExistsInTable(Tile tile) throws OMSException
    {
	    String sql = "select count(1) from " + config.getTilesTable() +
	            " where tile_layer=:1 and x=:2 and y=:3 and zoom_level=:4";

	    Connection conn = null; 
	    PreparedStatement ps = null;
	    OracleResultSet rs = null;

	    try
	    {
	    	conn = DSUtil.getDBConnection(config.getDataSource(), null);
	    	if (conn.isClosed()) {
	    		log.severe("connection obtained is already closed!");
	    		throw new OMSException("error obtaining connection!");
	    	}
	    	
	    	ps = conn.prepareStatement(sql);
	    	ps.setString(1, config.getMapSourceName().toUpperCase());
	    	ps.setLong(2, tile.getTileX());
	    	ps.setLong(3, tile.getTileY());
	    	ps.setInt(4, tile.getZoomLevel());
	    
	    	rs = (OracleResultSet)ps.executeQuery();
	    	
	    	// A count query returns exactly one row, so the result of next() is not checked.
	    	rs.next();
	    	int count = rs.getInt(1);
	    	
	    	return (count > 0);
	    }
	    catch (Exception e)
	    {
	    	throw new OMSException("Cannot get tile count from database.(" +
									config.getDataSource() + "." + config.getMapSourceName() + 
									":" + tile.getTileX() + "_" + tile.getTileY() + "," +
									tile.getZoomLevel(), e);
	    }
	    finally
	    {
	    	if (ps != null)
		    {
		    	try { ps.close(); } catch (Exception e) {}
		    }
		    if (conn != null)
		    {
		    	try { conn.close(); } catch (Exception e) {}
		    }
	    }
    }
    
    /**
     * Deletes rows of this layer in three shapes. Level >= 0 with x >= 0 removes one tile, level
     * >= 0 with x < 0 removes a whole level, and level < 0 removes every row with zoom_level above
     * it. y is used only when x >= 0.
     */
    private void deleteTiles(int zoomLevel, long x, long y)
    {
	String sql = "delete from " + config.getTilesTable() + " where tile_layer=:1";

	if (zoomLevel >= 0)
	{
	    sql += " and zoom_level=:2";
	    if (x >= 0)
		sql += " and x=:3 and y=:4";
	}
	else
	    sql += " and zoom_level>:2";
			  
	Connection conn = null; 
	PreparedStatement ps = null;
    	
	try
	{
	    conn = DSUtil.getDBConnection(config.getDataSource(), null);
	    if (conn.isClosed()) {
		    log.severe("connection obtained is already closed!");
		    throw new OMSException("error obtaining connection!");
		}

	    ps = conn.prepareStatement(sql);
	    ps.setString(1, config.getMapSourceName().toUpperCase());
	    // Position 2 is bound in every case, since both forms of the level condition use :2.
	    ps.setInt(2, zoomLevel);
	    if (x >= 0)
	    {
	        ps.setLong(3, x);
	        ps.setLong(4, y);
	    }

	    ps.execute();

	    conn.commit();
	}
	catch (Exception e)
	{
	   	// Failures are only logged, so single-tile deletes and deleteAllTiles return normally even
	   	// when nothing was deleted.
	   	log.warning("Cannot delete tiles from database.(" +
					config.getFullName() + "," + zoomLevel +")");
	   	log.log(Level.FINEST, "Error", e);
	}
	finally
	{
	    if (ps != null)
	    {
	    	try { ps.close(); } catch (Exception e) {}
	    }
	    if (conn != null)
	    {
	    	try
	    	{
	    		conn.close();
	    	}
	    	catch (Exception e) {}
	    }
	}
    }
}
