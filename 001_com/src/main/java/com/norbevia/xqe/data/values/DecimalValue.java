package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.DecimalType;

import java.math.BigDecimal;

/**
 * Base class of the fixed point decimal values: SmallDecimalValue holds precisions up to 18 in an
 * unscaled long, BigDecimalValue holds larger ones in a BigDecimal, Decfloat128DecimalValue holds
 * decimal floating point values. The precision and scale come from the value's DecimalType.
 */
public abstract class DecimalValue extends ExactNumericValue
{
    static final long serialVersionUID = -2870398542150478313L;

    /**
     * Exclusive bounds for a conversion to an int: a decimal converts when it lies strictly
     * between them.
     */
    public static final BigDecimal DEC2INT_UPPERBOUND = BigDecimal.valueOf((long) Integer.MAX_VALUE + 1L);
    /**
     * With the upper bound above: 2147483648 and -2147483649 are out, while 2147483647.5 lies
     * inside.
     */
    public static final BigDecimal DEC2INT_LOWERBOUND = BigDecimal.valueOf((long) Integer.MIN_VALUE - 1L);

    /**
     * Inclusive bounds for a conversion to a long: a decimal above the upper or below the lower
     * bound overflows.
     */
    public static final BigDecimal DEC2LONG_UPPERBOUND = BigDecimal.valueOf(Long.MAX_VALUE);
    /**
     * Inclusive: Long.MAX_VALUE and Long.MIN_VALUE themselves convert.
     */
    public static final BigDecimal DEC2LONG_LOWERBOUND = BigDecimal.valueOf(Long.MIN_VALUE);

    DecimalValue(final DecimalType aDataType)
    {
        super(aDataType);
    }

    /**
     * @return the number of digits of this value's type
     */
    public int getPrecision()
    {
        // Decfloat128DecimalValue overrides this and getScale to follow the value instead of the
        // type.
        return dataType.getPrecision();
    }

    /**
     * @return the number of fractional digits of this value's type
     */
    public int getScale()
    {
        return dataType.getScale();
    }

    /**
     * Brings over the state, the format id and the value, converted to this value's precision
     * and scale.
     */
    @Override
    public void copyFrom(final IValue srcValue)
    {
        set(srcValue);
        // Only a non-null source gives its format id; a null source leaves this value's format id
        // as it was.
        if (srcValue != null && !srcValue.isNull()) {
            copyFormatIdFrom(srcValue);
        }
    }

    /**
     * Decimals are written with a variable length, so no fixed encoded size is given.
     */
    public static int getEncodedSize()
    {
        return -1;
    }
}
