/*
 * Evaluates a vectorized conditional over one row batch, writing a double output column. For each
 * active row, a long condition column picks either the matching long from a then column, widened
 * to double, or a fixed double else value. A condition counts as true only when it is non-null and
 * exactly 1, so null, 0, 2 and -1 all take the else value. A repeating condition is decided once
 * for the whole batch. Otherwise one of eight loops is chosen by four things: whether the
 * condition has nulls, whether the then column has nulls, whether the then column repeats, and
 * whether the batch uses a selection list.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIfExpressionLongColumnDoubleScalar extends XVectorExpression {
  private static final long serialVersionUID = 1L;

  /**
   * Index in batch.columns of the condition column; evaluate casts it to LongColumnVector, which
   * throws ClassCastException if the column is of another type.
   */
  private int columnNo;
  /**
   * Index of the then column, also cast to LongColumnVector.
   */
  private int thenColumnNo;
  /**
   * Constant written into every active row whose condition is not a non-null 1.
   */
  private double elseValue;
  /**
   * Index of the DoubleColumnVector that evaluate writes; getColumnNo returns it.
   */
  private int outputColumnNo;

  public XVectorIfExpressionLongColumnDoubleScalar(int inColumnNo, int inThenColumnNo, double inElseValue, int theOutputColumn) {
    columnNo = inColumnNo;
    thenColumnNo = inThenColumnNo;
    elseValue = inElseValue;
    outputColumnNo = theOutputColumn;
  } 

  /**
   * Leaves every column number at 0 and the else value at 0.0, so evaluate would read and write
   * column 0 for all three roles.
   */
  public XVectorIfExpressionLongColumnDoubleScalar() {}

  @Override
  public void evaluate(XDataContext context, XVectorRowBatch batch) {
    // The base step runs before the size check, so it is called even for an empty batch.
    super.evaluate(context, batch);

    int j;
    int n = batch.size;

    // An empty batch returns before any column is cast, so the output column's flags stay as they
    // were.
    if (n == 0) {
      return;
    }

    LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];
    LongColumnVector thenColumnVector = (LongColumnVector) batch.columns[thenColumnNo];
    DoubleColumnVector outputColVector = (DoubleColumnVector) batch.columns[outputColumnNo];
    long[] conditionVector = conditionColumnVector.vector;
    long[] thenVector = thenColumnVector.vector;
    double[] outputVector = outputColVector.vector;
    int[] selected = batch.selected;
    boolean[] conditionIsNull = conditionColumnVector.isNull;
    boolean[] thenValueIsNull = thenColumnVector.isNull;
    boolean[] outputIsNull = outputColVector.isNull;

    // Nulls can reach the output only from the then column, so its noNulls flag is copied. The
    // else branch below writes values but never null flags. Rows are written one by one, so
    // isRepeating is cleared.
    outputColVector.noNulls = thenColumnVector.noNulls;
    outputColVector.isRepeating = false;

    // A repeating condition stores its one value at index 0, and that value decides every row.
    // Example: a repeating 1 copies the then column through copySelected, honouring the selection
    // list. A repeating null or 0 instead passes elseValue to the output's fill.
    if (conditionColumnVector.isRepeating) {
      // Entry 0's null flag is checked only when the column reports nulls; a null entry counts as
      // false even if its stored value is 1.
      if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1) {
        thenColumnVector.copySelected(batch.selectedInUse, selected, n, outputColVector);
      } else {
        outputColVector.fill(elseValue);
      }
      return;
    }

    // The eight loops below differ only in which checks they need, so each row pays only for the
    // tests its column flags leave open.
    if (conditionColumnVector.noNulls) {
      if (thenColumnVector.noNulls) {
        // A repeating then column keeps its single value at index 0, so every true row reads
        // thenVector[0].
        if (thenColumnVector.isRepeating) {
          // With a selection list, only the n row numbers in selected[0..n-1] are visited; rows
          // not listed keep their old output.
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (conditionVector[i] == 1) {
                // The long is widened to double, so magnitudes above 2^53 are rounded to the
                // nearest representable double.
                outputVector[i] = thenVector[0];
              } else {
                outputVector[i] = elseValue;
              }
            }
          } else {
            // Without a selection list, rows 0 through n-1 are processed in order.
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
        // The then column has nulls, so true rows copy its null flag along with the value; else
        // rows leave outputIsNull unchanged.
        if (thenColumnVector.isRepeating) {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              if (conditionVector[i] == 1) {
                outputVector[i] = thenVector[0];
                // The single null flag at index 0 applies to every true row.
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
                // The null flag is taken from the same row index as the value.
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
      // The condition has nulls, so each row checks its null flag before its value. Example:
      // condition [1, 0, null, 2], then [10, 20, 30, 40] and elseValue 7.5 give [10.0, 7.5, 7.5,
      // 7.5].
      if (thenColumnVector.noNulls) {
        if (thenColumnVector.isRepeating) {
          if (batch.selectedInUse) {
            for(j = 0; j != n; j++) {
              int i = selected[j];
              // The null test comes first, so a null row whose stored value happens to be 1 still
              // takes the else branch.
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
        // Both inputs have nulls: the condition's flag gates the branch, and only the then branch
        // carries a null flag into the output.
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
   * Reports the output column, the one evaluate writes, not the condition column.
   */
  @Override
  public int getColumnNo() {
    return outputColumnNo;
  }

  /**
   * Attribute names used by dumpExtraInfo for the then column and else value; the other names are
   * written inline.
   */
  private final static String ATTRIBUTE_THENCOLUMNNO = "thenColumnNo";
  private final static String ATTRIBUTE_ELSEVALUE = "elseValue";

  /**
   * Emits the inherited data type and the four constructor settings as trace attributes. The
   * double else value is turned into text with String.valueOf, so 7.5 appears as "7.5".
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
