/*
 * Serves the measures dimension's hierarchy, whose members are the measures held by its levels.
 * getMeasures walks getLevels, treats each level as a NativeMeasureLevel and joins their measures
 * into a read-only list. Member lookup, iteration and the member array all delegate to that list.
 * The default member is the default measure, resolved lazily from the record's default member
 * unique name, else the first measure. The all, root and rollup members and related hierarchy
 * names throw UnsupportedOperationException.
 */
package com.norbevia.xqe.metadata.provider.nativeodp;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.bean.BeanClassIntrospection;
import com.norbevia.xqe.util.bean.BeanMethodIntrospection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@BeanClassIntrospection(enabled=false)
public class NativeMeasureHierarchy
    extends NativeHierarchy {

  /**
   * Volatile so the unlocked null check in initializeDefaultMeasure sees a value another thread
   * fully published; null means not yet resolved.
   */
  private volatile NativeMeasure defaultMeasure = null;
  private final Object defaultMeasureInitLock = new Object();

  NativeMeasureHierarchy(NativeMetadataConnection theMDConnection,
      HierarchyRecord theRecord, NativeDimension theDimension) {
    super(theMDConnection, theRecord, theDimension);
  }

  public IMeasure getDefaultMeasure() {
    initializeDefaultMeasure();
    return defaultMeasure;
  }

  @Override
  public IMember getDefaultMember() {
    return getDefaultMeasure();
  }

  public IMember getAllMember() {
    throw new UnsupportedOperationException();
  }

  @Override
  public IMember getHighestLevelRollup() {
    throw new UnsupportedOperationException();
  }

  public List<IMeasure> getMeasures() {
    List<NativeMeasureLevel> measureLevels = CollectionCast.downcast(getLevels(), ILevel.class, NativeMeasureLevel.class);
    List<IMeasure> result = new ArrayList<IMeasure>();
    for (NativeMeasureLevel level : measureLevels) {
      result.addAll(level.getMeasures());
    }
    // Each call builds a fresh list, so getMeasure and getMember rescan every level on every
    // lookup.
    return Collections.unmodifiableList(result);
  }

  public IMeasure getMeasure(String measureUniqueName) {
    for (IMeasure measure : getMeasures()) {
      // Exact, case-sensitive match; a null name matches nothing and yields null.
      if (measure.getUniqueName().equals(measureUniqueName)) {
        return measure;
      }
    }
    return null;
  }

  @Override
  public Iterator<IMember> getMemberIterator() {
    Iterator<IMeasure> result = getMeasures().iterator();
    return CollectionCast.upcast(result,IMember.class);
  }

  @Override
  public IMember[] getMembers() {
    return getMeasures().toArray(new IMember[0]);
  }

  @Override
  public IMember getMember(String measureUniqueName) {
    return getMeasure(measureUniqueName);
  }

  @Override
  public List<String> getRelatedHierarchyNames(ILevel lowestLevel) {
    throw new UnsupportedOperationException();
  }

  @Override
  public IMember getRootMember() {
    throw new UnsupportedOperationException();
  }

  @Override
  @BeanMethodIntrospection(enabled=true)
  public boolean isMultiRoot() {
    return false;
  }

  @Override
  @BeanMethodIntrospection(enabled=true)
  public boolean isRagged() {
    return false;
  }

  @Override
  @BeanMethodIntrospection(enabled=true)
  public boolean isUnbalanced() {
    return false;
  }

  protected void initializeDefaultMeasure() {
    // Fast path: once resolved, later calls skip the lock entirely.
    if (null != defaultMeasure) {
      return;
    }
    synchronized (defaultMeasureInitLock) {
      if (null == defaultMeasure) {
        String defaultMeasureName = record.getDefaultMemberUniqueName();
        if (null != defaultMeasureName) {
          // A name that matches no measure leaves this null, so the first-measure fallback below
          // still applies.
          defaultMeasure = (NativeMeasure)getMeasure(defaultMeasureName);
        }
        // fall back to the first measure
        if (null == defaultMeasure) {
          // With no measures at all, get(0) throws IndexOutOfBoundsException.
          defaultMeasure = (NativeMeasure)getMeasures().get(0);
        }
      }
    }
  }
}
