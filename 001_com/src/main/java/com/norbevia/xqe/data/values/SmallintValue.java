package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.SmallintType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.util.MathUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.dom4j.Element;

/**
 * the SMALLINT value (TYPE_ID_SMALLINT) which represents a 16-bit 2's complement
 * integer (short). This binary representation is used to store the values.
 */
public class SmallintValue extends ExactNumericValue
{
	/**
	 * Generated serial id.
	 */
	static final long serialVersionUID = 7647274105530911872L;

	// DATA

	private short    value;

    /**************************************************************************
     * Constructors and Cloning.
     */

	/**
	 * Construct a smallint value with a type pointer equal to 'pType'.
	 * 
	 * @param pType
	 *            a smallint type. No check is made that 'pType' remains alive
	 *            as long as this value is.
	 */
	SmallintValue(SmallintType pType)
	{
		super(pType);
	}

	/*************************************************************************
     * setters
     */

	/**
     * Sets the value of the object to 'v'. This will convert the passed in 'v'
     * to this types data type.
	 * 
	 * @param v
	 *            the value being set. If 'v' is OK its value is converted to
	 *            this value's precision and scale.
	 */
	@Override
	public void set(IValue v)
	{
		super.set(v);
		Value theValue = (Value) v;

		// A null or non-OK source leaves the stored short unchanged. The state is still taken over
		// by super.set, so callers must check isOK before reading the value.
		if (theValue != null && theValue.isOK())
            value = theValue.getShort(dataType.getPrecision(), dataType.getScale());
    }

    public void set(String sValue) throws ValueConversionException
    {
        // Null, the empty string and the literal text "null" all become SQL null rather than a
        // conversion error.
        if ( sValue == null || sValue.compareTo("") == 0 || sValue.compareTo("null") == 0 )
        {
            setNull(); return;
        }
        try
        {
	        // The text is parsed as a plain short, with no scale applied, so "150" stores 150
	        // whatever the type's scale is.
	        value = Short.parseShort(sValue);
        }
        catch ( NumberFormatException e )
        {
            // On a parse failure the state becomes ERROR and the previous short stays in place.
            // setNotNull below is reached only after a successful parse.
            setState(ValueState.ERROR);
            throw new ValueConversionException( XQEMessageKeys.DAT_GeneralConversionError,
                                                e, "string", sValue, "smallint");
        }
        setNotNull();
    }

    public void set(byte bValue)
    {
	        value = bValue;
	        setNotNull();
    }

	public void set(short sValue)
	{
		value = sValue;
		setNotNull();
	}

	public void set(int iValue) throws ValueConversionException
	{
		// The range is checked in int before the narrowing cast, so 40000 fails instead of
		// wrapping to a negative short.
		if (iValue > (int) Short.MAX_VALUE || iValue < (int) Short.MIN_VALUE)
		{
			setState(ValueState.ERROR);
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "integer", Integer
			        .toString(iValue), "smallint");
		}
		value = (short) iValue;
		setNotNull();
	}

	public void set(long lValue) throws ValueConversionException
	{
		if (lValue > (long) Short.MAX_VALUE || lValue < (long) Short.MIN_VALUE)
		{
			setState(ValueState.ERROR);
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "long", Long
			        .toString(lValue), "smallint");
		}
		value = (short) lValue;
		setNotNull();

	}

    public void set(BigDecimal dValue) throws ValueConversionException
    {
	        if (dValue == null)
	        {
	            setNull();
	        }
	        else
	        {
	            // The bounds are checked before cast, so an out-of-range decimal fails instead of
	            // being truncated to garbage.
	            if (dValue.compareTo(DecimalValue.DEC2INT_UPPERBOUND) != -1 || dValue.compareTo(DecimalValue.DEC2INT_LOWERBOUND) != 1)
	            {
	                setState(ValueState.ERROR);
	                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "decimal", dValue
	                        .toString(), "smallint");
	            }
	            // RoundingMode.DOWN truncates toward zero. The unscaled digits are then stored;
	            // for example, 12.345 with scale 2 becomes 12.34 and stores 1234.
	            BigDecimal bd = cast(dValue, dataType.getPrecision(), dataType.getScale(), RoundingMode.DOWN);
	            if (bd.unscaledValue().bitLength() > 15)
	            {
	                setState(ValueState.ERROR);
	                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "decimal", dValue
	                        .toString(), "smallint");
	            }
	            value = bd.unscaledValue().shortValue();
	            setNotNull();
	        }
    }

    public void set(float fValue) throws ValueConversionException
    {
	        if (fValue >= 32768.0F || fValue <= -32769.0F)
	        {
	            setState(ValueState.ERROR);
	            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "float", Float.toString(fValue), "smallint");
	        }
	        // The stored short holds the number times 10^scale. With scale 2, 1.5f stores 150. The
	        // narrowing cast truncates toward zero.
	        int scale = dataType.getScale();
	        if (scale != 0) {
	            double scaled = fValue * MathUtil.pow10(scale);
	            if (scaled >= 32768.0 || scaled <= -32769.0)
	            {
	                setState(ValueState.ERROR);
	                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "float", Float.toString(fValue), "smallint");
	            }
	            value = (short) scaled;
	        } else {
	            value = (short) fValue;
	        }
	        setNotNull();
    }

    public void set(double dValue) throws ValueConversionException
    {
	        if (dValue >= 32768.0 || dValue <= -32769.0)
	        {
	            setState(ValueState.ERROR);
	            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "double", Double.toString(dValue), "smallint");
	        }
	        
	        // This follows the same scaling rule as the float setter. With scale 2, 2.999 stores
	        // 299, because the cast truncates.
	        int scale = dataType.getScale();
	        if (scale != 0) {
	            value = (short) (dValue * MathUtil.pow10(scale));
	        } else {
	            value = (short) dValue;
	        }
	        setNotNull();
    }

	/*************************************************************************
	 * getters
	 */

	/**
	 * Returns the value of the data type as an object.
	 * 
	 * @return an object representing this 'data value'. Here a Short object.
	 */
	@Override
	public Object getObject()
	{
		if ( isNull() ) return null;
		return value;
	}

	/**
	 * Returns a string representation of the value.
	 * 
	 * @return the string conversion of this value, with the scale applied
	 */
	@Override
	public String getString()
	{
		if ( isNull() ) return null;
		String result;
		// The stored short is unscaled. With scale 2, 1234 prints as "12.34". With scale -2, 12
		// prints as "1200", computed in int so the product does not wrap.
		int scale = dataType.getScale();
		if (scale == 0) {
		    result = Short.toString( value );
		} else if (scale < 0) {
		    result = Integer.toString(value * (int) MathUtil.pow10(-scale));
		} else {
		    result = Double.toString(value / MathUtil.pow10(scale));
		}
		return result;
	}

	/**
	 * Returns the 16-bit binary representation of the value.
	 * 
	 * @return the raw binary computer representation of this numeric value
	 */
	@Override
	public short getShort(int precision, int scale)
	{
		// If the scales match, the raw short is returned as is. Otherwise it is multiplied by 10
		// to the power of the scale difference and narrowed.
		if ( scale == dataType.getScale() ) return value;
		return (short) (value * MathUtil.pow10(scale-dataType.getScale()));
	}

    /**
	 * Returns the 32-bit binary representation of the value.
	 * 
	 * @return 32-bit (large integer) conversion of the SMALLINT value
	 */
	@Override
	public int getInteger(int precision, int scale)
	{
		if (scale == dataType.getScale()) return value;
		return (int) (value * Math.pow(10, scale-dataType.getScale()));
	}

	/**
	 * Returns the 64-bit binary representation of the value.
	 * 
	 * @return 64-bit (long integer) conversion of the SMALLINT value
	 */
	@Override
	public long getLong(int precision, int scale)
	{

		if (scale == dataType.getScale()) return value;
		return (long) (value * MathUtil.pow10(scale-dataType.getScale()));
	}

    /**
     * Returns the value as a BigDecimal cast to the given precision and scale.
     * 
     * @param precision
     *            the target precision
     * @param scale
     *            the target scale
     * @return the converted value, or null if this value is null
     */
	@Override
	public BigDecimal getBigDecimal(int precision, int scale)
	{
		if ( isNull() ) return null;
	    // valueOf(unscaled, scale) puts the stored scale back; for example, 150 with scale 2 gives
	    // 1.50 before the cast to the requested precision and scale.
	    BigDecimal bd = BigDecimal.valueOf(value, getDataType().getScale());
	    return cast(bd, precision, scale);
	}

	public float getFloat()
	{
		return (float) getDouble();
	}

    @Override
    public double getDouble()
    {
        int scale = dataType.getScale();
        if (scale == 0)
        {
            return value;
        }
        // The division undoes the stored scaling: 1234 with scale 2 gives 12.34.
        return (double) value / MathUtil.pow10(scale);
    }

    /**************************************************************************
     * Manipulators
     */

	/**
	 * Create a copy of the value and return it.
	 * 
	 * @return a new value which is a duplicate of this.
	 */
	@Override
	public Object copy()
	{
		SmallintValue result = new SmallintValue((SmallintType) dataType);
		result.copyFrom(this);
		return result;
	}

	/**
	 * Adds the numeric parameter 'nValue' to this value using two's complement
	 * addition.
	 * 
	 * @param nValue
	 *            an integer value, converted to this value's precision and
	 *            scale.
	 *            
	 * @throws ValueArithmeticException
	 *             on overflow; the state is then set to OVERFLOW
	 */
	@Override
	public void add( IValue nValue ) throws ValueArithmeticException
	{
	    // When validateStates returns false, the method returns without changing the value or
	    // throwing.
	    if (!validateStates(nValue))
	        return;
	    
	    // Promote other to this value's type, if necessary:
	    Short iValue = ((Value) nValue).getShort( dataType.getPrecision(), dataType.getScale() );
	    // The sum is taken in int so a short overflow shows up. For example, 32767 + 1 = 32768
	    // exceeds Short.MAX_VALUE and sets OVERFLOW instead of wrapping.
	    int sum = value + iValue.shortValue();
	    
		if ( sum > Short.MAX_VALUE || sum < Short.MIN_VALUE )
		{
			setState(ValueState.OVERFLOW);
			throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericOverflowError, Short.toString(value), "+", Short.toString(iValue.shortValue()), "smallint");
		}

		value = (short) sum;
	}

	/**
	 * Subtracts numeric integer 'nValue' from this value using two's complement
	 * subtraction.
	 * 
	 * @param nValue
	 *            the value to subtract
     *            
     * @throws ValueArithmeticException
	 *             on underflow; the state is then set to UNDERFLOW
	 */
	@Override
	public void subtract( IValue nValue ) throws ValueArithmeticException
	{
	    if (!validateStates(nValue))
	        return;
	    
		// The difference is computed in int for the same reason as add. An out-of-range result
		// sets UNDERFLOW in either direction.
		int difference = value - ((Value) nValue).getShort( dataType.getPrecision(), dataType.getScale() );
		if ( difference > Short.MAX_VALUE || difference < Short.MIN_VALUE )
		{
			setState(ValueState.UNDERFLOW);
			throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericUnderflowError, Integer.toString(value), "-", Long.toString(((Value)nValue).getInteger( dataType.getPrecision(), dataType.getScale() )), "smallint");
		}

		value = (short) difference;
	}

	/**
	 * Multiply this value by numeric integer 'nValue'.
	 * 
	 * @param nValue
	 *            the multiplier
	 *            
     * @throws ValueArithmeticException
	 *             if the product is out of the smallint range
	 */
	@Override
	public void multiply( IValue nValue ) throws ValueArithmeticException
	{
	    if (!validateStates(nValue))
	        return;
	    // The product is formed in int, so 200 * 200 = 40000 is caught rather than wrapped.
	    int product = value * ((Value) nValue).getShort( dataType.getPrecision(), dataType.getScale() );
		if ( product > Short.MAX_VALUE || product < Short.MIN_VALUE )
		{
			throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericOverflowError, Integer.toString(value), "*", Long.toString(((Value)nValue).getInteger( dataType.getPrecision(), dataType.getScale() )), "smallint");
		}

		value = (short) product;
	}

	/**
	 * Divide this by numeric integer 'nValue'. A zero divisor fails with a
	 * DivisionByZero error.
	 * 
	 * @param nValue
	 *            the divisor
     *            
     * @throws ValueArithmeticException
	 *             on division by zero (state DIV_BY_ZERO) or overflow (state
	 *             OVERFLOW)
	 */
	@Override
	public void divide( IValue nValue ) throws ValueArithmeticException
	{
	    if (!validateStates(nValue))
	        return;
	    
	    int divisor = ((Value) nValue).getShort( dataType.getPrecision(), dataType.getScale() );
		// The zero divisor is checked before dividing, so no ArithmeticException escapes; the
		// state becomes DIV_BY_ZERO.
		if ( divisor == 0 )
		{
			setState(ValueState.DIV_BY_ZERO);
			throw new ValueArithmeticException(XQEMessageKeys.DAT_DivisionByZero);
		}
		int quotient = value / divisor;
		// In int, -32768 / -1 gives 32768, which is outside the short range. This check catches
		// that case.
		if (quotient < Short.MIN_VALUE || quotient > Short.MAX_VALUE)
		{
			setState(ValueState.OVERFLOW);
			throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericOverflowError, Integer.toString(value), "/", Long.toString(((Value)nValue).getInteger( dataType.getPrecision(), dataType.getScale() )), "smallint");
		}

		value = (short)quotient;
	}

	/**
	 * Modulo this value by numeric integer 'nValue'. If nValue is 0 the value
	 * is left unchanged.
	 * 
	 * @param nValue
     * @throws ValueArithmeticException
	 *             if the remainder is out of the smallint range
	 */
	@Override
	public void mod( IValue nValue ) throws ValueArithmeticException 
	{
	   
	    if (!validateStates(nValue))
	        return;
	   
        int iValue = ((Value) nValue).getShort( dataType.getPrecision(), dataType.getScale() );
        int divisor = iValue;
		// Unlike divide, a zero divisor leaves the value unchanged and raises no error.
		if ( divisor == 0 )
			return;

        // Java's % keeps the sign of the dividend: -7 % 3 is -1.
        int remainder = value % divisor;
        if (remainder < Short.MIN_VALUE || remainder > Short.MAX_VALUE)
        {
            setState(ValueState.OVERFLOW);
            throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericOverflowError, Short.toString(value), "%", Integer.toString(iValue), "smallint");
        }

		value = (short)remainder;
	}

	/**
	 * Take the absolute value. Do it in place.
	 */
	@Override
	public void abs()
	{
	    if( isOK() ) value = (short)StrictMath.abs( value );
	}

	@Override
    public int sign() 
	{
		if( isOK() ) 
		{
			if (value > 0) 
			{
				return 1;
			} 
			else if (value < 0) 
			{
				return -1;
			}
        }
    	return 0;
    }

	@Override
	public int compareTo(Object pObject) {
	    // The single-argument compare uses SQL null ordering, where null sorts before any non-null
	    // value.
	    return compareTo(pObject, NullBehavior.SQL);
	}
	
	@Override
	public int compareTo(Object pObject, NullBehavior nullHandling) {
		Value pValue = (Value) pObject;
		short thisValue = value;
		short thatValue = 0;
		
		boolean thisIsNull  = isNull();
		boolean thatIsNull  = pValue.isNull();
		boolean thisIsError = !isOK() && !thisIsNull;
		boolean thatIsError = !pValue.isOK() && !thatIsNull;
		
		// Under these behaviors a null sorts above an error. Otherwise the two are ordered by
		// comparing their states.
		boolean nullLargerThanError = 
            NullBehavior.ZERO           == nullHandling ||
            NullBehavior.ZERO_STABLE_ELSE_FIRST  == nullHandling ||
            NullBehavior.ZERO_STABLE_ELSE_LAST   == nullHandling ||
            NullBehavior.ZERO_FIRST     == nullHandling ||
            NullBehavior.ZERO_LAST      == nullHandling ||
            NullBehavior.NULL_LAST       == nullHandling;
		
		// errors are always smaller than non errors.
		if (thisIsError && pValue.isOK()) {
		    return -1;
		}
		else if (isOK() && thatIsError) {
		    return 1;
		}
		// errors and null. null is bigest if nullLargerThanError
		else if (thisIsNull && thatIsError) {
		    if (nullLargerThanError)
		        return 1;
		    else 
		        return getState().compareTo(pValue.getState());
		}
		else if (thisIsError && thatIsNull) {
		    if (nullLargerThanError)
		        return -1;
            else 
                return getState().compareTo(pValue.getState());
		}
		// errors and errors. 
		else if (thisIsError && thatIsError) {
		    return getState().compareTo(pValue.getState());
		}
		else if ( isNull() && pValue.isNull() )	{
		        return 0;
		}
		// null against non-null, depending on the null handling.
		else if ( isNull() ) {
			// ZERO_FIRST and ZERO_LAST break the tie between a null and a real 0 before nulls are
			// treated as 0.
			thatValue = pValue.getShort(dataType.getPrecision(), dataType.getScale());
			if (thatValue == 0) {
	              if (NullBehavior.ZERO_FIRST == nullHandling) {
	                  return -1;
	              }
	              if (NullBehavior.ZERO_LAST == nullHandling) {
	                  return 1;
	              }
			}
			if (NullBehavior.ZERO            == nullHandling ||
			    NullBehavior.ZERO_FIRST      == nullHandling ||
			    NullBehavior.ZERO_LAST       == nullHandling ||
			    NullBehavior.ZERO_STABLE_ELSE_FIRST     == nullHandling ||
                NullBehavior.ZERO_STABLE_ELSE_LAST      == nullHandling) {
			        // Under the ZERO behaviors a null compares as 0 and falls through to the
			        // numeric comparison below.
			        thisValue = 0;
			}
			else if (NullBehavior.SQL        == nullHandling || 
			         NullBehavior.NULL_FIRST == nullHandling) {
			    return -1;
			}
			else if (NullBehavior.NULL_LAST  == nullHandling) {
                return 1;
            }
		}								
		else if ( pValue.isNull() )	{
			thisValue = value;
            if (thisValue == 0) {
                if (NullBehavior.ZERO_FIRST == nullHandling) {
                    return 1;
                }
                if (NullBehavior.ZERO_LAST == nullHandling) {
                    return -1;
                }
            }
			if (NullBehavior.ZERO        == nullHandling ||
			    NullBehavior.ZERO_FIRST  == nullHandling ||
			    NullBehavior.ZERO_LAST   == nullHandling ||
			    NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling || 
			    NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling ) {
			    thatValue = 0;
			}
            else if (NullBehavior.SQL        == nullHandling || 
                     NullBehavior.NULL_FIRST == nullHandling) {
                return 1;
            }
            else if (NullBehavior.NULL_LAST  == nullHandling) {
                return -1;
            }
		}
		// numeric comparison
		else {
		    thisValue = value;
			thatValue = pValue.getShort(dataType.getPrecision(), dataType.getScale());
		}
		
		if (thisValue == thatValue)
			return 0;
		else if (thisValue > thatValue)
			return 1;
		else
			return -1;
	}

	@Override
	public boolean equals(Object o) 
	{
		if (this == o)
			return true;
		// Comparing against an incompatible object gives false instead of an exception.
		try 
		{
			return compareTo(o) == 0;
		} 
		catch (ClassCastException e) 
		{
			return false;
		}
		catch (UnsupportedOperationException ex) 
		{
		    return false;
		}		
	}

	@Override
	public int hashCode() 
	{
        if (!isOK()) 
        {
            if (isNull()) 
            {
                // Nulls share one hash; other non-OK values hash by their state.
                return NULL_STRING_HASH;
            }
            return getState().hashCode();
        }
		// The hash comes from the unscaled short widened to double. fastHash returns the short
		// directly.
		return Double.hashCode(value);
	}
	
	/**
	 * A fast way to get a hashCode, used for performance.
	 */
    @Override
    public int fastHash() {
        if (!isOK()) {
            if (isNull()) {
                return NULL_STRING_HASH;
            }
            return getState().hashCode();
        }
        return value;
    }
    
	public BooleanValue sqlCompareTo(Object pObject)
	{ 
		SmallintValue other = (SmallintValue) pObject;

		if (isOK() && other.isOK())
		{
		    // A null or error on either side gives UNKNOWN, per SQL three-valued logic.
		    if (value == other.getInteger(dataType.getPrecision(), dataType.getScale()))
		        return BooleanValue.TRUE;
		}
		else {
		    return BooleanValue.UNKNOWN;
		}
	    
		return BooleanValue.FALSE;
	}

	@Override
	public void trunc(int n)
	{
		if (!isOK())
		{
			return;
		}
		
		// Only a negative n changes an integer. With n = -2, shiftFactor is 100 and 1234 becomes
		// 1200. Because % keeps the sign, -1234 becomes -1200, a truncation toward zero.
		if (n < 0 && value != 0)
		{
			n = -n;
			int shiftFactor = 10;
			for (int i = 1; i < n; ++i)
			{
			    shiftFactor *= 10;
			}
			int mod = value % shiftFactor;
			value -= mod;
		}
		// else do nothing.
	}

	@Override
	public void round(int n)
	{
		if (!isOK())
		{
			return;
		}
		
		// The work is done in int so the rounding offset cannot wrap a short midway.
		int tmp = value;
		if (n < 0 && tmp != 0)
		{
			n = -n;
			int shiftFactor = 10;
			for (int i = 1; i < n; ++i)
			{
				shiftFactor *= 10;
			}
			int rounder;
			// Adding half of shiftFactor away from zero gives half-away-from-zero rounding. With n
			// = -2, 1250 becomes 1300 and -1250 becomes -1300.
			if (value > 0)
			{
				rounder = 5 * (shiftFactor / 10);
			}
			else
			{
				rounder = -5 * (shiftFactor / 10);
			}
			tmp += rounder;
			int mod = tmp % shiftFactor;
			value = (short)(tmp - mod);
		}
		// else do nothing
	}

	@Override
	public void roundUp(int n)
	{
		if (!isOK())
		{
			return;
		}
		
		int tmp = value;
		if (n < 0 && tmp != 0)
		{
			n = -n;
			int shiftFactor = 10;
			for (int i = 1; i < n; ++i)
			{
			    shiftFactor *= 10;
			}
			// The value is truncated toward zero and then moved one step away from zero: with n =
			// -2, 1201 becomes 1300 and -1201 becomes -1300.
			int mod = tmp % shiftFactor;
			tmp -= mod;
			if (value > 0)
			{
			    value = (short)(tmp + shiftFactor);
			}
			else
			{
			    value = (short)(tmp - shiftFactor);
			}
		}
		// else do nothing.
	}

	@Override
	public void roundDown(int n)
	{
		if (!isOK())
		{
			return;
		}
		int tmp = value;
		if (n < 0 && tmp != 0)
		{
			n = -n;
			int shiftFactor = 10;
			for (int i = 1; i < n; ++i)
			{
			    shiftFactor *= 10;
			}
			// This truncates toward zero; with n = -2, 1299 becomes 1200 and -1299 becomes -1200.
			int mod = tmp % shiftFactor;
			value = (short)(tmp - mod);
		}
		// else do nothing
	}
	
	@Override
	public void decode(XDataContext context, DataInput iStream) throws IOException
	{
		super.decode(context, iStream);
		// The short is present in the stream only when the state is OK, matching encode. The
		// reader and writer must stay in step.
		if (isOK())
		{
			set(iStream.readShort());
		}
	}

	@Override
	public void encode(XDataContext context, DataOutput oStream) throws IOException
	{
		super.encode(context, oStream);
		if (isOK())
		{
			oStream.writeShort( value );
		}
	}
	
	static public int getEncodedSize()
	{
		// The size is the base Value header plus 2 bytes for the short.
		return Value.getEncodedSize() + Short.SIZE/8;
	}
	
	/**
	 * Assuming the scale has been factored in to the value, return the unscaled value (ie the original SMALLINT value), in String form.
	 * @return  The SMALLINT value, as a String.
	 */
	@Override
	public String getUnscaledString()
	{
		return Short.toString(value);
	}
	
	/**
	 * Return the size of the SmallintValue.
	 * @return  The size of the SmallintValue.
	 */
	@Override
	public int sizeOf()
	{
		return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.SMALLINT);
	}
	
	/**
	 * Return true iff the value is OK and equals 0.
	 */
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
			SmallintValue otherSIV = (SmallintValue)otherValue;
			result = value == otherSIV.value;
		}
		
		return result;
	}
	
	@Override
	public void persistData(XQEPersistContext ctx) {
		// The raw unscaled short is written. restoreData parses it back with no scale applied.
		ctx.data(Short.toString(value));
	}
	
	@Override
	public void restoreData(XQERestoreContext ctx, Element node) {
		String text = node.getText();

		// Empty or missing text leaves the current value unchanged.
		if (text == null || text.isEmpty()) return;

		value = Short.parseShort(text);
	}

	@Override
	Number getScaledNumber() {
		int scale = getDataType().getScale();
		// A non-zero scale returns a BigDecimal so the fraction is kept. With scale 0 the Short
		// itself is returned.
		if ( scale != 0 ) return getBigDecimal(); 
		return (Number) getObject();
	}

	@Override
	public Object toJSON() {
		return getScaledNumber();
	}
}
