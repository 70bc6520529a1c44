package com.norbevia.xqe.util;

/**
 * Membership tests on arrays, used for the node-type, data-type-code and flag lists the engine
 * keeps as plain arrays. A null array contains nothing.
 */
public final class ArrayUtil
{
    private ArrayUtil()
    {
    }

    /**
     * A null array contains nothing, so this returns false.
     */
    public static boolean contains(int[] array, int value)
    {
        if (array != null)
        {
            for (int element : array)
            {
                if (element == value)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** Byte codes (such as the data type codes) compared with an int or byte code. */
    public static boolean contains(byte[] array, int value)
    {
        if (array != null)
        {
            for (byte element : array)
            {
                // The byte is sign-extended before comparing: a byte -1 matches the value -1 but
                // not 255.
                if (element == value)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean contains(char[] array, char value)
    {
        if (array != null)
        {
            for (char element : array)
            {
                if (element == value)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean contains(boolean[] array, boolean value)
    {
        if (array != null)
        {
            for (boolean element : array)
            {
                if (element == value)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** Elements are compared with equals; a null value matches a null element. */
    public static boolean contains(Object[] array, Object value)
    {
        if (array != null)
        {
            for (Object element : array)
            {
                // A null element matches only a null value; otherwise the element's equals
                // decides.
                if (element == null ? value == null : element.equals(value))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
