/*
 * Stand-in for the host's shared base class of external map source adapters: an adapter names
 * the URL of a tile (getMapTileRequest) and this class fetches it over HTTP, with the layer's
 * proxy, timeout and request method.
 */
package oracle.mapviewer.share.mapcache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public abstract class MapSourceAdapter
{
  private String mapServiceURL;
  private Properties properties = new Properties();
  private String proxyHost;
  private String proxyPort;
  private int connectionTimeout = 15000;
  private String httpMethod = "GET";

  /**
   * The URL (with its query) that returns the image of a tile.
   */
  public abstract String getMapTileRequest(TileDefinition tile);

  /**
   * Fetches the image of a tile: a GET of the URL getMapTileRequest gives, or a POST of its query
   * to the URL before the '?'.
   */
  public byte[] getTileImageBytes(TileDefinition tile) throws IOException
  {
    String request = getMapTileRequest(tile);
    boolean post = "POST".equalsIgnoreCase(httpMethod) && request.indexOf('?') > 0;
    URL url = new URL(post ? request.substring(0, request.indexOf('?')) : request);
    Proxy proxy = Proxy.NO_PROXY;
    if (proxyHost != null && proxyHost.trim().length() > 0)
      proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost.trim(),
          Integer.parseInt(proxyPort == null || proxyPort.trim().length() == 0 ? "80"
              : proxyPort.trim())));
    HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
    conn.setConnectTimeout(connectionTimeout);
    conn.setReadTimeout(connectionTimeout);
    if (post)
    {
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      try (OutputStream out = conn.getOutputStream())
      {
        out.write(request.substring(request.indexOf('?') + 1).getBytes(StandardCharsets.UTF_8));
      }
    }
    try
    {
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK
          || conn.getContentType() == null || !conn.getContentType().startsWith("image/"))
        throw new IOException("No tile image from " + url + " (HTTP " + conn.getResponseCode()
            + ", " + conn.getContentType() + ")");
      try (InputStream in = conn.getInputStream())
      {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toByteArray();
      }
    }
    finally
    {
      conn.disconnect();
    }
  }

  public void setMapServiceURL(String url)
  {
    mapServiceURL = url;
  }

  public Properties getProperties()
  {
    return properties;
  }

  public void setProperties(Properties props)
  {
    properties = props == null ? new Properties() : props;
  }

  public void setProxyHost(String host)
  {
    proxyHost = host;
  }

  public void setProxyPort(String port)
  {
    proxyPort = port;
  }

  public void setConnectionTimeout(int ms)
  {
    connectionTimeout = ms;
  }

  public void setHTTPMethod(String method)
  {
    httpMethod = method == null ? "GET" : method;
  }
}
