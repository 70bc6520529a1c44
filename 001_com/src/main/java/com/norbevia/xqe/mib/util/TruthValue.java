/*
 * Converts between Boolean values and integer codes where 1 means true and 2 means false. Ints
 * become new Boolean objects, and Booleans become Integers taken from XQEIntegerPool.
 */
package com.norbevia.xqe.mib.util;

import com.norbevia.xqe.util.pool.XQEIntegerPool;

public final class TruthValue {

  private static final int TRUTH_VALUE_TRUE = 1;
  private static final int TRUTH_VALUE_FALSE = 2;

  public static Boolean createBoolean(Integer value) {
    return createBoolean(value.intValue());
  }
  
  public static Boolean createBoolean(int value) {
    if (value == TRUTH_VALUE_TRUE) {
      return new Boolean(true);
    }
    else if (value == TRUTH_VALUE_FALSE) {
      return new Boolean(false);
    }
    else {
      // Every code other than 1 or 2, such as 0 or 3, fails here rather than mapping to false.
      throw new IllegalArgumentException();
    }
  }
  
  public static Integer createInteger(boolean value) {
    if (value == true) {
      return XQEIntegerPool.getInteger(TRUTH_VALUE_TRUE);
    }
    else {
      return XQEIntegerPool.getInteger(TRUTH_VALUE_FALSE);
    }
  }
  
  public static Integer createInteger(Boolean value) {
    return createInteger(value.booleanValue());
  }
  
  private TruthValue() {
    
  }
  
}
