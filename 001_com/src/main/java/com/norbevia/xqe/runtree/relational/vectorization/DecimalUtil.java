package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Decimal arithmetic for the vectorized expressions. Each row operation writes its result into
 * the output column at the given row. The checked operations store a null instead of failing when
 * the result cannot be had (division by zero, a result too large for the output type), and a null
 * operand (a null row's slot) gives a null result.
 */
public final class DecimalUtil
{
    private DecimalUtil()
    {
    }

    // ---- conversions ----

    public static BigDecimal getDecimalValue(long value)
    {
        // Always scale 0 and exact for every long, e.g. 12 becomes 12 with scale 0.
        return BigDecimal.valueOf(value);
    }

    /**
     * Exact for the integral types; a double or float goes through its shortest decimal string.
     */
    public static BigDecimal getDecimalValue(Number value)
    {
        if (value == null)
            return null;
        if (value instanceof BigDecimal)
            return (BigDecimal) value;
        if (value instanceof BigInteger)
            return new BigDecimal((BigInteger) value);
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
            return BigDecimal.valueOf(value.longValue());
        // Goes through Double.toString, so 0.1 stays 0.1, but a float is widened first, so 0.1f
        // gives 0.10000000149011612; NaN or an infinity throws NumberFormatException.
        return BigDecimal.valueOf(value.doubleValue());
    }

    /**
     * The value of one row of any numeric column as a decimal, or null for a null row.
     */
    public static BigDecimal getDecimalValue(ColumnVector vector, int index)
    {
        // A repeating vector holds its one value in slot 0 for every row.
        if (vector.isRepeating)
            index = 0;
        // isNull is read only when noNulls is false.
        if (!vector.noNulls && vector.isNull[index])
            return null;
        // Returns the stored element itself; other column types convert through getBigDecimal.
        if (vector instanceof DecimalColumnVector)
            return ((DecimalColumnVector) vector).vector[index];
        return vector.getBigDecimal(index);
    }

    /**
     * Fits a decimal to the precision and scale of a decimal type; a type without a precision
     * limit (Integer.MAX_VALUE) keeps the value as it is.
     */
    public static BigDecimal cast(BigDecimal value, IDataType dataType)
    {
        return cast(value, dataType.getPrecision(), dataType.getScale());
    }

    /**
     * Rounds half down to the scale, then checks that the integer digits fit precision - scale.
     * @throws ValueConversionException when they don't
     */
    public static BigDecimal cast(BigDecimal value, int precision, int scale)
    {
        // A type without a precision limit skips both the rounding and the overflow check.
        if (value == null || precision == Integer.MAX_VALUE)
            return value;
        // Half down only drops an exact half, e.g. 1.25 at scale 1 gives 1.2 but 1.251 gives 1.3;
        // a larger scale only pads zeros.
        BigDecimal result = value.scale() == scale ? value : value.setScale(scale, RoundingMode.HALF_DOWN);
        // For example, decimal(5,2) allows 3 integer digits: 1234.5 becomes 1234.50, precision 6,
        // giving 4 and an overflow.
        int integerDigits = result.precision() - result.scale();
        // A zero result is always accepted, whatever precision it reports.
        if (result.signum() != 0 && integerDigits > precision - scale)
        {
            // The message shows the value before rounding.
            throw new ValueConversionException(XQEMessageKeys.DAT_DecimalOverflowError, value.toString(),
                Integer.toString(precision), Integer.toString(scale));
        }
        return result;
    }

    /**
     * Stores a result fitted to the output column's type, or a null when it doesn't fit.
     */
    private static void store(int i, BigDecimal result, DecimalColumnVector outputColVector)
    {
        if (result == null)
        {
            outputColVector.setNull(i);
            return;
        }
        try
        {
            IDataType type = outputColVector.getDataType();
            // Without a data type the result keeps the scale its operation produced.
            outputColVector.vector[i] = type == null ? result : cast(result, type);
            // Clears a null flag left in this slot; noNulls is not changed here.
            outputColVector.isNull[i] = false;
        }
        catch (ValueConversionException | ArithmeticException e)
        {
            // A result that doesn't fit becomes a null row instead of failing the batch.
            outputColVector.setNull(i);
        }
    }

    /**
     * A limited type decides the scale; otherwise at least 10 digits, e.g. 1.5 / 0.25 gives
     * 6.0000000000.
     */
    private static int outputScale(DecimalColumnVector outputColVector, BigDecimal left, BigDecimal right)
    {
        IDataType type = outputColVector.getDataType();
        if (type != null && type.getPrecision() != Integer.MAX_VALUE)
            return type.getScale();
        return Math.max(Math.max(left.scale(), right.scale()), 10);
    }

    // ---- checked arithmetic ----

    public static void addChecked(int i, BigDecimal left, BigDecimal right, DecimalColumnVector outputColVector)
    {
        if (left == null || right == null)
        {
            outputColVector.setNull(i);
            return;
        }
        // For decimal(5,2), 999.99 + 0.01 = 1000.00 needs 4 integer digits and is stored as null.
        store(i, left.add(right), outputColVector);
    }

    public static void subtractChecked(int i, BigDecimal left, BigDecimal right, DecimalColumnVector outputColVector)
    {
        if (left == null || right == null)
        {
            outputColVector.setNull(i);
            return;
        }
        store(i, left.subtract(right), outputColVector);
    }

    public static void multiplyChecked(int i, BigDecimal left, BigDecimal right, DecimalColumnVector outputColVector)
    {
        if (left == null || right == null)
        {
            outputColVector.setNull(i);
            return;
        }
        // The product's scale is the sum of the operands' scales: 1.25 * 2.5 = 3.125, stored at
        // scale 2 as 3.12.
        store(i, left.multiply(right), outputColVector);
    }

    /**
     * Division rounds toward zero at the output scale, as the row-at-a-time decimal does; a zero
     * divisor gives a null.
     */
    public static void divideChecked(int i, BigDecimal left, BigDecimal right, DecimalColumnVector outputColVector)
    {
        // Checked first because divide throws ArithmeticException for a zero divisor.
        if (left == null || right == null || right.signum() == 0)
        {
            outputColVector.setNull(i);
            return;
        }
        // At scale 2, 10 / 3 gives 3.33 and -10 / 3 gives -3.33.
        store(i, left.divide(right, outputScale(outputColVector, left, right), RoundingMode.DOWN), outputColVector);
    }

    /**
     * The remainder takes the sign of the dividend; a zero divisor gives a null.
     */
    public static void moduloChecked(int i, BigDecimal left, BigDecimal right, DecimalColumnVector outputColVector)
    {
        if (left == null || right == null || right.signum() == 0)
        {
            outputColVector.setNull(i);
            return;
        }
        // For example, -7 remainder 3 is -1 and 7 remainder -3 is 1.
        store(i, left.remainder(right), outputColVector);
    }

    // ---- functions ----

    public static void negate(int i, BigDecimal input, DecimalColumnVector outputColVector)
    {
        store(i, input == null ? null : input.negate(), outputColVector);
    }

    /** Rounds half up to a whole number. */
    public static void round(int i, BigDecimal input, DecimalColumnVector outputColVector)
    {
        // Half up goes away from zero: 2.5 gives 3 and -2.5 gives -3.
        store(i, input == null ? null : input.setScale(0, RoundingMode.HALF_UP), outputColVector);
    }

    public static void floor(int i, BigDecimal input, DecimalColumnVector outputColVector)
    {
        // -1.5 gives -2.
        store(i, input == null ? null : input.setScale(0, RoundingMode.FLOOR), outputColVector);
    }

    public static void ceiling(int i, BigDecimal input, DecimalColumnVector outputColVector)
    {
        // -1.5 gives -1.
        store(i, input == null ? null : input.setScale(0, RoundingMode.CEILING), outputColVector);
    }

    public static void sign(int i, BigDecimal input, LongColumnVector outputColVector)
    {
        if (input == null)
        {
            outputColVector.setNull(i);
            return;
        }
        // signum gives only -1, 0 or 1.
        outputColVector.vector[i] = input.signum();
    }

    // The double functions give what StrictMath gives for the double form, e.g. NaN for the
    // square root of a negative value, like their double-column counterparts.

    public static void sqrt(int i, BigDecimal input, DoubleColumnVector outputColVector)
    {
        if (input == null)
        {
            outputColVector.setNull(i);
            return;
        }
        // doubleValue may drop digits, and a magnitude beyond the double range becomes an
        // infinity.
        outputColVector.vector[i] = StrictMath.sqrt(input.doubleValue());
    }

    public static void log(int i, BigDecimal input, DoubleColumnVector outputColVector)
    {
        if (input == null)
        {
            outputColVector.setNull(i);
            return;
        }
        // Zero gives negative infinity and a negative value gives NaN.
        outputColVector.vector[i] = StrictMath.log(input.doubleValue());
    }

    public static void log10(int i, BigDecimal input, DoubleColumnVector outputColVector)
    {
        if (input == null)
        {
            outputColVector.setNull(i);
            return;
        }
        outputColVector.vector[i] = StrictMath.log10(input.doubleValue());
    }

    public static void exp(int i, BigDecimal input, DoubleColumnVector outputColVector)
    {
        if (input == null)
        {
            outputColVector.setNull(i);
            return;
        }
        // Large inputs, e.g. 710, overflow to positive infinity.
        outputColVector.vector[i] = StrictMath.exp(input.doubleValue());
    }
}
