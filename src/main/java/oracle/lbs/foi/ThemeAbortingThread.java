/*
 * Aborts a list of ThemeRenderingThread objects on its own thread: it first asks each one to
 * abort, then checks up to five times, sleeping one second whenever any is still alive, and
 * finally interrupts any thread still running.
 */
package oracle.lbs.foi;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

public class ThemeAbortingThread extends Thread {
    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.FOI_SERVER);
    /**
     * Elements are cast to ThemeRenderingThread, so the list must hold only that type.
     */
    private ArrayList renderingThreads = null;

    public ThemeAbortingThread(ArrayList renderingThreads) {
        this.renderingThreads = renderingThreads;
    }

    @Override
    public void run() {
        for(int i = 0; i < renderingThreads.size(); i++) {
            ThemeRenderingThread rt = (ThemeRenderingThread)renderingThreads.get(i);
            rt.abort();
        }

        // Each pass sleeps once, on the first live thread it finds, then rechecks all of them, so
        // the wait before forced interrupts is about five seconds at most.
        for(int tries = 0; tries < 5; tries++) {
            boolean anyAlive = false;
            for(int i = 0; i < renderingThreads.size(); i++) {
                ThemeRenderingThread rt = 
                    (ThemeRenderingThread)renderingThreads.get(i);
                if(!rt.isAlive()) continue;
                anyAlive = true;
                try { this.sleep(1000); } catch(InterruptedException ex) {}
                break;
            }
            if(!anyAlive) {
                log.fine("Theme aborted.");
                return;
            }
        }
        for(int i = 0; i < renderingThreads.size(); i++) {
            ThemeRenderingThread rt = (ThemeRenderingThread)renderingThreads.get(i);
            if(rt.isAlive()) {
                log.log(Level.WARNING, "Aborting theme: killing the theme rendering thread forcefully.");
                rt.interrupt();
            }
        }
        log.fine("Theme aborted.");
    }
}
