/*
 * Stand-in for the renderer's user identity: the authenticated user of a request, handed to the
 * data layer with each query.
 */
package oracle.sdovis.util;

public class UserIdentity
{
  private final String userName;

  public UserIdentity(String userName)
  {
    this.userName = userName;
  }

  /** The authenticated user's name; null for an anonymous request. */
  public String getUserName()
  {
    return userName;
  }
}
