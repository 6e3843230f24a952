/*
 * Turns the client message table into JavaScript text that assigns MVMessages entries. The keys
 * come from Messages.contents, and the text comes from the bundle resolved for the locale. It then
 * adds the locale's number formatting sample and the configured default data source name.
 */
package oracle.lbs.mapcache.messages;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import oracle.lbs.foi.foiUtil;
import oracle.lbs.mapserver.core.RealWorker;
import oracle.mapviewer.share.util.LogFactory;

/**
 * Builds the Oracle Maps client message table as JavaScript for a locale.
 * 
 */
public class MessagesBundle
{

  private static Logger log =
      LogFactory.getLogger(LogFactory.LoggerEnum.MAPCACHE_SERVER);

  public static String getInfoMessages(Locale locale)
  {
    if (locale == null)
      locale = Locale.getDefault();

    ResourceBundle rb = null;
    try
    {
      rb = ResourceBundle.getBundle("oracle.lbs.mapcache.messages.Messages", locale);
    }
    catch (Exception e)
    {}
    // getBundle throws rather than returning null when nothing is found, so a null here means the
    // empty catch swallowed that failure.
    if (rb == null)
    {
      log.info("Cannot find Oracle Maps message resource file for locale " +
               locale.toString() + ". Use English instead.");
      rb = new Messages();
    }

    Object[][] msgs = Messages.contents;
    StringBuffer msgStr = new StringBuffer(100);
    for (int i=0; i<msgs.length; i++)
    {
      String key = (String)msgs[i][0];
      // Double quotes inside the text are escaped so each value stays a valid JavaScript string
      // literal.
      msgStr.append("MVMessages[\"" + key + "\"]=\"" +
                    foiUtil.escapeQuote(rb.getString(key), '\"') + "\";\n");
    }
    
    // also return thousands separator and decimal separator for the locale
    NumberFormat nf = NumberFormat.getNumberInstance(locale);    
    // Formatting 1000.1 exposes both separators at once, for example "1,000.1" for US English.
    msgStr.append("MVMessages[\"number_format\"]=\"" + nf.format(1000.1) + 
                  "\";\n");
    
    // also return default data source name
    msgStr.append("MVMessages[\"default_datasource\"]=\"" +
                  RealWorker.getConfig().getDefaultDataSource().name +
                  "\";\n");

    return msgStr.toString();
  }

}
