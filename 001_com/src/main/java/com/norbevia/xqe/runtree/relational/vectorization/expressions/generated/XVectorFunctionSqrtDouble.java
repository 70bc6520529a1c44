/*
 * Computes the square root of a double column in a row batch and writes it into a double output
 * column. The input and output indexes come from the constructor or capture. getColumnNo exposes
 * the output index for downstream expressions. evaluate copies the repeating and noNulls state to
 * the output, then fills either slot 0, the selected rows, or rows 0 to n-1, carrying null flags
 * across when the input has nulls. dumpExtraInfo traces the indexes and data type that capture
 * reads from the plan element.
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

public class XVectorFunctionSqrtDouble extends XVectorExpression {

    private static final long     serialVersionUID                   = 1L;

    private int                   columnNo;

    private int                   outputColumnNo;

    public XVectorFunctionSqrtDouble(int inColumnNo, int inOutputColumnNo) {
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);

        int n = batch.size;
        // With zero rows the method returns before touching the output column.
        if (n == 0) {
            return;
        }
        int[] selected = batch.selected;

        DoubleColumnVector inputColumnVector = ((DoubleColumnVector) batch.columns[columnNo]);
        DoubleColumnVector outputColumnVector = ((DoubleColumnVector) batch.columns[outputColumnNo]);

        // The output gets its format id, labelled "Sqrt", only while it still has none. The first
        // non-empty batch decides it and later batches keep it.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            outputColumnVector.setFormatID("Sqrt", inputColumnVector.getFormatId());
        }

        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        double[] vector = inputColumnVector.vector;
        double[] outputVector = outputColumnVector.vector;

        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        // A repeating input keeps its value in slot 0, so one root is taken. StrictMath.sqrt(4.0)
        // is 2.0, sqrt(-1.0) is NaN, and sqrt(-0.0) stays -0.0.
        if (inputColumnVector.isRepeating) {
            outputVector[0] = StrictMath.sqrt(vector[0]);
            outputIsNull[0] = inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {
                // With selection on, selected {2, 6} and n 2 compute slots 2 and 6 only; all other
                // slots keep their earlier contents.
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
                    // Null rows are rooted too, using whatever value sits in their slot; only the
                    // copied null flag marks them.
                    outputVector[i] = StrictMath.sqrt(
                                    vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                for (int i = 0; i != n; i++) {
                    outputVector[i] = StrictMath.sqrt(
                            vector[i]);
                }
                // The live rows are 0 to n-1 here, so the null flags are copied in one block after
                // the loop.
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
        // The traced dataType is the inherited field that capture sets.
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {

        // Fields are filled before super.capture is called. A missing dataType attribute fails on
        // getValue, and a missing or non-numeric column attribute throws NumberFormatException.
        dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));

        super.capture(env, inputNode);
    }
}
