/*
 * Computes aggregate values for a batch of member sets against a ROLAP cube by turning the sets
 * into ROLAP queries, running them and writing each result into a Value array indexed like the
 * input sets. The public execute methods route through tryToExecute, which first rewrites the sets
 * (relative-time reference members, rollup collapse, calculation sets, first/last/current-period
 * collapse, asymmetric sets marked as errors). It then either runs one grouped query per context
 * set through executeAggregateByContextSet, or falls back to executeBaseSet, which builds one
 * query per selection combination with combinationToROLAPQuery. Two pieces of instance state are
 * shared by these methods: the accumulated aggregateLevels and a lazily built
 * hierarchy-name-to-index map. Slots whose set matched no result row are left null.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.bibushandler.CubeRequestMetrics;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.SQLQueryMetrics;
import com.norbevia.xqe.data.providers.relational.jdbc.util.DirectAccessJDBCValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.TestEnvironmentOptions;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.rsapi.RSAPIResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ExternalAggregateStrategyException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IExternalAggregateStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.SetSelections;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.CrossJoinTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SingleHierarchySimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Hierarchy;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MemberOperations;
import com.norbevia.xqe.runtree.olap.mdx.metadata.NullMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPSecurityPaddingMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateCalculationEngine;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.XQueryStrategy;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.primitive.HashMapIntObject;
import com.norbevia.xqe.util.primitive.HashMapObjectInt;
import com.norbevia.xqe.util.primitive.IteratorInt;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiValueMap;

/**
 * That class is an IExternalAggregateStrategy implementation for
 * ROLAPCube
 */
public class ROLAPExternalAggregateStrategy implements IExternalAggregateStrategy {
    /**
     * Message attached to every ExternalAggregateStrategyException this class raises when it wraps
     * an InterpreterException.
     */
    private static final String ROLAP_EXTERNAL_AGGREGATE_STRATEGY_FAILURE = "ROLAPExternalAggregateStrategy failure"; //$NON-NLS-1$
    /**
     * Platform line separator, used only to break lines in the performance log message written at
     * the end of tryToExecute.
     */
    private static final String NEWLN = System.getProperty("line.separator"); //$NON-NLS-1$

    /**
     * Hierarchy unique name mapped to that hierarchy's position in the cube's hierarchy list.
     * getHierToIndexMap builds it on first use and returns the same map afterwards, so it reflects
     * the cube seen on that first call.
     */
    HashMapObjectInt<String> hierToIndex = null;

    /**
     * Levels gathered from every processed set. Both execution paths hand it to their queries as
     * the aggregate levels, and combinationToROLAPQuery checks it to choose the filter kind.
     * Nothing in this class clears it, so levels from earlier calls on the same instance stay in
     * it.
     */
    private final HashSet<ILevel> aggregateLevels = new HashSet<ILevel>();

    /**
     * Default constructor.
     */
    public ROLAPExternalAggregateStrategy() {
    }

    /**
     * Interface entry point. It passes a null context map, so tryToExecute derives the execution
     * sets itself through AggregationUtils.getExecutionSets.
     */
    @Override
    public Value[] execute(InterpreterContext interpreterContext, IHierarchy[] aggHiers, Set[] aggSets)
            throws ExternalAggregateStrategyException {
        try {
            return execute(interpreterContext, aggHiers, aggSets, null);
        } catch (InterpreterException ie) {
            throw new ExternalAggregateStrategyException(ROLAP_EXTERNAL_AGGREGATE_STRATEGY_FAILURE, ie);
        }
    }

    /**
     * Overload that also takes a map from each aggregate set to lists of context tuple lists.
     * tryToExecute uses that map only when it is non-empty and no input set was rewritten.
     */
    public Value[] execute(InterpreterContext interpreterContext, IHierarchy[] aggHiers, Set[] aggSets,
            Map<Set, List<List<Tuple>>> aggregateSetToContextTupleListListsMap)
            throws ExternalAggregateStrategyException {
        // The timer can be null, as the check in finally shows. Stopping it in finally means
        // failed runs are timed as well.
        ZipiTimer zipiTimer = ZipiBridge.startTimer("DCExternalAggregateExecution", ZipiContext.getQRDName()); //$NON-NLS-1$
        try {
            return tryToExecute(interpreterContext, aggHiers, aggSets, aggregateSetToContextTupleListListsMap);
        } catch (InterpreterException ie) {
            throw new ExternalAggregateStrategyException(ROLAP_EXTERNAL_AGGREGATE_STRATEGY_FAILURE, ie);
        } finally {
            if (zipiTimer != null) {
                zipiTimer.stop();
            }
        }

    }

    /**
     * Builds one grouped query for a single aggregate set and context set, and fills the
     * still-empty aggValues slots whose set matches aggSet and contains a returned context tuple.
     * Hierarchies of aggSet with one member stay as ordinary selections. A hierarchy with several
     * members is replaced by its null member and later turned into an extra aggregation filter.
     * Example: Products {P1, P2} and Region {R1} give a cross join of context x {null Product} x
     * {R1}, plus a Products filter listing P1 and P2.
     */
    private void executeAggregateByContextSet(InterpreterContext interpreterContext, Set aggSet, Set contextSet,
            Set[] aggSets, Value[] aggValues, boolean modifiedAtLeastOneSet) throws ExternalAggregateStrategyException {

        // Metrics for this call only. They go to the tuple iterator and are separate from the
        // metrics that tryToExecute reports to the request.
        ROLAPQueryExecuteMetrics queryMetrics = new ROLAPQueryExecuteMetrics(0);
        ROLAPBaseCube cube = (ROLAPBaseCube) interpreterContext.getCube();

        // Runs before the queries are built so that setAggregateLevels below also carries this
        // set's levels.
        aggregateLevels.addAll(AggregationUtils.getAggregateLevels(aggSet));

        HashSet<IHierarchy> aggHierarchies = new HashSet<IHierarchy>();

        List<ITupleList> childTupleLists = new ArrayList<ITupleList>();
        // The context tuples form the first factor of the cross join, so every query row carries a
        // context tuple that can later be matched against the sets.
        childTupleLists.add(contextSet.getTupleList());
        for (IHierarchy hier : aggSet.getHierarchies()) {
            IMember[] members = aggSet.getMembers(hier);
            // With exactly one member there is nothing to aggregate, so the member stays a plain
            // selection and the hierarchy is not recorded in aggHierarchies.
            if (members.length == 1) {
                childTupleLists.add(SingleHierarchySimpleTupleList.construct(members));
            } else {
                // The null member stands in for the hierarchy so the query groups across it. The
                // actual members are applied later as extra aggregation filters for the
                // hierarchies recorded here.
                childTupleLists.add(SingleHierarchySimpleTupleList.construct(new IMember[] {NullMember
                        .getNullMember(hier) }));
                aggHierarchies.add(hier);
            }
        }
        Set executionSet = new Set(CrossJoinTupleList.construct(childTupleLists));

        queryMetrics.notifyOperationStart(XQueryStrategy.Operation.CUBE_RETRIEVAL);

        ROLAPQueryStrategy rolapQueryStrategy = new ROLAPQueryStrategy();
        rolapQueryStrategy.setCube(cube);
        rolapQueryStrategy.setInfoData(interpreterContext.getQueryContext());

        ROLAPQueryGroup queries = new ROLAPQueryGroup();
        try {
            // build the rolap query
            rolapQueryStrategy.buildROLAPQueries(new SetSelections(executionSet), true, true, false, queries, null);
        } catch (InterpreterException ie) {
            throw new ExternalAggregateStrategyException(ROLAP_EXTERNAL_AGGREGATE_STRATEGY_FAILURE, ie);
        }

        // if the contextset was empty, no need to compute further.
        if (queries.getQueries().isEmpty()) {
            return;
        }

        // Execute queries
        for (int queryIdx = 0; queryIdx < queries.getQueries().size(); queryIdx++) {
            ROLAPQuery query = (ROLAPQuery) queries.getQuery(queryIdx);

            // Each query uses the cached map; it is also passed to the tuple iterator to position
            // hierarchies.
            HashMapObjectInt<String> hierToIndex = getHierToIndexMap(cube);
            HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>> extraAggregationFilters =
                        new HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>>();
            // For each aggregated hierarchy this lists a key mapping for every member except
            // root-level members and members for which isValueSecured returns true. A hierarchy
            // whose list ends up empty gets no filter entry.
            for (IHierarchy hier : aggHierarchies) {
                ArrayList<ROLAPCompoundKeyMapping> compoundKeyMappings = new ArrayList<ROLAPCompoundKeyMapping>();
                int hierNdx = hierToIndex.get(hier.getUniqueName());
                IMember[] members = aggSet.getMembers(hier);
                for (IMember member : members) {
                    if (member.getLevel().isRootLevel()) {
                        continue;
                    }
                    if (!MemberOperations.isValueSecured(member, interpreterContext)) {
                        ROLAPCompoundKeyMapping keyMappingForListMember = new ROLAPCompoundKeyMapping(false);
                        keyMappingForListMember.addMemberSelection(member);
                        compoundKeyMappings.add(keyMappingForListMember);
                    }
                }
                if (!compoundKeyMappings.isEmpty()) {
                    extraAggregationFilters.put(hierNdx, compoundKeyMappings);
                }
            }
            // The query computes only the aggregate and returns the context tuple with each value.
            // That is what lets the loop below map each row back to the sets.
            query.setComputeAggregationOnly(true);
            query.setReturnContextTuple(true);
            query.setAggregateLevels(aggregateLevels);
            query.extraAggregationFilters = extraAggregationFilters;

            // A null result ends the whole method through the return inside the try, so any later
            // queries in the group are not run. The finally block still executes.
            V5ProviderQueryResult v5Result = query.execute(null);
            ROLAPQueryStrategy.TupleValueIterator tupleValueIterator = null;

            // Within one row, maps a set that has already received a value to the index it was
            // stored at. It is cleared for every row.
            HashMap<Set, Integer> seenAggrSet = new HashMap<Set, Integer>();
            try {

                if (v5Result == null) {
                    return;
                }
                tupleValueIterator = new ROLAPQueryStrategy.TupleValueIterator(hierToIndex, v5Result, query, null,
                        queryMetrics, true);

                // Tuple reuse is turned off for this iterator, so each TupleValue returned by next
                // carries its own Tuple.
                tupleValueIterator.setReuseTupleObjects(false, cube);

                while (tupleValueIterator.hasNext()) {
                    TupleValue tv = tupleValueIterator.next();
                    Tuple t = tv.getTuple();
                    //get measure
                    IMember measure = t.getMember(cube.getMeasureDimension());
                    //remove ranges
                    for (IHierarchy hier : aggSet.getHierarchies()) {
                        t = (Tuple) t.remove(hier);
                    }
                    seenAggrSet.clear();
                    // Only non-null sets whose slot is still null and whose aggregate part equals
                    // aggSet can take a value from this row.
                    for (int i = 0; i < aggSets.length; i++) {
                        Set anAggSet = aggSets[i];
                        if (anAggSet == null || aggValues[i] != null) {
                            continue; //deleted ones and those with valid values are skipped
                        }
                        Set ref = AggregationUtils.getAggregateSet(anAggSet, aggSet.getHierarchies());
                        if (!ref.equals(aggSet)) {
                            continue;
                        }
                        // Equal sets that appear more than once in aggSets reuse the value already
                        // stored at the first matching index, which skips the sub-tuple search.
                        if (!seenAggrSet.isEmpty() && (seenAggrSet.get(anAggSet) != null)) {
                            aggValues[i] = aggValues[seenAggrSet.get(anAggSet).intValue()];
                            continue;
                        }

                        // For measures that can roll up, a candidate must reduce to exactly one
                        // context tuple that intersects this context set. A set spanning two
                        // context tuples is skipped, so it cannot pick up a value computed for a
                        // different context.
                        if (AggregateCalculationEngine.canRollupMeasure(measure)) {
                            Set aContextSet = new Set(((Set) anAggSet.removeHierarchies(aggSet.getHierarchies(), false))
                                    .getTupleList());
                            if (aContextSet.size() != 1 || contextSet.intersect(aContextSet, false).isEmpty()) {
                                continue; //skip cache confusion
                            }
                        }

                        // A non-empty list of ordinals means at least one tuple of the candidate
                        // set contains every member of the stripped row tuple.
                        List<Number> ordinals = anAggSet.getTupleList().findSubTuple(t.getMembers(), true);
                        if (!ordinals.isEmpty()) {
                            // The cell value is copied before its format id is set, so the
                            // iterator's own cell is left as it was.
                            aggValues[i] = adjustMeasureFormat((Value) tv.getCell().getValue().copy(), measure);
                            seenAggrSet.put(anAggSet, i);
                            // With a single aggregate level and no rewritten sets, the remaining
                            // sets are not checked against this row once one has matched.
                            if (aggregateLevels.size() == 1 && !modifiedAtLeastOneSet) {
                                break; //skip optimization
                            }
                        }
                    }
                }
            } catch (InterpreterException ie) {
                // Each catch releases the result and nulls it, so the finally block does not
                // release it a second time.
                if (v5Result != null) {
                    v5Result.release();
                    v5Result = null;
                }
                throw new ExternalAggregateStrategyException(ROLAP_EXTERNAL_AGGREGATE_STRATEGY_FAILURE, ie);
            } catch (RuntimeException ex) {
                if (v5Result != null) {
                    v5Result.release();
                    v5Result = null;
                }
                throw ex;
            } catch (Throwable ex) {
                if (v5Result != null) {
                    v5Result.release();
                    v5Result = null;
                }
                throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, ex);
            } finally {
                // The iterator is closed on every exit path, and the result is released if no
                // catch has released it already.
                if (tupleValueIterator != null) {
                    tupleValueIterator.close();
                }
                if (v5Result != null) {
                    v5Result.release();
                    v5Result = null;
                }
            }
        }
    }


    /**
     * Runs the whole pipeline. It rewrites the sets in place in aggSets, collects aggregate
     * levels, marks asymmetric sets, chooses the execution sets, and runs either the context-set
     * path or the base-set path. Profiling, tracing, logging and metrics begin here and are closed
     * in finally whether or not an exception is thrown.
     */
    private Value[] tryToExecute(InterpreterContext interpreterContext, IHierarchy[] aggHiers, Set[] aggSets,
            Map<Set, List<List<Tuple>>> aggregateSetToContextTupleListListsMap)
            throws ExternalAggregateStrategyException {
        ROLAPQueryExecuteMetrics queryMetrics = new ROLAPQueryExecuteMetrics(0);

        QueryContext info = interpreterContext.getQueryContext();

        // The profile node is cast to XQueryStrategy. The begin call here is paired with the end
        // call in finally.
        XQueryStrategy queryStrategyProfiler = (XQueryStrategy) info.getQueryStrategyProfileNode();
        queryMetrics.setProfileNode(queryStrategyProfiler);
        queryStrategyProfiler.begin();


        // Enters a new trace context; the exit at the end of finally makes its parent current
        // again.
        TraceContext traceCtx = TraceContext.enter();
        ROLAPBaseCube cube = (ROLAPBaseCube) interpreterContext.getCube();
        traceCtx.addAttribute("rolapCube", cube.getName());

        ROLAPLog.logOpStart(LogLevel.INFO, "ROLAPQuery.Performance", //$NON-NLS-1$
                "Started execution of External Aggregate Query Strategy."); //$NON-NLS-1$

        // Set whenever a step replaces or fills a set. If it is true, the caller's precomputed map
        // is ignored and the execution sets are recomputed from the rewritten aggSets.
        boolean modifiedAtLeastOneSet = false;
        for (int i = 0; i < aggSets.length; i++) {
            Set originalSet = aggSets[i];
            // An identity comparison works here because replaceReferenceRelativeTimeMembers
            // returns the same object when it replaced nothing.
            aggSets[i] = replaceReferenceRelativeTimeMembers(aggSets[i]);
            if (originalSet != aggSets[i]) {
                modifiedAtLeastOneSet = true;
            }
        }

        // One slot per input set, matched by index. Slots stay null until a step fills them.
        Value[] aggValues = new Value[aggSets.length];

        // The stopwatch starts here, and its elapsed time is recorded as an
        // ExternalAggregateStrategy SQL metric in finally.
        HighPrecisionStopWatch dataQueryStartTime = new HighPrecisionStopWatch(true);
        queryMetrics.notifyOperationStart(XQueryStrategy.Operation.CUBE_RETRIEVAL);
        try {

            for (int i = 0; i < aggSets.length; i++) {
                // Multi-level sets are collapsed to their rollup members. A null result from
                // collapseToRollupMembers keeps the original set.
                if (aggSets[i].getIsMultiLevel()) {
                    Set originalSet = aggSets[i];
                    Set collapsedSet = aggSets[i].collapseToRollupMembers();
                    if (collapsedSet != null) {
                        aggSets[i] = collapsedSet;
                    }
                    if (originalSet != aggSets[i]) {
                        modifiedAtLeastOneSet = true;
                    }
                }
            }

            // executeCalculationSet can write values into aggValues directly. A true result counts
            // as a modification.
            boolean executedCalculationSet =
                    AggregationUtils.executeCalculationSet(interpreterContext, aggSets, aggValues);
            if (executedCalculationSet) {
                modifiedAtLeastOneSet = true;
            }

            for (int i = 0; i < aggSets.length; i++) {
                Set originalSet = aggSets[i];
                // collapseToFirstLastMember returns a new Set whenever the measure has a first,
                // last or current-period rule, so such sets always set the flag.
                aggSets[i] = collapseToFirstLastMember(aggSets[i], interpreterContext);
                if (originalSet != aggSets[i]) {
                    modifiedAtLeastOneSet = true;
                }
            }


            // Null entries are skipped. Levels are gathered after all the rewrites, so the
            // collapsed members' levels are the ones collected.
            for (int i = 0; i < aggSets.length; i++) {
                if (aggSets[i] != null) {
                    aggregateLevels.addAll(AggregationUtils.getAggregateLevels(aggSets[i]));
                }
            }

            // Asymmetric sets receive ERROR_VALUE and their entry becomes null. The context-set
            // path skips null entries.
            boolean executedAsymmetricSet = executeAsymmetricSets(aggSets, aggValues);
            if (executedAsymmetricSet) {
                modifiedAtLeastOneSet = true;
            }

            Map<Set, List<List<Tuple>>> executionSets = null;

            // The precomputed map is used only when it is non-empty and every set is still the
            // object the caller passed in.
            if (aggregateSetToContextTupleListListsMap != null && !aggregateSetToContextTupleListListsMap.isEmpty()
                    && !modifiedAtLeastOneSet) {
                executionSets = aggregateSetToContextTupleListListsMap;
            } else {
                executionSets = AggregationUtils.getExecutionSets(aggSets, aggHiers);
            }

            // A null result from getExecutionSets sends the work to executeBaseSet instead of the
            // grouped context-set queries.
            if (executionSets != null) {

                for (Set anAggSet : executionSets.keySet()) {
                    List<List<Tuple>> contextSets = executionSets.get(anAggSet);
                    for (List<Tuple> aContextSet : contextSets) {
                        // Each context tuple list becomes its own Set and is run separately.
                        // Because aggValues is shared, later runs fill only slots that are still
                        // null.
                        Set contextSet =
                                new Set(SimpleTupleList.construct(aContextSet.toArray(new Tuple[] {})));
                        executeAggregateByContextSet(interpreterContext, anAggSet, contextSet, aggSets, aggValues,
                                modifiedAtLeastOneSet);
                    }
                }
            } else {
                executeBaseSet(interpreterContext, aggSets, aggValues);
            }
            // Any slot no step filled is returned as null.
            return aggValues;
        } catch (InterpreterException ie) {
            throw new ExternalAggregateStrategyException(ROLAP_EXTERNAL_AGGREGATE_STRATEGY_FAILURE, ie);
        } finally {
            // Metrics are recorded even when an exception is thrown. The operation count is the
            // number of sets, not the number of filled slots.
            SQLQueryMetrics sqlMetrics =
                    new SQLQueryMetrics(dataQueryStartTime.getElapsedTimeInMilliseconds(),
                            SQLQueryMetrics.QueryType.ExternalAggregateStrategy);
            queryMetrics.getSqlQueryMetrics().add(sqlMetrics);
            queryMetrics.notifyOperationEnd(XQueryStrategy.Operation.CUBE_RETRIEVAL, aggValues.length, true);

            if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.INFO)) { //$NON-NLS-1$
                // The fetch count collected in queryMetrics is what the log message reports as
                // retrieved tuples.
                long cacheMisses = queryMetrics.getFetchCount();

                String msg =
                        String.format("Finished execution of External Aggregate Query Strategy for report %s" //$NON-NLS-1$
                                + NEWLN + "   Retrieved %d tuples" //$NON-NLS-1$
                                + NEWLN,
                                QueryStrategy.getReportName(), cacheMisses);

                ROLAPLog.logOpEnd(LogLevel.INFO, "ROLAPQuery.Performance", //$NON-NLS-1$
                        msg);
            }

            // The same metrics feed the test hit-count tracker and the current request's per-cube
            // metrics.
            TestEnvironmentOptions.TestHitCountTracker.updateFromQueryMetrics(queryMetrics);
            RequestEnvironment reqEnv =
                    (RequestEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment()
                            .getRequestEnvironment();
            CubeRequestMetrics reqMetrics = reqEnv.getRequestMetrics().getCubeMetrics(cube);
            reqMetrics.update(queryMetrics);

            // Closes the profile begun at the start of the method.
            queryStrategyProfiler.end();

            // Exiting the current trace context, 
            // making its parent the new current
            traceCtx.exit();
        }

    }

    /**
     * Marks every non-null, non-empty asymmetric set. Its value becomes ERROR_VALUE and its entry
     * becomes null so that later steps skip it. Returns true if at least one set was marked.
     */
    private boolean executeAsymmetricSets(Set[] externalAggregateSets, Value[] extAggValues) {
        boolean modifiedAtLeastOneSet = false;
        for (int i = 0; i < externalAggregateSets.length; i++) {
            Set set = externalAggregateSets[i];
            if (set != null && !set.isEmpty()) {
                if (set.isAsymmetricSet()) {
                    extAggValues[i] = TextValue.ERROR_VALUE;
                    externalAggregateSets[i] = null;
                    modifiedAtLeastOneSet = true;
                }
            }
        }
        return modifiedAtLeastOneSet;
    }

    /**
     * Fallback path with one query per selection combination. combinationToSetIndex maps a
     * combination index to the indexes of the sets that share it. If one set shares a combination,
     * the first non-empty row's first column is its value. If several share it, the remaining
     * columns of each row are level keys matched against each set's member.
     */
    private void executeBaseSet(InterpreterContext interpreterContext, Set[] aggSets, Value[] aggValues)
            throws ExternalAggregateStrategyException {
        List<IHierarchy> hierarchies = ((ROLAPCube) interpreterContext.getCube()).getHierarchies();
        // For key i, get returns the list of set indexes that produced combination i; the cast at
        // the indexes variable relies on this.
        MultiValueMap combinationToSetIndex = new MultiValueMap();
        //This list gives us all of the possible selection combinations.
        List<List<Object>> combinations =
                AggregationUtils.getSelectionCombinations(interpreterContext.getCube(), aggSets, aggregateLevels,
                        hierarchies, combinationToSetIndex);

        for (int i = 0; i < combinations.size(); i++) {
            //Extract the measure
            IMember measure = getMeasure(combinations.get(i));
            // Query names follow the combination index plus one, so combination 0 becomes
            // "Query1". A null query means no measure had a known regular aggregate, and that
            // combination is skipped.
            ROLAPQuery query = combinationToROLAPQuery(interpreterContext, "Query" + (i + 1), combinations.get(i)); //$NON-NLS-1$

            if (query != null) {
                query.setAggregateLevels(aggregateLevels);
                V5ProviderQueryResult v5Result = query.execute(null);
                RSAPIResultSet rs = null;

                try {
                    if (v5Result == null) {
                        // A continue inside the try still runs the finally block, which releases
                        // the result.
                        continue;
                    }

                    IROLAPQueryResultIterator resultIter = v5Result.getProviderQueryResultIter();

                    if (resultIter == null) {
                        continue;
                    }
                    MultiRequestContext context =
                            ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();
                    // Removing the result set from the multi-request context hands it to this
                    // method, which releases it in finally.
                    rs = context.removeResultset(resultIter.getRSAPIDataset());
                    //Find one of the levels used in the selections

                    IteratorInt hierIt = null;
                    ILevel level = null;
                    // Only the first hierarchy that has a combination filter is used, and its
                    // first key mapping supplies the level whose keys are compared.
                    if (query.aggregationCombinationFilters != null) {
                        hierIt = query.aggregationCombinationFilters.keySetIterator();
                    }
                    if (hierIt != null && hierIt.hasNext()) {
                        int hierNdx = hierIt.next();
                        ArrayList<ROLAPCompoundKeyMapping> memberKeyMappings =
                                query.aggregationCombinationFilters.get(hierNdx);
                        level = memberKeyMappings.get(0).getLevel();
                    }

                    List<Integer> indexes = (List<Integer>) combinationToSetIndex.get(i);
                    while (resultIter.hasNext()) {
                        IValue[] values = resultIter.next().getColumns();
                        // Rows without columns carry neither a value nor keys and are skipped.
                        if (values.length == 0) {
                            continue;
                        }
                        // With a single set the first non-empty row decides the value, and any
                        // further rows are ignored.
                        if (indexes.size() == 1) {
                            aggValues[indexes.get(0).intValue()] =
                                    adjustMeasureFormat((Value) values[0].copy(), measure);
                            break;
                        }

                        // Column 0 is the measure value and the rest are level keys. Example: a
                        // row [100, K1] gives value 100 and level keys [K1].
                        IValue[] levelKeys = new IValue[values.length - 1];
                        for (int v = 1; v < values.length; v++) {
                            levelKeys[v - 1] = values[v];
                        }

                        for (int s = 0; s < indexes.size(); s++) {
                            if (level != null) {
                                // Each set is matched through the member of its first tuple on the
                                // filter level's hierarchy.
                                Tuple tuple = (Tuple) aggSets[indexes.get(s).intValue()].getTuple(0);
                                IValue[] memberLevelKeys =
                                        ((IROLAPCommonMember) tuple.getMember(level.getHierarchy())).getLevelKeys()
                                                .getKeyValues();
                                boolean equal = true;
                                // The loop runs over the member's key count, comparing position by
                                // position with the row's keys.
                                for (int ind = 0; ind < memberLevelKeys.length; ind++) {
                                    IValue value = levelKeys[ind];
                                    // Direct-access JDBC values are unwrapped so compareTo sees
                                    // the underlying value.
                                    if (value instanceof DirectAccessJDBCValue) {
                                        value = ((DirectAccessJDBCValue) value).getValue();
                                    }

                                    if (memberLevelKeys[ind].compareTo(value) != 0) {
                                        equal = false;
                                        break;
                                    }
                                }
                                // A matching set takes the row's value, and a later matching row
                                // overwrites it. Sets that match no row stay null.
                                if (equal) {
                                    aggValues[indexes.get(s).intValue()] =
                                            adjustMeasureFormat((Value) values[0].copy(), measure);
                                }
                            } else {
                                // Without a level the rows cannot be told apart, so every set
                                // sharing this combination is given ERROR_VALUE.
                                ROLAPLog.logTrace("ROLAPQuery", //$NON-NLS-1$
                                        "The result for the external aggregate query " + query.getName() //$NON-NLS-1$
                                                + " is returning more than one value without the level needed to perform the mapping."); //$NON-NLS-1$
                                aggValues[indexes.get(s).intValue()] = TextValue.ERROR_VALUE;
                            }
                        }
                    }
                } finally {
                    if (v5Result != null) {
                        v5Result.release();
                        v5Result = null;
                    }
                    if (rs != null) {
                        rs.release();
                    }
                }
            }
        }
    }

    /**
     * Returns null whenever measure is null, whatever the value. Otherwise the format id comes
     * first from a ROLAPMeasure's own format id. Failing that, a numeric value with no "format"
     * property gets the default number format, and every other case registers the "format"
     * property string, possibly null, with FormatService. The value is changed in place and
     * returned.
     */
    private Value adjustMeasureFormat(Value measureValue, IMember measure) {
        if (measure == null) {
            ROLAPLog.logTrace("ROLAPQuery", "No measure present in aggregation set"); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
        if (measureValue != null) {
            FormatId formatId = null;
            if (measure instanceof ROLAPMeasure) {
                formatId = ((ROLAPMeasure) measure).getFormatId();
            }
            if (formatId == null) {
                String measureFormat = (String) measure.getProperty("format"); //$NON-NLS-1$
                if (measureFormat == null && measureValue.isNumeric()) {
                    formatId = FormatId.DEFAULT_NUMBER_FORMAT_FID;
                } else {
                    formatId = FormatService.getInstance().registerV5Format(measureFormat, null);
                }
            }
            measureValue.setFormatId(formatId);
        }
        return measureValue;
    }

    /**
     * Each combination entry is either one member or an ArrayList whose first member stands for
     * the whole entry. Returns the first entry that belongs to the measures dimension, or null if
     * there is none.
     */
    private IMember getMeasure(List<Object> combination) {
        IMember measure = null;
        for (int i = 0; i < combination.size(); i++) {
            Object memberOrList = combination.get(i);
            IMember measureVar = null;
            ArrayList<IMember> memberList = null;
            if (memberOrList instanceof ArrayList) {
                memberList = (ArrayList<IMember>) memberOrList;
                measureVar = memberList.get(0);
            } else {
                measureVar = (IMember) memberOrList;
            }
            if (measureVar.getDimension().isMeasuresDimension()) {
                measure = measureVar;
                break;
            }
        }
        return measure;
    }

    /**
     * Makes two passes over the selections. The first pass finds the measures entry. The second
     * adds the other entries: single members become plain key filters and fill the output tuple. A
     * member list on an aggregate level becomes an extra aggregation filter, which sums over the
     * list in one row. Any other member list becomes a combination filter plus projected key
     * columns, so one row comes back per member, which is what executeBaseSet matches on.
     */
    private ROLAPQuery combinationToROLAPQuery(InterpreterContext interpreterContext, String queryName,
            List<Object> selections) {
        ROLAPQuery result = null;
        Cube cube = (Cube) interpreterContext.getCube();
        Hierarchy[] hierarchies = cube.getHierarchies().toArray(new Hierarchy[] {});

        // Indexed by cube hierarchy position. Only single-member selections are written, so
        // hierarchies selected through a list stay null.
        IMember[] outputTuple = new IMember[hierarchies.length];
        HashMapObjectInt<String> hierToIndexMap = getHierToIndexMap(cube);

        ArrayList<ROLAPMeasure> measuresSelections = null;
        // Stays -1 when no measures entry exists, and then every selection goes through the filter
        // pass.
        int measuresIndex = -1;

        HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>> extraAggregationFilters =
                new HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>>();
        HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>> aggregationCombinationFilters =
                new HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>>();

        for (int i = 0; i < selections.size(); i++) {
            Object memberOrList = selections.get(i);
            IMember measureVar = null;
            ArrayList<IMember> memberList = null;
            if (memberOrList instanceof ArrayList) {
                memberList = (ArrayList<IMember>) memberOrList;
                measureVar = memberList.get(0);
            } else {
                measureVar = (IMember) memberOrList;
            }

            if (!measureVar.getDimension().isMeasuresDimension()) {
                continue;
            }
            measuresIndex = i;
            if (memberList != null) {
                // The member list is treated as a list of ROLAPMeasure through an unchecked cast.
                measuresSelections = (ArrayList<ROLAPMeasure>) memberOrList;
            } else {
                measuresSelections = new ArrayList<ROLAPMeasure>();
                measuresSelections.add((ROLAPMeasure) measureVar);
            }
            break;
        }

        ROLAPBaseCube rolapCube = (ROLAPBaseCube) cube;

        result = new ROLAPQuery(queryName, rolapCube.getSchema(), rolapCube, true);

        result.setXmdxNodeId(interpreterContext.getQueryContext().getXmdxSelectId());

        for (int i = 0; i < selections.size(); i++) {
            Object memberOrList = selections.get(i);
            IMember mem = null;
            ArrayList<IMember> memberList = null;
            if (memberOrList instanceof ArrayList) {
                memberList = (ArrayList<IMember>) memberOrList;
                mem = memberList.get(0);
            } else {
                mem = (IMember) memberOrList;
                // Only single members are placed in the output tuple; this includes the measure
                // when it is selected on its own.
                outputTuple[hierToIndexMap.get(mem.getHierarchy().getUniqueName())] = mem;
            }

            if (i != measuresIndex) {
                ROLAPLevel level = (ROLAPLevel) mem.getLevel();
                // All-level members restrict nothing, so they add neither a filter nor a projected
                // column.
                if (level.isAllLevel()) {
                    //Do not add all levels.
                    continue;
                }
                if (memberList != null) {
                    int hierNdx = hierToIndexMap.get(mem.getHierarchy().getUniqueName());
                    ArrayList<ROLAPCompoundKeyMapping> compoundKeyMappings =
                            new ArrayList<ROLAPCompoundKeyMapping>();

                    Iterator<IMember> iter = memberList.iterator();

                    while (iter.hasNext()) {
                        IMember member = iter.next();

                        // Members for which isValueSecured returns true are left out of the filter
                        // list.
                        if (!MemberOperations.isValueSecured(member, interpreterContext)) {
                            ROLAPCompoundKeyMapping keyMappingForListMember = new ROLAPCompoundKeyMapping(false);
                            keyMappingForListMember.addMemberSelection(member);
                            compoundKeyMappings.add(keyMappingForListMember);
                        }
                    }

                    // On an aggregate level the members are summed into one value through
                    // extraAggregationFilters.
                    if (aggregateLevels.contains(level)) {
                        extraAggregationFilters.put(hierNdx, compoundKeyMappings);
                    } else {

                        // Otherwise the first mapping's projected columns become COMMON
                        // attributes. The query then returns the level keys with each row, and
                        // executeBaseSet compares those keys against each set's member.
                        List<ROLAPMetaAttribute> projectedColumns =
                                compoundKeyMappings.get(0).mProjectedColumns;

                        Iterator<ROLAPMetaAttribute> it = projectedColumns.iterator();
                        while (it.hasNext()) {
                            ROLAPMetaAttribute column = it.next();
                            result.addAttribute(column, IROLAPQuery.QueryTarget.COMMON);
                        }
                        aggregationCombinationFilters.put(hierNdx, compoundKeyMappings);
                    }
                } else {
                    // A single member becomes one key mapping that adds itself to the query as an
                    // ordinary restriction.
                    ROLAPCompoundKeyMapping keyMapping = new ROLAPCompoundKeyMapping(false);
                    keyMapping.addMemberSelection(mem);
                    keyMapping.addToQuery(result);
                }
            }
        }

        for (ROLAPMeasure measure : measuresSelections) {
            AggregateTypeEnum aggrType = measure.getRegularAggregate();
            // Measures whose regular aggregate is UNKNOWN are dropped. If none remain, the method
            // returns null and the combination is skipped.
            if (aggrType != AggregateTypeEnum.UNKNOWN) {
                result.addMeasure(measure);
            }
        }

        if (result.measureSelections.size() == 0) {
            return null;
        }

        // Filter maps are attached only when they have entries, so the query's fields are left as
        // they were when there is nothing to filter.
        if (extraAggregationFilters.size() > 0) {
            result.extraAggregationFilters = extraAggregationFilters;
        }
        if (aggregationCombinationFilters.size() > 0) {
            result.aggregationCombinationFilters = aggregationCombinationFilters;
        }

        result.setOutputTuple(outputTuple);
        return result;
    }


    /**
     * Built once from the first cube passed in. Later calls return the same map whatever cube they
     * pass.
     */
    private HashMapObjectInt<String> getHierToIndexMap(Cube cube) {
        if (hierToIndex == null) {

            List<IHierarchy> cubeHierarchies = cube.getHierarchies();
            hierToIndex = new HashMapObjectInt<String>();

            for (int i = 0; i < cubeHierarchies.size(); i++) {
                Hierarchy hier = (Hierarchy) cubeHierarchies.get(i);
                hierToIndex.put(hier.getUniqueName(), i);
            }

        }
        return hierToIndex;
    }

    /**
     * Only acts on sets that have at least one hierarchy with relative time enabled, and every
     * hierarchy is cast to ROLAPHierarchy for that check. Extended calculated members without a
     * formula are replaced in place by their reference member. A new Set is built only when
     * something was replaced, so the caller can detect the change by identity.
     */
    private Set replaceReferenceRelativeTimeMembers(Set set) {
        if (set == null || set.size() < 1) {
            return set;
        }

        boolean containRelativeTimeEnabledHierarchies = false;
        IHierarchy[] hiers = set.getHierarchies();

        for (IHierarchy hier : hiers) {
            if (((ROLAPHierarchy) hier).isRelativeTimeEnabled()) {
                containRelativeTimeEnabledHierarchies = true;
                break;
            }
        }

        if (!containRelativeTimeEnabledHierarchies) {
            return set;
        }

        boolean replacedAtLeastOneMember = false;
        ArrayList<Tuple> tuples = new ArrayList<Tuple>();
        IIterator calcSetIt = set.iterator();
        while (calcSetIt.hasNext()) {
            Tuple tuple = (Tuple) calcSetIt.next();

            for (int i = 0; i < tuple.size(); i++) {
                IMember member = tuple.getMember(i);
                // Such members are cast to ROLAPRelativeTimeMember to reach their reference
                // member.
                if (member.isExtendedCalculatedMember() && !member.isExtendedCalculatedMemberWithFormula()) {
                    tuple.replaceMember(i, ((ROLAPRelativeTimeMember) member).getReferenceMember());
                    replacedAtLeastOneMember = true;
                }
            }
            tuples.add(tuple);
        }
        if (replacedAtLeastOneMember) {
            // Only a replacement produces a new Set object; otherwise the input object is returned
            // unchanged.
            set = new Set(tuples.toArray(new Tuple[tuples.size()]));
        }
        return set;
    }

    /**
     * Picks the set's measure, falling back to the context set's measure, and returns the set
     * unchanged when there is more than one. For each set hierarchy whose dimension has a FIRST,
     * LAST or CURRENTPERIOD rule, one representative member is chosen. Only tuples whose member
     * there is an ancestor-or-self by unique-name prefix are kept, with that member replaced.
     * Example: LAST over members [T].[Q1] and [T].[Q2] descends from Q2 to [T].[Q2].[M6], so the
     * Q1 tuples are dropped.
     */
    private Set collapseToFirstLastMember(Set aggSet, InterpreterContext interpreterContext)
            throws ExternalAggregateStrategyException {

        if (aggSet == null || aggSet.size() < 1) {
            return aggSet;
        }

        IHierarchy[] setHierarchies = aggSet.getHierarchies();
        IMember[] measures;
        IMember theMeasure;
        IHierarchy measuresHier = interpreterContext.getCube().getMeasuresHierarchy();
        //first try to get measure from aggSet
        measures = aggSet.getMembers(measuresHier);
        if (measures.length == 0) {
            //then try to get measure from context set
            measures = interpreterContext.getContextSet().getMembers(measuresHier);
        }
        // More than one measure gives no single rule to apply, so the set is returned unchanged.
        if (measures.length > 1) {
            return aggSet;
        }
        theMeasure = measures[0];

        Map<IDimension, IAggregateRule> firstLastAggrRuleDimensions = new HashMap<IDimension, IAggregateRule>();
        Map<IDimension, Boolean> firstLastAggrRuleDimensionsProjectingNotAllLevel =
                new HashMap<IDimension, Boolean>();
        // Records each rule dimension and whether the set projects any member below that
        // dimension's All level. This decides which lone members are left alone further on.
        IAggregateRule[] rules = theMeasure.getAggregateRules();
        for (IAggregateRule rule : rules) {
            if (rule.getAggregate() == AggregateTypeEnum.FIRST || rule.getAggregate() == AggregateTypeEnum.LAST ||
                    rule.getAggregate() == AggregateTypeEnum.CURRENTPERIOD) {
                IDimension dim = interpreterContext.getCube().getDimension(rule.getDimensionRef());
                firstLastAggrRuleDimensions.put(dim, rule);
                IMember[] members = aggSet.getMembers(dim);
                boolean projectingNotAllLevel = false;
                for (IMember member : members) {
                    Level level = (Level) member.getLevel();
                    if (!level.isAllLevel()) {
                        projectingNotAllLevel = true;
                        break;
                    }
                }
                firstLastAggrRuleDimensionsProjectingNotAllLevel.put(dim, projectingNotAllLevel);
            }
        }

        // With no matching rule the original object comes back, so the caller does not count the
        // set as modified.
        if (firstLastAggrRuleDimensions.size() == 0) {
            return aggSet;
        }

        //Now try to collapse the aggSet
        List<Tuple> tuples = new ArrayList<Tuple>();
        List<IMember> firstLastMembers = new ArrayList<IMember>();
        List<IHierarchy> firstLastHierarchies = new ArrayList<IHierarchy>();
        for (int h = 0; h < setHierarchies.length; h++) {
            IAggregateRule rule = firstLastAggrRuleDimensions.get(setHierarchies[h].getDimension());
            if (rule != null) {
                IMember[] members = aggSet.getMembers(setHierarchies[h]);

                //If the dimension projects only the 'All' level then its first last aggregation
                //rule has no effect and should not be collapsed. The only exception to this
                //is if the member is the default 'All' member of the dimension, in which case 
                //first([Country].[All]) should be equal to first([Country].[Country])
                if (firstLastAggrRuleDimensionsProjectingNotAllLevel.get(setHierarchies[h].getDimension())) {
                    // When members below All are present, a hierarchy holding a lone All member or
                    // a lone leaf member is left uncollapsed.
                    if ((members.length == 1 && ((Level) members[0].getLevel()).isAllLevel())
                            || (members.length == 1 && members[0].getLevel().isLeafLevel())) {
                        continue;
                    }
                } else {
                    IDimension dim = setHierarchies[h].getDimension();
                    // When only All is projected, a lone All member is collapsed only on the
                    // dimension's default hierarchy.
                    if (members.length == 1 && ((Level) members[0].getLevel()).isAllLevel()) {
                        if (!dim.getDefaultHierarchy().equals(setHierarchies[h])) {
                            continue;
                        }
                    }
                }

                firstLastHierarchies.add(setHierarchies[h]);

                // Hierarchizing puts the members in hierarchy order, so the first and last
                // positions are the first and last members.
                Set sortedSet = new Set(Tuple.createTupleList(members));
                sortedSet = sortedSet.hierarchize();
                if (rule.getAggregate() == AggregateTypeEnum.LAST) {
                    // After hierarchize, index size minus one is the last member, which is then
                    // pushed down to its last descendant.
                    long last = sortedSet.size() - 1;
                    IMember mem = sortedSet.getTuple(last).getMember(setHierarchies[h]);
                    mem = getFirstLastMember(rule.getAggregate(), mem);
                    firstLastMembers.add(mem);
                } else if (rule.getAggregate() == AggregateTypeEnum.CURRENTPERIOD) {
                    long last = sortedSet.size() - 1;
                    IMember lastMem = sortedSet.getTuple(last).getMember(setHierarchies[h]);
                    lastMem = getFirstLastMember(AggregateTypeEnum.LAST, lastMem);
                    IMember currentPeriodLeafMember = null;
                    IHierarchy hierarchy = setHierarchies[h];
                    if (hierarchy instanceof ROLAPAbstractHierarchy) {
                        currentPeriodLeafMember =
                                ((ROLAPAbstractHierarchy) hierarchy).getLeafLevelCurrentPeriodMember();
                    }
                    if (currentPeriodLeafMember != null) {
                        // Hierarchizing the current-period leaf together with the last member
                        // picks whichever comes first. Example: current-period leaf M3 and last
                        // leaf M6 give M3.
                        IMember cp[] = new IMember[] {currentPeriodLeafMember, lastMem };
                        Set s = new Set(Tuple.createTupleList(cp));
                        s = s.hierarchize();
                        if (s.getTuple(0).getMember(hierarchy).equals(currentPeriodLeafMember)) {
                            firstLastMembers.add(currentPeriodLeafMember);
                        } else {
                            firstLastMembers.add(lastMem);
                        }
                    } else {
                        firstLastMembers.add(lastMem);
                    }
                } else {
                    IMember mem = sortedSet.getTuple(0).getMember(setHierarchies[h]);

                    mem = getFirstLastMember(rule.getAggregate(), mem);

                    firstLastMembers.add(mem);
                }
            }
        }

        IIterator it = aggSet.iterator();
        while (it.hasNext()) {
            Tuple tuple = (Tuple) it.next();
            boolean delete = false;

            //delete tuples that we can collapse first-last members on
            Iterator<IHierarchy> itHier = firstLastHierarchies.iterator();
            // firstLastMembers and firstLastHierarchies were appended together, so this index
            // keeps them in step.
            int next = -1;
            while (itHier.hasNext()) {
                IHierarchy hier = itHier.next();
                next++;
                IMember member = tuple.getMember(hier);

                // The prefix test keeps a tuple only when its member's unique name starts the
                // chosen member's unique name.
                if (!(firstLastMembers.get(next).getUniqueName()
                        .startsWith(member.getUniqueName()))) {
                    delete = true;
                    break;
                }
            }
            if (!delete) {

                // The tuple is copied, so the input set's own tuples are not modified.
                Tuple newTuple = (Tuple) tuple.copy();
                for (IMember firstLastMember : firstLastMembers) {
                    IHierarchy hier = firstLastMember.getHierarchy();
                    int hierPosition = newTuple.getHierarchyIndex(hier);
                    newTuple.replaceMember(hierPosition, firstLastMember);
                }
                tuples.add(newTuple);
            }
        }
        // Whenever a rule applied, a new Set is returned, even one with the same tuples or with
        // none at all.
        aggSet = new Set(tuples.toArray(new Tuple[tuples.size()]));


        return aggSet;
    }

    /**
     * To determine the scope of first/last member on each level.
     * the scope is Hierarchy/*.
     *
     * @param rule  the aggregate type.
     * @param mem  Member.
     * @return first/last member on each hier.
     */
    private IMember getFirstLastMember(AggregateTypeEnum rule, IMember mem) {
        // Descends from mem one level at a time until the member is on the hierarchy's last level,
        // as measured by level index, or has no children. Each step takes the first child, or the
        // last child for LAST. For CURRENTPERIOD, mem comes back unchanged.
        IHierarchy hier = mem.getHierarchy();
        int nLevel = hier.getLevelCount();
        // The scope is the hierarchy's last level, whose index bounds the descent.
        ILevel scopeLevel = hier.getLevel(nLevel - 1);
        int currentLevelIdx = mem.getLevel().getIndex();
        int scopeLevelIdx = scopeLevel.getIndex();
        IMember childMember = mem;
        for (; currentLevelIdx < scopeLevelIdx; ++currentLevelIdx) {
            List<IMember> children = childMember.getChildren();
            if (children.size() == 0) {
                break;
            }
            if (rule == AggregateTypeEnum.LAST) {
                childMember = children.get(children.size() - 1);
                // if last child was the padding member,
                // get second last instead
                if (childMember instanceof ROLAPSecurityPaddingMemberProxy && children.size() > 1) {
                    childMember = children.get(children.size() - 2);
                }
            } else if (rule == AggregateTypeEnum.CURRENTPERIOD) {
                return childMember;
            } else {
                childMember = children.get(0);
            }
        }
        return childMember;
    }


}
