/*
 * Stand-in for the host map server's management interface of the tile server: exposes the time
 * the tile server started.
 */
package oracle.lbs.mbeans;

public interface MCSConfigMBean
{
  long getStartTime();
}
