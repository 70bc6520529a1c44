/*
 * Computes a row-wise if/then/else over a batch of interval values. A long condition column picks,
 * for each row, either the interval in a then column or one fixed interval given at construction,
 * and evaluate writes the choice into an output column of the same batch. The object holds only
 * column indexes and the else constant, so those indexes must match the batch layout at evaluate
 * time. Work branches on whether the condition repeats or can hold nulls, then on whether the then
 * column repeats or can hold nulls, with a selected-rows loop and a dense loop for each case.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector.IntervalStruct;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIfExpressionIntervalColumnIntervalScalar extends XVectorExpression {

    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_THENCOLUMNNO = "thenColumnNo";
    private static final String ATTRIBUTE_ELSEVALUE = "elseValue";

    /**
     * Index of the condition column in batch.columns. It is cast to LongColumnVector, and only the
     * value 1 in it counts as true.
     */
    private int columnNo;
    private int thenColumnNo;
    /**
     * Interval stored in every row whose condition is not exactly 1 or is null. The same reference
     * goes into each such slot; array assignment does not copy it.
     */
    private IntervalStruct elseValue;
    /**
     * Batch column that receives the results. It is cast to IntervalColumnVector and overwritten,
     * and getColumnNo returns it.
     */
    private int outputColumnNo;

    public XVectorIfExpressionIntervalColumnIntervalScalar (int inColumnNo, int inThenColumnNo,
        IntervalStruct inElseValue, int theOutputColumn) 
    {
      columnNo = inColumnNo;
      thenColumnNo = inThenColumnNo;
      elseValue = inElseValue;
      outputColumnNo = theOutputColumn;
    }

    /**
     * Leaves every index at 0 and elseValue null, so evaluate on such an object would read column
     * 0 in all three roles.
     */
    public XVectorIfExpressionIntervalColumnIntervalScalar() {
    }

    @Override
    public void evaluate(XDataContext ctx, XVectorRowBatch batch) {
      // The base evaluate runs before any column here is read.
      super.evaluate(ctx, batch);

      final int n = batch.size;

      // An empty batch returns at once, so not even the output's noNulls and isRepeating flags are
      // touched.
      if (n == 0) {
        return;
      }

      LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[this.columnNo];      
      IntervalColumnVector thenColumnVector = (IntervalColumnVector) batch.columns[this.thenColumnNo];
      IntervalColumnVector outputColVector = (IntervalColumnVector) batch.columns[outputColumnNo];
      long[] conditionVector = conditionColumnVector.vector;
      IntervalStruct[] thenVector = thenColumnVector.vector;
      IntervalStruct[] outputVector = outputColVector.vector;
      int[] sel = batch.selected;

      boolean[] conditionIsNull = conditionColumnVector.isNull;
      boolean[] thenValueIsNull = thenColumnVector.isNull;
      boolean[] outputIsNull = outputColVector.isNull;

      // Null flags reach the output only from the then column's isNull, so the output's noNulls is
      // taken from the then column.
      outputColVector.noNulls = thenColumnVector.noNulls;
      outputColVector.isRepeating = false;

      if (conditionColumnVector.isRepeating) {
        
        // A repeating condition is read from slot 0 alone and is true only when it is not null and
        // equals 1. For example, 1 with noNulls copies the then rows, while a null or a 0 in slot
        // 0 fills the whole output with elseValue.
        if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1){
          // all true
          thenColumnVector.copySelected(batch.selectedInUse, sel, n, outputColVector);
        } else {
          // all false
          outputColVector.fill(elseValue);
        }
      
      } else if (conditionColumnVector.noNulls) {
        
        // From here the condition has no nulls, so a row takes the then side exactly when
        // conditionVector[i] == 1. Any other value, such as 0 or 2, picks elseValue.
        if (thenColumnVector.noNulls) {
        
          // A repeating then column keeps its single value in slot 0, so every true row reads
          // thenVector[0].
          if (thenColumnVector.isRepeating) {
            
            // With selectedInUse, sel[0..n-1] lists the physical rows to process. For example, n =
            // 2 with sel = {3, 7} writes only rows 3 and 7.
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                
                if (conditionVector[i] == 1){
                  outputVector[i] = thenVector[0];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                
                if (conditionVector[i] == 1){
                  outputVector[i] = thenVector[0];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            }
          } else { //thenColumn is not repeating
            // A non-repeating then column is read at the same physical row i as the condition.
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                
                if (conditionVector[i] == 1){
                  outputVector[i] = thenVector[i];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                if (conditionVector[i] == 1){
                  outputVector[i] = thenVector[i];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            }
          }
        } else { //then column may have nulls
          
          // The then column may hold nulls, so each true row also copies the null flag from the
          // slot its value came from: slot 0 here, or row i in the non-repeating branch below.
          if (thenColumnVector.isRepeating) {
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                
                if (conditionVector[i] == 1){
                  outputVector[i] = thenVector[0];
                  outputIsNull[i] = thenValueIsNull[0];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                
                if (conditionVector[i] == 1){
                  outputVector[i] = thenVector[0];
                  outputIsNull[i] = thenValueIsNull[0];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            }
          } else { //then column is non repeating
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                
                if (conditionVector[i] == 1){
                  outputVector[i] = thenVector[i];
                  outputIsNull[i] = thenValueIsNull[i];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                if (conditionVector[i] == 1){
                  outputVector[i] = thenVector[i];
                  outputIsNull[i] = thenValueIsNull[i];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            }
          }
        }
      } else { // condition column has nulls
        
        // Here a condition null counts as false. The null flag is tested before the value, so a
        // null row that still holds a 1 in conditionVector takes elseValue. For example,
        // conditions {1, null, 0} give then, else, else.
        if (thenColumnVector.noNulls) {
          
          if (thenColumnVector.isRepeating) {
            
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                
                if (!conditionIsNull[i] && (conditionVector[i] == 1)){
                  outputVector[i] = thenVector[0];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                
                if (!conditionIsNull[i] && (conditionVector[i] == 1)){
                  outputVector[i] = thenVector[0];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            }
          } else { //thenColumn is not repeating
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                
                if (!conditionIsNull[i] && (conditionVector[i] == 1)){
                  outputVector[i] = thenVector[i];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                if (!conditionIsNull[i] && (conditionVector[i] == 1)){
                  outputVector[i] = thenVector[i];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            }
          }
        } else { //then column may have nulls
          
          // Both condition and then column can hold nulls. A row takes the then value and its null
          // flag only when its condition is non-null and equals 1.
          if (thenColumnVector.isRepeating) {
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                if (!conditionIsNull[i] && (conditionVector[i] == 1)){
                  outputVector[i] = thenVector[0];
                  outputIsNull[i] = thenValueIsNull[0];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                if (!conditionIsNull[i] && (conditionVector[i] == 1)){
                  outputVector[i] = thenVector[0];
                  outputIsNull[i] = thenValueIsNull[0];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            }
          } else { //then column is non repeating
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                
                if (!conditionIsNull[i] && (conditionVector[i] == 1)){
                  outputVector[i] = thenVector[i];
                  outputIsNull[i] = thenValueIsNull[i];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                if (!conditionIsNull[i] && (conditionVector[i] == 1)){
                  outputVector[i] = thenVector[i];
                  outputIsNull[i] = thenValueIsNull[i];
                }else{
                  outputVector[i] = elseValue;
                }    
              }
            }
          }
        }
      }
      
    }

    /**
     * Reports the column the result is written to, not the condition index held in columnNo.
     */
    @Override
    public int getColumnNo() {
      return outputColumnNo;
    }

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
      // dataType comes from the base class. elseValue goes through String.valueOf, which yields
      // the text "null" for a null reference.
      trace.attribute("dataType", dataType.toString());
      trace.attribute("columnNo", columnNo);
      trace.attribute(ATTRIBUTE_THENCOLUMNNO, thenColumnNo);
      trace.attribute(ATTRIBUTE_ELSEVALUE, String.valueOf(elseValue));      
      trace.attribute("outputColumnNo", outputColumnNo);
    }

}
