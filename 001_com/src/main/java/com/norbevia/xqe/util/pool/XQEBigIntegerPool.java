package com.norbevia.xqe.util.pool;

import java.math.BigInteger;

/**
 * XQEBigIntegerPool is a static BigInteger object pool that is used by the XQuery Engine.
 * 
 * This class is thread-safe as BigInteger is immutable.
 * 
 */

public final class XQEBigIntegerPool
{
    // Here is what the various constants mean:
    // SIZE is the total size of the pool
    // START is the value of the first BigInteger in the pool
    // END is the upper bound (exclusive) of the values served from the pool
    // pool is the static array of BigInteger objects
    private static final int SIZE = 1024;
    private static final int START = -1;
    /**
     * END is 1023, so the cached values run from -1 to 1022.
     */
    private static final int END = START + SIZE;

    private static BigInteger[] pool = new BigInteger[SIZE];

    // Static initializer in charge of creating the pool
    static
    {
        for ( int i = 0; i < SIZE; ++i )
        {
            // Slot i holds START + i, so slot 0 holds -1.
            pool[ i ] = BigInteger.valueOf( START + i );
        }
    }

    // Disable constructor (private so that we never create any instances of
    // this class
    private XQEBigIntegerPool()
    {
    }


    /**
     * Represents BigInteger based on value passed in.
     * 
     * @param value -
     *            long value of the BigInteger to be returned
     * @return A BigInteger one
     */
    public static BigInteger getBigInteger( long value )
    {
        // The test means value >= -1. It runs before the int cast, so the cast never truncates.
        // Example: value 5 maps to index 6. Values outside the range get a new instance on each
        // call, so compare results with equals, not identity.
        if ( value > START-1 && value < END ) 
        {
            // To compute the index, offset value by the starting index
            return pool[ ( int ) value - START ];
        }
        else
        {
            // If value falls outside the range, we create and return a new
            return BigInteger.valueOf( value );
        }
    }

}
