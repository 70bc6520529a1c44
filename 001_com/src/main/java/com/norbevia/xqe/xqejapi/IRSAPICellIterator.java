package com.norbevia.xqe.xqejapi;

/**
 * allows access to a partial dataset
 */
public interface IRSAPICellIterator
{
    public boolean hasNext();      
    public IRSAPICell next();
    public void reset();
    public void release();
}
