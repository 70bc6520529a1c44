/*
 * A cube dimension that exposes its owning cube, hierarchies, levels, members and calculated
 * members.
 */
package com.ibm.cubeservices.mdx.sapi;

import java.util.ArrayList;

public interface IServerDimension {
	String getName();
	String getUniqueName();
	ICSCube getCSCube();
	IServerHierarchy[] getCSHierarchies();
	IServerHierarchy getDefaultCSHierarchy();
	IServerMember[] getCSMembers() throws Exception;
	IServerMember getDefaultCSMember() throws Exception;
	int getCSOrdinal();
	int getCSType();
	long getCSCardinality();
	IServerLevel[] getCSLevels();	
	/**
	 * The calculated members come back as a raw, untyped ArrayList.
	 */
	ArrayList getCSCalculatedMembers(boolean includeHidden);
}
