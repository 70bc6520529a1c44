/*
 * Divides each interval in one column of a row batch by a fixed long and writes the results into
 * another interval column of the same batch. evaluate mirrors the input's repeating and no-null
 * flags onto the output. It then visits the repeated entry 0, the selected rows, or rows 0 to n-1
 * in turn, and hands each row's index, interval, the divisor and the output vector to
 * TimestampUtil.divide. capture and dumpExtraInfo use the same four attribute names, so a traced
 * expression can be read back.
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

public class XVectorIntervalColumnDivideLongScalar extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private long value;
	private int outputColumnNo;
	/**
	 * Per-instance helper shared by every divide call this expression makes.
	 */
	private TimestampUtil tsUtil = new TimestampUtil();

	public XVectorIntervalColumnDivideLongScalar(int inColumnNo, long theValue, int inOutputColumnNo) {
		columnNo = inColumnNo;
		value = theValue;
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		super.evaluate(context, batch);
		int n = batch.size;
		// With no rows there is nothing to compute, and the output flags are left as they were.
		if (n == 0) {
			return;
		}

		IntervalColumnVector inputColumnVector = (IntervalColumnVector)batch.columns[columnNo];
		IntervalColumnVector outputColumnVector = (IntervalColumnVector)batch.columns[outputColumnNo];
		int[] selected = batch.selected;
		boolean[] inputIsNull = inputColumnVector.isNull;
		boolean[] outputIsNull = outputColumnVector.isNull;
		// Setting isRepeating here means that, for a repeating input, readers of the output look
		// only at entry 0, which the first branch below fills.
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
			// Row indexes come from selected[0..n-1] rather than 0..n-1. For example, selected =
			// {1, 3} with n = 2 computes only rows 1 and 3.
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
			// Every visited row is divided whether null or not, and its input null flag is copied
			// to the output afterwards. The output noNulls was already set false above.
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
		// The divisor is parsed with Long.valueOf, so a value attribute holding a fraction or a
		// non-number throws instead of being rounded.
		dataType = DataTypeFactory.getType(inputNode.attribute("dataType").getValue());
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		value = Long.valueOf(inputNode.attributeValue("value"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		super.capture(env, inputNode);
	}
}
