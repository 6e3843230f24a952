/*
 * Stand-in for the host map server's logger factory: hands out named java.util.logging loggers.
 */
package oracle.mapviewer.share.util;

import java.util.logging.Logger;

public class LogFactory
{
  public enum LoggerEnum
  {
    ACCESS("oracle.lbs.access"),
    FOI_SERVER("oracle.lbs.foi"),
    MAPCACHE_SERVER("oracle.lbs.mapcache"),
    MAPVIEWER("oracle.lbs.mapserver");

    private final String loggerName;

    LoggerEnum(String loggerName)
    {
      this.loggerName = loggerName;
    }
  }

  public static Logger getLogger(LoggerEnum logger)
  {
    return Logger.getLogger(logger.loggerName);
  }
}
