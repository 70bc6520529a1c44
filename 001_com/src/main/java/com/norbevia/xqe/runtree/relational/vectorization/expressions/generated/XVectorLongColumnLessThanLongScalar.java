/*
 * Tests each row of a long column against one fixed long and writes 1 into a long output column of
 * the batch where the row is strictly less than that value, else 0. The constructor or capture
 * sets the input column, the value and the output column. evaluate chooses among five paths by
 * whether the input repeats, whether it can hold nulls, and whether a selection vector is active.
 * getColumnNo exposes the output column for expressions that read the flags.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorLongColumnLessThanLongScalar extends XVectorExpression {
    
	private static final long serialVersionUID = 1L;
	private int columnNo;
    /**
     * Strict upper bound used in every comparison.
     */
    private long value;
    private int outputColumnNo;

    public XVectorLongColumnLessThanLongScalar() {
    }

    public XVectorLongColumnLessThanLongScalar(int inColumnNo, Number inValue, int inOutputColumnNo) {
        columnNo = inColumnNo;
        // longValue drops any fraction, so passing 7.9 tests x < 7.
        value = inValue.longValue();
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {

        super.evaluate(context, batch);
        int n = batch.size;
        // With no rows, nothing is cast or written.
        if (n == 0) {
            return;
        }

        int[] selected = batch.selected;
        LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        boolean[] inputIsNull = inputColumnVector.isNull;
        long[] vector = inputColumnVector.vector;
        boolean[] outputIsNull = outputColumnVector.isNull;
        long[] outputVector = outputColumnVector.vector;

        // assume the output null vector is reused (for speed)
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        // Output repeating and no-null status mirror the input, since each result depends only on
        // its own row.
        outputColumnVector.noNulls = inputColumnVector.noNulls;

        // Handle cases depending on whether input is repeating or not, and
        // whether input has nulls or not.
        if (inputColumnVector.isRepeating) {
            // With a repeating input, only slot 0 holds data; with value 5, an input of 4 gives 1
            // and 5 gives 0.
            outputIsNull[0] = inputIsNull[0];
            if (vector[0] < value) {
            	outputVector[0] = 1;
            } else {
            	outputVector[0] = 0;
            }
        } else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
                for (int j = 0; j < n; j++) {
                    // Only the first n entries of selected are live row numbers, and other output
                    // rows are not touched.
                    int i = selected[j];

                    if (vector[i] < value) {
                    	outputVector[i] = 1;
                    } else {
                    	outputVector[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i < n; i++) {

                    if (vector[i] < value) {
                    	outputVector[i] = 1;
                    } else {
                    	outputVector[i] = 0;
                    }
                }
            }
        } else /* there are nulls in the inputColumnVector */ {
            if (batch.selectedInUse) {
                for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    // A non-null row is flagged not null and gets 1 or 0, while a null row is
                    // flagged null and its output value is left alone.
                    if (!inputIsNull[i]) {
                        outputIsNull[i] = false;
                        if (vector[i] < value) {
                        	outputVector[i] = 1;
                        } else {
                        	outputVector[i] = 0;
                        }
                    } else {
                    	outputIsNull[i] = true;
                    }
                }
            } else {
            	// The first n null flags are copied in bulk, so the loop computes only the
            	// non-null rows.
            	System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                for (int i = 0; i < n; i++) {
                    if (!inputIsNull[i]) {
                        if (vector[i] < value) {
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
		// The attribute names written here are the ones capture reads.
		trace.attribute("columnNo", columnNo);
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		super.capture(env, inputNode);
		// Integer.valueOf and Long.valueOf throw NumberFormatException for a missing or
		// non-numeric attribute.
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		value = Long.valueOf(inputNode.attributeValue("value"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		// When the optional dataType attribute is present, it replaces the inherited type.
		String dataType = inputNode.attributeValue("dataType");
		if (dataType != null) {
			this.dataType = DataTypeFactory.getType(dataType);
		}
	}
}
