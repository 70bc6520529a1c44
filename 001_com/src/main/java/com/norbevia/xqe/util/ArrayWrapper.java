/*
 * Wraps an array so it can act as a key: equality uses Arrays.equals on the elements, while
 * ordering and hashing go through the commons-lang builders.
 */
package com.norbevia.xqe.util;

import java.util.Arrays;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ArrayWrapper<T> implements Comparable<ArrayWrapper<?>> {

  private final T[] array;

  private int cachedHashCode = Integer.MIN_VALUE;

  /**
   * The array reference is kept and get returns it, so changing its elements after hashCode has
   * run leaves the cached hash out of date.
   */
  public ArrayWrapper(T... theArray) {
    this.array = theArray;
  }

  public int compareTo(ArrayWrapper<?> otherKey) {
    final CompareToBuilder ctb = new CompareToBuilder();
    ctb.append(this.array, otherKey.array);
    return ctb.toComparison();
  }

  @Override
  public int hashCode() {
    // MIN_VALUE marks "not computed"; a real hash of MIN_VALUE is stored as 0 so it is not
    // recomputed on every call.
    if (Integer.MIN_VALUE == this.cachedHashCode) {
      final HashCodeBuilder hcb = new HashCodeBuilder();
      hcb.append(this.array);
      this.cachedHashCode = hcb.toHashCode();
      if (Integer.MIN_VALUE == this.cachedHashCode) {
        this.cachedHashCode = 0;
      }
    }
    return this.cachedHashCode;
  }

  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    if (this == other) {
      return true;
    }
    if (!(other instanceof ArrayWrapper<?>)) {
      return false;
    }
    final ArrayWrapper<?> otherKey = (ArrayWrapper<?>) other;
    return Arrays.equals(this.array, otherKey.array);
  }

  @Override
  public String toString() {
    return Arrays.toString(this.array);
  }

  public T[] get() {
    return this.array;
  }
}
