package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.DoubleType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.util.MathUtil;
import com.norbevia.xqe.util.xml.XMLWriter;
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

/**
 * Numeric value backed by a primitive double. Null, error and other states live in the parent
 * classes, and the double field is meaningful only while the value is OK.
 */
public class DoubleValue extends NumericValue
{
    // --------------------------------------------------------------------------------------------

    static final long serialVersionUID = -4231132006736867360L;

    // --------------------------------------------------------------------------------------------
    // CONSTANTS

    public static final double DOUBLE2SHORT_UPPERBOUND = (double) Short.MAX_VALUE + 1;      // use >=
    /**
     * Short bounds are one past the range (32768 and -32769) and are tested with >= and <=. A
     * value such as 32767.9 is accepted and truncates to 32767 when cast.
     */
    public static final double DOUBLE2SHORT_LOWERBOUND = (double) Short.MIN_VALUE - 1;      // use <=

    /**
     * Int bounds work like the short bounds: one past the range, tested with >= and <=, so
     * fractions just inside the limits still truncate into range.
     */
    public static final double DOUBLE2INT_UPPERBOUND = (double) Integer.MAX_VALUE + 1;      // use >=
    public static final double DOUBLE2INT_LOWERBOUND = (double) Integer.MIN_VALUE - 1;      // use <=

    /**
     * Long.MAX_VALUE + 1 and Long.MIN_VALUE - 1 round to plus and minus 2^63 as doubles, because a
     * double cannot hold the exact neighbours. That is why these bounds are tested with strict >
     * and <.
     */
    public static final double DOUBLE2LONG_UPPERBOUND = (double) Long.MAX_VALUE + 1;        // use >
    public static final double DOUBLE2LONG_LOWERBOUND = (double) Long.MIN_VALUE - 1;        // use <

    /**
     * Shared null instance. Callers must not mutate it, since every user sees the same object.
     */
    public static final DoubleValue NULL_VALUE;

    static
    {
        NULL_VALUE = DataValueFactory.createDoubleValue();
        // The factory returns a fresh value, so null is set explicitly before the instance is
        // shared.
        NULL_VALUE.setNull();
    }

    // --------------------------------------------------------------------------------------------
    // METHODS

    /*************************************************************************
     * The double typed value.
     *************************************************************************/
    private double value;


    DoubleValue()
    {
        super(DoubleType.DOUBLETYPE);
    }

    /*************************************************************************
     * Sets the value to that of the another.
     *************************************************************************/
    public void set(IValue v)
    {
        // The parent copies the state first, which may be null, error or divide-by-zero. Only the
        // double payload is handled below.
        super.set(v);

        // If the original value was not null then we could have
        // divide by zero or OK.  If not null and error then
        // the underlying set call would have called setError -
        // just ignore here.
        Value theValue = (Value) v;
        // The argument is cast to Value, so an IValue that is not a Value fails here with
        // ClassCastException.
        if (theValue != null)
        {
            if (theValue.isOK())
            {
                value = theValue.getDouble();
            }
            else if (theValue.isDivByZero())
            {
                // A divide-by-zero source keeps that state, and the payload becomes NaN so that no
                // stale number is left behind.
                value = Double.NaN;
            }

        }
    }

    // --------------------------------------------------------------------------------------------

	/* 
	 * About DECIMAL_FORMAT
	 * 
	 * This ThreadLocal of DecimalFormat is used for scientific notation in this
	 * class: namely toStringScientificNotation and set(String sValue).
	 * 
	 * the spec in the pattern we use @#E0 guarantee the scientific notation will not display
	 * in the scientific notation again.
	 *
	 */
    private static final ThreadLocal<DecimalFormat> DECIMAL_FORMAT = new ThreadLocal<DecimalFormat>()
    {
        // One formatter per thread, because DecimalFormat holds mutable parse and format state.
        @Override
        protected DecimalFormat initialValue()
        {
            // The pattern is "@" followed by 14 "#" and "E0", which means up to 15 significant
            // digits in scientific form. For example, 123.5 formats as 1.235E2.
            StringBuilder format = new StringBuilder("@");
            for (int i = 0; i < 14; i++)
            {
                format.append('#');
            }

            format.append("E0");

            // Locale.US fixes '.' as the decimal separator, whatever the default locale is.
            DecimalFormat x = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            x.applyPattern(format.toString());

            return x;
        }
    };
    
    /*
     * Convert double to a string in scientific notation.
     */
    private static String toStringScientificNotation(double num)
    {
        // Use Double.toString() to get a string like 1.4E-17           
        String result = Double.toString(num);
        // Double.toString already uses E notation for magnitudes of at least 1e7 or below 1e-3.
        // Only the plain decimal forms between those limits are reformatted, so a literal always
        // carries an exponent.
        if (result.indexOf('E') == -1)
        {
            result = DECIMAL_FORMAT.get().format(num);
        }
        
        return result;
    }

    /*************************************************************************
     * Sets the value to that of the string value. If value passed in is null/empty string/"null" string value, treat
     * it as null.
     *************************************************************************/
    public void set(String sValue)
        throws ValueConversionException
    {
        double d;
        // Null, the empty string and the literal text "null" all produce a null value rather than
        // a parse error.
        if ((sValue == null) || (sValue.compareTo("") == 0) || (sValue.compareTo("null") == 0))
        {
            setNull();
        }
        else {
	        try
	        {
	            // The parser pattern only knows an upper-case 'E' and does not take a '+' sign, so
	            // "1.5e+3" is rewritten to "1.5E3" and parses to 1500. Note that every '+' in the
	            // string is removed, not only the one in the exponent.
	            Number number = DECIMAL_FORMAT.get().parse(sValue.replace("e", "E").replace("+", ""));
	            d = number.doubleValue();
	        }
	        catch (java.text.ParseException e)
	        {
	            // A parse failure leaves the value and its state unchanged.
	            throw new ValueConversionException(
                    XQEMessageKeys.DAT_GeneralConversionError, e, "string", sValue, "double");
	        }
	        value = d;
	        setNotNull();
        }
    }

    /*************************************************************************
     * Sets the value to a short.
     *
     * @param iValue The short to set.
     *************************************************************************/
    public void set(short iValue)
    {
        value = iValue;
        setNotNull();
    }


    /*************************************************************************
     * Sets the value to an integer.
     *
     * @param iValue The integer to set.
     *************************************************************************/
    public void set(int iValue)
    {
        value = iValue;
        setNotNull();
    }


    /*************************************************************************
     * Sets the value to a long.
     *************************************************************************/
    public void set(long lValue)
    {
        value = lValue;
        setNotNull();
    }


    /*************************************************************************
     * Sets the value to a BigDecimal.
     *************************************************************************/
    public void set(BigDecimal dValue)
    {
        if (dValue == null)
            setNull();
        else
        {
            value = dValue.doubleValue();
            setNotNull();
        }
    }


    /*************************************************************************
     * Sets the value to a float.
     *************************************************************************/
    public void set(float fValue)
    {
        value = fValue;
        setNotNull();
    }


    // Assigns the value, storing negative zero as positive zero.
    protected void convertNegativeZeroToZeroAssign(double dValue)
    {
        // Negative zero compares equal to 0, so -0.0 is stored as +0.0. Without this,
        // Double.compare and Double.hashCode would treat -0.0 and 0.0 as different values.
        if (dValue == 0)
            value = 0;
        else
            value = dValue;
    }
    /*************************************************************************
     * Sets the value to a double.
     *************************************************************************/
    public void set(double dValue)
    {
        // Every double assignment goes through the normalisation, so a stored zero is always
        // positive zero.
        convertNegativeZeroToZeroAssign(dValue);
        setNotNull();
    }


    public Object getObject()
    {
        if (isNull())
            return null;
        // A Java object should be returned here


        return new Double(value);
    }


    public String getSQLLiteral()
    {
        if (isNull())
            return null;
        // SQL literals always use E notation; see toStringScientificNotation.
        return toStringScientificNotation(value);
    }

    public String getString()
    {
        if (isNull())
            return null;
        return Double.toString(value);
    }


    public short getShort(int precision, int scale)
        throws ValueConversionException
    {
        if (value >= DOUBLE2SHORT_UPPERBOUND || value <= DOUBLE2SHORT_LOWERBOUND)
            throw new ValueConversionException(
                XQEMessageKeys.DAT_GeneralConversionError,
                "double",
                Double.toString(value),
                "smallint");

        // The cast truncates toward zero, so 1.29 with scale 1 gives 12.
        return (short) (value * MathUtil.pow10(scale));
    }


    public int getInteger(int precision, int scale)
        throws ValueConversionException
    {
        if (value >= DOUBLE2INT_UPPERBOUND || value <= DOUBLE2INT_LOWERBOUND)
            throw new ValueConversionException(
                XQEMessageKeys.DAT_GeneralConversionError,
                "double",
                Double.toString(value),
                "integer");

        // Scaling is by 10^scale followed by truncation toward zero, the same as for short.
        return (int) (value * MathUtil.pow10(scale));
    }


    public long getLong(int precision, int scale)
        throws ValueConversionException
    {
        if (value > DOUBLE2LONG_UPPERBOUND || value < DOUBLE2LONG_LOWERBOUND)
            throw new ValueConversionException(
                XQEMessageKeys.DAT_GeneralConversionError,
                "double",
                Double.toString(value),
                "long");

        double d = value * MathUtil.pow10(scale);
        // With scale 0 the value is truncated, so 2.7 gives 2. With any other scale the scaled
        // value is rounded, so 1.005 with scale 2 gives about 100.5, which rounds to 101 or 100
        // depending on its binary form.
        long l = (long) d;

        if (scale != 0)
            l = Math.round(d);

        return l;

    }

    /*****************************************************************************
     * Returns a BigDecimal representation.
     *****************************************************************************/
    public BigDecimal getBigDecimal()
        throws ValueConversionException
    {
        if (isNull())
            return null;

        // BigDecimal cannot represent infinity or NaN, so these values are reported as conversion
        // errors.
        if (value == Double.POSITIVE_INFINITY
            || value == Double.NEGATIVE_INFINITY
            || Double.isNaN(value)
            )
            throw new ValueConversionException(
                XQEMessageKeys.DAT_GeneralConversionError,
                "double",
                Double.toString(value),
                "decimal");

        // The value goes through Double.toString, so 0.1 becomes 0.1 and not the long exact binary
        // expansion of the double.
        return new BigDecimal(Double.toString(value));

    }

    /*****************************************************************************
     * Returns a BigDecimal representation.
     *****************************************************************************/
    public BigDecimal getBigDecimal(int precision, int scale)
    {

        if (isNull())
            return null;

        if (value == Double.POSITIVE_INFINITY
            || value == Double.NEGATIVE_INFINITY
            || Double.isNaN(value)
            )
            throw new ValueConversionException(
                XQEMessageKeys.DAT_GeneralConversionError,
                "double",
                Double.toString(value),
                "decimal");

        // Two roundings are applied, both HALF_DOWN. The first rounds to 'precision' significant
        // digits and the second to 'scale' decimal places. For example, "2.345" with precision 3
        // becomes 2.34, because the tie goes down.
        BigDecimal decimalValue =
            new BigDecimal(Double.toString(value),
                               new MathContext(precision, RoundingMode.HALF_DOWN));

        return decimalValue.setScale(scale, RoundingMode.HALF_DOWN);
    }

    public float getFloat()
        throws ValueConversionException
    {
        double absValue = Math.abs(value);

        // Infinities are rejected because their absolute value is at least Float.MAX_VALUE. NaN
        // fails this comparison and so is passed through to the cast.
        if (absValue >= Float.MAX_VALUE)
            throw new ValueConversionException(
                XQEMessageKeys.DAT_GeneralConversionError,
                "double",
                Double.toString(value),
                "float");

        return (float) value;
    }


    public double getDouble()
    {
        return value;
    }

    public Object copy()
    {
        DoubleValue v = new DoubleValue();

        v.copyFrom(this);

        return v;
    }




    /*************************************************************************
     * Add the double value.
     *************************************************************************/
    public void add(IValue nValue)
    {
        // When validateStates returns false, the operands are not both usable and the payload is
        // left untouched.
        if (!validateStates(nValue))
            return;

        value += ((Value) nValue).getDouble();
    }


    /*************************************************************************
     * Subtract the double value.
     *************************************************************************/
    public void subtract(IValue nValue)
    {
        if (!validateStates(nValue))
            return;

        value -= ((Value) nValue).getDouble();
    }


    /*************************************************************************
     * Multiply the double value.
     *************************************************************************/
    public void multiply(IValue nValue)
    {
        if (!validateStates(nValue))
            return;

        double result = value * ((Value) nValue).getDouble();
        // A product such as -3 * 0 yields -0.0, which is normalised to +0.0 here.
        convertNegativeZeroToZeroAssign(result);
    }


    /*************************************************************************
     * Divide the double value.
     *************************************************************************/
    public void divide(IValue nValue)
        throws ValueArithmeticException
    {
        if (!validateStates(nValue))
            return;

        double d = ((Value) nValue).getDouble();

        // Division by zero throws instead of producing infinity or NaN.
        if (d == 0)
        {
            throw new ValueArithmeticException(XQEMessageKeys.DAT_DivisionByZero);
        }

        convertNegativeZeroToZeroAssign(value / d);
    }


    /*************************************************************************
     * Computes value % y.
     *************************************************************************/
    public void mod(IValue nValue)
    {
        if (!validateStates(nValue))
            return;

        double d = ((Value) nValue).getDouble();

        // A zero divisor leaves the value unchanged without raising an error, unlike divide.
        if (d == 0)
            return;

        value = value % d;
    }


    /*************************************************************************
     * Computes the absolute value.
     *************************************************************************/
    public void abs()
    {
        if (isOK())
            value = StrictMath.abs(value);
    }


    /*************************************************************************
     * Computes the sign.
     *************************************************************************/
    public int sign()
    {
        if (isOK())
        {
            if (value > 0)
                return 1;
            if (value < 0)
                return -1;
            return 0;
        }
        return 0;
    }


    public int hashCode()
    {
        // Non-OK values hash by their state, with null using a fixed constant. This keeps the hash
        // consistent with compareTo, which treats two nulls as equal.
        if (!isOK())
        {
            if (isNull())
            {
                return NULL_STRING_HASH;
            }
            return getState().hashCode();
        }

        // Negative zero is never stored (see convertNegativeZeroToZeroAssign), so equal zeros hash
        // the same.
        return Double.hashCode(value);
    }


   /**
     * Compare this <code>DoubleValue</code> object to another <code>Object</code> according to
     * the following rules.
     * <ul>
     * <li>OK DoubleValues are compared on the double value.</li>
     * <li>Error DoubleValues are compared by in the order of the error state.
     * </ul>
     * Note: this breaks symmetry in the compareTo contract. Use getState() method returned by this DoubleValue to
     * access the error state.
     *
     * @param pObject
     *            The <code>Object</code> to compare this <code>Value</code> with.
     *
     * @return -1 if this resolves to less. 0 if they resolve to the same value. 1 if this resolves to greater.
     */
    public int compareTo(Object pObject, NullBehavior nullHandling)
    {
        Value pValue = (Value) pObject;

        boolean thisIsNull = isNull();
        boolean thatIsNull = pValue.isNull();

        // Null and error are disjoint in these flags. A value counts as an error only when it is
        // neither OK nor null.
        boolean thisIsError = !isOK() && !thisIsNull;
        boolean thatIsError = !pValue.isOK() && !thatIsNull;

        // For the zero-based null behaviours and NULL_LAST, null sorts above errors.
        boolean nullLargerThanError = NullBehavior.ZERO == nullHandling
                                        || NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling
                                        || NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling
                                        || NullBehavior.ZERO_FIRST == nullHandling
                                        || NullBehavior.ZERO_LAST == nullHandling
                                        || NullBehavior.NULL_LAST == nullHandling;

        // OK versus error: errors sort below every OK value, whatever the null behaviour.
        if (thisIsError && pValue.isOK())      // Only "this" is an error and "that" is OK,
											   // so "this" is always less than "that".
        {
            return -1;
        }

        if (isOK() && thatIsError)             // Since only "that" is an error at this point, "this" is always greater than "that".
        {
            return 1;
        }

        // Null versus error: under the zero-based behaviours and NULL_LAST, null is above any
        // error. Otherwise the two states are ordered by the state comparison.
        if (thisIsNull && thatIsError)
        {
            if (nullLargerThanError)
            {
                return 1;
            }
            else
            {
                return this.getState().compareTo(pValue.getState());
            }
        }

        if (thisIsError && thatIsNull)
        {
            if (nullLargerThanError)
            {
                return -1;
            }
            else
            {
                return this.getState().compareTo(pValue.getState());
            }
        }

        if (thisIsError && thatIsError) // Either "this" and "that" are different error states,
                                        // or they are the same error state but ordering should be based on state attribute
        {
            return this.getState().compareTo(pValue.getState());
        }

        // From this point on, at least one side is OK, so getDouble calls return real payloads.
        if (thisIsNull && thatIsNull)
        {
            return 0;
        }

        if (NullBehavior.ZERO_FIRST == nullHandling)
        {
            if (thisIsNull)
            {
                // Null is treated as zero, placed before an actual zero.
                int compareValue = Double.compare(0, pValue.getDouble());
                // Null counts as zero but sorts before a real zero, which keeps the order total
                // rather than reporting a tie.
                if (compareValue == 0)
                {
                    return -1;
                }
                else
                {
                    return compareValue;
                }
            }
            else if (thatIsNull)
            {
                // Null is treated as zero, placed before an actual zero.
                int compareValue = Double.compare(value, 0);
                if (compareValue == 0)
                {
                    return 1;
                }
                else
                {
                    return compareValue;
                }
            }
        }
        else if (NullBehavior.ZERO_LAST == nullHandling)
        {
            if (thisIsNull)
            {
                // Null is treated as zero, placed after an actual zero.
                int compareValue = Double.compare(0, pValue.getDouble());
                // Null counts as zero but sorts after a real zero.
                if (compareValue == 0)
                {
                    return 1;
                }
                else
                {
                    return compareValue;
                }
            }
            else if (thatIsNull)
            {
                // Null is treated as zero, placed after an actual zero.
                int compareValue = Double.compare(value, 0);
                if (compareValue == 0)
                {
                    return -1;
                }
                else
                {
                    return compareValue;
                }
            }
        }
        else if (NullBehavior.ZERO == nullHandling
                 || NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling
                 || NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling)
        {
            if (thisIsNull)
            {
                // Null is treated as zero.
                return Double.compare(0, pValue.getDouble());
            }
            else if (thatIsNull)
            {
                // Null is treated as zero.
                return Double.compare(value, 0);
            }
        }
        else if (NullBehavior.SQL == nullHandling
                 || NullBehavior.NULL_FIRST == nullHandling)
        {
            // SQL and NULL_FIRST both put null below every OK value.
            if (!thisIsNull && thatIsNull)
            {
                // Anything else is bigger than null in this case
                return 1;
            }
            else if (thisIsNull)
            {
                // null is smaller than anything in this case
                return -1;
            }
        }
        else if (NullBehavior.NULL_LAST == nullHandling)
        {
            // NULL_LAST puts null above every OK value.
            if (!thisIsNull && thatIsNull)
            {
                // null is bigger than anything in this case
                return -1;
            }
            else if (thisIsNull)
            {
                // null is bigger than anything in this case
                return 1;
            }
        }

        // Both sides are OK here, or the null behaviour did not decide the order. Double.compare
        // orders NaN above positive infinity.
        return Double.compare(value, pValue.getDouble());
    }


    /*****************************************************************************
     * Compares two double values, based on the double value.
     *****************************************************************************/
    public int compareTo(Object pObject)
    {
        // Use SQL null behaviour as default when nothing is defined.
        return this.compareTo(pObject, NullBehavior.SQL);
    }

    @Override
    public boolean equals(Object o)
    {
       // Fast path for the same object
       if (this == o)
       {
           return true;
       }

       // compareTo casts the argument to Value, so comparing with a non-Value throws
       // ClassCastException, which is mapped to false. Two nulls are equal under the SQL
       // behaviour.
       try {

           // Uses compareTo which handles comparisons to nulls, errors, etc.
           return compareTo(o) == 0;
       }
       catch(ClassCastException e)
       {
           // Don't allow compare against non Values

           return false;
       }
    }

    /**
     * Three-valued equality: if either side is not OK the result is UNKNOWN. The argument must be
     * a DoubleValue. With ==, NaN is never equal to itself.
     */
    public BooleanValue sqlCompareTo(Object pObject)
    {
        DoubleValue d = (DoubleValue) pObject;

        if (isOK() && d.isOK())
        {
            if (value == d.getDouble())
                return BooleanValue.TRUE;
            else
                return BooleanValue.FALSE;
        }
        else
            return BooleanValue.UNKNOWN;
    }


    /*****************************************************************************
     * Numeric.Floor
     *****************************************************************************/
    public void floor()
    {
        if (isOK())
            value = StrictMath.floor(value);
    }

    /*****************************************************************************
     * Numeric.Ceil
     *****************************************************************************/
    public void ceil()
    {
        if (isOK())
            value = StrictMath.ceil(value);
    }


    /*****************************************************************************
     * Numeric.Trunc
     *****************************************************************************/
    public void trunc(int n)
    {
        if (!isOK())
            return;

        // n may be negative. For example, n = -2 gives a factor of 0.01, so 1234.5 truncates to
        // 1200.
        double shiftFactor = StrictMath.pow(10d, n);

        double result = 0;

        // Truncation toward zero means floor for non-negative values and ceil for negative ones,
        // so -2.7 with n = 0 gives -2.
        if (value >= 0)
            result = StrictMath.floor(value * shiftFactor) / shiftFactor;
        else
            result = StrictMath.ceil(value * shiftFactor) / shiftFactor;

        value = result;
    }

    /*****************************************************************************
     * Numeric.Round
     *****************************************************************************/
    public void round(int n)
    {
        if (isOK())
            value = round(value, n);
    }

    /**
     * Rounds half away from zero to n decimal places. For example, 2.5 gives 3 and -2.5 gives -3
     * when n = 0, and 1.25 with n = 1 gives 1.3. The result is affected by how the scaled value is
     * represented in binary.
     */
    public static double round(double doubleValue, int n)
    {
        double shiftFactor = StrictMath.pow(10d, n);

        double result = 0;

        if (doubleValue >= 0)
        {
            result = StrictMath.floor(doubleValue * shiftFactor + 0.5d)
                / shiftFactor;
        }
        else
        {
            result = StrictMath.ceil(doubleValue * shiftFactor - 0.5d)
                / shiftFactor;

            // Inputs such as -0.4 with n = 0 give ceil(-0.9), which is -0.0. That result is turned
            // into +0.0.
            if (result == 0)
                result = StrictMath.abs(result);
        }

        return result;
    }

    /*****************************************************************************
     * Numeric.RoundUp
     *****************************************************************************/
    public void roundUp(int n)
    {
        if (!isOK())
            return;

        double shiftFactor = StrictMath.pow(10d, n);

        double result = 0;

        /*
            Use the ROUND_UP logic
            1. positive numbers away from zero (ceil)
            2. negative numbers away from zero (floor)
        */

        if (value >= 0)
            result = StrictMath.ceil(value * shiftFactor) / shiftFactor;
        else
            result = StrictMath.floor(value * shiftFactor) / shiftFactor;

        value = result;
    }


    /*****************************************************************************
     * Numeric.RoundDown
     *****************************************************************************/
    public void roundDown(int n)
    {
        if (!isOK())
            return;

        double shiftFactor = StrictMath.pow(10d, n);

        double result = 0;

        /*
            Use the ROUND_DOWN logic
            1. positive numbers towards zero (floor)
            2. negative numbers towards zero (ceil)
        */

        if (value >= 0)
            result = StrictMath.floor(value * shiftFactor) / shiftFactor;
        else
            result = StrictMath.ceil(value * shiftFactor) / shiftFactor;

        value = result;
    }


    /******************************************************************************
     * Decode
     ******************************************************************************/
    public void decode(XDataContext context, DataInput iStream)
        throws IOException
    {
        super.decode(context, iStream);

        // The payload is read only when the state is OK. This must stay symmetric with encode, or
        // the stream falls out of step. set(double) also normalises -0.0 and marks the value not
        // null.
        if (isOK())
            set(iStream.readDouble());
    }

    public void encode(XDataContext context, DataOutput oStream)
        throws IOException
    {
        super.encode(context, oStream);

        // The 8 payload bytes are written only for OK values.
        if (isOK())
            oStream.writeDouble(value);
    }

    public static int getEncodedSize()
    {
        // This is the maximum size: the parent's header plus the 8 bytes of a double. Values that
        // are not OK are shorter.
        return Value.getEncodedSize() + 8;
    }

    /*****************************************************************************
     * Returns a string with the double rounded to the corresponding number of decimal places.
     *****************************************************************************/
    public String toString(int precision)
    {
        // round treats n as a count of decimal places. The result is still formatted by
        // Double.toString, so large or tiny values appear in E notation.
        String doubleStringValue = Double.toString(round(value, precision));
        return doubleStringValue;
    }

    @Override
    public void toXML(XMLWriter xmlWriter)
    {
        xmlWriter.beginElement("Value", -1);

        String doubleStringValue;
        if (isError())
        {
            xmlWriter.attribute("state", "error");
        }
        else if (isNull())
        {
            xmlWriter.attribute("state", "null");
        }
        else if (isNA())
        {
            xmlWriter.attribute("state", "na");
        }
        else {
            // -1 or any other negative number means no rounding, in which case the default
            // toString form is used.
            int roundDecimalPlaces = xmlWriter.getRoundDoubleDecimalPlaces();
            if (roundDecimalPlaces > -1) {
                doubleStringValue = toString(roundDecimalPlaces);
            }
            else {
                doubleStringValue = toString();
            }
            xmlWriter.attribute("dataType", getDataType());
            xmlWriter.data(doubleStringValue);
        }
        xmlWriter.endElement();
    }

    public int sizeOf()
    {
        return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.DOUBLE);
    }

    @Override
    public boolean isZero()
    {
        return isOK() && value == 0;
    }


    @Override
    public boolean exactlyEquivalent(Value otherValue)
    {
        boolean result = super.exactlyEquivalent(otherValue);
        if (result && isOK())
        {
            // The parent must already have matched type and state, which makes the cast to
            // DoubleValue valid. For OK values the payloads are compared with ==, so NaN never
            // matches itself.
            result = value == ((DoubleValue)otherValue).value;
        }

        return result;
    }

    @Override
    public String getFormattedLiteral(String formatSpec)
    {
        // The format is applied to the Double.toString text, so it needs a string conversion such
        // as %s. A numeric conversion would fail on a String argument.
        if (formatSpec != null) {

            // This will format the double with full precision
            return String.format(formatSpec, this.getString());
        }

        return super.getFormattedLiteral(formatSpec);
    }

    @Override
    public void persistData(XQEPersistContext ctx)
    {
        ctx.data(Double.toString(this.value));
    }

    @Override
    public void restoreData(XQERestoreContext ctx, Element node)
    {
        String text = node.getText();
        // Missing or empty text leaves the current value unchanged. The null or OK state is not
        // touched here.
        if (text != null && !text.isEmpty())
        {
            this.value = Double.parseDouble(text);
        }
    }
}
