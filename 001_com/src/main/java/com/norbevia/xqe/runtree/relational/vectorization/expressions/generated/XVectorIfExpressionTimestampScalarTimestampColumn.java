/*
 * Evaluates a conditional over a row batch: each active row takes the fixed thenValue when its
 * long condition is exactly 1, and otherwise takes the timestamp at the same row of the else
 * column. A null condition also counts as otherwise. The constructor fixes the three column
 * positions and the scalar. evaluate reads the condition and else columns from the batch and
 * writes the output column in place. It splits into a shortcut for a repeating condition and eight
 * loops, one for each combination of condition nulls, else nulls, else repetition and use of the
 * batch's selection array.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

public class XVectorIfExpressionTimestampScalarTimestampColumn extends XVectorExpression {
	
	private static final long serialVersionUID = 1L;
	private static final String ATTRIBUTE_THENVALUE = "thenValue";
	private static final String ATTRIBUTE_ELSECOLUMNNO = "elseColumnNo";
	/**
	 * Batch index of the condition column, which evaluate casts to LongColumnVector.
	 */
	private int columnNo;
	/**
	 * The then result; each output slot that takes the then branch is assigned this same object
	 * reference, not a copy.
	 */
	private TimestampColumnVector.UnixTimestamp thenValue;
	private int elseColumnNo;
	/**
	 * Batch index that evaluate writes and that getColumnNo reports.
	 */
	private int outputColumnNo;

	
	public XVectorIfExpressionTimestampScalarTimestampColumn(int inColumnNo, 
			TimestampColumnVector.UnixTimestamp inThenValue, int inElseColumnNo, int theOutputColumn) {
		columnNo = inColumnNo;
		thenValue = inThenValue;
		elseColumnNo = inElseColumnNo;
		outputColumnNo = theOutputColumn;
	}
	
	/**
	 * Leaves every column index at 0 and thenValue null.
	 */
	public XVectorIfExpressionTimestampScalarTimestampColumn(){}
	
	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		super.evaluate(context, batch);
		int n = batch.size;
		// An empty batch returns before any column is cast or any output flag changes.
		if (n == 0) {
			return;
		}
		LongColumnVector conditionColumnVector = (LongColumnVector) batch.columns[columnNo];
		TimestampColumnVector elseColumnVector = (TimestampColumnVector) batch.columns[elseColumnNo];
		TimestampColumnVector outputColVector = (TimestampColumnVector) batch.columns[outputColumnNo];
		long[] vector1 = conditionColumnVector.vector;
		TimestampColumnVector.UnixTimestamp[] elseVector = elseColumnVector.vector;
		TimestampColumnVector.UnixTimestamp[] outputVector = outputColVector.vector;
		int[] selected = batch.selected;
		boolean[] conditionIsNull = conditionColumnVector.isNull;
		boolean[] elseValueIsNull = elseColumnVector.isNull;
		boolean[] outputIsNull = outputColVector.isNull;
		
		// We do not need to do a column reset since we are carefully changing the output.
		outputColVector.noNulls = elseColumnVector.noNulls;
		// Output nullness follows the else column alone, because then rows never carry a null.
		outputColVector.isRepeating = false;

		if (conditionColumnVector.isRepeating) {
			// A repeating condition is decided once, from slot 0, and a null there counts as
			// false. Example: noNulls false, isNull[0] true and vector1[0] 1 still take the else
			// branch.
			if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && vector1[0] == 1) {
				outputColVector.fill(thenValue);
			} else {
				// The else branch delegates to copySelected, passing the selection flag, the
				// selection array and the size.
				elseColumnVector.copySelected(batch.selectedInUse, selected, n, outputColVector);
			}
			return;
		}

		// CONDITIONCOLUMNVECTOR.ISREPEATING IS ENSURED TO BE FALSE HERE.
		if (conditionColumnVector.noNulls) {
			// With no condition nulls the test is only vector1[i] == 1, so a condition of 2 or -1
			// behaves like 0 and takes the else value.
			if (elseColumnVector.noNulls) {
				// A repeating else column holds its one value in slot 0, which every else row
				// reads.
				if (elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							// selected[j] maps loop step j to a real row; with n 2 and selected
							// {3, 7}, only rows 3 and 7 are written and every other slot keeps
							// what it held.
							int i = selected[j];
							if (vector1[i] == 1) {
								outputVector[i] = thenValue;

							} else {
								outputVector[i] = elseVector[0];
							}
						}
					} else {
						for(int i = 0; i != n; i++) {
							if (vector1[i] == 1) {
								outputVector[i] = thenValue;
							} else {
								outputVector[i] = elseVector[0];
							}
						}
					}
				} else {
					if (batch.selectedInUse) {
						for (int j = 0; j != n; j++) {
							int i = selected[j];
	
							if (vector1[i] == 1) {
								outputVector[i] = thenValue;

							} else {
								outputVector[i] = elseVector[i];
							}
						}
					} else {
						for(int i = 0; i != n; i++) {
	
							if (vector1[i] == 1) {
								outputVector[i] = thenValue;
							} else {
								outputVector[i] = elseVector[i];
							}
						}
					}
				}
			} else {
				// ELSECOLUMNVECTOR.NOTNULLS IS ENSURED TO BE FALSE HERE.
				if (elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for(int j=0; j != n; j++) {
							int i = selected[j];
							if (vector1[i] == 1) {
								// Then rows do not write outputIsNull; the batch's reset has
								// already cleared it.
								outputVector[i] = thenValue;
							} else {
								outputVector[i] = elseVector[0];
								// Else rows copy the null flag as well as the value, so a null
								// else entry gives a null output while its value slot still
								// receives the else array's content.
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
					} else {
						for(int i = 0; i != n; i++) {
							if (vector1[i] == 1) {
								outputVector[i] = thenValue;
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
					}
				} else {
					// ELSECOLUMNVECTOR.ISREPEATING IS ENSURED TO BE FALSE HERE.
					if (batch.selectedInUse) {
						for(int j=0; j != n; j++) {
							int i = selected[j];
							if (vector1[i] == 1) {
								outputVector[i] = thenValue;
							} else {
								outputVector[i] = elseVector[i];
								// In this variant the flag comes from the same row i of the else
								// column, not from slot 0.
								outputIsNull[i] = elseValueIsNull[i];
							}
						}
					} else {
						for(int i = 0; i != n; i++) {
							if (vector1[i] == 1) {
								outputVector[i] = thenValue;
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}
						}
					}
				}
			}
		} else {
			// CONDITIONCOLUMNVECTOR.NOTNULLS IS ENSURED TO BE FALSE HERE.
			
			if (elseColumnVector.noNulls) {
				if (elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for(int j=0; j != n; j++) {
							int i = selected[j];
							// A null condition row falls to the else branch whatever vector1 holds
							// at that row, the same rule as the repeating shortcut.
							if (!conditionIsNull[i] && vector1[i] == 1) {
								outputVector[i] = thenValue;
							} else {
								outputVector[i] = elseVector[0];
							}
						}
					} else {
						for(int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && vector1[i] == 1) {
								outputVector[i] = thenValue;
							} else {
								outputVector[i] = elseVector[0];
							}
						}
					}
				} else {
					// ELSECOLUMNVECTOR.ISREPEATING IS ENSURED TO BE FALSE HERE.
					if (batch.selectedInUse) {
						for(int j=0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && vector1[i] == 1) {
								outputVector[i] = thenValue;
							} else {
								outputVector[i] = elseVector[i];
							}
						}
					} else {
						for(int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && vector1[i] == 1) {
								outputVector[i] = thenValue;
							} else {
								outputVector[i] = elseVector[i];
							}
						}
					}
				}
			} else {
				// ELSECOLUMNVECTOR.NOTNULLS IS ENSURED TO BE FALSE HERE.
				if (elseColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for(int j=0; j != n; j++) {
							int i = selected[j];
							if (!conditionIsNull[i] && vector1[i] == 1) {
								outputVector[i] = thenValue;
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
					} else {
						for(int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && vector1[i] == 1) {
								outputVector[i] = thenValue;
							} else {
								outputVector[i] = elseVector[0];
								outputIsNull[i] = elseValueIsNull[0];
							}
						}
					}
				} else {
					// ELSECOLUMNVECTOR.ISREPEATING IS ENSURED TO BE FALSE HERE.
					if (batch.selectedInUse) {
						for(int j=0; j != n; j++) {
							int i = selected[j];
							// Both inputs can be null here. The output is null only where the else
							// value is taken and that value is flagged null; a null condition with
							// a non-null else value gives that value.
							if (!conditionIsNull[i] && vector1[i] == 1) {
								outputVector[i] = thenValue;
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}
						}						
					} else {
						for(int i = 0; i != n; i++) {
							if (!conditionIsNull[i] && vector1[i] == 1) {
								outputVector[i] = thenValue;
							} else {
								outputVector[i] = elseVector[i];
								outputIsNull[i] = elseValueIsNull[i];
							}
						}
					}
				}
			}
		}
		return;
	}
	
	@Override
	public int getColumnNo(){
		// Returns the output column index, not the condition column.
		return outputColumnNo;
	}
	
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		// dataType is inherited from XVectorExpression. thenValue goes through String.valueOf, so
		// a null scalar is traced as the text null.
		trace.attribute("dataType", dataType.toString());
		trace.attribute("columnNo", columnNo);
		trace.attribute(ATTRIBUTE_THENVALUE, String.valueOf(thenValue));
		trace.attribute(ATTRIBUTE_ELSECOLUMNNO, elseColumnNo);
		trace.attribute("outputColumnNo", outputColumnNo);
	}
}
