/*
 * Estimates the heap footprint of objects and arrays from fixed header, reference and primitive
 * sizes. Every estimate goes through getJavaObjectSize, which adds the header, the references and
 * the primitive bytes and rounds the total up to an 8-byte boundary. The public getEstimated
 * methods add SIZE_ADJUSTMENT on top of that. The header and reference sizes are chosen once, when
 * the class loads, from the JVM's maximum heap.
 */
package com.norbevia.xqe.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Utility class used to estimate memory sizes of Java objects, based on a set of well-known
 * constants. This utility may be used for Java objects which are known to contain at least one
 * primitive type.
 *
 */
public final class JavaObjectMemorySize {
    public static final int JAVA_OBJECT_HEADER_SIZE_32_BIT = 12;
    public static final int JAVA_OBJECT_PTR_SIZE_32_BIT    = 4;
    public static final int JAVA_OBJECT_HEADER_SIZE_64_BIT = 20;
    public static final int JAVA_OBJECT_PTR_SIZE_64_BIT    = 8;
    public static final int JAVA_OBJECT_BOUNDARY           = 8;;
    
    private static final long THIRTY_TWO_GIG = 32L * 1024 * 1024 * 1024;
    /**
     * References count as 8 bytes with a 20-byte header only when the maximum heap exceeds 32 GiB;
     * otherwise they count as 4 bytes with a 12-byte header. This is read once, at class
     * initialisation.
     */
    private static final boolean USING_FULL_64BIT_REFS = Runtime.getRuntime().maxMemory() > THIRTY_TWO_GIG;
    
    public static final int BOOLEAN_SIZE = 1;
    public static final int BYTE_SIZE    = 1;
    public static final int CHAR_SIZE    = 2;
    public static final int DOUBLE_SIZE  = 8;
    public static final int FLOAT_SIZE   = 4;
    public static final int INT_SIZE     = 4;
    public static final int LONG_SIZE    = 8;
    public static final int SHORT_SIZE   = 2;
    
    /**
     * Added once by each getEstimated method after rounding, so those results are always 8 more
     * than getJavaObjectSize for the same inputs.
     */
    public static final int SIZE_ADJUSTMENT = 8;
    
    public static long getJavaObjectSize(long numBytesInNativeTypeFields, long numPointers) {
        // Example with 4-byte references: 5 primitive bytes and 2 references give 12 + 8 + 5 = 25,
        // which rounds to 32.
        long baseSize = getJavaObjectHeaderSize() + 
                (numPointers * getJavaObjectPtrSize()) + 
                numBytesInNativeTypeFields;
        return roundToJavaObjectBoundary(baseSize);
    }
    
    public static boolean isUsingFull64BitRefs() {
        return USING_FULL_64BIT_REFS;
    }
    
    private static int getJavaObjectHeaderSize() {
        if (USING_FULL_64BIT_REFS)
            return JAVA_OBJECT_HEADER_SIZE_64_BIT;
        else
            return JAVA_OBJECT_HEADER_SIZE_32_BIT;
    }
    
    private static int getJavaObjectPtrSize() {
        if (USING_FULL_64BIT_REFS)
            return JAVA_OBJECT_PTR_SIZE_64_BIT;
        else
            return JAVA_OBJECT_PTR_SIZE_32_BIT;
    }

    private static long roundToJavaObjectBoundary(long objectSize) {
        int extraBytesNeeded = 0;
        // For non-negative sizes the remainder is 0 to 7. For example, 25 is 1 past a boundary, so
        // 7 bytes are added to reach 32, while 24 stays 24.
        int bytesPastBoundary = (int)(objectSize % JAVA_OBJECT_BOUNDARY);
        if (bytesPastBoundary > 0) {
            extraBytesNeeded = JAVA_OBJECT_BOUNDARY - bytesPastBoundary;
        }
        return objectSize + extraBytesNeeded;
    }

    @SuppressWarnings("rawtypes")
    private static long getJavaObjectShallowSize(Class objectClass) {
        int primitiveFieldSize = 0;
        int referenceFieldCount = 0;

        // Walks up the superclass chain; Object has no instance fields, and its null superclass
        // ends the loop. Static fields are skipped because they are not stored per instance.
        while (objectClass != null) {
            Field[] fields = objectClass.getDeclaredFields();
            for (Field field : fields) {
                int fieldModifiers = field.getModifiers();
                if (!Modifier.isStatic(fieldModifiers)) {
                    Class fieldClass = field.getType();
                    if (boolean.class.equals(fieldClass)) 
                        primitiveFieldSize += BOOLEAN_SIZE;
                    else if (byte.class.equals(fieldClass)) 
                        primitiveFieldSize += BYTE_SIZE;
                    else if (char.class.equals(fieldClass)) 
                        primitiveFieldSize += CHAR_SIZE;
                    else if (short.class.equals(fieldClass)) 
                        primitiveFieldSize += SHORT_SIZE;
                    else if (int.class.equals(fieldClass)) 
                        primitiveFieldSize += INT_SIZE;
                    else if (float.class.equals(fieldClass)) 
                        primitiveFieldSize += FLOAT_SIZE;
                    else if (long.class.equals(fieldClass)) 
                        primitiveFieldSize += LONG_SIZE;
                    else if (double.class.equals(fieldClass)) 
                        primitiveFieldSize += DOUBLE_SIZE;
                    else {
                        // Any field that is not primitive, including arrays and boxed types,
                        // counts as one reference, whatever it points to.
                        referenceFieldCount++;
                    }
                }
            }
            objectClass = objectClass.getSuperclass();
        }

        // Field sizes are summed with no per-field alignment; padding is applied only once, to the
        // total.
        return getJavaObjectSize(primitiveFieldSize, referenceFieldCount);
    }

    @SuppressWarnings("rawtypes")
    public static long getEstimatedJavaObjectShallowSize(Class objectClass) {
        // Example with 4-byte references: a class with one int field and one String field gives 12
        // + 4 + 4 = 20, rounded to 24, plus 8, which is 32.
        return getJavaObjectShallowSize(objectClass) + SIZE_ADJUSTMENT;
    }

    public static long getEstimatedJavaPrimitiveArraySize(int primitiveSize, long arrayLength) {
        // The length is a long, so the byte count is computed in long. Example: an int array of 10
        // gives 4 * 10 = 40, plus 12 = 52, rounded to 56, plus 8, which is 64.
        return getJavaObjectSize(primitiveSize * arrayLength, 0) + SIZE_ADJUSTMENT;
    }
    
    public static long getEstimatedJavaObjectArraySize(long arrayLength) {
        // Each element counts as one reference. Example with 8-byte references: 3 elements give 20
        // + 24 = 44, rounded to 48, plus 8, which is 56.
        return getJavaObjectSize(0, arrayLength) + SIZE_ADJUSTMENT;
    }

}
