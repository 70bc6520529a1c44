package com.norbevia.xqe.util.primitive;

import com.norbevia.xqe.trace.XQEDebugLog;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.ConcurrentModificationException;

/**
 * A concrete, mutable implementation of {@link IntList} using a simple array
 * for the underlying implementation. This provides an implementation of the List
 * interface optimized for use with <code>int</code>s.
 */
public class IntArrayList implements IntList, Serializable {

    private static final long serialVersionUID = 1L;

    // Magic values

    private static final int THIRTY_ONE = 31;

    /**
     * Capacity used by the no-argument constructor; the first growth doubles it to 20.
     */
    private static final int DEFAULT_INITIAL_CAPACITY = 10;

    // Strings

    private static final String COMMA_SPACE = ", ";
    private static final String ERRMSG_ILLEGAL_RANGE = "Illegal range"; // $NON-NLS-1$
    private static final String ERRMSG_INDEX = "Index: "; // $NON-NLS-1$
    private static final String ERRMSG_SIZE = ", Size: "; // $NON-NLS-1$

    // Private data

    /**
     * The <code>int</code> data.
     */
    private transient int[] mElementData;

    /**
     * The number of elements in use in this list.
     */
    private int mSize;

    /**
     * Number of times the array has been structurally modified. Used to fail
     * fast if there are any concurrent modifications. This member is not part
     * of the externalized representation.
     */
    private transient int mModCount = 0;

    /**
     * Creates a new IntArrayList holding a copy of the given elements.
     * 
     * @param elements
     *            the values to copy into the new list
     * @return the new list
     */
    public static final IntArrayList fromElements(int... elements) {
        return new IntArrayList(elements);
    }

    /**
     * Ensures that any index for an array is within range.
     * 
     * @param theIndex
     *            the index to validate
     * @param theSize
     *            the size of the array
     * @exception IndexOutOfBoundsException
     *                if the index is not valid
     */
    private static void checkIndex(int theIndex, int theSize) throws IndexOutOfBoundsException {
        if (theIndex < 0 || theIndex >= theSize) {
            throw new IndexOutOfBoundsException(ERRMSG_INDEX + theIndex + ERRMSG_SIZE + theSize);
        }
    }

    /**
     * Ensures that a range of indices for an array are within range.
     * 
     * @param theFromIndex
     *            the index to start checking from (inclusive)
     * @param theToIndex
     *            the index to stop checking (exclusive)
     * @param theSize
     *            the size of the array
     * @exception IndexOutOfBoundsException
     *                if the index is not valid
     */
    private static void checkRange(int theFromIndex, int theToIndex, int theSize) throws IndexOutOfBoundsException {
        if (theFromIndex < 0 || theFromIndex > theToIndex || theToIndex > theSize) {
            throw new IndexOutOfBoundsException(ERRMSG_ILLEGAL_RANGE);
        }
    }

    /**
     * Creates a new IntArrayList with the initial default capacity.
     */
    public IntArrayList() {
        mElementData = new int[DEFAULT_INITIAL_CAPACITY];
        mSize = 0;
    }

    /**
     * Creates a new IntArrayList with the specified initial capacity.
     * 
     * @param initialCapacity
     *            the initial capacity for the array
     */
    public IntArrayList(int initialCapacity) {
        if (initialCapacity < 1) {
            throw new IllegalArgumentException("initialCapacity < 1"); //$NON-NLS-1$
        }
        if (initialCapacity > Integer.MAX_VALUE - 4) {
            throw new IllegalArgumentException(
                    String.format(
                            "Requested capacity %d exceeds the maximum allowed size %d.", initialCapacity, Integer.MAX_VALUE - 4)); //$NON-NLS-1$

        }
        mElementData = new int[initialCapacity];
        mSize = 0;
    }

    /**
     * Creates a new IntArrayList that contains all the <code>int</code> values
     * present in the specified <code>list</code>. The initial capacity of this
     * new list is the size of the existing one.
     *
     * @param list
     *            the list to copy the values from
     */
    public IntArrayList(IntList list) {
        this(Math.max(list.size(), 1));
        // copy straight from the backing array of another IntArrayList
        if (list instanceof IntArrayList) {
            addAll(((IntArrayList) list).mElementData, 0, list.size());
        } else {
            addAll(list);
        }
    }

    /**
     * Creates a new IntArrayList that contains all the <code>int</code> values
     * present in the specified array. The initial capacity of this new list is
     * the length of the array.
     * 
     * @param intArray
     *            the array to copy the values from.
     */
    public IntArrayList(int[] intArray) {
        mElementData = new int[intArray.length];
        mSize = mElementData.length;
        System.arraycopy(intArray, 0, mElementData, 0, intArray.length);
    }

    /**
     * Growth never goes past MAX_ARRAY_INDEX + 1, that is Integer.MAX_VALUE - 4, the same limit
     * the constructors and ensureCapacity reject above.
     */
    private static final int MAX_ARRAY_INDEX = Integer.MAX_VALUE - 5;

    /**
     * Fixed growth step, in elements, for arrays too large to double safely; 128 * 1024 * 1024
     * ints is 512 MiB per step.
     */
    private static final int CHUNK_SIZE = 128 * 1024 * 1024;

    private static final String CAPACITY_EXCEEDS_MSG_FORMAT = "Requested capacity %d exceeds the maximum allowed size %d."; //$NON-NLS-1$

    /**
     * Ensures that this IntArrayList can contain the given number of elements
     * without resizing.
     * 
     * @param desiredCapacity
     *            the desired capacity
     */
    public void ensureCapacity(int desiredCapacity) {
        // Only grows, never shrinks; a request at or below the current length does nothing,
        // including zero or negative values.
        if (mElementData.length < desiredCapacity) {
            if (desiredCapacity > Integer.MAX_VALUE - 4) {
                throw new IllegalArgumentException(String.format(CAPACITY_EXCEEDS_MSG_FORMAT, desiredCapacity,
                        Integer.MAX_VALUE - 4));
            }
            // double small arrays, grow large ones by a fixed chunk
            final int newCapacity;
            // Doubling is used only below a quarter of the limit, so length << 1 cannot overflow.
            // For example, 10 grows to 20 and 1000 to 2000.
            if (mElementData.length < MAX_ARRAY_INDEX / 4) {
                newCapacity = mElementData.length << 1;
            } else if (mElementData.length < MAX_ARRAY_INDEX - CHUNK_SIZE) {
                newCapacity = mElementData.length + CHUNK_SIZE;
            } else {
                // Within one chunk of the limit the array jumps straight to the maximum length.
                newCapacity = MAX_ARRAY_INDEX + 1;
            }
            // The growth rule may give less than was asked for, as in addAll of a large block, so
            // the larger of the two wins. For example, length 10 with 50 requested gives 50, not
            // 20.
            int minCapacity = Math.max(desiredCapacity, newCapacity);
            // Logs every reallocation, so a list that grows one element at a time writes a line at
            // each doubling step.
            XQEDebugLog.out.printf("Inflate array from %d to %d elements real %d\n", mElementData.length,
                    newCapacity, minCapacity);
            int[] newArray = new int[minCapacity];
            System.arraycopy(mElementData, 0, newArray, 0, mElementData.length);
            mElementData = newArray;
        }
    }

    /**
     * Appends the specified element to the end of this IntList.
     * 
     * @param element
     *            the element to append
     */
    @Override
    public void add(int element) {
        // Capacity is made room for before mSize is incremented, so the store below is always in
        // bounds.
        ensureCapacity(mSize + 1);
        mElementData[mSize++] = element;
        mModCount++;
    }

    /**
     * Inserts the specified element into the specified position in this IntList.
     * 
     * @param index
     *            the position to insert into
     * @param element
     *            the element to insert
     * @exception IndexOutOfBoundsException
     *                when index &lt; 0 || index &gt; size()
     */
    @Override
    public void add(int index, int element) throws IndexOutOfBoundsException {
        // Index may equal mSize, which appends; the check uses mSize + 1 as the bound for that
        // reason.
        checkIndex(index, mSize + 1);
        addFast(index, element);
    }

    /**
     * Inserts the specified element into the specified position in this IntList.
     * 
     * @param index
     *            the position to insert into
     * @param element
     *            the element to insert
     */
    @Override
    public void addFast(int index, int element) throws IndexOutOfBoundsException {
        // No index check: a caller passing index > mSize gets a negative copy length and an
        // exception from System.arraycopy, while a negative index fails inside the copy after
        // capacity may already have grown.
        ensureCapacity(mSize + 1);
        // Shifts the tail right by one before the new value is written; the copy handles
        // overlapping source and destination.
        System.arraycopy(mElementData, index, mElementData, index + 1, mSize - index);
        mElementData[index] = element;
        mSize++;
        mModCount++;
    }

    /**
     * Appends all the elements of the specified list to the end of this
     * IntList.
     * 
     * @param c
     *            the list to append
     */
    @Override
    public void addAll(IntList c) {
        addAll(mSize, c);
    }

    /**
     * Appends all the elements of the specified array to the end of this
     * IntList.
     *
     * @param elements
     *            the array of elements to add
     */
    public void addAll(int[] elements) {
        addAll(mSize, elements, 0, elements.length);
    }

    /**
     * Appends all the elements of the specified array starting at the specified
     * position for a specified length to the end of this IntList.
     *
     * @param elements
     *            the array of elements to add
     * @param start
     *            the start position in the array of the first element to add
     * @param length
     *            the number of elements to add
     */
    public void addAll(int[] elements, int start, int length) {
        addAll(mSize, elements, start, length);
    }

    /**
     * Inserts all of the elements of the specified list into this IntList at
     * the specified position.
     * 
     * @param index
     *            the position to insert into
     * @param c
     *            the list to insert
     * @exception IndexOutOfBoundsException
     *                when index &lt; 0 || index &gt; size()
     */
    @Override
    public void addAll(int index, IntList c) throws IndexOutOfBoundsException {
        // Insertion at mSize is allowed, which is plain append.
        checkIndex(index, mSize + 1);
        ensureCapacity(mSize + c.size());
        // The tail is shifted before c is read, and c.size() is read again after copying, so c
        // must not be this same list.
        System.arraycopy(mElementData, index, mElementData, index + c.size(), mSize - index);
        IntIterator iter = c.iterator();
        while (iter.hasNext()) {
            mElementData[index++] = iter.next();
        }
        // mModCount rises once per bulk insert, not once per element.
        mSize += c.size();
        mModCount++;
    }

    /**
     * Inserts all of the elements of the specified array into this IntList
     * starting at the set position.
     *
     * @param index
     *            the position to insert into
     * @param elements
     *            an array of elements to add
     */
    public void addAll(int index, int[] elements) throws IndexOutOfBoundsException {
        addAll(index, elements, 0, elements.length);
    }

    /**
     * Inserts the elements out of the specified array into this IntList from
     * another array of values starting at the specified insertion position and
     * starting from the specified position with a specified length in the
     * source array.
     *
     * @param index
     *            the position to insert into
     * @param elements
     *            an array to obtain the value to add to this IntList
     * @param start
     *            the start within the elements array to obtain an array of
     *            values to add to this IntList
     * @param length
     *            the length within the elements array to obtain an array of
     *            values to add to this IntList
     */
    public void addAll(int index, int[] elements, int start, int length) throws IndexOutOfBoundsException {
        // Only start and start + length are checked; a negative length gets past these checks and
        // fails later inside System.arraycopy.
        if (start < 0 || start > elements.length) {
            throw new IllegalArgumentException(ERRMSG_ILLEGAL_RANGE);
        }
        if (start + length > elements.length) {
            throw new IllegalArgumentException(ERRMSG_ILLEGAL_RANGE);
        }
        checkIndex(index, mSize + 1);
        ensureCapacity(mSize + length);
        // Opens a gap of length slots at index, then fills it from elements.
        System.arraycopy(mElementData, index, mElementData, index + length, mSize - index);
        System.arraycopy(elements, start, mElementData, index, length);
        mSize += length;
        mModCount++;
    }

    /**
     * Removes all elements from this IntList leaving it empty.
     * 
     * @see #isEmpty
     * @see #size
     */
    @Override
    public void clear() {
        // The backing array is kept, so the capacity stays the same.
        mSize = 0;
        // Old values stay in the array beyond mSize and are overwritten on later adds.
        mModCount++;
    }

    /**
     * Returns whether the specified element exists in this IntList.
     * 
     * @param element
     *            the element to search for
     * @return true if the element is in this IntList, false otherwise
     */
    @Override
    public boolean contains(int element) {
        return -1 != indexOf(element);
    }

    /**
     * Returns whether all the elements in the specified list exist in this
     * IntList.
     * 
     * @param c
     *            the list of elements to search for
     * @return true if all of the elements are in this IntList, false otherwise
     */
    @Override
    public boolean containsAll(IntList c) {
        IntIterator iter = c.iterator();
        while (iter.hasNext()) {
            if (!contains(iter.next())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether the specified element exists in this IntList in the
     * specified range.
     * 
     * @param theFromIndex
     *            the index to search from
     * @param theToIndex
     *            the index to stop searching at
     * @param theElement
     *            the element to find
     * @return true if the element is found between the indices, false otherwise
     */
    private boolean containsInRange(int theFromIndex, int theToIndex, int theElement) throws IndexOutOfBoundsException {
        // Range is checked against mSize; from and to are absolute indexes into the outer list.
        return -1 != indexOfInRange(theFromIndex, theToIndex, theElement);
    }

    /**
     * Returns the first element of this IntList.
     * 
     * @return the first element
     * @exception IndexOutOfBoundsException
     *                if this IntList is empty
     */
    @Override
    public int first() throws IndexOutOfBoundsException {
        return get(0);
    }

    /**
     * Returns the element at the specified location in this IntList.
     * 
     * @param index
     *            the location of the element to return
     * @return the element at the location specified
     * @exception IndexOutOfBoundsException
     *                when index &lt; 0 || index &gt;= size()
     */
    @Override
    public int get(int index) throws IndexOutOfBoundsException {
        checkIndex(index, mSize);
        return mElementData[index];
    }

    /**
     * Returns an element from the given index.
     * 
     * @param index
     *            position of element in the list
     * @return the element at the location specified
     */
    @Override
    public int getFast(int index) {
        // No bounds check against mSize: indexes between mSize and the capacity return stale data
        // instead of failing.
        return mElementData[index];
    }

    /**
     * Returns the index in this IntList of the first occurrence of the
     * specified element, or -1 if this IntList does not contain this element.
     * 
     * @param element
     *            the element to search for
     * @return the index in this IntList of element
     */
    @Override
    public int indexOf(int element) {
        for (int i = 0; i < mSize; i++) {
            if (mElementData[i] == element) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index from the specified position in this IntList of the
     * first occurrence of the specified element, or -1 if this IntList does not
     * contain this element.
     * 
     * @param theFromIndex
     *            the beginning index to search from
     * @param theToIndex
     *            the ending index to search from
     * @param theElement
     *            the element to search for
     * @return the index in this IntList of element
     */
    private int indexOfInRange(int theFromIndex, int theToIndex, int theElement) throws IndexOutOfBoundsException {
        // Search runs over [theFromIndex, theToIndex), absolute indexes in this list.
        checkRange(theFromIndex, theToIndex, mSize);
        for (int i = theFromIndex; i < theToIndex; i++) {
            if (mElementData[i] == theElement) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns whether this IntList is empty.
     * 
     * @return true if this IntList is empty, false otherwise
     * @see #size
     */
    @Override
    public boolean isEmpty() {
        return 0 == mSize;
    }

    /**
     * Returns an IntIterator over this IntList.
     * 
     * @return an IntIterator
     */
    @Override
    public IntIterator iterator() {
        return new Iter(this);
    }

    /**
     * Returns the last element of this IntList.
     * 
     * @return the last element
     * @exception IndexOutOfBoundsException
     *                if this IntList is empty
     */
    @Override
    public int last() throws IndexOutOfBoundsException {
        return get(mSize - 1);
    }

    /**
     * Returns the last index in this IntList of the specified element, or -1 if
     * this IntList does not contain this element.
     * 
     * @param element
     *            the element to search for
     * @return the index in this IntList of element
     */
    @Override
    public int lastIndexOf(int element) {
        for (int i = mSize - 1; i >= 0; i--) {
            if (mElementData[i] == element) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the last index in the specified position in this IntList of the
     * specified element, or -1 if this IntList does not contain this element.
     * 
     * @param theFromIndex
     *            the beginning index to search from
     * @param theToIndex
     *            the ending index to search from
     * @param theElement
     *            the element to search for
     * @return the index in this IntList of element
     */
    private int lastIndexOfInRange(int theFromIndex, int theToIndex, int theElement) throws IndexOutOfBoundsException {
        checkRange(theFromIndex, theToIndex, mSize);
        // Searches backward so the highest matching index in the range is returned.
        for (int i = theToIndex - 1; i >= theFromIndex; i--) {
            if (mElementData[i] == theElement) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fills a portion of the IntList with the specified int.
     * 
     * @param theElement
     *            an <code>int</code> value
     * @param theFromIndex
     *            the beginning index
     * @param theToIndex
     *            the ending index
     * @exception IndexOutOfBoundsException
     *                when
     *                <code>theFromIndex &lt; 0 || theToIndex &gt; theList.size()</code>
     */
    @Override
    public void fillRange(int theElement, int theFromIndex, int theToIndex) throws IndexOutOfBoundsException {
        checkRange(theFromIndex, theToIndex, mSize);
        int rangeSize = theToIndex - theFromIndex;
        // An empty range changes nothing and leaves mModCount alone, so open iterators stay
        // usable.
        if (rangeSize > 0) {
            Arrays.fill(mElementData, theFromIndex, theToIndex, theElement);
            mModCount++;
        }
    }

    /**
     * Appends the specified int until this IntList has the given size.
     * 
     * @param theElement
     *            an <code>int</code> value
     * @param size
     *            the minimum size of this list
     */
    @Override
    public void pad(int theElement, int size) {
        // A target size at or below the current size leaves the list unchanged; pad never
        // truncates.
        if (mSize >= size) {
            return;
        }
        ensureCapacity(size);
        // Fills only the new slots [mSize, size); existing elements are kept.
        Arrays.fill(mElementData, mSize, size, theElement);
        mSize = size;
        mModCount++;
    }

    /**
     * Removes the first occurrence of the element which is present in this
     * IntList.
     * 
     * @param theElement
     *            the element to remove
     */
    @Override
    public boolean remove(int theElement) {
        // Only the first occurrence is removed; duplicates need repeated calls, as removeAll does
        // per element of theList.
        int i = indexOf(theElement);
        if (-1 != i) {
            removeAtFast(i);
            return true;
        } 

        return false;
    }

    /**
     * Removes the elements which are present in the specified list from this
     * IntList.
     * 
     * @param theList
     *            the list of elements to remove
     * @return true if any elements were removed
     */
    @Override
    public boolean removeAll(IntList theList) {
        IntIterator iter = theList.iterator();
        boolean updated = false;
        while (iter.hasNext()) {
            // Each value in theList removes at most one matching element. For example, removing
            // [5, 5] from [5, 5, 5] leaves [5].
            updated |= remove(iter.next());
        }
        return updated;
    }

    /**
     * Removes the element at the specified location from this IntList.
     * 
     * @param theIndex
     *            the location of the element to remove
     * @return the removed element
     * @exception IndexOutOfBoundsException
     *                when index &lt; 0 || index &gt;= size()
     */
    @Override
    public int removeAt(int theIndex) throws IndexOutOfBoundsException {
        checkIndex(theIndex, mSize);
        // Value is read before the shift overwrites it.
        int result = mElementData[theIndex];
        removeAtFast(theIndex);
        return result;
    }

    /**
     * Removes an element from a location.
     * 
     * @param theIndex
     *            the location of the element to remove
     */
    @Override
    public void removeAtFast(int theIndex) {
        // mSize is decremented first so mSize - theIndex is the count of elements after the
        // removed one.
        --mSize;
        mModCount++;
        System.arraycopy(mElementData, theIndex + 1, mElementData, theIndex, mSize - theIndex);
    }

    /**
     * Removes elements from this IntList from the given start index to the
     * given end index.
     * 
     * @param theFromIndex
     *            the start index
     * @param theToIndex
     *            the end index
     * @exception IndexOutOfBoundsException
     *                when the range is not valid
     */
    @Override
    public void removeRange(int theFromIndex, int theToIndex) throws IndexOutOfBoundsException {
        checkRange(theFromIndex, theToIndex, mSize);
        removeRangeFast(theFromIndex, theToIndex);
    }

    /**
     * Removes elements from this IntList from the given start index to the
     * given end index.
     * 
     * @param theFromIndex
     *            the start index
     * @param theToIndex
     *            the end index
     */
    @Override
    public void removeRangeFast(int theFromIndex, int theToIndex) {
        int rangeSize = theToIndex - theFromIndex;
        if (rangeSize > 0) {
            // Nothing to move when the range reaches the end; shrinking mSize alone drops it.
            if (mSize - theToIndex > 0) {
                System.arraycopy(mElementData, theToIndex, mElementData, theFromIndex, mSize - theToIndex);
            }
            mSize -= rangeSize;
            mModCount++;
        }
    }

    /**
     * Removes elements which are <i>not</i> present in the specified list from
     * this IntList.
     * 
     * @param theList
     *            the list of elements to keep
     * @return true if any elements were removed
     */
    @Override
    public boolean retainAll(IntList theList) {
        // Iterates with the list's own iterator so iter.remove() keeps the iterator's mod count in
        // step.
        IntIterator iter = iterator();
        boolean updated = false;
        while (iter.hasNext()) {
            if (!theList.contains(iter.next())) {
                iter.remove();
                updated = true;
            }
        }
        return updated;
    }

    /**
     * Replaces the element at the specified location in this IntList with the
     * specified element.
     * 
     * @param theIndex
     *            the location of the element to replace
     * @param theElement
     *            the new element
     * @return the old element
     * @exception IndexOutOfBoundsException
     *                when index &lt; 0 || index &gt;= size()
     */
    @Override
    public int set(int theIndex, int theElement) throws IndexOutOfBoundsException {
        checkIndex(theIndex, mSize);
        int oldElement = mElementData[theIndex];
        // set does not change mModCount, so iterators remain valid after replacing values.
        mElementData[theIndex] = theElement;
        return oldElement;
    }

    /**
     * Replaces the element at the specified location in this IntList with the
     * specified element. Does not check for a valid index, so be careful using
     * this function.
     * 
     * @param theIndex
     *            the location to set
     * @param theElement
     *            the element to set
     */
    @Override
    public void setFast(int theIndex, int theElement) {
        mElementData[theIndex] = theElement;
    }

    /**
     * Returns the number of elements in this IntList.
     * 
     * @return the number of elements in this IntList
     */
    @Override
    public int size() {
        return mSize;
    }

    /**
     * Returns a new IntList which is a sub-sequence view of this IntList from a
     * start location to an end location. Changes made to this will be reflected
     * in the sub-list, and vice versa.
     * 
     * @param theFromIndex
     *            the location to start from (inclusive)
     * @param theToIndex
     *            the location to end at (exclusive)
     * @return the sub-list view
     * @exception IndexOutOfBoundsException
     *                when theFromIndex &lt; 0 || theToIndex &gt; size() ||
     *                theFromIndex &gt; theToIndex
     */
    @Override
    public IntList subList(int theFromIndex, int theToIndex) throws IndexOutOfBoundsException {
        checkRange(theFromIndex, theToIndex, mSize);
        return new SubList(theFromIndex, theToIndex);
    }

    /**
     * Returns a copy of an array of the elements in this IntList.
     * 
     * @return the copied array of the elements in this IntList
     */
    @Override
    public int[] toArray() {
        int[] result = new int[mSize];
        System.arraycopy(mElementData, 0, result, 0, mSize);
        return result;
    }

    /**
     * Returns a copy of an array of the elements in this IntList between the
     * given indices.
     * 
     * @param theFromIndex
     *            the index to start from
     * @param theToIndex
     *            the index to stop at
     * @return the array corresponding to the range between theFromIndex and
     *         theToIndex
     */
    @Override
    public int[] toArrayRange(int theFromIndex, int theToIndex) {
        checkRange(theFromIndex, theToIndex, mSize);
        int rangeSize = theToIndex - theFromIndex;
        int[] result = new int[rangeSize];
        System.arraycopy(mElementData, theFromIndex, result, 0, rangeSize);
        return result;
    }

    /**
     * This is intended to reduce memory overhead when the IntList's size is
     * known and will not change again.
     */
    public void trimToSize() {
        // Can leave a zero-length array when empty; ensureCapacity still grows it, since
        // max(desired, 0 << 1) picks the requested size.
        if (mSize < mElementData.length) {
            int[] newElementData = new int[mSize];
            System.arraycopy(mElementData, 0, newElementData, 0, mSize);
            mElementData = newElementData;
        }
    }

    /**
     * Returns the hash code of this IntList.
     * 
     * @return the hash code of this IntList
     * @see #equals
     */
    @Override
    public int hashCode() {
        // Only the first mSize values count; spare capacity does not affect the hash.
        return hashCode(mElementData, 0, mSize);
    }

    /**
     * Returns whether the specified list is equal to this IntList.
     * 
     * @param o
     *            the list to compare with
     * @return true if the list is equal, false otherwise
     * @see #hashCode
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IntList)) {
            return false;
        }
        // Any IntList with the same values in the same order is equal, including a SubList.
        return equals(this, (IntList) o);
    }

    /**
     * Returns a string describing this IntArrayList.
     * 
     * @return a String representation of this IntArrayList
     */
    @Override
    public String toString() {
        return toString(mElementData, 0, mSize);
    }

    /**
     * Save the state of the IntArrayList instance to a stream (that is,
     * serialize it).
     * 
     * @serialData The length of the array backing the IntArrayList instance is
     *             emitted (int), followed by all of its elements (each an int).
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        // Snapshot taken before writing so a change during serialization is detected after the
        // write.
        int expectedModCount = mModCount;
        s.defaultWriteObject();

        // Write out array length
        s.writeInt(mElementData.length);

        // Write out all elements in the proper order.
        for (int i = 0; i < mSize; i++) {
            s.writeInt(mElementData[i]);
        }
        if (mModCount != expectedModCount) {
            throw new ConcurrentModificationException();
        }
    }

    /**
     * Reconstitute the IntArrayList instance from a stream (that is,
     * deserialize it).
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Restores mSize before the array is allocated; the element loop depends on it.
        s.defaultReadObject();

        // Read in array length and allocate array
        int arrayLength = s.readInt();
        // The restored array has the saved capacity; a stream whose size exceeds that length fails
        // with an index exception.
        mElementData = new int[arrayLength];

        // Read in all elements in the proper order.
        for (int i = 0; i < mSize; i++) {
            mElementData[i] = s.readInt();
        }
    }

    /**
     * An IntIterator over an IntList backed by an IntArrayList.
     */
    private final class Iter implements IntIterator {

        /**
         * The list we are iterating over.
         */
        private final IntList list;

        /**
         * Index of the element of the list last returned from {@link #next()}.
         * Set to -1 when the iterator gets created.
         */
        private int index = -1;

        /**
         * true if {@link #next()} has been executed and the returned element
         * has not yet been removed or replaced. {@link #remove()} and
         * {@link #replace(int)} are illegal when this is false.
         */
        private boolean valid = false;

        /**
         * The modification count of the underlying {@link IntArrayList} at the
         * time when this iterator was created. Used in every method to make
         * sure the list is not modified throughout the iterator's life.
         */
        private int expectedModCount = mModCount;

        /**
         * Create a new Iter (called from within IntArrayList).
         * 
         * @param theList
         *            the list this is iterating over
         */
        private Iter(IntList theList) {
            list = theList;
        }

        /**
         * Returns true if there are more elements available.
         * 
         * @return true if there are more elements
         */
        @Override
        public boolean hasNext() {
            // Uses list.size() each call, so removals through this iterator shrink the bound.
            return index + 1 < list.size();
        }

        /**
         * Returns the next element in the list, as an int.
         * 
         * @return the next element in the list
         * @exception IllegalStateException
         *                when the iteration is at the end
         */
        @Override
        public int next() throws IllegalStateException {
            if (!hasNext()) {
                throw new IllegalStateException("At end of sequence");
            }
            if (expectedModCount != mModCount) {
                throw new ConcurrentModificationException();
            }
            valid = true;
            // index is advanced before get, so it always holds the position of the value just
            // returned.
            return list.get(++index);
        }

        /**
         * Removes the last element which had {@link #next()} called upon it.
         * Only valid after a call to next(), so will not remove consecutive
         * elements with consecutive calls to remove().
         * 
         * @exception IllegalStateException
         *                on consecutive calls without next() being called
         */
        @Override
        public void remove() throws IllegalStateException {
            if (!valid) {
                throw new IllegalStateException("Remove invalid until call to next()");
            }
            if (expectedModCount != mModCount) {
                throw new ConcurrentModificationException();
            }
            // Post-decrement moves back one place so the following next() returns the element that
            // slid into the removed slot.
            list.removeAt(index--);
            // Keeps this iterator in step with the one increment removeAt makes on the outer list.
            expectedModCount++;
            valid = false;
        }

        /**
         * Replaces the last element returned by {@link #next()} with the
         * specified element. Only valid after a call to next(), so will not
         * replace consecutive elements with consecutive calls to replace().
         * 
         * @param theElement
         *            the element to replace with
         * @exception IllegalStateException
         *                on consecutive calls without next() being called
         */
        @Override
        public void replace(int theElement) throws IllegalStateException {
            if (!valid) {
                throw new IllegalStateException("Replace invalid until call to next()");
            }
            if (expectedModCount != mModCount) {
                throw new ConcurrentModificationException();
            }
            list.set(index, theElement);
            valid = false;
        }
    }

    /**
     * Compares two int lists for equality by checking whether they have the
     * same size and the same contents.
     * 
     * @param l1
     *            the first list
     * @param l2
     *            the second list
     * @return whether the two have the same contents
     */
    private static boolean equals(IntList l1, IntList l2) {
        // Size check first lets lists of different length fail without iterating.
        if (l1.size() != l2.size()) {
            return false;
        }

        IntIterator iter1 = l1.iterator();
        IntIterator iter2 = l2.iterator();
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

    /**
     * Computes a hash code for an int array.
     * 
     * @param a
     *            the array
     * @param firstIndex
     *            first index (inclusive)
     * @param lastIndex
     *            last index (exclusive)
     * @return the hash code
     * @see java.util.List#hashCode()
     */
    private static int hashCode(int[] a, int firstIndex, int lastIndex) {

        int hashCode = 0;
        for (int i = firstIndex; i < lastIndex; i++) {
            // Same polynomial as java.util.List#hashCode with int values in place of element
            // hashes; overflow wraps silently. For example, [1, 2] hashes to 31 * 1 + 2 = 33.
            hashCode = THIRTY_ONE * hashCode + a[i];
        }

        return hashCode;

    }

    /**
     * Returns the String representation of the given int array.
     * 
     * @param a
     *            the array
     * @param firstIndex
     *            first index (inclusive)
     * @param lastIndex
     *            last index (exclusive)
     * @return the string representation
     */
    private static String toString(int[] a, int firstIndex, int lastIndex) {

        StringBuilder buffer = new StringBuilder();
        buffer.append('[');

        for (int i = firstIndex; i < lastIndex; i++) {
            // A separator goes before every element except the first, giving e.g. "[1, 2, 3]".
            if (i > firstIndex) {
                buffer.append(COMMA_SPACE);
            }
            buffer.append(a[i]);
        }

        buffer.append(']');
        return buffer.toString();
    }

    /**
     * The sub-list view of an IntArrayList.
     */
    private final class SubList implements IntList, Serializable {

        private static final long serialVersionUID = 1L;

        // Index of first element from the outer class
        private int fromIndex;
        // Index of last element from the outer class, +1
        private int toIndex;

        /**
         * A constructor with both ends of the sub-list defined.
         * 
         * @param theFromIndex
         *            the beginning index (inclusive)
         * @param theToIndex
         *            the ending index (exclusive)
         */
        private SubList(int theFromIndex, int theToIndex) {
            fromIndex = theFromIndex;
            toIndex = theToIndex;
        }

        @Override
        public void add(int theElement) {
            checkSubListRange();
            // Appends at the view's end, which is an insert into the outer list unless the view
            // ends at its end.
            IntArrayList.this.addFast(toIndex, theElement);
            ++toIndex;
        }

        @Override
        public void add(int theIndex, int theElement) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkIndex(theIndex, size() + 1);
            IntArrayList.this.addFast(theIndex + fromIndex, theElement);
            ++toIndex;
        }

        @Override
        public void addFast(int theIndex, int theElement) {
            IntArrayList.this.addFast(theIndex + fromIndex, theElement);
            ++toIndex;
        }

        @Override
        public void addAll(IntList theList) {
            checkSubListRange();
            // Inserts at the view's end.
            IntArrayList.this.addAll(toIndex, theList);
            toIndex += theList.size();
        }

        @Override
        public void addAll(int theIndex, IntList theList) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkIndex(theIndex, size() + 1);
            IntArrayList.this.addAll(fromIndex + theIndex, theList);
            toIndex += theList.size();
        }

        @Override
        public void clear() {
            // An empty view returns early, so clear on an empty view never raises the range check.
            if (size() > 0) {
                checkSubListRange();
                IntArrayList.this.removeRangeFast(fromIndex, toIndex);
                toIndex = fromIndex;
            }
        }

        @Override
        public boolean contains(int theElement) {
            checkSubListRange();
            return IntArrayList.this.containsInRange(fromIndex, toIndex, theElement);
        }

        @Override
        public boolean containsAll(IntList theList) {
            checkSubListRange();
            IntIterator iter = theList.iterator();
            while (iter.hasNext()) {
                if (!IntArrayList.this.containsInRange(fromIndex, toIndex, iter.next())) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int first() throws IndexOutOfBoundsException {
            checkSubListRange();
            // No emptiness check; on an empty view this reads the outer element at fromIndex.
            return IntArrayList.this.getFast(fromIndex);
        }

        @Override
        public int get(int theIndex) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkIndex(theIndex, size());
            return IntArrayList.this.getFast(fromIndex + theIndex);
        }

        @Override
        public int getFast(int theIndex) {
            return IntArrayList.this.getFast(fromIndex + theIndex);
        }

        @Override
        public int indexOf(int theElement) {
            checkSubListRange();
            int index = IntArrayList.this.indexOfInRange(fromIndex, toIndex, theElement);
            if (-1 == index) {
                return -1;
            }
            return index - fromIndex;
        }

        @Override
        public boolean isEmpty() {
            return (fromIndex == toIndex);
        }

        @Override
        public IntIterator iterator() {
            return new Iter(this);
        }

        @Override
        public int last() throws IndexOutOfBoundsException {
            checkSubListRange();
            return IntArrayList.this.getFast(toIndex - 1);
        }

        @Override
        public int lastIndexOf(int theElement) {
            checkSubListRange();
            int index = IntArrayList.this.lastIndexOfInRange(fromIndex, toIndex, theElement);
            if (-1 == index) {
                return -1;
            }
            return index - fromIndex;
        }

        @Override
        public void fillRange(int theElement, int theFromIndex, int theToIndex) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkRange(theFromIndex, theToIndex, size());
            int rangeSize = theToIndex - theFromIndex;
            if (rangeSize > 0) {
                IntArrayList.this.fillRange(theElement, theFromIndex + fromIndex, theToIndex + fromIndex);
            }
        }

        /**
         * Padding would have to push later outer elements back, so views refuse it.
         */
        @Override
        public void pad(int theElement, int size) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove(int theElement) {
            int i = indexOf(theElement);
            if (-1 != i) {
                removeAtFast(i);
                return true;
            } 
            return false;
        }

        @Override
        public boolean removeAll(IntList theList) {
            IntIterator iter = theList.iterator();
            boolean updated = false;
            while (iter.hasNext()) {
                updated |= remove(iter.next());
            }
            return updated;
        }

        @Override
        public int removeAt(int theIndex) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkIndex(theIndex, size());
            int result = IntArrayList.this.removeAt(fromIndex + theIndex);
            --toIndex;
            return result;
        }

        @Override
        public void removeAtFast(int theIndex) {
            IntArrayList.this.removeAtFast(fromIndex + theIndex);
            --toIndex;
        }

        @Override
        public void removeRange(int theFromIndex, int theToIndex) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkRange(theFromIndex, theToIndex, size());
            IntArrayList.this.removeRange(fromIndex + theFromIndex, fromIndex + theToIndex);
            toIndex -= (theToIndex - theFromIndex);
        }

        @Override
        public void removeRangeFast(int theFromIndex, int theToIndex) {
            IntArrayList.this.removeRangeFast(fromIndex + theFromIndex, fromIndex + theToIndex);
            toIndex -= (theToIndex - theFromIndex);
        }

        @Override
        public boolean retainAll(IntList theList) {
            IntIterator iter = iterator();
            boolean updated = false;
            while (iter.hasNext()) {
                if (!theList.contains(iter.next())) {
                    iter.remove();
                    updated = true;
                }
            }
            return updated;
        }

        @Override
        public int set(int theIndex, int theElement) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkIndex(theIndex, size());
            return IntArrayList.this.set(fromIndex + theIndex, theElement);
        }

        @Override
        public void setFast(int theIndex, int theElement) {
            IntArrayList.this.setFast(fromIndex + theIndex, theElement);
        }

        @Override
        public int size() {
            return toIndex - fromIndex;
        }

        @Override
        public IntList subList(int theFromIndex, int theToIndex) throws IndexOutOfBoundsException {
            checkSubListRange();
            checkRange(theFromIndex, theToIndex, size());
            return new SubList(fromIndex + theFromIndex, fromIndex + theToIndex);
        }

        @Override
        public int[] toArray() {
            checkSubListRange();
            return IntArrayList.this.toArrayRange(fromIndex, toIndex);
        }

        @Override
        public int[] toArrayRange(int theFromIndex, int theToIndex) {
            checkSubListRange();
            checkRange(theFromIndex, theToIndex, size());
            return IntArrayList.this.toArrayRange(fromIndex + theFromIndex, fromIndex + theToIndex);
        }

        @Override
        public int hashCode() {
            // Reads the backing array directly, over absolute indexes, without the range check.
            return IntArrayList.hashCode(mElementData, fromIndex, toIndex);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof IntList)) {
                return false;
            }
            return IntArrayList.equals(this, ((IntList) o));
        }

        @Override
        public String toString() {
            return IntArrayList.toString(mElementData, fromIndex, toIndex);
        }

        /**
         * Checks that the bounds of the sub-list still lie within the outer
         * list.
         * 
         * @exception IndexOutOfBoundsException
         *                when the sub-list is out of range
         */
        private void checkSubListRange() throws IndexOutOfBoundsException {
            // An empty view at the end of the outer list, where fromIndex equals mSize, passes this
            // check since its range is valid.
            if (fromIndex > mSize || toIndex > mSize) {
                throw new IndexOutOfBoundsException("Sub-list is out of range");
            }
        }
    }

}
