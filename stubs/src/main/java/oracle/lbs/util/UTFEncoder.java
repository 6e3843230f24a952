/*
 * Stand-in for the host map server's text encoder: escapes text for use as an XML attribute
 * value.
 */
package oracle.lbs.util;

public class UTFEncoder
{
  /**
   * Escapes &amp;, &lt;, &gt;, the two quotes, tab, line feed and carriage return, and every
   * character outside printable ASCII as a numeric character reference. Null gives null.
   */
  public static String UTFEncode(String s)
  {
    if (s == null)
      return null;
    StringBuilder sb = new StringBuilder(s.length() + 16);
    int i = 0;
    while (i < s.length())
    {
      int cp = s.codePointAt(i);
      i += Character.charCount(cp);
      switch (cp)
      {
        case '&':
          sb.append("&amp;");
          break;
        case '<':
          sb.append("&lt;");
          break;
        case '>':
          sb.append("&gt;");
          break;
        case '"':
          sb.append("&quot;");
          break;
        case '\'':
          sb.append("&apos;");
          break;
        default:
          if (cp > 126 || cp == '\t' || cp == '\n' || cp == '\r')
            sb.append("&#").append(cp).append(';');
          else
            sb.appendCodePoint(cp);
      }
    }
    return sb.toString();
  }
}
