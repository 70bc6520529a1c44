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
 * Vector filter expression "scalar >= column (decimal)". This is a generated class.
 * 
 */
public class XVectorFilterDecimalScalarGreaterThanOrEqualsDecimalColumn extends XVectorExpression {

  private static final long serialVersionUID = 1L;

  private int columnNo;
  private BigDecimal value;

  /**
   * Constructor.
   * 
   * @param inValue The value
   * @param inColNum The column
   */
  public XVectorFilterDecimalScalarGreaterThanOrEqualsDecimalColumn(final BigDecimal inValue, final int inColNum) {
    this.value = inValue;
    this.columnNo = inColNum;
  }

  /**
   * @see com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression#evaluate(com.norbevia.xqe.runtree.XDataContext,
   *      com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch)
   */
  @Override
  public void evaluate(final XDataContext context, final XVectorRowBatch batch) throws XQERuntimeException {
    super.evaluate(context, batch);

    // We do not need to do anything if the batch is empty
    int n = batch.size;
    if (n == 0) {
      return;
    }

    int[] selected = batch.selected;
    // A non-decimal column at columnNo fails this cast.
    DecimalColumnVector inputColVector = (DecimalColumnVector) batch.columns[this.columnNo];
    BigDecimal[] vector = inputColVector.vector;
    boolean[] nullPos = inputColVector.isNull;

    // handle the case where we do not have nulls
    if (inputColVector.noNulls) {
      if (inputColVector.isRepeating) {

        // (n2) we do not have nulls and every row has the same value
        if (this.value.compareTo(vector[0]) < 0) {
          batch.size = 0;
        }
      } else {
        if (batch.selectedInUse) {

          // (n3) we do not have nulls, every row has a different value, and we use the selected vector
          int newSize = 0;
          for (int j = 0; j < n; j++) {
            int i = selected[j];
            // Equal values pass because the test is inclusive.
            if (this.value.compareTo(vector[i]) >= 0) {
              // Overwriting selected is valid because newSize never passes j.
              selected[newSize++] = i;
            }
          }

          // An untouched batch keeps its size and selectedInUse unchanged.
          if (newSize < n) {
            // If some rows were rejected, set the new size
            batch.size = newSize;
            batch.selectedInUse = true;
          }
        } else {

          // (n4) we do not have nulls, every row has a different value, and we do not use the selected vector
          int newSize = 0;
          for (int i = 0; i < n; i++) {
            if (this.value.compareTo(vector[i]) >= 0) {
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
          if (this.value.compareTo(vector[0]) < 0) {
            batch.size = 0;
          }
        } else {
          // A repeating null means all rows are null, so the batch is emptied.
          batch.size = 0;
        }
      } else {
        // (n6) we can have nulls, every row has a different value

        if (batch.selectedInUse) {

          // (n7) we can have nulls, every row has a different value, and we use the selected vector
          int newSize = 0;
          for (int j = 0; j < n; j++) {
            int i = selected[j];
            // Nulls are rejected before their value is read.
            if (!nullPos[i] && (this.value.compareTo(vector[i]) >= 0)) {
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
            if (!nullPos[i] && (this.value.compareTo(vector[i]) >= 0)) {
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
    // value must parse as a BigDecimal, or this throws.
    value = new BigDecimal(inputNode.attributeValue("value"));
  }

}
