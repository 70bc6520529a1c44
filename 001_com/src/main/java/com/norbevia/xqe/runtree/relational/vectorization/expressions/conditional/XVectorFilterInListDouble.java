/*
 * Holds an IN list as doubles and matches double column rows against it.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorFilterInListDouble extends XVectorFilterInList {
	private static final long serialVersionUID = 1L;

	private double[] valueList;

	public XVectorFilterInListDouble(int inColumnNo, Object[] inValueList) {
		super(inColumnNo);
		valueList = new double[inValueList.length];
		for (int i = 0; i < inValueList.length; i++) {
			// Every entry must be a Number; an Integer 4 is stored as 4.0.
			valueList[i] = ((Number) inValueList[i]).doubleValue();
		}
	}

	@Override
	protected boolean contains(ColumnVector inputColumnVector, int index) {
		for (double value : valueList) {
			// Double.compare counts NaN as equal to NaN but 0.0 as different from -0.0, so a list
			// entry 0.0 does not match a -0.0 row.
			if (Double.compare(value,
					((DoubleColumnVector) inputColumnVector).vector[index]) == 0) {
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
			trace.data(String.valueOf(valueList[i]));
			trace.endElement();
		}
		trace.endElement();
	}

}
