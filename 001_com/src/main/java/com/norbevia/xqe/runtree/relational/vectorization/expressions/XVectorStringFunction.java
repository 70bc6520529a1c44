/*
 * Applies a pluggable one-argument string function to one string column of a batch and writes the
 * results into another string column. evaluate first lets the superclass evaluate, then picks one
 * of six paths by whether the input has nulls, repeats a single value or uses a selection vector.
 * Null inputs pass through as null without calling the function, and setValue turns a null
 * function result into a null output. capture and dumpExtraInfo read and write the two column
 * indices.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions;

import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.relational.vectorization.StringColumnVector;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorRowBatch;
import com.norbevia.xqe.trace.XQETrace;

import java.util.Arrays;

import org.dom4j.Element;

public class XVectorStringFunction extends XVectorExpression {
	private static final long serialVersionUID = 1L;

	/**
	 * Returning null from evaluate makes the output row null.
	 */
	public static interface IUnaryStringFunction {
		String evaluate(String val);
	}
	
	protected IUnaryStringFunction function;
	private int columnNo;
	private int outputColumnNo;

	private static final String ATTRIBUTE_COLUMNNO = "columnNo";
	private static final String ATTRIBUTE_OUTPUTCOLUMNNO = "outputColumnNo";

	/**
	 * @param inColumnNo - this index of the input vector which will be an argument to the function
	 * @param inOutputColumnNo - this index of the vector which the output result will be stored into.
	 */
	public XVectorStringFunction(int inColumnNo, int inOutputColumnNo) {
		// Leaves the function unset; it must be assigned before evaluate sees a non-empty batch,
		// since every path with a non-null input calls it.
		this(inColumnNo, inOutputColumnNo, null);
	}
	
	public XVectorStringFunction(int inColumnNo, int inOutputColumnNo, IUnaryStringFunction inFunction) {
		columnNo = inColumnNo;
		outputColumnNo = inOutputColumnNo;
		function = inFunction;
	}

	/**
	 * Used with capture, which fills both column indices but not the function.
	 */
	public XVectorStringFunction() {

	}

	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		super.evaluate(context, batch);

		int n = batch.size;
		// An empty batch leaves the output vector untouched.
		if (n == 0) return;
		int [] selected = batch.selected;
		StringColumnVector inputColVector = (StringColumnVector)batch.columns[columnNo];
		StringColumnVector outputColumnVector = (StringColumnVector)batch.columns[outputColumnNo];
		String [] vector1 = inputColVector.vector;
		if (inputColVector.noNulls) {
			// Set before computing, because setValue may clear it again when the function returns
			// null.
			outputColumnVector.noNulls = true;
			if (inputColVector.isRepeating) {
				outputColumnVector.isRepeating = true;
				setValue(outputColumnVector, 0, function.evaluate(vector1[0]));
			} else if (batch.selectedInUse) {
				// Only selected positions are written; e.g. selected {2, 5} with n 2 computes rows
				// 2 and 5 and leaves the rest of the output as it was.
				for(int j=0; j != n; j++) {
					int i = selected[j];
					outputColumnVector.isNull[i] = false;
					setValue(outputColumnVector, i, function.evaluate(vector1[i]));
				}
				outputColumnVector.isRepeating = false;
			} else {
				// Flags are cleared first because setValue only ever sets a flag to true.
				Arrays.fill(outputColumnVector.isNull, 0, n, false);
				for(int i = 0; i != n; i++) {
					setValue(outputColumnVector, i, function.evaluate(vector1[i]));
				}
				outputColumnVector.isRepeating = false;
			}
		} else {
			outputColumnVector.noNulls = false;

			if (inputColVector.isRepeating) {
				outputColumnVector.isRepeating = true;
				// A null repeating input gives a null repeating output; the function runs only for
				// a non-null value.
				outputColumnVector.isNull[0] = inputColVector.isNull[0];
				if (!inputColVector.isNull[0]) {
					setValue(outputColumnVector, 0, function.evaluate(vector1[0]));
				}
			} else if (batch.selectedInUse) {
				for(int j=0; j != n; j++) {
					int i = selected[j];
					outputColumnVector.isNull[i] = inputColVector.isNull[i];
					if (!inputColVector.isNull[i]) {
						setValue(outputColumnVector, i, function.evaluate(vector1[i]));
					}
				}
				outputColumnVector.isRepeating = false;
			} else {
				// Null flags for the first n rows are copied wholesale, and the function then runs
				// only where the copied flag is false.
				System.arraycopy(inputColVector.isNull, 0,
						outputColumnVector.isNull, 0, n);
				for(int i = 0; i != n; i++) {
					if (!inputColVector.isNull[i]) {
						setValue(outputColumnVector, i, function.evaluate(vector1[i]));
					}
				}
				outputColumnVector.isRepeating = false;
			}
		}
	}

	/**
	 * For a null value, marks the row null and clears noNulls; otherwise stores the string through
	 * the vector's set.
	 */
	private static void setValue(StringColumnVector outputColumnVector, int i, String value) {
		if(value == null) {
			outputColumnVector.noNulls = false;
			outputColumnVector.isNull[i] = true;
		} else {
			outputColumnVector.set(i, value);
		}
	}

	/**
	 * Reports the output column, not the input one.
	 */
	public int getColumnNo() {
		return outputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute(ATTRIBUTE_COLUMNNO, columnNo);
		trace.attribute(ATTRIBUTE_OUTPUTCOLUMNNO, outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// Both attributes are required; a missing or non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		columnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_COLUMNNO));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_OUTPUTCOLUMNNO));
		super.capture(env, inputNode);
	}
}
