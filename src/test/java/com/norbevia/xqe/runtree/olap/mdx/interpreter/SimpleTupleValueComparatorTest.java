/*
 * Sorts cells holding 2L, 10.5 and 3L with SimpleTupleValueComparator and checks the order of
 * their ordinals.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.ibm.icu.text.Collator;

/** Sorting cells by value, as Order does, where whole and fractional numbers meet. */
class SimpleTupleValueComparatorTest
{
  @Test
  void sortsLongsAmongDoublesByNumber()
  {
    List<Cell> cells = new ArrayList<>(Arrays.asList(new Cell(Long.valueOf(2), 0, false),
        new Cell(Double.valueOf(10.5), 1, false), new Cell(Long.valueOf(3), 2, false)));

    cells.sort(new SimpleTupleValueComparator(Collator.getInstance(), false, NullBehavior.ZERO));

    // The expected ordinals 1, 2, 0 put 10.5, then 3, then 2: largest first by number. A text
    // comparison would give neither this nor its reverse.
    assertEquals(Arrays.asList(1L, 2L, 0L), Arrays.asList(cells.get(0).getOrdinal(), cells.get(1).getOrdinal(),
        cells.get(2).getOrdinal()));
  }
}
