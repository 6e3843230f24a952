/*
 * Stand-in for the renderer's relate operator: keeps the features of a theme whose geometry is
 * in a given relation (mask anyinteract, inside, contains, equal, touch or disjoint) with an
 * operation geometry; computed with JTS.
 */
package oracle.sdovis.query;

import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import oracle.spatial.geometry.JGeometry;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

public class SDORelate extends SpatialOp
{
  private static final GeometryFactory FACTORY = new GeometryFactory();

  private final String dataSource;
  private final String geometryColumn;
  private final String mask;
  private JGeometry operationGeometry;
  private Geometry operation;

  /**
   * @param dataSource     the data source of the theme
   * @param geometryColumn the theme's geometry column the relation applies to
   * @param mask           the relation; null or empty means anyinteract
   */
  public SDORelate(String dataSource, String geometryColumn, String mask)
  {
    this.dataSource = dataSource;
    this.geometryColumn = geometryColumn;
    this.mask = mask == null || mask.trim().isEmpty() ? "anyinteract"
        : mask.trim().toLowerCase(Locale.ROOT);
  }

  public String getDataSource()
  {
    return dataSource;
  }

  public String getGeometryColumn()
  {
    return geometryColumn;
  }

  public void setOperationGeometry(JGeometry geometry)
  {
    operationGeometry = geometry;
    operation = geometry == null ? null : toJts(geometry);
  }

  public JGeometry getOperationGeometry()
  {
    return operationGeometry;
  }

  /** Whether the feature geometry is in the relation with the operation geometry. */
  public boolean test(JGeometry featureGeometry)
  {
    if (featureGeometry == null || operation == null)
      return false;
    Geometry f = toJts(featureGeometry);
    switch (mask)
    {
      case "inside":
        return f.within(operation);
      case "contains":
        return f.contains(operation);
      case "equal":
        return f.equalsTopo(operation);
      case "touch":
        return f.touches(operation);
      case "disjoint":
        return f.disjoint(operation);
      default:
        return f.intersects(operation);
    }
  }

  /** The geometry as a JTS geometry (arcs and circles densified). */
  public static Geometry toJts(JGeometry g)
  {
    List<Geometry> parts = new ArrayList<Geometry>();
    for (JGeometry e : g.getElements())
    {
      double[] mbr = e.getMBR();
      if (mbr == null)
        continue;
      double flatness = Math.max(mbr[2] - mbr[0], mbr[3] - mbr[1]) / 1000;
      List<Coordinate[]> paths = paths(e, flatness > 0 ? flatness : 1e-9);
      if (paths.isEmpty())
        continue;
      if (e.getType() == 1)
        parts.add(FACTORY.createPoint(paths.get(0)[0]));
      else if (e.getType() == 2)
      {
        for (Coordinate[] p : paths)
          parts.add(p.length == 1 ? FACTORY.createPoint(p[0]) : FACTORY.createLineString(p));
      }
      else
        parts.add(polygon(paths));
    }
    if (parts.size() == 1)
      return parts.get(0);
    return FACTORY.buildGeometry(parts);
  }

  private static Polygon polygon(List<Coordinate[]> rings)
  {
    LinearRing shell = ring(rings.get(0));
    List<LinearRing> holes = new ArrayList<LinearRing>();
    for (int i = 1; i < rings.size(); i++)
      if (rings.get(i).length >= 3)
        holes.add(ring(rings.get(i)));
    return FACTORY.createPolygon(shell, holes.toArray(new LinearRing[0]));
  }

  private static LinearRing ring(Coordinate[] cs)
  {
    List<Coordinate> list = new ArrayList<Coordinate>(java.util.Arrays.asList(cs));
    while (list.size() < 3)
      list.add(new Coordinate(list.get(list.size() - 1)));
    if (!list.get(0).equals2D(list.get(list.size() - 1)))
      list.add(new Coordinate(list.get(0)));
    return FACTORY.createLinearRing(list.toArray(new Coordinate[0]));
  }

  /** The sub-paths of the geometry's shape as coordinate lists. */
  private static List<Coordinate[]> paths(JGeometry g, double flatness)
  {
    List<Coordinate[]> paths = new ArrayList<Coordinate[]>();
    List<Coordinate> current = new ArrayList<Coordinate>();
    double[] c = new double[6];
    for (PathIterator it = g.createShape().getPathIterator(null, flatness); !it.isDone();
        it.next())
    {
      int type = it.currentSegment(c);
      if (type == PathIterator.SEG_MOVETO && !current.isEmpty())
      {
        paths.add(current.toArray(new Coordinate[0]));
        current.clear();
      }
      if (type != PathIterator.SEG_CLOSE)
      {
        Coordinate p = new Coordinate(c[0], c[1]);
        if (current.isEmpty() || !current.get(current.size() - 1).equals2D(p))
          current.add(p);
      }
    }
    if (!current.isEmpty())
      paths.add(current.toArray(new Coordinate[0]));
    return paths;
  }
}
