/*
 * Wraps an int as boxed Integer data under the integer data type, relying on ValueBase for status
 * and storage. Its binary form is a 4-byte int.
 */
package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An integer value.
 */
public class IntegerValue extends ValueBase
{
    public IntegerValue()
    {
        super(DataTypes.getIntegerType());
    }

    public IntegerValue(int value)
    {
        super(DataTypes.getIntegerType(), Integer.valueOf(value));
    }

    public void set(int value)
    {
        setData(Integer.valueOf(value));
    }

    public int get()
    {
        return ((Integer) objectValue()).intValue();
    }

    @Override
    protected Object convert(Object data)
    {
        // Other numbers narrow through intValue: Double 3.9 becomes 3, and Long 4294967301 keeps
        // only its low 32 bits, giving 5. Text is trimmed and must be a whole number, so "3.5"
        // throws NumberFormatException.
        return data instanceof Number ? Integer.valueOf(((Number) data).intValue()) : Integer.valueOf(data.toString().trim());
    }

    @Override
    protected Object parse(String text)
    {
        return Integer.valueOf(text.trim());
    }

    @Override
    protected void writeData(DataOutput out) throws IOException
    {
        out.writeInt(get());
    }

    @Override
    protected Object readData(DataInput in) throws IOException
    {
        return Integer.valueOf(in.readInt());
    }
}
