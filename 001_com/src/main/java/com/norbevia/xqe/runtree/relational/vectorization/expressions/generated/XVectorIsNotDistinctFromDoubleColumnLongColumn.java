/*
 * Computes a null-safe equality flag for each live row between a double column on the left and a
 * long column on the right, writing 1 or 0 into a long output column. Each right value is widened
 * to double before ==, so the test runs in double precision. evaluate chooses a branch from three
 * things: which inputs may hold nulls, which ones repeat, and whether a selection list is in use.
 * It then fills the output only for the rows that branch covers. capture reloads the two input
 * positions from the attributes that dumpExtraInfo writes, while the output position comes only
 * from the constructor.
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

/**
 * Holds no per-batch state; evaluate reads everything it needs from the batch passed in.
 */
public class XVectorIsNotDistinctFromDoubleColumnLongColumn extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	/**
	 * Left operand position; the slot in batch.columns at this index must be a DoubleColumnVector
	 * or the cast in evaluate throws.
	 */
	private int colNum1;
    /**
     * Right operand position; this slot must hold a LongColumnVector, and its values are compared
     * as doubles.
     */
    private int colNum2;
    /**
     * Result column position, which must hold a LongColumnVector; capture leaves it unchanged.
     */
    private int outputColumnNo;

    public XVectorIsNotDistinctFromDoubleColumnLongColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
        colNum1 = inColNum1;
        colNum2 = inColNum2;
        outputColumnNo = inOutputColumnNo;
    }

    public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
        super.evaluate(context, batch);

        final int n = batch.size;

        // A zero-size batch returns at once and leaves the output column, including its
        // isRepeating flag, exactly as it was.
        if (n == 0) {
            return;
        }

		int[] selected = batch.selected;

        DoubleColumnVector inputColumnVector1 = (DoubleColumnVector) batch.columns[colNum1];
        LongColumnVector inputColumnVector2 = (LongColumnVector) batch.columns[colNum2];
        LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		
        boolean[] nullPos1 = inputColumnVector1.isNull;
        boolean[] nullPos2 = inputColumnVector2.isNull;
        double[] vector1 = inputColumnVector1.vector;
        // The right values stay long here; each == below promotes the long operand to double.
        long[] vector2 = inputColumnVector2.vector;
        long[] outputVector = outputColumnVector.vector;
        // Reset first so that only a both-repeating branch can set it back to true.
        outputColumnVector.isRepeating = false;

        if (inputColumnVector1.noNulls && inputColumnVector2.noNulls) {
            if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
                // Widening example: a right value of 9007199254740993 becomes 9007199254740992.0,
                // so it equals a left 9007199254740992.0 and gives 1 though the exact numbers
                // differ. Small values such as 7.0 and 7 match exactly, and a NaN on the left
                // never matches.
                if (vector1[0] == vector2[0]) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
				// Marking the output repeating makes slot 0 the answer for every row, so no other
				// slot is written.
				outputColumnVector.isRepeating = true;
            } else if (inputColumnVector1.isRepeating) {
                // With a selection list, only listed rows are computed; other output slots are not
                // overwritten.
                if (batch.selectedInUse) {
					int i, j;
					for (j = 0; j != n; j++) {
					     // For selected = {0, 3, 9} and n = 3, results land only in rows 0, 3 and
					     // 9.
					     i = selected[j];
					     if (vector1[0] == vector2[i]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				} else {
					int i;
					for (i = 0; i != n; i++) {
					     if (vector1[0] == vector2[i]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				}
            } else if (inputColumnVector2.isRepeating) {
                // The repeating right value in slot 0 is widened once per row and compared with
                // each left row.
                if (batch.selectedInUse) {
					int i, j;
					for (j = 0; j != n; j++) {
					     i = selected[j];
					     if (vector1[i] == vector2[0]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				} else {
					int i;
					for (i = 0; i != n; i++) {
					     if (vector1[i] == vector2[0]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				}
            } else {
                // Neither side repeats, so both inputs are read at the same row i.
                if (batch.selectedInUse) {
					int i, j;
					for (j = 0; j != n; j++) {
					     i = selected[j];
					     if (vector1[i] == vector2[i]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
                } else {
					int i;
					for (i = 0; i != n; i++) {
					     if (vector1[i] == vector2[i]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				}
            }
        } else if (inputColumnVector1.noNulls) {
            // The left never holds nulls here, so a null right row gives 0 and the && stops before
            // its stale value is compared.
            if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
                if (!nullPos2[0] && vector1[0] == vector2[0]) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
				outputColumnVector.isRepeating = true;
            } else if (inputColumnVector1.isRepeating) {
                if (batch.selectedInUse) {
					int i, j;
					for (j = 0; j != n; j++) {
					     i = selected[j];
					     if (!nullPos2[i] && vector1[0] == vector2[i]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				} else {
					int i;
					for (i = 0; i != n; i++) {
					     if (!nullPos2[i] && vector1[0] == vector2[i]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				}
            } else if (inputColumnVector2.isRepeating) {
                if (batch.selectedInUse) {
					int i, j;
					for (j = 0; j != n; j++) {
					     i = selected[j];
					     // If the repeating right slot is null, the test fails for every row and
					     // all selected rows get 0.
					     if (!nullPos2[0] && vector1[i] == vector2[0]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				} else {
					int i;
					for (i = 0; i != n; i++) {
					     if (!nullPos2[0] && vector1[i] == vector2[0]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				}
            } else {
                if (batch.selectedInUse) {
					int i, j;
					for (j = 0; j != n; j++) {
					     i = selected[j];
					     if (!nullPos2[i] && vector1[i] == vector2[i]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
                } else {
					int i;
					for (i = 0; i != n; i++) {
					     if (!nullPos2[i] && vector1[i] == vector2[i]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				}
            }
        } else if (inputColumnVector2.noNulls) {
            // The right never holds nulls here, so only the left null flag decides whether the
            // value test runs.
            if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
                if (!nullPos1[0] && vector1[0] == vector2[0]) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
				outputColumnVector.isRepeating = true;
            } else if (inputColumnVector1.isRepeating) {
                if (batch.selectedInUse) {
					int i, j;
					for (j = 0; j != n; j++) {
					     i = selected[j];
					     // A null in the repeating left slot gives 0 for every row.
					     if (!nullPos1[0] && vector1[0] == vector2[i]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				} else {
					int i;
					for (i = 0; i != n; i++) {
					     if (!nullPos1[0] && vector1[0] == vector2[i]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				}
            } else if (inputColumnVector2.isRepeating) {
                if (batch.selectedInUse) {
					int i, j;
					for (j = 0; j != n; j++) {
					     i = selected[j];
					     if (!nullPos1[i] && vector1[i] == vector2[0]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				} else {
					int i;
					for (i = 0; i != n; i++) {
					     if (!nullPos1[i] && vector1[i] == vector2[0]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				}
            } else {
                if (batch.selectedInUse) {
					int i, j;
					for (j = 0; j != n; j++) {
					     i = selected[j];
					     if (!nullPos1[i] && vector1[i] == vector2[i]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
                } else {
					int i;
					for (i = 0; i != n; i++) {
					     if (!nullPos1[i] && vector1[i] == vector2[i]) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				}
            }
        } else {  // Nulls are possible
            // When both sides may hold nulls, a row gives 1 only if both null flags agree and,
            // unless both are null, the left double equals the widened right long, so two nulls
            // always match whatever values are left in their slots.
            if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
                // Worked cases: a left null with a right null gives 1; a left 4.0 with a right
                // null gives 0; a left 4.0 with a right 4, both non-null, gives 1.
                if (nullPos1[0] == nullPos2[0] && (nullPos1[0] || vector1[0] == vector2[0])) {
                    outputVector[0] = 1;
                } else {
                    outputVector[0] = 0;
                }
				outputColumnVector.isRepeating = true;
            } else if (inputColumnVector1.isRepeating) {
                if (batch.selectedInUse) {
					int i, j;
					for (j = 0; j != n; j++) {
					     i = selected[j];
					     if (nullPos1[0] == nullPos2[i] && (nullPos1[0] || vector1[0] == vector2[i])) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				} else {
					int i;
					for (i = 0; i != n; i++) {
					     if (nullPos1[0] == nullPos2[i] && (nullPos1[0] || vector1[0] == vector2[i])) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				}
            } else if (inputColumnVector2.isRepeating) {
                if (batch.selectedInUse) {
					int i, j;
					for (j = 0; j != n; j++) {
					     i = selected[j];
					     // The repeating right supplies both its null flag and its value from slot
					     // 0 for each row i.
					     if (nullPos1[i] == nullPos2[0] && (nullPos1[i] || vector1[i] == vector2[0])) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				} else {
					int i;
					for (i = 0; i != n; i++) {
					     if (nullPos1[i] == nullPos2[0] && (nullPos1[i] || vector1[i] == vector2[0])) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
				}
            } else {
                if (batch.selectedInUse) {
					int i, j;
					for (j = 0; j != n; j++) {
					     i = selected[j];
					     if (nullPos1[i] == nullPos2[i] && (nullPos1[i] || vector1[i] == vector2[i])) {
					         outputVector[i] = 1;
					     } else {
					         outputVector[i] = 0;
					     }
					}
                } else {
					int i;
					for (i = 0; i != n; i++) {
					     if (nullPos1[i] == nullPos2[i] && (nullPos1[i] || vector1[i] == vector2[i])) {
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
	 * Returns the result column position set by the constructor.
	 */
	public int getColumnNo() {
		return outputColumnNo;
	}

    /**
     * Writes only the two input positions, under the names capture expects, and produces the same
     * output whatever includeRuntimeSpecifics is.
     */
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
    }

	/**
	 * Both input positions are parsed before super.capture runs; a missing or non-numeric
	 * attribute makes Integer.valueOf throw NumberFormatException.
	 */
	public void capture(PlanningEnvironment env, Element inputNode) {
		this.colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
		this.colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
		super.capture(env, inputNode);
	}

}
