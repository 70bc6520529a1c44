/*
 * Filters a row batch in place so that only rows whose long column value is less than or equal to
 * a double scalar remain. evaluate reads the column at columnNo, writes the indices of passing
 * rows into batch.selected and lowers batch.size. Null rows never pass. Each long is widened to
 * double before the comparison, so a scalar of 2.5 keeps the values 1 and 2 but drops 3. capture
 * restores columnNo and value from the same attribute names that dumpExtraInfo writes.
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

public class XVectorFilterLongColumnLessThanOrEqualsDoubleScalar extends XVectorExpression {
  private static final long serialVersionUID = 1L;
  private int columnNo;
  private double value;

  public XVectorFilterLongColumnLessThanOrEqualsDoubleScalar(int inColumnNo, Number inValue) {
    columnNo = inColumnNo;
    // doubleValue keeps any fraction. With 2.5 as the bound, a row holding 2 passes and a row
    // holding 3 fails.
    value = inValue.doubleValue();
  }

  // For the capture model
  public XVectorFilterLongColumnLessThanOrEqualsDoubleScalar() {
  }

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
    super.evaluate(context, batch);
    int n = batch.size;
    if (n == 0) {
      return;
    }
    // The cast requires a LongColumnVector at columnNo; any other vector type throws
    // ClassCastException.
    LongColumnVector inputColVector = (LongColumnVector) batch.columns[columnNo];
    int[] selected = batch.selected;
    boolean[] isNull = inputColVector.isNull;
    long[] vector = inputColVector.vector;

    if (inputColVector.noNulls) {
      // With isRepeating set, element 0 stands for every row, so one test either keeps the whole
      // batch or empties it. The negated form also empties the batch when value is NaN, because
      // any comparison with NaN is false.
      if (inputColVector.isRepeating) {

        // All must be selected otherwise size would be zero
        // Selection property will not change
        if (!(vector[0] <= value)) {
          // Entire batch is filtered out
          batch.size = 0;
        }
      } else if (batch.selectedInUse) {
        // Compacts selected in place. newSize never exceeds j, so a write never overwrites an
        // index that has not been read yet. Example: selected [1,4,6] holding 5, 1, 2 with scalar
        // 2.0 leaves [4,6] and size 2.
        int newSize = 0;
        for (int j = 0; j < n; j++) {
          int i = selected[j];
          if (vector[i] <= value) {
            selected[newSize++] = i;
          }
        }
        // The size and flag change only when at least one row was dropped; if all n rows pass, the
        // batch is left as it was.
        if (newSize < n) {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      } else {
        // With no selection in use, the rows are 0..n-1 and the passing ones become the new
        // selection list. selectedInUse is then switched on so later readers use that list.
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
      // With nulls present, a null row fails the filter, so a repeating null empties the batch.
      if (inputColVector.isRepeating) {
        //All must be selected otherwise size would be zero
        //Selection property will not change
        if (!isNull[0]) {
          if (!(vector[0] <= value)) {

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
          // The null flag is tested first, so whatever the vector holds at a null slot is never
          // compared.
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
    value = Double.valueOf(inputNode.attributeValue("value"));
  }
}
