package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * The rows behind a cell (DRILLTHROUGH): column names, then the rows one at a time.
 */
public interface IDrillThroughResultSet extends IResultSet {

	public String[] getColumnNames() throws MDXException;
	/**
	 * Call this before each getNextRow; each row's values follow the order of getColumnNames.
	 */
	public boolean hasMoreRows() throws MDXException;
	public Object[] getNextRow() throws MDXException;
}
