package com.ibm.norbevia.xqe.resultsdk;

/**
 * A data type is similar to an enumeration that contains information about 
 * the type of data that is contained within the values for members or 
 * properties. The data type for data values of items are represented in 
 * unmanaged Norbevia TM1 as Integer, Double, String, or unknown/null.
 */
public interface IDataType {
    
    /**
     * Returns a value indicating whether this is a string value type for 
     * a data value. If so, the data type is string (char) or text. 
     * 
     * If false, this is a another type of value.
     *
     * @return The value indicating whether this is a string. 
     */
    public boolean isString ();
    
    /**
     * Returns the value indicating whether a data value is a double value. 
     * If so, the data item "Value" has a double data type.  The Double 
     * is a 8 byte Double representation. 
     *
     * @return Boolean value indicating whether the data type is a double. 
     */
    public boolean isDouble ();
    
    /**
     * Returns the value indicating whether a data value is a big decimal value. 
     * If so, the data item "Value" has a big decimal data type.   
     *
     * @return Boolean value indicating whether the data type is a big decimal. 
     */
    public boolean isBigDecimal ();
    
    /**
     * Returns the value indicating whether a data value is an integer. If so, 
     * the data item "Value" has an integer data type. 
     *
     * @return Boolean value indicating whether the data type is an 
     * integer. 
     */
    public boolean isInteger ();
    
}
