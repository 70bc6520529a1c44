/*
 * A sort key with two boolean flags stored as properties. Ascending has no default and must be set
 * before it is read; hierarchical reads as false when unset.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISortKey;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SortKey extends QuerySpecAbstractNode implements ISortKey {

	private static final String PROPERTY_ASCENDING = "ascending";
	private static final String PROPERTY_HIERARCHICAL = "hierarchical";
	
	public SortKey(){}
	
	@Override
	public int getType() {
		return QueryNodeTypeEnum.SORTKEY;
	}

	public void setAscending(boolean ascending) {		
		setPropertyValue(PROPERTY_ASCENDING, ascending);		
	}

	/* (non-Javadoc)
	 * @see com.ibm.cognos.aurora.api.query.queryspec.actions.ISortKey#isAscending()
	 */
	@Override
	public boolean isAscending() {
		// With no stored value the cast gives null, and unboxing throws NullPointerException, so
		// setAscending has to run first.
		return (Boolean)getPropertyValue(PROPERTY_ASCENDING);
	}
	
	@Override
	public void accept(IQueryNodeVisitor visitor){
		visitor.visit(this);
	}

	public void setHierarchical(boolean hierarchical){
		setPropertyValue(PROPERTY_HIERARCHICAL, hierarchical);
	}
	/* (non-Javadoc)
	 * @see com.ibm.cognos.aurora.api.query.queryspec.actions.ISortKey#isHierarchical()
	 */
	@Override
	public boolean isHierarchical(){
		Boolean value = (Boolean) getPropertyValue(PROPERTY_HIERARCHICAL);
		// An unset flag means a non-hierarchical key.
		if (value == null){
			return false;
		} else {
			return value.booleanValue();
		}
	}
}
