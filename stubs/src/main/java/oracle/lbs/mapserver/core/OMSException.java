/*
 * Stand-in for the host map server's checked exception.
 */
package oracle.lbs.mapserver.core;

public class OMSException extends Exception
{
  private static final long serialVersionUID = 1L;

  public OMSException(String message)
  {
    super(message);
  }

  public OMSException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
