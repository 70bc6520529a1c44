/*
 * IN-list test for timestamp columns: list elements are taken as UnixTimestamp values, and a row
 * matches when compareTo against one of them returns 0.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector.UnixTimestamp;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorInListTimestamp extends XVectorInList {
	private static final long serialVersionUID = 1L;
	private UnixTimestamp[] valueList;

	public XVectorInListTimestamp(int inColumnNo, Object[] inValueList,
			int inOutputColumn) {
		super(inColumnNo, inOutputColumn);
		valueList = new UnixTimestamp[inValueList.length];
		for (int i=0; i<inValueList.length; i++) {
			// Each element must already be a UnixTimestamp; anything else throws
			// ClassCastException while the expression is being built.
			valueList[i] = (UnixTimestamp) inValueList[i];
		}
	}

	@Override
	protected boolean contains(ColumnVector inputColumnVector, int index) {
		for (UnixTimestamp val : valueList){
			// Equality is decided solely by UnixTimestamp.compareTo returning 0.
			if (val.compareTo(((TimestampColumnVector) inputColumnVector).vector[index]) == 0)
				return true;
		}
		return false;
	}

	@Override
	public void dumpValues(XQETrace trace){
		trace.beginElement(ELEMENT_VALUELIST);
		for (int i=0; i<valueList.length; i++) {
			trace.beginElement(ELEMENT_VALUE);
			// Each value is traced with its own toString form.
			trace.data(valueList[i].toString());
			trace.endElement();
		}
		trace.endElement();
	}
}
