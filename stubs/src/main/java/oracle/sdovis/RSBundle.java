/*
 * Stand-in for the renderer's message bundle: the texts come from the same message bundle as the
 * host's (MSBundle), with the key in front.
 */
package oracle.sdovis;

import oracle.lbs.mapserver.core.MSBundle;

public class RSBundle
{
  public static String getMsg(String key)
  {
    return MSBundle.getMsg(key);
  }
}
