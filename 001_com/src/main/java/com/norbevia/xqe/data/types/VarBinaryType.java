/*
 * Describes a variable-length binary type with a fixed type code and the binary subtype, plus a
 * maximum length set at construction. createValue passes this type to DataValueFactory so that
 * each value is tied to its type, and DEFAULTVARBINARYTYPE is the shared instance whose length is
 * -1.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.DataType;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.VarBinaryValue;

public final class VarBinaryType extends DataType
{
    static final long serialVersionUID = 1L;
    VarBinaryType(final int length)
    {
        super((byte) 24, DataSubType.BINARYTYPE);
        // The length is stored without any check, so the caller alone decides whether it is -1 or
        // a real bound.
        this.maximumLength = length;
    }

    public static final String TYPE_NAME = "binary";

    protected int maximumLength;

    public static final int DEFAULT_MAXIMUM_LENGTH = -1;

    public IValue createValue()
    {
        return DataValueFactory.createVarBinaryValue(this);
    }

    public int getEncodedValueSize()
    {
        return VarBinaryValue.getEncodedSize();
    }

    public String getTypeName()
    {
        return TYPE_NAME;
    }

    /**
     * @return Length of value, or -1 if not fixed.
     */
    public int getMaximumLength()
    {
        return maximumLength;
    }

    public static final VarBinaryType DEFAULTVARBINARYTYPE =  new VarBinaryType(VarBinaryType.DEFAULT_MAXIMUM_LENGTH);
    public int getJDBCType()
    {
        return -3; // VARBINARY
    }
}
