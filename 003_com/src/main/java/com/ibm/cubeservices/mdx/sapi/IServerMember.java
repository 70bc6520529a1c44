/*
 * A member that links up to its level, hierarchy, dimension and cube, and to its parent,
 * properties and source members.
 */
package com.ibm.cubeservices.mdx.sapi;

import com.norbevia.xqe.metadata.IMember;

import java.util.ArrayList;

public interface IServerMember {
	String getName();
	String getUniqueName();
	ICSCube getCSCube() throws Exception;
	IServerDimension getCSDimension();
	IServerHierarchy getCSHierarchy();
	IServerLevel getCSLevel();
	int getCSOrdinal();
	int getCSType();
	IServerMember getCSParent();
	int getCSParentCount();
	Object[] getProperties();
	Object getProperty(String name);
	/**
	 * Returns void, so related members go into the caller-supplied list; includeOriginal is passed
	 * in with the relation code.
	 */
	void getRelationsOf(int relation, boolean includeOriginal, ArrayList list) throws Exception;
	boolean isMeasure();
	boolean isCalculatedMember();
	boolean isNonNullLeaf() throws Exception;
	int getCSChildrenCount();
	ArrayList getCSCalculatedMembers(boolean implicit);
    IMember [] getSourceMembers();
    
}
