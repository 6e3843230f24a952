/*
 * Answers map-client HTTP requests for features of interest (FOI): rendered feature layers and
 * single features as JSON, feature and POI images as PNG, geometry length and area, new theme ids,
 * and theme aborts. init first settles a theme id counter prefix through a lock file and a counter
 * file in the config home folder, then builds the shared FOIServer on a background thread. Until
 * that static, volatile foiServer is set, doPost answers every request with a not-ready text. Each
 * other request is parsed into a FoiRequest, counted, and dispatched on its request type to one
 * FOIServer or UtilRequestHandler call, whose result goes back through MCSServlet helpers or the
 * local image and gzip senders.
 */
package oracle.lbs.foi;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.lbs.mapcache.MCSServlet;
import oracle.lbs.mapserver.core.MSBundle;
import oracle.lbs.mapserver.core.OMSException;
import oracle.lbs.mapserver.oms;
import oracle.lbs.util.ServerInitListener;
import oracle.mapviewer.share.util.LogFactory;
import oracle.sdovis.util.PNGMaker;
import oracle.sdovis.util.Quantizer;
import oracle.sdovis.util.UserIdentity;

import org.apache.commons.lang.exception.ExceptionUtils;

public class FOIServlet extends HttpServlet {

    /**
     * Filled in init with the lower-cased os.name property; being static, each init overwrites it.
     */
    public static String OS = null;

    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.FOI_SERVER);
    private static Logger accessLog = LogFactory.getLogger(LogFactory.LoggerEnum.ACCESS);
    /**
     * Volatile so request threads see the instance that the ColdStart thread assigns; it stays
     * null while construction runs, and for good if the constructor throws OMSException.
     */
    private static volatile FOIServer foiServer = null;
    
    String nlStr = null;

    /**
     * Incremented only under the FOIServlet.class lock, because a long increment is not atomic;
     * only requests that pass validation are counted.
     */
    public static long numFOIRequests = 0;

    public static Logger getLogger() {
        return log;
    }
    
    public static FOIServer getFOIServer(){
        return foiServer;
    }
    
    /**
     * Builds FOIServer off the container's init thread so init can return without waiting; a
     * failure is only logged, so every later request gets the not-ready reply.
     */
    class ColdStart implements Runnable{
        public void run(){
            try {
                foiServer = new FOIServer();
            } catch(OMSException ex){
                log.log(Level.SEVERE, "FOI server failed to start.", ex);
            }
        }
    }

    /**
     * setThemeIdPrefix runs synchronously, and may wait up to about 30 seconds on the lock file,
     * before the ColdStart thread is started, so the counter prefix is set before FOIServer
     * construction begins.
     */
    @Override
    public void init (ServletConfig config) throws ServletException{
        
    	OS = System.getProperty("os.name").toLowerCase();
        super.init(config);
        nlStr = System.getProperty("line.separator");        
        setThemeIdPrefix(config.getServletContext().getRealPath("WEB-INF"));
        
        new Thread (new ColdStart()).start();
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {    
        doPost (request, response);
    } // doGet

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException,ServletException {
        /*
         * We need to set character encoding for every request because it is 
         * not used by default by each HttpServletRequest.getParameter call
         */
        request.setCharacterEncoding("UTF-8");

    	// Read before the readiness check so that even the not-ready reply can be wrapped with the
    	// caller's callback id.
    	String callbackId = request.getParameter("callback_id");

        if(foiServer == null) {
            MCSServlet.sendTextResponse("foi server is not ready!", response, callbackId );
            return;
        }

        try {
            accessLog.finer("[foi] received request.");

            // Logger.getLevel returns only a level set on this logger itself and null when it is
            // inherited, so the parameter dump runs only when FINEST is set directly on the FOI
            // logger.
            if(log.getLevel() == Level.FINEST)
                FOIServlet.dumpURLParams(request, log);

            UserIdentity ids = oms.getAuthenticatedUserIds(request, log);  
            FoiRequest foiReq = new FoiRequest(request);

            // An invalid request returns here without anything being written by this method and
            // without being counted.
            if(!foiReq.valid)
                return;
            
            
            foiReq.ids = ids;
            synchronized (FOIServlet.class) { numFOIRequests += 1; }

            // Each branch writes exactly one response and returns; an unknown type falls through
            // to the final error branch.
            if (foiReq.requestType == FoiRequest.REQUEST_GET_FOI) {
            	
                FOIData foiData[] = foiServer.renderFOILayer(foiReq);

                String resultStr = foiUtil.foiArrayToJSON(foiData,foiReq);
                log.finest("---- begin FOI response ----\n" + resultStr + "\n---- end FOI response ----\n");

                // Gzip is used only when FoiRequest reports that the client accepts it; otherwise
                // the JSON goes out as plain text.
                if (foiReq.userAgentSupportsGzip) {
                    sendGZippedResponse(resultStr, response, callbackId);
                } else {
                    MCSServlet.sendTextResponse(resultStr, response, callbackId);
                }
                return;

            } else if(foiReq.requestType == FoiRequest.REQUEST_GET_FIG){
            	
                String resultStr = foiUtil.foiToJSON(foiServer.renderFOI(foiReq));
                MCSServlet.sendTextResponse(resultStr, response, callbackId);
                
                return;
                
            } else if(foiReq.requestType == FoiRequest.REQUEST_GET_FIG_IMAGE) {
            
               
                BufferedImage foiImg = foiServer.renderFOIImage(foiReq);
                if(foiImg == null){
                
                    log.severe(MSBundle.getMsg("MAPVIEWER-06007"));
                    MCSServlet.reportError(response, MSBundle.getMsg("MAPVIEWER-06007"), callbackId);
                }else{
                                  
                    sendImage(foiImg, response, foiReq);
                    foiImg.flush();
                    foiImg=null;
                    
                }
                
                return;
                
            } else if(foiReq.requestType == FoiRequest.REQUEST_GET_POI_IMAGE){
            
                // The cache file name is derived from data source, POI style, width and height, so
                // a file already in foiImageDir is streamed as it is, skipping rendering and the
                // format-based quantization in sendImage.
                String fileName = FOIServer.getPOIImageFileName(foiReq.dataSource, foiReq.poiStyle, foiReq.width, foiReq.height);
                
                // The directory and file name are joined by plain concatenation, so foiImageDir
                // must end with a path separator.
                File imageFile = new File(FOIServer.foiImageDir + fileName);
                BufferedImage foiImg = null;
                if (imageFile.exists()) {
                    sendImageFile(response, imageFile);
                    return;
                }
                
                foiImg = foiServer.renderPOIImage(foiReq, fileName);
                if(foiImg == null){
                    log.severe(MSBundle.getMsg("MAPVIEWER-06008"));
                    MCSServlet.reportError(response, MSBundle.getMsg("MAPVIEWER-06008"), callbackId); 
                } else {                 
                    sendImage(foiImg, response, foiReq);
                    foiImg.flush();
                    foiImg=null;
                }

                return;
                
            } else if(foiReq.requestType == FoiRequest.REQUEST_GET_LENGTH){
            	
                double length = UtilRequestHandler.getLength(foiReq.geometry, foiReq.dataSource,foiReq.unit, foiReq.transformToGeodetic);
                // The double is turned into text with Java's default formatting, e.g. 12.5 is sent
                // as "12.5".
                MCSServlet.sendTextResponse(""+length, response, callbackId);
                
                return;
                
            } else if(foiReq.requestType == FoiRequest.REQUEST_GET_AREA){
            	
                double area = UtilRequestHandler.getArea(foiReq.geometry, foiReq.dataSource,foiReq.unit, foiReq.transformToGeodetic);
                MCSServlet.sendTextResponse(""+area, response, callbackId);
                
                return;
            } else if(foiReq.requestType == FoiRequest.REQUEST_GET_THEME_ID){
                MCSServlet.sendTextResponse(""+foiServer.getNextThemeId(), response, callbackId );
                return;
            } else if(foiReq.requestType == FoiRequest.REQUEST_ABORT_THEME){
                foiServer.abortThemeRendering(foiReq.themeId);
                MCSServlet.sendTextResponse("aborted", response, callbackId );
                return;
            } else {
                log.severe(MSBundle.getMsg("MAPVIEWER-06011"));
                MCSServlet.reportError(response, MSBundle.getMsg("MAPVIEWER-06011"), callbackId); 
                return;
            }
            
        } catch (Exception e) {
            log.log(Level.SEVERE, MSBundle.getMsg("MAPVIEWER-06009"), e);
            Throwable cause = ExceptionUtils.getRootCause(e);
            if(cause == null) cause = e;
            String rootEstr = "FOIServlet:" + cause.getMessage();

            if(rootEstr != null) {
            	MCSServlet.reportError( response, MSBundle.getMsg("MAPVIEWER-06009")+"\nRoot cause:"+rootEstr, callbackId);
            } else {
                MCSServlet.reportError (response, MSBundle.getMsg("MAPVIEWER-06009")+"\n Unknown root cause. Please check server log files.", callbackId);
            }
        }
        return;
    } // doPost
    
    /**
     * The payload is wrapped with the callback id first, and both headers are set before the
     * output stream is taken so they go out with the response; closing the GZIPOutputStream writes
     * the gzip trailer and closes the response stream. Errors are only logged, so the client may
     * get a truncated body.
     */
    private void sendGZippedResponse(String payload, HttpServletResponse response, String callback_id){
        payload = foiUtil.getJSWrapper(payload, callback_id);
        GZIPOutputStream gos = null;
        log.finest("Sending FOI response in gzip format.");
        response.setHeader("Content-Encoding", "gzip");
        response.setContentType("text/plain; charset=UTF-8");
        try {
            
            gos = new GZIPOutputStream(response.getOutputStream());
            gos.write(payload.getBytes("UTF8"));
            gos.close();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Cannot send GZIP encoded response.", e);
        }
    }

    /**
     * Writes one line per parameter value, so a parameter sent twice appears on two lines; any
     * failure is swallowed so that logging can never break a request.
     */
    public static void dumpURLParams(HttpServletRequest request, Logger logger) {
        try {
            StringBuffer sb = new StringBuffer(512);
            sb.append("  Servlet URL parameters (" + request.getServletPath() + "):\n");
            Iterator it = request.getParameterMap().entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry entr = (Map.Entry)it.next();
                String[] params = (String[]) entr.getValue();
                for (int j = 0; j < params.length; j++) {
                    sb.append("    [" + entr.getKey() + "] [" + params[j] + "]\n");
                }
            }
            sb.append("  End of servlet URL parameters (" + request.getServletPath() + ").\n");
            logger.finest(sb.toString());

        } catch(Exception e) {
        }
    } // dumpURLParams

    /**
     * When the requested format is 26, the image is reduced with Quantizer.rgb24to8 using the
     * request's background color; otherwise the 24-bit image is encoded as it is. The PNG is
     * written straight onto the response stream, which is then flushed and closed.
     */
    private void sendImage(BufferedImage bi, HttpServletResponse response, FoiRequest foiReq) throws IOException {
        response.setContentType("image/png");
        OutputStream os = response.getOutputStream();
        
        BufferedImage result= null;
        if (foiReq.format==26) {
            result = Quantizer.rgb24to8(bi,foiReq.backgroundColor, true);
        } else {
            result = bi;// rgb24.
        }
        
        PNGMaker pmaker = new PNGMaker(os);      
        pmaker.encode (result);
		
		os.flush();
		os.close();
                result.flush();
                bi=null;
    } // sendImage

    /**
     * Copies the file in 2048-byte chunks until read returns -1 at end of file; a read or write
     * error is logged, and the stream is still flushed and closed in finally.
     */
    private void sendImageFile (HttpServletResponse response, File imageFile) {
        byte[] buf = new byte[2048];
        FileInputStream fis = null;

        try {
            response.setContentType("image/png");
            fis = new FileInputStream(imageFile);

            for (int bread = fis.read(buf); bread > 0 ; bread = fis.read(buf)) {
                response.getOutputStream().write(buf, 0, bread);
            }
        } catch (Exception ex) {
            log.severe(ex.getMessage());
        } finally {
            try {
                fis.close();
            }catch (Exception ex) {}

            try {
                response.getOutputStream().flush();
                response.getOutputStream().close();
            }catch (Exception ex) {}
        }
    }

    /**
     * Accepts file names that start with "poi_" in any letter case, e.g. "POI_a.png" is accepted
     * and "a_poi.png" is not.
     */
    public class poiFilter implements FilenameFilter{
        public boolean isPoi(String name){
            if (name.toLowerCase().startsWith("poi_")){
                return true;
            }
            return false;
        }
        public boolean accept(File dir, String name){
            return isPoi(name);
        }
    }

    /**
     * foiServer may still be null if the background start failed or has not finished, so it is
     * shut down only when present.
     */
    public void destroy () {
        if (foiServer != null)
            foiServer.destroy();
        log.severe("!!! Oracle FOI server destroyed. !!!");
    }

    /* This is the implementation for the file lock protocol to resolve
     * theme id counter prefix during server start up. 
     */
    private void setThemeIdPrefix (String fullPath) {
        // Uses the config home folder for both files; the fullPath argument does not take part in
        // the result.
        String fileName = null;
        File idFile = null;
        File themeLockFile = null;

        fileName = ServerInitListener.getConfigHomeFolder() + "foi_proc.id";
        idFile = new File(fileName);
        themeLockFile = new File(ServerInitListener.getConfigHomeFolder() + "foi_resolve.lk");
        try {
            long tStart = System.currentTimeMillis();
            /* loop if lock file foi_resolve.lk exists until it disappears */
            while( !themeLockFile.createNewFile() ) {
                try {
                    System.out.println("waiting on lock file "+ themeLockFile.toString() +" to disappear.");
                    Thread.sleep(500);
                } catch(InterruptedException ex) {}
                // After 30 seconds the method returns without setting a counter prefix; the
                // finally block still runs on this path.
                if((System.currentTimeMillis() - tStart) > 30000) {
                    log.severe("Timed out waiting on lock file foi_resolve.lk. Set theme id prefix to ''.");
                    return;
                }
            }

    		int counter = -1;
    		byte buf[] = new byte[1024];
    		int bread = 0;

    		// A missing counter file gives prefix 0. A present one is read (up to 1024 bytes),
    		// trimmed, parsed and incremented, e.g. "3" becomes prefix 4. An empty or unparsable
    		// file becomes -1 and then 0 after the increment.
    		if (!idFile.exists()) {
    			idFile.createNewFile();
    			counter = 0;
    			FOIServer.setThemeCounterPrefix(counter);
    		} else {
    			FileInputStream fis = new FileInputStream (idFile);
    			bread = fis.read(buf);
    			if (bread <= 0) {
    				log.warning("found empty foi_proc.id file.");
    				counter = -1;
    			} else {
    				try {
    					counter = Integer.parseInt(new String(buf, 0, bread).trim());
    				} catch (Exception ex) {
    					log.log(Level.WARNING, "cannot extract id from foi_proc.id file.", ex);
    					counter = -1;
    				}
    			}
    			
    			counter++;
    			FOIServer.setThemeCounterPrefix(counter);
    			fis.close();
    		}
    		
    		// Writes the new counter back as decimal text, e.g. "4", so the next start increments
    		// from it.
    		FileOutputStream fos = new FileOutputStream (idFile);
    		fos.write(new String(""+counter).getBytes());
    		fos.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            log.severe(ex.getMessage());
        }
        finally {
            try {
                themeLockFile.delete();
            }
            catch (Exception exx) {
                log.severe(exx.getMessage());
            }
        }
    }
}
