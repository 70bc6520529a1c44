/*
 * Models the cross product of several operand sets without building it: an ordinal is a
 * mixed-radix number whose digits are positions within each operand, with the first operand most
 * significant. The constructor flattens nested cross joins, drops empty operands and rejects a
 * dimension found in two operands. getTuple decodes an ordinal by repeated division, and
 * getOrdinals encodes a tuple through a lazily built map from tuples to positions. The remove
 * methods project a dimension or hierarchy out of the operands, return a new cross-joined set and
 * discard the cached map.
 */
package com.norbevia.xqe.resultsets.md;

import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.collections.set.ListOrderedSet;

/**
 * 
 * Represents a cross-joined set, i.e. the result of the CrossJoin() MDX
 * function.
 *
 */
public class CrossJoinedSet extends SetBase {
	private static final long serialVersionUID = 1L;
	
	private SetBase[] sets;
	private int width;
	/**
	 * Maps each operand tuple to every position it holds within its own operand; built on the
	 * first getOrdinals call and reset to null by the remove methods.
	 */
	private HashMap<ITuple, long[]> tupleToIndexes;
	
	/**
	 * Public constructor.
	 * 
	 * @param pSets An array of operand Sets.
	 */
	public CrossJoinedSet(ISet[] pSets) { 
		
		// Find and copy any nested CJs.
		ArrayList<ISet> al = new ArrayList<ISet>();
		// Nested cross joins contribute their operands directly, so the stored operands are never
		// cross joins themselves; empty operands are skipped.
		for (int i = 0; i < pSets.length; i++) {
			
			if (pSets[i] instanceof CrossJoinedSet) {
				Set[] sets = ((CrossJoinedSet)pSets[i]).getSets();
				for (int j = 0; j < sets.length; j++) {
					if (!sets[j].isEmpty()) al.add(sets[j]);
				}
			} 
			else {
				if (!pSets[i].isEmpty()) al.add(pSets[i]);
			}	
			
		}
		
		// If we have no Sets, add the empty one
		if (al.size() == 0) al.add(new Set());
		
		HashSet<IDimension> seenDimensions = new HashSet<IDimension>();
		// Every kept operand must be a Set, since they are stored in a Set[].
		this.sets = (Set[])al.toArray(new Set[0]);
		if (this.size() > 0) {
			for (int i = 0; i < this.sets.length; i++) {
				ISet s = sets[i];
				IDimension[] dims = s.getDimensions();
				// width is the total dimension count, which is the length of each tuple getTuple
				// builds.
				this.width += dims.length;
				for (int j = 0; j < dims.length; j++) {
					// A dimension may belong to only one operand; a repeat throws a
					// RuntimeException.
					if (seenDimensions.contains(dims[j])) {
						throw new RuntimeException("Error creating CrossJoinedSet. Dimension " + dims[j] + " encountered more than once.");
					}
					seenDimensions.add(dims[j]);
				}
			}
		}
	}
	
	/**
	 * Getter for field sets.
	 *
	 * @return The Set[] that comprise this cross-joined set.
	 */
	public Set[] getSets() { 
		return (Set[])this.sets.clone();
	}
	
	public long[] getOrdinals(Tuple pTuple) {
		long[] result = {0}; 
		
		// When the product is empty the single ordinal 0 is returned.
		if (this.size() > 0) {
			if (this.tupleToIndexes == null) populateTupleToIndex(); 

			long mult = 1;
			// Walks the operands from last to first, so mult is the stride of the current operand:
			// with sizes 3 and 4 and positions 2 and 1, the ordinal is 1*1 + 2*4 = 9.
			for (int i = this.sets.length - 1; i >= 0; i--) {			
				SetBase s = this.sets[i];
								
				// Get a tuple of the current cell coordinates
				IDimension[] dims = s.getDimensions();
				IMember[] mems = new IMember[dims.length];
				for (int j = 0; j < mems.length; j++) { 
					mems[j] = pTuple.getMember(dims[j]);
				}
				Tuple subTuple = new Tuple(mems);
				
				// If any operand lacks the projected sub-tuple, the tuple has no ordinal, and an
				// empty array signals this.
				if (!this.tupleToIndexes.containsKey(subTuple)) {
					return new long[0];
				}
				
				long[] indexes = this.tupleToIndexes.get(subTuple);
				if (indexes.length == 1) {
					for (int j = 0; j < result.length; j++) {
						result[j] += mult * indexes[0];
					}
				}
				else {
					// The sub-tuple occurs at several positions, so every ordinal so far is paired
					// with each one: positions {1,3} in the last operand and 2 in the first give
					// {9, 11}.
					long[] newIndexes = new long[result.length * indexes.length];
					for (int j = 0; j < indexes.length; j++) {
						System.arraycopy(result, 0, newIndexes, j * result.length, result.length);
						for (int k = 0; k < result.length; k++) {
							newIndexes[j * result.length + k] += mult * indexes[j]; 
						}
					}
					result = newIndexes;
				}
				
				mult *= s.size();
			}

		}
		
		return result;
	}
	
	public ITuple getTuple(long pIndex) {
		// Inverse of getOrdinals: n shrinks to each operand's stride; with sizes 3 and 4, index 9
		// gives stride 4, position 2 and remainder 1, then stride 1 and position 1.
		long n = this.size();
		IMember[] mems = new IMember[this.width];
		int count = 0;
		
		for (int i = 0; i < this.sets.length; i++) {
			n = n / this.sets[i].size();
			long tupIndex = pIndex / n;
			ITuple tuple = this.sets[i].getTuple(tupIndex);
			pIndex -= tupIndex * n;
			
			for (int j = 0; j < tuple.size(); j++) {
				mems[count++] = tuple.getMember(j);
			}
		}
		
		Tuple result = null;
		result = new Tuple(mems, false);
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private void populateTupleToIndex() {
		this.tupleToIndexes = new HashMap<ITuple, long[]>();
		for (int i = 0; i < this.sets.length; i++) {
			SetBase set = this.sets[i];
			// Positions restart at zero for each operand and also advance for duplicates, so a
			// repeated tuple collects each of its positions in ascending order.
			int count = 0;
			IIterator it = set.iterator();
			// The iterator signals its end by returning null.
			for (Object o = it.next(); o != null; o = it.next()) {
				long[] indexes = this.tupleToIndexes.get(o);
				if (indexes == null) {
					indexes = new long[]{count++};
				}
				else {
					long[] newIndexes = new long[indexes.length+1]; 
					System.arraycopy(indexes, 0, newIndexes, 0, indexes.length);
					newIndexes[indexes.length] = count++;
					indexes = newIndexes;
				}
				// The key is the result of the tuple's copy(), not the object the iterator
				// returned.
				this.tupleToIndexes.put( (ITuple)((ITuple)o).copy(), indexes);					
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public ISet removeDimension(IDimension d, boolean retainDuplicates) {
		ArrayList<SetBase> al = new ArrayList<SetBase>();
		
		for (int i = 0; i < this.sets.length; i++) {
			SetBase s = this.sets[i];
			if (s.contains(d)) {
				// Drops this set's cached map whenever an operand holds the dimension; getOrdinals
				// rebuilds it on next use.
				this.tupleToIndexes = null;
				// Single-member operands are left out altogether; wider ones are rebuilt with the
				// dimension removed from each tuple.
				if (s.getTuple(0).size() > 1) {
					Collection tuples = new ArrayList();
					// Without retainDuplicates, a ListOrderedSet keeps the first occurrence of
					// each shortened tuple, in its original order.
					if (!retainDuplicates)
					{
						tuples = new ListOrderedSet();
					}
					
					for (int j = 0; j < s.size(); j++) {
						ITuple tup = s.getTuple(j);
						tup = tup.remove(d);
						
						tuples.add(tup);
					}
					al.add(new Set( (Tuple[])tuples.toArray(new Tuple[0])));
				}
			}
			else if (!s.isEmpty()){
				al.add(s);
			}
		}
		
		return new CrossJoinedSet( (Set[])al.toArray(new Set[0]));
	}
	
	@SuppressWarnings("unchecked")
	public ISet removeHierarchy(IHierarchy h, boolean retainDuplicates) {
		ArrayList<SetBase> al = new ArrayList<SetBase>();
		
		for (int i = 0; i < this.sets.length; i++) {
			SetBase s = this.sets[i];
			// Same projection as removeDimension, applied to a hierarchy.
			if (s.contains(h)) {
				this.tupleToIndexes = null;
				if (s.getTuple(0).size() > 1) {
					Collection tuples = new ArrayList();
					if (!retainDuplicates)
					{
						tuples = new ListOrderedSet();
					}
					
					for (int j = 0; j < s.size(); j++) {
						ITuple tup = s.getTuple(j);
						tup = tup.remove(h);
						
						tuples.add(tup);
					}
					al.add(new Set( (Tuple[])tuples.toArray(new Tuple[0])));
				}
			}
			else if (!s.isEmpty()){
				al.add(s);
			}
		}
		
		return new CrossJoinedSet( (Set[])al.toArray(new Set[0]));
	}
	
	/**
	 * Product of the operand sizes, so a single empty operand makes the whole set empty.
	 */
	public long size() {
		long result = 0;
		if (this.sets.length > 0) result = this.sets[0].size();
		
		for (int i = 1; i < this.sets.length; i++) {
			result *= this.sets[i].size();
		}
		
		return result;
	}

	@Override
	public CrossJoinedSet copy() {
		// The new set shares the operand objects; only the array holding them is cloned.
		return new CrossJoinedSet(this.getSets());
	}
}
