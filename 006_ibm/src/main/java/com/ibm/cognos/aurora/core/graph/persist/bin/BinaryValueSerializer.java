/*
 * Encodes a property value as a one-byte type tag followed by the value's own encoding, and
 * decodes it by switching on that tag, so writeValue and readValue must keep the same tag numbers
 * and payload order. Boxed numbers come back as their exact class: a Float written here is read
 * back as a Float, not a Double. The null tag carries no payload, which lets a property slot hold
 * an absent value.
 */
package com.ibm.cognos.aurora.core.graph.persist.bin;

import com.ibm.cognos.aurora.api.model.value.IValue;
import com.ibm.cognos.aurora.api.model.value.ValueFactory;
import com.ibm.cognos.aurora.api.util.MultiPartIdentifier;
import com.ibm.norbevia.aurora.core.io.EncodeUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes and reads the property values of a graph: null, strings, integers, longs, floats,
 * doubles, booleans, multi-part identifiers and model values, each after a one-byte tag.
 */
public class BinaryValueSerializer
{
    /**
     * Tag bytes are part of the stored format; renumbering one makes streams written with the old
     * numbers read as the wrong type.
     */
    private static final byte NULL = 0;
    private static final byte STRING = 1;
    private static final byte INTEGER = 2;
    private static final byte LONG = 3;
    private static final byte FLOAT = 4;
    private static final byte DOUBLE = 5;
    private static final byte BOOLEAN = 6;
    private static final byte IDENTIFIER = 7;
    private static final byte VALUE = 8;

    public void writeValue(DataOutput out, Object value) throws IOException
    {
        // The first matching instanceof branch decides the tag, so an object that is both a
        // MultiPartIdentifier and an IValue is written as an identifier.
        if (value == null)
        {
            out.writeByte(NULL);
        }
        else if (value instanceof String)
        {
            out.writeByte(STRING);
            EncodeUtil.writeString(out, (String) value);
        }
        else if (value instanceof Integer)
        {
            out.writeByte(INTEGER);
            out.writeInt(((Integer) value).intValue());
        }
        else if (value instanceof Long)
        {
            out.writeByte(LONG);
            out.writeLong(((Long) value).longValue());
        }
        else if (value instanceof Float)
        {
            out.writeByte(FLOAT);
            out.writeFloat(((Float) value).floatValue());
        }
        else if (value instanceof Double)
        {
            out.writeByte(DOUBLE);
            out.writeDouble(((Double) value).doubleValue());
        }
        else if (value instanceof Boolean)
        {
            out.writeByte(BOOLEAN);
            out.writeBoolean(((Boolean) value).booleanValue());
        }
        else if (value instanceof MultiPartIdentifier)
        {
            // Identifiers and model values write their own bytes after the tag; readValue hands
            // the stream to the matching decoder at the same point.
            out.writeByte(IDENTIFIER);
            ((MultiPartIdentifier) value).encodeBinary(out, null);
        }
        else if (value instanceof IValue)
        {
            out.writeByte(VALUE);
            ValueFactory.encodeBinary(out, null, (IValue) value);
        }
        else
        {
            // Any other class, such as a Short or a Date, fails the whole write here.
            throw new IOException("Property values of this class can't be written: " + value.getClass().getName());
        }
    }

    public Object readValue(DataInput in) throws IOException
    {
        // Reads exactly one tag byte; the branch chosen consumes the payload that follows.
        byte tag = in.readByte();
        switch (tag)
        {
            case NULL:
                return null;
            case STRING:
                return EncodeUtil.readString(in);
            case INTEGER:
                return Integer.valueOf(in.readInt());
            case LONG:
                return Long.valueOf(in.readLong());
            case FLOAT:
                return Float.valueOf(in.readFloat());
            case DOUBLE:
                return Double.valueOf(in.readDouble());
            case BOOLEAN:
                return Boolean.valueOf(in.readBoolean());
            case IDENTIFIER:
            {
                MultiPartIdentifier id = new MultiPartIdentifier();
                id.decodeBinary(in, null);
                return id;
            }
            case VALUE:
                return ValueFactory.decodeBinary(in, null);
            default:
                // An unknown tag means the stream is out of step with writeValue, so the bytes
                // that follow cannot be read as values.
                throw new IOException("Unknown property value tag: " + tag);
        }
    }
}
