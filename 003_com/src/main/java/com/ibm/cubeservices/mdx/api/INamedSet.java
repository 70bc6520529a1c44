package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * A named set of a cube (query, session or global scope).
 */
public interface INamedSet {

	public ICube getCube() throws MDXException;
	public String getExpression() throws MDXException;
	public String getName() throws MDXException;
	public int getScope() throws MDXException;
	public String getSetExpression() throws MDXException;
	public ITuple[] getTuples() throws MDXException;
	public String getUniqueName() throws MDXException;
	public String getWithSpec() throws MDXException;
}
