/*
 * Wraps a Trove int iterator and passes next, hasNext and remove straight through to it, with no
 * conversion and no state of its own.
 */
package com.norbevia.xqe.util.primitive;

import gnu.trove.iterator.TIntIterator;

public class IteratorInt {
	private TIntIterator intIterator;

	public IteratorInt(TIntIterator iter) {
		this.intIterator = iter;
	}

	public int next() {
		return this.intIterator.next();
	}

	public boolean hasNext() {
		return intIterator.hasNext();
	}
	public void remove() {
		intIterator.remove();
	}
}
