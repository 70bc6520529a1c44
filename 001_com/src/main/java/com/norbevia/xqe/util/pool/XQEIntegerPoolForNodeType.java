package com.norbevia.xqe.util.pool;

/**
 *<p>
 * This class reduces the performance overhead of using native "int" for node ordering comparisons.
 *</p>
 *<p>
 * When using an "int", Java still needs to construct an Integer for the Collection argument.
 * Hence it makes little sense to construct a new Integer each time.
 *</p>
 *<p>
 * Values are grouped in ranges of 100,000. For each of the 12 ranges, the first 2000 values
 * (100000-101999, 200000-201999, ..., 1200000-1201999) are cached. Values below 100,000 are
 * served by XQEIntegerPool; any other value gets a new Integer object.
 *
 * eg: 1201070 = index 12, with value 1070
 *</p>
 */
public final class XQEIntegerPoolForNodeType
{
	private static final int DEFAULT_NUM_ROWS  = 12;
    private static final int DEFAULT_NUM_COLUMNS = 2000;
    private static final int RANGE_SIZE = 100000;
    /**
     * MAX_NUMBER is 12 * 100000 + 1999. Every value that passes the checks below therefore has a
     * rowNumber of at most 12, which is row index 11.
     */
    private static final int MAX_NUMBER = 1201999;
    private static final int MIN_NUMBER = 100000;

	private static Integer[][] data = new Integer [DEFAULT_NUM_ROWS][];
	
	// Static initializer in charge of creating the pool
	static
	{
		int rangeNumber = 1; // Index of base Integer
		int start = 0;
		for ( int i=0; i<DEFAULT_NUM_ROWS ; i++ )
		{
			data[i] = new Integer [DEFAULT_NUM_COLUMNS];
			start = rangeNumber * RANGE_SIZE; // eg. rangeNumber=1 means Integer 100000, while rangeNumber=2 means Integer 200000
			for ( int j=0 ; j<DEFAULT_NUM_COLUMNS ; j++ )
			{
				// Row i holds (i + 1) * 100000 through that value plus 1999.
				data[i][j] = new Integer( start );
				start ++;
			}
			rangeNumber++;
		}
	}
	
	
    // Disable constructor (private so that we never create any instances of this class
    private XQEIntegerPoolForNodeType()
    {
        // Does nothing
    }

    /**
     * Represents Integer based on value passed in.
     * 
     * @param value -
     *            int value of the Integer to be returned
     * @return A Integer object
     */
    public static Integer getInteger( int value )
    {
        // Values under 100000 go to XQEIntegerPool. That pool caches only -1 to 1999 and allocates
        // a new Integer for anything else.
        if ( value < MIN_NUMBER )
        {
        	return XQEIntegerPool.getInteger( value );
        }
        else if ( value > MAX_NUMBER )
        {
            return new Integer( value );
        }

        // Example: 1201070 gives rowNumber 12, stored at index 11, and column 1070.
        int rowNumber = value / RANGE_SIZE ;
        int columnNumber = value % RANGE_SIZE ;

        // Example: 150000 gives column 50000. That is past the 2000 cached slots, so a new Integer
        // is allocated.
        if ( columnNumber >= DEFAULT_NUM_COLUMNS )
        {
        	// Can't handle this, so will resort to using new
        	return new Integer( value );
        }

        // Otherwise return from our array
        return data [ rowNumber - 1 ] [ columnNumber ] ;
    }
        
}
