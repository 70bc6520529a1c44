/*
 * Evaluates left < right row by row over two decimal columns of a batch, writing 1 or 0 into a
 * long output column. NullUtil.propagateNulls first settles the output null flags from both
 * inputs, and a null row is then skipped and keeps its old value. The code then branches on which
 * inputs are repeating, and each branch that is not fully repeating loops over either the selected
 * indexes or rows 0 to n-1. Column indexes come from the constructor or from capture, and
 * dumpExtraInfo emits them under the names that capture reads.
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
 * Compares two decimal columns (left &lt; right) and writes 1 or 0 into a
 * separate long output column. Nulls of either input propagate to the output.
 * </pre>
 */
public class XVectorDecimalColumnLessThanDecimalColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

	/**
	 * colNum1 is the left operand and colNum2 the right operand, and outputColumnNo is the long
	 * result column returned by getColumnNo.
	 */
	private int colNum1;
	private int colNum2;
	private int outputColumnNo;

	public XVectorDecimalColumnLessThanDecimalColumn() {
		
	}
	
	public XVectorDecimalColumnLessThanDecimalColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
		colNum1 = inColNum1;
		colNum2 = inColNum2;
		outputColumnNo = inOutputColumnNo;
	}

    @Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)  throws  XQERuntimeException {
    	// The base class is called before the size check, so it runs for empty batches too.
    	super.evaluate(context, batch);
    	
		int n = batch.size;
        // An empty batch leaves the output column unchanged.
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

		// If both inputs repeat, one comparison fills slot 0 and the output is flagged repeating.
		// For example, 1.9 against 2 gives -1 from compareTo, so the result is 1, while equal
		// values such as 2.0 and 2 give 0. The n != 0 test is always true here because of the
		// early return.
		if (n != 0 && inputColVector1.isRepeating && inputColVector2.isRepeating) {
			outputColumnVector.isRepeating = true;
			if (!isNull[0]) {
				if (vector1[0].compareTo(vector2[0]) < 0) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
			}
		} else if (inputColVector1.isRepeating) {
			// Only the indexes in sel[0..n-1] are written, and rows outside the selection are not
			// touched.
			if (batch.selectedInUse) {
				for (int j = 0; j != n; j++) {
					int i = sel[j];
					if (!isNull[i]) {
						if (vector1[0].compareTo(vector2[i]) < 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				for (int i = 0; i != n; i++) {
					if (!isNull[i]) {
						if (vector1[0].compareTo(vector2[i]) < 0) {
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
						if (vector1[i].compareTo(vector2[0]) < 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				for (int i = 0; i != n; i++) {
					if (!isNull[i]) {
						if (vector1[i].compareTo(vector2[0]) < 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			}
		} else {
			// When neither input repeats, rows are compared at matching indexes.
			if (batch.selectedInUse) {
				for (int j = 0; j != n; j++) {
					int i = sel[j];
					if (!isNull[i]) {
						if (vector1[i].compareTo(vector2[i]) < 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				for (int i = 0; i != n; i++) {
					if (!isNull[i]) {
						if (vector1[i].compareTo(vector2[i]) < 0) {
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
    	// Integer.valueOf throws NumberFormatException if an attribute is missing or malformed,
    	// and the fields are set before super.capture runs.
    	colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
    	colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
    	outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    	super.capture(env, inputNode);
    }
    
}
