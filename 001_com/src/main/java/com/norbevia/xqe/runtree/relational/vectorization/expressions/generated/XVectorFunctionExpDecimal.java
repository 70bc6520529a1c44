package com.norbevia.xqe.runtree.relational.vectorization.expressions.generated;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.DecimalUtil;
import com.norbevia.xqe.runtree.relational.vectorization.DoubleColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.math.BigDecimal;

import org.dom4j.Element;

/**
 * Computes e raised to each decimal input value and writes the results into a double column of the
 * same batch.
 */
public class XVectorFunctionExpDecimal extends XVectorExpression {
	private static final long serialVersionUID = 1L;
	private int columnNo;
	private int outputColumnNo;

	public XVectorFunctionExpDecimal(int inColumnNo, int inOutputColumnNo) {
		this.columnNo = inColumnNo;
		this.outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		super.evaluate(context, batch);

		int n = batch.size;
		if (n == 0) {
			return;
		}

		int[] selected = batch.selected;
		DecimalColumnVector inputColVector = (DecimalColumnVector) batch.columns[columnNo];
		DoubleColumnVector outputColVector = (DoubleColumnVector) batch.columns[outputColumnNo];
		boolean[] inputIsNull = inputColVector.isNull;
		boolean[] outputIsNull = outputColVector.isNull;
		// The output has no nulls exactly when the input has none; the null flags themselves are
		// copied per branch below.
		outputColVector.noNulls = inputColVector.noNulls;
		BigDecimal[] vector = inputColVector.vector;

		// We have to take care in this function to set the isRepeating flag correctly and preserve
		// the flag from the inputColVector.
		outputColVector.isRepeating = inputColVector.isRepeating;
		if (inputColVector.isRepeating) {
			// Unlike the conversion bases, exp is evaluated even when entry 0 is null, so
			// DecimalUtil.exp receives whatever that entry holds.
			DecimalUtil.exp(0, vector[0], outputColVector);

			// Even if there are no nulls, we always copy over entry 0. Simplifies code.
			outputIsNull[0] = inputIsNull[0];
		} else if (inputColVector.noNulls) {
			if (batch.selectedInUse) {

				// CONSIDER: For large n, fill n or all of isNull array and use the tighter ELSE
				// loop.

				for (int j = 0; j != n; j++) {
					int i = selected[j];
					DecimalUtil.exp(i, vector[i], outputColVector);
				}
			} else {
				for (int i = 0; i != n; i++) {
					DecimalUtil.exp(i, vector[i], outputColVector);
				}
			}
		} else { // there are nulls

			if (batch.selectedInUse) {

				// If we loop from 0 to n instead, then we could write isNull[i] = isNull[i] for all
				// entries. Would we get better performance as well?
				for (int j = 0; j != n; j++) {
					int i = selected[j];
					// Null rows are computed too; their results are meaningless and only the
					// copied isNull flag marks them.
					DecimalUtil.exp(i, vector[i], outputColVector);
					outputIsNull[i] = inputIsNull[i];
				}
			} else {

				// See note above in selectedInUse branch about moving this loop.
				for (int i = 0; i != n; i++) {
					DecimalUtil.exp(i, vector[i], outputColVector);
				}
				// Flags are copied after the loop; the order does not matter because the loop
				// never reads outputIsNull.
				System.arraycopy(inputIsNull, 0, outputIsNull, 0, n);
			}
		}
	}

	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("columnNo", columnNo);
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// Column numbers are restored from the plan node before the base capture runs; a missing
		// attribute fails in Integer.valueOf.
		this.columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		this.outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		super.capture(env, inputNode);
	}
}
