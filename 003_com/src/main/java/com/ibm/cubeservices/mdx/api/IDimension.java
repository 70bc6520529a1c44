/*
 * Declares a read-only view of one dimension: its owning cube, hierarchies, levels, members,
 * default choices and its name, ordinal and type, each able to throw MDXException.
 */
package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * A dimension of a cube, as the MDX client API sees it.
 */
public interface IDimension {

	/**
	 * Cardinality is returned as a long, while ordinal and type are ints.
	 */
	public long getCardinality() throws MDXException;
	public ICube getCube() throws MDXException;
	public IHierarchy getDefaultHierarchy() throws MDXException;
	public IMember getDefaultMember() throws MDXException;
	public IHierarchy[] getHierarchies() throws MDXException;
	public ILevel[] getLevels() throws MDXException;
	public IMember[] getMembers() throws MDXException;
	public String getName() throws MDXException;
	public int getOrdinal() throws MDXException;
	public int getType() throws MDXException;
	public String getUniqueName() throws MDXException;
}
