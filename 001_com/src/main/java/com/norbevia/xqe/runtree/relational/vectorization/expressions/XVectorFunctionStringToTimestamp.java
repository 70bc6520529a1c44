/*
 * Base for conversions from a string column to a timestamp column in a batch. evaluate picks a
 * path from the input's repeating and null flags and calls the subclass's getResult once per
 * affected row; getResult writes the timestamp into the output vector itself. The output's null
 * flags and noNulls are taken from the input, and a repeating input yields a repeating output
 * converted at slot 0 only.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * 
 * XVectorFunctionStringToTimestamp makes a convert between a string-input-column and timestamp-output-column.
 * 
 */
public abstract class XVectorFunctionStringToTimestamp extends XVectorExpression {

    private static final long serialVersionUID = 1L;
   
    protected int columnNo;
    protected int outputColumnNo;
    /**
     * A helper available to subclasses for their conversions, one per expression instance.
     */
    protected TimestampUtil tsUtil=new TimestampUtil();
    
    /**
     * Reads row idx of the input and writes the result into the output at idx. evaluate can call
     * it for rows whose input is null, so it must accept those rows.
     */
    abstract protected void getResult(TimestampColumnVector outputVector, StringColumnVector inputVector, int idx);
  
    // 
    //Input:    
    //          inColumnNo  -- the input column no. in the batch,  begins from 0
    //          outColumnNo -- the output column no. in the batch, begins from 0
    //        
    public XVectorFunctionStringToTimestamp(int inColumnNo, int outColumnNo){
        columnNo = inColumnNo;
        outputColumnNo = outColumnNo;
    }
    
        
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);
        int n = batch.size;
        if (n == 0) {
           return;
        }
        int[] selected = batch.selected;
        StringColumnVector inputColumnVector = (StringColumnVector) batch.columns[columnNo];
        TimestampColumnVector outputColumnVector = (TimestampColumnVector)batch.columns[outputColumnNo]; 

        boolean[] inputIsNull = inputColumnVector.isNull;
        boolean[] outputIsNull = outputColumnVector.isNull;      
        // noNulls is copied from the input, not derived from the converted values.
        outputColumnVector.noNulls = inputColumnVector.noNulls;
        
        // One conversion covers every row; getResult is called even when slot 0 is null.
        if (inputColumnVector.isRepeating) { 
            outputIsNull[0] = inputIsNull[0];
            outputColumnVector.isRepeating=true;
            getResult( outputColumnVector, inputColumnVector, 0);         
        } else if (inputColumnVector.noNulls) {           
            if (batch.selectedInUse) {
                for(int j=0; j != n; j++) {
                    int i = selected[j];                   
                    getResult( outputColumnVector, inputColumnVector, i); 
                }
            } else {
                for(int i = 0; i != n; i++) {
                    getResult( outputColumnVector, inputColumnVector, i);                  
                }
            }
          outputColumnVector.isRepeating=false;
        } else {
            if (batch.selectedInUse) {
                for(int j=0; j != n; j++) {
                    int i = selected[j];
                    getResult( outputColumnVector, inputColumnVector, i); 
                    // The flag is copied after getResult, so the input's null flag for the row
                    // replaces any flag that getResult set.
                    outputIsNull[i] = inputIsNull[i];
                }
            } else {
                for(int i = 0; i != n; i++) {
                    getResult( outputColumnVector, inputColumnVector, i); 
                }
                // Without a selection, the flags for rows 0 to n-1 are copied in one step after
                // all the conversions, with the same effect as the per-row copy.
                System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
            }
            outputColumnVector.isRepeating=false;
        }
    }
    
 
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        
        trace.attribute("dataType", dataType.toString());
        trace.attribute("columnNo", String.valueOf(columnNo));
        trace.attribute("outputColumnNo", String.valueOf(outputColumnNo));
        super.dumpExtraInfo(trace,includeRuntimeSpecifics); 

    }    
}
