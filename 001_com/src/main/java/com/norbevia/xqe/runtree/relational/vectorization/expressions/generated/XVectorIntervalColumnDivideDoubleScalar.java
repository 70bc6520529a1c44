/*
 * Divides each interval in one column of a row batch by a fixed double and writes the results into
 * another interval column of the same batch. The constructor sets the input column, the divisor
 * and the output column. capture can restore the same fields from an XML element, and
 * dumpExtraInfo writes them back to a trace under matching attribute names. evaluate copies the
 * input's repeating and no-null flags onto the output. It then calls its own TimestampUtil.divide
 * once per row it visits, passing the row index, the input interval, the divisor and the output
 * vector.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.IntervalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.TimestampUtil;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorIntervalColumnDivideDoubleScalar extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private double value;
	private int outputColumnNo;
	/**
	 * Helper created with the expression and reused for every row of every batch evaluated by this
	 * instance.
	 */
	private TimestampUtil tsUtil = new TimestampUtil();

	public XVectorIntervalColumnDivideDoubleScalar(int inColumnNo, double theValue, int inOutputColumnNo) {
		columnNo = inColumnNo;
		value = theValue;
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		super.evaluate(context, batch);
		int n = batch.size;
		// An empty batch returns before any flag is copied, so the output column keeps its
		// previous flags and values.
		if (n == 0) {
			return;
		}

		IntervalColumnVector inputColumnVector = (IntervalColumnVector)batch.columns[columnNo];
		IntervalColumnVector outputColumnVector = (IntervalColumnVector)batch.columns[outputColumnNo];
		int[] selected = batch.selected;
		boolean[] inputIsNull = inputColumnVector.isNull;
		boolean[] outputIsNull = outputColumnVector.isNull;
		// The flags are copied before any row is computed, so a repeating input makes a repeating
		// output in which only entry 0 is meaningful.
		outputColumnVector.noNulls = inputColumnVector.noNulls;
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		IntervalColumnVector.IntervalStruct[] vector = inputColumnVector.vector;

		if (inputColumnVector.isRepeating) {
			// All must be selected otherwise size would be zero selection
			// shouldn't have changed

			tsUtil.divide(0, vector[0], value, outputColumnVector);
			// Even if there are no nulls, we always copy over entry 0. Simplifies code.
			outputIsNull[0] = inputIsNull[0];
		} else if (inputColumnVector.noNulls) {
			// With a selection in use, only the first n entries of selected name rows to compute.
			// For example, n = 2 and selected = {4, 7} computes rows 4 and 7 and leaves every
			// other output row untouched.
			if (batch.selectedInUse) {

				for (int j = 0; j != n; j++) {
					int i = selected[j];
					tsUtil.divide(i, vector[i], value, outputColumnVector);
				}
			} else {
				for (int i = 0; i != n; i++) {
					tsUtil.divide(i, vector[i], value, outputColumnVector);
				}
			}
		} else /* there are nulls */{
			// Null rows still go through divide; the null flag copied right after the call is what
			// marks the output row as null.
			if (batch.selectedInUse) {

				for (int j = 0; j != n; j++) {
					int i = selected[j];
					tsUtil.divide(i, vector[i], value, outputColumnVector);
					outputIsNull[i] = inputIsNull[i];
				}
			} else {
				for (int i = 0; i != n; i++) {
					tsUtil.divide(i, vector[i], value, outputColumnVector);
					outputIsNull[i] = inputIsNull[i];
				}
			}
		}
	}

	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("dataType", dataType.toString());
		trace.attribute("columnNo", columnNo);
		trace.attribute("value", String.valueOf(value));
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// Reads the same attribute names dumpExtraInfo writes, then lets the base class capture
		// the rest. A missing or non-numeric attribute makes the valueOf calls throw.
		dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		value = Double.valueOf(inputNode.attributeValue("value"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		super.capture(env, inputNode);
	}
}
