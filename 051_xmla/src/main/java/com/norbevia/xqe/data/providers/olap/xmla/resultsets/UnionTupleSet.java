package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import java.util.Collection;

/**
 * Defines a set of tuples consisting of grouping together a list of tuple sets.
 * 
 * Creates a new tuple set to group together a collection of tuple sets.
 */
public final class UnionTupleSet extends AbstractTupleSet {
	private static final String NEWLINE = "\n";
	/**
	 * Array of input tuple sets
	 */
	private final ITupleSet[] sets;
	/**
	 * The total is computed once at construction, so the inputs must not change size afterwards.
	 */
	private final int tupleCount;
	
	public UnionTupleSet(final ITupleSet[] theSets) {
		this.sets = theSets;
		int count = 0;
		for(final ITupleSet s : sets){
			count += s.size();
		}
		this.tupleCount = count;
	}
	
	public UnionTupleSet(final Collection<? extends ITupleSet> theSets) {
		this(theSets.toArray(new ITupleSet[0]));
	}

	/**
	 * @see com.norbevia.xqe.data.providers.olap.xmla.resultsets.ITupleSet#get(int)
	 */
	public XMLATuple get(int index) throws IndexOutOfBoundsException {

		checkBounds(index);
		
		XMLATuple result = null;
		int count = 0;
		for (final ITupleSet s : sets) {
			// Walks the sets in order. With sizes {2,3}, index 3 falls in the second set at 3-2=1.
			// Empty sets are passed over.
			if (index < (count + s.size())) {
				result = s.get(index - count);
				break;
			}
			else {
				count += s.size();
			}
		}
		
		// Stays null if the index equals size(), because checkBounds lets that value through.
		return result;
	}
	
	/**
	 * @see com.norbevia.xqe.data.providers.olap.xmla.resultsets.ITupleSet#size()
	 */
	public int size() {
		return tupleCount;
	}

	/**
	 * @see com.norbevia.xqe.util.IReleasable#release()
	 */
	public void release() {
		for (int i = 0; i < sets.length; ++i) {
			sets[i] = null;
		}
	}
	
	/**
	 * Returns a string representation of the tuple set
	 * @return String
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("UnionTupleSet{");
		for (int index = 0; index < size(); index++) {
			sb.append(NEWLINE).append(get(index));
		}
		sb.append(NEWLINE).append('}');		
		return sb.toString();
	}
}
