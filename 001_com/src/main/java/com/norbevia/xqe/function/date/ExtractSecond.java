/*
 * Extends Extract, changing only the result type so that seconds keep their fractional digits. It
 * inherits Extract's constructor, name, accepted types and execute logic.
 */
package com.norbevia.xqe.function.date;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.data.types.TimestampType;

public class ExtractSecond extends Extract
{
    @Override
    public IDataType getResultDataTypeImpl(IDataType[] ins)
    {
    	// Uses the last argument type, the source value; an empty array would throw.
    	IDataType dType = ins[ins.length-1];
        
        int scale = 0;
        
        if(dType instanceof TimeType)
        	scale = ((TimeType)dType).getFractionalSecondsPrecision();
        else if(dType instanceof TimestampType)
        	scale = ((TimestampType)dType).getFractionalSecondsPrecision();
        else if(dType instanceof IntervalDayTimeType && ((IntervalDayTimeType)dType).hasFractionalPrecision())
        	scale = ((IntervalDayTimeType)dType).getFractionalSecondsPrecision();
        
        // The precision is 2 + scale, which leaves two integer digits. A timestamp with fractional
        // precision 6 gives decimal(8, 6), up to 99.999999, and a type with no fractional part
        // gives decimal(2, 0).
        return DataTypeFactory.getDecimalType(2+scale, scale);
    }
}
