/*
 * Evaluates a vectorized conditional over one row batch, writing a long output column. A long
 * condition column picks, row by row, the then column's long or a fixed long else value, with no
 * conversion. A row is true only when its condition is non-null and equals exactly 1. Anything
 * else, including null, 0 or 5, selects the else value. A repeating condition settles the whole
 * batch in one step. Other batches run one of eight loops chosen by the null and repeating flags
 * of the inputs and by whether a selection list is in use.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIfExpressionLongColumnLongScalar extends XVectorExpression {
  private static final long serialVersionUID = 1L;

  /**
   * Condition column index; evaluate casts that column to LongColumnVector and fails with
   * ClassCastException for any other type.
   */
  private int columnNo;
  /**
   * Then column index, read as a LongColumnVector.
   */
  private int thenColumnNo;
  /**
   * Long written to each active row whose condition is not a non-null 1.
   */
  private long elseValue;
  /**
   * Output column index, also cast to LongColumnVector and returned by getColumnNo.
   */
  private int outputColumnNo;

  public XVectorIfExpressionLongColumnLongScalar(int inColumnNo, int inThenColumnNo, long inElseValue, int theOutputColumn) {
    columnNo = inColumnNo;
    thenColumnNo = inThenColumnNo;
    elseValue = inElseValue;
    outputColumnNo = theOutputColumn;
  } 

  /**
   * Every index stays 0 and the else value 0, so evaluate would use column 0 as condition, then
   * and output alike.
   */
  public XVectorIfExpressionLongColumnLongScalar() {}

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) {
    // Called before the empty-batch check, so the base step runs for every batch.
    super.evaluate(context, batch);

    int j;
    int n = batch.size;

    // With zero rows nothing is cast or written, and the output flags keep their prior state.
    if (n == 0) {
      return;
    }

    LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];
    LongColumnVector thenColumnVector = (LongColumnVector) batch.columns[thenColumnNo];
    LongColumnVector outputColVector = (LongColumnVector) batch.columns[outputColumnNo];
    long[] conditionVector = conditionColumnVector.vector;
    long[] thenVector = thenColumnVector.vector;
    long[] outputVector = outputColVector.vector;
    int[] selected = batch.selected;
    boolean[] conditionIsNull = conditionColumnVector.isNull;
    boolean[] thenValueIsNull = thenColumnVector.isNull;
    boolean[] outputIsNull = outputColVector.isNull;

    // Only the then branch can produce a null, so the output inherits the then column's noNulls.
    // The else branch sets values only. Output is built per row, so isRepeating is cleared.
    outputColVector.noNulls = thenColumnVector.noNulls;
    outputColVector.isRepeating = false;

    // When the condition repeats, its index-0 entry stands for all rows, and one branch is applied
    // to the whole batch. Example: a repeating 1 sends the then column to copySelected with the
    // selection list. A repeating 0 or null passes elseValue to the output's fill.
    if (conditionColumnVector.isRepeating) {
      // The null flag at 0 is read only when the column says it has nulls; a null counts as false
      // even over a stored 1.
      if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1) {
        thenColumnVector.copySelected(batch.selectedInUse, selected, n, outputColVector);
      } else {
        outputColVector.fill(elseValue);
      }
      return;
    }

    // Each of the eight loops below tests only what the column flags have not already settled.
    if (conditionColumnVector.noNulls) {
      if (thenColumnVector.noNulls) {
        // A repeating then column holds one value at index 0, which every true row copies.
        if (thenColumnVector.isRepeating) {
          // With a selection list, only the row numbers in selected[0..n-1] are written; other
          // rows keep their previous output.
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (conditionVector[i] == 1) {
                outputVector[i] = thenVector[0];
              } else {
                outputVector[i] = elseValue;
              }
            }
          } else {
            // No selection list: rows 0 to n-1 in order.
            for(int i = 0; i != n; i++) {
              if (conditionVector[i] == 1) {
                outputVector[i] = thenVector[0];
              } else {
                outputVector[i] = elseValue;
              }
            }
          }
        } else {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (conditionVector[i] == 1) {
                outputVector[i] = thenVector[i];
              } else {
                outputVector[i] = elseValue;
              }
            }
          } else {
            for(int i = 0; i != n; i++) {
              if (conditionVector[i] == 1) {
                outputVector[i] = thenVector[i];
              } else {
                outputVector[i] = elseValue;
              }
            }
          }
        }
      } else {
        // The then column may have nulls, so true rows copy its null flag too; else rows do not
        // touch outputIsNull.
        if (thenColumnVector.isRepeating) {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (conditionVector[i] == 1) {
                outputVector[i] = thenVector[0];
                // The flag at index 0 is shared by all rows of the repeating then column.
                outputIsNull[i] = thenValueIsNull[0];
              } else {
                outputVector[i] = elseValue;
              }
            }
          } else {
            for(int i = 0; i != n; i++) {
              if (conditionVector[i] == 1) {
                outputVector[i] = thenVector[0];
                outputIsNull[i] = thenValueIsNull[0];
              } else {
                outputVector[i] = elseValue;
              }
            }
          }
        } else {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (conditionVector[i] == 1) {
                outputVector[i] = thenVector[i];
                // The null flag comes from the same row as the value.
                outputIsNull[i] = thenValueIsNull[i];
              } else {
                outputVector[i] = elseValue;
              }
            }
          } else {
            for(int i = 0; i != n; i++) {
              if (conditionVector[i] == 1) {
                outputVector[i] = thenVector[i];
                outputIsNull[i] = thenValueIsNull[i];
              } else {
                outputVector[i] = elseValue;
              }
            }
          }
        }
      }
    } else {
      // The condition may have nulls, so its flag is tested before its value. Example: condition
      // [1, null, 0, 1], then [4, 5, 6, 7] and elseValue -1 give [4, -1, -1, 7].
      if (thenColumnVector.noNulls) {
        if (thenColumnVector.isRepeating) {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              // The null test runs first, so a null row holding a stored 1 still takes the else
              // value.
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenVector[0];
              } else {
                outputVector[i] = elseValue;
              }
            }
          } else {
            for(int i = 0; i != n; i++) {
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenVector[0];
              } else {
                outputVector[i] = elseValue;
              }
            }
          }
        } else {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenVector[i];
              } else {
                outputVector[i] = elseValue;
              }
            }
          } else {
            for(int i = 0; i != n; i++) {
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenVector[i];
              } else {
                outputVector[i] = elseValue;
              }
            }
          }
        }
      } else {
        // Both inputs may have nulls: the condition flag chooses the branch, and only the then
        // branch copies a null flag.
        if (thenColumnVector.isRepeating) {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenVector[0];
                outputIsNull[i] = thenValueIsNull[0];
              } else {
                outputVector[i] = elseValue;
              }
            }
          } else {
            for(int i = 0; i != n; i++) {
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenVector[0];
                outputIsNull[i] = thenValueIsNull[0];
              } else {
                outputVector[i] = elseValue;
              }
            }
          }
        } else {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenVector[i];
                outputIsNull[i] = thenValueIsNull[i];
              } else {
                outputVector[i] = elseValue;
              }
            }
          } else {
            for(int i = 0; i != n; i++) {
              if (!conditionIsNull[i] && conditionVector[i] == 1) {
                outputVector[i] = thenVector[i];
                outputIsNull[i] = thenValueIsNull[i];
              } else {
                outputVector[i] = elseValue;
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
   * Attribute names for the then column and else value in dumpExtraInfo; the remaining names are
   * inline literals.
   */
  private final static String ATTRIBUTE_THENCOLUMNNO = "thenColumnNo";
  private final static String ATTRIBUTE_ELSEVALUE = "elseValue";

  /**
   * Writes the inherited data type and the four settings to the trace. The long else value becomes
   * text through String.valueOf, so -1 is written as "-1".
   */
  @Override
  public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
    trace.attribute("dataType", dataType.toString());
    trace.attribute("columnNo", columnNo);
    trace.attribute(ATTRIBUTE_THENCOLUMNNO, thenColumnNo);
    trace.attribute(ATTRIBUTE_ELSEVALUE, String.valueOf(elseValue));
    trace.attribute("outputColumnNo", outputColumnNo);
  }
}
