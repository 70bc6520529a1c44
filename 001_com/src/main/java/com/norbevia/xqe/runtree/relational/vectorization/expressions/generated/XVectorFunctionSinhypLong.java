/*
 * Computes the hyperbolic sine of a long column in a row batch and writes the double results into
 * a separate output column. The input and output column indexes come from the constructor or from
 * capture. getColumnNo hands out the output index so downstream expressions read the result there.
 * evaluate branches on repeating input, presence of nulls and use of a selection vector, and
 * writes only the rows each branch covers. The same three settings are written to the trace by
 * dumpExtraInfo.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFunctionSinhypLong extends XVectorExpression {

    private static final long     serialVersionUID                   = 1L;

    private int                   columnNo;

    private int                   outputColumnNo;

    public XVectorFunctionSinhypLong(int inColumnNo, int inOutputColumnNo) {
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);

        int n = batch.size;
        // A batch of size zero leaves the output column and its flags exactly as they were.
        if (n == 0) {
            return;
        }
        int[] selected = batch.selected;

        LongColumnVector inputColumnVector = ((LongColumnVector) batch.columns[columnNo]);
        DoubleColumnVector outputColumnVector = ((DoubleColumnVector) batch.columns[outputColumnNo]);

        // Only an output with no format id yet is labelled from the input, so the label set on the
        // first non-empty batch persists.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            outputColumnVector.setFormatID("Trigonometric", inputColumnVector.getFormatId());
        }

        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        long[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        // Each long is widened to double before StrictMath.sinh, so values beyond 2^53 are rounded
        // first. sinh(710) is still finite, sinh(711) overflows to Infinity, and large negative
        // values give -Infinity.
        if (inputColumnVector.isRepeating) {
            outputVector[0] = StrictMath.sinh(vector[0]);
            outputIsNull[0] = inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
                // selected lists live row indexes in its first n entries. For example, selected
                // {0, 3, 7} with n 3 writes only slots 0, 3 and 7.
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                       outputVector[i] = StrictMath.sinh(
                               vector[i]);
                }
            } else {
                for (int i = 0; i != n; i++) {
                    outputVector[i] = StrictMath.sinh(
                            vector[i]);
                }
            }
        } else { // there are nulls

            // copy null values from input to output
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    // Rows flagged null are computed too; it is the null flag copied on the next
                    // line that hides their value.
                    outputVector[i] = StrictMath.sinh(
                                    vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                for (int i = 0; i != n; i++) {
                    outputVector[i] = StrictMath.sinh(
                            vector[i]);
                }
                // Rows 0 to n-1 are contiguous here, so a single arraycopy transfers every null
                // flag after the values are written.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);

            }
        }
    }

    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // The columns and the inherited dataType are written to the trace, with dataType set by
        // capture.
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {

        // Attribute values are parsed into the fields before super.capture is called. A missing or
        // non-numeric column attribute throws NumberFormatException, and a missing dataType
        // attribute fails on getValue.
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));

        super.capture(env, inputNode);
    }
}
