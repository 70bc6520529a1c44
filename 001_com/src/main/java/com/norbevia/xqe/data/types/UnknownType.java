/*
 * Acts as a placeholder type that answers only a few identity questions: a zero type code, a fixed
 * JDBC code, itself as base type, the UNKNOWN subtype and the name "unknown". Every other
 * IDataType method, including value creation, lengths, the is-kind predicates and encode/decode,
 * throws UnsupportedOperationException. Callers therefore have to recognise it by subtype, by name
 * or by the UNKNOWNTYPE constant before asking it anything else.
 */
package com.norbevia.xqe.data.types;

import com.norbevia.xqe.data.DataSubType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.ibm.icu.text.Collator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public final class UnknownType implements IDataType
{
    /**
     * Private so that UNKNOWNTYPE is the only instance this class creates, which lets callers test
     * for the unknown type by reference.
     */
    private UnknownType()
    {

    }

    public static final UnknownType UNKNOWNTYPE = new UnknownType();

    public byte getCCLTypeCode()
    {
        // Zero is the type code this placeholder reports, and it is one of the few numbers callers
        // can read from it without an exception.
        return 0;
    }

    /**
     * @see java.sql.Types
     */
    public int getJDBCType()
    {
        return 1111;
    }

    public IDataType getBaseDataType()
    {
        // Returning itself ends any walk up base types at once, instead of throwing like most
        // other methods here.
        return this;
    }

    public DataSubType getSubType()
    {
        // The subtype is the way to recognise this type without an exception, since every is-kind
        // predicate below throws.
        return DataSubType.UNKNOWN;
    }

    public String getTypeName()
    {
        return TYPE_NAME;
    }


    // ================ UNSUPPORTED METHODS ======================
    public String getSubTypeName()
    {
        // From here through decode every method throws UnsupportedOperationException, so not even
        // isNullType can be used to probe an unknown type; callers must already have ruled it out.
        throw new UnsupportedOperationException();
    }

    public String getSQLTypeName()
    {
        throw new UnsupportedOperationException();
    }

    public String getSQLText()
    {
        throw new UnsupportedOperationException();
    }

    public String toModelType()
    {
        throw new UnsupportedOperationException();
    }

    public IValue createValue()
    {
        // Both createValue overloads throw, so no value can exist for this type, and an expression
        // still typed unknown needs a concrete type before any value is made for it.
        throw new UnsupportedOperationException();
    }

    public IValue createValue(Collator collator)
    {
        throw new UnsupportedOperationException();
    }

    public boolean exactlyEquivalent(Object obj)
    {
        // Throws even when obj is this same instance, so equivalence checks cannot include the
        // unknown type.
        throw new UnsupportedOperationException();
    }

    public int getCCLLength()
    {
        throw new UnsupportedOperationException();
    }

    public String getCapabilitiesKey()
    {
        throw new UnsupportedOperationException();
    }

    public int getEncodedValueSize()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getLength()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getMaxLength()
    {
        throw new UnsupportedOperationException();
    }

    public int getPrecision()
    {
        throw new UnsupportedOperationException();
    }

    public int getScale()
    {
        throw new UnsupportedOperationException();
    }

    public boolean hasPrecision()
    {
        throw new UnsupportedOperationException();
    }

    public boolean hasScale()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isApproximateNumeric()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isBlob()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isClob()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isBinary()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isBoolean()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isDate()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isTimeZoneBearing()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isNullType()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isExactNumeric()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isDecimal()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isFloatingPointDecimal()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isFixedPointDecimal()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isInteger()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isDouble()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isInterval()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isNumeric()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isTextType()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isTime()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isTimestamp()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isDatetime()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isMultiset()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isJSON()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isVariant()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isXML()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isPeriod()
    {
        throw new UnsupportedOperationException();
    }

    public boolean isArray()
    {
        throw new UnsupportedOperationException();
    }


    public int sizeOf()
    {
        throw new UnsupportedOperationException();
    }

    public void encode(XDataContext context, DataOutput oStream) throws IOException
    {
        // Encoding and decoding both throw, so this type cannot appear in a data stream that is
        // written or read.
        throw new UnsupportedOperationException();
    }

    public void decode(XDataContext context, DataInput iStream) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public static final String TYPE_NAME = "unknown";
    @Override
    public String toString()
    {
        // Uses the type name, so the printed form is always "unknown".
        return getTypeName();
    }
}
