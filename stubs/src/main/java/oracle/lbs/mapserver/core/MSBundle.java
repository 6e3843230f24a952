/*
 * Stand-in for the host map server's message bundle: reads the texts from the project's own
 * FSMC_Messages bundle and puts the message key in front of each.
 */
package oracle.lbs.mapserver.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MSBundle
{
  public static String getMsg(String key)
  {
    try
    {
      return key + ": " + ResourceBundle.getBundle("oracle.lbs.mapcache.messages.FSMC_Messages")
                                        .getString(key);
    }
    catch (MissingResourceException e)
    {
      return key;
    }
  }
}
