/*
 * Computes a row-wise IF over one vectorized row batch. For each active row it reads a long
 * condition column and writes either the double value of the then column or the long value of the
 * else column, widened to double, into a double output column. The constructor fixes the four
 * column indexes, and evaluate reads the condition, both inputs and the output from batch.columns
 * by those indexes. evaluate branches on whether the condition repeats or has nulls, and on
 * whether each input has nulls or repeats, so each inner loop tests only what its case needs.
 * getColumnNo reports the output index, and dumpExtraInfo writes the indexes to a trace.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIfExpressionDoubleColumnLongColumn
    extends XVectorExpression
{
    private static final long serialVersionUID = 1L;

    /**
     * Attribute names for the then and else indexes in trace output; the condition and output
     * indexes use inline literals in dumpExtraInfo instead.
     */
    private static final String ATTRIBUTE_THENCOLUMNNO = "thenColumnNo";
    private static final String ATTRIBUTE_ELSECOLUMNNO = "elseColumnNo";
	// Number of the condition column
	private int columnNo;
	/**
	 * Index into batch.columns of the double column whose value a row takes when its condition is
	 * exactly 1.
	 */
	private int thenColumnNo;
	/**
	 * Index of the long column used for every other row, including rows whose condition is null;
	 * its values are widened to double when written.
	 */
	private int elseColumnNo;
	/**
	 * Index of the double column that receives results; rows outside the batch selection are not
	 * written by the loops below.
	 */
	private int outputColumnNo;

	/**
	 * Stores the four batch column indexes as given, with no checks, so a wrong index or column
	 * type only shows up in evaluate as an ArrayIndexOutOfBoundsException or ClassCastException.
	 */
	public XVectorIfExpressionDoubleColumnLongColumn(int conditionColumnNo, int thenInputColumnNo, int elseInputColumnNo, int inOutputColumnNo)
	{
		columnNo = conditionColumnNo;
		thenColumnNo = thenInputColumnNo;
		elseColumnNo = elseInputColumnNo;
		outputColumnNo = inOutputColumnNo;
	}

	/**
	 * Leaves every column index at zero, Java's default for int fields.
	 */
	public XVectorIfExpressionDoubleColumnLongColumn()
	{
		// Empty

	}

	/**
	 * Fills the output column for the rows of this batch. A row takes its then value only when its
	 * condition is non-null and exactly 1; any other value, such as 0, 2 or -1, and any null
	 * condition, takes the else value. With selectedInUse, only the rows listed in the first n
	 * entries of selected are written; otherwise rows 0 to n-1 are. A repeating column holds its
	 * single value at index 0, which the loops read for every row.
	 */
	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		// Base-class evaluation runs first, before any column of this batch is read here.
		super.evaluate(context, batch);

		final int n = batch.size;

		// An empty batch returns at once, leaving the output column, its noNulls and its
		// isRepeating flag as they were.
		if (n == 0) {
			return;
		}
		// Each cast throws ClassCastException if the column at that index is not the expected
		// vector type: condition and else must be long vectors, then and output must be double
		// vectors.
		LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];
		DoubleColumnVector thenColumnVector = (DoubleColumnVector) batch.columns[thenColumnNo];
		LongColumnVector elseColumnVector = (LongColumnVector) batch.columns[elseColumnNo];
		DoubleColumnVector outputColumnVector = (DoubleColumnVector)batch.columns[outputColumnNo];

		// The raw arrays are taken once so the loops index plain arrays; they span the whole
		// batch, so a selected row position indexes them directly.
		long[] conditionVector = conditionColumnVector.vector;
		double[] thenVector = thenColumnVector.vector;
		long[] elseVector = elseColumnVector.vector;
		double[] outputVector = outputColumnVector.vector;

		// selected is read only when batch.selectedInUse is true; each entry is a row position,
		// not a count.
		int [] selected = batch.selected;
		// The three input isNull arrays are read only in branches where that column's noNulls flag
		// is false.
		boolean[] conditionIsNull = conditionColumnVector.isNull;
		boolean[] thenValueIsNull = thenColumnVector.isNull;
		boolean[] elseValueIsNull = elseColumnVector.isNull;
		boolean[] outputIsNull = outputColumnVector.isNull;

		// The output can hold nulls only if an input can; a null condition on its own never makes
		// an output null, because it picks the else value. Example: then noNulls true and else
		// noNulls false give output noNulls false.
		outputColumnVector.noNulls = (thenColumnVector.noNulls && elseColumnVector.noNulls);
		// Cleared before any branch; every loop below writes one output slot per row rather than
		// one shared slot.
		outputColumnVector.isRepeating = false;

		// A repeating condition selects one input column for the whole batch
		if (conditionColumnVector.isRepeating) {
		    // The condition counts as true only if it is non-null, shown by noNulls or by
		    // isNull[0], and its value is exactly 1. Example: isNull[0] true with vector[0] equal
		    // to 1 still takes the else column.
		    if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1){
		    	thenColumnVector.copySelected(batch.selectedInUse, selected, n, outputColumnVector);
		    }
		    else
		    {
		    	elseColumnVector.copySelected(batch.selectedInUse, selected, n, outputColumnVector);
		    }
			// Returning here skips every per-row loop below, which all expect one condition value
			// per row.
			return;
		}


		// Condition without nulls: each test is just conditionVector[i] == 1, and the branches
		// below are chosen by which inputs have nulls and which repeat.
		if (conditionColumnVector.noNulls){

			// Neither input has nulls, so only values are written and outputIsNull is not touched,
			// in line with output noNulls being true.
			if (thenColumnVector.noNulls && elseColumnVector.noNulls) {

				// Both inputs repeat, so every row gets thenVector[0] or elseVector[0]. Example:
				// condition {1,0,1}, then {2.5}, else {7} gives output {2.5, 7.0, 2.5}.
				if (thenColumnVector.isRepeating && elseColumnVector.isRepeating)
				{
					if (batch.selectedInUse) {
						// j walks positions in selected while i is the actual row, so unselected
						// rows keep whatever output values they held.
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								// Assigning a long to a double widens it by Java's rules;
								// magnitudes above 2^53 round to the nearest double, so
								// 9007199254740993 becomes 9007199254740992.0.
								outputVector[i] = elseVector[0];
							}

						}
					} else {
						// Without a selection the first n rows are processed in order.
						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[0];
							}
						}
					}
				}
				else if (thenColumnVector.isRepeating)
				{
					// Only the then column repeats: the then side reads index 0, the else side
					// reads row i.
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[i];
							}

						}
					} else {

						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[i];
							}
						}
					}
				}
				else if (elseColumnVector.isRepeating)
				{
					// Only the else column repeats: the then side reads row i, the else side reads
					// index 0.
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[0];
							}

						}
					} else {
						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[0];
							}
						}
					}
				}
				else
				{
					// Neither input repeats, so both sides read row i.
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[i];
							}

						}
					} else {
						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[i];
							}
						}
					}

				}

		   	}
		   	else if(thenColumnVector.noNulls) {
				// Then has no nulls but else may: rows taking the else value copy its null flag,
				// from index 0 when else repeats and from row i when it does not.
				if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[0];
								// The value is copied even when its flag is set, so a null output
								// slot still holds whatever number the else column stored there.
								outputIsNull[i] = elseValueIsNull[0];
							}

						}
					} else {
						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}

						}
					}
				} else if (thenColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}

						}
					}
				} else if (elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}

						}
					}
					else
					{
						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
					}
				}
				else
				{
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}

						}
					}
					else
					{
						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}

						}
					}
				}
			}
			else if(elseColumnVector.noNulls) {
				// Else has no nulls but then may: only rows taking the then value copy a null
				// flag, taken from the then column.
				if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								// Example: a repeating then column with isNull[0] true makes every
								// row whose condition is 1 null, while rows whose condition is 0
								// take elseVector[0].
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseVector[0];
							}

						}
					} else {
						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];

							} else {
								outputVector[i] = elseVector[0];
							}
						}
					}
				} else if (thenColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseVector[i];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseVector[i];
							}

						}
					}
				} else if (elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							} else {
								outputVector[i] = elseVector[0];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];

							} else {
								outputVector[i] = elseVector[0];
							}

						}
					}
				} else {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							} else {
								outputVector[i] = elseVector[i];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							} else {
								outputVector[i] = elseVector[i];
							}
						}
					}

				}

		   	}
		   	else {
			   	// Both inputs may have nulls, so each row copies both the value and the null flag
			   	// from the side it takes.
			   	if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
				   	if (batch.selectedInUse) {
				   		for (int j = 0; j != n; j++) {
						   	int i = selected[j];
						   	if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
						    }

					   	}
				   	} else {
						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
				   	}
			   	} else if (thenColumnVector.isRepeating) {
				   	if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}
						}
					} else {
						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}

					   	}
				   	}
			   	} else if (elseColumnVector.isRepeating) {
				   	if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
				   	} else {
						for (int i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
				   	}
			   } else {
				   // No input repeats here: value and null flag both come from row i of the chosen
				   // side.
				   if (batch.selectedInUse) {
					   for (int j = 0; j != n; j++) {
						   int i = selected[j];
						   if (conditionVector[i] == 1) {
							   outputVector[i] = thenVector[i];
							   outputIsNull[i] = thenValueIsNull[i];
						   } else {
							   outputVector[i] = elseVector[i];
							   outputIsNull[i] = elseValueIsNull[i];
						   }
					   }
				   } else {
					   for (int i = 0; i != n; i++) {
						   if (conditionVector[i] == 1) {
							   outputVector[i] = thenVector[i];
							   outputIsNull[i] = thenValueIsNull[i];
						   } else {
							   outputVector[i] = elseVector[i];
							   outputIsNull[i] = elseValueIsNull[i];
						   }
					   }
				   }
			   }
			}
		}
		else
		{
			// A null condition selects the else value
			if (thenColumnVector.noNulls && elseColumnVector.noNulls) {

				// Both inputs are null-free, so as in the null-free condition case only values are
				// written; only the condition test differs.
				if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							// conditionIsNull[i] is tested before the value, so a null row goes to
							// else whatever its stored value is. Example: isNull
							// {false,true,false} with values {1,1,0} gives then, else, else.
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[0];
							}

						}
					} else {
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[0];
							}
						}
					}
				} else if (thenColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[i];
							}

						}
					} else {

						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[i];
							}
						}
					}
				} else if (elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[0];
							}

						}
					} else {
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[0];
							}
						}
					}
				} else {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[i];
							}

						}
					} else {
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[i];
							}
						}
					}

				}

			} else if (thenColumnVector.noNulls) {
				// Then is null-free but else may be null; a row with a null condition takes the
				// else side and so also copies else's null flag.
				if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}

						}
					} else {
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}

						}
					}
				} else if (thenColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}

						}
					}
				} else if (elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}

						}
					}
					else
					{
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
					}
				}
				else
				{
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}

						}
					}
					else
					{
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}

						}
					}
				}
			}
			else if(elseColumnVector.noNulls) {
				// Else is null-free: rows with a null condition take the else value and write no
				// null flag, so only then-side rows copy one.
				if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseVector[0];
							}

						}
					} else {
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];

							} else {
								outputVector[i] = elseVector[0];
							}
						}
					}
				} else if (thenColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseVector[i];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseVector[i];
							}

						}
					}
				} else if (elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							} else {
								outputVector[i] = elseVector[0];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];

							} else {
								outputVector[i] = elseVector[0];
							}

						}
					}
				} else {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							} else {
								outputVector[i] = elseVector[i];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							} else {
								outputVector[i] = elseVector[i];
							}
						}
					}

				}

			}
			else
			{
				// All three columns may have nulls: a row's output is null exactly when the side
				// it takes is null at that row, or at index 0 when that side repeats.
				if (thenColumnVector.isRepeating && elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}

						}
					} else {
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
					}
				} else if (thenColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}
						}
					}
					else
					{
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}

						}
					}
				} else if (elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
					} else {
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
					}
				} else {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
							// Example: a row whose condition is null, with then not null and else
							// null there, gets a null output, because a null condition always
							// takes the else side.
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}
						}
					} else {
						for (int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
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
	 * Returns where results are written, which is the output index and not the condition index
	 * held in columnNo.
	 */
	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}
	
	/**
	 * Writes the inherited dataType, as its toString() text, and the four column indexes as trace
	 * attributes.
	 */
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("dataType", dataType.toString());
		// The condition index is traced under the name columnNo, matching the field rather than
		// its role.
		trace.attribute("columnNo", columnNo);
		trace.attribute (ATTRIBUTE_THENCOLUMNNO, thenColumnNo);
		trace.attribute (ATTRIBUTE_ELSECOLUMNNO, elseColumnNo);
		trace.attribute("outputColumnNo", outputColumnNo);
	}

}
