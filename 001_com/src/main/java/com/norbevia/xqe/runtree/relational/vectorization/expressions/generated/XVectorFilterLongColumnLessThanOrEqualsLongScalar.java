/*
 * Filters a row batch in place, keeping only rows whose long column value is less than or equal to
 * a long scalar. evaluate compacts the indices of passing rows into batch.selected and lowers
 * batch.size, switching selectedInUse on when rows are dropped. Null rows never pass. A repeating
 * column is judged from element 0 alone. capture restores columnNo and value from the attribute
 * names that dumpExtraInfo writes.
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

public class XVectorFilterLongColumnLessThanOrEqualsLongScalar extends XVectorExpression {
  private static final long serialVersionUID = 1L;
  private int columnNo;
  private long value;

  public XVectorFilterLongColumnLessThanOrEqualsLongScalar(int inColumnNo, Number inValue) {
    columnNo = inColumnNo;
    // longValue drops any fraction of the supplied number. A Double of 2.7 becomes 2, so a row
    // holding 2 passes while a row holding 3 fails.
    value = inValue.longValue();
  }

  // For the capture model
  public XVectorFilterLongColumnLessThanOrEqualsLongScalar() {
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
      // In a repeating vector, element 0 holds the value of every row, so one comparison decides
      // the whole batch. For longs, vector[0] > value is the exact negation of <=.
      if (inputColVector.isRepeating) {

        // All must be selected otherwise size would be zero
        // Selection property will not change
        if (vector[0] > value) {
          // Entire batch is filtered out
          batch.size = 0;
        }
      } else if (batch.selectedInUse) {
        // In-place compaction works because newSize never passes j. Example: selected [0,3,5]
        // holding 7, 4, 9 with scalar 5 leaves [3] and size 1.
        int newSize = 0;
        for (int j = 0; j < n; j++) {
          int i = selected[j];
          if (vector[i] <= value) {
            selected[newSize++] = i;
          }
        }
        // If every row passes, newSize equals n and the batch is left untouched, keeping its
        // existing selection.
        if (newSize < n) {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      } else {
        // Without a selection, rows 0..n-1 are scanned and the survivors become the selection, so
        // selectedInUse has to be set for later readers.
        int newSize = 0;
        for (int i = 0; i < n; i++) {
          if (vector[i] <= value) {
            selected[newSize++] = i;
          }
        }
        if (newSize < n) {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      }
    } else {
      // With nulls present, a null row fails the filter, so a repeating null empties the batch
      // outright.
      if (inputColVector.isRepeating) {
        //All must be selected otherwise size would be zero
        //Selection property will not change
        if (!isNull[0]) {
          if (vector[0] > value) {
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
          // The null flag is checked first, so the vector value at a null slot never affects the
          // result.
          if (!isNull[i]) {
            if (vector[i] <= value) {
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
            if (vector[i] <= value) {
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
    // These are parsed after super.capture. A missing or non-numeric attribute makes the parse
    // throw.
    columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    value = Long.valueOf(inputNode.attributeValue("value"));
  }

}
