package oracle.lbs.foi;

/**
 * Static helpers shared by the FOI server and the map tile server.
 */
public class foiUtil
{
  /**
   * Wraps a text reply for a JavaScript client: with a callback id the reply becomes the call
   * <code>callbackId("text");</code> with the text escaped as a string literal; without one (null
   * or blank) the text is returned unchanged.
   */
  public static String getJSWrapper(String payload, String callbackId)
  {
    return getJSWrapper(payload, callbackId, true);
  }

  /**
   * As getJSWrapper(payload, callbackId), but leaves the payload as it is when encode is false,
   * for a payload that encodeStringAttribute has already escaped.
   */
  public static String getJSWrapper(String payload, String callbackId, boolean encode)
  {
    if (callbackId == null || callbackId.trim().length() == 0)
      return payload;
    return callbackId.trim() + "(\"" + (encode ? encodeStringAttribute(payload) : payload) + "\");";
  }

  /**
   * Escapes a value that is placed between double quotes in JSON or JavaScript.
   */
  public static String encodeStringAttribute(String s)
  {
    return escapeQuote(s, '"');
  }

  /**
   * Escapes backslashes, the given quote character and control characters, so that the text can
   * stand in a JavaScript string literal delimited by that quote. Null stays null.
   */
  public static String escapeQuote(String s, char quote)
  {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length() + 16);
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      if (c == '\\' || c == quote)
        sb.append('\\').append(c);
      else if (c == '\n')
        sb.append("\\n");
      else if (c == '\r')
        sb.append("\\r");
      else if (c == '\t')
        sb.append("\\t");
      else if (c < 0x20)
        sb.append(String.format("\\u%04x", (int) c));
      else
        sb.append(c);
    }
    return sb.toString();
  }
}
