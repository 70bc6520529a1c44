package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.cognos.aurora.api.model.IAttribute;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;

/**
 * Sorts the selected members by the values of an attribute.
 */
public interface ISortMembersByAttribute extends ISelectionAction, ISortBase {

	/**
	 * Pairs with setAttribute despite the different name.
	 */
	public IAttribute getIAttribute();

	public void setAttribute(IAttribute attribute);
}
