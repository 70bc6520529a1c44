/*
 * Filters a vectorized row batch down to the non-null rows of one string column whose value
 * differs from a fixed scalar, using StringUtil.compare with the context's locale collator. The
 * scalar and column index come from the constructor or from capture reading an XML element, and
 * dumpExtraInfo echoes both to a trace. evaluate narrows the batch in place through batch.selected
 * and batch.size, leaving it unchanged when every row passes.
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

public class XVectorFilterStringColumnNotEqualsStringScalar extends XVectorExpression {

	private static final long serialVersionUID = 1L;
	private static final String ATTRIBUTE_COLUMNNO = "columnNo";
    private static final String ATTRIBUTE_VALUE = "value";

	private int columnNo;
    private String value;
	/**
	 * Fetched again from the context on each non-empty evaluate call and used only within that
	 * call.
	 */
	private Collator collator;	

	public XVectorFilterStringColumnNotEqualsStringScalar(int inColumnNo, String inValue) {
		columnNo = inColumnNo;
		value = inValue;
	}
    
    /**
     * Leaves columnNo at 0 and value null until capture fills them from a plan element.
     */
    public XVectorFilterStringColumnNotEqualsStringScalar() {
    }

	/**
	 * A row is dropped when StringUtil.compare returns 0 or when the row is null. An empty batch
	 * returns at once.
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
				if (StringUtil.compare(collator, vector[0], value) == 0) {
					// One comparison stands for every row of a repeating column, so a match
					// empties the whole batch.
					batch.size = 0;
				}
			} else {
			    int newSize = 0;
				if (batch.selectedInUse) {
					// Example: selected [2,5,7] with n=3, where only row 5 compares equal, becomes
					// [2,7] with size 2. Writes never overtake reads because newSize <= j.
					for(int j=0; j != n; j++) {
						int i = selected[j];
						if (StringUtil.compare(collator, vector[i], value) != 0) {
							selected[newSize++] = i;
						}
					}
					if (newSize < n) {
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				} else {
					// Survivors' physical indices go into selected. The array matters only once
					// selectedInUse is set, which happens only if a row was removed.
					for(int i = 0; i != n; i++) {
						if (StringUtil.compare(collator, vector[i], value) != 0) {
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
					if (StringUtil.compare(collator, vector[0], value) == 0) {
						batch.size = 0;
					}
				} else {
					// A repeated null stands for all rows being null, and nulls never pass.
					batch.size = 0;
				}
			} else {
				int newSize = 0;
				if (batch.selectedInUse) {
					for(int j = 0; j != n; j++) {
						int i = selected[j];
						if (!isNull[i] && StringUtil.compare(collator, vector[i], value) != 0) {
							selected[newSize++] = i;
						}
					}
					if (newSize < n) {
						batch.size = newSize;
						batch.selectedInUse = true;
					}
				} else {
					for (int i = 0; i != n; i++) {
						if (!isNull[i] && StringUtil.compare(collator, vector[i], value) != 0) {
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
     * The superclass reads the element first, then columnNo and value are parsed. A missing or
     * non-numeric columnNo throws NumberFormatException from Integer.valueOf.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
        value = inputNode.attributeValue(ATTRIBUTE_VALUE);
    }	
}
