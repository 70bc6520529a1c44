/*
 * Applies NULLIF to an interval column: each active row's interval goes to the output column, and
 * its null flag is set when the input row is null or compares equal to a fixed interval scalar.
 * Unlike the comparison expressions, it writes outputIsNull in every branch. Afterwards it sets
 * noNulls from the output null array rather than copying it from the input. No capture override is
 * shown here.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ArrayUtil;

public class XVectorIntervalColumnNullIfIntervalScalar extends XVectorExpression {
  private static final long serialVersionUID = 1L;
  private int columnNo;
  private IntervalColumnVector.IntervalStruct value;  
  /**
   * The output is another interval column, since NULLIF returns the input value rather than a
   * boolean.
   */
  private int outputColumnNo;
  
  public XVectorIntervalColumnNullIfIntervalScalar(int inColumnNo, IntervalColumnVector.IntervalStruct inValue, int inOutputColumnNo) {
    this.columnNo = inColumnNo;
    this.value = inValue;
    this.outputColumnNo = inOutputColumnNo;
  }
  
  public void evaluate(XDataContext context, XVectorRowBatch batch) {
    super.evaluate(context, batch);
    int n = batch.size;

    // An empty batch skips everything, including the noNulls recomputation at the end.
    if (n == 0) {
      return;
    }

    IntervalColumnVector inputColumnVector = (IntervalColumnVector)batch.columns[columnNo];
    IntervalColumnVector outputColumnVector = (IntervalColumnVector) batch.columns[outputColumnNo];
    int [] selected = batch.selected;
    boolean[] inputIsNull = inputColumnVector.isNull;
    boolean[] outputIsNull = outputColumnVector.isNull;
    // vector1 is read and vector2 written; assigning its slots stores references to the same
    // IntervalStruct objects, not copies.
    IntervalColumnVector.IntervalStruct[] vector1 = inputColumnVector.vector;
    IntervalColumnVector.IntervalStruct[] vector2 = outputColumnVector.vector;
    
    // Repeating state is copied, but noNulls is not, because an equal value can turn a non-null
    // row into a null one.
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;

    // A row becomes null when the input is null or equals the scalar; the value is copied either way.
    if (inputColumnVector.isRepeating == true) {
      // Example: if slot 0 equals the scalar, compareTo returns 0 and the output is null even
      // though the input was not.
      outputIsNull[0] = inputIsNull[0] || vector1[0].compareTo(value) == 0;
      vector2[0] = vector1[0];
    } else if (inputColumnVector.noNulls) {
      if (batch.selectedInUse) {
        for(int j=0; j != n; j++) {
          int i = selected[j];
          // In this branch no input row is null, so only equality with the scalar can set the null
          // flag.
          outputIsNull[i] = vector1[i].compareTo(value) == 0;
          vector2[i] = vector1[i];
        }
      } else {
        for(int i = 0; i != n; i++) {
          outputIsNull[i] = vector1[i].compareTo(value) == 0;
          vector2[i] = vector1[i];
        }
      }
    } else { /* there are nulls in the inputColVector */
      // we checked for case of input being repeating scalar above, 
      //  so there is no need to check for that here
      
      // Carefully handle NULLs...
      if (batch.selectedInUse) {
        for(int j=0; j != n; j++) {
          int i = selected[j];
          // The || short-circuits, so compareTo runs only on rows whose input is not null.
          outputIsNull[i] = inputIsNull[i] || vector1[i].compareTo(value) == 0;
          vector2[i] = vector1[i];
        }
      } else {
        for(int i = 0; i != n; i++) {
          outputIsNull[i] = inputIsNull[i] || vector1[i].compareTo(value) == 0;
          vector2[i] = vector1[i];
        }
      }
    }
    
    // Because nulls come from both input nulls and matches, noNulls is derived from outputIsNull
    // through ArrayUtil.contains instead of being inherited.
    outputColumnVector.noNulls = !ArrayUtil.contains(outputIsNull, true);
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
      // dataType is a field inherited from the superclass.
      trace.attribute("dataType", dataType.toString());
  }
  
}
