/*
 * Holds a result set's tuples in a fixed array and answers size and positional lookups from it,
 * leaving the shared queries, cardinality cache and iterators to SetBase. Removing a dimension or
 * hierarchy builds a new Set from a reduced copy of every tuple. When duplicates are not retained
 * it also drops repeats, keeping first-seen order, and the source set's tuples stay as they are.
 */
package com.norbevia.xqe.resultsets.md;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.collections.set.ListOrderedSet;

public class Set extends SetBase {
	private static final long serialVersionUID = 1L;
	private Tuple[] tuples;
	
	public Set() {
		tuples = new Tuple[0];
	}
	
	public Set(Tuple tuple) {
		this(new Tuple[] {tuple});
	}
	
	public Set(Tuple[] aTuples) {
		this.tuples = aTuples;
	}

	public Object copy() {
		// Object.clone gives a shallow copy, so the tuple array is cloned here; the Tuple objects
		// themselves stay shared between the two sets.
		Set clone = (Set) super.copy();
		clone.tuples = this.tuples.clone();
		return clone;
	}
	
	public ITuple getTuple(long index) {
		if (index > Integer.MAX_VALUE)
			throw new Error("Attempting to index a tuple greater than the largest possible index.");
		return tuples[(int)index];
	}

	/**
	 * Example: tuples (a,x),(a,y), with x and y in dimension d and retainDuplicates false, give
	 * one tuple (a); with true they give two. When d is absent, as judged by the first tuple, a
	 * copy is returned.
	 */
	public ISet removeDimension(IDimension d, boolean retainDuplicates) {
		SetBase result;
		if (contains(d)) {
			resetDimensionCardinality();
			if (!isEmpty()) {
				Collection localTuples = new ArrayList();
				if (!retainDuplicates)
					localTuples = new ListOrderedSet();
				for (int j=0; j<size(); j++) {
					ITuple t = getTuple(j);
					t = t.remove(d);
					localTuples.add(t);
				}
				result = new Set((Tuple[]) localTuples.toArray(new Tuple[0]));
			}
			else
				result = new Set();
		}
		else
			result = (SetBase) this.copy();
		return result;
	}
	
	public ISet removeHierarchy(IHierarchy h, boolean retainDuplicates) {
		SetBase result;
		if (contains(h)) {
			resetDimensionCardinality();
			if (!isEmpty()) {
				Collection localTuples = new ArrayList();
				if (!retainDuplicates)
					localTuples = new ListOrderedSet();
				for (int j=0; j<size(); j++) {
					ITuple t = getTuple(j);
					t = t.remove(h);
					localTuples.add(t);
				}
				result = new Set((Tuple[]) localTuples.toArray(new Tuple[0]));
			}
			else
				result = new Set();
		}
		else
			result = (SetBase) this.copy();
		return result;
	}

	public long size() {
		return tuples.length;
	}
}
