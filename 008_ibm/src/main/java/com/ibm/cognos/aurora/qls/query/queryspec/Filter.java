/*
 * Represents a filter whose predicate expression is stored as the node's first child and read back
 * from there.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.IFilter;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IExpression;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class Filter extends QuerySpecAbstractNode implements IFilter {


	public Filter() {
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.FILTER;
	}

	@Override
	public IExpression getPredicate() {
		return (IExpression) getChild(0);
	}

	@Override
	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}

	public void setPredicate(IExpression expression) {
		// This appends and does not replace, so after a second call getPredicate still returns the
		// first expression added.
		addChild((QuerySpecAbstractNode)expression);
	}
}
