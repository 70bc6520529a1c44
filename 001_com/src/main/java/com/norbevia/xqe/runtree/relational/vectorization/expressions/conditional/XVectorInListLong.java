/*
 * IN-list test for long columns: the list is converted to primitive longs, and contains scans it
 * for an exact match.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorInListLong extends XVectorInList {
	private static final long serialVersionUID = 1L;
	private long[] valueList;

	public XVectorInListLong(int inColumnNo, Object[] inValueList, int inOutputColumn) {
		super(inColumnNo, inOutputColumn);
		valueList = new long[inValueList.length];
		for (int i=0; i < inValueList.length; i++){
			// longValue drops any fraction, so a Double 2.7 in the list becomes 2 and then matches
			// a row holding 2.
			valueList[i] = ((Number)inValueList[i]).longValue();
		}
	}

	@Override
	protected boolean contains(ColumnVector inputColumnVector, int index) {
		for (long value : valueList){
			// Plain == comparison; the scan stops at the first match.
			if (value == ((LongColumnVector) inputColumnVector).vector[index])
				return true;
		}
		return false;
	}

	@Override
	public void dumpValues(XQETrace trace){
		trace.beginElement(ELEMENT_VALUELIST);
		for (int i=0; i < valueList.length; i++) {
			trace.beginElement(ELEMENT_VALUE);
			trace.data(String.valueOf(valueList[i]));
			trace.endElement();
		}
		trace.endElement();
	}
}
