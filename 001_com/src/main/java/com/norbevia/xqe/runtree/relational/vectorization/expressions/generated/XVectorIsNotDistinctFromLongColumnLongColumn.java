/*
 * Evaluates null-aware equality of two long input columns over a row batch and writes 1 for a
 * match and 0 otherwise into a long output column. evaluate runs the base class evaluate and then
 * branches on two facts about each input: whether it claims no nulls, and whether it repeats a
 * single value at index 0. It branches last on whether a selection vector lists the live rows. The
 * constructor sets all three column positions; capture can replace the two input positions from
 * attributes that dumpExtraInfo writes under the same names.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Computes IS NOT DISTINCT FROM between two long columns, writing 1 or 0 per row into a long
 * output column. Equal non-null values match, and a null matches another null whatever its slot
 * value. Output null flags are never set here.
 */
@SuppressWarnings("unused")
public class XVectorIsNotDistinctFromLongColumnLongColumn extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	/**
	 * Positions in batch.columns; all three must refer to LongColumnVector instances, or the casts
	 * in evaluate throw ClassCastException.
	 */
	private int colNum1, colNum2, outputColumnNo;

	/**
	 * No validation happens here, so an out-of-range position surfaces later as
	 * ArrayIndexOutOfBoundsException when evaluate indexes batch.columns.
	 */
	public XVectorIsNotDistinctFromLongColumnLongColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
		colNum1 = inColNum1;
		colNum2 = inColNum2;
		outputColumnNo = inOutputColumnNo;
	}

	/**
	 * Only row positions in use are written, either 0 to size-1 or the first size entries of
	 * selected; other output slots keep their earlier values.
	 */
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		super.evaluate(context, batch);
		int n = batch.size;
		// With no rows, the method leaves the output column, including isRepeating, untouched.
		if (n == 0) {
			return;
		}

		int[] selected = batch.selected;
		LongColumnVector inputColumnVector1 = (LongColumnVector) batch.columns[colNum1];
		LongColumnVector inputColumnVector2 = (LongColumnVector) batch.columns[colNum2];
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		// The isNull arrays are fetched up front but are only read in paths where the matching
		// input does not claim noNulls.
		boolean[] nullPos1 = inputColumnVector1.isNull;
		boolean[] nullPos2 = inputColumnVector2.isNull;
		long[] vector1 = inputColumnVector1.vector;
		long[] vector2 = inputColumnVector2.vector;
		long[] outputVector = outputColumnVector.vector;

		// We do not need to do a column reset since we are carefully changing
		// the output.
		outputColumnVector.isRepeating = false;

		// When both sides are free of nulls, plain long equality, exact for every value, decides
		// each row.
		if (inputColumnVector1.noNulls && inputColumnVector2.noNulls) {
			if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {

				// All must be selected otherwise size would be zero
				if (vector1[0] == vector2[0]) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
				// Only the both-repeating case of each null path sets the output to repeating, to
				// match the single result placed in slot 0.
				outputColumnVector.isRepeating = true;
			} else if (inputColumnVector1.isRepeating) {
				// Example: vector1 = {4} repeating, vector2 = {4, 9, 4, 1}, no selection and n = 4
				// give outputVector = {1, 0, 1, 0}.
				if (batch.selectedInUse) {
					for (int j = 0; j != n; j++) {
						int i = selected[j];
						if (vector1[0] == vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (int i = 0; i != n; i++) {
						if (vector1[0] == vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else if (inputColumnVector2.isRepeating) {
				if (batch.selectedInUse) {
					for (int j = 0; j != n; j++) {
						int i = selected[j];
						if (vector1[i] == vector2[0]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (int i = 0; i != n; i++) {
						if (vector1[i] == vector2[0]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					for (int j = 0; j != n; j++) {
						int i = selected[j];
						if (vector1[i] == vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (int i = 0; i != n; i++) {
						if (vector1[i] == vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			}
		}
		else if (inputColumnVector1.noNulls) {
			// Only the right side may hold nulls here: a null right row gives 0 even when its slot
			// value happens to equal the left value, for example vector1[0] = 0 against a null
			// vector2[i] that holds 0.
			if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {

				// All must be selected otherwise size would be zero
				if (!nullPos2[0] && vector1[0] == vector2[0]) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
				outputColumnVector.isRepeating = true;
			} else if (inputColumnVector1.isRepeating) {
				if (batch.selectedInUse) {
					for (int j = 0; j != n; j++) {
						int i = selected[j];
						if (!nullPos2[i] && vector1[0] == vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (int i = 0; i != n; i++) {
						if (!nullPos2[i] && vector1[0] == vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else if (inputColumnVector2.isRepeating) {
				if (batch.selectedInUse) {
					for (int j = 0; j != n; j++) {
						int i = selected[j];
						if (!nullPos2[0] && vector1[i] == vector2[0]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (int i = 0; i != n; i++) {
						if (!nullPos2[0] && vector1[i] == vector2[0]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					for (int j = 0; j != n; j++) {
						int i = selected[j];
						if (!nullPos2[i] && vector1[i] == vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (int i = 0; i != n; i++) {
						if (!nullPos2[i] && vector1[i] == vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			}
		}
		else if (inputColumnVector2.noNulls) {
			// Mirror case where only the left side may hold nulls; with a repeating left input
			// whose nullPos1[0] is set, every row written gets 0.
			if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {

				// All must be selected otherwise size would be zero
				if (!nullPos1[0] && vector1[0] == vector2[0]) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
				outputColumnVector.isRepeating = true;
			} else if (inputColumnVector1.isRepeating) {
				if (batch.selectedInUse) {
					for (int j = 0; j != n; j++) {
						int i = selected[j];
						if (!nullPos1[0] && vector1[0] == vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (int i = 0; i != n; i++) {
						if (!nullPos1[0] && vector1[0] == vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else if (inputColumnVector2.isRepeating) {
				if (batch.selectedInUse) {
					for (int j = 0; j != n; j++) {
						int i = selected[j];
						if (!nullPos1[i] && vector1[i] == vector2[0]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (int i = 0; i != n; i++) {
						if (!nullPos1[i] && vector1[i] == vector2[0]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					for (int j = 0; j != n; j++) {
						int i = selected[j];
						if (!nullPos1[i] && vector1[i] == vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (int i = 0; i != n; i++) {
						if (!nullPos1[i] && vector1[i] == vector2[i]) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			}
		}
		else {
			// Both sides may hold nulls, so the flags must agree, and when both are set the values
			// are never compared. Example: flags (true, true) with values 0 and 9 give 1, (false,
			// true) gives 0, and (false, false) with 7 and 7 gives 1.
			if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {

				// All must be selected otherwise size would be zero
				if (nullPos1[0] == nullPos2[0] && (nullPos1[0] || vector1[0] == vector2[0])) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
				outputColumnVector.isRepeating = true;
			} else if (inputColumnVector1.isRepeating) {
				if (batch.selectedInUse) {
					for (int j = 0; j != n; j++) {
						int i = selected[j];
						if (nullPos1[0] == nullPos2[i] && (nullPos1[0] || vector1[0] == vector2[i])) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (int i = 0; i != n; i++) {
						if (nullPos1[0] == nullPos2[i] && (nullPos1[0] || vector1[0] == vector2[i])) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else if (inputColumnVector2.isRepeating) {
				// Here the right input repeats, so nullPos2[0] and vector2[0] stand for every row
				// while the left side is read at i.
				if (batch.selectedInUse) {
					for (int j = 0; j != n; j++) {
						int i = selected[j];
						if (nullPos1[i] == nullPos2[0] && (nullPos1[i] || vector1[i] == vector2[0])) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (int i = 0; i != n; i++) {
						if (nullPos1[i] == nullPos2[0] && (nullPos1[i] || vector1[i] == vector2[0])) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					for (int j = 0; j != n; j++) {
						int i = selected[j];
						if (nullPos1[i] == nullPos2[i] && (nullPos1[i] || vector1[i] == vector2[i])) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (int i = 0; i != n; i++) {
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
	 * Reports the output column position, not an input one.
	 */
	public int getColumnNo() {
		return outputColumnNo;
	}

	/**
	 * Writes the two input positions only; outputColumnNo and includeRuntimeSpecifics play no
	 * part.
	 */
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("leftColumnNo", colNum1);
		trace.attribute("rightColumnNo", colNum2);
	}

	/**
	 * Replaces the input positions with the values of leftColumnNo and rightColumnNo, the names
	 * dumpExtraInfo writes, then delegates to the base class; outputColumnNo keeps its constructor
	 * value.
	 */
	public void capture(PlanningEnvironment env, Element inputNode) {
		String att = null;

		att = inputNode.attributeValue("leftColumnNo");
		// If the attribute is absent, dom4j returns null and Integer.valueOf throws
		// NumberFormatException, which leaves colNum2 unchanged and skips super.capture.
		colNum1 = Integer.valueOf(att);

		att = inputNode.attributeValue("rightColumnNo");
		colNum2 = Integer.valueOf(att);

		// The base class capture is called last, after this class has taken its two attributes.
		super.capture(env, inputNode);
	}

}
