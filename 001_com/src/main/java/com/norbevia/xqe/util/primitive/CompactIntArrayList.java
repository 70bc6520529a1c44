package com.norbevia.xqe.util.primitive;

import com.norbevia.xqe.util.JavaObjectMemorySize;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/**
 * Implementation of List where each index is an array of integers.
 *
 * Internally, this List implementation will use the smallest array possible to hold the contents, subject to the
 * following rules:
 * 		1) The first row of the list is stored as fixed values in each column rather than in allocated arrays,
 * 		thus minimizing the memory usage for a list with a single row.
 * 		2) If an array to be inserted has a value greater than allowed by the current backing arrays, then the backing
 * 		arrays are inflated to the smallest array sized that will hold the stored values.
 * 		3) When a backing array is allocated, it starts with the preallocation size if that is larger than the
 * 		current list size, otherwise with the current list size plus a fixed number of extra items.
 *
 * This array list is <em>not</em> synchronized.
 *
 * All members are typed to receive the smallest possible array possible.  Therefore, each position in the int[]
 * will have its own array type.  If the member is null in one array type, then the position used is found in
 * the corresponding array type.  If all types are null, use one of the fixed values.
 *
 * This structure tries to allocate the smallest possible arrays to store the int[].  The decision to allocate
 * arrays at any stage depends on the size and content of the arrays that are stored.  For example, given the
 * arrays:
 * {-100,8426,35,63,4}
 * {32,8427,-2426,38,126}
 *
 * The first array is only stored in fixedValues.
 *
 * The second array will inflate the backing arrays:
 * byteValues[0] = ByteArrayList(-100, 32);		// Both values within byte size.
 * shortValues[1] = ShortArrayList(8426, 8427);	// Both values within short size.
 * shortValues[2] = ShortArrayList(35, -2426);	// The second value needs a short.
 * byteValues[3] = ByteArrayList(63, 38);		// Both values within byte size.
 * byteValues[4] = ByteArrayList(4, 126);		// Both values within byte size.
 *
 */
public class CompactIntArrayList extends AbstractList<int[]> implements RandomAccess
{
    /**
     * Rows printed by toString before the rest are summarised as a count.
     */
    private static final int NUM_ITEMS_ON_TO_STRING = 30;
    private static final int NUM_EXTRA_ITEMS = 1000;
    /**
     * Per column, at most one of intValues, shortValues and byteValues is non-null, because
     * widening nulls the narrower lists. A column with none of them takes its value from
     * fixedValues for every row.
     */
    private final ArrayListInt[] intValues;
    private final ShortArrayList[] shortValues;
    private final ByteArrayList[] byteValues;
    /**
     * Holds the first row and is null until something is added. Once a column gets a backing list,
     * its slot here is set to -1 and is no longer read.
     */
    private int[] fixedValues;
    private int arrayAllocationSize;

    public CompactIntArrayList(int arrayWidth)
    {
        this(arrayWidth, 0);
    }

    /**
     * arrayWidth fixes the number of columns for the life of the list. initialSize is not a row
     * count; it is only a preallocation hint used when backing lists are created.
     */
    public CompactIntArrayList(int arrayWidth, int initialSize)
    {
        super();
        this.intValues = new ArrayListInt[arrayWidth];
        this.shortValues = new ShortArrayList[arrayWidth];
        this.byteValues = new ByteArrayList[arrayWidth];
        this.fixedValues = null;
        this.arrayAllocationSize = initialSize;
    }

    public CompactIntArrayList(int arrayWidth, List<int[]> initialList)
    {
        // Sizing from initialList lets any backing list created while copying hold every row
        // without growing.
        this(arrayWidth, initialList.size());
        this.addAll(initialList);
    }

    /**
     * Return a new array with the values at the index specified.
     *
     * @param index the index to retrieve.
     * @return a new array with the items at that index in each array position.
     */
    @Override
    public int[] get(int index)
    {
        return get(index, null);
    }

    /**
     * Fills the array provided with the items at the index in each array position.  If the array provided is null
     * or not large enough, a new array is allocated and filled instead.
     *
     * @param index the index to retrieve.
     * @param outputArray The array to fill with values.
     * @return the filled array with the items at that index in each array position.
     */
    public int[] get(int index, int[] outputArray)
    {
        if (index >= size()) {
            throw new IndexOutOfBoundsException("Index " + index + " out of range for list size " + size());
        }
        // An output array longer than the width is reused, and entries past the width keep
        // whatever they held.
        if (outputArray == null || outputArray.length < this.intValues.length) {
            outputArray = new int[this.intValues.length];
        }
        for (int i = 0; i < this.intValues.length; i++) {
            // Only one list per column is non-null, so the order of these checks does not change
            // the result.
            if (this.byteValues[i] != null) {
                outputArray[i] = this.byteValues[i].get(index);
            } else if (this.shortValues[i] != null) {
                outputArray[i] = this.shortValues[i].get(index);
            } else if (this.intValues[i] != null) {
                outputArray[i] = this.intValues[i].get(index);
            } else {
                outputArray[i] = this.fixedValues[i];
            }
        }
        return outputArray;
    }

    @Override
    public int size()
    {
        // The row count comes from the first column with a backing list, since every backing list
        // holds one entry per row. With no list and no fixed row, the list is empty.
        int numItems = 0;
        for (int i = 0; i < this.intValues.length; i++) {
            if (this.intValues[i] != null) {
                numItems = this.intValues[i].size();
                break;
            } else if (this.shortValues[i] != null) {
                numItems = this.shortValues[i].size();
                break;
            } else if (this.byteValues[i] != null) {
                numItems = this.byteValues[i].size();
                break;
            }
        }
        if (numItems == 0 && this.fixedValues != null) {
            // All were fixed values, so there was only one entry.
            numItems = 1;
        }
        return numItems;
    }

    @Override
    public boolean add(int[] newArray)
    {
        // size() is read before anything changes, so that the first row goes only into
        // fixedValues.
        int numExistingItems = this.size();
        if (numExistingItems == 0) {
            // The first item inserted is stored as fixed values.
            this.fixedValues = new int[this.intValues.length];
            // newArray must have at least getArrayWidth() entries; any extra entries are ignored.
            System.arraycopy(newArray, 0, this.fixedValues, 0, this.fixedValues.length);
            return true;
        }

        // Widening must come before appending so each value fits the list it goes into. For
        // example, 300 arriving in a byte column first turns that column into a short list.
        inflateNeededArrays(newArray);
        // Append the item to the arrays that currently have values allocated.
        for (int i = 0; i < this.intValues.length; i++) {
            if (this.intValues[i] != null) {
                // Columns still without a list are skipped, because inflateNeededArrays leaves
                // them that way only when the new value equals the fixed value. The narrowing
                // casts below cannot lose data for the same reason.
                this.intValues[i].add(newArray[i]);
            } else if (this.shortValues[i] != null) {
                this.shortValues[i].add((short) newArray[i]);
            } else if (this.byteValues[i] != null) {
                this.byteValues[i].add((byte) newArray[i]);
            }
        }
        return true;
    }

    @Override
    public int[] set(int index, int[] newArray)
    {
        int[] oldValue = new int[this.intValues.length];
        // set widens columns the same way add does. Writing a value that differs from a fixed
        // column gives that column a backing list, filled with the fixed value for every row.
        inflateNeededArrays(newArray);

        for (int i = 0; i < this.intValues.length; i++) {
            if (this.intValues[i] != null) {
                oldValue[i] = this.intValues[i].set(index, newArray[i]);
            } else if (this.shortValues[i] != null) {
                oldValue[i] = this.shortValues[i].set(index, (short) newArray[i]);
            } else if (this.byteValues[i] != null) {
                oldValue[i] = this.byteValues[i].set(index, (byte) newArray[i]);
            } else {
                // A column stays fixed only when newArray matches it, so the old value is the
                // fixed one.
                oldValue[i] = this.fixedValues[i];
            }
        }
        return oldValue;
    }

    /**
     * Minimize memory used.  If more value need to be inserted, the computer will allocate extra space for the
     * next insert.  Then trim again if you are sure no more items will be inserted to conserve memory.
     */
    public void trim()
    {
        // trim each int array as it can easily be large.
        for (int i = 0; i < this.intValues.length; i++) {
            if (this.intValues[i] != null) {
                this.intValues[i].trimToSize();
            }
            if (this.shortValues[i] != null) {
                this.shortValues[i].trim();
            }
            if (this.byteValues[i] != null) {
                this.byteValues[i].trim();
            }
            // fixedValues don't need to be trimmed.
        }
    }

    @Override
    public String toString()
    {
        int numItems = this.size();
        StringBuilder sb = new StringBuilder(String.format("[size=%,d ", numItems));
        // For 45 rows this prints the first 30 rows followed by "...15 more]".
        for (int i = 0; i < numItems && i < NUM_ITEMS_ON_TO_STRING; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(java.util.Arrays.toString(this.get(i)));

        }
        if (numItems > NUM_ITEMS_ON_TO_STRING) {
            sb.append(String.format("...%,d more]", numItems - NUM_ITEMS_ON_TO_STRING));
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

    public long estimateMemoryUsage()
    {
        // Only columns with a backing list are counted; fixed columns add no per-row cost.
        int numIntArrays = 0;
        int numShortArrays = 0;
        int numByteArrays = 0;
        for (int i = 0; i < this.intValues.length; i++) {
            if (this.intValues[i] != null) {
                numIntArrays++;
            } else if (this.shortValues[i] != null) {
                numShortArrays++;
            } else if (this.byteValues[i] != null) {
                numByteArrays++;
            }
        }
        return estimateMemoryUsage(this.size(), numIntArrays, numShortArrays, numByteArrays);
    }

    public int getArrayWidth()
    {
        return this.intValues.length;
    }

    /**
     * Show how many bytes each position is using.  The index in the returned array corresponds to the index
     * this.get returns.  A byte will be either 1 byte, 2 byte, 4 bytes, or 0 if the value is a constant.
     *
     * @return number of bytes each position uses.
     */
    public int[] getMemoryUsageStats()
    {
        int[] bytesPerArrayPosition = new int[this.intValues.length];

        for (int i = 0; i < this.intValues.length; i++) {
            if (this.intValues[i] != null) {
                bytesPerArrayPosition[i] = 4;
            } else if (this.shortValues[i] != null) {
                bytesPerArrayPosition[i] = 2;
            } else if (this.byteValues[i] != null) {
                bytesPerArrayPosition[i] = 1;
            } else {
                bytesPerArrayPosition[i] = 0;
            }
        }
        return bytesPerArrayPosition;
    }

    /**
     * Swap the values at two particular indices.
     *
     * @param index1
     * @param index2
     */
    public void swap(int index1, int index2)
    {
        // Fixed columns hold the same value for every row, so there is nothing to swap in them.
        // Each set returns index2's old value, which is then written to index1.
        for (int i = 0; i < this.intValues.length; i++) {
            if (this.byteValues[i] != null) {
                byte value1 = this.byteValues[i].get(index1);
                byte value2 = this.byteValues[i].set(index2, value1);
                this.byteValues[i].set(index1, value2);
            } else if (this.shortValues[i] != null) {
                short value1 = this.shortValues[i].get(index1);
                short value2 = this.shortValues[i].set(index2, value1);
                this.shortValues[i].set(index1, value2);
            } else if (this.intValues[i] != null) {
                int value1 = this.intValues[i].get(index1);
                int value2 = this.intValues[i].set(index2, value1);
                this.intValues[i].set(index1, value2);
            }
        }
    }

    /**
     * Compare the values at two particular indices.
     *
     * @param index1
     * @param index2
     * @return positive, 0, or negative if index1s value is greater than, equal to, or smaller than index2s value.
     */
    public int compare(int index1, int index2)
    {
        // Only the backing lists are passed in. Fixed columns are equal for both rows, so they
        // cannot make the rows differ.
        return IntArrayComparator.getInstance().compare(
                this.intValues, this.shortValues, this.byteValues, index1, index2);
    }

    /**
     * Compare the value at a particular index to the given array.  Positions without a backing array are
     * compared using the fixed values.
     *
     * @param index
     * @param theValue
     * @return positive, 0, or negative if the value at index is greater than, equal to, or smaller than theValue.
     */
    public int compare(int index, int[] theValue)
    {
        return IntArrayComparator.getInstance().compare(
                this.intValues, this.shortValues, this.byteValues, this.fixedValues, index, theValue);
    }

    /**
     * estimateMemoryUsage.
     *
     * @param size
     * @param numIntArrays
     * @param numShortArrays
     * @param numByteArrays
     * @return estimated memory usage.
     */
    protected static long estimateMemoryUsage(long size, int numIntArrays, int numShortArrays, int numByteArrays)
    {
        // arrayWidth here counts only columns with a backing list. For example, 1,000 rows with 1
        // int, 2 short and 3 byte columns give 4,000 + 4,000 + 3,000 = 11,000 bytes plus the
        // overhead.
        int arrayWidth = numIntArrays + numShortArrays + numByteArrays;
        long fixedOverhead = (JavaObjectMemorySize.getEstimatedJavaObjectArraySize(arrayWidth) * 2L * 2L );
        return (size * numIntArrays * 4) +    // all Int arrays must be allocated.
               (size * numShortArrays * 2) +    // all Short arrays must be allocated.
               (size * numByteArrays) +    // all byte arrays must be allocated.
               fixedOverhead;
    }

    /**
     * estimateMemoryUsage.
     *
     * @param numEntries
     * @param largestPossibleValues
     * @return estimated Memory Usage
     */
    public static long estimateMemoryUsage(int numEntries, int[] largestPossibleValues)
    {
        int numIntArrays = 0;
        int numShortArrays = 0;
        int numByteArrays = 0;
        // Each bound is classed by the smallest type that holds it. For example, {100, 30000,
        // 70000} gives one byte, one short and one int column. No column is counted as fixed.
        for (int largestPossibleValue : largestPossibleValues) {
            if (largestPossibleValue <= Byte.MAX_VALUE && largestPossibleValue >= Byte.MIN_VALUE) {
                numByteArrays++;
            } else if (largestPossibleValue <= Short.MAX_VALUE && largestPossibleValue >= Short.MIN_VALUE) {
                numShortArrays++;
            } else {
                numIntArrays++;
            }
        }
        return estimateMemoryUsage(numEntries, numIntArrays, numShortArrays, numByteArrays);
    }

    // These methods are intended for subclasses

    /**
     * Get the full contents of each array position as an array.
     *
     * @return the array.
     */
    protected int[][] getIntArrayValues() {
        // Columns not held as int lists stay null in the result; the short and byte getters follow
        // the same rule.
        int[][] newValues = new int[this.intValues.length][];

        for (int i = 0; i < this.intValues.length; i++) {
            if (this.intValues[i] != null) {
                newValues[i] = this.intValues[i].toArray();
            }
        }
        return newValues;
    }

    /**
     * Get the full contents of each array position as an array.
     *
     * @return the array.
     */
    protected short[][] getShortArrayValues() {
        short[][] newValues = new short[this.intValues.length][];

        for (int i = 0; i < this.intValues.length; i++) {
            if (this.shortValues[i] != null) {
                newValues[i] = this.shortValues[i].toArray();
            }
        }
        return newValues;
    }

    /**
     * Get the full contents of each array position as an array.
     *
     * @return the array.
     */
    protected byte[][] getByteArrayValues() {
        byte[][] newValues = new byte[this.intValues.length][];

        for (int i = 0; i < this.byteValues.length; i++) {
            if (this.byteValues[i] != null) {
                newValues[i] = this.byteValues[i].toArray();
            }
        }
        return newValues;
    }

    /**
     * Get a copy of the fixed values.
     *
     * @return the array, or null if nothing was added.
     */
    protected int[] getFixedValues() {
        if (this.fixedValues == null) {
            return null;
        }

        // Returns a copy, so callers cannot change this list's first row. Columns that have a
        // backing list read -1.
        int[] newValues = new int[this.fixedValues.length];
        System.arraycopy(this.fixedValues, 0, newValues, 0, this.fixedValues.length);
        return newValues;
    }

    /**
     * Get the initial array size to allocate when inflating the internal arrays.
     *
     * If the preallocated size is larger than the number of existing items, use it.  Otherwise, allocate
     * a fixed number of extra items above the existing items.
     *
     * @param numExistingItems
     * @return the number of elements to allocate.
     */
    private int getNewArraySize(int numExistingItems)
    {
        // For example, a preallocation of 5,000 with 3 rows gives 5,000, while 6,000 rows give
        // 7,000.
        if (this.arrayAllocationSize > numExistingItems) {
            return arrayAllocationSize;
        }
        return numExistingItems + NUM_EXTRA_ITEMS;
    }

    private void inflateNeededArrays(int[] newValue)
    {
        // allFixedValues stays true only while every column so far still uses its fixed value.
        boolean allFixedValues = true;
        // If the row matches the fixed row in every column, the last column gets a backing list
        // anyway; otherwise no list would grow and size() would stay at 1. A new list must hold
        // both the fixed value, which is repeated for earlier rows, and the new value. For
        // example, fixed 35 with new -2426 gives a short list.
        for (int i = 0; i < this.intValues.length; i++) {
            if (this.intValues[i] == null) {
                if (this.shortValues[i] != null) {
                    allFixedValues = false;
                    if (newValue[i] > Short.MAX_VALUE || newValue[i] < Short.MIN_VALUE) {
                        inflateToIntArray(i);
                    }
                } else if (this.byteValues[i] != null) {
                    allFixedValues = false;
                    // A byte column jumps straight to int when the value is outside the short
                    // range.
                    if (newValue[i] > Short.MAX_VALUE || newValue[i] < Short.MIN_VALUE) {
                        inflateToIntArray(i);
                    } else if (newValue[i] > Byte.MAX_VALUE || newValue[i] < Byte.MIN_VALUE) {
                        inflateToShortArray(i);
                    }
                } else if (newValue[i] != this.fixedValues[i] || (allFixedValues && i == this.intValues.length - 1)) {
                    // Make backing array because of new value or add to byte array.
                    if (newValue[i] > Byte.MAX_VALUE || newValue[i] < Byte.MIN_VALUE ||
                        this.fixedValues[i] > Byte.MAX_VALUE || this.fixedValues[i] < Byte.MIN_VALUE) {
                        // The new value or the existing value needs more than a byte.
                        if (newValue[i] > Short.MAX_VALUE || newValue[i] < Short.MIN_VALUE ||
                            this.fixedValues[i] > Short.MAX_VALUE || this.fixedValues[i] < Short.MIN_VALUE) {
                            // The new value or the existing value needs more than a short.
                            allFixedValues = false;
                            inflateToIntArray(i);
                        } else {
                            allFixedValues = false;
                            inflateToShortArray(i);
                        }
                    } else {
                        allFixedValues = false;
                        inflateToByteArray(i);
                    }
                } // else this is still all fixed values.
            } else { // This array uses 4 bytes per element.
                allFixedValues = false;
            }
        }
    }

    private void inflateToIntArray(int index)
    {
        if (this.intValues[index] != null) {
            throw new IllegalStateException("Asked to inflate to an int array," +
                    " but an int array is already allocated.");
        }
        // numValues is read before the new list is stored. Once stored, size() could find this
        // empty list first and return 0.
        int numValues = this.size();
        this.intValues[index] = new ArrayListInt(getNewArraySize(numValues));

        // Starts at the fixed value, so a column without a narrower list is filled with it for
        // every existing row. A narrower list, if present, supplies each row's value instead.
        int value = this.fixedValues[index];
        for (int i = 0; i < numValues; i++) {
            if (this.shortValues[index] != null) {
                value = this.shortValues[index].get(i);
            } else if (this.byteValues[index] != null) {
                value = this.byteValues[index].get(i);
            }
            this.intValues[index].add(value);
        }
        // The narrower lists are dropped only after copying, which keeps at most one list per
        // column.
        this.shortValues[index] = null;
        this.byteValues[index] = null;
        // This slot is not read again for this column, since every reader checks the backing lists
        // first.
        this.fixedValues[index] = -1;
    }

    private void inflateToShortArray(int index)
    {
        // Throwing on an existing int list means a short list never replaces a wider one.
        if (this.shortValues[index] != null || this.intValues[index] != null) {
            throw new IllegalStateException("Asked to inflate to an short array," +
                    " but an short array is already allocated.");
        }
        int numValues = this.size();
        this.shortValues[index] = new ShortArrayList(getNewArraySize(numValues));

        short value = (short) this.fixedValues[index];
        for (int i = 0; i < numValues; i++) {
            if (this.byteValues[index] != null) {
                value = (short) this.byteValues[index].get(i);
            }
            this.shortValues[index].add(value);
        }
        this.byteValues[index] = null;
        this.fixedValues[index] = -1;
    }

    private void inflateToByteArray(int index)
    {
        if (this.shortValues[index] != null
            || this.intValues[index] != null
            || this.byteValues[index] != null) {

            throw new IllegalStateException("Asked to inflate to an byte array," +
                    " but an array is already used.");
        }
        int numValues = this.size();
        this.byteValues[index] = new ByteArrayList(getNewArraySize(numValues));

        for (int i = 0; i < numValues; i++) {
            // Each existing row gets the fixed value, which inflateNeededArrays has already
            // checked fits in a byte.
            this.byteValues[index].add((byte) this.fixedValues[index]);
        }
        this.fixedValues[index] = -1;
    }
}
