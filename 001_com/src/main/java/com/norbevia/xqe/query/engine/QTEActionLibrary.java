/*
 * Declares an abstract class with no members of its own, so it cannot be instantiated directly.
 */
package com.norbevia.xqe.query.engine;

public abstract class QTEActionLibrary {
}
