/*
 * Computes BIT_LENGTH for each row of a string column as sixteen bits per UTF-16 code unit, in
 * long arithmetic. Rows are visited through the selection list, or only slot 0 when the input
 * repeats. A null flag or a null Java string both mark the output null and clear its noNulls flag.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.character;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * BIT_LENGTH of a string column: sixteen bits per UTF-16 code unit of each value (as the
 * row-by-row BIT_LENGTH function counts), into a
 * long column. A null value gives a null length.
 */
public class XVectorBitLength extends XVectorExpression {
	private static final long serialVersionUID = 1L;

	private int columnNo;
	private int outputColumnNo;

	/**
	 * The no-argument constructor leaves both column numbers at 0 until capture sets them.
	 */
	public XVectorBitLength() {
	}

	public XVectorBitLength(int inColumnNo, int inOutputColumnNo) {
		columnNo = inColumnNo;
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		super.evaluate(context, batch);
		int n = batch.size;
		if (n == 0) {
			return;
		}
		StringColumnVector inputColumnVector = (StringColumnVector) batch.columns[columnNo];
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		String[] vector = inputColumnVector.vector;
		long[] outputVector = outputColumnVector.vector;
		boolean[] inputIsNull = inputColumnVector.isNull;
		boolean[] outputIsNull = outputColumnVector.isNull;

		outputColumnVector.noNulls = inputColumnVector.noNulls;
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		// A repeating input is computed once, in slot 0, and the output is marked repeating too.
		int rows = inputColumnVector.isRepeating ? 1 : n;
		for (int j = 0; j != rows; j++) {
			int i = (batch.selectedInUse && !inputColumnVector.isRepeating) ? batch.selected[j] : j;
			// A slot whose flag says non-null but whose string is null is still treated as null.
			boolean isNull = (!inputColumnVector.noNulls && inputIsNull[i]) || vector[i] == null;
			outputIsNull[i] = isNull;
			if (isNull) {
				outputColumnVector.noNulls = false;
			} else {
				// The 2L makes the product long, so a very long string cannot overflow int: "abc"
				// gives 3 * 16 = 48, and one character outside the BMP (a surrogate pair) gives
				// 32.
				outputVector[i] = vector[i].length() * 2L * 8L;
			}
		}
	}

	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute(ATTRIBUTE_COLUMNNO, String.valueOf(columnNo));
		trace.attribute(ATTRIBUTE_OUTPUTCOLUMNNO, String.valueOf(outputColumnNo));
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// Column numbers must parse as integers, or Integer.valueOf throws NumberFormatException.
		columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_OUTPUTCOLUMNNO));
		super.capture(env, inputNode);
	}
}
