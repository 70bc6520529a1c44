/*
 * Declares a selection node with an ordered list of selection actions and a hierarchy. The
 * aggregation accessors and the INode[] business hierarchy getter are deprecated, which leaves
 * getHierarchy as the current hierarchy accessor.
 */
package com.ibm.cognos.aurora.api.query.queryspec;

import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.model.INode;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.ISelectionAction;

import java.util.List;

public interface ISelectionSpecification extends IQueryNode {
	@Deprecated
	void setAggregationSpecification(
			IAggregationSpecification aggregationSpecification);

	@Deprecated
	IAggregationSpecification getAggregationSpecification();

	void addSelectionAction(ISelectionAction action);

	List<ISelectionAction> getSelectionActions();

	@Deprecated
	INode[] getBusinessHierarchy();

	IHierarchy getHierarchy();
}
