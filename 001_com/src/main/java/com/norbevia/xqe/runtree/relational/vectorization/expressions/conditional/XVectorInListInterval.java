/*
 * IN-list test for interval columns: list elements are taken as IntervalStruct values, and a row
 * matches when compareTo against one of them returns 0.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector.IntervalStruct;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorInListInterval extends XVectorInList {
	private static final long serialVersionUID = 1L;
	private IntervalStruct[] valueList;

	public XVectorInListInterval(int inColumnNo, Object[] inValueList, int inOutputColumn) {
	  super(inColumnNo, inOutputColumn);
	  valueList = new IntervalStruct[inValueList.length];
	  for (int i=0; i<inValueList.length; i++) {
		  // Each element must already be an IntervalStruct; anything else throws
		  // ClassCastException while the expression is being built.
		  valueList[i] = (IntervalStruct) inValueList[i];
	  }
	}

	@Override
	protected boolean contains(ColumnVector inputColumnVector, int index) {
		for (IntervalStruct val : valueList){
			// Equality is decided solely by IntervalStruct.compareTo returning 0.
			if (val.compareTo(((IntervalColumnVector) inputColumnVector).vector[index]) == 0)
				return true;
		}
		return false;
	}

	@Override
	public void dumpValues(XQETrace trace){
		trace.beginElement(ELEMENT_VALUELIST);
		for (int i=0; i < valueList.length; i++) {
			trace.beginElement(ELEMENT_VALUE);
			// Each value is traced with its own toString form.
			trace.data(valueList[i].toString());
			trace.endElement();
		}
		trace.endElement();
	}
}
