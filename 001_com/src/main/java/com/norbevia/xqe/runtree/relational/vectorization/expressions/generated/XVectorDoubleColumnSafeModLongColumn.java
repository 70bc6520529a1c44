/*
 * Computes, row by row, the remainder of a double column divided by a long column and writes a
 * double result column in the same batch, nulling any row whose divisor is 0. evaluate sets the
 * output format once and derives the repeating flag. It lets NullUtil.propagateNulls set input
 * nulls, then branches on repetition, nulls and the selection vector. Each long divisor is widened
 * to double by %, so 7.5 % 2L gives 1.5. capture and dumpExtraInfo share the same attribute names.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Modulo of a double column by a long column; a zero divisor yields null.
 */
public class XVectorDoubleColumnSafeModLongColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;

    
    /**
     * These are indices into batch.columns; evaluate expects a DoubleColumnVector, a
     * LongColumnVector and a DoubleColumnVector in that order.
     */
    private int colNum1;
    private int colNum2;
    private int outputColumnNo;

    /**
     * The indices stay at 0 until capture sets them.
     */
    public XVectorDoubleColumnSafeModLongColumn() {
    }

    public XVectorDoubleColumnSafeModLongColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
        this.colNum1 = inColNum1;
        this.colNum2 = inColNum2;
        this.outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        int n = batch.size;

        // With no rows, nothing is cast or changed.
        if (n == 0) {
            return;        
        }
        
        DoubleColumnVector inputColumnVector1 = (DoubleColumnVector) batch.columns[colNum1];
        LongColumnVector inputColumnVector2 = (LongColumnVector) batch.columns[colNum2];
        DoubleColumnVector outputColumnVector = (DoubleColumnVector) batch.columns[outputColumnNo];
        
        //set format id on the first call
        
        if (outputColumnVector.getFormatId() == FormatId.INVALID_FORMAT_FID) {
            // This runs only while the output format is still INVALID_FORMAT_FID; later batches
            // reuse the format already set.
            outputColumnVector.setFormatID("Divide", 
                                            inputColumnVector1.getFormatId(), 
                                            inputColumnVector2.getFormatId());
        }
        
        int[] selected = batch.selected;

        double[] vector1 = inputColumnVector1.vector;
        long[] vector2 = inputColumnVector2.vector;
        double[] outputVector = outputColumnVector.vector;

        // The output repeats when both inputs repeat, or when either is a repeating null.
        outputColumnVector.isRepeating =
            (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating)
               || (inputColumnVector1.isRepeating && !inputColumnVector1.noNulls && inputColumnVector1.isNull[0])
               || (inputColumnVector2.isRepeating && !inputColumnVector2.noNulls && inputColumnVector2.isNull[0]);

        // Handle nulls first
        NullUtil.propagateNulls(inputColumnVector1, inputColumnVector2, 
                                        outputColumnVector,
                                        selected, n, batch.selectedInUse);
        
        
        // The branches below only add nulls, so they rely on the propagation above for input
        // nulls; the zero test here is exact because the divisor is a long.
        if (inputColumnVector2.isRepeating && 
            (vector2[0] == 0L || inputColumnVector2.isNull[0])) {
            // divisor is a repeating zero or null: null output
            outputColumnVector.noNulls = false;
            outputColumnVector.isRepeating = true;
            outputColumnVector.isNull[0] = true;
        } else if (inputColumnVector1.isRepeating && inputColumnVector1.isNull[0]) {
            // dividend is a repeating null: null output
            outputColumnVector.noNulls = false;
            outputColumnVector.isRepeating = true;
            outputColumnVector.isNull[0] = true;
        } else if (inputColumnVector1.isRepeating &&
                   inputColumnVector2.isRepeating) {
            // both inputs repeating: single output value
            outputVector[0] = vector1[0] % vector2[0];
        } else if (inputColumnVector1.noNulls && inputColumnVector2.noNulls) {
           // Both-repeating inputs were handled above, so only the divisor repeats here and it is
           // non-zero, letting every row skip the check.
           if (inputColumnVector2.isRepeating) {
               // repeating non-zero divisor
                if (!batch.selectedInUse) {
                    for(int i = 0; i != n; i++) {
                        outputVector[i] = vector1[i] % vector2[0];
                    }
                } else {
                    for(int j = 0; j != n; j++) {
                        int i = selected[j];
                        outputVector[i] = vector1[i] % vector2[0];
                    }
                }
            } else if (batch.selectedInUse) {
                /* no nulls, but there is a selection vector
                 */
                for(int j = 0; j != n; j++) {
                    // Only selected rows are written; a repeating dividend is read at slot 0.
                    int i = selected[j];
                    long denominator = vector2[i];
                    // A 0L divisor nulls the row and leaves its value slot unwritten.
                    if (0L == denominator) {
                        outputColumnVector.noNulls = false;
                        outputColumnVector.isNull[i] = true;
                    } else {
                        outputVector[i] = vector1[inputColumnVector1.isRepeating ? 0 : i] % denominator;
                    }
                }
            } else {
                // no nulls and no selection vector
                for(int i = 0; i != n; i++) {
                    long denominator = vector2[i];
                    if (0L == denominator) {
                        outputColumnVector.noNulls = false;
                        outputColumnVector.isNull[i] = true;
                    } else {
                        outputVector[i] = vector1[inputColumnVector1.isRepeating ? 0 : i] % denominator;
                    }
                    
                }
            }
        } else {
            // Nulls may appear in either input; repeating-null inputs were already caught above.
            if (batch.selectedInUse) {
                // either column 1 or 2 can have nulls
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    long denominator = vector2[inputColumnVector2.isRepeating ? 0 : i];
                    // For example, a null dividend, or a divisor of 0L, nulls the row; 9.5 by 4L
                    // gives 1.5.
                    if (inputColumnVector1.isNull[inputColumnVector1.isRepeating ? 0 : i] ||
                        inputColumnVector2.isNull[inputColumnVector2.isRepeating ? 0 : i] ||
                        0L == denominator) {
                        outputColumnVector.noNulls = false;
                        outputColumnVector.isNull[i] = true;
                    } else {
                        outputVector[i] = vector1[inputColumnVector1.isRepeating ? 0 : i] % denominator;
                    }
                }
            } else {
                // column 1 or 2 can have nulls
                for(int i = 0; i != n; i++) {
                    long denominator = vector2[inputColumnVector2.isRepeating ? 0 : i];
                    if (inputColumnVector1.isNull[inputColumnVector1.isRepeating ? 0 : i] ||
                        inputColumnVector2.isNull[inputColumnVector2.isRepeating ? 0 : i] ||
                        0L == denominator) {
                        outputColumnVector.noNulls = false;
                        outputColumnVector.isNull[i] = true;
                    } else {
                        outputVector[i] = vector1[inputColumnVector1.isRepeating ? 0 : i] % denominator;
                    }
                }
            }
        }
    }

    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    /**
     * These attribute names match the ones capture parses.
     */
    @Override
    public void dumpExtraInfo(XQETrace trace, 
                              boolean includeRuntimeSpecifics) {
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
    }

    /**
     * Each Integer.valueOf throws NumberFormatException if its attribute is absent or not an
     * integer; the superclass capture runs last.
     */
    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        setDataType(DataTypeFactory.getType(inputNode.attribute("dataType").getValue()));
        
        super.capture(env, inputNode);
    }

}
