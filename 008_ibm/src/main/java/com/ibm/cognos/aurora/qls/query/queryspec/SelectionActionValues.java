/*
 * A deprecated selection action whose attribute-value operands are kept as this node's children
 * rather than in a property. setAttributeValues appends them, and getAttributeValues copies the
 * children back into a typed array.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.IValuesSelection;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * 
 * A selection action whose operand are attribute values.
 * 
 */
@Deprecated
public class SelectionActionValues extends SelectionActionNode implements IValuesSelection {

    @Override
    public void accept(IQueryNodeVisitor visitor){
    	visitor.visit(this);
    }
    
    @Override
    public int getType() {
    	return QueryNodeTypeEnum.SELECTION_ACTION_VALUES;
    }   

	public void setAttributeValues(IQuerySpecAttributeValue[] attributeValues) {
		// Each value is appended after any existing children, so two calls accumulate both sets.
		// Every element must be a QuerySpecAbstractNode or the cast throws ClassCastException, and
		// a null array throws NullPointerException at the loop.
		for(IQuerySpecAttributeValue aValue : attributeValues) {
			addChild((QuerySpecAbstractNode)aValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.cognos.aurora.api.query.queryspec.actions.selection.IValuesSelection#getAttributeValues()
	 */
	@Override
	public IQuerySpecAttributeValue[] getAttributeValues() {
		IXQEQueryNode[] children = getChildren();
		IQuerySpecAttributeValue[] values = new IQuerySpecAttributeValue[children.length];
		// System.arraycopy checks each element's type, so a child that is not an
		// IQuerySpecAttributeValue raises ArrayStoreException.
		System.arraycopy(children, 0, values, 0, children.length);
		return values;
	}
	
}
