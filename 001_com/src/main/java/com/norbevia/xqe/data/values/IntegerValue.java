/*
 * Holds a nullable integer as an unscaled int whose meaning depends on the data type's scale: the
 * number is value divided by ten to the scale, so 1234 with scale 2 means 12.34. The set overloads
 * convert other inputs into this form, and the getters rescale it to a requested precision and
 * scale. Arithmetic changes the value in place after the inherited state check and widens to long
 * to catch overflow. Comparison, hashing and SQL equality keep null and error states apart from
 * valid numbers, and encode and decode handle the state before the four-byte int.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.IntegerType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.util.MathUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.dom4j.Element;

public class IntegerValue extends ExactNumericValue
{
	static final long serialVersionUID = 7647274105530911872L;

	/**
	 * Shared instances built through the factory; callers that change a value in place should copy
	 * these first.
	 */
	public static final IntegerValue NULL = DataValueFactory.createIntegerValue();
	public static final IntegerValue ZERO = DataValueFactory.createIntegerValue(0);
	public static final IntegerValue ONE = createOne();
	public static final IntegerValue NEGATIVE_ONE = createNegativeOne();

	/**
	 * Unscaled representation; it is read only when the inherited state is OK, and otherwise it
	 * may hold a stale number.
	 */
	private int value;

	IntegerValue(IntegerType aDataType)
	{
		super(aDataType);
	}

	public void set(IValue v) {
		// The inherited set takes over the other value's state; the int is rescaled to this type's
		// precision and scale only when that state is OK, so a null or error source leaves the old
		// int behind.
		super.set(v);
		Value theValue = (Value) v;
		if (theValue != null && theValue.isOK()) {
			value = theValue.getInteger(dataType.getPrecision(), dataType.getScale());
		}
	}

	public void set(String sValue) throws ValueConversionException
	{
		// Why aren't we using the dType?
		if (sValue == null || sValue.compareTo("") == 0 || sValue.compareTo("null") == 0)
		{
			setNull();
		}
		else
		{
			// The text is stored as the unscaled int without applying the type's scale, so "125"
			// with scale 2 means 1.25.
			int parsed;
			try {
                parsed = Integer.parseInt(sValue);
            } catch (NumberFormatException e) {
                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,e,
                        "string", sValue, "integer");
            }

			value = parsed;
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
		value = sValue;
		setNotNull();
	}

	public void set(int iValue)
	{
		value = iValue;
		setNotNull();
	}

	public void set(long lValue) throws ValueConversionException
	{
		if (lValue > Integer.MAX_VALUE || lValue < Integer.MIN_VALUE)
		{
			// Longs outside the int range are rejected rather than narrowed, so the later cast
			// cannot wrap.
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "long", Long.toString(lValue), "integer");
		}

		value = (int) lValue;
		setNotNull();
	}

	public void set(BigDecimal dValue) throws ValueConversionException
	{
		if (dValue == null)
		{
			setNull();
		}
		/*
		 * The value must lie strictly between the decimal-to-integer bounds;
		 * it is rounded down to an integer afterwards.
		 */
		else if (dValue.compareTo(DecimalValue.DEC2INT_UPPERBOUND) == -1 && dValue.compareTo(DecimalValue.DEC2INT_LOWERBOUND) == 1)
		{
			// RoundingMode.DOWN is requested, so extra fraction digits are dropped toward zero;
			// the unscaled int of the result becomes the stored value, e.g. 12.9 at scale 0 gives
			// 12.
			BigDecimal bd = cast(dValue, dataType.getPrecision(), dataType.getScale(), RoundingMode.DOWN);
			value = bd.unscaledValue().intValue();
			setNotNull();
		}
		else
		{
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "decimal", dValue.toString(), "integer");
		}
	}

	public void set(float fValue) throws ValueConversionException
	{
		if (fValue >= 2.1474836E09F || fValue <= -2.1474836E09F)
		{
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "float", Float.toString(fValue), "integer");
		}
		int scale = dataType.getScale();
		if (scale != 0)
		{
			// The input is multiplied up to the type's scale and then truncated by the cast, e.g.
			// 3.75 at scale 1 becomes 37.5 and then 37.
			value = (int) (fValue * MathUtil.pow10(scale));
		}
		else
		{
			value = (int) fValue;
		}
		setNotNull();
	}

	public void set(double dValue) throws ValueConversionException
	{
		if (dValue >= 2.147483648E09 || dValue <= -2.147483649E09)
		{
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "double", Double.toString(dValue), "integer");
		}
		int scale = dataType.getScale();
		if (scale != 0)
		{
			// Same scaling as the float overload: 3.75 at scale 2 stores 375, and the int cast
			// drops any remaining fraction toward zero.
			value = (int) (dValue * MathUtil.pow10(scale));
		}
		else
		{
			value = (int) dValue;
		}
		setNotNull();
	}

	public Object getObject()
	{
		if(isNull())
			return null;
		return Integer.valueOf(value);
	}

	public String getString()
	{
		if(isNull())
			return null;
		int scale = dataType.getScale();
		String result;
		if (scale == 0)
		{
			result = getUnscaledString();
		}
		else if (scale < 0)
		{
			// A negative scale means trailing zeros, so value 12 with scale -2 prints "1200"; the
			// long product avoids int overflow.
			result = Long.toString(((long) value) * ((long) MathUtil.pow10(-scale)));
		}
		else
		{
		    // A positive scale prints a double quotient, e.g. 1234 with scale 2 gives "12.34".
		    result = Double.toString(((double) value)  / MathUtil.pow10(scale));
		}
		return(result);
	}

	public short getShort(int precision, int scale) throws ValueConversionException
	{
	    // The value is rescaled first and the range is checked on the rescaled result.
	    long scaled = (scale == dataType.getScale()) ? value : (long) (value * MathUtil.pow10(scale - dataType.getScale()));
	    if(scaled > Short.MAX_VALUE || scaled < Short.MIN_VALUE)
	            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "integer", Integer.toString(value), "smallint");

		return (short) scaled;
	}

	/**
	 * No null check or range check is made here: the stored int is multiplied by ten to the scale
	 * difference and cast, and it is returned unchanged when the scales already match.
	 */
	public int getInteger(int precision, int scale)
	{
		if (scale == dataType.getScale())
		{
			return value;
		}
		return (int) (value * MathUtil.pow10(scale - dataType.getScale()));
	}

	public long getLong(int precision, int scale)
	{
		if (scale == dataType.getScale())
		{
			return value;
		}
		// Math.pow with a negative exponent divides, and the long cast truncates, e.g. 1234 at
		// type scale 2 read at scale 0 gives 12.
		return (long) (value *  Math.pow(10.0,(scale - dataType.getScale())));
	}

	public BigDecimal getBigDecimal(int precision, int scale)
	{
		if(isNull())
			return null;
		// valueOf treats the int as unscaled digits, so 1234 at scale 2 becomes 12.34 before cast
		// adapts it to the requested precision and scale.
		BigDecimal bd = BigDecimal.valueOf(value, getDataType().getScale());
		return cast(bd, precision, scale);
	}

	public float getFloat()
	{
		return (float) getDouble();
	}

	public double getDouble()
	{
		int scale = dataType.getScale();
		if (scale == 0)
		{
			return value;
		}
		// The null state is not checked, so a null value returns its stale int divided by ten to
		// the scale.
		return (value) / MathUtil.pow10(scale);
	}

	public Object copy()
	{
		// A fresh instance of the same type; copyFrom is relied on to bring over the state and the
		// number.
		IntegerValue v = new IntegerValue((IntegerType) dataType);
		v.copyFrom(this);
		return v;
	}

	public void add(IValue nValue) throws ValueArithmeticException
	{
		// When validateStates reports false, the value is left as that check set it and no
		// arithmetic happens.
		if (validateStates(nValue) == false)
		{
			return;
		}

		long otherLong = ((Value)nValue).getLong(dataType.getPrecision(), dataType.getScale());
		// Both operands are longs here, so the sum cannot wrap, e.g. MAX_VALUE + 1 = 2147483648
		// exceeds the int range and raises the overflow error.
		long longResult = value + otherLong;

		if (longResult > Integer.MAX_VALUE || longResult < Integer.MIN_VALUE)
		{
			throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericOverflowError, Integer.toString(value), "+", Long.toString(otherLong), "integer");
		}

		value = (int) longResult;
	}

	public void subtract(IValue nValue)
			throws ValueArithmeticException {
		if (validateStates(nValue) == false) {
			return;
		}

		long longValue = ((Value)nValue).getInteger(dataType.getPrecision(),dataType.getScale());
		long longResult = value - longValue;

		if (longResult > Integer.MAX_VALUE || longResult < Integer.MIN_VALUE)
		{
			throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericUnderflowError, Integer.toString(value), "-", Long.toString(longValue), "integer");
		}

		value = (int) longResult;
	}

	public void multiply(
			IValue nValue)
			throws ValueArithmeticException {
		if (validateStates(nValue) == false) {
			return;
		}

		long longValue = ((Value)nValue).getInteger(dataType.getPrecision(),dataType.getScale());
		// The int is promoted to long before multiplying, so the product of any two ints fits and
		// the range test below is exact.
		long longResult = value * longValue;

		if (longResult > Integer.MAX_VALUE || longResult < Integer.MIN_VALUE)
		{
			throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericUnderflowError, Integer.toString(value), "*", Long.toString(longValue), "integer");
		}

		value = (int) longResult;
	}

	public void divide(
			IValue nValue)
			throws ValueArithmeticException {
		if (validateStates(nValue) == false) {
			return;
		}

		long longValue = ((Value)nValue).getInteger(dataType.getPrecision(),dataType.getScale());
		long longResult = longValue;

		if (longResult == 0)
		{
			throw new ValueArithmeticException(XQEMessageKeys.DAT_DivisionByZero);
		}

		// Long division truncates toward zero (7/2 = 3, -7/2 = -3); the one int case that
		// overflows is MIN_VALUE / -1 = 2147483648, which the range test catches.
		longResult = value / longResult;

		if (longResult > Integer.MAX_VALUE || longResult < Integer.MIN_VALUE)
		{
			throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericOverflowError, Integer.toString(value), "/", Long.toString(longValue), "integer");
		}

		value = (int) longResult;
	}

	public void mod(
			IValue nValue)
			throws ValueArithmeticException {
		if (validateStates(nValue) == false) {
			return;
		}

		long longValue = ((Value)nValue).getInteger(dataType.getPrecision(),dataType.getScale());
		long longResult = longValue;

		// A zero divisor leaves the value unchanged
		if (longResult == 0)
		{
			return;
		}

		// The remainder takes the sign of the dividend, e.g. -7 % 3 = -1.
		longResult = value % longResult;

		if (longResult > Integer.MAX_VALUE || longResult < Integer.MIN_VALUE)
		{
			throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericOverflowError, Integer.toString(value), "%", Long.toString(longValue), "integer");
		}

		value = (int) longResult;
	}

	public void abs() {
		if (isOK())
		{
			value = StrictMath.abs(value);
		}
	}

	public int sign()
			throws XQERuntimeException {
		// Null and error values report 0, the same as a real zero.
		if (isOK()) {
			if (value > 0)
				return 1;
			if (value < 0)
				return -1;
		}
		return 0;
	}

	/**
	 * Errors sort below valid numbers. A null against an error goes above it for the zero-like
	 * behaviors and NULL_LAST, and otherwise the states decide. Two nulls are equal. The zero
	 * behaviors compare a null as 0, with ZERO_FIRST and ZERO_LAST breaking the tie by putting the
	 * null first or last; SQL and NULL_FIRST put nulls first, and NULL_LAST puts them last.
	 */
	public int compareTo(Object pObject, NullBehavior nullHandling)
	{
        boolean thisIsNull = isNull();
        boolean thatIsNull = ((Value)pObject).isNull();
        boolean thisIsError = !isOK() && !thisIsNull;
        boolean thatIsError = !((Value)pObject).isOK() && !thatIsNull;

        boolean nullLargerThanError = (NullBehavior.ZERO == nullHandling || NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling || NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling
                                       || NullBehavior.ZERO_FIRST == nullHandling || NullBehavior.ZERO_LAST == nullHandling || NullBehavior.NULL_LAST == nullHandling);

        //p1 is error, p2 is valid
        if (thisIsError && ((Value)pObject).isOK()) return -1;
        //p1 is valid, p2 is error
        if (isOK() && thatIsError) return 1;

        //p1 is null, p2 is error
        if (thisIsNull && thatIsError) return nullLargerThanError ? 1 : getState().compareTo(((Value)pObject).getState());
        //p1 is error, p2 is null
        if (thisIsError && thatIsNull) return nullLargerThanError ? -1 : getState().compareTo(((Value)pObject).getState());

        //p1 is error, p2 is error
        if (thisIsError && thatIsError) return getState().compareTo(((Value)pObject).getState());

        if (thisIsNull && thatIsNull) return 0;

        if (NullBehavior.ZERO_FIRST == nullHandling)
        {
            if (thisIsNull)
            {
                int i = Double.compare(0, ((Value)pObject).getDouble());
                // Under ZERO_FIRST a null beside a real 0 still sorts first, so null against 0
                // gives -1 and null against -3 gives 1.
                return (i == 0) ? -1 : i;
            }

            if (thatIsNull)
            {
                int i = Double.compare(value, 0);
                return (i == 0) ? 1  : i;
            }
        }
        else if (NullBehavior.ZERO_LAST == nullHandling)
        {
            if (thisIsNull)
            {
                int i = Double.compare(0, ((Value)pObject).getDouble());
                return (i == 0) ? 1 : i;
            }

            if (thatIsNull)
            {
                int i = Double.compare(value, 0);
                return (i == 0) ? -1  : i;
            }
        }
        else if (NullBehavior.ZERO == nullHandling || NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling || NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling)
        {
            if (thisIsNull) return Double.compare(0, ((Value)pObject).getDouble());
            if (thatIsNull) return Double.compare(value, 0);
        }
        else if (NullBehavior.SQL == nullHandling || NullBehavior.NULL_FIRST == nullHandling)
        {
            //p1 is not null, p2 is null
            if (!thisIsNull && thatIsNull) return 1;
            //p1 is null, p2 is not null
            if (thisIsNull && !thatIsNull) return -1;
        }
        else if (NullBehavior.NULL_LAST == nullHandling)
        {
            //p1 is not null, p2 is null
            if (!thisIsNull && thatIsNull) return -1;
            //p1 is null, p2 is not null
            if (thisIsNull && !thatIsNull) return 1;
        }


        // The other operand is rescaled to this type before the int comparison, so 5 at scale 0
        // and 500 at scale 2 compare equal.
        int integer = ((Value)pObject).getInteger(dataType.getPrecision(),dataType.getScale());
		if (value == integer)
			return 0;
		else if (value > integer)
			return 1;
		else
			return -1;
	}

	public int compareTo(Object pObject) {
		return compareTo(pObject, NullBehavior.SQL);
	}
	
	public boolean equals(Object o)
	{
		if(this == o)
			return true;
		
		// Equality follows the SQL ordering, so two nulls are equal, and any exception thrown
		// while comparing unlike objects counts as unequal.
		try {
			return compareTo(o) == 0;
		} catch(ClassCastException e) { return false; } 
		  catch(ValueConversionException ex) { return false; }
		  catch(UnsupportedOperationException ex) { return false;}
		  
	}

	public int hashCode(){
	    if (!isOK()) {
            if(isNull())
                return NULL_STRING_HASH;
             else
                 return getState().hashCode();
	    }

        // Valid numbers hash through their scaled double, e.g. 500 at scale 2 hashes like 5.0.
        return Double.hashCode(getDouble());
	}

	/**
	 * Hashes integers, nulls and errors differently. A valid value hashes to
	 * the integer itself.
	 */
	public int fastHash() {
		if (!isOK()) {
			if (isNull())
				return NULL_STRING_HASH;
			else
				return getState().hashCode();
		}

		return value;
	}


    public BooleanValue sqlCompareTo(Object pObject) throws XQERuntimeException
    {

        // The argument must be an IntegerValue or this throws ClassCastException; a null or error
        // on either side yields UNKNOWN, in line with SQL's three-valued logic.
        IntegerValue other = (IntegerValue)pObject;
        if (isOK() && other.isOK())
        {
            if(value == other.getInteger(dataType.getPrecision(), dataType.getScale()))
                return BooleanValue.TRUE;
            return BooleanValue.FALSE;
        }
        return BooleanValue.UNKNOWN;
    }



	/**
	 * Only a negative n does anything: the last -n digits are removed toward zero, e.g. trunc(-2)
	 * turns 1257 into 1200 and -1257 into -1200; n of zero or more leaves the integer as it is.
	 */
	public void trunc(int n) {
		if (!isOK()) {
			return;
		}

		if (n < 0) {
			if (value != 0) {
				n = -n;
				int factor = 10;
				for(int i = 1; i < n;i++)
					factor *= 10;
				
				int mod = value % factor;
				value -= mod;
				return;
			}
		}
	}

	public void round(int n) {
		if (!isOK()) {
			return;
		}

		int tmp;

		tmp = value;
		if (n < 0) {
			if (tmp != 0) {
				n = -n;
				int factor = 10;
				for(int i = 1;i < n;i++)
					factor*=10;
				
				// Half of the factor is added away from zero before the low digits are cleared, so
				// round(-2) gives 1300 for 1250, 1200 for 1249 and -1300 for -1250.
				int rounder = 5 * (factor / 10);
				if (value < 0)
					rounder = -rounder;

				tmp += rounder;
				int mod = tmp % factor;
				tmp -= mod;
				value = tmp;

				return;
			}
		}
	}

	public void roundUp(int n) {
		if (!isOK()) {
			return;
		}

		int tmp;

		tmp = value;
		if (n < 0) {
			if (tmp != 0) {
				n = -n;
				int factor = 10;
				for(int i = 1;i < n;i++)
					factor*=10;
				
				// The lowest digits are cleared and the value is moved one more step away from
				// zero, unless those digits were already zero, e.g. roundUp(-2) on 1250 gives
				// 1300 and on 1200 stays 1200.
				int mod = tmp % factor;
				if (mod == 0)
					return;
				tmp -= mod;

				if (value > 0)
					value = tmp + factor;
				else
					value = tmp - factor;
				return;
			}
		}
	}

	public void roundDown(int n) {
		if (!isOK()) {
			return;
		}

		int tmp;

		tmp = value;
		if (n < 0) {
			if (tmp != 0) {
				n = -n;
				int factor = 10;
				for(int i = 1;i < n;i++)
					factor*=10;
				
				// Clearing the low digits moves toward zero, so roundDown(-2) gives 1200 for 1257
				// and -1200 for -1257.
				int mod = tmp % factor;
				tmp -= mod;

				value = (tmp);
				return;
			}
		}
	}

	public String getUnscaledString() {
		return Integer.toString(value);
	}

	public int sizeOf() {
		return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.INTEGER);
	}

	public void decode(XDataContext context, DataInput iStream)
			throws java.io.IOException {
		// The inherited state is read first, and the int follows only when that state is OK,
		// matching what encode writes.
		super.decode(context, iStream);
		if (isOK())
		{
			set(iStream.readInt());
		}
	}

	public void encode(XDataContext context, DataOutput oStream)
			throws java.io.IOException {
		// The write order must stay in step with decode: the state first, then the int only for OK
		// values.
		super.encode(context, oStream);
		if (isOK()) {
			oStream.writeInt(value);
		}
	}

	public static int getEncodedSize() {
		// Four extra bytes for the int written by encode.
		return Value.getEncodedSize() + 4;
	}
	
    public boolean isZero() {
        return isOK() && value == 0;
    }
    
    public static IntegerValue createOne(){
        return DataValueFactory.createIntegerValue(1);
    }

    public static IntegerValue createNegativeOne(){
        return DataValueFactory.createIntegerValue(-1);
    }

    /**
     * Check that the other value is exactly equivalent to this one.
     *
     * @param otherValue the value to compare with
     * @return true if the other value is exactly equivalent, otherwise false
     */
    public boolean exactlyEquivalent(Value otherValue)
    {
        boolean result = super.exactlyEquivalent(otherValue);
        if(result && isOK())
            result = value == ((IntegerValue)otherValue).value;
        return result;
    }

    /*
     * Write out the persisted data for the value.
     *
     * param ctx current persist context
     */
    public void persistData(XQEPersistContext ctx)
    {
        // The unscaled int is written as decimal text, whatever the state.
        ctx.data(Integer.toString(value));

    }
    /*
     * Restore the value persisted data.
     * param ctx current restore context
     * param node the DOM node
     */
    public void restoreData(XQERestoreContext ctx, Element node)
    {
        String text = node.getText();
        // Empty or absent text leaves the int untouched, and the state is not changed here.
        if(text != null && !text.isEmpty()) {
            value = Integer.parseInt(text);
        }
    }

    /* (non-Javadoc)
     * @see com.norbevia.xqe.data.values.Value#getScaledNumber()
     */
    @Override
    Number getScaledNumber() {
        // A scaled type yields a BigDecimal such as 12.34, and scale 0 yields an Integer, or null
        // when the value is null.
        if(getDataType().getScale() != 0) {
            return getBigDecimal();
        } else {
            return (Number)getObject();
        }
    }

	@Override
	public Object toJSON() {
		return getScaledNumber();
	}

}
