package com.ibm.norbevia.xqe.resultsdk;

import java.math.BigDecimal;

/**
 * The value (data) from the result set.
 */

public interface IValue {
    
    /**
     * Returns the IDataType object for this data item value. This 
     * indicates the context or type of value returned by the item (number 
     * double, string, NULL, etc.). Screen or output drawing requires a 
     * representation of the NULL, unknown, empty and error state of data 
     * values within a report. Expanding this IDataType should allow the 
     * XQE engine to communicate to a data-specific or plug-in data source 
     * the current state and give that source an opportunity to adjust 
     * column widths, text, etc., if necessary.
     *
     * @return The IDataType object for the data item value. 
     */
    public IDataType getDataType ();
    
    /**
     * Returns the ValueStateEnum value for this value. This indicates the 
     * state of the value. 
     *
     * @return The ValueStateEnum enumeration value for the current value. 
     */
    public ValueStateEnum getValueState ();
    
    /**
     * Returns the string representation of this value. 
     *
     * @return The string representation of the value. 
     */
    public String getString ();
    
    /**
     * Returns the Double (value) of this data item value. If this is a 
     * NULL type value, this is 0. 
     *
     * @return The Double value. 
     */
    public Double getDouble ();
    
    /**
     * Returns the Big Decimal (value) of this data item value. If this is a 
     * NULL type value, this is 0. 
     *
     * @return The Big Decimal value.
     */
    public BigDecimal getBigDecimal ();
    
    /**
     * Returns the Integer (value) of this data item value. If this is a 
     * NULL type value, this is 0. 
     *
     * @return The Integer value. 
     */
    public Integer getInteger ();
    
    
}
