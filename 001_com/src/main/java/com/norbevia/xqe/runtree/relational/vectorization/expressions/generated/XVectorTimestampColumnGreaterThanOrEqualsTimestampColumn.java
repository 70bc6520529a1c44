/*
 * Evaluates a vectorized greater-than-or-equal comparison between two timestamp columns of a row
 * batch and writes 1 or 0 per row into a long output column. The constructor or capture fixes the
 * two input column indexes and the output index, and evaluate then reads those columns from each
 * batch it receives. Evaluation first branches on which inputs may hold nulls, then on which
 * inputs repeat a single value, then on whether a selection vector is in use. Null rows are
 * written as 0 and are not flagged null, so the output holds only 0 and 1. dumpExtraInfo writes
 * the three indexes under the same attribute names that capture reads back.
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

public class XVectorTimestampColumnGreaterThanOrEqualsTimestampColumn
		extends
			XVectorExpression {
	private static final long serialVersionUID = 1L;
	/**
	 * Batch column index of the left operand, so each row tests left >= right.
	 */
	private int colNum1;
	private int colNum2;
	/**
	 * Index of the LongColumnVector that receives the 1/0 results, which is also what getColumnNo
	 * reports.
	 */
	private int outputColumnNo;

	public XVectorTimestampColumnGreaterThanOrEqualsTimestampColumn(
			int inColNum1, int inColNum2, int inOutputColumnNo) {
		colNum1 = inColNum1;
		colNum2 = inColNum2;
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
			throws XQERuntimeException {
		super.evaluate(context, batch);
		int n = batch.size;
		// An empty batch returns before anything is touched, so the output column keeps its
		// previous values and flags.
		if (n == 0)
			return;
		// When selectedInUse is set, sel[0..n) lists the row indexes to process; otherwise rows
		// 0..n-1 are processed. Rows outside the selection keep whatever the output held before.
		int[] sel = batch.selected;
		TimestampColumnVector inputColumnVector1 = (TimestampColumnVector) batch.columns[colNum1];
		TimestampColumnVector inputColumnVector2 = (TimestampColumnVector) batch.columns[colNum2];
		// The casts require the planner to have placed timestamp vectors at the input indexes and
		// a long vector at the output index; any other vector type throws ClassCastException.
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		boolean[] nullPos1 = inputColumnVector1.isNull;
		boolean[] nullPos2 = inputColumnVector2.isNull;
		TimestampColumnVector.UnixTimestamp[] vector1 = inputColumnVector1.vector;
		TimestampColumnVector.UnixTimestamp[] vector2 = inputColumnVector2.vector;
		long[] outputVector = outputColumnVector.vector;
		// Cleared first because the output vector object carries its flag over from earlier
		// batches; only branches that write a single value at index 0 set it back to true.
		outputColumnVector.isRepeating = false;
		int i, j;
		// Neither input has nulls, so every processed row gets a plain comparison.
		if (inputColumnVector1.noNulls && inputColumnVector2.noNulls) {
			if (inputColumnVector1.isRepeating
					&& inputColumnVector2.isRepeating) {
				// Both inputs repeat, so one comparison at index 0 stands for the whole batch.
				if (vector1[0].compareTo(vector2[0]) >= 0) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
				outputColumnVector.isRepeating = true;
			} else if (inputColumnVector1.isRepeating) {
				if (batch.selectedInUse) {
					for (j = 0; j != n; j++) {
						i = sel[j];
						if (vector1[0].compareTo(vector2[i]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (i = 0; i != n; i++) {
						if (vector1[0].compareTo(vector2[i]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else if (inputColumnVector2.isRepeating) {
				if (batch.selectedInUse) {
					for (j = 0; j != n; j++) {
						i = sel[j];
						if (vector1[i].compareTo(vector2[0]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (i = 0; i != n; i++) {
						if (vector1[i].compareTo(vector2[0]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					for (j = 0; j != n; j++) {
						i = sel[j];
						if (vector1[i].compareTo(vector2[i]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (i = 0; i != n; i++) {
						if (vector1[i].compareTo(vector2[i]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			}
		} else if (inputColumnVector1.noNulls) {
			// input2 has nulls; null rows compare as false
			if (inputColumnVector1.isRepeating
					&& inputColumnVector2.isRepeating) {
				outputColumnVector.isRepeating = true;
				// The null check comes first, so a null repeated right slot gives 0 without its
				// value ever reaching compareTo.
				if (!nullPos2[0] && vector1[0].compareTo(vector2[0]) >= 0) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
			} else if (inputColumnVector1.isRepeating) {
				if (batch.selectedInUse) {
					for (j = 0; j != n; j++) {
						i = sel[j];
						// 0 is written first so a null right row ends as 0; the comparison
						// overwrites it only for non-null rows.
						outputVector[i] = 0;
						if (!nullPos2[i]) {
							{
								if (vector1[0].compareTo(vector2[i]) >= 0) {
									outputVector[i] = 1;
								} else {
									outputVector[i] = 0;
								}
							}
						}
					}
				} else {
					for (i = 0; i != n; i++) {
						outputVector[i] = 0;
						if (!nullPos2[i]) {
							{
								if (vector1[0].compareTo(vector2[i]) >= 0) {
									outputVector[i] = 1;
								} else {
									outputVector[i] = 0;
								}
							}
						}
					}
				}
			} else if (inputColumnVector2.isRepeating) {
				// A null repeated right value makes every row false, so one repeated 0 is written
				// and the method returns before any loop.
				if (nullPos2[0]) {
					outputVector[0] = 0;
					outputColumnVector.isRepeating = true;
					return;
				}
				if (batch.selectedInUse) {
					for (j = 0; j != n; j++) {
						i = sel[j];
						if (vector1[i].compareTo(vector2[0]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (i = 0; i != n; i++) {
						if (vector1[i].compareTo(vector2[0]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				// Neither side repeats and only the right side can be null, so each row checks
				// nullPos2 alone.
				if (batch.selectedInUse) {
					for (j = 0; j != n; j++) {
						i = sel[j];
						outputVector[i] = 0;
						if (!nullPos2[i]) {
							{
								if (vector1[i].compareTo(vector2[i]) >= 0) {
									outputVector[i] = 1;
								} else {
									outputVector[i] = 0;
								}
							}
						}
					}
				} else {
					for (i = 0; i != n; i++) {
						outputVector[i] = 0;
						if (!nullPos2[i]) {
							{
								if (vector1[i].compareTo(vector2[i]) >= 0) {
									outputVector[i] = 1;
								} else {
									outputVector[i] = 0;
								}
							}
						}
					}
				}
			}
		} else if (inputColumnVector2.noNulls) {
			// input1 has nulls; null rows compare as false
			if (inputColumnVector1.isRepeating
					&& inputColumnVector2.isRepeating) {
				// A null left value or a left value below the right one gives a repeated 0;
				// otherwise a repeated 1. Both paths mark the output repeating.
				if (nullPos1[0] || vector1[0].compareTo(vector2[0]) < 0) {
					outputVector[0] = 0;
					outputColumnVector.isRepeating = true;
					return;
				} else {
					outputVector[0] = 1;
					outputColumnVector.isRepeating = true;
				}
			} else if (inputColumnVector1.isRepeating) {
				// A null repeated left value makes every row false, so one repeated 0 is written
				// and the method returns early.
				if (nullPos1[0]) {
					outputVector[0] = 0;
					outputColumnVector.isRepeating = true;
					return;
				}
				if (batch.selectedInUse) {
					for (j = 0; j != n; j++) {
						i = sel[j];
						if (vector1[0].compareTo(vector2[i]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for (i = 0; i != n; i++) {
						if (vector1[0].compareTo(vector2[i]) >= 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else if (inputColumnVector2.isRepeating) {
				// The right side repeats and has no nulls, so only nullPos1 needs checking per
				// row.
				if (batch.selectedInUse) {
					for (j = 0; j != n; j++) {
						i = sel[j];
						outputVector[i] = 0;
						if (!nullPos1[i]) {
							{
								if (vector1[i].compareTo(vector2[0]) >= 0) {
									outputVector[i] = 1;
								} else {
									outputVector[i] = 0;
								}
							}
						}
					}
				} else {
					for (i = 0; i != n; i++) {
						outputVector[i] = 0;
						if (!nullPos1[i]) {
							{
								if (vector1[i].compareTo(vector2[0]) >= 0) {
									outputVector[i] = 1;
								} else {
									outputVector[i] = 0;
								}
							}
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					for (j = 0; j != n; j++) {
						i = sel[j];
						outputVector[i] = 0;
						if (!nullPos1[i]) {
							{
								if (vector1[i].compareTo(vector2[i]) >= 0) {
									outputVector[i] = 1;
								} else {
									outputVector[i] = 0;
								}
							}
						}
					}
				} else {
					for (i = 0; i != n; i++) {
						outputVector[i] = 0;
						if (!nullPos1[i]) {
							{
								if (vector1[i].compareTo(vector2[i]) >= 0) {
									outputVector[i] = 1;
								} else {
									outputVector[i] = 0;
								}
							}
						}
					}
				}
			}
		} else {
			// input has nulls
			if (inputColumnVector1.isRepeating
					&& inputColumnVector2.isRepeating) {
				// With both columns nullable and repeating, a null on either side or a smaller
				// left value gives 0; only a non-null left >= non-null right gives 1.
				if (nullPos1[0] || nullPos2[0]
						|| vector1[0].compareTo(vector2[0]) < 0) {
					outputVector[0] = 0;
					outputColumnVector.isRepeating = true;
				} else {
					outputVector[0] = 1;
					outputColumnVector.isRepeating = true;
				}
			} else if (inputColumnVector1.isRepeating) {
				// A null repeated left value decides the whole batch; otherwise only right-row
				// nulls need checking per row.
				if (nullPos1[0]) {
					outputVector[0] = 0;
					outputColumnVector.isRepeating = true;
					return;
				}
				if (batch.selectedInUse) {
					for (j = 0; j != n; j++) {
						i = sel[j];
						outputVector[i] = 0;
						if (!nullPos2[i]) {
							{
								if (vector1[0].compareTo(vector2[i]) >= 0) {
									outputVector[i] = 1;
								} else {
									outputVector[i] = 0;
								}
							}
						}
					}
				} else {
					for (i = 0; i != n; i++) {
						outputVector[i] = 0;
						if (!nullPos2[i]) {
							{
								if (vector1[0].compareTo(vector2[i]) >= 0) {
									outputVector[i] = 1;
								} else {
									outputVector[i] = 0;
								}
							}
						}
					}
				}
			} else if (inputColumnVector2.isRepeating) {
				// A null repeated right value decides the whole batch; otherwise only left-row
				// nulls need checking per row.
				if (nullPos2[0]) {
					outputVector[0] = 0;
					outputColumnVector.isRepeating = true;
					return;
				}
				if (batch.selectedInUse) {
					for (j = 0; j != n; j++) {
						i = sel[j];
						outputVector[i] = 0;
						if (!nullPos1[i]) {
							{
								if (vector1[i].compareTo(vector2[0]) >= 0) {
									outputVector[i] = 1;
								} else {
									outputVector[i] = 0;
								}
							}
						}
					}
				} else {
					for (i = 0; i != n; i++) {
						outputVector[i] = 0;
						if (!nullPos1[i]) {
							{
								if (vector1[i].compareTo(vector2[0]) >= 0) {
									outputVector[i] = 1;
								} else {
									outputVector[i] = 0;
								}
							}
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					for (j = 0; j != n; j++) {
						i = sel[j];
						outputVector[i] = 0;
						// Both null arrays are checked per row, so a row becomes 1 only when both
						// sides are present and left >= right.
						if (!nullPos1[i] && !nullPos2[i]) {
							{
								if (vector1[i].compareTo(vector2[i]) >= 0) {
									outputVector[i] = 1;
								} else {
									outputVector[i] = 0;
								}
							}
						}
					}
				} else {
					for (i = 0; i != n; i++) {
						outputVector[i] = 0;
						if (!nullPos1[i] && !nullPos2[i]) {
							{
								if (vector1[i].compareTo(vector2[i]) >= 0) {
									outputVector[i] = 1;
								} else {
									outputVector[i] = 0;
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public int getColumnNo() {
		// Consumers use this index to find the result column in the batch.
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		// The attribute names here match the ones capture reads, so a traced node can be captured
		// back.
		trace.attribute("leftColumnNo", colNum1);
		trace.attribute("rightColumnNo", colNum2);
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// Integer.valueOf throws NumberFormatException when the attribute is missing or not a
		// number.
		colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"))
				.intValue();
		colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"))
				.intValue();
		outputColumnNo = Integer.valueOf(
				inputNode.attributeValue("outputColumnNo")).intValue();
		// Here the three indexes are assigned before super.capture runs, while the scalar variants
		// call the superclass first.
		super.capture(env, inputNode);
	}
}
