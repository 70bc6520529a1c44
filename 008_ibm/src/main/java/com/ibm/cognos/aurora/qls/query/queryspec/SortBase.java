package com.ibm.cognos.aurora.qls.query.queryspec;

import com.ibm.cognos.aurora.api.model.ESortDirection;
import com.ibm.norbevia.aurora.api.query.queryspec.actions.selection.ISortBase;
import com.ibm.norbevia.aurora.api.query.queryspec.visitor.IQueryNodeVisitor;

public abstract class SortBase extends QuerySpecAbstractNode  implements ISortBase {
	
	private static final String SORT_DIRECTION = "sortDirection";
	private static final String KEEP_HIERARCHY_PROPERTY = "keepHierarchy";
	
	public SortBase(){}
	
	/**
	 * Does nothing; subclasses override this to dispatch themselves to the visitor.
	 */
	@Override
	public void accept(IQueryNodeVisitor visitor) {
		
	}
	
	/**
	 * The direction of the sort
	 * @return Sort direction, ascending when not set
	 */
	public ESortDirection getSortDirection() {	
		// An unset direction reads as ascending, so clearing with null restores the default.
		ESortDirection sortDirection = (ESortDirection) getPropertyValue(SORT_DIRECTION);
		if (sortDirection == null) {
			return ESortDirection.Ascending;
		}	
		return sortDirection;
	}

	public void setSortDirection(ESortDirection direction) {
		setPropertyValue(SORT_DIRECTION, direction);
	}
	
	/**
	 * Specifies whether to keep the mdx hierarchy order or not.
	 * @param keepHierarchy <code>true</code> to preserve the mdx hierarchy order (default)
	 */
	public void setKeepHierarchy(boolean keepHierarchy) {
		setPropertyValue(KEEP_HIERARCHY_PROPERTY, keepHierarchy);
	}
	
	/**
	 * Specifies whether to keep the mdx hierarchy order or not.
	 * @return <code>true</code> to preserve the mdx hierarchy order (default)
	 */
	public boolean isKeepHierarchy() {
		// An unset flag reads as true, so hierarchy order is kept unless explicitly disabled.
		Boolean keepHierarchy = (Boolean)getPropertyValue(KEEP_HIERARCHY_PROPERTY);
		if (keepHierarchy == null) return true;
		return keepHierarchy;
	}
	
}
