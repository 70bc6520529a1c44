/*
 * Compares one fixed decimal with each row of a decimal input column and writes a long into the
 * output column: 1 where the scalar is less than or equal to the row, 0 otherwise. evaluate picks
 * a case by three tests: whether the input has nulls, whether it repeats, and whether the batch
 * carries a selection list. In each case it writes only the rows that the case can be read from.
 * The scalar and the two column indices come either from the constructor or from capture, which
 * reads back the same-named attributes that dumpExtraInfo writes.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * Generated to vectorize the '<=' operator.
 * (DecimalScalar,DecimalColumn)
 */
public class XVectorDecimalScalarLessThanOrEqualsDecimalColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Index in batch.columns of the decimal input; evaluate casts that entry to
     * DecimalColumnVector, so it must hold one.
     */
    private int columnNo;
    /**
     * Index of the long column that receives the 1/0 results; getColumnNo reports it so later
     * expressions can read it.
     */
    private int outputColumnNo;
    private BigDecimal value;

    public XVectorDecimalScalarLessThanOrEqualsDecimalColumn(BigDecimal inValue, int inColNum, int inOutputColumnNo) {
        value = inValue;
        columnNo = inColNum;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        // size counts the rows to process; with a selection list in use it is the number of
        // entries in selected, not the highest row index.
        int n = batch.size;
        if (n == 0) {
            return;
        }
        int[] selected = batch.selected;
        DecimalColumnVector inputColVector = (DecimalColumnVector) batch.columns[columnNo];
        BigDecimal[] vector = inputColVector.vector;
        boolean[] isNull = inputColVector.isNull;
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        long[] outputVector = outputColumnVector.vector;
        boolean[] outputIsNull = outputColumnVector.isNull;

        // We do not need to do a column reset since we are carefully changing the output.
        outputColumnVector.isRepeating = inputColVector.isRepeating;
        // Copying noNulls means a no-null input yields a no-null output, so the output isNull
        // array is left untouched in that branch.
        outputColumnVector.noNulls = inputColVector.noNulls;

        // When the input has nulls, output isNull entries are written for every row processed, so
        // values left from earlier batches are overwritten.
        if (inputColVector.noNulls) {
            if (inputColVector.isRepeating) {
                //All must be selected otherwise size would be zero
                //Repeating property will not change.
            	if (value.compareTo(vector[0]) <= 0) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }                        
            } else if (batch.selectedInUse) {
                for (int j = 0; j < n; j++) {
                    // Only the row indices listed in selected are written; unselected rows keep
                    // whatever the output held before.
                    int i = selected[j];
                    // The scalar is on the left, so compareTo <= 0 means value <= row. For
                    // example, value 2.5 against a row of 2.50 gives compareTo 0 and writes 1,
                    // because compareTo ignores scale, while against a row of 2 it gives 1 and
                    // writes 0.
                    if (value.compareTo(vector[i]) <= 0) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            } else {
                for (int i = 0; i < n; i++) {
                    if (value.compareTo(vector[i]) <= 0) {
                        outputVector[i] = 1;
                    } else {
                        outputVector[i] = 0;
                    }
                }
            }
        } else {
            if (inputColVector.isRepeating) {
                //All must be selected otherwise size would be zero
                //Repeating property will not change.
            	if ((!isNull[0])) {
                    outputIsNull[0] = false;
                    if (value.compareTo(vector[0]) <= 0) {
                        outputVector[0] = 1;
                    } else {
                        outputVector[0] = 0;
                    }
                } else {
                    outputIsNull[0] = true;
                }
            } else if (batch.selectedInUse) {
            	for (int j = 0; j < n; j++) {
                    int i = selected[j];
                    if (!isNull[i]) {
                        outputIsNull[i] = false;
                        if (value.compareTo(vector[i]) <= 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    } else {
                        outputIsNull[i] = true;
                    }
                }
            } else {
                for (int i = 0; i < n; i++) {
                    if (!isNull[i]) {
                        outputIsNull[i] = false;
                        if (value.compareTo(vector[i]) <= 0) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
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
        // Returns the output column, not the input columnNo, so callers find this expression's
        // result.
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
        super.capture(env, inputNode);
        // Integer.valueOf throws NumberFormatException and new BigDecimal throws
        // NullPointerException when an attribute is absent, so the plan element must carry all
        // three attributes.
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = new BigDecimal(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    }



}
