/*
 * Removes from a batch every null row and every row whose long column value equals a double
 * scalar, rewriting batch.selected and batch.size in place. Each long is widened to double for the
 * comparison. With a scalar of 3.0, the value 3 is dropped and 4 is kept. With 3.5 no long
 * matches, so every non-null row survives. A NaN scalar likewise matches nothing, since NaN is
 * unequal to every value.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFilterLongColumnNotEqualsDoubleScalar extends XVectorExpression {
  private static final long serialVersionUID = 1L;

  private int columnNo;
  private double value;

  public XVectorFilterLongColumnNotEqualsDoubleScalar(int inColumnNo, Number inValue) {
    columnNo = inColumnNo;
    // doubleValue keeps the fraction, so a scalar such as 3.5 removes no rows instead of being cut
    // down to 3.
    value = inValue.doubleValue();
  }

  // For the capture model
  public XVectorFilterLongColumnNotEqualsDoubleScalar() {
  }

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
    super.evaluate(context, batch);
    int n = batch.size;
    if (n == 0) {
      return;
    }
    LongColumnVector inputColVector = (LongColumnVector) batch.columns[columnNo];
    int[] selected = batch.selected;
    boolean[] isNull = inputColVector.isNull;
    long[] vector = inputColVector.vector;

    if (inputColVector.noNulls) {
      // For a repeating column, element 0 stands for every row, so one equality test either keeps
      // the batch as it is or empties it.
      if (inputColVector.isRepeating) {
        if (vector[0] == value) {
          // Entire batch is filtered out
          batch.size = 0;
        }
      } else if (batch.selectedInUse) {
        // Compaction in place is sound because newSize never runs ahead of j. Example: selected
        // [2,5,7] holding 3, 8, 3 with scalar 3.0 leaves [5] and size 1.
        int newSize = 0;
        for (int j = 0; j < n; j++) {
          int i = selected[j];
          if (vector[i] != value) {
            selected[newSize++] = i;
          }
        }
        // When no row equals the scalar, newSize equals n and the batch is left unchanged.
        if (newSize < n) {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      } else {
        // With no selection in use, the survivors from rows 0..n-1 form a new selection list, so
        // selectedInUse must be set.
        int newSize = 0;
        for (int i = 0; i < n; i++) {
          if (vector[i] != value) {
            selected[newSize++] = i;
          }
        }
        if (newSize < n) {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      }
    } else {
      // Nulls never pass, so a repeating null clears the batch regardless of the scalar.
      if (inputColVector.isRepeating) {
        if (!isNull[0]) {
          if (vector[0] == value) {
            batch.size = 0;
          }
        } else {
          batch.size = 0;
        }
      } else if (batch.selectedInUse) {
        int newSize = 0;
        for (int j = 0; j < n; j++) {
          int i = selected[j];
          // isNull is tested first, so the stored value of a null row is never compared.
          if (!isNull[i]) {
            if (vector[i] != value) {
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
            if (vector[i] != value) {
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
    return columnNo;
  }

  @Override
  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
    trace.attribute("columnNo", columnNo);
    trace.attribute("value", String.valueOf(value));
  }

  @Override
  public void capture(PlanningEnvironment env, Element inputNode) {
    super.capture(env, inputNode);
    // These are parsed after super.capture, using the attribute names that dumpExtraInfo writes. A
    // missing or non-numeric attribute makes the parse throw.
    columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    value = Double.valueOf(inputNode.attributeValue("value"));
  }
}
