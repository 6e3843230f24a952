/*
 * Stand-in for the host map server's worker: holds the host configuration, read once from the
 * configuration folder.
 */
package oracle.lbs.mapserver.core;

import oracle.lbs.util.ServerInitListener;

public class RealWorker
{
  private static MapperConfig config;

  public static synchronized MapperConfig getConfig()
  {
    if (config == null)
      config = new MapperConfig(ServerInitListener.getConfigHomeFolder() + MapperConfig.FILE_NAME);
    return config;
  }
}
