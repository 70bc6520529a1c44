/*
 * Sorts members by an attribute, held either as a deprecated INode property or as an IAttribute
 * property, with an optional sort key kept as child 0. Direction and the keep-hierarchy flag come
 * from SortBase. The physical model lookup uses only the deprecated INode attribute.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISortKey;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ESelectionActionOperationType;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ISortByAttribute;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ISortMembersByAttribute;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * Sorting on a list of members by a property
 * 
 * 
 */
public class SortByAttribute extends SortBase implements ISortByAttribute, ISortMembersByAttribute{

	@Deprecated
	private static final String SORT_ATTRIBUTE = "sortAttribute";
	
	private static final String SORT_IATTRIBUTE = "sortIAttribute";
		
	public SortByAttribute(){}
	
	@Override
	public IPhysicalModel findPhysicalModel() {
		// Only the INode attribute is consulted, so an attribute set through the IAttribute
		// overload does not affect the model. A failed lookup defers to the superclass.
		IPhysicalModel model = findPhysicalModel(getAttribute());
		if (null == model) {
			return super.findPhysicalModel();
		} else {
			return model;
		}
	}
	
	@Override
	public int getType() {
		return QueryNodeTypeEnum.SORT_BY_ATTRIBUTE;
	}
	
	/**
	 * The two setAttribute overloads write different keys, so a bare null argument is ambiguous at
	 * compile time and needs a cast to choose one.
	 */
	@Deprecated
	public void setAttribute(INode sortAttribute) {
		setPropertyValue(SORT_ATTRIBUTE, sortAttribute);
	}
	
	/**
	 * Returns the mdx level that is used as the sort attribute
	 */
	@Override
	@Deprecated
	public INode getAttribute() {
		return (INode)(getPropertyValue(SORT_ATTRIBUTE));
	}
	
	/**
	 * Returns the sort key, or null when none is set
	 */
	@Override
	public ISortKey getSortKey() {
		if (this.getNumberChildren() > 0) {
			return (ISortKey)getChild(0);
		}
		return null;
	}
	
	public void setAttribute(IAttribute sortAttribute) {
		setPropertyValue(SORT_IATTRIBUTE, sortAttribute);
	}
	
	/**
	 * Returns the attribute that is used as the sort attribute
	 */
	@Override
	public IAttribute getIAttribute() {
		return (IAttribute)(getPropertyValue(SORT_IATTRIBUTE));
	}
	
	public void setSortKey(ISortKey sortKey) {
		// Inserts at index 0 because getSortKey reads the key from there. The argument must be a
		// QuerySpecAbstractNode or the cast throws ClassCastException.
		this.addChild((QuerySpecAbstractNode)sortKey, 0);
	}
	
	/**
	 * 
	 * {@inheritDoc}
	 */
	public ESelectionActionOperationType getOperationType() {
		return null;
	}

	/**
	 * -- not yet implemented yet
	 * {@inheritDoc}
	 */
	public void setOperationType(ESelectionActionOperationType type) {
		
	}

	@Override
	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}
	
	
}
