/*
 * A tuple, given as its ordered array of members.
 */
package com.ibm.cubeservices.mdx.sapi;

public interface IServerTuple {
	IServerMember[] getCSMembers();
}
