/*
 * Keeps only the rows of a batch whose double column value equals a long scalar, rewriting
 * batch.selected and batch.size in place and dropping every null row. The scalar is widened to
 * double for each comparison. A scalar of 2 therefore matches 2.0, and a scalar of 0 matches -0.0,
 * while entries of 2.5 or NaN never match. getColumnNo reports outputColumnNo, not the column that
 * evaluate reads. capture restores the three numbers from the attribute names that dumpExtraInfo
 * writes and can also set the inherited dataType.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFilterLongScalarEqualsDoubleColumn extends XVectorExpression {
  private static final long serialVersionUID = 1L;

  private int columnNo;
  private long value;
  private int outputColumnNo;

  // For the capture model
  public XVectorFilterLongScalarEqualsDoubleColumn() {
  }

  /**
   * The arguments come in this order: scalar, input column, outputColumnNo. longValue drops any
   * fraction, so 2.9 becomes 2 and only entries equal to 2.0 pass.
   */
  public XVectorFilterLongScalarEqualsDoubleColumn(Number inValue, int inColumnNo, int inOutputColumnNo) {
    columnNo = inColumnNo;
    value = inValue.longValue();
    outputColumnNo = inOutputColumnNo;
  }

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
    super.evaluate(context, batch);
    int n = batch.size;
    if (n == 0) {
      return;
    }
    // The cast requires a DoubleColumnVector at columnNo; any other vector type throws
    // ClassCastException.
    DoubleColumnVector inputColVector = (DoubleColumnVector) batch.columns[columnNo];
    int[] selected = batch.selected;
    boolean[] isNull = inputColVector.isNull;
    double[] vector = inputColVector.vector;
    if (inputColVector.noNulls) {
      // For a repeating column, element 0 stands for every row, so one test either keeps the batch
      // whole or empties it.
      if (inputColVector.isRepeating) {

        // All must be selected otherwise size would be zero
        // Selection property will not change
        if (!(value == vector[0])) {
          // Entire batch is filtered out
          batch.size = 0;
        }
      } else if (batch.selectedInUse) {
        // Compaction is done in place because newSize never exceeds j. Example: selected [1,3,8]
        // holding 2.0, 2.5, 2.0 with scalar 2 leaves [1,8] and size 2.
        int newSize = 0;
        for (int j = 0; j < n; j++) {
          int i = selected[j];
          if (value == vector[i]) {
            selected[newSize++] = i;
          }
        }
        // If every row matches, newSize equals n and the batch is left as it was.
        if (newSize < n) {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      } else {
        // With no selection in use, the matching rows of 0..n-1 become the selection, and
        // selectedInUse is switched on.
        int newSize = 0;
        for (int i = 0; i < n; i++) {
          if (value == vector[i]) {
            selected[newSize++] = i;
          }
        }
        if (newSize < n) {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      }
    } else {
      // Nulls never match, so a repeating null empties the batch.
      if (inputColVector.isRepeating) {
        //All must be selected otherwise size would be zero
        //Selection property will not change
        if (!isNull[0]) {
          if (!(value == vector[0])) {
            //Entire batch is filtered out
            batch.size = 0;
          }
        } else {
          batch.size = 0;
        }
      } else if (batch.selectedInUse) {
        int newSize = 0;
        for (int j = 0; j < n; j++) {
          int i = selected[j];
          // isNull is checked first, so a null row's stored double is never compared.
          if (!isNull[i]) {
            if (value == vector[i]) {
              selected[newSize++] = i;
            }
          }
        }
        if (newSize < n) {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      } else {
        int newSize = 0;
        for (int i = 0; i < n; i++) {
          if (!isNull[i]) {
            if (value == vector[i]) {
              selected[newSize++] = i;
            }
          }
        }
        if (newSize < n) {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      }
    }
  }

  @Override
  public int getColumnNo() {
    // Returns outputColumnNo rather than columnNo, which is the input column that evaluate
    // filters.
    return outputColumnNo;
  }

  @Override
  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
    trace.attribute("value", String.valueOf(value));
    trace.attribute("columnNo", columnNo);
    trace.attribute("outputColumnNo", outputColumnNo);
  }

  @Override
  public void capture(PlanningEnvironment env, Element inputNode) {
    super.capture(env, inputNode);
    value = Long.valueOf(inputNode.attributeValue("value"));
    columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
    // The dataType attribute is optional. When it is absent, the inherited dataType field keeps
    // whatever value it already had.
    String dataType = inputNode.attributeValue("dataType");
    if (dataType != null) {
      this.dataType = DataTypeFactory.getType(dataType);
    }
  }
}
