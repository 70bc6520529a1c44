/*
 * Computes a row-wise if/then/else over a batch where both results are fixed intervals given at
 * construction. Only the condition column is read from the batch. For each row, thenValue or
 * elseValue is stored in the output column, depending on whether that row's condition is a
 * non-null 1. The branches split on whether the condition repeats or can hold nulls, with a
 * selected-rows loop and a dense loop for each.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector.IntervalStruct;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Arrays;

public class XVectorIfExpressionIntervalScalarIntervalScalar extends XVectorExpression {

    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_THENVALUE = "thenValue";
    private static final String ATTRIBUTE_ELSEVALUE = "elseValue";

    /**
     * Index of the long condition column. Only a non-null value of exactly 1 in it picks
     * thenValue.
     */
    private int columnNo;
    private IntervalStruct thenValue;
    private IntervalStruct elseValue;
    private int outputColumnNo;

    public XVectorIfExpressionIntervalScalarIntervalScalar (int inColumnNo, IntervalStruct inThenValue, IntervalStruct inElseValue,
        int theOutputColumn) 
    {
      this.columnNo = inColumnNo;
      this.thenValue = inThenValue;
      this.elseValue = inElseValue;
      this.outputColumnNo = theOutputColumn;
    }

    public XVectorIfExpressionIntervalScalarIntervalScalar() {
    }

    @Override
    public void evaluate(XDataContext ctx, XVectorRowBatch batch) {
      super.evaluate(ctx, batch);

      final int n = batch.size;

      // An empty batch returns before any output flag is set.
      if (n == 0) {
        return;
      }

      LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[this.columnNo];
      
      IntervalColumnVector outputColVector = (IntervalColumnVector) batch.columns[outputColumnNo];
      
      int[] sel = batch.selected;
      
      boolean[] conditionIsNull = conditionColumnVector.isNull;
      boolean[] outputIsNull = outputColVector.isNull;

      long[] conditionVector = conditionColumnVector.vector; 
      // The output is always marked as possibly holding nulls, even though both results are
      // constants.
      outputColVector.noNulls = false;
      outputColVector.isRepeating = false;
     
      IntervalStruct[] outputVector = outputColVector.vector;

      // A repeating condition is read from slot 0 only. A non-null 1 fills the whole output with
      // thenValue, and anything else, including a null, fills it with elseValue.
      if (conditionColumnVector.isRepeating) {
        
        if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1){
          // all true
          outputColVector.fill(thenValue);
        } else {
          // all false
          
          outputColVector.fill(elseValue);

       }
      
      } else if (conditionColumnVector.noNulls) {
        
        // With no condition nulls, vector1-style value checks alone decide each row. For example,
        // {1, 0} gives then, else. Only the sel-listed rows are written when selectedInUse.
        if (batch.selectedInUse) {
          for(int j = 0; j != n; j++) {
            int i = sel[j];
            {
              if (conditionVector[i] == 1){
                outputVector[i] = thenValue;
              }else{
                outputVector[i] = elseValue;
              }
            }
          }
        } else {
          for(int i = 0; i != n; i++) {
            
            {
              if (conditionVector[i] == 1){
                outputVector[i] = thenValue;
              }else{
                outputVector[i] = elseValue;
              }

            }
          }
        }
      } else { // condition column has nulls
        
        // A null condition counts as false. Each written row gets a constant, so its output null
        // flag is cleared.
        if (batch.selectedInUse) {
          for(int j = 0; j != n; j++) {
            int i = sel[j];
            
            if (!conditionIsNull[i] && (conditionVector[i] == 1)){
              outputVector[i] = thenValue;
            }else{
              outputVector[i] = elseValue;
            }
            
            outputIsNull[i] = false;
          }
        } else {
          for(int i = 0; i != n; i++) {
            
            if (!conditionIsNull[i] && (conditionVector[i] == 1)){
              outputVector[i] = thenValue;
            }else{
              outputVector[i] = elseValue;
            }
            
            Arrays.fill(outputIsNull, 0, n, false);
        }
      }
      
    }
  }

   /**
    * Reports the column the result is written to.
    */
   @Override
    public int getColumnNo() {
      return outputColumnNo;
    }
    
    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
      trace.attribute("dataType", dataType.toString());
      trace.attribute("columnNo", columnNo);
      // thenValue and elseValue are handed to trace.attribute as objects rather than through
      // String.valueOf.
      trace.attribute(ATTRIBUTE_THENVALUE, thenValue);  
      trace.attribute(ATTRIBUTE_ELSEVALUE, elseValue);      
      trace.attribute("outputColumnNo", outputColumnNo);
    }
 
}
