/*
 * Stand-in for the host map server's start-up listener: fixes the private root folder (the
 * deployed web application's folder) and the configuration folder (its WEB-INF/conf/).
 */
package oracle.lbs.util;

import java.io.File;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ServerInitListener implements ServletContextListener
{
  private static String privateRootFolder;
  private static String configHomeFolder;

  public void contextInitialized(ServletContextEvent event)
  {
    privateRootFolder = folder(new File(event.getServletContext().getRealPath("/")));
    configHomeFolder = folder(new File(privateRootFolder, "WEB-INF" + File.separator + "conf"));
  }

  public void contextDestroyed(ServletContextEvent event)
  {
  }

  private static String folder(File dir)
  {
    dir.mkdirs();
    return dir.getAbsolutePath() + File.separator;
  }

  public static String getPrivateRootFolder()
  {
    return privateRootFolder;
  }

  public static String getConfigHomeFolder()
  {
    return configHomeFolder;
  }
}
