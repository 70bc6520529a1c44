package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * One position on a result axis or in a named set: one member per dimension of the axis.
 */
public class Tuple implements ITuple {
	private IMember[] members;

	public Tuple(IMember[] members) {
		this.members = members;
	}

	public IMember[] getMembers() throws MDXException {
		return members;
	}
}
