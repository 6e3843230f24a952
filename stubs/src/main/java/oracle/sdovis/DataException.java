/*
 * Stand-in for the renderer's data exception: reading the features of a theme failed.
 */
package oracle.sdovis;

public class DataException extends Exception
{
  private static final long serialVersionUID = 1L;

  public DataException(String message)
  {
    super(message);
  }

  public DataException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
