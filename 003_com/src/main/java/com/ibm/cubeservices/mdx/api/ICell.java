package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * One cell of a multidimensional result: its ordinal and value.
 */
public interface ICell {

	public int getOrdinal() throws MDXException;
	public Object getValue() throws MDXException;
}
