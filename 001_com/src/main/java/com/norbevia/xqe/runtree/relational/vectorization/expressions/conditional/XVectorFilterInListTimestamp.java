/*
 * Holds an IN list of UnixTimestamp values and matches timestamp column rows against it, with
 * equality defined by the timestamp's compareTo.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorFilterInListTimestamp extends XVectorFilterInList {
	private static final long serialVersionUID = 1L;

	private TimestampColumnVector.UnixTimestamp[] valueList;

	public XVectorFilterInListTimestamp(int inColumnNo, Object[] inValueList) {
		super(inColumnNo);
		valueList = new TimestampColumnVector.UnixTimestamp[inValueList.length];
		for (int i = 0; i < inValueList.length; i++) {
			// Each entry must already be a UnixTimestamp or the cast throws ClassCastException;
			// the stored entries are the caller's own objects.
			valueList[i] = (TimestampColumnVector.UnixTimestamp) inValueList[i];
		}
	}

	@Override
	protected boolean contains(ColumnVector inputColumnVector, int index) {
		for (TimestampColumnVector.UnixTimestamp value : valueList) {
			// The first entry whose compareTo returns zero ends the scan with a match.
			if (value.compareTo(((TimestampColumnVector) inputColumnVector).vector[index]) == 0) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void dumpValues(XQETrace trace) {
		trace.beginElement(ELEMENT_VALUELIST);
		for (int i = 0; i < valueList.length; i++) {
			trace.beginElement(ELEMENT_VALUE);
			trace.data(valueList[i].toString());
			trace.endElement();
		}
		trace.endElement();
	}

}
