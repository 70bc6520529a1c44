/*
 * A selection action that names one attribute, kept under two independent properties: a deprecated
 * INode under "node" and an IAttribute under "level". The two setters write different keys, so
 * setting one does not clear the other.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IAttributeSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SelectionActionAttribute extends SelectionActionNode implements IAttributeSelection {

	private static final String PROPERTY_NODE = "node";// old
	private static final String LEVEL_PROPERTY = "level";// new
	
	/**
	 * Resolves the physical model from the deprecated node only; if that gives null, the inherited
	 * lookup is used instead.
	 */
	@Override
	public IPhysicalModel findPhysicalModel(){
		IPhysicalModel model = findPhysicalModel(getAttribute());
		if (null != model){
			return model;
		}else{
			return super.findPhysicalModel();
		}	
	}

	public int getType() {
		return QueryNodeTypeEnum.SELECTION_ACTION_ATTRIBUTE;
	}

	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}

	@Deprecated
	public INode getAttribute() {
		return (INode) getPropertyValue(PROPERTY_NODE);
	}

	@Deprecated
	public void setAttribute(INode node) {
		// A node that is not an attribute is rejected with QLSRuntimeException before anything is
		// stored.
		if (!node.isAttribute()) {
			throw new QLSRuntimeException(QLSMessageKeys.MOD_NodeNotAnAttribute, node.toString());
		}
		setPropertyValue(PROPERTY_NODE, node);
	}

	public void setAttribute(IAttribute attribute) {
		setPropertyValue(LEVEL_PROPERTY, attribute);		
	}

	@Override
	public IAttribute getIAttribute() {
		return (IAttribute) getPropertyValue(LEVEL_PROPERTY);
	}
}
