/*
 * Keys a value by an array of member ids instead of a single ordinal, reusing the parent's value
 * field. Ordering, equality and hashing all work on the array's contents, and getOrdinal throws
 * instead of returning an ordinal.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.util.primitive.IntArrayComparator;

import java.util.Arrays;

public class VectorValue extends OrdinalValue {
  private int[] memberIds;

  public VectorValue(int[] theMemberIds, IValue v) {
    // Stores the given array itself, not a copy, so changing it afterwards changes this key's
    // ordering and hash.
    memberIds = theMemberIds;
    value = v;
  }
  
  public int[] getMemberIds() {
    return memberIds;
  }
  
  public void setMemberIds(int[] theMemberIds) {
    memberIds = theMemberIds;
  }
  
  /**
   * here for API only.
   */
  @Override
  public long getOrdinal() {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Takes a Number, so it overloads setOrdinal(long) rather than overriding it; a call with a long
   * still reaches the inherited setter.
   */
  public void setOrdinal(Number ordinalValue) {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public int compareTo(OrdinalValue o) {
    // Only another VectorValue can be compared; a plain OrdinalValue or null throws, which equals
    // avoids by checking the type first.
    if (o instanceof VectorValue) {
      return IntArrayComparator.getInstance().compare(memberIds, ((VectorValue)o).getMemberIds());
    } else {
      if (o != null) {
        throw new UnsupportedOperationException("Cannot compare a " + this.getClass() + " with an " + o.getClass());
      } else {
        throw new UnsupportedOperationException("Cannot compare " + this.getClass() + " with a null");
      }
    }
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(memberIds);
  }
  
  @Override
  public boolean equals(Object o) {
    if (o instanceof VectorValue) {
      return compareTo((VectorValue)o) == 0;
    } else {
      return false;
    }
  }
  
  @Override
  public String toString() {
    StringBuilder strBldr = new StringBuilder("MemberIds: ");
    strBldr.append(Arrays.toString(memberIds));
    strBldr.append(" -> ");
    strBldr.append(value);
    return strBldr.toString();
  }
}
