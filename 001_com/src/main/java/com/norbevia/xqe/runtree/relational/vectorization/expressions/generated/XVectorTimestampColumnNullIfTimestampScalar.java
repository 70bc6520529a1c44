/*
 * Copies a timestamp column into an output timestamp column and marks an output row null when the
 * input row is null or compares equal to a fixed timestamp. The repeating flag comes from the
 * input. A repeating input is handled through slot 0 alone, whether or not it has nulls. After the
 * writes, noNulls is set from a check of the output null array.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ArrayUtil;

public class XVectorTimestampColumnNullIfTimestampScalar extends XVectorExpression { 
    
	private static final long serialVersionUID = 1L;
	private int columnNo;
    /**
     * The timestamp whose matching rows become null; for example value T with rows [T, U, null]
     * gives null flags [true, false, true], and all three slot values are still copied.
     */
    private TimestampColumnVector.UnixTimestamp value;
    private int outputColumnNo;
    
    public XVectorTimestampColumnNullIfTimestampScalar(int inColumnNo, TimestampColumnVector.UnixTimestamp inValue, int inOutputColumnNo) {
        columnNo = inColumnNo;
        value = inValue;
        outputColumnNo = inOutputColumnNo;
    }

    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);

        int n = batch.size;
        if (n == 0) {
            return;
        }
        
        TimestampColumnVector inputColumnVector = (TimestampColumnVector) batch.columns[columnNo];
        TimestampColumnVector outputColumnVector = (TimestampColumnVector) batch.columns[outputColumnNo];
        int[] selected = batch.selected;
        boolean[] inputIsNull = inputColumnVector.isNull;        
        boolean[] outputIsNull = outputColumnVector.isNull;        
        TimestampColumnVector.UnixTimestamp[] vector1 = inputColumnVector.vector;
        TimestampColumnVector.UnixTimestamp[] vector2 = outputColumnVector.vector; 

       boolean[] nulls = outputIsNull;
       outputColumnVector.isRepeating = inputColumnVector.isRepeating;

        // This is tested before noNulls, so a repeating input is handled here whether or not it
        // has nulls, and only slot 0 is written.
        if (inputColumnVector.isRepeating) {
            nulls[0] = inputIsNull[0] || 
            vector1[0].compareTo(value) == 0;
            vector2[0] = vector1[0];
        }

    else if (inputColumnVector.noNulls) {
            if(batch.selectedInUse) {
                for(int j = 0; j !=n; j++) {
                    int i = selected[j];
                    nulls[i] = vector1[i].compareTo(value) == 0; 
                    // Array assignment stores the same UnixTimestamp reference, so the input slot
                    // and the output slot point to one object.
                    vector2[i] = vector1[i];
                }
            } else {
                for(int i = 0; i !=n; i++) {
                    nulls[i] = vector1[i].compareTo(value) == 0; 
                    vector2[i] = vector1[i];
                }
            }
    } else {
        // Nulls are possible here, so a null input row is marked null in the output while its
        // stored value is still copied across.
        if(batch.selectedInUse) {
            for(int j = 0; j !=n; j++) {
                int i = selected[j];
                nulls[i] = inputIsNull[i] || 
                vector1[i].compareTo(value) == 0; 
                vector2[i] = vector1[i];
            }
        } else {
            for(int i = 0; i !=n; i++) {
                nulls[i] = inputIsNull[i] || 
                vector1[i].compareTo(value) == 0;
                vector2[i] = vector1[i];
            }
        }

    }
    // Derived from ArrayUtil.contains over the whole output null array, not only over the
    // processed rows.
    outputColumnVector.noNulls = !ArrayUtil.contains(nulls, true);

}

    
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }
    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("columnNo", columnNo);
        trace.attribute("value", String.valueOf(value));
        trace.attribute("outputColumnNo", outputColumnNo);
        // dataType is not declared in this class and comes from the base expression.
        trace.attribute("dataType", dataType.toString());

    }
}
