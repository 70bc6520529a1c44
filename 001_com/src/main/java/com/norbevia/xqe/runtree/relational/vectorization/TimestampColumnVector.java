/*
 * Stores one column of a row batch as date, time or timestamp values. Each row is held in a
 * preallocated mutable UnixTimestamp with milliseconds, nanoseconds and a time zone offset, and
 * the null and repeating state lives in the inherited isNull, noNulls and isRepeating fields.
 * Values come in through assign, set, copyFrom and copyValue, which turn JDBC objects, engine
 * values or strings into holder fields. They go out through getObject, getValue and the
 * millisecond and nanosecond getters. Comparison, equality and hashing read only milliseconds and
 * nanoseconds, and when isRepeating is set several methods read slot 0 for any row index.
 */
package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.DateTimeValue;
import com.norbevia.xqe.data.values.IEncodable;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TimeWithTZValue;
import com.norbevia.xqe.data.values.TimestampWithTZValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueSizeInfo;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Column vector holding date, time and timestamp values as milliseconds plus
 * nanoseconds, with an optional time zone offset.
 */
public class TimestampColumnVector extends ColumnVector implements IDateColumnVector
{
	public static final long NULL_VALUE = 1;
	private static final int PRIME = 31;
	/**
	 * One holder per row, created in the constructor and in expandImpl. Most writers overwrite its
	 * fields in place, but fill, vectorCopyImpl and copySelected store references, so one holder
	 * can be shared between slots or between vectors.
	 */
	public UnixTimestamp[] vector;
	
	/**
	 * Mutable date/time value made of milliseconds since the epoch, a nanosecond part and an
	 * optional zone offset, tagged with a type code that is fixed at construction.
	 */
	public static class UnixTimestamp implements Comparable<UnixTimestamp>, IEncodable
	{
		public long milliseconds;
		public int nanoseconds;
		public int timeZoneOffset;
		public byte cclDType;
		
		public UnixTimestamp(byte dType)
		{
			this.cclDType = dType;
		}
		
		public UnixTimestamp(byte dType, long millis, int nanos)
		{
			this.cclDType = dType;
			this.milliseconds = millis;
			this.nanoseconds = nanos;
		}
		
		public UnixTimestamp(byte dType, long millis, int nanos, int tzOffset)
		{
			this.cclDType = dType;
			this.milliseconds = millis;
			this.nanoseconds = nanos;
			this.timeZoneOffset = tzOffset;
		}
		
		public UnixTimestamp copy()
		{
			return new UnixTimestamp(this.cclDType, this.milliseconds, this.nanoseconds, this.timeZoneOffset);
		}
		
		/**
		 * Copies the three value fields but keeps this holder's own type code.
		 */
		public void copyFrom(UnixTimestamp ts)
		{
			this.milliseconds = ts.milliseconds;
			this.nanoseconds = ts.nanoseconds;
			this.timeZoneOffset = ts.timeZoneOffset;
		}
		
		public void set(long millis, int nanos)
		{
			this.milliseconds = millis;
			this.nanoseconds = nanos;
		}
		
		public void set(long millis, int nanos, int tzOffset)
		{
			this.milliseconds = millis;
			this.nanoseconds = nanos;
			this.timeZoneOffset = tzOffset;
		}
		
		public void setTimeZoneOffset(int tzOffset)
		{
			this.timeZoneOffset = tzOffset;
		}
		
		public boolean isTimeType()
		{
			return DataTypeCode.isTime(this.cclDType);
		}
		
		/**
		 * This is an overload, not an override of Object.equals. It compares only milliseconds and
		 * nanoseconds, so two values with different zone offsets or type codes count as equal.
		 */
		public boolean equals(UnixTimestamp uxTimestamp)
		{
			return this.milliseconds == uxTimestamp.milliseconds && this.nanoseconds == uxTimestamp.nanoseconds;
		}
		
		/**
		 * Orders by milliseconds, then by nanoseconds. For example, 1000 ms with 5 ns sorts before
		 * 1000 ms with 7 ns, and both sort after 999 ms whatever its nanoseconds.
		 */
		@Override
		public int compareTo(UnixTimestamp uxTimestamp)
		{
			if (this.milliseconds > uxTimestamp.milliseconds)
			{
				return 1;
			}
			
			else if (this.milliseconds < uxTimestamp.milliseconds)
			{
				return -1;
			}
			
			else if (this.nanoseconds == uxTimestamp.nanoseconds)
			{
				return 0;
			}
			
			else if (this.nanoseconds > uxTimestamp.nanoseconds)
			{
				return 1;
			}
			
			else
			{
				return -1;
			}
		}
		
		/**
		 * Writes 12 bytes, milliseconds as a long and then nanoseconds as an int; decode must read
		 * them back in the same order.
		 */
		@Override
		public void encode(XDataContext context, DataOutput oStream) throws IOException
		{
			oStream.writeLong(this.milliseconds);
			oStream.writeInt(this.nanoseconds);
		}
		
		@Override
		public void decode(XDataContext context, DataInput iStream) throws IOException
		{
			this.milliseconds = iStream.readLong();
			this.nanoseconds = iStream.readInt();
		}
		
		@Override
		public int sizeOf()
		{
			return 0;
		}
	} // UnixTimestamp
	
	private TimestampUtil tsUtil = new TimestampUtil();
	
	/**
	 * Fills every slot with a holder tagged with the column's type code, so later writes can set
	 * fields in place without checking for null.
	 */
	public TimestampColumnVector(IDataType dType, boolean isSorted, int vectorSize)
	{
		super(dType, isSorted, vectorSize);
		this.vector = new UnixTimestamp[vectorSize];
		
		for (int i = 0; i < vectorSize; i++)
		{
			this.vector[i] = new UnixTimestamp(dType.getCCLTypeCode());
		}
		
		this.noNulls = true;
	}
	
	/**
	 * In a sorted column, equal first and last values mean every value between them is equal, so
	 * the column is marked repeating. nValues must be at least 1. Two null ends also count as
	 * repeating, and exactly one null end clears the flag.
	 */
	@Override
	public void complete(int nValues)
	{
		if (!this.isSorted)
		{
			return;
		}
		
		if (!this.isNull[0] && !this.isNull[nValues - 1])
		{
			this.isRepeating = this.vector[0].compareTo(this.vector[nValues - 1]) == 0;
		}
		
		else
		{
			this.isRepeating = this.isNull[0] && this.isNull[nValues - 1];
		}
	}
	
	/**
	 * A repeating source is always read from slot 0. A null source sets the destination null flag,
	 * but the value fields are still copied into the existing destination holder.
	 */
	@Override
	public void copyFrom(int dstIndex, ColumnVector srcVector, int inSrcIndex)
	{
		int srcIndex = inSrcIndex;
		if (srcVector.isRepeating)
		{
			srcIndex = 0;
		}
		
		if (srcVector.isNull[srcIndex])
		{
			this.isNull[dstIndex] = true;
			this.noNulls = false;
		}
		
		UnixTimestamp unixTimestamp = ((TimestampColumnVector)srcVector).vector[srcIndex];
		this.vector[dstIndex].milliseconds = unixTimestamp.milliseconds;
		this.vector[dstIndex].nanoseconds = unixTimestamp.nanoseconds;
		this.vector[dstIndex].timeZoneOffset = unixTimestamp.timeZoneOffset;
	}
	
	@Override
	public void assign(int index, IValue value)
	{
		if (value.isNull())
		{
			this.isNull[index] = true;
			this.noNulls = false;
			return;
		}
		
		// Engine date/time values are copied field by field. The zone offset is taken only from
		// the two zoned value kinds; for other kinds the slot keeps whatever offset it already
		// held.
		if (value instanceof DateTimeValue)
		{
			UnixTimestamp unixTimestamp = this.vector[index];
			unixTimestamp.milliseconds = ((DateTimeValue)value).getMilliseconds();
			unixTimestamp.nanoseconds = ((DateTimeValue)value).getNanoseconds();
			
			if (value instanceof TimeWithTZValue || value instanceof TimestampWithTZValue)
			{
				unixTimestamp.timeZoneOffset = ((DateTimeValue)value).getTimeZone().getRawOffset();
			}
		}
		
		else
		{
			// Other value kinds are unwrapped to their Java object and handled by the Object
			// overload.
			assign(index, ((Value)value).getObject());
		}
	}
	
	@Override
	public void assign(int index, Object value)
	{
		if (value == null)
		{
			this.isNull[index] = true;
			this.noNulls = false;
			return;
		}
		
		UnixTimestamp uxTimestamp = this.vector[index];
		// Strings are parsed according to the column's type code. Any code not listed here, such
		// as the date code, leaves the slot unchanged.
		if (value instanceof String)
		{
			switch(this.dataType.getCCLTypeCode())
			{
			case DataTypeCode.CCLDTYPETIMETZ:
				this.tsUtil.parseTimeWithTZ((String)value, uxTimestamp);
				break;
			case DataTypeCode.CCLDTYPETIMESTAMPTZ:
				this.tsUtil.parseTimestampWithTZ((String)value, uxTimestamp);
				break;
			case DataTypeCode.CCLDTYPETIME2:
				this.tsUtil.parseTime((String)value, uxTimestamp);
				break;
			case DataTypeCode.CCLDTYPETIMESTAMP2:
				this.tsUtil.parseTimestamp((String)value, uxTimestamp);
				break;
			default:
				break;
			}
		}
		
		else if (value instanceof UnixTimestamp)
		{
			uxTimestamp.milliseconds = ((UnixTimestamp)value).milliseconds;
			uxTimestamp.nanoseconds = ((UnixTimestamp)value).nanoseconds;
			uxTimestamp.timeZoneOffset = ((UnixTimestamp)value).timeZoneOffset;
		}
		
		else if (value instanceof Date)
		{
			// Dates have no sub-millisecond part, so nanoseconds are set to zero.
			uxTimestamp.milliseconds = ((Date)value).getTime();
			uxTimestamp.nanoseconds = 0;
		}
		
		else if (value instanceof Time)
		{
			// Splits the time into whole seconds, kept in milliseconds, and the sub-second part as
			// nanoseconds. For 1500 ms this gives 1000 ms and 500000000 ns. For -1500 ms, integer
			// division gives -1000 ms and -500000000 ns, and the next step turns these into -2000
			// ms and 500000000 ns so the nanosecond part is never negative.
			long ms = ((Time)value).getTime();
			long milliseconds = (ms/1000) * 1000;
			int nanoseconds = (int)((ms % 1000) * 1000000);
			if (nanoseconds < 0)
			{
				nanoseconds = 1000000000 + nanoseconds;
				milliseconds = ((milliseconds/1000) - 1) * 1000;
			}
			
			uxTimestamp.milliseconds = milliseconds;
			uxTimestamp.nanoseconds = nanoseconds;
		}
		
		else if (value instanceof Timestamp)
		{
			// Timestamp.getTime already includes the millisecond part of the fraction, and
			// getNanos returns the whole fraction of the second.
			uxTimestamp.milliseconds = ((Timestamp)value).getTime();
			uxTimestamp.nanoseconds = ((Timestamp)value).getNanos();
		}
		
		else
		{
			// Any other object type is rejected.
			throw new UnsupportedOperationException();
		}
	}
	
	/**
	 * Works like copyFrom but goes through set, which also handles an empty destination slot.
	 */
	@Override
	public void assign(int dstIndex, ColumnVector srcVector, int inSrcIndex)
	{
		int srcIndex = inSrcIndex;
		if (srcVector.isRepeating)
		{
			srcIndex = 0;
		}
		
		if (((TimestampColumnVector)srcVector).isNull[srcIndex])
		{
			this.isNull[dstIndex] = true;
			this.noNulls = false;
		}
		
		set(dstIndex, ((TimestampColumnVector)srcVector).vector[srcIndex]);
	}
	
	/**
	 * Copies holder references rather than values, so after this call both vectors share the same
	 * UnixTimestamp objects. A repeating vector copies only slot 0.
	 */
	@Override
	public void vectorCopyImpl(ColumnVector srcVector, int size)
	{
		UnixTimestamp[] inputVector = ((TimestampColumnVector)srcVector).vector;
		if (this.isRepeating)
		{
			this.vector[0] = inputVector[0];
		}
		
		else
		{
			System.arraycopy(inputVector, 0, this.vector, 0, size);
		}
	}
	
	/**
	 * A null argument only marks the row null and leaves noNulls as it was. An empty slot receives
	 * a copy, so the caller's holder is never stored; otherwise the value fields are overwritten
	 * in place.
	 */
	public void set(int index, UnixTimestamp value)
	{
		if (value == null)
		{
			this.isNull[index] = true;
			return;
		}
		
		if (this.vector[index] == null)
		{
			this.vector[index] = value.copy();
			return;
		}
		
		this.vector[index].milliseconds = value.milliseconds;
		this.vector[index].nanoseconds = value.nanoseconds;
		this.vector[index].timeZoneOffset = value.timeZoneOffset;
	}
	
	/**
	 * Builds a new JDBC object from the slot without checking the null flag. Both time codes give
	 * a Time, the date code gives a Date, both timestamp codes give a Timestamp, and any other
	 * code throws.
	 */
	@Override
	public Object getObject(int index)
	{
		UnixTimestamp uxTimestamp = this.vector[index];
		switch(this.dataType.getCCLTypeCode())
		{
		case DataTypeCode.CCLDTYPETIMETZ:
		case DataTypeCode.CCLDTYPETIME2:
			return new Time(uxTimestamp.milliseconds);
			
		case DataTypeCode.CCLDTYPEDATE2:
			return new Date(uxTimestamp.milliseconds);
			
		case DataTypeCode.CCLDTYPETIMESTAMPTZ:
		case DataTypeCode.CCLDTYPETIMESTAMP2:
			// setNanos must follow setTime, because setTime derives the nanoseconds from the
			// milliseconds and would overwrite the stored fraction.
			Timestamp ts = new Timestamp(0);
			ts.setTime(uxTimestamp.milliseconds);
			ts.setNanos(uxTimestamp.nanoseconds);
			return ts;
		default:
			break;
		}
		
		throw new XQERuntimeException(new IllegalArgumentException());
	}
	
	@Override
	public byte[] getBytes(int index)
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Turns the column into a single non-null repeating value in slot 0. The given holder is
	 * stored by reference, not copied.
	 */
	public void fill(UnixTimestamp value)
	{
		this.noNulls = true;
		this.isRepeating = true;
		this.isNull[0] = false;
		this.vector[0] = value;
	}
	
	/**
	 * A repeating column reports every pair as equal. Two nulls are equal, and a null and a
	 * non-null are not.
	 */
	@Override
	public boolean equals(int index1, int index2)
	{
		if (this.isRepeating ||
				(this.isNull[index1] && this.isNull[index2]))
		{
			return true;
		}
		
		else if (!this.isNull[index1] && !this.isNull[index2])
		{
			return this.vector[index1].equals(this.vector[index2]);
		}
		
		else
		{
			return false;
		}
	}
	
	@Override
	public boolean equals(int row1, ColumnVector other, int row2)
	{
		TimestampColumnVector otherVector = (TimestampColumnVector)other;
		int index1 = row1;
		int index2 = row2;
		
		if (this.isRepeating)
		{
			index1 = 0;
		}
		
		if (other.isRepeating)
		{
			index2 = 0;
		}
		
		if (this.isNull[index1] && otherVector.isNull[index2])
		{
			/* both are null */
			return true;
		}
		
		else if (!this.isNull[index1] && !otherVector.isNull[index2])
		{
			/* neither is null so compare them */
			return this.vector[index1].equals(otherVector.vector[index2]);
		}
		
		else
		{
			/* one is null and the other isn't */
			return false;
		}
	}
	
	@Override
	public boolean equals(int index, Object value)
	{
		return false;
	}
	
	/**
	 * Nulls sort before any value and two nulls compare equal. A repeating column compares every
	 * pair as 0.
	 */
	@Override
	public int compare(int index1, int index2)
	{
		if (this.isRepeating)
		{
			return 0;
		}
		
		else if (this.isNull[index1] && this.isNull[index2])
		{
			return 0;
		}
		
		else if (this.isNull[index1])
		{
			return -1;
		}
		
		else if (this.isNull[index2])
		{
			return 1;
		}
		
		else
		{
			return this.vector[index1].compareTo(this.vector[index2]);
		}
	}
	
	/**
	 * Same ordering as compare(int, int), except that a repeating column on either side is read
	 * from slot 0.
	 */
	@Override
	public int compare(int row1, ColumnVector other, int row2)
	{
		TimestampColumnVector otherVector = (TimestampColumnVector)other;
		int index1 = row1;
		int index2 = row2;
		
		if (this.isRepeating)
		{
			index1 = 0;
		}
		
		if (other.isRepeating)
		{
			index2 = 0;
		}
		
		if (this.isNull[index1] && otherVector.isNull[index2])
		{
			/* both are null */
			return 0;
		}
		
		else if (this.isNull[index1])
		{
			/* this is null, assume other is larger */
			return -1;
		}
		
		else if (otherVector.isNull[index2])
		{
			/* other is null, assume this is larger */
			return 1;
		}
		
		return this.vector[index1].compareTo(otherVector.vector[index2]);
	}
	
	@Override
	public int compareWithImplicitCast(int row1, ColumnVector other, int row2)
	{
		return compare(row1,other,row2);
	}
	
	/**
	 * Writes source row sIndex into the target at tIndex, keeping the target repeating where it
	 * can. If the target repeats the same value, or both sides are null, nothing is written.
	 * Otherwise the repeated value is first spread to the rows before tIndex when adding, or to
	 * every slot when replacing. This must happen before isRepeating is cleared below, because
	 * materializing acts only while the flag is set. Example: target repeating X, addValue, tIndex
	 * 3, source Y gives slots 1 and 2 as X and slot 3 as Y. Always returns true.
	 */
	@Override
	public boolean copyValue(int sIndex, int tIndex, ColumnVector targetVector, boolean addValue)
	{
		int sourceIndex = sIndex;
		int targetIndex = tIndex;
		TimestampColumnVector target = (TimestampColumnVector)targetVector;
		
		if (this.isRepeating)
		{
			sourceIndex = 0;
		}
		
		if (targetVector.isRepeating)
		{
			if (!this.isNull[sourceIndex] && !target.isNull[0] &&
					this.vector[sourceIndex].compareTo(target.vector[0]) == 0)
			{
				return true;
			}
			
			else if (this.isNull[sourceIndex] && target.isNull[0])
			{
				return true;
			}
			
			else if (targetIndex > 0 || !addValue)
			{
				// This addresses the case when you begin to change
				// value in a repeating target to different values.
				if (addValue)
				{
					targetVector.materializeRepeatingValues(targetIndex - 1);
				}
				
				else
				{
					targetVector.materializeRepeatingValues(target.vector.length - 1);
				}
			}
		}
		
		targetVector.isRepeating = false;
		target.set(targetIndex, this.vector[sourceIndex]);
		target.isNull[targetIndex] = this.isNull[sourceIndex];
		if (target.isNull[targetIndex])
		{
			target.noNulls = false;
		}
		
		return true;
	}
	
	/**
	 * Copies the chosen rows to the same positions in output, not packed to the front; for
	 * example, selected {2, 5} writes only output slots 2 and 5. Holders are shared by reference,
	 * and null flags are copied only when this column has nulls.
	 */
	public void copySelected(boolean selectedInUse, int[] selected, int size, TimestampColumnVector output)
	{
		// Output has nulls if and only if input has nulls.
		output.noNulls = this.noNulls;
		output.isRepeating = false;
		
		// Handle repeating case
		if (this.isRepeating)
		{
			output.vector[0] = this.vector[0];
			output.isNull[0] = this.isNull[0];
			output.isRepeating = true;
			return;
		}
		
		// Handle normal case.
		
		// Copy data values over.
		if (selectedInUse)
		{
			for (int j = 0; j < size; ++j)
			{
				int i = selected[j];
				output.vector[i] = this.vector[i];
			}
		}
		
		else
		{
			System.arraycopy(this.vector, 0, output.vector, 0, size);
		}
		
		// Copy nulls over if needed
		if (!this.noNulls)
		{
			if (selectedInUse)
			{
				for (int j = 0; j < size; ++j) {
					int i = selected[j];
					output.isNull[i] = this.isNull[i];
				}
			}
			
			else
			{
				System.arraycopy(this.isNull, 0, output.isNull, 0, size);
			}
		}
	}
	
	/**
	 * Copies slot 0's value and null flag into slots 1 through size inclusive, then reports
	 * whether the column was repeating. isRepeating stays set, so the caller must clear it.
	 */
	@Override
	protected boolean materializeRepeatingValues(int size)
	{
		if (this.isRepeating)
		{
			for (int i = 1; i <= size; i++)
			{
				set(i, this.vector[0]);
				this.isNull[i] = this.isNull[0];
			}
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds a vector of the same capacity, ignoring size, and copies values into its own holders
	 * through set, so the copy shares no holders with this vector.
	 */
	@Override
	public ColumnVector copy(int size)
	{
		TimestampColumnVector copy = new TimestampColumnVector(this.dataType, this.isSorted, this.vector.length);
		
		copy.isRepeating = this.isRepeating;
		copy.noNulls = this.noNulls;
		if (this.isRepeating)
		{
			copy.set(0, this.vector[0]);
			copy.isNull[0] = this.isNull[0];
		}
		
		else
		{
			for (int i = 0; i < this.vector.length; i++)
			{
				copy.set(i, this.vector[i]);
				copy.isNull[i] = this.isNull[i];
			}
		}
		
		return copy;
	}
	
	/**
	 * Grows capacity by size. Every slot first gets a fresh holder, then the old holders are put
	 * back in the first part, so existing rows keep their objects.
	 */
	@Override
	public void expandImpl(int size)
	{
		UnixTimestamp[] newVector = new UnixTimestamp[this.vector.length + size];
		for (int i = 0; i < newVector.length; i++)
		{
			newVector[i] = new UnixTimestamp(this.dataType.getCCLTypeCode());
		}
		
		System.arraycopy(this.vector, 0, newVector, 0, this.vector.length);
		this.vector = newVector;
	}
	
	@Override
	public void valueToXMLStringImpl(XMLWriter writer, int index)
	{
		
	}
	
	/**
	 * After the base properties, writes 12 bytes for each non-null row written. A repeating column
	 * writes slot 0 alone; otherwise the rows listed in selected are written when it is given, and
	 * rows 0 to size-1 when it is not.
	 */
	@Override
	public void encode(XDataContext context, DataOutput oStream, int size, int[] selected) throws IOException
	{
		super.encode(context, oStream, size, selected);
		
		if (this.isRepeating)
		{
			if (!this.isNull[0])
			{
				this.vector[0].encode(context, oStream);
			}
		}
		
		else if (selected != null)
		{
			if (this.noNulls)
			{
				for (int i = 0; i < size; i++)
				{
					this.vector[selected[i]].encode(context, oStream);
				}
			}
			
			else
			{
				for (int i = 0; i < size; i++)
				{
					if (!this.isNull[selected[i]])
					{
						this.vector[selected[i]].encode(context, oStream);
					}
				}
			}
		}
		
		else if (this.noNulls)
		{
			for (int i = 0; i < size; i++)
			{
				this.vector[i].encode(context, oStream);
			}
		}
		
		else
		{
			for (int i = 0; i < size; i++)
			{
				if (!this.isNull[i])
				{
					this.vector[i].encode(context, oStream);
				}
			}
		}
	}
	
	/**
	 * Mirrors encode. Values are read into slots 0 to size-1 in the order encode wrote them, so
	 * rows written from selected come back packed at the front, and null rows read nothing.
	 */
	@Override
	public int decode(XDataContext context, DataInput iStream)
		throws IOException
	{
		// decode the column vector properties
		int size = super.decode(context, iStream);
		
		// read the data
		if (this.isRepeating)
		{
			if (!this.isNull[0])
			{
				this.vector[0].decode(context, iStream);
			}
		}
		
		else if (this.noNulls)
		{
			for (int i = 0; i < size; i++)
			{
				this.vector[i].decode(context, iStream);
			}
		}
		
		else
		{
			for (int i = 0; i < size; i++)
			{
				if (!this.isNull[i])
				{
					this.vector[i].decode(context, iStream);
				}
			}
		}
		
		return size;
	}
	
	/**
	 * Adds an estimate of one long and one int per slot of capacity to the base size.
	 */
	@Override
	public int sizeOf()
	{
		int result = super.sizeOf();
		
		// ...vector
		result += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVELONG) * this.vector.length;
		result += ValueSizeInfo.getSizeOf(ValueSizeInfo.ValueEntry.PRIMITIVEINT) * this.vector.length;
		
		return result;
	}
	
	/**
	 * Hashes only milliseconds and nanoseconds, matching the value equality, and nulls give
	 * Integer.MIN_VALUE. For 1000 ms and 5 ns the result is 31 * 1000 + 5 = 31005.
	 */
	@Override
	public int hashCode(int row)
	{
		int index = row;
		if (this.isRepeating)
		{
			index = 0;
		}
		
		if (this.isNull[index])
		{
			return Integer.MIN_VALUE;
		}
		
		else
		{
			return (TimestampColumnVector.PRIME * Long.hashCode(this.vector[index].milliseconds) + this.vector[index].nanoseconds);
		}
	}

	@Override
	public long getMilliseconds(int index)
	{
		return this.vector[index].milliseconds;
	}

	@Override
	public int getNanoseconds(int index)
	{
		return this.vector[index].nanoseconds;
	}
	
	/**
	 * Fills a reusable engine value, which must be a DateTimeValue when the row is not null. The
	 * zone offset is applied only to the zoned value kinds.
	 */
	@Override
	public void getValue(int index, Value value)
	{
		value.setFormatId(this.formatId);
		if (this.isNull[index])
		{
			value.setNull();
		}
		
		else
		{
			((DateTimeValue)value).set(this.vector[index].milliseconds);
			((DateTimeValue)value).setNanoseconds(this.vector[index].nanoseconds);
			
			if (value instanceof TimeWithTZValue || value instanceof TimestampWithTZValue)
			{
				((DateTimeValue)value).setTimeZone(this.vector[index].timeZoneOffset);
			}
		}
	}
}
