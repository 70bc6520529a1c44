/*
 * Wraps a single model node, stored as a property, in a query-spec node of type CATEGORY_METRIC
 * that visitors can dispatch on.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.ICategoryMetricNode;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class CategoryMetricNode extends QuerySpecAbstractNode implements ICategoryMetricNode {

	private static final String PROPERTY_NODE = "node"; //$NON-NLS-1$
	
	public CategoryMetricNode(){		
	}

	@Override
	public IPhysicalModel findPhysicalModel() {
		// The wrapped node's physical model is preferred, and the inherited lookup is used only
		// when that yields null.
		IPhysicalModel m=findPhysicalModel(getNode());
		if(null!=m)
			return m;
		return super.findPhysicalModel();
	}
	@Override
	public int getType() {
		return QueryNodeTypeEnum.CATEGORY_METRIC;
	}

	@Override
	public INode getNode() {
		return (INode) getPropertyValue(PROPERTY_NODE);
	}

	public void setNode (INode node){
		setPropertyValue(PROPERTY_NODE, node);
	}
	@Override
	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}


}
