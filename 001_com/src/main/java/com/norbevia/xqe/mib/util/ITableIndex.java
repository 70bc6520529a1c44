package com.norbevia.xqe.mib.util;

/**
 * Interface representation of a table index.
 */
public interface ITableIndex {
  
  /**
   * Get the size of the table.
   * @return
   *    Number of rows in the index.
   */
  public int getTableSize();

  /**
   * Retrieval an element by row id.
   * @param index
   *    The unique id (row id) to get the value at.
   * @return
   *    The table entry at the given row.
   */
  public IXqeIndexedTableEntry getTableEntry(int index);
  
}
