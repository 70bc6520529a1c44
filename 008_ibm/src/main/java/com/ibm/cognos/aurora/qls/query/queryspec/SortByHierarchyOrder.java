/*
 * A hierarchy-order sort that extends QuerySpecAbstractNode directly rather than SortBase, so it
 * has no sort direction or keep-hierarchy flag. Its only state is an EHierarchySortOrder property,
 * which reads as HierarchyOrder when unset. It reports no physical model.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.EHierarchySortOrder;
import com.ibm.cognos.aurora.api.model.physical.IPhysicalModel;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ESelectionActionOperationType;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ISortByHierarchyOrder;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SortByHierarchyOrder extends QuerySpecAbstractNode implements ISortByHierarchyOrder {

	private final static String HIERARCHY_SORT_ORDER_PROPERTY = "hierarchySortOrder";
	
	public SortByHierarchyOrder(){}
	
	@Override
	public int getType() {
		return QueryNodeTypeEnum.SORT_BY_HIERARCHY_ORDER;
	}

	/* (non-Javadoc)
	 * @see com.ibm.cognos.aurora.api.query.queryspec.actions.selection.ISortByHierarchyOrder#getHierarchySortOrder()
	 */
	@Override
	public EHierarchySortOrder getHierarchySortOrder() {
		EHierarchySortOrder hierarchySortOrder = (EHierarchySortOrder) getPropertyValue(HIERARCHY_SORT_ORDER_PROPERTY); 
		// An unset property is treated as HierarchyOrder, so this getter never returns null.
		if (hierarchySortOrder == null) {
			return EHierarchySortOrder.HierarchyOrder;
		}
		return hierarchySortOrder;
	}
	
	public void setHierarchySortOrder(EHierarchySortOrder hierarchySortOrder) {
		setPropertyValue(HIERARCHY_SORT_ORDER_PROPERTY, hierarchySortOrder);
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

	/**
	 * This sort is not bound to any physical model.
	 */
	@Override
	public IPhysicalModel findPhysicalModel() {
		// Returns null directly rather than the superclass result that the other sorts use as
		// their fallback.
		return null;
	}

	@Override
	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}
}
