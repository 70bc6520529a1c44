package com.norbevia.xqe.util.primitive;

import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.util.JavaObjectMemorySize;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ConcurrentModificationException;

/**
 * Very simple hand-coded primitive List for storing long values.
 */
public class LongArrayList implements LongList, Serializable {

    private static final long serialVersionUID = 1L;
    private static final int THIRTY_ONE = 31;
    private static final long HIGH_MASK = 0xFFFFFFFF00000000L;
    private static final long LOW_MASK  = 0x00000000FFFFFFFFL;
    private static final int DEFAULT_INITIAL_CAPACITY = 10;
    // The capacity of the backing array may not exceed MAX_ARRAY_INDEX + 1
    private static final int MAX_ARRAY_INDEX = Integer.MAX_VALUE - 5;
    // Once the array is large, each inflation adds this many elements instead of doubling
    private static final int CHUNK_SIZE = 0x8000000;
    private static final String COMMA_SPACE = ", ";
    private static final String ERRMSG_ILLEGAL_RANGE = "Illegal range";
    private static final String ERRMSG_INDEX = "Index: ";
    private static final String ERRMSG_SIZE = ", Size: ";

    public static final LongArrayList fromElements(long... elements) {
        return new LongArrayList(elements);
    }

    /**
     * Check to see if an index into this list is out of range.
     *
     * @param index an <code>int</code> value
     * @param size an <code>int</code> value
     */
    private static void checkIndex(int index, int size) throws IndexOutOfBoundsException {
        // Callers that insert pass mSize + 1 as size, so index == mSize, meaning append, is
        // accepted.
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(ERRMSG_INDEX + index + ERRMSG_SIZE + size);
        }
    }

    /**
     * Check to see if a range into this list is out of range.
     * @param fromIndex an <code>int</code> value
     * @param toIndex an <code>int</code> value
     * @param size an <code>int</code> value
     */

    private static void checkRange(int fromIndex, int toIndex, int size) throws IndexOutOfBoundsException {
        // Ranges are half-open, [fromIndex, toIndex); fromIndex == toIndex is an allowed empty
        // range.
        if (fromIndex < 0 || fromIndex > toIndex || toIndex > size) {
            throw new IndexOutOfBoundsException(ERRMSG_ILLEGAL_RANGE);
        }
    }

    /**
     * The underlying storage for this LongArrayList
     */
    private transient long[] mElementData;

    /**
     * The logical size of the storage compared to the capacity which is described
     * in mElementData
     */
    private int mSize;

    /**
     * Number of times this LongArrayList has been <i>structurally modified<i>.
     * Structural modifications are; changes to the mSize, or changes to the 
     * mModCount attribute.
     */
    private transient int mModCount = 0;

    private static final String CAPACITY_EXCEEDS_MSG_FORMAT = "Requested capacity %d exceeds the maximum allowed size %d.";

    /**
     * Create a LongArrayList with the default capacity
     */
    public LongArrayList() {
        this.mElementData = new long[DEFAULT_INITIAL_CAPACITY];
        this.mSize = 0;
    }

    /**
     * Create a LongArrayList with a specific initial capacity
     * @param initialCapacity an <code>int</code> value.
     */
    public LongArrayList(int initialCapacity) {
        if (initialCapacity < 1) {
            throw new IllegalArgumentException("initialCapacity < 1");
        }

        if (initialCapacity > MAX_ARRAY_INDEX + 1) {
            throw new IllegalArgumentException(String.format(CAPACITY_EXCEEDS_MSG_FORMAT,
                    initialCapacity, MAX_ARRAY_INDEX + 1));
        }

        this.mElementData = new long[initialCapacity];
        this.mSize = 0;
    }

    /**
     * Create a LongArrayList from the elements of another LongList, copying 
     * the elements from the list and using the size() as the initialCapacity.
     * @param list a <code>LongList</code> containing values to copy
     */
    public LongArrayList(LongList list) {
        // The size is used as the initial capacity, with a minimum of 1 so an empty source list
        // passes the capacity < 1 check.
        this(Math.max(1, list.size()));

        if (list instanceof LongArrayList) {
            // A LongArrayList source is copied straight from its backing array, not through its
            // iterator. Only the first size() entries are taken.
            addAll(((LongArrayList) list).mElementData, 0, list.size());
        } else {
            addAll(list);
        }
    }

    /**
     * Create a LongArrayList from a variable number of elements
     * @param elements a <code>long</code> values.
     */
    public LongArrayList(long... elements) {
        // The array length equals the element count, so no spare capacity; the first add()
        // triggers growth.
        this.mElementData = new long[elements.length];
        this.mSize = elements.length;
        System.arraycopy(elements, 0, this.mElementData, 0, elements.length);
    }

    /**
     * Ensure that the underlying array has enough elements to fill a certain 
     * capacity. This is either done early because the the caller knows how big
     * the final size of the LongArrayList will be, or late as more elements
     * are appended to the LongArrayList that generally has more capacity than 
     * elements.
     * @param capacity an <code>int</code> indicating the final capacity the array
     * should be able to hold
     */
    public void ensureCapacity(int capacity) {
        if (this.mElementData.length < capacity) {
            // Growing the array is not a structural change, so mModCount stays the same.
            if (capacity > MAX_ARRAY_INDEX + 1) {
                throw new IllegalArgumentException(String.format(CAPACITY_EXCEEDS_MSG_FORMAT,
                        capacity, MAX_ARRAY_INDEX + 1));
            }

            int inflateTo = 0;

            // Growth policy: below a quarter of the limit the array doubles, so 10 grows to 20.
            // The shift cannot overflow in that range. Above it, each inflation adds CHUNK_SIZE
            // (134,217,728) elements. Near the top it jumps straight to the maximum,
            // MAX_ARRAY_INDEX + 1 = Integer.MAX_VALUE - 4.
            if (this.mElementData.length < MAX_ARRAY_INDEX / 4) {
                inflateTo = this.mElementData.length << 1;
            } else if (this.mElementData.length < MAX_ARRAY_INDEX - CHUNK_SIZE) {
                inflateTo = this.mElementData.length + CHUNK_SIZE;
            } else {
                inflateTo = MAX_ARRAY_INDEX + 1;
            }

            // A request larger than the policy step is honoured exactly, so a big addAll grows
            // only once. An empty array from the varargs constructor also grows here, because 0 <<
            // 1 is 0.
            int newCapacity = Math.max(capacity, inflateTo);

            // Logs every inflation, showing both the policy step and the capacity actually
            // allocated.
            XQEDebugLog.out.printf("Inflate array from %d to %d elements real %d\n", this.mElementData.length,
                    inflateTo, newCapacity);
            long[] newElements = new long[newCapacity];
            System.arraycopy(this.mElementData, 0, newElements, 0, this.mElementData.length);
            this.mElementData = newElements;
        }
    }

    /**
     * Add another long element to the array.  The underlying array will be 
     * grown if it isn't big enough.
     *
     * @param element a <code>long</code> value that we want to add to this
     * Collection
     */
    @Override
    public void add(long element) {
        ensureCapacity(this.mSize + 1);
        this.mElementData[this.mSize++] = element;
        mModCount++;
    }

    /**
     * Insert an element into a specific location, which will move any 
     * entries currently in the array
     * @param index the <code>int</code> index of the new element
     * @param element a <code>long</code> element to add to the array
     * @exception IndexOutOfBoundsException if the index is out of the bounds of 
     * the array currently
     */

    @Override
    public void add(int index, long element) throws IndexOutOfBoundsException {
        checkIndex(index, this.mSize + 1);
        addFast(index, element);
    }

    /**
     * Insert an element into a specific location, which will move any 
     * entries currently in the array. The index will _not_ be checked to see
     * if it is within the bounds of the array so you must know you are within
     * the bounds of the array.
     * @param index the <code>int</code> index of the new element
     * @param element a <code>long</code> element to add at the index, which
     * will push any existing elements to the place after index
     * @exception IndexOutOfBoundsException if the index is out of the bounds of 
     * the array currently
     */
    @Override
    public void addFast(int index, long element) throws IndexOutOfBoundsException {
        // The index is unchecked; it must lie in 0..mSize. The tail from index is shifted right by
        // one to open a slot.
        ensureCapacity(this.mSize + 1);
        System.arraycopy(this.mElementData, index, this.mElementData, index + 1, this.mSize - index);
        this.mElementData[index] = element;
        this.mSize++;
        mModCount++;
    }

    /**
     * Add all of the elements of another LongList.
     * @param c a <code>LongList</code> containing longs to add
     */
    @Override
    public void addAll(LongList c) {
        addAll(this.mSize, c);
    }

    /**
     * Add all elements from an array of longs to the LongArrayList
     * @param elements a <code>long[]</code> containing longs to add
     */
    public void addAll(long[] elements) {
        addAll(this.mSize, elements, 0, elements.length);
    }

    /**
     * Add a part of an array of longs to the end of the LongArrayList
     * @param elements a <code>long[]</code> containing longs to add
     * @param start an <code>int</code> the start position in elements where
     * the copy starts
     * @param length an <code>int</code> containing length to add
     */
    public void addAll(long[] elements, int start, int length) {
        addAll(this.mSize, elements, start, length);
    }

    /**
     * Add all of the elements from another LongList into this LongArrayList.
     * @param index an <code>int</code> indicating where to add the elements 
     * @param c a <code>LongList</code> containing longs to add
     */
    @Override
    public void addAll(int index, LongList c) throws IndexOutOfBoundsException {
        checkIndex(index, this.mSize + 1);

        // Capacity is ensured before shifting, so the gap of c.size() slots fits in the array.
        ensureCapacity(this.mSize + c.size());

        System.arraycopy(this.mElementData, index, this.mElementData, index + c.size(), this.mSize - index);
        final LongIterator iter = c.iterator();
        while (iter.hasNext()) {
            this.mElementData[index++] = iter.next();
        }
        this.mSize += c.size();
        mModCount++;
    }

    /**
     * Add all of the elements from an array of longs to this LongArrayList.
     * @param index an <code>int</code> indicating where to add the elements 
     * @param elements a <code>long[]</code> containing longs to add
     * @exception IndexOutOfBoundsException if the index is out of the range of the 
     * array
     */
    public void addAll(int index, long[] elements) throws IndexOutOfBoundsException {
        addAll(index, elements, 0, elements.length);
    }

    /**
     * Add a part of an array of longs to this LongArrayList.
     * @param index an <code>int</code> indicating where to add the elements from 
     * the array
     * @param elements a <code>long[]</code> containing the longs to insert 
     * @param start an <code>int</code> the start position in elements where the
     * copy starts
     * @param length an <code>int</code> the number of elements to add
     * @exception IllegalArgumentException if start or start+length is outside
     * of elements
     * @exception IndexOutOfBoundsException if the index is outside of this
     * collection
     */

    public void addAll(int index, long[] elements, int start, int length) throws IndexOutOfBoundsException {
        // All argument checks run before any change, so a rejected call leaves the list untouched.
        if (start < 0 || start > elements.length) {
            throw new IllegalArgumentException(ERRMSG_ILLEGAL_RANGE);
        }
        if ((start + length) > elements.length) {
            throw new IllegalArgumentException (ERRMSG_ILLEGAL_RANGE);
        }
        checkIndex(index, this.mSize + 1);

        ensureCapacity(this.mSize + length);

        // Moves the tail out of the way first, then copies the new block into the gap.
        System.arraycopy(this.mElementData, index, this.mElementData, index + length, this.mSize - index);
        System.arraycopy(elements, start, this.mElementData, index, length);

        this.mSize += length;
        mModCount++;
    }

    /**
     * Removes all of the elements from this list without deallocating the 
     * internal storage.
     */
    @Override
    public void clear() {
        // The array is kept, and old values stay beyond mSize but are never read.
        this.mSize = 0;
        mModCount++;
    }

    /**
     * Indicates whether a value is in this Collection.
     * @param element a <code>long</code> value
     * @return a <code>boolean</code> true if the value is in the collection
     */
    @Override
    public boolean contains(long element) {
        return -1 != indexOf(element);
    }

    /**
     * Indicates whether all of the elements of a LongList are in this 
     * Collection.
     * @param c a <code>LongList</code> that represents the elements we are 
     * checking for their presence in this Collection
     * @return a <code>boolean</code> indicating true if this list contains 
     * all of the elements of another list
     */
    @Override
    public boolean containsAll(LongList c) {
        final LongIterator iter = c.iterator();
        while (iter.hasNext()) {
            if (!contains(iter.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Indicates whether a given range of the list contains a 
     * particular element
     * @param fromIndex an <code>int</code> indicating the lower edge of the range
     * @param toIndex an <code>int</code> indicating the upper edge of the range
     * @param element a <code>long</code> value
     * @return a <code>boolean</code> indicating whether the element is in the 
     * range
     */
    private boolean containsInRange(int fromIndex, int toIndex, long element) throws IndexOutOfBoundsException {
        return -1 != indexOfInRange(fromIndex, toIndex, element);
    }

    /**
     * Returns the first element in the list.
     * @return a <code>long</code> value
     */
    @Override
    public long first() throws IndexOutOfBoundsException {
        return get(0);
    }

    /**
     * Returns the element at the given index.
     * @param index an <code>int</code> which is the index of the value to return
     * @return a <code>long</code> value
     */
    @Override
    public long get(int index) throws IndexOutOfBoundsException {
        checkIndex(index, this.mSize);
        return this.mElementData[index];
    }

    /**
     * Returns the element at the given index. The index will _not_ be checked to
     * see if it is within the bounds of the array so you must know you are 
     * within in the bounds of the array.
     * @param index an <code>int</code> which is the index of the value to return
     * @return a <code>long</code> value
     */
    @Override
    public long getFast(int index) {
        return this.mElementData[index];
    }

    /**
     * Returns the index of the element sought in this collection
     * @param element a <code>long</code> the value to find in this collection
     * @return an <code>int</code> the value representing the location of the 
     * element in this collection or -1 if not present.
     */
    @Override
    public int indexOf(long element) {
        for (int i = 0; i < this.mSize; ++i) {
            if (this.mElementData[i] == element) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the element sought in this range of 
     * collection
     * @param fromIndex an <code>int</code> indicating the lower edge of the range
     * @param toIndex an <code>int</code> indicating the upper edge of the range
     * @param element a <code>long</code> the value to find in this collection
     * @return an <code>int</code> the value representing the location of the 
     * element in this collection or -1 if not present.
     */
    private int indexOfInRange(int fromIndex, int toIndex, long element) throws IndexOutOfBoundsException {
        checkRange(fromIndex, toIndex, this.mSize);
        for (int i = fromIndex; i < toIndex; ++i) {
            if (this.mElementData[i] == element) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return whether the LongArrayList is empty or not.
     * @return a <code>boolean</code> true if this list is empty
     */
    @Override
    public boolean isEmpty() {
        return 0 == this.mSize;
    }

    /**
     * Return an Iterator for this List
     * @return a <code>LongIterator</code>
     */
    @Override
    public LongIterator iterator() {
        return new Iter(this);
    }

    /**
     * Return the element at the very end of the list.
     * @return a <code>long</code> value
     */
    @Override
    public long last() throws IndexOutOfBoundsException {
        return get(this.mSize - 1);
    }

    /**
     * Return the last position that the element is found at.
     * @param element a <code>long</code> the value to find so we can return 
     * its location
     * @return an <code>int</code> indicating the last location of the value
     */
    @Override
    public int lastIndexOf(long element) {
        for (int i = this.mSize - 1; i >= 0; --i) {
            if (this.mElementData[i] == element) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Return the location of the last element in this range.
     * @param fromIndex an <code>int</code> indicating the lower edge of the range
     * @param toIndex an <code>int</code> indicating the upper edge of the range
     * @param element a <code>long</code> the value to find so we can return 
     * its location
     * @return an <code>int</code> indicating the last location of the value
     */
    private int lastIndexOfInRange(int fromIndex, int toIndex, long element) throws IndexOutOfBoundsException {
        checkRange(fromIndex, toIndex, this.mSize);
        for (int i = toIndex - 1; i >= fromIndex; --i) {
            if (this.mElementData[i] == element) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fill a range of indices with a value
     * @param element a <code>long</code> value to fill with
     * @param fromIndex an <code>int</code> the index we start at
     * @param toIndex an <code>int</code> the index we end at
     */
    @Override
    public void fillRange(long element, int fromIndex, int toIndex) throws IndexOutOfBoundsException {
        checkRange(fromIndex, toIndex, this.mSize);
        int rangeSize = toIndex - fromIndex;
        if (rangeSize > 0) {
            // Counted as a modification even though the size is unchanged, so open iterators fail
            // afterwards. An empty range changes nothing.
            java.util.Arrays.fill(this.mElementData, fromIndex, toIndex, element);
            mModCount++;
        }
    }

    /**
     * Pad the list to the desired size with the desired element
     * @param element a <code>long</code> to fill with
     * @param size an <code>int</code> the desired logical size of the array
     */
    @Override
    public void pad(long element, int size) {
        // Never shrinks; a size at or below the current size is a no-op.
        if (this.mSize >= size) {
            return;
        }
        ensureCapacity(size);
        java.util.Arrays.fill(this.mElementData, this.mSize, size, element);
        this.mSize = size;
        mModCount++;
    }

    /**
     * Remove the first occurrence of an element
     * @param element a <code>long</code> value to remove
     * @return a <code>boolean</code> indicating whether the element was removed
     */
    @Override
    public boolean remove(long element) {
        int index = indexOf(element);
        if (index != -1) {
            removeAtFast(index);
            return true;
        }
        return false;
    }

    /**
     * Remove the first occurrence of each element of another LongList from
     * this list.
     * @param c a <code>LongList</code>
     * @return a <code>boolean</code> indicating whether any elements were
     * removed from this list
     */
    @Override
    public boolean removeAll(LongList c) {
        final LongIterator iter = c.iterator();
        boolean updated = false;
        while (iter.hasNext()) {
            updated |= remove(iter.next());
        }
        return updated;
    }

    /**
     * Remove an element at a given index
     * @param index an <code>int</code> the index of the item to remove
     * @return a <code>long</code> the element that was removed
     * @exception IndexOutOfBoundsException if the index is outside of the range
     * of this list
     */
    @Override
    public long removeAt(int index) throws IndexOutOfBoundsException {
        checkIndex(index, this.mSize);
        long element = this.mElementData[index];
        removeAtFast(index);
        return element;
    }

    /**
     * Remove an element at a given index. The index will
     * _not_ be checked to see if it is within the bounds of the array so you
     * must know you are within in the bounds of the array.
     * @param index an <code>int</code> the index of the item to remove
     */
    @Override
    public void removeAtFast(int index) {
        // mSize is decremented first, so mSize - index is exactly the number of elements after the
        // removed one.
        this.mSize--;
        mModCount++;
        System.arraycopy(this.mElementData, index + 1, this.mElementData, index, this.mSize - index);
    }

    /**
     * Remove the elements in a range, exclusive of the final index.
     * @param fromIndex an <code>int</code> the lower index of the range
     * @param toIndex an <code>int</code> the upper index of the range
     * @exception IndexOutOfBoundsException if the range is outside of this list
     */
    @Override
    public void removeRange(int fromIndex, int toIndex) throws IndexOutOfBoundsException {
        checkRange(fromIndex, toIndex, this.mSize);
        removeRangeFast(fromIndex, toIndex);
    }

    /**
     * Remove an number of elements in range from start to end remove is 
     * defined as being exclusive of the final index.
     * 
     * The indices will _not_ be checked to see if it is within the bounds of 
     * the array so you must know you are within in the bounds of the array.
     * @param fromIndex an <code>int</code> the lower edge of the range
     * @param toIndex an <code>int</code> the upper edge of the range
     */
    @Override
    public void removeRangeFast(int fromIndex, int toIndex) {
        int rangeSize = toIndex - fromIndex;
        if (rangeSize > 0) {
            // When the range ends at mSize nothing follows it, so no copy is needed; only the size
            // shrinks.
            if (this.mSize - toIndex > 0) {
                System.arraycopy(this.mElementData, toIndex, this.mElementData, fromIndex, this.mSize - toIndex);
            }
            this.mSize -= rangeSize;
            mModCount++;
        }
    }

    /**
     * Retain all of the elements in this Collection that are also in another 
     * Collection. THIS IS DIFFERENT THAN REMOVE ALL.  If all of THIS list's 
     * values are entirely contained within the argument list we won't change
     * anything in this list.  Or if none are contained then we have to remove
     * everything in this list.
     * @param c a <code>LongList</code> representing a list of elements that we are 
     * checking are in this list or not.
     * @return a <code>boolean</code> indicating whether we made any changes in 
     * so far as removing any elements which weren't in the given argument LongList
     */
    @Override
    public boolean retainAll(LongList c) {
        // Uses this list's own iterator, so each removal keeps the iterator's modification count
        // in step.
        final LongIterator iter = iterator();
        boolean updated = false;
        while (iter.hasNext()) {
            if (!c.contains(iter.next())) {
                iter.remove();
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Replace an item in the array at a specific location, which will return
     * the original value at the specified index.
     * @param index the <code>int</code> index of the new element
     * @param element a <code>long</code> the new value
     * @return a <code>long</code> value that was in the array which was 
     * overwritten
     * @exception IndexOutOfBoundsException if the index is out of the bounds 
     * of the array currently
     */
    @Override
    public long set(int index, long element) throws IndexOutOfBoundsException {
        // Not a structural change, so mModCount is left alone and iterators stay valid;
        // Iter.replace relies on this.
        checkIndex(index, this.mSize);
        long oldElement = this.mElementData[index];
        this.mElementData[index] = element;
        return oldElement;
    }

    /**
     * Replace an item in the array at a specific location without checking
     * the index.
     * @param index the <code>int</code> index of the new element
     * @param element a <code>long</code> the new value
     */
    @Override
    public void setFast(int index, long element) {
        this.mElementData[index] = element;
    }

    /**
     * Returns the size of the list.
     * @return an <code>int</code> value
     */
    @Override
    public int size() {
        return this.mSize;
    }

    /**
     * Return a sublist.
     * @param fromIndex an <code>int</code> lowerbound on the range where 
     * view will begin
     * @param toIndex an <code>int</code> upperbound on the range where 
     * view will end
     * @return a <code>LongList</code> that represents a view of a subset
     * of this list.
     */

    @Override
    public LongList subList(int fromIndex, int toIndex) throws IndexOutOfBoundsException {
        checkRange(fromIndex, toIndex, this.mSize);
        return new SubList(fromIndex, toIndex);
    }

    /**
     * Return an array of primitive longs that represent the elements in this 
     * list.
     * @return a <code>long[]</code>
     */

    @Override
    public long[] toArray() {
        long[] c = new long[this.mSize];
        System.arraycopy(this.mElementData, 0, c, 0, this.mSize);
        return c;
    }

    /**
     * Return an array of primitive longs that represent the elements in this 
     * range of the list.
     * @param fromIndex an <code>int</code> the lower edge of the range
     * @param toIndex an <code>int</code> the upper edge of the range
     * @return a <code>long[]</code>
     * @exception IndexOutOfBoundsException if either index is outside the bounds 
     * of this array.
     */

    @Override
    public long[] toArrayRange(int fromIndex, int toIndex) {
        checkRange(fromIndex, toIndex, this.mSize);
        int copySize = toIndex - fromIndex;
        long[] c = new long[copySize];
        System.arraycopy(this.mElementData, fromIndex, c, 0, copySize);
        return c;
    }

    /**
     * Trim the list to its size.  Generally used to reclaim memory.
     */

    public void trimToSize() {
        // Copies into an array of exactly mSize. An empty list ends with a zero-length array,
        // which ensureCapacity still grows.
        if (this.mSize < this.mElementData.length) {
            long[] newElements = new long[this.mSize];
            System.arraycopy(this.mElementData, 0, newElements, 0, this.mSize);
            this.mElementData = newElements;
        }
    }

    /**
     * Hash over the low and high halves of every element in the list.
     * @see java.lang.Object#hashCode()
     */

    @Override
    public int hashCode() {
        return hashCode(this.mElementData, 0, this.mSize);
    }

    /**
     * Check if this is the same as the other element by value this indicates whether we have the same
     * exact values in the same exact order to be considered equal (not by address).
     * @see java.lang.Object#equals(java.lang.Object)
     */

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Any LongList with the same values in the same order is equal, including a SubList.
        if (!(o instanceof LongList)) {
            return false;
        }
        return equals(this, (LongList) o);
    }

    /**
     * Return a string representing all of the elements of this list.
     * @see java.lang.Object#toString()
     */

    @Override
    public String toString() {
        return toString(this.mElementData, 0, this.mSize);
    }

    // for ObjectOutputStream
    private void writeObject(ObjectOutputStream s) throws IOException {
        // The count is captured before writing, so a change during serialization raises
        // ConcurrentModificationException, not a torn stream.
        int expectedModCount = this.mModCount;
        s.defaultWriteObject();

        // Write out array length
        s.writeInt(this.mElementData.length);

        for (int i = 0; i < mSize; i++) {
            s.writeLong(this.mElementData[i]);
        }

        if (this.mModCount != expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    // For ObjectInputStream
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();

        // mSize is already restored by defaultReadObject; the array is sized to the written
        // capacity and the first mSize slots are filled.
        int arrayLength = s.readInt();

        this.mElementData = new long[arrayLength];

        for (int i = 0; i < mSize; i++) {
            this.mElementData[i] = s.readLong();
        }
    }

    /**
     * Construct the approximate memory use of this instance
     * in bytes.
     * Note that this is a good approximation, but we can
     * not always predict the base virtual machine
     * default memory usage of an empty object instance,
     * so the result should only be considered useful for a
     * relative comparison.
     * @return a <code>long</code> the approximate number of bytes this 
     * instance occupies.
     */

    public long estimateMemoryUsage() {
        // Counts the whole backing array at 8 bytes per long, so spare capacity is included, not
        // just mSize elements.
        long estimatedSize = JavaObjectMemorySize.getEstimatedJavaObjectShallowSize(getClass());
        estimatedSize += JavaObjectMemorySize.getEstimatedJavaPrimitiveArraySize(8, this.mElementData.length);
        return estimatedSize;
    }

    /**
     * A view over [fromIndex, toIndex) of the parent's array. Operations made through the view
     * move toIndex, but changes made directly on the parent are not tracked, apart from what
     * checkSubListRange catches.
     */
    private final class SubList implements LongList, Serializable {
        private static final long serialVersionUID = 1L;

        private int fromIndex;
        private int toIndex;

        private SubList(int theFromIndex, int theToIndex) {
            this.fromIndex = theFromIndex;
            this.toIndex = theToIndex;
        }

        @Override
        public void add(long element) {
            checkSubListRange();
            // Appending to the view inserts at its end in the parent, shifting every parent
            // element after it.
            LongArrayList.this.addFast(this.toIndex, element);
            ++this.toIndex;
        }

        @Override
        public void add(int index, long element) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkIndex(index, size() + 1);
            LongArrayList.this.addFast(index + this.fromIndex, element);
            ++this.toIndex;
        }

        @Override
        public void addFast(int index, long element) {
            // Unchecked, like the parent's addFast; the view's index is offset by fromIndex.
            LongArrayList.this.addFast(index + this.fromIndex, element);
            ++this.toIndex;
        }

        @Override
        public void addAll(LongList c) {
            checkSubListRange();
            LongArrayList.this.addAll(this.toIndex, c);
            this.toIndex += c.size();
        }

        @Override
        public void addAll(int index, LongList c) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkIndex(index, size() + 1);
            LongArrayList.this.addAll(this.fromIndex + index, c);
            this.toIndex += c.size();
        }

        @Override
        public void clear() {
            // clear() must check the range to make sure it's valid
            if (size() > 0) {
                checkSubListRange();
                LongArrayList.this.removeRangeFast(this.fromIndex, this.toIndex);
                this.toIndex = this.fromIndex;
            }
        }

        @Override
        public boolean contains(long element) {
            checkSubListRange();
            return LongArrayList.this.containsInRange(this.fromIndex, this.toIndex, element);
        }

        @Override
        public boolean containsAll(LongList c) {
            checkSubListRange();
            final LongIterator iter = c.iterator();
            while (iter.hasNext()) {
                if (!LongArrayList.this.containsInRange(this.fromIndex, this.toIndex, iter.next())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public long first() throws IndexOutOfBoundsException {
            checkSubListRange();
            return LongArrayList.this.getFast(this.fromIndex);
        }

        @Override
        public long get(int index) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkIndex(index, size());
            return LongArrayList.this.getFast(this.fromIndex + index);
        }

        @Override
        public long getFast(int index) {
            return LongArrayList.this.getFast(this.fromIndex + index);
        }

        @Override
        public int indexOf(long element) {
            checkSubListRange();
            final int index = LongArrayList.this.indexOfInRange(this.fromIndex, this.toIndex, element);
            if (-1 == index) {
                return -1;
            }
            return index - this.fromIndex;
        }

        @Override
        public boolean isEmpty() {
            return this.fromIndex == this.toIndex;
        }

        @Override
        public LongIterator iterator() {
            return new Iter(this);
        }

        @Override
        public long last() throws IndexOutOfBoundsException {
            checkSubListRange();
            return LongArrayList.this.getFast(this.toIndex - 1);
        }

        @Override
        public int lastIndexOf(long element) {
            checkSubListRange();
            final int index = LongArrayList.this.lastIndexOfInRange(this.fromIndex, this.toIndex, element);
            if (-1 == index) {
                return -1;
            }
            return index - this.fromIndex;
        }

        @Override
        public void fillRange(long element, int theFromIndex, int theToIndex) throws IndexOutOfBoundsException {
            checkSubListRange();
            // The range is checked against the view's size, then translated to parent indices.
            checkRange(theFromIndex, theToIndex, this.size());
            final int rangeSize = theToIndex - theFromIndex;
            if (rangeSize > 0) {
                LongArrayList.this.fillRange(element, this.fromIndex + theFromIndex, this.fromIndex + theToIndex);
            }
        }

        @Override
        public void pad(long element, int size) {
            // Padding a view is rejected outright.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove(long element) {
            int index = indexOf(element);
            if (-1 != index) {
                // The index found by indexOf is already view-relative, so the unchecked removal is
                // in range.
                this.removeAtFast(index);
                return true;
            }
            return false;
        }

        @Override
        public boolean removeAll(LongList c) {
            final LongIterator iter = c.iterator();
            boolean updated = false;
            while (iter.hasNext()) {
                updated |= remove(iter.next());
            }
            return updated;
        }

        @Override
        public long removeAt(int index) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkIndex(index, size());
            long result = LongArrayList.this.removeAt(this.fromIndex + index);
            --this.toIndex;
            return result;
        }

        @Override
        public void removeAtFast(int index) {
            LongArrayList.this.removeAtFast(this.fromIndex + index);
            --this.toIndex;
        }

        @Override
        public void removeRange(int theFromIndex, int theToIndex) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkRange(theFromIndex, theToIndex, size());
            LongArrayList.this.removeRange(this.fromIndex + theFromIndex, this.fromIndex + theToIndex);
            // The view shrinks by the number removed, so toIndex keeps pointing past its last
            // element.
            this.toIndex -= theToIndex - theFromIndex;
        }

        @Override
        public void removeRangeFast(int theFromIndex, int theToIndex) {
            LongArrayList.this.removeRangeFast(this.fromIndex + theFromIndex, this.fromIndex + theToIndex);
            this.toIndex -= theToIndex - theFromIndex;
        }

        @Override
        public boolean retainAll(LongList c) {
            final LongIterator iter = this.iterator();
            boolean updated = false;
            while (iter.hasNext()) {
                if (!c.contains(iter.next())) {
                    iter.remove();
                    updated = true;
                }
            }
            return updated;
        }

        @Override
        public long set(int index, long element) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkIndex(index, size());
            return LongArrayList.this.set(this.fromIndex + index, element);
        }

        @Override
        public void setFast(int index, long element) {
            LongArrayList.this.setFast(this.fromIndex + index, element);
        }

        @Override
        public int size() {
            return this.toIndex - this.fromIndex;
        }

        @Override
        public LongList subList(int theFromIndex, int theToIndex) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkRange(theFromIndex, theToIndex, size());
            // A nested view refers directly to the parent, with offsets added to this view's
            // fromIndex.
            return new SubList(this.fromIndex + theFromIndex, this.fromIndex + theToIndex);
        }

        @Override
        public long[] toArray() {
            checkSubListRange();
            return LongArrayList.this.toArrayRange(this.fromIndex, this.toIndex);
        }

        @Override
        public long[] toArrayRange(int theFromIndex, int theToIndex) {
            checkSubListRange();
            checkRange(theFromIndex, theToIndex, size());
            return LongArrayList.this.toArrayRange(this.fromIndex + theFromIndex, this.fromIndex + theToIndex);
        }

        @Override
        public int hashCode() {
            // Hashes only the view's slice, so it matches a LongArrayList holding the same values.
            return LongArrayList.hashCode(LongArrayList.this.mElementData, this.fromIndex, this.toIndex);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof LongList)) {
                return false;
            }
            return LongArrayList.equals(this, (LongList) o);
        }

        @Override
        public String toString() {
            return LongArrayList.toString(LongArrayList.this.mElementData, this.fromIndex, this.toIndex);
        }

        private void checkSubListRange() throws IndexOutOfBoundsException {
            if (this.fromIndex <= LongArrayList.this.mSize && this.toIndex <= LongArrayList.this.mSize) {
                return;
            } else {
                throw new IndexOutOfBoundsException("Sub-list is out of range");
            }
        }
    }

    /**
     * Walks any LongList by index through get(), so the same class serves both the list and its
     * views. Modification checks always use the parent's count.
     */
    private final class Iter implements LongIterator {
        private final LongList list;
        /**
         * Starts at -1, so the first next() returns element 0.
         */
        private int index = -1;
        private boolean valid = false;
        private int expectedModCount = LongArrayList.this.mModCount;

        private Iter(LongList theList) {
            this.list = theList;
        }

        @Override
        public boolean hasNext() {
            // Re-reads size() each time, so removals through this iterator shorten the walk.
            return this.index + 1 < this.list.size();
        }

        @Override
        public long next() throws IllegalStateException {
            if (!hasNext()) {
                throw new IllegalStateException("At end of sequence");
            } else if (this.expectedModCount != LongArrayList.this.mModCount) {
                throw new ConcurrentModificationException();
            }
            this.valid = true;
            // Marks the current element as eligible for one remove or replace.
            return this.list.get(++this.index);
        }

        @Override
        public void remove() throws IllegalStateException {
            if (!this.valid) {
                throw new IllegalStateException("Remove invalid until call to next()");
            } else if (this.expectedModCount != LongArrayList.this.mModCount) {
                throw new ConcurrentModificationException();
            }
            // Decrements index after removing, so the following next() returns the element that
            // moved into this slot.
            this.list.removeAt(this.index--);
            // we know just removing an entry
            // won't change that we previously had a valid list
            // so just worry about modifying the modification check
            this.expectedModCount++;
            this.valid = false; //we removed the current item, so no remove is valid until current is established
        }

        @Override
        public void replace(long element) throws IllegalStateException {
            if (!this.valid) {
                throw new IllegalStateException("Replace invalid until call to next()");
            } else if (this.expectedModCount != LongArrayList.this.mModCount) {
                throw new ConcurrentModificationException();
            }
            // set does not change mModCount, so the expected count needs no update here.
            this.list.set(this.index, element);
            this.valid = false;
        }
    }

    private static boolean equals(LongList l1, LongList l2) {
        // Differing sizes are rejected up front, before walking both lists in step.
        if (l1.size() != l2.size()) {
            return false;
        }
        final LongIterator iter1 = l1.iterator();
        final LongIterator iter2 = l2.iterator();
        while (iter1.hasNext()) {
            if (!iter2.hasNext()) {
                return false;
            }
            if (iter1.next() != iter2.next()) {
                return false;
            }
        }
        return true;
    }

    private static int hashCode(long[] elements, int firstIndex, int lastIndex) {
        int hashCode = 0;
        for (int i = firstIndex; i < lastIndex; ++i) {
            // Each element feeds its low 32 bits, then its high 32 bits, into the running hash.
            // For the element 1 starting from 0: 31*0+1 = 1, then 31*1+0 = 31.
            hashCode = THIRTY_ONE * hashCode + (int) (elements[i] & LOW_MASK);
            hashCode = THIRTY_ONE * hashCode + (int) ((elements[i] & HIGH_MASK) >> 32);
        }
        return hashCode;
    }

    private static String toString(long[] elements, int firstIndex, int lastIndex) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append('[');
        for (int i = firstIndex; i < lastIndex; ++i) {
            // Separators go only between elements; an empty range gives "[]".
            if (i > firstIndex) {
                buffer.append(COMMA_SPACE);
            }
            buffer.append(elements[i]);
        }
        buffer.append(']');
        return buffer.toString();
    }
}
