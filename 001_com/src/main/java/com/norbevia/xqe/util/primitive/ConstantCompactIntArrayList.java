package com.norbevia.xqe.util.primitive;

/**
 * A read-only copy of a {@link CompactIntArrayList} where each index is an integer array.
 *
 * The contents are copied from the other list into plain primitive arrays, keeping the smallest array type
 * that list used for each position.  Adding, setting and trimming are not supported.
 *
 * Each position in the int[] will have its own array type.  If the member is null in one array type, then the
 * position used is found in the corresponding array type.  If all types are null, use one of the fixed values.
 *
 */
public class ConstantCompactIntArrayList extends CompactIntArrayList
{
    /**
     * These fields hide the parent's fields of the same names. The parent built by super() stays
     * empty, and every method that reads contents is overridden to use these.
     */
    private final int[][] intValues;
    private final short[][] shortValues;
    private final byte[][] byteValues;
    private int[] fixedValues;

    public ConstantCompactIntArrayList(CompactIntArrayList other)
    {
        // Only the width reaches the parent; its own lists are never filled.
        super(other.getArrayWidth());
        this.fixedValues = other.getFixedValues();
        // Each getter leaves null the columns held in another type or as fixed, so the
        // one-array-per-column rule carries over. The source cannot itself be a
        // ConstantCompactIntArrayList, because its getters throw.
        this.intValues = other.getIntArrayValues();
        this.shortValues = other.getShortArrayValues();
        this.byteValues = other.getByteArrayValues();
    }

    @Override
    public int[] get(int index)
    {
        return get(index, null);
    }

    @Override
    public int[] get(int index, int[] outputArray)
    {
        // Unlike the parent, this method does not check index against size().
        if (outputArray == null || outputArray.length < this.intValues.length) {
            outputArray = new int[this.intValues.length];
        }
        for (int i = 0; i < this.intValues.length; i++) {
            if (this.byteValues[i] != null) {
                outputArray[i] = this.byteValues[i][index];
            } else if (this.shortValues[i] != null) {
                outputArray[i] = this.shortValues[i][index];
            } else if (this.intValues[i] != null) {
                outputArray[i] = this.intValues[i][index];
            } else {
                outputArray[i] = this.fixedValues[i];
            }
        }
        return outputArray;
    }

    @Override
    public int size()
    {
        int numItems = 0;
        // Every backing array has one entry per row, so the first one found gives the row count.
        for (int i = 0; i < this.intValues.length; i++) {
            if (this.byteValues[i] != null) {
                numItems = this.byteValues[i].length;
                break;
            } else if (this.shortValues[i] != null) {
                numItems = this.shortValues[i].length;
                break;
            } else if (this.intValues[i] != null) {
                numItems = this.intValues[i].length;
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
        // The inherited addAll also reaches this method and throws.
        throw new UnsupportedOperationException("Cannot add to a constant list.");
    }

    @Override
    public int[] set(int index, int[] newArray)
    {
        throw new UnsupportedOperationException("Cannot set to a constant list.");
    }

    @Override
    public void trim()
    {
        throw new UnsupportedOperationException("Cannot trim to a constant list.");
    }

    @Override
    public long estimateMemoryUsage()
    {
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

    @Override
    public int getArrayWidth()
    {
        return this.intValues.length;
    }

    @Override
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
    @Override
    public void swap(int index1, int index2)
    {
        // Swapping rewrites the copied arrays in place, so row order can still change even though
        // add, set and trim throw. Fixed columns are the same for every row and are left alone.
        for (int i = 0; i < this.intValues.length; i++) {
            if (this.byteValues[i] != null) {
                byte value1 = this.byteValues[i][index1];
                this.byteValues[i][index1] = this.byteValues[i][index2];
                this.byteValues[i][index2] = value1;
            } else if (this.shortValues[i] != null) {
                short value1 = this.shortValues[i][index1];
                this.shortValues[i][index1] = this.shortValues[i][index2];
                this.shortValues[i][index2] = value1;
            } else if (this.intValues[i] != null) {
                int value1 = this.intValues[i][index1];
                this.intValues[i][index1] = this.intValues[i][index2];
                this.intValues[i][index2] = value1;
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
    @Override
    public int compare(int index1, int index2)
    {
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
    @Override
    public int compare(int index, int[] theValue)
    {
        return IntArrayComparator.getInstance().compare(
                this.intValues, this.shortValues, this.byteValues, this.fixedValues, index, theValue);
    }

    // These methods are unsupported

    @Override
    protected int[][] getIntArrayValues() {
        // Because these throw, a constant list cannot be the source of another
        // ConstantCompactIntArrayList.
        throw new UnsupportedOperationException();
    }

    @Override
    protected short[][] getShortArrayValues() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected byte[][] getByteArrayValues() {
        throw new UnsupportedOperationException();
    }

    @Override
    protected int[] getFixedValues() {
        throw new UnsupportedOperationException();
    }
}
