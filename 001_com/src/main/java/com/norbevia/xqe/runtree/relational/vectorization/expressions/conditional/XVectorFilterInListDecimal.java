/*
 * Holds an IN list as BigDecimal values and matches decimal column rows against it by numeric
 * value.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

public class XVectorFilterInListDecimal extends XVectorFilterInList {
	private static final long serialVersionUID = 1L;

	private BigDecimal[] valueList;

	public XVectorFilterInListDecimal(int inColumnNo, Object[] inValueList) {
		super(inColumnNo);
		// A Long converts exactly, and any other Number goes through its double value, so an
		// Integer 5 becomes 5.0; a non-Number entry throws ClassCastException.
		valueList = new BigDecimal[inValueList.length];
		for (int i = 0; i < valueList.length; i++) {
			if (inValueList[i] instanceof BigDecimal) {
				valueList[i] = (BigDecimal) inValueList[i];
			} else if (inValueList[i] instanceof Long) {
				valueList[i] = BigDecimal.valueOf(((Number) inValueList[i])
						.longValue());
			} else {
				valueList[i] = BigDecimal.valueOf(((Number) inValueList[i])
						.doubleValue());
			}
		}
	}

	@Override
	protected boolean contains(ColumnVector inputColumnVector, int index) {
		// The linear scan uses compareTo rather than equals, so scale is ignored and 2.50 in the
		// column matches 2.5 in the list.
		for (BigDecimal value : valueList) {
			if (value.compareTo(((DecimalColumnVector) inputColumnVector).vector[index]) == 0) {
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
			// The plain string avoids exponent form, so a value of 1E+3 is written as 1000.
			trace.data(valueList[i].toPlainString());
			trace.endElement();
		}
		trace.endElement();
	}

}
