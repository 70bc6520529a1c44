package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.ExactNumericType;

import java.math.BigDecimal;
import java.math.RoundingMode;

public abstract class ExactNumericValue extends NumericValue
{
    static final long serialVersionUID = -4231132006736867360L;
	
    // long scale values
    public final static long LONG_SCALE_VALUES [] =
        {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000,
         1000000000, 10000000000L, 100000000000L, 1000000000000L,
         10000000000000L, 100000000000000L, 1000000000000000L,
         10000000000000000L, 100000000000000000L, 1000000000000000000L};
    
    ExactNumericValue(ExactNumericType type)
    {
        super(type);
    }
    
    abstract public String getUnscaledString();
	 
	 // cast into another BigDecimal using the precision and scale in dataType (for now, hard-code rounding)
    protected BigDecimal cast(BigDecimal otherBigDecimal)
    {
        return NumericValue.cast(otherBigDecimal, dataType.getPrecision(), dataType.getScale(), RoundingMode.HALF_DOWN);
    }
	 
	 // get the value as a BigDecimal (if possible)
	 // this is overridden simply for performance reasons
	 public BigDecimal getBigDecimal()
	 {
	     return getBigDecimal(dataType.getPrecision(), dataType.getScale());
	 }

    /**
     * Returns a BigDecimal for the given precision and scale.
     * Rounding (or an exception...) occurs if the precision and scale 
     * are smaller than those of this value 
     * @param precision
     * @param scale
     * @return
     */
    public abstract BigDecimal getBigDecimal(int precision, int scale);
}
