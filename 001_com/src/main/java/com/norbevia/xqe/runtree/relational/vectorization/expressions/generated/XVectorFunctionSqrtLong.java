/*
 * Computes square roots of a long column in a row batch and stores them as doubles in a separate
 * output column. Column indexes come from the constructor or capture, and getColumnNo points
 * downstream expressions at the output. evaluate mirrors the input's repeating and noNulls state
 * onto the output and fills only the rows its branch covers. It copies null flags whenever the
 * input has nulls. The same settings are written to the trace and read back from the plan element
 * by dumpExtraInfo and capture.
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

public class XVectorFunctionSqrtLong extends XVectorExpression {

    private static final long     serialVersionUID                   = 1L;

    private int                   columnNo;

    private int                   outputColumnNo;

    public XVectorFunctionSqrtLong(int inColumnNo, int inOutputColumnNo) {
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);

        int n = batch.size;
        // An empty batch returns at once and leaves the output and its flags untouched.
        if (n == 0) {
            return;
        }
        int[] selected = batch.selected;

        LongColumnVector inputColumnVector = ((LongColumnVector) batch.columns[columnNo]);
        DoubleColumnVector outputColumnVector = ((DoubleColumnVector) batch.columns[outputColumnNo]);

        // The "Sqrt" label and the input's format id are applied only to an output that has no
        // format id yet.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            outputColumnVector.setFormatID("Sqrt", inputColumnVector.getFormatId());
        }

        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        long[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        // Each long is widened to double before the root, so inputs above 2^53 are rounded first.
        // sqrt(9) gives 3.0, and any negative long gives NaN.
        if (inputColumnVector.isRepeating) {
            outputVector[0] = StrictMath.sqrt(vector[0]);
            outputIsNull[0] = inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
                // Only the first n entries of selected are row indexes; selected {3, 8} with n 2
                // writes slots 3 and 8 only.
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                       outputVector[i] = StrictMath.sqrt(
                               vector[i]);
                }
            } else {
                for (int i = 0; i != n; i++) {
                    outputVector[i] = StrictMath.sqrt(
                            vector[i]);
                }
            }
        } else { // there are nulls

            // copy null values from input to output
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    // Rows flagged null are still rooted from their slot's value, and the null
                    // flag copied next marks them as absent.
                    outputVector[i] = StrictMath.sqrt(
                                    vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                for (int i = 0; i != n; i++) {
                    outputVector[i] = StrictMath.sqrt(
                            vector[i]);
                }
                // Without selection the rows run 0 to n-1, so one arraycopy brings over all null
                // flags.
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
        // dataType is the inherited field, set by capture.
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {

        // Attributes are parsed before super.capture runs. A missing or non-numeric column
        // attribute throws NumberFormatException, and a missing dataType attribute fails when
        // getValue is called.
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));

        super.capture(env, inputNode);
    }
}
