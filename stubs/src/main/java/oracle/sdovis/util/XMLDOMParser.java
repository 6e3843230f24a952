/*
 * Stand-in for the host renderer's XML parsing helper: only its entity resolver, which resolves
 * every external entity to empty input so that parsing never reaches the network.
 */
package oracle.sdovis.util;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLDOMParser
{
  public static class MyResolver implements EntityResolver
  {
    public InputSource resolveEntity(String publicId, String systemId)
    {
      return new InputSource(new StringReader(""));
    }
  }
}
