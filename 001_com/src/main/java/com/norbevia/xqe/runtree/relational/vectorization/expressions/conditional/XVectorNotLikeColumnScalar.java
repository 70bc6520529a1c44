/*
 * Evaluates NOT LIKE against a fixed pattern for each selected row of a string column. It writes 1
 * where the value doesn't match, 0 where it does and a null flag for null input into a long output
 * column. The matcher is built on first use and gets each value as UTF-8 bytes. A null input stays
 * null rather than counting as a non-match.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.conditional;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.LongColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.nio.charset.StandardCharsets;

import org.dom4j.Element;

/**
 * NOT LIKE of a string column against a constant pattern as a value: 1 where the value doesn't
 * match, 0 where it does, null for a null value, into a long column.
 */
public class XVectorNotLikeColumnScalar extends LikeColumnScalar {
	private static final long serialVersionUID = 1L;

	private int outputColumnNo;

	public XVectorNotLikeColumnScalar() {
	}

	public XVectorNotLikeColumnScalar(int inColumnNo, String inPattern, String inEscChar, int inOutputColumnNo) {
		super(inColumnNo, inPattern, inEscChar);
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		super.evaluate(context, batch);
		int n = batch.size;
		if (n == 0) {
			return;
		}
		// Built on the first non-empty batch and kept in the field for later batches.
		if (matcher == null) {
			matcher = createPatternMatcher(context);
		}
		StringColumnVector inputColumnVector = (StringColumnVector) batch.columns[columnNo];
		LongColumnVector outputColumnVector = (LongColumnVector) batch.columns[outputColumnNo];
		String[] vector = inputColumnVector.vector;
		// Starting from the input's noNulls means a null found below can only clear it, never set
		// it.
		outputColumnVector.noNulls = inputColumnVector.noNulls;
		outputColumnVector.isRepeating = inputColumnVector.isRepeating;
		// A repeating input is evaluated at slot 0 only, with selection ignored, and the output is
		// marked repeating as well.
		int rows = inputColumnVector.isRepeating ? 1 : n;
		for (int j = 0; j != rows; j++) {
			int i = (batch.selectedInUse && !inputColumnVector.isRepeating) ? batch.selected[j] : j;
			// A null array entry counts as null even when the input claims noNulls, and then
			// clears the output's noNulls.
			boolean isNull = (!inputColumnVector.noNulls && inputColumnVector.isNull[i]) || vector[i] == null;
			outputColumnVector.isNull[i] = isNull;
			if (isNull) {
				outputColumnVector.noNulls = false;
			} else {
				// The length passed is the byte count, not the character count: "é" encodes as two
				// bytes.
				byte[] bytes = vector[i].getBytes(StandardCharsets.UTF_8);
				// The match result is inverted: a value the matcher accepts gets 0, any other
				// non-null value 1.
				outputColumnVector.vector[i] = (matcher.check(bytes, bytes.length) != true) ? 1 : 0;
			}
		}
	}

	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute(ATTRIBUTE_OUTPUTCOLUMNNO, String.valueOf(outputColumnNo));
		super.dumpExtraInfo(trace, includeRuntimeSpecifics);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		outputColumnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_OUTPUTCOLUMNNO));
		super.capture(env, inputNode);
	}
}
