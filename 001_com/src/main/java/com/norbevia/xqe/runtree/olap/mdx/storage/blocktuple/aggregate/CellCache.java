/*
 * Keeps a fixed number of preallocated entries, each pairing a member tuple with a list of cells,
 * for lookups by tuple. getCachedCells scans the entries in order and returns the first one whose
 * members are the same objects as the given tuple, counting a hit; otherwise it returns null and
 * counts a miss. putCachedCells overwrites entries in round-robin order, so with the default 30
 * slots the 31st put replaces the first entry.
 */
package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate;

import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;

import java.util.ArrayList;
import java.util.List;

public final class CellCache {

	private static final int DEFAULT_CACHE_SIZE = 30;

	private final CacheEntry cachedCells[];
	private int cacheHits = 0;
	private int cacheMisses = 0;
	/**
	 * Slot the next put overwrites; it wraps back to 0 after the last slot.
	 */
	private int nextCacheLocation = 0;

	public CellCache(IHierarchy[] tupleHiers) {
		this(tupleHiers, DEFAULT_CACHE_SIZE);
	}

	public CellCache(IHierarchy[] tupleHiers, int numCacheValues) {
		cachedCells = new CacheEntry[numCacheValues];
		for (int i = 0; i < numCacheValues; i++) {
			cachedCells[i] = new CacheEntry(tupleHiers);
		}
	}

	public ArrayList<Cell> getCachedCells(IMember[] tupleMembers) {
		int foundCacheIndex = -1;
		for (int i = 0; i < cachedCells.length; i++) {
			if (cachedCells[i].matches(tupleMembers)) {
				foundCacheIndex = i;
				break;
			}
		}
		if (foundCacheIndex >= 0) {
			cacheHits++;
			// The returned list is the entry's own list, which a later put to the same slot clears
			// and refills.
			return cachedCells[foundCacheIndex].getCells();
		} else {
			cacheMisses++;
			return null;
		}
	}

	public void putCachedCells(IMember[] tupleMembers, ArrayList<Cell> cells) {
		cachedCells[nextCacheLocation].updateCacheEntry(tupleMembers, cells);
		incrementNextCacheLocation();
	}

	private void incrementNextCacheLocation() {
		nextCacheLocation++;
		if (nextCacheLocation >= cachedCells.length) {
			nextCacheLocation = 0;
		}
	}
	
	public int getCacheHits() {
		return cacheHits;
	}
	
	public int getCacheMisses() {
		return cacheMisses;
	}

	private static final class CacheEntry {
		private final IMember[] members;
		private final ArrayList<Cell> cells;

		CacheEntry(IHierarchy[] tupleHiers) {
			members = new IMember[tupleHiers.length];
			members[0] = null;
			cells = new ArrayList<Cell>();
		}

		/**
		 * Compares by reference over the entry's length, so tupleMembers needs at least as many
		 * elements as there were hierarchies.
		 */
		public boolean matches(IMember[] tupleMembers) {
			boolean sameMembers = true;
			for (int i = 0; i < members.length; i++) {
				if (members[i] != tupleMembers[i]) {
					sameMembers = false;
					break;
				}
			}
			return sameMembers;
		}

		public ArrayList<Cell> getCells() {
			return cells;
		}

		public void updateCacheEntry(IMember[] tupleMembers, List<Cell> newCells) {
			System.arraycopy(tupleMembers, 0, members, 0, tupleMembers.length);
			cells.clear();
			if (newCells.size() == 1) {
				cells.add(newCells.get(0));
			} else {
				cells.addAll(newCells);
			}
		}
	}
}
