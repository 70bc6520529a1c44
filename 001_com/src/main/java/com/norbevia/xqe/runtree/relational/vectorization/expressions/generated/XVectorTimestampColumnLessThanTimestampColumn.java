/*
 * Compares two timestamp columns of a row batch row by row and writes 1 to a long output column
 * where the left value compares below the right one, else 0. The three column indexes come from
 * the constructor or from capture, and evaluate uses them to fetch the vectors from the batch.
 * evaluate then picks a loop from whether each input has nulls, whether each input is repeating,
 * and whether the batch's selection is in use. Rows where either side is null get 0 in the value
 * array rather than a null output. dumpExtraInfo and capture use the same three attribute names.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Holds only three column indexes, and evaluate never changes them; all row data lives in the
 * batch passed to evaluate.
 */
public class XVectorTimestampColumnLessThanTimestampColumn extends XVectorExpression {
	private static final long serialVersionUID = 1L;

	/**
	 * Index into batch.columns of the left operand; that slot must hold a TimestampColumnVector or
	 * the cast in evaluate throws ClassCastException.
	 */
	private int colNum1;
	/**
	 * Index into batch.columns of the right operand, with the same TimestampColumnVector
	 * requirement as the left.
	 */
	private int colNum2;
	/**
	 * Index of the LongColumnVector that receives the 0/1 results; getColumnNo returns it.
	 */
	private int outputColumnNo;

	/**
	 * Takes the left, right and output indexes in that order and checks none of them, so a bad
	 * index only shows up in evaluate as an ArrayIndexOutOfBoundsException.
	 */
	public XVectorTimestampColumnLessThanTimestampColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
		colNum1 = inColNum1;
		colNum2 = inColNum2;
		outputColumnNo = inOutputColumnNo;
	}

        @Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		super.evaluate(context, batch);

		int n = batch.size;
		// An empty batch returns before any write, so the output column keeps even its old
		// isRepeating flag.
		if (n == 0) {
			return;
		}

		// When batch.selectedInUse is set, the first n entries of this array are the row positions
		// to process; otherwise rows 0 to n-1 are processed.
		int[] selected = batch.selected;

		TimestampColumnVector inputColumnVector1 = (TimestampColumnVector) batch.columns[colNum1];
		TimestampColumnVector inputColumnVector2 = (TimestampColumnVector) batch.columns[colNum2];
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];

		// Each isNull array is read only in branches where that side's noNulls flag is false.
		boolean[] nullPos1 = inputColumnVector1.isNull;
		boolean[] nullPos2 = inputColumnVector2.isNull;
		TimestampColumnVector.UnixTimestamp[] vector1 = inputColumnVector1.vector;
		TimestampColumnVector.UnixTimestamp[] vector2 = inputColumnVector2.vector;
		long[] outputVector = outputColumnVector.vector;


        // Cleared first, so each branch that writes only entry 0 has to set it back to true, while
        // the per-row loops leave it false.
        outputColumnVector.isRepeating = false;
        // Neither side can hold nulls here, so no isNull array is consulted.
        if (inputColumnVector1.noNulls && inputColumnVector2.noNulls) {
            // Both sides repeat, so one compare of entry 0 stands for every row: if the left's
            // entry 0 compares below the right's, outputVector[0] becomes 1 and, with isRepeating
            // true, all n rows read as 1.
            if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
                if (vector1[0].compareTo(vector2[0]) < 0) {
                    outputVector[0] = 1L ;
                } else {
                    outputVector[0] = 0L;
                }
                outputColumnVector.isRepeating = true;
            } else if (inputColumnVector1.isRepeating) {
                // With a selection such as selected = {2, 5} and n = 2, only outputVector[2] and
                // outputVector[5] are written, and every other entry keeps its earlier value.
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (vector1[0].compareTo(vector2[i]) < 0) {
                            outputVector[i] = 1L ;
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        if (vector1[0].compareTo(vector2[i]) < 0) {
                            outputVector[i] = 1L ;
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                }
            } else if (inputColumnVector2.isRepeating) {
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (vector1[i].compareTo(vector2[0]) < 0) {
                            outputVector[i] = 1L ;
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        if (vector1[i].compareTo(vector2[0]) < 0) {
                            outputVector[i] = 1L ;
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                }
            } else {
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (vector1[i].compareTo(vector2[i]) < 0) {
                            outputVector[i] = 1L ;
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                } else {
                    for (int i = 0; i != n; i++) {
                        if (vector1[i].compareTo(vector2[i]) < 0) {
                            outputVector[i] = 1L ;
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                }
            }
        } else if (inputColumnVector1.noNulls) {
            // Only the right side may hold nulls in this block; a null right value gives 0, the
            // same result as a false comparison.
            if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
                outputColumnVector.isRepeating = true;
                // The null flag is tested first, so a null right value gives 0 without any
                // compare.
                if (!nullPos2[0] && vector1[0].compareTo(vector2[0]) < 0) {
                    outputVector[0] = 1L ;
                } else {
                    outputVector[0] = 0L;
                }
            } else if (inputColumnVector1.isRepeating) {
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (!nullPos2[i]) {
                            if (vector1[0].compareTo(vector2[i]) < 0) {
                                outputVector[i] = 1L ;
                            } else {
                                outputVector[i] = 0L;
                            }
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos2[i]) {
                            if (vector1[0].compareTo(vector2[i]) < 0) {
                                outputVector[i] = 1L ;
                            } else {
                                outputVector[i] = 0L;
                            }
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                }
            } else if (inputColumnVector2.isRepeating) {

                // inputColumnVector1 is not repeating and inputColumnVector2 is repeating
                if (nullPos2[0]) {
                    // A repeating right side that is null makes every row 0, so a single repeating
                    // 0 is written and the method returns before any loop.
                    outputVector[0] = 0L;
                    outputColumnVector.isRepeating = true;
                    return;
                }

                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (vector1[i].compareTo(vector2[0]) < 0) {
                            outputVector[i] = 1L ;
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                } else {
                   for(int i = 0; i != n; i++) {
                        if (vector1[i].compareTo(vector2[0]) < 0) {
                            outputVector[i] = 1L ;
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                }
            } else {

                // inputColumnVector1 and inputColumnVector2 is not repeating
                if (batch.selectedInUse) {
                    // Neither side repeats here, so each row checks the right side's null flag
                    // before comparing.
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (!nullPos2[i]) {
                            if (vector1[i].compareTo(vector2[i]) < 0) {
                                outputVector[i] = 1L ;
                            } else {
                                outputVector[i] = 0L;
                            }
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                } else {
                    for(int i = 0; i < n; i++) {
                        if (!nullPos2[i]) {
                            if(vector1[i].compareTo(vector2[i]) < 0) {
                                outputVector[i] = 1L ;
                            } else {
                                outputVector[i] = 0L;
                            }
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                }
            }
        } else if (inputColumnVector2.noNulls) {
            // This block is the mirror of the previous one: only the left side may hold nulls.
            if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
                // A null repeating left value makes the whole output a repeating 0, and the method
                // returns early.
                if (nullPos1[0]) {
                    outputVector[0] = 0L;
                    outputColumnVector.isRepeating = true;
                    return;
                }

                if (vector1[0].compareTo(vector2[0]) < 0) {
                    outputVector[0] = 1L ;
                } else {
                    outputVector[0] = 0L;
                }
                outputColumnVector.isRepeating = true;
            } else if (inputColumnVector1.isRepeating) {

                // inputColumnVector1 is repeating and inputColumnVector2 is not repeating
                if (nullPos1[0]) {
                    outputVector[0] = 0L;
                    outputColumnVector.isRepeating = true;
                    return;
                }
                // Past the early return the repeating left value is known to be non-null, so these
                // loops compare without reading nullPos1.
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (vector1[0].compareTo(vector2[i]) < 0) {
                            outputVector[i] = 1L ;
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (vector1[0].compareTo(vector2[i]) < 0) {
                            outputVector[i] = 1L ;
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                }
            } else if (inputColumnVector2.isRepeating) {
                // The left side varies and may hold nulls, while the right side repeats with no
                // nulls, so each row checks only nullPos1[i].
                if (batch.selectedInUse) {

                    // inputColumnVector1 is not repeating and inputColumnVector2 is repeating
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (!nullPos1[i]) {
                            if (vector1[i].compareTo(vector2[0]) < 0) {
                                outputVector[i] = 1L ;
                            } else {
                                outputVector[i] = 0L;
                            }
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos1[i]) {
                            if (vector1[i].compareTo(vector2[0]) < 0) {
                                outputVector[i] = 1L ;
                            } else {
                                outputVector[i] = 0L;
                            }
                         } else {
                            outputVector[i] = 0L;
                        }
                    }
                }
            } else {

                // inputColumnVector1 is not repeating and inputColumnVector2 is not repeating
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (!nullPos1[i]) {
                            if (vector1[i].compareTo(vector2[i]) < 0) {
                                outputVector[i] = 1L ;
                            } else {
                                outputVector[i] = 0L;
                            }
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                } else {
                    for(int i = 0; i < n; i++) {
                    if (!nullPos1[i]) {
                        if(vector1[i].compareTo(vector2[i]) < 0) {
                            outputVector[i] = 1L ;
                        } else {
                            outputVector[i] = 0L;
                        }
                    } else {
                        outputVector[i] = 0L;
                    }
                }
                }
            }
        } else {

            // Both sides may hold nulls; when both also repeat, a null on either side gives a
            // repeating 0.
            if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
                if (nullPos1[0] || nullPos2[0]) {
                    outputVector[0] = 0L;
                } else if (vector1[0].compareTo(vector2[0]) < 0) {
                    outputVector[0] = 1L ;
                } else {
                    outputVector[0] = 0L;
                }
                outputColumnVector.isRepeating = true;
            } else if (inputColumnVector1.isRepeating) {

                // A null repeating left value decides every row as 0 before the right side's null
                // flags are looked at.
                if (nullPos1[0]) {
                    outputVector[0] = 0L;
                    outputColumnVector.isRepeating = true;
                    return;
                }

                // The left value is known to be non-null here, so each row checks only nullPos2.
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (!nullPos2[i]) {
                            if (vector1[0].compareTo(vector2[i]) < 0) {
                                outputVector[i] = 1L ;
                            } else {
                                outputVector[i] = 0L;
                            }
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos2[i]) {
                            if (vector1[0].compareTo(vector2[i]) < 0) {
                                outputVector[i] = 1L ;
                            } else {
                                    outputVector[i] = 0L;
                            }
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                }
            } else if (inputColumnVector2.isRepeating) {

                // A null repeating right value takes the same early exit, with a repeating 0.
                if (nullPos2[0]) {
                    outputVector[0] = 0L;
                    outputColumnVector.isRepeating = true;
                    return;
                }

                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        if (!nullPos1[i]) {
                            if (vector1[i].compareTo(vector2[0]) < 0) {
                                outputVector[i] = 1L ;
                            } else {
                                outputVector[i] = 0L;
                            }
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos1[i]) {
                            if (vector1[i].compareTo(vector2[0]) < 0) {
                                outputVector[i] = 1L ;
                            } else {
                                outputVector[i] = 0L;
                            }
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                }
            } else {

                // neither side is repeating
                if (batch.selectedInUse) {
                    for (int j = 0; j != n; j++) {
                        int i = selected[j];
                        // A row gets 1 only when both null flags are clear and the left compares
                        // below the right; for example, a null left with a non-null right gives 0.
                        if (!nullPos1[i] && !nullPos2[i]) {
                            if (vector1[i].compareTo(vector2[i]) < 0){
                                outputVector[i] = 1L ;
                            } else {
                                outputVector[i] = 0L;
                            }
                        } else {
                            outputVector[i] = 0L;
                        }
                    }
                } else {
                    for(int i = 0; i != n; i++) {
                        if (!nullPos1[i] && !nullPos2[i]) {
                            if (vector1[i].compareTo(vector2[i]) < 0) {
                                outputVector[i] = 1L ;
                            } else {
                                outputVector[i] = 0L;
                            }
                        } else {
                            // Null rows are recorded as 0 in the value array; this method never
                            // writes the output column's isNull array.
                            outputVector[i] = 0L;
                        }
                    }
                }
            }
        }
    }

    @Override
	public int getColumnNo() {
	    // Returns the output index, not either input index.
	    return outputColumnNo;
	}

    @Override
    public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
        // Writes the three indexes under the attribute names that capture reads.
        trace.attribute("leftColumnNo", colNum1);
        trace.attribute("rightColumnNo", colNum2);
        trace.attribute("outputColumnNo", outputColumnNo);
    }

    @Override
    public void capture(PlanningEnvironment env, Element inputNode) {
        // Integer.valueOf throws NumberFormatException if an attribute is missing or not an
        // integer, and any field assigned before the failure keeps its new value.
        colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
        colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
        outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
        // The base class capture runs only after all three indexes have been set.
        super.capture(env, inputNode);
    }
}
