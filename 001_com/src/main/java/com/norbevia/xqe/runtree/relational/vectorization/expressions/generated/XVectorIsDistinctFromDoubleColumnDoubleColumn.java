/*
 * Computes a null-aware "is distinct from" test between two double columns of a row batch and
 * writes 1 (distinct) or 0 (not distinct) into a long output column. evaluate picks one of four
 * null cases from the two noNulls flags, then one of three repeating cases, then a selected-row or
 * dense loop, so each comparison stays branch-light. When both inputs repeat, only slot 0 is
 * written and the output is marked repeating. dumpExtraInfo and capture form a pair: the first
 * writes the two input column numbers as trace attributes and the second reads them back.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorIsDistinctFromDoubleColumnDoubleColumn extends XVectorExpression {

  private static final long serialVersionUID = 1L;

  /**
   * Index into batch.columns of the left double input; capture may overwrite it from the
   * "leftColumnNo" attribute.
   */
  private int colNum1;
  private int colNum2;
  /**
   * Index of the LongColumnVector that receives the 1/0 results; getColumnNo reports it.
   */
  private int outputColumnNo;

  public XVectorIsDistinctFromDoubleColumnDoubleColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
    this.colNum1 = inColNum1;
    this.colNum2 = inColNum2;
    this.outputColumnNo = inOutputColumnNo;
  }


  /**
   * Each comparison uses Java's != on doubles, so a NaN on either side yields 1 (even NaN against
   * NaN), while 0.0 against -0.0 yields 0.
   */
  @Override
  public void evaluate(XDataContext inDynContext, XVectorRowBatch batch) throws XQERuntimeException {

    // The column arrays below are read only after this base-class call returns.
    super.evaluate(inDynContext, batch);

    int n = batch.size;

    // An empty batch returns before isRepeating on the output is touched, so that flag keeps
    // whatever value it had.
    if (n == 0) {

      //
      // No work to do.
      return;
    }


    // When selectedInUse is set, the first n entries hold the physical row positions to process;
    // results go to those same positions.
    int[] selected = batch.selected;
    DoubleColumnVector inputColumnVector1 = (DoubleColumnVector) batch.columns[this.colNum1];
    DoubleColumnVector inputColumnVector2 = (DoubleColumnVector) batch.columns[this.colNum2];
    // The casts require the batch layout to match: a column of another vector type here throws
    // ClassCastException.
    LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[this.outputColumnNo];
    boolean[] nullPos1 = inputColumnVector1.isNull;
    boolean[] nullPos2 = inputColumnVector2.isNull;
    double[] vector1 = inputColumnVector1.vector;
    double[] vector2 = inputColumnVector2.vector;
    long[] outputVector = outputColumnVector.vector;

    // Cleared up front so every loop path leaves a per-row output; only the three both-repeating
    // branches set it back to true before returning.
    outputColumnVector.isRepeating = false;
    if (inputColumnVector1.noNulls && inputColumnVector2.noNulls) {
      // Both sides hold one value for the whole batch, so one comparison in slot 0 stands for
      // every row. For example, 1.5 and 2.0 give outputVector[0] = 1.
      if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
        if (vector1[0] != vector2[0]) {
          outputVector[0] = 1;
        } else {
          outputVector[0] = 0;
        }
        outputColumnVector.isRepeating = true;
        return;
      } else if (inputColumnVector1.isRepeating) {
        // With a selection, only the listed rows are written; other slots of outputVector keep old
        // contents. j always matches i, so selected[i] is read.
        if (batch.selectedInUse) {
          int j = 0;
          for(int i = 0; i != n; i++) {
            int currRow = selected[j];
            if (vector1[0] != vector2[currRow]) {
              outputVector[currRow] = 1;
            } else {
              outputVector[currRow] = 0;
            }
            j++;
          }
        } else {
          // Dense path: rows 0 to n-1 are all live.
          for(int i = 0; i != n; i++) {
            if (vector1[0] != vector2[i]) {
              outputVector[i] = 1;
            } else {
              outputVector[i] = 0;
            }
          }
        }
      } else if (inputColumnVector2.isRepeating) {
        if (batch.selectedInUse) {
          int j = 0;
          for(int i = 0; i != n; i++) {
            int currRow = selected[j];
            if (vector1[currRow] != vector2[0]) {
              outputVector[currRow] = 1;
            } else {
              outputVector[currRow] = 0;
            }
            j++;
          }
        } else {
          for(int i = 0; i != n; i++) {
            if (vector1[i] != vector2[0]) {
              outputVector[i] = 1;
            } else {
              outputVector[i] = 0;
            }
          }
        }
      } else {
        if (batch.selectedInUse) {
          int j = 0;
          for(int i = 0; i != n; i++) {
            int currRow = selected[j];
            if (vector1[currRow] != vector2[currRow]) {
              outputVector[currRow] = 1;
            } else {
              outputVector[currRow] = 0;
            }
            j++;
          }
        } else {
          for(int i = 0; i != n; i++) {
            if (vector1[i] != vector2[i]) {
              outputVector[i] = 1;
            } else {
              outputVector[i] = 0;
            }
          }
        }
      }
    } else if (inputColumnVector1.noNulls) {
      // Only the right side can hold nulls here, and the left never does, so a null on the right
      // alone makes the row distinct. For example, left 2.5 with right null gives 1; left 2.5 with
      // right 2.5 gives 0.
      if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
        if (nullPos2[0] || vector1[0] != vector2[0]) {
          outputVector[0] = 1;
        } else {
          outputVector[0] = 0;
        }
        outputColumnVector.isRepeating = true;
        return;
      } else if (inputColumnVector1.isRepeating) {
        if (batch.selectedInUse) {
          int j = 0;
          for(int i = 0; i != n; i++) {
            int currRow = selected[j];
            if (nullPos2[currRow] || vector1[0] != vector2[currRow]) {
              outputVector[currRow] = 1;
            } else {
              outputVector[currRow] = 0;
            }
            j++;
          }
        } else {
          for(int i = 0; i != n; i++) {
            if (nullPos2[i] || vector1[0] != vector2[i]) {
              outputVector[i] = 1;
            } else {
              outputVector[i] = 0;
            }
          }
        }
      } else if (inputColumnVector2.isRepeating) {
        if (batch.selectedInUse) {
          int j = 0;
          for(int i = 0; i != n; i++) {
            int currRow = selected[j];
            if (nullPos2[0] || vector1[currRow] != vector2[0]) {
              outputVector[currRow] = 1;
            } else {
              outputVector[currRow] = 0;
            }
            j++;
          }
        } else {
          for(int i = 0; i != n; i++) {
            if (nullPos2[0] || vector1[i] != vector2[0]) {
              outputVector[i] = 1;
            } else {
              outputVector[i] = 0;
            }
          }
        }
      } else {
        if (batch.selectedInUse) {
          int j = 0;
          for(int i = 0; i != n; i++) {
            int currRow = selected[j];
            if (nullPos2[currRow] || vector1[currRow] != vector2[currRow]) {
              outputVector[currRow] = 1;
            } else {
              outputVector[currRow] = 0;
            }
            j++;
          }
        } else {
          for(int i = 0; i != n; i++) {
            if (nullPos2[i] || vector1[i] != vector2[i]) {
              outputVector[i] = 1;
            } else {
              outputVector[i] = 0;
            }
          }
        }
      }
    } else if (inputColumnVector2.noNulls) {
      // Mirror of the case above: the left side may be null and the right never is, so nullPos1
      // alone decides distinctness before any value is compared.
      if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
        if (nullPos1[0] || vector1[0] != vector2[0]) {
          outputVector[0] = 1;
        } else {
          outputVector[0] = 0;
        }
        outputColumnVector.isRepeating = true;
        return;
      } else if (inputColumnVector1.isRepeating) {
        if (batch.selectedInUse) {
          int j = 0;
          for(int i = 0; i != n; i++) {
            int currRow = selected[j];
            if (nullPos1[0] || vector1[0] != vector2[currRow]) {
              outputVector[currRow] = 1;
            } else {
              outputVector[currRow] = 0;
            }
            j++;
          }
        } else {
          for(int i = 0; i != n; i++) {
            if (nullPos1[0] || vector1[0] != vector2[i]) {
              outputVector[i] = 1;
            } else {
              outputVector[i] = 0;
            }
          }
        }
      } else if (inputColumnVector2.isRepeating) {
        if (batch.selectedInUse) {
          int j = 0;
          for(int i = 0; i != n; i++) {
            int currRow = selected[j];
            if (nullPos1[currRow] || vector1[currRow] != vector2[0]) {
              outputVector[currRow] = 1;
            } else {
              outputVector[currRow] = 0;
            }
            j++;
          }
        } else {
          for(int i = 0; i != n; i++) {
            if (nullPos1[i] || vector1[i] != vector2[0]) {
              outputVector[i] = 1;
            } else {
              outputVector[i] = 0;
            }
          }
        }
      } else {
        if (batch.selectedInUse) {
          int j = 0;
          for(int i = 0; i != n; i++) {
            int currRow = selected[j];
            if (nullPos1[currRow] || vector1[currRow] != vector2[currRow]) {
              outputVector[currRow] = 1;
            } else {
              outputVector[currRow] = 0;
            }
            j++;
          }
        } else {
          for(int i = 0; i != n; i++) {
            if (nullPos1[i] || vector1[i] != vector2[i]) {
              outputVector[i] = 1;
            } else {
              outputVector[i] = 0;
            }
          }
        }
      }
    } else {

      //
      // Handle case with nulls. Don't do function call since we're handling both nulls and non-nulls within the loop.
      //
      if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
        // When both slots are null the values underneath are not compared, so two nulls count
        // as not distinct.
        if (nullPos1[0] != nullPos2[0] || (!nullPos1[0] && vector1[0] != vector2[0])) {
          outputVector[0] = 1;
        } else {
          outputVector[0] = 0;
        }
        outputColumnVector.isRepeating = true;
        return;
      } else if (inputColumnVector1.isRepeating) {
        // Left repeats, right varies. Worked rows with left null: right null gives 0 and right 3.0
        // gives 1; with left 3.0: right 3.0 gives 0 and right null gives 1.
        if (batch.selectedInUse) {
          int j = 0;
          for(int i = 0; i != n; i++) {
            int currRow = selected[j];
            if (nullPos1[0] != nullPos2[currRow] || (!nullPos1[0] && vector1[0] != vector2[currRow])) {
              outputVector[currRow] = 1;
            } else {
              outputVector[currRow] = 0;
            }
            j++;
          }
        } else {
          for(int i = 0; i != n; i++) {
            if (nullPos1[0] != nullPos2[i] || (!nullPos1[0] && vector1[0] != vector2[i])) {
              outputVector[i] = 1;
            } else {
              outputVector[i] = 0;
            }
          }
        }
      } else if (inputColumnVector2.isRepeating) {
        if (batch.selectedInUse) {
          int j = 0;
          for(int i = 0; i != n; i++) {
            int currRow = selected[j];
            // The value test checks nullPos2[0] rather than nullPos1; it is reached only when both
            // null flags are equal, so either flag gives the same answer.
            if (nullPos1[currRow] != nullPos2[0] || (!nullPos2[0] && vector1[currRow] != vector2[0])) {
              outputVector[currRow] = 1;
            } else {
              outputVector[currRow] = 0;
            }
            j++;
          }
        } else {
          for(int i = 0; i != n; i++) {
            if (nullPos1[i] != nullPos2[0] || (!nullPos2[0] && vector1[i] != vector2[0])) {
              outputVector[i] = 1;
            } else {
              outputVector[i] = 0;
            }
          }
        }
      } else {
        if (batch.selectedInUse) {
          int j = 0;
          for(int i = 0; i != n; i++) {
            int currRow = selected[j];
            // General case: unequal null flags mean distinct outright; equal flags compare values
            // only when the left, and so both, are non-null.
            if (nullPos1[currRow] != nullPos2[currRow] || (!nullPos1[currRow] && vector1[currRow] != vector2[currRow])) {
              outputVector[currRow] = 1;
            } else {
              outputVector[currRow] = 0;
            }
            j++;
          }
        } else {
          for(int i = 0; i != n; i++) {
            if (nullPos1[i] != nullPos2[i] || (!nullPos1[i] && vector1[i] != vector2[i])) {
              outputVector[i] = 1;
            } else {
              outputVector[i] = 0;
            }
          }
        }
      }
    }
  }

  /**
   * Consumers of this expression read its result from this column index.
   */
  @Override
  public int getColumnNo() {
    return outputColumnNo;
  }


  /**
   * isRuntimeCompilation is not consulted, and only the two input column numbers are recorded; the
   * output column number is not written.
   */
  @Override
  public void dumpExtraInfo(XQETrace xqeTrace, boolean isRuntimeCompilation) {

    //
    // Dump leftColumnNo, rightColumnNo for this operation by creating attributes in the XML.
    //
    xqeTrace.attribute("leftColumnNo", colNum1);
    xqeTrace.attribute("rightColumnNo", colNum2);
  }

  /**
   * attributeValue returns null for an absent attribute, and Integer.valueOf then throws
   * NumberFormatException, so both attributes must be present. outputColumnNo is not read here and
   * keeps its constructor value.
   */
  @Override
  public void capture(PlanningEnvironment inEnvironment, Element currentNode) {

    //
    // Read from the currentNode the leftColumnNo and rightColumnNo that was dumped for the expression.
    //
    this.colNum1 = Integer.valueOf( currentNode.attributeValue("leftColumnNo"));
    this.colNum2 = Integer.valueOf( currentNode.attributeValue("rightColumnNo"));
    // Runs after both input column numbers are restored from the node.
    super.capture(inEnvironment, currentNode);
  }
}
