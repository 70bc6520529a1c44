/*
 * A deprecated selection action over an array of metric nodes. findPhysicalModel tries each metric
 * in order and returns the first model it finds; with a null array or no match it uses the
 * inherited lookup.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IMetricsSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

@Deprecated
public class SelectionActionMetrics extends SelectionActionNode implements IMetricsSelection {
		
	private static final String PROPERTY_METRICS = "metrics";
	@Override
	public IPhysicalModel findPhysicalModel(){
		INode[] metrics = getMetrics();
		if (null == metrics){
			return super.findPhysicalModel();
		}
		// Example: for metrics [a, b], where a resolves to null and b to a model, the model of b
		// is returned.
		for (INode n : metrics){
			IPhysicalModel model = findPhysicalModel(n);
			if (null != model){
				return model;
			}
		}		
		return super.findPhysicalModel();
	}

	public INode[] getMetrics() {
		return (INode[])getPropertyValue(PROPERTY_METRICS);
	}
	
	public void setMetrics(INode[] nodes) {
		setPropertyValue(PROPERTY_METRICS, nodes);
	}

	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}

	public int getType() {
		return QueryNodeTypeEnum.SELECTION_ACTION_METRIC;
	}
}
