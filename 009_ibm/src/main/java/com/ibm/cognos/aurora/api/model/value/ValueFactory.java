/*
 * Chooses a concrete value class for a Java object and builds typed values, null or filled,
 * through static methods. For streams and XML it pairs each value with its data type. The type is
 * written first through DataTypes; reading takes the type back first, asks it for an empty value
 * with newValue, and then lets that value read its own status and data. The read calls must mirror
 * the write calls in order.
 */
package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.util.EncoderContext;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import org.dom4j.Element;

/**
 * Makes values of each type, and writes and reads a value together with its type.
 */
public final class ValueFactory
{
    private ValueFactory()
    {
    }

    /**
     * @return a null text value whose type holds at most maxLength characters.
     */
    public static StringValue createString(int maxLength)
    {
        // The text type gets the given length, and the null text leaves the status NULL.
        return new StringValue(DataTypes.getStringType(maxLength), null, ValueStatus.NULL);
    }

    public static StringValue createString(String value)
    {
        return new StringValue(value);
    }

    public static IntegerValue createInteger()
    {
        return new IntegerValue();
    }

    public static IntegerValue createInteger(int value)
    {
        return new IntegerValue(value);
    }

    public static LongValue createLong()
    {
        return new LongValue();
    }

    public static LongValue createLong(long value)
    {
        return new LongValue(value);
    }

    public static DoubleValue createDouble()
    {
        return new DoubleValue();
    }

    public static DoubleValue createDouble(double value)
    {
        return new DoubleValue(value);
    }

    public static BooleanValue createBoolean(boolean value)
    {
        return new BooleanValue(value);
    }

    public static DecimalValue createDecimal(BigDecimal value)
    {
        return new DecimalValue(value);
    }

    public static DateValue createDate()
    {
        return new DateValue();
    }

    public static DateValue createDate(Date value)
    {
        return new DateValue(value);
    }

    public static DateValue createDate(Date value, TimeZone tz)
    {
        return new DateValue(value, tz);
    }

    public static TimeValue createTime()
    {
        return new TimeValue();
    }

    public static TimeValue createTime(Date value)
    {
        return new TimeValue(value);
    }

    public static TimeValue createTime(Date value, TimeZone tz)
    {
        return new TimeValue(value, tz);
    }

    public static TimestampValue createTimestamp()
    {
        return new TimestampValue();
    }

    public static TimestampValue createTimestamp(Date value)
    {
        return new TimestampValue(value);
    }

    public static TimestampValue createTimestamp(Date value, TimeZone tz)
    {
        return new TimestampValue(value, tz);
    }

    /**
     * @return a value of the type that fits the object (String, a Number, Boolean, Date, Calendar);
     *         a null value of unknown type for null; an object value for anything else.
     */
    public static IValue create(Object value)
    {
        // Checks run in order and the first match wins, which is why BigDecimal is tested before
        // the general Number branch.
        if (value == null)
        {
            return DataTypes.getUnknownType().newValue();
        }
        if (value instanceof IValue)
        {
            // An existing value is returned as the same object, so changing the result also
            // changes the argument.
            return (IValue) value;
        }
        if (value instanceof String)
        {
            return new StringValue((String) value);
        }
        if (value instanceof BigDecimal)
        {
            return new DecimalValue((BigDecimal) value);
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
        {
            // Short and Byte widen into the int, so (byte) -5 becomes IntegerValue -5.
            return new IntegerValue(((Number) value).intValue());
        }
        if (value instanceof Long)
        {
            return new LongValue(((Long) value).longValue());
        }
        if (value instanceof Float)
        {
            return new FloatValue(((Float) value).floatValue());
        }
        if (value instanceof Number)
        {
            // Every other Number, such as a Double or a BigInteger, becomes a DoubleValue through
            // doubleValue, so a BigInteger of 2^53 + 1 becomes 2^53.
            return new DoubleValue(((Number) value).doubleValue());
        }
        if (value instanceof Boolean)
        {
            return new BooleanValue(((Boolean) value).booleanValue());
        }
        if (value instanceof Date)
        {
            // Any Date subclass lands here, so a java.sql.Date also becomes a timestamp rather
            // than a DateValue.
            return new TimestampValue((Date) value);
        }
        // This is the ICU Calendar imported above; a java.util.Calendar is not one and falls
        // through to ObjectValue.
        if (value instanceof Calendar)
        {
            return new TimestampValue((Calendar) value);
        }
        return new ObjectValue(value);
    }

    public static void encodeBinary(DataOutput out, EncoderContext ctx, IValue value) throws IOException
    {
        // The type goes first because decodeBinary needs it to pick the value class before any
        // value bytes are read.
        DataTypes.encodeBinary(out, ctx, value.getType());
        value.encodeBinary(out, ctx);
    }

    public static IValue decodeBinary(DataInput in, EncoderContext ctx) throws IOException
    {
        IValue value = DataTypes.decodeBinary(in, ctx).newValue();
        value.decodeBinary(in, ctx);
        return value;
    }

    public static void encodeElement(Element elem, EncoderContext ctx, IValue value)
    {
        DataTypes.encodeElement(elem, ctx, value.getType());
        // The value adds its status attribute and its text to the same element the type was
        // encoded onto.
        value.encodeElement(elem, ctx);
    }

    public static IValue decodeElement(Element elem, EncoderContext ctx)
    {
        // Mirrors encodeElement: the type is read from the element first, and only then can a
        // value of the right class read the status and text.
        IValue value = DataTypes.decodeElement(elem, ctx).newValue();
        value.decodeElement(elem, ctx);
        return value;
    }
}
