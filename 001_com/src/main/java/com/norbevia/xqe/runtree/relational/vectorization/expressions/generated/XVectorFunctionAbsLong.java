/*
 * Writes the absolute value of each row of a long input column into a long output column for each
 * row batch. capture or the constructor fixes which columns are read and written; capture also
 * reads the data type from an XML element. evaluate copies the input's null and repeating state
 * onto the output and picks a loop for a repeating input, an input with no nulls, or one with
 * nulls. The output column index is what getColumnNo reports.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFunctionAbsLong extends XVectorExpression {
    private static final long serialVersionUID = 1L;
    /**
     * Slot in batch.columns read as input; it must be a LongColumnVector.
     */
    private int columnNo;
    /**
     * Slot in batch.columns written as output; it must be a LongColumnVector too.
     */
    private int outputColumnNo;

    public XVectorFunctionAbsLong(int inColumnNo, int inOutputColumnNo) {
        this.columnNo = inColumnNo;
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);

        int n = batch.size;
        // With zero rows nothing is read or written, not even the format or flags.
        if (n == 0) {
            return;
        }
        int[] selected = batch.selected;

        LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
        // The format is copied from the input only when the output's is still invalid, so an
        // earlier one stays.
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            outputColumnVector.setFormatID("Undefined", inputColumnVector.getFormatId());
        }

        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        // Because noNulls follows the input, the output null flags need writing only in the branch
        // with nulls.
        outputColumnVector.noNulls = inputColumnVector.noNulls;

        long[] vector = inputColumnVector.vector;
        long[] outputVector = outputColumnVector.vector;

        /* Handle repeating case */
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        // For a repeating input only slot 0 is computed, standing for every row: -7 gives 7.
        if (inputColumnVector.isRepeating) {
            // StrictMath.abs returns Long.MIN_VALUE unchanged, since its positive counterpart does
            // not fit in a long.
            outputVector[0] = StrictMath.abs(vector[0]);

            // Match type of null values
            outputIsNull[0] = inputIsNull[0];
        }

        /* Handle the case with no nulls */
        else if (inputColumnVector.noNulls) {
            // The selection lists the n live row indexes; rows outside it keep their previous
            // output values.
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    outputVector[i] = StrictMath.abs(vector[i]);
                }
            } else {
                for (int i = 0; i != n; i++) {
                    outputVector[i] = StrictMath.abs(vector[i]);
                }
            }
        }

        /* Handle the case with nulls */
        else {
            if (batch.selectedInUse) {
                for (int j = 0; j != n; j++) {
                    int i = selected[j];
                    // Null rows still get a computed value; the flag copied next is what marks
                    // them null.
                    outputVector[i] = StrictMath.abs(vector[i]);
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                for (int i = 0; i != n; i++) {
                    outputVector[i] = StrictMath.abs(vector[i]);
                }
                // One bulk copy of n flags covers rows 0 to n-1 written by the loop.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
        }
    }
    
    @Override
    public int getColumnNo() {
        // Returns the output column, where results of this expression are found.
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
        // Relies on dataType having been set, as capture does.
        trace.attribute("dataType", dataType.toString());
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {

        // Missing attributes or non-numeric column indexes make this parsing throw before any
        // field is changed by the base class.
        this.dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
        this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        super.capture(env, inputNode);
    }
}
