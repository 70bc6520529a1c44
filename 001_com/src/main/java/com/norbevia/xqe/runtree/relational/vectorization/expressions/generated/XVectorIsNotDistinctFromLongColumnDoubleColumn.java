/*
 * Evaluates a null-aware equality between a long input column and a double input column over one
 * row batch, and stores 1 or 0 per row in a long output column. evaluate first runs the base class
 * evaluate. It then picks a code path from two facts about each input: whether it claims no nulls,
 * and whether it repeats one value. Inside each path it also branches on whether the batch carries
 * a selection vector. Column positions come from the constructor or from capture, and
 * dumpExtraInfo writes the two input positions under the same attribute names that capture reads.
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
 * Computes IS NOT DISTINCT FROM between a long column and a double column, writing 1 or 0 per row
 * into a long output column. Two nulls compare equal wherever both null flags are set, whatever
 * the slot values hold; the output column never gets a null flag set here.
 */
@SuppressWarnings("unused")
public class XVectorIsNotDistinctFromLongColumnDoubleColumn extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	/**
	 * Indexes into batch.columns: colNum1 is the long input, colNum2 the double input and
	 * outputColumnNo the long column that receives 1 or 0; the casts in evaluate throw
	 * ClassCastException if a column at these positions is of another vector type.
	 */
	private int colNum1, colNum2, outputColumnNo;

	/**
	 * Stores the three positions as given with no range check, so a bad index only shows up as an
	 * ArrayIndexOutOfBoundsException in evaluate.
	 */
	public XVectorIsNotDistinctFromLongColumnDoubleColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
		colNum1 = inColNum1;
		colNum2 = inColNum2;
		outputColumnNo = inOutputColumnNo;
	}

	/**
	 * Writes results only at row positions the batch makes live, either 0 to size-1 or the
	 * positions listed in selected when selectedInUse is set; any other output slots keep their
	 * earlier contents.
	 */
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		super.evaluate(context, batch);
		int n = batch.size;
		// An empty batch returns before the output column is touched, so even its isRepeating flag
		// stays as it was.
		if (n == 0) {
			return;
		}

		// When selectedInUse is set, the first n entries of selected are row positions, and the
		// same position i is used to read both inputs and to write the output.
		int[] selected = batch.selected;
		LongColumnVector inputColumnVector1 = (LongColumnVector) batch.columns[colNum1];
		DoubleColumnVector inputColumnVector2 = (DoubleColumnVector) batch.columns[colNum2];
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		boolean[] nullPos1 = inputColumnVector1.isNull;
		boolean[] nullPos2 = inputColumnVector2.isNull;
		long[] vector1 = inputColumnVector1.vector;
		// The long side is widened to double by Java numeric promotion in every comparison below,
		// so 3L matches 3.0, and a non-null NaN on the double side never matches anything.
		double[] vector2 = inputColumnVector2.vector;
		long[] outputVector = outputColumnVector.vector;

		// We do not need to do a column reset since we are carefully changing
		// the output.
		outputColumnVector.isRepeating = false;

		// When both inputs claim no nulls, the isNull arrays are not read at all and only the
		// values decide.
		if (inputColumnVector1.noNulls && inputColumnVector2.noNulls) {
			// A repeating input holds its one value, and its one null flag, at index 0; with both
			// inputs repeating, only slot 0 of the output is computed.
			if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {

				// All must be selected otherwise size would be zero
				if (vector1[0] == vector2[0]) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
				// Marks the output as repeating to match the single value written to slot 0; this
				// and the three matching lines in the other null paths are the only places that
				// set it to true.
				outputColumnVector.isRepeating = true;
			} else if (inputColumnVector1.isRepeating) {
				// Example: vector1[0] = 3 repeating, vector2 = {3.0, 4.5, 3.0}, selected = {0, 2}
				// and n = 2 give outputVector[0] = 1 and outputVector[2] = 1, while
				// outputVector[1] is left untouched.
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
			// Only the double input may hold nulls here: a row whose right-side flag is set gets 0
			// even if its slot value equals the left value, because a null never matches a
			// non-null.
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
			if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {

				// All must be selected otherwise size would be zero
				if (!nullPos1[0] && vector1[0] == vector2[0]) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
				outputColumnVector.isRepeating = true;
			} else if (inputColumnVector1.isRepeating) {
				// Mirror of the previous path, with the long input as the only side that may hold
				// nulls; a set nullPos1[0] on a repeating left input gives 0 for every row
				// written.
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
			// Both inputs may hold nulls, and a row matches when both flags are equal and either
			// both are null or the values are equal. Example: flags true and true with values 5
			// and 7 give 1, flags true and false give 0 whatever the values, and flags false and
			// false with 2 and 2.0 give 1.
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
						// When nullPos1[0] is set, the value compare is skipped, so slot contents
						// behind two nulls never affect the result.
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
	 * Returns the output column position, not either input.
	 */
	public int getColumnNo() {
		return outputColumnNo;
	}

	/**
	 * Records only the two input positions; the output position and includeRuntimeSpecifics are
	 * not used here.
	 */
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("leftColumnNo", colNum1);
		trace.attribute("rightColumnNo", colNum2);
	}

	/**
	 * Reads the input positions back from the same attribute names dumpExtraInfo writes, then
	 * hands the node to the base class; outputColumnNo keeps the value the constructor set.
	 */
	public void capture(PlanningEnvironment env, Element inputNode) {
		String att = null;

		att = inputNode.attributeValue("leftColumnNo");
		// dom4j returns null for a missing attribute, and Integer.valueOf then throws
		// NumberFormatException, so both attributes must be present and hold decimal integers.
		colNum1 = Integer.valueOf(att);

		att = inputNode.attributeValue("rightColumnNo");
		colNum2 = Integer.valueOf(att);

		// The base class capture runs only after both fields are set, and only if both parses
		// succeed.
		super.capture(env, inputNode);
	}

}
