/*
 * Wraps a source iterator of TupleValue and returns a fresh copy of each element from next().
 * hasNext and remove go straight to the source.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;

import java.util.Iterator;

/** 
 * This Iterator wraps a source iterator and duplicates the result of the sources iterator's
 * next() method.
 */
public class TupleValueDuplicatingIterator implements Iterator<TupleValue>
{
    private final Iterator<TupleValue> sourceIter;

    public TupleValueDuplicatingIterator(Iterator<TupleValue> sourceIterator)
    {
        sourceIter = sourceIterator;
    }

    public boolean hasNext()
    {
        return sourceIter.hasNext();
    }

    public TupleValue next()
    {
        TupleValue tv = sourceIter.next();

        IMember[] srcMembers = tv.getTuple().getMembers();
        // This is a new array holding the same member references, so reordering or replacing
        // members leaves the source tuple intact.
        IMember[] newTupleMembers = new IMember[srcMembers.length];

        System.arraycopy(srcMembers, 0, newTupleMembers, 0, srcMembers.length);

        // The cell value is swapped for the result of its copy(), cast back to IValue, and wrapped
        // in a new Cell.
        IValue newValue = (IValue) tv.getCell().getValue().copy();
        
        return new TupleValue(new Tuple(newTupleMembers, false), new Cell(newValue));        
    }

    public void remove()
    {
        sourceIter.remove();
    }
}
