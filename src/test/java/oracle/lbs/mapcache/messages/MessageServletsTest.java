/*
 * Starts the web application through WebApp and checks the localestring and localeoper servlets
 * over HTTP. The tests cover message texts by key, optionally wrapped as a JavaScript callback
 * call, the escaping of quotes, empty answers for missing or unknown keys, and the fixed
 * "disabled." answer.
 */
package oracle.lbs.mapcache.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import oracle.lbs.WebApp;
import oracle.lbs.mapserver.oms;

import org.junit.Test;

public class MessageServletsTest
{
  @Test
  public void serverStarts() throws Exception
  {
    WebApp.base();
    assertTrue(WebApp.context.isAvailable());
    assertNotNull(oms.server);
  }

  @Test
  public void localeStringFormatsTheMessageOfTheKey() throws Exception
  {
    // A known key answers status 200 in text/plain with the message text alone.
    WebApp.Reply r = WebApp.get("/localestring?liter=MAPVIEWER-06001&p0=7");
    assertEquals(200, r.status);
    assertTrue(r.contentType.startsWith("text/plain"));
    assertEquals("Invalid width: it must be a positive whole number of pixels.", r.text().trim());

    // With callback_id the text is wrapped as a call, cb7("...");.
    assertEquals("cb7(\"Invalid zoom level \");",
                 WebApp.get("/localestring?liter=MAPVIEWER-06041&callback_id=cb7").text().trim());
    // quotes in the text are escaped, once, with and without a callback
    assertTrue(WebApp.get("/localestring?liter=MAPVIEWER-06058").text()
                     .contains("property \\\"tile_layer_name\\\""));
    assertTrue(WebApp.get("/localestring?liter=MAPVIEWER-06058&callback_id=f").text()
                     .contains("property \\\"tile_layer_name\\\""));
  }

  @Test
  public void localeStringWithoutAKnownKeyAnswersNothing() throws Exception
  {
    assertEquals("", WebApp.get("/localestring").text());
    // A blank key answers with an empty body even when a callback is given, rather than with an
    // empty callback call.
    assertEquals("", WebApp.get("/localestring?liter=%20&callback_id=cb").text());
    // An unknown key still answers status 200, with an empty body.
    WebApp.Reply r = WebApp.get("/localestring?liter=NO-SUCH-KEY");
    assertEquals(200, r.status);
    assertEquals("", r.text());
  }

  @Test
  public void localeOperAnswersDisabled() throws Exception
  {
    // localeoper always answers the fixed text "disabled.", wrapped like localestring when
    // callback_id is given.
    assertEquals("disabled.", WebApp.get("/localeoper").text().trim());
    WebApp.Reply r = WebApp.get("/localeoper?callback_id=f1");
    assertEquals("f1(\"disabled.\");", r.text().trim());
    assertTrue(r.contentType.startsWith("text/plain"));
    // A blank callback_id (%20) is treated as if none were given.
    assertEquals("disabled.", WebApp.get("/localeoper?callback_id=%20").text().trim());
  }
}
