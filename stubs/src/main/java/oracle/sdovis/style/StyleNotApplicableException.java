/*
 * Stand-in for the host renderer's exception for a style that cannot draw what it is given (for
 * example a label with a style that is not a text style).
 */
package oracle.sdovis.style;

public class StyleNotApplicableException extends Exception
{
  public StyleNotApplicableException(String message)
  {
    super(message);
  }
}
