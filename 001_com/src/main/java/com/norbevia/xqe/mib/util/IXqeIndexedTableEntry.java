package com.norbevia.xqe.mib.util;

/**
 * Entries returned by ITableIndex.getTableEntry expose their own row id through index().
 */
public interface IXqeIndexedTableEntry {
 
  /**
   * Index identifying this entry in its table.
   * @return
   * The integer index of this entry.
   */
  public int index();
}
