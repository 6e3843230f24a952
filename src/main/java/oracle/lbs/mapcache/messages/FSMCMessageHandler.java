package oracle.lbs.mapcache.messages;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Formats localized messages from the FSMC_Messages resource bundle.
 */
public class FSMCMessageHandler
{

  /**
   * Get message from FSMC_Messages_xx.properties with specific format
   * 
   * @param msgID message key
   * @param msgObjects format arguments, may be null
   * @param loc locale, the default locale when null
   * @return the formatted message
   */
  public static String getMessage(String msgID, Object[] msgObjects, Locale loc)
  {
    String msgInfo;
    String msgFormat;

    // intialize the locale object accodring the user's input
    if (loc == null)
      loc = Locale.getDefault();

    // getBundle throws MissingResourceException when no bundle is found, and getString does the
    // same for an unknown key.
    ResourceBundle r =
      ResourceBundle.getBundle("oracle.lbs.mapcache.messages.FSMC_Messages",
        loc);

    msgFormat = r.getString(msgID);
    if (msgFormat != null)
    {
      // according to the message formart to get the real message
      if (msgObjects == null || msgObjects.length == 0)
        msgInfo = msgFormat;
      else
      {
        // The locale is passed so that number and date arguments are formatted for it.
        MessageFormat mf = new MessageFormat("", loc);
        mf.applyPattern(msgFormat);
        msgInfo = mf.format(msgObjects);
      }
    }
    else
      msgInfo = "Invalid FSMC error code.";

    return msgInfo;
  }
}
