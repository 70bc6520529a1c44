/*
 * Holds a BigDecimal under a DecimalType. Inputs are converted to BigDecimal, text uses plain
 * notation, and the binary form is the BigDecimal's toString written as UTF.
 */
package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.DecimalType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;

/**
 * An exact decimal value.
 */
public class DecimalValue extends ValueBase
{
    public DecimalValue()
    {
        super(DataTypes.getDecimalType(DecimalType.MAX_PRECISION, 0));
    }

    public DecimalValue(BigDecimal value)
    {
        // Precision is at least the scale because BigDecimal counts only significant digits: 0.05
        // has precision 1 and scale 2, so its type is DECIMAL(2,2). A null value gets
        // DECIMAL(38,0).
        super(value == null ? DataTypes.getDecimalType(DecimalType.MAX_PRECISION, 0)
                : DataTypes.getDecimalType(Math.max(value.precision(), value.scale()), value.scale()), value);
    }

    public DecimalValue(DecimalType type, BigDecimal value)
    {
        super(type, value);
    }

    public void set(BigDecimal value)
    {
        setData(value);
    }

    public BigDecimal get()
    {
        return (BigDecimal) objectValue();
    }

    @Override
    protected Object convert(Object data)
    {
        if (data instanceof BigDecimal)
        {
            return data;
        }
        if (data instanceof Long || data instanceof Integer || data instanceof Short || data instanceof Byte)
        {
            // Integer boxes convert exactly through their long value.
            return BigDecimal.valueOf(((Number) data).longValue());
        }
        if (data instanceof Number)
        {
            // Other numbers go through doubleValue and Double.toString, so the float 0.1f becomes
            // 0.10000000149011612.
            return BigDecimal.valueOf(((Number) data).doubleValue());
        }
        return new BigDecimal(data.toString().trim());
    }

    @Override
    protected Object parse(String text)
    {
        return new BigDecimal(text.trim());
    }

    @Override
    public String stringValue()
    {
        // Plain notation avoids exponents, so 1E+3 shows as 1000, whereas writeData keeps
        // toString's form, which the BigDecimal constructor reads back with the same scale.
        return isNull() ? "" : get().toPlainString();
    }

    @Override
    protected void writeData(DataOutput out) throws IOException
    {
        out.writeUTF(get().toString());
    }

    @Override
    protected Object readData(DataInput in) throws IOException
    {
        return new BigDecimal(in.readUTF());
    }
}
