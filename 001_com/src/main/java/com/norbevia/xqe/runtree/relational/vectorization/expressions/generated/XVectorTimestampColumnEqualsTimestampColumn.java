/*
 * Evaluates row-wise equality of two timestamp columns in a row batch, writing 1 for equal and 0
 * otherwise into a long output column. The constructor or capture sets the two input column
 * indexes and the output index. evaluate then picks a branch by which inputs may hold nulls, which
 * inputs repeat a single value, and whether a selection vector limits the rows. A null on either
 * side yields 0 rather than a null output. dumpExtraInfo writes the same three attribute names
 * that capture reads back, so a traced instance can be restored from its node.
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

public class XVectorTimestampColumnEqualsTimestampColumn extends XVectorExpression {

	private static final long serialVersionUID = 1L;

	/**
	 * Indexes into batch.columns: colNum1 is the left operand, colNum2 the right, and
	 * outputColumnNo receives the 0/1 results.
	 */
	private int colNum1;
	private int colNum2;
	private int outputColumnNo;

	public XVectorTimestampColumnEqualsTimestampColumn(int inColNum1, int inColNum2, int inOutputColumnNo) {
		colNum1 = inColNum1;
		colNum2 = inColNum2;
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		// Base-class evaluation runs before the size check, so it happens even for an empty batch.
		super.evaluate(context, batch);

		/*
		 * Input data could be one of the following three types: non-repeating,
		 * isRepeating, and repeating null.
		 */
		final int n = batch.size;
		// An empty batch leaves the output column, including its isRepeating flag, exactly as it
		// was.
		if (n == 0) {
			//nothing to do
			return;
		}

		final int[] selected = batch.selected;
		final TimestampColumnVector inputColumnVector1 = (TimestampColumnVector)batch.columns[colNum1];
		final TimestampColumnVector inputColumnVector2 = (TimestampColumnVector)batch.columns[colNum2];
		final LongColumnVector outputColumnVector = (LongColumnVector)batch.columns[outputColumnNo];
		final boolean[] nullPos1 = inputColumnVector1.isNull;
		final boolean[] nullPos2 = inputColumnVector2.isNull;
		final TimestampColumnVector.UnixTimestamp[] vector1 = inputColumnVector1.vector;
		final TimestampColumnVector.UnixTimestamp[] vector2 = inputColumnVector2.vector;
		final long outputVector[] = outputColumnVector.vector;
		// Cleared first so that a true left on this output column by an earlier evaluation cannot
		// survive a per-row path. Only the both-repeating and repeating-null paths set it back to
		// true.
		outputColumnVector.isRepeating = false;

		// Dispatch starts on null presence. When both sides have noNulls, the loops skip isNull
		// lookups entirely; the later groups consult isNull only for a side that may hold nulls.
		if (inputColumnVector1.noNulls && inputColumnVector2.noNulls) {

			// When both inputs repeat, only slot 0 is computed. For example, 10:00 against 10:00
			// gives outputVector[0]=1 with isRepeating=true, so every row reads 1.
			if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
				// All must be selected otherwise size would be zero
				// Selection therefore will not matter
				if (vector1[0].compareTo(vector2[0]) == 0) {
					outputVector[0] = 1;
				} else {
					outputVector[0] = 0;
				}
				outputColumnVector.isRepeating = true;
			}
			else if (inputColumnVector1.isRepeating) {
				// With a selection vector, only the listed row positions are written. For example,
				// selected={2,5} with n=2 writes outputVector[2] and outputVector[5] and leaves
				// the other slots as they were.
				if (batch.selectedInUse) {
					for(int j=0; j != n; j++) {
						int i = selected[j];
						// Equality means compareTo returning 0, so it follows UnixTimestamp's
						// ordering rather than object identity.
						if (vector1[0].compareTo(vector2[i]) == 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (vector1[0].compareTo(vector2[i]) == 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else if (inputColumnVector2.isRepeating) {
				if (batch.selectedInUse) {
					for(int j=0; j != n; j++) {
						int i = selected[j];
						if (vector1[i].compareTo(vector2[0]) == 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (vector1[i].compareTo(vector2[0]) == 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					for(int j=0; j != n; j++) {
						int i = selected[j];
						if (vector1[i].compareTo(vector2[i]) == 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
					 	}
					}
	  			} else {
					for(int i = 0; i != n; i++) {
						if (vector1[i].compareTo(vector2[i]) == 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
	  			}
			}

		} else if (inputColumnVector1.noNulls) {

			// In this group only the right side can hold nulls. When both sides repeat, a null
			// right value or a mismatch makes the single output slot 0.
			if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
				// All must be selected otherwise size would be zero
				// Selection therefore will not matter
				outputColumnVector.isRepeating = true;

				if (nullPos2[0] || vector1[0].compareTo(vector2[0]) != 0) {
					outputVector[0] = 0;
				} else {
					outputVector[0] = 1;
				}

			} else if (inputColumnVector1.isRepeating) {
				if (batch.selectedInUse) {
					for(int j=0; j != n; j++) {
						int i = selected[j];
						// A null right value yields 0, not a null output; this class never writes
						// the output column's isNull flags.
						if (!nullPos2[i]) {
							if (vector1[0].compareTo(vector2[i]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (!nullPos2[i]) {
							if (vector1[0].compareTo(vector2[i]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else if (inputColumnVector2.isRepeating) {
				// When the right column repeats, only nullPos2[0] is meaningful, so it is tested
				// once here instead of per row. The loops below then need no null check.
				if (nullPos2[0]) {
					// repeating null input makes every row false
					outputVector[0] = 0;
					outputColumnVector.isRepeating = true;
					return;
				} else if (batch.selectedInUse) {
					for(int j=0; j != n; j++) {
						int i = selected[j];
						if (vector1[i].compareTo(vector2[0]) == 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (vector1[i].compareTo(vector2[0]) == 0) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					for(int j=0; j != n; j++) {
						int i = selected[j];
						if (!nullPos2[i]) {
							if (vector1[i].compareTo(vector2[i]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						} else {
							outputVector[i] = 0;
						}
					}
	  			} else {
					for(int i = 0; i != n; i++) {
						if (!nullPos2[i]) {
							if (vector1[i].compareTo(vector2[i]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						} else {
							outputVector[i] = 0;
						}
					}
	  			}
			}

		} else if (inputColumnVector2.noNulls) {

			// Mirror of the previous group, with the left side as the only one that may be null.
			if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
				// All must be selected otherwise size would be zero
				// Selection therefore will not matter
				if (nullPos1[0] || vector1[0].compareTo(vector2[0]) != 0) {
					outputVector[0] = 0;
					outputColumnVector.isRepeating = true;
					return;
				}
				outputVector[0] = 1;
				outputColumnVector.isRepeating = true;

			} else if (inputColumnVector1.isRepeating) {
				if (nullPos1[0]) {
				   // since input is repeating null, output will be repeating false
					outputVector[0] = 0;
					outputColumnVector.isRepeating = true;
					return;
				} else {
					// The left value is known to be non-null here and the right side has no nulls,
					// so the loops compare without any null test.
					if (batch.selectedInUse) {
						for(int j=0; j != n; j++) {
							int i = selected[j];
							if (vector1[0].compareTo(vector2[i]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						}
					} else {
						for(int i = 0; i != n; i++) {
							if (vector1[0].compareTo(vector2[i]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						}
					}
				}
			} else if (inputColumnVector2.isRepeating) {
				if (batch.selectedInUse) {
					for(int j=0; j != n; j++) {
						int i = selected[j];
						if (!nullPos1[i]) {
							if (vector1[i].compareTo(vector2[0]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (!nullPos1[i]) {
							if (vector1[i].compareTo(vector2[0]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					for(int j=0; j != n; j++) {
						int i = selected[j];
						if (!nullPos1[i]) {
							if (vector1[i].compareTo(vector2[i]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						} else {
							outputVector[i] = 0;
						}
					}
	  			} else {
					for(int i = 0; i != n; i++) {
						if (!nullPos1[i]) {
							if (vector1[i].compareTo(vector2[i]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						} else {
							outputVector[i] = 0;
						}
					}
	  			}
			}

		} else /* both input vectors have nulls */ {      /* not all valid */

			// Both sides may contain nulls. A row gets 1 only when neither value it uses is null
			// and the two values compare equal.
			if (inputColumnVector1.isRepeating && inputColumnVector2.isRepeating) {
				// For two repeating inputs with a null left and 10:00 on the right, the first test
				// short-circuits, so slot 0 is 0 and every row reads 0.
				if (nullPos1[0] || nullPos2[0] || vector1[0].compareTo(vector2[0]) != 0) {
					outputVector[0] = 0;
					outputColumnVector.isRepeating = true;
				} else {
					outputVector[0] = 1;
					outputColumnVector.isRepeating = true;
				}
			} else if (inputColumnVector1.isRepeating) {
				if (nullPos1[0]) {
					// since input is repeating null, output will be repeating false
					outputVector[0] = 0;
					outputColumnVector.isRepeating = true;
					return;
				} else if (batch.selectedInUse) {
					for(int j=0; j != n; j++) {
						int i = selected[j];
						if (!nullPos2[i]) {
							if (vector1[0].compareTo(vector2[i]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (!nullPos2[i]) {
							if (vector1[0].compareTo(vector2[i]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else if (inputColumnVector2.isRepeating) {
				if (nullPos2[0]) {
					// repeating null input makes every row false
					outputVector[0] = 0;
					outputColumnVector.isRepeating = true;
					return;
				} else if (batch.selectedInUse) {
					for(int j=0; j != n; j++) {
						int i = selected[j];
						if (!nullPos1[i]) {
							if (vector1[i].compareTo(vector2[0]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						} else {
							outputVector[i] = 0;
						}
					}
				} else {
					for(int i = 0; i != n; i++) {
						if (!nullPos1[i]) {
							if (vector1[i].compareTo(vector2[0]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						} else {
							outputVector[i] = 0;
						}
					}
				}
			} else {
				if (batch.selectedInUse) {
					for(int j=0; j != n; j++) {
						int i = selected[j];
						// A null flag on either side at row i forces 0 before any values are
						// compared.
						if (!(nullPos1[i] || nullPos2[i])) {
							if (vector1[i].compareTo(vector2[i]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						} else {
							outputVector[i] = 0;
						}
					}
	  			} else {
					for(int i = 0; i != n; i++) {
						if (!(nullPos1[i] || nullPos2[i])) {
							if (vector1[i].compareTo(vector2[i]) == 0) {
								outputVector[i] = 1;
							} else {
								outputVector[i] = 0;
							}
						} else {
							outputVector[i] = 0;
						}
					}
	  			}
			}

		}
	}

	@Override
	public int getColumnNo() {
		// Reports the output column index, where callers find the 0/1 results.
		return this.outputColumnNo;
	}

	/**
	 * Add information about instance to trace
	 */
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		// These attribute names must match the ones capture reads back.
		trace.attribute("leftColumnNo", colNum1);
		trace.attribute("rightColumnNo", colNum2);
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	/**
	 * Restore from a dom tree
	 */
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// attributeValue returns null for a missing attribute, and Integer.valueOf then throws
		// NumberFormatException.
		colNum1 = Integer.valueOf(inputNode.attributeValue("leftColumnNo"));
		colNum2 = Integer.valueOf(inputNode.attributeValue("rightColumnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));

		// The column indexes are set before the base class restores its own state from the same
		// node.
		super.capture(env, inputNode);
	}

}
