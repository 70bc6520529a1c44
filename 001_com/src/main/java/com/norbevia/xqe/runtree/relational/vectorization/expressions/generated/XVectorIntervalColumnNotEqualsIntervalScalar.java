/*
 * Tests each active row of an interval column for inequality with a fixed interval scalar, storing
 * 1 in a long output column when compareTo is nonzero and 0 when it is zero. The constructor
 * receives the input index, scalar and output index. capture restores the two column indexes from
 * a plan element, and the trace dump lists all three. evaluate propagates the repeating and
 * noNulls flags from input to output, then branches on repeating, nulls and selection to reach the
 * rows.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorIntervalColumnNotEqualsIntervalScalar extends XVectorExpression {
  private static final long serialVersionUID = 1L;
  private int columnNo;
  private int outputColumnNo;
  /**
   * The interval every row is tested against; equality is judged by compareTo returning 0, not by
   * equals.
   */
  private IntervalColumnVector.IntervalStruct value;
  
  public XVectorIntervalColumnNotEqualsIntervalScalar(int inColNum, IntervalColumnVector.IntervalStruct inValue, int inOutputColumnNo) {
    this.columnNo= inColNum;
    this.value = inValue;
    this.outputColumnNo = inOutputColumnNo;
  }

  public void evaluate(XDataContext context, XVectorRowBatch batch)
      throws XQERuntimeException {
    super.evaluate(context, batch);
    int n = batch.size;
    // A zero-row batch leaves all output state untouched.
    if (n == 0) {
      return;
    }

    int[] selected = batch.selected;
    // The input vector must be interval-typed and the output long-typed at the given indexes, or
    // the casts fail.
    IntervalColumnVector inputColVector = (IntervalColumnVector) batch.columns[columnNo];  
    IntervalColumnVector.IntervalStruct[] vector = inputColVector.vector;
    boolean[] isNull = inputColVector.isNull;
    LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
    long[] outputVector = outputColumnVector.vector;
    boolean[] outputIsNull = outputColumnVector.isNull;

    // Slot 0 carries the whole column when the input is repeating, so only slot 0 of the output is
    // filled in that case.
    if (inputColVector.isRepeating) {
      outputColumnVector.isRepeating = true;
    } else {
      outputColumnVector.isRepeating = false;
    }

    // The output inherits noNulls from the input; without nulls, outputIsNull is not updated at
    // all.
    outputColumnVector.noNulls = inputColVector.noNulls;

    // Output is 1 for true and 0 for false; a null input row only marks the output row null.
    if (inputColVector.noNulls) {
      if (inputColVector.isRepeating) {
        
       // Example: an interval ordered before or after the scalar gives a nonzero compareTo and
       // writes 1; an interval equal to the scalar writes 0.
       if (vector[0].compareTo(value) != 0) {
          outputVector[0] = 1;
        } else {
          outputVector[0] = 0;
        }
        
      } else if (batch.selectedInUse) {
        for(int j=0; j < n; j++) {
          // Rows are reached through selected[j] for j below n, so only listed rows change.
          int i = selected[j];
          if (vector[i].compareTo(value) != 0) {
            outputVector[i] = 1;
          } else {
            outputVector[i] = 0;
          }
        }
      } else {
        for(int i = 0; i < n; i++) {
          if (vector[i].compareTo(value) != 0) {
            outputVector[i] = 1;
          } else {
            outputVector[i] = 0;
          }
        }
      }
    } else {
      if (inputColVector.isRepeating) {
        
        if (!isNull[0]) {
          outputIsNull[0] = false;
          if(vector[0].compareTo(value) != 0) {
            outputVector[0] = 1;
          } else {
            outputVector[0] = 0;
          }
        } else {
          // A null input row marks the output row null; a non-null row clears the mark.
          outputIsNull[0] = true;
        }
      } else if (batch.selectedInUse) {
        for(int j=0; j < n; j++) {
          int i = selected[j];
          // A null input row is never compared; its output value stays whatever was there, and
          // only its null flag is set.
          if (!isNull[i]) {
            outputIsNull[i] = false;
            if(vector[i].compareTo(value) != 0) {
              outputVector[i] = 1;
            } else {
              outputVector[i] = 0;
            }
          } else {
            outputIsNull[i] = true;
          }
        }
      } else {
        for(int i = 0 ; i < n; i++) {
          if(!isNull[i]) { 
            outputIsNull[i] = false;
            if (vector[i].compareTo(value) != 0) {
              outputVector[i] = 1;
            } else {
              outputVector[i] = 0;
            }
          } else {
            outputIsNull[i] = true;
          }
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
      trace.attribute("columnNo", columnNo);
      trace.attribute("value", String.valueOf(value));
      trace.attribute("outputColumnNo", outputColumnNo);
  }
  
  @Override
  public void capture(PlanningEnvironment env, Element inputNode) {
      super.capture(env, inputNode);
      columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
      outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
  }
  
}
