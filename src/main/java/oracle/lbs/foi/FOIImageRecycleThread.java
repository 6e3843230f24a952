package oracle.lbs.foi;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.mapviewer.share.util.LogFactory;

/**
 * Background thread that deletes image files whose names start with prefix from imagePath.
 * Deletion happens only once more images have been counted than maxImageCount.
 */
public class FOIImageRecycleThread extends Thread {

    private static Logger log = LogFactory.getLogger(LogFactory.LoggerEnum.FOI_SERVER);

    private int maxImageCount = 0;
    private String imagePath = null;
    private String prefix = null;
    /**
     * The constructor keeps 0 for non-positive input. A value of 0 deletes matching files
     * regardless of age.
     */
    private int lifeInSeconds = 0; // image age in seconds
    private volatile boolean stop = false; // stop the thread
    private int sleepSeconds = 30; // how long to wait for the next clean up
    private final AtomicInteger imageCount = new AtomicInteger();

    public void markDead() {
        stop = true;
    }
			
    public FOIImageRecycleThread(String prefix, String imagePath, int lifeInSeconds, int sleepSeconds, int maxImageCount)
    {
        this.prefix = prefix;
        this.imagePath = imagePath;
        if (lifeInSeconds > 0)
           this.lifeInSeconds = lifeInSeconds;
        if (sleepSeconds > 0)
           this.sleepSeconds = sleepSeconds;
        this.maxImageCount = maxImageCount;
    }

    public void run() {

        while (!stop) {
	    long curMillis = System.currentTimeMillis();
	    // imageCount rises through increaseImageCount and falls by one for each file deleted.
	    if (lifeInSeconds >= 0 && imageCount.get() > maxImageCount) {
		log.info("cleansing old foi images");

			try {
				// clear all old files
				File dir = new File(imagePath);
				// The file name table is cleared before the files are deleted.
				ThemeRenderingThread.clearFileNameTable();

				if (dir != null) {
					File[] files = dir.listFiles();

					if (files == null) {
						// If the directory cannot be listed, this pass deletes nothing; the next one tries again.
						files = new File[0];
					}

					for (int i = 0; i < files.length; i++) {
						File f = files[i];
						String fn = f.getName();
						// A null prefix matches every file.
						if (this.prefix == null || fn.startsWith(this.prefix)) {
							long fmodmillis = f.lastModified();
							// Age is in whole seconds, truncated. With a life of 60, a file 60.9 s
							// old is kept and a file 61 s old is deleted.
							if (this.lifeInSeconds != 0 && (curMillis - fmodmillis)/1000 <= this.lifeInSeconds) {
								continue; // do not remove the recent ones
							}

							if (f.delete())  // remove the file
								imageCount.decrementAndGet();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		try {
			// The default of 30 seconds gives 30,000 ms. markDead takes effect only after the
			// sleep ends, unless the thread is interrupted.
			sleep(sleepSeconds * 1000);
		} catch (InterruptedException iex) {
			if (log.isLoggable(Level.FINE))
				log.fine("FOI image recycle thread interrupted.");
		}
	}
	if (log.isLoggable(Level.FINE)) {
		log.fine("FOI image recyle thread terminated.");
	}
    }

    public void increaseImageCount() {
        imageCount.incrementAndGet();
    }
}
