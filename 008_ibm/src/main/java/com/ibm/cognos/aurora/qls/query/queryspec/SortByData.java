/*
 * A sort by data values within a member context, reported as belonging to the context category as
 * well as its superclass categories. The context has two forms: the deprecated overload appends
 * attribute values as children, while the IMember overload stores an array property. Only the
 * IMember form is returned by getContext. The deprecated sort key is inserted as child 0, ahead of
 * any context children.
 */
package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.IMember;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISortKey;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ESelectionActionOperationType;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.set.ISortByData;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;

public class SortByData extends SortBase implements ISortByData{
	
	private static final String CONTEXT_PROPERTY = "context";

	public SortByData() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(IQueryNodeVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public int getType() {
		return QueryNodeTypeEnum.SORT_BY_DATA;
	}

	@Deprecated
	public void setContext(IQuerySpecAttributeValue[] context) {
		for (IQuerySpecAttributeValue value : context) {
			// Each value is appended after existing children, so repeated calls accumulate, and
			// none of these values show up in getContext.
			this.addChild((QuerySpecAbstractNode) value);
		}
	}
	
	public void setContext(IMember[] context) {
		setPropertyValue(CONTEXT_PROPERTY, context);
	}

	@Deprecated
	public void setSortKey(ISortKey sortKey) {
		this.addChild((QuerySpecAbstractNode) sortKey, 0);
	}

	@Override
	public IMember[] getContext() {
		return (IMember[])getPropertyValue(CONTEXT_PROPERTY);
	}

	/**
	 * -- not yet implemented yet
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
	public boolean isOfCategory(int category) {
		// Answers true for the context category whatever the superclass says; every other category
		// is delegated.
		if (category == QueryNodeTypeEnum.CATEGORY_CONTEXT) {
			return true;
		}
		return super.isOfCategory(category);
	}

	public String getDefaultMeasureUniqueName() {
		// Uses the same literal "defaultMeasure" key as SetFunction's accessor, and
		// setDefaultMeasureUniqueName must match it.
		return (String)getPropertyValue("defaultMeasure");
	}

	public void setDefaultMeasureUniqueName(String defaultMeasure) {
		setPropertyValue("defaultMeasure", defaultMeasure);
	}
}
