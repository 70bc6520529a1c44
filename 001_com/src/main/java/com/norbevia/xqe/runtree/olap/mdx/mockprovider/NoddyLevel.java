/*
 * A level for the mock provider that adds nothing to the base Level type.
 */
package com.norbevia.xqe.runtree.olap.mdx.mockprovider;

import com.norbevia.xqe.runtree.olap.mdx.metadata.Dimension;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;

/**
 * Represents a Level in Noddy.
 *
 */

public class NoddyLevel extends Level {

	/**
	 * Passes both arguments straight to the Level constructor.
	 */
	public NoddyLevel(String n, Dimension d) {
		super(n, d);
	}

}
