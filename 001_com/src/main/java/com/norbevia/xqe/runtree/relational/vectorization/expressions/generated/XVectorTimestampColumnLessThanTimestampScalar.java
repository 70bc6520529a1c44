/*
 * Compares one timestamp column against a fixed timestamp value and writes 1 to a long output
 * column where the row's value compares below it, else 0. Unlike the column-to-column comparison,
 * a null input row is flagged null in the output instead of being set to 0. The output's
 * isRepeating and noNulls flags are copied from the input. evaluate picks a loop from the input's
 * noNulls and isRepeating flags and from whether the batch's selection is in use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorTimestampColumnLessThanTimestampScalar extends XVectorExpression {
	private static final long serialVersionUID = 1L;

	private int columnNo;
	/**
	 * The right-hand operand, compared against every row; dumpExtraInfo writes it out through
	 * String.valueOf.
	 */
	private TimestampColumnVector.UnixTimestamp value;
	private int outputColumnNo;

/**
 * Takes the input column index, the comparison value and the output index in that order, with no
 * checks on any of them.
 */
public XVectorTimestampColumnLessThanTimestampScalar(int inColNum, TimestampColumnVector.UnixTimestamp inValue, int inOutputColumnNo) {
		columnNo = inColNum;
		value = inValue;
		outputColumnNo = inOutputColumnNo;
	}

@Override
public void evaluate(XDataContext context, XVectorRowBatch batch)
			throws XQERuntimeException {
		super.evaluate(context, batch);

		int n = batch.size;
		// An empty batch returns before the output flags are copied, so the output column is left
		// unchanged.
		if (n == 0) {
			return;
		}

		int[] selected = batch.selected;

		TimestampColumnVector inputColVector = (TimestampColumnVector) batch.columns[columnNo];
		TimestampColumnVector.UnixTimestamp[] vector = inputColVector.vector;
		boolean[] isNull = inputColVector.isNull;
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		long[] outputVector = outputColumnVector.vector;
		boolean[] outputIsNull = outputColumnVector.isNull;

		// The flags are copied before any value is written, so a repeating input gives a repeating
		// output in which only entry 0 is meaningful.
		outputColumnVector.isRepeating = inputColVector.isRepeating;
		outputColumnVector.noNulls = inputColVector.noNulls;

        if (inputColVector.noNulls) {
            if (inputColVector.isRepeating) {
                // If entry 0 of a repeating input compares below value, outputVector[0] = 1 stands
                // for all n rows.
                if (vector[0].compareTo(value) < 0) {
                    outputVector[0] = 1L ;
                } else {
                    outputVector[0] = 0L;
                }
            } else if (batch.selectedInUse){
                // Only the first n positions in selected are written, and other output entries
                // keep their earlier values.
                for(int j=0; j < n; j++) {
                    int i = selected[j];
                    if (vector[i].compareTo(value) < 0) {
                        outputVector[i] = 1L ;
                    } else {
                        outputVector[i] = 0L;
                    }
                }
            } else {
                for(int i = 0; i < n; i++) {
                    if (vector[i].compareTo(value) < 0) {
                        outputVector[i] = 1L ;
                    } else {
                        outputVector[i] = 0L;
                    }
                }
            }

        } else {
            if (inputColVector.isRepeating) {
                if (!isNull[0]) {
                    if (vector[0].compareTo(value) < 0) {
                        outputVector[0] = 1L ;
                    } else {
                        outputVector[0] = 0L;
                    }
                } else {
                    // A null repeating input leaves outputVector[0] as it was and sets only the
                    // null flag; noNulls has already been copied as false.
                    outputIsNull[0] = true;
                }
            } else if (batch.selectedInUse){
                for(int j=0; j < n; j++) {
                    int i = selected[j];
                    if (!isNull[i]) {
                        if (vector[i].compareTo(value) < 0) {
                            outputVector[i] = 1L ;
                        } else {
                            outputVector[i] = 0L;
                        }
                    } else {
                        // Only the null flag is set for a null row.
                        outputIsNull[i] = true;
                    }
                }
            } else {
                for(int i = 0; i < n; i++) {
                    if (!isNull[i]) {
                        if (vector[i].compareTo(value) < 0) {
                            outputVector[i] = 1L ;
                        } else {
                            outputVector[i] = 0L;
                        }
                    } else {
                        outputIsNull[i] = true;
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
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // The base class capture runs before the column numbers are read, the reverse of the order
        // in the column-to-column comparison.
        super.capture(env, inputNode);
        // Only the column numbers are read back. value is not restored here.
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }

}
