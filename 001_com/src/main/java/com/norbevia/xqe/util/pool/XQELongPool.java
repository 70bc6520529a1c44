package com.norbevia.xqe.util.pool;

/**
 * XQELongPool is a static Long object pool that is used by the XQuery Engine.
 * 
 * This class is thread-safe as the Long objects that are contained within
 * this pool are immutable.
 * 
 */

public final class XQELongPool
{
    /**
     * These constants are separate objects from the pool entries, so ONE and getLong(1) are equal
     * but not identical.
     */
    public static final Long ONE = new Long( 1L );
    public static final Long NEG_ONE = new Long( -1L );
    public static final Long ZERO = new Long( 0L );
    public static final Long MIN_VALUE = new Long( Long.MIN_VALUE );
    
    // Here is what the various constants mean:
    // SIZE is the total size of the pool
    // START is the value of the first Long in the pool
    // END is the upper bound (exclusive) of the values served from the pool
    // pool is the static array of Long objects
    private static final int SIZE = 1024;
    private static final int START = -1;
    /**
     * END is 1023, so the cached values run from -1 to 1022.
     */
    private static final int END = START + SIZE;

    private static Long[] pool = new Long[SIZE];

    // Static initializer in charge of creating the pool
    static
    {
        for(int i = 0; i < SIZE; ++i)
        {
            pool[i] = new Long( START + i );
        }
    }

    // Disable constructor (private so that we never create any instances of
    // this class
    private XQELongPool()
    {
    }


    /**
     * Represents Long based on value passed in.
     * 
     * @param value -
     *            long value of the Long to be returned
     * @return A Long one
     */
    public static Long getLong( long value )
    {
        // The test means value >= -1. It runs before the int cast, so the cast never truncates.
        // Example: value 7 maps to index 8. Values outside the range get a new Long on each call,
        // so compare with equals.
        if ( value > START-1 && value < END ) 
        {
            // To compute the index, offset value by the starting index
            return pool[(int)value - START];
        }
        else
        {
            // If value falls outside the range, we create and return a new
            return new Long( value );
        }
    }

}
