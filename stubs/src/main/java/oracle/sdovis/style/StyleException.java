/*
 * Stand-in for the host renderer's style exception: a style definition that cannot be made into a
 * style.
 */
package oracle.sdovis.style;

public class StyleException extends Exception
{
  public StyleException(String message)
  {
    super(message);
  }

  public StyleException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
