package com.norbevia.xqe.util.pool;

/**
 * Caches Integer objects, and their decimal text as bytes, for -1 through 1999. Both arrays use
 * the same index.
 */
public final class XQEIntegerPool
{
    // Here is what the various constants mean.
    // SIZE is the total size of the pool
    // START is the value of the first integer in the pool
    // END is the upper bound (exclusive) of the values served from the pool
    // pool is the actual array of Integer objects
    // integerByteArray is the array of byte[] objects used by encodeIntegerAsString method
    private static final int SIZE = 2001;
    private static final int START = -1;
    /**
     * END is 2000 and is exclusive.
     */
    private static final int END = START + SIZE;

    private static Integer[] pool = new Integer[SIZE];
    private static byte[][] integerByteArray = new byte[SIZE][];

    // Static initializer in charge of creating the pool
    static {
        for ( int i = 0; i < SIZE; ++i ) {
            pool[ i ] = new Integer( START + i );
            // The bytes come from String.getBytes, which uses the platform default charset.
            integerByteArray[ i ] = pool[ i ].toString().getBytes();
        }
    }

    // Disable constructor (private so that we never create any instances of this class
    private XQEIntegerPool() {
    }

    /**
     * Represents Integer based on value passed in.
     * 
     * @param value -
     *            int value of the Integer to be returned
     * @return A Integer object
     */
    public static Integer getInteger( int value ) {
        // The test means value >= -1. Example: value 0 maps to index 1, and 1999 maps to index
        // 2000, the last slot.
        if ( value > START-1 && value < END ) {
            // To compute the index, offset value by the starting index
            return pool[ value - START ];
        } else {
            // If value falls outside the range, we create and return a new
            return new Integer( value );
        }
    }

    /**
     * Returns the byte[] which represents the encoding of an integer as a string.
     * 
     * @param value -
     *            int value of the Integer to be encoded
     * @return A byte[] representing the encoded int.
     */
    public static byte[] encodeIntegerAsString( int value ) {
        // The cached array is shared by every caller asking for the same value, so callers must
        // not modify it.
        if ( value > START-1 && value < END ) {
            // To compute the index, offset value by the starting index
            return integerByteArray[ value - START ];
        } else {
            // If value falls outside the range, we create and return a new
            return Integer.toString( value ).getBytes();
        }

    }

    /**
     * Returns the byte[] which represents the encoding of an integer as a string.
     * 
     * @param value -
     *            int value of the Integer to be encoded
     * @return A byte[] representing the encoded int.
     */
    public static byte[] encodeIntegerAsString( Integer value ) {
        // Unboxing throws NullPointerException when value is null.
        int value1 = value;

        if ( value1 > START-1 && value1 < END ) {
            // To compute the index, offset value by the starting index
            return integerByteArray[ value1 - START ];
        }
        return value.toString().getBytes();
    }
}
