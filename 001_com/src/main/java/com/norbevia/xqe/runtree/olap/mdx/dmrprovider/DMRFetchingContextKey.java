/*
 * A hash key for one member fetch, made from a set of measure names, one array of member indexes
 * per hierarchy, a level-combination ordinal and an extra ordinal. Callers run init, then
 * initMembers and addMember for each hierarchy, then addMeasure and setLevelsOrdinal, then fix.
 * fix sorts each index array, so the order in which members were added does not change equality. A
 * key whose ordinal is below zero, or whose parts are unallocated, equals nothing, not even
 * itself.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import java.util.Arrays;
import java.util.HashSet;

public class DMRFetchingContextKey {
	private static final int NUMBER_31 = 31;
	protected HashSet<String> measures = null;  // Just some set of equals part
	protected int[][] members = null;   		// Just some set of equals part
	protected int ordinal = -1;
	protected int extordinal = 0;
	
	public DMRFetchingContextKey() {
		super();
	}

	/**
	 * Only the first call allocates; a later call with a different nHier has no effect.
	 */
	public void init(int nHier) {
		if (measures == null) {
			measures = new HashSet<String>();
			members = new int[nHier][];
		}
	}
    
	/**
	 * Each slot must already have been filled by initMembers; for example [5,2,9] becomes [2,5,9].
	 */
	public void fix() {
		for (int i = 0; i < members.length; i++) {
			Arrays.sort(members[i]);
		}
	}
    
	public void initMembers(int pos, int size) {
		members[pos] = new int[size];
	}
    
	public boolean isInitialized() {
		return members != null;
	}    
    
    public void addMember(int hierPos, int pos, int memberIndex) {
    	members[hierPos][pos] = memberIndex;
    }
    
    public void setLevelsOrdinal(int levelCombination, int extra) {
    	ordinal = levelCombination;
    	extordinal = extra;
    }
    
    public void addMeasure(String name) {
    	measures.add(name);
    }    

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof DMRFetchingContextKey)) {
			return false;
		}
		DMRFetchingContextKey rhs = (DMRFetchingContextKey) obj;
		if (ordinal < 0 || members == null || measures == null || rhs.ordinal < 0 || rhs.members == null || rhs.measures == null) {
			return false;
		}
		return ordinal == rhs.ordinal && Arrays.deepEquals(members, rhs.members) && measures.equals(rhs.measures) && extordinal == rhs.extordinal;
	}

	@Override
	public int hashCode() {
		int hash = 1;
		// An incomplete key always hashes to 1.
		if (ordinal >= 0 && members != null && measures != null) {
			hash = hash * NUMBER_31 + ordinal;
			hash = hash * NUMBER_31 + Arrays.deepHashCode(members);
			hash = hash * NUMBER_31 + measures.hashCode();
			hash = hash * NUMBER_31 + extordinal;
		}
		return hash;
	}
}
