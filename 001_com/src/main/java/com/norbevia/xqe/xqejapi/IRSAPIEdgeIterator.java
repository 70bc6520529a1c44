package com.norbevia.xqe.xqejapi;

/**
 * allows access to a partial dataset
 */
public interface IRSAPIEdgeIterator
{
    public abstract boolean hasNext();         
    public abstract IRSAPIRow next();
    public abstract void reset();
    public abstract void release();
}
