package com.norbevia.xqe.mib.memory;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Stack;

/**
 * This class estimates the amount of dynamically allocated memory occupied by
 * objects.
 */
public class MemoryCounter {

  /**
   * Shared by all instances; only its size getters are used here, so byte counts come from it
   * alone.
   */
  private static final MemorySizes SIZES = new MemorySizes();
  /**
   * Identity-keyed so equal but distinct objects are each counted once, and each shared object
   * only once per estimate.
   */
  private final Map<Object, Object> visited = new IdentityHashMap<Object, Object>();
  /**
   * Holds referenced objects still to be measured, so a deep object graph is walked without deep
   * recursion.
   */
  private final Stack<Object> stack = new Stack<Object>();

  private static Class unsafe;

  // Initialize unsafe class (to be used in order to find out what class we
  // cannot traverse further
  static {
    try {
      // When this class is absent, unsafe stays null and isSafe then rejects no non-null class.
      unsafe = Class.forName("sun.reflect.UnsafeStaticFieldAccessorImpl");
    }
    catch (ClassNotFoundException e) {
      unsafe = null;
    }
  }

  private static final long EIGHT = 8;

  /**
   * Calculates how much dynamically allocated memory was occupied by the object and any references related to it.
   * 
   * @param obj the object to be measured
   * @param includeStatic whether static fields are counted as well
   * @return number of bytes occupied by the object 
   */
  public synchronized long estimate(Object obj, boolean includeStatic) {
    // Synchronized because visited and stack are instance state; concurrent calls would corrupt
    // each other's totals.
    long result = estimateObject(obj, includeStatic);
    while (!stack.isEmpty()) {
      result += estimateObject(stack.pop(), includeStatic);
    }
    // Cleared so the next estimate counts objects already seen in this one again.
    visited.clear();
    return result;
  }

  private boolean skipObject(Object obj) {
    if (obj instanceof String) {
      // skip interned string
      if (obj == new String((String) obj).intern()) {
        return true;
      }
    }
    return (obj == null) || visited.containsKey(obj);
  }

  private long estimateObject(Object obj, boolean includeStatic) {
    long result = 0L;
    if (obj == null) {
      return 0L;
    }
    if (skipObject(obj)) {
      return 0L;
    }
    // Marked before traversal so cycles in the graph terminate.
    visited.put(obj, null);
    Class clazz = obj.getClass();
    if (clazz.isArray()) {
      return estimateArray(obj, includeStatic);
    }
    while (clazz != null && isSafe(clazz)) {
      Field[] fields = clazz.getDeclaredFields();
      for (int i = 0; i < fields.length; i++) {
        if (!includeStatic && Modifier.isStatic(fields[i].getModifiers())) {
          continue;
        }
        if (fields[i].getType().isPrimitive()) {
          result += SIZES.getPrimitiveFieldSize(fields[i].getType());
        } else {
          result += SIZES.getPointerSize(); // add the size of the pointer
          // Opens private fields for reading; a failed read leaves toBeDone null and only the
          // pointer is counted.
          fields[i].setAccessible(true);
          Object toBeDone = null;
          try {
            toBeDone = fields[i].get(obj);
          }
          catch (IllegalArgumentException e) {}
          catch (IllegalAccessException e) {}
          if ((toBeDone != null) && isSafe(toBeDone.getClass())) {
            // Referenced objects are deferred to the stack; already visited ones are skipped when
            // popped.
            stack.add(toBeDone);
          }
        }
      }
      clazz = clazz.getSuperclass();
    }
    // Example: header 8 plus int 4 plus pointer 4 gives 16, already aligned; 17 would round to 24.
    result += SIZES.getClassSize(); // add the size of the object header
    return roundUpToNearestEightBytes(result);
  }

  private long roundUpToNearestEightBytes(long result) {
    long rem = result % EIGHT;
    if (rem != 0) {
      result += (EIGHT - rem);
    }
    return result;
  }

  private long estimateArray(Object obj, boolean includeStatic) {
    long result = SIZES.getArrayOverheadSize();
    int length = Array.getLength(obj);
    if (length != 0) {
      Class arrayElementClazz = obj.getClass().getComponentType();
      if (arrayElementClazz.isPrimitive()) {
        // Array elements are not rounded to eight bytes, unlike plain objects.
        result += length * SIZES.getPrimitiveArrayElementSize(arrayElementClazz);
      } else {
        for (int i = 0; i < length; i++) {
          result += SIZES.getPointerSize();
          // Object elements are measured immediately rather than stacked, so a very deep chain of
          // nested arrays recurses.
          result += estimateObject(Array.get(obj, i), includeStatic);
        }
      }
    }
    return result;
  }

  private boolean isSafe(Class clazz) {
    // prevent to leave the object graph
    if (clazz == unsafe) {
      return false;
    }
    return true;
  }
}
