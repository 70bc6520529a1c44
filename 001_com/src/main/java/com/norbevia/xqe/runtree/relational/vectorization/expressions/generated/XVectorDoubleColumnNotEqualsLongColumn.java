/*
 * Compares a double column with a long column row by row and writes 1 where they differ and 0
 * where they are equal into a long output column. The three column positions come from the
 * constructor or from capture's leftColumnNo, rightColumnNo and outputColumnNo attributes, the
 * same names dumpExtraInfo writes. evaluate first decides the output's repeating flag and then
 * hands null flags to NullUtil.propagateNulls. Only after that does it fill values, along one of
 * four paths chosen by which inputs repeat, each split by whether a selection vector is in use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.NullUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorDoubleColumnNotEqualsLongColumn extends XVectorExpression {
    private static final long serialVersionUID = 1L;

    /**
     * columnNo1 must index a DoubleColumnVector, and columnNo2 and outputColumnNo must index
     * LongColumnVectors in the batch, or the casts in evaluate fail.
     */
    private int columnNo1, columnNo2, outputColumnNo;

    public XVectorDoubleColumnNotEqualsLongColumn(int inColNum1, int inColNum2,
            int inOutputColumnNo) {
        this.columnNo1 = inColNum1;
        this.columnNo2 = inColNum2;
        this.outputColumnNo = inOutputColumnNo;
    }

    public XVectorDoubleColumnNotEqualsLongColumn() {
        super();
    }

    // Evaluate the not equal expression over two input columns (column numbers inputColumn1
    // and inputColumn2) and place the result in the designated output column (outputColumn).
    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        int     n         = batch.size;
        if (n == 0) {
            return;
        }
        int[]   selected  = batch.selected;
        // Don't have to worry about inputColumn1 or inputColumn2 being the same
        DoubleColumnVector inputCol1Vec    = (DoubleColumnVector) batch.columns[this.columnNo1];
        LongColumnVector inputCol2Vec   = (LongColumnVector) batch.columns[this.columnNo2];
        LongColumnVector outputColVec     = (LongColumnVector) batch.columns[this.outputColumnNo];
        double[]   vec1         = inputCol1Vec.vector;
        long[]    vec2         = inputCol2Vec.vector;
        long[]    outputVector = outputColVec.vector;


        // Output repeats when both inputs repeat or either input is a repeating null.
        outputColVec.isRepeating = (inputCol1Vec.isRepeating && inputCol2Vec.isRepeating) ||
                                    (inputCol1Vec.isRepeating && !inputCol1Vec.noNulls && inputCol1Vec.isNull[0]) ||
                                    (inputCol2Vec.isRepeating && !inputCol2Vec.noNulls && inputCol2Vec.isNull[0]);

        // Null flags are handled entirely by this call; the value loops below never read isNull
        // and write a 0 or 1 for every row they visit, null or not.
        NullUtil.propagateNulls(inputCol1Vec, inputCol2Vec, outputColVec, selected, n, batch.selectedInUse);

        if (inputCol1Vec.isRepeating && inputCol2Vec.isRepeating) {
            // The long operand is promoted to double before comparing, so 3.0 and 3L are equal and
            // give 0; longs above 2^53 in magnitude may round during that promotion.
            if (vec1[0] != vec2[0])
                outputVector[0] = 1;
            else
                outputVector[0] = 0;

        } else if (inputCol1Vec.isRepeating) {
            // Only the repeated slot vec1[0] is read from input 1; selected rows index the
            // non-repeating input 2 and the output.
            if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    if (vec1[0] != vec2[i])
                        outputVector[i] = 1;
                    else
                        outputVector[i] = 0;
                }
            } else {
                for(int i = 0; i != n; i++) {
                    if (vec1[0] != vec2[i])
                        outputVector[i] = 1;
                    else
                        outputVector[i] = 0;
                }
            }
        } else if (inputCol2Vec.isRepeating) {
            // Mirror of the previous branch: vec2[0] stands for every row of input 2 while input 1
            // and the output are indexed per row.
            if (batch.selectedInUse) {
                int newSize = 0;
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    if (vec1[i] != vec2[0])
                        outputVector[i] = 1;
                    else
                        outputVector[i] = 0;
                }
            } else {
               for(int i = 0; i != n; i++) {
                   if (vec1[i] != vec2[0])
                       outputVector[i] = 1;
                   else
                       outputVector[i] = 0;
               }
            }
        } else {
            // Neither input repeats, so both are read at the same row index i.
            if (batch.selectedInUse) {
                for(int j = 0; j != n; j++) {
                    int i = selected[j];
                    if (vec1[i] != vec2[i])
                        outputVector[i] = 1;
                    else
                        outputVector[i] = 0;
                }
            } else {
                for(int i = 0; i != n; i++) {
                    if (vec1[i] != vec2[i])
                        outputVector[i] = 1;
                    else
                        outputVector[i] = 0;
                }
            }
        }
    }

    @Override
    public int getColumnNo() {
        return this.outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("leftColumnNo", this.columnNo1);
        trace.attribute("rightColumnNo", this.columnNo2);
        trace.attribute("outputColumnNo", this.outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        this.columnNo1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo")).intValue();
        this.columnNo2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo")).intValue();
        this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo")).intValue();
        super.capture(env, inputNode);
    }
}
