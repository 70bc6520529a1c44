package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * A measure: a member of the measures dimension, with the type of its values.
 */
public interface IMeasure extends IMember {

	public int getDataType() throws MDXException;
	public int getPrecision() throws MDXException;
	public int getScale() throws MDXException;
	public int getUnits() throws MDXException;
}
