/*
 * Declares the read-only queries a client makes about one hierarchy. These cover its names, owning
 * dimension and types, its levels and lookup of a level by number, its root, all, default and
 * calculated members, and its cardinality. Every method except getCalculatedMembers may throw
 * MDXException.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * A hierarchy of a dimension, as the MDX client API sees it.
 */
public interface IHierarchy {

	public IMember getAllMember() throws MDXException;
	public ICalcMember[] getCalculatedMembers();
	public long getCardinality() throws MDXException;
	public IMember getDefaultMember() throws MDXException;
	public int getDeploymentType() throws MDXException;
	public IDimension getDimension() throws MDXException;
	public int getDimensionType() throws MDXException;
	public int getHierarchyType() throws MDXException;
	public ILevel getLevel(int levelNo) throws MDXException;
	public ILevel[] getLevels() throws MDXException;
	public String getName() throws MDXException;
	public IMember[] getRootMembers() throws MDXException;
	public String getUniqueName() throws MDXException;
	public int getValueType() throws MDXException;
	public boolean isMeasure() throws MDXException;
}
