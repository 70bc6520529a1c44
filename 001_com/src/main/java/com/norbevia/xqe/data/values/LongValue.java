/*
 * Holds an exact number as a long of unscaled digits, read together with the data type's scale, so
 * that with scale 2 a stored 1234 stands for 12.34. The integral setters and set(String) store the
 * number as given, while the BigDecimal, float and double setters apply the type scale. getLong is
 * the shared rescaling step: it brings a value to a requested scale, and arithmetic, comparison
 * and set(IValue) all use it on the other operand so both sides are in the same units. Arithmetic
 * changes this instance in place. Encoding writes the long only when the state is OK, and decoding
 * reads it back in the same order.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.LongType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;
import com.norbevia.xqe.util.MathUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

import org.dom4j.Element;

public class LongValue extends ExactNumericValue
{
	static final long	serialVersionUID	= 7647274105530911872L;

	private static final int		TEN				= 10;
	/**
	 * Unscaled digits; only meaningful while the state is OK, since null or error states leave
	 * whatever was last stored.
	 */
	protected long value;

	LongValue(LongType aDataType)
	{
		super(aDataType);
	}

	@Override
	public void set(IValue v)
	{
		super.set(v);
		// The source is asked for its long at this type's scale, so its digits are rescaled into
		// this type's units; a null or non-OK source leaves value untouched.
		Value theValue = (Value) v;
		if (theValue != null && theValue.isOK())
			value = theValue.getLong(19, dataType.getScale());
	}

	@Override
	public void set(String sValue) throws ValueConversionException
	{
		// An empty string and the literal text "null" both become SQL null rather than a parse
		// error.
		if (sValue == null || sValue.compareTo("") == 0 || sValue.compareTo("null") == 0) {
			setNull();
		} else {
			long parsed;

			try {
				// The parsed number is stored as raw unscaled digits without applying the type
				// scale.
				parsed = Long.parseLong(sValue);
			}
			catch (NumberFormatException e) {
				throw new ValueConversionException(
						XQEMessageKeys.DAT_GeneralConversionError, e, "string", sValue, "long");
			}
			value = parsed;
			setNotNull();
		}
	}

	/**
	* @param bValue - input
	*/
	@Override
	public void set( byte bValue )
	{
		this.value = bValue;
		setNotNull();
	}

	/**
	 * @param sValue - input
	 */
	@Override
	public void set( short sValue )
	{
		this.value = sValue;
		setNotNull();
	}

	/**
	 * @param iValue - input
	 */
	@Override
	public void set( int iValue )
	{
		this.value = iValue;
		setNotNull();
	}

	/**
	 * @param lValue - input
	 */
	@Override
	public void set( long lValue )
	{
		// Like the other integral setters, the argument becomes the unscaled digits directly and
		// the value is marked not null.
		this.value = lValue;
		setNotNull();
	}


	/**
	 * @param dValue - input
	 * @throws ValueConversionException on overflow
	 */
	@Override
	public void set( BigDecimal dValue ) throws ValueConversionException
	{
		if( dValue == null )
			setNull();
		else
		{
			// Inputs outside the long range are rejected before casting; the == 1 and == -1 tests
			// work because BigDecimal.compareTo returns only -1, 0 or 1.
			if (dValue.compareTo (DecimalValue.DEC2LONG_UPPERBOUND) == 1 ||
					dValue.compareTo (DecimalValue.DEC2LONG_LOWERBOUND) == -1) {
				throw new ValueConversionException( XQEMessageKeys.DAT_GeneralConversionError, "decimal", dValue.toString(), "long" );
			}
			// Casting with RoundingMode.DOWN truncates extra fraction digits toward zero, and the
			// cast result's unscaled digits are what gets stored.
			BigDecimal bd = this.cast( dValue, this.dataType.getPrecision(), this.dataType.getScale(), RoundingMode.DOWN );
			this.value = bd.unscaledValue().longValue();
			setNotNull();
		}
	}


	/**
	 * @param fValue - input
	 * @throws ValueConversionException on overflow
	 */
	@Override
	public void set( float fValue ) throws ValueConversionException
	{
		if( fValue > 9.223372E18F || fValue < -9.223372E18F )
			throw new ValueConversionException( XQEMessageKeys.DAT_GeneralConversionError, "float", Float.toString( fValue ), "long" );
		// With a nonzero scale the float is multiplied by the pow10 factor and then truncated by
		// the cast, whereas set(double) rounds with Math.round in the same case.
		int scale = dataType.getScale();
		if (scale != 0)
			this.value = (long) (fValue * MathUtil.pow10(scale));
		else
			this.value = (long) fValue;
		setNotNull();
	}


	/**
	 * @param dValue - input
	 * @throws ValueConversionException on overflow
	 */
	@Override
	public void set( double dValue ) throws ValueConversionException
	{
		if( dValue > 9.223372036854776E18 || dValue < -9.223372036854776E18 )
			throw new ValueConversionException( XQEMessageKeys.DAT_GeneralConversionError, "double", Double.toString( dValue ), "long" );
		// A nonzero scale rounds the scaled product to the nearest long, but scale 0 truncates
		// through the cast, so fractions are handled differently depending on the type.
		int scale = dataType.getScale();
		if (scale != 0)
			this.value = Math.round(dValue * MathUtil.pow10(scale));
		else
			this.value = (long) dValue;
		setNotNull();
	}

	@Override
	public Object getObject()
	{
		if (isNull())
			return null;

		return value;
	}

	/**
	 * @return the scaled value as a string, or null if the value is null
	 */
	@Override
	public String getString()
	{
		if (isNull())
			return null;


		String result;
		// Scale 0 prints the raw digits. A negative scale multiplies by the pow10 factor. A
		// positive scale divides and formats the result as a double, so the text follows
		// Double.toString rules, including scientific notation at magnitudes of 10^7 and above.
		int scale = dataType.getScale();
		if (scale == 0)
			result = this.getUnscaledString();
		else if (scale < 0) {
			result = new BigInteger (String.valueOf(this.value * (long) MathUtil.pow10(-scale))).toString();
		}
		else
			result = Double.toString(this.value / MathUtil.pow10(scale));

		return result;
	}

	/**
	 * @param precision - requested precision
	 * @param scale - requested scale
	 * @return short from the value
	 * @throws ValueConversionException on overflow
	 */
	@Override
	public short getShort(int precision, int scale)
	{
		// The value is rescaled through getLong first and only then range-checked against smallint
		// bounds; the error text reports the stored unscaled digits.
		long temp = getLong(precision, scale);
		if (temp > 32767L || temp < -32768L)
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "long", Long.toString(this.value), "smallint");
		return (short)temp;
	}

	/**
	 * @param precision - requested precision
	 * @param scale - requested scale
	 * @return int from the value
	 * @throws ValueConversionException on overflow
	 */
	@Override
	public int getInteger(int precision, int scale)
	{
		// Same approach as getShort, with int bounds.
		long temp = getLong(precision, scale);
		if (temp > Integer.MAX_VALUE || temp < Integer.MIN_VALUE)
			throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "long", Long.toString(this.value), "integer");
		return (int)temp ;
	}

	@Override
	public long getLong(int precision, int scale)
	{
		// diff is the requested scale minus this type's scale. A positive diff multiplies by
		// LONG_SCALE_VALUES[diff], guarded so the product stays within long range and throwing
		// otherwise. A negative diff divides, truncating toward zero, and gives 0 when the shift
		// is beyond the table. Precision is not consulted, and zero is zero at any scale.
		int diff = scale - dataType.getScale();
		if (diff == 0 || value == 0) // if the value is zero, we just need a long zero
			return value;
		else if (diff > 0) {
			// essentially, check to see that we wont overflow if we up the scale
			if (diff < ExactNumericValue.LONG_SCALE_VALUES.length && value <= (Long.MAX_VALUE /  ExactNumericValue.LONG_SCALE_VALUES[diff]) && value >= (Long.MIN_VALUE / ExactNumericValue.LONG_SCALE_VALUES[diff])) {
				return value * ExactNumericValue.LONG_SCALE_VALUES[diff];
			}
			else {
				throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "long", Long.toString(value), "long");
			}
		}
		else {
			// lower the scale...
			if (-diff >= ExactNumericValue.LONG_SCALE_VALUES.length)
				return 0;
			else
				return value / ExactNumericValue.LONG_SCALE_VALUES[-diff];
		}
	}

	@Override
	public BigDecimal getBigDecimal( final int precision, final int scale )
	{
		if( isNull() ) {
			return null;
		} else {
			// BigDecimal.valueOf(value, scale) means value × 10^-scale, so 1234 at scale 2 is
			// 12.34; this is then cast to the requested precision and scale.
			final BigDecimal d = BigDecimal.valueOf(value, getDataType().getScale());
			return cast(d, precision, scale);
		}
	}

	@Override
	public float getFloat()
	{
		return (float) getDouble();
	}


	@Override
	public double getDouble()
	{
		// Scale 0 widens the long directly; otherwise the digits are divided by the pow10 factor.
		int scale = dataType.getScale();
		if (scale == 0)
			return (double) value;
		else
			return value / MathUtil.pow10(scale);
	}

	
	@Override
	public Object copy()
	{
		LongValue v = new LongValue((LongType) dataType);
		v.copyFrom(this);
		return v;
	}


	@Override
	public void add (IValue nValue) throws ValueArithmeticException
	{
		if( !validateStates( nValue ) )
			return;
		// The other operand is rescaled to this type's scale so both addends are in the same
		// unscaled units.
		long otherLong = ((Value) nValue).getLong(dataType.getPrecision(), dataType.getScale());
		long result = this.value + otherLong;
		// Overflow can only happen when both operands fall on the same side of zero and the sum's
		// sign flips. For example, Long.MAX_VALUE + 1 wraps to negative and throws, and
		// Long.MIN_VALUE + (-1) wraps to Long.MAX_VALUE and throws.
		if ((value > 0) == (otherLong > 0) && (result > 0) != (value > 0))
			throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericOverflowError, Long.toString (value), "+",
				Long.toString (otherLong), "long");
		this.value = result;

	}

	@Override
	public void subtract (IValue nValue) throws ValueArithmeticException
	{
		if( !validateStates( nValue ) )
			return;
		long otherLong = ((Value) nValue).getLong(dataType.getPrecision(), dataType.getScale());
		long result = this.value - otherLong;
		// Subtraction can only overflow when the operands fall on opposite sides of zero;
		// Long.MIN_VALUE - 1 wraps to Long.MAX_VALUE and is caught because the result's sign
		// differs from value's.
		if ((value > 0) != (otherLong > 0) && (result > 0) != (value > 0))
			throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericUnderflowError, Long.toString (value), "-",
				Long.toString (otherLong), "long");
		this.value = result;
	}


	@Override
	public void multiply (IValue nValue) throws ValueArithmeticException
	{
		if( !validateStates( nValue ) )
			return;
		long otherLong = ((Value) nValue).getLong(dataType.getPrecision(), dataType.getScale());
		long result = this.value * otherLong;
		// Overflow is detected by dividing the wrapped product back. For example, 2^62 × 4 wraps
		// to 0, and 0 / 2^62 is not 4, so it throws. The value != 0 guard keeps the check from
		// dividing by zero.
		if (value != 0 && otherLong != result / value)
			throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericOverflowError, Long.toString (value), "*",
				Long.toString (otherLong), "long");
		this.value = result;
	}


	@Override
	public void divide (IValue nValue) throws ValueArithmeticException
	{
		if( !validateStates( nValue ) )
			return;
		long denominator = ((Value) nValue).getLong(dataType.getPrecision(), dataType.getScale());
		// Long.MIN_VALUE / -1 is the only quotient that cannot be represented, so it is rejected
		// along with division by zero; all other quotients truncate toward zero.
		if( denominator == 0 )
			throw new ValueArithmeticException( XQEMessageKeys.DAT_DivisionByZero );
		if (value == Long.MIN_VALUE && denominator == -1)
			throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericOverflowError, Long.toString (value), "/",
				"-1", "long");
		value = value / denominator;
	}


	@Override
	public void mod (IValue nValue)
	{
	   	if( !validateStates( nValue ) )
	   		return;
		long otherLong = ((Value) nValue).getLong(dataType.getPrecision(), dataType.getScale());
		// A zero divisor leaves value unchanged instead of raising an error; Java's % gives the
		// result the sign of the dividend.
		if( otherLong != 0 )
			value = value % otherLong;
	}


	@Override
	public void abs()
	{
		// Null and error states are left as they are; Long.MIN_VALUE has no positive counterpart
		// and comes back unchanged from abs.
		if (isOK())
			value = java.lang.StrictMath.abs(value);
	}


	@Override
	public int sign()
	{
		// Null and error states report 0, the same as a real zero.
		if (isOK()) {
			if (value > 0)
				return 1;
			else if (value < 0)
				return -1;
			else
				return 0;
		}
		else {
			return 0;
		}
	}


	/**
	 *
	 * @param pObject
	 * @return -1 , 0, or +1 as this value `compares` to the passed in value, using SQL null handling
	 * @todo Cast performed without check. Must check DataTypes prior to doing a compareTo.
	 */
	@Override
	public int compareTo(final Object pObject)
	{
		return compareTo (pObject, NullBehavior.SQL);
	}

	@Override
	public int compareTo(final Object pObject, final NullBehavior nullHandling)
	{
		// Ordering: errors sort below valid values, and two errors order by their state. Null
		// against error depends on the behaviour. Null against a valid value is placed first or
		// last, or treated as zero, according to nullHandling, and valid values compare after
		// rescaling.
		final Value pValue = (Value) pObject;
		long thisValue = this.value;
		long thatValue = 0;


		boolean thisIsNull = this.isNull();
		boolean thatIsNull = pValue.isNull();
		boolean thisIsError = !this.isOK() && !thisIsNull;
		boolean thatIsError = !pValue.isOK() && !thatIsNull;

		// The zero-substituting behaviours and NULL_LAST place a null above an error; the other
		// behaviours fall back to comparing the two states.
		final boolean nullLargerThanError =
				NullBehavior.ZERO ==  nullHandling ||
				NullBehavior.ZERO_STABLE_ELSE_FIRST ==  nullHandling ||
				NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling ||
				NullBehavior.ZERO_FIRST == nullHandling ||
				NullBehavior.ZERO_LAST == nullHandling ||
				NullBehavior.NULL_LAST == nullHandling;

		//Error(s) are always less than valid values
		if (thisIsError && pValue.isOK())
			return -1;
		else if (this.isOK() && thatIsError)
			return 1;

		else if (thisIsNull && thatIsError)  {
			if (nullLargerThanError)
				return 1;
			else
				return this.getState().compareTo(pValue.getState());
		}
		else if (thisIsError && thatIsNull) {
			if (nullLargerThanError)
				return -1;
			else
				return this.getState().compareTo(pValue.getState());
		}

		//Error vs error
		else if (thisIsError && thatIsError)
			return this.getState().compareTo(pValue.getState());

		// null vs null
		if (thisIsNull == true && thatIsNull == true)
			return 0;
		else if (thisIsNull == true)
		{
			// Under ZERO_FIRST and ZERO_LAST a null still sorts before or after a genuine zero
			// instead of tying. For example, null versus 0 with ZERO_FIRST returns -1.
			thatValue = pValue.getLong(dataType.getPrecision(), dataType.getScale());
			if( thatValue == 0 ) {
				if (NullBehavior.ZERO_FIRST == nullHandling) {
					return -1;
				} else if (NullBehavior.ZERO_LAST == nullHandling) {
					return 1;
				}
			}
			if (NullBehavior.ZERO ==  nullHandling ||
					NullBehavior.ZERO_STABLE_ELSE_FIRST ==  nullHandling ||
					NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling ||
					NullBehavior.ZERO_FIRST == nullHandling ||
					NullBehavior.ZERO_LAST == nullHandling) {
				thisValue = 0;
			} else if (nullHandling == NullBehavior.SQL || NullBehavior.NULL_FIRST == nullHandling) {
				return -1;
			} else if (NullBehavior.NULL_LAST == nullHandling) {
				return 1;
			}
		}
		else if (thatIsNull == true) {
			// Mirror of the null-this branch with the signs reversed.
			thisValue = this.value;
			if( thisValue == 0 ) {
				if (NullBehavior.ZERO_FIRST == nullHandling) {
					return 1;
				} else if (NullBehavior.ZERO_LAST == nullHandling) {
					return -1;
				}
			}
			if (NullBehavior.ZERO ==  nullHandling ||
					NullBehavior.ZERO_STABLE_ELSE_FIRST ==  nullHandling ||
					NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling ||
					NullBehavior.ZERO_FIRST == nullHandling ||
					NullBehavior.ZERO_LAST == nullHandling) {
				thatValue = 0;
			} else if (nullHandling == NullBehavior.SQL || NullBehavior.NULL_FIRST == nullHandling) {
				return 1;
			} else if (NullBehavior.NULL_LAST == nullHandling) {
				return -1;
			}
		}
		else {
			thisValue = this.value;
			// The other value is rescaled to this type's scale before the numeric comparison.
			thatValue = pValue.getLong(dataType.getPrecision(), dataType.getScale());
		}
		if( thisValue == thatValue )
			return 0;
		else if( thisValue > thatValue )
			return 1;
		else
			return -1;
	}

	@Override
	public boolean equals(final Object o) {
	// Equality is compareTo with SQL null handling, so two nulls are equal and values at different
	// scales are equal when they match after rescaling.
	return (this.compareTo(o) == 0);
	}


	@Override
	public int hashCode()
	{
		// OK values hash the long widened to a double, while fastHash hashes the long itself, so
		// the two methods give different codes for the same value.
		if( !isOK() )
		{
		    if (isNull())
		      return NULL_STRING_HASH;
		    else
		      return getState().hashCode();
		}
		else
		  return Double.hashCode(value);
	}

	@Override
	public int fastHash()
	{
		if( !isOK() )
		{
			if (isNull())
				return NULL_STRING_HASH;
			return getState().hashCode();
		}
		else
		  return Long.hashCode(value);
	}

	public com.norbevia.xqe.data.values.BooleanValue sqlCompareTo (Object pObject)
	{
		// This is three-valued equality: UNKNOWN when either side is null or in error, otherwise
		// TRUE or FALSE on the rescaled digits.
		LongValue other = (LongValue) pObject;
		if (this.isOK() == true && other.isOK() == true) {
			if (this.value == other.getLong(dataType.getPrecision(), dataType.getScale()))
				return com.norbevia.xqe.data.values.BooleanValue.TRUE;
			return com.norbevia.xqe.data.values.BooleanValue.FALSE;
		}
		return com.norbevia.xqe.data.values.BooleanValue.UNKNOWN;
	}


	/**
	 * truncate the precision of the current number.
	 *
	 * @param n
	 *            The precision for which the current number must be truncated.
	 */
	@Override
	public void trunc(int n) {
		// Only a negative n acts, clearing the last -n unscaled digits toward zero. For example, n
		// = -2 gives shiftFactor 100, so 1234 becomes 1200 and -1234 becomes -1200, because %
		// keeps the dividend's sign.
		if (!isOK())
			return;

		if (n < 0 && value != 0) {
			n = -n;
			int shiftFactor = 10;
			for (int i = 1; i < n; i++) {
				shiftFactor = shiftFactor * 10;
			}
			long mod;
			mod = value % shiftFactor;
			value = value - mod;
		} else {
			return;
		}
	}

	/**
	 * round up or down the precision of the current number based on the given
	 * precison and the number at nTH precision position
	 *
	 * @param n
	 *            The precision to which the current number must be rounded.
	 */
	@Override
	public void round(int n) {
		if (!isOK())
			return;

		long mod;
		long tmp = value;
		// Half of shiftFactor, signed like value, is added before truncating, which rounds half
		// away from zero. With n = -2, 1250 becomes 1300, 1249 becomes 1200 and -1250 becomes
		// -1300.
		if (n < 0 && tmp != 0) {
			n = -n;
			int shiftFactor = 10;
			for (int i = 1; i < n; i++) {
				shiftFactor *= 10;
			}
			int roundFactor;
			if (value > 0) {
				roundFactor = 5 * (shiftFactor / 10);
			} else {
				roundFactor = -5 * (shiftFactor / 10);
			}
			tmp = tmp + roundFactor;
			mod = tmp % shiftFactor;
			value = tmp - mod;
		} else {
			return;
		}
	}

	/**
	 * round up the current number to the given precison.
	 *
	 * @param n
	 *            The precision to which the current number must be rounded.
	 */
	@Override
	public void roundUp(int n) {
		if (!isOK())
			return;

		long mod;
		long tmp = value;
		// Digits are truncated and then one shiftFactor is stepped away from zero, so with n = -2,
		// 1234 becomes 1300 and -1234 becomes -1300.
		if (n < 0 && tmp != 0) {
			n = -n;
			int shiftFactor = 10;
			for (int i = 1; i < n; i++) {
				shiftFactor *= 10;
			}
			mod = tmp % shiftFactor;
			tmp = tmp - mod;
			if (value > 0) {
				value = tmp + shiftFactor;
			} else {
				value = tmp - shiftFactor;
			}
		} else {
			return;
		}
	}

	/**
	 * round down the current number to the given precison.
	 *
	 * @param n
	 *            The precision to which the current number must be rounded.
	 */
	@Override
	public void roundDown (int n)
	{
		if (!isOK()) 
			return;

		long mod;
		long tmp = value;
		// This works the same way as trunc, moving toward zero, so -1234 with n = -2 becomes
		// -1200.
		if (n < 0 && tmp != 0) {
			n = -n;
			int shiftFactor = 10;
			for (int i = 1; i < n; i++) {
				shiftFactor = shiftFactor * 10;
			}
			mod = tmp % shiftFactor;
			value = tmp - mod;
		} else {
			return;
		}
	}



	@Override
	public void encode( XDataContext context, DataOutput oStream) throws IOException
	{
		// The superclass writes the state first; decode must read it back in the same order,
		// because the 8-byte long follows only for OK values.
		super.encode( context, oStream);
		if ( isOK() )
			oStream.writeLong(value);
	}

	static public int getEncodedSize()
	{
		// This is the base size plus the 8 bytes of the long, which is the size of an OK value;
		// null or error values encode without those bytes.
		return Value.getEncodedSize() + 8;
	}

	@Override
	public void decode( XDataContext context, DataInput iStream ) throws IOException
	{
		super.decode( context, iStream);
		// The value goes through set(long), which also marks it not null.
		if ( isOK() )
			this.set( iStream.readLong());
	}

	@Override
	public String getUnscaledString()
	{
		return Long.toString(value);
	}


	@Override
	public int sizeOf()
	{
		return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.LONG);
	}


	@Override
	public boolean isZero()
	{
		// Null and error states are never zero.
		return isOK()?value == 0:false;
	}

	@Override
	public boolean exactlyEquivalent( Value otherValue )
	{
		boolean result = super.exactlyEquivalent(otherValue);

		// Raw unscaled digits are compared only after the superclass has judged the two values
		// equivalent, so scale is not reapplied here.
		if (result == true && this.isOK() == true) {
			result = this.value == ((LongValue) otherValue).value ;
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void persistData(XQEPersistContext ctx)
	{
		// The unscaled digits are written as decimal text.
		ctx.data(Long.toString(this.value));
	}


	/** {@inheritDoc} */
	@Override
	public void restoreData(XQERestoreContext ctx, Element node)
	{
		String text = node.getText();
		// an element without contents is ignored
		if ((text != null) && (!text.isEmpty())) {
			// Text is parsed back into the unscaled digits; this method leaves the null state to
			// other code.
			this.value = Long.parseLong(text);
		}
	}


	/**
	 * Helper method to get a scaled number
	 *
	 * @return number scaled to current scale
	 */
	@Override
	Number getScaledNumber() {
		// A nonzero scale yields a BigDecimal carrying the fraction, while scale 0 yields the
		// boxed Long, or null when the value is null.
		if (getDataType().getScale() != 0) {
			return getBigDecimal();
		} else {
			return (Number) getObject();
		}
	}

	@Override
	public Object toJSON()
	{
		return getScaledNumber();

	}
}
