/*
 * Specializes Ytd, changing only the function name it reports, "Wtd", and the level type string it
 * returns, "Week".
 */
package com.norbevia.xqe.runtree.olap.mdx.functions.set;

public class Wtd extends Ytd {
	private static final String WTD_FUNCTION_NAME = "Wtd";
	
	// 
	// public methods
	// 
	/** 
	 * @see com.norbevia.xqe.runtree.olap.mdx.functions.manager.Function#getName()
	 */
	@Override
	public String getName()
	{
	    return WTD_FUNCTION_NAME;
	}
	
	public String getLevelType() {
		return "Week";
	}
}
