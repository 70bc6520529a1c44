package com.norbevia.xqe.runtree.relational.vectorization.expressions;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * 
 * XVectorFunctionStringToLong makes a convert between a string-input-column and long-output-column.
 * 
 */
public abstract class XVectorFunctionStringToLong extends XVectorExpression {

    private static final long serialVersionUID = 1L;
   
    private int columnNo;
    private int outputColumnNo;

    /**
     * Subclasses convert one non-null string. They may set outputIsNull[idx] for input they cannot
     * convert; the input null flags are copied before the call, so that mark stays.
     */
    abstract protected long getResult( String value, boolean[] outputIsNull, int idx);
    
  
    // 
    //Input:    
    //          inColumnNo       -- the input column no. in the batch,  begins from 0
    //          inOutputColumnNo -- the output column no. in the batch, begins from 0
    //        
    public XVectorFunctionStringToLong(int inColumnNo, int inOutputColumnNo){
        columnNo = inColumnNo;
        outputColumnNo = inOutputColumnNo;
    }
    
    public XVectorFunctionStringToLong() {
        
    }
        
    @Override
    public void evaluate(XDataContext context, XVectorRowBatch batch) {
        super.evaluate(context, batch);
        int n = batch.size;
        if (n == 0) {
           return;
        }
      
        int[] selected = batch.selected;
        
        StringColumnVector inputColVector = (StringColumnVector) batch.columns[columnNo];
        LongColumnVector outputColVector = (LongColumnVector) batch.columns[outputColumnNo];
        boolean[] inputIsNull = inputColVector.isNull;
        boolean[] outputIsNull = outputColVector.isNull;
        // The output's noNulls flag is copied from the input (a repeating output's follows slot 0),
        // so a null set by getResult on other rows is not reflected in noNulls when the input had
        // no nulls.
        outputColVector.noNulls = inputColVector.noNulls;
        String[] vector = inputColVector.vector;
        long[] outputVector = outputColVector.vector;
        
        // With a repeating input only element 0 is converted, and every row reads that slot.
        if (inputColVector.isRepeating) {            //Only compute 1st element
          // The null flag is copied before getResult, so a null it sets at slot 0 stays.
          outputIsNull[0] = inputIsNull[0];
          if (!inputIsNull[0])
              outputVector[0] = getResult(vector[0], outputIsNull, 0);
          outputColVector.noNulls = !outputIsNull[0];
          outputColVector.isRepeating = true;         
        } else if (inputColVector.noNulls) {
          if (batch.selectedInUse) {
            for(int j=0; j != n; j++) {
                  int i = selected[j];
                  outputVector[i] = getResult(vector[i], outputIsNull, i);
            }
          } else {
              for(int i = 0; i != n; i++) {
                  outputVector[i] = getResult(vector[i], outputIsNull, i);
              }
          }
          outputColVector.isRepeating=false;         
        } else {                                      // Need to handle nulls
          if (batch.selectedInUse) {
              for(int j=0; j != n; j++) {
                  int i = selected[j];
                  outputIsNull[i] = inputIsNull[i];
                  if (!inputIsNull[i])
                      outputVector[i] = getResult(vector[i], outputIsNull, i);
              }
            } else {
              // Without a selection, the null flags for rows 0..n-1 are copied in one bulk step
              // before converting, instead of one by one.
              System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
              for(int i = 0; i != n; i++) {
                  if (!inputIsNull[i])
                      outputVector[i] = getResult(vector[i], outputIsNull, i);
              }
            }
          outputColVector.isRepeating = false;        
      }
    }
 
    @Override
    public int getColumnNo() {
        return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("dataType",dataType.toString());
        trace.attribute("columnNo",columnNo);
        trace.attribute("outputColumnNo",outputColumnNo);
    }    
}
