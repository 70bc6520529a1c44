package com.norbevia.xqe.data.providers.rscache;

import com.norbevia.xqe.data.providers.rscache.accessors.IEdgeIteratorAccessor;
import com.norbevia.xqe.data.providers.rscache.accessors.IResultSetAccessor;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;

/**
 * Cached edge iterator that reads its data through an accessor onto the
 * cached cube result set.
 * 
 */
public class CachedEdgeIterator extends XIterator
{
    /**
     * Same lifecycle and cache-hole handling as CachedCellIterator, except that position is
     * counted by index rather than by ordinal.
     */
    private final CachedResultSet resultSet;
    private IEdgeIteratorAccessor accessor;

    /**
     * Constructor.
     * 
     * @param rs The cached result set, used to report cache holes.
     * @param acc The edge iterator accessor.
     * @param xDataContext the data context to resolve parameter and variable
     *            references.
     * @param theNodeId - Query model node id.
     */
    CachedEdgeIterator(CachedResultSet rs,
                       IEdgeIteratorAccessor acc,
                       XDataContext xDataContext,
                       Integer theNodeId)
    {
        super(xDataContext, theNodeId);
        this.resultSet = rs;
        this.accessor = acc;

        // Registration lets the result set swap or release this iterator.
        rs.addEdgeIterator(this);
    }

    /** {@inheritDoc} */
    @Override
    public void release()
    {
        try
        {
            try
            {
                if (this.accessor != null)
                {
                    this.accessor.release();
                    this.accessor = null;
                }
            }
            finally
            {
                this.resultSet.removeEdgeIterator(this);
            }
        }
        finally
        {
            super.release();
        }
    }

    /** {@inheritDoc} */
    public Object nextImpl()
    {
        Object obj = null;
        try
        {
            obj = this.accessor.next();
        }
        catch (IncompleteCacheException ex)
        {
            this.resultSet.repairCacheHole();
            obj = this.accessor.next();
        }

        if (obj == null)
        {
            return null;
        }

        // currentIndex counts the members returned so far, so swapAccessor can skip back to the
        // same place.
        this.currentIndex++;
        if (this.currentIndex > Integer.MAX_VALUE)
        {
            throw new IllegalStateException("Current ordinal overflows the integer limit");
        }
        return obj;
    }

    /**
     * Swaps in the accessor from the given result set.
     * 
     * @param rsAccessor the new result set accessor.
     */
    void swapAccessor(IResultSetAccessor rsAccessor)
    {
        IEdgeIteratorAccessor oldAccessor = this.accessor;
        try
        {
            this.accessor = rsAccessor.getEdgeIterator(getEdgeNumber());

            // Reads currentIndex + 1 members from the new accessor: the loop starts at -1, and 3
            // members read before means 3 are skipped again. An exhausted accessor stops the
            // replay early.
            for (long idx = -1; idx < this.currentIndex; idx++)
            {
                Object obj = this.accessor.next();
                if (null == obj)
                {
                    break;
                }
            }
        }
        finally
        {
            // The old accessor is released even if replay fails.
            oldAccessor.release();
        }
    }
}
