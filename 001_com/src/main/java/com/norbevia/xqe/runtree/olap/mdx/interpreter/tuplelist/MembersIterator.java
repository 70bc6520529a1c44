/*
 * Walks a tuple iterator's positions and returns each tuple's members as a new array. It reads
 * through the source iterator's member fetch and then advances it, so both share one position.
 */
package com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist;

import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.resultset.interfaces.IIterator;

import java.util.Iterator;

public class MembersIterator implements IIterator, Iterator<IMember[]> {

    private final TupleIterator sourceItr;

    public MembersIterator(ITupleIterator itr) {
        // The cast throws ClassCastException for any ITupleIterator that is not a TupleIterator.
        sourceItr = (TupleIterator) itr;
    }

    @Override
    public long getIndex() {
        return sourceItr.getIndex();
    }

    @Override
    public boolean hasNext() {
        return sourceItr.hasNext();
    }

    @Override
    public IMember[] next() {
        if (!hasNext()) {
            // At the end this returns null instead of throwing NoSuchElementException.
            return null;
        }
        sourceItr.checkForCancelRequest();

        IMember[] members = new IMember[sourceItr.parent().width()];

        sourceItr.fetchMembers(sourceItr.getIndex(), members, 0);

        sourceItr.advanceIterator();

        return members;
    }

    @Override
    public void remove() {
        throw new java.lang.UnsupportedOperationException();
    }

    @Override
    public void release() {
    }
}
