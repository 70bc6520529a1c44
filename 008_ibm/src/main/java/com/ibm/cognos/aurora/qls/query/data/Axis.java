/*
 * Holds the values of one query result axis together with its numeric id; the array passed in is
 * stored and returned as is, without copying.
 */
package com.ibm.cognos.aurora.qls.query.data;

import com.ibm.cognos.aurora.api.query.data.IAxis;
import com.ibm.cognos.aurora.api.query.data.IAxisValue;

public class Axis implements IAxis
{        
    private final IAxisValue[] axisValues;
    private final int axisId;
    
    public Axis(IAxisValue[] values, int id) {
        this.axisValues = values;
        this.axisId = id;
    }
    
    public int getAxisID() { return this.axisId; }
    
    public IAxisValue[] getValues() {
    	
        return this.axisValues;
    }
 

}
