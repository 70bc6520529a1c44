/*
 * Keeps one piece of data with its data type, a status and an optional formatter, and turns it
 * into numbers, booleans, dates, text, a binary stream or an XML element. Data enters only through
 * setData, which runs the subclass's convert and marks the value OK; any non-OK status always
 * leaves the data null. Both the binary and element forms write the status first and the data only
 * when OK, and decoding restores the value through setData or setStatus.
 */
package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.format.IValueFormat;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
import com.ibm.cognos.aurora.api.util.EncoderContext;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.dom4j.Element;

/**
 * Holds the type, status, data and format of a value. Subclasses say how their data is converted
 * from another object and how it is written to text and to a binary stream.
 */
public abstract class ValueBase implements IValue
{
    private static final String STATUS_ATTR = "status";

    private IDataType mType;
    private ValueStatus mStatus = ValueStatus.NULL;
    private Object mData;
    private IValueFormat mFormatter;

    protected ValueBase(IDataType type)
    {
        mType = type;
    }

    protected ValueBase(IDataType type, Object data)
    {
        this(type);
        setData(data);
    }

    public IDataType getType()
    {
        return mType;
    }

    protected void setType(IDataType type)
    {
        mType = type;
    }

    public ValueStatus getStatus()
    {
        return mStatus;
    }

    public void setStatus(ValueStatus status)
    {
        mStatus = status;
        // Clearing here stops a NULL, ERROR or DIV_BY_ZERO value from still giving old data
        // through objectValue and the converters; setting OK keeps whatever data is held.
        if (status != ValueStatus.OK)
        {
            mData = null;
        }
    }

    public boolean isOK()
    {
        return mStatus == ValueStatus.OK;
    }

    public boolean isNull()
    {
        return mStatus != ValueStatus.OK;
    }

    public void setNull()
    {
        setStatus(ValueStatus.NULL);
    }

    public void setError()
    {
        setStatus(ValueStatus.ERROR);
    }

    public void setDivByZero()
    {
        setStatus(ValueStatus.DIV_BY_ZERO);
    }

    public Object objectValue()
    {
        return mData;
    }

    /**
     * Sets the data (converted by {@link #convert(Object)}); null makes the value null.
     */
    protected final void setData(Object data)
    {
        if (data == null)
        {
            setNull();
        }
        else
        {
            // The status becomes OK only after convert returns, so a convert that throws leaves
            // the previous data and status in place.
            mData = convert(data);
            mStatus = ValueStatus.OK;
        }
    }

    /**
     * @return the object this value's type holds for the given (non-null) data.
     */
    protected abstract Object convert(Object data);

    /**
     * @return the data read back from the text {@link #stringValue()} gives.
     */
    protected abstract Object parse(String text);

    protected abstract void writeData(DataOutput out) throws IOException;

    protected abstract Object readData(DataInput in) throws IOException;

    public void assignFrom(IValue value)
    {
        if (value == null || value.isNull())
        {
            // A null source counts as NULL, while a non-OK source copies its exact status, so
            // ERROR stays ERROR rather than becoming NULL.
            setStatus(value == null ? ValueStatus.NULL : value.getStatus());
        }
        else
        {
            // Goes through setData so the source's object is converted to this value's own kind:
            // an Integer 7 from another value becomes Double 7.0 in a DoubleValue.
            setData(value.objectValue());
        }
    }

    public void assignFrom(String text)
    {
        if (text == null)
        {
            setNull();
        }
        else
        {
            setData(parse(text));
        }
    }

    public String stringValue()
    {
        return mData == null ? "" : mData.toString();
    }

    public Number numberValue()
    {
        // Checks run in order: a number as it is, true and false as 1 and 0, a date as its
        // milliseconds, no data as an IllegalStateException naming the status. Anything else
        // becomes a BigDecimal from its trimmed text, and text such as "abc" throws
        // NumberFormatException.
        if (mData instanceof Number)
        {
            return (Number) mData;
        }
        if (mData instanceof Boolean)
        {
            return Integer.valueOf(((Boolean) mData).booleanValue() ? 1 : 0);
        }
        if (mData instanceof java.util.Date)
        {
            return Long.valueOf(((java.util.Date) mData).getTime());
        }
        if (mData == null)
        {
            throw new IllegalStateException("The value is " + mStatus);
        }
        return new java.math.BigDecimal(mData.toString().trim());
    }

    public int intValue()
    {
        return numberValue().intValue();
    }

    public long longValue()
    {
        return numberValue().longValue();
    }

    public float floatValue()
    {
        return numberValue().floatValue();
    }

    public double doubleValue()
    {
        return numberValue().doubleValue();
    }

    public boolean booleanValue()
    {
        if (mData instanceof Boolean)
        {
            return ((Boolean) mData).booleanValue();
        }
        if (mData instanceof Number)
        {
            // Any non-zero number is true, so 0.5 gives true. Other data is true only when its
            // trimmed text is "true" in any case, and no data gives false.
            return ((Number) mData).doubleValue() != 0;
        }
        return mData != null && Boolean.parseBoolean(mData.toString().trim());
    }

    public java.util.Date dateValue()
    {
        if (mData instanceof java.util.Date)
        {
            return (java.util.Date) mData;
        }
        throw new IllegalStateException("Not a date/time value: " + getType());
    }

    public void setFormatter(IValueFormat formatter)
    {
        mFormatter = formatter;
    }

    public IValueFormat getFormatter()
    {
        return mFormatter;
    }

    public String getFormattedValue()
    {
        return mFormatter == null ? stringValue() : mFormatter.format(this);
    }

    public void encodeBinary(DataOutput out, EncoderContext ctx) throws IOException
    {
        // The status is stored as its ordinal, so the order of the ValueStatus constants is part
        // of the binary format; OK is written as 0.
        out.writeByte(mStatus.ordinal());
        if (mStatus == ValueStatus.OK)
        {
            writeData(out);
        }
    }

    public void decodeBinary(DataInput in, EncoderContext ctx) throws IOException
    {
        // A byte outside the ValueStatus ordinals throws ArrayIndexOutOfBoundsException before
        // anything is changed.
        ValueStatus status = ValueStatus.values()[in.readByte()];
        if (status == ValueStatus.OK)
        {
            setData(readData(in));
        }
        else
        {
            setStatus(status);
        }
    }

    public void encodeElement(Element elem, EncoderContext ctx)
    {
        elem.addAttribute(STATUS_ATTR, mStatus.name());
        if (mStatus == ValueStatus.OK)
        {
            elem.setText(stringValue());
        }
    }

    public void decodeElement(Element elem, EncoderContext ctx)
    {
        String status = elem.attributeValue(STATUS_ATTR);
        // A missing status attribute is read as OK, so an element carrying only text decodes as
        // data. An unknown status name throws IllegalArgumentException from valueOf.
        ValueStatus st = status == null ? ValueStatus.OK : ValueStatus.valueOf(status);
        if (st == ValueStatus.OK)
        {
            setData(parse(elem.getText()));
        }
        else
        {
            setStatus(st);
        }
    }

    /**
     * Null values sort first; values of one kind compare by their data, others by their text.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int compareTo(IValue other)
    {
        if (isNull() || other == null || other.isNull())
        {
            boolean otherNull = other == null || other.isNull();
            // Both null gives 0; this null and the other OK gives -1; this OK and the other null
            // or missing gives 1. Non-OK statuses are not ranked, so ERROR and NULL compare as 0.
            return isNull() ? (otherNull ? 0 : -1) : 1;
        }
        Object o = other.objectValue();
        if (mData instanceof Comparable && o != null && mData.getClass() == o.getClass())
        {
            return ((Comparable) mData).compareTo(o);
        }
        if (mData instanceof Number && o instanceof Number)
        {
            // Mixed numbers compare as doubles: Integer 3 against Double 2.5 gives
            // Double.compare(3.0, 2.5), which is 1.
            return Double.compare(((Number) mData).doubleValue(), ((Number) o).doubleValue());
        }
        // The last fallback compares text, so a Long 10 sorts before a String "9" because "1"
        // precedes "9".
        return stringValue().compareTo(other.stringValue());
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof IValue))
        {
            return false;
        }
        IValue other = (IValue) obj;
        if (isNull() || other.isNull())
        {
            return getStatus() == other.getStatus();
        }
        // Data must match by its own equals, so Integer 1 and Long 1 are not equal even though
        // compareTo gives 0 for them.
        return mData.equals(other.objectValue());
    }

    @Override
    public int hashCode()
    {
        return mData == null ? mStatus.hashCode() : mData.hashCode();
    }

    @Override
    public String toString()
    {
        return isNull() ? mStatus.name() : stringValue();
    }
}
