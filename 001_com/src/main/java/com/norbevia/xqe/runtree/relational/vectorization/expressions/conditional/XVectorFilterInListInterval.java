/*
 * Holds an IN list of interval structures and matches interval column rows against it, with
 * equality defined by the structure's compareTo.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorFilterInListInterval extends XVectorFilterInList {
	private static final long serialVersionUID = 1L;

	private IntervalColumnVector.IntervalStruct[] valueList;

	public XVectorFilterInListInterval(int inColumnNo, Object[] inValueList) {
		super(inColumnNo);
		valueList = new IntervalColumnVector.IntervalStruct[inValueList.length];
		for (int i = 0; i < inValueList.length; i++) {
			// Entries are cast as they are, so each must already be an IntervalStruct or a
			// ClassCastException is thrown; the array holds the caller's objects.
			valueList[i] = (IntervalColumnVector.IntervalStruct) inValueList[i];
		}
	}

	@Override
	protected boolean contains(ColumnVector inputColumnVector, int index) {
		for (IntervalColumnVector.IntervalStruct value : valueList) {
			// A row matches when compareTo reports zero against any entry, and the scan stops at
			// the first match.
			if (value.compareTo(((IntervalColumnVector) inputColumnVector).vector[index]) == 0) {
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
