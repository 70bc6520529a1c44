/*
 * Holds text data under a string data type; the two plain constructors use a type of length
 * Integer.MAX_VALUE, and the three-argument one takes any type and status. Any non-null object is
 * stored as its toString. The binary form is a byte-count prefix followed by UTF-8 bytes.
 */
package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.StringType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A text value.
 */
public class StringValue extends ValueBase
{
    public StringValue()
    {
        super(DataTypes.getStringType(Integer.MAX_VALUE));
    }

    public StringValue(String value)
    {
        super(DataTypes.getStringType(Integer.MAX_VALUE), value);
    }

    public StringValue(StringType type, String value, ValueStatus status)
    {
        super(type, value);
        // super has already set NULL for null text or OK for other text; a non-OK status here
        // replaces it and drops any data.
        if (status != ValueStatus.OK)
        {
            setStatus(status);
        }
    }

    public void set(String value)
    {
        setData(value);
    }

    public String get()
    {
        return (String) objectValue();
    }

    @Override
    protected Object convert(Object data)
    {
        return data.toString();
    }

    @Override
    protected Object parse(String text)
    {
        return text;
    }

    @Override
    protected void writeData(DataOutput out) throws IOException
    {
        byte[] bytes = get().getBytes(StandardCharsets.UTF_8);
        // The prefix counts bytes, not characters: "é" writes 2 and then its two UTF-8 bytes,
        // which readData reads back with readFully.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    @Override
    protected Object readData(DataInput in) throws IOException
    {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
