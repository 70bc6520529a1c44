package com.norbevia.xqe.runtree.relational.vectorization;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.NullValue;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

/**
 * Vectorized representation of a NULL literal (constant) value
 * 
 *
 */
public class XVectorLiteralNull extends XVectorExpression {
	private static final long serialVersionUID = 1;
	private static final String ATTRIBUTE_OUTPUTCOLUMNNO = "outputColumnNo";
	private static final String ATTRIBUTE_DATATYPE = "dataType";
	private int outputColumnNo;

	@Override
	public int getType() {
		return XNodeTypeEnum.XVECTORLITERAL;
	}

	@Override
	public void evaluate(XDataContext context, XVectorRowBatch batch) {
		// The null is written as a single repeating entry. noNulls must be false, or readers may
		// ignore isNull[0].
		ColumnVector outputColumnVector = batch.columns[outputColumnNo];
		// Initialize output vector
		outputColumnVector.isRepeating = true;
		outputColumnVector.noNulls = false;

		outputColumnVector.isNull[0] = true;
	}

	/**
	 * Execute the vectorized literal in a row-based context
	 * <p>
	 * This is normally not called since both row and vector execution engines come
	 * together at scan and sink operators.
	 * </p>
	 */
	@Override
	protected IValue executeImpl(XDataContext context) {
		return NullValue.NULLVALUE;
	}

	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}

	public void setOutputColumnNo(int inOutputColumnNo) {
		outputColumnNo = inOutputColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute(ATTRIBUTE_OUTPUTCOLUMNNO, outputColumnNo);
		trace.attribute(ATTRIBUTE_DATATYPE, dataType);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// The outputColumnNo attribute is required; if it is absent, parsing fails before the
		// superclass capture runs.
		outputColumnNo = Integer.valueOf(inputNode.attributeValue(ATTRIBUTE_OUTPUTCOLUMNNO));
		super.capture(env, inputNode);
	}
}
