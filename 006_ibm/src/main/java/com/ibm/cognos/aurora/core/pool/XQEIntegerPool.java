package com.ibm.cognos.aurora.core.pool;

public final class XQEIntegerPool
{
  /**
   * Covers -1 through 1999, which is END - START values.
   */
  private static final int SIZE = 2001;
  
  private static final int START= -1;
  private static final int END  = 2000;
  
  private static Integer[] pool = new Integer[SIZE];
  
  private static byte[][] integerByteArray = new byte[SIZE][];

  static
  {
     for (int i = 0; i < SIZE; i++)
     {
    	 pool[i] = new Integer(START+ i);
    	 // The byte form is computed once with the platform default charset and shared; callers
    	 // get the same array each time.
    	 integerByteArray[i] = pool[i].toString().getBytes();
     }
  };
  
  /**
   * The override get method taking one primitive int as a parameter.
   * Values from START up to (but not including) END are returned from the pool,
   * all other values get a new Integer.
   * 
   * @param value an int
   * @return  Integer It will be either a pooled value, or a new value if the input is outside the pooled range.
   */
  public static Integer getInteger(int value)
  {
    // END itself is excluded, so 2000 gets a new Integer even though a slot exists for it.
    if (value < START || value >= END)
    	return new Integer(value);
    // Offset by START so that -1 maps to slot 0.
    return pool[value - START];
  }

  /**
   * The encodeIntegerAsString method get the bytes of the toString for the given integer.
   * @param value an integer
   * @return  byte[]  the bytes of the toString for that integer
   */
  public static byte[] encodeIntegerAsString(int value)
  {
  	if (value < START || value >= END)
    	return Integer.toString(value).getBytes();
    return integerByteArray[value - START];
  }
  
  /**
   * The encodeIntegerAsString method get the bytes of the toString for the given Integer.
   * @param value an Integer
   * @return  byte[]  the bytes of the toString for that Integer
   */
  public static byte[] encodeIntegerAsString(Integer value)
  {
  	int i = value.intValue();
  	if (i < START || i >= END)
    	return value.toString().getBytes();
    return integerByteArray[i - START];
  }
}
