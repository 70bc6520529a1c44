/*
 * Subtracts each date in a long column from one fixed date and writes the differences to an
 * interval output column. The constructor records the scalar date, the input column and the output
 * column. evaluate copies the input's repeating and null flags to the output and then runs one of
 * five loops, chosen by those flags and the batch's selection flag. For each row the arithmetic
 * goes to a TimestampUtil owned by the instance, which writes the interval at that row's index.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorDateScalarSubtractDateColumn extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private long value;
    private int columnNo;
    private int outputColumnNo;
    /**
     * Per-instance helper; each subtraction passes it the target row index and the output column
     * so the interval is stored in place.
     */
    private TimestampUtil tsUtil = new TimestampUtil();
    
    public XVectorDateScalarSubtractDateColumn(long inValue, int inColumnNo, int inOutputColumnNo) {
        value = inValue;
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }

    // Subtracts each date in the input column from the date scalar, giving intervals
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) 
    {
        {
        super.evaluate(context, batch);
        int n = batch.size;

        // return immediately if batch is empty
        if (n == 0) {
          return;
        }

        LongColumnVector inputColumnVector = (LongColumnVector)batch.columns[columnNo];
        // The output is an interval column because subtracting one date from another gives an
        // interval.
        IntervalColumnVector outputColumnVector = (IntervalColumnVector) batch.columns[outputColumnNo];
        int[] sel = batch.selected;
        long[] vector = inputColumnVector.vector;
        
        // These flags are copied before any value is written, so a repeating or null-free input
        // gives an output with the same shape.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;
        // A repeating date column keeps its single value in slot 0, so one subtraction stands for
        // the whole batch.
        if (inputColumnVector.isRepeating) {
            // The scalar is passed before the row value, so each result is scalar date minus row
            // date, the reverse of the column-minus-scalar form.
            tsUtil.subtract(0, value, vector[0], outputColumnVector);
            outputIsNull[0] = inputIsNull[0];
        } else if (inputColumnVector.noNulls) {
            // selected holds the live row numbers; with n = 3 and selected {0, 2, 8}, only those
            // three slots receive intervals.
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                tsUtil.subtract(i, value, vector[i], outputColumnVector);
              }
            }
            else {
              // Without a selection, rows 0 through n - 1 are processed in order.
              for(int i = 0; i != n; i++) {
                tsUtil.subtract(i, value, vector[i], outputColumnVector);
              }
            }
          }
          else {         /* there are nulls in the inputColumnVector */
            if (batch.selectedInUse) {
                for(int j=0; j != n; j++) {
                    int i = sel[j];
                    // Null dates are not subtracted, so their output slot keeps stale contents and
                    // relies on the null flag copied just below.
                    if (!inputIsNull[i]) {
                        tsUtil.subtract(i, value, vector[i], outputColumnVector);
                    }
                    outputIsNull[i] = inputIsNull[i]; 
                }
            }
            else {
               for(int i = 0; i != n; i ++) {
                   if (!inputIsNull[i]) {
                       tsUtil.subtract(i, value, vector[i], outputColumnVector);
                   }
                   outputIsNull[i] = inputIsNull[i];
               } 
            }
        }
    }
    }


    /**
     * Returns the column this expression writes to, not the date column it reads.
     */
    public int getColumnNo()
    {
        return outputColumnNo;
    }
    
    /**
     * Writes the scalar date as text through String.valueOf, the two column numbers and the
     * inherited dataType.
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("value", String.valueOf(value));
        trace.attribute("columnNo", columnNo);
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
    }
}
