package com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.data.values.DoubleValue;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SetSelections;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryExecuteMetrics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log.QueryType;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.BlockTupleStorageUtil;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * ROLAP-specific push-down adapter implementations.
 */
public class ROLAPPushdownAdapter implements IPushdownAdapter
{
    /**
     * Only filter pushdown may be split into several data queries; for TopCount-style functions a
     * partition that spans levels switches to partitioning by hierarchy instead.
     */
    @Override
	public boolean isMultipleDataQueriesSupported(PushdownManager pushdownManager)
    {
        // Multiple data queries are only supported for filter pushdown,
        // not for TopCount and related functions.
        return pushdownManager.isFilter();
    }

    @Override
	public boolean isParentChildHierarchiesSupported(PushdownManager pushdownManager)
    {
        // Parent-child hierarchies are never pushed down by this adapter; any hierarchy with more
        // than one selection and parent-child structure is handed to the manager to cancel or
        // reroute.
        return false;
    }

    @Override
	public boolean isCubeEnabledForPushdown(String cubeName)
    {
        return PushdownUtility.getPushdownEnabledForCube(cubeName);
    }

    @Override
	public void logCancelExplanation(String explanation)
    {
        if(explanation != null && ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.TRACE))
        {
            ROLAPLog.log("ROLAPQuery.Performance", "Pushdown not applicable: " + explanation);
        }
    }

    /**
     * Returns true when the whole set was either served from cache or fetched by pushdown queries,
     * and false when the caller must evaluate the slow way. An empty set after validation counts
     * as handled.
     */
    @Override
	public boolean executeImpl(QueryStrategy qs, Object oSetToFetch, IMember[] measuresMembers, IResultSet resultSet, Object blockStorage) throws InterpreterException
    {
        ISet setToFetch = (ISet) oSetToFetch;
        ROLAPQueryStrategy rqs = (ROLAPQueryStrategy) qs;
        PushdownManager pushdownManager = rqs.getPushdownManager();

        String functionName = pushdownManager.getTopPushdownFunctionName();
        
        ROLAPQueryExecuteMetrics queryMetrics = rqs.getLastQueryMetrics();
        // Validation runs before the empty check, so a set under the size threshold is rejected
        // and the manager reset even when it is empty.
        if (isSetValidForPushdown(pushdownManager, setToFetch.size(), measuresMembers))
        {
            if (setToFetch.isEmpty())
                return true;

            // contexts
            ISet contexts = (ISet) pushdownManager.getParameter(functionName, "contexts");
            // With no contexts the set is one partition; otherwise setSize is the per-context
            // share, for example 600 tuples over 3 contexts gives 200. Integer division drops any
            // remainder.
            long numContexts = 1;
            if (contexts != null && !contexts.isEmpty())
                numContexts = contexts.size();

            pushdownManager.setParameter(functionName, "setSize", setToFetch.size() / numContexts);
            
            // subtract cached members, using the aggregate cache of the strategy's cube
            ROLAPCube cube = (ROLAPCube) rqs.getCube();
            IBlockTupleStorage aggCache = cube.getAggregateCache();
            // Cached tuples are written into the result set here and the remainder is returned;
            // null or empty means nothing is left to query.
            setToFetch = rqs.populateResultSetFromCache(setToFetch, resultSet, (IBlockTupleStorage) blockStorage, aggCache, queryMetrics, cube);

            if (setToFetch == null || setToFetch.isEmpty())
                return true;

            // partition by context
            ISet[] partitionedSets = PushdownUtility.partitionMultiContextSetByContext(setToFetch, contexts);
            SetSelections [] partitionedSelSets = new SetSelections[partitionedSets.length];
            // The loop stops at the first partition that turns pushdown mode off, leaving later
            // entries of partitionedSelSets null; they are never read because the fetch loop runs
            // only while pushdown mode is still on.
            for (int i = 0; i < partitionedSets.length; i++)
            {

                SetSelections partitionedSelSet = new SetSelections(partitionedSets[i]);
                partitionedSelSets[i] = partitionedSelSet;

                // check if we support multiple data queries
                checkForMultipleDataQueries(qs, pushdownManager, partitionedSelSet);

                if (!qs.getPushDownMode())
                {
                    break;
                }

            }

            if (qs.getPushDownMode())
            {
                // When the result set is pipelined, signal that pushdown execution has finished.
                if (resultSet.isPipelining())
                {
                    // Set before the fetches so pipelined consumers can apply null filtering as
                    // soon as rows arrive.
                    pushdownManager.setPushdownExecutionFinished(true);
                }

                for (int i = 0; i < partitionedSelSets.length; i++)
                {
                    // fetch the data - this updates the execution status and metrics
                    rqs.executeColdCacheToTupleStorage(partitionedSelSets[i], resultSet, (IBlockTupleStorage) blockStorage, queryMetrics, QueryType.USER_REPORT_QUERY);
                }
                return true;
            }
            else
            {
                // we can't use pushdown, we'll have to do it the slow way
                return false;
            }
        }

        return false;
    }

    @Override
	public Block executeImpl(String queryString, 
                             String contextInfo, 
                             List<Level> levelList, 
                             InterpreterContext interpreterContext, 
                             PushdownManager pushdownManager, 
                             boolean customValuePushdown) throws Exception
    {
        // No block-returning pushdown path exists for ROLAP; callers receive null.
        return null;
    }
    
    /**
     * validate whether or not partitioning the set to multiple queries is supported.
     */
    private void checkForMultipleDataQueries(QueryStrategy qs, PushdownManager pushdownManager, SetSelections partitionedSelSet)
    {
        // Selections are returned in the same order as this hierarchy array, so index j refers to
        // the same hierarchy in both arrays.
        Hierarchy[] hierarchies = ((Cube) qs.getCube()).getHierarchies().toArray(new Hierarchy[0]);
        
        /* get members by hierarchy */
        Collection<IMember>[] selectionsByHierarchy = partitionedSelSet.getSelections(hierarchies);

        /* check if we can support this pushdown request */
        for(int j = 0; j < hierarchies.length && qs.getPushDownMode(); j++)
        {
            int selectionsSize = selectionsByHierarchy[j].size();
            if (selectionsSize > 1)
            {
                if (hierarchies[j].isParentChild())
                {
                    // We currently do not handle pushdown for parent-child hierarchies.
                    pushdownManager.handleParentChildHierarchies();
                }
                else
                {
                	if( !isMultipleDataQueriesSupported(pushdownManager) )
                    {
                        // At this point we are dealing with a pushdown type of topcount, bottomcount, topsum and topavg functions
                		IMember[] hierSels = selectionsByHierarchy[j].toArray(new IMember[selectionsSize]);
                		// Members on a single level can stay in one ranked query; mixed levels
                		// force a switch to per-hierarchy partitioning.
                		if (!AggregationUtils.sameLevel(hierSels))
                		{
	                		// we need to switch the partitioning to be by hierarchy since
	                		// many data queries are not supported
	                		pushdownManager.handleMultipleDataQueries();
                		}
                    }                    
                }
            }
        }
    }
    
    /**
     * Checks run in order and only the first failing reason is logged. Any failure resets the
     * strategy's pushdown manager, so a later call starts without pushdown state.
     */
    private boolean isSetValidForPushdown(PushdownManager pushdownManager, long setSize, IMember[] measuresMembers)
    {
        String reason = null;
        if (setSize < PushdownUtility.getPushDownSizeThreshold())
        {
        	reason = "set size (" + setSize + ") is smaller than the threshold (" + PushdownUtility.getPushDownSizeThreshold() +").";
        }
        else if (measuresMembers.length != 1)
        {
        	reason = "only one measure may appear in the set. Measure count was " + measuresMembers.length + ".";
        }
        else if (((ROLAPMeasure)measuresMembers[0]).isSemiAggregate())
        {
        	reason = "semi-aggregate measures are unsupported for pushdown.";
        }
		else if (((IMeasure)measuresMembers[0]).getRegularAggregate() == AggregateTypeEnum.UNKNOWN)
        {
            reason = "pushdown not supported for measures with unknown aggregate type.";
		}

        if(reason != null)
        {
            logCancelExplanation(reason);
            pushdownManager.resetQsPushdownManager();
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
	public void generatePushdownV5Expression(List<IMember> measureSelections, PlanningEnvironment planEnv, IXQEQueryNode query, IXQEQueryNode selection,
                                             IXQEQueryNode groupBody, PushdownManager pushdownManager)
    {
        XQENodeFactory nodeFactory = planEnv.getNodeFactory();   
        // We are using "RO" as the provider key since this is ROLAP.
        String key = "RO";
        // Only the first measure is used; executeImpl rejects sets carrying more than one measure.
        ROLAPMeasure measure = (ROLAPMeasure) measureSelections.get(0);
        ROLAPMetaMeasure metaMeasure = measure.getROLAPMetaMeasure();
        
        if (pushdownManager.isFilter())
        {
            String functionName = pushdownManager.getTopPushdownFunctionName();
            FilterPushdownUtility.generateFilterExpression(key, (V5Query) query, nodeFactory, metaMeasure.getName(), 
                    (List) pushdownManager.getParameter(functionName, "comparisonExpression"), (Integer) pushdownManager.getParameter(functionName, "booleanOperator"));
        }
        else
        {
            // TopCount, TopSum and related functions sort descending; only BottomCount sorts
            // ascending.
            TopBottomCountPushdownUtility.generateOrderExpression(key, (V5Query)query, (V5GroupBody)groupBody, nodeFactory, metaMeasure.getName(), !pushdownManager.isBottomCount());
        }
    }

    /**
     * Saves the result of the pushdown to block tuple storage where appropriate.
     * 
     * @param blockTupleStorage
     * @param result
     * @param setToFetch
     * @param qs
     * @throws InterpreterException
     */
	public void cachePushdownResult(IBlockTupleStorage blockTupleStorage, 
            ROLAPQueryStrategy.TupleValueIterator result, 
            SetSelections setToFetch,
            QueryStrategy qs) throws InterpreterException
    {
        // Reads the ordered pushdown rows, stops once the count or sum goal is met and no further
        // ties follow, and caches what was read.
        Double tmpCount = null;
        long count;
        double prevVal;
        TupleValue tv;
        Comparator<Object> c = null;
        PushdownManager pdm = qs.getPushdownManager();
        boolean topCount = pdm.isTopCount();
        boolean topSum = pdm.isTopSum();
        boolean bottomCount = pdm.isBottomCount();
        boolean filter = pdm.isFilter();
        String functionName = pdm.getTopPushdownFunctionName();

        tmpCount = (Double) pdm.getParameter(functionName, "count");
        c = (Comparator<Object>) pdm.getParameter(functionName, "nullHandling");

        count = -1;
        if (tmpCount != null)
        {
            // Count is truncated to a whole number, so 5.9 becomes 5; without a count parameter it
            // stays -1, which satisfies every count goal at once.
            count = tmpCount.intValue();
        }

        double totalSoFar = 0.0;
        boolean goalAchieved = false;
        boolean fetchall = filter;

        // initialize the variables
        long prevCellCount = result.getNumResultSetCellsAdded();
        // NaN is unequal to every value, so the tie check cannot match before prevVal is assigned.
        prevVal = Double.NaN;
        Cell nll = new Cell(DoubleValue.NULL_VALUE);

        List<TupleValue> tupleValues = new ArrayList<TupleValue>();
        List<Tuple> tuples = new ArrayList<Tuple>();

        // Keep fetching after the goal is reached as long as ties continue,
        //  so that everything fetched can be cached.
        //
        while (result.hasNext())
        {
            tv = result.next();
            if (!fetchall)
            {
                if (goalAchieved)
                {
                    // we tripped the cancel condition already, but may
                    // now be looking at a tie, so check whether the value
                    // comparing to the last is the same, if so we get the
                    // tie, or if not then we will have both our goal
                    // along with a bonus, plus what we've already saved
                    if (prevVal != tv.getCellValue())
                    {
                        break;// the previous value was different from the current value,
                        // so break!
                    }
                }
                else
                {
                    // fetch the measure value.
                    prevVal = tv.getCellValue();

                    if (topSum)
                    {
                    	// A row adds to the running sum only when it added a new result cell, so
                    	// repeated rows for one cell are not counted twice.
                    	if (result.getNumResultSetCellsAdded() != prevCellCount)
                    	{
                    		prevCellCount = result.getNumResultSetCellsAdded();
                    		totalSoFar += prevVal;
                    		// A zero total never achieves the goal, so with a count of 0 the fetch
                    		// continues until a non-zero value arrives.
                    		if (totalSoFar >= count && totalSoFar != 0d)
		                    {
		                        goalAchieved = true; // trip the flag to look for
		                        // ties! (but could
		                        // already be in tie
		                        // mode).
		                    }
                    	}
                    }
                    else if (topCount || bottomCount)
                    {
                        goalAchieved = result.getNumResultSetCellsAdded() >= count;
                    }

                    // If BottomCount, it will keep going while it encounters nulls (for descending order)
                    //
                    if (bottomCount)
                    {
                        // Once a row compares as null-equivalent or past it in the sort direction,
                        // fetchall stays set and every remaining row is read, because where nulls
                        // fall in the order is unknown.
                        fetchall = c.compare(tv.getCell(), nll) <= 0; // keep going if equal too...
                    }
                    else
                    {
                        fetchall = c.compare(tv.getCell(), nll) >= 0; // keep going if equal too...
                    }
                }
            }
            // Rows read while checking ties are kept as well, so the cache and the result include
            // all tied values.
            tupleValues.add(tv);
            tuples.add(tv.getTuple());
        }

        // "goalAchieved" indicates whether null values should be filtered out:
        // if it wasn't set then all the values were fetched and the pushdown only
        // served caching, so null filtering must not be applied.
        pdm.setParameter(functionName, "filterNulls", goalAchieved);

        if (blockTupleStorage != null)
        {
            // If the goal was not achieved (and this is not a filter), the whole set was
            // fetched and it is cached as a SetSelection; otherwise the fetched tuples
            // are cached only if they form a cross join.
            boolean nonPushdownResultsFetched = (!filter && !goalAchieved);
            List<IHierarchy> hiers = ((Cube) qs.getCube()).getHierarchies();
            IHierarchy[] cubeHiers = hiers.toArray(new IHierarchy[hiers.size()]);
            if (nonPushdownResultsFetched) // save setToFetch as a SetSelection
            {
                // With the goal unmet the whole requested set was read, so it can be stored under
                // the full selection.
                blockTupleStorage.putTupleValues(setToFetch.getSet(cubeHiers), tupleValues.iterator());
            }
            else if (!tuples.isEmpty())
            {
                // create Set from the tuples from the entire set we queried to compare sizes
                // create a memberSelections for the set, and check if it is a cross join

                ISet topCountSet = new Set(tuples.toArray(new Tuple[tuples.size()]));
                ISet cjSet = BlockTupleStorageUtil.createCjsFromMemberSelections(topCountSet.getMembers(cubeHiers));

                // if cj is valid -> put the topCountSet into cache
                if (cjSet.size() == topCountSet.size())
                {
                    blockTupleStorage.putTupleValues(topCountSet, tupleValues.iterator());
                }
                else
                {
                    XQEDebugLog.out.println("Unable to commit pushdown result to cache.");
                }
            }
        }
        // A count that was set, with fetchall on, means the query read beyond the goal into the
        // null rows.
        if ((count >= 0) && fetchall)// this is a top whatever sorted in descending order and it is asking for more
        // values than what's in the cube
        // so there is null values that we need to fetch too.
        {
            pdm.logCancelExplanation("Unable to infer null ordering. Fetched all non-null values.");
        }
    }

}
