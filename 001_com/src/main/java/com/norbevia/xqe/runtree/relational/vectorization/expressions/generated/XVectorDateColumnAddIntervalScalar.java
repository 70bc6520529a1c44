/*
 * Adds one fixed interval to every date in a long column of a row batch and writes the resulting
 * dates to a long output column. The constructor fixes the input column, the interval and the
 * output column. evaluate then walks the batch along one of five paths, chosen by whether the
 * input repeats, whether it has nulls, and whether a selection vector is in use. The date
 * arithmetic itself is delegated to a TimestampUtil held by each instance.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorDateColumnAddIntervalScalar extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    private int columnNo;
    private IntervalColumnVector.IntervalStruct value;
    private int outputColumnNo;
    /**
     * Each call passes this helper the row index and the output vector, so the helper stores the
     * result in place.
     */
    private TimestampUtil tsUtil = new TimestampUtil();
    
    public XVectorDateColumnAddIntervalScalar(int inColumnNo, IntervalColumnVector.IntervalStruct inValue, int inOutputColumnNo) {
        columnNo = inColumnNo;
        value = inValue;
        outputColumnNo = inOutputColumnNo;
    }

    // Adds the interval scalar to each date in the input column
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) 
    {
        {
        super.evaluate(context, batch);
        int n = batch.size;
        // An empty batch returns before either column is cast, and no output flag is changed.
        if (n == 0) {
            return;
        }
        
        LongColumnVector inputColumnVector = (LongColumnVector)batch.columns[columnNo];
        LongColumnVector outputColumnVector = (LongColumnVector)batch.columns[outputColumnNo];
        int[] sel = batch.selected;
        long[] vector = inputColumnVector.vector;
        
        // Copying both flags gives the output the same shape as the input: a single value for a
        // repeating input, and no null flags to read for a null-free input.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        outputColumnVector.isRepeating = inputColumnVector.isRepeating;
        boolean[] inpIsNull = inputColumnVector.isNull;
        boolean[] outIsNull = outputColumnVector.isNull;
        // A repeating input holds its one value in slot 0, so only slot 0 is computed and its null
        // flag copied; readers of the repeating output look only there.
        if (inputColumnVector.isRepeating) {
            tsUtil.add(0, vector[0], value, outputColumnVector);
            outIsNull[0] = inpIsNull[0];
        } else if (inputColumnVector.noNulls){
            // Only the row numbers listed in selected are touched. For example, selected {0, 3, 7}
            // with n = 3 writes slots 0, 3 and 7 and leaves every other slot as it was.
            if (batch.selectedInUse) {
                for(int j=0; j != n; j++) {
                    int i = sel[j];
                    tsUtil.add(i, vector[i], value, outputColumnVector);
                }
            }
            else {
               for(int i = 0; i != n; i ++) {
                   tsUtil.add(i, vector[i], value, outputColumnVector);
               } 
            }
        } else {
            if (batch.selectedInUse) {
                for(int j=0; j != n; j++) {
                    int i = sel[j];
                    // Null rows skip the arithmetic, so their output slot keeps whatever it held
                    // before; the null flag copied next marks that slot as null.
                    if (!inpIsNull[i]) {
                        tsUtil.add(i, vector[i], value, outputColumnVector);
                    }
                    outIsNull[i] = inpIsNull[i]; 
                }
            }
            else {
               for(int i = 0; i != n; i ++) {
                   if (!inpIsNull[i]) {
                       tsUtil.add(i, vector[i], value, outputColumnVector);
                   }
                   outIsNull[i] = inpIsNull[i];
               } 
            }
        }
    }
    }


    /**
     * Returns the output column, not the input column that evaluate reads.
     */
    public int getColumnNo()
    {
        return outputColumnNo;
    }
    
    /**
     * value goes through String.valueOf, so a null interval appears as the text null; dataType
     * comes from the base class.
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
    {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
        trace.attribute("dataType", dataType.toString());
    }
}
