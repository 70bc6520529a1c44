/*
 * Declares an empty class with no members, visible only inside this package.
 */
package com.norbevia.xqe.runtree.relational;

class XTop$1 {}
