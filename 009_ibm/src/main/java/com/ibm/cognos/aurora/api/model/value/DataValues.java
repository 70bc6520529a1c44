/*
 * Static factory and codec helpers for value objects. Each wrapX method builds one concrete value
 * class from a Java primitive, BigDecimal, Date or ICU Calendar, and wrap chooses among them by an
 * object's runtime type. The encode and decode pairs write a value together with its data type,
 * either to a binary stream or to a dom4j element. Because the type travels with the value, the
 * reader can rebuild the right value class without knowing it in advance.
 */
package com.ibm.cognos.aurora.api.model.value;

import com.ibm.cognos.aurora.api.model.datatype.DataTypes;
import com.ibm.cognos.aurora.api.model.datatype.IDataType;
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
 * Helper class for DataValues.
 */
@Deprecated
public final class DataValues
{
	/**
	 * Private so that the class is reached only through its static methods.
	 */
	private DataValues()
	{
	}

	public static StringValue wrapString(final String value)
	{
		return new StringValue(value);
	}

	public static IntegerValue wrapInteger(final int nValue)
	{
		return new IntegerValue(nValue);
	}

	public static LongValue wrapLong(final long lValue)
	{
		return new LongValue(lValue);
	}

	public static FloatValue wrapFloat(final float fValue)
	{
		return new FloatValue(fValue);
	}

	public static DoubleValue wrapDouble(final double dValue)
	{
		return new DoubleValue(dValue);
	}

	/**
	 * Gives the value an explicit decimal type built from precision and scale; the one-argument
	 * overload below leaves the type to DecimalValue's own constructor.
	 */
	public static DecimalValue wrapBigDecimal(final BigDecimal value, final int nPrecision, final int nScale)
	{
		return new DecimalValue(DataTypes.getDecimalType(nPrecision, nScale), value);
	}
	
	public static DecimalValue wrapBigDecimal(final BigDecimal value)
	{
		return new DecimalValue(value);
	}	

	public static BooleanValue wrapBoolean(final boolean bValue)
	{
		return new BooleanValue(bValue);
	}

	public static DateValue wrapDate(final java.util.Date value)
	{
		return new DateValue(value);
	}
	
	/**
	 * The TimeZone overloads pass the zone on to the value class; the Date-only overloads pass
	 * none.
	 */
	public static DateValue wrapDate(final java.util.Date value, final TimeZone tz)
	{
		return new DateValue(value, tz);
	}

	public static DateValue wrapDate(final Calendar calendar)
	{
		return new DateValue(calendar);
	}
	
	public static TimeValue wrapTime(final java.util.Date value)
	{
		return new TimeValue(value);
	}

	public static TimeValue wrapTime(final java.util.Date value, final TimeZone tz)
	{
		return new TimeValue(value, tz);
	}

	public static TimeValue wrapTime(final Calendar calendar)
	{
		return new TimeValue(calendar);
	}

	public static TimestampValue wrapTimestamp(final java.util.Date value)
	{
		return new TimestampValue(value);
	}
	
	public static TimestampValue wrapTimestamp(final java.util.Date value, final TimeZone tz)
	{
		return new TimestampValue(value, tz);
	}

	public static TimestampValue wrapTimestamp(final Calendar calendar)
	{
		return new TimestampValue(calendar);
	}

	/**
	 * Maps a runtime type to a value class. Null input gives null output, and any type not handled
	 * below throws IllegalArgumentException.
	 */
	public static IValue wrap(final Object value)
	{
		if (null != value) {
			if (value instanceof String) {
				return wrapString((String) value);
			}
			else if (value instanceof Number) {
				final Number numValue = (Number) value;

				// BigDecimal is tested first so that it keeps its exact value. Any Number subclass
				// not named here, for example a Short 5, falls to the last branch and becomes a
				// DoubleValue of 5.0.
				if (value instanceof BigDecimal) {
					return wrapBigDecimal((BigDecimal) value);
				}
				else if (value instanceof Integer) {
					return wrapInteger(numValue.intValue());
				}
				else if (value instanceof Long) {
					return wrapLong(numValue.longValue());
				}
				else if (value instanceof Float) {
					return wrapFloat(numValue.floatValue());
				}
				else {
					return wrapDouble(numValue.doubleValue());
				}
			}
			else if (value instanceof Boolean) {
				return wrapBoolean((Boolean) value);
			}
			else if (value instanceof Date) {
				// Every java.util.Date, including subclasses, becomes a TimestampValue, not a
				// DateValue or TimeValue.
				return wrapTimestamp((Date) value);
			}
			else if (value instanceof Calendar) {
				return wrapTimestamp((Calendar) value);
			}

			throw new IllegalArgumentException("Unsupported data type: " + value.getClass().toString());
		}

		return null;
	}

	public static void encodeBinary(final DataOutput out, final EncoderContext ctx, final IValue value)
			throws IOException
	{
		// The type is written before the value so that decodeBinary can read it first and create
		// the matching value class. Both methods must keep this order.
		DataTypes.encodeBinary(out, ctx, value.getType());
		value.encodeBinary(out, ctx);
	}

	public static IValue decodeBinary(final DataInput in, final EncoderContext ctx) throws IOException
	{
		final IDataType dataType = DataTypes.decodeBinary(in, ctx);
		// newValue supplies an empty instance of the decoded type, which then fills itself from
		// the same stream.
		final IValue value = dataType.newValue();
		// The value is decoded with the same context as the type.
		value.decodeBinary(in, ctx);
		return value;
	}

	public static void encodeElement(final Element elem, final EncoderContext ctx, final IValue value)
	{
		// Type and value go into the same element, which is where decodeElement reads both back.
		DataTypes.encodeElement(elem, ctx, value.getType());
		value.encodeElement(elem, ctx);
	}

	public static IValue decodeElement(final Element elem, final EncoderContext ctx)
	{
		final IDataType dataType = DataTypes.decodeElement(elem, ctx);
		final IValue value = dataType.newValue();
		value.decodeElement(elem, ctx);
		return value;
	}
}
