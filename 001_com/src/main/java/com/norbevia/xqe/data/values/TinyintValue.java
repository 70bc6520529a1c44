package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.TinyintType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.util.MathUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * The tinyint value class that encapsulates a byte value.
 */
public class TinyintValue extends ExactNumericValue
{
	static final long serialVersionUID = 7647274105530911872L;

	private byte value;

	TinyintValue(TinyintType pType)
	{
		super(pType);
	}

	public void set(IValue v)
	{
		super.set(v);
		Value theValue = (Value) v;

		if (theValue != null && theValue.isOK())
		{
			value =
				theValue.getByte(
					((TinyintType) dataType).getPrecision(),
					((TinyintType) dataType).getScale());
		}
	}	
	
	public void set(String sValue) throws ValueConversionException
	{
		if (sValue == null || sValue.compareTo("") == 0)
			setNull();
		else {
			try {
				value = Byte.parseByte(sValue);
			} catch (NumberFormatException e) {
				setState( ValueState.ERROR);
				throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
						e, "string",sValue, "tinyint");
			}
			setNotNull();
		}
	}

	public void set(byte bValue)
	{
		value = bValue;
		setNotNull();
	}
	public void set(short sValue)
	{
		if ((sValue <= Byte.MAX_VALUE) 
				&& (sValue >= Byte.MIN_VALUE))
		{
			value = (byte) sValue;
			setNotNull();
		} else {
			setState(ValueState.ERROR);
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
					 "smallint", Short.toString(sValue), "tinyint");
		}
		
	}	
	
	public void set(int iValue) throws ValueConversionException
	{
		if ((iValue <= Byte.MAX_VALUE) 
				&& (iValue >= Byte.MIN_VALUE))
		{
			value = (byte) iValue;
			setNotNull();
		} else {
			setState(ValueState.ERROR);
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
					 "integer", Integer.toString(iValue), "tinyint");
		}
	}

	public void set(long lValue) throws ValueConversionException
	{
		if ((lValue <= Byte.MAX_VALUE) 
				&& (lValue >= Byte.MIN_VALUE))
		{
			value = (byte) lValue;
			setNotNull();
		} else {
			setState(ValueState.ERROR);
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
					 "long", Long.toString(lValue), "tinyint");
		}		
		
	}

	public void set(BigDecimal dValue) throws ValueConversionException
	{
		BigDecimal scaled = dValue.movePointRight(((TinyintType) dataType).getScale());
		if ((scaled.compareTo(BigDecimal.valueOf(Byte.MAX_VALUE + 1)) == -1) 
			&& (scaled.compareTo(BigDecimal.valueOf(Byte.MIN_VALUE - 1)) == 1))
		{
			// The value is shifted to the type's scale and the fraction is dropped toward zero:
			// a BigDecimal of 1.5 stores 1 for a scale of 0. Values outside a byte are rejected.
			value = scaled.byteValue();
			setNotNull();
		} else {
			setState(ValueState.ERROR);
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
					 "decimal", dValue.toString(), "smallint");
		}
	}

	public void set(float fValue) throws ValueConversionException
	{
		if (fValue >= Byte.MAX_VALUE + 1 || fValue <= Byte.MIN_VALUE - 1)
		{
			setState( ValueState.ERROR);
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
					 "float", Float.toString(fValue), "smallint");
		} 
		value = (byte)fValue;
		// The guard admits only values between -129 and 128, so the cast drops the fraction
		// toward zero: 2.9f becomes 2.
		setNotNull();
	}	

	public void set(double dValue) throws ValueConversionException
	{
		if (dValue >= Byte.MAX_VALUE + 1 || dValue <= Byte.MIN_VALUE - 1)
		{
			setState( ValueState.ERROR);
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,
					 "double", Double.toString(dValue), "smallint");
		} 
		value = (byte)dValue;
		// Same as the float case: the bound checks the byte range, and the cast drops the
		// fraction toward zero.
		setNotNull();
	}	
	
	public byte getByte(int precision, int scale)
	{
		if (scale == ((TinyintType) dataType).getScale())
			return value;
		// Rescales from the type's scale to the requested scale by a power of ten, then narrows;
		// e.g. value 12 with a scale difference of 1 gives 120, while a difference of 2 gives
		// 1200, which wraps to -80.
		return (byte) (value * MathUtil.pow10(scale - ((TinyintType) dataType).getScale()));
	}
	
	public Object getObject()
	{
		if (isNull())
			return null;

		return Byte.valueOf(value);
	}
	
	public String getString()
	{
		if (isNull())
			return null;
		return Byte.toString(value);
	}

	public short getShort(int precision, int scale)
	{
		return (short) value;
	}

	public int getInteger(int precision, int scale)
	{
		return (int) value;
	}

	public long getLong(int precision, int scale)
	{
		return (long) value;
	}

	public BigDecimal getBigDecimal(int precision, int scale)
	{
		if (isNull())
			return null;

		BigDecimal bd = BigDecimal.valueOf(value, getDataType().getScale());
		return cast(bd, precision, scale);
	}
	
	public float getFloat()
	{
		return (float) getDouble();
	}
	
	public double getDouble()
	{
		return (double)value;
	}

	public Object copy()
	{
		TinyintValue v = new TinyintValue((TinyintType) dataType);
		v.copyFrom(this);
		return v;
	}

	public void add(IValue nValue) throws ValueArithmeticException
	{
		if (!validateStates(nValue))
			return;

		Byte iValue = ((Value) nValue).getByte();
		// Promote byte to an integer
		int result = (int)value + (int) iValue.byteValue();
		// The sum is computed in int so that the range test sees the true result before narrowing;
		// e.g. 100 + 100 = 200 is rejected instead of wrapping to -56.
		if (result <= Byte.MAX_VALUE && result >= Byte.MIN_VALUE)
		{
			value = (byte) result;
		}
		else
		{
			// cast byte to short for error message printing
			setState( ValueState.OVERFLOW);
			throw new ValueArithmeticException(
							XQEMessageKeys.DAT_NumericOverflowError, 
							Short.toString((short) value),
							"+",
							Short.toString((short) iValue.byteValue()),
							"smallint");
		}
	}

	public void subtract(IValue nValue) throws ValueArithmeticException
	{
		if (!validateStates(nValue))
			return;

		int result = (int) value - (int) ((Value) nValue).getByte();
        
		if (result <= Byte.MAX_VALUE && result >= Byte.MIN_VALUE)
		{
			value = (byte) result;
		}
		else
		{
			setState(ValueState.UNDERFLOW);
			throw new ValueArithmeticException(
			XQEMessageKeys.DAT_NumericUnderflowError, 
			Integer.toString((int) value),
			"-",
			Long.toString(((Value) nValue).getInteger(
                ((TinyintType) dataType).getPrecision(), ((TinyintType) dataType).getScale())),
			"smallint");
		}
	}

	public void multiply(IValue nValue) throws ValueArithmeticException
	{
		if (!validateStates(nValue))
			return;

		int result = (int) value * (int) ((Value) nValue).getByte();
		if (result <= Byte.MAX_VALUE && result >= Byte.MIN_VALUE)
		{
			value = (byte) result;
		}
		else
		{
			throw new ValueArithmeticException(
			XQEMessageKeys.DAT_NumericOverflowError, 
			 Integer.toString((int) value),
			"*",
			Long.toString(((Value) nValue).getInteger(
			((TinyintType) dataType).getPrecision(),
			((TinyintType) dataType).getScale())),             
            "smallint" );
		}
	}

	public void divide(IValue nValue) throws ValueArithmeticException
	{
		if (!validateStates(nValue))
			return;

		int result = (int)((Value) nValue).getByte();
		if (result == 0)
		{
			setState( ValueState.DIV_BY_ZERO);
			throw new ValueArithmeticException(XQEMessageKeys.DAT_DivisionByZero);
		}
		// Only -128 / -1 = 128 can leave the byte range here; every other quotient fits.
		result = (int) value / result;
		if (result <= Byte.MAX_VALUE && result >= Byte.MIN_VALUE)
		{
			value = (byte) result;
		}
		else
		{
			setState(ValueState.OVERFLOW);
			throw new ValueArithmeticException(
			XQEMessageKeys.DAT_NumericOverflowError, 
			Integer.toString((int) value),
			"/",
			Long.toString(((Value) nValue).getInteger(
			((TinyintType) dataType).getPrecision(),
			((TinyintType) dataType).getScale())),
			"smallint");
		}
	}

	public void mod(IValue nValue) throws ValueArithmeticException
	{
		if (!validateStates(nValue))
			return;

		int iValue = ((Value) nValue).getByte();
		int result = iValue;
		// a zero divisor leaves the value unchanged
		if (result == 0)
			return;
		result = (int) value % result;
		if (result <= Byte.MAX_VALUE && result >= Byte.MIN_VALUE)
		{
			value = (byte) result;
		}
		else
		{
			setState( ValueState.OVERFLOW);
			throw new ValueArithmeticException(
			XQEMessageKeys.DAT_NumericOverflowError, 
			Short.toString( (short) value),
			"%",
			Integer.toString(iValue),
			"smallint");
		}
	}

	public void abs() 
	{
		if (isOK()) 
			value = (byte)StrictMath.abs(value);	
	}

	public int sign()
	{
		if (isOK())
		{
			if (value > 0)
				return 1;
			else if (value < 0)
				return -1;
		}
		return 0;
	}

	public int compareTo(Object pObject)
	{
		return compareTo(pObject, NullBehavior.SQL);
	}

	public int compareTo(Object pObject, NullBehavior nullHandling)
	{
		Value pValue = (Value) pObject;
		byte thisValue = 0;
		byte thatValue = 0;

		boolean thisIsNull = isNull();
		boolean thatIsNull = pValue.isNull();

		boolean thisIsError = !isOK() && !thisIsNull;
		boolean thatIsError = !pValue.isOK() && !thatIsNull;

		// If the mapping set includes ZERO differentiation (that nulls and 0's don't sort together),
        // then nulls always sort last, otherwise errors sort  last.
		boolean nullLargerThanError =
			NullBehavior.ZERO == nullHandling
				|| NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling
				|| NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling
				|| NullBehavior.ZERO_FIRST == nullHandling
				|| NullBehavior.ZERO_LAST == nullHandling
				|| NullBehavior.NULL_LAST == nullHandling;

		// Error vs. Data = Data with type casting, so error is always smaller
		if (thisIsError && pValue.isOK())
			return -1;

		if (isOK() && thatIsError)
			return 1;

		if (thisIsNull && thatIsError)
		{
			if (nullLargerThanError)
				return 1;
			return getState().compareTo(pValue.getState());	
		}
		
		if (thisIsError && thatIsNull)
		{
			if (nullLargerThanError)
				return -1;
			return getState().compareTo(pValue.getState());	
		}
		
		
		if (thisIsError && thatIsError)
			return getState().compareTo(pValue.getState());

		if (isNull() && pValue.isNull())
			return 0; // Null = Null

		if (isNull())
		{
			// In the ZERO_FIRST and ZERO_LAST modes a null sorts just before or after a real zero
			// so the two stay apart; other modes treat the null as zero or place it at one end.
			thatValue = pValue.getByte();	

			if (thatValue == 0)
			{
				if (NullBehavior.ZERO_FIRST == nullHandling)	
					return -1;

				if (NullBehavior.ZERO_LAST == nullHandling)	
					return 1;
			}
			
			if (NullBehavior.ZERO == nullHandling
                || NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling
                || NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling)	
                thisValue = 0;
			else if (NullBehavior.SQL == nullHandling  
                || NullBehavior.NULL_FIRST == nullHandling)	
                return -1; // Null < 0
            else if (NullBehavior.NULL_LAST == nullHandling)	
                return 1; // Null > 0
		}
		else if (pValue.isNull())
		{
			thisValue = value;	

			if (thisValue == 0)
			{
				if (NullBehavior.ZERO_FIRST == nullHandling)	
					return 1;

				if (NullBehavior.ZERO_LAST == nullHandling)	
					return -1;
			}
			
			if (NullBehavior.ZERO == nullHandling
                || NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling
                || NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling)	
                thatValue = 0;
			else if (NullBehavior.SQL == nullHandling 
                || NullBehavior.NULL_FIRST == nullHandling)	
                return 1;
            else if (NullBehavior.NULL_LAST == nullHandling)	
                return -1;
		}
		else
		{
			thisValue = value;
			thatValue = pValue.getByte();
		}

		if (thisValue == thatValue)
			return 0;
		return (thisValue > thatValue ? 1 : -1);
	}
   
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
				
		try
		{
			// Equality follows SQL-null compareTo, so two nulls compare equal; a foreign type that
			// cannot be cast yields false rather than an exception.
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

	public int hashCode()
	{
		if (!isOK())
		{
			if (isNull())
				return NULL_STRING_HASH;

			return getState().hashCode();
		}
		// Hashes the value as a double so that equal numbers held by other numeric value classes
		// can hash alike; fastHash returns the raw byte instead.
		return Double.hashCode(value);
	}

	public int fastHash()
	{
		if (!isOK())
		{
			if (isNull())
				return NULL_STRING_HASH;

			return getState().hashCode();
		}

		return value;
	}

	public BooleanValue sqlCompareTo(Object pObject)
	{
		// The argument is read as a Value; comparison is on the widened int.
		Value other = (Value) pObject;
		if (isOK() && other.isOK())
		{
			if (value == other.getInteger(
					 ((TinyintType) dataType).getPrecision(),
					((TinyintType) dataType).getScale()))
				return BooleanValue.TRUE;
			return BooleanValue.FALSE;
		}
		return BooleanValue.UNKNOWN;
	}

    /** 
     * Truncate the value towards zero.
     * If n is negative, the value is truncated to a multiple of 10^(-n);
     * otherwise the value is left unchanged.
     * @param n arbitrary integer
     */
	public void trunc(int n)
	{			
	    if (!isOK())
            return;
        if ((n < 0) && (value != 0))
	    {
            //Flip sign to make n a positive integer
            n = -n;
                
            int shiftFactor = 10;
            // shiftFactor ends as 10^n; n = -2 gives 100. Large n overflows the int, but any |n|
            // of 3 or more already exceeds every byte.
            for (int i = 1; i < n; i++)
                shiftFactor *= 10;
                
            //Calculate and factor out the mod.
            int mod = value % shiftFactor;
            // Java's % keeps the sign of the dividend, so subtracting it truncates toward zero:
            // -57 with n = -1 gives -50.
            value = (byte) ( value - mod);
        }
        //else n is not negative so do nothing.
	}
    
    /** Round the value to the closest multiple of 10^(-n) when n is negative.
     * Condition for rounding down: mod < (shiftFactor/2)
     * Condition for rounding up:   mod >= (shiftFactor/2)
     */
	public void round(int n)
	{
        if (!isOK())
            return;
		int tmp = value;
        if ((n < 0) && (tmp != 0))
	    {
        //Flip sign to make n a positive integer
            n = -n;
                
        int shiftFactor = 10;
        for (int i = 1; i < n; i++)
            shiftFactor *= 10;
            
        //round up
        int rounder;
        if (value > 0)
            rounder = 5*(shiftFactor/10);
        else
            rounder = -5*(shiftFactor/10);
        tmp += rounder;
                
        //Calculate and factor out the mod.
        int mod = tmp % shiftFactor;
        value = (byte)(tmp - mod);
        }
        //else n is not negative so do nothing.
	}
    
    /** Round the value away from zero to the next multiple of 10^(-n) when n is negative.
     *  
     * @param n arbitrary integer
     **/
	public void roundUp(int n)
	{
        if (!isOK())
            return;
		int tmp = value;
        if ((n < 0) && (tmp != 0))
	    {
            //Flip sign to make n a positive integer
            n = -n;
                
            int shiftFactor = 10;
            for (int i = 1; i < n; i++)
                shiftFactor *= 10;
                
            int mod = tmp % shiftFactor;
            //Adjust value to be returned
            tmp = tmp - mod;
            // A value already on a multiple still moves one step outward: 50 with n = -1 gives 60.
            // Large results wrap, e.g. 120 becomes (byte)130 = -126.
            if (value > 0)
                value = (byte)(tmp + shiftFactor);
            else
                value = (byte)(tmp - shiftFactor);
        }
        //else n is not negative so do nothing.
	}
    
	/** Round the value towards zero to a multiple of 10^(-n) when n is negative.
     *  
     * @param n arbitrary integer
     **/
    public void roundDown(int n)
	{    
        if (!isOK())
            return;
        int tmp = value;
        if ((n < 0) && (tmp != 0))
        {
            //Flip sign to make n a positive integer
            n = -n;
                
            int shiftFactor = 10;
            for (int i = 1; i < n; i++)
                shiftFactor *= 10;
                
            //Calculate and factor out the mod.
            int mod = tmp % shiftFactor;
            value = (byte)(tmp - mod);
        }
        //else n is not negative so do nothing.
	}
    
    public void decode(XDataContext context, DataInput iStream) throws IOException
	{
        super.decode(context, iStream);
        if (isOK())
            set(iStream.readShort());
	}

    public void encode(XDataContext context, DataOutput oStream) throws IOException
    {
        super.encode(context, oStream);
        if (isOK())
            oStream.writeShort(value);
    }

    /**
     * Function for getting size required to encode this object.
     * @return size needed to encode this object to serialization.
     */
    public static int getEncodedSize()
    {
        // Adds two bytes for the payload, which encode writes through writeShort.
        return Value.getEncodedSize() + 2;
    }

    public String getUnscaledString()
    {
        // The unscaled form is the plain decimal digits of the byte, since it carries no fraction.
        return Short.toString((short) value);
    }

    public int sizeOf()
    {
        // Reports the size recorded for the SMALLINT entry.
        return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.SMALLINT);
    }

    public boolean isZero()
    {
        return isOK() && value == 0;
    }


    public boolean exactlyEquivalent(Value otherValue)
    {
        boolean result = super.exactlyEquivalent(otherValue);

        if (result && isOK())
        {
            result = value == ((TinyintValue) otherValue).value;
        }
        return result;
    }



}
