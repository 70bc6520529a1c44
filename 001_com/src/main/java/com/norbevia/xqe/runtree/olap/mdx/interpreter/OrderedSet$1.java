/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

class OrderedSet$1 {}
