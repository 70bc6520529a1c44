package com.ibm.norbevia.aurora.api.query.queryspec.actions.set;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.IAxisAction;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.IContext;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISetAction;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISortKey;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ISortBase;
import com.ibm.norbevia.aurora.api.query.queryspec.expression.IQuerySpecAttributeValue;

/**
 * This interface is depricated.
 * 
 */

@Deprecated
public interface ISortByData extends ISelectionAction, ISetAction, IAxisAction, IContext, ISortBase {
	
	/**
	 * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
	 * @param sortkey to set
	 * 
	 */
	@Deprecated
	public void setSortKey(ISortKey sortkey);

	/**
	 * This method is depricated. Instead you
	 * may use the corresponding method on QuerySpecificationBuilder.
	 * 
	 * @param context
	 *            - context for the Sort
	 */
	@Deprecated
	public void setContext(IQuerySpecAttributeValue[] context);

}
