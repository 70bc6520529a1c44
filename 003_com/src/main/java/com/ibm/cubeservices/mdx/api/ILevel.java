/*
 * Declares the read-only queries on one level of a hierarchy. These cover its names and numbers,
 * its owning hierarchy and dimension, its members with or without calculated ones, and member
 * lookup by name. They also cover the names and types of its member properties. Every method may
 * throw MDXException.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * A level of a hierarchy in a cube, as the MDX client API sees it.
 */
public interface ILevel {

	public int getCardinality() throws MDXException;
	public IDimension getDimension() throws MDXException;
	public int getGeneration() throws MDXException;
	public IHierarchy getHierarchy() throws MDXException;
	public int getLevelNumber() throws MDXException;
	public IMember[] getMembers(boolean includeCalcMembers) throws MDXException;
	public String getName() throws MDXException;
	public IPropertyName[] getPropertyNames() throws MDXException;
	public String getMemberKeyPropertyName() throws MDXException;
	public int[] getPropertyTypes() throws MDXException;
	public int getType() throws MDXException;
	public String getUniqueName() throws MDXException;
	public boolean isAllLevel() throws MDXException;
	public IMember lookupMember(String memberName) throws MDXException;
}
