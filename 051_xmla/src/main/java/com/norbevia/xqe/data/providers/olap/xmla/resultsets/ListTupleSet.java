package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import java.util.Collection;

/**
 * Implements the tuple set API level on a list of tuples.
 */
public final class ListTupleSet extends AbstractTupleSet {
	
	private static final String NEWLINE = "\n";
	
	/**
	 * List of input tuples
	 */
	private final XMLATuple[] tuples;

	/**
	 * Keeps the given array without copying it, so later changes through that array are seen here
	 * and release() clears it.
	 */
	public ListTupleSet(final XMLATuple[] theTuples) {
		this.tuples = theTuples;
	}
	
	public ListTupleSet(final Collection<XMLATuple> theTuples) {
		this(theTuples.toArray(new XMLATuple[0]));
	}
	
	/**
	 * @see com.norbevia.xqe.data.providers.olap.xmla.resultsets.ITupleSet#get(int)
	 */
	public XMLATuple get(int index) throws IndexOutOfBoundsException {
		
		// Does no checkBounds call, so a bad index throws ArrayIndexOutOfBoundsException straight
		// from the array.
		return tuples[index];
	}

	/**
	 * @see com.norbevia.xqe.data.providers.olap.xmla.resultsets.ITupleSet#size()
	 */
	public int size() {
		return tuples.length;
	}

	/**
	 * @see com.norbevia.xqe.util.IReleasable#release()
	 */
	public void release() {
		// Nulls the tuples but leaves size() unchanged, so after release get() returns null for
		// every index.
		for (int i = 0; i < tuples.length; ++i) {
			tuples[i] = null;
		}
	}

	/**
	 * Returns a string representation of the tuple set
	 * @return String
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ListTupleSet{");
		for (int index = 0; index < size(); index++) {
			sb.append(NEWLINE).append(get(index));
		}
		sb.append(NEWLINE).append('}');		
		return sb.toString();
	}
}
