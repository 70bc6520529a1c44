/*
 * Drops from a batch every null row and every row whose long column value equals a long scalar,
 * rewriting batch.selected and batch.size in place. The batch switches to, or shrinks, its
 * selection list only when at least one row goes. A repeating column is decided from element 0
 * alone. capture restores columnNo and value using the attribute names that dumpExtraInfo emits.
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

public class XVectorFilterLongColumnNotEqualsLongScalar extends XVectorExpression {
  private static final long serialVersionUID = 1L;

  private int columnNo;
  private long value;

  public XVectorFilterLongColumnNotEqualsLongScalar(int inColumnNo, Number inValue) {
    columnNo = inColumnNo;
    // longValue drops any fraction, so a Double of 3.9 becomes 3 and rows equal to 3 are removed.
    value = inValue.longValue();
  }

  // For the capture model
  public XVectorFilterLongColumnNotEqualsLongScalar() {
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
      // Element 0 represents every row of a repeating vector. If it equals the scalar the whole
      // batch is emptied; otherwise nothing changes.
      if (inputColVector.isRepeating) {
        if (vector[0] == value) {
          // Entire batch is filtered out
          batch.size = 0;
        }
      } else if (batch.selectedInUse) {
        // newSize never passes j, so writing survivors back into selected cannot overwrite an
        // index still to be read. Example: selected [0,4,6] holding 2, 2, 9 with scalar 2 leaves
        // [6] and size 1.
        int newSize = 0;
        for (int j = 0; j < n; j++) {
          int i = selected[j];
          if (vector[i] != value) {
            selected[newSize++] = i;
          }
        }
        // The batch is left untouched when nothing is removed, which keeps its existing selection
        // and size.
        if (newSize < n) {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      } else {
        // Survivors of rows 0..n-1 become the selection list, and selectedInUse tells later
        // operators to read it.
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
      // A null row fails the filter, so a repeating null empties the batch whatever the scalar is.
      if (inputColVector.isRepeating) {
        if (!isNull[0]) {
          if (vector[0] == value) {
            // Entire batch is filtered out
            batch.size = 0;
          }
        } else {
          batch.size = 0;
        }
      } else if (batch.selectedInUse) {
        int newSize = 0;
        for (int j = 0; j < n; j++) {
          int i = selected[j];
          // The null flag is checked before the value, so the content of a null slot is never
          // compared.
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
    // These are parsed after super.capture. A missing or non-integral attribute makes the parse
    // throw.
    columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    value = Long.valueOf(inputNode.attributeValue("value"));
  }

}
