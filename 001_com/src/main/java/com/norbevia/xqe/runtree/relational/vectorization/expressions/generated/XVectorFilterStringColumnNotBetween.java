/*
 * Filters a vectorized row batch down to the rows whose string in one column lies outside an
 * inclusive range, compared with the context's locale collator. The column index and bounds come
 * from the constructor or from capture reading an XML element, and dumpExtraInfo writes them to a
 * trace under the same attribute names. evaluate narrows the batch in place by rewriting
 * batch.selected and batch.size, so later expressions see only the surviving rows. Null rows never
 * survive.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.icu.text.Collator;

import org.dom4j.Element;

public class XVectorFilterStringColumnNotBetween extends XVectorExpression {
	
	private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_COLUMNNO = "columnNo";
    private static final String ATTRIBUTE_LEFTVALUE = "leftValue";
    private static final String ATTRIBUTE_RIGHTVALUE = "rightValue";

	private int columnNo;
	/**
	 * Inclusive bounds: a row is removed when leftValue <= value <= rightValue in collator order.
	 */
	private String leftValue;
	private String rightValue;
	
	public XVectorFilterStringColumnNotBetween(int theColumnNo, String theLeftValue, String theRightValue) {
        columnNo = theColumnNo;
        leftValue = theLeftValue;
        rightValue = theRightValue;
    }
	
	/**
	 * With bounds "b" and "d" and a collator that orders plain letters alphabetically, rows "a"
	 * and "e" stay while "b", "c" and "d" go. An empty batch returns before the collator or the
	 * column is touched.
	 */
	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {	
		super.evaluate(context, batch);
		
		final int n = batch.size;
		if (n == 0) {
			return;
		}
		
		Collator collator = context.getLocalCollator();

		int[] selected = batch.selected;
		StringColumnVector columns = (StringColumnVector) batch.columns[columnNo];
		boolean[] isNull = columns.isNull;

		String[] vector = columns.vector;

		if (columns.noNulls) {
			if (columns.isRepeating) {
				//All must be selected otherwise size would be zero
				//Repeating property will not change.
				if (collator.compare(vector[0], leftValue) >= 0 && collator.compare(vector[0], rightValue) <= 0) {
					// The one repeated value stands for every row, so a single in-range comparison
					// empties the whole batch.
					batch.size = 0;
				}
			} else {
			    int newSize = 0;
				if (batch.selectedInUse) {
					// Compacts selected in place. newSize never passes j, so each write lands on a
					// slot that has already been read.
					for(int j=0; j != n; j++) {
						int i = selected[j];
						if (collator.compare(vector[i], leftValue) < 0 || collator.compare(vector[i], rightValue) > 0) {
							selected[newSize++] = i;
						}
					}
					// When every row passed, size and selectedInUse stay as they were.
					if (newSize < n) {
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				} else {
					// Tests physical rows 0..n-1 and writes the survivors into selected, which
					// only becomes live if some row was dropped.
					for(int i = 0; i != n; i++) {
						if (collator.compare(vector[i], leftValue) < 0 || collator.compare(vector[i], rightValue) > 0)  {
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
					if (collator.compare(vector[0], leftValue) >= 0 && collator.compare(vector[0], rightValue) <= 0) {
						batch.size = 0;
					}
				} else {
					// A repeated null means every row is null, and null rows fail the filter.
					batch.size = 0;
				}
			} else {
				int newSize = 0;
				if (batch.selectedInUse) {
					for(int j = 0; j != n; j++) {
						int i = selected[j];
						if (!isNull[i] && (collator.compare(vector[i], leftValue) < 0 || collator.compare(vector[i], rightValue) > 0)) {
							selected[newSize++] = i;
						}
					}
					if (newSize < n) {
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				} else {
					for (int i = 0; i != n; i++) {
						if (!isNull[i] && (collator.compare(vector[i], leftValue) < 0 || collator.compare(vector[i], rightValue) > 0)) {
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
        trace.attribute(ATTRIBUTE_LEFTVALUE, leftValue);
        trace.attribute(ATTRIBUTE_RIGHTVALUE, rightValue);
    }

    /**
     * Reads the attributes before handing the element to the superclass. A missing or non-numeric
     * columnNo makes Integer.valueOf throw NumberFormatException.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
        leftValue = inputNode.attributeValue(ATTRIBUTE_LEFTVALUE);
        rightValue = inputNode.attributeValue(ATTRIBUTE_RIGHTVALUE);
        super.capture(env,  inputNode);
    }	
}
