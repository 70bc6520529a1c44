/*
 * Evaluates "column value > double constant" for each active row of a vectorized batch, writing 1
 * or 0 into a long output column and carrying the input's null and repeating flags over to it. The
 * column positions and the constant come either from the constructor or from capture, which reads
 * the same attribute names that dumpExtraInfo writes. evaluate takes one of three paths: a
 * repeating input, an input without nulls, or an input with nulls. Each path then splits on
 * whether batch.selected lists the active rows.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/*
 * This class represents a vectorized expression in the run tree.
 * <p>
 * It compares a double column with a double scalar (greater than) over a batch of rows
 * and writes 1 or 0 per row into the output long column.
 */
public class XVectorDoubleColumnGreaterThanDoubleScalar extends XVectorExpression {

    private static final long serialVersionUID = 1L;
    /**
     * Index in batch.columns of the double input; evaluate casts that entry to DoubleColumnVector,
     * so a column of another kind fails with ClassCastException.
     */
    private int columnNo;
    /**
     * Constant right-hand side of every comparison, held as a double.
     */
    private double value;
    /**
     * Index in batch.columns of the LongColumnVector that receives the 1/0 results; getColumnNo
     * reports it.
     */
    private int outputColumnNo;

    public XVectorDoubleColumnGreaterThanDoubleScalar() {
    }

    /**
     * Any Number is accepted and converted with doubleValue, so an Integer 5 becomes 5.0; a null
     * inValue throws NullPointerException.
     */
    public XVectorDoubleColumnGreaterThanDoubleScalar(int inColumnNo, Number inValue, int inOutputColumnNo) {
        columnNo = inColumnNo;
        value = inValue.doubleValue();
        outputColumnNo = inOutputColumnNo;
    }

    @SuppressWarnings("cast")
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {

        super.evaluate(context, batch);

        // batch.size counts active rows; when selectedInUse is set it is the number of valid
        // entries in selected, not the highest row index.
        int n = batch.size;

        if (n == 0) {
            // nothing to do
            return;
        }

        int[] selected = batch.selected;

        DoubleColumnVector inputColumnVector = (DoubleColumnVector)batch.columns[columnNo];

        LongColumnVector outputColumnVector = (LongColumnVector)batch.columns[outputColumnNo];

            boolean[] inputIsNull = inputColumnVector.isNull;

            double[] vector = inputColumnVector.vector;

            boolean[] outputIsNull = outputColumnVector.isNull;

            long[] outputVector =  outputColumnVector.vector;

            // the output repeats exactly when the input does; then only the first entry is computed
            outputColumnVector.isRepeating = inputColumnVector.isRepeating;
            // noNulls is copied unchanged, and the no-null path below writes no isNull entries of
            // the output.
            outputColumnVector.noNulls = inputColumnVector.noNulls;
            // When the input repeats, only entry 0 is written, and its null flag is copied from
            // the input.
            if (inputColumnVector.isRepeating) {
                outputIsNull[0] = inputIsNull[0];
                // The comparison runs on entry 0's stored value even when that entry is null; the
                // copied null flag then marks the result as null. For example 7.5 > 5.0 gives 1,
                // while 5.0 > 5.0 and NaN > 5.0 both give 0.
                if (vector[0] > value) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
            } else if (inputColumnVector.noNulls) {
                // With a selection, only rows listed in selected[0..n-1] are written: for selected
                // = {2, 5} and n = 2, rows 2 and 5 get results and all other output entries keep
                // what they held.
                if (batch.selectedInUse) {
                    for(int j = 0; j < n; j++) {
                        int i = selected[j];
                        if (vector[i] > value) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                } else {
                    // Without a selection, rows 0 to n-1 are processed densely.
                    for(int i = 0; i < n; i++) {
                        if (vector[i] > value) {
                            outputVector[i] = 1;
                        } else {
                            outputVector[i] = 0;
                        }
                    }
                }
            } else {                  // there are nulls
                if (batch.selectedInUse) {
                    for(int j = 0; j < n; j++) {
                        int i = selected[j];
                        outputIsNull[i] = inputIsNull[i];
                        // Only non-null rows get a comparison result; a null row's output value is
                        // left as it was.
                        if (!inputIsNull[i]) {
                            if (vector[i] > value) {
                                outputVector[i] = 1;
                            } else {
                                outputVector[i] = 0;
                            }
                        } else {
                            // On the selected path each selected row's flag is copied from the
                            // input; null rows are flagged.
                            outputIsNull[i] = true;
                        }
                    }
                } else {
                    // The first n null flags are copied in one bulk call before the loop, so the
                    // loop only decides which rows get a 1/0 value; null rows keep their old
                    // output value.
                    System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
                    for(int i = 0; i < n; i++) {
                        if (!inputIsNull[i]) {
                            if (vector[i] > value) {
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
        // the value of the expression is placed in this column
        return outputColumnNo;
    }

    /**
     * These attribute names match the ones capture reads, so a dumped node can be captured back.
     * The constant is written with String.valueOf, and Double.valueOf parses that text back to the
     * same double.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // super.capture runs first, then the three numeric attributes are parsed; a missing
        // attribute makes the parse throw, because attributeValue then returns null.
        super.capture(env, inputNode);
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        value = Double.valueOf(inputNode.attributeValue("value"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        // dataType is optional: when the attribute is absent, the field keeps the value it held
        // before this line.
        String dataType = inputNode.attributeValue("dataType");
        if (dataType != null) {
            this.dataType = DataTypeFactory.getType(dataType);
        }
    }
}
