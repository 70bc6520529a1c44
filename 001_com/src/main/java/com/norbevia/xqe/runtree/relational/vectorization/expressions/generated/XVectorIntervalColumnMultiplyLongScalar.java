package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Multiplies every row of an interval column by a fixed long and writes the product into another
 * interval column through TimestampUtil.
 */
public class XVectorIntervalColumnMultiplyLongScalar extends XVectorExpression {
  private static final long serialVersionUID = 1L;
  private int columnNo;
  private long value;  
  private int outputColumnNo;
  /**
   * Each expression holds its own TimestampUtil instance for the multiply calls.
   */
  private TimestampUtil tsUtil = new TimestampUtil();
  
  public XVectorIntervalColumnMultiplyLongScalar(int inColumnNo, long theValue, int inOutputColumnNo) {
    this.columnNo = inColumnNo;
    this.value = theValue;
    this.outputColumnNo = inOutputColumnNo;
  }
  
  /**
   * Method to evaluate vector multiplication of Interval column with Long scalar.
   * Null flags are copied over from the input column.
   * 
   * Algorithm -
   * a. If size is 0, return directly.
   * b. If repeating, no need to bother about selected.
   * c. If non-repeating and selected in use, iterate over selectedIndex instead of size. 
   * d. If non-repeating and selected is not in use.
   */
  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) {
      super.evaluate(context, batch);
      int n = batch.size;
  
      if (n == 0) {
          return;
      }
  
      IntervalColumnVector inputColumnVector = (IntervalColumnVector)batch.columns[columnNo];
      IntervalColumnVector outputColumnVector = (IntervalColumnVector) batch.columns[outputColumnNo];
      int [] selected = batch.selected;
      boolean[] inputIsNull = inputColumnVector.isNull;
      boolean[] outputIsNull = outputColumnVector.isNull;
      
      // The null and repeating flags of the output mirror the input, so they are set before any
      // row is written.
      outputColumnVector.noNulls = inputColumnVector.noNulls;
      outputColumnVector.isRepeating = inputColumnVector.isRepeating;
      IntervalColumnVector.IntervalStruct[] vector = inputColumnVector.vector;
      
      if(inputColumnVector.isRepeating) {  
          // For a repeating input only entry 0 is computed, and the selection is ignored.
          tsUtil.multiply(0, vector[0], value, outputColumnVector);          
          // Even if there are no nulls, we always copy over entry 0. Simplifies code.
          outputIsNull[0] = inputIsNull[0];
      
      } else if (inputColumnVector.noNulls) {
          if(batch.selectedInUse) {
              for (int j = 0; j != n; j++) {
                  int i = selected[j];
                  
                  // In the no-null branch the output null flags are not written, because noNulls
                  // on the output already says no row is null.
                  tsUtil.multiply(i, vector[i], value, outputColumnVector);
              }
          } else {
              for (int i = 0; i != n; i++) {
                  tsUtil.multiply(i, vector[i], value, outputColumnVector);              
              }
          }
      } else { /* there are nulls in the inputColVector */
          // Carefully handle NULLs
          if(batch.selectedInUse) {
              for (int j = 0; j != n; j++) {
                int i = selected[j];
                // Null rows are still multiplied; the copied null flag is what marks the result as
                // null.
                tsUtil.multiply(i, vector[i], value, outputColumnVector);
                outputIsNull[i] = inputIsNull[i];              
              }
          } else {
              for (int i = 0; i != n; i++) {
                  tsUtil.multiply(i, vector[i], value, outputColumnVector);
                  outputIsNull[i] = inputIsNull[i];
              }
          }
      }  
  }
  
  
  @Override
  public int getColumnNo() {
      return outputColumnNo;
  }
  
  @Override
  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
      trace.attribute("dataType", dataType.toString());
      trace.attribute("columnNo", columnNo);
      trace.attribute("value", String.valueOf(value));
      trace.attribute("outputColumnNo", outputColumnNo);
  }
  
  @Override
  public void capture(PlanningEnvironment env, Element inputNode) {
      // The data type is read first because dumpExtraInfo prints it and would fail on a null
      // dataType.
      this.dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
      columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
      value = Long.valueOf(inputNode.attributeValue("value")); 
      outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
      // The superclass capture runs last, after this expression's own attributes are set.
      super.capture(env, inputNode);
  }
}
