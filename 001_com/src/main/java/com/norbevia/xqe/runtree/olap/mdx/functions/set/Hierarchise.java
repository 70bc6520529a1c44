/*
 * Inherits all Hierarchize behaviour unchanged, overriding only getName to report the name
 * "Hierarchise".
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

public class Hierarchise extends Hierarchize
{
	private static final String HIERARCHISE_FUNCTION_NAME = "Hierarchise";
	
	@Override
	public String getName()
	{
		return HIERARCHISE_FUNCTION_NAME;
	}
}
