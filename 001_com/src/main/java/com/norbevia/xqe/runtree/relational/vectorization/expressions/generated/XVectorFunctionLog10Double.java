/*
 * Computes the base-10 logarithm of each row of a double input column into a double output column,
 * using StrictMath.log10. capture reads dataType and the input and output column indexes from a
 * plan XML element, and evaluate looks both columns up in batch.columns each time it runs. The
 * output mirrors the input's noNulls, isRepeating and per-row null flags. An output with no format
 * yet is tagged from the "Undefined" label and the input's format. Input and output may in
 * principle name two double columns, and both are cast to DoubleColumnVector.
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

public class XVectorFunctionLog10Double extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Index of the DoubleColumnVector read in batch.columns.
     */
    private int columnNo;

    /**
     * Index of the DoubleColumnVector written in batch.columns; getColumnNo returns it.
     */
    private int outputColumnNo;

    public XVectorFunctionLog10Double(int inColumnNo, int inOutputColumnNo) {
        this.columnNo       = inColumnNo;
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch){
        super.evaluate(context, batch);

        // n is the number of rows to process; zero rows means nothing is cast or written, not even
        // the output flags.
        final int n = batch.size;
        if (n == 0) {
            return;
        }

        final int[] selected = batch.selected;
        final DoubleColumnVector inputColumnVector =
                (DoubleColumnVector) batch.columns[columnNo];

        final DoubleColumnVector outputColumnVector =
                (DoubleColumnVector) batch.columns[outputColumnNo];

// This section needs to be replace by a more intelligent check
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            // This runs only while the output format is invalid, so the first non-empty batch
            // fixes it and later batches leave it alone.
            outputColumnVector.setFormatID("Undefined",
                                           inputColumnVector.getFormatId());
        }

        final boolean[] inputIsNull = inputColumnVector.isNull;
        final boolean[] outputIsNull = outputColumnVector.isNull;
        // Copied first so a null-free input needs no writes to outputIsNull outside the repeating
        // case.
        outputColumnVector.noNulls = inputColumnVector.noNulls;

        final double[] vector = inputColumnVector.vector;
        final double[] outputVector = outputColumnVector.vector;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        int i;
        // With isRepeating, entry 0 represents every row, so the output also repeats and needs one
        // computation.
        if (inputColumnVector.isRepeating) {
            // StrictMath.log10 gives negative infinity for zero, NaN for a negative or NaN input,
            // and positive infinity for positive infinity; e.g. a repeating 0.0 makes every output
            // row negative infinity.
            outputVector[0] = StrictMath.log10(vector[0]);

            // Even if there are no nulls, we always copy over entry 0.
            // Simplifies code.
            outputIsNull[0] = inputIsNull[0];

        } else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {

                // Only the row indexes in selected[0..n-1] are visited, e.g. selected = {0, 3}
                // with n = 2 fills rows 0 and 3.
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    outputVector[i] = StrictMath.log10(vector[i]);
                }
            } else {
                // Without a selection, rows 0 through n-1 are processed in order.
                for (i = 0; i != n; i++) {
                    outputVector[i] = StrictMath.log10(vector[i]);
                }
            }
        } else {

            // Do the operation and copy nulls over, since output is
            // required to have same nulls as input.
            if (batch.selectedInUse) {

                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    // The log is taken even for a null row; the flag copied on the next line is
                    // what marks the row null.
                    outputVector[i] = StrictMath.log10(vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {

                for (i = 0; i != n; i++) {
                    outputVector[i] = StrictMath.log10(vector[i]);
                }
                // A single bulk copy of the first n flags replaces a per-row assignment, since the
                // rows are contiguous here.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }

    @Override
    public int getColumnNo() {
        // Returns the output index rather than columnNo.
        return outputColumnNo;
    }


    @Override
    public void dumpExtraInfo(final XQETrace trace,
                              final boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
        // dataType comes from capture; it is printed through toString along with the indexes.
        trace.attribute("dataType", dataType.toString());
    }


    @Override
    public void capture ( final PlanningEnvironment  env ,
                          final Element              inputNode
                                                      ) {
        // dom4j returns null from attribute() for a missing dataType, and getValue then throws.
        dataType    = DataTypeFactory.getType
                      (inputNode.attribute("dataType").getValue());

        // Overrides the constructor's values; a missing or non-numeric attribute makes
        // Integer.valueOf throw NumberFormatException.
        columnNo    = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo
                    = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));

        // Fields are set before the shared capture handles the same node.
        super.capture (env, inputNode);
    }
}
