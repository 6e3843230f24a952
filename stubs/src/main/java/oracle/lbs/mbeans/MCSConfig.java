/*
 * Stand-in for the host map server's management bean of the tile server: a standard MBean that
 * reports when it was created (the tile server's own counters are not visible to the host).
 */
package oracle.lbs.mbeans;

public class MCSConfig implements MCSConfigMBean
{
  private final long startTime = System.currentTimeMillis();

  public MCSConfig()
  {
  }

  public long getStartTime()
  {
    return startTime;
  }
}
