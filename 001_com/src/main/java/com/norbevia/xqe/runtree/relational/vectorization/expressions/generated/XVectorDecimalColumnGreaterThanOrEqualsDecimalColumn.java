/*
 * Evaluates left >= right row by row over two decimal columns of a row batch, storing 1 for true
 * and 0 for false in a long column. evaluate first lets NullUtil.propagateNulls fill the output
 * null flags, then takes one of four paths depending on which inputs are repeating. Within each
 * path that is not fully repeating it walks either the selected index list or rows 0 to n-1. The
 * three column indexes are set by the constructor or by capture from a plan element, and
 * dumpExtraInfo writes them under the same attribute names that capture reads.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * <pre>
 * Compares two decimal columns (left &gt;= right) and writes 1 or 0 into a
 * separate long output column. Nulls of either input propagate to the output.
 * </pre>
 */
public class XVectorDecimalColumnGreaterThanOrEqualsDecimalColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

	/**
	 * colNum1 and colNum2 index batch.columns for the left and right operands, and outputColumnNo
	 * indexes the long column that receives the results and is what getColumnNo reports.
	 */
	private int colNum1;
	private int colNum2;
	private int outputColumnNo;

	public XVectorDecimalColumnGreaterThanOrEqualsDecimalColumn() {
		
	}
	
	public XVectorDecimalColumnGreaterThanOrEqualsDecimalColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
		colNum1 = inColNum1;
		colNum2 = inColNum2;
		outputColumnNo = inOutputColumnNo;
	}

    @Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)  throws  XQERuntimeException {
    	// The base class runs before the size check, so it is called even on an empty batch.
    	super.evaluate(context, batch);
    	
		int n = batch.size;
        // An empty batch returns with the output column untouched.
        if (n == 0) {
          return;
        }

        int[] sel = batch.selected;

        DecimalColumnVector inputColVector1 = (DecimalColumnVector) batch.columns[colNum1];
        DecimalColumnVector inputColVector2 = (DecimalColumnVector) batch.columns[colNum2];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
    
        BigDecimal[] vector1 = inputColVector1.vector;
        BigDecimal[] vector2 = inputColVector2.vector;
        long[] outputVector = outputColumnVector.vector;
        boolean [] isNull = outputColumnVector.isNull;
       
        /* Propagate null values for a two-input operator from the input to the output.
         */
        NullUtil.propagateNulls(inputColVector1, inputColVector2, outputColumnVector, sel, n, batch.selectedInUse);

		// Null flags are settled before any comparison, so each loop tests only the output's
		// isNull and leaves the value of a null row as it was. When both inputs repeat, only slot
		// 0 is computed and the output is marked repeating. For example, left 2.50 and right 2.5
		// compare as 0 under BigDecimal.compareTo, which ignores scale, so slot 0 gets 1. The n !=
		// 0 test is always true here because of the early return.
		if (n != 0 && inputColVector1.isRepeating && inputColVector2.isRepeating) {
			outputColumnVector.isRepeating = true;
			if (!isNull[0]) {
				if (vector1[0].compareTo(vector2[0]) >= 0) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
			}
		} else if (inputColVector1.isRepeating) {
			// With selectedInUse, only sel[0..n-1] are visited, and rows outside the selection
			// keep their previous output values.
			if (batch.selectedInUse) {
				for (int j = 0; j != n; j++) {
					int i = sel[j];
					if (!isNull[i]) {
						if (vector1[0].compareTo(vector2[i]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				for (int i = 0; i != n; i++) {
					if (!isNull[i]) {
						if (vector1[0].compareTo(vector2[i]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			}
		} else if (inputColVector2.isRepeating) {
			if (batch.selectedInUse) {
				for (int j = 0; j != n; j++) {
					int i = sel[j];
					if (!isNull[i]) {
						if (vector1[i].compareTo(vector2[0]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				for (int i = 0; i != n; i++) {
					if (!isNull[i]) {
						if (vector1[i].compareTo(vector2[0]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			}
		} else {
			// When neither input repeats, rows are compared pairwise at the same index.
			if (batch.selectedInUse) {
				for (int j = 0; j != n; j++) {
					int i = sel[j];
					if (!isNull[i]) {
						if (vector1[i].compareTo(vector2[i]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				for (int i = 0; i != n; i++) {
					if (!isNull[i]) {
						if (vector1[i].compareTo(vector2[i]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			}
		}
		
    }
    
    @Override
    public int getColumnNo() {
    	return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("leftColumnNo", colNum1);
		trace.attribute("rightColumnNo", colNum2);
		trace.attribute("outputColumnNo", outputColumnNo);
    }
    
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
    	// capture reads the attributes that dumpExtraInfo writes, and Integer.valueOf throws
    	// NumberFormatException if an attribute is missing or not a number. The fields are
    	// assigned before super.capture runs.
    	colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
    	colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
    	outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    	super.capture(env, inputNode);
    }
    
}
