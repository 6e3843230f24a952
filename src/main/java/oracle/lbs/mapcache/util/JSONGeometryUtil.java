/*
 * Writes a JGeometry as one JSON object holding its gtype, SRID, point, element info and
 * ordinates. Each coordinate is rounded half up to a fixed number of decimals, and trailing zeros
 * are dropped.
 */
package oracle.lbs.mapcache.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import oracle.spatial.geometry.JGeometry;

/**
 * Geometries in JSON for JavaScript clients:
 * {"gtype":2003,"srid":8307,"point":null,"elemInfo":[1,1003,1],"ordinates":[0,0,1,0,1,1,0,0]}.
 */
public class JSONGeometryUtil
{
  /**
   * The JSON form of a geometry, with its coordinates rounded to the given number of decimals.
   */
  public static String geometryToString(JGeometry geometry, int decimals)
  {
    if (geometry == null)
      return "null";
    StringBuffer sb = new StringBuffer("{\"gtype\":");
    // Dimensions times 1000 plus the type: 2 dimensions and type 3 give 2003.
    sb.append(geometry.getDimensions() * 1000 + geometry.getType());
    sb.append(",\"srid\":").append(geometry.getSRID());
    sb.append(",\"point\":").append(numbers(geometry.getPoint(), decimals));
    int[] elemInfo = geometry.getElemInfo();
    sb.append(",\"elemInfo\":");
    if (elemInfo == null)
      sb.append("null");
    else
    {
      sb.append('[');
      for (int i = 0; i < elemInfo.length; i++)
        sb.append(i > 0 ? "," : "").append(elemInfo[i]);
      sb.append(']');
    }
    sb.append(",\"ordinates\":").append(numbers(geometry.getOrdinatesArray(), decimals));
    return sb.append('}').toString();
  }

  private static String numbers(double[] values, int decimals)
  {
    // A missing array, such as the point of a line, is written as JSON null.
    if (values == null)
      return "null";
    StringBuffer sb = new StringBuffer("[");
    for (int i = 0; i < values.length; i++)
      sb.append(i > 0 ? "," : "").append(BigDecimal.valueOf(values[i])
          .setScale(decimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
    return sb.append(']').toString();
  }
}
