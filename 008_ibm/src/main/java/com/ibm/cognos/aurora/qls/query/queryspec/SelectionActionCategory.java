/*
 * A deprecated selection action that picks one category node plus an optional list of nodes stored
 * as its hierarchy. Its physical model comes from the category node, falling back to the inherited
 * lookup.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ICategorySelection;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

import java.util.List;

@Deprecated
public class SelectionActionCategory extends SelectionActionNode implements ICategorySelection {

	private static final String PROPERTY_NODE = "node";
	private static final String PROPERTY_HIERARCHY = "hierarchy";

	@Override
	public IPhysicalModel findPhysicalModel(){
		IPhysicalModel model = findPhysicalModel(getCategory());
		if (null != model){
			return model;
		}else{
			return super.findPhysicalModel();
		}	
	}
	
	public int getType() {
		return QueryNodeTypeEnum.SELECTION_ACTION_CATEGORY;
	}

	public INode getCategory() {
		return (INode) getPropertyValue(PROPERTY_NODE);
	}

	public void setCategory(INode node) {
		// Only category nodes are accepted; any other node throws QLSRuntimeException and leaves
		// the stored value unchanged.
		if (!node.isCategory()) {
			throw new QLSRuntimeException(QLSMessageKeys.MOD_NodeNotACategory, node.toString());
		}
		setPropertyValue(PROPERTY_NODE, node);
	}

	public List<INode> getHierarchy() {
		// Unchecked cast: it returns whatever list setHierarchy stored, or null if none was
		// stored.
		return (List<INode>) getPropertyValue(PROPERTY_HIERARCHY);
	}

	public void setHierarchy(List<INode> hierarchy) {
		setPropertyValue(PROPERTY_HIERARCHY, hierarchy);
	}

	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}

}
