/*
 * Presents a Trove byte iterator as booleans: next maps each byte through
 * PrimitiveUtil.getBoolean, while hasNext and remove delegate unchanged to the wrapped iterator.
 */
package com.norbevia.xqe.util.primitive;

import gnu.trove.iterator.TByteIterator;

public class IteratorBoolean {
	private TByteIterator booleanIterator;

	public IteratorBoolean(TByteIterator iter) {
		this.booleanIterator = iter;
	}

	public boolean next() {
		return PrimitiveUtil.getBoolean(this.booleanIterator.next());
	}

	public boolean hasNext() {
		return booleanIterator.hasNext();
	}
	
	public void remove() {
		booleanIterator.remove();
	}

}
