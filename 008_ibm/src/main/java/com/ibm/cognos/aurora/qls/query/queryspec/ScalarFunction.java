/*
 * An expression node for a scalar function, whose function kind is kept under the "type" property
 * and also used as the node's name.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.EFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IScalarFunction;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class ScalarFunction extends AbstractFunction implements IScalarFunction {
	private static final String PROPERTY_TYPE = "type";

	public int getType() {
		return QueryNodeTypeEnum.SCALAR_FUNCTION;
	}

	public EFunction getFunctionType() {
		return (EFunction) getPropertyValue(PROPERTY_TYPE);
	}

	public void setFunctionType(EFunction type) {
		setPropertyValue(PROPERTY_TYPE, type);
		// The enum's toString becomes the node name, so type must not be null.
		this.setName(type.toString());
	}
	@Override
	public void accept(IQueryNodeVisitor vistor) {
			vistor.visit(this);		
	}
}
