package com.norbevia.xqe.util;

/**
 * This class is an implementation of an array to hold more elements than a single 
 * Java array.
 * <br>
 * The initial number of rows and the length of each row can be specified.
 * The main array doubles in size as required.
 */
public final class BigArray {

  /**
   *                           GLOSSARY
   *                           --------
   * row         - the main array is an array of rows. The length is numRows.
   * column      - an element within a row. Each row holds numColumns elements.
   */
  
  // default for initial size of the main array
  private static final int DEFAULT_NUM_ROWS = 100;

  // default for the size of each row
  private static final int DEFAULT_NUM_COLUMNS = 1000;

  // Current size of the main array
  private int numRows;

  // Size of each row
  private final int numColumns;

  /**
   * Row 0 is allocated up front. Other rows are allocated lazily, the first time they are written.
   */
  private Object[][] data;

  // maximum index used ... 0 origin
  private long lastIndex = -1;

  private long size = 0l;

  public BigArray() {
    this(DEFAULT_NUM_ROWS, DEFAULT_NUM_COLUMNS);
  }

  public BigArray(final int initialRows, final int columns) {
    if (initialRows < 1 || columns < 1) {
      throw new IllegalArgumentException();
    }
    this.numRows = initialRows;
    this.numColumns = columns;
    this.data = new Object[this.numRows][];
    this.data[0] = new Object[this.numColumns];
  }

  public Object get(final long index) {
    if (index < 0) {
      throw new IllegalArgumentException();
    }
    // Fast path for row 0, which always exists. An index past the grown rows, or in a row never
    // written, reads as null.
    if (index < this.numColumns) {
      return this.data[0][(int) index];
    }
    // With 1000 columns, index 2500 maps to row 2, offset 500.
    final int rowNumber = (int) (index / this.numColumns);
    if (rowNumber >= this.numRows) {
      return null;
    }
    if (this.data[rowNumber] == null) {
      return null;
    }
    final int offset = (int) (index % this.numColumns);
    return this.data[rowNumber][offset];
  }

  public Object put(final long index, final Object value) {
    // Nulls are rejected so that a null slot always means empty, which keeps size as the count of
    // occupied slots.
    if (index < 0 || value == null) {
      throw new IllegalArgumentException();
    }

    if (index < this.numColumns) {

      Object oldValue = this.data[0][(int) index];
      this.data[0][(int) index] = value;

      // Overwriting an existing value leaves size unchanged.
      if (oldValue == null) {
        this.size++;
      }
      
      if (index > this.lastIndex) {
        this.lastIndex = index;
      }

      return oldValue;
    }
    // The cast to int overflows when index / numColumns exceeds Integer.MAX_VALUE.
    final int rowNumber = (int) (index / this.numColumns);
    if (rowNumber >= this.numRows) {
      growArray(rowNumber + 1);
    }
    if (this.data[rowNumber] == null) {
      this.data[rowNumber] = new Object[this.numColumns];
    }
    final int offset = (int) (index % this.numColumns);
    Object oldValue = this.data[rowNumber][offset];
    this.data[rowNumber][offset] = value;

    if (oldValue == null) {
      this.size++;
    }
    
    if (index > this.lastIndex) {
      this.lastIndex = index;
    }

    return oldValue;
  }

  private void growArray(final int minRows) {
    int newSize = this.numRows;
    // Doubling from 100 rows to reach row 450 gives 800 rows.
    while (newSize < minRows) {
      newSize = 2 * newSize;
    }
    final Object[][] newData = new Object[newSize][];
    System.arraycopy(this.data, 0, newData, 0, this.numRows);

    // Only the row references are copied; the arrays holding the data
    // are not copied or moved.

    this.data = newData;
    this.numRows = newSize;
  }

  public long lastIndex() {
    return this.lastIndex;
  }

  public long size() {
    return this.size;
  }

  public boolean isEmpty() {
    return this.size == 0;
  }

  /**
   * lastIndex is never lowered, and values cannot be null, so this returns the value at the
   * highest index ever written.
   */
  public Object lastNonNull() {
    if (this.lastIndex == -1) {
      return null;
    }
    return get(this.lastIndex);
  }

}
