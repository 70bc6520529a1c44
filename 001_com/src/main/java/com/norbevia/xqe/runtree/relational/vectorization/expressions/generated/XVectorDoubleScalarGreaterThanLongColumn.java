/*
 * Compares a constant double against each active row of a long input column and writes 1 where the
 * constant is greater and 0 otherwise into a long output column in the same batch. evaluate takes
 * one of six loops depending on the input's noNulls and isRepeating flags and on
 * batch.selectedInUse, and it copies the input's null and repeating shape to the output. The
 * settings are set either through the constructor or by capture from a plan element, and
 * dumpExtraInfo emits them under matching attribute names.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorDoubleScalarGreaterThanLongColumn extends XVectorExpression {

	@SuppressWarnings("hiding")
	private static final long serialVersionUID = 1L;

	/**
	 * Index of the input column, which evaluate casts to LongColumnVector.
	 */
	private int columnNo;
	/**
	 * Left-hand constant; each long row is widened to double before the > test.
	 */
	private double value;
	/**
	 * Index of the long column receiving 1 or 0 per row; getColumnNo returns it.
	 */
	private int outputColumnNo;
	
	/**
	 * Leaves all three settings at zero until capture sets them.
	 */
	public XVectorDoubleScalarGreaterThanLongColumn() {
		super();
	}

	/**
	 * Any Number is widened with doubleValue, so a Long 7 becomes 7.0; a null inValue throws
	 * NullPointerException.
	 */
	public XVectorDoubleScalarGreaterThanLongColumn(Number inValue, int inColumnNo, int inOutputColumnNo) {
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

		// A batch of size zero returns before any cast, so neither column is read or written.
		if (n == 0) {
			return;
		}
		
		final int[] selected = batch.selected;
		final LongColumnVector inputColumnVector = (LongColumnVector) batch.columns[columnNo];
		final boolean[] isNull = inputColumnVector.isNull;
		final long[] vector = inputColumnVector.vector;
		
		final LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		final boolean[] outputIsNull = outputColumnVector.isNull;
		final long[] outputVector = outputColumnVector.vector;
		// Because results map one to one onto input rows, the output reuses the input's repeating
		// and no-null flags.
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		outputColumnVector.noNulls = inputColumnVector.noNulls;
		
		int i;

		// Repeating property will not change.
		if (inputColumnVector.noNulls) {
			if (inputColumnVector.isRepeating) {
				// Example: value 2.5 against a repeated 2 gives 2.5 > 2.0, so slot 0 holds 1 for
				// every row.
				if (value > vector[0])
					outputVector[0] = 1;
				else
					outputVector[0] = 0;
				// Don't change isRepeating or noNulls.
			} else if (batch.selectedInUse) {
				// Walks only the indices in selected; rows not listed are not written.
				for (int j = 0; j < n; j++) {
					i = selected[j];
					if (value > vector[i])
						outputVector[i] = 1;
					else
						outputVector[i] = 0;
				}
			} else {
				// Example: value 2.5 over {2, 3, -1} writes {1, 0, 1}.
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

					// No null flags are copied on this path, so each result sets its own flag
					// explicitly.
					outputIsNull[0] = false;
				} else {
					outputIsNull[0] = true;
				}
				//Don't change isRepeating or noNulls.
			} else if (batch.selectedInUse) {
				for (int j = 0; j < n; j++) {
					i = selected[j];
					// For a null row only the null flag is set, and the value slot keeps its
					// previous content.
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
				// Bulk-copies the null flags for rows 0..n-1, so the loop only has to compute
				// values for non-null rows.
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
		// Returns the output column index, not the input column index.
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		// Writes the attribute names that capture parses, and value appears in String.valueOf
		// form, such as "2.5".
		trace.attribute("columnNo", columnNo);
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		super.capture(env, inputNode);
		// When dataType is missing, the dataType field is left as super.capture left it.
		String dataType = inputNode.attributeValue("dataType");
		if (dataType != null) {
			this.dataType = DataTypeFactory.getType(dataType);
		}
		// A missing or non-numeric columnNo, value or outputColumnNo attribute makes the parse
		// throw.
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		value = Double.valueOf(inputNode.attributeValue("value"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
	}
}
