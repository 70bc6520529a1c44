/*
 * Keeps only the rows of a batch whose long column value lies outside the inclusive range
 * leftValue..rightValue, rewriting batch.selected and batch.size in place. Null rows are always
 * dropped. With leftValue 10 and rightValue 20, the values 9 and 21 stay while 10, 15 and 20 go.
 * If leftValue is greater than rightValue, every non-null row stays, because each value is then
 * either below the left bound or above the right one. dumpExtraInfo and capture share the
 * attribute name constants.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorFilterLongColumnNotBetween extends XVectorExpression {
  private static final long serialVersionUID = 1L;

  private static final String ATTRIBUTE_COLUMNNO = "columnNo";
  private static final String ATTRIBUTE_LEFTVALUE = "leftValue";
  private static final String ATTRIBUTE_RIGHTVALUE = "rightValue";

  private int columnNo;
  private long leftValue;
  private long rightValue;

  public XVectorFilterLongColumnNotBetween(int theColumnNo, Number theLeftValue, Number theRightValue) {
    columnNo = theColumnNo;
    // Both bounds pass through longValue, which drops any fraction. A Double of 10.5 becomes 10,
    // so a row holding 10 then falls inside the range and is dropped.
    leftValue = theLeftValue.longValue();
    rightValue = theRightValue.longValue();
  }

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) {
    super.evaluate(context, batch);
    int n = batch.size;
    if (n == 0) {
      return;
    }

    int[] selected = batch.selected;

    LongColumnVector inputColVector = (LongColumnVector) batch.columns[columnNo];
    boolean[] nullPos = inputColVector.isNull;
    long[] vector = inputColVector.vector;

    if (inputColVector.noNulls) {
      // A repeating column is decided from element 0. The empty first branch leaves the batch as
      // it is when that value lies outside the range.
      if (inputColVector.isRepeating) {

        if (vector[0] < leftValue || vector[0] > rightValue) {
          // No need to change batch
        } else {
          batch.size = 0;
        }
      } else if (batch.selectedInUse) {
        // Compacts selected in place. newSize never exceeds j, so no unread index is overwritten.
        // The test leftValue > vector[i] is the same as vector[i] < leftValue.
        int newSize = 0;
        for (int j = 0; j != n; j++) {
          int i = selected[j];
          if (leftValue > vector[i] || vector[i] > rightValue) {
            selected[newSize++] = i;
          }
        }
        // This is assigned unconditionally because selectedInUse is already true here, so writing
        // an unchanged size has no effect.
        batch.size = newSize;
      } else {
        int newSize = 0;
        for (int i = 0; i != n; i++) {
          if (leftValue > vector[i] || vector[i] > rightValue) {
            selected[newSize++] = i;
          }
        }
        // The batch switches to the selection list only when a row was dropped; if all n rows
        // pass, rows 0..n-1 stay implicit.
        if (newSize < n) {
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      }
    } else {
      // With nulls present, either a repeating null or a repeating in-range value empties the
      // whole batch.
      if (inputColVector.isRepeating) {

        // All must be selected otherwise size would be zero
        // Selection property will not change.
        if (!nullPos[0]) {
          if (vector[0] < leftValue || vector[0] > rightValue) {
            // No need to change batch
          } else {
            batch.size = 0;
          }
        } else {
          batch.size = 0;
        }
      } else if (batch.selectedInUse) {
        int newSize = 0;
        for (int j = 0; j != n; j++) {
          int i = selected[j];
          // The null check comes before the range test, so the vector content at null slots plays
          // no part.
          if (!nullPos[i]) {
            if (leftValue > vector[i] || vector[i] > rightValue) {
              selected[newSize++] = i;
            }
          }
        }
        batch.size = newSize;
      } else {
        int newSize = 0;
        for (int i = 0; i != n; i++) {
          if (!nullPos[i]) {
            if (leftValue > vector[i] || vector[i] > rightValue) {
              selected[newSize++] = i;
            }
          }
        }

        // Example: rows 0..3 holding 5, 12, null and 25 with the range 10..20 leave selected [0,3]
        // and size 2.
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
    trace.attribute(ATTRIBUTE_COLUMNNO, columnNo);
    trace.attribute(ATTRIBUTE_LEFTVALUE, String.valueOf(leftValue));
    trace.attribute(ATTRIBUTE_RIGHTVALUE, String.valueOf(rightValue));
  }

  @Override
  public void capture(PlanningEnvironment env, Element inputNode) {
    // The fields are parsed before super.capture is called. Each parse throws if its attribute is
    // missing or is not a whole number.
    columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
    leftValue = Long.valueOf(inputNode.attributeValue(ATTRIBUTE_LEFTVALUE));
    rightValue = Long.valueOf(inputNode.attributeValue(ATTRIBUTE_RIGHTVALUE));
    super.capture(env, inputNode);
  }
}
