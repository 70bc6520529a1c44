/*
 * Pairs a long ordinal with a value; ordering, equality and hashing use the ordinal alone, so two
 * entries with the same ordinal but different values count as the same key.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.util.JavaObjectMemorySize;

public class OrdinalValue implements Comparable<OrdinalValue> {
  protected long ordinal;
  protected IValue value;

  public OrdinalValue() {
    
  }
  
  public OrdinalValue(long valueOrdinal, IValue v) {
    ordinal = valueOrdinal;
    value = v;
  }
  
  public long getOrdinal() {
    return ordinal;
  }
  
  public void setOrdinal(long ordinalValue) {
    ordinal = ordinalValue;
  }
  
  public IValue getValue() {
    return value;
  }
  
  public void setValue(IValue val) {
    value = val;
  }
  
  @Override
  public int compareTo(OrdinalValue o) {
    if (ordinal < o.ordinal) {
      return -1;
    }
    if (ordinal > o.ordinal) {
      return 1;
    }
    return 0;
  }

  @Override
  public int hashCode() {
    // Folds the ordinal into int range by remainder: ordinal 2147483652 gives 5, and a negative
    // ordinal gives a negative hash. Equal ordinals always give equal hashes, matching equals.
    return (int)(ordinal % Integer.MAX_VALUE);
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof OrdinalValue) {
      return ordinal == ((OrdinalValue) obj).ordinal;
    } else {
      return false;
    }
  }
  
  @Override
  public String toString() {
    StringBuilder strBldr = new StringBuilder("Ordinal Value: ");
    strBldr.append(ordinal);
    strBldr.append(" -> ");
    strBldr.append(value);
    return strBldr.toString();
  }

  
  /**
   * Static, so the estimate is the same for every instance whatever value it holds.
   */
  public static long getMemorySize() {
    return JavaObjectMemorySize.getJavaObjectSize(8L, 1L);
  }
  
}
