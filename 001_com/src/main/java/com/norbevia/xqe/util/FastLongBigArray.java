package com.norbevia.xqe.util;

/**
 * A specialized class for long keys and long values. Negative indices and values are rejected;
 * unset elements hold -1.
 */
public final class FastLongBigArray {
    // Default 100x1000
    private static final int DEFAULT_NUM_ROWS = 100;
    /**
     * Each row holds this many values. An index maps to row index / numColumns and column index %
     * numColumns, so with 1000 columns index 2500 is row 2, column 500.
     */
    private static final int DEFAULT_NUM_COLUMNS = 1000;
    private int numRows;
    private final int numColumns;
    /**
     * Rows other than the first are created lazily and stay null until a value is put into them.
     */
    private long[][] data;
    /**
     * Counts indices holding a value, so overwriting an existing value does not change it.
     */
    private long size = 0;
    private long lastIndex = -1;

    /**
     * Initializes with default size.
     */
    public FastLongBigArray() {
        this(DEFAULT_NUM_ROWS, DEFAULT_NUM_COLUMNS);
    }

    /**
     * Initializes with specified size. The array is an m x n matrix where you pass m and n as 
     * initialRowCount and columnCount respectively.
     * 
     * @param initialRowCount The initial number of row slots
     * @param columnCount The number of columns for each of the rows
     */
    public FastLongBigArray(int initialRowCount, int columnCount) {
        // it is an error to grow the array without having a size
        if (initialRowCount < 1 || columnCount < 1) {
            // At least one row and one column are needed. Growth doubles numRows, which would
            // never pass zero.
            throw new IllegalArgumentException();
        }

        numRows = initialRowCount;
        numColumns = columnCount;
        // Only the first row is allocated; all others are NULL
        data = new long[numRows][];

        // Initialize first row
        data[0] = new long[numColumns];
        // Initialize all first row elements to missing
        for (int i = 0; i < numColumns; i++) {
            // -1 marks a missing element. This is why put rejects negative values: they could not
            // be told apart from missing.
            data[0][i] = -1;
        }
    }

    /**
     * Retrieves the element at the given index if it was set. If it was not set returns -1.
     * 
     * @param index
     * @return long value of element
     */
    public long get(long index) {
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        
        // Indices inside the first row skip the division because that row always exists.
        if (index < numColumns) {
            // Get offset in first array
            return data[0][(int) index];
        } else {
            // calculate the row number
            int rowNumber = (int) Math.min(index / numColumns, Integer.MAX_VALUE);
            // An index past the allocated row table is treated as unset rather than triggering
            // growth, so reads never allocate.
            if (rowNumber >= numRows) {
                return -1;
            }
            // If row is NULL, return -1
            if (data[rowNumber] == null) {
                return -1;
            }
            // calculate the column offset
            int offset = (int) (index % numColumns);
            // Get element
            return data[rowNumber][offset];
        }
    }

    /**
     * Put the specified value into the array at the index location. If the old value was missing, 
     * the size value is incremented. Returns the old element (which may be -1, a missing value). 
     * 
     * @param index The element within the array.
     * @param value The value to put in the array.
     * @return The old value.
     */
    public long put(long index, long value) {
        if (index < 0 || value < 0) {
            throw new IllegalArgumentException();
        }
        long oldValue;
        if (index < numColumns) {
            // Get old value
            oldValue = data[0][(int) index];
            // Set new value
            data[0][(int) index] = value;
            // If old value was missing, increment the size
            if (oldValue == -1) {
                ++size;
            }
            // Set lastIndex 
            if (index > lastIndex) {
                lastIndex = index;
            }
            return oldValue;
        } else {
            // Calculate row number
            int rowNumber = (int) Math.min(index / numColumns, Integer.MAX_VALUE);
            // grow the number of rows
            if (rowNumber >= numRows) {
                // growArray doubles the table until it is large enough. With 100 rows, index
                // 250000 at 1000 columns is row 250, so the table grows to 400 rows.
                growArray(rowNumber + 1);
            }
            // Allocate the row if it does not exist
            if (data[rowNumber] == null) {
                // New rows are filled with -1 so that get and the size count treat untouched slots
                // as missing.
                data[rowNumber] = new long[numColumns];
                for (int i = 0; i < numColumns; i++) {
                    data[rowNumber][i] = -1;
                }
            }
            // Within the row the column is index % numColumns. For example, index 1234 with 1000
            // columns gives row 1, offset 234.
            int offset = (int) (index % numColumns);

            // Get old value
            oldValue = data[rowNumber][offset];
            // Set new value
            data[rowNumber][offset] = value;
            // If old value was missing, increment the size
            if (oldValue == -1) {
                ++size;
            }
            // Set lastIndex 
            if (index > lastIndex) {
                lastIndex = index;
            }
            return oldValue;
        }
    }
    
    /**
     * Grows the row table by doubling until it holds at least minRows rows.
     * 
     * @param minRows the minimum number of rows required.
     */
    private void growArray(int minRows) {
        int newSize = numRows;

        // grow by a 2x factor
        while (newSize < minRows) {
            // Doubling keeps the number of reallocations logarithmic in the largest index written.
            newSize = newSize * 2;
        }

        // copy the old array contents
        long[][] newData = new long[newSize][];
        // Only the row references are copied. Existing row arrays are shared, and new slots stay
        // null.
        System.arraycopy(data, 0, newData, 0, numRows);
        data = newData;
        numRows = newSize;
    }

    /**
     * Gets the last non-missing index that was set. If no elements have been set, returns -1.
     * @return The last non-missing index
     */
    public long lastIndex() {
        return lastIndex;
    }
    
    /**
     * Gets the size of the map (the number of non-missing indices).
     * @return The size.
     */
    public long size() {
        return size;
    }
}
