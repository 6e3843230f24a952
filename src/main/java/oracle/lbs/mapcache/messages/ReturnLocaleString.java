/*
 * Returns a localized message for the key in the "liter" request parameter, in the request's
 * locale, through FSMCMessageHandler. Up to three positional arguments come from p0, p1 and p2.
 * The text is encoded with foiUtil.encodeStringAttribute and written as plain text, or wrapped by
 * foiUtil.getJSWrapper when callback_id is not blank. POST is served the same as GET.
 */
package oracle.lbs.mapcache.messages;

import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.lbs.foi.foiUtil;
import oracle.mapviewer.share.util.LogFactory;

public class ReturnLocaleString extends HttpServlet
{
    private static final long serialVersionUID = -4362875777188370919L;

    private static Logger log = LogFactory
            .getLogger(LogFactory.LoggerEnum.MAPVIEWER);

    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
      doGet( request, response );
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
      response.setContentType( "text/plain;charset=UTF-8" );

      String cbId = request.getParameter( "callback_id" );
      cbId = cbId != null && cbId.trim().length() == 0 ? null : cbId;

      try
      {
        PrintWriter out = response.getWriter();

        String mKey = request.getParameter( "liter" );        
        // A missing or blank key returns before anything is written, leaving an empty response
        // body.
        if (mKey == null)
          return;
        
        mKey = mKey.trim();        
        if (mKey.length() == 0)
          return;
        
        String p0 = request.getParameter( "p0" );
        String p1 = request.getParameter( "p1" );
        String p2 = request.getParameter( "p2" );
        
        // Arguments count only as an unbroken run starting at p0. For example, p0 and p2 without
        // p1 give one argument, and no p0 gives an empty array.
        int paramSize = (p0 == null)? 0 : ((p1 == null)? 1 : ((p2 == null)? 2 : 3));
        Object[] parameters = new Object[paramSize];
        if (paramSize > 0)
          parameters[0] = p0;
        if (paramSize > 1)
          parameters[1] = p1;
        if (paramSize > 2)
          parameters[2] = p2;
        
        String rslt = FSMCMessageHandler.getMessage( mKey, parameters, request.getLocale() );
        rslt = foiUtil.encodeStringAttribute( rslt );

        if (cbId != null)
          out.println( foiUtil.getJSWrapper( rslt, cbId, false ) );
        else
          out.println( rslt );
        
        out.close();
      }
      catch( Exception e )
      {
        // Errors are logged rather than sent to the client, so a failed request ends with whatever
        // had already been written.
        log.log( Level.WARNING, "error localizing FSMC message.", e );
      }
    }
}
