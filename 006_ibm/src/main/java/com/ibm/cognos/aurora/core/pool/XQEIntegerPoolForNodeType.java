package com.ibm.cognos.aurora.core.pool;

public final class XQEIntegerPoolForNodeType
{
    //Pre-allocated rows of Integers so that callers do not allocate new ones for values in the pooled ranges
    private static final int DEFAULT_NUM_ROWS = 12;
    private static final int DEFAULT_NUM_COLUMNS = 2000;
    private static final int RANGE_SIZE = 100000;
    /**
     * 12 * 100000 + 2000 - 1 = 1201999, the last value held in row 11.
     */
    private static final int MAX_NUMBER = (DEFAULT_NUM_ROWS * RANGE_SIZE) + DEFAULT_NUM_COLUMNS - 1;
    /**
     * Values under 100000 go to XQEIntegerPool instead.
     */
    private static final int MIN_NUMBER = RANGE_SIZE;


    private static Integer[][] data = new Integer[DEFAULT_NUM_ROWS][];

    static
    {
       int rangeNumber = 1;
       // Row i holds rangeNumber * 100000 up to that plus 1999, e.g. row 0 is 100000 to 101999.
       for (int i = 0, start = 0; i < DEFAULT_NUM_ROWS; i++, rangeNumber ++)
       {
          data[i] = new Integer[DEFAULT_NUM_COLUMNS];
          start = rangeNumber * RANGE_SIZE;
          for (int j = 0; j < DEFAULT_NUM_COLUMNS; j++, start++)
          {
             data[i][j] = new Integer(start);
          }

       }
    };


  /* Do not allow instances of this class */
  private XQEIntegerPoolForNodeType()
  {
     //no one should get an instance of this class

  }

  /**
   * The override get method taking one primitive int as a parameter.
   * The getInteger method will only return some Integers held by the pool,
   * the rest are created on demand.
   * Values below MIN_NUMBER are taken from XQEIntegerPool.
   *
   * @param value an int
   * @return  Integer It will be either a pooled value, or a new value.
   */
  public static Integer getInteger(int value)
  {
     if (value < MIN_NUMBER)
     {
         //Using the Integer cache in XQEIntegerPool instead.
         return XQEIntegerPool.getInteger(value);
     }
     else if (value > MAX_NUMBER)
     {
         //No cached integer, we can create one for the caller.
         return new Integer(value);

     }

     // Row number is one-based here because the first range starts at 100000, hence the minus one
     // below.
     int rowNumber = (value / RANGE_SIZE);
     int columnNumber = (value % RANGE_SIZE);



     // Only the first 2000 values of each 100000 range are pooled, e.g. 102000 is created fresh.
     if ((columnNumber >= DEFAULT_NUM_COLUMNS))
     {
          //No cached integer, we can create one for the caller.
         return new Integer(value);

     }
     else
     {
         return data[rowNumber-1][columnNumber];

     }
  }
}
