/*
 * Holds a fixed-precision decimal as a BigDecimal and enforces the declared type's limit on
 * integer digits. Setters and arithmetic operations mostly follow one path: convert or compute,
 * rescale to the type's scale with a rounding mode, then test the result against cached powers of
 * ten indexed by precision minus scale, often retrying at scale zero before throwing an overflow
 * error. Readers convert to narrower Java types only inside fixed bounds, and comparison ranks
 * error, null and numeric states by a NullBehavior mode. The value is serialized through an
 * encode/decode binary pair and a persistData/restoreData text pair, and each pair must keep its
 * write and read order in step.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.NullBehavior;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.dom4j.Element;

public class BigDecimalValue extends DecimalValue {
	static final long serialVersionUID = 8966504082800168934L;
	/**
	 * The number itself; it is meaningful only while the value is in the OK state.
	 */
	protected BigDecimal value;
	protected final static BigDecimal ZERO = new BigDecimal(0);

	/**
	 * Leading digit used by createLargestUnscaledBigDecimal to build the powers of ten.
	 */
	private static final String ONE = "1";
	/**
	 * Divisor and threshold for the digit-counting loop that notWithinRange uses above index 256.
	 */
	private static final BigDecimal VALUE10 = new BigDecimal("10");
	private static final BigDecimal VALUE1 = new BigDecimal("1");

	private static final BigDecimal DEC2SHORT_UPPERBOUND = new BigDecimal(
			32768.0);
	private static final BigDecimal DEC2SHORT_LOWERBOUND = new BigDecimal(
			-32769.0);
	/**
	 * Exclusive bounds for getFloat, set to plus and minus Float.MAX_VALUE.
	 */
	private static final BigDecimal DEC2FLT_UPPERBOUND = new BigDecimal(
			Float.MAX_VALUE);
	private static final BigDecimal DEC2FLT_LOWERBOUND = new BigDecimal(
			-Float.MAX_VALUE);

	/**
	 * Index i holds 10^i (positive here, negated in the lower table), so index 3 holds 1000 and
	 * -1000; index 0 holds 1 and -1.
	 */
	private static final BigDecimal[] CACHEDUPPERPRECISION = initCachedDecimalMaxes(1);
	private static final BigDecimal[] CACHEDLOWERPRECISION = initCachedDecimalMaxes(-1);

	/**
	 * Number of integer digits the type allows, used as the index into the cached bounds;
	 * precision 5 and scale 2 give 3, so 999.99 fits and 1000.00 overflows.
	 */
	private int decMaxIndex;

	/**
	 * Builds 257 entries so every index from 0 to 256 is precomputed once at class load.
	 */
	private static BigDecimal[] initCachedDecimalMaxes(int sign) {
		BigDecimal[] b = new BigDecimal[257];
		for (int i = 0; i <= 256; i++)
			b[i] = createLargestUnscaledBigDecimal(i, sign);
		return b;
	}

	/**
	 * Returns sign times 10^precision by writing a 1 followed by precision zeros; precision 3 and
	 * sign -1 give "-1000".
	 */
	private static BigDecimal createLargestUnscaledBigDecimal(int precision,
			int sign) {
		StringBuilder buf = new StringBuilder();

		if (precision == 0) {
			return new BigDecimal(Integer.toString(sign));
		}
		else if (sign == 1)
			buf.append(ONE);
		else
			buf.append("-").append(ONE);
		for (int i = 0; i < precision; i++) {
			buf.append("0").toString();
		}
		return new BigDecimal(buf.toString());
	}

	/**
	 * Returns true when aValue's integer part needs more than cacheIndex digits, that is when
	 * aValue >= 10^cacheIndex or aValue <= -10^cacheIndex.
	 */
	public static boolean notWithinRange(int cacheIndex, BigDecimal aValue) {
		if (cacheIndex <= 256)
			return ((aValue.compareTo(CACHEDUPPERPRECISION[cacheIndex]) != -1) || (aValue
					.compareTo(CACHEDLOWERPRECISION[cacheIndex]) != 1));
		else {
			// Beyond the cache, the digits are counted instead: the absolute value is divided by
			// 10 with truncation up to cacheIndex times, and it is in range as soon as it drops
			// below 1. With cacheIndex 300, 12345 drops to 0 after five divisions; zero is in
			// range after one.
			BigDecimal absValue = aValue.abs();

			BigDecimal tmp = null;
			boolean notWithinRange = true;
			for (int i = 0; i < cacheIndex; i++) {
				tmp = absValue.divide(VALUE10, BigDecimal.ROUND_DOWN);
				absValue = tmp;
				if (absValue.compareTo(VALUE1) == -1) {
					notWithinRange = false;
					break;
				}
			}
			return notWithinRange;
		}
	}

	public static BigDecimal getScaledValue(BigDecimal b, int scale,
			int roundMode) {
		return b.setScale(scale, roundMode);
	}

	protected BigDecimalValue(DecimalType aDataType) {
		super(aDataType);
		this.decMaxIndex = aDataType.getPrecision() - aDataType.getScale();
	}

	@Override
	public void set(IValue v) throws ValueConversionException {
		super.set(v);
		// Only an OK source is converted; for a null or non-OK source nothing past super.set runs
		// here.
		Value theValue = (Value) v;

		if ((theValue != null) && (theValue.isOK())) {
			// The source converts itself to this type's precision and scale before set(BigDecimal)
			// applies the range check.
			BigDecimal b = theValue.getBigDecimal(getPrecision(), getScale());
			set(b);
			copyStateFrom(theValue);

		}
	}

	@Override
	public void set(String aValue) throws ValueConversionException {
		// Null, the empty string and the literal text "null" all make this value null instead of
		// raising an error.
		if ((aValue != null) && (aValue.compareTo("") != 0)
				&& (aValue.compareTo("null") != 0)) {
			DecimalFormat df = (DecimalFormat) NumberFormat
					.getNumberInstance(Locale.US);
			df.setParseBigDecimal(true);
			aValue = aValue.trim();
			// The leading '+' is dropped before parsing because the US number format rejects it.
			// A blank string becomes empty after trimming, so it is checked before charAt(0) and
			// then rejected by the parser.
			if (!aValue.isEmpty() && aValue.charAt(0) == '+') {
				aValue = aValue.substring(1);
			}
			BigDecimal b;
			try {
				b = (BigDecimal) df.parse(aValue);
			} catch (Exception e) {
				throw new ValueConversionException(
						XQEMessageKeys.DAT_GeneralConversionError, e, "string",
						aValue, "decimal");
			}
			// Mode 1 is ROUND_DOWN, so extra fraction digits are cut off: 12.349 at scale 2
			// becomes 12.34.
			b = getScaledValue(b, getScale(), 1);

			if (notWithinRange(this.decMaxIndex, b)) {
				// When the scaled value overflows, the check is retried at scale 0 before failing;
				// a value that passes the retry is stored with scale 0 instead of the type's
				// scale.
				b = getScaledValue(b, 0, 1);
				if (notWithinRange(this.decMaxIndex, b)) {
					throw new ValueConversionException(
							XQEMessageKeys.DAT_DecimalOverflowError, aValue,
							Integer.toString(getPrecision()),
							Integer.toString(getScale()));
				}
			}
			this.value = b;
			setNotNull();
		} else {
			setNull();
		}
	}

	@Override
	public void set(short aValue) {
		// Short, int and long have no fraction, so scaling only appends zeros and an overflow is
		// thrown without a scale-0 retry.
		BigDecimal b = new BigDecimal(Short.toString(aValue));
		b = getScaledValue(b, getScale(), 1);
		if (notWithinRange(this.decMaxIndex, b)) {
			throw new ValueConversionException(
					XQEMessageKeys.DAT_DecimalOverflowError,
					Short.toString(aValue), Integer.toString(getPrecision()),
					Integer.toString(getScale()));
		}
		this.value = b;
		setNotNull();
	}

	@Override
	public void set(int aValue) {
		BigDecimal b = new BigDecimal(Integer.toString(aValue));
		b = getScaledValue(b, getScale(), 1);
		if (notWithinRange(this.decMaxIndex, b)) {
			throw new ValueConversionException(
					XQEMessageKeys.DAT_DecimalOverflowError,
					Integer.toString(aValue), Integer.toString(getPrecision()),
					Integer.toString(getScale()));
		}
		this.value = b;
		setNotNull();
	}

	@Override
	public void set(long aValue) {
		BigDecimal b = new BigDecimal(Long.toString(aValue));
		b = getScaledValue(b, getScale(), 1);
		if (notWithinRange(this.decMaxIndex, b)) {
			throw new ValueConversionException(
					XQEMessageKeys.DAT_DecimalOverflowError, Long.toString(aValue),
					Integer.toString(getPrecision()), Integer.toString(getScale()));
		}
		this.value = b;
		setNotNull();
	}

	@Override
	public void set(BigDecimal aValue) {
//		If the precision is Integer.MAX_VALUE then the data type does not have any precision 
//		limitations, and we will not apply any rounding or checking to the decimal value. 
		if (aValue == null) {
			setNull();
			return;
		}
		else if (dataType.getPrecision() == Integer.MAX_VALUE){
			this.value = aValue;
			setNotNull();
			return;
		}

		// The cast result goes through the same overflow check and scale-0 retry as the other
		// setters.
		BigDecimal b = cast(aValue);

		if (notWithinRange(this.decMaxIndex, b)) {
			b = getScaledValue(b, 0, 1);
			if (notWithinRange(this.decMaxIndex, b)) {
				throw new ValueConversionException(
						XQEMessageKeys.DAT_DecimalOverflowError, aValue.toString(),
						Integer.toString(getPrecision()), Integer.toString(getScale()));
			}
		}
		this.value = b;
		setNotNull();
	}

	@Override
	public void set(float aValue) {
		// new BigDecimal(float) keeps the exact binary value, so 0.1f starts as
		// 0.100000001490116119384765625 before truncation to the type's scale.
		BigDecimal b = new BigDecimal(aValue);
		b = getScaledValue(b, getScale(), 1);
		if (notWithinRange(this.decMaxIndex, b)) {
			b = getScaledValue(b, 0, 1);
			if (notWithinRange(this.decMaxIndex, b)) {
				throw new ValueConversionException(
						XQEMessageKeys.DAT_DecimalOverflowError,
						Float.toString(aValue), Integer.toString(getPrecision()),
						Integer.toString(getScale()));
			}

		}
		this.value = b;
		setNotNull();
	}

	@Override
	public void set(double aValue) {
		// Infinities and NaN have no decimal form and are rejected before BigDecimal conversion
		// would throw.
		if ((aValue == (1.0D / 0.0D)) || (aValue == (-1.0D / 0.0D))
				|| (Double.isNaN(aValue)))
			throw new ValueConversionException(
					XQEMessageKeys.DAT_GeneralConversionError, "double",
					Double.toString(aValue), "decimal");
		// valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than its binary
		// expansion.
		BigDecimal b = BigDecimal.valueOf(aValue);

		// Mode 5 is ROUND_HALF_DOWN, unlike the truncation used elsewhere; 2.345 at scale 2
		// becomes 2.34.
		b = getScaledValue(b, getScale(), 5);
		if (notWithinRange(this.decMaxIndex, b)) {
			b = getScaledValue(b, 0, 5);
			if (notWithinRange(this.decMaxIndex, b)) {
				throw new ValueConversionException(
						XQEMessageKeys.DAT_DecimalOverflowError,
						Double.toString(aValue),
						Integer.toString(getPrecision()),
						Integer.toString(getScale()));
			}
		}
		this.value = b;
		setNotNull();
	}

	@Override
	public Object getObject() {
		if (isNull()) {
			return null;
		}
		// Returns a copy cast to this type's own precision and scale rather than the stored field.
		return getBigDecimal(getPrecision(), getScale());
	}

	@Override
	public String getString() {
		if (isNull()) {
			return null;
		}
		return this.value.toPlainString();
	}

	@Override
	public short getShort(int precision, int scale)
			throws ValueConversionException {
		// The bounds are exclusive, and the result is the unscaled integer of the cast value, so
		// it equals the whole-number part only when the cast yields scale 0.
		if ((this.value.compareTo(DEC2SHORT_UPPERBOUND) == -1)
				&& (this.value.compareTo(DEC2SHORT_LOWERBOUND) == 1)) {
			BigDecimal bd = cast(this.value, precision, scale,
					RoundingMode.DOWN);
			return bd.unscaledValue().shortValue();
		}

		throw new ValueConversionException(
				XQEMessageKeys.DAT_GeneralConversionError, "decimal",
				this.value.toString(), "smallint");
	}

	@Override
	public int getInteger(int precision, int scale)
			throws ValueConversionException {
		if ((this.value.compareTo(DEC2INT_UPPERBOUND) == -1)
				&& (this.value.compareTo(DEC2INT_LOWERBOUND) == 1)) {
			BigDecimal bd = cast(this.value, precision, scale,
					RoundingMode.DOWN);
			return bd.unscaledValue().intValue();
		}
		throw new ValueConversionException(
				XQEMessageKeys.DAT_GeneralConversionError, "decimal",
				this.value.toString(), "integer");
	}

	@Override
	public long getLong(int precision, int scale)
			throws ValueConversionException {
		if ((this.value.compareTo(DEC2LONG_UPPERBOUND) == -1)
				&& (this.value.compareTo(DEC2LONG_LOWERBOUND) == 1)) {
			BigDecimal bd = cast(this.value, precision, scale,
					RoundingMode.DOWN);
			return bd.unscaledValue().longValue();
		}
		throw new ValueConversionException(
				XQEMessageKeys.DAT_GeneralConversionError, "decimal",
				this.value.toString(), "long");
	}

	@Override
	public BigDecimal getBigDecimal() {
		if (isNull()) {
			return null;
		}
		return this.value;
	}

	@Override
	public BigDecimal getBigDecimal(int precision, int scale) {
		if (isNull()) {
			return null;
		}
		return cast(this.value, precision, scale);
	}

	@Override
	public float getFloat() throws ValueConversionException {
		// Exclusive bounds of plus and minus Float.MAX_VALUE keep floatValue from producing an
		// infinity.
		if ((this.value.compareTo(DEC2FLT_UPPERBOUND) == -1)
				&& (this.value.compareTo(DEC2FLT_LOWERBOUND) == 1)) {
			return this.value.floatValue();
		}

		throw new ValueConversionException(
				XQEMessageKeys.DAT_GeneralConversionError, "decimal",
				this.value.toString(), "float");
	}

	@Override
	public double getDouble() {
		return this.value.doubleValue();
	}

	@Override
	public Object copy() {
		// A fresh instance of the same DecimalType receives this value's data through copyFrom.
		DecimalValue v = new BigDecimalValue((DecimalType) this.dataType);
		v.copyFrom(this);
		return v;
	}

	@Override
	public void add(IValue aValue) throws ValueConversionException {
		// When validateStates rejects the pair, this value is left unchanged.
		if (!validateStates(aValue))
			return;
		BigDecimal a = ((Value) aValue).getBigDecimal();
		BigDecimal b = this.value.add(a);
		// The sum is truncated to the type's scale; this method does not call setNotNull, so it
		// relies on validateStates having passed an OK pair.
		b = getScaledValue(b, getScale(), 1);
		if (notWithinRange(this.decMaxIndex, b)) {
			b = getScaledValue(b, 0, 1);
			if (notWithinRange(this.decMaxIndex, b)) {
				throw new ValueConversionException(
						XQEMessageKeys.DAT_DecimalOverflowError, aValue.toString(),
						Integer.toString(getPrecision()),
						Integer.toString(getScale()));
			}
		}
		this.value = b;
	}

	@Override
	public void subtract(IValue aValue) {
		if (!validateStates(aValue))
			return;
		BigDecimal a = ((Value) aValue).getBigDecimal();
		BigDecimal b = this.value.subtract(a);
		b = getScaledValue(b, getScale(), 1);
		if (notWithinRange(this.decMaxIndex, b)) {
			b = getScaledValue(b, 0, 1);
			if (notWithinRange(this.decMaxIndex, b)) {
				throw new ValueConversionException(
						XQEMessageKeys.DAT_DecimalOverflowError, aValue.toString(),
						Integer.toString(getPrecision()), Integer.toString(getScale()));
			}
		}
		this.value = b;
	}

	@Override
	public void multiply(IValue aValue) {
		if (!validateStates(aValue))
			return;
		BigDecimal a = ((Value) aValue).getBigDecimal();
		BigDecimal b = this.value.multiply(a);
		// Multiplying adds the scales, so the product is truncated back: at scale 2, 1.25 times
		// 1.25 is 1.5625 and becomes 1.56.
		b = getScaledValue(b, getScale(), 1);
		if (notWithinRange(this.decMaxIndex, b)) {
			b = getScaledValue(b, 0, 1);
			if (notWithinRange(this.decMaxIndex, b)) {
				throw new ValueConversionException(
						XQEMessageKeys.DAT_DecimalOverflowError, aValue.toString(),
						Integer.toString(getPrecision()), Integer.toString(getScale()));
			}
		}
		this.value = b;
	}

	@Override
	public void divide(IValue aValue) {
		if (!validateStates(aValue))
			return;
		BigDecimal a = ((Value) aValue).getBigDecimal();
		// compareTo ignores scale, so 0, 0.0 and 0.00 are all caught as division by zero.
		if (a.compareTo(ZERO) == 0) {
			throw new ValueConversionException(XQEMessageKeys.DAT_DivisionByZero);
		}
		// The quotient is produced directly at the type's scale with ROUND_DOWN: 10 / 3 at scale 2
		// gives 3.33 and -10 / 3 gives -3.33.
		BigDecimal b = this.value.divide(a, getScale(), 1);
		if (notWithinRange(this.decMaxIndex, b)) {
			b = getScaledValue(b, 0, 1);
			if (notWithinRange(this.decMaxIndex, b)) {
				throw new ValueConversionException(
						XQEMessageKeys.DAT_DecimalOverflowError, aValue.toString(),
						Integer.toString(getPrecision()), Integer.toString(getScale()));
			}
		}
		this.value = b;
	}

	@Override
	public void mod(IValue aValue) {
		if (!validateStates(aValue)) {
			return;
		}
		// The remainder is computed in double arithmetic, so the result carries binary rounding
		// that the later truncation to scale only partly hides.
		double dValue = ((Value) aValue).getDouble();
		// A zero divisor returns without an error and leaves this value unchanged.
		if (dValue == 0.0D) {
			return;
		}
		double d = this.value.doubleValue() % dValue;
		BigDecimal b = new BigDecimal(d);
		b = getScaledValue(b, getScale(), 1);

		if (notWithinRange(this.decMaxIndex, b)) {
			b = getScaledValue(b, 0, 1);
			if (notWithinRange(this.decMaxIndex, b)) {
				throw new ValueConversionException(
						XQEMessageKeys.DAT_DecimalOverflowError, aValue.toString(),
						Integer.toString(getPrecision()), Integer.toString(getScale()));
			}
		}
		this.value = b;
		setNotNull();
	}

	@Override
	public void abs() {
		if (isOK()) {
			this.value = this.value.abs();
		}
	}

	@Override
	public int sign() {
		if (isOK()) {
			return this.value.signum();
		}
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		// compareTo casts its argument to Value, so any other type ends in the ClassCastException
		// branch and yields false; equality ignores scale, so 1.0 equals 1.00.
		try {
			return compareTo(o) == 0;
		} catch (ClassCastException e) {
		}
		return false;
	}

	@Override
	public int hashCode() {
		if (!isOK()) {
			if (isNull()) {
				return NULL_STRING_HASH;
			}
			return getState().hashCode();
		}
		// Hashing the double value gives 1.0 and 1.00 the same hash, in line with
		// scale-insensitive equals.
		return Double.hashCode(this.value.doubleValue());
	}

	@Override
	public int fastHash() {
		if (!isOK()) {
			if (isNull()) {
				return NULL_STRING_HASH;
			}
			return getState().hashCode();
		}
		// BigDecimal.hashCode depends on scale, so unlike hashCode, 1.0 and 1.00 hash differently
		// here.
		return this.value.hashCode();
	}

	@Override
	public int compareTo(Object pObject) {
		return compareTo(pObject, NullBehavior.SQL);
	}

	@Override
	public int compareTo(Object pObject, NullBehavior nullHandling) {
		Value pValue = (Value) pObject;
		boolean thisIsNull = isNull();
		boolean thatIsNull = pValue.isNull();
		boolean thisIsError = (!isOK()) && (!thisIsNull);
		boolean thatIsError = (!pValue.isOK()) && (!thatIsNull);
		// In the zero-substituting modes and NULL_LAST a null ranks above an error; in the
		// remaining modes null and error are ordered by their states.
		boolean nullLargerThanError = (NullBehavior.ZERO == nullHandling)
				|| (NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling)
				|| (NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling)
				|| (NullBehavior.ZERO_FIRST == nullHandling)
				|| (NullBehavior.ZERO_LAST == nullHandling)
				|| (NullBehavior.NULL_LAST == nullHandling);

		// An error always sorts below an OK value, whatever the null mode.
		if ((thisIsError) && (pValue.isOK()))
			return -1;
		if ((isOK()) && (thatIsError))
			return 1;
		if (thisIsNull && thatIsError) {
			if (nullLargerThanError) {
				return 1;
			}
			return getState().compareTo(pValue.getState());
		}

		if (thisIsError && thatIsNull) {
			if (nullLargerThanError) {
				return -1;
			}
			return getState().compareTo(pValue.getState());
		}
		if (thisIsError && thatIsError)
			return getState().compareTo(pValue.getState());
		// From here on at most one side is null and neither side is an error.
		if (thisIsNull && thatIsNull) {
			return 0;
		}

		BigDecimal zeroValue = new BigDecimal(0);
		// ZERO_FIRST treats null as zero but puts it before a real zero: null against 0 gives -1,
		// against 5 gives -1, against -3 gives 1.
		if (NullBehavior.ZERO_FIRST == nullHandling) {
			if (thisIsNull) {
				int compareValue = zeroValue.compareTo(pValue.getBigDecimal(
						this.dataType.getPrecision(), this.dataType.getScale()));
				if (compareValue == 0) {
					return -1;
				}
				return compareValue;
			}
			if (thatIsNull) {
				int compareValue = this.value.compareTo(zeroValue);
				if (compareValue == 0) {
					return 1;
				}
				return compareValue;
			}
		}
		else if (NullBehavior.ZERO_LAST == nullHandling) {
			// ZERO_LAST treats null as zero but puts it after a real zero: null against 0 gives 1.
			if (thisIsNull) {
				int compareValue = zeroValue.compareTo(pValue.getBigDecimal(
						this.dataType.getPrecision(), this.dataType.getScale()));
				if (compareValue == 0) {
					return 1;
				}
				return compareValue;
			}
			if (thatIsNull) {
				int compareValue = this.value.compareTo(zeroValue);
				if (compareValue == 0) {
					return -1;
				}
				return compareValue;
			}
		}
		else if ((NullBehavior.ZERO == nullHandling)
				|| (NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling)
				|| (NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling)) {
			// These modes treat null exactly as zero, so null against 0 gives 0.
			if (thisIsNull) {
				return zeroValue.compareTo(pValue.getBigDecimal(
						this.dataType.getPrecision(), this.dataType.getScale()));
			}
			if (thatIsNull) {
				return this.value.compareTo(zeroValue);
			}
		}
		else if ((NullBehavior.SQL == nullHandling)
				|| (NullBehavior.NULL_FIRST == nullHandling)) {
			// SQL and NULL_FIRST put null below every number.
			if ((!thisIsNull) && (thatIsNull)) {
				return 1;
			}
			if (thisIsNull)
				return -1;
		}
		else if (NullBehavior.NULL_LAST == nullHandling) {
			// NULL_LAST puts null above every number.
			if ((!thisIsNull) && (thatIsNull)) {
				return -1;
			}
			if (thisIsNull) {
				return 1;
			}
		}

		// Both sides are OK numbers here; BigDecimal comparison ignores scale.
		return this.value.compareTo(pValue.getBigDecimal());
	}

	/**
	 * Three-valued equality: TRUE or FALSE when both sides are OK, UNKNOWN when either side is
	 * null or an error.
	 */
	public BooleanValue sqlCompareTo(Object pObject) {
		DecimalValue a = (DecimalValue) pObject;

		if ((isOK()) && (a.isOK())) {
			BigDecimal b = a.getBigDecimal();
			if (this.value.compareTo(b) == 0) {
				return BooleanValue.TRUE;
			}
			return BooleanValue.FALSE;
		}

		return BooleanValue.UNKNOWN;
	}

	@Override
	public void floor() {
		if (!isOK()) {
			return;
		}
		int scale = this.value.scale();
		// Mode 3 is ROUND_FLOOR; the original scale is restored afterwards, so -2.50 becomes -3
		// and then -3.00.
		BigDecimal tmp = this.value.setScale(0, 3);
		this.value = tmp.setScale(scale);
	}

	@Override
	public void ceil() {
		if (!isOK()) {
			return;
		}
		int scale = this.value.scale();
		// Mode 2 is ROUND_CEILING; -2.50 becomes -2 and then -2.00.
		BigDecimal tmp = this.value.setScale(0, 2);
		this.value = tmp.setScale(scale);
	}

	@Override
	public void trunc(int n) {
		if (!isOK()) {
			return;
		}

		BigDecimal tmp = this.value;
		int scale = tmp.scale();

		// Shifting the point right by n before truncating keeps n fraction digits: 123.456 with n
		// 1 becomes 1234.56, then 1234, then 123.4, stored as 123.400. A negative n truncates
		// integer digits, so n -1 gives 120.000.
		if (n != 0) {
			tmp = tmp.movePointRight(n);
		}

		tmp = tmp.setScale(0, 1);
		if (n != 0) {
			tmp = tmp.movePointLeft(n);
		}
		this.value = tmp.setScale(scale);
	}

	@Override
	public void round(int n) {
		if (!isOK()) {
			return;
		}

		BigDecimal tmp = this.value;
		int scale = tmp.scale();

		if (n != 0) {
			tmp = tmp.movePointRight(n);
		}

		// Mode 4 is ROUND_HALF_UP: 2.345 with n 2 becomes 234.5, then 235, then 2.35, stored as
		// 2.350.
		tmp = tmp.setScale(0, 4);
		if (n != 0) {
			tmp = tmp.movePointLeft(n);
		}
		this.value = tmp.setScale(scale);
	}

	@Override
	public void roundUp(int n) {
		if (!isOK()) {
			return;
		}

		BigDecimal tmp = this.value;
		// Rounding the absolute value with ROUND_CEILING and restoring the sign rounds away from
		// zero: -1.21 with n 1 becomes 1.3, then -1.30.
		tmp = tmp.abs();

		int sign = this.value.signum();
		int scale = tmp.scale();

		if (n != 0) {
			tmp = tmp.movePointRight(n);
		}

		tmp = tmp.setScale(0, 2);
		if (n != 0) {
			tmp = tmp.movePointLeft(n);
		}

		if (sign == -1) {
			tmp = tmp.negate();
		}
		this.value = tmp.setScale(scale);
	}

	@Override
	public void roundDown(int n) {
		if (!isOK()) {
			return;
		}

		BigDecimal tmp = this.value;
		// Rounding the absolute value with ROUND_FLOOR and restoring the sign rounds toward zero:
		// -1.29 with n 1 becomes -1.20.
		tmp = tmp.abs();
		int sign = this.value.signum();
		int scale = tmp.scale();

		if (n != 0) {
			tmp = tmp.movePointRight(n);
		}

		tmp = tmp.setScale(0, 3);
		if (n != 0) {
			tmp = tmp.movePointLeft(n);
		}

		if (sign == -1) {
			tmp = tmp.negate();
		}
		this.value = tmp.setScale(scale);
	}

	@Override
	public void decode(XDataContext context, DataInput iStream)
			throws IOException {
		super.decode(context, iStream);
		if (isOK()) {
			// The byte order must match encode: scale byte, length byte, then the two's-complement
			// unscaled bytes; nothing follows the state when the value is not OK.
			int scale = iStream.readByte();
			int len = iStream.readByte();
			byte[] bytes = new byte[len];
			iStream.readFully(bytes);
			this.value = new BigDecimal(new BigInteger(bytes), scale);
		}
	}

	@Override
	public void encode(XDataContext context, DataOutput oStream)
			throws IOException {
		super.encode(context, oStream);
		if (isOK()) {
			// The unscaled value is written as two's-complement bytes after the scale and the byte
			// count; 12.34 is written as scale 2 and the bytes of 1234.
			byte[] bytes = this.value.unscaledValue().toByteArray();

			oStream.writeByte(this.value.scale());
			oStream.writeByte(bytes.length);
			oStream.write(bytes);
		}
	}

	/**
	 * Returns -1 instead of a fixed byte count; encode writes a length-prefixed unscaled value
	 * whose size depends on the number.
	 */
	public static int getEncodedSize() {
		return -1;
	}

	@Override
	public String getUnscaledString() {
		// Gives the digits without the decimal point: 12.34 yields "1234".
		return this.value.unscaledValue().toString();
	}

	@Override
	public int sizeOf() {
		return ValueSizeInfo.getSizeOfBigDecimalValue(this);
	}

	@Override
	public boolean isZero() {
		if (isOK() && this.value != null) {
			// Scale is ignored, so 0.00 counts as zero; null and error states give false.
			return this.value.compareTo(ZERO) == 0;
		}
		
		return false;
	}

	@Override
	public boolean exactlyEquivalent(Value otherValue) {
		boolean result = super.exactlyEquivalent(otherValue);

		// Unlike equals, BigDecimal.equals is scale-sensitive here, so 1.0 and 1.00 are not
		// exactly equivalent.
		if (result && isOK()) {
			if (value == null)
				result = ((BigDecimalValue) otherValue).value == null;
			else
				result = value.equals(((BigDecimalValue) otherValue).value);
		}
		return result;
	}

	/**
	 * toString may use exponent form such as 1E+3; restoreData's BigDecimal(String) parses that
	 * back with the same scale.
	 */
	@Override
	public void persistData(XQEPersistContext ctx) {
		/* Perform in exact same order as restoreData */
		ctx.data(value.toString());
	}

	@Override
	public void restoreData(XQERestoreContext ctx, Element node) {
		String text = node.getText();
		
		// Empty or missing text leaves the current value untouched.
		if(text != null && !text.isEmpty()){
			value = new BigDecimal(text);
		}
	}
}
