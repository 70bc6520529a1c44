/*
 * Records which result-set axes should be cached and whether cells should be, answered per axis or
 * as a whole.
 */
package com.norbevia.xqe.resultsets.md;

import java.util.BitSet;

public class CacheUsageHints {

  protected boolean cacheAllAxes = false;
  protected boolean cacheCells = false;
  protected BitSet axesToCache = null;

  public CacheUsageHints (boolean theCells) {
    // Every axis counts as cached, so axesToCache stays null and is never read.
    cacheAllAxes = true;
    cacheCells = theCells;
  }

  public CacheUsageHints (BitSet theAxes, boolean theCells) {
    axesToCache = theAxes;
    cacheCells = theCells;
  }

  public boolean isCacheCells () {
    return cacheCells;
  }

  public boolean isAxisCached (int axis) {
    if (axis < 0)
      throw new IllegalArgumentException ();

    if (cacheAllAxes)
      return true;

    if (axesToCache == null)
      return false;

    // Unset or out-of-range bits read as false, e.g. axis 7 when only bit 2 is set.
    return axesToCache.get (axis);
  }

  public boolean isCacheNone () {
    if (cacheAllAxes)
      return false;

    // A non-null but empty set caches no axis, so it still counts as none.
    if (axesToCache != null && !axesToCache.isEmpty ()) {
      return false;
    }

    if (cacheCells)
      return false;

    return true;
  }
}
