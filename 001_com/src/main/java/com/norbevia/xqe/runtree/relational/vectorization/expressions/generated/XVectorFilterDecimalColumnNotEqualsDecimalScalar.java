package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * Vector filter expression "column != scalar (decimal)". This is a generated class.
 */
public class XVectorFilterDecimalColumnNotEqualsDecimalScalar extends XVectorExpression {

  private static final long serialVersionUID = 1L;

  private int columnNo;
  private BigDecimal value;

  /**
   * Constructor.
   * 
   * @param inColNum The column to test
   * @param inValue The value
   */
  public XVectorFilterDecimalColumnNotEqualsDecimalScalar(final int inColNum, final BigDecimal inValue) {
    this.columnNo = inColNum;
    this.value = inValue;
  }

  /**
   * Constructor.
   */
  public XVectorFilterDecimalColumnNotEqualsDecimalScalar() {

  }

  /**
   * @see com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression#evaluate(com.norbevia.xqe.runtree.XDataContext,
   *      com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch)
   */
  @Override
  public void evaluate(final XDataContext context, final XVectorRowBatch batch) throws XQERuntimeException {
    super.evaluate(context, batch);
    int n = batch.size;

    // We do not need to do anything if the batch is empty
    if (n == 0) {
      return;
    }

    int[] selected = batch.selected;
    // columnNo must name a DecimalColumnVector column; a different vector type fails the cast.
    DecimalColumnVector inputColVector = (DecimalColumnVector) batch.columns[this.columnNo];
    BigDecimal[] vector = inputColVector.vector;
    boolean[] nullPos = inputColVector.isNull;

    // handle the case where we do not have nulls
    if (inputColVector.noNulls) {
      if (inputColVector.isRepeating) {

        // (n2) we do not have nulls and every row has the same value
        // nulls do not happen in this branch. So we check if the value qualifies.
        if (vector[0].compareTo(this.value) == 0) { // note, the value != 0 condition is changed to value == 0
          // value does not qualify, batch size becomes zero
          batch.size = 0;
        }
      } else {
        if (batch.selectedInUse) {

          // (n3) we do not have nulls, every row has a different value, and we use the selected vector
          int newSize = 0;
          for (int j = 0; j < n; j++) {
            int i = selected[j];
            if (vector[i].compareTo(this.value) != 0) {
              // In-place compaction is valid because newSize never runs ahead of j.
              selected[newSize++] = i;
            }
          }

          // If no row was rejected, size and selectedInUse stay as they came in.
          if (newSize < n) {
            // If some rows were rejected, set the new size
            batch.size = newSize;
            batch.selectedInUse = true;
          }
        } else {

          // (n4) we do not have nulls, every row has a different value, and we do not use the selected vector
          int newSize = 0;
          for (int i = 0; i < n; i++) {
            if (vector[i].compareTo(this.value) != 0) {
              // Qualifying row indices are written into selected even when it was not in use
              // before, so it must hold at least n entries.
              selected[newSize++] = i;
            }
          }
          if (newSize < n) {
            // If some rows were rejected, set the new size
            batch.size = newSize;
            batch.selectedInUse = true;
          }
        }
      }
    } else {

      // handle the case where we do have nulls for the column
      if (inputColVector.isRepeating) {
        // (n5) we can have nulls, and every row has the same value
        // nulls do not qualify. Also means filter does not qualify
        if (!nullPos[0]) {
          if (vector[0].compareTo(this.value) == 0) { // note, the value != 0 condition is changed to value == 0
            // value does not qualify, batch size becomes zero
            batch.size = 0;
          }
        } else {
          // A null under a repeating vector means all rows are null; null != value is unknown, so
          // nothing qualifies.
          batch.size = 0;
        }
      } else {
        // (n6) we can have nulls, every row has a different value

        if (batch.selectedInUse) {

          // (n7) we can have nulls, every row has a different value, and we use the selected vector
          int newSize = 0;
          for (int j = 0; j < n; j++) {
            int i = selected[j];
            // The null test runs first so a null slot's value is never compared.
            if (!nullPos[i] && (vector[i].compareTo(this.value) != 0)) {
              selected[newSize++] = i;
            }
          }

          if (newSize < n) {
            // If some rows were rejected, set the new size
            batch.size = newSize;
            batch.selectedInUse = true;
          }
        } else {

          // (n8) we can have nulls, every row has a different value, and we do not use the selected vector
          int newSize = 0;
          for (int i = 0; i < n; i++) {
            if (!nullPos[i] && (vector[i].compareTo(this.value) != 0)) {
              selected[newSize++] = i;
            }
          }

          if (newSize < n) {
            // If some rows were rejected, set the new size
            batch.size = newSize;
            batch.selectedInUse = true;
          }
        }
      }
    }
  }

  @Override
  public void dumpExtraInfo(final XQETrace trace, final boolean includeRuntimeSpecifics) {
    trace.attribute("columnNo", columnNo);
    trace.attribute("value", String.valueOf(value));
  }

  @Override
  public void capture(PlanningEnvironment env, Element inputNode) {
    super.capture(env, inputNode);
    columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    // The attribute must parse as a BigDecimal, or NumberFormatException is thrown; the superclass
    // capture runs first.
    value = new BigDecimal(inputNode.attributeValue("value"));
  }
}
