/*
 * Computes aggregate values for a batch of aggregation sets over a virtual cube and writes them
 * into a Value array that runs parallel to the input sets. The execute overloads add timing and
 * exception wrapping around tryToExecute. tryToExecute first rewrites the sets in a fixed order,
 * then either runs each aggregation set against its context tuples through
 * executeAggregateByContextSet, or falls back to executeBaseSet, which uses one query per
 * selection combination. Results from several source-cube queries for the same slot are combined
 * with the virtual cube's merge operators. State shared across calls: the aggregateLevels set, the
 * lazily built hierarchy index map and qCube, the source cube that query building currently
 * targets. The current cube name in ROLAPContext is swapped per source cube and restored
 * afterwards.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

import com.norbevia.xqe.bibushandler.CubeRequestMetrics;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.SQLQueryMetrics;
import com.norbevia.xqe.data.providers.relational.jdbc.util.DirectAccessJDBCValue;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.TextValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueState;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.TestEnvironmentOptions;
import com.norbevia.xqe.resultset.interfaces.IIterator;
import com.norbevia.xqe.rsapi.RSAPIResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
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
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPCommonMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPQuery;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.IROLAPQueryResultIterator;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPAbstractHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPCompoundKeyMapping;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPLog;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQuery;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryExecuteMetrics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryGroup;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPRelativeTimeMember;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.HighPrecisionStopWatch;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDimension;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaDirtyDataCompensation;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.ROLAPSecurityPaddingMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderSelection;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.map.MultiValueMap;

/**
 * ROLAPVirtualExternalAggregateStrategy - Takes a list of aggregates and list of sets and executes those aggregates
 * against their respective sets.
 */
public class ROLAPVirtualExternalAggregateStrategy extends ROLAPQueryStrategy implements IExternalAggregateStrategy {
    /**
     * Message for the ExternalAggregateStrategyException wrappers thrown throughout this class;
     * the underlying InterpreterException is kept as the cause.
     */
    private static final String ROLAP_VIRTUAL_EXTERNAL_AGGREGATE_STRATEGY_FAILURE = "ROLAPVirtualExternalAggregateStrategy failure";

    /**
     * Platform line separator, used only to build the multi-line performance message logged at the
     * end of tryToExecute.
     */
    private static final String NEWLN = System.getProperty("line.separator");

    /**
     * Maps hierarchy unique names to their positions in the cube's hierarchy list. It is built
     * from the cube passed on the first getHierToIndexMap(Cube) call and returned as is by every
     * later call.
     */
    HashMapObjectInt<String> hierToIndex = null;

    /**
     * The source cube that queries are built against. executeAggregateByContextSet sets it once
     * per source cube before buildROLAPQueries runs, and combinationToV5ProviderQuery builds its
     * ROLAPQuery on it.
     */
    private ROLAPBaseCube qCube;

    public ROLAPBaseCube getQueryCube() {
        return qCube;
    }

    public void setQueryCube(ROLAPBaseCube c) {
        qCube = c;
    }

    /**
     * Levels the aggregation happens at, collected from every aggregation set this instance sees.
     * Nothing in this class clears it, so it keeps growing across calls. It is handed to each
     * query, and combinationToROLAPQuery uses it to choose between extra aggregate filters and
     * combination filters.
     */
    private final HashSet<ILevel> aggregateLevels = new HashSet<ILevel>();

    /**
     * Interface entry point. It passes no precomputed context map, so tryToExecute always derives
     * the execution sets from the (possibly rewritten) aggregation sets.
     */
    @Override
    public Value[] execute(InterpreterContext interpreterContext, IHierarchy[] aggHiers, Set[] aggSets)
            throws ExternalAggregateStrategyException {
        try {
            return execute(interpreterContext, aggHiers, aggSets, null);
        } catch (InterpreterException ie) {
            throw new ExternalAggregateStrategyException(ROLAP_VIRTUAL_EXTERNAL_AGGREGATE_STRATEGY_FAILURE, ie);
        }
    }

    /**
     * The optional map goes from each aggregation set to lists of context tuple lists;
     * tryToExecute uses it only when it is non-empty and no set was rewritten. The Zipi timer is
     * stopped in finally, so the time is recorded on failure as well.
     */
    public Value[] execute(InterpreterContext interpreterContext,
            IHierarchy[] aggHiers,
            Set[] aggSets,
            Map<Set, List<List<Tuple>>> aggregateSetToContextTupleListListsMap)
            throws ExternalAggregateStrategyException {
        // DC Zipi - to measure time for external aggregate execution
        ZipiTimer zipiTimer = ZipiBridge.startTimer("DCExternalAggregateExecution", ZipiContext.getQRDName());
        try {
            return tryToExecute(interpreterContext, aggHiers, aggSets, aggregateSetToContextTupleListListsMap);
        } catch (InterpreterException ie) {
            throw new ExternalAggregateStrategyException(ROLAP_VIRTUAL_EXTERNAL_AGGREGATE_STRATEGY_FAILURE, ie);
        } finally {
            // ZipiBridge.startTimer can hand back null, and then there is nothing to stop.
            if (zipiTimer != null) {
                zipiTimer.stop();
            }
        }
    }

    /**
     * Runs one aggregation set against one context set over every source cube of the virtual cube,
     * and writes or merges the results into aggValues at each index of aggSets that matches.
     * Queries are built first for all source cubes into one group, then run one by one; each
     * result row is matched back to the input sets by its context tuple.
     */
    private void executeAggregateByContextSet(InterpreterContext interpreterContext,
            Set aggSet,
            Set contextSet,
            Set[] aggSets,
            Value[] aggValues) throws ExternalAggregateStrategyException {
        // Metrics local to this call, with a starting value of 0; they are separate from the
        // metrics tryToExecute records.
        ROLAPQueryExecuteMetrics queryMetrics = new ROLAPQueryExecuteMetrics(0);
        Cube cube = (Cube) interpreterContext.getCube();
        // The levels of this aggregation set must be in aggregateLevels before the queries below
        // receive them through setAggregateLevels.
        aggregateLevels.addAll(AggregationUtils.getAggregateLevels(aggSet));

        HashSet<IHierarchy> aggHierarchies = new HashSet<IHierarchy>();
        List<ITupleList> childTupleLists = new ArrayList<ITupleList>();
        // The execution set starts from the context tuples, and each hierarchy of the aggregation
        // set then adds a one-member column to the cross join.
        childTupleLists.add(contextSet.getTupleList());

        for (IHierarchy hier : aggSet.getHierarchies()) {
            IMember[] members = aggSet.getMembers(hier);
            // A hierarchy with one member keeps that member. A hierarchy with several members is
            // replaced by its null member, so the query does not group by it, and is remembered in
            // aggHierarchies so its real members can become extra aggregate filters. Example:
            // Product {A,B} and Year {2021} give Product to the null member (remembered) and Year
            // kept as 2021.
            if (members.length == 1) {
                childTupleLists.add(SingleHierarchySimpleTupleList.construct(members));
            } else {
                childTupleLists.add(SingleHierarchySimpleTupleList.construct(new IMember[] {NullMember.getNullMember(hier)}));
                aggHierarchies.add(hier);
            }
        }

        // Every added column holds exactly one member, so the cross join has one tuple per context
        // tuple; three context tuples give a three-tuple execution set.
        Set executionSet = new Set(CrossJoinTupleList.construct(childTupleLists));

        queryMetrics.notifyOperationStart(XQueryStrategy.Operation.CUBE_RETRIEVAL);
        // Base-class query building reads the virtual cube and the query context set here.
        setCube(cube);
        setInfoData(interpreterContext.getQueryContext());

        ROLAPQueryGroup queries = new ROLAPQueryGroup();
        // The interpreter cube must be a ROLAPVirtualCube; its source cubes each get their own
        // queries.
        Cube[] sourceCubes = ((ROLAPVirtualCube) cube).getSourceCubes();
        boolean needToRemoveCubeName = false;
        // The cube name in effect before this method is saved so it can be put back after work on
        // each source cube.
        String previousCurrentCubeName = ROLAPContext.getCurrentCubeName();
        for (Cube sourceCube : sourceCubes) {
            try {
                // The outer name is removed, if there is one, and the source cube's name is
                // installed. The finally block removes that name when setCurrentCubeName reported
                // it must be removed and reinstates the outer name, even when building throws.
                ROLAPContext.removeCurrentCubeName(previousCurrentCubeName != null);
                needToRemoveCubeName = ROLAPContext.setCurrentCubeName(sourceCube.getName());
                // setQueryCube must run before buildROLAPQueries so the built queries target this
                // source cube; the queries of all source cubes collect in the same group.
                setQueryCube((ROLAPBaseCube) sourceCube);
                buildROLAPQueries(new SetSelections(executionSet), true, true, false, queries, null);
            } catch (InterpreterException ie) {
                throw new ExternalAggregateStrategyException(ROLAP_VIRTUAL_EXTERNAL_AGGREGATE_STRATEGY_FAILURE, ie);
            } finally {
                ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
                if (previousCurrentCubeName != null) {
                    ROLAPContext.setCurrentCubeName(previousCurrentCubeName);
                }
            }
        }
        // With no query built for any source cube there is nothing to match, and the aggValues
        // entries keep whatever they already held.
        if (queries.getQueries().isEmpty()) {
            return;
        }

        // Each query runs under its own source cube's name, with the same swap and restore of the
        // ROLAPContext cube name as during building.
        for (int queryIdx = 0; queryIdx < queries.getQueries().size(); queryIdx++) {
            ROLAPQuery query = (ROLAPQuery) queries.getQuery(queryIdx);
            V5ProviderQueryResult v5Result = null;
            TupleValueIterator tupleValueIterator = null;
            try {
                ROLAPContext.removeCurrentCubeName(previousCurrentCubeName != null);
                needToRemoveCubeName = ROLAPContext.setCurrentCubeName(query.getQueryCube().getName());
                // Positions from the virtual cube's hierarchy list. They serve as keys for the
                // filter map and let the iterator place result columns into tuples.
                HashMapObjectInt<String> hierToIndexMap = getHierToIndexMap(cube);
                HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>> extraAggregationFilters =
                    new HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>>();
                // For each hierarchy that was replaced by its null member, the members actually
                // requested become key mappings so the query aggregates over only those members.
                for (IHierarchy hier : aggHierarchies) {
                    ArrayList<ROLAPCompoundKeyMapping> compoundKeyMappings = new ArrayList<ROLAPCompoundKeyMapping>();
                    int hierNdx = hierToIndexMap.get(hier.getUniqueName());
                    IMember[] members = aggSet.getMembers(hier);
                    for (IMember member : members) {
                        // Root-level members and members whose value is secured get no mapping. If
                        // every member is skipped, the hierarchy gets no filter entry at all.
                        if (!member.getLevel().isRootLevel() && !MemberOperations.isValueSecured(member, interpreterContext)) {
                            ROLAPCompoundKeyMapping keyMappingForListMember = new ROLAPCompoundKeyMapping(false);
                            if (member instanceof ROLAPVirtualMember) {
                                // A virtual member with no counterpart in this query's source cube
                                // is left out of that cube's filter.
                                IMember sourceMem = ((ROLAPVirtualMember) member).getSourceMember(query.getQueryCube());
                                if (sourceMem == null) {
                                    continue;
                                }
                                keyMappingForListMember.addMemberSelection(sourceMem);
                            } else {
                                keyMappingForListMember.addMemberSelection(member);
                            }
                            compoundKeyMappings.add(keyMappingForListMember);
                        }
                    }
                    if (!compoundKeyMappings.isEmpty()) {
                        extraAggregationFilters.put(hierNdx, compoundKeyMappings);
                    }
                }
                // The query computes only the aggregate and also returns the context tuple; that
                // tuple is what lets each result row be matched back to the input sets below.
                query.setComputeAggregationOnly(true);
                query.setReturnContextTuple(true);
                query.setAggregateLevels(aggregateLevels);
                query.setExtraAggregateFilters(extraAggregationFilters);
                v5Result = query.execute(null);

                // A null result skips only this query; the remaining queries for this context still run.
                if (v5Result == null) {
                    continue;
                }
                // The iterator turns result rows into TupleValue pairs of tuple and cell; the same
                // queryMetrics object collects its counts.
                tupleValueIterator = new TupleValueIterator(hierToIndexMap, v5Result, query, null, queryMetrics, true);
                tupleValueIterator.setReuseTupleObjects(false, cube);

                // Merge operators keyed by fully qualified measure name. A measure with no entry
                // yields a null operator string, and its value is then copied instead of merged.
                HashMap<String, String> fqMemberNameToMergeOperator =
                    ((ROLAPVirtualCube) cube).getROLAPVirtualCubeDef().getFqMemberNameToMergeOperator();
                while (tupleValueIterator.hasNext()) {
                    TupleValue tv = tupleValueIterator.next();
                    Tuple t = tv.getTuple();
                    // The measure in each result tuple decides both the merge operator and the
                    // display format of the value stored.
                    IMember measure = t.getMember(query.getQueryCube().getMeasureDimension());
                    String fqName = ROLAPVirtualCube.getFullyQualifiedUniqueName(query.getQueryCube(), measure);
                    String mergeOpString = fqMemberNameToMergeOperator.get(fqName);
                    int opId = ROLAPVirtualQueryStrategy.opStringToId(mergeOpString);
                    // The aggregation hierarchies are stripped from the tuple, leaving only the
                    // context members to look up in the input sets.
                    for (IHierarchy aHier : aggSet.getHierarchies()) {
                        t = (Tuple) t.remove(aHier);
                    }

                    // Input set i receives this row when four conditions hold: its aggregate part
                    // equals aggSet, its context part is a single tuple, that tuple overlaps the
                    // current context set, and findSubTuple finds the row's context members in set
                    // i. Several indexes can match the same row.
                    for (int i = 0; i < aggSets.length; i++) {
                        Set anAggSet = aggSets[i];
                        if (anAggSet != null && AggregationUtils.getAggregateSet(anAggSet, aggSet.getHierarchies()).equals(aggSet)) {
                            Set aContextSet = new Set(((Set) anAggSet.removeHierarchies(aggSet.getHierarchies(), false)).getTupleList());
                            if (aContextSet.size() == 1 && !contextSet.intersect(aContextSet, false).isEmpty()) {
                                List<Number> ordinals = anAggSet.getTupleList().findSubTuple(t.getMembers(), true);
                                if (!ordinals.isEmpty()) {
                                    // The first hit for a slot stores a copy of the cell with the
                                    // measure format. A later hit, for example from another source
                                    // cube's query, merges into that value when the measure has a
                                    // merge operator, and otherwise overwrites it.
                                    if (aggValues[i] != null && mergeOpString != null) {
                                        aggValues[i] = calculateMergedValue(tv.getCell(), opId, i, aggValues[i]);
                                    } else {
                                        aggValues[i] = adjustMeasureFormat((Value) tv.getCell().getValue().copy(), measure);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (InterpreterException ie) {
                // The result is released before the exception is rethrown; resetting it to null
                // keeps the finally block from releasing it a second time.
                if (v5Result != null) {
                    v5Result.release();
                    v5Result = null;
                }
                throw new ExternalAggregateStrategyException(ROLAP_VIRTUAL_EXTERNAL_AGGREGATE_STRATEGY_FAILURE, ie);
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
                // Any other Throwable, such as a checked exception or an Error, is wrapped as an
                // XQERuntimeException.
                throw XQERuntimeException.wrap(XQEMessageKeys.GEN_UnexpectedException, ex);
            } finally {
                // Runs for every query, including the continue taken on a null result. It closes
                // the iterator, releases the result and restores the outer cube name.
                if (tupleValueIterator != null) {
                    tupleValueIterator.close();
                }
                if (v5Result != null) {
                    v5Result.release();
                    v5Result = null;
                }
                ROLAPContext.removeCurrentCubeName(needToRemoveCubeName);
                if (previousCurrentCubeName != null) {
                    ROLAPContext.setCurrentCubeName(previousCurrentCubeName);
                }
            }
        }

    }

    /**
     * Rewrites the aggregation sets in a fixed order before querying, and the order matters. First
     * relative-time members are replaced, then members are collapsed to rollup members, then
     * calculation sets are evaluated in memory, then sets are collapsed to first or last members,
     * then aggregate levels are collected, and last asymmetric sets are marked as errors. The
     * caller's aggSets array is modified in place. modifiedAtLeastOneSet records whether any
     * rewrite happened, because a precomputed execution map describes the original sets and is
     * valid only if none did.
     */
    private Value[] tryToExecute(InterpreterContext interpreterContext,
            IHierarchy[] aggHiers,
            Set[] aggSets,
            Map<Set, List<List<Tuple>>> aggregateSetToContextTupleListListsMap)
            throws ExternalAggregateStrategyException {
        ROLAPQueryExecuteMetrics queryMetrics = new ROLAPQueryExecuteMetrics(0);
        QueryContext info = interpreterContext.getQueryContext();
        // The profile node must be an XQueryStrategy. begin() here is paired with end() in the
        // finally block.
        XQueryStrategy queryStrategyProfiler = (XQueryStrategy) info.getQueryStrategyProfileNode();
        queryMetrics.setProfileNode(queryStrategyProfiler);
        queryStrategyProfiler.begin();

        // The trace context entered here is exited in the finally block, after the request metrics
        // are updated.
        TraceContext traceCtx = TraceContext.enter();
        ICube cube = interpreterContext.getCube();
        traceCtx.addAttribute("rolapCube", cube.getName());

        ROLAPLog.logOpStart(LogLevel.INFO, "ROLAPQuery.Performance", "Started execution of " + "Virtual External Aggregate Strategy.");
        
        boolean modifiedAtLeastOneSet = false;

        // convert aggSets containing relative time members
        for (int i = 0; i < aggSets.length; i++) {
            Set originalSet = aggSets[i];
            // replaceReferenceRelativeTimeMembers returns the same instance when nothing changes,
            // so the identity check is enough to detect a rewrite.
            aggSets[i] = replaceReferenceRelativeTimeMembers(aggSets[i]);
            if (originalSet != aggSets[i]) {
                modifiedAtLeastOneSet = true;
            }
        }

        // One slot per input set. Slots that no step fills stay null in the returned array.
        Value[] aggValues = new Value[aggSets.length];
        HighPrecisionStopWatch dataQueryStartTime = new HighPrecisionStopWatch(true);
        queryMetrics.notifyOperationStart(XQueryStrategy.Operation.CUBE_RETRIEVAL);
        try {
            // replace child member by rollup member if applicable
            for (int i = 0; i < aggSets.length; i++) {
                Set originalSet = aggSets[i];
                // This dereferences every entry, so the entries must be non-null here; later steps
                // may set entries to null. A null from collapseToRollupMembers keeps the current
                // set.
                Set collapsedSet = aggSets[i].collapseToRollupMembers();
                if (collapsedSet != null) {
                    aggSets[i] = collapsedSet;
                }
                if (originalSet != aggSets[i]) {
                    modifiedAtLeastOneSet = true;
                }
            }

            // execute the aggregates on calculation sets in memory
            boolean executedCalculationSet = AggregationUtils.executeCalculationSet(interpreterContext, aggSets, aggValues);
            if (executedCalculationSet) {
                modifiedAtLeastOneSet = true;
            }

            // over a dimension with aggregation rule FIRST, LAST or CURRENTPERIOD, collapse to the first/last member
            for (int i = 0; i < aggSets.length; i++) {
                Set originalSet = aggSets[i];
                // Sets whose measure aggregates with FIRST, LAST or CURRENTPERIOD over one of
                // their dimensions shrink to the chosen member; collapseToFirstLastMember returns
                // the same set when nothing applies.
                aggSets[i] = collapseToFirstLastMember(aggSets[i], interpreterContext);
                if (originalSet != aggSets[i]) {
                    modifiedAtLeastOneSet = true;
                }
            }
            // Levels are collected only after the rewrites above, so they describe the sets that
            // are actually queried; entries set to null are skipped.
            for (int i = 0; i < aggSets.length; i++) {
                if (aggSets[i] != null) {
                    aggregateLevels.addAll(AggregationUtils.getAggregateLevels(aggSets[i]));
                }
            }
            // execute the aggregates on asymmetric sets in memory
            boolean executedAsymmetricSet = executeAsymmetricSets(aggSets, aggValues);
            if (executedAsymmetricSet) {
                modifiedAtLeastOneSet = true;
            }
            Map<Set, List<List<Tuple>>> executionSets = null;
            // Example: a caller map with entries is used only if all steps above left every set
            // identical; otherwise the execution sets are derived from the final aggSets and
            // aggHiers.
            if (aggregateSetToContextTupleListListsMap != null && !aggregateSetToContextTupleListListsMap.isEmpty() && !modifiedAtLeastOneSet) {
                executionSets = aggregateSetToContextTupleListListsMap;
            } else {
                executionSets = AggregationUtils.getExecutionSets(aggSets, aggHiers);
            }
            // A null map from getExecutionSets means the sets are not split by context, and
            // executeBaseSet handles them all through selection combinations instead.
            if (executionSets != null) {

                for (Set anAggSet : executionSets.keySet()) {
                    List<List<Tuple>> contextSets = executionSets.get(anAggSet);
                    for (List<Tuple> aContextSet : contextSets) {
                        // Each context tuple list becomes its own set and its own round of
                        // queries. Results for the same slot across rounds either overwrite or
                        // merge, as done in executeAggregateByContextSet.
                        Set contextSet = new Set(SimpleTupleList.construct(aContextSet.toArray(new Tuple[0])));
                        executeAggregateByContextSet(interpreterContext, anAggSet, contextSet, aggSets, aggValues);
                    }
                }
            } else {
                executeBaseSet(interpreterContext, aggSets, aggValues);
            }

            return aggValues;
        } catch (InterpreterException ie) {
            throw new ExternalAggregateStrategyException(ROLAP_VIRTUAL_EXTERNAL_AGGREGATE_STRATEGY_FAILURE, ie);
        } finally {
            // Runs on success and failure alike. It records the elapsed time as one SQL metric of
            // type ExternalAggregateStrategy and closes the CUBE_RETRIEVAL operation with the slot
            // count. It then logs, updates the request's cube metrics and closes the profiler and
            // the trace.
            SQLQueryMetrics sqlMetrics = new SQLQueryMetrics(dataQueryStartTime.getElapsedTimeInMilliseconds(), SQLQueryMetrics.QueryType.ExternalAggregateStrategy);
            queryMetrics.getSqlQueryMetrics().add(sqlMetrics);
            queryMetrics.notifyOperationEnd(XQueryStrategy.Operation.CUBE_RETRIEVAL, aggValues.length, true);
            if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.INFO)) {
                // The metrics' fetch count is what the log reports as retrieved tuples.
                long cacheMisses = queryMetrics.getFetchCount();
                String msg =
                    String.format("Finished execution of Virtual External Aggregate Strategy for report %s" + NEWLN
                            + "   Retrieved %d tuples" + NEWLN, QueryStrategy.getReportName(), cacheMisses);
                ROLAPLog.logOpEnd(LogLevel.INFO, "ROLAPQuery.Performance", msg);
            }
            // the test hit count tracker is only used for testing
            TestEnvironmentOptions.TestHitCountTracker.updateFromQueryMetrics(queryMetrics);

            // The request environment must be a RequestEnvironment; its per-cube metrics absorb
            // this call's queryMetrics.
            RequestEnvironment reqEnv = (RequestEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment().getRequestEnvironment();
            CubeRequestMetrics reqMetrics = reqEnv.getRequestMetrics().getCubeMetrics(cube);
            reqMetrics.update(queryMetrics);
            queryStrategyProfiler.end();
            traceCtx.exit();
        }
    }

    /**
     * Set an error value for every non-empty asymmetric aggregation set and remove that set from further execution.
     */
    private boolean executeAsymmetricSets(Set[] externalAggregateSets, Value[] extAggValues) {
        // Returns true if at least one set was replaced. Null and empty sets are never examined,
        // so an empty asymmetric set keeps its current value and stays in the array.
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
     * Fallback used when no execution sets could be derived. AggregationUtils groups the sets into
     * selection combinations and fills combinationToSetIndex with, for each combination index, the
     * indexes of the aggSets it serves. Each combination becomes one query. With one set, the
     * first non-empty row's first column is the result. With several sets, column 0 holds the
     * value and the remaining columns hold level keys used to pick the set each row belongs to.
     */
    private void executeBaseSet(InterpreterContext interpreterContext, Set[] aggSets, Value[] aggValues) throws ExternalAggregateStrategyException {
        ROLAPQuery query;
        List<IHierarchy> hierarchies = ((ROLAPCube) interpreterContext.getCube()).getHierarchies();
        MultiValueMap combinationToSetIndex = new MultiValueMap();
        List<List<Object>> combinations = AggregationUtils.getSelectionCombinations(interpreterContext.getCube(), //$NON-NLS-1$
            aggSets, aggregateLevels, hierarchies, combinationToSetIndex);
        for (int i = 0; i < combinations.size(); i++) {
            // The measure of the combination is looked up only to format the values stored from
            // this query.
            IMember measure = getMeasure(combinations.get(i));
            query = combinationToROLAPQuery(interpreterContext, "Query" + (i + 1), combinations.get(i)); //$NON-NLS-1$
            if (query != null) {
                // Per-set tuple filters are used only when there is one combination per set. The
                // check uses combination i together with set i.
                if (combinations.size() == aggSets.length && requireTupleFilters(combinations.get(i), new Set[] {aggSets[i]})) {
                    query.setTupleFilterExpression(new Set[] {aggSets[i]});
                }
                query.setAggregateLevels(aggregateLevels);
                // execute runs before the try, so if it throws there is no result or result set to
                // release.
                V5ProviderQueryResult v5Result = query.execute(null);
                RSAPIResultSet rs = null;
                try {
                    // A null result or a null result iterator skips the combination; the finally
                    // block still releases whatever was obtained.
                    if (v5Result == null) {
                        continue;
                    }
                    IROLAPQueryResultIterator resultIter = v5Result.getProviderQueryResultIter();
                    if (resultIter == null) {
                        continue;
                    }
                    MultiRequestContext context = ExecutionEnvironmentContext.getExecutionEnvironment().getMultiRequestContext();
                    // The RSAPI result set is taken out of the multi-request context so that this
                    // method owns it and releases it in finally.
                    rs = context.removeResultset(resultIter.getRSAPIDataset());
                    IteratorInt hierIt = null;
                    ILevel level = null;
                    // Only the first hierarchy key of the combination filters is read, and the
                    // level of its first key mapping decides which level keys rows are matched on.
                    // Without combination filters, level stays null.
                    if (query.getAggregateCombinationFilters() != null && !(query.getAggregateCombinationFilters().isEmpty())) {
                        hierIt = query.getAggregateCombinationFilters().keySetIterator();
                    }

                    if (hierIt != null && hierIt.hasNext()) {
                        int hierNdx = hierIt.next();

                        ArrayList<ROLAPCompoundKeyMapping> memberKeyMappings = (ArrayList) query.getAggregateCombinationFilters().get(hierNdx);
                        level = memberKeyMappings.get(0).getLevel();
                    }
                    // The set indexes this combination serves; MultiValueMap keeps them in a list
                    // under the combination index.
                    List<Integer> indexes = (List) combinationToSetIndex.get(i);
                    while (resultIter.hasNext()) {
                        IValue[] values = resultIter.next().getColumns();
                        // A row with no columns carries no data for the aggregate and does not end
                        // the loop.
                        if (values.length == 0) {
                            continue; // no data for aggregate
                        }

                        // With one target set, the first non-empty row is the answer and the
                        // remaining rows are not read.
                        if (indexes.size() == 1) {
                            aggValues[indexes.get(0)] = adjustMeasureFormat((Value) values[0].copy(), measure);
                            break;
                        } else {
                            // Example: row [1500, "2021", "Q1"] gives the value 1500 and the keys
                            // ["2021","Q1"]. A set whose first tuple's member on the level's
                            // hierarchy has exactly those level keys receives 1500. Only as many
                            // keys as that member has are compared.
                            IValue[] levelKeys = new IValue[values.length - 1];
                            for (int v = 1; v < values.length; v++) {
                            	levelKeys[v - 1] = values[v];
                            }

                            for (int s = 0; s < indexes.size(); s++) {
                                if (level != null) {
                                    Tuple tuple = (Tuple) aggSets[indexes.get(s)].getTuple(0);
                                    IValue[] memberLevelKeys = ((IROLAPCommonMember) tuple.getMember(level.getHierarchy())).getLevelKeys().getKeyValues();
                                    boolean equal = true;
                                    for (int ind = 0; ind < memberLevelKeys.length; ind++) {
                                        IValue value = levelKeys[ind];
                                        // JDBC direct-access values are unwrapped so that
                                        // compareTo sees the plain value.
                                        if (value instanceof DirectAccessJDBCValue) {
                                            value = ((DirectAccessJDBCValue) value).getValue();
                                        }

                                        if (memberLevelKeys[ind].compareTo(value) != 0) {
                                            equal = false;
                                            break;
                                        }
                                    }
                                    if (equal) {
                                        aggValues[indexes.get(s)] = adjustMeasureFormat((Value) values[0].copy(), measure);
                                    }

                                } else {
                                    // Without a level there is no way to tell which row belongs to
                                    // which set, so every target set receives an error value, and
                                    // this is repeated for each row read.
                                    ROLAPLog.logTrace("ROLAPQuery",
                                            "The result for the external aggregate query " + query.getName()
                                                    + " is returning more than one value without the level needed to perform the mapping.");
                                    aggValues[indexes.get(s)] = TextValue.ERROR_VALUE;
                                }
                            }
                        }
                    }
                } finally {
                    // Releases happen for every combination, including the continue paths above.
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
     * Returns null when there is no measure, so the slot is set to null instead of holding an
     * unformatted value. A virtual measure's own format id comes first. Otherwise the measure's
     * "format" property is used. A numeric value with no format property gets the default number
     * format, and any other case registers the property string, which may be null, as a format.
     */
    private Value adjustMeasureFormat(Value measureValue, IMember measure) {
        if (measure == null) {
            ROLAPLog.logTrace("ROLAPQuery", "No measure present in aggregation set");
            return null;
        }

        if (measureValue != null) {
            FormatId formatId = null;
            if (measure instanceof ROLAPVirtualMeasure) {
                formatId = ((ROLAPVirtualMeasure) measure).getFormatId();
            }
            if (formatId == null) {
                String measureFormat = (String) measure.getProperty("format");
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
     * Returns the first combination entry that belongs to the measures dimension, or null if there
     * is none. For a list entry only its first member is checked, and the whole list is treated as
     * measures.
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
     * Converts an aggregate combination to a rolap query. The query group contains each aggregate query
     * 
     * @param interpreterContext
     * @param queryName
     * @param selections
     *            arraylist of IMember or aggregates of IMems that represent an aggregate level
     * @return ROLAPQuery - may be null
     */
    private ROLAPQuery combinationToROLAPQuery(InterpreterContext interpreterContext, String queryName, List<Object> selections) {
        // Builds one aggregate query for a selection combination. The first loop finds the
        // measures entry. The query is built on the first source cube of a virtual cube, or on the
        // cube itself otherwise. The second loop turns each non-measure, non-All-level entry into
        // filters. Returns null when no measure has a regular aggregate type.
        ROLAPQuery result = null;
        Cube cube = (Cube) interpreterContext.getCube();
        Hierarchy[] hierarchies = cube.getHierarchies().toArray(new Hierarchy[0]);
        // Output tuple slots follow the cube's hierarchy order; only single-member entries fill
        // one, and list entries leave their slot null.
        IMember[] outputTuple = new IMember[hierarchies.length];
        HashMapObjectInt<String> hierToIndexMap = getHierToIndexMap(cube);
        ArrayList<ROLAPVirtualMeasure> measuresSelections = null;
        int measuresIndex = -1;

        // loop through selections to find out the measure dimension index and
        // members
        HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>> extraAggregationFilters =
            new HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>>();
        HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>> aggregationCombinationFilters =
            new HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>>();
        int i = 0;
        // The scan stops at the first measures entry. A list of measures is used as is and assumed
        // to hold ROLAPVirtualMeasure members; a single measure is wrapped in a new list.
        while (i < selections.size()) {
            Object memberOrList = selections.get(i);
            IMember measureVar = null;
            ArrayList<IMember> memberList = null;

            if (memberOrList instanceof ArrayList) {
                memberList = (ArrayList<IMember>) memberOrList;
                measureVar = memberList.get(0);
            } else {
                measureVar = (IMember) memberOrList;
            }

            if (measureVar.getDimension().isMeasuresDimension()) {
                measuresIndex = i;
                if (memberList != null) {
                    measuresSelections = (ArrayList<ROLAPVirtualMeasure>) memberOrList;
                } else {
                    measuresSelections = new ArrayList<ROLAPVirtualMeasure>();
                    measuresSelections.add((ROLAPVirtualMeasure) measureVar);
                }
                break;
            }
            i++;
        }
        ROLAPBaseCube rolapCube = null;
        if (((ROLAPCube) cube).isVirtual()) {
            rolapCube = (ROLAPBaseCube) ((ROLAPVirtualCube) cube).getSourceCubes()[0];
        } else {
            rolapCube = (ROLAPBaseCube) cube;
        }
        result = new ROLAPQuery(queryName, rolapCube.getSchema(), rolapCube, true);
        result.setXmdxNodeId(interpreterContext.getQueryContext().getXmdxSelectId());

        // The measures entry is skipped when building filters, and All-level entries add no
        // restriction.
        for (int i1 = 0; i1 < selections.size(); i1++) {
            Object memberOrList = selections.get(i1);
            IMember mem = null;
            ArrayList<IMember> memberList = null;

            if (memberOrList instanceof ArrayList) {
                memberList = (ArrayList<IMember>) memberOrList;
                mem = memberList.get(0);
            } else {
                mem = (IMember) memberOrList;
                outputTuple[hierToIndexMap.get(mem.getHierarchy().getUniqueName())] = mem;
            }
            if (i1 != measuresIndex) {
                IROLAPLevel level = (IROLAPLevel) mem.getLevel();

                if (!level.isAllLevel()) {
                    // For a member list, members whose values are secured are dropped before the
                    // key mappings are built.
                    if (memberList != null) {
                        int hierNdx = hierToIndexMap.get(mem.getHierarchy().getUniqueName());
                        ArrayList<ROLAPCompoundKeyMapping> compoundKeyMappings = new ArrayList<ROLAPCompoundKeyMapping>();
                        Iterator<IMember> iter = memberList.iterator();
                        while (iter.hasNext()) {
                            IMember member = iter.next();
                            if (!MemberOperations.isValueSecured(member, interpreterContext)) {
                                ROLAPCompoundKeyMapping keyMappingForListMember = new ROLAPCompoundKeyMapping(false);
                                keyMappingForListMember.addMemberSelection(member);
                                compoundKeyMappings.add(keyMappingForListMember);
                            }
                        }
                        // If the level is one of the aggregateLevels, the list only filters the
                        // rows being aggregated. Otherwise the level's projected columns are added
                        // to the output and the list becomes a combination filter; executeBaseSet
                        // later reads that filter's level to map result rows back to their sets.
                        if (aggregateLevels.contains(level)) {
                            extraAggregationFilters.put(hierNdx, compoundKeyMappings);
                        } else {
                            List<ROLAPMetaAttribute> projectedColumns = (List) compoundKeyMappings.get(0).getProjectedColumns().get(0);
                            Iterator<ROLAPMetaAttribute> it = projectedColumns.iterator();
                            while (it.hasNext()) {
                                ROLAPMetaAttribute column = it.next();
                                result.addAttribute(column, IROLAPQuery.QueryTarget.COMMON);
                            }

                            aggregationCombinationFilters.put(hierNdx, compoundKeyMappings);
                        }
                    } else {
                        // A single member is applied directly to the query as a key restriction.
                        ROLAPCompoundKeyMapping keyMapping = new ROLAPCompoundKeyMapping(false);
                        keyMapping.addMemberSelection(mem);
                        keyMapping.addToQuery(result);
                    }
                }
            }
        }

        // Measures with an UNKNOWN regular aggregate are not added; the others contribute their
        // source measure.
        for (ROLAPVirtualMeasure measure : measuresSelections) {
            AggregateTypeEnum aggrType = measure.getRegularAggregate();
            if (aggrType != AggregateTypeEnum.UNKNOWN) {
                result.addMeasure((ROLAPMeasure) measure.getSourceMember());
            }
        }
        if (result.getMeasureSelection().isEmpty()) {
            return null;
        }
        if (extraAggregationFilters.size() > 0) {
            result.setExtraAggregateFilters(extraAggregationFilters);
        }
        if (aggregationCombinationFilters.size() > 0) {
            result.setAggregateCombinationFilters(aggregationCombinationFilters);
        }
        // The output tuple holds the fixed single members, so result rows can be placed back into
        // cube coordinates.
        result.setOutputTuple(outputTuple);

        return result;
    }

    /**
     * Converts an aggregate combination to a rolap query against the current query cube.
     * 
     * @param index
     * @param selections
     *            arraylist of IMember or aggregates of IMems that represent an aggregate level
     * @param levelToSelectionsMap
     * @return ROLAPQuery - may be null
     */
    @Override
    public ROLAPQuery combinationToV5ProviderQuery(int index, List<V5ProviderSelection> selections, boolean isAgainstAggrTable,
            boolean isOverfetchingAllowed, boolean isCustomAggregateAllowed,
            HashMap<Level, HashSet<IROLAPCommonMember>> levelToSelectionsMap,
            HashMap<Level, ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>>> levelToLevelKeysMap) {

        // Builds the query for one selection combination against the current query cube (qCube),
        // while this.getCube() supplies the virtual cube's configuration. The levelToSelectionsMap
        // and levelToLevelKeysMap caches, when passed in, let later queries reuse the member
        // selections and level keys already computed for a level. Returns null when no measure can
        // be queried in this source cube.
        ROLAPQuery result = null;
        ROLAPVirtualCube vcCube = (ROLAPVirtualCube) this.getCube();
        String queryName = this.generateQueryName(index);
        boolean isAtLowestLevels = true;

        IMember[] outputTuple = new IMember[this.getCubeHierarchies().length];
        HashMapObjectInt<String> hierToIndexMap = this.getHierToIndexMap();
        int measuresIndex = -1;

        ROLAPBaseCube queryCube = this.getQueryCube();
        result = new ROLAPQuery(queryName, queryCube.getSchema(), queryCube, false);
        // The query type recorded in the metrics tells aggregate-table queries apart from
        // fact-table queries.
        if (isAgainstAggrTable) {
            result.getQueryMetrics().setQueryType(SQLQueryMetrics.QueryType.AggregateTable);
        } else {
            result.getQueryMetrics().setQueryType(SQLQueryMetrics.QueryType.Fact);
        }

        result.setXmdxNodeId(this.getInfoData().getXmdxSelectId());

        //Enable the predicate threshold for virtual cube
        int predicateThresholdPercent = vcCube.getConfigPredicateThreshold();

        // This will contain all levels that are part of the query.
        Collection<IROLAPLevel> levels = new HashSet<IROLAPLevel>();
        
        // This will contain all dimensions that are actually part of the query
        // by being part of a hierarchy included in the "groups".
        boolean cubeHasPCH = queryCube.isPCH();
        Collection<IROLAPDimension> joinedDimensions = new HashSet<IROLAPDimension>();

        // loop through selections to find out the measure dimension index and
        // members
        List<V5ProviderSelection> selectionList = selections;
        // Each selection holds the members of one hierarchy. The measures selection is only
        // recorded here; the others become level restrictions.
        for (int i = 0; i < selectionList.size(); i++) {
            List<IMember> memberList = selectionList.get(i).getMembersList();
            IMember mem = memberList.get(0);

            if (mem.getDimension().isMeasuresDimension()) {
                measuresIndex = i;
            }

            IMember sourceMem;
            // A virtual member with no counterpart in this source cube drops the whole selection:
            // no output slot and no filter.
            if (mem instanceof ROLAPVirtualMember) {
                sourceMem = ((ROLAPVirtualMember) mem).getSourceMember(queryCube);
                if (sourceMem == null) {
                    continue;
                }
            }

            // Only single-member selections are fixed in the output tuple.
            if(memberList.size() == 1) {
                int tupleIndex = hierToIndexMap.get(mem.getHierarchy().getUniqueName());
                outputTuple[tupleIndex] = mem;
            }

            if (i != measuresIndex) {
                IROLAPLevel rolapLevel = (IROLAPLevel) mem.getLevel();

                ROLAPLevel level = null;
                // A virtual level is translated to this source cube's level. A null level means
                // the level is absent here, and the selection adds nothing.
                if (rolapLevel instanceof ROLAPLevel) {
                    level = (ROLAPLevel) rolapLevel;
                } else {//get the sourceLevel if ROLAPVirtualLevel
                    level = (ROLAPLevel) (((ROLAPVirtualLevel) rolapLevel).getSourceLevel(queryCube));
                }
                if (level != null) {
                    levels.add(level);
                    // All-level selections and a lone NullMember, the placeholder set by
                    // executeAggregateByContextSet, add no key mapping, so the query does not
                    // restrict or group by that hierarchy. Their level still counts towards
                    // levels.
                    if (!level.isAllLevel() && !(memberList.size() == 1 && mem instanceof NullMember)) {
                        boolean isPCH = ((IROLAPHierarchy) level.getHierarchy()).isParentChild();

                        joinedDimensions.add((IROLAPDimension) level.getHierarchy().getDimension());
                        //Add threshold value to ROLAPCompoundKeyMapping
                        ROLAPCompoundKeyMapping keyMapping = new ROLAPCompoundKeyMapping(predicateThresholdPercent , isOverfetchingAllowed);
                        // Example: selecting 12 members of a 12-member level is treated as the
                        // whole level instead of listing each key, unless the query cube is
                        // parent-child.
                        boolean completeLevel = memberList.size() == level.getCardinality();
                        if (completeLevel && !cubeHasPCH) {
                            keyMapping.addAllMembersFromLevel(level);
                        } else {
                            HashSet<IROLAPCommonMember> memberSelections = null;
                            // Cached selections are shared only for non-parent-child hierarchies.
                            // The first query for a level computes them from memberList and stores
                            // them for the following queries.
                            if (levelToSelectionsMap != null && !isPCH) {
                                memberSelections = levelToSelectionsMap.get(level);
                            }

                            if (memberSelections == null) {
                                keyMapping.addMemberSelections(memberList, queryCube);
                                if (levelToSelectionsMap != null && !isPCH) {
                                    levelToSelectionsMap.put(level, keyMapping.getRequestedMembers());
                                }                                
                            } else {
                                keyMapping.setMemberSelections(level, memberSelections);
                            }
                        }

                        ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>> levelKeys = null;
                        // Level keys are cached per level in the same way and under the same
                        // parent-child condition, and the cached keys are passed to addToQuery.
                        if (levelToLevelKeysMap != null && !isPCH) {
                            levelKeys = levelToLevelKeysMap.get(level);
                            if (levelKeys == null) {
                                levelKeys = keyMapping.getSelectionsLevelKeys();
                                levelToLevelKeysMap.put(level, levelKeys);
                            }
                        }
                        keyMapping.addToQuery(result, levelKeys);
                    }

                    // A single non-bottom level among the restricted selections means the query is
                    // not at the lowest grain.
                    if (!level.isBottomLevel()) {
                        isAtLowestLevels = false;
                    }
                }
            }
        }

        // A measures selection must be present among the selections, since its index is used here.
        List<IMember> measuresSelections = selections.get(measuresIndex).getMembersList();

        boolean checkedHierCoverage = false;
        // Measures with a regular aggregate are always added. UNKNOWN measures are added only when
        // custom aggregates are allowed and the query either runs on an aggregate table or sits at
        // the lowest levels.
        for (IMember measure : measuresSelections) {
            boolean addMeasure = true;
            AggregateTypeEnum aggrType = measure.getRegularAggregate();
            if (aggrType == AggregateTypeEnum.UNKNOWN) {
                if (isCustomAggregateAllowed) {
                    if (!checkedHierCoverage) {
                        if (isAtLowestLevels) {
                            // Being at the lowest levels also requires one level per non-measure
                            // hierarchy of the measure's cube. Example: dimensions with 1, 2 and 1
                            // hierarchies give 4, so a query touching 3 levels is not at the
                            // lowest levels. This is computed once and stored on the query.
                            int nbrHierarchy = 0;
                            for (IDimension dim : measure.getDimension().getCube().getDimensions()) {
                                if (!dim.isMeasuresDimension()) {
                                    nbrHierarchy += dim.getHierarchyCount();
                                }
                            }
                            if (nbrHierarchy > levels.size()) {
                                isAtLowestLevels = false;
                            }
                        }
                        result.setIsAtLowestLevels(isAtLowestLevels);
                        checkedHierCoverage = true;
                    }

                    if (!(isAgainstAggrTable || isAtLowestLevels)) {
                        // can't aggregate over measure without regular aggregate
                        // type or custom aggregate in this case
                        addMeasure = false;
                    } else {
                        // we set UNKNOWN aggregate type measures, because we will  use the Custom Aggregate
                        addMeasure = true;
                    }
                } else {
                    // measure without aggregate type set and custom aggregates
                    // not allowed
                    addMeasure = false;
                }
            }

            if (addMeasure) {
                // The measure must be a ROLAPVirtualMeasure. A measure with no source in this cube
                // is skipped, so the query can end up with no measures.
                ROLAPVirtualMember virtualMeasure = (ROLAPVirtualMeasure) measure;
                ROLAPMeasure rolapMeasure = (ROLAPMeasure) virtualMeasure.getSourceMember(queryCube);
                if (rolapMeasure != null)
                    result.addMeasure(rolapMeasure);
            }
        }
        if (result.getMeasureSelection().isEmpty()) {
            return null;
        }

        // Each non-measure, non-internal virtual dimension that the query does not join and that
        // has dirty-data compensation contributes its FM filter as a join filter; the HashSet
        // keeps only one copy of identical filter strings.
        if (queryCube.getModelCube().isDbContainsDirtyData()) {
            // When running against an VC with source cube DB containing Dirty Data,
            // we need to add the FM filter for dimension in the VC which are not
            // part of the query.
            Collection<String> fmFiltersToAdd = new HashSet<String>();
            for (IDimension dim : vcCube.getDimensions()) {
                ROLAPVirtualDimension rolapDim = (ROLAPVirtualDimension) dim;
                if (!rolapDim.isMeasuresDimension() && !joinedDimensions.contains(rolapDim) && rolapDim.getType() != DimensionTypeEnum.INTERNAL) {
                    ROLAPMetaDimension metaDim = rolapDim.getMetaDimension();
                    ROLAPMetaDirtyDataCompensation dirtyDataComp = metaDim.getDirtyDataCompensation();
                    if (null != dirtyDataComp) {
                        joinedDimensions.add(rolapDim);
                        fmFiltersToAdd.add(dirtyDataComp.getFMFilter());
                    }
                }
            }
            for (String fmFilter : fmFiltersToAdd) {
                result.addJoinFilter(fmFilter);
            }
        }

        result.setOutputTuple(outputTuple);

        return result;
    }

    /**
     * Builds the map on the first call only. Example: hierarchies [Measures, Time, Product] map to
     * 0, 1 and 2.
     */
    public HashMapObjectInt<String> getHierToIndexMap(Cube cube) {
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
     * For virtual cube sets containing relative time members, replace them by the time member they are related to.
     */
    private Set replaceReferenceRelativeTimeMembers(Set set) {
        // Null or empty sets are returned as is, and so are sets without a relative-time-enabled
        // virtual hierarchy, which avoids scanning their tuples.
        if (set == null || set.size() < 1) {
            return set;
        }

        // check whether there are relative time enabled hierarchies in set hierarchies
        boolean containRelativeTimeEnabledHierarchies = false;
        IHierarchy[] hiers = set.getHierarchies();
        for (IHierarchy hier : hiers) {
            if (hier instanceof ROLAPVirtualHierarchy) {
                if (((ROLAPVirtualHierarchy) hier).isRelativeTimeEnabled()) {
                    containRelativeTimeEnabledHierarchies = true;
                    break;
                }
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
                // Extended calculated members without a formula are treated as
                // ROLAPRelativeTimeMember and replaced, within the tuple, by the member they refer
                // to. A new set is built only if something was replaced, which is how the caller
                // detects the change.
                if (member.isExtendedCalculatedMember() && !member.isExtendedCalculatedMemberWithFormula()) {
                    tuple.replaceMember(i, ((ROLAPRelativeTimeMember) member).getReferenceMember());
                    replacedAtLeastOneMember = true;
                }
            }
            tuples.add(tuple);
        }
        if (replacedAtLeastOneMember) {
            set = new Set(tuples.toArray(new Tuple[tuples.size()]));
        }
        return set;
    }

    /**
     * Collapse set to first, last member if aggSet has tuples with FIRST, LAST or CURRENTPERIOD aggregation rule that
     * need to be aggregated.
     * 
     * @param aggSet
     * @param interpreterContext
     * @return the collapsed set, or aggSet itself when no collapsing applies
     */
    private Set collapseToFirstLastMember(Set aggSet, InterpreterContext interpreterContext) throws ExternalAggregateStrategyException {
        // Null or empty sets are returned unchanged.
        if (aggSet == null || aggSet.size() < 1) {
            return aggSet;
        }

        // for every measure with first, last aggregation rule and the
        // dimension it is referring to, remember it.
        IHierarchy[] setHierarchies = aggSet.getHierarchies();
        // Get the Measures hierarchy from the query cube
        IHierarchy measuresHier = interpreterContext.getCube().getMeasuresHierarchy();
        IMember[] measures = aggSet.getMembers(measuresHier);

        // If the SetMembers for the measures hierarchy does not return any
        // members then try to get the measures members from the context set
        if (measures.length == 0) {
            // With no measure in the set itself, the measures come from the interpreter's context
            // set.
            measures = interpreterContext.getContextSet().getMembers(measuresHier);
        }

        // if more than one measure is specified then we can't use
        // the optimization
        if (measures.length > 1) {
            // Several measures may have different rules, so the set is left alone; the code
            // expects at least one measure to be found by this point.
            return aggSet;
        }
        IMember theMeasure = measures[0];

        Map<IDimension, IAggregateRule> firstLastAggrRuleDimensions = new HashMap<IDimension, IAggregateRule>();
        Map<IDimension, Boolean> firstLastAggrRuleDimensionsProjectingNotAllLevel = new HashMap<IDimension, Boolean>();
        IAggregateRule[] rules = theMeasure.getAggregateRules();
        // For each FIRST, LAST or CURRENTPERIOD rule, the code records the rule's dimension and
        // whether the set has any member on that dimension below the All level.
        for (IAggregateRule rule : rules) {
            if (rule.getAggregate() == AggregateTypeEnum.FIRST || rule.getAggregate() == AggregateTypeEnum.LAST
                    || rule.getAggregate() == AggregateTypeEnum.CURRENTPERIOD) {

                IDimension dim = interpreterContext.getCube().getDimension(rule.getDimensionRef());
                firstLastAggrRuleDimensions.put(dim, rule);

                // search for members not in All level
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
        // A measure without such rules leaves the set unchanged, and the identity check in
        // tryToExecute sees no rewrite.
        if (firstLastAggrRuleDimensions.size() == 0) {
            return aggSet;
        }

        List<Tuple> tuples = new ArrayList<Tuple>();
        List<IMember> firstLastMembers = new ArrayList<IMember>();
        List<IHierarchy> firstLastHierarchies = new ArrayList<IHierarchy>();
        for (int h = 0; h < setHierarchies.length; h++) {
            IAggregateRule rule = firstLastAggrRuleDimensions.get(setHierarchies[h].getDimension());
            if (rule != null) {
                IMember[] members = aggSet.getMembers(setHierarchies[h]);
                // When the dimension has non-All members, a hierarchy holding a single All or
                // single leaf member has nothing to collapse. When it has only All members, a
                // single All member is skipped only on a non-default hierarchy, so the default
                // hierarchy still collapses to its first or last member.
                if (firstLastAggrRuleDimensionsProjectingNotAllLevel.get(setHierarchies[h].getDimension())) {
                    if (members.length == 1 && ((Level) members[0].getLevel()).isAllLevel() || members.length == 1
                            && members[0].getLevel().isLeafLevel()) {
                        continue;
                    }
                } else {
                    IDimension dim = setHierarchies[h].getDimension();
                    if (members.length == 1 && ((Level) members[0].getLevel()).isAllLevel()
                            && !dim.getDefaultHierarchy().equals(setHierarchies[h])) {
                        continue;
                    }
                }

                // Hierarchies and chosen members are added in step, so index next in the loop
                // below pairs each hierarchy with its member.
                firstLastHierarchies.add(setHierarchies[h]);
                // Members are put in hierarchy order. LAST takes the last member and descends to
                // its last descendant. Any rule other than LAST and CURRENTPERIOD takes the first
                // member and descends to its first descendant.
                Set sortedSet = new Set(Tuple.createTupleList(members));
                sortedSet = sortedSet.hierarchize();
                if (rule.getAggregate() == AggregateTypeEnum.LAST) {
                    long last = sortedSet.size() - 1;
                    IMember mem = sortedSet.getTuple(last).getMember(setHierarchies[h]);

                    mem = getFirstLastMember(rule.getAggregate(), mem);
                    firstLastMembers.add(mem);
                } else if (rule.getAggregate() == AggregateTypeEnum.CURRENTPERIOD) {
                    // CURRENTPERIOD starts from the last member's last descendant and compares it
                    // with the hierarchy's current-period leaf member, keeping whichever comes
                    // first. Example: Jan to Dec with current period Mar gives Mar; with no
                    // current-period member, Dec is used.
                    long last = sortedSet.size() - 1;
                    IMember lastMem = sortedSet.getTuple(last).getMember(setHierarchies[h]);
                    lastMem = getFirstLastMember(AggregateTypeEnum.LAST, lastMem);
                    IMember currentPeriodLeafMember = null;
                    // use the hierarchy's current period leaf member when it comes before the last member
                    IHierarchy hierarchy = setHierarchies[h];
                    if (hierarchy instanceof ROLAPAbstractHierarchy) {
                        currentPeriodLeafMember = ((ROLAPAbstractHierarchy) hierarchy).getLeafLevelCurrentPeriodMember();
                    }

                    if (currentPeriodLeafMember != null) {
                        IMember[] cp = {currentPeriodLeafMember, lastMem};
                        Set s = new Set(Tuple.createTupleList(cp));
                        s = s.hierarchize();
                        // After hierarchizing the pair, the current-period member in first
                        // position means it does not come after the last member.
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

        // Collapse the original aggSet to the selected First/Last members
        IIterator it = aggSet.iterator();
        // Tuples are kept by a unique-name prefix test. Example: chosen member
        // [Time].[2024].[Q4].[Dec] keeps a tuple holding [Time].[2024] and drops one holding
        // [Time].[2023].
        while (it.hasNext()) {
            Tuple tuple = (Tuple) it.next();
            // keep only tuples whose members are the First/Last members or their ancestors
            boolean delete = false;
            Iterator<IHierarchy> itHier = firstLastHierarchies.iterator();
            int next = -1;
            while (itHier.hasNext()) {
                IHierarchy hier = itHier.next();
                next++;
                IMember member = tuple.getMember(hier);
                if (!firstLastMembers.get(next).getUniqueName().startsWith(member.getUniqueName())) {
                    // we need to delete this tuple
                    delete = true;
                    break;
                }
            }
            if (!delete) {
                // Kept tuples are copied and their first/last hierarchies set to the chosen
                // members, so several input tuples can become equal. A new set is always returned,
                // even an empty one.
                Tuple newTuple = (Tuple) tuple.copy();
                for (IMember firstLastMember : firstLastMembers) {
                    IHierarchy hier = firstLastMember.getHierarchy();
                    int hierPosition = newTuple.getHierarchyIndex(hier);
                    newTuple.replaceMember(hierPosition, firstLastMember);
                }
                tuples.add(newTuple);
            }
        }
        aggSet = new Set(tuples.toArray(new Tuple[tuples.size()]));
        return aggSet;
    }

    /**
     * Walks down from mem towards the hierarchy's last level, one level per step, taking the last
     * child for LAST and the first child for other rules. It stops early at a member with no
     * children. For CURRENTPERIOD it returns mem itself. Example: LAST from 2024 goes to Q4 and
     * then Dec.
     */
    private IMember getFirstLastMember(AggregateTypeEnum rule, IMember mem) {
        IHierarchy hier = mem.getHierarchy();
        int nLevel = hier.getLevelCount();
        ILevel scopeLevel = hier.getLevel(nLevel - 1);
        int currentLevelIdx = mem.getLevel().getIndex();
        int scopeLevelIdx = scopeLevel.getIndex();
        IMember childMember = mem;
        while (currentLevelIdx < scopeLevelIdx) {
            List<IMember> children = childMember.getChildren();
            if (children.size() == 0) {
                break;
            }
            if (rule == AggregateTypeEnum.LAST) {
                childMember = children.get(children.size() - 1);
                // A security padding member can sit at the end of the child list. In that case the
                // previous child is taken instead; a padding member that is the only child is kept.
                if (childMember instanceof ROLAPSecurityPaddingMemberProxy && children.size() > 1) {
                    childMember = children.get(children.size() - 2);
                }
            } else if (rule == AggregateTypeEnum.CURRENTPERIOD) {
                return childMember;
            } else {
                childMember = children.get(0);
            }
            currentLevelIdx++;
        }

        return childMember;
    }

    /**
     * Multiplies the sizes of the multi-member lists in the combination and compares the product
     * with the total tuple count of the sets. Example: 2 products times 3 months gives 6 against a
     * 4-tuple set, so a tuple filter is needed to keep only those 4.
     */
    private boolean requireTupleFilters(List<Object> selections, Set[] aggSets) {
        long selectionSize = 1;
        for (int i = 0; i < selections.size(); i++) {
            Object memberList = selections.get(i);
            if (memberList instanceof ArrayList) {
                if (((ArrayList) memberList).size() > 1) {
                    selectionSize *= ((ArrayList) memberList).size();
                }
            }
        }

        long aggSetSize = 0;
        for (Set set : aggSets) {
            aggSetSize += set.size();
        }

        return selectionSize > aggSetSize;
    }

    /**
     * 
     * @param cell
     * @param opId
     * @param opCubeIndex
     * @param retValue
     * @return the calculated merged value from the current cell value and the current calculation between the current
     *         value and the previous calculations
     */
    private Value calculateMergedValue(Cell cell, int opId, int opCubeIndex, Value retValue) {
        // Folds one cell into the running value retValue using the merge operator opId. A running
        // value of exactly 0.0 counts as having no prior value, so the cell's value is taken as
        // is. Example: SUM of 100 and 25 gives a new double value of 125, with a format derived
        // from this cell.
        double outputValue;
        boolean allNull, anyNull;
        FormatId outputFormatId;
        allNull = ((outputValue = retValue.getDouble()) == 0.0D);
        anyNull = false;
        outputFormatId = null;
        // A null cell or a NaN cell value sets anyNull and leaves outputValue at the running
        // value.
        if (cell == null) {
            anyNull = true;
        } else {
            Value v = (Value) cell.getValue();
            // An error in the cell replaces the running value outright.
            if (v.isError()) {
                return v;
            }
            double value = cell.getDoubleValue();
            if (Double.isNaN(value)) {
                anyNull = true;
            } else {

                switch (opId) {
                // An opId of 0 gives an output of 0.0 that counts as non-null.
                case 0:
                    allNull = false;
                    outputValue = 0.0D;
                    break;

                case ROLAPVirtualQueryStrategy.MERGE_OP_SUM:
                    if (allNull) {
                        allNull = false;
                        outputValue = value;
                    } else {
                        outputValue += value;
                    }
                    // outputFormatId starts null on every call, so the merged format is derived
                    // from this cell alone.
                    outputFormatId = ROLAPVirtualQueryStrategy.calculateMergeFormatId("Add", outputFormatId, cell);
                    break;

                case ROLAPVirtualQueryStrategy.MERGE_OP_MULTIPLY:
                    if (allNull) {
                        allNull = false;
                        outputValue = value;
                    } else {
                        outputValue *= value;
                    }
                    outputFormatId = ROLAPVirtualQueryStrategy.calculateMergeFormatId("Multiply", outputFormatId, cell);
                    break;

                case ROLAPVirtualQueryStrategy.MERGE_OP_MINUS:
                    if (allNull) {
                        allNull = false;
                        outputValue = value * -1D;
                    } else {
                        outputValue -= value;
                    }
                    outputFormatId = ROLAPVirtualQueryStrategy.calculateMergeFormatId("Subtract", outputFormatId, cell);
                    break;

                // Example: 10 divided by 0 sets the output to NaN, which turns into a DIV_BY_ZERO
                // value below.
                case ROLAPVirtualQueryStrategy.MERGE_OP_DIVIDE:
                    if (allNull) {
                        outputValue = value;
                        allNull = false;
                    } else if (value != 0.0d) {
                        outputValue /= value;
                    } else {
                        outputValue = Double.NaN;
                    }
                    outputFormatId = ROLAPVirtualQueryStrategy.calculateMergeFormatId("Divide", outputFormatId, cell);
                    break;

                case ROLAPVirtualQueryStrategy.MERGE_OP_MAX:
                    if (allNull) {
                        outputValue = value;
                        allNull = false;
                    } else if (value > outputValue) {
                        outputValue = value;
                    }
                    outputFormatId = ROLAPVirtualQueryStrategy.calculateMergeFormatId("Add", outputFormatId, cell);
                    break;

                case ROLAPVirtualQueryStrategy.MERGE_OP_MIN:
                    if (allNull) {
                        outputValue = value;
                        allNull = false;
                    } else if (value < outputValue) {
                        outputValue = value;
                    }
                    outputFormatId = ROLAPVirtualQueryStrategy.calculateMergeFormatId("Add", outputFormatId, cell);
                    break;

                // NOP keeps the running value and takes the cell's value only when there is no
                // prior value.
                case ROLAPVirtualQueryStrategy.MERGE_OP_NOP:
                    if (allNull) {
                        outputValue = value;
                        allNull = false;
                    }
                    outputFormatId = ROLAPVirtualQueryStrategy.calculateMergeFormatId("Add", outputFormatId, cell);
                    break;

                // Unrecognised operators merge by addition, like SUM.
                default:
                    if (allNull) {
                        allNull = false;
                        outputValue = value;
                    } else {
                        outputValue += value;
                    }
                    outputFormatId = ROLAPVirtualQueryStrategy.calculateMergeFormatId("Add", outputFormatId, cell);
                    break;
                }
            }
        }
        // For multiply and divide, a missing operand marks the result as null, so the running
        // value is returned unchanged.
        if ((opId == ROLAPVirtualQueryStrategy.MERGE_OP_MULTIPLY || opId == ROLAPVirtualQueryStrategy.MERGE_OP_DIVIDE) && anyNull) {
            allNull = true;
        }
        // NaN becomes a fresh DIV_BY_ZERO double value. A non-null result becomes a fresh double
        // value with the merge format, or the default number format if none was derived. Otherwise
        // the original retValue is returned.
        if (Double.isNaN(outputValue)) {
            retValue = DataValueFactory.createDoubleValue();
            retValue.setState(ValueState.DIV_BY_ZERO);
        } else if (!allNull) {
            retValue = DataValueFactory.createDoubleValue();
            if (outputFormatId != null) {
                retValue.setFormatId(outputFormatId);
            } else {
                retValue.setFormatId(FormatId.DEFAULT_NUMBER_FORMAT_FID);
            }
            retValue.set(outputValue);
        }
        return retValue;
    }
}
