/*
 * Computes a row-wise if/then/else over a batch of interval values. A long condition column picks,
 * for each row, either one fixed interval given at construction or the interval in an else column,
 * and evaluate writes the choice into an output column of the same batch. This mirrors the
 * then-column form with the roles swapped: the constant is the then side, and nulls can reach the
 * output only from the else column. Evaluation branches on whether the condition repeats or can
 * hold nulls, then on the else column's repeating and null state, with a selected-rows and a dense
 * loop for each.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector.IntervalStruct;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIfExpressionIntervalScalarIntervalColumn extends XVectorExpression {

    private static final long serialVersionUID = 1L;
    private static final String ATTRIBUTE_THENVALUE = "thenValue";
    private static final String ATTRIBUTE_ELSECOLUMNNO = "elseColumnNo";

    /**
     * Index of the condition column in batch.columns. It is cast to LongColumnVector, and only a
     * non-null value of exactly 1 selects thenValue.
     */
    private int columnNo;
    /**
     * Interval stored in each true row. The same reference is placed in every such slot, not a
     * copy.
     */
    private IntervalStruct thenValue;
    /**
     * Index of the interval column read for rows whose condition is not 1 or is null.
     */
    private int elseColumnNo;
    private int outputColumnNo;

    public XVectorIfExpressionIntervalScalarIntervalColumn (int inColumnNo, IntervalStruct inThenValue, int inElseColumnNo,
        int theOutputColumn) 
    {
      columnNo = inColumnNo;
      thenValue = inThenValue;
      elseColumnNo = inElseColumnNo;
      outputColumnNo = theOutputColumn;
    }

    /**
     * Leaves every index at 0 and thenValue null, so evaluate on such an object would read column
     * 0 for condition, else and output.
     */
    public XVectorIfExpressionIntervalScalarIntervalColumn() {
    }

    @Override
    public void evaluate(XDataContext ctx, XVectorRowBatch batch) {
      super.evaluate(ctx, batch);

      final int n = batch.size;

      // An empty batch returns before the output's flags are touched.
      if (n == 0) {
        return;
      }

      LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[this.columnNo];      
      IntervalColumnVector elseColumnVector = (IntervalColumnVector) batch.columns[this.elseColumnNo];
      IntervalColumnVector outputColVector = (IntervalColumnVector) batch.columns[outputColumnNo];
      // vector1 holds the raw condition values. A slot's value is only meaningful when its isNull
      // flag is false or the column has noNulls.
      long[] vector1 = conditionColumnVector.vector;
      IntervalStruct[] elseVector = elseColumnVector.vector;
      IntervalStruct[] outputVector = outputColVector.vector;
      int[] sel = batch.selected;

      boolean[] conditionIsNull = conditionColumnVector.isNull;
      boolean[] elseValueIsNull = elseColumnVector.isNull;
      boolean[] outputIsNull = outputColVector.isNull;

      // The constant then side adds no null flags, so the output's noNulls follows the else
      // column.
      outputColVector.noNulls = elseColumnVector.noNulls;
      outputColVector.isRepeating = false;

      // A repeating condition decides the whole batch from slot 0 and its null flag, so the
      // then-value fill or the else-column copy covers every row.
      if (conditionColumnVector.isRepeating) {
        
        if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && vector1[0] == 1){
          // all true
          outputColVector.fill(thenValue);
        } else {
          // all false
          
          elseColumnVector.copySelected(batch.selectedInUse, sel, n, outputColVector);

        }
      
      } else if (conditionColumnVector.noNulls) {
        
        // The condition has no nulls here, so vector1[i] == 1 alone decides the row. For example,
        // values {1, 0, 5} give thenValue, else, else.
        if (elseColumnVector.noNulls) {
        
          // A repeating else column keeps its single value in slot 0, so every false row reads
          // elseVector[0].
          if (elseColumnVector.isRepeating) {
            
            // With selectedInUse, sel lists the n physical rows to write. For example, sel = {2,
            // 9} with n = 2 touches only rows 2 and 9.
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                
                if (vector1[i] == 1){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[0];
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                
                if (vector1[i] == 1){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[0];
                }    
              }
            }
          } else { //elseColumn is not repeating
            // A non-repeating else column is read at the same physical row i as the condition.
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                
                if (vector1[i] == 1){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[i];
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                if (vector1[i] == 1){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[i];
                }    
              }
            }
          }
        } else { //else column may have nulls
          
          // The else column may hold nulls, so each false row also copies the null flag from the
          // slot its value came from: slot 0 here, or row i in the non-repeating branch below.
          if (elseColumnVector.isRepeating) {
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                
                if (vector1[i] == 1){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[0];
                  outputIsNull[i] = elseValueIsNull[0];
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                
                if (vector1[i] == 1){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[0];
                  outputIsNull[i] = elseValueIsNull[0];
                }    
              }
            }
          } else { //else column is non repeating
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                
                if (vector1[i] == 1){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[i];
                  outputIsNull[i] = elseValueIsNull[i];
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                if (vector1[i] == 1){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[i];
                  outputIsNull[i] = elseValueIsNull[i];
                }    
              }
            }
          }
        }
      } else { // condition column has nulls
        
        // A null condition counts as false here. The null flag is tested before vector1[i], so a
        // null row holding a 1 still takes the else side. For example, {null, 1} gives else, then.
        if (elseColumnVector.noNulls) {
          
          if (elseColumnVector.isRepeating) {
            
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                
                if (!conditionIsNull[i] && (vector1[i] == 1)){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[0];
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                
                if (!conditionIsNull[i] && (vector1[i] == 1)){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[0];
                }    
              }
            }
          } else { //elseColumn is not repeating
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                
                if (!conditionIsNull[i] && (vector1[i] == 1)){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[i];
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                if (!conditionIsNull[i] && (vector1[i] == 1)){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[i];
                }    
              }
            }
          }
        } else { //else column may have nulls
          
          // Both condition and else column can hold nulls. A false or null-condition row copies
          // the else value along with its null flag.
          if (elseColumnVector.isRepeating) {
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                if (!conditionIsNull[i] && (vector1[i] == 1)){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[0];
                  outputIsNull[i] = elseValueIsNull[0];
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                if (!conditionIsNull[i] && (vector1[i] == 1)){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[0];
                  outputIsNull[i] = elseValueIsNull[0];
                }    
              }
            }
          } else { //else column is non repeating
            if (batch.selectedInUse) {
              for(int j = 0; j != n; j++) {
                int i = sel[j];
                
                if (!conditionIsNull[i] && (vector1[i] == 1)){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[i];
                  outputIsNull[i] = elseValueIsNull[i];
                }    
              }
            } else {
              for(int i = 0; i != n; i++) {
                if (!conditionIsNull[i] && (vector1[i] == 1)){
                  outputVector[i] = thenValue;
                }else{
                  outputVector[i] = elseVector[i];
                  outputIsNull[i] = elseValueIsNull[i];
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
      // dataType comes from the base class. thenValue goes through String.valueOf, which yields
      // the text "null" for a null reference.
      trace.attribute("dataType", dataType.toString());
      trace.attribute("columnNo", columnNo);
      trace.attribute(ATTRIBUTE_THENVALUE, String.valueOf(thenValue));  
      trace.attribute(ATTRIBUTE_ELSECOLUMNNO, elseColumnNo);      
      trace.attribute("outputColumnNo", outputColumnNo);
    }

}
