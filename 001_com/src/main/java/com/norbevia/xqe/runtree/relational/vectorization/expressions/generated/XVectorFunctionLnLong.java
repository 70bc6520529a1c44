/*
 * Computes the natural logarithm of each row of a long input column into a double output column of
 * the same batch, using StrictMath.log. capture fills dataType and the two column indexes from a
 * plan XML element, and evaluate reads those indexes on every batch. The output copies the input's
 * noNulls and isRepeating flags, and its null flags follow the input row for row. The log
 * therefore also runs on null slots, and only the copied null flag marks them.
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

public class XVectorFunctionLnLong extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Index into batch.columns of the LongColumnVector to read; evaluate never writes to it.
     */
    private int columnNo;

    /**
     * Index into batch.columns of the DoubleColumnVector that receives the results; getColumnNo
     * reports this index, not columnNo.
     */
    private int outputColumnNo;

    public XVectorFunctionLnLong(int inColumnNo, int inOutputColumnNo) {
        columnNo        = inColumnNo;
        outputColumnNo  = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch){
        super.evaluate(context, batch);

        // With selectedInUse, n counts entries of selected rather than giving the highest row
        // index, so only the first n entries of selected are visited.
        final int n = batch.size;
        if (n == 0) {
            return;
        }

        final int[] selected = batch.selected;

        final LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];

        final DoubleColumnVector outputColumnVector =
                (DoubleColumnVector) batch.columns[outputColumnNo];

// This section needs to be replace by a more intelligent check
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            // Only an output that has no format yet gets one, built from the "Ln" label and the
            // input's format id; an output whose format is already set keeps it on later batches.
            outputColumnVector.setFormatID("Ln",
                                           inputColumnVector.getFormatId());
        }

        final boolean[] inputIsNull = inputColumnVector.isNull;
        final boolean[] outputIsNull = outputColumnVector.isNull;
        // Because noNulls is copied here, the non-repeating null-free branch below never has to
        // write outputIsNull.
        outputColumnVector.noNulls = inputColumnVector.noNulls;

        final long[] vector = inputColumnVector.vector;
        final double[] outputVector = outputColumnVector.vector;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        int i = 0;
        // A repeating input stores its one value in row 0 for the whole batch, so one log call
        // fills the whole output.
        if (inputColumnVector.isRepeating) {
            // The long is widened to double before the log, so magnitudes above 2^53 lose low bits
            // first; a value of 0 gives negative infinity and a negative value gives NaN, e.g. a
            // repeating -5 makes the whole batch NaN.
            outputVector[0] = StrictMath.log(vector[0]);

            // Even if there are no nulls, we always copy over entry 0. Simplifies code.
            outputIsNull[0] = inputIsNull[0];

        } else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {

                // Example: selected = {2, 5, 7} with n = 3 writes output rows 2, 5 and 7 only, and
                // every other row keeps its earlier value.
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    outputVector[i] = StrictMath.log(vector[i]);
                }
            } else {
                for (i = 0; i != n; i++) {
                    outputVector[i] = StrictMath.log(vector[i]);
                }
            }
        } else {

            // Do the operation and copy nulls over, since output is
            // required to have same nulls as input.
            if (batch.selectedInUse) {
                // Each selected row gets its value and its null flag in the same step, because the
                // rows are not contiguous.
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    outputVector[i] = StrictMath.log(vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                // Without a selection, rows 0 to n-1 are contiguous, so the loop fills every value
                // and one arraycopy then moves the first n null flags in bulk.
                for (i = 0; i != n; i++) {
                    outputVector[i] = StrictMath.log(vector[i]);
                }
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }

    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }


    @Override
    public void dumpExtraInfo(final XQETrace trace,
                              final boolean includeRuntimeSpecifics) {
        // Trace attributes mirror the names that capture reads, so a dumped node shows the same
        // keys as the XML it came from.
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
    }


    @Override
    public void capture ( final PlanningEnvironment  env ,
                          final Element              inputNode
                                                      ) {
        // dom4j's attribute() returns null when dataType is absent, so a missing attribute ends in
        // a NullPointerException here.
        dataType    = DataTypeFactory.getType
                      (inputNode.attribute ("dataType").getValue());

        // These values override the indexes given to the constructor; Integer.valueOf throws
        // NumberFormatException if either attribute is missing or is not a decimal integer.
        columnNo    = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo
                    = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));

        // The subclass fields are all assigned before the shared capture runs with the same node.
        super.capture (env, inputNode);
    }
}
