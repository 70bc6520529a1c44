/*
 * Flattens an iterator whose elements are single cells or groups of cells, held in a TreeSet or an
 * Iterator, into a stream of cells. The field next keeps an unfinished group's iterator between
 * calls, so hasNext returns true while a group still has cells even if the inner iterator is done.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.pipeline;

import com.norbevia.xqe.resultset.interfaces.ICell;

import java.util.Iterator;
import java.util.TreeSet;

public class ObjectToCellIterator implements Iterator<ICell> {

    Iterator<Object> innerIterator;

    Object next;

    public ObjectToCellIterator(Iterator<Object> source) {
        this.innerIterator = source;
    }

    @Override
    public boolean hasNext() {
        if (next != null) {
            return true;
        }
        return innerIterator.hasNext();
    }

    @Override
    public ICell next() {
        if (next == null) {
            next = innerIterator.next();
        }

        if (next instanceof ICell) {
            ICell nextCell = (ICell)next;
            next = null;
            return nextCell;
        } else if (next instanceof TreeSet) {
        	next = ((TreeSet)next).iterator();
        }
        
        if (next instanceof Iterator) {
            ICell nextCell = (ICell)((Iterator)next).next();
            // Clears next once the group is drained, so the following call pulls a fresh element
            // from the inner iterator.
            if (!((Iterator)next).hasNext()) {
                next = null;
            }
            return nextCell;
        }
        // Any other element type yields null instead of an exception.
        return null;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Cannot call remove on ObjectToCellIterator.");
    }
}
