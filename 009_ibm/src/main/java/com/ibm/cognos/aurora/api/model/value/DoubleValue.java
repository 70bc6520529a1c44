/*
 * Wraps a double as boxed Double data under the double data type, relying on ValueBase for status
 * and storage. Its binary form is the raw 8-byte double.
 */
package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A Double value.
 */
public class DoubleValue extends ValueBase
{
    public DoubleValue()
    {
        super(DataTypes.getDoubleType());
    }

    public DoubleValue(double value)
    {
        super(DataTypes.getDoubleType(), Double.valueOf(value));
    }

    public void set(double value)
    {
        setData(Double.valueOf(value));
    }

    public double get()
    {
        // Needs an OK value: otherwise the data is null and unboxing throws NullPointerException.
        return ((Double) objectValue()).doubleValue();
    }

    @Override
    protected Object convert(Object data)
    {
        // Integer 3 becomes 3.0. Other objects go through their trimmed text, so " 2.5 " becomes
        // 2.5 and text that does not parse throws NumberFormatException.
        return data instanceof Number ? Double.valueOf(((Number) data).doubleValue()) : Double.valueOf(data.toString().trim());
    }

    @Override
    protected Object parse(String text)
    {
        return Double.valueOf(text.trim());
    }

    @Override
    protected void writeData(DataOutput out) throws IOException
    {
        out.writeDouble(get());
    }

    @Override
    protected Object readData(DataInput in) throws IOException
    {
        return Double.valueOf(in.readDouble());
    }
}
