/*
 * Answers every GET or POST with the plain text "disabled.", wrapped by foiUtil.getJSWrapper with
 * the callback_id when that parameter is present and not blank.
 */
package oracle.lbs.mapcache.messages;

import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.lbs.foi.foiUtil;

public class ReturnLocaleOper extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    public void doPost(HttpServletRequest request, HttpServletResponse response)
    {
      doGet( request, response );
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
    {
      response.setContentType( "text/plain;charset=UTF-8" );

      String cbId = request.getParameter( "callback_id" );
      // A blank callback_id is treated as absent, so the raw text is sent instead of a wrapped
      // one.
      cbId = cbId != null && cbId.trim().length() == 0 ? null : cbId;

      try
      {
        PrintWriter out = response.getWriter();
        if (cbId != null)
          out.println( foiUtil.getJSWrapper( "disabled.", cbId ) );
        else
          out.println( "disabled." );
        
        out.close();
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
    }
}
