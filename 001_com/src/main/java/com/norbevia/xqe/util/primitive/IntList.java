package com.norbevia.xqe.util.primitive;

/**
 * An ordered collection of <code>int</code> values.
 */
public interface IntList {
    // View
    /**
     * Returns the number of elements in this <code>IntList</code>.
     * 
     * @return the number of elements in this <code>IntList</code>
     */
    int size();

    /**
     * Returns whether this <code>IntList</code> is empty.
     * 
     * @return true if this <code>IntList</code> is empty, false otherwise
     * @see #size
     */
    boolean isEmpty();

    /**
     * Returns whether the specified int exists in this <code>IntList</code>.
     * 
     * @param value
     *            the int value to search for
     * @return true if the int is in this <code>IntList</code>, false otherwise
     */
    boolean contains(int value);

    /**
     * Returns an <code>IntIterator</code> over this <code>IntList</code>.
     * 
     * @return an <code>IntIterator</code>
     */
    IntIterator iterator();

    /**
     * Returns a copy of an array of the int elements in this
     * <code>IntList</code>.
     * 
     * @return the copied <code>int</code> array of the elements in this
     *         <code>IntList</code>
     */
    int[] toArray();

    /**
     * Returns a copy of an array of the int elements in this
     * <code>IntList</code> between the given indices.
     * 
     * @param from
     *            the index to start from
     * @param to
     *            the index to stop at
     * @return the array corresponding to the range between from and to
     */
    int[] toArrayRange(int from, int to);

    // Modification
    /**
     * Appends the specified value to the end of this <code>IntList</code>.
     * 
     * @param o
     *            the value to append
     */
    void add(int o);

    /**
     * Inserts the specified value into the specified position in this
     * <code>IntList</code>.
     * 
     * @param index
     *            the position to insert into
     * @param o
     *            the int value to insert
     * @exception IndexOutOfBoundsException
     *                when [index &lt; 0 || index &gt; size()]
     */
    void add(int index, int o) throws IndexOutOfBoundsException;

    /**
     * Removes the first occurrence of the int value which is present in this
     * <code>IntList</code>.
     * 
     * @param o
     *            the int to remove
     * @return true if removed
     */
    boolean remove(int o);

    /**
     * Returns whether all the values in the specified collection exist in this
     * <code>IntList</code>.
     * 
     * @param c
     *            the collection of primitive values to search for
     * @return true if all of the values are in this List, false otherwise
     */
    boolean containsAll(IntList c);

    /**
     * Appends all the elements of the specified collection to the end of this
     * <code>IntList</code>.
     * 
     * @param c
     *            the collection to append
     */
    public void addAll(IntList c);

    /**
     * Inserts all of the elements of the specified collection into this
     * <code>IntList</code> at the specified position.
     * 
     * @param index
     *            the position to insert into
     * @param c
     *            the collection to insert
     * @exception IndexOutOfBoundsException
     *                when [index &lt; 0 || index &gt; size()]
     */
    public void addAll(int index, IntList c) throws IndexOutOfBoundsException;

    /**
     * Removes the primitive values which are present in the specified
     * collection from this <code>IntList</code>.
     * 
     * @param c
     *            the collection of primitive values to remove
     * @return true if any values were removed
     */
    public boolean removeAll(IntList c);

    /**
     * Removes the values which are <i>not</i> present in the specified
     * collection from this <code>IntList</code>.
     * 
     * @param c
     *            the collection of primitive values to keep
     * @return true if any values were removed
     */
    public boolean retainAll(IntList c);

    /**
     * Fills a portion of the <code>IntList</code> with the specified int.
     * 
     * @param o
     *            an <code>int</code> value
     * @param fromIndex
     *            the beginning index
     * @param toIndex
     *            the ending index
     * @exception IndexOutOfBoundsException
     *                when
     *                <code>[fromIndex &lt; 0 || toIndex &gt; list.size()]</code>
     */
    void fillRange(int o, int fromIndex, int toIndex) throws IndexOutOfBoundsException;

    /**
     * Appends the specified int until this <code>IntList</code> has the given
     * size.
     * 
     * @param o
     *            an <code>int</code> value
     * @param size
     *            the minimum size of this list
     */
    void pad(int o, int size);

    /**
     * Removes all values from this <code>IntList</code> leaving it empty.
     * 
     * @see #isEmpty
     * @see #size
     */
    void clear();

    // Comparison
    @Override
    public boolean equals(Object o);

    /**
     * Returns an <code>int</code> as the hash code for this
     * <code>IntList</code>.
     * 
     * @return an <code>int</code> hash code
     * @see #equals
     */
    @Override
    int hashCode();

    // Retrieval
    /**
     * Returns the first element of this <code>IntList</code>.
     * 
     * @return the first <code>int</code>
     * @exception IndexOutOfBoundsException
     *                if this list is empty
     */
    int first() throws IndexOutOfBoundsException;

    /**
     * Returns the last element of this <code>IntList</code>.
     * 
     * @return the last <code>int</code>
     * @exception IndexOutOfBoundsException
     *                if this List is empty
     */
    int last() throws IndexOutOfBoundsException;

    /**
     * Returns the <code>int</code> value at the specified location in this
     * <code>IntList</code>.
     * 
     * @param index
     *            the location of the element to return
     * @return the <code>int</code> value at the location specified
     * @exception IndexOutOfBoundsException
     *                when [index &lt; 0 || index &gt;= size()]
     */
    int get(int index) throws IndexOutOfBoundsException;

    /**
     * Returns the <code>int</code> value at the specified location in this
     * <code>IntList</code>. Does not check that the index is valid.
     * 
     * @param index
     *            the location of the element to return
     * @return the <code>int</code> at the location specified
     */
    int getFast(int index);

    /**
     * Replaces the current int at the specified location in this
     * <code>IntList</code> with the specified int.
     * 
     * @param index
     *            the location of the element to replace
     * @param o
     *            the new int
     * @return the old int
     * @exception IndexOutOfBoundsException
     *                when [index &lt; 0 || index &gt;= size()]
     */
    int set(int index, int o) throws IndexOutOfBoundsException;

    /**
     * Replaces the int at the specified location in this <code>IntList</code>
     * with the specified int value. Does not check that the index is valid.
     * 
     * @param index
     *            the index to replace
     * @param o
     *            the int value to set
     */
    void setFast(int index, int o);

    /**
     * Inserts an int value at an index in this <code>IntList</code>. Does not
     * check that the index is valid.
     * 
     * @param index
     *            the index to insert at
     * @param o
     *            the int value to insert
     */
    void addFast(int index, int o);

    /**
     * Removes the int at the specified location from this <code>IntList</code>.
     * 
     * @param index
     *            the location of the int to remove
     * @return the removed <code>int</code> value
     * @exception IndexOutOfBoundsException
     *                when [index &lt; 0 || index &gt;= size()]
     */
    int removeAt(int index) throws IndexOutOfBoundsException;

    /**
     * Removes the int at the specified location from this <code>IntList</code>
     * . Doesn't check that the index is valid.
     * 
     * @param index
     *            the location of the int to remove
     */
    void removeAtFast(int index);

    /**
     * Removes values from this <code>IntList</code> from the given start index
     * to the given end index.
     * 
     * @param fromIndex
     *            the start index
     * @param toIndex
     *            the end index
     * @exception IndexOutOfBoundsException
     *                when the range is not valid
     */
    void removeRange(int fromIndex, int toIndex) throws IndexOutOfBoundsException;

    /**
     * Removes values from this <code>IntList</code> from the given start index
     * to the given end index.
     * 
     * @param fromIndex
     *            the start index
     * @param toIndex
     *            the end index
     */
    void removeRangeFast(int fromIndex, int toIndex);

    /**
     * Returns the first index in this <code>IntList</code> of the specified
     * int, or -1 if this <code>IntList</code> does not contain this int value.
     * 
     * @param o
     *            the int to search for
     * @return the index in this <code>IntList</code> of the int
     */
    int indexOf(int o);

    /**
     * Returns the last index in this <code>IntList</code> of the specified
     * int, or -1 if this <code>IntList</code> does not contain this int value.
     * 
     * @param o
     *            the int to search for
     * @return the index in this <code>IntList</code> of the int
     */
    int lastIndexOf(int o);

    // Sub-list
    /**
     * Returns a new <code>IntList</code> which is a sub-sequence view of this
     * <code>IntList</code> from a start location to an end location. Changes
     * made to this will be reflected in the sub-list, and vice versa.
     * 
     * @param from
     *            the location to start from (inclusive)
     * @param end
     *            the location to end at (exclusive)
     * @return the sub-list view
     * @exception IndexOutOfBoundsException
     *                when [from &lt; 0 || end &gt; size() || from &gt; end]
     */
    IntList subList(int from, int end) throws IndexOutOfBoundsException;
}
