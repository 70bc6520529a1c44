package com.norbevia.xqe.util.memory;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Stack;

/**
 * MemoryCounter
 * Determines The Memory Consumption of an object in memory.
 * 
 */

public class MemoryCounter {
    private static final MemorySizes SIZES = new MemorySizes();
     
    /**
     * Identity map, not equals, so two equal but distinct objects are both counted and cyclic
     * graphs terminate.
     */
    private final Map<Object, Object> visited = new IdentityHashMap<Object, Object>();
    /**
     * Explicit work stack instead of recursion keeps deep object graphs from overflowing the call
     * stack.
     */
    private final Stack<Object> stack = new Stack<Object>();
    private static Class unsafe;
    private static final long EIGHT = 8L;

    static {
        try {
            // Instances of this class are never walked; if it is absent, unsafe stays null and
            // isSafe accepts every class.
            unsafe = Class.forName("sun.reflect.UnsafeStaticFieldAccessorImpl");
        }
        catch (ClassNotFoundException e) {
            unsafe = null;
        }
    }

    /**
     * Synchronized because visited and stack are instance state shared by the whole walk; visited
     * is cleared so the counter can be reused.
     */
    public synchronized long estimate(Object obj, boolean isIncludeStatic) {
        long result = estimateObject(obj, isIncludeStatic);
        while (!stack.isEmpty()) {
            result += estimateObject(stack.pop(), isIncludeStatic);
        }
        visited.clear();
        return result;
    }

    /** Check if we should not visit a given object.
     *  - Do not follow null reference  
     *  - Do not follow interned strings
     *  - Do not follow object several times 
     */
    private boolean skipObject(Object obj) {
        // Interned strings are shared with the JVM pool and not attributed to the object being
        // measured.
        if (obj instanceof String && obj == new String((String) obj).intern()) {
            return true;
        }
        return (obj == null) || visited.containsKey(obj);
    }

    /** Estimate memory by walking the class hierarchy of the object. 
     *  Referenced objects are queued for later estimation.
     *  Static fields are included if requested  */
    private long estimateObject(Object obj, boolean isIncludeStatic) {
        long result = 0;
        if (obj == null) {
            return 0;
        }
        if (skipObject(obj)) {
            return 0;
        }
        // Marked before walking fields so a reference back to this object is skipped.
        visited.put(obj, null);

        Class clazz = obj.getClass();
        if (clazz.isArray()) {
            return estimateArray(obj, isIncludeStatic);
        }
        // Walks up through superclasses so inherited fields are counted too.
        while (clazz != null && isSafe(clazz)) {
            
            //Add the size of each field of the object
            Field[] fields = clazz.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if ((isIncludeStatic) || (!Modifier.isStatic(fields[i].getModifiers()))) {
                    if (fields[i].getType().isPrimitive()) {
                        result += SIZES.getPrimitiveFieldSize(fields[i].getType());
                    }
                    else {
                        // A reference field costs a pointer here; the referenced object is
                        // measured separately when popped from the stack.
                        result += SIZES.getPointerSize(); 
                        // Needed to read private fields; failures below just leave the referent
                        // uncounted.
                        Object toBeDone = null;
                        try {
                            fields[i].setAccessible(true);
                            toBeDone = fields[i].get(obj);
                        }
                        catch (IllegalArgumentException e) {
                            toBeDone = null;
                        }
                        catch (IllegalAccessException e) {
                            toBeDone = null;
                        }
                        catch (RuntimeException e) {
                            toBeDone = null;
                        }
                        if (toBeDone != null && isSafe(toBeDone.getClass())) {
                            stack.add(toBeDone);
                        }
                    }
                }
            }
            clazz = clazz.getSuperclass();
        }
        // Header cost is added once per object, not per class in the hierarchy.
        result += SIZES.getClassSize();
        return roundUpToNearestEightBytes(result);
    }

    /** Round up to a multiple of 8 bytes */

    private long roundUpToNearestEightBytes(long result) {
        // Example: 21 bytes has remainder 5, so 3 is added to give 24.
        long rem = result % 8;
        if (rem != 0) {
            result += 8 - rem;
        }
        return result;
    }

    /** Estimate the size of an array by adding up the size of each object in the array  
     */
    private long estimateArray(Object obj, boolean isIncludeStatic) {
        // Arrays are not rounded to 8 bytes, unlike plain objects.
        long result = SIZES.getArrayOverheadSize();
        final int length = Array.getLength(obj);
        if (length == 0) {
            return result;
        }
        final Class arrayElementClazz = obj.getClass().getComponentType();
        if (arrayElementClazz.isPrimitive()) {
            // Primitive elements are counted by element size without visiting them.
            result += length * SIZES.getPrimitiveArrayElementSize(arrayElementClazz);
        }
        else {
            for (int i = 0; i < length; i++) {
                // Elements are measured recursively here rather than queued, so very deep nested
                // arrays recurse.
                result += SIZES.getPointerSize() + estimateObject(Array.get(obj, i), isIncludeStatic);
            }
        }
        return result;

    }

    private boolean isSafe(Class clazz) {
        if (clazz == unsafe) {
            return false;
        }
        return true;
    }
}
