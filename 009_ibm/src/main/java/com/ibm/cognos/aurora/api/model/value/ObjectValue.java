package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A value holding any object; it is written and read back as its text.
 */
public class ObjectValue extends ValueBase
{
    public ObjectValue()
    {
        super(DataTypes.getObjectType());
    }

    /**
     * A null value of the given type (the unknown type, say).
     */
    public ObjectValue(com.ibm.cognos.aurora.api.model.datatype.IDataType type)
    {
        super(type);
    }

    public ObjectValue(Object value)
    {
        super(DataTypes.getObjectType(), value);
    }

    public void set(Object value)
    {
        setData(value);
    }

    public Object get()
    {
        return objectValue();
    }

    @Override
    protected Object convert(Object data)
    {
        return data;
    }

    @Override
    protected Object parse(String text)
    {
        return text;
    }

    @Override
    protected void writeData(DataOutput out) throws IOException
    {
        out.writeUTF(stringValue());
    }

    @Override
    protected Object readData(DataInput in) throws IOException
    {
        return in.readUTF();
    }
}
