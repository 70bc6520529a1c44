package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.DecimalType;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Decimal floating point value (DECFLOAT(34), a decimal type of precision 0): up to 34 significant
 * digits with a scale that follows the value rather than the type.
 */
public class Decfloat128DecimalValue extends BigDecimalValue {

    static final long serialVersionUID = 1L;

    /**
     * Significant digits of an IEEE 754 decimal128 number.
     */
    public static final int DECFLOAT128_PRECISION = MathContext.DECIMAL128.getPrecision();

    protected Decfloat128DecimalValue(DecimalType aDataType) {
        super(aDataType);
    }

    /**
     * Keeps the value's own scale, rounded to 34 significant digits.
     */
    @Override
    public void set(BigDecimal aValue) {
        if (aValue == null) {
            setNull();
            return;
        }
        this.value = aValue.round(MathContext.DECIMAL128);
        setNotNull();
    }

    @Override
    public void set(IValue v) {
        if (v == null || v.isNull() || !((Value) v).isOK()) {
            super.set(v);
            return;
        }
        set(((Value) v).getBigDecimal());
        copyStateFrom(v);
        copyFormatIdFrom(v);
    }

    @Override
    public int getPrecision() {
        return isOK() ? Math.max(this.value.precision(), this.value.scale()) : DECFLOAT128_PRECISION;
    }

    @Override
    public int getScale() {
        return isOK() ? Math.max(this.value.scale(), 0) : 0;
    }

    @Override
    public BigDecimal getBigDecimal() {
        return this.value;
    }

    @Override
    public Object copy() {
        Decfloat128DecimalValue v = new Decfloat128DecimalValue((DecimalType) dataType);
        v.set(this);
        return v;
    }
}
