/*
 * Holds one float together with the null, OK or error state kept by NumericValue, and converts to
 * and from strings, integers, decimals and doubles. Setters store the float and mark the value not
 * null, while the integer getters scale and range-check the float before casting it. Arithmetic
 * changes the float in place, but only after validateStates accepts both operands. Comparison
 * orders null and error states by a NullBehavior and falls back to Float.compare. encode and
 * decode write the inherited state first and then the four float bytes only when that state is OK,
 * so the two must stay in step.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.FloatType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.util.MathUtil;
import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.Locale;

import org.dom4j.Element;

public class FloatValue  extends NumericValue
{
    static final long serialVersionUID = -4231132006736867360L;
    /**
     * Each bound lies one step outside the target range and the getters test it with >= and <=, so
     * a fraction that truncates into range is accepted; for example 32767.9 passes and casts to
     * 32767, while 32768.0 throws.
     */
    public static final float FLOAT2SHORT_UPPERBOUND = (float)((double)Short.MAX_VALUE+1);
    public static final float FLOAT2SHORT_LOWERBOUND = (float)((double)Short.MIN_VALUE-1);
    public static final float FLOAT2INT_UPPERBOUND  = (float)((double)Integer.MAX_VALUE+1);
    public static final float FLOAT2INT_LOWERBOUND  = (float)((double)Integer.MIN_VALUE-1);
    public static final float FLOAT2LONG_UPPERBOUND = (float) Long.MAX_VALUE;
    /**
     * getLong tests this bound with a strict <, so a value equal to it is accepted.
     */
    public static final double DOUBLE2LONG_LOWERBOUND= -9.223372036854776E18;

    /**
     * The float only has meaning while the inherited state is OK; the state-changing paths in
     * set(IValue) leave it untouched.
     */
    private float value;

    /**
     * Package-private; copy uses it to make a blank instance before copyFrom fills it.
     */
    FloatValue()
    {
        super(FloatType.FLOATTYPE);
    }

    @Override
    public void set(IValue aVal)
    {
        // The superclass call runs first. After it, the float is copied only from an OK source,
        // NaN is stored for a division-by-zero source, and any other state keeps the previous
        // float.
        super.set(aVal);
        // A non-Value argument fails this cast with a ClassCastException.
        Value theValue = (Value) aVal;
        if (theValue != null)
        {
            if (theValue.isOK())
            {
                value = theValue.getFloat();
            }
            else
            {
                if (theValue.isDivByZero())
                {
                    value = Float.NaN;
                }
            }
        }
    }

    /**
     * Use ThreadLocal as DecimalFormat is not thread safe
     */
    private static final ThreadLocal<DecimalFormat> DECIMAL_FORMAT = new ThreadLocal<DecimalFormat>()
    {
        @Override
        protected DecimalFormat initialValue()
        {
            // TODO: look into the format pattern without locale.
            DecimalFormat x = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            // The US locale makes '.' the decimal separator, so "1.5" parses to 1.5 whatever the
            // default locale is.
            return x;
        }
    };

    @Override
    public void set(String sValue) throws ValueConversionException
    {
        float d;
        // A null reference, an empty string and the literal text "null" all become a null value
        // instead of a parse error.
        if (sValue == null || sValue.compareTo("") == 0 || sValue.compareTo("null") == 0)
        {
            setNull();
            return;
        }
        try
        {
            // Accept both 'e' and 'E' exponents and drop any '+' sign before parsing.
            Number number = DECIMAL_FORMAT.get().parse(sValue.replace("e", "E").replace("+", ""));
            // For example "1.5e+3" becomes "1.5E3" and then 1500.0f; a failed parse leaves both
            // the float and the state as they were.
            d = number.floatValue();
        }
        catch (ParseException e)
        {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, e, "varchar", sValue, "double");
        }
        value = d;
        setNotNull();
    }

    @Override
    public void set(short iValue)
    {
        value = iValue;
        setNotNull();
    }

    @Override
    public void set(int iValue)
    {
        // Ints larger than 2^24 in magnitude round to the nearest float; for example 16777217 is
        // stored as 16777216.0f. The long setter rounds the same way.
        value = iValue;
        setNotNull();
    }

    @Override
    public void set(long lValue)
    {
        value = lValue;
        setNotNull();
    }

    @Override
    public void set(BigDecimal dValue)
    {
        if (dValue == null)
        {
            setNull();
        }
        else
        {
            // BigDecimal.floatValue gives an infinity rather than an exception for a magnitude
            // beyond the float range.
            value = dValue.floatValue();
            setNotNull();
        }
    }

    @Override
    public void set(float fValue)
    {
        value = fValue;
        setNotNull();
    }

    /**
     * For double, it is possible there is conversion error. This is handled by throwing an exception.
     **/
    @Override
    public void set(double dValue) throws ValueConversionException
    {
        double absValue = Math.abs(dValue);
        // Zero is exempt, but any magnitude at or beyond Float.MAX_VALUE (infinities included), or
        // at or below the smallest positive float, throws. For example 1e40 and 1e-50 are both
        // rejected. NaN fails both comparisons and is stored as Float.NaN.
        if (absValue != 0.0 && (absValue >= Float.MAX_VALUE || absValue <= Float.MIN_VALUE))
        {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
                                               "float",
                                               Double.toString(dValue),
                                               "double");
        }

        value = (float)dValue;
        setNotNull();
    }

    @Override
    public Object getObject()
    {
        if (isNull())
        {
            return null;
        }
        else
        {
            return new Float(value);
        }
    }

    @Override
    public String getString()
    {
        if (isNull())
        {
            return null;
        }
        else
        {
            // Float.toString switches to exponent form at 1e7 and above, so 1.0E7f gives "1.0E7".
            return Float.toString(value);
        }
    }

    @Override
    public short getShort(int precision, int scale) throws ValueConversionException
    {
        // These getters do not check the null state, and the range test runs on the value after
        // it is scaled by pow10(scale).
        if ((value * MathUtil.pow10(scale) >= FLOAT2SHORT_UPPERBOUND) || (value * MathUtil.pow10(scale) <= FLOAT2SHORT_LOWERBOUND))
        {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
                                               "float",
                                               Float.toString(value),
                                               "smallint");
        }
        // The cast truncates the scaled product toward zero, so a product of 125.7 returns 125 and
        // -125.7 returns -125.
        return (short) (value   * MathUtil.pow10(scale));
    }

    @Override
    public int getInteger(int precision, int scale) throws ValueConversionException
    {
        if ((value * MathUtil.pow10(scale) >= FLOAT2INT_UPPERBOUND) || (value * MathUtil.pow10(scale) <= FLOAT2INT_LOWERBOUND))
        {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
                                               "float",
                                               Float.toString(value),
                                               "integer");
        }
        return (int) (value * MathUtil.pow10(scale));
    }

    @Override
    public long getLong(int precision, int scale) throws ValueConversionException
    {
        // Unlike the short and int getters, this range test runs on the unscaled float, and the
        // product is then narrowed by the cast.
        if (value >= FLOAT2LONG_UPPERBOUND || value < DOUBLE2LONG_LOWERBOUND)
        {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
                                               "float",
                                               Float.toString(value),
                                               "long");
        }
        return  (long) (value * MathUtil.pow10(scale));
    }

    @Override
    public BigDecimal getBigDecimal() throws ValueConversionException
    {
        if (isNull())
        {
            return null;
        }
        // Infinities and NaN have no decimal form, so they throw instead of reaching the
        // BigDecimal constructor.
        if (value == Float.POSITIVE_INFINITY
            || value == Float.NEGATIVE_INFINITY
            || Float.isNaN(value))
        {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
                                               "float",
                                               Float.toString(value),
                                               "decimal");
        }
        // Float.toString avoids the exact binary expansion that BigDecimal(float) would produce.
        return new BigDecimal(Float.toString(value));
    }

    @Override
    public BigDecimal getBigDecimal(int precision, int scale)
    {
        if (isNull())
        {
            return null;
        }
        if (value == Float.POSITIVE_INFINITY
            || value == Float.NEGATIVE_INFINITY
            || Float.isNaN(value))
        {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
                                               "float",
                                               Float.toString(value),
                                               "decimal");
        }

        // Float.toString avoids the exact binary expansion that BigDecimal(float) would produce.
        BigDecimal decimalValue = new BigDecimal(Float.toString(value), new MathContext(precision, RoundingMode.HALF_DOWN));
        // The value is rounded twice with HALF_DOWN, first to precision significant digits and
        // then to scale decimals. For example 12.345f with precision 4 and scale 1 goes "12.345",
        // then 12.34 (an exact half rounds down), then 12.3. A precision of 0 means unlimited
        // digits in MathContext.
        return decimalValue.setScale(scale, RoundingMode.HALF_DOWN);
    }

    @Override
    public float getFloat() throws ValueConversionException
    {
        // Returns the raw field without checking the state, so a null value yields whatever float
        // was last stored.
        return value;
    }

    @Override
    public double getDouble()
    {
        return value;
    }

    @Override
    public Object copy()
    {
        FloatValue v = new FloatValue();
        v.copyFrom(this);
        return v;
    }

    @Override
    public void add(IValue nValue)
    {
        if (!validateStates(nValue))
        {
            return;
        }
        // The sum is computed in double and narrowed back to float by the compound assignment;
        // when validateStates refuses, the float is left unchanged.
        value += ((Value)nValue).getDouble();
    }

    @Override
    public void subtract(IValue nValue)
    {
        if (!validateStates(nValue))
        {
            return;
        }
        value -= ((Value)nValue).getDouble();
    }

    @Override
    public void multiply(IValue nValue)
    {
        if (!validateStates(nValue))
        {
            return;
        }
        value *= ((Value)nValue).getDouble();
    }

    @Override
    public void divide(IValue nValue) throws ValueArithmeticException
    {
        if (!validateStates(nValue))
        {
            return;
        }
        double d = ((Value)nValue).getDouble();
        // Division by zero throws rather than setting a division-by-zero state on this value.
        if (d == 0.0)
        {
            throw new ValueArithmeticException(XQEMessageKeys.DAT_DivisionByZero);
        }
        value /= d;
    }

    @Override
    public void mod(IValue nValue)
    {
        if (!validateStates(nValue))
        {
            return;
        }
        double d = ((Value)nValue).getDouble();
        // A zero divisor returns quietly and leaves this value unchanged.
        if (d == 0.0)
        {
            return;
        }
        // Java's remainder takes the sign of the dividend, so -7 mod 3 gives -1.
        value %= d;
    }

    @Override
    public void abs()
    {
        if (isOK())
        {
            value = StrictMath.abs(value);
        }
    }

    @Override
    public int sign()
    {
        if (isOK())
        {
            // NaN, -0.0f and any non-OK state all fall through to 0.
            if (value > 0.0f)
            {
                return 1;
            }
            if (value < 0.0f)
            {
                return -1;
            }
        }
        return 0;
    }

    @Override
    public int hashCode()
    {
        // Two nulls get the same hash, which matches equals reporting them equal under the SQL
        // ordering.
        if (!isOK())
        {
            if(isNull())
            {
                return NULL_STRING_HASH;
            }
            else
            {
                return getState().hashCode();
            }
        }
        else
        {
            // TODO: should consider how to better supports Float in IValue.hashKey().
            return Double.hashCode(value);
        }
    }
    
    @Override
    public int fastHash()
    {
        if (!isOK())
        {
            if(isNull())
            {
                return NULL_STRING_HASH;
            }
            else
            {
                return getState().hashCode();
            }
        }
        else
        {
            // TODO: should consider how to better supports Float in IValue.hashKey().
            return Float.hashCode(value);
        }
    }

    @Override
    public boolean equals(Object o)
    {
        // Delegates to the SQL ordering, so two nulls are equal and two errors are equal when
        // their states compare equal.
        return compareTo(o) == 0;
    }

    @Override
    public int compareTo(Object pObject, NullBehavior nullHandling)
    {
        Value pValue = (Value) pObject;
        final boolean thisIsNull = isNull();
        final boolean thatIsNull = pValue.isNull();
        // An error here means any state that is neither OK nor null, such as division by zero.
        final boolean thisIsError = isOK() ? false : !thisIsNull;
        final boolean thatIsError = pValue.isOK() ? false : !thatIsNull;
        // For these behaviors a null sorts above an error; for the others the two states are
        // ordered by comparing the states themselves.
        boolean nullLargerThanError =
            (NullBehavior.ZERO == nullHandling) ||
            (NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling) ||
            (NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling) ||
            (NullBehavior.ZERO_FIRST == nullHandling) ||
            (NullBehavior.ZERO_LAST == nullHandling) ||
            (NullBehavior.NULL_LAST == nullHandling);

        // An error sorts below every OK value under every behavior.
        if (thisIsError && pValue.isOK())
        {
            return -1;
        }
        else if (isOK() && thatIsError)
        {
            return 1;
        }
        else if (thisIsNull && thatIsError)
        {
            if (nullLargerThanError)
            {
                return 1;
            }
            return getState().compareTo(pValue.getState());
        }
        else if (thisIsError && thatIsNull)
        {
            if (nullLargerThanError)
            {
                return -1;
            }
            return getState().compareTo(pValue.getState());
        }
        else if (thisIsError && thatIsError)
        {
            // Compare the error - it will be stable but arbitrary
            return getState().compareTo(pValue.getState());
        }
        // From here on neither side is an error.
        if (isNull() && pValue.isNull())
        {
            return 0;
        }

        // A null acts as 0 but goes before a real zero, so null against 0.0 gives -1, against 5
        // gives -1 and against -2 gives 1.
        if (NullBehavior.ZERO_FIRST == nullHandling)
        {
            if (isNull())
            {
                final int compareValue = Float.compare(0.0f, pValue.getFloat());
                if (compareValue == 0)
                {
                    return -1;
                }
                return compareValue;
            }
            else if (pValue.isNull())
            {
                final int compareValue = Float.compare(value, 0.0f);
                if (compareValue == 0)
                {
                    return 1;
                }
                return compareValue;
            }
        }
        else if (NullBehavior.ZERO_LAST == nullHandling)
        {
            // Same as ZERO_FIRST except that a tie with a real zero puts the null after it.
            if (isNull())
            {
                final int compareValue = Float.compare(0.0f, pValue.getFloat());
                if (compareValue == 0)
                {
                    return 1;
                }
                return compareValue;
            }
            else if (pValue.isNull())
            {
                final int compareValue = Float.compare(value, 0.0f);
                if (compareValue == 0)
                {
                    return -1;
                }
                return compareValue;
            }
        }
        else if ((NullBehavior.ZERO == nullHandling)
            || (NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling)
            || (NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling))
        {
            // A tie returns 0 here, so a null and 0.0 compare equal.
            if (isNull())
            {
                return Float.compare(0.0f, pValue.getFloat());
            }
            else if (pValue.isNull())
            {
                return Float.compare(value, 0.0f);
            }
        }
        else if ((NullBehavior.SQL == nullHandling) || (NullBehavior.NULL_FIRST == nullHandling))
        {
            // Under SQL and NULL_FIRST a null sorts below every number.
            if (!isNull() && pValue.isNull())
            {
                return 1;
            }
            else if (isNull() && !pValue.isNull())
            {
                return -1;
            }
        }
        else if (NullBehavior.NULL_LAST == nullHandling)
        {
            if (!isNull() && pValue.isNull())
            {
                return -1;
            }
            else if (isNull() && !pValue.isNull())
            {
                return 1;
            }
        }
        // Float.compare puts NaN above every other float, treats two NaNs as equal and orders -0.0
        // before 0.0.
        return Float.compare(value, pValue.getFloat());
    }
    
    @Override
    public int compareTo(Object pObject)
    {
        return compareTo(pObject,NullBehavior.SQL);
    }

    public BooleanValue sqlCompareTo(Object pObject)
    {
        // The argument must be a FloatValue. The result is UNKNOWN when either side is null or an
        // error; otherwise only equality is tested, and NaN yields FALSE.
        FloatValue a = (FloatValue) pObject;
        if (isOK() && a.isOK())
        {
            if (value == a.getDouble())
            {
                return BooleanValue.TRUE;
            }
            return BooleanValue.FALSE;
        }
        return BooleanValue.UNKNOWN;
    }

    @Override
    public void floor()
    {
        if (isOK())
        {
            value = (float) StrictMath.floor(value);
        }
    }

    @Override
    public void ceil()
    {
        if (isOK())
        {
            value = (float) StrictMath.ceil(value);
        }
    }

    @Override
    public void trunc(int n)
    {
        if (!isOK())
        {
            return;
        }

        // trunc cuts toward zero at n decimals: 3.789 with n 2 gives floor(378.9)/100 = 3.78, and
        // -3.789 gives ceil(-378.9)/100 = -3.78. A negative n acts left of the decimal point.
        double shiftFactor = StrictMath.pow(10, n);
        double result = 0.0;
        if (value >= 0)
        {
            result = StrictMath.floor(value * shiftFactor) / shiftFactor;
        }
        else
        {
            result = StrictMath.ceil(value * shiftFactor) / shiftFactor;
        }
        value = (float) result;
    }

    @Override
    public void round(int n)
    {
        if (!isOK())
        {
            return;
        }

        double shiftFactor = StrictMath.pow(10, n);
        double result = 0.0;
        if (value >= 0)
        {
            // Halves round away from zero: 2.5 with n 0 gives floor(3.0) = 3, and -2.5 gives
            // ceil(-3.0) = -3.
            result = StrictMath.floor((value * shiftFactor) + 0.5) / shiftFactor;
        }
        else
        {
            result = StrictMath.ceil((value * shiftFactor) - 0.5) / shiftFactor;
        }
        value = (float) result;
    }


    @Override
    public void roundUp(int n)
    {
        if (!isOK())
        {
            return;
        }

        double shiftFactor = StrictMath.pow(10, n);
        double result = 0.0;
        if (value >= 0)
        {
            // Rounds away from zero: 3.781 with n 2 gives ceil(378.1)/100 = 3.79, and -3.781 gives
            // -3.79.
            result = StrictMath.ceil(value * shiftFactor) / shiftFactor;
        }
        else
        {
            result = StrictMath.floor(value * shiftFactor) / shiftFactor;
        }
        value = (float) result;
    }

    @Override
    public void roundDown(int n)
    {
        if (!isOK())
        {
            return;
        }

        double shiftFactor = StrictMath.pow(10, n);
        double result = 0.0;
        // Uses the same steps as trunc, cutting toward zero.
        if (value >= 0)
        {
            result = StrictMath.floor(value * shiftFactor) / shiftFactor;
        }
        else
        {
            result = StrictMath.ceil(value * shiftFactor) / shiftFactor;
        }
        value = (float) result;
    }

    private float round(int precision, float f)
    {
        final double shiftFactor = StrictMath.pow(10, precision);
        // There is no sign branch here, so negative halves move toward positive infinity; -2.5 at
        // precision 0 gives floor(-2.0) = -2. The field itself is not changed.
        double result = StrictMath.floor((value * shiftFactor) + 0.5) / shiftFactor;
        return (float)result;

    }

    public String toString(int precision)
    {
        // For example 3.14159 at precision 2 rounds to 3.14 and prints "3.14".
        String doubleStringValue = Float.toString(round(precision, value));
        return doubleStringValue;
    }

    @Override
    public int sizeOf()
    {
        return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.FLOAT);
    }

    @Override
    public void decode(XDataContext context, DataInput iStream) throws IOException
    {
        // The superclass reads the state first; the float follows only for an OK state, which
        // mirrors encode.
        super.decode(context, iStream);
        if (isOK())
        {
            set(iStream.readFloat());
        }
    }

    @Override
    public void encode(XDataContext context, DataOutput oStream) throws IOException
    {
        super.encode(context, oStream);
        if (isOK())
        {
            oStream.writeFloat(value);
        }
    }

    public static int getEncodedSize()
    {
        // Four bytes for writeFloat on top of the base encoding; a value whose state is not OK
        // writes fewer.
        return Value.getEncodedSize() + 4;
    }

    @Override
    public boolean isZero()
    {
        // Since -0.0f == 0.0f is true, negative zero also counts as zero.
        return isOK() && value == 0.0f;
    }

    @Override
    public boolean exactlyEquivalent(Value otherValue)
    {
        boolean result = super.exactlyEquivalent(otherValue);
        if (result && isOK())
        {
            // Float == makes NaN never equivalent to itself and treats -0.0 as equal to 0.0.
            result = value == ((FloatValue) otherValue).value;
        }
        return result;
    }

    @Override
    public void persistData(XQEPersistContext ctx)
    {
        // write as text
        // TODO: determine if machine independent encoding is needed
        ctx.data(Float.toString(value));
    }

    @Override
    public void restoreData(XQERestoreContext ctx , Element node)
    {
        String text = node.getText();
        // Null or empty text leaves the current float unchanged.
        if (text != null && ! text.isEmpty())
        {
            value = Float.parseFloat(text);
        }
    }
}
