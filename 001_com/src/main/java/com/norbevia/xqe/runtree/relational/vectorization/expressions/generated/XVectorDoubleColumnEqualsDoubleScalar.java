/*
 * Compares one double column with a fixed double value, row by row, storing 1 for equal or 0
 * otherwise in a long output column. Unlike the two-column forms, it handles nulls itself. The
 * output takes the input's isRepeating and noNulls flags, and evaluate then chooses a repeating
 * branch, a null-free branch, or a branch that copies null flags and skips null rows, each split
 * by selection use. capture restores the indexes, the value and an optional data type from
 * attributes that dumpExtraInfo mostly also writes.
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

/**
 * Comparison expression between a column and a scalar, writing 1 or 0 into
 * the output column.
 */
public class XVectorDoubleColumnEqualsDoubleScalar extends XVectorExpression {
	private static final long	serialVersionUID	= 1L;

	private int					columnNo;
	/**
	 * Constant every row is compared with, set by the constructor or by capture.
	 */
	private double				value;
	private int					outputColumnNo;

	public XVectorDoubleColumnEqualsDoubleScalar() {
	}

	/**
	 * Number.doubleValue() converts the constant, so an Integer 3 is stored as 3.0.
	 */
	public XVectorDoubleColumnEqualsDoubleScalar(int inColumnNo, Number inValue, int inOutputColumnNo) {
		columnNo = inColumnNo;
		value = inValue.doubleValue();
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) throws XQERuntimeException {
		super.evaluate(context, batch);
		int n = batch.size;
		if (n == 0) {
			return;
		}

		int[] selected = batch.selected;
		DoubleColumnVector inputColumnVector = (DoubleColumnVector) batch.columns[columnNo];
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		boolean[] inputIsNull = inputColumnVector.isNull;
		double[] vector = inputColumnVector.vector;
		boolean[] outputIsNull = outputColumnVector.isNull;
		long[] outputVector = outputColumnVector.vector;

		// Copying both flags makes the output repeat, and be null-free, exactly when the input
		// does.
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		outputColumnVector.noNulls = inputColumnVector.noNulls;

		// Repeating input: row 0 decides the whole batch, and its null flag is copied straight
		// from the input.
		if (inputColumnVector.isRepeating) {
			outputIsNull[0] = inputIsNull[0];
			if (vector[0] == value) {
				outputVector[0] = 1;
			} else {
				outputVector[0] = 0;
			}
		} else if (inputColumnVector.noNulls) {
			if (batch.selectedInUse) {
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					if (vector[i] == value) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			} else {
				for (int i = 0; i < n; i++) {
					if (vector[i] == value) {
						outputVector[i] = 1;
					} else {
						outputVector[i] = 0;
					}
				}
			}
		} else { // there are nulls in the inputColumnVector
			// Each selected row copies its own null flag because the selected indexes are
			// scattered. Only non-null rows get a 0 or 1, and null rows keep whatever value was
			// already in outputVector.
			if (batch.selectedInUse) {
				for (int j = 0; j < n; j++) {
					int i = selected[j];
					outputIsNull[i] = inputIsNull[i];
					if (!inputIsNull[i]) {
						if (vector[i] == value) {
							outputVector[i] = 1;
						} else {
							outputVector[i] = 0;
						}
					} else {
						outputIsNull[i] = true;
					}
				}
			} else {
				// Dense rows 0..n-1 get their null flags in one bulk copy, and the loop then fills
				// values only where the input is not null.
				System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
				for (int i = 0; i < n; i++) {
					if (!inputIsNull[i]) {
						if (vector[i] == value) {
							outputVector[i] = 1;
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
		return outputColumnNo;
	}

	/**
	 * Writes the attributes capture reads, except dataType.
	 */
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("columnNo", columnNo);
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	/**
	 * super.capture runs first, so the dataType assignment below replaces whatever that call left
	 * in the field. Integer.valueOf and Double.valueOf throw if a required attribute is missing or
	 * malformed, while a missing dataType is skipped.
	 */
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		super.capture(env, inputNode);
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		value = Double.valueOf(inputNode.attributeValue("value"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		String dataType = inputNode.attributeValue("dataType");
		if (dataType != null) {
			this.dataType = DataTypeFactory.getType(dataType);
		}
	}
}
