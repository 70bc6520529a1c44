package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * A calculated member: its expression, solve order and the WITH clause that defines it.
 */
public interface ICalcMember extends IMember {

	public String getWithSpec() throws MDXException;
	/**
	 * Where calculated members overlap on a cell, the solve order decides which one is evaluated
	 * first.
	 */
	public int getSolveOrder() throws MDXException;
	public String getMemberExpression() throws MDXException;
	public String getExpression() throws MDXException;
	public boolean hasTupleValueExpression() throws MDXException;
	public int getScope() throws MDXException;
}
