/*
 * Pairs a cell value with its long ordinal; it is created empty and filled through the two
 * setters, so the value stays null until setValue is called.
 */
package com.ibm.cognos.aurora.qls.query.data;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.query.data.IDataPoint;

/**
 * A cell value together with its ordinal.
 */
public class DataPoint implements IDataPoint
{
    private long ordinal;
    private IValue value;
    
    public DataPoint() {}

    /** {@inheritDoc} */
    public long getOrdinal() { return this.ordinal; }
    
    /** {@inheritDoc} */
    public IValue getValue() { return this.value; }
    
    public void setOrdinal(long ord) { this.ordinal = ord; }
    
    public void setValue(IValue newValue) { this.value = newValue; }

    /** {@inheritDoc} */
    public String toString() {
        // Falls back to the value's plain toString when it has no formatted form.
        String formattedValue = this.value.getFormattedValue();
        if (formattedValue == null)
            formattedValue = this.value.toString();
        return ordinal + ": " +  formattedValue;
    }
    
    /** {@inheritDoc} */
    public boolean equals(Object obj) {
        if (!(obj instanceof DataPoint))	    	
	    	return false;
	    DataPoint other = (DataPoint) obj;
	    if (this.ordinal != other.ordinal) {
	        return false;
	    }
        return this.value.equals(other.value);
    }
    
    /** {@inheritDoc} */
    public int hashCode() {
        // The ordinal is cast to int, keeping only its low 32 bits, and then added to the value's
        // hash; ordinal 5 with a value hash of 10 gives 15.
        return (int)this.ordinal + this.value.hashCode();
    }
}
