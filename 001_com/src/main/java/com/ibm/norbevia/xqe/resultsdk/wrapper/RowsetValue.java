package com.ibm.norbevia.xqe.resultsdk.wrapper;

/**
 * A small class used to keep track of the values that belong to a rowset.
 * These consist of the indexes to the row values and a flag to indicate
 * whether a row should be returned.
 */
class RowsetValue
{
  private int[] mColumns = null;
  /**
   * A new rowset value returns its row until it is marked as a repeat of an existing control break
   * or as already consumed.
   */
  private boolean mReturnRow = true;

  int[] getColumns()
  {
    return mColumns;
  }

  void addColumn(int column)
  {
    if (mColumns == null)
     {
      mColumns = new int[1];
      mColumns[0] = column;
    }
    else
    {
      // The array grows by exactly one per call, so adding n columns copies O(n^2) elements in
      // total; rowsets hold few columns.
      int[] columns = new int[mColumns.length + 1];
      for(int i = 0; i < mColumns.length; i++)
        columns[i] = mColumns[i];
      columns[mColumns.length] = column;
      mColumns = columns;
    }
  }

  boolean returnRow()
  {
    return mReturnRow;
  }

  void setReturnRow(boolean returnRow)
  {
    mReturnRow = returnRow;
  }
}
