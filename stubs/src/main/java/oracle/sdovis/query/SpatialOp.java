/*
 * Stand-in for the renderer's spatial operator: a test that a theme query applies to each
 * feature geometry in addition to the query window.
 */
package oracle.sdovis.query;

import oracle.spatial.geometry.JGeometry;

public abstract class SpatialOp
{
  /** Whether the feature geometry passes the operator. */
  public abstract boolean test(JGeometry featureGeometry);
}
