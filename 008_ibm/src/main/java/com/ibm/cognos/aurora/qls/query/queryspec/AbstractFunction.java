/*
 * Base for function nodes in a query spec. The function name is kept in a node property, and the
 * parameters are the node's children in the order they were added. No format string is supplied at
 * this level.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.expression.IExpression;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IFunction;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractFunction extends SelectionActionNode implements IFunction {

	private static final String PROPERTY_NAME = "name"; //$NON-NLS-1$
	
	public String getName() {
		return (String) getPropertyValue(PROPERTY_NAME);
	}

	public void setName(String name) {
		setPropertyValue(PROPERTY_NAME, name);
	}
	
	public String getFormatString() {
		return null;
	}
	
	public void addParameter(IExpression parameter) {
		// Parameters must be QuerySpecAbstractNode instances, or this cast throws
		// ClassCastException.
		addChild((QuerySpecAbstractNode)parameter);
	}
	
	public IExpression[] getParameters() {
		IXQEQueryNode[] children = getChildren();
		List<IExpression> expressions = new ArrayList<IExpression>(children.length);
		// Children that are not IExpression are skipped, so parameter positions can differ from
		// child positions.
		for (IXQEQueryNode child : children) {
			if (child instanceof IExpression) {
				expressions.add((IExpression) child);
			}
		}
		return expressions.toArray(new IExpression[expressions.size()]);
	}
}
