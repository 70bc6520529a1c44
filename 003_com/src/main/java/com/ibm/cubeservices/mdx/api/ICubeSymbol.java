package com.ibm.cubeservices.mdx.api;

import com.ibm.cubeservices.mdx.common.MDXException;

/**
 * A named object of a cube (cube, dimension, hierarchy, level) that can check the qualifying
 * names written before its own in an MDX name.
 */
public interface ICubeSymbol {

	/**
	 * True when <code>symbols[0 .. nextParentIdx-1]</code> name this object's parents, nearest last.
	 */
	public boolean matchParentSymbols(String[] symbols, int nextParentIdx) throws MDXException;
}
