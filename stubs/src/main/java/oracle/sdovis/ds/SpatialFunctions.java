/*
 * Stand-in for the database's spatial types and SQL functions: H2 domains for SDO_GEOMETRY
 * (kept as its constructor text) and SDO_NUMBER_ARRAY, H2 aliases for the geometry constructors,
 * EMPTY_BLOB(), and SDO_GEOM.SDO_LENGTH, SDO_GEOM.SDO_AREA, SDO_GEOM.SDO_UNION (JTS; geodetic
 * lengths and areas on the WGS 84 ellipsoid with proj4j's geodesics) and SDO_CS.TRANSFORM
 * (proj4j).
 */
package oracle.sdovis.ds;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.lbs.mapserver.core.InfoWorker;
import oracle.sdovis.SRS;
import oracle.sdovis.SRSCache;
import oracle.sdovis.query.SDORelate;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.WKT;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.util.LinearComponentExtracter;
import org.locationtech.jts.operation.union.UnaryUnionOp;
import org.locationtech.proj4j.geodesic.Geodesic;
import org.locationtech.proj4j.geodesic.GeodesicMask;

public final class SpatialFunctions
{
  private SpatialFunctions()
  {
  }

  /** SQL name -> Java method of this class. */
  private static final String[][] ALIASES = {
    { "SDO_GEOMETRY", "sdoGeometry" },
    { "SDO_POINT_TYPE", "sdoPointType" },
    { "SDO_ELEM_INFO_ARRAY", "sdoElemInfoArray" },
    { "SDO_ORDINATE_ARRAY", "sdoOrdinateArray" },
    { "EMPTY_BLOB", "emptyBlob" },
    { "SDO_GEOM.SDO_LENGTH", "sdoLength" },
    { "SDO_GEOM.SDO_AREA", "sdoArea" },
    { "SDO_GEOM.SDO_UNION", "sdoUnion" },
    { "SDO_CS.TRANSFORM", "transform" },
  };

  private static final SRSCache SRS_CACHE = new SRSCache();

  /** Length units (unit=NAME) in metres; an area unit is SQ_ and a length unit. */
  private static final Map<String, Double> UNITS = Map.of("M", 1.0, "METER", 1.0, "KM", 1000.0,
      "CM", 0.01, "MM", 0.001, "MILE", 1609.344, "NAUT_MILE", 1852.0, "FOOT", 0.3048, "YARD",
      0.9144, "INCH", 0.0254);

  private static final Pattern UNIT = Pattern.compile("unit=(\\w+)", Pattern.CASE_INSENSITIVE);

  /**
   * Creates the types and (re)creates the functions in the database of the connection (an H2
   * connection in Oracle mode).
   */
  public static void register(Connection c) throws SQLException
  {
    try (Statement st = c.createStatement())
    {
      st.execute("CREATE DOMAIN IF NOT EXISTS SDO_GEOMETRY AS CHARACTER VARYING");
      st.execute("CREATE DOMAIN IF NOT EXISTS SDO_NUMBER_ARRAY AS DECFLOAT ARRAY");
      st.execute("CREATE SCHEMA IF NOT EXISTS SDO_GEOM");
      st.execute("CREATE SCHEMA IF NOT EXISTS SDO_CS");
      for (String[] alias : ALIASES)
      {
        st.execute("DROP ALIAS IF EXISTS " + alias[0]);
        st.execute("CREATE ALIAS " + alias[0] + " DETERMINISTIC FOR \""
            + SpatialFunctions.class.getName() + "." + alias[1] + "\"");
      }
    }
  }

  /**
   * SDO_GEOMETRY(gtype, srid, point, elemInfo, ordinates): the geometry's text, e.g.
   * SDO_GEOMETRY(2001,8307,SDO_POINT_TYPE(12.5,41.9,NULL),NULL,NULL).
   */
  public static String sdoGeometry(Integer gtype, Integer srid, String point, String elemInfo,
      String ordinates)
  {
    return "SDO_GEOMETRY(" + (gtype == null ? "NULL" : gtype.toString()) + ","
        + (srid == null || srid <= 0 ? "NULL" : srid.toString()) + ","
        + (point == null ? "NULL" : point) + ","
        + (elemInfo == null ? "NULL" : elemInfo) + ","
        + (ordinates == null ? "NULL" : ordinates) + ")";
  }

  /** SDO_POINT_TYPE(x, y, z) as text. */
  public static String sdoPointType(Double x, Double y, Double z)
  {
    return list("SDO_POINT_TYPE", new Double[] { x, y, z });
  }

  /** SDO_ELEM_INFO_ARRAY(n, ...) as text. */
  public static String sdoElemInfoArray(Double... values)
  {
    return list("SDO_ELEM_INFO_ARRAY", values);
  }

  /** SDO_ORDINATE_ARRAY(d, ...) as text. */
  public static String sdoOrdinateArray(Double... values)
  {
    return list("SDO_ORDINATE_ARRAY", values);
  }

  /** EMPTY_BLOB(): a BLOB of length 0. */
  public static byte[] emptyBlob()
  {
    return new byte[0];
  }

  /**
   * SDO_GEOM.SDO_LENGTH(geometry, tolerance): the length (of polygons: the perimeter) in the unit
   * of the geometry's SRS; in metres for a geodetic one (geodesics on WGS 84).
   */
  public static Double sdoLength(String geometry, Double tolerance) throws SQLException
  {
    return measure(geometry, null, false);
  }

  /** SDO_GEOM.SDO_LENGTH(geometry, tolerance, 'unit=KM'): the length in that unit. */
  public static Double sdoLength(String geometry, Double tolerance, String unit)
      throws SQLException
  {
    return measure(geometry, unit, false);
  }

  /**
   * SDO_GEOM.SDO_AREA(geometry, tolerance): the area in the square unit of the geometry's SRS;
   * in square metres for a geodetic one (polygons with geodesic edges on WGS 84).
   */
  public static Double sdoArea(String geometry, Double tolerance) throws SQLException
  {
    return measure(geometry, null, true);
  }

  /** SDO_GEOM.SDO_AREA(geometry, tolerance, 'unit=SQ_KM'): the area in that unit. */
  public static Double sdoArea(String geometry, Double tolerance, String unit) throws SQLException
  {
    return measure(geometry, unit, true);
  }

  /** SDO_GEOM.SDO_UNION(g1, g2, tolerance): the union of both, in the SRID of g1. */
  public static String sdoUnion(String g1, String g2, Double tolerance) throws SQLException
  {
    JGeometry a = geometry(g1);
    JGeometry b = geometry(g2);
    if (a == null || b == null)
      return null;
    // a unary union, so that overlapping parts of one geometry are dissolved too
    Geometry union = UnaryUnionOp.union(List.of(SDORelate.toJts(a), SDORelate.toJts(b)));
    try
    {
      JGeometry g = new WKT().toJGeometry(union.toText().getBytes(StandardCharsets.UTF_8));
      g.setSRID(a.getSRID());
      return g.toStringFull();
    }
    catch (Exception e)
    {
      throw new SQLException("SDO_UNION: " + e.getMessage(), e);
    }
  }

  /** SDO_CS.TRANSFORM(geometry, srid): the geometry in that SRID. */
  public static String transform(String geometry, Integer srid) throws SQLException
  {
    try
    {
      JGeometry g = InfoWorker.processSRIDConversion(null, geometry(geometry), srid);
      return g == null ? null : g.toStringFull();
    }
    catch (Exception e)
    {
      throw new SQLException("SDO_CS.TRANSFORM: " + e.getMessage(), e);
    }
  }

  private static JGeometry geometry(String text) throws SQLException
  {
    return text == null ? null : JGeometry.load(text.getBytes(StandardCharsets.UTF_8));
  }

  /** The length or area of a geometry, converted to the unit named in "unit=NAME" if given. */
  private static Double measure(String text, String unit, boolean area) throws SQLException
  {
    JGeometry g = geometry(text);
    if (g == null)
      return null;
    Geometry jts = SDORelate.toJts(g);
    SRS srs = SRS_CACHE.get(g.getSRID());
    double metres = 1;
    double value;
    if (srs != null && srs.isGeodetic())
      value = area ? geodeticArea(jts) : geodeticLength(jts);
    else
    {
      value = area ? jts.getArea() : jts.getLength();
      if (srs != null && srs.getCRS().getProjection().getUnits() != null)
        metres = srs.getCRS().getProjection().getUnits().value;
    }
    if (unit == null)
      return value;
    Matcher m = UNIT.matcher(unit);
    String name = (m.find() ? m.group(1) : unit).toUpperCase(Locale.ROOT);
    Double factor =
        area == name.startsWith("SQ_") ? UNITS.get(area ? name.substring(3) : name) : null;
    if (factor == null)
      throw new SQLException("Unknown " + (area ? "area" : "length") + " unit: " + unit);
    return area ? value * metres * metres / (factor * factor) : value * metres / factor;
  }

  /** The sum of the geodesic lengths of the edges of the lines and rings (lon/lat). */
  private static double geodeticLength(Geometry g)
  {
    double length = 0;
    for (Object line : LinearComponentExtracter.getLines(g))
    {
      Coordinate[] c = ((LineString) line).getCoordinates();
      for (int i = 1; i < c.length; i++)
        length += Geodesic.WGS84.Inverse(c[i - 1].y, c[i - 1].x, c[i].y, c[i].x,
            GeodesicMask.DISTANCE).s12;
    }
    return length;
  }

  /** The area of the polygons (lon/lat): their outer rings less their holes. */
  private static double geodeticArea(Geometry g)
  {
    double area = 0;
    for (int i = 0; i < g.getNumGeometries(); i++)
    {
      if (!(g.getGeometryN(i) instanceof Polygon))
        continue;
      Polygon p = (Polygon) g.getGeometryN(i);
      area += ringArea(p.getExteriorRing());
      for (int k = 0; k < p.getNumInteriorRing(); k++)
        area -= ringArea(p.getInteriorRingN(k));
    }
    return area;
  }

  /** The area a closed ring encloses: the sum of the areas between its edges and the equator. */
  private static double ringArea(LineString ring)
  {
    double sum = 0;
    Coordinate[] c = ring.getCoordinates();
    for (int i = 1; i < c.length; i++)
      sum += Geodesic.WGS84.Inverse(c[i - 1].y, c[i - 1].x, c[i].y, c[i].x, GeodesicMask.AREA).S12;
    return Math.abs(sum);
  }

  private static String list(String name, Double[] values)
  {
    StringBuilder sb = new StringBuilder(name).append('(');
    for (int i = 0; values != null && i < values.length; i++)
    {
      if (i > 0)
        sb.append(',');
      sb.append(values[i] == null ? "NULL" : number(values[i]));
    }
    return sb.append(')').toString();
  }

  /** Integral numbers without ".0", others in plain decimal notation. */
  static String number(double d)
  {
    if (d == Math.rint(d) && Math.abs(d) < 1e15)
      return Long.toString((long) d);
    return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
  }
}
