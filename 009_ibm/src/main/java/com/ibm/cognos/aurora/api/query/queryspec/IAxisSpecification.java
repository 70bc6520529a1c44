/*
 * Declares an axis node with ordered lists of set specifications and axis actions and an integer
 * id. Options are keyed by AxisOption and hold untyped Object values.
 */
package com.ibm.cognos.aurora.api.query.queryspec;

import com.ibm.norbevia.aurora.api.query.queryspec.actions.IAxisAction;

import java.util.List;

public interface IAxisSpecification extends IQueryNode {
	public enum AxisOption {
		SUPPRESS_MISSING, SUPPRESS_TUPLES, LIMIT_TUPLES, AGGREGATE
	};

	void addSetSpecification(ISetSpecification setSpecification);

	List<ISetSpecification> getSetSpecifications();

	public int getAxisSpecID();

	void addAxisAction(IAxisAction action);

	List<IAxisAction> getAxisActions();

	@Deprecated
	boolean isFilterAxis();

	void setOption(AxisOption opt, Object value);

	Object getOption(AxisOption opt);
}
