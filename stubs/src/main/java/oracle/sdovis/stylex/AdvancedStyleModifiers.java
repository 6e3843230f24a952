/*
 * Stand-in for the host renderer's advanced style modifiers: the size in pixels of each bucket of
 * a variable marker style (marker side) or variable pie chart style (pie radius).
 */
package oracle.sdovis.stylex;

public class AdvancedStyleModifiers
{
  private final int[] sizes;

  AdvancedStyleModifiers(int[] sizes)
  {
    this.sizes = sizes.clone();
  }

  int size(int bucket)
  {
    return sizes[bucket];
  }
}
