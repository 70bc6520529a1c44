/*
 * Describes the varchar text type on top of ExternalBufferType, which holds the length, and adds
 * value creation, the JDBC mapping and the SQL text. A length of -1, as used by
 * DEFAULTVARCHARTYPE, stands for an unbounded column: hasPrecision then returns false and
 * getSQLText writes "(MAX)". The protected constructor lets a subclass pass its own type code and
 * reuse this behaviour.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.VarcharValue;
import com.ibm.icu.text.Collator;

public class VarcharType extends ExternalBufferType
{
    static final long serialVersionUID = -5117305801160082662L;

    public static final String TYPE_NAME = "varchar";

    VarcharType(final int length)
    {
        super(length);
    }

    protected VarcharType(final byte dtype,
                          final int length)
        throws TypeInvalidArgumentException
    {
        super(dtype, length);
    }

    public IValue createValue(Collator collator)
    {
        TextValue value = DataValueFactory.createVarcharValue(this, collator);
        return value;
    }

    public IValue createValue()
    {
        return DataValueFactory.createVarcharValue(this);
    }

    public int getEncodedValueSize()
    {
        return VarcharValue.getEncodedSize();
    }
    public String getTypeName()
    {
        return TYPE_NAME;
    }

    public boolean exactlyEquivalent(Object obj)
    {
        // The inherited check runs first and instanceof then narrows it, so only a VarcharType or
        // one of its subclasses can be exactly equivalent.
        boolean status = super.exactlyEquivalent(obj);
        if (status)
            status = obj instanceof VarcharType;

        return status;
    }

    public boolean hasPrecision()
    {
        // Only -1 means there is no precision; any other length, for example 5, reports precision.
        if (getLength() == -1)
            return false;
        else
            return true;
    }

    public String toModelType()
    {
    return "characterLength32";
    }

    public static final VarcharType DEFAULTVARCHARTYPE =  new VarcharType(-1);
    public int getJDBCType()
    {
        return java.sql.Types.VARCHAR;
    }

    /**
     * @return the SQL text of this type in lower case, e.g. "varchar(5)" or "varchar(max)"
     */
    public String toString()
    {
        return getSQLText().toLowerCase();
    }

    public String getSQLText()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(getSQLTypeName());
        // For a maximumLength of 5 this appends "(5)"; any negative length, such as the default
        // -1, appends "(MAX)".
        if (maximumLength >= 0)
        {
            buffer.append(String.format("(%1$d)", maximumLength));
        }
        else
        {
            buffer.append("(MAX)");
        }
        return buffer.toString();
    }

}
