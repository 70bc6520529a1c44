/*
 * Computes the hyperbolic sine of a double column in a row batch and writes it into a double
 * output column, one batch per evaluate call. The constructor or capture sets which column is read
 * and which is written. getColumnNo reports the written column so later expressions can find the
 * result. evaluate takes one of five paths, chosen by whether the input repeats, whether it has
 * nulls, and whether the batch uses a selection vector. dumpExtraInfo traces the column indexes
 * and data type that capture restores.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFunctionSinhypDouble extends XVectorExpression {

    private static final long     serialVersionUID                   = 1L;

    private int                   columnNo;

    private int                   outputColumnNo;

    public XVectorFunctionSinhypDouble(int inColumnNo, int inOutputColumnNo) {
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);

        int n = batch.size;
        // An empty batch returns before the output column or any of its flags is touched.
        if (n == 0) {
            return;
        }
        int[] selected = batch.selected;

        DoubleColumnVector inputColumnVector = ((DoubleColumnVector) batch.columns[columnNo]);
        DoubleColumnVector outputColumnVector = ((DoubleColumnVector) batch.columns[outputColumnNo]);

        // The format id is set only while the output still has none. The first non-empty batch
        // therefore labels it from the input, and later batches keep that label.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            outputColumnVector.setFormatID("Trigonometric", inputColumnVector.getFormatId());
        }

        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        double[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;

        // A repeating input holds its one value in slot 0, so only slot 0 is computed and the
        // output is marked repeating as well. StrictMath gives the same bits on every platform:
        // sinh(0) is 0, and sinh(1000) overflows to Infinity.
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        if (inputColumnVector.isRepeating) {
            outputVector[0] = StrictMath.sinh(vector[0]);
            outputIsNull[0] = inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
                // With a selection vector, only the first n entries of selected are live row
                // indexes. For example, selected {2, 5} with n 2 writes slots 2 and 5 and leaves
                // every other slot as it was.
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
                    // Null rows are still computed from whatever value sits in their slot; the
                    // copied null flag is what marks that result as absent.
                    outputVector[i] = StrictMath.sinh(
                                    vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                for (int i = 0; i != n; i++) {
                    outputVector[i] = StrictMath.sinh(
                            vector[i]);
                }
                // Without selection the live rows are 0 to n-1, so one bulk copy carries all their
                // null flags across at once.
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
        // dataType is an inherited field that capture fills from the plan element before this is
        // traced.
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {

        // The fields are read before super.capture runs. A missing dataType attribute makes
        // attribute return null, so getValue throws. A missing or non-numeric column attribute
        // makes Integer.valueOf throw NumberFormatException.
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));

        super.capture(env, inputNode);
    }
}
