package com.ibm.norbevia.aurora.api.query.queryspec.actions.selection;

import com.ibm.cognos.aurora.api.model.ESortDirection;
import com.ibm.cognos.aurora.api.query.queryspec.IQueryNode;

/**
 * What every sort has: its direction and whether members stay under their parents.
 */
public interface ISortBase extends IQueryNode {

	public ESortDirection getSortDirection();

	public void setSortDirection(ESortDirection direction);

	/**
	 * When true, members are sorted only among their siblings and stay under their parents.
	 */
	public boolean isKeepHierarchy();

	public void setKeepHierarchy(boolean keepHierarchy);
}
