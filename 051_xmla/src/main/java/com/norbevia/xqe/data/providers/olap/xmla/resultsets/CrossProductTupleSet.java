package com.norbevia.xqe.data.providers.olap.xmla.resultsets;

import java.util.Collection;

/**
 * Defines a set of tuples consisting of the cross-product of the input tuple
 * sets. Note that an input tuple set may itself be of type
 * CrossProductTupleSet.
 * 
 * Both the tuple count and tuple cardinality are computed once upon creation
 * for faster access.
 */
public final class CrossProductTupleSet extends AbstractTupleSet {
	
	private static final String NEWLINE = "\n";
	
	/**
	 * Array storing the input tuple sets
	 */
	private final ITupleSet[] sets;
	
	/**
	 * Tuple count computed once upon creation
	 */
	private final int tupleCount;
	
	/**
	 * Tuple cardinality computed once upon creation
	 */
	private final int tupleCardinality;
	
	/**
	 * divisors[i] is the product of the sizes of all sets after i, so an index decodes like a
	 * mixed-radix number. Sizes {2,3,4} give divisors {12,4,1}.
	 */
	private final int[] divisors;
	
	/**
	 * Creates a cross product tuple set from an array of sets.
	 * 
	 * @param theSets
	 */
	public CrossProductTupleSet(final ITupleSet[] theSets) {
		this.sets = theSets;
		
		divisors = new int[theSets.length];	
		int count = 1;
		int cardinality = 0;
		for(int i = theSets.length - 1; i >= 0; i--) {
			// Product of the sizes of all sets after this one
			divisors[i] = count;
			// Adding tuple size
			cardinality += sets[i].size() > 0 ? sets[i].get(0).size() : 0;
			// Accumulating the total number of combinations
			count *= sets[i].size();
		}
		tupleCount = count;
		tupleCardinality = cardinality;
	}
	
	/**
	 * Creates a cross product tuple set from a collection of sets.
	 * 
	 * @param theSets
	 */
	public CrossProductTupleSet(final Collection<? extends ITupleSet> theSets) {
		this(theSets.toArray(new ITupleSet[0]));
	}
	
	/**
	 * @see com.norbevia.xqe.data.providers.olap.xmla.resultsets.ITupleSet#get(int)
	 */
	public XMLATuple get(int index) throws IndexOutOfBoundsException {
		
		checkBounds(index);
		
		// Members of the resulting tuple
		XMLAMember[] members = new XMLAMember[tupleCardinality];
		
		// Position in members array that we're at
		int i = 0;
		
		// Worked example with divisors {12,4,1} and index 17: 17/12 gives 1 with 5 left, 5/4 gives
		// 1 with 1 left, and 1/1 gives 1. The coordinates are (1,1,1).
		for (int j = 0; j < sets.length; ++j) {
			// compute the coordinate in the current set
			final int coord = index / divisors[j];
			// The remainder addresses the sets that follow
			index -= coord * divisors[j];
			
			XMLATuple tuple = sets[j].get(coord);
			final int tupleSize = tuple.size();
			for(int k = 0; k < tupleSize; ++k){
				members[i + k] = tuple.getMember(k);
			}
			i += tupleSize;
		}
	
		return new XMLATuple(members);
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
		// The array is owned by the caller's construction, so clearing it also affects any array
		// that was passed in. Calling get() after release fails.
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
		sb.append("CrossProductTupleSet{");
		for (int index = 0; index < size(); index++) {
			sb.append(NEWLINE).append(get(index));
		}
		sb.append(NEWLINE).append('}');		
		return sb.toString();
	}
}
