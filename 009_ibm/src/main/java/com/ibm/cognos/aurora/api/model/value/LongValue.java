/*
 * Wraps a long as boxed Long data under the long data type, relying on ValueBase for status and
 * storage. Its binary form is an 8-byte long.
 */
package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A Long value.
 */
public class LongValue extends ValueBase
{
    public LongValue()
    {
        super(DataTypes.getLongType());
    }

    public LongValue(long value)
    {
        super(DataTypes.getLongType(), Long.valueOf(value));
    }

    public void set(long value)
    {
        setData(Long.valueOf(value));
    }

    public long get()
    {
        return ((Long) objectValue()).longValue();
    }

    @Override
    protected Object convert(Object data)
    {
        // Double 2.9 becomes 2 through longValue. Text is trimmed and parsed as a whole number, so
        // " 12 " gives 12 while "2.9" throws NumberFormatException.
        return data instanceof Number ? Long.valueOf(((Number) data).longValue()) : Long.valueOf(data.toString().trim());
    }

    @Override
    protected Object parse(String text)
    {
        return Long.valueOf(text.trim());
    }

    @Override
    protected void writeData(DataOutput out) throws IOException
    {
        out.writeLong(get());
    }

    @Override
    protected Object readData(DataInput in) throws IOException
    {
        return Long.valueOf(in.readLong());
    }
}
