package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * What a statement returns: a multidimensional result, a DDL result or a drill-through row set;
 * the is... methods tell which, and the caller casts to that interface.
 */
public interface IResultSet {

	/**
	 * After close, ResultSet's accessors throw ClosedResultSet. getCube still answers.
	 */
	public void close() throws MDXException;
	public boolean isMDResultSet();
	public boolean isDDLResult();
	public boolean isDrillThroughResultSet();
	public boolean isV5Result();
}
