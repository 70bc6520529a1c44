/*
 * Checks that copying a cell holding the string North with ordinal 3 keeps both its value and its
 * ordinal, which is read as a long.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Mends of Cell. */
class CellMendsTest
{
  @Test
  void copiesAStringCell()
  {
    Cell copy = (Cell) new Cell("North", 3, false).copy();

    assertEquals("North", copy.getObjectValue());
    assertEquals(3L, copy.getOrdinal());
  }
}
