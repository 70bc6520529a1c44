/*
 * Computes the base-10 logarithm of each row of a long input column into a double output column,
 * using StrictMath.log10 on the widened value. capture reads dataType and the two column indexes
 * from a plan XML element. evaluate fetches both columns from the batch on every call and fills
 * the output according to the input's isRepeating, noNulls and selection state. The output's
 * noNulls, isRepeating and null flags mirror the input. If the output has no format yet, it is
 * tagged from the "Undefined" label and the input's format.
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

public class XVectorFunctionLog10Long extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    /**
     * Index of the LongColumnVector read in batch.columns; evaluate only reads it.
     */
    private int columnNo;

    /**
     * Index of the DoubleColumnVector that gets the logarithms; getColumnNo returns this one.
     */
    private int outputColumnNo;

    public XVectorFunctionLog10Long(int inColumnNo, int inOutputColumnNo) {
        columnNo        = inColumnNo;
        outputColumnNo  = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch){
        super.evaluate(context, batch);

        final int n = batch.size;
        if (n == 0) {
            return;
        }

        // Only the first n entries of selected are meaningful, and they are used only when
        // selectedInUse is set.
        final int[] selected = batch.selected;

        final LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];

        final DoubleColumnVector outputColumnVector =
                (DoubleColumnVector) batch.columns[outputColumnNo];

// This section needs to be replace by a more intelligent check
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            // Applied only while the output format is invalid, so a format set by an earlier batch
            // or elsewhere is left intact.
            outputColumnVector.setFormatID("Undefined",
                                           inputColumnVector.getFormatId());
        }

        final boolean[] inputIsNull = inputColumnVector.isNull;
        final boolean[] outputIsNull = outputColumnVector.isNull;
        // With noNulls copied up front, the null-free non-repeating branch can skip outputIsNull
        // entirely.
        outputColumnVector.noNulls = inputColumnVector.noNulls;

        final long[] vector = inputColumnVector.vector;
        final double[] outputVector = outputColumnVector.vector;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        int i = 0;
        // A repeating input holds one value in row 0 for all rows, so the output also repeats and
        // needs one computation.
        if (inputColumnVector.isRepeating) {
            // The long becomes a double before log10, losing precision above 2^53 in magnitude;
            // zero gives negative infinity and a negative input gives NaN, e.g. a repeating -1
            // yields NaN throughout.
            outputVector[0] = StrictMath.log10(vector[0]);

            // Even if there are no nulls, we always copy over entry 0.
            // Simplifies code.
            outputIsNull[0] = inputIsNull[0];

        } else if (inputColumnVector.noNulls) {
            if (batch.selectedInUse) {

                // Example: selected = {4, 9} with n = 2 computes rows 4 and 9 only; the rest of
                // outputVector keeps its old contents.
                for (int j = 0; j != n; j++) {
                    i = selected[j];
                    outputVector[i] = StrictMath.log10(vector[i]);
                }
            } else {
                // Without a selection, every row from 0 to n-1 is computed.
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
                    // Null rows are computed from whatever long the slot holds; the flag copied
                    // below is what marks them null.
                    outputVector[i] = StrictMath.log10(vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                for (i = 0; i != n; i++) {
                    outputVector[i] = StrictMath.log10(vector[i]);
                }
                // After the contiguous loop, one arraycopy moves null flags 0 to n-1 in bulk.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }

    @Override
    public int getColumnNo() {
        // Gives the output index, not columnNo.
        return outputColumnNo;
    }


    @Override
    public void dumpExtraInfo(final XQETrace trace,
                              final boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
        // Prints dataType through toString alongside both indexes.
        trace.attribute("dataType", dataType.toString());
    }


    @Override
    public void capture ( final PlanningEnvironment  env ,
                          final Element              inputNode
                                                      ) {
        // A missing dataType attribute makes attribute() return null, and getValue then throws a
        // NullPointerException.
        dataType    = DataTypeFactory.getType
                      (inputNode.attribute ("dataType").getValue());

        // Overrides the constructor's values; Integer.valueOf throws NumberFormatException for a
        // missing or non-integer attribute.
        columnNo    = Integer.valueOf(inputNode.attributeValue("columnNo"));
        outputColumnNo
                    = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));

        // The shared capture runs after this class's fields are filled.
        super.capture (env, inputNode);
    }
}
