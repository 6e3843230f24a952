package oracle.lbs.foi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class foiUtilTest
{
  @Test
  public void wrapperEscapesThePayloadForItsStringLiteral()
  {
    assertEquals("a\"b", foiUtil.getJSWrapper("a\"b", null));
    assertEquals("a\"b", foiUtil.getJSWrapper("a\"b", " "));
    assertEquals("cb(\"a\\\"b\\\\c\\nd\\u0001\");", foiUtil.getJSWrapper("a\"b\\c\nd\u0001", "cb"));
    // an escaped payload is not escaped again
    assertEquals("cb(\"a\\\"b\");", foiUtil.getJSWrapper(foiUtil.encodeStringAttribute("a\"b"), "cb", false));
    assertEquals("\\'q\\' \"x\"", foiUtil.escapeQuote("'q' \"x\"", '\''));
  }
}
