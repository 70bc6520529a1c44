/*
 * Truncates timestamps to the start of their local day, one row at a time, writing epoch
 * milliseconds into a long column. evaluate walks either the single repeating slot or the batch's
 * rows, copies the null flag and calls toDate for non-null rows. toDate reuses one lazily built
 * GregorianCalendar per instance, so the default time zone in force when it is first built decides
 * where each day begins.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Turns timestamps into dates: the milliseconds of midnight (default time zone) of each
 * timestamp's day, into a long column, carrying nulls and selection across.
 */
public class XVectorCastTimestampToDate extends XVectorExpression {

	private static final long serialVersionUID = 1L;

	private int columnNo;
	private int outputColumnNo;
	/**
	 * Transient, so it is null after deserialization; toDate rebuilds it on first use.
	 */
	private transient GregorianCalendar calendar;

	public XVectorCastTimestampToDate(int inColumnNo, int inOutputColumnNo) {
		columnNo = inColumnNo;
		outputColumnNo = inOutputColumnNo;
	}

	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		super.evaluate(context, batch);

		int n = batch.size;
		if (n == 0) return;
		TimestampColumnVector inputColumnVector = (TimestampColumnVector)batch.columns[columnNo];
		LongColumnVector outputColumnVector = (LongColumnVector)batch.columns[outputColumnNo];
		outputColumnVector.noNulls = inputColumnVector.noNulls;
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		// A repeating input is worked out in slot 0 alone, and the output is marked repeating to
		// match.
		int rows = inputColumnVector.isRepeating ? 1 : n;
		for (int j = 0; j != rows; j++) {
			// Selection is ignored when repeating, because only slot 0 is read or written then.
			int i = (batch.selectedInUse && !inputColumnVector.isRepeating) ? batch.selected[j] : j;
			boolean isNull = !inputColumnVector.noNulls && inputColumnVector.isNull[i];
			outputColumnVector.isNull[i] = isNull;
			if (!isNull) {
				// Only the milliseconds part of the timestamp is used, so any sub-millisecond part
				// is dropped.
				outputColumnVector.vector[i] = toDate(inputColumnVector.vector[i].milliseconds);
			}
		}
	}

	/**
	 * Keeps the calendar date and zeroes the time fields: a timestamp at 13:05:09.250 local time
	 * becomes 00:00:00.000 of that same local day.
	 */
	private long toDate(long milliseconds) {
		if (calendar == null) {
			calendar = new GregorianCalendar();
		}
		calendar.setTimeInMillis(milliseconds);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public int getColumnNo() {
		return outputColumnNo;
	}

	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		// dataType is inherited and is not set by this class.
		trace.attribute("dataType",dataType.toString());
		trace.attribute("columnNo", String.valueOf(columnNo));
		trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}

}
