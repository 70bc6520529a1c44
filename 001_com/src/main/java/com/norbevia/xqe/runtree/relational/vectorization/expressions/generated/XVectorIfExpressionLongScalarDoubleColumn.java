/*
 * Evaluates a vectorized conditional over one row batch, writing a double output column. Rows
 * whose long condition is a non-null 1 get a fixed long then value, widened to double. Every other
 * row, including null, 0 or 3, copies the matching double from an else column. A repeating
 * condition chooses one branch for the whole batch. Otherwise eight loops cover the combinations
 * of condition nulls, else-column nulls, else-column repetition and selection-list use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIfExpressionLongScalarDoubleColumn extends XVectorExpression {
  private static final long serialVersionUID = 1L;

  /**
   * Condition column index; the column is cast to LongColumnVector, and any other type throws
   * ClassCastException.
   */
  private int columnNo;
  /**
   * Long constant used for every true row.
   */
  private long thenValue;
  /**
   * Index of the else column, cast to DoubleColumnVector.
   */
  private int elseColumnNo;
  /**
   * Index of the DoubleColumnVector that evaluate fills; getColumnNo returns it.
   */
  private int outputColumnNo;

  public XVectorIfExpressionLongScalarDoubleColumn(int inColumnNo, long inThenValue, int inElseColumnNo, int theOutputColumn) {
    columnNo = inColumnNo;
    thenValue = inThenValue;
    elseColumnNo = inElseColumnNo;
    outputColumnNo = theOutputColumn;
  } 

  /**
   * Fields stay at 0, so evaluate would use column 0 for the condition, else and output, with a
   * then value of 0.
   */
  public XVectorIfExpressionLongScalarDoubleColumn() {}

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) {
    // Runs before the empty-batch return, so the base step sees every batch.
    super.evaluate(context, batch);

    int j;
    int n = batch.size;

    // With no rows, nothing is cast and the output flags stay unchanged.
    if (n == 0) {
      return;
    }

    LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];
    DoubleColumnVector elseColumnVector = (DoubleColumnVector) batch.columns[elseColumnNo];
    DoubleColumnVector outputColVector = (DoubleColumnVector) batch.columns[outputColumnNo];
    long[] conditionVector = conditionColumnVector.vector;
    double[] elseVector = elseColumnVector.vector;
    double[] outputVector = outputColVector.vector;
    int[] selected = batch.selected;
    boolean[] conditionIsNull = conditionColumnVector.isNull;
    boolean[] elseValueIsNull = elseColumnVector.isNull;
    boolean[] outputIsNull = outputColVector.isNull;

    // Nulls can come only from the else column here, so the output takes its noNulls flag. The
    // then branch writes a value but no null flag. Rows are written individually, so isRepeating
    // is cleared.
    outputColVector.noNulls = elseColumnVector.noNulls;
    outputColVector.isRepeating = false;

    // A repeating condition's entry 0 decides all rows. Example: a repeating 1 passes thenValue to
    // the output's fill. A repeating 0 or null copies the else column through copySelected with
    // the selection list.
    if (conditionColumnVector.isRepeating) {
      // The null flag at 0 is consulted only if the column reports nulls; a null entry is false
      // even over a stored 1.
      if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1) {
        outputColVector.fill(thenValue);
      } else {
        elseColumnVector.copySelected(batch.selectedInUse, selected, n, outputColVector);
      }
      return;
    }

    // The eight loops below each skip the tests that the column flags already answer.
    if (conditionColumnVector.noNulls) {
      if (elseColumnVector.noNulls) {
        // A repeating else column keeps one value at index 0, which every false row copies.
        if (elseColumnVector.isRepeating) {
          // With a selection list, only selected[0..n-1] rows are written, and other rows keep
          // their old output.
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (conditionVector[i] == 1) {
                // thenValue is widened from long to double; magnitudes above 2^53 are rounded.
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[0];
              }
            }
          } else {
            // Without a selection list, rows 0 through n-1 are processed in order.
            for(int i = 0; i != n; i++) {
              if (conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[0];
              }
            }
          }
        } else {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[i];
              }
            }
          } else {
            for(int i = 0; i != n; i++) {
              if (conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[i];
              }
            }
          }
        }
      } else {
        // The else column may have nulls, so false rows copy its null flag with the value; true
        // rows leave outputIsNull unchanged.
        if (elseColumnVector.isRepeating) {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[0];
                // One null flag at index 0 covers every false row of the repeating else column.
                outputIsNull[i] = elseValueIsNull[0];
              }
            }
          } else {
            for(int i = 0; i != n; i++) {
              if (conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[0];
                outputIsNull[i] = elseValueIsNull[0];
              }
            }
          }
        } else {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[i];
                // The null flag is read from the same row as the else value.
                outputIsNull[i] = elseValueIsNull[i];
              }
            }
          } else {
            for(int i = 0; i != n; i++) {
              if (conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[i];
                outputIsNull[i] = elseValueIsNull[i];
              }
            }
          }
        }
      }
    } else {
      // The condition may have nulls, so each row tests its flag before its value. Example:
      // condition [1, 0, null, 3], thenValue 5 and else [1.5, 2.5, 3.5, 4.5] give [5.0, 2.5, 3.5,
      // 4.5].
      if (elseColumnVector.noNulls) {
        if (elseColumnVector.isRepeating) {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              // Testing the flag first sends a null row to the else column even when its stored
              // value is 1.
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[0];
              }
            }
          } else {
            for(int i = 0; i != n; i++) {
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[0];
              }
            }
          }
        } else {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[i];
              }
            }
          } else {
            for(int i = 0; i != n; i++) {
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[i];
              }
            }
          }
        }
      } else {
        // Both inputs may have nulls: the condition flag picks the branch, and only the else
        // branch copies a null flag.
        if (elseColumnVector.isRepeating) {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[0];
                outputIsNull[i] = elseValueIsNull[0];
              }
            }
          } else {
            for(int i = 0; i != n; i++) {
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[0];
                outputIsNull[i] = elseValueIsNull[0];
              }
            }
          }
        } else {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[i];
                outputIsNull[i] = elseValueIsNull[i];
              }
            }
          } else {
            for(int i = 0; i != n; i++) {
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenValue;
              } else {
                outputVector[i] = elseVector[i];
                outputIsNull[i] = elseValueIsNull[i];
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns the output column index, not the condition column.
   */
  @Override
  public int getColumnNo() {
    return outputColumnNo;
  }

  /**
   * Attribute names for the then value and else column in dumpExtraInfo; the other names are
   * inline.
   */
  private final static String ATTRIBUTE_THENVALUE = "thenValue";
  private final static String ATTRIBUTE_ELSECOLUMNNO = "elseColumnNo";

  /**
   * Writes the inherited data type and the four settings to the trace. The long then value is
   * written through String.valueOf, so 5 appears as "5".
   */
  @Override
  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
    trace.attribute("dataType", dataType.toString());
    trace.attribute("columnNo", columnNo);
    trace.attribute(ATTRIBUTE_THENVALUE, String.valueOf(thenValue));
    trace.attribute(ATTRIBUTE_ELSECOLUMNNO, elseColumnNo);
    trace.attribute("outputColumnNo", outputColumnNo);
  }
}
