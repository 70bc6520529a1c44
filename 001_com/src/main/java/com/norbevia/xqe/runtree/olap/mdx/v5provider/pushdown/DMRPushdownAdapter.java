/*
 * Pushes MDX set work down to a DMR cube as relational V5 sub-queries and turns the returned rows
 * back into members, tuples, sets and cached measure values. During planning,
 * generatePushdownV5Expression adds rank, filter and IN expressions to a V5 query according to the
 * kind of pushdown the PushdownManager reports. At execution, executeImpl parses an XML query
 * string into a V5QuerySet and adds the interpreter's context as detail filters. It then plans and
 * runs the query set inside a duplicated request environment and feeds each result row to
 * RowHandler. Column positions that RowHandler reads are computed by buildColumnMap or
 * buildColumnMap4CustomValue from the same query set before planning. RowHandler either collects
 * one custom value per context ordinal, or builds output and context tuples and stages measure
 * values for the cube's cubelet storage.
 */
package com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.AbstractV5BooleanExpression;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.values.DataValueFactory;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.virtual.VirtualMember;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.rsapi.RSAPIColumn;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMemberProxy;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRQueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.IDMRMember;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIRowCallback;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.AbstractResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Cell;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IResultSet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Tuple;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.SingleHierarchySimpleTupleList;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Level;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.AdaptiveCubeletStorageManager;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryResult;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanUtilities;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Adapter used by the interpreter's pushdown manager for DMR cubes; it keeps no instance state,
 * only string constants, so every call works purely from its arguments and the current execution
 * environment.
 */
@SuppressWarnings({"PMD.ExcessiveClassLength"})
public class DMRPushdownAdapter implements IPushdownAdapter {

    // Provider key: used to look up DMR capabilities and passed to the rank and filter utilities
    // so they build DMR-specific expressions.
    private static final String DMR = "DMR";
    // Charset used to turn the XML query and context strings into bytes before the SAX reader
    // parses them.
    private final static String UTF8 = "UTF-8";
    // Execution optimization value put on the cube's governors so pushdown sub-queries run with
    // the all-rows setting.
    private final static String ALL_ROWS = "allRows";

    // Returns a constant false whatever the manager holds, so pushdown through this adapter is
    // limited to a single data query.
    @Override
    public boolean isMultipleDataQueriesSupported(PushdownManager pushdownManager) {
        return false;
    }

    // Returns a constant false, so sets over parent-child hierarchies are not offered to this
    // adapter for pushdown.
    @Override
    public boolean isParentChildHierarchiesSupported(PushdownManager pushdownManager) {
        return false;
    }

    // Every cube name is accepted; whether a particular set is pushed down is decided later in
    // isSetValidForPushdown.
    @Override
    public boolean isCubeEnabledForPushdown(String cubeName) {
        return true;
    }

    // The body is empty, so explanations passed in by isSetValidForPushdown are not recorded by
    // this adapter.
    @Override
    public void logCancelExplanation(String explanation) {
    }

    // Set-based pushdown: setToFetch must be an IMember[][] (one member array per hierarchy),
    // resultSet an AbstractResultSet and blockStorage an AdaptiveCubeletStorageManager, or the
    // casts fail; returns false without running anything when the set is rejected.
    @Override
    public boolean executeImpl(QueryStrategy queryStrategy, Object setToFetch,
            IMember[] measuresMembers, IResultSet resultSet, Object blockStorage) throws InterpreterException {

        // The cube is read from the first measure before validation, so measuresMembers must hold
        // at least one element or this line fails before the measure count check runs.
        DMRCube cube = (DMRCube) measuresMembers[0].getDimension().getCube();

        // Validation also resets the manager's pushdown state when it rejects the set, so a false
        // here leaves the caller to evaluate the set without pushdown.
        if (!isSetValidForPushdown(queryStrategy.getPushdownManager(), (IMember[][]) setToFetch, measuresMembers)) {
            return false;
        }

        // Execution itself is delegated to the DMR query strategy, which receives the cube, the
        // member set, the result set and the cubelet storage.
        return ((DMRQueryStrategy) queryStrategy).executePushdown(cube, (IMember[][]) setToFetch,
                (AbstractResultSet) resultSet, (AdaptiveCubeletStorageManager) blockStorage);
    }

    // Collects a textual reason for every rule the set breaks; an empty reason means the set
    // qualifies. The measure and aggregate-rule checks form one else-if chain, so at most one of
    // them is reported, while the size threshold check below is always applied and can add a
    // second reason.
    private boolean isSetValidForPushdown(PushdownManager pushdownManager, IMember[][] setToFetch,
                                          IMember[] measuresMembers) {
        StringBuilder reason = new StringBuilder();

        if (setToFetch.length < 0) {
            reason.append("set size (");
            reason.append(setToFetch.length);
            reason.append(") is smaller than the threshold (");
            reason.append(PushdownUtility.getPushDownSizeThreshold());
            reason.append(").");
        } else if (measuresMembers.length != 1) {
            reason.append("only one measure may appear in the set. Measure count was ");
            reason.append(measuresMembers.length);
            reason.append(".");
        } else if (measuresMembers[0].getAggregateRules().length != 0) {
            reason.append("measures with aggregate rules are unsupported for pushdown.");
        }

        // Stays zero for head, tail and any kind other than top, bottom or filter, so those kinds
        // pass the size check for any set size.
        int minSize = 0;

        // Thresholds are read from the capabilities registered under the DMR provider key; the
        // registry adds an entry when none exists yet.
        IDataSourceCapabilities providerCapabilities =
                ProviderCapabilites.getInstance().getOrAddProviderCapabilities(DMR);

        // Top and bottom count share one minimum set size; filter pushdown uses its own capability
        // value.
        if (pushdownManager.isBottomCount() || pushdownManager.isTopCount()) {
            minSize = providerCapabilities.getIntegerValue("topBottomCountPushdownMinimumSetSize");
        } else if (pushdownManager.isFilter()) {
            minSize = providerCapabilities.getIntegerValue("FilterPushdownMinimumSetSize");
        }

        // Size is the product of the member counts of every hierarchy, i.e. the number of
        // cross-joined tuples. Example: 3 years by 4 regions gives 12; with a top-count minimum of
        // 20 the set is rejected. An empty hierarchy array makes the size 0.
        int size = 1;

        for (int i = 0; i < setToFetch.length; i++) {
            IMember[] selection = setToFetch[i];
            size *= selection.length;
        }

        if (size < minSize) {
            reason.append("Set size is below configuration threshold.");
        }

        // State is reset only on rejection, so an accepted set keeps the manager configured for
        // the pushdown that follows.
        if (reason.length() > 0) {
            logCancelExplanation(reason.toString());
            pushdownManager.resetQsPushdownManager();
        }

        return reason.length() == 0;
    }

    // Chooses the expressions to add from the pushdown kind: top count adds a rank column and an
    // IN filter on the context members, bottom count adds only the rank column, head and tail add
    // nothing, and every other kind is treated as a filter pushdown that adds a filter expression
    // plus the IN filter.
    @Override
    public void generatePushdownV5Expression(List<IMember> measureSelections,
            PlanningEnvironment planningEnvironment, IXQEQueryNode query, IXQEQueryNode selection,
            IXQEQueryNode groupBody, PushdownManager pushdownManager) {

        XQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();
        String functionName = pushdownManager.getTopPushdownFunctionName();

        V5Query v5Query = (V5Query) query;
        if (pushdownManager.isTopCount()) {
            // Adds rank column to group body
            TopBottomCountPushdownUtility.generateRankExpression(DMR, v5Query, (V5GroupBody) groupBody, nodeFactory,
                                                                 true, pushdownManager, functionName);
            // Generate In expression
            generateInExpression(pushdownManager, functionName, v5Query, planningEnvironment);
        } else if (pushdownManager.isBottomCount()) {
            // Adds rank column to group body
            TopBottomCountPushdownUtility.generateRankExpression(DMR, v5Query, (V5GroupBody) groupBody, nodeFactory,
                                                                 false, pushdownManager, functionName);
        } else if (pushdownManager.isHead()) {
            // no expression for head
        } else if (pushdownManager.isTail()) {
            // no expression for tail
        } else {
            // Filter parameters are stored in the manager under the top pushdown function name;
            // the data item name must be a String, the comparison expression a List and the
            // boolean operator an Integer, or the casts fail.
            FilterPushdownUtility.generateFilterExpression(DMR, (V5Query) query, nodeFactory,
                                                           (String) pushdownManager.getParameter(functionName,
                                                                                                 "dataItemName"),
                                                           (List) pushdownManager.getParameter(functionName,
                                                           "comparisonExpression"),
                                                           (Integer) pushdownManager.getParameter(functionName,
                                                           "booleanOperator"));

            // Generate In expression
            generateInExpression(pushdownManager, functionName, v5Query, planningEnvironment);
        }
    }

    // Restricts the query to the context members handed over by the pushdown manager: one IN
    // expression and one detail filter per dimension of the contexts set. A missing or empty
    // contexts set adds no filter at all.
    private void generateInExpression(PushdownManager pushdownManager, String functionName,
            V5Query query, PlanningEnvironment planningEnvironment) {

        ISet contexts = (ISet) pushdownManager.getParameter(functionName, "contexts");
        if (contexts == null || contexts.size() <= 0) {
            return;
        }

        // getDimensions() is read on each pass; the loop visits every dimension of the contexts
        // set in the order the set returns them.
        for (int k = 0; k < contexts.getDimensions().length; k++) {
            IDimension dim = contexts.getDimensions()[k];
            IMember[] members = contexts.getMembers(dim);

            // The set removes members that repeat across context tuples, so each member appears
            // once in the IN list.
            Set<IMember> memberSet = new HashSet<IMember>();
            for (IMember member : members) {
                memberSet.add(member);
            }

            AbstractV5BooleanExpression expression =
                                    DMRUtilities.createINExpressionForMembers(planningEnvironment, memberSet);

            // Each dimension gets its own detail filter rather than one combined expression.
            generateFilters(query, planningEnvironment.getNodeFactory(), expression);
        }
    }


    /**
     * Generates filters for rank expression
     * @param query V5Query to generate fillters for
     * @param nodeFactory Delegate for node factory
     * @param filterExpression IN expression that will be added to DetailFilter container
     */
    protected void generateFilters(IXQEQueryNode query, XQENodeFactory nodeFactory, AbstractV5BooleanExpression filterExpression) {
        final V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);

        // executeImpl reads this flag from the detail filters of the query set it runs; any filter
        // reporting false turns off caching of measure values from the rows.
        detailFilter.setPostAutoAggregation(false);
        // The filter is attached to the query before the expression is added to the filter, giving
        // the tree query, detail filter, expression.
        query.addChild(detailFilter);
        detailFilter.addChild(filterExpression);
    }

    // Runs a custom set or custom value as a relational sub-query: builds and plans a V5 query set
    // under a duplicated request environment, executes it, and converts the rows into cells. Set
    // mode returns one cell per ordinal of the interpreter's context set holding the resulting
    // set; custom value mode returns cells keyed by context ordinal holding the measure value.
    @Override
    public Block executeImpl(String queryString, String contextInfo, List<Level> levelList,
                             InterpreterContext interpreterContext, PushdownManager pushdownManager,
                             boolean customValuePushdown) throws Exception {

        DMRCube cube = (DMRCube) interpreterContext.getCube();
        // Starts true and is cleared below when any detail filter of the parsed query set is not
        // post-auto-aggregation.
        boolean cacheMeasureValue = true;
        // Cells are kept in a TreeSet that the returned block wraps, so cells added after the
        // block is created are still part of it.
        TreeSet<Cell> retCells = new TreeSet<Cell>();
        Block retBlock = new Block(interpreterContext, retCells);
        List<Tuple> contextTuples = null;

        V5ProviderQueryResult v5Result = null;
        HashMap<String, Integer> columnMap = null;

        HashSet<IHierarchy> contextIndependentHierarchies = null;

        // The caller's environment supplies the multi-request context that the nested request
        // shares.
        ExecutionEnvironment execEnv =
            (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();

        MultiRequestContext originalMultiReqCtx = execEnv.getMultiRequestContext();


        // The sub-query gets its own request and planning environment built from a duplicate, so
        // its root, locale and parameters are set apart from the caller's request.
        RequestEnvironment newReqEnv = execEnv.getRequestEnvironment().duplicate();
        PlanningEnvironment newPlanningEnv = QueryPlanner.setupEnvironment(newReqEnv);

        // When the duplicated environment has no metadata connection, custom value mode takes it
        // from the measure dimension and set mode from the first output level, so levelList must
        // be non-empty in set mode.
        if (newPlanningEnv.getMetadataConnection() == null) {
            if (customValuePushdown) {
                // Use Measure dimension to get connection
                newPlanningEnv.setMetdataConnection(cube.getMeasureDimension().getConnection());
            } else {
                // Use first output level to get connection
                newPlanningEnv.setMetdataConnection(levelList.get(0).getDimension().getConnection());
            }
        }
        ExecutionEnvironment newExecEnv = newReqEnv.getExecutionEnvironment();

        // The new execution environment becomes current until the outer finally calls exit(), so
        // planning and execution below run against it; exit() also runs after the early return of
        // the deferred case.
        ExecutionEnvironmentContext executionEnvironmentContext =
            ExecutionEnvironmentContext.enter(newExecEnv);

        V5QuerySet v5QuerySet = null;

        try {
            // The new request environment uses the execution environment that has the multi-request
            // tracking, so increase the ref count
            originalMultiReqCtx.incrementRefCount();

            try {
                newReqEnv.initializeRequestPAC(newExecEnv.getConnectionElement());
                PlannedV5QuerySet plannedQuerySet = null;
                try {

                    // Parsing and building happen inside the try, so a malformed XML string
                    // surfaces as the wrapped unsupported sub-query error below.
                    v5QuerySet = buildV5QuerySet(newPlanningEnv, cube, queryString,
                        pushdownManager, customValuePushdown);

                    // Grab the expression locale from the query set
                    String strLC = (String)v5QuerySet.getPropertyValue("expressionLocale");
                    // An expression locale given on the query set overrides the request's locale;
                    // a null or empty value leaves it unchanged.
                    if (strLC != null && !strLC.isEmpty()) {
                        newPlanningEnv.getRequestEnvironment().setExpressionLocale(LocaleConverter.strToLocale(strLC));
                    }

                    if (customValuePushdown) {
                        v5QuerySet.setPropertyValue("customValuePushDown", true);
                    }
                    IXQEQueryNode[] detailFilters =
                        v5QuerySet.getDescendantsOfType(V5NodeTypeEnum.DETAILFILTER, false);

                    // Example: filters reporting true and false give false; a query set with no
                    // detail filter keeps caching on.
                    for (IXQEQueryNode detailFilter : detailFilters) {
                        cacheMeasureValue =
                            cacheMeasureValue && ((V5DetailFilter) detailFilter).getPostAutoAggregation();
                    }

                    // Hierarchies listed in contextInfo are left out of the context filters and
                    // the context tuples, because the expression does not depend on them.
                    contextIndependentHierarchies = getContextIndependentHierarchies(contextInfo, cube);

                    // Context filters are added to the innermost queries here, before planning; a
                    // null result means no context hierarchy remained after removing measures and
                    // all-levels.
                    contextTuples = injectContext(interpreterContext, newPlanningEnv, v5QuerySet,
                        contextIndependentHierarchies);
                    // Deferred execution: no query runs; each context ordinal gets a cell holding
                    // a one-member set whose virtual member carries the built query set. Example:
                    // a context set of size 3 yields cells at ordinals 0, 1 and 2, all holding the
                    // same set.
                    if(interpreterContext.isDeferCustomSetExecution()){
                        IMember vm = new VirtualMember(levelList.get(0).getV5UniqueName() + ".CustomSetQuery", levelList.get(0), v5QuerySet);
                        com.norbevia.xqe.runtree.olap.mdx.interpreter.Set cs = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set(SingleHierarchySimpleTupleList.construct(new IMember[]{vm}));
                        com.norbevia.xqe.runtree.olap.mdx.interpreter.Set contextSet = interpreterContext.getContextSet();
                        long ordinal = 0;
                        while(ordinal < contextSet.size()){
                            retCells.add(new Cell(cs,ordinal,false));
                            ordinal++;
                        }
                        return retBlock;

                    }

                    // The column map must be built from the query set before planning, since it
                    // reads the query result definition and data items of the unplanned tree.
                    if (!customValuePushdown) {
                        columnMap = buildColumnMap(v5QuerySet);
                    } else {
                        columnMap = buildColumnMap4CustomValue(v5QuerySet);
                    }

                    plannedQuerySet = QueryPlanner.getInstance().planQuery(
                        v5QuerySet, newPlanningEnv);
                } catch (Exception e) {
                    throw XQERuntimeException.wrap(XQEMessageKeys.PLN_UnsupportedDMRSubQuery, e);
                }

                // Parameters still unresolved after planning abort execution with an exception
                // carrying the duplicated request environment and the unresolved parameter list.
                if (newReqEnv.getRequestParameters().hasUnresolvedQueryParameters()
                        || newReqEnv.getRequestParameters().hasUnresolvedParameters()) {
                    throw new UnresolvedParameterException(newReqEnv, null, newReqEnv
                            .getRequestParameters().getUnresolvedParameters());
                }


                // Only the first dataset of the planned query set is executed, so planning must
                // have produced at least one.
                IXQEQueryNode[] datasets = plannedQuerySet.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
                v5Result =
                    new V5ProviderQueryResult(new RSAPIQueryResult((RSAPIDataset) datasets[0],
                        newExecEnv));
            } finally {
                originalMultiReqCtx.decrementRefCount();
            }
        } finally {
            executionEnvironmentContext.exit();
        }

        RSAPIQueryResult queryResult = v5Result.getRSAPIQueryResult();

        // Everything below works on the RSAPI result; the finally releases it even when row
        // handling or cell building throws.
        if (queryResult != null) {
            try {
                RowHandler rowHandler = null;
                List<Level> contextLevelList = null;
                // Custom value mode builds the tuple-to-ordinal and level-to-column maps only when
                // there are context tuples; with none, the handler maps every row to ordinal 0.
                if (customValuePushdown) {
                    HashMap<Tuple, Integer> contextTuplesMap = null;
                    HashMap<DMRLevel, Integer> levelToCol = null;
                    if (contextTuples != null && !contextTuples.isEmpty()) {
                        contextTuplesMap = new HashMap<Tuple, Integer>();
                        levelToCol = new HashMap<DMRLevel, Integer>();
                        contextLevelList = new ArrayList<Level>();
                        buildContextTupleMap4CustomValue(contextTuples, columnMap, contextTuplesMap, levelToCol,
                                                         contextLevelList);
                    }
                    rowHandler = new RowHandler(contextTuplesMap, levelToCol, contextLevelList);
                } else {
                    // Set mode takes the context levels from the members of the first context
                    // tuple; all tuples are assumed to share those levels in the same order.
                    if (contextTuples != null && !contextTuples.isEmpty()) {
                        contextLevelList = new ArrayList<Level>();
                        for (IMember member : contextTuples.get(0).getMembers()) {
                            contextLevelList.add((Level) member.getLevel());
                        }
                    }
                    rowHandler = new RowHandler(levelList, contextLevelList, columnMap, cacheMeasureValue);
                }
                // Drives RowHandler.consumeRow once per result row, filling the handler's tuple
                // lists, custom values or staged measure values.
                queryResult.iterateResult(rowHandler);

                if (customValuePushdown) {
                    // Keys are context ordinals, so each custom value becomes the cell for that
                    // ordinal of the context set.
                    TreeMap<Integer, IValue> customValuesMap = rowHandler.getCustomValues();
                    for (Integer ordinal : customValuesMap.keySet()) {
                        retCells.add(new Cell(customValuesMap.get(ordinal), ordinal, false));
                    }
                } else {
                    iterateCustomSetResult(interpreterContext, retCells, contextIndependentHierarchies,
                                           rowHandler, contextLevelList);
                }
            } finally {
                queryResult.release();
                v5Result = null;
            }
        } else {
            // Reached when the provider result holds no RSAPI result; the block is then returned
            // without cells.
            XQEDebugLog.out.println("No result for the query query.getName()");
        }

        return retBlock;
    }

    // For custom values: gives every context tuple its list index as ordinal, and from the first
    // tuple alone derives the context levels and, for each parent level those levels are queried
    // with, the result column holding its key. A tuple that occurs twice keeps its later index; a
    // parent level absent from the column map raises an internal error.
    private void buildContextTupleMap4CustomValue(List<Tuple> contextTuples, Map<String, Integer> columnMap,
                                                  Map<Tuple, Integer> contextTuplesMap,
                                                  Map<DMRLevel, Integer> levelToCol, List<Level> contextLevelList) {
        for (int i = 0; i < contextTuples.size(); i++) {
            Tuple tp = contextTuples.get(i);
            contextTuplesMap.put(tp, i);

            // Only the first tuple is inspected, because every context tuple shares the same
            // levels.
            if (i == 0) {
                for (IMember member : tp.getMembers()) {
                    contextLevelList.add((Level) member.getLevel());
                }

                for (Level l : contextLevelList) {
                    DMRLevel lvl = (DMRLevel) l;
                    List<DMRLevel> levels = lvl.getParentLevelToQueryWith();

                    for (DMRLevel aDMRL : levels) {
                        String levelName = aDMRL.getUniqueName();
                        Integer pos = columnMap.get(levelName);
                        if (pos == null) {
                            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                    "V5Query for CustomValue does not have projected column for " + levelName);
                        }
                        levelToCol.put(aDMRL, pos);
                    }
                }
            }
        }
    }

    // Builds the cells of a custom set. With no context tuples from the rows, every ordinal of the
    // context set gets a set of all output tuples (a single cell at 0 when the context set is
    // empty). Otherwise output tuples are grouped by the context tuple of the same row and each
    // context ordinal gets the group matching its reduced tuple, or an empty set.
    private void iterateCustomSetResult(InterpreterContext interpreterContext, TreeSet<Cell> retCells,
                                        HashSet<IHierarchy> contextIndependentHierarchies, RowHandler rowHandler,
                                        List<Level> contextLevelList) throws InterpreterException {
        List<ITuple> tupleList = rowHandler.getTupleList();
        List<ITuple> contextTupleList = rowHandler.getContextTupleList();
        com.norbevia.xqe.runtree.olap.mdx.interpreter.Set returnSet = null;
        com.norbevia.xqe.runtree.olap.mdx.interpreter.Set contextSet = interpreterContext.getContextSet();

        if (contextTupleList.isEmpty()) {
            // Handling for dmr 1 case
            if (contextSet.isEmpty()) {
                returnSet = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set(SimpleTupleList.construct(tupleList.toArray(new ITuple[0])));
                retCells.add(new Cell(returnSet, 0L, false));
            } else {
                // A new Set object is built for each ordinal from the same tuple list, so cells do
                // not share one Set instance.
                for (long ordinal = 0; ordinal < contextSet.size(); ++ordinal) {
                    returnSet = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set(SimpleTupleList.construct(tupleList.toArray(new ITuple[0])));
                    retCells.add(new Cell(returnSet, ordinal, false));
                }
            }
        } else {
            // Handling for dmr 2 case
            HashMap<ITuple, List<ITuple>> setByContext = new HashMap<ITuple, List<ITuple>>();
            // Relies on consumeRow adding to both lists once per row, so index i of the context
            // list belongs to index i of the output list. Example: rows (2019, East), (2020,
            // East), (2019, West) group as East -> [2019, 2020] and West -> [2019].
            for (int i = 0; i < contextTupleList.size(); i++) {
                ITuple contextTuple = contextTupleList.get(i);
                List<ITuple> aTupleList = setByContext.get(contextTuple);
                if (aTupleList == null) {
                    aTupleList = new ArrayList<ITuple>();
                    setByContext.put(contextTuple, aTupleList);
                }
                aTupleList.add(tupleList.get(i));
            }

            // Hierarchies that appear among the context levels; members on other hierarchies are
            // dropped from each context tuple before lookup.
            HashSet<IHierarchy> contextHierarchies = new HashSet<IHierarchy>();
            for (Level level : contextLevelList) {
                contextHierarchies.add(level.getHierarchy());
            }

            for (long ordinal = 0; ordinal < contextSet.size(); ++ordinal) {
                Tuple contextTuple = (Tuple) contextSet.getTuple(ordinal);
                // The interpreter's tuple holds members of every hierarchy, while the grouping
                // keys hold only context-level members, so the tuple is cut down to match before
                // the map lookup.
                contextTuple = skipContextIndependentHierarchies(contextTuple, contextHierarchies,
                    contextIndependentHierarchies);
                List<ITuple> tupleListByContext = setByContext.get(contextTuple);
                if (tupleListByContext != null) {
                    returnSet =
                        new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set(SimpleTupleList.construct(tupleListByContext.toArray(new ITuple[0])));
                } else {
                    // A context with no matching rows still gets a cell, holding an empty set.
                    returnSet = new com.norbevia.xqe.runtree.olap.mdx.interpreter.Set(new Tuple[0]);
                }
                retCells.add(new Cell(returnSet, ordinal, false));
            }

        }

        // Measure values staged while consuming rows are written to the cube's storage only after
        // all cells are built.
        rowHandler.saveTupleValueToStorage();
    }

    /**
     * Internal use only, used when the expression does not depend on all hierarchies
     *
     * If we evaluate [date].[C1].[M2] with NON EMPTY set [date].[C1].[M2].[2008] -
     * [date].[C1].[M2].[2010], the result will be
     * ([date].[C1].[M2], [date].[C1].[M2].[2008], [measure])
     * ([date].[C1].[M2], [date].[C1].[M2].[2009], [measure])
     * ([date].[C1].[M2], [date].[C1].[M2].[2010], [measure])
     *
     * However, it is possible we just want a set as
     * ([date].[C1].[M2], [measure])
     *
     * We can't promise that before we get a set from analytic engine.
     * After that, we will iterate all tuple to see if we need to reduce member from a tuple.
     *
     */
    private Tuple skipContextIndependentHierarchies(Tuple contextTuple, HashSet<IHierarchy> contextHierarchies,
                                                    HashSet<IHierarchy> contextIndependentHierarchies) throws InterpreterException {
        // Members that survive the checks below, kept in the tuple's original order.
        ArrayList<IMember> mems = new ArrayList<IMember>();
        // Set by any dropped member; when nothing is dropped the original tuple object is returned
        // instead of a copy.
        boolean bNeedSkip = false;
        IMember[] allMems = contextTuple.getMembers();
        for (IMember aM : allMems) {
            if (aM.isMeasure()) {
                // measures are always skipped.
                bNeedSkip = true;
            } else {
                // all 'dummy' or empty will be skipped as long as they are non measure
                ILevel lvl = aM.getLevel();
                // Level index 0 is the hierarchy's top level, so a member there does not narrow
                // the context and is dropped.
                if (lvl.getIndex() == 0) {
                    bNeedSkip = true;
                } else {
                    IDimension d = lvl.getDimension();
                    String dimName = d.getName();
                    // Members of these named dimensions are dropped by name.
                    if (dimName.equals("dummy") || dimName
                        .equals("secondDummy") || dimName
                        .equals("tagDimension")) {
                        bNeedSkip = true;
                    } else if (contextIndependentHierarchies != null && contextIndependentHierarchies
                        .contains(lvl.getHierarchy())) {
                        bNeedSkip = true;
                    } else if (!contextHierarchies.contains(lvl.getHierarchy())) {
                        bNeedSkip = true;
                    } else {
                        mems.add(aM);
                    }
                }
            }
        }


        if (!bNeedSkip) {
            return contextTuple;
        }
        // The rebuilt tuple keeps the original cube; the false argument is passed to the Tuple
        // constructor as given.
        return new Tuple(mems.toArray(new IMember[mems.size()]), false, contextTuple.getCube());
    }

    // Parses the XML query string, captures its querySet element as a V5QuerySet, adds cube detail
    // filters to the innermost queries, and marks every query as a DMR relational sub-query
    // carrying the cube's joins and governors.
    private V5QuerySet buildV5QuerySet(PlanningEnvironment planningEnv, DMRCube cube,
                                       String queryString, PushdownManager pushdownManager,
                                       boolean customValuePushdown) throws Exception {
        Document customSetQueryDocument = null;
        SAXReader xmlReader = XQESAXReaderPool.getInstance().borrowReader();
        try {
            customSetQueryDocument =
                    xmlReader.read(new ByteArrayInputStream(queryString.getBytes(UTF8)));
        } finally {
            if (xmlReader != null) {
                // The reader goes back to the pool only after a successful parse; if read threw,
                // no document exists and the reader is invalidated instead.
                if (customSetQueryDocument == null) {
                    XQESAXReaderPool.getInstance().invalidateReader(xmlReader);
                } else {
                    XQESAXReaderPool.getInstance().returnReader(xmlReader);
                }
            }
        }
        Element rootElement = customSetQueryDocument.getRootElement();
        // The query set is the querySet child of the document root; its absence leaves a null
        // element for capture.
        Element querySetElement = rootElement.element("querySet");

        XQENodeFactory nodeFactory = planningEnv.getNodeFactory();

        V5QuerySet v5QuerySet = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
        // The captured tree is indexed before any lookups, since getInnerMostQueries and later
        // name lookups search the query set.
        v5QuerySet.capture(planningEnv, querySetElement);
        v5QuerySet.addToIndex();

        for (IXQEQueryNode query : getInnerMostQueries(v5QuerySet)) {
            V5Query innerQuery = (V5Query) query;
            addCubeDetailFilters(v5QuerySet, innerQuery, cube, nodeFactory, customValuePushdown);
        }

        // sets root for built v5 queryset
        planningEnv.setRoot(v5QuerySet);
        v5QuerySet.setUnreferencedQueriesRemoved();

        Governors governors = null;
        List<IMetadata> allJoins = null;
        // Joins and governors come only from a CubeWrapper model cube; for any other cube both
        // stay null and the steps that need them are skipped.
        ICube modelCube = cube.getModelCube();
        if (modelCube instanceof CubeWrapper) {
            CubeWrapper cubeWrapper = (CubeWrapper) modelCube;
            RQPPrePlan prePlan = cubeWrapper.getRQPPrePlanQuery();
            if (prePlan != null) {
                allJoins = PrePlanUtilities.getAllJoins(prePlan);
            }
            governors = cubeWrapper.getGovernors();
        }
        // Run pushdown queries with the all-rows optimization and the relational cache logic
        if (governors != null) {
            // Governors are shared with the cube wrapper, so the execution optimization and
            // relational cache settings are made on that shared object.
            governors.setExecutionOptimization(ALL_ROWS);
            DMRUtilities.SubqueryType type = DMRUtilities.SubqueryType.getPushdownSubqueryType(pushdownManager);
            DMRUtilities.useRelationalCache(cube, planningEnv, governors, type);
        }

        // Mark all queries as relational subqueries
        IXQEQueryNode[] queries = v5QuerySet.getDescendantsOfType(V5NodeTypeEnum.QUERY, false);
        for (IXQEQueryNode query : queries) {
            query.setPropertyValue("relationalSubquery", true);
            query.setPropertyValue("relationalSubquerySource",
                                   V5Query.RelationalSubquerySource.DMR.getName());
            if (allJoins != null) {
                query.setPropertyValue("allJoins", allJoins);
            }

            // A query with a cross-product hint gets its own governors: a copy of the cube's
            // governors, or new ones when there are none, so the hint does not change the shared
            // object.
            if (((V5Query) query).containsQueryHints()) {
                String crossProductAllowed = (String) query.getPropertyValue(V5Query.QueryHint.CROSS_PRODUCT_ALLOWED.getPropertyName());
                if (crossProductAllowed != null) {
                    Governors governorObj = null;
                    if (governors != null) {
                        governorObj = governors.copy();
                    } else {
                        governorObj = new Governors();
                    }
                    governorObj.setCrossProdAllowed(crossProductAllowed);
                    ((V5Query) query).setGovernors(governorObj);
                }
            } else {
                // Without hints the query uses the shared governors instance; with no governors
                // nothing is set.
                if (governors != null) {
                    ((V5Query) query).setGovernors(governors);
                }
            }
            ((V5Query) query).getV5Source().setPropertyValue("relational", true);
        }
        return v5QuerySet;
    }

    // Gathers the cube metadata behind the query's projected data items (those whose identifier
    // resolves in the cube) and lets V5QueryOverTabularStream add the cube's detail filters for
    // them. The second flag is set only in set mode when the query set carries a v5Version
    // property.
    private void addCubeDetailFilters(V5QuerySet v5QuerySet, V5Query query,
                                      DMRCube cube, XQENodeFactory nodeFactory,
                                      boolean customValuePushdown) {
        List<IMetadata> projectedColumns = new ArrayList<IMetadata>();
        V5Selection selection = query.getV5Selection();
        IXQEQueryNode[] dataItems = selection.getChildrenOfType(V5NodeTypeEnum.DATAITEM);

        for (IXQEQueryNode aDataItem : dataItems) {
            String metadataIdentifier = (String)aDataItem.getPropertyValue("identifier");
            if (metadataIdentifier != null) {
                IMetadata projectedMetadata = cube.getWrapper(metadataIdentifier);
                if (projectedMetadata != null) {
                    projectedColumns.add(projectedMetadata);
                }
            }
        }

        boolean twoFlags[] = {false, false};
        if (!customValuePushdown && v5QuerySet.getPropertyValue("v5Version") != null) {
            twoFlags[1] = true;
        }
        V5QueryOverTabularStream.addCubeDetailFiltersToV5Query(v5QuerySet, query, cube,
                                                               projectedColumns,
                                                               twoFlags,
                                                               nodeFactory, null);
    }

    // Adds the member and each ancestor to the set kept for its level, stopping at the root level.
    // Example: a month member under quarter Q1 of year 2008 adds itself to the month set, Q1 to
    // the quarter set and 2008 to the year set, so every level on the path is filtered.
    private void addMemberInFilter(IMember member,
                                   HashMap<Level, HashSet<IMember>> membersPerLevel) {
        IMember aContextMember = member;
        DMRLevel level = (DMRLevel) aContextMember.getLevel();
        while (!level.isRootLevel()) {
            HashSet<IMember> memberSet = membersPerLevel.get(level);
            if (memberSet == null) {
                memberSet = new HashSet<IMember>();
                membersPerLevel.put(level, memberSet);
            }

            memberSet.add(aContextMember);
            aContextMember = aContextMember.getParent();
            level = (DMRLevel) aContextMember.getLevel();
        }
    }

    // Reads hierarchy elements from the context XML and resolves each name attribute, split by
    // UniqueNameParser, to a hierarchy of the cube: part 0 names the dimension and part 1 the
    // hierarchy. Names with an unknown dimension or hierarchy are skipped; the reader is returned
    // to the pool whether or not parsing succeeded.
    private HashSet<IHierarchy> getContextIndependentHierarchies(String contextInfo, DMRCube cube)
                                                                                                 throws Exception {
        HashSet<IHierarchy> expContextMembers = new HashSet<IHierarchy>();
        Document customSetQueryDocument = null;
        SAXReader xmlReader = XQESAXReaderPool.getInstance().borrowReader();
        try {
            customSetQueryDocument =
                    xmlReader.read(new ByteArrayInputStream(contextInfo.getBytes(UTF8)));
        } finally {
            if (xmlReader != null) {
                XQESAXReaderPool.getInstance().returnReader(xmlReader);
            }
        }
        Element rootElement = customSetQueryDocument.getRootElement();
        Iterator<?> it = rootElement.elementIterator("hierarchy");
        while (it.hasNext()) {
            Element eMb = (Element) it.next();
            String mun = eMb.attributeValue("name");
            String[] parts = UniqueNameParser.parseNoThrow(mun);
            IDimension d = cube.getDimension(parts[0]);
            if (d == null) {
                continue;
            }
            IHierarchy h = d.getHierarchy(parts[1]);
            if (h == null) {
                continue;
            }
            expContextMembers.add(h);
        }

        return expContextMembers;
    }

    // Turns the interpreter's context set into detail filters on the innermost queries and returns
    // the context tuples the rows must be grouped by. Returns null when nothing remains after
    // dropping measures and all-levels. Example: years {2008, 2009} with region {East} filter both
    // hierarchies, but only years stay in the returned tuples.
    private List<Tuple> injectContext(InterpreterContext interpreterContext,
                                      PlanningEnvironment planningEnv, V5QuerySet v5QuerySet,
                                      HashSet<IHierarchy> contextIndependentHierarchies) {

        List<Tuple> contextTuples = new ArrayList<Tuple>();
        List<IXQEQueryNode> queries = getInnerMostQueries(v5QuerySet);
        com.norbevia.xqe.runtree.olap.mdx.interpreter.Set contextSet = interpreterContext.getContextSet();

        // Works on a copy with measure, all-level and unmapped hierarchies removed, so the
        // interpreter's own context set keeps its hierarchies.
        contextSet = removeAllLevel(contextSet);

        // if su-expression is [dimension].[level].[member]'s value,
        // contextSet.size() is 1 but contextSet becomes empty
        if (contextSet.isEmpty()) {
            return null;
        }

        IHierarchy[] hierarchies = contextSet.getHierarchies();
        for (IHierarchy hierarchy : hierarchies) {

            // A fresh map per hierarchy keeps each hierarchy's level filters separate.
            HashMap<Level, HashSet<IMember>> membersPerLevel =
                    new HashMap<Level, HashSet<IMember>>();

            // Context-independent hierarchies get no filter; the check uses the set parsed from
            // contextInfo, which must be non-null here.
            if (contextIndependentHierarchies.contains(hierarchy)) {
                continue;
            }

            IMember[] contextMembers = contextSet.getMembers(hierarchy);
            for (IMember member : contextMembers) {
                addMemberInFilter(member, membersPerLevel);
            }

            // One IN filter per level of the hierarchy is added to every innermost query.
            List<HashSet<IMember>> memberListPerLevel =
                    new ArrayList<HashSet<IMember>>(membersPerLevel.values());
            for (IXQEQueryNode query : queries) {
                generateFilters(query, memberListPerLevel, planningEnv);
            }
        }

        for (IHierarchy hierarchy : hierarchies) {

            // A hierarchy with a single member is the same in every context tuple, so after
            // filtering it is dropped from the tuples, as are context-independent hierarchies.
            if (contextSet.getMembers(hierarchy).length == 1 || contextIndependentHierarchies
                .contains(hierarchy)) {
                contextSet = (com.norbevia.xqe.runtree.olap.mdx.interpreter.Set) contextSet.removeHierarchy(hierarchy, false);
            }
        }

        // build contexts list, all contexts are selected together with customMeasure
        if (contextSet.getTupleList() != null) {

            ITupleIterator tupleIterator = contextSet.getTupleList().iterator();

            while (tupleIterator.hasNext()) {
                contextTuples.add((Tuple) tupleIterator.next());
            }
        }

        return contextTuples;
    }

    // Innermost queries are those whose source references no other query; context and cube detail
    // filters are added only to them.
    private List<IXQEQueryNode> getInnerMostQueries(V5QuerySet v5QuerySet) {
        List<IXQEQueryNode> queryList = new ArrayList<IXQEQueryNode>();
        IXQEQueryNode queries[] =
            v5QuerySet.getDescendantsOfType(V5NodeTypeEnum.QUERY, false);

        for (IXQEQueryNode aQuery : queries) {
            V5Source source = ((V5Query) aQuery).getV5Source();
            if (source.getReferencedQueries() == null) {
                queryList.add(aQuery);
            }
        }
        return queryList;
    }

    // Uses the first tuple of the copied set to classify each hierarchy, so the context set must
    // hold at least one tuple. Measure hierarchies are removed, as are hierarchies whose level is
    // an all-level or is not mapped to a relational column.
    private com.norbevia.xqe.runtree.olap.mdx.interpreter.Set removeAllLevel(com.norbevia.xqe.runtree.olap.mdx.interpreter.Set contextSet) {
        contextSet = (com.norbevia.xqe.runtree.olap.mdx.interpreter.Set) contextSet.copy();
        ITuple firstTuple = contextSet.getTuple(0);
        IHierarchy[] hierarchies = contextSet.getHierarchies();
        for (IHierarchy hierarchy : hierarchies) {
            IMember member = firstTuple.getMember(hierarchy);
            if (member.isMeasure()) {
                contextSet = (com.norbevia.xqe.runtree.olap.mdx.interpreter.Set) contextSet.removeHierarchy(hierarchy, false);
            } else {
                DMRLevel level = (DMRLevel) member.getLevel();
                // remove hierarchy that have all level set
                // remove virtual level(v5LevelWrapper)
                if (!level.isMappedToRelationalColumn() || level.isAllLevel()) {
                    contextSet = (com.norbevia.xqe.runtree.olap.mdx.interpreter.Set) contextSet.removeHierarchy(hierarchy, false);
                }
            }
        }

        return contextSet;
    }

    // Adds one detail filter per member set, each holding an IN expression over that set; an empty
    // list adds nothing.
    private void generateFilters(IXQEQueryNode query, List<HashSet<IMember>> filteringMembers,
            PlanningEnvironment planningEnv) {
        XQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        for (int i = 0; i < filteringMembers.size(); i++) {
            final V5DetailFilter detailFilter =
                (V5DetailFilter) nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);

            // Like the other generateFilters, the filter is marked as not post-auto-aggregation.
            detailFilter.setPostAutoAggregation(false);
            query.addChild(detailFilter);
            detailFilter.addChild(DMRUtilities.createINExpressionForMembers(planningEnv,
                    filteringMembers.get(i)));
        }
    }

    // Maps each projected column's underlying expression to its column position, in the order
    // given by getProjectedDataItemNames. Data items whose expression starts with the pushdown
    // query prefix are followed through the referenced query until an ordinary expression is
    // reached. The first position for an expression wins, while measure identifiers are always
    // recorded.
    private HashMap<String, Integer> buildColumnMap(V5QuerySet v5QuerySet) {

        HashMap<String, Integer> levelToColumnMap = new HashMap<String, Integer>();

        V5QueryResultDefinition qrd = (V5QueryResultDefinition) v5QuerySet.getFirstDescendantOfTypeOrdered(
            V5NodeTypeEnum.QUERYRESULTDEFINITION, false);

        V5Query v5Query = qrd.getV5Query();
        V5Selection v5Selection = v5Query.getV5Selection();

        List<String> columnList = getProjectedDataItemNames(qrd);

        for (int i = 0; i < columnList.size(); i++) {
            V5DataItem dataItem = v5Selection.getDataItemByRefName(columnList.get(i));
            V5Expression expression = (V5Expression) dataItem
                .getFirstChildByType(V5NodeTypeEnum.EXPRESSION);
            String strExpr = (String) expression.getPropertyValue("expression");

            try {
                // Each step splits the reference into name parts and looks up the data item in the
                // named query; a chain may cross several queries before the loop ends.
                while (strExpr.startsWith("[PushdownQuery")) {
                    String[] parts = UniqueNameParser.parse(strExpr);
                    dataItem = getDataItemReference(v5QuerySet, parts);
                    expression = (V5Expression) dataItem.getFirstChildByType(V5NodeTypeEnum.EXPRESSION);
                    strExpr = (String) expression.getPropertyValue("expression");
                }
            } catch (Exception e) {
                throw new MDXEngineException("X01433",
                                             strExpr + " is an invalid data item reference.");
            }

            // Keeps the first column for a repeated expression, so a level projected twice maps to
            // its earlier column.
            if (!levelToColumnMap.containsKey(strExpr)) {
                levelToColumnMap.put(strExpr, i);
            }

            String metadataIdentifier = (String) dataItem.getPropertyValue("identifier");
            if (metadataIdentifier != null) {
                // Measure identifiers are stored unconditionally, so a measure projected twice
                // maps to its last column.
                if (metadataIdentifier.startsWith("[Measures].[Measures]")) {
                    levelToColumnMap.put(metadataIdentifier, i);
                }
            }
        }

        return levelToColumnMap;
    }

    // Lists projected data item names in value set order, so list index equals result column
    // position. A value set with a referenced data item contributes that one name; otherwise every
    // data item reference of its group body is added in order.
    private List<String> getProjectedDataItemNames(V5QueryResultDefinition qrd) {
        // Store the query Dataitem names in list
        List<IXQEQueryNode> valueSetList = qrd.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);

        List<String> columnList = new ArrayList<String>();
        for (int i = 0; i < valueSetList.size(); i++) {
            V5ValueSet aValueSet = (V5ValueSet) valueSetList.get(i);
            String refProperty = aValueSet.getRefDataItemProperty();
            if (refProperty != null) {
                columnList.add(refProperty);
            } else {
                // group by scenario
                IXQEQueryNode groupBody = aValueSet.getFirstChildByType(V5NodeTypeEnum.GROUPBODY);

                if (groupBody != null) {
                    List<IXQEQueryNode> dataItemRefs =
                                groupBody.getDescendantsOfTypeOrdered(V5NodeTypeEnum.DATAITEMREF, false);
                    for (int j = 0; j < dataItemRefs.size(); j++) {
                        V5DataItemRef ref = (V5DataItemRef) dataItemRefs.get(j);
                        columnList.add(ref.getDataItemRefProperty());
                    }
                }
            }
        }

        return columnList;
    }


    // needs to build column map by it's identifier for level
    private HashMap<String, Integer> buildColumnMap4CustomValue(V5QuerySet v5QuerySet) {

        HashMap<String, Integer> levelToColumnMap = new HashMap<String, Integer>();

        V5QueryResultDefinition qrd = (V5QueryResultDefinition) v5QuerySet.getFirstDescendantOfTypeOrdered(
            V5NodeTypeEnum.QUERYRESULTDEFINITION, false);

        V5Query v5Query = qrd.getV5Query();
        V5Selection v5Selection = v5Query.getV5Selection();

        List<String> columnList = getProjectedDataItemNames(qrd);

        for (int i = 0; i < columnList.size(); i++) {
            V5DataItem dataItem = v5Selection.getDataItemByRefName(columnList.get(i));

            String metadataIdentifier = (String) dataItem.getPropertyValue("identifier");
            if (metadataIdentifier != null) {
                levelToColumnMap.put(metadataIdentifier, i);
            }

        }

        return levelToColumnMap;
    }

    // Resolves a two-part name as query name then data item name; returns null for any other
    // number of parts or when the query is not in the set.
    public static V5DataItem getDataItemReference(V5QuerySet v5QuerySet, String[] nameParts) {
        if (nameParts.length != 2) {
            return null;
        }
        V5DataItem dataItem = null;
        V5Query queryRef = v5QuerySet.getV5Query(nameParts[0]);

        if (queryRef != null) {
            V5Selection selection = queryRef.getV5Selection();
            dataItem = selection.getDataItemByRefName(nameParts[1]);
        }

        return dataItem;
    }

    // Per-level details collected while walking from a target level up to the top, then used while
    // walking back down.
    private final class LevelInfoForHandler {
        protected DMRLevel level = null;
        /**
         * TRUE when the level's caption expression differs from its key expression, meaning the
         * row holds a separate caption column right after the key.
         */
        protected Boolean needCaption = null;
        /**
         * Holds the business key format then the caption format when either is set; either entry
         * may be null.
         */
        protected List<FormatId> formatId = null;
    }

    // Result row callback with two modes chosen by constructor: custom value mode fills
    // customValues keyed by context ordinal, while set mode builds output tuples, context tuples
    // and staged measure values.
    private final class RowHandler implements RSAPIRowCallback {
        private HashMap<String, Integer> queryColumnMap;
        private List<Level> outputMemberLevels = null;
        private List<Level> contextMemberLevels = null;
        private List<ITuple> tupleList = new ArrayList<ITuple>();
        private List<ITuple> contextTupleList = new ArrayList<ITuple>();
        private HashMap<DMRMeasure, Integer> projectedMeasures =
            new HashMap<DMRMeasure, Integer>();
        /**
         * Non-null only in custom value mode; consumeRow uses this to pick the mode.
         */
        private TreeMap<Integer, IValue> customValues = null;
        private Map<Tuple, Integer> tupleToOrdinalMap = null;
        private Map<DMRLevel, Integer> levelToColPosMap = null;
        /**
         * Reused buffer for the context members of the current row in custom value mode; each row
         * overwrites it before lookup.
         */
        protected IMember[] currentMembers;

        /**
         * Position of each cube dimension in defaultDataTuple, following the cube's dimension
         * order.
         */
        private Map<IDimension, Integer>  dimToIndex = null;
        private AdaptiveCubeletStorageManager storageManager = null;
        private AdaptiveCubeletStorageManager.ParamDefinition cubeletParam = null;

        /**
         * Default member of every dimension; each measure data tuple starts from these members.
         */
        IMember[] defaultDataTuple = null;

        public List<ITuple> getContextTupleList() {
            return contextTupleList;
        }


        public List<ITuple> getTupleList() {
            return tupleList;
        }


        public TreeMap<Integer, IValue> getCustomValues() {
            return customValues;
        }


        /**
         * Custom value mode: context fields are set only when there are context levels; otherwise
         * they stay null and every row is given ordinal 0.
         */
        RowHandler(Map<Tuple, Integer> contextTuplesMap, Map<DMRLevel, Integer> levelToCol,
                   List<Level> contextLevels) {
            customValues = new TreeMap<Integer, IValue>();

            if (contextLevels != null && !contextLevels.isEmpty()) {
                contextMemberLevels = contextLevels;
                tupleToOrdinalMap = contextTuplesMap;
                levelToColPosMap = levelToCol;
                currentMembers = new IMember[contextLevels.size()];
            }
        }

        /**
         * Set mode: outputLevels must be non-empty, since the cube is taken from the first output
         * level. Prepares the measure columns to cache, the cubelet parameters for every
         * non-measure hierarchy, and the default member tuple.
         */
        RowHandler(List<Level> outputLevels, List<Level> contextLevels,
                   HashMap<String, Integer> columnMap, boolean cacheMeasureValue) {
            outputMemberLevels = outputLevels;
            contextMemberLevels = contextLevels;

            queryColumnMap = columnMap;
            DMRCube cube = (DMRCube) outputMemberLevels.get(0).getDimension().getCube();
            if (cacheMeasureValue) {
                // Column map keys mix level expressions and measure identifiers; only keys naming
                // a measure of the measures hierarchy become projected measures. With caching off
                // the map stays empty and no values are stored.
                for (String identifier : queryColumnMap.keySet()) {
                    DMRMeasure dmrMeasure =
                        (DMRMeasure) cube.getMeasuresHierarchy().getMember(identifier);
                    if (dmrMeasure != null) {
                        projectedMeasures.put(dmrMeasure, queryColumnMap.get(identifier));
                    }
                }
            }

            storageManager = cube.getCubeletStorage();
            // The parameter definition is an inner object of this cube's storage manager and
            // collects values until saveTupleValueToStorage.
            cubeletParam = storageManager.new ParamDefinition(storageManager);

            List<IHierarchy> cubeHiers = cube.getHierarchies(false);
            for (IHierarchy hier : cubeHiers) {
                if (!hier.getDimension().isMeasuresDimension()) {
                    cubeletParam.addNonMeasureHierarchy(hier);
                }
            }
            cubeletParam.initialLevelIndex();

            List<IDimension> dimensions = cube.getDimensions();
            dimToIndex = new HashMap<IDimension, Integer>();
            int idx = 0;
            for (IDimension dimension : dimensions) {
                dimToIndex.put(dimension, idx++);
            }

            defaultDataTuple = new IMember[dimensions.size()];
            for (IDimension dim : dimensions) {
                defaultDataTuple[dimToIndex.get(dim)] = dim.getDefaultHierarchy().getDefaultMember();
            }
        }

        /**
         * Gets an existing child member from parent member based on key value.
         * If no member found with such key, return null.
         * @param key input key value of member
         * @param keyFormat <code>FormatId</code> of key value, will be set to key if current <code>FormatId</code>
         *                  of key is invalid.
         * @param parentMember parent member to search under
         * @return the child member found with key
         */
        private DMRMember getExistingMember(Value key,
                       FormatId keyFormat, IMember parentMember) {
            // ASSUME Key value should only be 1 dimensional.
            Value keyValueCopy = (Value)key.copy();
            // The key is copied before any format is set, so the row's value keeps its format; the
            // given format is used only when the copy has none.
            if (keyValueCopy.getFormatId() == FormatId.INVALID_FORMAT_FID) {
                keyValueCopy.setFormatId(keyFormat);
            }

            String businessKeyText = keyValueCopy.getV5formattedString();
            // A null key is looked up under the empty string.
            if (keyValueCopy.isNull()){
                businessKeyText = "";
            }

            return (DMRMember)parentMember.getChildMember(businessKeyText);
        }

        /**
         * Finds the context ordinal of a row in custom value mode by descending, for each context
         * level, from the hierarchy's first member through its parent levels, matching each key
         * column to an existing child. Any missing member or tuple yields null and the row is
         * dropped; with no context levels the ordinal is 0.
         */
        private Integer getTupleOrdinal(RSAPIRow row, RSAPIColumn[] columns, FormatId[] formatIDs) {

            if (contextMemberLevels == null || contextMemberLevels.isEmpty()) {
                return 0;
            }

            for (int i = 0; i < contextMemberLevels.size(); i++) {
                DMRLevel aLevel = (DMRLevel)contextMemberLevels.get(i);

                List<DMRLevel> levels = aLevel.getParentLevelToQueryWith();
                // After reversal the walk starts at the hierarchy's first member and looks up a
                // child at each step, so the levels are consumed from the top down.
                Collections.reverse(levels);

                IMember parentMember =
                    ((DMRLevel)aLevel.getHierarchy().getLevel(0)).getMember(0);
                if (parentMember == null) {
                    return null;
                }

                int sz = levels.size();
                for (int lvlPos = 0; lvlPos < sz; ++lvlPos) {
                    DMRLevel level = levels.get(lvlPos);

                    Integer keyPos = levelToColPosMap.get(level);
                    Value key = (Value)row.getColumn(keyPos);
                    parentMember =
                            getExistingMember(key, formatIDs[keyPos],
                                parentMember);
                    if (parentMember == null){
                        return null;
                    }
                }

                currentMembers[i] = parentMember;
            }

            Tuple tuple = new Tuple(currentMembers);
            // The ordinal lookup relies on Tuple equality with the context tuples stored in
            // buildContextTupleMap4CustomValue.
            Integer ordinal = tupleToOrdinalMap.get(tuple);

            return ordinal;
        }

        @Override
        public void consumeRow(RSAPIRow row, RSAPIColumn[] columns, FormatId[] formatIDs) {
            if (customValues != null) {
                // The measure is read from the last column; a null value leaves the row out, so
                // its ordinal gets no custom value cell.
                Value measureValue = (Value) row.getColumn(columns.length - 1);
                if (measureValue == null || measureValue.isNull()) {
                    // ignore null measure value
                    return;
                }
                // The stored value is the result of copy() rather than the row's own value object.
                measureValue = (Value) measureValue.copy();
                Integer ordinal = getTupleOrdinal(row, columns, formatIDs);
                if (ordinal != null) {
                    customValues.put(ordinal, measureValue);
                }
                return;
            }

            IMember[] outputTuple = new IMember[outputMemberLevels.size()];


            for (int tupleMemberIndex = 0; tupleMemberIndex < outputMemberLevels.size();
                 ++tupleMemberIndex) {
                Level aLevel = outputMemberLevels.get(tupleMemberIndex);
                String levelKeyString = ((DMRLevel)aLevel).getQueryItemExpressionForKey();
                // Every output level's key expression must be present in the column map, or
                // unboxing the missing position fails.
                int levelColumnIndex = queryColumnMap.get(levelKeyString);
                // getTupleMember finds or creates the member, so members first seen in this result
                // become part of the level.
                outputTuple[tupleMemberIndex] =
                        getTupleMember(row, formatIDs, (DMRLevel)aLevel, levelColumnIndex);

            }
            Tuple tuple = new Tuple(outputTuple);

            tupleList.add(tuple);

            IMember[] contextTuple = null;

            // The context tuple of the same row is added right after the output tuple, keeping
            // both lists index-aligned for grouping in iterateCustomSetResult.
            if (contextMemberLevels != null && !contextMemberLevels.isEmpty()) {

                contextTuple = new IMember[contextMemberLevels.size()];

                for (int tupleMemberIndex = 0; tupleMemberIndex < contextMemberLevels.size();
                     ++tupleMemberIndex) {
                    Level aLevel = contextMemberLevels.get(tupleMemberIndex);
                    String levelKeyString = ((DMRLevel)aLevel).getQueryItemExpressionForKey();
                    int levelColumnIndex = queryColumnMap.get(levelKeyString);
                    contextTuple[tupleMemberIndex] =
                            getContextTupleMember(row, formatIDs, (DMRLevel)aLevel, levelColumnIndex);
                }

                contextTupleList.add(new Tuple(contextTuple));
            }


            // For each cached measure, a non-null value is staged under a tuple of the measure
            // plus this row's output and context members.
            for (DMRMeasure measure : projectedMeasures.keySet()) {
                Value measureValue =
                    (Value) row.getColumn(projectedMeasures.get(measure));

                if (measureValue == null || measureValue.isNull()) {
                    // ignore null measure value
                    continue;
                }
                measureValue = (Value) measureValue.copy();
                // The format is resolved from the measure and the value, then set on the copy.
                FormatId formatId =
                    DMRUtilities.resolveFormatIdForMeasure(measure, measureValue);

                measureValue.setFormatId(formatId);

                ArrayList<IMember> tupleMembers = new ArrayList<IMember>();
                tupleMembers.addAll(Arrays.asList(outputTuple));

                if (contextTuple != null) {
                    tupleMembers.addAll(Arrays.asList(contextTuple));
                }

                // Starts from the default member of every dimension; the measure, output and
                // context members are then added to it.
                Tuple dataTuple = new Tuple(defaultDataTuple);

                // Data member is based on query output and context members
                dataTuple.addMember(measure);
                for (IMember m: outputTuple) {
                    dataTuple.addMember(m);
                }
                if (contextTuple != null) {
                    for (IMember m: contextTuple) {
                        dataTuple.addMember(m);
                    }
                }

                TupleValue tupleValue = new TupleValue(dataTuple, new Cell(measureValue));
                // Values are only staged in the cubelet parameters here; saveTupleValueToStorage
                // writes them to storage after all rows.
                cubeletParam.updateValueMap(tupleValue, Boolean.FALSE);
            }

        }

        /**
         * Resolves the context member of a row for a level without creating members; returns null
         * when any level on the path has no matching child. columnOffset enters as the column of
         * the level's key. Walking up subtracts one column per parent key and one more for a
         * parent caption, then walking down reads each key and skips captions, as in
         * getTupleMember.
         */
        private IMember getContextTupleMember(RSAPIRow row, FormatId[] formatIds, DMRLevel aLevel,
                int columnOffset) {
            DMRCube currentCube = (DMRCube) aLevel.getDimension().getCube();
            boolean membersCachedInMemberStorage = currentCube.memberStorageEnabled();

            if (membersCachedInMemberStorage && aLevel.isV5LevelWrapper()) {
                membersCachedInMemberStorage = false;
            }

            IMemberCubics currentParent =
                (IMemberCubics) ((DMRLevel) aLevel.getHierarchy().getLevel(0)).getMember(0);

            // One slot per level below the root; level index n is stored at n - 1, so the top
            // level is slot 0.
            LevelInfoForHandler[] levels = new LevelInfoForHandler[aLevel.getIndex()];

            DMRLevel currentLevel = aLevel;
            while (true) {
                int i = currentLevel.getIndex() - 1;

                levels[i] = new LevelInfoForHandler();
                levels[i].level = currentLevel;

                FormatId businessKeyId = currentLevel.getBusinessKeyFormatId();
                FormatId captionId = currentLevel.getCaptionFormatId();

                boolean bHasFormat = businessKeyId != null || captionId != null;

                ArrayList<FormatId> formats = new ArrayList<FormatId>();
                formats.add(businessKeyId);
                formats.add(captionId);

                if (bHasFormat) {
                    levels[i].formatId = formats;
                }

                String levelKeyString = currentLevel.getQueryItemExpressionForKey();
                String levelCaptionString = currentLevel.getQueryItemExpressionForCaption();

                if (levelKeyString.equals(levelCaptionString)) {
                    levels[i].needCaption = Boolean.FALSE;
                } else {
                    levels[i].needCaption = Boolean.TRUE;
                }

                // A caption column is subtracted only for ancestors; the target level's own
                // caption lies after its key and is not crossed.
                if (levels[i].needCaption && i < aLevel.getIndex() - 1) {
                    columnOffset--;
                }

                currentLevel = (DMRLevel) currentLevel.getPreviousLevel();
                // get memberbase on dmr data's level description
                if (currentLevel.isRootLevel()) {
                    IDMRMember currentMember = null;

                    for (LevelInfoForHandler currentLevelInfo : levels) {
                        Value businessKey = (Value) row.getColumn(columnOffset);

                        // A missing key column value is replaced by the default business key.
                        if (businessKey == null) {
                            businessKey = DMRMember.DEFAULT_BUSINESSKEY;
                        }

                        if (currentLevelInfo.formatId != null && !currentLevelInfo.formatId.isEmpty()
                                && currentLevelInfo.formatId.get(0) != null) {
                            businessKey.setFormatId(currentLevelInfo.formatId.get(0));
                        }

                        if (businessKey.getFormatId() == FormatId.INVALID_FORMAT_FID) {
                            businessKey.setFormatId(formatIds[columnOffset]);
                        }

                        columnOffset++;
                        if (currentLevelInfo.needCaption == Boolean.TRUE) {
                            columnOffset++;
                        }

                        if (currentParent != null) {
                            // The conversion returns the name used as child key and can hand back
                            // a replacement business key through the one-element array.
                            Value[] rtBusinessKey =  { null };
                            String memberNameKey =
                                DMRMember.convertBusinessKeyToDMRMemberName(businessKey, rtBusinessKey);

                            if (rtBusinessKey[0] != null) {
                                businessKey = rtBusinessKey[0];
                            }

                            currentMember = (IDMRMember) currentParent.searchChildrenOrderedMap(memberNameKey);
                        }

                        // Once a level has no match, the parent becomes null and the remaining
                        // levels do no lookup, so the result stays null.
                        currentParent = (IMemberCubics) currentMember;
                    }

                    return currentMember;
                }
                // Steps back over the key column of the next level up before it is processed.
                columnOffset--;
            }
        }

        /**
         * Resolves the output member of a row for a level, creating and linking any missing member
         * on the path. Example for Year (with caption), Quarter, Month and columns Year key 0,
         * Year caption 1, Quarter key 2, Month key 3: the offset goes 3, 2, 1, 0 on the way up,
         * then reads keys 0, 2, 3 and caption 1 on the way down.
         */
        private IDMRMember getTupleMember(RSAPIRow row, FormatId[] formatIDs, DMRLevel aLevel,
                int columnOffset) {
            DMRCube currentCube = (DMRCube) aLevel.getDimension().getCube();
            boolean membersCachedInMemberStorage = currentCube.memberStorageEnabled();

            if (membersCachedInMemberStorage && aLevel.isV5LevelWrapper()) {
                membersCachedInMemberStorage = false;
            }

            IMemberCubics currentParent =
                (IMemberCubics) ((DMRLevel) aLevel.getHierarchy().getLevel(0)).getMember(0);

            LevelInfoForHandler[] levels = new LevelInfoForHandler[aLevel.getIndex()];

            DMRLevel currentLevel = aLevel;
            while (true) {
                int i = currentLevel.getIndex() - 1;

                levels[i] = new LevelInfoForHandler();
                levels[i].level = currentLevel;

                FormatId businessKeyId = currentLevel.getBusinessKeyFormatId();
                FormatId captionId = currentLevel.getCaptionFormatId();

                boolean bHasFormat = businessKeyId != null || captionId != null;

                ArrayList<FormatId> formats = new ArrayList<FormatId>();
                formats.add(businessKeyId);
                formats.add(captionId);

                if (bHasFormat) {
                    levels[i].formatId = formats;
                }

                String levelKeyString = currentLevel.getQueryItemExpressionForKey();
                String levelCaptionString = currentLevel.getQueryItemExpressionForCaption();

                if (levelKeyString.equals(levelCaptionString)) {
                    levels[i].needCaption = Boolean.FALSE;
                } else {
                    levels[i].needCaption = Boolean.TRUE;
                }

                if (levels[i].needCaption && i < aLevel.getIndex() - 1) {
                    columnOffset--;
                }

                currentLevel = (DMRLevel) currentLevel.getPreviousLevel();
                if (currentLevel.isRootLevel()) {
                    IDMRMember currentMember = null;

                    for (LevelInfoForHandler currentLevelInfo : levels) {
                        FormatId businessKeyId1 = null;
                        FormatId captionId1 = null;
                        List<FormatId> formats1 = currentLevelInfo.formatId;

                        if (formats1 != null) {
                            businessKeyId1 = formats1.get(0);
                            captionId1 = formats1.get(1);
                        }

                        Value businessKey = (Value) row.getColumn(columnOffset);

                        // The caption comes from the column after the key when the level needs
                        // one; otherwise it is a copy of the key using the key's format.
                        Value memberName = null;
                        if (businessKey == null) {
                            businessKey = DMRMember.DEFAULT_BUSINESSKEY;
                        }

                        if (businessKeyId1 != null) {
                            businessKey.setFormatId(businessKeyId1);
                        }

                        if (businessKey.getFormatId() == FormatId.INVALID_FORMAT_FID) {
                            businessKey.setFormatId(formatIDs[columnOffset]);
                        }

                        columnOffset++;
                        if (currentLevelInfo.needCaption == Boolean.TRUE) {
                            memberName = (Value) row.getColumn(columnOffset);
                            if (memberName != null && captionId1 != null) {
                                memberName.setFormatId(captionId1);
                            }

                            if (memberName != null && memberName.getFormatId() == FormatId.INVALID_FORMAT_FID) {
                                memberName.setFormatId(formatIDs[columnOffset]);
                            }

                            columnOffset++;
                        } else {
                            memberName = (Value) businessKey.copy();

                            if (captionId1 != null) {
                                memberName.setFormatId(captionId1);
                            }

                            memberName.setFormatId(businessKey.getFormatId());
                        }

                        if (currentParent != null) {
                            Value[] rtBusinessKey =  { null };
                            String memberNameKey =
                                DMRMember.convertBusinessKeyToDMRMemberName(businessKey, rtBusinessKey);

                            if (rtBusinessKey[0] != null) {
                                businessKey = rtBusinessKey[0];
                            }

                            currentMember = (IDMRMember) currentParent.searchChildrenOrderedMap(memberNameKey);
                        }

                        // A member missing under its parent is created from the caption (an empty
                        // string value when the caption is null or holds null) and a copy of the
                        // key, on the level recorded for this step.
                        if (currentMember == null) {
                            if (memberName == null || memberName.isNull()) {
                                memberName = (Value) DataValueFactory.createStringValue();
                                memberName.set("");
                            } else {
                                memberName = (Value) memberName.copy();
                            }

                            DMRMember dmrMember =
                                new DMRMember(memberName, (Value) businessKey
                                    .copy(), currentLevelInfo.level);
                            // Members go through the proxy cache only when the cube enables member
                            // storage and the level is not a V5 level wrapper.
                            if (membersCachedInMemberStorage) {
                                currentMember =
                                       DMRMemberProxy.cacheMember(dmrMember, currentParent);
                            } else {
                                currentMember = dmrMember;
                            }

                            // Linking the new member into the parent's ordered children lets later
                            // rows with the same key find it instead of creating a duplicate.
                            if (currentParent != null) {
                                currentParent.addMemberToChildrenOrderedMap(currentMember);
                                if (currentParent instanceof IDMRMember) {
                                    ((IDMRMember) currentParent).addChildToBusinessKeyMap(currentMember);
                                }
                                currentMember.setParentMember(currentParent);
                            }
                            currentLevelInfo.level.addMember(currentMember);
                        }

                        currentParent = (IMemberCubics) currentMember;
                    }

                    return currentMember;
                }
                columnOffset--;
            }
        }

        /**
         * Writes the staged values in one call; with no projected measures there is nothing to
         * write.
         */
        public void saveTupleValueToStorage() throws InterpreterException {
            if (projectedMeasures.isEmpty()) {
                return;
            }

            storageManager.putTupleValues(cubeletParam);
        }

        /**
         * The result is read in one pass: no rerun and no second iteration over the rows are
         * requested.
         */
        @Override
        public boolean reRun() {
            return false;
        }

        @Override
        public boolean needReIterateRows() {
            return false;
        }
    }
}
