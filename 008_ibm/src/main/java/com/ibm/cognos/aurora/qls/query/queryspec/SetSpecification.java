/*
 * Combines selection specifications into one set through set actions; both kinds are appended as
 * children of this node in the order they are added. getSelectionSpecifications picks children by
 * the SELECTIONSPEC type code, while getSetActions picks them by the ISetAction interface, so each
 * list is read independently from the shared children. The set id is a short held in a property.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.cognos.aurora.api.query.queryspec.ISetSpecification;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISetAction;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

import java.util.ArrayList;
import java.util.List;

/*
 * Specification of a Set of Selection (part of resultSpecification) 
 * This class results from the union/Intersection/... of Selections (ISelectionSpecification).
 */

public class SetSpecification extends QuerySpecAbstractNode implements ISetSpecification {
	
	private static final String PROPERTY_SET_ID = "setId";
	
	public void addSelection(ISelectionSpecification selection) {
		addChild((QuerySpecAbstractNode)selection);
	}

	public void addSetAction(ISetAction setAction) {
		addChild((QuerySpecAbstractNode)setAction);
	}
	
	@Override
	public List<ISelectionSpecification> getSelectionSpecifications() {
		// Each match is cast to ISelectionSpecification into a new list, so changing the result
		// leaves the children unchanged.
		IXQEQueryNode[] nodes = getChildrenOfType(QueryNodeTypeEnum.SELECTIONSPEC);
		List<ISelectionSpecification> selections = new ArrayList<ISelectionSpecification>();
		for(IXQEQueryNode aNode : nodes) {
			selections.add((ISelectionSpecification)aNode);
		}
		return selections;
	}
	
	@Override
	public List<ISetAction> getSetActions() {
		IXQEQueryNode[] nodes = getChildren();
		List<ISetAction> actions = new ArrayList<ISetAction>();
		for(IXQEQueryNode node : nodes) {
			if( node instanceof ISetAction) {
				actions.add((ISetAction)node);
			}
		}
		
		return actions;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cognos.aurora.api.query.queryspec.ISetSpecification#getSetSpecID()
	 */
	@Override
	public short getSetSpecID() {
		// setSetSpecID must run first: with no stored value the cast yields null, and unboxing it
		// throws NullPointerException.
		return (Short)getPropertyValue(PROPERTY_SET_ID);
	}

	public void setSetSpecID(short id){
		// Negative ids are rejected only when assertions are enabled; otherwise any short is
		// stored.
		assert (id >= 0);
		setPropertyValue(PROPERTY_SET_ID, id);
	}

	@Override
	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SETSPEC;
	}
	
}
