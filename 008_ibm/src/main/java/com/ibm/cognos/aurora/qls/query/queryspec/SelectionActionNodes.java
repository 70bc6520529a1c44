/*
 * A deprecated selection action that keeps its operand nodes as an array in the "nodes" property.
 * When locating its physical model, it prefers one resolved from those nodes over the one the
 * superclass finds. setNodes and getNodes write and read that property.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.INodesSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * A selection action whose operand is a list of nodes.
 * 
 */
@Deprecated
public class SelectionActionNodes extends SelectionActionNode implements INodesSelection {
	
	private static final String NODES_PROPERTY = "nodes";
	
	@Override
	public void accept(IQueryNodeVisitor visitor){
    	visitor.visit(this);
    }
	
	@Override
	public IPhysicalModel findPhysicalModel() {
		// Tries each operand node in array order and returns the first model found. A null or
		// empty array, or nodes that all resolve to nothing, fall back to the superclass lookup.
		INode[] metrics = getNodes();
		if (null == metrics) {
			return super.findPhysicalModel();
		}
		for(INode n : metrics) {
			IPhysicalModel model = findPhysicalModel(n);
			if (null != model) {
				return model;
			}
		}
		return super.findPhysicalModel();
	}		
	
	@Override
	public int getType() {
    	return QueryNodeTypeEnum.SELECTION_ACTION_NODES;
    }   

	public void setNodes(INode[] nodes) {
		setPropertyValue(NODES_PROPERTY, nodes);
	}

	/* (non-Javadoc)
	 * @see com.ibm.cognos.aurora.api.query.queryspec.actions.selection.INodesSelection#getNodes()
	 */
	@Override
	public INode[] getNodes() {
		return (INode[])getPropertyValue(NODES_PROPERTY);
	}
}
