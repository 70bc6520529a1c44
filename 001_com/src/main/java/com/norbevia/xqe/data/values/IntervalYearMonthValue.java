package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.data.types.IntervalQualifier;
import com.norbevia.xqe.data.types.IntervalYearMonthType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.MathUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Represents an SQL xs:yearMonthDuration value. Internal values are stored
 * using years and months (int). Values are stored as positive or negative, indicated by a sign value (-1, 1). For
 * year to month intervals, months are maintained in the range 0--11. YMValue has an associated YMType representing
 * the desired type in SQL.
 *
 */
public class IntervalYearMonthValue extends IntervalValue
{
    static final long serialVersionUID = 1298622972537116649L;

    /**
     * Month totals are split into years and a month remainder by this divisor, so months stay 0 to
     * 11 in a year-to-month value.
     */
    private static final int MONTHS_PER_YEAR = 12;
    private static final int MONTHS_PER_QUARTER = 3;
    public static final int MAX_MONTH_VALUE = MONTHS_PER_YEAR - 1;

    private static final String HYPHEN = "-";

    private static final int YEAR = 0;
    private static final int MONTH = 1;

    /**
     * Represent java.lang.regex patterns, apply to <code>String</code>.
     */
    public static final Pattern PATTERN = Pattern.compile("(-|\\+)?([0-9]+|[0-9]+-[0-9]{1,2}+)");

    private static final String DURATION_INDICATOR = "P";
    private static final String YEAR_INDICATOR = "Y";
    private static final String MONTH_INDICATOR = "M";

    /**
     * One qualifier byte, a four byte int and a one byte month, the largest payload written by
     * encode after the base value.
     */
    private static final byte MAX_ENCODED_SIZE = 6;

    /**
     * Constructor.
     * <p>
     * Create a new <code>IntervalYearMonthValue</code> instance from specified <code>IntervalYearMonthType</code>
     * instance.
     *
     * @param aDataType - the type of value.
     */
    IntervalYearMonthValue(IntervalYearMonthType aDataType)
    {
        // Two fields: index 0 holds years and index 1 holds months; the sign is kept apart so both
        // fields stay non-negative.
        super(aDataType, 2);
    }

    @Override
    public double extract(int field)
    {
        // Field numbers here are 1 for year and 2 for month, unlike the 0 and 1 array indexes; any
        // other field yields 0.
        switch (field) {
            case 1: // year
                return getYear();
            case 2: // month
                return getMonth();
            default:
                return 0;
        }
    }

    /**
     * Set the value according to the specified arguments.
     *
     * @param isNegative true if value is < 0.
     * @param years number of years.
     * @param months number of months.
     * @throws IllegalArgumentException if years or months < 0.
     */
    public void set(boolean isNegative, int years, int months)
    {
        if (years < 0) {
            throw new IllegalArgumentException("years < 0");
        }
        if (months < 0) {
            throw new IllegalArgumentException("months < 0");
        }

        // Months are not normalized here, so a caller passing 14 months keeps 14 until a later
        // arithmetic call normalizes.
        sign = isNegative ? -1 : 1;
        fields[YEAR] = years;
        fields[MONTH] = months;

        setNotNull();
    }

    /**
     * Set the value according to the specified String.
     *
     * @param sValue String to use for the value.
     * @throws ValueConversionException if conversion fails.
     */
    @Override
    public void set(String sValue) throws ValueConversionException
    {
        if (sValue == null || sValue.compareTo("") == 0) {
            setNull();
            return;
        }

        //ensure the string matches our expected pattern before trying to use it
        Matcher m = PATTERN.matcher(sValue);

        if (m.matches()) {
            // The sign is stripped before splitting on the hyphen, otherwise a leading minus would
            // produce an empty first element.
            if (sValue.charAt(0) == '-') {
                sign = -1;
                sValue = sValue.substring(1);
            }
            else if (sValue.charAt(0) == '+') {
                sign = 1;
                sValue = sValue.substring(1);
            }
            else {
                sign = 1;
            }
            String[] list = sValue.split(HYPHEN);
            IntervalQualifier qualifier = getYearMonthType().getQualifier();
            // A "years-months" string is rejected unless the type is year to month, so "1-06"
            // never silently fills a year-only value.
            if (list.length > 1 && qualifier != IntervalQualifier.INTERVAL_YEAR_TO_MONTH) {
                throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", sValue, dataType.toString());
            }

            // The pattern guarantees digits here, but a digit run too long for an int still makes
            // parseInt throw NumberFormatException.
            int value = Integer.parseInt(list[0]);
            switch (qualifier) {
                case INTERVAL_YEAR_TO_MONTH:
                    if (list.length != 2) {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", sValue, dataType.toString());
                    }

                    fields[MONTH] = Integer.parseInt(list[1]);
                    // Only the upper bound needs checking; the pattern admits no minus inside the
                    // month part. "1-12" is rejected, "1-11" accepted.
                    if (fields[MONTH] > MAX_MONTH_VALUE) {
                        throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "string", sValue, dataType.toString());
                    }

                    fields[YEAR] = value;
                    break;

                case INTERVAL_YEAR:
                    fields[YEAR] = value;
                    break;

                case INTERVAL_MONTH:
                    fields[MONTH] = value;
                    break;

                default:
                    //do nothing
                    break;
            }
            setNotNull();
        }
        else {
            // Strings such as "P1Y2M" or "-P14M" reach here; Period keeps 14 months as given,
            // and setXSDLiteral then fits the fields to the qualifier.
            setXSDLiteral(sValue);
        }
    }

    /**
     * Set the value according to the specified String.
     * <p>
     * Parse the String to get actual values.
     *
     * @param sValue String to use for the value.
     * @throws ValueConversionException if conversion fails.
     */
    public void setXSDLiteral(String sValue)
    {
        if (sValue == null || sValue.compareTo("") == 0) {
            setNull();
            return;
        }

        try {
            Period period = Period.parse(sValue);
            // Period may hold mixed signs per component; magnitudes are stored and the overall
            // sign taken from isNegative, which is true if any component is negative.
            fields[YEAR] = Math.abs(period.getYears());
            fields[MONTH] = Math.abs(period.getMonths());

            if (period.isNegative()) {
                sign = -1;
            }
            else {
                sign = 1;
            }
            normalizeValues();
            setNotNull();
        }
        catch (DateTimeParseException e) {
            // The parse failure is wrapped so callers see the same conversion error as for pattern
            // mismatches.
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, e, "string", sValue, dataType.toString());
        }
    }

    /**
     * Set the value according to the specified IValue.
     *
     * @param v the value to be converted to <code>IntervalYearMonthValue</code>.
     * @throws ValueConversionException if conversion fails.
     */
    @Override
    public void set(IValue v)
    {
        if (v == null || v.isNull()) {
            setNull();
            return;
        }

        // Text and numeric inputs go through the string parser, so a numeric 5 becomes 5 years or
        // 5 months according to the qualifier.
        if (v instanceof TextValue || v instanceof NumericValue) {
            set(((Value) v).getString());
        }
        else {
            // Any other value type must be a year-month interval; another type fails with
            // ClassCastException.
            IntervalYearMonthValue value = (IntervalYearMonthValue) v;
            sign = value.getSign();
            fields[YEAR] = value.getYear();
            fields[MONTH] = value.getMonth();
            // Re-normalizing adapts the copied fields to this value's qualifier, e.g. 1 year 3
            // months copied into a month-only value becomes 15 months.
            normalizeValues();
        }

        copyFormatIdFrom(v);
        setNotNull();
    }

    @Override
    public void copyFrom(IValue iValue)
    {
        set(iValue);
        copyFormatIdFrom(iValue);
    }

    /**
     * Get the year value.
     *
     * @return the number of years.
     */
    public int getYear()
    {
        return fields[0];
    }

    /**
     * Get the month value.
     *
     * @return the number of months.
     */
    public int getMonth()
    {
        return fields[1];
    }

    @Override
    public String getString()
    {
        if (isNull()) {
            return null;
        }

        String literal = null;
        StringBuilder b = new StringBuilder();
        if (sign < 0) {
            b.append(HYPHEN);
        }
        IntervalYearMonthType type = (IntervalYearMonthType) getDataType();
        switch (type.getQualifier()) {
            case INTERVAL_YEAR_TO_MONTH:
                // Month is zero padded to two digits so the output round-trips through the parse
                // pattern, e.g. 2 years 5 months gives "2-05".
                literal = String.format("%1$d-%2$02d", fields[YEAR], fields[MONTH]);
                break;
            case INTERVAL_YEAR:
                literal = Integer.toString(fields[YEAR]);
                break;
            case INTERVAL_MONTH:
                literal = Integer.toString(fields[MONTH]);
                break;
            default:
                literal = "";
                break;
        }
        b.append(literal);
        return b.toString();
    }

    /**
     * Get an integer from <code>IntervalYearMonthValue</code> instance.
     * According to the qualifier of the Value, the field (YEAR, MONTH) to 
     * return is determined.
     * 
     */
    @Override
    public int getInteger(int precision, int scale)
    {
    	int val = 0;
    	IntervalYearMonthType type = (IntervalYearMonthType) getDataType();
    	// Only single-field qualifiers convert to a number; year to month has no single scalar and
    	// throws.
    	switch (type.getQualifier()) {
        case INTERVAL_YEAR:
        	val = fields[YEAR];
            break;
        case INTERVAL_MONTH:
            val = fields[MONTH];
            break;              
        default:
        	throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,"interval year to month",getString(),"integer");	
    	}
    	val *= sign;
    	
        // Scaling by ten to the scale, e.g. -3 with scale 2 gives -300; large results overflow the
        // int cast silently.
        return (int)(val*MathUtil.pow10(scale));
    }

    /**
     * Get a BigDecimal from <code>IntervalYearMonthValue</code> instance. 
     * According to the qualifier of the Value, the field (YEAR,MONTH) to 
     * return is determined.
     * 
     */ 
    @Override
    public BigDecimal getBigDecimal(int precision, int scale)
    {
    	int val = 0;
    	IntervalYearMonthType type = (IntervalYearMonthType) getDataType();
    	switch (type.getQualifier()) {
        case INTERVAL_YEAR:
        	val = fields[YEAR];
            break;
        case INTERVAL_MONTH:
            val = fields[MONTH];
            break;              
        default:
        	throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError,"interval year to month",getString(),"decimal");	
    	}
    	val *= sign;
    	DecimalType decType = DataTypeFactory.getDecimalType(precision,scale);
    	DecimalValue decValue = (DecimalValue)decType.createValue();
    	decValue.set(val);
        return decValue.getBigDecimal();
    }


    /**
     * Shortcut to get a <code>IntervalYearMonthType</code> data type.
     *
     * @return the Interval Year to Month data type.
     */
    private IntervalYearMonthType getYearMonthType()
    {
        return (IntervalYearMonthType) getDataType();
    }

    @Override
    public String getSQLLiteral()
    {
        IntervalYearMonthType type = (IntervalYearMonthType) getDataType();
        if (isNull())
            return null;

        StringBuilder b = new StringBuilder();
        b.append("INTERVAL ");
        if (sign < 0) {
            b.append(HYPHEN);
        }

        String leadingPrecision = null;
        if (type.hasLeadingPrecision()) {
            leadingPrecision = Integer.toString(type.getLeadingPrecision());
        }

        String literal;
        switch (type.getQualifier()) {
            case INTERVAL_YEAR_TO_MONTH:
                // The @3[...] section emits the leading precision only when argument 3 is present,
                // giving YEAR(4) TO MONTH or plain YEAR TO MONTH.
                literal = SQLFunction.format("'%1$d-%2$02d' YEAR@3[(%3$s)] TO MONTH", new Object[]{fields[YEAR], fields[MONTH], leadingPrecision});
                break;
            case INTERVAL_YEAR:
                literal = SQLFunction.format("'%1$d' YEAR@2[(%2$s)]", new Object[]{fields[YEAR], leadingPrecision});
                break;
            case INTERVAL_MONTH:
                literal = SQLFunction.format("'%1$d' MONTH@2[(%2$s)]", new Object[]{fields[MONTH], leadingPrecision});
                break;
            default:
                literal = "";
                break;
        }
        b.append(literal);

        return b.toString();
    }

    @Override
    public String getXSDLiteral()
    {
        IntervalYearMonthType type = (IntervalYearMonthType) getDataType();
        if (isNull())
            return null;

        StringBuilder b = new StringBuilder();
        if (sign < 0) {
            b.append(HYPHEN);
        }
        // The sign precedes the P marker, as in "-P1Y2M", the form Period.parse accepts back.
        b.append(DURATION_INDICATOR);
        switch (type.getQualifier()) {
            case INTERVAL_YEAR_TO_MONTH:
                b.append(getYear()).append(YEAR_INDICATOR);
                b.append(getMonth()).append(MONTH_INDICATOR);
                break;

            case INTERVAL_YEAR:
                b.append(getYear()).append(YEAR_INDICATOR);
                break;

            case INTERVAL_MONTH:
                b.append(getMonth()).append(MONTH_INDICATOR);
                break;

            default:
                //unknown interval qualifier
                break;
        }
        return b.toString();
    }

    @Override
    public String getFormattedLiteral(String formatSpec)
    {
        if (isNull())
            return null;

        String literal = null;

        String signString;
        if (sign < 0) {
            signString = HYPHEN;
        }
        else {
            signString = "";
        }

        IntervalYearMonthType type = (IntervalYearMonthType) getDataType();

        String precision;

        if (type.hasLeadingPrecision()) {
            precision = Integer.toString(type.getLeadingPrecision());
        }
        else {
            precision = null;
        }

        switch (type.getQualifier()) {
            case INTERVAL_YEAR_TO_MONTH:
                // The caller's format pattern sees the sign string last, after the precision, so
                // its argument numbers differ by qualifier.
                literal = SQLFunction.format(formatSpec, new Object[]{fields[YEAR], fields[MONTH], precision, signString});
                break;
            case INTERVAL_YEAR:
                literal = SQLFunction.format(formatSpec, new Object[]{fields[YEAR], precision, signString});
                break;
            case INTERVAL_MONTH:
                literal = SQLFunction.format(formatSpec, new Object[]{fields[MONTH], precision, signString});
                break;
            default:
                literal = "";
                break;
        }
        return literal;
    }

    @Override
    public int compareTo(Object object)
    {
        Value val = (Value) object;

        if (isNull() && val.isNull()) {
            return 0;
        }

        if (!isNull() && val.isNull()) {
            return 1;
        }

        if (isNull() && !val.isNull()) {
            return -1;
        }

        IntervalYearMonthValue a = (IntervalYearMonthValue) object;

        // Both values are zero, so they compare equal regardless of sign; this keeps -0 and +0
        // from ordering by sign below.
        if (fields[YEAR] + a.getYear() + fields[MONTH] + a.getMonth() == 0) {
            return 0;
        }

        //quick sign check
        if ((sign > 0) && (a.getSign() < 0)) {
            return 1;
        }
        if ((sign < 0) && (a.getSign() > 0)) {
            return -1;
        }

        // Comparing total months in long avoids int overflow when years approach
        // Integer.MAX_VALUE.
        long thisValue = fields[YEAR] * 12L + fields[MONTH];
        long aValue = a.getYear() * 12L + a.getMonth();

        // both values have the same sign; for negative values the larger magnitude is the smaller value
        if (thisValue == aValue) {
            return 0;
        }
        else if (thisValue > aValue) {
            return sign < 0 ? -1 : 1;
        }
        else {
            return sign < 0 ? 1 : -1;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        return compareTo(o) == 0;
    }

    /**
     * Equal values must have the same hash code, so this has to stay in sync
     * with <code>compareTo()</code>.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int hashCode;
        if (isNull()) {
            hashCode = Integer.MIN_VALUE;
        }
        else {
            hashCode = 1;
            hashCode = prime * hashCode + fields[YEAR];
            hashCode = prime * hashCode + fields[MONTH];
        }
        return hashCode;
    }

    /**
     * Compare this value with a value of similar type.
     * returns <code>BooleanValue.TRUE</code> if the values are equal
     * returns <code>BooleanValue.FALSE</code> if the values are not equal.
     * returns <code>BooleanValue.UNKNOWN</code> if either or both values are NULL.
     *
     * @param object a <code>IntervalYearMonthValue</code>
     * @return <code>BooleanValue.TRUE</code> if the values are equal
     */
    public BooleanValue sqlCompareTo(Object object)
    {
        IntervalYearMonthValue a = (IntervalYearMonthValue) object;
        if (isNull() || a.isNull()) {
            return BooleanValue.UNKNOWN;
        }

        if (this.compareTo(a) == 0) {
            return BooleanValue.TRUE;
        }
        else {
            return BooleanValue.FALSE;
        }
    }

    @Override
    public void add(IValue value)
    {
        IntervalYearMonthValue ymValue = (IntervalYearMonthValue) value;
        // The total is computed in int, so years above about 178 million overflow before the sum
        // is formed.
        int months = fields[YEAR] * MONTHS_PER_YEAR + fields[MONTH];
        int offsetMonths = ymValue.getYear() * MONTHS_PER_YEAR + ymValue.getMonth();

        // Signed totals are added and the magnitude split again, e.g. 1-06 plus -2-00 gives -6
        // months, stored as sign -1, 0 years, 6 months.
        int newMonths = sign * months + ymValue.getSign() * offsetMonths;
        int absNewMonths = StrictMath.abs(newMonths);
        fields[YEAR] = absNewMonths / MONTHS_PER_YEAR; 
        fields[MONTH] = absNewMonths % MONTHS_PER_YEAR;
        sign = 1;
        if (newMonths < 0) {
            sign = -1;
        }
        normalizeValues();
    }

    /**
     * Add iValue months to this IntervalYearMonthValue instance
     *
     * @param iValue
     */
    public void addMonths(int iValue)
    {
        if (isNull()) {
            return;
        }

        // The months are added to the signed total, whose magnitude is then split again into
        // years and months; normalizeValues adapts the result to the qualifier.
        long total = sign * (fields[YEAR] * (long) MONTHS_PER_YEAR + fields[MONTH]) + iValue;
        sign = total < 0 ? -1 : 1;
        total = Math.abs(total);
        fields[YEAR] = (int) (total / MONTHS_PER_YEAR);
        fields[MONTH] = (int) (total % MONTHS_PER_YEAR);
        normalizeValues();
    }

    /**
     * Add iValue quarters to this IntervalYearMonthValue instance
     *
     * @param iValue
     */
    public void addQuarters(int iValue)
    {
        if (isNull()) {
            return;
        }

        fields[MONTH] = fields[MONTH] + (iValue * MONTHS_PER_QUARTER);
        normalizeValues();
    }

    /**
     * Add iValue years to this IntervalYearMonthValue instance
     *
     * @param iValue
     */
    public void addYears(int iValue)
    {
        if (isNull()) {
            return;
        }

        fields[YEAR] = fields[YEAR] + iValue;
        normalizeValues();
    }

    @Override
    public void subtract(IValue value)
    {
        IntervalYearMonthValue ymValue = (IntervalYearMonthValue) value;
        int months = fields[YEAR] * MONTHS_PER_YEAR + fields[MONTH];
        int offsetMonths = ymValue.getYear() * MONTHS_PER_YEAR + ymValue.getMonth();

        int newMonths = sign * months - ymValue.getSign() * offsetMonths;
        int absNewMonths = StrictMath.abs(newMonths);
        fields[YEAR] = absNewMonths / MONTHS_PER_YEAR;
        fields[MONTH] = absNewMonths % MONTHS_PER_YEAR;
        sign = 1;
        if (newMonths < 0) {
            sign = -1;
        }

        normalizeValues();
    }

    @Override
    public void multiply(IValue value) throws ValueArithmeticException
    {
        // The factor's sign is folded into this value's sign so the month arithmetic below works
        // on magnitudes only.
        int x = ((Value) value).getInteger();

        if (x < 0) {
            sign *= -1;
            x = -x;
        }

        // Working in long months keeps the product exact before the year count is checked against
        // the int range.
        long result = fields[YEAR] * (long) MONTHS_PER_YEAR + fields[MONTH];
        result = result * x;
        fields[MONTH] = (int) (result % MONTHS_PER_YEAR);
        result = result / MONTHS_PER_YEAR; //(12)

        //note: the fields are int, so the number of years must fit in an int
        if (result > Integer.MAX_VALUE) {
            throw new ValueArithmeticException(XQEMessageKeys.DAT_NumericOverflowError, getString(), "*", Integer.toString(x), "integer"); //NON-NLS-1
        }
        fields[YEAR] = (int) result;
        normalizeValues();
    }

    @Override
    public void divide(IValue value)
    {
        int x = ((Value) value).getInteger();

        if (x < 0) {
            sign *= -1;
            x = -x;
        }

        long result = fields[YEAR] * (long) MONTHS_PER_YEAR + fields[MONTH];
        // Integer division truncates toward zero, e.g. 1-00 divided by 5 gives 2 months; a zero
        // divisor throws ArithmeticException.
        result = result / x;
        fields[MONTH] = (int) (result % MONTHS_PER_YEAR);
        fields[YEAR] = (int) (result / MONTHS_PER_YEAR);
        normalizeValues();
    }

    //helper methods

    private void normalizeValues() throws ValueConversionException
    {
        // Reshapes the fields to match the qualifier: year to month carries excess months into
        // years, year-only drops leftover months, month-only folds years into months.
        IntervalYearMonthType type = (IntervalYearMonthType) getDataType();
        long result;
        switch (type.getQualifier()) {
            case INTERVAL_YEAR_TO_MONTH: {
                result = fields[YEAR] * (long) MONTHS_PER_YEAR + fields[MONTH];
                fields[MONTH] = (int) (result % MONTHS_PER_YEAR);
                result = result / MONTHS_PER_YEAR; //(12)

                //note: the fields are int, so the number of years must fit in an int
                if (result > Integer.MAX_VALUE) {
                    throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, dataType.toString(), getString(), dataType.toString());
                }
                fields[YEAR] = (int) result;
                break;
            }

            case INTERVAL_YEAR: {
                result = fields[YEAR] * (long) MONTHS_PER_YEAR + fields[MONTH];
                // Leftover months are discarded, so 1 year 11 months becomes 1 year.
                result = result / MONTHS_PER_YEAR; //(12)

                //note: the fields are int, so the number of years must fit in an int
                if (result > Integer.MAX_VALUE) {
                    throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, dataType.toString(), getString(), dataType.toString());
                }
                fields[YEAR] = (int) result;
                fields[MONTH] = 0;
                break;
            }

            case INTERVAL_MONTH: {
                result = fields[YEAR] * (long) MONTHS_PER_YEAR + fields[MONTH];
                if (result > Integer.MAX_VALUE) {
                    throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, dataType.toString(), getString(), dataType.toString());
                }
                fields[MONTH] = (int) result;
                fields[YEAR] = 0;
                break;
            }

            default:
                //do nothing
                break;
        }
    }

    @Override
    public Object copy()
    {
        IntervalYearMonthValue v = new IntervalYearMonthValue((IntervalYearMonthType) dataType);
        v.set(this);
        return v;
    }

    @Override
    public String toString()
    {
        return getXSDLiteral();
    }

    @Override
    public void decode(XDataContext context, DataInput iStream) throws IOException
    {
        super.decode(context, iStream);
        if (isOK()) {
            // The qualifier is read from the stream, not taken from this value's type, so the byte
            // layout follows whatever encode wrote.
            IntervalQualifier qualifier = IntervalQualifier.get(iStream.readByte());
            switch (qualifier) {
                case INTERVAL_YEAR_TO_MONTH:
                    fields[0] = iStream.readInt();
                    // The month is written as one byte; this holds only because year-to-month
                    // months stay 0 to 11.
                    fields[1] = iStream.readByte();
                    break;
                case INTERVAL_YEAR:
                    fields[0] = iStream.readInt();
                    break;

                case INTERVAL_MONTH:
                    fields[1] = iStream.readInt();
                    break;

                default:
                    //do nothing
                    break;
            }
        }
    }

    @Override
    public void encode(XDataContext context, DataOutput oStream) throws IOException
    {
        super.encode(context, oStream);
        if (isOK()) {
            IntervalQualifier qualifier = ((IntervalYearMonthType) dataType).getQualifier();
            oStream.writeByte(qualifier.getOrdinal());
            switch (qualifier) {
                case INTERVAL_YEAR_TO_MONTH:
                    oStream.writeInt(fields[0]);
                    oStream.writeByte(fields[1]);
                    break;
                case INTERVAL_YEAR:
                    oStream.writeInt(fields[0]);
                    break;

                case INTERVAL_MONTH:
                    oStream.writeInt(fields[1]);
                    break;

                default:
                    //do nothing
                    break;
            }
        }
    }

    public static int getEncodedSize()
    {
        return Value.getEncodedSize() + MAX_ENCODED_SIZE;
    }

    @Override
    public void negate() throws XQERuntimeException
    {
        // Multiplying by -1 flips only the sign, leaving the fields unchanged.
        multiply(IntegerValue.NEGATIVE_ONE);
    }

 
    @Override
    public boolean exactlyEquivalent(Value otherValue)
    {
        boolean result = super.exactlyEquivalent(otherValue);
        if (result) {
            if (isOK()) {
                // Field-for-field equality, stricter than compareTo, which treats positive and
                // negative zero as equal.
                result = fields[0] == ((IntervalYearMonthValue) otherValue).fields[0] && fields[1] == ((IntervalYearMonthValue) otherValue).fields[1];
            }
        }
        return result;
    }

}
