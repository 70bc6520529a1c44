/*
 * Holds a nullable time of day (hour, minute, second, nanoseconds) on top of the storage inherited
 * from DateTimeValue. Values come in from strings that match TIME_PATTERN, from other time values,
 * from java.sql.Time or from any DateTimeValue. They go out as plain, SQL, JDBC or
 * caller-formatted literals, as a Timestamp on the execution date, or as a binary encoding. Only
 * day-time intervals can be added or subtracted; other operand types leave the value unchanged.
 */
package com.norbevia.xqe.data.values;

import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.IntervalDayTimeType;
import com.norbevia.xqe.data.types.TimeType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.runtree.XDataContext;
import com.soldavel.util.memory.MemorySizeInfo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeValue extends DateTimeValue {
	static final long serialVersionUID = 1L;
	/**
	 * Each of the three fields takes one or two digits, and the fraction takes one to nine digits,
	 * so a string such as "7:5:9.25" passes.
	 */
	public static final Pattern TIME_PATTERN = Pattern
			.compile("[0-9]{1,2}+:[0-9]{1,2}+:[0-9]{1,2}+(\\.[0-9]{1,9}+)?");

	TimeValue(TimeType aDataType) {
		super(aDataType);
	}

	public void set(String sValue)
			throws com.norbevia.xqe.data.values.ValueConversionException {
		if (sValue == null || sValue.compareTo("") == 0)
			setNull();
		else {
			Matcher m = TIME_PATTERN.matcher(sValue);
			if (!m.matches())
				throw new com.norbevia.xqe.data.values.ValueConversionException(
						XQEMessageKeys.DAT_GeneralConversionError, "string",
						sValue, "time");

			// Put hours, minutes, and seconds into this object.  Take subseconds and put
			// into the nanoseconds field.
			String[] timeFields = sValue.split(":");
			setHour(Integer.parseInt(timeFields[0]));
			setMinute(Integer.parseInt(timeFields[1]));
			// The third field is split at the dot, so "09.25" yields seconds "09" and fraction
			// "25".
			timeFields = timeFields[2].split("\\.");
			setSecond(Integer.parseInt(timeFields[0]));
			if (timeFields.length > 1) {
				StringBuffer tmpBuf = new StringBuffer(timeFields[1]);
				// The fraction is padded from ZEROS on the right up to nine digits so it reads as
				// nanoseconds: "25" becomes 250000000.
				tmpBuf.append(ZEROS[9 - timeFields[1].length()]);
				nanoseconds = Integer.parseInt(tmpBuf.toString());
			} else {
				nanoseconds = 0;
			}
			setNotNull();
		}
	}

	public void set(IValue v) {
		if (v == null || v.isNull()) {
			setNull();
		} else {
			// Anything other than a TimeValue throws ClassCastException; the format id is copied
			// together with the fields.
			TimeValue tValue = (TimeValue) v;
			setHour(tValue.getHour());
			setMinute(tValue.getMinute());
			setSecond(tValue.getSecond());
			setNanoseconds(tValue.getNanoseconds());
			copyFormatIdFrom(tValue);
			setNotNull();
		}
	}

	public void set(Object o) {
		Time t = (Time) o; // If the user passed in a non-Time object to be
		// assigned to this object's internal value, give them a
		// ClassCastException.  But IValue.set(Object) doesn't allow
		// ValueConversionException.
		set(t);
	}

	public void set(Time tv) {
		if (tv == null)
			setNull();
		else {
			set(tv.getTime());
			setNotNull();
		}
	}

	public String getString() {
		if(isNull()) return null;

		// The nine-digit fraction is printed only when nanoseconds are nonzero, e.g.
		// "07:05:09.250000000"; otherwise the result is "07:05:09".
		if (getNanoseconds() > 0) 
			return String.format("%1$02d:%2$02d:%3$02d.%4$09d", getHour(), getMinute(), getSecond(), getNanoseconds());

		return String.format("%1$02d:%2$02d:%3$02d", getHour(), getMinute(), getSecond());
	}

	public String getXSDLiteral() {

		return getString();
	}

	public String getSQLLiteral() {

		if(isNull()) return null;

		return ("TIME '" + getString() + "'");
	}

	public String getV5Literal() {

		return getString();
	}

	public String getJDBCLiteral() {

		if(isNull()) return null;

		// The inherited truncation trims the fraction before it goes inside the JDBC escape.
		String time = truncateNanosecondPrecision(getString());

		return ("{t '" + time + "'}");
	}

	public String getFormattedLiteral(String formatSpec) {
		if(isNull()) return null;
		
		// formatSpec receives four arguments in this order: hour, minute, second, then the
		// fraction as a string.
		String literal = String.format(formatSpec, getHour(), getMinute(),getSecond(), convertNanosToFractionalString(getNanoseconds()));
		return literal;
	}

	public Timestamp getTimestamp(XDataContext context) {
		if(isNull()) return null;

		TimestampValue t = DataValueFactory.createTimestampValue();
		t.setNotNull();
		// The execution time supplies the date, and the lines below overwrite its time fields with
		// this value's.
		t.set(context.getExecutionTime());
		t.setHour(getHour());
		t.setMinute(getMinute());
		t.setSecond(getSecond());
		t.setNanoseconds(getNanoseconds());

		return t.getTimestamp();
	}

	public void add(com.norbevia.xqe.data.values.IValue pValue) {
		if(isNull()) return;

		IDataType dataType = pValue.getDataType();

		if (dataType instanceof IntervalDayTimeType) {
			IntervalDayTimeValue i = (IntervalDayTimeValue) pValue;

			// Each unit is applied in turn, from hours down to nanoseconds, using the inherited
			// helpers.
			addHours(i.getHour());

			addMinutes(i.getMinute());

			addSeconds(i.getSecond());

			addNanoSeconds(i.getNanoseconds());
		}
	}

	public void subtract(com.norbevia.xqe.data.values.IValue pValue) {
		if(isNull()) return;

		IDataType dataType = pValue.getDataType();

		if (dataType instanceof IntervalDayTimeType) {
			IntervalDayTimeValue i = (IntervalDayTimeValue) pValue;

			subtractHours(i.getHour());

			subtractMinutes(i.getMinute());

			subtractSeconds(i.getSecond());

			subtractNanoSeconds(i.getNanoseconds());
		}
	}

	public boolean equals(Object o) {
		return compareTo(o) == 0;
	}

	/**
	 * Only hour, minute and second feed the hash, so values that differ only in nanoseconds share
	 * a hash; a null value hashes to Integer.MIN_VALUE.
	 */
	public int hashCode() {
		final int prime = 31;
		int hashCode;
		if (isNull())
			hashCode = Integer.MIN_VALUE;
		else {
			hashCode = 1;
			hashCode = prime * hashCode + getHour();
			hashCode = prime * hashCode + getMinute();
			hashCode = prime * hashCode + getSecond();
		}
		return hashCode;
	}
	
	public Object copy() {
		TimeValue v = new TimeValue((TimeType)dataType);
		v.set(this);
		return v;
	}

	public void copyFrom(IValue iValue) {
		Value pValue = (Value) iValue;

		if(pValue.isNull()) {
			setNull();
			return;
		}

		// A DateTimeValue copies its time fields directly; any other type is parsed from its
		// string, which may throw ValueConversionException.
		if(pValue instanceof DateTimeValue) {
			DateTimeValue dValue = (DateTimeValue)pValue;
			setHour(dValue.getHour());
			setMinute(dValue.getMinute());
			setSecond(dValue.getSecond());
			setNanoseconds(dValue.getNanoseconds());
			setNotNull();
		}
		else {
			set(pValue.getString());
		}

		copyFormatIdFrom(pValue);
	}

	public void decode(XDataContext context, DataInput iStream)
	throws IOException {
		// Reads must mirror encode: superclass data first, then the millisecond long and the
		// nanosecond int, and those two only for a non-null value.
		super.decode(context, iStream);
		if (!this.isNull()) {
			this.set(iStream.readLong());
			this.setNanoseconds(iStream.readInt());
		}
	}

	public void encode(XDataContext context, DataOutput oStream)
	throws IOException {
		super.encode(context, oStream);
		if (!this.isNull()) {
			oStream.writeLong(this.value.getTimeInMillis());
			oStream.writeInt(this.nanoseconds);
		}
	}

	public static int getEncodedSize() {
		// Adds 8 bytes for the millisecond long and 4 for the nanosecond int to the base encoded
		// size.
		return Value.getEncodedSize() + 8 + 4;
	}

	public int sizeOf() {
		return MemorySizeInfo.getMemorySize("Size.TimeValue");
	}
}
