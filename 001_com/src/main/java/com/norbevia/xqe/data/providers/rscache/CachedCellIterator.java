package com.norbevia.xqe.data.providers.rscache;

import com.norbevia.xqe.data.providers.rscache.accessors.ICellIteratorAccessor;
import com.norbevia.xqe.data.providers.rscache.accessors.IResultSetAccessor;
import com.norbevia.xqe.resultset.interfaces.ICell;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XScrollableCellIterator;

/**
 * CachedCellIterator is a wrapper around an IResultSetAccessor Cell Iterator Accessor that may be swapped out due to a
 * cache hole.
 * 
 * 
 */

public class CachedCellIterator extends XScrollableCellIterator
{
    private static final String OVERFLOW_ERROR = "Current ordinal overflows the integer limit";
    private final CachedResultSet resultSet;
    private ICellIteratorAccessor accessor;
    private final boolean scrollable;

    /**
     * Create a new instance of a CachedCellIterator that wraps around the underlying CellIterator managed by the
     * Accessor.
     * 
     * @param theResultSet - the owning cached result set
     * @param theAccessor - the cell iterator accessor to wrap
     * @param isScrollable - whether the iterator is scrollable
     * @param xDataContext - the data context
     * @param nodeId - unique identifier of this node within an XQR file
     * 
     */
    CachedCellIterator(CachedResultSet theResultSet, ICellIteratorAccessor theAccessor, boolean isScrollable,
            final XDataContext xDataContext, final Integer nodeId)
    {
        // The iterator registers itself with the result set at construction, so it must be
        // released to be unregistered.
        super(xDataContext, nodeId);
        scrollable = isScrollable;
        resultSet = theResultSet;
        accessor = theAccessor;
        resultSet.addCellIterator(this);
    }

    @Override
    public void release()
    {
        // Nested finally blocks make sure unregistering and the base release both run even if the
        // accessor release throws.
        try
        {
            try
            {
                if (accessor != null)
                {
                    accessor.release();
                    // Cleared so a second release call does not release the accessor twice.
                    accessor = null;
                }
            }
            finally
            {
                resultSet.removeCellIterator(this);
            }
        }
        finally
        {
            super.release();
        }
    }

    @Override
    public ICell nextImpl()
    {
        ICell cell = null;

        try
        {
            cell = accessor.next();
        }

        /**
         * If the cache is missing a value, trigger a repair such as swapping to a iterator backed by the real provider:
         */
        catch (IncompleteCacheException ex)
        {
            // The repair swaps a new accessor into every registered iterator, including this one,
            // so the retry reads from the replacement; a second failure propagates.
            resultSet.repairCacheHole();
            cell = accessor.next();
        }

        if (null == cell)
        {
            return null;
        }

        // Keeps the ordinal in step so a later accessor swap can resume at this position.
        currentOrdinal = cell.getOrdinal();

        // Ordinals are long but callers rely on them fitting in an int; above Integer.MAX_VALUE
        // this iterator fails instead.
        if (currentOrdinal > Integer.MAX_VALUE)
        {
            throw new IllegalStateException(OVERFLOW_ERROR);
        }
        return cell;
    }

    @Override
    public boolean hasNext()
    {
        try
        {
            return accessor.hasNext();
        }

        /**
         * If the cache is missing a value, trigger a repair such as swapping to a iterator backed by the real provider:
         */
        catch (IncompleteCacheException ex)
        {
            resultSet.repairCacheHole();
            return accessor.hasNext();
        }
    }

    @Override
    public boolean absolute(long index)
    {
        boolean result = false;
        try
        {
            result = accessor.absolute(index);
        }
        /**
         * If the cache is missing a value, trigger a repair such as swapping to a iterator backed by the real provider:
         */
        catch (IncompleteCacheException ex)
        {
            resultSet.repairCacheHole();
            result = accessor.absolute(index);
        }

        // The ordinal moves only on success, so a failed absolute leaves the previous position for
        // later swaps.
        if (result)
        {
            currentOrdinal = index;
        }

        if (currentOrdinal > Integer.MAX_VALUE)
        {
            throw new IllegalStateException(OVERFLOW_ERROR);
        }
        return result;
    }

    @Override
    public ICell byOrdinal(long ordinal)
    {
        ICell cell = null;
        try
        {
            cell = accessor.byOrdinal(ordinal);
        }

        catch (IncompleteCacheException ex)
        {
            resultSet.repairCacheHole();
            cell = accessor.byOrdinal(ordinal);
        }

        if (null == cell)
        {
            return null;
        }

        return cell;
    }

    @Override
    public ICell current()
    {
        return accessor.current();
    }

    @Override
    public boolean reset()
    {
        // Not guarded against cache holes, unlike next and absolute, so an
        // IncompleteCacheException propagates from here.
        boolean result = accessor.reset();

        if (result)
        {
            currentOrdinal = 0;
        }

        return result;
    }

    /**
     * Only forward movement is supported.
     */
    @Override
    public boolean hasPrevious()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ICell previous()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Replaces the wrapped accessor with one from the given result set accessor and moves it to the current ordinal.
     */
    void swapAccessor(final IResultSetAccessor rsAccessor)
    {
        final ICellIteratorAccessor oldAccessor = accessor;
        try
        {
            // The new accessor starts at the beginning and has to be moved to currentOrdinal to
            // keep the position, as the result set contract requires.
            accessor = rsAccessor.getCellIterator(scrollable);
            if (!scrollable)
            {
                // Starting at -1 lets an iterator at ordinal 0 read its first cell; reading stops
                // at the first cell whose ordinal reaches currentOrdinal, or when data runs out.
                long ord = -1;
                while (ord < this.currentOrdinal)
                {
                    final ICell c = accessor.next();
                    if (null == c)
                    {
                        break;
                    }
                    ord = c.getOrdinal();
                }
            }
            else
            {
                accessor.absolute(this.currentOrdinal);
            }
        }
        finally
        {
            // The old accessor is released even if creating or positioning the new one fails.
            oldAccessor.release();
        }
    }
}
