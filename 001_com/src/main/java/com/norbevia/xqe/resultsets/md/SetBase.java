/*
 * Supplies the shared behaviour of a tuple set on top of the abstract getTuple, size and
 * removeDimension: membership, member lists, ordinals, equality and ordering all walk tuples by
 * position or through the iterator. Every tuple is taken to have the same shape as the first, so
 * dimension and hierarchy queries read tuple 0 only. Per-position distinct member counts are
 * computed lazily and cached until resetDimensionCardinality clears them. The plain iterator walks
 * a window of positions and hands back one reused tuple whose members are overwritten on each
 * step.
 */
package com.norbevia.xqe.resultsets.md;

import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.TransformationEngine;
import com.norbevia.xqe.resultset.interfaces.IDataItemInfo;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.resultset.interfaces.ILevelInfo;
import com.norbevia.xqe.resultset.interfaces.IScrollableIterator;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.BaseScrollableIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.util.pool.XQEIntegerPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.set.ListOrderedSet;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public abstract class SetBase implements Cloneable, ISet {
	/**
	 * Distinct member count per tuple position; null means not yet computed.
	 */
	private int[] dimensionCardinality;

	public abstract ITuple getTuple(long index);
	public abstract ISet removeDimension(IDimension d, boolean retainDuplicates);
	public abstract long size();

	/**
	 * Reports a large set when size returns a negative value.
	 */
	public boolean isLargeSet() {
		return (this.size() < 0L);
	}

	/**
	 * Shallow clone via Object.clone; the cardinality array is cloned so the two sets never share
	 * it.
	 */
	public Object copy() {
		try {
			SetBase clone = (SetBase) super.clone();
			if (this.dimensionCardinality != null) {
				clone.dimensionCardinality = this.dimensionCardinality.clone();
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new XQERuntimeException(e);
		}
	}

	public boolean contains(IDimension dimension) {
		boolean result = false;
		if (this.size() > 0) {
			result = this.getTuple(0).contains(dimension);
		}
		return result;
	}

	public boolean contains(IHierarchy hierarchy) {
		boolean result = false;
		if (this.size() > 0) {
			result = this.getTuple(0).contains(hierarchy);
		}
		return result;
	}

	public IDimension[] getDimensions() {
		if (this.size() > 0) {
			return this.getTuple(0).getDimensions();
		}
		return new IDimension[0];
	}

	public IHierarchy[] getHierarchies() {
		if (this.size() > 0) {
			return this.getTuple(0).getHierarchies();
		}
		return new IHierarchy[0];
	}

	/**
	 * Counts distinct members at each position over all tuples, e.g. (a,x),(a,y),(a,z) gives
	 * [1,3]. The width comes from the first tuple's hierarchies; an empty set yields an empty
	 * array.
	 */
	public int[] getDimensionCardinality() {
		if (this.dimensionCardinality == null) {
			IHierarchy[] hiers = this.getHierarchies();
			HashSet<IMember>[] hs = new HashSet[hiers.length];
			for (int i = 0; i < hs.length; i++) {
				hs[i] = new HashSet<IMember>();
			}
			IIterator it = this.iterator();
			// The iterator returns its shared tuple, so only member references are kept, never the
			// tuple itself.
			for (Tuple t = (Tuple) it.next(); t != null; t = (Tuple) it.next()) {
				for (int i = 0; i < t.size(); i++) {
					hs[i].add(t.getMember(i));
				}
			}
			dimensionCardinality = new int[hiers.length];
			for (int i = 0; i < hs.length; i++) {
				dimensionCardinality[i] = hs[i].size();
			}
		}
		return dimensionCardinality;
	}

	public IDataItemInfo[] getDataItemInfo(IDimension d) {
		return null;
	}

	public ILevelInfo[] getLevelInfo(int index) {
		return null;
	}

	/**
	 * Lists the members of dimension d without repeats, in first-seen order; tuples lacking d are
	 * skipped.
	 */
	public IMember[] getMembers(IDimension d) {
		Collection<IMember> result = new ArrayList<IMember>();
		// Decorating the list makes add ignore members already present while keeping insertion
		// order.
		result = ListOrderedSet.decorate((List) result);
		IIterator it = this.iterator();
		for (Tuple t = (Tuple) it.next(); t != null; t = (Tuple) it.next()) {
			IMember m = t.getMember(d);
			if (m != null) {
				result.add(m);
			}
		}
		return result.toArray(new IMember[result.size()]);
	}

	public IMember[][] getMembers(IDimension[] d) {
		IMember[][] result = new IMember[d.length][];
		for (int i = 0; i < result.length; i++) {
			result[i] = this.getMembers(d[i]);
		}
		return result;
	}

	public IMember[] getMembers(IHierarchy h) {
		ListOrderedSet result = new ListOrderedSet();
		result = ListOrderedSet.decorate(result);
		IIterator setIter = iterator();
		while (setIter.hasNext()) {
			ITuple tuple = (ITuple) setIter.next();
			// Reads from a copy of the tuple rather than from the iterator's shared instance.
			tuple = (Tuple) tuple.copy();
			IMember m = tuple.getMember(h);
			if ((m != null) && (!result.contains(m))) {
				result.add(m);
			}
		}
		return (IMember[]) result.toArray(new IMember[result.size()]);
	}

	public IMember[][] getMembers(IHierarchy[] h) {
		IMember[][] result = new IMember[h.length][];
		for (int i = 0; i < result.length; i++) {
			result[i] = this.getMembers(h[i]);
		}
		return result;
	}

	public long[] getOrdinals(ITuple tuple) {
		return getOrdinals(tuple, true);
	}

	/**
	 * Returns the zero-based positions of matching tuples, growing the array by one per match.
	 * Exact match uses Tuple equality; otherwise a tuple matches when it contains every member of
	 * the given tuple by identity. Example: set (a),(b),(a,c) and tuple (a) give [0] exactly and
	 * [0,2] loosely.
	 */
	public long[] getOrdinals(ITuple tuple, boolean exactMatch) {
		long[] result = new long[0];
		int count = 0;
		ITuple t;
		int i = 0;
		IIterator it = this.iterator();
		if (exactMatch) {
			for (t = (Tuple) it.next(); t != null; t = (Tuple) it.next()) {
				if (t.equals(tuple)) {
					if (count == result.length) {
						long[] newIndexes = new long[result.length + 1];
						System.arraycopy(result, 0, newIndexes, 0, result.length);
						result = newIndexes;
					}
					result[(count++)] = i;
				}
				i++;
			}
		} else {
			for (t = (Tuple) it.next(); t != null; t = (Tuple) it.next()) {
				if (t.contains(tuple)) {
					if (count == result.length) {
						long[] newIndexes = new long[result.length + 1];
						System.arraycopy(result, 0, newIndexes, 0, result.length);
						result = newIndexes;
					}
					result[(count++)] = i;
				}
				i++;
			}
		}
		return result;
	}

	/**
	 * Builds one tuple from the first tuple's members at positions whose cardinality is 1, i.e.
	 * members shared by every tuple; an empty set gives a set holding one empty tuple.
	 */
	public ISet getSingleTupleSet() {
		if (this.dimensionCardinality == null)
			getDimensionCardinality();
		ArrayList<IMember> al = new ArrayList<IMember>();
		if (this.size() > 0L) {
			ITuple t = this.getTuple(0L);
			for (int i = 0; i < this.dimensionCardinality.length; i++)
				if (this.dimensionCardinality[i] == 1)
					al.add(t.getMember(i));
		}
		return new Set(new Tuple(al.toArray(new IMember[0])));
	}

	/**
	 * Strips those shared hierarchies, keeping duplicates: (a,x),(a,y) becomes (x),(y).
	 */
	public ISet getMultipleTupleSets() {
		ISet singleTupleSet = getSingleTupleSet();
		return removeHierarchies(singleTupleSet.getHierarchies(), true);
	}

	public boolean isEmpty() {
		return this.size() == 0;
	}

	public ISet removeDimensions(IDimension[] d) {
		return removeDimensions(d, true);
	}

	/**
	 * Applies each removal to the previous result; an empty array returns this set itself, not a
	 * copy.
	 */
	public ISet removeHierarchies(IHierarchy[] h, boolean retainDuplicates) {
		ISet result = this;
		for (int i = 0; i < h.length; i++) {
			result = result.removeHierarchy(h[i], retainDuplicates);
		}
		return result;
	}

	public ISet removeDimensions(IDimension[] d, boolean retainDuplicates) {
		ISet result = this;
		for (int i = 0; i < d.length; i++) {
			result = result.removeDimension(d[i], retainDuplicates);
		}
		return result;
	}

	public ISet removeDimension(IDimension d) {
		return removeDimension(d, true);
	}

	public void resetDimensionCardinality() {
		this.dimensionCardinality = null;
	}

	public IIterator iterator() {
		return new SetIterator(this);
	}

	public IIterator iterator(long start, long count) {
		return new SetIterator(this, start, count);
	}

	public IScrollableIterator getScrollableIterator() {
		return new SetIterator(this);
	}

	/**
	 * index is the next position to read and currentIndex the last one returned; the window runs
	 * from startPos up to, but not including, lastTupleOrdinal.
	 */
	public class SetIterator extends BaseScrollableIterator {
		protected ISet s;
		protected long index = 0L;
		protected long lastTupleOrdinal;
		private IDimension[] currentMemberDims;
		final long startPos;
		private ITuple tupleToReturn;
		private long currentIndex;

		public IDimension[] getCurrentMemberDims() {
			return this.currentMemberDims;
		}

		public void setCurrentMemberDims(IDimension[] theCurrentMemberDims) {
			this.currentMemberDims = theCurrentMemberDims;
		}

		protected SetIterator(ISet aS) {
			this(aS, 0L, aS.size());
		}

		/**
		 * The end is clamped to the set size: start 2 and count 10 on a set of 5 end at 5. The
		 * reusable tuple is sized from the first tuple, so an empty set leaves it null; nextImpl
		 * and current return null before touching it.
		 */
		protected SetIterator(ISet aS, long start, long count) {
			super(XDataContext.current(), TransformationEngine.DUMMY_NODEID);
			this.s = aS;
			this.index = start;
			if (start + count > this.s.size())
				this.lastTupleOrdinal = this.s.size();
			else
				this.lastTupleOrdinal = (start + count);
			if (this.lastTupleOrdinal > 0L) {
				ITuple aTuple = this.s.getTuple(0L);
				IMember[] sourceMembers = aTuple.getMembers();
				this.tupleToReturn = new Tuple(new IMember[sourceMembers.length]);
			}
			startPos = start;
			this.currentIndex = start;
		}

		public long getIndex() {
			return this.index;
		}

		public Object nextImpl() {
			if (this.index >= this.lastTupleOrdinal)
				return null;
			this.currentIndex = this.index;
			ITuple t = this.s.getTuple(this.index++);
			return copyTupleToReturnTuple(t);
		}

		/**
		 * Overwrites the shared tuple's own member array, which getMembers exposes directly, and
		 * returns that same object; callers that keep a tuple must copy it. Only as many members
		 * as the first tuple had are copied.
		 */
		protected ITuple copyTupleToReturnTuple(ITuple aTuple) {
			IMember[] sourceMembers = aTuple.getMembers();
			IMember[] targetMembers = this.tupleToReturn.getMembers();

			System.arraycopy(sourceMembers, 0, targetMembers, 0, targetMembers.length);
			return tupleToReturn;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}

		public boolean hasNext() {
			return this.index < this.lastTupleOrdinal;
		}

		/**
		 * Size of the whole set, not of the iterator's window.
		 */
		public long getEdgeSize() {
			return SetBase.this.size();
		}

		public boolean absolute(long iIndex) {
			// Moves to the index when it lies in range; out of range the position is not moved.
			if ((iIndex >= startPos) && (iIndex < lastTupleOrdinal)) {
				this.index = iIndex;
				this.currentIndex = iIndex;
				return true;
			}
			return false;
		}

		public Object current() {
			// Reads the tuple last returned, or the tuple at the position before any move.
			if (SetBase.this.size() == 0L)
				return null;
			ITuple aTuple = this.s.getTuple(currentIndex);
			return copyTupleToReturnTuple(aTuple);
		}

		public boolean hasPrevious() {
			if (this.index == startPos)
				return false;
			return true;
		}

		/**
		 * Steps back before reading, so after next returns position 3, previous returns position 3
		 * again.
		 */
		public Object previousImpl() {
			if (hasPrevious()) {
				ITuple aTuple = this.s.getTuple(--this.index);
				this.currentIndex = this.index;
				return copyTupleToReturnTuple(aTuple);
			}
			return null;
		}

		public void reset() {
			this.index = startPos;
			this.currentIndex = startPos;
		}
	}

	public IIterator dimensionOrderedIterator(IDimension[] dimensionOrder) {
		return new DimensionOrderedSetIterator(this, dimensionOrder);
	}

	/**
	 * Returns tuples with their members rearranged so that each member sits at the position its
	 * dimension has in dimensionOrder.
	 */
	public final class DimensionOrderedSetIterator extends SetBase.SetIterator {
		private HashMap<IDimension, Integer> dimensionToIndex = new HashMap<IDimension, Integer>();

		private DimensionOrderedSetIterator(ISet set, IDimension[] dimensionOrder) {
			super(set);
			for (int i = 0; i < dimensionOrder.length; i++)
				this.dimensionToIndex.put(dimensionOrder[i], XQEIntegerPool.getInteger(i));
		}

		public Object nextImpl() {
			// Reads the next tuple through the plain iterator's nextImpl; every member's dimension must
			// be in the order map or the lookup yields null.
			Tuple t = (Tuple) super.nextImpl();
			IMember[] members = new IMember[t.size()];
			for (int i = 0; i < members.length; i++) {
				IMember m = t.getMember(i);
				Integer index = this.dimensionToIndex.get(m.getLevel().getHierarchy().getDimension());
				members[index.intValue()] = m;
			}
			// A fresh tuple is built, so unlike the base iterator these results are not
			// overwritten by later calls.
			t = new Tuple(members, false);

			return t;
		}
	}

	/**
	 * This set sorts before null or a non-set, then sets are ordered by size, then tuple by tuple
	 * in position order through CompareToBuilder.
	 */
	public int compareTo(Object other) {
		if (null == other)
			return -1;
		if (!(other instanceof ISet))
			return -1;
		ISet otherSet = (ISet) other;
		if (this.size() < otherSet.size())
			return -1;
		if (this.size() > otherSet.size())
			return 1;
		CompareToBuilder ctb = new CompareToBuilder();
		for (long i = 0L; i < size(); i += 1L) {
			ctb.append(this.getTuple(i), otherSet.getTuple(i));
		}
		return ctb.toComparison();
	}

	/**
	 * Positional equality against any ISet: same size and equal tuples at each index, so order
	 * matters.
	 */
	public boolean equals(Object other) {
		if (null == other)
			return false;
		if (!(other instanceof ISet))
			return false;
		ISet otherSet = (ISet) other;
		if (this.size() != otherSet.size())
			return false;

		for (long i = 0L; i < size(); i += 1L) {
			if (!this.getTuple(i).equals(otherSet.getTuple(i)))
				return false;
		}
		return true;
	}

	/**
	 * Combines tuple hashes in position order, matching the positional equals.
	 */
	public int hashCode() {
		HashCodeBuilder hcb = new HashCodeBuilder();
		for (long i = 0L; i < size(); i += 1L)
			hcb.append(this.getTuple(i));
		return hcb.toHashCode();
	}
}
