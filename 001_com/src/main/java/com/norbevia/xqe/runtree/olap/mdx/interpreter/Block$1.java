/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

class Block$1 {

}
