/*
 * Holds a float in the value model: the constructors and set wrap it as a Float, convert and parse
 * turn other data into a Float, and the binary form is the four bytes of writeFloat and readFloat.
 */
package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A Float value.
 */
public class FloatValue extends ValueBase
{
    public FloatValue()
    {
        super(DataTypes.getFloatType());
    }

    public FloatValue(float value)
    {
        super(DataTypes.getFloatType(), Float.valueOf(value));
    }

    public void set(float value)
    {
        setData(Float.valueOf(value));
    }

    public float get()
    {
        return ((Float) objectValue()).floatValue();
    }

    @Override
    protected Object convert(Object data)
    {
        // Numbers are narrowed to float, so a Double 0.1 loses precision; other data is read from
        // its trimmed text, so " 2.5 " gives 2.5.
        return data instanceof Number ? Float.valueOf(((Number) data).floatValue()) : Float.valueOf(data.toString().trim());
    }

    @Override
    protected Object parse(String text)
    {
        return Float.valueOf(text.trim());
    }

    @Override
    protected void writeData(DataOutput out) throws IOException
    {
        out.writeFloat(get());
    }

    @Override
    protected Object readData(DataInput in) throws IOException
    {
        // Must read exactly the four bytes writeData writes.
        return Float.valueOf(in.readFloat());
    }
}
