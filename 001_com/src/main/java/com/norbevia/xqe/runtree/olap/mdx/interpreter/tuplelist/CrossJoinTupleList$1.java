/*
 * Declares an empty package-private class with no fields, methods or behaviour of its own.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

class CrossJoinTupleList$1 {}
