/*
 * Serves a cube query result from cached data. initialize borrows cached result set data from the
 * cache manager, retrying once with a security context if one is required, and wraps the data in
 * an accessor. Axis and cell iterators are built on that accessor and registered here. When an
 * iterator finds a gap in the cache, repairCacheHole queries the real provider, installs an
 * accessor over both the cached data and the live result, and moves every registered iterator onto
 * it. Release closes any iterators still registered, returns the cached data to its pool and
 * releases the accessor. initialize must succeed before the accessor-backed methods are used,
 * since they dereference the accessor.
 */
package com.norbevia.xqe.data.providers.rscache;

import com.norbevia.xqe.cache.ICaching;
import com.norbevia.xqe.data.providers.connection.parameters.MissingSecurityContextException;
import com.norbevia.xqe.data.providers.connection.parameters.ModelPathParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.rscache.accessors.IResultSetAccessor;
import com.norbevia.xqe.data.providers.rscache.accessors.real.RealResultSetAccessor;
import com.norbevia.xqe.data.providers.rscache.pool.CachingProviderParameter;
import com.norbevia.xqe.data.providers.rscache.pool.CubeRevisionParameter;
import com.norbevia.xqe.data.providers.rscache.pool.MDXParameter;
import com.norbevia.xqe.data.providers.rscache.pool.RSCacheSelector;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.resultsets.md.CacheHints;
import com.norbevia.xqe.resultsets.md.XCellIterator;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.XResultSetBase;
import com.norbevia.xqe.runtree.XScrollableCellIterator;
import com.norbevia.xqe.runtree.XScrollableIterator;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.LinkedStack;

import java.util.LinkedList;
import java.util.List;

/**
 * Represents a result set read from the result set cache. When the cache is missing data, the result set swaps to
 * accessors backed by the real provider.
 * <P>
 * CachedResultSet adheres to the following contract:
 * <ol>
 * <li>Iterators returned by CachedResultSets against the same edge are non-interfering. Therefore each must have a
 * private cursor.
 * <li>Swapping an accessor should not reset the current ordinal (may be done inside a next, byOrdinal or absolute)
 * </ol>
 * 
 */

public final class CachedResultSet extends XResultSetBase implements ICubeResultSet, ICaching
{
    private final CachingProvider cachingProvider;
    private final MDXQueryArguments queryArguments;
    /**
     * Set by initialize, replaced by repairCacheHole and cleared by releaseImpl, so it is null
     * before a successful initialize and after release.
     */
    private IResultSetAccessor accessor;
    /**
     * Becomes true only after a repair has swapped in a real-provider accessor without throwing.
     */
    private boolean wasRepaired = false;
    /**
     * Cell iterators add themselves here in their constructor and remove themselves on release;
     * repairCacheHole walks these lists to move every open iterator onto a new accessor.
     */
    private final List<CachedCellIterator> cellIterators = new LinkedList<CachedCellIterator>();
    private final List<CachedEdgeIterator> edgeIterators = new LinkedList<CachedEdgeIterator>();

    /**
     * Create a new CachedResultSet instance.
     */
    CachedResultSet(final XDataContext xDataContext, final CachingProvider theCachingProvider,
            final MDXQueryArguments theQueryArguments)
    {
        super(xDataContext, xDataContext.getNodeId());
        this.cachingProvider = theCachingProvider;
        this.queryArguments = theQueryArguments;
    }

    /**
     * Returns true once an accessor exists; every failure path calls release and rethrows, so this
     * never returns false.
     */
    boolean initialize()
    {
        boolean success = false;
        final XDataContext xDataContext = getDataContext();

        try
        {
            // The connection parameters are copied into cache parameters, and the caching provider
            // itself is added so the cache side can reach it.
            final ConnectionParameters connParams = cachingProvider.createConnectionParameters(
                    (ExecutionEnvironment) xDataContext.getEnvironment(), queryArguments);
            final ConnectionParameters cacheParams = createCacheParameters(connParams, xDataContext, cachingProvider,
                    queryArguments);
            cacheParams.put(new CachingProviderParameter(cachingProvider));
            final String providerType = queryArguments.getDataSource().getType();

            // The first borrow uses a selector built with no security context.
            final IConnectionSelector selector = cachingProvider.getConnectionSelector(providerType, null);

            // borrows result set data from the result set cache manager
            final XQELogger poolLogger = RSCacheLog.getPoolLogger();
            if (poolLogger.isOn(LogLevel.INFO))
            {
                poolLogger.log(LogLevel.INFO, "Borrowing ResultSetData with parameters: " + cacheParams);
            }
            ResultSetData data = null;
            try
            {
                data = ResultSetCacheManager.getInstance().borrowResultSetData(cachingProvider.getProviderInstanceName(),
                                                                               cacheParams, new RSCacheSelector(selector));
            }
            catch (final MissingSecurityContextException e)
            {
                // A security context is looked up only when the cache reports one missing; with
                // one found, the borrow is retried once with a selector built from it, and a
                // second failure propagates. With none found, the original exception is rethrown.
                final Object securityContext = cachingProvider.getSecurityContext(connParams);
                if ((securityContext != null))
                {
                    final IConnectionSelector newSelector = cachingProvider.getConnectionSelector(providerType,
                                                                                                 securityContext);
                    if (poolLogger.isOn(LogLevel.INFO))
                    {
                        poolLogger.log(LogLevel.INFO, "Retry borrowing with security context: " + securityContext);
                    }
                    data = ResultSetCacheManager.getInstance().borrowResultSetData(
                            cachingProvider.getProviderInstanceName(), cacheParams, new RSCacheSelector(newSelector));
                }
                else
                {
                    throw e;
                }
            }

            final ResultSetData thisData = data;
            try
            {
                accessor = data.createResultSetAccessor(cachingProvider, xDataContext, queryArguments);
                success = true;
            }
            catch (final RuntimeException ex)
            {
                final XQELogger dataLogger = RSCacheLog.getDataLogger();
                if (dataLogger.isOn(LogLevel.ERROR))
                {
                    dataLogger.log(LogLevel.ERROR, ex);
                }

                // No accessor holds the borrowed data yet, so releaseImpl would not return it; it
                // is sent back to the pool here before rethrowing.
                thisData.returnToPool();
                release();
                throw ex;
            }
        }
        finally
        {
            // Covers failures before accessor creation, such as building parameters or borrowing,
            // so partly built state is released.
            if (!success)
            {
                release();
            }
        }
        return success;
    }

    /**
     * Works on a duplicate so the connection parameters stay unchanged. It adds the MDX text, run
     * locale, cube revision and, when the referenced cube has a metadata connection, its model
     * path; these extra values are what the cached data is borrowed by.
     */
    private ConnectionParameters createCacheParameters(final ConnectionParameters params,
                                                       final XDataContext xDataContext,
                                                       final CachingProvider theCachingProvider,
                                                       final MDXQueryArguments theQueryArguments)
    {
        final ConnectionParameters ans = params.duplicate();
        final String mdx = theQueryArguments.getMDXText();
        final MDXParameter mdxParameter = new MDXParameter(mdx);
        final RunLocaleParameter runLocaleParameter = new RunLocaleParameter(theQueryArguments.getRunLocale(), true);

        final CubeRevisionParameter revParameter = theCachingProvider.getCubeRevision(
                (ExecutionEnvironment) xDataContext.getEnvironment(), params, theQueryArguments);

        ans.put(mdxParameter);
        ans.put(runLocaleParameter);
        ans.put(revParameter);

        final MetadataConnection connection = theQueryArguments.getMDXQuery().getReferencedCube().getConnection();
        if (connection != null) {
            final ModelPathParameter modelPathParameter = new ModelPathParameter(connection.getModelPath());

            ans.put(modelPathParameter);
        }

        // called for its effect on the cache parameters; the returned context is not needed here
        theCachingProvider.getSecurityContext(ans);

        return ans;

    }

    /**
     * Runs the same query arguments against the underlying provider; used by repairCacheHole.
     */
    ICubeResultSet queryRealProvider()
    {
        return cachingProvider.queryRealProvider(getDataContext(), queryArguments);
    }

    void addCellIterator(final CachedCellIterator cellIter)
    {
        cellIterators.add(cellIter);
    }

    void removeCellIterator(final CachedCellIterator cellIter)
    {
        cellIterators.remove(cellIter);
    }

    void addEdgeIterator(final CachedEdgeIterator edgeIter)
    {
        edgeIterators.add(edgeIter);
    }

    void removeEdgeIterator(final CachedEdgeIterator edgeIter)
    {
        edgeIterators.remove(edgeIter);
    }

    /**
     * Each call wraps a new edge iterator from the accessor, so iterators over the same edge keep
     * separate cursors as the contract requires.
     */
    @Override
    public XIterator getAxisIterator(final int edgeNo)
    {
        final XIterator iter = new CachedEdgeIterator(this, accessor.getEdgeIterator(edgeNo), getDataContext(), nodeId);
        iter.setEdgeNumber(edgeNo);

        return iter;
    }

    @Override
    public XScrollableIterator getScrollableAxisIterator(int edgeNo)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Builds a non-scrollable iterator; in swapAccessor such an iterator moves to its position by
     * calling next until it reaches its current ordinal.
     */
    @Override
    public XCellIterator getCellIterator()
    {
        return new CachedCellIterator(this, accessor.getCellIterator(false), false, getDataContext(), nodeId);
    }

    @Override
    public XScrollableCellIterator getScrollableCellIterator()
    {
        // Builds a scrollable iterator, which swapAccessor moves to its position in one absolute
        // call.
        return new CachedCellIterator(this, accessor.getCellIterator(true), true, getDataContext(), nodeId);
    }

    @Override
    public int getNumAxes()
    {
        return accessor.getNumEdges();
    }

    @Override
    public ITuple getSlicer()
    {
        return accessor.getSlicer();
    }

    @Override
    public IDimension[] getDimensions(int edgeNo)
    {
        return accessor.getDimensions(edgeNo);
    }
    
    @Override
    
    public long getAxisSize(final int edgeNo)
    {
        return accessor.getAxisSize(edgeNo);
    }

    @Override
    public int getNumTabularMeasures()
    {
        return 0;
    }

    @Override
    public int getNumDataItemForSummary(final int rowsetId)
    {
        return 0;
    }

    /**
     * Iterates over array copies because each iterator's release removes it from the list being
     * walked, which would otherwise change the list during the loop. A WARN is logged for every
     * iterator still open.
     */
    @Override
    protected void releaseImpl()
    {
        try
        {
            final XQELogger dataLogger = RSCacheLog.getDataLogger();

            final CachedCellIterator[] openCellIters = cellIterators.toArray(new CachedCellIterator[0]);

            for (final CachedCellIterator iter : openCellIters)
            {
                dataLogger.log(LogLevel.WARN, "Detected an unreleased CachedCellIterator.");
                iter.release();
            }

            cellIterators.clear();

            final CachedEdgeIterator[] openEdgeIters = edgeIterators.toArray(new CachedEdgeIterator[0]);

            for (final CachedEdgeIterator iter : openEdgeIters)
            {
                dataLogger.log(LogLevel.WARN, "Detected an unreleased CachedEdgeIterator.");
                iter.release();
            }

            edgeIterators.clear();
        }
        finally
        {
            // Runs in finally so the cached data goes back to its pool even if an iterator's
            // release throws. The data is fetched through the accessor before the accessor is
            // released.
            if (accessor != null)
            {
                accessor.getCachedData().returnToPool();
                accessor.release();
                // Cleared so a later call skips returning the data a second time.
                accessor = null;
            }
        }
    }

    @Override
    public boolean isCaching()
    {
        return true;
    }

    @Override
    public void optimizeCache(final LinkedStack<CacheHints> hints)
    {
    }

    public boolean wasRepaired()
    {
        return wasRepaired;
    }

    /**
     * Counts the hole, queries the real provider and builds an accessor that combines the old
     * accessor's cached data with the live result. Every registered cell and edge iterator then
     * swaps onto it at its current ordinal. For example, a non-scrollable cell iterator at ordinal
     * 5 calls next on the new accessor until it reads a cell whose ordinal is 5 or higher. The old
     * accessor is released in finally whether or not the swap succeeds. The new accessor is
     * returned so callers can keep using it.
     */
    IResultSetAccessor repairCacheHole()
    {
        final XQELogger logger = RSCacheLog.getDataLogger();
        if (logger.isOn(LogLevel.INFO))
        {
            logger.log(LogLevel.INFO,
                    "Repairing a cache hole for a CachedResultSet with arguments " + queryArguments);
        }

        RSCacheMetrics.getCacheHoleCount().increment();
        final IResultSetAccessor oldAccessor = accessor;

        try
        {
            final ICubeResultSet rs = queryRealProvider();
            accessor = new RealResultSetAccessor(oldAccessor.getCachedData(), rs);

            for (final CachedCellIterator iter : cellIterators)
            {
                iter.swapAccessor(accessor);
            }

            for (final CachedEdgeIterator iter : edgeIterators)
            {
                iter.swapAccessor(accessor);
            }
        }
        finally
        {
            oldAccessor.release();
        }
        wasRepaired = true;

        return accessor;
    }
}
