/*
 * Every setter funnels into set(BigDecimal), which rounds to the DECIMAL128 context and marks the
 * value not null. The arithmetic methods work on the stored BigDecimal with that same context, and
 * only when the inherited validateStates accepts the operand. Precision and scale are then read
 * from the value itself, not from the DecimalType.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.DecimalType;
import com.norbevia.xqe.exception.XQEMessageKeys;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Decimal floating point value (DECFLOAT(34), a decimal type of precision 0): up to 34 significant
 * digits with a scale that follows the value rather than the type. Every result is rounded to
 * IEEE 754 decimal128 (34 digits, half even); there is no fixed range to overflow.
 */
public class Decfloat128DecimalValue extends BigDecimalValue {

    static final long serialVersionUID = 1L;

    private static final MathContext DECFLOAT128 = MathContext.DECIMAL128;

    protected Decfloat128DecimalValue(DecimalType aDataType) {
        super(aDataType);
    }

    @Override
    public void set(BigDecimal aValue) {
        if (aValue == null) {
            setNull();
            return;
        }
        // A 35 digit input such as 1.2345678901234567890123456789012345 keeps 34 digits,
        // 1.234567890123456789012345678901234; the dropped 5 leaves the even 4 unchanged.
        this.value = aValue.round(DECFLOAT128);
        setNotNull();
    }

    @Override
    public void set(IValue v) {
        // A null or not-OK source is left to the superclass set; only an OK source is read as a
        // BigDecimal here.
        if (v == null || !((Value) v).isOK()) {
            super.set(v);
            return;
        }
        set(((Value) v).getBigDecimal());
        // This runs after set(BigDecimal), so the state copied from the source is the one that
        // remains, not the not-null mark made there.
        copyStateFrom(v);
        copyFormatIdFrom(v);
    }

    @Override
    public void set(String aValue) throws ValueConversionException {
        // Blank strings and the exact lowercase "null" give a null value; "NULL" is not matched,
        // so it fails as a number. Spaces around a number are trimmed before parsing.
        if (aValue == null || aValue.trim().isEmpty() || "null".equals(aValue)) {
            setNull();
            return;
        }
        try {
            set(new BigDecimal(aValue.trim()));
        } catch (NumberFormatException e) {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, e, "string", aValue, "decimal");
        }
    }

    @Override
    public void set(short aValue) {
        set(BigDecimal.valueOf(aValue));
    }

    @Override
    public void set(int aValue) {
        set(BigDecimal.valueOf(aValue));
    }

    @Override
    public void set(long aValue) {
        set(BigDecimal.valueOf(aValue));
    }

    @Override
    public void set(float aValue) {
        set((double) aValue);
    }

    @Override
    public void set(double aValue) {
        // Infinity and NaN have no BigDecimal form. BigDecimal.valueOf goes through
        // Double.toString, so 0.1 stays 0.1 rather than becoming its binary expansion.
        if (Double.isInfinite(aValue) || Double.isNaN(aValue)) {
            throw new ValueConversionException(XQEMessageKeys.DAT_GeneralConversionError, "double",
                    Double.toString(aValue), "decimal");
        }
        set(BigDecimal.valueOf(aValue));
    }

    @Override
    public void add(IValue aValue) {
        if (validateStates(aValue)) {
            this.value = this.value.add(((Value) aValue).getBigDecimal(), DECFLOAT128);
        }
    }

    @Override
    public void subtract(IValue aValue) {
        if (validateStates(aValue)) {
            this.value = this.value.subtract(((Value) aValue).getBigDecimal(), DECFLOAT128);
        }
    }

    @Override
    public void multiply(IValue aValue) {
        if (validateStates(aValue)) {
            this.value = this.value.multiply(((Value) aValue).getBigDecimal(), DECFLOAT128);
        }
    }

    /**
     * A zero divisor, of any scale, raises a division by zero error.
     */
    @Override
    public void divide(IValue aValue) {
        if (validateStates(aValue)) {
            BigDecimal divisor = ((Value) aValue).getBigDecimal();
            // Checked here because BigDecimal.divide would otherwise throw ArithmeticException. A
            // result that does not terminate, such as 1/3, is rounded to 34 threes after the
            // point.
            if (divisor.signum() == 0) {
                throw new ValueArithmeticException(XQEMessageKeys.DAT_DivisionByZero);
            }
            this.value = this.value.divide(divisor, DECFLOAT128);
        }
    }

    /**
     * As for the other decimals, a zero divisor leaves the value unchanged.
     */
    @Override
    public void mod(IValue aValue) {
        if (validateStates(aValue)) {
            BigDecimal divisor = ((Value) aValue).getBigDecimal();
            // BigDecimal.remainder throws on a zero divisor, hence the check. The result takes the
            // sign of the dividend, so -7 mod 2 gives -1.
            if (divisor.signum() != 0) {
                this.value = this.value.remainder(divisor, DECFLOAT128);
            }
        }
    }

    @Override
    public int getPrecision() {
        // For 0.005 the precision is 1 and the scale is 3, so 3 is reported; a value that is null
        // or not OK reports 34.
        return isOK() ? Math.max(this.value.precision(), this.value.scale()) : DECFLOAT128.getPrecision();
    }

    @Override
    public int getScale() {
        return isOK() ? Math.max(this.value.scale(), 0) : 0;
    }

    @Override
    public BigDecimal getBigDecimal() {
        return isNull() ? null : this.value;
    }

    @Override
    public Object copy() {
        Decfloat128DecimalValue v = new Decfloat128DecimalValue((DecimalType) dataType);
        v.set(this);
        return v;
    }
}
