package com.ibm.cognos.aurora.api.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISetAction;

import java.util.List;

/**
 * A set of an axis: what its selection specifications select, combined, with the set actions
 * applied to the result.
 */
public interface ISetSpecification extends IQueryNode {

	List<ISelectionSpecification> getSelectionSpecifications();

	/**
	 * These are applied after the selection specifications have been combined.
	 */
	List<ISetAction> getSetActions();

	/**
	 * A short, so every ID must fit in its range.
	 */
	short getSetSpecID();
}
