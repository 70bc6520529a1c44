/*
 * IN-list test for decimal columns: the constructor turns the supplied numbers into BigDecimal
 * values, and contains compares a row against each one by numeric value.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.runtree.relational.vectorization.ColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

public class XVectorInListDecimal extends XVectorInList {
	private static final long serialVersionUID = 1L;
	private BigDecimal[] valueList;

	public XVectorInListDecimal(int inColumnNo, Object[] inValueList, int inOutputColumnNo) {
		super(inColumnNo, inOutputColumnNo);
		valueList = new BigDecimal[inValueList.length];
		for (int i=0; i < valueList.length; i++){
			// A BigDecimal is kept as it is and a Long is converted exactly; any other Number goes
			// through double, so an Integer 3 becomes 3.0. A non-Number element throws
			// ClassCastException.
			if (inValueList[i] instanceof BigDecimal)
				valueList[i] = (BigDecimal) inValueList[i];
			else if (inValueList[i] instanceof Long) {
				valueList[i] = BigDecimal.valueOf(((Number)inValueList[i]).longValue()); 
			} else {
				valueList[i] = BigDecimal.valueOf(((Number)inValueList[i]).doubleValue());
			}
		}
	}

	@Override
	protected boolean contains(ColumnVector inputColumnVector, int index) {
		for (BigDecimal val : valueList){
			// compareTo ignores scale, so 2.50 in the column matches 2.5 in the list, where equals
			// would not.
			if (val.compareTo(((DecimalColumnVector) inputColumnVector).vector[index]) == 0)
				return true;
		}
		return false;
	}
	
	@Override
	public void dumpValues(XQETrace trace){
		trace.beginElement(ELEMENT_VALUELIST);
		for (int i=0; i<valueList.length; i++) {
			trace.beginElement(ELEMENT_VALUE);
			// toPlainString writes the value without exponent notation.
			trace.data(valueList[i].toPlainString());
			trace.endElement();
		}
		trace.endElement();
	}
}
