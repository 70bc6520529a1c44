/*
 * A query result with no rows: the list form is a new empty list each time, iteration returns
 * without calling the callback, and release has nothing to free.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5;

import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIRowCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an empty query result
 *
 */
public class EmptyV5QueryResult extends RSAPIQueryResult
{
    /**
     * Constructor for EmptyV5QueryResult
     *
     */
    public EmptyV5QueryResult()
    {
        super(null, null);
    }
 

    public <T> List<T> toList(Class<T> elementType)
    {
        return new ArrayList<T>();
    }
    /**
     * Unlike the one-argument form, this indexed form is unsupported and throws for any index.
     */
    public <T> List<T> toList(Class<T> elementType, int index)
    {
        throw new UnsupportedOperationException();
    }
    public void release()
    {
    }
    /**
     * Callers that count rows through the callback see zero.
     */
    public void iterateResult(RSAPIRowCallback callback)
    {
    }
}
