/*
 * Records a double-to-double cast as a data type and two column indices; it defines no evaluate of
 * its own. The one-argument constructor makes input and output the same column. capture reads
 * dataType, columnNo and outputColumnNo from the plan element, so a captured node may write to a
 * different column.
 */
package com.norbevia.xqe.runtree.relational.vectorization.expressions.cast;

import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorExpression;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XVectorCastDoubleToDouble extends XVectorExpression {

	private static final long serialVersionUID = 1L;

	private int columnNo;
	private int outputColumnNo;

	@Override
	public int getColumnNo() {
		return outputColumnNo;
	}

	public XVectorCastDoubleToDouble(int inColumnNo) {
		columnNo = inColumnNo;
		outputColumnNo = inColumnNo;
	}

	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		trace.attribute("dataType",dataType.toString());
		trace.attribute("columnNo", columnNo);
		trace.attribute("outputColumnNo", outputColumnNo);
	}

	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		// The dataType attribute is required here, since dom4j returns null for a missing
		// attribute and getValue is then called on that null.
		this.dataType = DataTypeFactory.getType(
				inputNode.attribute("dataType").getValue());
		columnNo = Integer.valueOf(inputNode.attributeValue("columnNo"));
		outputColumnNo = Integer.valueOf(inputNode.attributeValue("outputColumnNo"));
		super.capture(env, inputNode);
	}

}
