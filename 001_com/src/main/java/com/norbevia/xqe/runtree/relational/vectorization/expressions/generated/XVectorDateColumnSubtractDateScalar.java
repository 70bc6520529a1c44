/*
 * Subtracts one fixed date from every date in a long column and writes the differences as
 * intervals. The constructor stores the input column, the scalar date and the output column.
 * evaluate picks one of five paths from the input's repeating flag, its null flag and the batch's
 * selection flag, and for each row it hands the arithmetic to a TimestampUtil owned by the
 * instance. Null and repeating flags pass straight from the input to the output.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorDateColumnSubtractDateScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int columnNo;
    private long value;
    private int outputColumnNo;
    /**
     * A per-instance helper that receives each row index with the output vector and writes the
     * interval into that slot.
     */
    private TimestampUtil tsUtil = new TimestampUtil();
    
    public XVectorDateColumnSubtractDateScalar(int inColumnNo, long inValue, int inOutputColumnNo) {
        columnNo = inColumnNo;
        value = inValue;
        outputColumnNo = inOutputColumnNo;
    }

    // Subtracts the date scalar from each date in the input column, giving intervals
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) 
    {
        {
        super.evaluate(context, batch);
        int n = batch.size;
        // Returning on an empty batch leaves the output column's flags exactly as they were.
        if (n == 0) {
            return;
        }
        
        LongColumnVector inputColumnVector = (LongColumnVector)batch.columns[columnNo];
        // Unlike the input, the output is an interval column, because the difference of two dates
        // is an interval.
        IntervalColumnVector outputColumnVector = (IntervalColumnVector)batch.columns[outputColumnNo];
        int[] sel = batch.selected;
        long[] vector = inputColumnVector.vector;
        
        // The output inherits both flags, so a repeating input yields a repeating output and a
        // null-free input yields a null-free output.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        boolean[] inpIsNull = inputColumnVector.isNull;
        boolean[] outIsNull = outputColumnVector.isNull;
        // With a repeating input only slot 0 is meaningful, so one subtraction and one null-flag
        // copy are enough for the whole batch.
        if (inputColumnVector.isRepeating) {
            // The row value is passed before the scalar, so each result is the row's date minus
            // the scalar date.
            tsUtil.subtract(0, vector[0], value, outputColumnVector);
            outIsNull[0] = inpIsNull[0];
        } else if (inputColumnVector.noNulls){
            // selected maps loop position j to a row number; with n = 2 and selected {4, 9}, only
            // rows 4 and 9 get a result.
            if (batch.selectedInUse) {
                for(int j=0; j != n; j++) {
                    int i = sel[j];
                    tsUtil.subtract(i, vector[i], value, outputColumnVector);
                }
            }
            else {
               for(int i = 0; i != n; i ++) {
                   tsUtil.subtract(i, vector[i], value, outputColumnVector);
               } 
            }
        } else {
            if (batch.selectedInUse) {
                for(int j=0; j != n; j++) {
                    int i = sel[j];
                    // A null row gets no subtraction, so its output slot keeps its old contents
                    // and only the copied null flag is meaningful.
                    if (!inpIsNull[i]) {
                        tsUtil.subtract(i, vector[i], value, outputColumnVector);
                    }
                    outIsNull[i] = inpIsNull[i];
                }
            }
            else {
               for(int i = 0; i != n; i ++) {
                   if (!inpIsNull[i]) {
                       tsUtil.subtract(i, vector[i], value, outputColumnVector);
                   }
                   outIsNull[i] = inpIsNull[i];
               } 
            }
        }
    }
    }


    /**
     * Reports the column that evaluate writes to, not the one it reads.
     */
    public int getColumnNo()
    {
        return outputColumnNo;
    }
    
    /**
     * Writes the three constructor settings and the inherited dataType to the trace.
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
    }
}
