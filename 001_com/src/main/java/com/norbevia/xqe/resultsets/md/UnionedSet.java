/*
 * Declares an empty class with no fields or methods.
 */
package com.norbevia.xqe.resultsets.md;

public class UnionedSet {
}
