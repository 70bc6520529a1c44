/*
 * Holds a Boolean typed as the shared BOOLEAN type. Boolean objects, numbers and text are turned
 * into a Boolean, and the binary form is a single boolean.
 */
package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A Boolean value.
 */
public class BooleanValue extends ValueBase
{
    public BooleanValue()
    {
        super(DataTypes.getBooleanType());
    }

    public BooleanValue(boolean value)
    {
        super(DataTypes.getBooleanType(), Boolean.valueOf(value));
    }

    public void set(boolean value)
    {
        setData(Boolean.valueOf(value));
    }

    public boolean get()
    {
        return ((Boolean) objectValue()).booleanValue();
    }

    @Override
    protected Object convert(Object data)
    {
        // Numbers map through intValue, so 0 is false, 2 is true and 0.5 truncates to 0 and is
        // false. Anything else uses its trimmed text, where only "true" in any case gives true.
        return data instanceof Boolean ? data : Boolean.valueOf(data instanceof Number ? ((Number) data).intValue() != 0 : Boolean.parseBoolean(data.toString().trim()));
    }

    @Override
    protected Object parse(String text)
    {
        return Boolean.valueOf(text.trim());
    }

    @Override
    protected void writeData(DataOutput out) throws IOException
    {
        out.writeBoolean(get());
    }

    @Override
    protected Object readData(DataInput in) throws IOException
    {
        return Boolean.valueOf(in.readBoolean());
    }
}
