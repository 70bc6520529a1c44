package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This class provides a vectorized implementation for a <code>DATE - INTERVAL</code> operator.
 * <p>
 * <STRONG>Specialization</STRONG> is supported by the following data types:
 * <ul>
 * <li><code>LONG - IntervalColumnVector</code></li>
 * </ul>
 * <STRONG>Null Processing</STRONG>: Most vector expressions produce a NULL if any input column value is NULL. This class
 * follows that pattern.
 * <p>
 * <STRONG>isRepeating</STRONG>:
 * <ul>
 * <li><code>LONG - IntervalColumnVector</code>: Repeating will be true if the right-side operand is repeating.</li>
 * </ul>
 */
public class XVectorDateScalarSubtractIntervalColumn
    extends XVectorExpression
{
  private static final long serialVersionUID = 1L;

  /**
   * The date operand is fixed at construction; only the interval side varies per row.
   */
  private long value;
  private int columnNo;
  private int outputColumnNo;
  private TimestampUtil tsUtil = new TimestampUtil();

  public XVectorDateScalarSubtractIntervalColumn(long inValue, int inColumnNo, int inOutputColumnNo)
  {
    value = inValue;
    columnNo = inColumnNo;
    outputColumnNo = inOutputColumnNo;
  }

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch)
  {
    super.evaluate(context, batch);

    int n = batch.size;
    if (n == 0) {
      return;
    }

    // The casts assume the planner placed an interval vector at columnNo and a long vector at
    // outputColumnNo; any other vector type fails here with ClassCastException.
    IntervalColumnVector inputColumnVector = (IntervalColumnVector) batch.columns[columnNo];
    LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
    int[] selected = batch.selected;
    IntervalColumnVector.IntervalStruct[] vector = inputColumnVector.vector;
    // Null and repeating flags are copied before any row is written, so the output mirrors the
    // input's shape exactly.
    outputColumnVector.noNulls = inputColumnVector.noNulls;
    outputColumnVector.isRepeating = inputColumnVector.isRepeating;
    boolean[] inputIsNull = inputColumnVector.isNull;
    boolean[] outputIsNull = outputColumnVector.isNull;

    if (inputColumnVector.isRepeating) {
      // A repeating input is computed once into slot 0; readers of a repeating vector look only at
      // that entry.
      tsUtil.subtract(0, value, vector[0], outputColumnVector);

      // Pin isNull value.
      outputIsNull[0] = inputIsNull[0];
    } else if (inputColumnVector.noNulls) {
      if (batch.selectedInUse) {
        for (int j = 0; j != n; j++) {
          int i = selected[j];
          // With a selection vector, only the listed row indices are written; other output slots
          // keep whatever they held before.
          tsUtil.subtract(i, value, vector[i], outputColumnVector);
        }
      } else {
        for (int i = 0; i != n; i++) {
          tsUtil.subtract(i, value, vector[i], outputColumnVector);
        }
      }
    } else /* there are nulls in the inputColumnVector */
    {
      if (batch.selectedInUse) {
        for (int j = 0; j != n; j++) {
          int i = selected[j];
          // Null rows skip the subtraction, so their output slot holds stale data that must be
          // masked by isNull.
          if (!inputIsNull[i]) {
            tsUtil.subtract(i, value, vector[i], outputColumnVector);
          }
          // The null flag is copied for every selected row, null or not, so a flag left true from
          // an earlier batch is cleared.
          outputIsNull[i] = inputIsNull[i];
        }
      } else {
        for (int i = 0; i != n; i++) {
          if (!inputIsNull[i]) {
            tsUtil.subtract(i, value, vector[i], outputColumnVector);
          }
          outputIsNull[i] = inputIsNull[i];
        }
      }
    }
  }

  @Override
  public int getColumnNo()
  {
    return outputColumnNo;
  }

  @Override
  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics)
  {
    trace.attribute("value", String.valueOf(value));
    trace.attribute("columnNo", columnNo);
    trace.attribute("outputColumnNo", outputColumnNo);
    trace.attribute("dataType", dataType.toString());
  }
}
