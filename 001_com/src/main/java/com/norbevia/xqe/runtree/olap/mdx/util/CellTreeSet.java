package com.norbevia.xqe.runtree.olap.mdx.util;

import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * <p> 
 * CellTreeSet is used to store all of the Cells for a result set axis.  
 * It prevents filling up the entire axis with defaultValue cells in the common 
 * case where a measures axis is empty and the value is NullValue.
 *
 * This is done by only storing regular data cells in this structure and not
 * storing any defaultValue cells (ResultSet copies do not copy cells with defaultValue
 * values).  However, to meet the ISet contract, methods size() and iterator() 
 * behave as if this TreeSet contains a defaultValue cell for every ordinal.
 * If defaultValue is null, then the methods are passed through to the super implementation
 * and treated as normally.
 * 
 */

public class CellTreeSet extends TreeSet<Cell> {
    private static final long serialVersionUID = 1L;
    private long maxOrdinal;
    private Object defaultValue = null;

    public CellTreeSet(Object defValue, long maxOrd) {
        super();
        this.defaultValue = defValue;
        this.maxOrdinal = maxOrd;
    }

    @Override
    public Iterator<Cell> iterator() {
        Iterator<Cell> valueIter = super.iterator();
        if (defaultValue == null) {
            return valueIter;
        }
        else {
            return new CellTreeSetIterator (valueIter);
        }
    }

    @Override
    public int size() {
        // With a default value, size counts every ordinal, not just the stored cells. For example,
        // maxOrd 9 gives 10 whatever is stored. The cast to int truncates when maxOrdinal + 1
        // exceeds Integer.MAX_VALUE.
        if (defaultValue == null) {
            return super.size();
        } else {
            // if defaultValue is set, then assume there is a cell for every ordinal
            return (int) (maxOrdinal + 1);
        }
    }

    // Iterator class used in iterator() above
    class CellTreeSetIterator implements Iterator<Cell> {
        private Iterator<Cell> valueIterator;
        private long nextOrdinal = 0;
        Cell nextValueCell = null;
        
        CellTreeSetIterator (Iterator<Cell> treeSetIter) {
            this.valueIterator = treeSetIter;
            // The first stored cell is fetched ahead so next can compare its ordinal with the
            // current position.
            if (valueIterator.hasNext()) {
                nextValueCell = valueIterator.next();
            }
        }

        public boolean hasNext() {
            if (defaultValue == null) {
                return valueIterator.hasNext();
            } else {
                // Stored cells still waiting, or ordinals up to maxOrdinal still left, both count
                // as more to come. This assumes stored ordinals stay within 0..maxOrdinal.
                boolean hasValueOrd = valueIterator.hasNext();
                if (hasValueOrd) {
                    return true;
                } else {
                    return (nextOrdinal <= maxOrdinal);
                }
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }

        /**
         * Merges the stored cells, ordered by the TreeSet, with synthesized default cells for the
         * gaps, walking ordinals 0..maxOrdinal. For example, stored ordinals {2} with maxOrd 3
         * yield default 0, default 1, stored 2, default 3.
         */
        public Cell next() {
            if (defaultValue == null) {
                return valueIterator.next();
            } else {
                Cell retCell = null;

                if (nextValueCell == null) {
                    // No more non-null cells, so just return new defaultValue cells
                    if (nextOrdinal <= maxOrdinal) {
                        // Once the stored cells are used up, gaps are filled with new default
                        // cells; after maxOrdinal this returns null instead of throwing.
                        retCell = new Cell(defaultValue, nextOrdinal, false);
                        nextOrdinal++;
                    }
                    return retCell;
                } else if (nextOrdinal < nextValueCell.getOrdinal()) {
                    // Next ordinal is lower than the lowest ordinal stored in TreeSet
                    retCell = new Cell(defaultValue, nextOrdinal, false);
                } else if (nextOrdinal == nextValueCell.getOrdinal()) {
                    // Next ordinal matches the ordinal of the next cell stored in the TreeSet
                    retCell = nextValueCell;
                    if (valueIterator.hasNext()) {
                        nextValueCell = valueIterator.next();
                    } else {
                        nextValueCell = null;
                    }
                } 
                // The position advances once per call whichever branch produced the cell.
                nextOrdinal++;
                return retCell;
            }
        }
    }
}
