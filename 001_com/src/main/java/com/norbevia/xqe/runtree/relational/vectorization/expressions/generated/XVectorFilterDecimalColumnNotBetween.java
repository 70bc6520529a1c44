package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * Vector filter expression "column NOT BETWEEN left AND right". This is a generated class.
 */
public class XVectorFilterDecimalColumnNotBetween extends XVectorExpression {

  private static final long serialVersionUID = 1L;

  private int columnNo;
  private BigDecimal leftValue;
  private BigDecimal rightValue;

  private static final String ATTRIBUTE_LEFTVALUE  = "leftValue";
  private static final String ATTRIBUTE_RIGHTVALUE = "rightValue";

  /**
   * Constructor.
   * 
   * @param theColumnNo The column to test
   * @param theLeftValue The left (lower) bound
   * @param theRightValue The right (upper) bound
   */
  public XVectorFilterDecimalColumnNotBetween(final int theColumnNo, final Number theLeftValue, final Number theRightValue) {
    columnNo = theColumnNo;
    // The bounds are normalised to BigDecimal once here so each row needs only compareTo calls;
    // leftValue is expected to be the lower bound.
    leftValue = DecimalUtil.getDecimalValue(theLeftValue);
    rightValue = DecimalUtil.getDecimalValue(theRightValue);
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
    // The returned collator is not used by this decimal comparison.
    context.getLocalCollator();

    int[] sel = batch.selected;

    // The column at columnNo must hold a DecimalColumnVector, or this cast throws
    // ClassCastException.
    DecimalColumnVector inputColumnVector = (DecimalColumnVector) batch.columns[columnNo];
    boolean[] nulls = inputColumnVector.isNull;
    BigDecimal[] vector = inputColumnVector.vector;

    // handle the case where we do not have nulls
    if (inputColumnVector.noNulls) {
      if (inputColumnVector.isRepeating) {

        // (b2) we do not have nulls and every row has the same value
        if (vector[0].compareTo(leftValue) >= 0 && vector[0].compareTo(rightValue) <= 0) {
          batch.size = 0;
        }
      } else if (batch.selectedInUse) {

        // (b3) we do not have nulls, every row has a different value, and we use the selected vector

        int newSize = 0;
        for (int j = 0; j < n; j++) {
          int i = sel[j];
          // A row passes only when strictly below left or strictly above right, so a value equal
          // to either bound is rejected.
          if (vector[i].compareTo(leftValue) < 0 || vector[i].compareTo(rightValue) > 0) {
            // Compacting in place is valid because newSize never exceeds j, so a slot is
            // overwritten only after it has been read.
            sel[newSize++] = i;
          }
        }
        // When every row passed, the batch is left untouched, which keeps selectedInUse false for
        // unfiltered batches.
        if (newSize < n) {
          // If some rows were rejected, set the new size
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      } else {

        // (b4) we do not have nulls, every row has a different value, and we do not use the selected vector

        int newSize = 0;
        for (int i = 0; i < n; i++) {
          if (vector[i].compareTo(leftValue) < 0 || vector[i].compareTo(rightValue) > 0) {
            // This writes row indices into sel even when selectedInUse was false; the array must
            // hold at least n entries.
            sel[newSize++] = i;
          }
        }
        if (newSize < n) {
          // If some rows were rejected, set the new size
          batch.size = newSize;
          batch.selectedInUse = true;
        }
      }
    } else {
      // handle the case where we do have nulls for the column

      if (inputColumnVector.isRepeating) {
        // (n2) we have nulls, and every row has the same value

        if (!nulls[0]) {
          if (vector[0].compareTo(leftValue) >= 0 && vector[0].compareTo(rightValue) <= 0) {
            batch.size = 0;
          }
        } else {
          // A null under a repeating vector means every row is null, and a null never satisfies
          // NOT BETWEEN.
          batch.size = 0;
        }
      } else {
        // (n3) we have nulls, every row has a different value

        if (batch.selectedInUse) {

          // (n5) we have nulls, every row has a different value, and we use the selected vector

          int newSize = 0;
          for (int j = 0; j < n; j++) {
            int i = sel[j];
            // Null rows are dropped before their value is compared, so the null slot's BigDecimal
            // is never read.
            if (!nulls[i] && (vector[i].compareTo(leftValue) < 0 || vector[i].compareTo(rightValue) > 0)) {
              sel[newSize++] = i;
            }
          }

          if (newSize < n) {
            // If some rows were rejected, set the new size
            batch.size = newSize;
            batch.selectedInUse = true;
          }
        } else {
          // (n6) we have nulls, every row has a different value, and we do not use the selected vector

          int newSize = 0;
          for (int i = 0; i < n; i++) {
            if(!nulls[i] && (vector[i].compareTo(leftValue) < 0 || vector[i].compareTo(rightValue) > 0)) {
              sel[newSize++] = i;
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
    trace.attribute("leftValue", leftValue.toString());
    trace.attribute("rightValue", rightValue.toString());
  }
  @Override
  public void capture(PlanningEnvironment env, Element inputNode) {
    columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
    leftValue = new BigDecimal(inputNode.attributeValue("leftValue"));
    rightValue = new BigDecimal(inputNode.attributeValue("rightValue"));
    // The fields are set before the superclass capture runs; columnNo, leftValue and rightValue
    // must all be present as attributes, or parsing throws.
    super.capture(env, inputNode);
  }
}
