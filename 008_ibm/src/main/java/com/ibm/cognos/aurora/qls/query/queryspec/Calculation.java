/*
 * Base node for calculated members that keeps its name and hierarchy as node properties and
 * reports the CALCULATION type and category. The caption and toString both fall back to the name,
 * and no parent member is given.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.ICalculation;
import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

/**
 * This class represents a node for a calculated member
 */
public abstract class Calculation extends QuerySpecAbstractNode implements ICalculation {
	private static final String NAME = "name"; //$NON-NLS-1$
		
	private static final String HIERARCHY = "hierarchy"; //$NON-NLS-1$

	public Calculation() {
	}
	
	@Override
	public void setHierarchy(IHierarchy hierarchy) {
		setPropertyValue(HIERARCHY, hierarchy);		
	}
	
	@Override
	public IHierarchy getHierarchy() {
		return (IHierarchy) this.getPropertyValue(HIERARCHY);
	}
	
	@Override
	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}


	/**
	 * @return the calculation node type
	 */
	@Override
	public int getType() {
		return QueryNodeTypeEnum.CALCULATION;
	}

	@Override
	public void setName(String name) {
		setPropertyValue(NAME, name);
	}

	@Override
	public String getName() {
		return (String) this.getPropertyValue(NAME);
	}

	/**
	 * Default implementation returns the same as getName.
	 */
	public String getCaption() {
		// An unnamed calculation therefore has a null caption, and toString returns null too.
		return (String) getPropertyValue(NAME);
	}
	
	@Override
	public String toString() {
		return getCaption();
	}
	
	@Override
	public boolean isOfCategory(int category) {
		// Subclasses that return another type, such as Count with COUNT, still match the
		// CALCULATION category through this check.
		if (QueryNodeTypeEnum.CALCULATION == category) return true;
		return super.isOfCategory(category);
	}
	
	public IMember getParentMember() {
		return null;
	}
}
