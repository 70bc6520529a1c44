package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.rsapi.RSAPIResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SetSelections;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryResult;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.primitive.HashMapObjectInt;

import java.util.List;

/**
 * Implementation of TupleValue iterator, allows us to execute the query to the datasource when the
 * iterator is first used.
 */
public class QueryExecutionTupleValueIterator extends ROLAPQueryStrategy.TupleValueIterator
{
    /**
     * List shared with the caller; executing the query may append a result set to it.
     */
    private final List<RSAPIResultSet> rsApiResultSetsToRelease;
    private final ROLAPQueryStrategy queryStrategy;
    private final SetSelections setToFetch;

    /** The resultset held to release when the records run out. */
    private RSAPIResultSet myRsApiResultSet = null;
    /** Have we gone through run query? */
    private boolean haveRunQuery = false;
    /** Have we done close? */
    private boolean hasDoneClose = false;

    /**
     * Creates a QueryExecutionTupleValueIterator using the Query to get the data to iterate through.
     *
     * @param hierToIndexMap a map of hierarchy names to the index used by the Tuples in the
     *  query which this TupleValueIterator will return.
     * @param queryObj the query to iterate through.
     * @param resultSet the result set passed on to the base iterator.
     * @param metrics the record of query metrics to be updated for this query.
     * @param internallyManageNotifyStartAndEnd passed on to the base iterator.
     * @param theRsApiResultSetsToRelease list of RSAPIResultSet which
     *  need to be released once all iteration is complete.
     * @param theQueryStrategy the query strategy that we use to execute a query.
     * @param theSetToFetch the set to fetch.
     */
    public QueryExecutionTupleValueIterator(HashMapObjectInt<String> hierToIndexMap,
                                            ROLAPQuery queryObj,
                                            IResultSet resultSet,
                                            ROLAPQueryExecuteMetrics metrics,
                                            boolean internallyManageNotifyStartAndEnd,
                                            List<RSAPIResultSet> theRsApiResultSetsToRelease,
                                            ROLAPQueryStrategy theQueryStrategy,
                                            SetSelections theSetToFetch)
    {
        super(hierToIndexMap, queryObj, resultSet, metrics, internallyManageNotifyStartAndEnd);
        setToFetch = theSetToFetch;
        rsApiResultSetsToRelease = theRsApiResultSetsToRelease;
        queryStrategy = theQueryStrategy;
    }

    @Override
    public boolean hasNext()
    {
        // The query runs lazily on the first hasNext or next call, whichever comes first.
        if (!haveRunQuery)
        {
            haveRunQuery = true;
            runQuery();
        }
        boolean hasNextResponse = super.hasNext();
        // The close and release happen only once, on the first false result, even though hasNext
        // may be called again.
        if (!hasNextResponse && !hasDoneClose)
        {
            close();
            if (myRsApiResultSet != null)
            {
                // Only the result set this query appended is released; others in the shared list
                // belong to other queries.
                myRsApiResultSet.release();
            }
            hasDoneClose = true;
        }
        return hasNextResponse;
    }

    @Override
    public TupleValue next()
    {
        // Covers callers that call next without calling hasNext first.
        if (!haveRunQuery)
        {
            haveRunQuery = true;
            runQuery();
        }
        return super.next();
    }

    /**
     * We will run the query and set up the next() stuff to fetch the data.
     */
    private void runQuery()
    {
        // performance tracing is logged at INFO level.
        if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.INFO))
        {
            ROLAPLog.logOpStart(LogLevel.INFO,
                                "ROLAPQuery.Performance",
                                "Started executing to datasource");
            if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.TRACE))
            {
                ROLAPLog.logTrace("ROLAPQuery.Performance", "Requested set: "
                                                           + setToFetch.getSet().toString());
            }
        }
        try
        {
            // backup the current count of RSAPI result set objects.
            int origRsApiResultSetCount = rsApiResultSetsToRelease.size();
            ROLAPBaseCube cube = (ROLAPBaseCube) queryStrategy.getCube();
            // a new result set, if any, is appended to the result set list.
            V5ProviderQueryResult v5Result =
                queryStrategy.executeIndividualQuery(rsApiResultSetsToRelease,
                                                     queryMetrics,
                                                     cube,
                                                     query);
            try
            {
                if (rsApiResultSetsToRelease.size() > origRsApiResultSetCount)
                {
                    // The newly appended result set is the last element of the list.
                    myRsApiResultSet = rsApiResultSetsToRelease.get(rsApiResultSetsToRelease.size() - 1);
                }
                initializeForFetch(v5Result);
                // An empty result is logged but not treated as an error.
                if (!super.hasNext())
                {
                    ROLAPQueryStrategy.logMsgNoResultForQuery(query, null);
                }
            }
            catch(RuntimeException ex)
            {
                // On failure the provider result is released here because the iterator will not
                // reach its own close.
                if (v5Result != null)
                {
                    v5Result.release();
                    v5Result = null;
                }
                throw ex;
            }
            catch(Throwable ex)
            {
                if (v5Result != null)
                {
                    v5Result.release();
                    v5Result = null;
                }
                // Checked exceptions and errors are wrapped so the method can throw them
                // unchecked.
                throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, ex);
            }
        }
        finally
        {
            // The end is logged in finally so that start and end stay paired even when execution
            // fails.
            if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.INFO))
            {
                ROLAPLog.logOpEnd(LogLevel.INFO,
                                  "ROLAPQuery.Performance",
                                  "Finished delayed execution to datasource for single query.");
            }
        }
    }

    /**
     * @return true, the query execution happens as part of the fetch.
     */
    @Override
    protected boolean isQueryExecutePartOfFetch()
    {
        // Execution is deferred to the first fetch, as runQuery is called from hasNext and next.
        return true;
    }
}
