/*
 * Declares an empty package-private class that has no fields, constructors or methods.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

class RelationalCrosstabCube$1 {
	}
