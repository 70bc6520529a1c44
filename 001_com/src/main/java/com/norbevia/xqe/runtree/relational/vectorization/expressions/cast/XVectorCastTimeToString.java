/*
 * Formats the time-of-day part of each timestamp element as an HH:mm:ss string and writes it to a
 * string column, appending nine nanosecond digits when there is a fraction. evaluate picks one of
 * six paths, depending on whether the input has nulls, repeats one value, or uses a selection
 * vector, and calls getResult for each non-null row it visits. getResult reads hour, minute and
 * second from one static calendar shared by all instances and guarded by its own lock. For a CHAR
 * result type it right-pads the string to the type's precision.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.data.types.CharType;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringUtil;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class XVectorCastTimeToString extends XVectorExpression
{	
	private static final long serialVersionUID = 1L;
	/**
	 * One calendar is shared by every instance and every call, so each use holds its lock while
	 * setting and reading its fields.
	 */
	protected static GregorianCalendar calendar = new GregorianCalendar();
	/**
	 * Batch index of the timestamp input column.
	 */
	protected int columnNo;
	/**
	 * Batch index of the string output column; getColumnNo reports it.
	 */
	protected int outputColumnNo;

        static {
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                calendar.setMinimalDaysInFirstWeek(4);
                // clear() empties the calendar's fields; each getResult call then sets the
                // calendar from milliseconds before reading any field.
                calendar.clear();
        }
        
	public XVectorCastTimeToString(int columnNo, int outputColumnNo)
	{
		this.columnNo = columnNo;
		this.outputColumnNo = outputColumnNo;
	}
	

	
	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) 
	{
		super.evaluate(context, batch);
		
		final int n = batch.size;
		// An empty batch returns here without touching any output flag.
		if (n == 0) 
			return;

		TimestampColumnVector inputColumnVector = (TimestampColumnVector) batch.columns[columnNo];
		StringColumnVector outputColumnVector = (StringColumnVector) batch.columns[outputColumnNo];

		int[] selected = batch.selected;
		
		// With no input nulls the output is flagged noNulls, and its isNull entries are left
		// unwritten on every path below.
		if(inputColumnVector.noNulls)
		{
			outputColumnVector.noNulls = true;
			// A repeating input stores one value at index 0. Only that element is converted, and
			// the output is flagged repeating so the one string stands for all n rows.
			if (inputColumnVector.isRepeating) {
				outputColumnVector.isRepeating = true;
				getResult(outputColumnVector, inputColumnVector, 0);
			}
			else if(batch.selectedInUse)
			{
				for (int j= 0; j != n; j++) 
				{
					// selected[j] maps the j-th live row to its physical index. Rows not listed
					// keep whatever the output held before.
					int i = selected[j];
					getResult(outputColumnVector, inputColumnVector, i);
				}
				outputColumnVector.isRepeating = false;
			}
			else
			{
				for (int i = 0; i != n; i++) 
				{
					getResult(outputColumnVector, inputColumnVector, i);
				}
				outputColumnVector.isRepeating = false;
			}			
		}
		else
		{
			// Nulls present: the output null flags must be set for every row this path visits.
			outputColumnVector.noNulls = false;
			if (inputColumnVector.isRepeating) {
				outputColumnVector.isRepeating = true;
				// For a repeating input only element 0's null flag matters; it is copied and
				// converted only if not null.
				outputColumnVector.isNull[0] = inputColumnVector.isNull[0];
				if (!inputColumnVector.isNull[0])
				{
					getResult(outputColumnVector, inputColumnVector, 0);
				}
			}
			else if (batch.selectedInUse)
			{
				for (int j= 0; j != n; j++) 
				{
					int i = selected[j];
					// Only selected rows get their null flag copied, matching the rows that may be
					// converted.
					outputColumnVector.isNull[i] = inputColumnVector.isNull[i];
					if (!inputColumnVector.isNull[i])
					{
						getResult(outputColumnVector, inputColumnVector, i);
					}
				}
				outputColumnVector.isRepeating = false;						
			}
			else
			{
				// The dense case copies the first n null flags in one bulk copy. The loop still
				// tests each flag so null rows are skipped.
				System.arraycopy(inputColumnVector.isNull, 0, outputColumnVector.isNull, 0, n);
				
				for (int i = 0; i != n; i++) 
				{
					if (!inputColumnVector.isNull[i])
					{
						getResult(outputColumnVector, inputColumnVector, i);
					}
				}
				outputColumnVector.isRepeating = false;				
			}
		}
	}
	

	
	protected void getResult(StringColumnVector outputVector, TimestampColumnVector inputVector, int elementNo)
	{
		// The input null flag is honoured here too: the output is marked null and no string is
		// built. evaluate's null-handling paths already skip such rows before calling.
		if(inputVector.isNull[elementNo])
		{
			outputVector.isNull[elementNo] = true;
			return;
		}
		

		
		// The element carries whole milliseconds plus a separate nanoseconds field used only for
		// the fractional part.
		TimestampColumnVector.UnixTimestamp unixTimestamp = inputVector.vector[elementNo];

		int hour, minute, second;
		// The calendar is static, so setting it and reading its three fields must happen under one
		// lock, or concurrent calls could mix fields from different timestamps.
		synchronized (calendar)
		{
			// The fields are computed in the calendar's default time zone. For example, 45296000
			// ms with a UTC default gives 12:34:56 (45296 s = 12 h + 34 min + 56 s).
			calendar.setTimeInMillis(unixTimestamp.milliseconds); 

			hour = calendar.get(Calendar.HOUR_OF_DAY);
			minute = calendar.get(Calendar.MINUTE);
			second = calendar.get(Calendar.SECOND);
		}
		
		String result;		

		// The fraction is printed only for positive nanoseconds, always as nine zero-padded
		// digits: 5000 ns gives 12:34:56.000005000. Zero gives plain 12:34:56.
		if(unixTimestamp.nanoseconds > 0)
			result = String.format("%1$02d:%2$02d:%3$02d.%4$09d", hour, minute, second, unixTimestamp.nanoseconds);
		else
			result = String.format("%1$02d:%2$02d:%3$02d", hour, minute, second);

		// For a CHAR result, a shorter string is space-padded to the precision: CHAR(10) turns the
		// 8-character 12:34:56 into 12:34:56 followed by two spaces. Longer strings are not cut.
		if((dataType instanceof CharType) && (result.length() < dataType.getPrecision()))
			result = StringUtil.rPad(result, dataType.getPrecision(), " ");
		
		outputVector.set(elementNo, result);
	}
	

	
	@Override
	public int getColumnNo() 
	{
		// Reports the output column, so consumers of this expression read the cast strings from
		// there.
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace t, boolean runTimeInfo) 
	{
		// Adds the result type and both column indexes to the trace before the parent's own
		// attributes.
		t.attribute("dataType", dataType.toString());
		t.attribute("columnNo", String.valueOf(columnNo));
		t.attribute("outputColumnNo", String.valueOf(outputColumnNo));
		super.dumpExtraInfo(t, runTimeInfo);
	}
}
