/*
 * Compares a constant double against each active row of a double input column and writes 1 where
 * the constant is greater and 0 otherwise into a long output column of the same row batch.
 * evaluate chooses among six loops using the input's noNulls and isRepeating flags and whether the
 * batch carries a selection array, and it carries the input's null and repeating shape over to the
 * output. The three column settings come from either the constructor or capture reading a plan
 * element, and dumpExtraInfo writes them out under the same attribute names.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorDoubleScalarGreaterThanDoubleColumn extends XVectorExpression {

	@SuppressWarnings("hiding")
	private static final long serialVersionUID = 1L;

	/**
	 * Index into batch.columns of the input; evaluate casts it to DoubleColumnVector, so it must
	 * name a column of that type.
	 */
	private int columnNo;
	/**
	 * Constant on the left of the test, so each row is checked as value > row.
	 */
	private double value;
	/**
	 * Index of the LongColumnVector that receives the 1/0 results; it is also what getColumnNo
	 * reports.
	 */
	private int outputColumnNo;
	
	/**
	 * Leaves columnNo, value and outputColumnNo at zero; on this path capture is what sets them.
	 */
	public XVectorDoubleScalarGreaterThanDoubleColumn() {
		super();
	}

	/**
	 * Widens any Number to double, so an Integer 3 is stored as 3.0; a null inValue throws
	 * NullPointerException at doubleValue.
	 */
	public XVectorDoubleScalarGreaterThanDoubleColumn(Number inValue, int inColumnNo, int inOutputColumnNo) {
		// set the column number
		columnNo = inColumnNo;
		//set value
		value = inValue.doubleValue();
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch)
			throws XQERuntimeException {
		super.evaluate(context, batch);
		final int n = batch.size;

		// An empty batch returns before any column is cast or any output flag is touched.
		if (n == 0) {
			return;
		}
		
		final int[] selected = batch.selected;
		final DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo];
		final boolean[] isNull = inputColumnVector.isNull;
		final double[] vector = inputColumnVector.vector;
		
		final LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		final boolean[] outputIsNull = outputColumnVector.isNull;
		final long[] outputVector = outputColumnVector.vector;
		// The output takes the input's shape: a repeating input yields one result at index 0, and
		// nulls fall on the same rows.
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		outputColumnVector.noNulls = inputColumnVector.noNulls;
		
		int i;

		// Repeating property will not change.
		if (inputColumnVector.noNulls) {
			if (inputColumnVector.isRepeating) {
				// Slot 0 stands for every row; for example, value 3.0 against a repeated 1.0
				// stores 1. A NaN on either side makes the comparison false and stores 0.
				if (value > vector[0])
					outputVector[0] = 1;
				else
					outputVector[0] = 0;
				// Don't change isRepeating or noNulls.
			} else if (batch.selectedInUse) {
				// Only the row indices listed in selected[0..n-1] are written; with selected {0,
				// 2} and n = 2, output row 1 keeps its old contents.
				for (int j = 0; j < n; j++) {
					i = selected[j];
					if (value > vector[i])
						outputVector[i] = 1;
					else
						outputVector[i] = 0;
				}
			} else {
				// Example: value 3.0 over {1.0, 5.0, 3.0} writes {1, 0, 0}; the tie at 3.0 is not
				// greater, so it gives 0.
				for (i = 0; i < n; i++) {
					if (value > vector[i])
						outputVector[i] = 1;
					else
						outputVector[i] = 0;
				}
			}
		} else /* there are nulls */{
			if (inputColumnVector.isRepeating) {
				if (!isNull[0]) {
					if (value > vector[0])
						outputVector[0] = 1;
					else
						outputVector[0] = 0;

					// This path copies no null flags from the input, so each result sets its own
					// flag.
					outputIsNull[0] = false;
				} else {
					outputIsNull[0] = true;
				}
				//Don't change isRepeating or noNulls.
			} else if (batch.selectedInUse) {
				for (int j = 0; j < n; j++) {
					i = selected[j];
					// A null row gets outputIsNull true, and its value slot is left as it was.
					if (!isNull[i]) {
						if (value > vector[i])
							outputVector[i] = 1;
						else
							outputVector[i] = 0;

						outputIsNull[i] = false;
					} else {
						outputIsNull[i] = true;
					}
				}
			} else {
				// Copies the first n input null flags in one step, so the loop below only fills
				// values for non-null rows; the value slots of null rows keep whatever they held.
				System.arraycopy(isNull, 0, outputIsNull, 0, n);
				for (i = 0; i < n; i++) {
					if (!isNull[i]) {
						if (value > vector[i])
							outputVector[i] = 1;
						else
							outputVector[i] = 0;
					}
				}
			}
		}
	}
	@Override
	public int getColumnNo() {
		// Reports the output column rather than the input column.
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		// Uses the same attribute names that capture reads back, and value is printed by
		// String.valueOf, for example "3.0".
		trace.attribute("columnNo", columnNo);
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		super.capture(env, inputNode);
		// dataType is optional; when it is absent, the dataType field keeps whatever it held after
		// super.capture.
		String dataType = inputNode.attributeValue("dataType");
		if (dataType != null) {
			this.dataType = DataTypeFactory.getType(dataType);
		}
		// The other three attributes are required; a missing or non-numeric one makes
		// Integer.valueOf or Double.valueOf throw.
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		value = Double.valueOf(inputNode.attributeValue("value"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
	}
}
