/*
 * Filters a vectorized row batch down to the non-null rows where a fixed scalar compares greater
 * than or equal to one string column's value. StringUtil.compare is called with the context's
 * locale collator, scalar first. The column index and scalar come from the constructor or from
 * capture of an XML element, and dumpExtraInfo traces both. evaluate narrows the batch in place
 * via batch.selected and batch.size, and leaves it unchanged when nothing fails.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.icu.text.Collator;

import org.dom4j.Element;

public class XVectorFilterStringScalarGreaterThanOrEqualsStringColumn extends XVectorExpression {

	private static final long serialVersionUID = 1L;
	private static final String ATTRIBUTE_COLUMNNO = "columnNo";
    private static final String ATTRIBUTE_VALUE = "value";

	private int columnNo;
    private String value;
	/**
	 * Re-fetched from the context on each non-empty evaluate call.
	 */
	private Collator collator;

	/**
	 * Argument order is scalar, then column index.
	 */
	public XVectorFilterStringScalarGreaterThanOrEqualsStringColumn(String inValue, int inColumnNo) {
		value = inValue;	
		columnNo = inColumnNo;
	}
    
    public XVectorFilterStringScalarGreaterThanOrEqualsStringColumn() {
    }

	/**
	 * A row is kept when compare(value, row) >= 0, that is, when the row sorts at or below the
	 * scalar. With value "m" and an alphabetical collator, "k" and "m" stay and "p" goes.
	 */
	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		
		super.evaluate(context, batch);
		
		final int n = batch.size;
		if (n == 0) {
			return;
		}
		
		collator = context.getLocalCollator();

		int[] selected = batch.selected;
		StringColumnVector columns = (StringColumnVector) batch.columns[columnNo];
		 
		boolean[] isNull = columns.isNull;

		String[] vector = columns.vector;		
		
	    if (columns.noNulls) {
			if (columns.isRepeating) {
				//All must be selected otherwise size would be zero
				//Repeating property will not change.
				if (StringUtil.compare(collator, value, vector[0]) < 0) {
					// A repeating column's single value stands for every row, so one failing
					// comparison empties the batch.
					batch.size = 0;
				}
			} else {
			    int newSize = 0;
				if (batch.selectedInUse) {
					// In-place compaction is safe because newSize never exceeds j. Example:
					// selected [0,3,8] with only row 3 failing becomes [0,8] with size 2.
					for(int j=0; j != n; j++) {
						int i = selected[j];
						if (StringUtil.compare(collator, value, vector[i]) >= 0) {
							selected[newSize++] = i;
						}
					}
					if (newSize < n) {
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				} else {
					// Survivors' physical indices are written into selected, which only goes live
					// when at least one row was dropped.
					for(int i = 0; i != n; i++) {
						if (StringUtil.compare(collator, value, vector[i]) >= 0) {
							selected[newSize++] = i;
						}
					}
					if (newSize < n) {
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				}
			}
		} else {
			if (columns.isRepeating) {
				if (!isNull[0]) {
					if (StringUtil.compare(collator, value, vector[0]) < 0) {
						batch.size = 0;
					}
				} else {
					// An all-null repeating column passes no row.
					batch.size = 0;
				}
			} else {
				int newSize = 0;
				if (batch.selectedInUse) {
					for(int j = 0; j != n; j++) {
						int i = selected[j];
						// Null rows are excluded before their value is compared.
						if (!isNull[i] && StringUtil.compare(collator, value, vector[i]) >= 0) {
							selected[newSize++] = i;
						}
					}
					if (newSize < n) {
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				} else {
					for (int i = 0; i != n; i++) {
						if (!isNull[i] && StringUtil.compare(collator, value, vector[i]) >= 0) {
							selected[newSize++] = i;
						}
					}
					if (newSize < n) {
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				}
			}
		}
	}

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute(ATTRIBUTE_COLUMNNO, columnNo);
        trace.attribute(ATTRIBUTE_VALUE, value);
    }

    /**
     * The superclass processes the element first. A missing or non-numeric columnNo makes
     * Integer.valueOf throw NumberFormatException.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
        value = inputNode.attributeValue(ATTRIBUTE_VALUE);
    }	
}
