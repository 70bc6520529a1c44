package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * A tuple of an axis: one member per dimension of the axis.
 */
public interface ITuple {

	public IMember[] getMembers() throws MDXException;
}
