/*
 * Keeps a process-wide registry of map tile layer configurations and keeps it in step with three
 * stores: the master XML file under the doc root, one folder per external layer under the adapter
 * root, and the user_sdo_cached_maps table of a data source. At startup the constructor fills the
 * static paths, then loadConfig parses an XML file, reads logging and storage options, and
 * registers one CacheInstanceConfig per layer element. Later changes go through
 * addCacheInstanceConfig, reDefineCacheInstanceConfig and removeCacheInstanceConfig, which choose
 * a store from the isDBConfig and isInternal flags and then update the registry. All state is
 * static, so every instance and caller shares it, and the constructor has to run before anything
 * that reads the doc root, master file path or log root.
 */
package oracle.lbs.mapcache.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleResultSet;
import oracle.lbs.mapcache.MapCacheRequest;
import oracle.lbs.mapcache.util.Util;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.lbs.mapserver.oms;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.ds.DBDataSource;
import oracle.sdovis.ds.DSManager;
import oracle.sdovis.ds.DSUtil;
import oracle.sdovis.util.XMLDOMParser;
import oracle.sql.BLOB;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CacheServerConfig
{
   static Logger               log                         = LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);
   /**
    * Set by loadMapCacheConfig from the default_root_path attribute of the storage element, with a
    * trailing separator added; it goes back to null when that path is not an existing directory.
    */
   public static String        defaultCacheRoot            = null;
   /**
    * Filled by the constructor and passed into every CacheInstanceConfig built here. The master
    * file path is joined to it with no separator in between, so a value such as "/app/" is
    * expected.
    */
   public static String        docRoot                     = null;
   /**
    * Registry of loaded layers keyed by upper-cased "dataSource.mapSourceName"; data source
    * "mvdemo" with layer "Demo_Map" gives "MVDEMO.DEMO_MAP", so lookups ignore case.
    */
   private static Hashtable    cacheConfigList             = new Hashtable<String, CacheInstanceConfig>(20);
   /**
    * Master file that internal layers are written to and removed from; saveOnLineStatus also falls
    * back to it.
    */
   private static String       masterConfigFile            = null;
   /**
    * When non-null, loadMapCacheConfig reads the multiple_processes and logging elements; relative
    * log_output names are resolved against it.
    */
   private static String       logRoot                     = null;
   /**
    * Seconds; waitForMapViewer multiplies by 1000, so the wait is at most 300000 ms, five minutes.
    */
   private static final int    MAX_WAIT_TIME               = 300;
   /**
    * Starts true and may be overridden while loading; when true and the island process ID is above
    * zero, log file names get that ID as a suffix.
    */
   public static boolean       multipleProcesses           = true;

   /**
    * Assigns the static fields, so each construction replaces the paths used by the whole class.
    */
   public CacheServerConfig(String docRoot, String configFilePath,
         String islandLogDir)
   {
      super();
      this.docRoot = docRoot;
      // For docRoot "/app/" this gives "/app/WEB-INF/tileserver/mapCacheServerConfig.xml".
      this.masterConfigFile = docRoot + "WEB-INF" + File.separator
            + "tileserver" + File.separator + "mapCacheServerConfig.xml";
      this.logRoot = islandLogDir;
   }

   /**
    * Load the configuration of particular cache or all the caches we have.
    *
    * @param rootDir
    *           - the directory containing the mapCacheServerConfig.xml file
    *           with the configuration for the caches we want to load
    */
   public static void loadConfig(String rootDir) throws OMSException
   {
      // The file name is appended directly, so rootDir must end with a separator.
      String configFilePath = rootDir + "mapCacheServerConfig.xml";

      // A missing file is only a warning; the registry is left as it was and nothing is thrown.
      if (!new File(configFilePath).exists())
      {
         log
               .warning("Can not find map tile server config file "
                     + configFilePath + ". This file is ignored.");
         return;
      }

      // parseFile logs and returns null on any read or parse failure, which is turned into an
      // OMSException here.
      Document doc = parseFile(configFilePath);

      if (doc == null)
      {
         throw new OMSException(
               "Failed to load map tile layer config. (" + configFilePath
                     + ")");
      }

      // Set map tile server configurations
      loadMapCacheConfig(doc, rootDir);

      // Rewrites the same file from the parsed document; the parser dropped whitespace, so the
      // file's layout can change, and a failed write is only logged.
      updateConfigFile(doc, configFilePath);
   }

   /**
    * Creates a <code>CacheInstanceConfig</code> for a cached map source from
    * a map tile layer definition stored in the database.
    *
    * @param doc
    * @param dataSource
    * @param mapSourceName
    *           The preferred map source name.
    * @param isOnLine
    * @param tilesTable
    * @param adapterBlob
    * @param isInternal
    * @param baseMap
    * @return The newly created CacheInstanceConfig.
    */
   public static CacheInstanceConfig loadDBConfig(XMLDocument doc,
         String dataSource, String mapSourceName, boolean isOnLine,
         String tilesTable, Blob adapterBlob, boolean isInternal,
         String baseMap)
   {
      // The map_tile_layer element is preferred and cache_instance is tried only when none exists;
      // only the first matching element is used.
      org.w3c.dom.NodeList configNodeList = doc
            .getElementsByTagName("map_tile_layer");

      if (configNodeList == null || configNodeList.getLength() == 0)
      {
         configNodeList = doc.getElementsByTagName("cache_instance");
      }

      CacheInstanceConfig config = null;

      // Both an empty definition and a failing constructor are logged and give a null result, so
      // callers must check for null.
      if (configNodeList == null || configNodeList.getLength() == 0)
      {
         log.severe("Empty database map tile layer definition!" + "("
               + dataSource + "," + mapSourceName + ")");
      }
      else
      {
         try
         {
            // The whole document goes along with the element so the constructor can read beyond
            // the layer element itself.
            config = new CacheInstanceConfig(docRoot, dataSource, mapSourceName,
                  isOnLine, tilesTable, adapterBlob, isInternal, baseMap,
                  doc, (XMLElement) configNodeList.item(0));
         }
         catch (OMSException e)
         {
            log.severe("Error in loading map tile layer config from database!"
                  + "(" + dataSource + "," + mapSourceName + ")");
            log.log(Level.SEVERE, e.getMessage(), e);
         }
      }

      return config;
   }

   /**
    * Add an array of cache configurations to the tile server.
    *
    * @param cacheArray
    *           The list of configured caches to be added to tile server.
    */
   public static void addCacheInstanceConfigs(ArrayList cacheArray)
   {
      // A null list does nothing.
      if (cacheArray != null)
      {
         CacheInstanceConfig config;

         for (int i = 0; i < cacheArray.size(); i++)
         {
            config = (CacheInstanceConfig) cacheArray.get(i);

            // Entries already registered win: an array item whose upper-cased key is present,
            // including an earlier item of the same array, is skipped silently.
            if (cacheConfigList.get((config.dataSource + "."
                  + config.mapSourceName).toUpperCase()) == null)
            {
               cacheConfigList.put((config.dataSource + "."
                     + config.mapSourceName).toUpperCase(), config);
            }
         }
      }
   }

   /**
    * Clear all cached map configuration in tile server. Here just remove the
    * cache configurations from memory. But it does not delete them.
    */
   public static void clear()
   {
      // Only the in-memory registry is emptied; files, adapter folders and database rows stay.
      cacheConfigList.clear();
   }

   /**
    * Get list of cached map instances.
    */
   public CacheInstanceConfig[] getCacheConfigList()
   {
      Collection configs = cacheConfigList.values();

      // An empty registry yields null rather than an empty array.
      if (configs == null || configs.size() == 0)
         return null;

      // Copies the current values into a new array, in the Hashtable's unspecified order.
      return (CacheInstanceConfig[]) configs
            .toArray(new CacheInstanceConfig[configs.size()]);
   }

   /**
    * Get cache configurations of a specified cached map.
    *
    */
   public static CacheInstanceConfig getCacheConfig(String dataSource,
         String mapSourceName)
   {
      // The key is upper-cased the same way as on insert, so case is ignored; an unknown layer
      // gives null.
      return (CacheInstanceConfig) cacheConfigList
            .get((dataSource + "." + mapSourceName).toUpperCase());
   }

   /**
    * Delete information for a cached map
    */
   public static void removeCacheInstanceConfig(String dataSource,
         String mapSourceName) throws OMSException
   {
      // Same key form as the registry, for example "MVDEMO.DEMO_MAP".
      String cacheKey = (dataSource + "." + mapSourceName).toUpperCase();

      CacheInstanceConfig config = (CacheInstanceConfig) cacheConfigList
            .get(cacheKey);

      // An unknown key touches no store, and the memory removal that follows is then a no-op.
      if (config != null)
      {
         // A database layer loses its table row; a file layer loses its master file element when
         // internal, or its adapter folder and jar when external.
         if (config.isDBConfig)
            removeDBCacheInstanceConfig(config);
         else
         {
            if (config.isInternal)
            {
               removeInternalCacheInstanceConfig(cacheKey);
            }
            else
            {
               // This has to run while the entry is still registered, because
               // removeExternalCacheInstanceConfig reads the adapter folder from the registry
               // entry before dropping it.
               removeExternalCacheInstanceConfig(cacheKey, true);
            }
         }
      }

      // Remove it from memory too.
      cacheConfigList.remove(cacheKey);
   }

   /**
    * Add a cached map definition to config file, user_sdo_cached_maps table or a file.
    *
    * @param xmlConfig
    *           The configuration of the new cached map.
    * @param newConfig
    * @throws OMSException.
    */
   public static void reDefineCacheInstanceConfig(XMLElement xmlConfig,
         CacheInstanceConfig newConfig) throws OMSException
   {
      // First find the existing definition of this map tile layer in memory
      // and remove it.
      CacheInstanceConfig oldConfig = (CacheInstanceConfig) cacheConfigList
            .get((newConfig.dataSource + "." + newConfig.mapSourceName)
                  .toUpperCase());
      // With no registered old definition nothing is removed and the new one is simply added.
      if (oldConfig != null)
      {
         if (oldConfig.isDBConfig)
         {
            // The row is deleted by data source and name, which match the old entry's key, so
            // passing the new config reaches the same row.
            removeDBCacheInstanceConfig(newConfig);
         }
         else if (oldConfig.isInternal)
            removeInternalCacheInstanceConfig(oldConfig.dataSource + "."
                  + oldConfig.mapSourceName);
         else
         {
            // An external old definition keeps its adapter folder and jar unless the new
            // definition is internal; an external replacement writes its file into that same
            // folder.
            if (newConfig.isInternal)
            {
               removeExternalCacheInstanceConfig(oldConfig.dataSource + "."
                     + oldConfig.mapSourceName, true);
            }
         }
      }
      // addCacheInstanceConfig repeats the removal for database and internal layers before
      // storing.
      addCacheInstanceConfig(xmlConfig, newConfig);
   }

   public static void addCacheInstanceConfig(XMLElement xmlConfig,
         CacheInstanceConfig config) throws OMSException
   {
      // Remove any previous definition from every store first. The store-specific add then starts
      // from a clean state, and the memory entry is replaced rather than duplicated. An external
      // layer's adapter folder and jar stay: its add step writes the new definition beside them.
      if (config.isDBConfig || config.isInternal)
         removeCacheInstanceConfig(config.dataSource, config.mapSourceName);
      // The registry entry below is only written when the store step did not throw, so a failed
      // store leaves the layer unregistered after the removal above.
      if (config.isDBConfig)
      {
         addDBCacheInstanceConfig(config, xmlConfig);
      }
      else if (config.isInternal)
         addInternalCacheInstanceConfig(xmlConfig);
      else
         addExternalCacheInstanceConfig(xmlConfig, config.mapSourceName);

      // Also add it to memory
      cacheConfigList.put((config.dataSource + "." + config.mapSourceName)
            .toUpperCase(), config);
   }

   /**
    * This method is used to remove cached maps in a data source
    *
    * @param dsName
    */
   public static void removeCacheInstancesByDataSource(String dsName)
   {
      // The values view is backed by the Hashtable, so removing through it removes the entry from
      // the registry.
      Collection values = cacheConfigList.values();
      // Iterating over an array copy lets entries be removed from the live view inside the loop.
      Object[] snapshot = values.toArray();
      for (int i = 0; i < snapshot.length; i++)
      {
         CacheInstanceConfig config = (CacheInstanceConfig) snapshot[i];
         // Case is ignored; a null dsName throws NullPointerException here. Only the registry
         // changes, no store is touched.
         if (dsName.equalsIgnoreCase(config.dataSource))
         {
            // Removes one entry holding this value from the table.
            values.remove(snapshot[i]);
         }
      }
   }

   /**
    * Any failure, including the cast to XMLDocument, is logged as a warning and not passed on.
    * Opening the FileWriter truncates the file before anything is printed.
    */
   private static void updateConfigFile(Document doc, String configFilePath)
   {
      FileWriter writer = null;
      try
      {
         writer = new FileWriter(configFilePath);
         PrintWriter pw = new PrintWriter(writer);
         ((XMLDocument) doc).print(pw);
      }
      catch (Exception e)
      {
         log.warning("Failed to write config file. (" + configFilePath + ")");
         log.log(Level.WARNING, e.getMessage(), e);
      }
      finally
      {
         try
         {
            if (writer != null)
               writer.close();
         }
         catch (Exception e)
         {
            // Do nothing.
         }
      }
   }

   private static void loadMapCacheConfig(Document doc, String configFileDir)
   {
      // Blocks until oms.server is set or 300 seconds pass, before any option is read.
      waitForMapViewer();

      // Without a log root, the multiple_processes and logging elements are not read and
      // multipleProcesses keeps its current value.
      if (logRoot != null)
      {
         // setup logging options for this instance
         NodeList nodes = doc.getElementsByTagName("multiple_processes");
         if (nodes != null && nodes.getLength() > 0)
         {
            // Only the value "false", in any case, turns the flag off; any other value leaves it
            // unchanged, while a missing element copies the setting from the RealWorker
            // configuration.
            if ("false".equalsIgnoreCase(((XMLElement) nodes.item(0))
                  .getAttribute("value")))
               multipleProcesses = false;
         }
         else
            multipleProcesses = RealWorker.getConfig().multipleProcesses;
         nodes = doc.getElementsByTagName("logging");
         // Only the first logging element is used.
         if (nodes != null && nodes.getLength() > 0)
            loadLoggingOptions((XMLElement) nodes.item(0));
      }
      // set up caching location for this instances
      NodeList nodes = doc.getElementsByTagName("tile_storage");
      if (nodes == null || nodes.getLength() == 0)
         nodes = doc.getElementsByTagName("cache_storage");
      if (nodes != null && nodes.getLength() > 0)
      {
         XMLElement storageElem = (XMLElement) nodes.item(0);
         String defaultRoot = storageElem.getAttribute("default_root_path");
         // A missing or blank attribute leaves defaultCacheRoot as it was.
         if (defaultRoot != null && defaultRoot.trim().length() > 0)
         {
            defaultCacheRoot = defaultRoot.trim();
            // "/data/tiles" becomes "/data/tiles/" so later code can append names directly.
            if (!defaultCacheRoot.endsWith(File.separator))
               defaultCacheRoot += File.separator;
            File df = new File(defaultCacheRoot);
            // A path that is missing or a plain file is logged and cleared rather than kept.
            if (!df.exists() || !df.isDirectory())
            {
               log.severe("Invalid default cache root directory:"
                     + defaultCacheRoot);
               defaultCacheRoot = null;
            }
         }
      }

      // Same element fallback as the storage lookup: map_tile_layer first, cache_instance when
      // none exists.
      nodes = doc.getElementsByTagName("map_tile_layer");

      if (nodes == null || nodes.getLength() == 0)
      {
         nodes = doc.getElementsByTagName("cache_instance");
      }

      if (nodes != null && nodes.getLength() > 0)
      {
         CacheInstanceConfig config;

         for (int i = 0; i < nodes.getLength(); i++)
         {
            config = null;

            XMLElement node = (XMLElement) nodes.item(i);
            String name = node.getAttribute("name");

            // A layer element without a usable name is skipped; the remaining elements are still
            // loaded.
            if (name == null || name.trim().length() == 0)
            {
               log.warning("Map tile layer name is null. ");
               continue;
            }

            // Map tile layer names are case insensitive.
            name = name.toUpperCase();
            log.info("Loading map tile layer config for map tile layer:" + name);

            try
            {
               // A layer that fails to build is logged and skipped without stopping the loop.
               config = new CacheInstanceConfig(docRoot, configFileDir,
                     (XMLDocument) doc, node);
            }
            catch (OMSException e)
            {
               log.log(Level.WARNING, e.getMessage(), e);
               log.warning("Failed to load map tile layer config.");
               continue;
            }

            // The key comes from the built config, not from the upper-cased name; an existing key
            // wins, whether it came from earlier in this file or from an earlier load, and the
            // later layer is only logged.
            if (cacheConfigList.get((config.dataSource + "."
                  + config.mapSourceName).toUpperCase()) != null)
            {
               log.warning("The same map tile layer name already exists. ("
                     + name + ")");
               continue;
            }

            if (config != null)
            {
               // Finally save the configuration to memory.
               cacheConfigList.put((config.dataSource + "."
                     + config.mapSourceName).toUpperCase(), config);
            }
         }
      }
   }

   private static void loadLoggingOptions(XMLElement logging)
   {
      Properties params = new Properties();

      // log_level is tried first and level only when that lookup returns null; either one is
      // stored under the log_level key.
      if (logging.getAttribute("log_level") != null)
      {
         params.put("log_level", logging.getAttribute("log_level"));
         log.info("setting logging level to "
               + logging.getAttribute("log_level"));
      }
      else if (logging.getAttribute("level") != null)
      {
         params.put("log_level", logging.getAttribute("level"));
         log.info("setting logging level to " + logging.getAttribute("level"));
      }

      if (logging.getAttribute("log_thread_name") != null)
      {
         params.put("log_thread_name", logging.getAttribute("log_thread_name"));
      }
      if (logging.getAttribute("log_time") != null)
      {
         params.put("log_time", logging.getAttribute("log_time"));
      }

      // Only direct children named log_output are considered.
      NodeList nodes = logging.getChildrenByTagName("log_output");

      if (nodes != null && nodes.getLength() > 0)
      {
         for (int i = 0; i < nodes.getLength(); i++)
         {
            PrintStream ps = null;

            Node node = nodes.item(i);

            // Text and comment nodes between children are skipped.
            if (node.getNodeType() == Node.ELEMENT_NODE)
            {
               String fileName = ((XMLElement) node).getAttribute("name");

               // The names System.out and System.err, in any case, select the standard streams
               // instead of a file.
               if (fileName.equalsIgnoreCase("System.out"))
               {
                  ps = System.out;
               }
               else if (fileName.equalsIgnoreCase("System.err"))
               {
                  ps = System.err;
               }
               else
               {
                  // Absolute names stay as given; relative ones are placed under the log root.
                  fileName = resolveFileLocation(logRoot, fileName);
                  // Separates log files of several processes: "/logs/mapcache.log" with process ID
                  // 3 becomes "/logs/mapcache_3.log", while "/logs/trace" becomes "/logs/trace_3".
                  if (multipleProcesses && RealWorker.getIslandProcessID() > 0)
                  {
                     int p = fileName.lastIndexOf(".log");
                     if (p > 0)
                        fileName = fileName.substring(0, p) + "_"
                              + RealWorker.getIslandProcessID() + ".log";
                     else
                        fileName += "_" + RealWorker.getIslandProcessID();
                  }
                  try
                  {
                     // FileOutputStream creates the file or truncates an existing one; a failure
                     // is logged and the loop goes on with the next output.
                     ps = new PrintStream(new FileOutputStream(fileName));
                  }
                  catch (Exception e)
                  {
                     ps = null;
                     log.severe("could not create log output stream for "
                           + fileName);
                  }
               }
            }
            // No logger here takes the stream, so a file stream is closed rather than leaked.
            if (ps != null && ps != System.out && ps != System.err)
               ps.close();
         }
      }
   }

   /**
    * Absolute names are returned unchanged; a relative name is appended directly to rootDir and
    * canonicalized, so "/var/log/app/" with "../x.log" gives "/var/log/x.log". If canonicalization
    * fails, the original relative name is returned.
    */
   private static String resolveFileLocation(String rootDir, String fileName)
   {
      if (new File(fileName).isAbsolute())
         return fileName;

      File f = new File(rootDir + fileName);
      try
      {
         return f.getCanonicalPath();
      }
      catch (Exception ex)
      {
         log.log(Level.WARNING, ex.getMessage(), ex);
         return fileName;
      }
   }

   /**
    * Returns at once when oms.server is already set; otherwise polls once a second and gives up
    * silently after 300 seconds, so the caller goes on either way. An interrupted sleep is ignored
    * and polling continues.
    */
   public static void waitForMapViewer()
   {
      long begTime = System.currentTimeMillis();

      while (true)
      {
         if (oms.server != null
               || (System.currentTimeMillis() - begTime) >= MAX_WAIT_TIME * 1000)
            break;

         try
         {
            Thread.sleep(1000);
         }
         catch (Exception e)
         {
            // Do nothing.
         }
      }
   }

   // Load an XML configuration file into a Document object.
   private static Document parseFile(String docFile)
   {
      // Create an XML parser...
      DOMParser parser = new DOMParser();
      Document doc = null;

      Reader reader = null;

      try
      {
         // Open the file and pass it to the Reader
         reader = new FileReader(docFile);

         // Parser errors are printed to standard error in addition to the log entries below.
         parser.setErrorStream(System.err);
         parser.setValidationMode(0);
         // Whitespace-only text is dropped, which is why files written back from a parsed document
         // can change layout.
         parser.setPreserveWhitespace(false);
         // External entities are resolved through the resolver from XMLDOMParser.
         parser.setEntityResolver(new XMLDOMParser.MyResolver());
         parser.showWarnings(true);

         // Have the parser read from the reader, and parse the XML document
         parser.parse(reader);

         // Reached only when parsing succeeded; every failure path leaves doc null.
         doc = parser.getDocument();
      }
      catch (java.io.IOException e)
      {
         log.log(Level.WARNING, e.getMessage(), e);
         log.warning("Unable to open configuration file. (" + docFile + ")");
         log.warning("MapTileServer will start with default settings.");
      }
      catch (Exception e)
      {
         log.log(Level.WARNING, e.getMessage(), e);
         log.warning("Error in parsing configuration file. (" + docFile + ")");
         log.warning("MapTileServer will attemp to start with default settings.");
         doc = null;
      }
      finally
      {
         try
         {
            // When the FileReader could not be opened, reader is null and the resulting exception
            // is absorbed by the empty catch.
            reader.close();
         }
         catch (Exception ex)
         {
            // ignore
         }
      }

      // Null on failure: loadConfig turns that into an OMSException, while
      // removeInternalCacheInstanceConfig and saveOnLineStatus fail inside their try blocks and
      // wrap the exception.
      return doc;
   }

   /**
    * internal method. Delete information of a cached map from a database entry
    */
   public static void removeDBCacheInstanceConfig(CacheInstanceConfig config)
         throws OMSException
   {
      // Check if the data source is defined
      DBDataSource dbDS = (DBDataSource) DSManager.get(config.dataSource);
      // The data source must be registered with DSManager; otherwise an OMSException is thrown
      // before any connection is opened.
      if (dbDS == null)
         throw new OMSException(MSBundle.getMsg("MAPVIEWER-06034") + "("
               + config.dataSource + ")");

      Connection conn = null;
      PreparedStatement pstmt = null;

      try
      {
         conn = DSUtil.getDBConnection(config.dataSource, null);

         // Delete cache configuration information and cache adapter class
         // from configuration table (user_sdo_cached_maps)
         pstmt = conn
               .prepareStatement("delete from user_sdo_cached_maps where upper(name)=?");
         // Matches upper(name) against the upper-cased part after the last dot, so
         // "mvdemo.Demo_Map" and "Demo_Map" both give "DEMO_MAP".
         pstmt.setString(1, getMapCacheName(config.mapSourceName));
         pstmt.execute();
         pstmt.close();

         // Database errors after this point are logged but not thrown, so callers continue as if
         // the row were gone.
         conn.commit();
      }
      catch (Exception e)
      {
         log.severe(MSBundle.getMsg("MAPVIEWER-06043") + " "
               + config.dataSource);
         log.log(Level.SEVERE, e.getMessage(), e);
      }
      finally
      {
         try
         {
            // A failed connection leaves conn null; the resulting exception is ignored.
            conn.close();
         }
         catch (Exception e)
         {
            // Do nothing.
         }
      }
   }

   /**
    * internal method. delete information of a cached map from xml config file entry
    */
   public static void removeInternalCacheInstanceConfig(String cacheInstance)
         throws OMSException
   {
      try
      {
         // Works on a fresh parse of the master file rather than on the document loaded at
         // startup.
         Document doc = parseFile(masterConfigFile);
         org.w3c.dom.NodeList nodeList = getLayerElements(doc);

         for (int i = 0; i < nodeList.getLength(); i++)
         {
            // Each element whose bare name matches the last part of cacheInstance is detached;
            // "MVDEMO.DEMO_MAP" is compared as "DEMO_MAP".
            XMLElement node = (XMLElement) nodeList.item(i);
            String layerName = node.getAttribute("name");

            // The file keeps bare layer names; they match case-insensitively.
            if (getMapCacheName(cacheInstance)
                  .equalsIgnoreCase(MapCacheRequest.getString(layerName)))
            {
               Node parent = node.getParentNode();
               parent.removeChild(node);
            }
         }

         // The registry entry is dropped only after the file was written; any failure, including a
         // null document, becomes one OMSException.
         updateConfigFile(doc, masterConfigFile);
         cacheConfigList.remove(cacheInstance.toUpperCase());
      }
      catch (Exception e)
      {
         throw new OMSException("Failed to write config file.", e);
      }
   }

   /**
    * The layer elements of a configuration document: map_tile_layer, else cache_instance.
    */
   private static org.w3c.dom.NodeList getLayerElements(Document doc)
   {
      // Same fallback as the loaders: cache_instance elements are used only when no map_tile_layer
      // element exists.
      org.w3c.dom.NodeList nodeList = doc.getElementsByTagName("map_tile_layer");
      if (nodeList == null || nodeList.getLength() == 0)
         nodeList = doc.getElementsByTagName("cache_instance");
      return nodeList;
   }

   /**
    * Writes the online status of a layer kept in a configuration file (its adapter folder's, else
    * the master file) as the offline attribute of its element.
    */
   public static void saveOnLineStatus(CacheInstanceConfig config)
         throws OMSException
   {
      // Path of the layer's adapter folder file, joined directly to ConfigLoader.adapterRoot;
      // internal layers have no such file and use the master file.
      String file = ConfigLoader.adapterRoot + config.mapSourceName
            + File.separator + "mapCacheServerConfig.xml";
      if (!new File(file).exists())
         file = masterConfigFile;
      try
      {
         Document doc = parseFile(file);
         org.w3c.dom.NodeList nodeList = getLayerElements(doc);
         for (int i = 0; i < nodeList.getLength(); i++)
         {
            XMLElement node = (XMLElement) nodeList.item(i);
            // Every element with the layer's name is updated, ignoring case.
            if (!config.mapSourceName.equalsIgnoreCase(node.getAttribute("name")))
               continue;
            // Online removes the offline attribute; offline sets it to "true". The registry entry
            // is not changed here.
            if (config.isOnLine)
               node.removeAttribute("offline");
            else
               node.setAttribute("offline", "true");
         }
         updateConfigFile(doc, file);
      }
      catch (Exception e)
      {
         throw new OMSException("Failed to write config file.", e);
      }
   }

   /**
    * internal method. update xml config file and delete the old classes for an external cached map
    */
   public static void removeExternalCacheInstanceConfig(String cacheInstance,
         boolean needDelete) throws OMSException
   {
      // Upper-cased so it matches registry keys whatever case the caller used.
      cacheInstance = cacheInstance.toUpperCase();

      try
      {
         // Look up the existing configuration definition
         CacheInstanceConfig oldConfig = (CacheInstanceConfig) cacheConfigList
               .get(cacheInstance);
         // With needDelete false, or an unregistered layer, only the registry entry is dropped.
         if (oldConfig != null && needDelete)
         {
            String path = oldConfig.adapterRoot;

            // Deletes old adapter class and xml definition in the cache adapter
            // root directory.
            if (path.endsWith(File.separator))
            {
               // Strips the trailing separator so the jar name can be derived: "/ad/LAYER/"
               // becomes "/ad/LAYER" and the jar "/ad/LAYER.jar".
               path = path.substring(0, path.lastIndexOf(File.separator));
            }
            System.out.println(path);
            Util.deleteDir(path);

            // Finally, delete the jar file of the adapter.
            File jarFile = new File(path + ".jar");
            // The result of the delete is ignored, so a missing jar is not an error.
            jarFile.delete();
         }

         // The registry entry goes even when no folder was deleted.
         cacheConfigList.remove(cacheInstance);
      }
      catch (Exception e)
      {
         throw new OMSException("Failed to write config file.", e);
      }
   }

   public static void addExternalCacheInstanceConfig(XMLElement xmlConfig,
         String cacheInstance) throws OMSException
   {
      try
      {
         // Creates the adapter root on first use.
         File rootDir = new File(ConfigLoader.adapterRoot);
         if (!rootDir.exists())
         {
            Util.createDirectory(ConfigLoader.adapterRoot);
         }

         // The layer folder is named after the map source name, joined directly to the adapter
         // root.
         String path = ConfigLoader.adapterRoot + cacheInstance;

         File file = new File(path);
         // A plain file already occupying the folder name stops the write with an OMSException
         // that reaches the caller directly.
         if (file.exists() && !file.isDirectory())
         {
            throw new OMSException(MSBundle.getMsg("MAPVIEWER-06045")
                  + "(" + file.getAbsolutePath() + ")");
         }
         Util.createDirectory(path);

         // Any definition file already in the folder is overwritten.
         PrintWriter out = new PrintWriter(new FileWriter(path
               + File.separator + "mapCacheServerConfig.xml"));
         // Wraps the layer element in a map_tile_server_config root so the folder file has the
         // same shape as the master file and saveOnLineStatus can find it.
         out.println("<map_tile_server_config>");
         xmlConfig.print(out);
         out.println("</map_tile_server_config>");
         out.flush();
         out.close();
      }
      catch (IOException e)
      {
         throw new OMSException("Failed to write config file.", e);
      }
   }

   public static void addDBCacheInstanceConfig(CacheInstanceConfig newConfig,
         XMLElement xmlConfig) throws OMSException
   {
      // The existing row for the name is deleted first, so the insert below does not add a second
      // row.
      removeDBCacheInstanceConfig(newConfig);

      StringWriter sw = new StringWriter(1000);
      try
      {
         // A print failure is ignored, and whatever text was written is still stored.
         xmlConfig.print(new PrintWriter(sw));
      }
      catch (IOException e)
      {
      }

      Connection conn = null;
      PreparedStatement pstmt = null;

      Exception exception = null;

      try
      {
         conn = DSUtil.getDBConnection(newConfig.dataSource, null);

         // First save the configuration information into configuration table
         // (user_sdo_cached_maps).
         String sql = null;

         // Internal layers store the base map in the seventh column and null in the eighth;
         // external layers store null in the seventh and an empty BLOB in the eighth.
         if (newConfig.isInternal)
            sql = "insert into user_sdo_cached_maps values(:1, :2, :3, :4, :5, :6, :7, null)";
         else
            sql = "insert into user_sdo_cached_maps values(:1, :2, :3, :4, :5, :6, null, empty_blob())";

         pstmt = conn.prepareStatement(sql);
         pstmt.setString(1, getMapCacheName(newConfig.mapSourceName));
         pstmt.setString(2, "");
         pstmt.setString(3, newConfig.getTilesTable());
         // Both flags are stored as "YES" or "NO".
         pstmt.setString(4, newConfig.isOnLine ? "YES" : "NO");
         pstmt.setString(5, newConfig.isInternal ? "YES" : "NO");
         pstmt.setString(6, sw.toString());

         if (newConfig.isInternal)
            pstmt.setString(7, newConfig.baseMap);

         pstmt.execute();

         pstmt.close();
         pstmt = null;

         // The row is committed before the adapter upload, so it stays in the table even when that
         // upload fails.
         conn.commit();

         // ************************************************************
         // Only if it is NOT internal, try to load the class
         // definition into user_sdo_cached_maps table as well
         // ************************************************************
         if (!newConfig.isInternal && newConfig.adapterClassPath != null
               && !newConfig.adapterClassPath.endsWith(File.separator)
               && !newConfig.adapterClassPathIsEmpty())
            loadAdapterIntoDB(conn, newConfig);
      }
      catch (Exception e)
      {
         log.log(Level.SEVERE, e.getMessage(), e);
         exception = e;
      }
      finally
      {
         try
         {
            // The second commit and the close run on every path; a null connection's exception is
            // ignored.
            conn.commit();
            conn.close();
         }
         catch (Exception e)
         {
            // Do nothing.
         }
      }

      // The first error is rethrown only after the connection is closed.
      if (exception != null)
         throw new OMSException(MSBundle.getMsg("MAPVIEWER-06046") + " "
               + newConfig.dataSource, exception);
   }

   public static void addInternalCacheInstanceConfig(XMLElement xmlConfig)
         throws OMSException
   {
      // Rewrites the master file line by line instead of through the DOM, appending the new
      // element just before the root's closing tag.
      StringBuffer sbXmlSnippet = new StringBuffer(2000);

      try
      {
         if (new File(masterConfigFile).exists())
         {
            BufferedReader in = new BufferedReader(new FileReader(
                  masterConfigFile));

            String line = in.readLine();

            while (line != null)
            {
               // On the first line holding the closing tag, only the text before the tag is kept,
               // then the element and a new closing tag follow; for "
               // <x/></map_tile_server_config>" the "  <x/>" part stays. Later lines are not
               // copied.
               if (line.indexOf("</map_tile_server_config>") >= 0)
               {
                  sbXmlSnippet.append(line.substring(0,
                        line.indexOf("</map_tile_server_config>"))
                        + "\n");
                  StringWriter sw = new StringWriter(1000);
                  xmlConfig.print(new PrintWriter(sw));
                  sbXmlSnippet.append(sw.toString() + "\n");
                  sbXmlSnippet.append("</map_tile_server_config>");

                  break;
               }
               else if (line.indexOf("<map_tile_server_config/>") >= 0)
               {
                  sbXmlSnippet.append("<map_tile_server_config>" + "\n");
                  StringWriter sw = new StringWriter(1000);
                  xmlConfig.print(new PrintWriter(sw));
                  sbXmlSnippet.append(sw.toString() + "\n");
                  sbXmlSnippet.append("</map_tile_server_config>");

                  break;
               }
               else
               {
                  sbXmlSnippet.append(line + "\n");
                  line = in.readLine();
               }
            }

            in.close();
         }
         else
         {
            // With no master file yet, a new one is written holding just the root and this
            // element.
            sbXmlSnippet.append("<map_tile_server_config>" + "\n");
            StringWriter sw = new StringWriter(1000);
            xmlConfig.print(new PrintWriter(sw));
            sbXmlSnippet.append(sw.toString() + "\n");
            sbXmlSnippet.append("</map_tile_server_config>");
         }

         // The whole text replaces the file; the registry is updated by the caller, not here.
         BufferedWriter out = new BufferedWriter(new FileWriter(masterConfigFile));
         out.write(sbXmlSnippet.toString());
         out.flush();
         out.close();
      }
      catch (IOException e)
      {
         throw new OMSException("Failed to write config file.", e);
      }
   }

   /**
    * New adapter class is uploaded to server side while the old one exits in
    * database already. Here it is necessary to replace the class with the new
    * adapter.
    *
    * @param dataSourceName
    * @param cacheInstanceName
    * @param adapterClassPath
    * @throws OMSException
    */
   public static void updateAdapter(String dataSourceName,
         String cacheInstanceName, String adapterClassPath)
         throws OMSException
   {
      // Only a registered layer can take a new adapter; otherwise an OMSException is thrown.
      CacheInstanceConfig config = getCacheConfig(dataSourceName,
            cacheInstanceName);

      if (config == null)
      {
         throw new OMSException(MSBundle.getMsg("MAPVIEWER-06047"));
      }

      Connection conn = null;
      Exception exception = null;

      try
      {
         // The new path is set on the registered object itself, before the check, and stays set
         // even when the check or upload fails.
         config.adapterClassPath = adapterClassPath;
         // Try to check whether the new class can be properly loaded
         config.loadAdapterClass();

         conn = DSUtil.getDBConnection(config.dataSource, null);
         // loadAdapterIntoDB commits in its own finally block; only the close is left to this
         // method.
         loadAdapterIntoDB(conn, config);
      }
      catch (Exception e)
      {
         exception = e;
      }
      finally
      {
         if (conn != null)
         {
            try
            {
               conn.close();
            }
            catch (Exception e)
            {
            }
         }
      }

      // Errors are reported after the connection is closed, wrapped with the data source name.
      if (exception != null)
      {
         throw new OMSException(MSBundle.getMsg("MAPVIEWER-06043") + " "
               + config.dataSource, exception);
      }
   }

   /**
    * internal method. This method loads an adapter in an external file onto an adapter cached map definition
    */
   private static void loadAdapterIntoDB(Connection conn,
         CacheInstanceConfig config) throws OMSException
   {
      PreparedStatement pstmt = null;
      ResultSet rset = null;
      FileInputStream in = null;
      OutputStream out = null;

      try
      {
         // "for update" locks the row so the BLOB can be written in place.
         pstmt = conn
               .prepareStatement("select map_adapter from user_sdo_cached_maps where upper(name)=? for update");
         pstmt.setString(1, getMapCacheName(config.mapSourceName));
         rset = pstmt.executeQuery();
         // With no row for the name, nothing is written and no error is raised.
         if (rset.next())
         {
            // The driver's BLOB type is needed for truncate and the binary stream.
            BLOB blob = ((OracleResultSet) rset).getBLOB(1);
            in = new FileInputStream(config.adapterClassPath);
            // The stream overwrites from the start; a shorter adapter must not keep the old tail.
            blob.truncate(0L);
            out = blob.setBinaryStream(1L);
            // The copy buffer uses the BLOB's own buffer size.
            byte[] buffer = new byte[blob.getBufferSize()];
            int size = -1;

            // Copies the adapter file into the BLOB chunk by chunk until end of file.
            while ((size = in.read(buffer)) != -1)
            {
               out.write(buffer, 0, size);
            }

            in.close();
            out.close();
         }
      }
      catch (Exception e)
      {
         log.severe(MSBundle.getMsg("MAPVIEWER-06048") + config.dataSource
               + "," + config.mapSourceName + "," + config.adapterClassPath);
         log.log(Level.SEVERE, e.getMessage(), e);
         // The failure is rethrown, but the finally block below still commits.
         throw new OMSException(MSBundle.getMsg("MAPVIEWER-06048")
               + config.dataSource + "," + config.mapSourceName, e);
      }
      finally
      {
         // in is opened before out, so a null in leaves nothing open.
         try
         {
            in.close();
            out.close();
         }
         catch (Exception e)
         {
            // Do nothing.
         }

         try
         {
            rset.close();
         }
         catch (Exception e)
         {
            // Do nothing.
         }

         try
         {
            pstmt.close();
         }
         catch (Exception e)
         {
            // Do nothing.
         }

         try
         {
            // Committing ends the transaction and releases the row lock; the caller closes the
            // connection.
            conn.commit();
         }
         catch (Exception e)
         {
            // Do nothing.
         }
      }
   }

   /**
    * internal method. Check whether a cached map configuration exists in database
    */
   @SuppressWarnings("unused")
   private static boolean configExistInDB(CacheInstanceConfig config)
         throws OMSException
   {
      Connection conn = null;

      PreparedStatement pstmt = null;
      ResultSet rset = null;

      Exception exception = null;
      // Stays 0 when the query returns no row, which makes the result false.
      int recordCount = 0;

      try
      {
         conn = DSUtil.getDBConnection(config.dataSource, null);

         pstmt = conn
               .prepareStatement("select count(1) from user_sdo_cached_maps where upper(name)=?");
         // Same name key as the other statements: the upper-cased part after the last dot.
         pstmt.setString(1, getMapCacheName(config.mapSourceName));
         rset = pstmt.executeQuery();
         if (rset.next())
         {
            recordCount = rset.getInt(1);
         }

         // Closed and set to null early, so the closes in the finally block hit null and their
         // exceptions are ignored.
         rset.close();
         rset = null;

         pstmt.close();
         pstmt = null;
      }
      catch (Exception e)
      {
         exception = e;
      }
      finally
      {
         try
         {
            rset.close();
         }
         catch (Exception e)
         {
            // Do nothing.
         }

         try
         {
            pstmt.close();
         }
         catch (Exception e)
         {
            // Do nothing.
         }

         try
         {
            conn.close();
         }
         catch (Exception e)
         {
            // Do nothing.
         }
      }

      // Errors are thrown only after every resource was closed.
      if (exception != null)
         throw new OMSException(MSBundle.getMsg("MAPVIEWER-06043") + " "
               + config.dataSource, exception);

      return recordCount > 0;
   }

   private static String getDataSourceName(String cachedMapName)
   {
      // Upper-cased text before the last dot: "mvdemo.Demo_Map" gives "MVDEMO". A name without a
      // dot makes lastIndexOf return -1, and substring then throws
      // StringIndexOutOfBoundsException.
      return cachedMapName.toUpperCase().substring(0,
            cachedMapName.lastIndexOf("."));
   }

   private static String getMapCacheName(String cachedMapName)
   {
      // Upper-cased text after the last dot: "mvdemo.Demo_Map" gives "DEMO_MAP"; without a dot
      // lastIndexOf returns -1, so the whole name is kept, "Demo_Map" giving "DEMO_MAP".
      return cachedMapName.toUpperCase().substring(cachedMapName.lastIndexOf(".") + 1);
   }
}
