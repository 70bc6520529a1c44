package com.norbevia.xqe.data.values;

import com.norbevia.xqe.ast.XQEPersistContext;
import com.norbevia.xqe.ast.XQERestoreContext;
import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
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
 * Value class storing a 64 bit signed long.
 *
 * This class is for use with decimals with precision less than or equal to 18.
 */
public class SmallDecimalValue extends DecimalValue {
    
    /**
     * Each instance holds the decimal as an unscaled long at the scale of its DecimalType, so 1.50
     * at scale 2 is stored as 150. Precision is capped at 18 because 10^18 still fits in a long
     * and 10^19 does not.
     */
    static final long serialVersionUID = 8966504082800168934L;
    
    /**
     * The underlying long value for this instance
     */
    
    private long value;
    
    private static final String ONE = "1";

    private static final String BAD_SCALE = "scale < 0"; 
    
    private static final String NEGATIVE_ONE = "-1";
    
    /**
     * Entry p is 10^p. A stored value must be strictly below it, which allows at most p unscaled
     * digits. For example, precision 3 allows up to 999.
     */
    private static final long[] CACHEDUPPERPRECISION = initCachedDecimalMaxes(1);
    
    /**
     * Entry p is -10^p. A stored value must be strictly above it, so the valid range is symmetric
     * around zero.
     */
    private static final long[] CACHEDLOWERPRECISION = initCachedDecimalMaxes(-1);
   
    /**
     * Builds 19 entries, for precisions 0 through 18. An index outside that range throws
     * ArrayIndexOutOfBoundsException when a range check runs.
     */
    private static final long[] initCachedDecimalMaxes(int sign) {
        long[] b = new long[19];
        for (int i = 0; i <= 18; i++) {
            b[i] = createLargestUnscaledLongValue(i, sign);
        }
        return b;
    }
   
    /**
     * Builds "1" or "-1" followed by precision zeros and parses it. For example, precision 3 and
     * sign -1 give "-1000", which is -1000.
     */
    private static long createLargestUnscaledLongValue(int precision, int sign) {
       // uses string concats to create string to parse into  long 
        StringBuilder buf = new StringBuilder();

        if(sign == 1) {
            buf.append(ONE);
        } else {
            buf.append(NEGATIVE_ONE);
        }
        
        for(int i = 1; i <= precision; i++) {
            buf.append("0").toString();
        }
        
        return Long.parseLong(buf.toString());
    }
    
    private boolean notWithinRange(long aValue) {
       
        // Both bounds are exclusive, so a value of exactly plus or minus 10^precision counts as
        // out of range.
        return aValue >= CACHEDUPPERPRECISION[getPrecision()] || aValue <= CACHEDLOWERPRECISION[getPrecision()];
        
    }
    
    /**
     * Returns its argument unchanged when it fits the declared precision, so callers can assign
     * and check in one step.
     */
    private long checkRange(long tmp) {
        if (notWithinRange(tmp)) {
            throw new ValueConversionException(
                    XQEMessageKeys.DAT_DecimalOverflowError, 
                    Long.toString(tmp), 
                    Integer.toString(getPrecision()), Integer.toString(getScale()));
        }

        return tmp;
    }
    
    private void checkRange(BigDecimal tmp) {
        // Passes the number of integer digits, precision minus scale, because the BigDecimal still
        // carries its fraction.
        int decMaxIndex = dataType.getPrecision() - dataType.getScale(); 
        if (BigDecimalValue.notWithinRange(decMaxIndex, tmp)) {
            throw new ValueConversionException(
                    XQEMessageKeys.DAT_DecimalOverflowError, 
                    tmp.toPlainString(), 
                    Integer.toString(getPrecision()), Integer.toString(getScale()));
        }
    }
    private String padOrTruncate(String fraction) {
        StringBuilder x = new StringBuilder(fraction);
        x.setLength(getScale());
        for (int i = 0; i < x.length(); i++) {
            // This compares with the character code 0, the padding character, not with the digit
            // '0'.
            if (x.charAt(i) == 0) {
                x.setCharAt(i, '0');
            }
        }
        return x.toString();
    }
    
    /**
     * Multiplies by 10 once per scale step, so 7 at scale 2 becomes 700. No overflow check is made
     * here; the range check afterwards only sees the wrapped result.
     */
    private long getScaledValue(long unscaled) {
        int scale = getScale();
        
        if(scale < 0) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, BAD_SCALE);
        } 
        
        if (scale == 0) {
            return unscaled;
        } 
        
        // Scaling is done while the value is still a double so that the fractional digits survive
        // until the final rounding.
        for (int i = 0; i < scale; i++) {
            unscaled *= 10;
        }
        return unscaled;
    }
    
    private long getScaledValue(double unscaled) {
        int scale = getScale();
        
        if(scale < 0) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, BAD_SCALE);
        } 
        
        if (scale == 0) {
            return (long) unscaled;
        } 
        
        for (int i = 0; i < scale; i++) {
            unscaled *= 10;
        }
        
        // Rounds to the nearest unit at this scale. At scale 2, 1.005 becomes about 100.5 and
        // rounds to 101, subject to binary representation. When the scale is 0, the cast above
        // truncates instead.
        return Math.round(unscaled);
    }
    
    /**
     * Default Constructor.
     * 
     * @param aDataType
     *            the DecimalType
     */
    protected SmallDecimalValue(DecimalType aDataType) {
        super(aDataType);
    }

    /**
     * Method name: set This method is implemented only where the other change
     * and set methods are not implemented in the current Value type.
     * 
     * The purpose of this method is to change the values of a variable. The
     * caller of this method (changer) will do the necessary checks for valid
     * contents of the new value (changer).
     * 
     * @param v
     *            created by subclass
     * @throws ValueConversionException
     *             if unacceptable conversion
     */

    @Override
    public void set(IValue v) throws ValueConversionException {
        super.set(v);
        Value theValue = (Value) v;
     
        if (theValue != null && theValue.isOK()) {
            int precision = getPrecision();
            int scale = getScale();

            // When the precision and scale match, the unscaled long can be copied directly with no
            // conversion or range check.
            if (theValue instanceof SmallDecimalValue) {
                SmallDecimalValue sdv = (SmallDecimalValue) theValue;
                if (sdv.getPrecision() == precision && sdv.getScale() == scale) {
                    value = sdv.value;
                    return;
                }
            }

            // Any other value is converted to this precision and scale first, so its unscaled long
            // is already at this value's scale.
            value = checkRange(theValue.getBigDecimal(precision, scale).unscaledValue().longValue());
        } 
       
    }

    /**
     * Method Name: set
     * 
     * This method sets the value and state of this instance from a string.
     * 
     * @param sValue
     *            String value to be set
     * @exception ValueConversionException
     */
    @Override
    public void set(String sValue) throws ValueConversionException {
        
        // A null string, an empty string, or the literal "null" all produce the null state rather
        // than an error.
        if (sValue == null || sValue.compareTo("") == 0
                || sValue.compareTo("null") == 0) {
            
            setNull();
            
        } else {
        
            long integral = 0, fraction = 0, negative = 1;
            
            try {
               
                String[] values = sValue.split("\\.");
                
                // The sign is taken from the text rather than from the parsed integral part, so
                // "-0.5" stays negative even though its integral part parses to 0.
                if (values[0].indexOf('-') != -1) {
                    negative = -1;
                    values[0] = values[0].replace('-', ' ');
                }

                // A leading '+' is accepted, and the blanks left by removing signs are trimmed
                // before parsing. An empty integral part, as in ".5", counts as 0.
                values[0] = values[0].replace('+', ' ').trim();
                
                if (values[0].compareTo("") != 0) {
                    integral = Long.parseLong(values[0]);
                }

                if (values.length > 1) {
                    // The fraction is forced to exactly scale digits, so it can be added directly
                    // to the scaled integral part.
                    values[1] = padOrTruncate(values[1]);
                    fraction = values[1].isEmpty() ? 0 : Long.parseLong(values[1]);
                }
                
            } catch (NumberFormatException e) {
                
                throw new ValueConversionException(
                        XQEMessageKeys.DAT_GeneralConversionError, 
                        e, "string", sValue, "long");
                
            }
            
            
            // Worked example at scale 2 with input "-1.5": the integral part 1 scales to 100, the
            // fraction "5" pads to "50", and the stored value is -(100 + 50) = -150.
            long full = getScaledValue(integral);
            full = negative * (full + fraction);
            value = checkRange(full);
            setNotNull();
            
        }
        
    }
    
    /**
     * Method Name: set This method sets the value and state of this instance
     * from a Java short.
     * 
     * @param sValue
     *            Short value to be set
     */
    @Override
    public void set(short sValue) {
       
        long x = getScaledValue((long) sValue);  
        value = checkRange(x);
        setNotNull();
        
    }

    /**
     * Method Name: set This method sets the value and state of this instance
     * from a Java int.
     * 
     * @param iValue
     *            int value to be set
     */
    @Override
    public void set(int iValue) {
       
        long x = getScaledValue((long) iValue);  
        value = checkRange(x);
        setNotNull();
    }

    /**
     * Method Name: set This method sets the value and state of this instance
     * from a Java long.
     * 
     * @param aValue
     *            long value to be set
     */
    @Override
    public void set(long aValue) {
        
        long x = getScaledValue(aValue);
        value = checkRange(x);
        setNotNull();
    }

    /**
     * Method name: set This method sets the value and state of this instance
     * from a java BigDecimal.
     * 
     * @param dValue
     *            BigDecimal value to be set
     * @exception ValueConversionException
     */
    @Override
    public void set(BigDecimal dValue) throws ValueConversionException {
    
        if (dValue == null) {
            setNull();
        } else {
            // The value is first bounded to the long range, because unscaledValue().longValue()
            // would otherwise silently drop high bits.
            if ((dValue.compareTo(DecimalValue.DEC2LONG_UPPERBOUND) == 1)
                    || (dValue.compareTo(DecimalValue.DEC2LONG_LOWERBOUND) == -1)) {
                throw new ValueConversionException(
                        XQEMessageKeys.DAT_GeneralConversionError, 
                        "decimal", dValue.toString(), "long");
            }
            
            if (dValue.scale() != getScale()) {              
                // HALF_DOWN sends ties toward zero, so 1.235 at scale 2 becomes 1.23 and 1.236
                // becomes 1.24.
                dValue = dValue.setScale(getScale(), RoundingMode.HALF_DOWN);
                
            }
            value = dValue.unscaledValue().longValue();
            // This range check uses the rescaled BigDecimal itself and not the long assigned just
            // above.
            checkRange(dValue);
            
            setNotNull();
        }
    }
   
   
       
    /**
     * Method Name: set This method sets the value and state of this instance
     * from a Java float
     * 
     * @param fValue
     *            float value to be set
     * @exception ValueConversionException
     */
    @Override
    public void set(float fValue) throws ValueConversionException {
        
        // The scaled double is cast to long further down, so the float path truncates toward zero
        // instead of rounding. The bound checks apply to the unscaled float.
        double x = getScaledValue((double) fValue);
       
        if ((fValue > 9.223372E18F)
                || (fValue < -9.223372E18F)) {
            throw new ValueConversionException(
                    XQEMessageKeys.DAT_GeneralConversionError, 
                    "float", Float.toString(fValue), "long");
        }
        
        value = checkRange((long) x);
        setNotNull();
    }

    /**
     * Method Name: set This method sets the value and state of this instance
     * from a Java double
     * 
     * @param dValue
     *            double value to be set
     * @exception ValueConversionException
     */
    @Override
    public void set(double dValue) throws ValueConversionException {
        // The bounds are the long range in the unscaled units. A later range check still applies
        // to the scaled result.
        if ((dValue > 9.223372036854776E18)
                || (dValue < -9.223372036854776E18)) {
            throw new ValueConversionException(
                    XQEMessageKeys.DAT_GeneralConversionError, 
                    "float", Double.toString(dValue), "long");
        }
        long x = getScaledValue(dValue);
        value = checkRange(x);
        setNotNull();
    }
   

    /**
     * This is a special method that can be used to quickly set the decimal
     * value to a scaled value. This should only be called when you know the
     * scale of the value being set. The value is range checked against the
     * precision and the state is set to not null.
     * 
     * @param scaledValue
     *            a value that is scaled to the same scale of the DecimalType of
     *            this value.
     */
    public void setFromScaledValue(long scaledValue) {
        // No scaling is done here. The argument must already be at this DecimalType's scale, so
        // 150 means 1.50 at scale 2.
        value = checkRange(scaledValue);
        setNotNull();
    }

    /**
     * This method returns the value for this object.
     * 
     * If the value is null, it will return null.
     * 
     * @return An object representation of the value
     */
    @Override
    public Object getObject() {
        
        if (isNull()) {
            return null;
        }
        
        return getBigDecimal(getPrecision(), getScale());
    }

    
    /**
     * This method returns a String representation of the decimal.
     * 
     * The format is [-]INTEGER.FRACT with no exponent.
     * 
     * @return string representation
     */
    @Override
    public String getString() {
        
        if(isNull()) {
            return null;
        }
        
        String result;
        int scale = dataType.getScale();

        if (scale == 0) {
            result = getUnscaledString();
            
        } else {
            // Produces plain notation from the unscaled value, so 150 at scale 2 gives "1.50" with
            // trailing zeros kept.
            result = BigDecimal.valueOf(value, getScale()).toPlainString();

        }
        return result;
    }

    /**
     * Method name: getShort This method gets the value of this instance as a
     * Java Short.
     * 
     * @return Java short representation
     * @exception ValueConversionException
     */
    @Override
    public short getShort(int precision, int scale) {
       
        // The limits are scaled to this value's scale before they are compared with the stored
        // unscaled long.
        if (value > getScaledValue(32767L)
                || value < getScaledValue(-32768L)) {
            throw new ValueConversionException(
                    XQEMessageKeys.DAT_GeneralConversionError, 
                    "integer", Long.toString(value), "smallint");
        }
        
        if (scale == getScale()) {
            return (short)value;
        } 
        // Rescales from this value's scale to the requested one by a power of ten. The product is
        // computed before the narrowing cast.
        return (short) (value * MathUtil.pow10(scale - dataType.getScale()));
        
    }

    /**
     * Method name: getInt This method gets the value of this instance as a Java
     * int.
     * 
     * @return Java int representation
     */
    @Override
    public int getInteger(int precision, int scale) {
        
        if (scale == getScale()) {
            return (int) value;
        } 
        return (int) (value * MathUtil.pow10(scale - dataType.getScale()));
    }

    /**
     * This method gets the value of this instance as a Java long.
     * 
     * @return Java long representation
     */
    @Override
    public long getLong(int precision, int scale) {
        
        if(scale == dataType.getScale()) {
            return value;
        }
        
        // When the scales differ, the stored value is multiplied by 10^(requested - own). For
        // example, 150 at scale 2 requested at scale 0 gives 1.
        return (long) (value * MathUtil.pow10(scale - dataType.getScale()));
    }

    /**
     * Method name: getBigDecimal This method gets the value of this instance as
     * a Java BigDecimal.
     * 
     * @return Java BigDecimal representation
     * @throws ValueConversionException
     *             can never be thrown.
     */
    @Override
    public BigDecimal getBigDecimal(int precision, int scale) {
        
        if (isNull()) {
            return null;
        }
        
        // Rebuilds the exact decimal from the unscaled long and this scale, then casts it to the
        // requested precision and scale.
        BigDecimal bd =  BigDecimal.valueOf(value, getDataType().getScale());
        
        return cast(bd, precision, scale); 
    }


    /**
     * Method name: getFloat This method gets the value of this instance as a
     * Java float.
     * 
     * @return Java float representation
     */
    @Override
    public float getFloat() {
        return (float) getDouble();
    }


    /**
     * Method Name: getDouble This method gets the value of this instance as a
     * Java double.
     * 
     * @return Java double representation
     */
    @Override
    public double getDouble() {
        int scale = dataType.getScale();
        if(scale == 0) {
            return value;
        }
        
        // At scale 2, 150 becomes 1.5. The result is subject to double rounding for large values.
        return (double) value / MathUtil.pow10(scale);
    }

    /**
     * Method Name: copy The purpose of this method is to make a copy of an
     * internal state object that can be passed to a variable. The caller will
     * change the type of the copy to Object.
     * 
     * @return a copy of "this" subclass
     */
    @Override
    public Object copy() {
        
        // The copy shares the same DecimalType, and copyFrom brings over the state and the value.
        DecimalValue v = new SmallDecimalValue((DecimalType) dataType);
        
        v.copyFrom(this);
        
        return v;
    }

    /**
     * Method Name: add
     * 
     * @param nValue
     *            the partially typed value to be used.
     * @throws ValueArithmeticException
     *             arithmetic (numeric) overflow
     */
    @Override
    public void add(IValue nValue) throws ValueArithmeticException {
        if (!validateStates(nValue)) {
            return;
        }

        // The operand is converted to this value's scale, so the two unscaled longs can be added
        // directly.
        long otherLong = ((Value) nValue).getLong(dataType.getPrecision(), dataType.getScale());
            
        long result = value + otherLong;

        // Overflow is detected by sign. When both inputs share a sign, a result with the other
        // sign means the long addition wrapped.
        if ((value > 0) == (otherLong > 0) && (result > 0) != (value > 0)) {
            throw new ValueArithmeticException(
                    XQEMessageKeys.DAT_NumericOverflowError, 
                    Long.toString(value), "+", Long.toString(otherLong), "long");
        }

        value = checkRange(result);
        
    }

    /**
     * Method Name: subtract
     * 
     * @param nValue
     *            the partially typed value to be used.
     * @throws ValueArithmeticException
     *             arithmetic (numeric) overflow
     */
    @Override
    public void subtract(IValue nValue) throws ValueArithmeticException {

        if (!validateStates(nValue)) {
            return;
        }
        
        long otherLong = ((Value) nValue).getLong(dataType.getPrecision(), dataType.getScale());
      
            // When the operands differ in sign and the result's sign differs from the minuend's,
            // the long subtraction wrapped.
            long result = value - otherLong;

            if ((value > 0) != (otherLong > 0) && (result > 0) != (value > 0)) {
                throw new ValueArithmeticException(
                        XQEMessageKeys.DAT_NumericUnderflowError, 
                        Long.toString(value), "-", 
                        Long.toString(otherLong), "long");
            }
        
        value = checkRange(result);
       

    }

    /**
     * Method name: multiply
     * 
     * @param nValue
     *            the partially typed value to be used.
     * @throws ValueArithmeticException
     *             arithmetic (numeric) overflow
     */
    @Override
    public void multiply(IValue nValue) throws ValueArithmeticException {

        if  (!validateStates(nValue)) {
            return;
        }
        
        long otherLong;
        
        // An integer operand has no fraction digits, so its raw long can multiply the scaled value
        // and keep this value's scale.
        boolean bIsExactNumericWithZeroScale = nValue.getDataType().isExactNumeric() && nValue.getDataType()
                .getScale() == 0;
        
        if (bIsExactNumericWithZeroScale) {
           otherLong = ((Value) nValue).getLong();
            
        } else {
            // When both factors are at this scale, the product is at twice the scale, and it is
            // brought back down below.
            otherLong = ((Value) nValue).getLong(dataType.getPrecision(), dataType.getScale());
        }
        
        long result = value * otherLong;

        // detect long overflow of the product
        if (value != 0 && otherLong != result / value) {
            throw new ValueArithmeticException(
                    XQEMessageKeys.DAT_NumericOverflowError, 
                    Long.toString(value), "*", 
                    Long.toString(otherLong), "decimal");
        }
        
        if (bIsExactNumericWithZeroScale) {
            value = checkRange(result);
        } else {
            // Drops the extra scale. At scale 2, 1.50 × 2.00 gives 150 × 200 = 30000, which
            // becomes 300, or 3.00.
            value = checkRange((long)(result * MathUtil.pow10(-dataType.getScale())));
        }

    }

    /**
     * Method Name: divide
     * 
     * @param nValue
     *            the partially typed value to be used.
     * @throws ValueArithmeticException
     *             arithmetic (numeric) overflow
     */
    @Override
    public void divide(IValue nValue) throws ValueArithmeticException {

        if (!validateStates(nValue)) {
            return;
        }
        
        long denominator = ((Value) nValue).getLong(dataType.getPrecision(), dataType.getScale());
        
        if (denominator == 0) {            
            throw new ValueArithmeticException(XQEMessageKeys.DAT_DivisionByZero);
            
        } else if (value == Long.MIN_VALUE && denominator == -1) {
            throw new ValueArithmeticException(
                    XQEMessageKeys.DAT_NumericOverflowError, 
                    Long.toString(value), "/", "-1", "long");
       
        }
        
        // Both operands are at the same scale, so their plain ratio is the true quotient. Dividing
        // to this scale with DOWN truncates toward zero. At scale 2, 150 / 300 gives 0.50, stored
        // as 50.
        BigDecimal dividend = new BigDecimal(value);
        BigDecimal divisor = new BigDecimal(denominator);
        
        BigDecimal result = dividend.divide(divisor,
                dataType.getScale(),RoundingMode.DOWN);
    
        value = checkRange(result.unscaledValue().longValue());
    }
    

    /**
     * Method Name: mod
     * 
     * @param nValue
     *            the partially typed value to be used.
     */
    @Override
    public void mod(IValue nValue) {
        
        if (!validateStates(nValue)) {
            return;
        }
        
        long otherLong = ((Value) nValue).getLong(dataType.getPrecision(), dataType.getScale());
        
        // A zero divisor leaves the value unchanged instead of throwing. Java % takes the sign of
        // the dividend.
        if (otherLong != 0) {
            value = checkRange(value % otherLong);
        } 
 
    }

    /**
     * Method Name: abs
     */
    @Override
    public void abs() {

        if (isOK()) {
            value = StrictMath.abs(value);
        }
    }

    /**
     * Method name: sign
     * 
     * @return integer >0 if positive signum, <0 if negative signum, 0 if zero
     */
    @Override
    public int sign() {

        if (isOK()) {
            if (value > 0) {
                return 1;
            } else if (value < 0) {
                return -1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
      
        // compareTo does not support use of comparing with null
        return (compareTo(o) == 0);
    }

    /**
     * Hash based on the state, or on the numeric value when the value is OK.
     */
    @Override
    public int hashCode() {

        // Values that are not OK hash by state, which keeps the hash consistent with equals for
        // null and error states.
        if (!isOK()) {
            if (isNull()) {
                return Value.NULL_STRING_HASH;
            } else {
                return getState().hashCode();
            }
        }

        // The value is converted to a double at its own scale before hashing, so equal values of
        // different scales hash alike; fastHash hashes the raw long instead.
        return Double.hashCode(getDouble());
    }

 

    
    /**
     * This is a fast hash for this value.
     * 
     * This hash only nees to be self consistent, so if
     * Long is consistent between compares, then this is
     * a valid hash.
     */
    @Override
    public int fastHash() {

        if (!isOK()) {
            if (isNull()) {
                return Value.NULL_STRING_HASH;
            } else {
                return getState().hashCode();
            }
        }

        return Long.hashCode(value);
    }
    
    /**
     * Methodname: compareTo This method compares this instance's contents with
     * the contents of an input paramater Object.
     * 
     * @param pObject
     *            Object to be compared with.
     * @return int indicator of whether this instance's contents are less than,
     *         equal to or greater than the input parameter contents.
     */
    @Override
    public int compareTo(Object pObject) {
        return compareTo(pObject, NullBehavior.SQL);
    }

    /**
     * sqlCompareTo<br>
     * This method compares this instance's contents with the contents of an
     * input paramater Object.
     * 
     * @param pObject
     *            Object to be compared with.
     * @return BooleanValue indicator of whether this instance's contents are
     *         equal to the input, or unknown if either value is not OK
     */

    public BooleanValue sqlCompareTo(Object pObject) {

        LongValue a = (LongValue) pObject;

        if (isOK() && a.isOK()) {
            return (value == a.getLong(dataType.getPrecision(), dataType.getScale())) ? BooleanValue.TRUE
                    : BooleanValue.FALSE;
        } else {
            return BooleanValue.UNKNOWN;
        }
    }

    /**
     * Method Name: compareTo<br>
     * 
     * This method compares this instance's contents with the contents of the
     * passed in object, ordering nulls and error states according to the
     * given null handling.
     * 
     * @param pObject
     *            The passed in object to compare with.
     * @param nullHandling
     *            Specifies how to handle nulls
     * @return For nullHandling value return zero, -1 or +1<br>
     *      
     */
    @Override
    public int compareTo(Object pObject, NullBehavior nullHandling) {
        int result;
        Value pValue = (Value) pObject;
        boolean thisIsNull = isNull();
        boolean thatIsNull = pValue.isNull();
        boolean thisIsError = !isOK() && !thisIsNull;
        boolean thatIsError = !pValue.isOK() && !thatIsNull;
        // Under these null behaviours, a null sorts after an error state. Otherwise the states'
        // own ordering decides.
        boolean nullLargerThanError = NullBehavior.ZERO == nullHandling ||
                NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling ||
                NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling ||
                NullBehavior.ZERO_FIRST == nullHandling ||
                NullBehavior.ZERO_LAST == nullHandling ||
                NullBehavior.NULL_LAST == nullHandling;

        /* first check all error conditions */
        if (thisIsError && pValue.isOK()) {
            // This is an error and the other is OK so this is first 
            result = -1;
        } else if (isOK() && thatIsError) {
            // This is OK and the other is error, so this is last 
            result = 1;
        } else if (thisIsNull && thatIsError) {
            if (nullLargerThanError) {
                result = 1;
            } else {
                result = this.getState().compareTo(pValue.getState());
            }
        } else if (thisIsError && thatIsNull) {
            if (nullLargerThanError) {
                result = -1;
            } else {
                result = this.getState().compareTo(pValue.getState());
            }
            // when both values are not OK CompareTo
        } else if (thisIsError && thatIsError) {
            result = getState().compareTo(pValue.getState());
        } else if (thisIsNull && thatIsNull) {
            result = 0;
        } else {
            long thisValue = value;
            long thatValue = 0;
            if (thisIsNull) {
                // Under the ZERO behaviours, a null counts as 0 and the other value is read at
                // this value's scale.
                thatValue = pValue.getLong(dataType.getPrecision(), dataType.getScale());   
                if (thatValue == 0) {
                    // ZERO_FIRST and ZERO_LAST break the tie between a null and a real zero so the
                    // order stays stable.
                    if (NullBehavior.ZERO_FIRST == nullHandling) {
                        return -1;
                    } else if (NullBehavior.ZERO_LAST == nullHandling) {
                        return 1;
                    }
                }
                if (NullBehavior.ZERO == nullHandling ||
                    NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling ||
                    NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling) {
                    thisValue = 0;
                } else if (NullBehavior.SQL == nullHandling ||
                        NullBehavior.NULL_FIRST == nullHandling) {
                    return -1;
                } else if (NullBehavior.NULL_LAST == nullHandling) {
                    return 1;
                }
            } else if (thatIsNull) {
                thisValue = value;
                if (thisValue == 0) {
                    if (NullBehavior.ZERO_FIRST == nullHandling) {
                        return 1;
                    } else if (NullBehavior.ZERO_LAST == nullHandling) {
                        return -1;
                    }
                }
                if (NullBehavior.ZERO == nullHandling ||
                        NullBehavior.ZERO_STABLE_ELSE_FIRST == nullHandling ||
                        NullBehavior.ZERO_STABLE_ELSE_LAST == nullHandling) {
                    thatValue = 0;
                } else if (NullBehavior.SQL == nullHandling ||
                        NullBehavior.NULL_FIRST == nullHandling) {
                    return 1;
                } else if (NullBehavior.NULL_LAST == nullHandling) {
                    return -1;
                }
            } else {
                
                // When the other value has more fraction digits, the comparison is delegated to it
                // and negated. This converts toward the finer scale so those digits are not
                // truncated away.
                if (pValue.getDataType().getScale() > dataType.getScale()) {
                    return -pValue.compareTo(this);   
                }
                
                thisValue = value;
                thatValue = pValue.getLong(dataType.getPrecision(), dataType.getScale());
            }
            
            if (thisValue == thatValue) {
                result = 0;
            } else if (thisValue > thatValue) {
                result = 1;
            } else {
                result = -1;
            }
        }

        return result;
    }

    /**
     * Method Name: getPrecision
     * 
     * Returns the precision of this value/operator
     * 
     * @return the precision of the value
     */
    @Override
    public int getPrecision() {
        return ((DecimalType) dataType).getPrecision();
    }

    /**
     * Method Name: getScale
     * 
     * Returns the scale of this value/operator
     * 
     * @return the scale of the value
     */
    @Override
    public int getScale() {
        return ((DecimalType) dataType).getScale();
    }

    /**
     * Method Name: floor
     * 
     * rounds down to nearest integer.
     */
    @Override
    public void floor() {
        if (!isOK()) {
            return;
        }
   
        long divisor = 1;
        // At scale 2, the divisor is 100. Java % keeps the dividend's sign, so negative values
        // need the extra step: -150 has remainder -50 and becomes -150 - 50 = -200, which is
        // -2.00.
        for (int i = 0; i < getScale(); i++) {
            divisor *= 10;
        }
        if (divisor != 1) {
            long modulo = value % divisor;
            if (modulo >= 0) {
                value -= modulo;
            } else {
                value -= (divisor + modulo);
            }
        }    

    }

    /**
     * Method Name: ceil rounds up to nearest integer.
     */
    @Override
    public void ceil() {

        if (!isOK()) {
            return;
        }
        long divisor = 1;
        for (int i = 0; i < getScale(); i++) {
            divisor *= 10;
        }
        if (divisor != 1) {
            // 150 has remainder 50 and becomes 200. -150 has remainder -50 and becomes -100,
            // because subtracting a negative remainder moves up toward zero.
            long modulo = value % divisor;
            if (modulo > 0) {
                value += (divisor - modulo);
            } else {
                value -= modulo;
            }
        }          
    }

    
    @Override
    public void trunc(int n) {
        
        if (! isOK()) {
            return;
        }
       
        // Integer division drops the low (scale - n) digits, and multiplying restores the
        // magnitude. At scale 4 with n = 2, 12399 becomes 12300. If n is at least the scale, both
        // loops are skipped.
        for (int i = 0; i < getScale() - n; i++) {
            value /= 10;
        }
        for (int i = 0; i < getScale() - n; i++) {
            value *= 10;
        }
    }

    @Override
    public void round(int n) {

        if (!isOK()) {
            return;
        }

        long tmp = value;

        // n is greater than or equal to the scale of this value.
        if (tmp == 0 || !(n < getScale())) {
            return;
        }

        // setting the n to be a shift factor
        n = getScale() - n;
        long shiftFactor = 10;
        for (int i = 1; i < n; i++) {
            shiftFactor *= 10;
        }

        long rounder;
        // Half a unit is added in the direction of the sign, then the remainder is removed. Since
        // % keeps the sign, this rounds half away from zero. At scale 4 with n = 2, 12350 becomes
        // 12400 and -12350 becomes -12400.
        if (value > 0) {
            rounder = 5 * (shiftFactor / 10);
        } else {
            rounder = -5 * (shiftFactor / 10);
        }

        tmp = tmp + rounder;
        long mod = tmp % shiftFactor;

        value = tmp - mod;
    }

    @Override
    public void roundUp(int n) {
        if (!isOK()) {
            return;
        }

        long tmp = value;
        // n is greater than or equal to the scale of this value.
        if (tmp == 0 || !(n < getScale())) {
            return;
        }

        // setting the n to be a shift factor
        n = getScale() - n;
        long shiftFactor = 10;
        for (int i = 1; i < n; i++) {
            shiftFactor *= 10;
        }

        // The value is truncated toward zero, then, if any digits were dropped, moved one unit of
        // shiftFactor away from zero. At scale 4 with n = 2, 12301 becomes 12400 and -12301
        // becomes -12400.
        long mod = tmp % shiftFactor;
        tmp -= mod;

        if (mod > 0) {
            value = tmp + shiftFactor;
        } else if (mod < 0) {
            value = tmp - shiftFactor;
        }

    }

    @Override
    public void roundDown(int n) {

        if (!isOK()) {
            return;
        }

        long tmp = value;
        // n is greater than or equal to the scale of this value.
        if (tmp == 0 || !(n < getScale())) {
            return;
        }

        // setting the n to be a shift factor
        n = getScale() - n;
        long shiftFactor = 10;
        for (int i = 1; i < n; i++) {
            shiftFactor *= 10;
        }

        // Removing the signed remainder truncates toward zero. At scale 4 with n = 2, -12399
        // becomes -12300.
        long mod = tmp % shiftFactor;
        value = tmp - mod;

    }

    /**
     * Method Name: decode
     * 
     * The purpose of this method is to decode the state and, if OK, the
     * value of the data.
     * 
     * @param iStream
     *            Input stream from which the encoded value is read
     * @throws IOException 
     */
    @Override
    public void decode(XDataContext context, DataInput iStream) throws IOException {

        // The state is read first, and the 8-byte long follows only for OK values, matching the
        // order used in encode.
        super.decode(context, iStream);

        if (this.isOK()) {
            this.value = iStream.readLong();
        }
    }

    /**
     * Method Name: encode
     * 
     * The purpose of this method is to encode the state and, if OK, the
     * value of the data.
     * 
     * @param oStream
     *            Output stream to which the encoded value is written
     * @throws IOException 
     */
    @Override
    public void encode(XDataContext context, DataOutput oStream) throws IOException {

        // The long is written only when the state is OK, so the decode side must read the state
        // before deciding whether to read a value.
        super.encode(context, oStream);

        if (this.isOK()) {
            oStream.writeLong(value);
        }
    }

    /**
     * This is the size when the value is present: the base Value encoding plus 8 bytes for the
     * long.
     */
    public static int getEncodedSize() {
        return Value.getEncodedSize() + 8;
    }

    @Override
    public String getUnscaledString() {
        return Long.toString(value);
    }

    @Override
    public int sizeOf() {
        return ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.SMALLDECIMAL);
    }



    /**
     * Method name: isZero This method returns if the currentValue is zero
     * 
     * @return boolean
     */
    @Override
    public boolean isZero() {
        return isOK() && value == 0;
    }
    
    @Override
    public boolean exactlyEquivalent(Value otherValue) {
        boolean result = super.exactlyEquivalent(otherValue);
        if (result && this.isOK()) {
          
            // The base check has already succeeded, so the other value is cast to this class and
            // its raw unscaled long is compared.
            result = (this.value == ((SmallDecimalValue) otherValue).value);
        }

        return result;
    }   
    
    
    @Override
    public void persistAttributes(XQEPersistContext ctx) {

        super.persistAttributes(ctx);
    }

    @Override
    public void restore(XQERestoreContext ctx, Element node) {
    
    }
   

}
