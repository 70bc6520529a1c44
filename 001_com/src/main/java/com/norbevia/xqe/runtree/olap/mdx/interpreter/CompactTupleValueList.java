package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.util.primitive.ByteArrayList;
import com.norbevia.xqe.util.primitive.DoubleArrayList;
import com.norbevia.xqe.util.primitive.ShortArrayList;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

/** Takes TupleValues, breaks them into internal arrays, and reconstitutes them when requested. */
public class CompactTupleValueList implements List<TupleValue>, RandomAccess {
	/** The number of extra items to add to the arrays of members and values
	 * whenever the arrays need to be reallocated. On small lists, this can cause
	 * us to use more memory than needed, but this class is intended for big lists
	 * anyway. */
	private static final int NUM_EXTRA_ITEMS = 1000;

	// Represents the items of a tuple. The entry for an index is a list of members if more than one unique
	// member has appeared at that position in the tuple; otherwise it is null and the single member is kept in fixedMembers.
	private final ArrayList<IMember>[] members;
	/**
	 * Holds the single member for each position while every tuple added so far shares it; set to
	 * null once that position gets its own list in members.
	 */
	private final IMember[] fixedMembers;

	/**
	 * One entry per tuple, so its size is the list size; every other per-tuple list is indexed the
	 * same way.
	 */
	private final DoubleArrayList values;
	private short globalFormatId = 0;
	private byte globalFlagByte = 0;
	/**
	 * Stays null while every tuple has globalFormatId; once a different ID arrives it is filled
	 * for all earlier tuples and then grows in step with values.
	 */
	private ShortArrayList formatIds = null;
	/**
	 * Same scheme as formatIds: null while every tuple shares globalFlagByte.
	 */
	private ByteArrayList flagBytes = null;

	/**
	 * Capacity hint used the first time each array is created; once the item count reaches it,
	 * arrays are created at the item count plus NUM_EXTRA_ITEMS.
	 */
	private int arrayAllocationSize;

	public CompactTupleValueList(int numHiersInTuple) {
		this(numHiersInTuple, 0);
	}

	public CompactTupleValueList(int numHiersInTuple, int initialSize) {
		members = new ArrayList[numHiersInTuple];
		fixedMembers = new IMember[numHiersInTuple];
		arrayAllocationSize = initialSize;
		values = new DoubleArrayList(getNewArraySize(0));
	}

	/**
	 * Stores one tuple without boxing it. tupleMbrs must have at least as many entries as the list
	 * has hierarchies. Members are compared by reference, so equal but distinct member objects
	 * still trigger a per-position list.
	 */
	public void add(IMember[] tupleMbrs, double value, short formatId, byte flags) {
		final int numExistingItems = this.size();

		if (numExistingItems == 0) {
			// The first tuple defines all the shared values, and nothing is appended to the lazy
			// lists. Later tuples switch a position to a list only when they differ from it.
			System.arraycopy(tupleMbrs, 0, fixedMembers, 0, this.fixedMembers.length);
			globalFormatId = formatId;
			globalFlagByte = flags;
			values.add(value);
			return;
		}

		// Save the members
		for (int i = 0; i < this.fixedMembers.length; i++) {
			if (this.fixedMembers[i] == null) {
				// A null fixed member means this position already has a list, so the new member is
				// appended to it.
				this.members[i].add(tupleMbrs[i]);
			} else if (this.fixedMembers[i] != tupleMbrs[i]) {
				// need to start keeping an actual list of the included members
				this.members[i] = new ArrayList<IMember>(getNewArraySize(numExistingItems));
				// The list is backfilled with the old shared member for every earlier tuple so
				// that index i still lines up with values. For example, with 5 tuples stored, the
				// list holds 5 copies of the old member and then the new one.
				for (int j = 0; j < numExistingItems; j++) {
					this.members[i].add(this.fixedMembers[i]);
				}
				this.members[i].add(tupleMbrs[i]);
				// From here on, this position is always read from members.
				this.fixedMembers[i] = null;
			}
		}

		// Save the format ID
		if (formatIds != null) {
			this.formatIds.add(formatId);
		} else if (this.globalFormatId != formatId) {
			// Backfills earlier tuples with the old global ID so the list stays index-aligned with
			// values.
			this.formatIds = new ShortArrayList(getNewArraySize(numExistingItems));
			for (int j = 0; j < numExistingItems; j++) {
				this.formatIds.add(this.globalFormatId);
			}
			this.formatIds.add(formatId);
		}

		// Save the flags
		if (flagBytes != null) {
			this.flagBytes.add(flags);
		} else if (this.globalFlagByte != flags) {
			// Backfills earlier tuples with the old global flags for the same reason.
			this.flagBytes = new ByteArrayList(getNewArraySize(numExistingItems));
			for (int j = 0; j < numExistingItems; j++) {
				this.flagBytes.add(globalFlagByte);
			}
			this.flagBytes.add(flags);
		}

		// Save the unboxed value
		this.values.add(value);
	}

	/**
	 * Reuses one scratch TupleValue across reads. This is only possible because add breaks it
	 * apart into the arrays and keeps no reference to it.
	 */
	public void addAll(CompactTupleValueList other) {
		//We have to do the copies because the other list may return the same TupleValue instance more than
		//once, and the tuple/cell might also be the same instance
		TupleValue tupleValue = null;
		for (int i = 0, numElements = other.size(); i < numElements; i++) {
			tupleValue = other.get(i, tupleValue);
			add(tupleValue);
		}
	}

	@Override
	public boolean addAll(Collection<? extends TupleValue> tupleValues) {
		for(TupleValue tupleValue : tupleValues) {
			this.add(tupleValue);
		}
		return true;
	}

	@Override
	public boolean add(TupleValue tupleValue) {
		// Only double cells are supported. A cell holding any other value type fails with a
		// ClassCastException.
		DoubleValue dv = ((DoubleValue) tupleValue.getCell().getValue());
		add(tupleValue.getTuple().getMembers(), dv.getDouble(), dv.getInternalFormatId(), dv.getState().getState());
		return true;
	}

	@Override
	public int size() {
		return this.values.size();
	}

	/**
	 * Frees the spare capacity left by NUM_EXTRA_ITEMS. The list can still be appended to
	 * afterwards.
	 */
	public void trim() {
		this.values.trim();
		if (this.formatIds != null) {
			this.formatIds.trim();
		}
		if (this.flagBytes != null) {
			this.flagBytes.trim();
		}
		for (ArrayList<IMember> mbrs : this.members) {
			if (mbrs != null) {
				mbrs.trimToSize();
			}
		}
	}

	@Override
	public TupleValue get(int index) {
		return get(index, null);
	}

	/**
	 * When tupleValue is given, its member array and DoubleValue are overwritten in place and the
	 * same object is returned. Callers must copy it before the next call if they want to keep the
	 * result.
	 */
	public TupleValue get(int index, TupleValue tupleValue) {
		DoubleValue doubleValue;
		if (tupleValue == null) {
			IMember[] tupleMembers= this.fetchMembers(index, null);
			doubleValue = DataValueFactory.createDoubleValue();
			tupleValue = new TupleValue(new Tuple(tupleMembers, false), new Cell(doubleValue));
		} else {
			this.fetchMembers(index, tupleValue.getTuple().getMembers());
			doubleValue = (DoubleValue) tupleValue.getCell().getValue();
		}
		doubleValue.set(this.values.get(index));
		if (this.formatIds != null) {
			doubleValue.setInternalFormatId(this.formatIds.get(index));
		} else {
			doubleValue.setInternalFormatId(this.globalFormatId);
		}
		if (this.flagBytes != null) {
			doubleValue.setState(ValueState.getValueState(this.flagBytes.get(index)));
		} else {
			doubleValue.setState(ValueState.getValueState(this.globalFlagByte));
		}
		return tupleValue;
	}

	@Override
	public Iterator<TupleValue> iterator() {
		return this.iterator(null, 0, this.size());
	}

	/**
	 * Returned TupleValues come from tupleValuesToReuse in round-robin order, so a result stays
	 * valid only until that slot is handed out again. A null array means a new object is created
	 * on every call. endIndex is exclusive.
	 */
	public Iterator<TupleValue> iterator(TupleValue[] tupleValuesToReuse, int startIndex, int endIndex) {
		return new CompactTupleValueListIterator(tupleValuesToReuse, startIndex, endIndex);
	}

	/** An iterator over TupleValues for the {@link CompactTupleValueList} class.
	 * You should be able to use this class if you can manage to hide the fact that
	 * if you call next() or previous() a lot of times, that you get the same tuple
	 * value again and again - i.e., if you are going to do something more with
	 * the tuple value after returning it, you need to copy it somewhere first.
	 */
	public class CompactTupleValueListIterator implements ListIterator<TupleValue> {
		private final TupleValue[] tupleValuesToReuse;
		private int nextTupleValueToReuse;
		private final int endIndex;
		private int currentIndex;

		public CompactTupleValueListIterator(TupleValue[] aTupleValuesToReuse, int startIndex, int aEndIndex) {
			this.tupleValuesToReuse = aTupleValuesToReuse;
			this.endIndex = aEndIndex;
			this.currentIndex = startIndex;
		}

		@Override
		public boolean hasNext() {
			return this.currentIndex < this.endIndex;
		}

		@Override
		public TupleValue next() {
			// next does not check hasNext, so reading past endIndex fails in the list arrays
			// rather than throwing NoSuchElementException.
			return CompactTupleValueList.this.get(this.currentIndex++, this.getNextCommonTupleValue());
		}

		private TupleValue getNextCommonTupleValue() {
			if (this.tupleValuesToReuse == null)
				return null;
			else {
				int curIndex = this.nextTupleValueToReuse;
				this.nextTupleValueToReuse++;
				// Wraps to slot 0, so with an array of length 2 the third call returns the same
				// object as the first.
				if (this.nextTupleValueToReuse >= this.tupleValuesToReuse.length) {
					this.nextTupleValueToReuse = 0;
				}
				return this.tupleValuesToReuse[curIndex];
			}
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void add(TupleValue tupleValue) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasPrevious() {
			// Checks against 0 rather than the start index, so previous can move below startIndex.
			return this.currentIndex > 0;
		}

		@Override
		public int nextIndex() {
			return this.currentIndex;
		}

		@Override
		public TupleValue previous() {
			if (this.currentIndex == 0)
				throw new NoSuchElementException();
			else
				return CompactTupleValueList.this.get(--this.currentIndex, this.getNextCommonTupleValue());
		}

		@Override
		public int previousIndex() {
			return this.currentIndex - 1;
		}

		@Override
		public void set(TupleValue tupleValue) {
			throw new UnsupportedOperationException();
		}
	}

	private IMember[] fetchMembers(int index, IMember[] mbrs) {
		if (mbrs == null) {
			// Allocates a new member array when none is given; otherwise the caller's array is
			// overwritten, and it must be at least the tuple width.
			mbrs = new IMember[this.fixedMembers.length];
		}
		for (int i = 0; i < this.fixedMembers.length; i++) {
			if (this.fixedMembers[i] != null) {
				mbrs[i] = this.fixedMembers[i];
			} else {
				mbrs[i] = this.members[i].get(index);
			}
		}

		return mbrs;
	}

	private int getNewArraySize(int numExistingItems) {
		// Example: with an allocation size of 5000, a list created at 300 items starts with
		// capacity 5000. With an allocation size of 0, it starts at 300 + 1000 = 1300.
		if (this.arrayAllocationSize > numExistingItems) {
			return this.arrayAllocationSize;
		} else {
			return numExistingItems + NUM_EXTRA_ITEMS;
		}
	}

	@Override
	public void add(int index, TupleValue tupleValue) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean addAll(int index, Collection<? extends TupleValue> tupleValues) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean contains(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int indexOf(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		return this.size() == 0;
	}

	@Override
	public int lastIndexOf(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ListIterator<TupleValue> listIterator() {
		return new CompactTupleValueListIterator(null, 0, this.size());
	}

	@Override
	public ListIterator<TupleValue> listIterator(int index) {
		return new CompactTupleValueListIterator(null, index, this.size());
	}

	@Override
	public TupleValue remove(int index) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean remove(Object o) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TupleValue set(int index, TupleValue tupleValue) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<TupleValue> subList(int fromIndex, int toIndex) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Object[] toArray() {
		// Every element is a new TupleValue because get(i) is called with no scratch object.
		TupleValue[] tvArray = new TupleValue[this.size()];
		return this.toArray(tvArray);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T[] toArray(T[] array) {
		Object[] oArray;
		int numValues = this.size();
		if (array.length < numValues) {
			Class<?> ct = array.getClass().getComponentType();
			// Creates a new array of the caller's component type when the given one is too small,
			// as the List contract requires.
			oArray = (Object[]) Array.newInstance(ct, numValues);
			array = (T[]) oArray;
		}
		for (int i = 0; i < array.length && i < numValues; i++) {
			array[i] = (T) this.get(i);
		}
		// Nulls every slot past the end. The List contract requires only one null terminator.
		for (int i = numValues; i < array.length; i++) {
			array[i] = null;
		}
		return array;
	}
}
