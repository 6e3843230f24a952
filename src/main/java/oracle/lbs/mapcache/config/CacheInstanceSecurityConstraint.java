/*
 * Reads each constraint child into lists of users and roles, a level range and an optional area,
 * and checks whether a request or a user name may see a tile of a given level and bounds. Every
 * constraint that applies to the tile must be passed. In the request form a listed user or role
 * passes it; in the name form only a listed user does. toXMLString writes the constraints back in
 * the same element shape.
 */
package oracle.lbs.mapcache.config;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/**
 * Access rules of a tile layer, from its security_constraint element:
 * <pre>
 * &lt;security_constraint&gt;
 *   &lt;constraint users="alice,bob" roles="map_viewer" min_level="5" max_level="9"&gt;
 *     &lt;coordinates&gt;minX,minY,maxX,maxY&lt;/coordinates&gt;
 *   &lt;/constraint&gt;
 * &lt;/security_constraint&gt;
 * </pre>
 * A tile of a constrained level (min_level to max_level, default all) that meets the constraint's
 * area (default everywhere) is served only to a listed user or a user in a listed role.
 */
public class CacheInstanceSecurityConstraint
{
  private final List<Constraint> constraints = new ArrayList<Constraint>();

  private static class Constraint
  {
    List<String> users, roles;
    int minLevel, maxLevel;
    Rectangle2D area;
  }

  public CacheInstanceSecurityConstraint(XMLElement element, int zoomLevelCount)
  {
    NodeList list = element.getChildrenByTagName("constraint");
    for (int i = 0; list != null && i < list.getLength(); i++)
    {
      XMLElement e = (XMLElement) list.item(i);
      Constraint c = new Constraint();
      c.users = names(e.getAttribute("users"));
      c.roles = names(e.getAttribute("roles"));
      // A missing or unparsable attribute gives "" or bad text, so level falls back: no min_level
      // means 0, and no max_level means the last zoom level.
      c.minLevel = level(e.getAttribute("min_level"), 0);
      c.maxLevel = level(e.getAttribute("max_level"), zoomLevelCount - 1);
      NodeList coords = e.getChildrenByTagName("coordinates");
      if (coords != null && coords.getLength() > 0)
      {
        // Exactly four numbers are needed, as minX,minY,maxX,maxY: "0,0,10,5" gives a 10 by 5 box
        // at the origin. Any other count leaves the area null, and the constraint then applies
        // everywhere.
        double[] cc = CacheInstanceConfig.getOrdinatesFromNode((XMLElement) coords.item(0));
        if (cc.length == 4)
          c.area = new Rectangle2D.Double(cc[0], cc[1], cc[2] - cc[0], cc[3] - cc[1]);
      }
      constraints.add(c);
    }
  }

  private static List<String> names(String value)
  {
    List<String> names = new ArrayList<String>();
    // Blank entries are dropped, so "alice, ,bob" gives [alice, bob] and an empty attribute gives
    // an empty list.
    for (String n : Arrays.asList(value.split(",")))
      if (n.trim().length() > 0)
        names.add(n.trim());
    return names;
  }

  private static int level(String value, int defaultValue)
  {
    try
    {
      return Integer.parseInt(value.trim());
    }
    catch (NumberFormatException e)
    {
      return defaultValue;
    }
  }

  public boolean isEmpty()
  {
    return constraints.isEmpty();
  }

  public boolean isAllowed(HttpServletRequest request, int level, Rectangle2D bounds)
  {
    // Without a request there is no user and no role, so any constraint that applies denies.
    String user = request == null ? null : request.getRemoteUser();
    for (Constraint c : constraints)
    {
      // A constraint that does not apply, or that lists the user, is passed without a role check.
      if (!covers(c, level, bounds) || (user != null && c.users.contains(user)))
        continue;
      boolean inRole = false;
      // The search stops at the first role the request holds.
      for (int i = 0; request != null && i < c.roles.size() && !inRole; i++)
        inRole = request.isUserInRole(c.roles.get(i));
      if (!inRole)
        return false;
    }
    return true;
  }

  public boolean isAllowed(String user, int level, Rectangle2D bounds)
  {
    // Roles are not consulted here, and a null user is denied by every constraint that applies.
    for (Constraint c : constraints)
      if (covers(c, level, bounds) && (user == null || !c.users.contains(user)))
        return false;
    return true;
  }

  private static boolean covers(Constraint c, int level, Rectangle2D bounds)
  {
    // Null bounds count as meeting any area.
    return level >= c.minLevel && level <= c.maxLevel
        && (c.area == null || bounds == null || c.area.intersects(bounds));
  }

  public String toXMLString()
  {
    StringBuffer sb = new StringBuffer("   <security_constraint>\n");
    for (Constraint c : constraints)
    {
      sb.append("      <constraint users=\"" + String.join(",", c.users) + "\" roles=\""
          + String.join(",", c.roles) + "\" min_level=\"" + c.minLevel + "\" max_level=\""
          + c.maxLevel + "\"");
      // A constraint without an area is written as an empty element.
      if (c.area == null)
        sb.append("/>\n");
      else
        sb.append("><coordinates>" + c.area.getMinX() + "," + c.area.getMinY() + ","
            + c.area.getMaxX() + "," + c.area.getMaxY() + "</coordinates></constraint>\n");
    }
    return sb.append("   </security_constraint>").toString();
  }
}
