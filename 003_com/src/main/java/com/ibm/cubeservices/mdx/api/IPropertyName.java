package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * A logical member property of a level.
 */
public interface IPropertyName {

	public IHierarchy getHierarchy() throws MDXException;
	/**
	 * In PropertyNameClient this is null when the property has no level or only the level's name
	 * is known.
	 */
	public ILevel getLevel() throws MDXException;
	public String getName() throws MDXException;
}
