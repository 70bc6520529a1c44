package com.norbevia.xqe.util.memory;

import com.norbevia.xqe.util.JavaObjectMemorySize;

/**
 * Byte sizes used by {@link MemoryCounter}: object header, reference, array overhead and the size
 * of each primitive type, for the reference width this JVM is assumed to use (see
 * {@link JavaObjectMemorySize#isUsingFull64BitRefs()}).
 */
public class MemorySizes
{
    /**
     * Read once when the instance is created; later calls use this value.
     */
    private final boolean fullRefs = JavaObjectMemorySize.isUsingFull64BitRefs();

    /**
     * Size of a primitive instance field of the given type.
     */
    public int getPrimitiveFieldSize(Class<?> type)
    {
        // A boolean is counted as one byte, the same as a byte.
        if (type == boolean.class || type == byte.class)
        {
            return JavaObjectMemorySize.BYTE_SIZE;
        }
        if (type == char.class || type == short.class)
        {
            return JavaObjectMemorySize.SHORT_SIZE;
        }
        if (type == int.class || type == float.class)
        {
            return JavaObjectMemorySize.INT_SIZE;
        }
        if (type == long.class || type == double.class)
        {
            return JavaObjectMemorySize.LONG_SIZE;
        }
        // Reference types and void are rejected, since only the primitive types have a size here.
        throw new IllegalArgumentException("Not a primitive type: " + type);
    }

    /**
     * Size of a primitive array element of the given type (the same as the field size).
     */
    public int getPrimitiveArrayElementSize(Class<?> type)
    {
        // Array elements are assumed to take the same space as fields of the same type.
        return getPrimitiveFieldSize(type);
    }

    public int getPointerSize()
    {
        return fullRefs ? JavaObjectMemorySize.JAVA_OBJECT_PTR_SIZE_64_BIT : JavaObjectMemorySize.JAVA_OBJECT_PTR_SIZE_32_BIT;
    }

    /**
     * Size of an object header.
     */
    public int getClassSize()
    {
        return fullRefs ? JavaObjectMemorySize.JAVA_OBJECT_HEADER_SIZE_64_BIT : JavaObjectMemorySize.JAVA_OBJECT_HEADER_SIZE_32_BIT;
    }

    /**
     * Size of an array's header: the object header plus the length field.
     */
    public int getArrayOverheadSize()
    {
        // An array's header is the object header plus one int length field, so it follows the
        // reference width.
        return getClassSize() + JavaObjectMemorySize.INT_SIZE;
    }
}
