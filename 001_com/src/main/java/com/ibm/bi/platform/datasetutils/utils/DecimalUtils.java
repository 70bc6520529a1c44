package com.ibm.bi.platform.datasetutils.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Conversions of decimal values into the narrower decimal types that a dataset file can hold.
 */
public final class DecimalUtils
{
    /**
     * Largest number of digits a decimal in a dataset file holds.
     */
    public static final int MAX_PRECISION = 38;

    private DecimalUtils()
    {
    }

    /**
     * Drops the fractional digits beyond the scale (rounding toward zero). The value comes from a
     * column of the given original precision, whose integer digits the narrower scale still
     * holds, so only fractional digits are lost.
     */
    public static BigDecimal truncateDecimalValue(BigDecimal value, int originalPrecision, int scale)
    {
        // DOWN drops digits toward zero: 1.239 at scale 2 gives 1.23, and -1.239 gives -1.23. A
        // larger scale only pads with zeros.
        return value.setScale(scale, RoundingMode.DOWN);
    }

    /**
     * Returns the value unchanged when it has at most {@link #MAX_PRECISION} digits; otherwise
     * rounds (half up) away as many fractional digits as needed. A value whose integer part alone
     * is longer is refused, naming the column and row.
     */
    public static BigDecimal fitDecimalValue(String columnName, long rowNumber, BigDecimal value)
    {
        // A value that already fits keeps its scale.
        if (value.precision() <= MAX_PRECISION)
        {
            return value;
        }
        // Drop as many fractional digits as the precision is over: precision 40 and scale 5 give
        // scale 3. A negative result means the integer digits alone exceed 38.
        int newScale = value.scale() - (value.precision() - MAX_PRECISION);
        if (newScale >= 0)
        {
            BigDecimal fitted = value.setScale(newScale, RoundingMode.HALF_UP);
            // rounding up may add a digit (9.99 -> 10.0)
            if (fitted.precision() <= MAX_PRECISION)
            {
                return fitted;
            }
            if (newScale > 0)
            {
                // One more fractional digit makes room for the carry: 37 nines followed by .99
                // round to 38 integer digits plus one fractional digit, which is 39, so the value
                // is kept at scale 0.
                return value.setScale(newScale - 1, RoundingMode.HALF_UP);
            }
        }
        throw new ArithmeticException("Decimal value in column " + columnName + ", row " + rowNumber
                + " has more than " + MAX_PRECISION + " integer digits");
    }
}
