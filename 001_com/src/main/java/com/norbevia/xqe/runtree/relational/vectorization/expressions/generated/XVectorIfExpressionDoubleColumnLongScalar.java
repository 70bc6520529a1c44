package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

/**
 * The input row 'batch' is scanned applying "if (conditionColumn) then (thenColumn.value) else elseValue" to each row in turn.
 * The result is stored in the column (and row) specified by the 'outputColumn'.
 * 
 * @see com.norbevia.xqe.runtree.relational.vectorization
 * 
 * OPTIMIZATION AREAS FOR CONSIDERATION:
 *
 *   -- Maybe we should have "local" branches to help with IsRepeating
 *
 *   -- Also consider the NULL handling ".noNulls".
 */
public class XVectorIfExpressionDoubleColumnLongScalar extends XVectorExpression {

	/**
	 * Serialization version for the stored form; the no-argument constructor below is the one used
	 * when an instance is restored.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Names for the trace attributes written by dumpExtraInfo.
	 */
	private static final String ATTRIBUTE_THENCOLUMNNO = "thenColumnNo";
	private static final String ATTRIBUTE_ELSEVALUE    = "elseValue";

	/**
	 * These are indexes into batch.columns. columnNo must hold a LongColumnVector and the other
	 * two must hold DoubleColumnVectors, even though elseValue is a long.
	 */
	private int     columnNo;
	private int     thenColumnNo;
	/**
	 * This long is widened to double when it is stored in the output, so values above 2^53 may
	 * round. For example, 9007199254740993 is stored as 9007199254740992.0.
	 */
	private long    elseValue;
	private int     outputColumnNo;


	/**
	 * @param inColumnNo      column holding the condition
	 * @param inThenColumnNo  column holding the "then" values
	 * @param inElseValue     value used where the condition is false or null
	 * @param theOutputColumn column receiving the result
	 */
	public XVectorIfExpressionDoubleColumnLongScalar(
			int    inColumnNo,
			int    inThenColumnNo,
			long   inElseValue,
			int    theOutputColumn
			) {
		this.columnNo       = inColumnNo;
		this.thenColumnNo   = inThenColumnNo;
		this.elseValue      = inElseValue;
		this.outputColumnNo = theOutputColumn;
	}


	// Restore an object
	public XVectorIfExpressionDoubleColumnLongScalar() {
		// Attributes will be filled in after this constructor.

		// See constructor above for additional field if further documentation is desired.
	}


	/**
	 * This method tests the column vector at 'columnNo' and selects either...
	 *     a. the "then" column value where the condition is true
	 *     b. the else value where the condition is false or null
	 *
	 *     The input row batch may contain 'isRepeating' fields.  When this happens we can do better on the evaluate
	 *     of the expression.
	 *
	 */
	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		
		// This runs before any column is read, so whatever the base class does with the batch is
		// already in place.
		super.evaluate(context, batch);
		
		int i;
		int n = batch.size;
		// An empty batch returns before any output flag is set, so the output column keeps its
		// previous noNulls and isRepeating.
		if (n == 0) {
			// When data is exhausted, the size will be zero.
			return;
		}

		/* Chase the indexed pointers back to the columnVectors and their primitive data arrays.
		 */
		LongColumnVector conditionColumnVector  = (LongColumnVector)  batch.columns[this.columnNo];
		DoubleColumnVector  thenColumnVector    = (DoubleColumnVector) batch.columns[this.thenColumnNo];
		DoubleColumnVector  outputColVector     = (DoubleColumnVector) batch.columns[this.outputColumnNo];
		long[]    conditionVector  = conditionColumnVector.vector;
		double[]  thenVector       = thenColumnVector.vector;
		double[]  outputVector     = outputColVector.vector;
		int[]     selected         = batch.selected;

		boolean[] conditionIsNull = conditionColumnVector.isNull;
		boolean[] thenValueIsNull = thenColumnVector.isNull;
		boolean[] outputIsNull    = outputColVector.isNull;


		// The output can only carry nulls from the "then" column; the ELSE value is a
		// literal and can't ever be null.

		outputColVector.noNulls = thenColumnVector.noNulls;
		// The branches that follow write each selected row on its own, so the output is never
		// marked repeating here.
		outputColVector.isRepeating = false;

		/*
		 * Hotspot:
		 *     Use of runtime data ("isRepeating" field) allows tiny code to handle a huge number of rows
		 *     and makes great use of caching.
		 */

		if (conditionColumnVector.isRepeating == true) {
			// Output column is going to be "owned" by us...we can stuff the else value in it...
			if ((conditionColumnVector.noNulls || !conditionIsNull[0]) && conditionVector[0] == 1) {
				// The repeated condition is 1, so every row takes the "then" value. copySelected
				// gets selectedInUse and selected so that it can follow the same row list.
				thenColumnVector.copySelected(batch.selectedInUse, selected, n, outputColVector);  // the easy case.
			} else {
				// Any repeated condition other than exactly 1, such as 0 or 2, sends every row to
				// elseValue, converted to double.
				outputColVector.fill(elseValue);
			}
			return;
		}

		// Only a value of exactly 1 counts as true; 0, 2 and -1 all select elseValue. The eight
		// loops below cover each combination of condition nulls, "then" nulls, a repeating "then"
		// value and selectedInUse.
		if (conditionColumnVector.noNulls) {
			if (thenColumnVector.noNulls) {
				if (thenColumnVector.isRepeating) {
					// When selectedInUse is set, only the rows listed in selected[0..n-1] are
					// written. For example, n=2 with selected={3,7} writes rows 3 and 7 only.
					if (batch.selectedInUse) {
						for(int j = 0; j != n; j++) {
							   i = selected[j];
								if (conditionVector[i] == 1) {
									outputVector[i] = thenVector[0];   // repeating trick here...
								} else {
									// This assignment converts the long elseValue to double.
									outputVector[i] = elseValue;
								}
						}
					} else {
						for(i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];       // hey, we've got repeating
							} else {
								outputVector[i] = elseValue;
							}
						}
					}
				} else {  // "then" was NOT a repeating value
					if (batch.selectedInUse) {
						for(int j = 0; j != n; j++) {
							   i = selected[j];
								if (conditionVector[i] == 1) {
									outputVector[i] = thenVector[i];
								} else {
									outputVector[i] = elseValue;
								}
						}
					} else {
						for(i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[i];
							} else {
								outputVector[i] = elseValue;
							}
						}
					}
				}
			} else {  // The "then" column may have nulls, the condition has none
				if (thenColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for(int j = 0; j != n; j++) {
							   i = selected[j];
								if (conditionVector[i] == 1) {
									outputVector[i] = thenVector[0];   // repeating trick here...
									// A repeating "then" column keeps its single null flag at
									// index 0, together with its value.
									outputIsNull[i] = thenValueIsNull[0];
								} else {
									outputVector[i] = elseValue;
								}
						}
					} else {
						for(i = 0; i != n; i++) {
							if (conditionVector[i] == 1) {
								outputVector[i] = thenVector[0];       // hey, we've got repeating
								outputIsNull[i] = thenValueIsNull[0];
							} else {
								outputVector[i] = elseValue;
							}
						}
					}
				} else {  // "then" was NOT a repeating value
					if (batch.selectedInUse) {
						for(int j = 0; j != n; j++) {
							   i = selected[j];
								if (conditionVector[i] == 1) {
									outputVector[i] = thenVector[i];
									outputIsNull[i] = thenValueIsNull[i];
								} else {
									outputVector[i] = elseValue;
								}
						}
					} else {
						for(i = 0; i != n; i++) {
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
			// Condition vector may contain NULL values; a NULL condition selects the else value.
			if (thenColumnVector.noNulls) {
				if (thenColumnVector.isRepeating) {
				if (batch.selectedInUse) {
					for(int j = 0; j != n; j++) {
						   i = selected[j];
						   // The null test comes first, so a null condition selects elseValue
						   // whatever its vector slot holds.
						   if (conditionIsNull[i] || (conditionVector[i] != 1L)) { // Condition was null or false
							   	outputVector[i] = elseValue;
						   } else {
							   	outputVector[i] = thenVector[0];
						   }
					}
				} else {
					for(i = 0; i != n; i++) {
						   if (conditionIsNull[i] || (conditionVector[i] != 1L)) { // Condition was null or false
							   	outputVector[i] = elseValue;
						   } else {
							   	outputVector[i] = thenVector[0];
						   }
					}
				}
				} else { // The "then" vector is not repeating
					if (batch.selectedInUse) {
						for(int j = 0; j != n; j++) {
							   i = selected[j];
							   if (conditionIsNull[i] || (conditionVector[i] != 1L)) { // Condition was null or false
								  outputVector[i] = elseValue;
							   } else {
								  outputVector[i] = thenVector[i];
							   }
						}
					} else { 
						for(i = 0; i != n; i++) {
							if (conditionIsNull[i] || (conditionVector[i] != 1L)) { // Condition was null or false
								outputVector[i] = elseValue;
							} else {
								outputVector [i] = thenVector[i];
							}
						}
					}
				}
			} else {   // The condition had nulls and so did the "then" vector
				if (thenColumnVector.isRepeating) {
					if (batch.selectedInUse) {
						for(int j = 0; j != n; j++) {
							   i = selected[j];
							   // Null flags are read from the "then" column only on rows where the
							   // condition holds.
							   if (conditionIsNull[i] || (conditionVector[i] != 1L)) {
								   	outputVector[i] = elseValue;
							   } else {
								   	outputVector[i] = thenVector[0];
								   	outputIsNull[i] = thenValueIsNull[0];
							   }
						}
					} else {
						for(i = 0; i != n; i++) {
							   if (conditionIsNull[i] || (conditionVector[i] != 1L)) {
								   	outputVector[i] = elseValue;
							   } else {
								   	outputVector[i] = thenVector[0];
								   	outputIsNull[i] = thenValueIsNull[0];
							   }
						}
					}
				} else {  // The "then" vector is not repeating
					if (batch.selectedInUse) {
						for(int j = 0; j != n; j++) {
							   i = selected[j];
							   if (conditionIsNull[i] || (conditionVector[i] != 1L)) { // Condition was null or false
								  outputVector[i] = elseValue;
							   } else {
								  outputVector[i] = thenVector[i];
								  outputIsNull[i] = thenValueIsNull[i];
							   }
						}
					} else { 
						for(i = 0; i != n; i++) {
							if (conditionIsNull[i] || (conditionVector[i] != 1L)) { // Condition was null or false
								outputVector[i] = elseValue;
							} else {
								outputVector [i] = thenVector[i];
								outputIsNull[i] = thenValueIsNull[i];
							}
						}
					}
				}	
				
			}
		}


	}


	/**
	 * Returns the output column; this is where the result of this expression is stored.
	 */
	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}


	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("dataType",              dataType.toString());
		trace.attribute("columnNo",              columnNo);
		trace.attribute(ATTRIBUTE_THENCOLUMNNO,  thenColumnNo);
		// The long is traced in its integer form, such as "5" rather than "5.0".
		trace.attribute(ATTRIBUTE_ELSEVALUE,     String.valueOf(elseValue));
		trace.attribute("outputColumnNo",        outputColumnNo);
	}


}
