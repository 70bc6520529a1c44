/*
 * Builds and runs a relational V5 query that fetches member keys, captions, properties and
 * aggregated measure values for a DMR cube. Callers register projected columns, filtering member
 * sets, extra filter expressions and measure grouping entries. They then call execute, which
 * duplicates the request environment, calls buildV5QuerySet, plans the result and wraps the
 * matching RSAPI dataset in a full or partial result. Building fills shared state that is read
 * afterwards: metadataToPosition, levelProperties, applyToMap and dataItemToSort. Static helpers
 * decide which cube detail filters apply, strip out-of-scope slicer members and resolve the
 * measure scope levels that set the aggregation grain.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.providers.connection.ConnectionPoolHelper;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.AllocationRule;
import com.norbevia.xqe.metadata.DimensionTypeEnum;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.Dimension;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.metadata.wrapper.QueryItemOfLevelWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToMeasureWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.UnresolvedParameterException;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.ISet;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCompoundKeyMapping;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRDimension;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRProperty;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.IDMRMemberForOLAP;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIPartialQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.rsapi.RSAPIQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Measure;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Member;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQuery;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.HeadTailPushdownUtility;
import com.norbevia.xqe.trace.TraceLogManager;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.DMRUtilities;
import com.norbevia.xqe.transformation.v5.tabstream.MixedDMRRelUtil;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.AggregateExpressionBuilder;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqemoser.MoserSortItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@SuppressWarnings("nls")
public class V5QueryOverTabularStream extends V5ProviderQuery {
    /**
     * Passed to governors.setExecutionOptimization, when governors exist, so the planned query
     * returns all rows.
     */
    final private static String ALL_ROWS = "allRows";
    /**
     * Aggregate attribute for key data items. It is also the level-attribute aggregate unless the
     * governors ask for the minimum.
     */
    final private static String NONE = "none";
    final private static String MINIMUM = "minimum";
    final private static String COLUMN = "column";
    final private static String COLUMN_PREFIX = "[" + COLUMN;
    /**
     * Prefix for references into the inner "dataStream" query. It is closed with ']' after a
     * position, so position 3 becomes "[dataStream].[column3]".
     */
    final private static String DATASTREAM_COLMUN_PREFIX = "[dataStream].[" + COLUMN;
    /**
     * Suffix for measure reference data items; a column index of 2 gives "column2RefMeasure".
     */
    final private static String REF_MEASURE = "RefMeasure";
    /**
     * Prefix for level data items that are added only to supply aggregation or binary-expression
     * references, such as "columnRefLevel0".
     */
    final private static String COLUMN_REF_LEVEL = "columnRefLevel";
    final private static String STR_EXPRESSION = "expression";
    final public static String STR_TRUE = "true";
    final public static String STR_FALSE = "false";
    /**
     * Severity level compared with the request's maximum severity. When the two are equal, SQL
     * feedback and nags are requested for the executed query.
     */
    final private static int THREE = 3;

    /**
     * Subquery kind. It is reported to the trace, to the SQL nag helper and to the relational
     * cache decision.
     */
    final private DMRUtilities.SubqueryType type;

    final private String name;
    final private String metadataName;
    final private String modelName;

    /**
     * Position of each level and measure column inside the "dataStream" query.
     * buildCubeStreamV5Query fills it, and it is read when useTabularStream is true. Looking up
     * metadata that was never placed fails with a NullPointerException on intValue.
     */
    final private Map<IMetadata, Integer> metadataToPosition = Collections.synchronizedMap(new HashMap<IMetadata, Integer>());

    protected DMRCube cube;

    /**
     * Member-loading mode, on by default. It adds caption, property and sort columns, and it
     * changes which detail filters are required and whether partial results are used.
     */
    private boolean isV5QueryToLoadmembers = true;
    private boolean isV5QueryToLoadMemberProperties = false;
    private boolean isV5QueryForDMRExternalAggregate = false;

    /**
     * Starts true. buildV5QuerySet switches it off when it builds a plain V5 query; from then on,
     * expressions use model query items instead of dataStream column references.
     */
    private boolean useTabularStream = true;
    /**
     * Ordered projected levels, properties and measures. The order fixes the data item names, and
     * addAggregationLevel uses the list index in its "[columnN]" references.
     */
    private final List<IMetadata> projectedColumns = new ArrayList<IMetadata>();
    /**
     * Maps each projected level or property to the names of the data items created for it, key
     * first and then caption. It is handed to the pushdown manager as a parameter.
     */
    private final Map<IMetadata, List<String>> projectedColumnToDataItem = new HashMap<IMetadata, List<String>>();

    /**
     * Data item name mapped to sort order. Each projected level data item starts as ascending, and
     * getSort overwrites the entries that match a level sort item.
     */
    private final Map<String, HeadTailPushdownUtility.Ordering> dataItemToSort = new TreeMap<String, HeadTailPushdownUtility.Ordering>();

    /**
     * Each set becomes one detail filter in generateFilters. In a pushdown query the list is
     * cleared after the filters for a measure group are generated.
     */
    private final List<Set<IMember>> filteringMembers = new ArrayList<Set<IMember>>();

    // part of specific node of listOfMeasuresByLevel, this should cover all grouping sets
    private int measuresOffset = -1;

    // measures selected are first rolled to all-dim level
    private List<IMember> measuresSelections = Collections.emptyList();
    private List<IMember> extraMeasures = null;
    // measures that aggregated on root of some dimenson (other than measure-dim), used to build group
    private List<Map<IMember, List<ILevel>>> listOfMeasuresByLevel = new ArrayList<Map<IMember, List<ILevel>>>();

    private List<Object> selections = null;
    private IMember[] outputTuple = null;
    /**
     * Returned by reference from getCompoundKeyMappings, so callers fill this list directly.
     */
    private final List<DMRCompoundKeyMapping> compoundKeyMappings = new ArrayList<DMRCompoundKeyMapping>();

    /**
     * Written to the query as "xmdxNodeId" only when it is positive and tracing is enabled;
     * setXmdxNodeId ignores -1.
     */
    private Integer xmdxNodeId = 0;
    /**
     * When set, filterIsRequired drops the cube's slicer filters from this query.
     */
    private boolean ignoreSlicerForCompleteTuple = false;

    /**
     * For each level, a Pair of a Boolean (whether a caption column was loaded) and the list of
     * loaded property names, or null. It is filled during buildV5QuerySet, so needLevelCaption and
     * getLevelProperties only give answers after a build.
     */
    final private HashMap<DMRLevel, Pair> levelProperties = new HashMap<DMRLevel, Pair>();

    private IXQEQueryNode[] subQueries = null;
    /**
     * Created on the first add. Each string becomes its own detail filter expression in
     * generateFilters.
     */
    private List<String> additionalFilterExpressions = null;

    /**
     * When non-null, execute returns a partial result limited to this many rows instead of a full
     * result.
     */
    protected Integer numberOfRowsToRetrieve = null;

    /**
     * Read by execute to give the duplicated environment a newly assigned connection pool.
     */
    private boolean createNewConnectionPool = false;

    /**
     * Dimension V5 unique names whose embedded cube filters are skipped unless the filter is
     * marked mandatory. Created on the first add.
     */
    protected Set<String> skipEmbeddedFilterForDim;
    /**
     * Maps each level to the applyTo setting computed by transferApplyToBKDataItems. It is cleared
     * on every build and read by generateFilters.
     */
    private HashMap<DMRLevel, String> applyToMap = new HashMap<DMRLevel, String>();
    /**
     * Becomes true after the first successful setExpressionLocale call, and later calls are
     * skipped. The first level, property, sort item or measure with a default locale therefore
     * decides the expression locale.
     */
    private boolean setExprLocale = false;

    /**
     * The model name is taken from the cube so that getRawModelPath can resolve it later.
     */
    public V5QueryOverTabularStream(DMRCube cCube, DMRUtilities.SubqueryType sType, String mName, String theQueryName) {
        cube = cCube;
        modelName = cCube.getModelName();
        type = sType;
        metadataName = mName;
        name = theQueryName;
    }

    /**
     * Leaves metadataName null, which toString then prints as "null" after the underscore.
     */
    public V5QueryOverTabularStream(DMRCube cCube, DMRUtilities.SubqueryType sType, String theQueryName) {
        this(cCube, sType, null, theQueryName);

    }

    /**
     * Makes execute clear the duplicated environment's connection pools and ask the engine's
     * connection pool helper for a new one.
     */
    public void setCreateNewConnectionPoolToTrue() {
        createNewConnectionPool = true;
    }

    /**
     * Compares the stored flag with Boolean.TRUE by identity. A level that was not recorded during
     * building gives false.
     */
    public boolean needLevelCaption(DMRLevel level) {
        if (levelProperties.containsKey(level)) {
            Pair p = levelProperties.get(level);
            return p.getFirst() == Boolean.TRUE;
        }
        return false;
    }

    /**
     * Returns null when the level has no entry or when no property list was loaded for it.
     */
    public List<String> getLevelProperties(DMRLevel level) {
        List<String> r = null;
        if (levelProperties.containsKey(level)) {
            Pair p = levelProperties.get(level);
            if (p.getSecond() != null) {
                r = (List<String>) p.getSecond();
            }
        }
        return r;
    }

    @Override
    public int getMeasuresOffset() {
        return measuresOffset;
    }

    @Override
    public void setMeasuresOffset(int theMeasuresOffset) {
        measuresOffset = theMeasuresOffset;
    }

    public List<IMember> getMeasuresSelections() {
        return measuresSelections;
    }

    public void setMeasuresSelections(List<IMember> theMeasuresSelections) {
        measuresSelections = theMeasuresSelections;
    }

    public List<IMember> getExtraMeasures() {
        return extraMeasures;
    }

    public void setExtraMeasures(List<IMember> extraMs) {
        extraMeasures = extraMs;
    }

    public List<Map<IMember, List<ILevel>>> getMeasuresByLevels() {
        return listOfMeasuresByLevel;
    }

    public void setMeasuresByLevels(List<Map<IMember, List<ILevel>>> measuresByLevels) {
        listOfMeasuresByLevel = measuresByLevels;
    }

    public List<Object> getSelections() {
        return selections;
    }

    public void setSelections(List<Object> theSelections) {
        selections = theSelections;
    }

    public IMember[] getOutputTuple() {
        return outputTuple;
    }

    public void setOutputTuple(IMember[] theOutputTuple) {
        outputTuple = theOutputTuple;
    }

    public List<DMRCompoundKeyMapping> getCompoundKeyMappings() {
        return compoundKeyMappings;
    }

    public void setUseTabularStream(boolean value) {
        useTabularStream = value;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getModelName() {
        return modelName;
    }

    /**
     * A name ending in "model.xml" is returned as is. Any other non-null name is verified through
     * the connection, and a null model name gives null.
     */
    public String getRawModelPath(MetadataConnection metadataConnection) {
        if (modelName != null && modelName.endsWith("model.xml")) {
            return modelName;
        } else if (modelName != null) {
            return metadataConnection.verifyModelPath(modelName);
        }

        return null;
    }

    public int getColumnCount() {
        return projectedColumns.size();
    }

    /**
     * add column to query
     */
    public void addColumn(IMetadata metadata) {
        // Duplicates are kept and the order matters, because the build loop names data items by
        // their position.
        projectedColumns.add(metadata);
    }

    /**
     * remove col from query
     */
    public void removeColumn(IMetadata metadata) {
        // Removes only the first equal element.
        projectedColumns.remove(metadata);
    }

    /**
     * clear all columns
     */
    public void clearColumns() {
        projectedColumns.clear();
    }

    /**
     * Wraps one member in its own set so that it becomes a separate IN filter.
     */
    public void addFilteringMember(IMember member) {
        Set<IMember> memberSet = new HashSet<IMember>();
        memberSet.add(member);
        filteringMembers.add(memberSet);
    }

    public void addFilteringMembers(Set<IMember> members) {
        filteringMembers.add(members);
    }

    /**
     * clear all filters
     */
    public void clearFilters() {
        filteringMembers.clear();
    }

    public IXQEQueryNode[] getSubQueries() {
        return subQueries;
    }

    public void setSubQueries(IXQEQueryNode[] subQueryList) {
        this.subQueries = subQueryList;
    }

    public List<String> getAdditionalFilterExpressions() {
        return additionalFilterExpressions;
    }

    /**
     * The list is created lazily, so getAdditionalFilterExpressions returns null until the first
     * expression is added.
     */
    public void addAdditionalFilterExpressions(String filterExpression) {
        if (additionalFilterExpressions == null) {
            additionalFilterExpressions = new ArrayList<String>();
        }
        additionalFilterExpressions.add(filterExpression);
    }

    /**
     * Runs the query in a duplicated request environment so that planning and tracing of this
     * subquery stay apart from the caller's. When no environment is passed, the one bound to the
     * current thread is used. A projection made only of manual measures and non-relational levels
     * returns an empty result without any planning.
     */
    @Override
    public V5ProviderQueryResult execute(ExecutionEnvironment execEnv) {

        if (execEnv == null) {
            execEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        }

        if (containsOnlyManual()) {
            return new V5ProviderQueryResult(new EmptyV5QueryResult());
        }

        // The original multi-request context is kept so its reference count can be raised for the
        // whole run and lowered again in the finally block.
        MultiRequestContext originalMultiReqCtx = execEnv.getMultiRequestContext();
        RequestEnvironment newReqEnv = execEnv.getRequestEnvironment().duplicate();

        TraceLogManager.getInstance().setSubqueryInfo(newReqEnv, type.toString(), metadataName);
        PlanningEnvironment newPlanningEnv = QueryPlanner.setupEnvironment(newReqEnv);
        ExecutionEnvironment newExecEnv = newReqEnv.getExecutionEnvironment();

        // Both pool references are cleared before the connection pool helper assigns one, so the
        // subquery does not inherit the caller's pool.
        if (createNewConnectionPool) {
            MultiRequestContext multiRequestContext = newExecEnv.getMultiRequestContext();

            multiRequestContext.setConnectionPool(null);
            newExecEnv.setConnectionPool(null);

            QueryEngine dqEngine = QueryEngine.getInstance();
            ConnectionPoolHelper connectionHelper = dqEngine.getConnectionPoolHelper();
            connectionHelper.setMultiRequestConnectionPool(newExecEnv, multiRequestContext);

        }

        // Binds the new execution environment to the current thread. The exit in the outer finally
        // releases the binding even when building or planning throws.
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(newExecEnv);
        try {
            originalMultiReqCtx.incrementRefCount();
            try {
                V5QuerySet querySet = null;

                // TODO #1 : be careful with if raw model path is expected '*model.xml'
                newReqEnv.initializeRequestPAC(newExecEnv.getConnectionElement());

                // set/reset the current trace to the original one due we create new request env and
                // inner sql subquery would create another trace. Put it a different view
                XQETrace execTrace = newExecEnv.getTrace();
                // Only the build step runs under the caller's trace. Planning and execution below
                // use the duplicated environment's own trace, which is restored right after.
                newExecEnv.setTrace(execEnv.getTrace());
                querySet = buildV5QuerySet(newPlanningEnv);
                newExecEnv.setTrace(execTrace);

                // When building produces no query set, the caller gets an empty result rather than
                // a planning error.
                if (querySet == null) {
                    return new V5ProviderQueryResult(new EmptyV5QueryResult());
                }

                if (newReqEnv.getMaxSeverityLevel() == THREE) {
                    /*
                     * somebody in the set would like to know the query executed (sql)
                     * Get all the queryResults out of the querySet and add feedback to each resultdef.
                     * for this to appear, the resultdef has to have natural language enabled
                     */
                    for (final IXQEQueryNode child : querySet.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION)) {
                        final V5QueryResultDefinition qrd = (V5QueryResultDefinition) child;
                        qrd.addQueryFeedback("NorbeviaCommandText");
                        qrd.addQueryFeedback("nativeCommandText");
                    }
                }

                PlannedV5QuerySet plannedQuerySet = null;
                try {
                    // Any planning failure is rethrown as an unsupported DMR subquery error with
                    // the cause attached.
                    plannedQuerySet = QueryPlanner.getInstance().planQuery(querySet, newPlanningEnv);
                } catch (Exception e) {
                    // should never happen
                    throw XQERuntimeException.wrap(XQEMessageKeys.PLN_UnsupportedDMRSubQuery, e);
                }

                // Starts true and is ANDed over every XMdx node, so a plan with no XMdx nodes
                // counts as constant.
                boolean isConstantQuery = true;
                List<IXQEQueryNode> mdxNodes = plannedQuerySet.getDescendantsOfCategory(XNodeTypeEnum.XMDX, true);
                for (IXQEQueryNode aMdx : mdxNodes) {
                    XMdx mdx = (XMdx) aMdx;
                    isConstantQuery = isConstantQuery && mdx.isConstantQuery();
                }
                // Unresolved query parameters always stop execution. Other unresolved parameters
                // stop it only when some XMdx node is not constant.
                if (newReqEnv.getRequestParameters().hasUnresolvedQueryParameters() || (newReqEnv
                                .getRequestParameters().hasUnresolvedParameters() && !isConstantQuery)) {
                    throw new UnresolvedParameterException(newReqEnv, null, newReqEnv
                                    .getRequestParameters()
                                    .getUnresolvedParameters());
                }

                final RSAPIDataset dataset = getDataset(name, plannedQuerySet);

                if (newReqEnv.getMaxSeverityLevel() == THREE) {
                    DMRUtilities.addSQLNags(execEnv, dataset, type);
                }

                // An explicit row limit wins. Otherwise the head/tail count from the pushdown
                // manager is scaled by the aggregate set size. For example, a count of 5 with a
                // set size of 4 gives 20 rows for Head, and a count of -5 gives -20 for Tail,
                // keeping the sign in retrievRows.
                if ((numberOfRowsToRetrieve != null) || useRSAPIPartialQueryResult()) {
                    int retrievRows = -1;
                    if (numberOfRowsToRetrieve != null) {
                        retrievRows = numberOfRowsToRetrieve.intValue();
                    } else {
                        Double count = mPushdownManager.getHeadTailCount();
                        String function = "Head";
                        if (count < 0) {
                            function = "Tail";
                        }
                        count = count * mPushdownManager.getAggregateSetSize(function);
                        retrievRows = count.intValue();
                    }
                    return new V5ProviderQueryResult(new RSAPIPartialQueryResult(dataset, newExecEnv, retrievRows));
                }

                return new V5ProviderQueryResult(new RSAPIQueryResult(dataset, newExecEnv));
            } finally {
                // Runs on every exit, including the early empty result and exceptions. It balances
                // the increment above and marks planning inactive.
                originalMultiReqCtx.decrementRefCount();
                newPlanningEnv.setPlanningInactive();
            }

        } finally {
            executionEnvironmentContext.exit();
        }
    }

    /**
     * Picks the dataset whose referenced query name equals queryName. If none matches, the last
     * dataset examined is returned, and null is returned when the plan has no datasets.
     */
    private static RSAPIDataset getDataset(String queryName, PlannedV5QuerySet v5QuerySet) {
        IXQEQueryNode[] datasets = v5QuerySet.getChildrenOfType(RSAPINodeTypeEnum.DATASET);
        RSAPIDataset dataset = null;
        for (IXQEQueryNode aDataset : datasets) {
            dataset = (RSAPIDataset) aDataset;
            if (dataset.getRefQueryName().compareTo(queryName) == 0) {
                break;
            }
        }
        return dataset;
    }

    /**
     * Unwraps a DMRLevel to its FM level before asking DMRUtilities for the wrapped model object;
     * setExpressionLocale reads the connection and locale from that object.
     */
    public static IMetadata getLevelModel(ILevel lvl) {
        if (lvl instanceof DMRLevel) {
            lvl = ((DMRLevel) lvl).getFMLevel();
        }

        return DMRUtilities.getWrapped(lvl);
    }

    /**
     * Same unwrapping as getLevelModel, but for a DMRMeasure and its FM measure.
     */
    public static IMetadata getMeasureModel(IMeasure m) {
        if (m instanceof DMRMeasure) {
            m = ((DMRMeasure) m).getFMMeasue();
        }

        return DMRUtilities.getWrapped(m);
    }

    /**
     * Returns false without side effects when the metadata, its connection or its default locale
     * is null. A true result means the request's expression locale has been set.
     */
    public static boolean setExpressionLocale(PlanningEnvironment planningEnv, IMetadata md) {
        if (md == null) {
            return false;
        }

        MetadataConnection mc = md.getConnection();
        if (mc == null) {
            return false;
        }

        Locale lc = mc.getDefaultLocale(md);
        if (lc == null) {
            return false;
        }

        planningEnv.getRequestEnvironment().setExpressionLocale(lc);
        return true;
    }

    /**
     * A CubeWrapper model cube may supply a finished query set, which is returned at once.
     * Otherwise a query named after this object is assembled from the projected levels, properties
     * and measure aggregates. These are grouped in one group body, filtered by cube detail filters
     * and member filters, sorted per level, and exposed through a result definition with one edge
     * and one value set.
     */
    @Override
    public V5QuerySet buildV5QuerySet(PlanningEnvironment planningEnv) {

        XQENodeFactory nodeFactory = planningEnv.getNodeFactory();

        V5QuerySet querySet = null;
        // The connection must be set first, because the fallback branch reads it back from
        // planningEnv to get the default locale.
        planningEnv.setMetdataConnection(cube.getConnection());
        IMetadata modelCube = cube.getWrapped(cube);

        // the new trigger for the new model transformation mixed query, when the source is mixed case
        // the transformed model cube should be the CubeWrapper instance
        if (modelCube instanceof CubeWrapper) {
            // The new way
            CubeWrapper cubeWrapper = (CubeWrapper) modelCube;
            // When the wrapper produces a query set, it is returned directly with an optional
            // trace id and the pre-plan joins, and everything below is skipped.
            querySet = cubeWrapper.createV5QuerySet(planningEnv, projectedColumns, name, isV5QueryToLoadmembers);
            if (querySet != null) {
                // #1 : has to reset the v5query order, here we simply use the member query set
                if (xmdxNodeId.intValue() > 0 && isTraceEnabled(planningEnv)) {
                    querySet.setPropertyValue("xmdxNodeId", xmdxNodeId);
                }
                // doesn't know if it's needed to add
                RQPPrePlan prePlan = cubeWrapper.getRQPPrePlanQuery();
                if (prePlan != null) {
                    List<IMetadata> allJoins = PrePlanUtilities.getAllJoins(prePlan);
                    IXQEQueryNode query = querySet.getFirstChildByType(V5NodeTypeEnum.QUERY);
                    query.setPropertyValue("allJoins", allJoins);
                    planningEnv.getRequestEnvironment().setPreplanQuery(prePlan);
                }
                return querySet;
            }
        }

        // Plain query path. The query becomes the planning root before any children are added.
        IXQEQueryNode query = nodeFactory.createNode(V5NodeTypeEnum.QUERY);
        planningEnv.setRoot(query);

        query.setPropertyValue("relationalSubquery", true);
        query.setPropertyValue("relationalSubquerySource", V5Query.RelationalSubquerySource.DMR.getName());
        if (isV5QueryToLoadmembers) {
            query.setPropertyValue("isDMRV5toLoadMember", isV5QueryToLoadmembers);
        }

        // Marks the query for partial results under head/tail pushdown in data-loading mode, the
        // same test execute uses to choose a partial result.
        if (useRSAPIPartialQueryResult()) {
            // assume that it has been verified that there is no further change for mdx
            query.setPropertyValue("partialQueryResult", Boolean.TRUE);
        }

        Governors governors = null;

        // Governors and pre-plan joins come only from a CubeWrapper model. Other cubes leave
        // governors null, which skips the governor steps further down.
        if (modelCube instanceof CubeWrapper) {
            CubeWrapper cubeWrapper = (CubeWrapper) modelCube;
            RQPPrePlan prePlan = cubeWrapper.getRQPPrePlanQuery();
            if (prePlan != null) {
                List<IMetadata> allJoins = PrePlanUtilities.getAllJoins(prePlan);
                query.setPropertyValue("allJoins", allJoins);
            }

            governors = ((CubeWrapper) modelCube).getGovernors();
        }

        IXQEQueryNode selection = nodeFactory.createNode(V5NodeTypeEnum.SELECTION);
        query.addChild(selection);

        boolean allDetailFilterIncludeAggregate = allDetailFilterAggregate();
        // TODO : Remove this when all filter types are supported
        // the detail filter count condition is a workaround until the detail filter selections are made granular
        if (useTabularStream && (!useTabularStream || cube.getDetailFilters().size() != 0) && allDetailFilterIncludeAggregate) {
            querySet = buildCubeStreamV5Query(planningEnv);
        } else {// if value detail filter or set aggregations are not included use V5query
            // This branch disables tabular streaming for the rest of the build. It creates the
            // query set itself, with the metadata connection's default locale and the model path
            // resolved from the cube's connection.
            useTabularStream = false;
            querySet = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
            String expressionLocale = com.norbevia.xqe.util.LocaleConverter.localeToStr(((planningEnv.getMetadataConnection().getDefaultLocale(null))));
            querySet.setPropertyValue("expressionLocale", expressionLocale);
            querySet.setPropertyValue("modelPath", this.getRawModelPath(cube.getConnection()));
            planningEnv.getRequestEnvironment().setModelPath(getRawModelPath(cube.getConnection()));
            // Detail filter support is not complete
            if (!allDetailFilterIncludeAggregate) {
                // The flags array carries ignoreSlicerForCompleteTuple at index 0 and the
                // member-loading mode at index 1, which is how addCubeDetailFiltersToV5Query reads
                // them.
                boolean[] twoFlags = new boolean[2];
                twoFlags[0] = ignoreSlicerForCompleteTuple;
                twoFlags[1] = this.isV5QueryToLoadmembers;
                addCubeDetailFiltersToV5Query(querySet, query, cube, projectedColumns, twoFlags, nodeFactory, skipEmbeddedFilterForDim);
            }
        }

        // Each caller-supplied subquery is added as a deep copy, so the caller's nodes are not
        // attached to this query set.
        if (subQueries != null) {
            for (IXQEQueryNode subQuery : subQueries) {
                querySet.addChild(planningEnv.getNodeFactory().deepCopyNode(subQuery));
            }
        }

        querySet.setUnreferencedQueriesRemoved();

        query.setPropertyValue("name", name);

        // The execution optimization is set before the relational cache decision, which receives
        // the same governors object.
        if (governors != null) {
            // Since no rows are returned with only analytic queries, return the allRows
            // that they exist for use by paging
            governors.setExecutionOptimization(ALL_ROWS);
            DMRUtilities.useRelationalCache(cube, planningEnv, governors, type);
            query.setPropertyValue("governors", governors);
        }

        if (xmdxNodeId.intValue() > 0 && isTraceEnabled(planningEnv)) {
            query.setPropertyValue("xmdxNodeId", xmdxNodeId);
        }

        // Note : add the query to the query to index such that looking for the copied source can process correctly
        querySet.addToIndex();
        querySet.addChild(query);

        IXQEQueryNode source = null;

        // it is controversial to make source when there is sub query below, the solution has been add special way here for the moment
        // #1 : for mixed model, V5source has to remain in query
        // #2 : no mixed model, the global filter should be ignored if detailFilter->subquery is constructed.
        ParameterContainer params = new ParameterContainer(planningEnv, nodeFactory, querySet);
        boolean bAddSrcWithSubQueries = false;
        // Mixed-model case: the wrapper's relational source query set is copied into this query
        // set, and the detail filters already on the query are rebound against that copy.
        if (modelCube instanceof CubeWrapper) {
            V5QuerySet srcQuerySet = ((CubeWrapper) modelCube).getV5QuerySetForV5Source();
            if (srcQuerySet != null && !srcQuerySet.isMultidimensionalSubquery()) {
                bAddSrcWithSubQueries = true;
                // the source is mixed model, copy back
                source = params.copyV5SourceForSubQuery(srcQuerySet);
                // the source is mixed model, re-bind again from source to query
                // for the moment, it is assumed only the cogSubQuery would contain to global variables
                IXQEQueryNode[] pushedFilters = query.getChildrenOfType(V5NodeTypeEnum.DETAILFILTER);
                for (IXQEQueryNode f : pushedFilters) {
                    params.reBindReferences(f);
                }
            }
        }

        // Without a copied source, a new empty source is created and marked relational like the
        // copied one.
        if (!bAddSrcWithSubQueries) {
            source = nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
        }
        source.setPropertyValue("relational", true);
        query.addChild(source);

        IXQEQueryNode groupBody = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
        groupBody.setPropertyValue("name", name);

        MetadataConnection metadataConnection = null;
        Map<String, String> expressionMap = new HashMap<String, String>();// key -> expr, val -> dataitem name
        List<Pair> sortItems = new ArrayList<Pair>();
        // Counts every data item added to the selection, so the names run column0, column1 and so
        // on across levels, captions, properties and measures.
        int columnIdx = 0;

        String aggregateForLevelAtributes = getAggregateForLevelAttributes(query);
        HashMap<DMRLevel, IXQEQueryNode> levelsToBKDataItems = new HashMap<DMRLevel, IXQEQueryNode>();

        // index for column
        int columnIdxRef = 0;

        for (int i = 0; i < projectedColumns.size(); i++) {
            IXQEQueryNode dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            IMetadata metadata = projectedColumns.get(i);

            if (useTabularStream) {
                // In tabular mode this requires that buildCubeStreamV5Query placed the metadata;
                // otherwise intValue fails on null.
                columnIdxRef = metadataToPosition.get(metadata).intValue();
            }

            // A level yields a key data item with no aggregation and a group-by reference. In
            // member-loading mode it also gets caption, property and sort items.
            if (metadata.getObjectType() == MetadataType.LEVEL) {
                dataItem.setPropertyValue("aggregate", NONE);

                String dataItemName = COLUMN + columnIdx++;
                dataItem.setPropertyValue("name", dataItemName);
                selection.addChild(dataItem);

                addProjectedColumnToDataItem(metadata, dataItemName);

                IXQEQueryNode expression = null;
                DMRLevel dmrLevel = (DMRLevel) metadata;

                // Wrapped V5 levels carry their own expression tree. It is copied, and it is
                // rebound only when a copied source exists.
                if (dmrLevel.isV5LevelWrapper()) {
                    expression = nodeFactory.deepCopyNode(dmrLevel.getBinaryExpression()); // copy the binaryOperation and it MUST BE re-bind before used
                    if ((params.source != null)) {
                        params.reBindReferences(expression);
                    }
                    dataItem.addChild(expression);
                } else {
                    expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
                    if (useTabularStream) {
                        expression.setPropertyValue(STR_EXPRESSION, DATASTREAM_COLMUN_PREFIX + columnIdxRef + ']');
                    } else {
                        String keyExpr = dmrLevel.getQueryItemExpressionForKey();
                        // Empty keys are turned into null only when loading data rather than
                        // members, and only when the level requires it under the governors.
                        if (!isV5QueryToLoadmembers && dmrLevel.needToConvertEmptyKeyToNull(governors)) {
                            keyExpr = dmrLevel.convertEmptyToNull(keyExpr);
                        }
                        expression.setPropertyValue(STR_EXPRESSION, keyExpr);
                        // Expression locale needs to be set in some cases where in expressions contain unquoted strings
                        if (!setExprLocale) {
                            setExprLocale = setExpressionLocale(planningEnv, getLevelModel(dmrLevel));
                        }
                    }

                    MetadataContext c = ((DMRLevel) metadata).getMetadataContext();
                    if (c != null) {
                        expression.setPropertyValue("metadataContext", c);
                    }
                    dataItem.addChild(expression);
                    // Recorded so that a later sort item with the same expression reuses this data
                    // item instead of adding a "_sortColumn" item.
                    expressionMap.put((String) expression.getPropertyValue(STR_EXPRESSION), dataItemName);
                }

                // add value to group
                IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                dataItemRef.setPropertyValue("refDataItem", dataItemName);
                groupBody.addChild(dataItemRef);
                // Levels backed by a LevelWrapper are collected, and only when measures are
                // present, so their applyTo can be transferred to the key data item later.
                if (listOfMeasuresByLevel.size() > 0) {
                    ILevel fmLevel = dmrLevel.getFMLevel();
                    if (fmLevel instanceof LevelWrapper) {
                        levelsToBKDataItems.put(dmrLevel, dataItem);
                    }
                }

                if (this.isV5QueryToLoadmembers) {
                    IXQEQueryNode keyItem = dataItem;
                    IXQEQueryNode capItem = null;

                    // If its a root level then we have to go for businessKey as the key
                    // Add property for Name or Label based on values retrieved
                    if (this.needLoadCaption(dmrLevel)) {
                        // The caption item takes the next column name and uses the attribute
                        // aggregate ("minimum" or "none"). It is grouped like the key and recorded
                        // against the same projected level.
                        dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                        dataItem.setPropertyValue("aggregate", aggregateForLevelAtributes);
                        dataItemName = COLUMN + columnIdx++;
                        dataItem.setPropertyValue("name", dataItemName);
                        selection.addChild(dataItem);

                        addProjectedColumnToDataItem(metadata, dataItemName);

                        expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
                        // In tabular mode the caption column sits right after the key column, so
                        // ++columnIdxRef turns key position 4 into "[dataStream].[column5]".
                        if (useTabularStream) {
                            expression.setPropertyValue(STR_EXPRESSION, DATASTREAM_COLMUN_PREFIX + ++columnIdxRef + ']');
                        } else {
                            expression.setPropertyValue(STR_EXPRESSION, dmrLevel.getQueryItemExpressionForCaption());
                            // Expression locale needs to be set in some cases where in expressions contain unquoted strings
                            if (!setExprLocale) {
                                setExprLocale = setExpressionLocale(planningEnv, getLevelModel(dmrLevel));
                            }
                        }

                        MetadataContext c = ((DMRLevel) metadata).getMetadataContext();
                        if (c != null) {
                            expression.setPropertyValue("metadataContext", c);
                        }
                        dataItem.addChild(expression);
                        expressionMap.put((String) expression.getPropertyValue(STR_EXPRESSION), dataItemName);

                        dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                        dataItemRef.setPropertyValue("refDataItem", dataItemName);
                        groupBody.addChild(dataItemRef);

                        capItem = dataItem;
                    }

                    // When a subclass loads dynamic properties, it takes over for this level:
                    // property columns, sorting and the levelProperties entry are all skipped.
                    boolean bPropLoaded = loadDynamicProperty(nodeFactory, dmrLevel, selection, groupBody);

                    if (bPropLoaded) {
                        continue;
                    }

                    List<String> props = null;
                    boolean bLoadSortItemsWhenLoadMembers = false;
                    // Properties and sorting are added only while the level still lacks some of
                    // its members.
                    if (!dmrLevel.hasGotAllMembers()) {
                        // Tree-merge mode sorts by the level's configured sort properties. Key and
                        // caption sorts reuse the existing items, other properties get new data
                        // items, and getSort is not called.
                        bLoadSortItemsWhenLoadMembers = isTreeMerge();
                        if (bLoadSortItemsWhenLoadMembers) {
                            List<Pair> sortPropLoadWithMembers = dmrLevel.getSortPropertyNamesWhenLoadMembers();
                            boolean bSortedOnKey = false;
                            boolean bSortedOnCaption = false;
                            props = new ArrayList<String>();
                            for (Pair sortP : sortPropLoadWithMembers) {
                                DMRProperty propMeta = (DMRProperty) dmrLevel.getMemberProperty((String) sortP.getFirst());
                                if (propMeta.isBusinessKey()) {
                                    sortItems.add(new Pair(keyItem, sortP.getSecond()));
                                    bSortedOnKey = true;
                                } else if (propMeta.isMemberCaption()) {
                                    bSortedOnCaption = true;
                                    if (capItem != null) {
                                        sortItems.add(new Pair(capItem, sortP.getSecond()));
                                    }
                                } else {
                                    props.add((String) sortP.getFirst());
                                    IXQEQueryNode item = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                                    this.createV5DataItemForProperty(params, groupBody, expressionMap, item, COLUMN + columnIdx++, propMeta, aggregateForLevelAtributes);
                                    selection.addChild(item);
                                    sortItems.add(new Pair(item, sortP.getSecond()));
                                }
                            }
                            // Fallback sorts follow the explicit ones: caption ascending if a
                            // caption exists and was not already sorted, then key ascending if it
                            // was not already sorted. This keeps the row order deterministic.
                            if (!bSortedOnCaption && capItem != null) {
                                sortItems.add(new Pair(capItem, "ascending"));
                            }
                            if (!bSortedOnKey) {
                                sortItems.add(new Pair(keyItem, "ascending"));
                            }

                            // The remaining properties loaded with members are added without
                            // sorting, skipping names already added for sorting.
                            List<String> otherProps = cube.getLevelPropertiesLoadedWithMembers(metadata);
                            if (otherProps != null) {
                                for (String prop : otherProps) {
                                    if (props.contains(prop)) {
                                        continue;
                                    }
                                    props.add(prop);
                                    DMRProperty propMeta = (DMRProperty) dmrLevel.getMemberProperty(prop);
                                    IXQEQueryNode item = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                                    this.createV5DataItemForProperty(params, groupBody, expressionMap, item, COLUMN + columnIdx++, propMeta, aggregateForLevelAtributes);
                                    selection.addChild(item);
                                }
                            }

                        } else {
                            props = cube.getLevelPropertiesLoadedWithMembers(metadata);
                            if (props != null) {
                                for (String prop : props) {
                                    DMRProperty propMeta = (DMRProperty) dmrLevel.getMemberProperty(prop);
                                    IXQEQueryNode item = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                                    this.createV5DataItemForProperty(params, groupBody, expressionMap, item, COLUMN + columnIdx++, propMeta, aggregateForLevelAtributes);
                                    selection.addChild(item);
                                }
                            }
                        }
                    }

                    // A levelProperties entry is recorded only when a caption or a property list
                    // exists. The Boolean records whether a caption column was added.
                    if (capItem != null || props != null) {
                        if (capItem != null) {
                            this.levelProperties.put(dmrLevel, new Pair(Boolean.TRUE, props));
                        } else {
                            this.levelProperties.put(dmrLevel, new Pair(Boolean.FALSE, props));
                        }
                    }

                    // The first level's connection is reused for every later sort expression
                    // lookup in this build.
                    if (null == metadataConnection) {
                        metadataConnection = metadata.getConnection();
                    }
                    if (!bLoadSortItemsWhenLoadMembers) {
                        sortItems.addAll(getSort(metadata, planningEnv, keyItem, capItem, metadataConnection));
                    }
                } // end of if(this.isV5QueryToLoadmembers)
            } else if (metadata.getObjectType() == MetadataType.PROPERTY) {
                // A projected property gets its own data item and group-by reference through the
                // shared helper, with no sorting.
                this.createV5DataItemForProperty(params, groupBody, expressionMap, dataItem, COLUMN + columnIdx++, (DMRProperty) metadata, aggregateForLevelAtributes);
                selection.addChild(dataItem);
            }
        }

        HashSet<DMRMeasure> allMeasures = new HashSet<DMRMeasure>();
        // add measures
        for (int i = 0; i < listOfMeasuresByLevel.size(); i++) {

            // Each entry maps one measure (its first key is used) to the levels it is aggregated
            // over. Consecutive entries for the same measure form one group.
            Map<IMember, List<ILevel>> measureInfo = listOfMeasuresByLevel.get(i);

            IXQEQueryNode dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            DMRMeasure dmrMeasure = (DMRMeasure) measureInfo.keySet().iterator().next();
            allMeasures.add(dmrMeasure); // for apply to processing

            // check if the measure has the aggregate rule, if yes use it
            IAggregateRule[] rules = dmrMeasure.getAggregateRules();
            String dataItemName = "";
            // Measures with aggregate rules get a summary expression from AggregationUtils, using
            // only the non-root levels and the dataStream positions.
            if (rules.length > 0) {
                dataItemName = COLUMN + columnIdx++;
                dataItem.setPropertyValue("name", dataItemName);
                selection.addChild(dataItem);

                List<ILevel> levels = measureInfo.get(dmrMeasure);

                List<IMetadata> notRootLevels = new ArrayList<IMetadata>();
                for (ILevel level : levels) {
                    if (!level.isRootLevel()) {
                        notRootLevels.add(level);
                    }
                }

                V5ValueSummaryFunction aggrExpression = AggregationUtils.buildAggregateExpression(planningEnv, selection, dataItem, projectedColumns, this.metadataToPosition,
                                dmrMeasure, notRootLevels);
                dataItem.addChild(aggrExpression);

                IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                dataItemRef.setPropertyValue("refDataItem", dataItemName);
                groupBody.addChild(dataItemRef);
            } else {
                IXQEQueryNode currentAggrExpression = null;
                // for HT, just create the original contex member and measure for further TOPCOUNT
                if (isPushdownQuery() && (mPushdownManager.isTopCount() || mPushdownManager.isBottomCount())) {
                    // Under TopCount or BottomCount pushdown, the measure item is named
                    // "columnNRefMeasure" without advancing columnIdx. With no binary expression,
                    // addQueryItemExpression creates that item itself and no aggregate wrapper is
                    // added.
                    dataItemName = COLUMN + columnIdx + REF_MEASURE;
                    if (dmrMeasure.getBinaryExpression() != null) {
                        currentAggrExpression = buildAggregateExpressionNodesFromBinaryExpression(planningEnv, selection, groupBody, columnIdxRef, params, dmrMeasure, dataItemName);
                    } else {
                        addQueryItemExpression(dmrMeasure, columnIdxRef, planningEnv, selection, dataItemName);
                    }
                } else {
                    // build aggregate expression with measure and the set of levels
                    currentAggrExpression = buildScopedAggregateExpression(planningEnv, selection, groupBody, columnIdx, measureInfo, params);
                }

                // A non-null aggregate becomes a calculated data item named after the current
                // index. Otherwise the group reference below points at the RefMeasure item created
                // above.
                if (currentAggrExpression != null) {
                    dataItem.addChild(currentAggrExpression);
                    dataItem.setPropertyValue("aggregate", "calculated");
                    dataItemName = COLUMN + columnIdx++;
                    dataItem.setPropertyValue("name", dataItemName);
                    selection.addChild(dataItem);
                }

                IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                dataItemRef.setPropertyValue("refDataItem", dataItemName);
                groupBody.addChild(dataItemRef);
            }

            // create filters and push downs
            boolean isHighestAggregateLevels = false;
            // An entry is the last of its group when it is the final entry or when the next entry
            // has a different measure. For measures [M1, M1, M2], that holds at positions 1 and 2.
            if (i == (listOfMeasuresByLevel.size() - 1)) {
                isHighestAggregateLevels = true;
            } else {
                if (!dmrMeasure.equals(listOfMeasuresByLevel.get(i + 1).keySet().iterator().next())) {
                    isHighestAggregateLevels = true;
                }
            }

            // Filters and pushdown expressions are emitted once per measure group. Clearing the
            // filtering members keeps them from being repeated for the next group.
            if (isPushdownQuery()) {
                if (isHighestAggregateLevels) {
                    // generate detail filters according to stored filters
                    generateFilters(query, planningEnv, nodeFactory);
                    // clear stored filters for next round
                    clearFilters();
                    // create push down expressions
                    generatePushdownExpression(query, selection, groupBody, planningEnv, dmrMeasure, dataItemName);
                }
            }
        } // end of measures in output tuple

        // if level ApplyTo set, update the data items in selection
        applyToMap.clear();
        // applyToMap was just cleared, so settings from an earlier build do not reach the detail
        // filters generated next.
        if (!levelsToBKDataItems.isEmpty()) {
            transferApplyToBKDataItems(levelsToBKDataItems, allMeasures);
        }

        // add detail filter
        generateFilters(query, planningEnv, nodeFactory);

        // add qrd
        IXQEQueryNode qrd = nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        qrd.setPropertyValue("name", name);
        qrd.setPropertyValue("refQuery", name);
        if (governors != null) {
            qrd.setPropertyValue("governors", governors);
        }
        if (modelCube instanceof CubeWrapper) {
            CubeWrapper cubeWrapper = (CubeWrapper) modelCube;
            // A top-N row limit from the wrapper is passed on to the result definition.
            String topN = cubeWrapper.getTopN();
            if (topN != null) {
                qrd.setPropertyValue("topNRows", topN);
            }
        }
        querySet.addChild(qrd);

        // Result shape: the result definition holds one edge, one edge group and one value set,
        // which carries the group body and the sort items.
        IXQEQueryNode edge = nodeFactory.createNode(V5NodeTypeEnum.EDGE);
        edge.setPropertyValue("name", name);
        qrd.addChild(edge);

        IXQEQueryNode edgeGroup = nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        edge.addChild(edgeGroup);

        V5ValueSet valueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
        valueSet.setNameProperty(name);
        edgeGroup.addChild(valueSet);

        valueSet.addChild(groupBody);

        /** add sortItems to valueSet*/
        if (!sortItems.isEmpty()) {
            // Each pair holds either a data item node with a direction string, or a level
            // ISortItem with its DMRLevel. The latter is resolved to an existing data item through
            // expressionMap, or to a new "_sortColumn" item.
            HashSet<String> seenSortDataItem = new HashSet<String>();
            int i = 0;
            for (Pair sort : sortItems) {
                String dataItemName = null;
                String sortDirect = null;

                if (sort.getFirst() instanceof ISortItem) {
                    ISortItem sortItem = (ISortItem) sort.getFirst();

                    sortDirect = sortItem.getSort().toString();

                    String expression = getSortItemExpression(planningEnv, metadataConnection, sortItem);
                    dataItemName = expressionMap.get(expression);

                    if (dataItemName == null) {
                        // The counter numbers only newly created sort columns, for example
                        // "_sortColumn0" and then "_sortColumn1".
                        dataItemName = "_sortColumn" + i++;
                        IXQEQueryNode dataItemNode = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                        dataItemNode.setPropertyValue("aggregate", "none");
                        dataItemNode.setPropertyValue("name", dataItemName);
                        dataItemNode.setPropertyValue("rollupAggregate", "none");
                        selection.addChild(dataItemNode);

                        IXQEQueryNode expressionNode = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);

                        expressionNode.setPropertyValue(STR_EXPRESSION, expression);
                        // Expression locale needs to be set in some cases where in expressions contain unquoted strings
                        if (!setExprLocale) {
                            setExprLocale = setExpressionLocale(planningEnv, sortItem);
                        }

                        DMRLevel dmrLevel = (DMRLevel) sort.getSecond();
                        MetadataContext c = dmrLevel.getMetadataContext();
                        if (c != null) {
                            expressionNode.setPropertyValue("metadataContext", c);
                        }
                        dataItemNode.addChild(expressionNode);
                        expressionMap.put(expression, dataItemName);
                    }
                } else {
                    IXQEQueryNode dataItemNode = (IXQEQueryNode) sort.getFirst();

                    dataItemName = (String) dataItemNode.getPropertyValue("name");
                    sortDirect = (String) sort.getSecond();
                }

                // Each data item is sorted once; if it appears again, the first direction seen is
                // kept.
                if (!seenSortDataItem.contains(dataItemName)) {
                    seenSortDataItem.add(dataItemName);

                    IXQEQueryNode sortItemNode = nodeFactory.createNode(V5NodeTypeEnum.SORTITEM);
                    sortItemNode.setPropertyValue("refDataItem", dataItemName);
                    sortItemNode.setPropertyValue("sortOrder", sortDirect);
                    valueSet.addChild(sortItemNode);
                }
            }
        }

        return querySet;
    }

    /**
     * Groups the collected levels by dimension index and walks each dimension from its lowest
     * level upward. An applyTo found on a level is inherited by the levels above it until another
     * level sets its own.
     */
    private void transferApplyToBKDataItems(HashMap<DMRLevel, IXQEQueryNode> levelsToBKDataItems, HashSet<DMRMeasure> allMeasures) {

        // for each dimension - get apply to level setting - then lowest going up and take last set value
        // then transfer to appropriate bk data item in the selection

        // sort into dimension
        HashMap<Integer, TreeMap<Integer, DMRLevel>> sortedLevels = new HashMap<Integer, TreeMap<Integer, DMRLevel>>();
        for (Map.Entry<DMRLevel, IXQEQueryNode> e : levelsToBKDataItems.entrySet()) {
            DMRLevel dmrLevel = e.getKey();
            int dimId = dmrLevel.getDimension().getIndex();
            TreeMap<Integer, DMRLevel> levels = sortedLevels.get(dimId);
            if (levels == null) {
                levels = new TreeMap<Integer, DMRLevel>();
                sortedLevels.put(dimId, levels);
            }
            // The negated index makes the TreeMap iterate from the deepest level upward. For
            // example, level indices 1 and 3 get keys -1 and -3, so index 3 is visited first.
            levels.put(dmrLevel.getIndex() * -1, dmrLevel);
        }

        // lowest to highest level applyto
        for (TreeMap<Integer, DMRLevel> levels : sortedLevels.values()) {

            String applyTo = null;
            for (DMRLevel lvl : levels.values()) {
                LevelWrapper fmLevel = (LevelWrapper) lvl.getFMLevel();
                String localApplyTo = fmLevel.getApplyTo();
                // need to check for apply to from measures (since apply to can be set for a level unless is also overwritten by a measure)
                // apply to all measures from meta-Data
                if (localApplyTo == null || "apply_To_All_DSQS".equals(localApplyTo)) {
                    String atFromMeasure = getApplyToFromMeasues(fmLevel.getUniqueName(), allMeasures);
                    // not overwritten, so keep the original apply to
                    if (atFromMeasure != null) {
                        localApplyTo = atFromMeasure;
                    }
                }

                if (localApplyTo != null) {
                    applyTo = localApplyTo;
                }
                // transfer the setting to the data Item - which has already been created
                if (applyTo != null) {
                    // if apply to all is set then do not transfer to query item, and ignore since this is the default anyway
                    if (!applyTo.equals("apply_To_All_DSQS")) {
                        // The all marker is not written to the data item, but it is still saved
                        // for detail filters, where generateFilters skips it as well.
                        levelsToBKDataItems.get(lvl).setPropertyValue("applyToDSQS", applyTo);
                    }
                    applyToMap.put(lvl, applyTo); // save for detail filters
                }
            }
        }
    }

    /**
     * Returns the first non-null level applyTo found among the measures whose FM measure is a
     * MeasureWrapper, or null when there is none.
     */
    private String getApplyToFromMeasues(String levelUName, HashSet<DMRMeasure> allMeasures) {
        for (DMRMeasure m : allMeasures) {
            // local aggregation rules are defined on the measure wrapper - so unwrap if needed
            IMeasure fmMeasure = m.getFMMeasue();
            if (fmMeasure instanceof MeasureWrapper) {
                String at = ((MeasureWrapper) fmMeasure).getLevelApplyTo(levelUName);
                if (at != null) {
                    return at;
                }
            }
        }
        return null;
    }

    /**
     * Overridable hook that decides whether a caption column is added for a level in
     * member-loading mode.
     */
    protected boolean needLoadCaption(DMRLevel level) {
        return level.needCaptionWhenLoadMembers();
    }

    /**
     * let subclass override the behavior for handling dynamic properties
     */
    protected boolean loadDynamicProperty(XQENodeFactory nodeFactory, DMRLevel level, IXQEQueryNode selection, IXQEQueryNode groupBody) {
        return false;
    }

    /**
     * Overridable hook. Returning true switches the build to the level's configured sort
     * properties when loading members.
     */
    protected boolean isTreeMerge() {
        return false;
    }

    /**
     * With no level sort items, the result is caption then key ascending, or key only. Otherwise,
     * items whose expression matches the key or caption map to those data items and update
     * dataItemToSort. Other items are returned as Pair(sortItem, level) for the caller to resolve,
     * followed by the fallback caption and key sorts.
     */
    private List<Pair> getSort(IMetadata metadata, PlanningEnvironment planningEnv, IXQEQueryNode keyItem, IXQEQueryNode capItem, MetadataConnection metadataConnection) {

        List<Pair> sortItems = new ArrayList<Pair>();
        ISortItem[] levelSortItems = ((ILevel) metadata).getSortItems();
        if (levelSortItems.length == 0) {
            if (capItem == null) {
                sortItems.add(new Pair(keyItem, "ascending"));
            } else {
                sortItems.add(new Pair(capItem, "ascending"));
                sortItems.add(new Pair(keyItem, "ascending"));
            }
        } else {
            boolean bSortedOnKey = false;
            boolean bSortedOnCaption = false;

            for (ISortItem sortItem : levelSortItems) {
                String exprStr = getSortItemExpression(planningEnv, metadataConnection, sortItem);
                if (exprStr.equals(((DMRLevel) metadata).getQueryItemExpressionForKey())) {
                    sortItems.add(new Pair(keyItem, sortItem.getSort().toString()));
                    bSortedOnKey = true;
                    this.dataItemToSort.put((String) keyItem.getPropertyValue("name"), HeadTailPushdownUtility.Ordering.getOrder(sortItem.getSort().toString()));
                } else if (capItem != null && exprStr.equals(((DMRLevel) metadata).getQueryItemExpressionForCaption())) {
                    sortItems.add(new Pair(capItem, sortItem.getSort().toString()));
                    bSortedOnCaption = true;
                    this.dataItemToSort.put((String) capItem.getPropertyValue("name"), HeadTailPushdownUtility.Ordering.getOrder(sortItem.getSort().toString()));
                } else {
                    sortItems.add(new Pair(sortItem, metadata));
                }
            }
            if (!bSortedOnCaption && capItem != null) {
                sortItems.add(new Pair(capItem, "ascending"));
            }
            if (!bSortedOnKey) {
                sortItems.add(new Pair(keyItem, "ascending"));
            }
        }
        return sortItems;
    }

    /**
     * The list is sized for the usual key, caption and property names. Each added name starts as
     * ascending in dataItemToSort.
     */
    private void addProjectedColumnToDataItem(IMetadata metadata, String dataItemName) {
        List<String> dataItems = this.projectedColumnToDataItem.get(metadata);
        if (dataItems == null) {
            dataItems = new ArrayList<String>(3);// rarely exceed 3 entry
            this.projectedColumnToDataItem.put(metadata, dataItems);
        }
        dataItems.add(dataItemName);
        this.dataItemToSort.put(dataItemName, HeadTailPushdownUtility.Ordering.ASC);
    }

    /**
     * Fills the given data item for a level property. Wrapped properties copy and rebind their
     * expression tree. Others use the key expression, record it in expressionMap and carry the
     * level's metadata context. A group-by reference is added in both cases.
     */
    protected void createV5DataItemForProperty(ParameterContainer params, IXQEQueryNode groupBody, Map<String, String> expressionMap, IXQEQueryNode dataItem, String dataItemName, DMRProperty prop,
                    String agg) {
        dataItem.setPropertyValue("aggregate", agg);
        dataItem.setPropertyValue("name", dataItemName);

        if (prop.isV5LevelPropertyWrapper()) {
            IXQEQueryNode expression = params.nodeFactory.deepCopyNode(prop.getBinaryExpression()); // copy the binaryOperation and it MUST BE re-bind before used
            if ((params.source != null)) {
                params.reBindReferences(expression);
            }
            dataItem.addChild(expression);

        } else {

            IXQEQueryNode expression = params.nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
            expression.setPropertyValue(STR_EXPRESSION, prop.getQueryItemExpressionForKey());
            // Expression locale needs to be set in some cases where in expressions contain unquoted strings
            if (!setExprLocale) {
                setExprLocale = setExpressionLocale(params.planningEnv, getLevelModel(prop.getLevel()));
            }

            MetadataContext c = ((DMRLevel) prop.getLevel()).getMetadataContext();
            if (c != null) {
                expression.setPropertyValue("metadataContext", c);
            }

            dataItem.addChild(expression);
            expressionMap.put((String) expression.getPropertyValue(STR_EXPRESSION), dataItemName);
        }

        IXQEQueryNode dataItemRef = params.nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
        dataItemRef.setPropertyValue("refDataItem", dataItemName);
        groupBody.addChild(dataItemRef);
    }

    /**
     * A MoserSortItem's direct query item wins. Otherwise the sort item's reference name is bound
     * through the connection, which gives null when it does not resolve to a query item.
     */
    public static IQueryItem getSortQueryItem(MetadataConnection metadataConnection, ISortItem sortItem) {
        if (sortItem instanceof MoserSortItem) {
            IQueryItem qi = ((MoserSortItem) sortItem).getRefQueryItemOfLevel();
            if (qi != null) {
                return qi;
            }
        }

        return V5QueryOverTabularStream.getQueryItem(sortItem.getRefObject(), metadataConnection);
    }

    /**
     * Query items with a query subject are referenced by their V5 unique name; others by the
     * expression extracted from the model string. The query item must be non-null.
     */
    protected String getSortItemExpression(PlanningEnvironment planningEnv, MetadataConnection metadataConnection, ISortItem sortItem) {

        IQueryItem sortQueryItem = getSortQueryItem(metadataConnection, sortItem);

        String expression = null;
        // sortItem is from both moser Item and DMRSortItem
        if (sortQueryItem.getQuerySubject() != null) {
            expression = sortQueryItem.getV5UniqueName();
        } else {
            // Need to extract expression from original expression
            expression = MetadataUtil.extractExpressionFromModelString(sortQueryItem.getExpression(), planningEnv);
        }
        return expression;
    }

    /**
     * True when the member or any of its ancestors has an empty name. Members implementing
     * IDMRMemberForOLAP are treated as fully named. For example, a member named "2020" whose
     * parent is named "" gives true.
     */
    private boolean isEmptyMUN(IMember mb) {
        // no mun for fast calculation.

        if (mb instanceof IDMRMemberForOLAP) {
            return false;
        }

        String nm = mb.getName();

        if (nm.isEmpty()) {
            return true;
        }

        for (IMember pmb = mb.getParent(); pmb != null; pmb = pmb.getParent()) {
            nm = pmb.getName();

            if (nm.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true as soon as any member in any set has an empty name in its ancestor chain.
     */
    private boolean hasEmptyMUN(List<Set<IMember>> members) {
        for (Set<IMember> mbs : members) {
            for (IMember mb : mbs) {
                if (isEmptyMUN(mb)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Builds an IN filter on the model level of the first member, unwrapping a LevelWrapper, and
     * binds each member by its unique name; the members are taken to share that level. An empty
     * set adds nothing.
     */
    protected void addDetailFilterForFilteringMembers(XQENodeFactory nodeFactory, IXQEQueryNode query, Set<IMember> mbs) {
        if (mbs.isEmpty()) {
            return;
        }

        IMember firstMB = mbs.iterator().next();

        IXQEQueryNode in = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);

        V5BoundModelIdentifier modelLevel = (V5BoundModelIdentifier) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);

        DMRLevel dmrLvl = (DMRLevel) firstMB.getLevel();
        ILevel lvl = dmrLvl.getFMLevel();
        if (lvl instanceof LevelWrapper) {
            lvl = ((LevelWrapper) lvl).getWrappedLevel();
        }
        modelLevel.setMetadata(lvl);

        in.addChild(modelLevel);

        for (IMember member : mbs) {
            V5BoundMemberUniqueName v5BoundMemberUniqueName = (V5BoundMemberUniqueName) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME);
            v5BoundMemberUniqueName.setExternalMemberUniqueName(member.getUniqueName());
            v5BoundMemberUniqueName.setLevel(lvl);
            in.addChild(v5BoundMemberUniqueName);
        }

        V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
        detailFilter.setPostAutoAggregation(false);
        query.addChild(detailFilter);
        detailFilter.addChild(in);
    }

    /**
     * If any filtering member has an empty name in its chain, each set goes through
     * addDetailFilterForFilteringMembers and no applyTo is attached. Otherwise DMRUtilities builds
     * the IN expressions, and the applyTo for the first member's level is copied from applyToMap
     * unless it is the all marker.
     */
    protected void generateFilters(IXQEQueryNode query, PlanningEnvironment planningEnv, XQENodeFactory nodeFactory) {
        if (hasEmptyMUN(filteringMembers)) {
            for (Set<IMember> mbs : filteringMembers) {
                addDetailFilterForFilteringMembers(nodeFactory, query, mbs);
            }
        } else {
            for (int i = 0; i < filteringMembers.size(); i++) {
                // filteringMembers can be empty for the first calculation that does not use context filter
                // and will have a check in the upper level to make empty detailfilter meaningless
                V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
                detailFilter.setPostAutoAggregation(false);
                query.addChild(detailFilter);
                detailFilter.addChild(DMRUtilities.createINExpressionForMembers(planningEnv, filteringMembers.get(i)));

                // add level apply to from the detail filter members
                Set<IMember> members = filteringMembers.get(i);
                if (!members.isEmpty()) {
                    IMember firstMember = members.iterator().next();
                    String applyStr = applyToMap.get(firstMember.getLevel());
                    if (applyStr != null) {
                        if (!applyStr.equals("apply_To_All_DSQS")) {
                            detailFilter.setPropertyValue("applyToDSQS", applyStr);
                        }
                    }

                }
            }
        }
        // Each extra expression string becomes its own detail filter with a filter expression
        // child.
        if (additionalFilterExpressions != null) {
            for (int i = 0; i < additionalFilterExpressions.size(); i++) {
                V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
                detailFilter.setPostAutoAggregation(false);
                query.addChild(detailFilter);
                IXQEQueryNode filterExpressionNode = nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
                filterExpressionNode.setPropertyValue(STR_EXPRESSION, additionalFilterExpressions.get(i));
                detailFilter.addChild(filterExpressionNode);
            }
        }
    }

    /**
     * Walks the cube's detail filters and resets the wrapped metadata on their bound parameters in
     * place.
     */
    private boolean allDetailFilterAggregate() {
        for (CogMDXDetailFilter detailFilter : cube.getDetailFilters()) {
            IXQEQueryNode[] descs = detailFilter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, false);
            for (IXQEQueryNode desc : descs) {
                // the bound parameter descendants may carry an overwritten metadata wrapper, so reset it
                if (((V5BoundParameter) desc).getMetadata() != null) {
                    resetWrappedMetadata((V5BoundParameter) desc, cube);
                }
            }
        }

        return false;
    }

    /**
     * Metadata flagged as MFW is left as is. Anything else is replaced by what the cube's wrapper
     * maps it to.
     */
    private static void resetWrappedMetadata(V5BoundParameter v5Bound, DMRCube cube) {
        if (v5Bound.getMetadata().isMFW()) {
            return;
        }

        IMetadata wrapperMetadata = v5Bound.getMetadata();
        CubeWrapper cubeWrapper = (CubeWrapper) cube.getWrapped(cube);
        v5Bound.setMetadata(cubeWrapper.getWrapped(wrapperMetadata));
    }

    /**
     * Returns null when the name does not bind, or when it binds to something other than a query
     * item.
     */
    public static IQueryItem getQueryItem(String refObjName, MetadataConnection metadataConnection) {
        IMetadata refObj = metadataConnection.bindMetadataReference(refObjName);
        if (refObj != null && refObj.getObjectType() == MetadataType.QUERY_ITEM) {
            IQueryItem queryItem = (IQueryItem) refObj;
            return queryItem;
        }
        return null;
    }

    /**
     * Construct the pseudo query which matches the DMRLite row widths for using the tabularStream support.
     */
    private V5QuerySet buildCubeStreamV5Query(PlanningEnvironment planningEnv) {
        // Lays out the "dataStream" query. For each used hierarchy of each non-measure dimension,
        // it adds one key column per level from getParentLevelToQueryWith, each followed by a
        // caption column when loading members. Then it adds one column per measure, each followed
        // by the levels of its aggregate-rule dimension. For example, two levels in member mode
        // take columns 0 to 3, and the first measure takes column 4.
        MetadataConnection metadataConnection = planningEnv.getMetadataConnection();
        XQENodeFactory nodeFactory = planningEnv.getNodeFactory();

        V5QuerySet querySet = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
        String expressionLocale = com.norbevia.xqe.util.LocaleConverter.localeToStr(((metadataConnection.getDefaultLocale(null))));
        querySet.setPropertyValue("expressionLocale", expressionLocale);
        querySet.setPropertyValue("modelPath", this.getRawModelPath(metadataConnection));
        planningEnv.getRequestEnvironment().setModelPath(getRawModelPath(metadataConnection));

        IXQEQueryNode query = nodeFactory.createNode(V5NodeTypeEnum.QUERY);
        String mainQueryName = "dataStream";
        query.setPropertyValue("name", mainQueryName);
        querySet.addChild(query);

        IXQEQueryNode source = nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
        source.setPropertyValue("relational", true);
        query.addChild(source);

        IXQEQueryNode selection = nodeFactory.createNode(V5NodeTypeEnum.SELECTION);
        query.addChild(selection);

        IXQEQueryNode groupBody = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
        groupBody.setPropertyValue("name", mainQueryName);

        String aggregateForLevelAtributes = getAggregateForLevelAttributes(query);

        IDimension measureDim = null;

        int columnIdx = 0;
        for (IDimension dimension : cube.getDimensions()) {
            if (dimension.isMeasuresDimension()) {
                measureDim = dimension;
            } else {
                for (IHierarchy hierarchy : dimension.getHierarchies()) {
                    DMRLevel loadLevel = ((DMRCube) dimension.getCube()).getLowestProjectedLevel(hierarchy);
                    if (loadLevel == null) { // if the Hierarchy is not used
                        continue;
                    }
                    List<DMRLevel> levels = loadLevel.getParentLevelToQueryWith();
                    for (DMRLevel level : levels) {
                        IXQEQueryNode dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                        dataItem.setPropertyValue("aggregate", NONE);
                        String dataItemName = COLUMN + columnIdx;
                        // This key position is what the main query's "[dataStream].[columnN]"
                        // references read; caption columns are not recorded.
                        metadataToPosition.put(level, new Integer(columnIdx));

                        columnIdx++;
                        dataItem.setPropertyValue("name", dataItemName);
                        selection.addChild(dataItem);

                        IXQEQueryNode expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
                        expression.setPropertyValue(STR_EXPRESSION, level.getQueryItemExpressionForKey());
                        // Expression locale needs to be set in some cases where in expressions contain unquoted strings
                        if (!setExprLocale) {
                            setExprLocale = setExpressionLocale(planningEnv, getLevelModel(level));
                        }
                        dataItem.addChild(expression);

                        IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                        dataItemRef.setPropertyValue("refDataItem", dataItemName);
                        groupBody.addChild(dataItemRef);
                        // If its a root level then we have to go for businessKey as the key
                        // Add property for Name or Label based on values retrieved
                        if (this.isV5QueryToLoadmembers) {
                            // CPQE TODO: this is not correct becuase "totals" might be in the block,
                            // needs to skip those or special case their levels

                            dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                            dataItem.setPropertyValue("aggregate", aggregateForLevelAtributes);
                            dataItemName = COLUMN + columnIdx++;
                            dataItem.setPropertyValue("name", dataItemName);
                            selection.addChild(dataItem);

                            expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
                            expression.setPropertyValue(STR_EXPRESSION, level.getQueryItemExpressionForCaption());
                            dataItem.addChild(expression);
                            // Expression locale needs to be set in some cases where in expressions contain unquoted strings
                            if (!setExprLocale) {
                                setExprLocale = setExpressionLocale(planningEnv, getLevelModel(level));
                            }

                            dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                            dataItemRef.setPropertyValue("refDataItem", dataItemName);
                            groupBody.addChild(dataItemRef);
                        }
                    }
                }
            }
        }

        if (measureDim != null) {
            List<DMRMeasure> measures = null;
            // Member loading takes all of the cube's measures. Otherwise only projected members of
            // the measures dimension are taken.
            if (this.isV5QueryToLoadmembers) {
                measures = cube.getMeasureInfo();
            } else {
                measures = new ArrayList<DMRMeasure>();
                for (IMetadata metadata : projectedColumns) {
                    if (metadata.getObjectType() == MetadataType.MEMBER) {
                        IMember member = (IMember) metadata;
                        if (member.getDimension().isMeasuresDimension()) {
                            measures.add((DMRMeasure) metadata);
                        }
                    }
                }
            }

            for (IMember measure : measures) {
                // handle measure_dim as a level

                DMRMeasure dmrMeasure = (DMRMeasure) measure;

                // A none, calculated or automatic aggregate is replaced by the aggregate defined
                // in the model.
                String aggregate = dmrMeasure.getV5AggregateAttribute();
                if (AggregationUtils.isNoneCalculatedOrAutomaticAggregate(aggregate)) {
                    aggregate = dmrMeasure.getV5AggregateForModelAggregate();
                }
                String measureExpr = dmrMeasure.getQueryItemExpression(planningEnv);

                IXQEQueryNode dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                dataItem.setPropertyValue("aggregate", aggregate);
                String dataItemName = COLUMN + columnIdx;
                metadataToPosition.put(measure, new Integer(columnIdx));

                columnIdx++;
                dataItem.setPropertyValue("name", dataItemName);
                selection.addChild(dataItem);

                IXQEQueryNode expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
                expression.setPropertyValue(STR_EXPRESSION, measureExpr);
                // Expression locale needs to be set in some cases where in expressions contain unquoted strings
                if (!setExprLocale) {
                    setExprLocale = setExpressionLocale(planningEnv, getMeasureModel(dmrMeasure));
                }

                dataItem.addChild(expression);

                IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                dataItemRef.setPropertyValue("refDataItem", dataItemName);
                groupBody.addChild(dataItemRef);

                // Now also add attributes of dimensions for looked up rules
                IAggregateRule[] rules = dmrMeasure.getAggregateRules();
                // For each aggregate rule, the lowest level of the rule's dimension in context is
                // streamed with its parents, so the rule can be resolved from the stream.
                for (IAggregateRule rule : rules) {
                    DMRDimension dim = getLowestDimensionInContext(cube, projectedColumns, rule);
                    // The dimension's deepest level is used as the load level, so its whole parent
                    // chain becomes columns.
                    int nbrLevel = dim.getLevelCount();
                    DMRLevel loadLevel = (DMRLevel) dim.getLevel(nbrLevel - 1);
                    List<DMRLevel> levels = loadLevel.getParentLevelToQueryWith();
                    for (DMRLevel level : levels) {
                        dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                        dataItem.setPropertyValue("aggregate", NONE);
                        String dataItemNameRule = COLUMN + columnIdx;
                        metadataToPosition.put(level, new Integer(columnIdx));

                        columnIdx++;
                        dataItem.setPropertyValue("name", dataItemNameRule);
                        selection.addChild(dataItem);

                        expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
                        expression.setPropertyValue(STR_EXPRESSION, level.getQueryItemExpressionForKey());
                        // Expression locale needs to be set in some cases where in expressions contain unquoted strings
                        if (!setExprLocale) {
                            setExprLocale = setExpressionLocale(planningEnv, getLevelModel(level));
                        }
                        dataItem.addChild(expression);

                        dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                        dataItemRef.setPropertyValue("refDataItem", dataItemNameRule);
                        groupBody.addChild(dataItemRef);

                        // If its a root level then we have to go for businessKey as the key
                        // Add property for Name or Label based on values retrieved
                        if (this.isV5QueryToLoadmembers) {
                            dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                            dataItem.setPropertyValue("aggregate", aggregateForLevelAtributes);
                            dataItemNameRule = COLUMN + columnIdx;
                            columnIdx++;
                            dataItem.setPropertyValue("name", dataItemNameRule);
                            selection.addChild(dataItem);

                            expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
                            expression.setPropertyValue(STR_EXPRESSION, level.getQueryItemExpressionForCaption());
                            // Expression locale needs to be set in some cases where in expressions contain unquoted strings
                            if (!setExprLocale) {
                                setExprLocale = setExpressionLocale(planningEnv, getLevelModel(level));
                            }
                            dataItem.addChild(expression);

                            dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                            dataItemRef.setPropertyValue("refDataItem", dataItemNameRule);
                            groupBody.addChild(dataItemRef);
                        }
                    }
                }
            }
        }
        boolean[] twoFlags = new boolean[2];
        twoFlags[0] = ignoreSlicerForCompleteTuple;
        twoFlags[1] = this.isV5QueryToLoadmembers;
        // The stream query gets the cube's detail filters directly, followed by a result
        // definition without governors.
        addCubeDetailFiltersToV5Query(querySet, query, cube, projectedColumns, twoFlags, nodeFactory, skipEmbeddedFilterForDim);

        // TODO #0: not possible to have governors
        IXQEQueryNode qrd = nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        qrd.setPropertyValue("name", mainQueryName);
        qrd.setPropertyValue("refQuery", mainQueryName);
        querySet.addChild(qrd);

        IXQEQueryNode edge = nodeFactory.createNode(V5NodeTypeEnum.EDGE);
        edge.setPropertyValue("name", mainQueryName);
        qrd.addChild(edge);

        IXQEQueryNode edgeGroup = nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        edge.addChild(edgeGroup);

        V5ValueSet valueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
        valueSet.setNameProperty(mainQueryName);
        edgeGroup.addChild(valueSet);

        valueSet.addChild(groupBody);

        return querySet;
    }

    /**
     * Adds to outOfScopeIds each multipart identifier whose level is out of scope for some
     * projected measure: the measure has no scope relationship with the dimension, has no lowest
     * scope level, or has a scope level above the identifier's level. Returns the deepest in-scope
     * level; otherwise level 0 of the first hierarchy seen; or null when there are no level
     * identifiers.
     */
    public static ILevel checkSlicerOutOfScopeLevels(IXQEQueryNode aDetailFilter, List<Measure> projectedMeasures, DMRCube cube, List<IXQEQueryNode> outOfScopeIds) {
        ILevel lowestInScopeLevel = null;

        IHierarchy hier = null;

        IXQEQueryNode[] descendants = aDetailFilter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
        for (IXQEQueryNode v5Id : descendants) {
            Object meta = v5Id.getPropertyValue("dmrLevelMetadata");
            if (null == meta || !(meta instanceof IMetadata)) {
                continue;
            }

            ILevel level = null;

            MetadataType objectType = ((IMetadata) meta).getObjectType();
            if (objectType == MetadataType.LEVEL) {
                level = (ILevel) meta;
            } else if (objectType == MetadataType.QUERY_ITEM && meta instanceof QueryItemOfLevelWrapper) {
                level = ((QueryItemOfLevelWrapper) meta).getLevel();
            }

            if (level != null) {
                if (hier == null) {
                    hier = level.getHierarchy();
                }

                boolean inScope = true;
                for (IMember measure : projectedMeasures) {
                    IScopeRelationship scopeRel = ((DMRMeasure) measure).getScopeRelationship(level.getDimension());
                    if (scopeRel == null) {
                        outOfScopeIds.add(v5Id);
                        inScope = false;
                    } else {
                        IMeasure wrappedMeasure = (IMeasure) cube.getWrapped(measure);
                        ILevel levelScope = scopeRel.getLowestLevel(wrappedMeasure, level);
                        if (levelScope == null) {
                            outOfScopeIds.add(v5Id);
                            inScope = false;
                        } else {
                            ILevel lowestLevel = (ILevel) cube.getWrapper(levelScope);
                            // A lower index means a higher level. For example, a lowest scope
                            // level at index 1 with an identifier level at index 2 marks the
                            // identifier out of scope.
                            if (lowestLevel.getIndex() < level.getIndex()) {
                                outOfScopeIds.add(v5Id);
                                inScope = false;
                                break;
                            }
                        }
                    }
                }

                // Keeps the level with the highest index among the in-scope identifiers.
                if (inScope && (lowestInScopeLevel == null || lowestInScopeLevel.getIndex() < level.getIndex())) {
                    lowestInScopeLevel = level;
                }
            }
        }

        // If no non-measures metadata found, it currently means that input Node is the root of a hierarchy. Good out-of-scope candidate
        if (lowestInScopeLevel == null && hier != null) {
            lowestInScopeLevel = hier.getLevel(0);
        }

        return lowestInScopeLevel;
    }

    /**
     * Removes each out-of-scope identifier from the filter while climbing its logical-expression
     * ancestors, remembering the topmost one that is not an OR. Under an OR, that branch is
     * detached and the OR is extracted. Otherwise the topmost logical ancestor, or else the
     * identifier's parent, is detached.
     */
    public static void extractOutOfScopeDMRSlicerMembers(IXQEQueryNode aDetailFilter, List<Measure> projectedMeasures, DMRCube cube) {
        List<IXQEQueryNode> outOfScopeIds = new ArrayList<IXQEQueryNode>();
        checkSlicerOutOfScopeLevels(aDetailFilter, projectedMeasures, cube, outOfScopeIds);
        for (IXQEQueryNode v5Id : outOfScopeIds) {
            IXQEQueryNode lastAndExp = null;
            IXQEQueryNode firstOrExp = v5Id.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
            // walk up the logical expressions until the first OR
            while (firstOrExp != null && ((V5LogicalExpression) firstOrExp).getSubType() != V5LogicalExpression.SUBTYPE_OR) {
                lastAndExp = firstOrExp;
                firstOrExp = firstOrExp.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
            }

            if (firstOrExp != null) {
                firstOrExp.detachChild(lastAndExp);
                firstOrExp.extract();
            } else if (lastAndExp != null) {
                lastAndExp.detach();
            } else {
                v5Id.getParent().detach();
            }
        }
    }

    /**
     * Applies only to data items marked "subQueryDataItemRef" whose "orgDefined" name has exactly
     * two parts; "[Q1].[Amount]" gives query Q1 and item Amount. Missing queries and their nested
     * subqueries are copied from the wrapper's detail-filter query set and rebound, and the data
     * item is exchanged for a bound reference. A false result means the caller extracts the item.
     */
    public static boolean convertToDataItemRef(V5DataItem dataItemInDetailFilter, XQENodeFactory nodeFactory, V5QuerySet querySet, CubeWrapper cubeWrapper) {
        Boolean b = (Boolean) (dataItemInDetailFilter.getPropertyValue("subQueryDataItemRef"));
        String orgDef = (String) (dataItemInDetailFilter.getPropertyValue("orgDefined"));
        if (b == Boolean.TRUE && orgDef != null) {
            String[] nameParts = UniqueNameParser.parseNoThrow(orgDef);
            if (nameParts != null && nameParts.length == 2) {
                V5QuerySet querySetSrc = cubeWrapper.getV5QuerySetForV5DetailFilter();
                if (querySetSrc == null) {
                    return false;
                }

                V5Query subQueryThis = querySet.getV5Query(nameParts[0]);
                if (subQueryThis == null) {
                    // copy all the dependecy: query->ref specification ... etc
                    V5Query subQuerySrc = querySetSrc.getV5Query(nameParts[0]);
                    if (subQuerySrc == null) {
                        return false;
                    }
                    ArrayList<V5Query> allCopiedSubQueries = new ArrayList<V5Query>();
                    subQueryThis = (V5Query) nodeFactory.deepCopyNode(subQuerySrc);
                    querySet.addChild(subQueryThis);
                    allCopiedSubQueries.add(subQueryThis);

                    HashSet<String> subInsubQueryNames = new HashSet<String>();
                    MixedDMRRelUtil.getAllSubQueryNamesFromV5Query(subQuerySrc, null, querySetSrc, subInsubQueryNames);
                    for (String subsubQ : subInsubQueryNames) {
                        V5Query subsubQueryThis = querySet.getV5Query(subsubQ);
                        if (subsubQueryThis == null) {
                            V5Query subsubQuerySrc = querySetSrc.getV5Query(subsubQ);
                            if (subsubQuerySrc == null) {
                                return false;
                            }
                            subsubQueryThis = (V5Query) nodeFactory.deepCopyNode(subsubQuerySrc);
                            querySet.addChild(subsubQueryThis);
                            allCopiedSubQueries.add(subsubQueryThis);
                        }
                    }

                    // try to bind all sub qery
                    for (IXQEQueryNode copiedQuery : allCopiedSubQueries) {
                        MixedDMRRelUtil.reBindReferences(nodeFactory, copiedQuery, ((V5Query) copiedQuery).getV5Source(), querySet);
                    }
                }

                V5BoundDataItemReference boundDataItemRef = (V5BoundDataItemReference) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE);
                boundDataItemRef.setIdentifier(orgDef);
                boundDataItemRef.setRefDataItem(subQueryThis.getDataItemByName(nameParts[1]));
                boundDataItemRef.setIsQueryRefItem();

                dataItemInDetailFilter.exchange(boundDataItemRef);
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Adds the cube's detail filters that apply to this query.
     */
    public static void addCubeDetailFiltersToV5Query(V5QuerySet querySet, IXQEQueryNode query, DMRCube cube, List<IMetadata> projectedColumns, boolean[] flags, XQENodeFactory nodeFactory,
                    Set<String> skipEmbeddedFilterForDim) {
        // Copies into the query each cube detail filter that filterIsRequired accepts. Bound
        // parameters are rewrapped, slicer filters lose their out-of-scope members, and filters
        // left empty are dropped. Data items become bound references or are removed, and each
        // multipart identifier moves into a new "_detailFilter_N" selection item that the
        // identifier is renamed to point at.
        boolean ignoreSlicerForCompleteTuple = flags[0];
        boolean isMemberLoadingQuery = flags[1];
        // Projected measures are the MEMBER columns that are measures. They drive the scope checks
        // and the measure-dimension checks.
        List<Measure> projectedMeasures = new ArrayList<Measure>();
        for (IMetadata metadata : projectedColumns) {
            if (metadata.getObjectType() == MetadataType.MEMBER && ((Member) metadata).isMeasure()) {
                projectedMeasures.add((Measure) metadata);
            }
        }

        // One counter runs across all the filters of this call, so the generated names do not
        // repeat within the query.
        int detailFilterDataItemIndice = 0;

        // Start for edge<a.1, b.1> and yield<add dataItems>

        IXQEQueryNode selection = query.getChildrenOfType(V5NodeTypeEnum.SELECTION)[0];

        for (CogMDXDetailFilter astDetailFilter : cube.getDetailFilters()) {

            IMetadata filterOwner = astDetailFilter.getFilterOwner();
            if (!filterIsRequired(astDetailFilter, filterOwner, ignoreSlicerForCompleteTuple, projectedMeasures, projectedColumns, cube, isMemberLoadingQuery)) {
                continue;
            }

            // skip detail filter if required
            IDimension dimension = astDetailFilter.getDimensionFromModel();
            // Embedded filters on a skipped dimension are dropped unless they carry
            // "DMRMandatoryEmbeddedFilter".
            if (dimension != null && skipEmbeddedFilterForDim != null) {
                if (astDetailFilter.getPropertyValue("DMRMandatoryEmbeddedFilter") == null) {
                    if (skipEmbeddedFilterForDim.contains(dimension.getV5UniqueName())) {
                        continue;
                    }
                }
            }

            // for non-measure dimension, there is no CpqeVisualAidDetailFilter
            V5DetailFilter detailFilter = (V5DetailFilter) nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
            String applyTo = (String) (astDetailFilter.getPropertyValue("applyToDSQS"));
            if (applyTo != null) {
                detailFilter.setPropertyValue("applyToDSQS", applyTo);
            }

            query.addChild(detailFilter);
            // The filter expression is deep copied, so the rewriting below leaves the cube's own
            // filter unchanged.
            IXQEQueryNode detailFilterChild = nodeFactory.deepCopyNode(astDetailFilter.getChild(0));
            IXQEQueryNode[] descs = detailFilterChild.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, false);
            for (IXQEQueryNode desc : descs) {
                V5BoundParameter param = (V5BoundParameter) desc;
                if (param.getMetadata() != null) {
                    resetWrappedMetadata((V5BoundParameter) desc, cube);
                }
            }

            if (null != filterOwner) {
                detailFilter.setFilterOwner(filterOwner);
            }

            // TODO: mark this "slicer" AST child of detailFilter for removal before costing on the RQP tree
            /**
             * axis point (t1.c4 = [Namur]) goes to Filter as the ones <> semantics can not be guaranteed based on the pushdown slicers
             * e.g. brand<>[no_brand] can not be satisfied because pushdown slicer [no_brand] has already been moved out of the request
             * e.g. product<>[product line] have to keep the level to make detail filter
             */
            detailFilter.addChild(detailFilterChild);

            // Only slicer filters have their out-of-scope members removed.
            if (astDetailFilter.getPropertyValue("dmrSlicer") == Boolean.TRUE) {
                extractOutOfScopeDMRSlicerMembers(detailFilter, projectedMeasures, cube);
            }

            if (detailFilter.getNumberChildren() == 0) {
                // this filter has everything turned into its axisPoint
                detailFilter.extract();
            } else {
                // this removes V5DataItem references and inst jus replaces their name with their expression
                List<IXQEQueryNode> dataItemRefUnderFilter = detailFilter.getDescendantsOfTypeOrdered(V5NodeTypeEnum.DATAITEM, false);
                // Data items that cannot become bound subquery references are extracted from the
                // filter.
                for (IXQEQueryNode dataItemInDetailFilter : dataItemRefUnderFilter) {
                    if (!convertToDataItemRef((V5DataItem) dataItemInDetailFilter, nodeFactory, querySet, (CubeWrapper) cube.getWrapped(cube))) {
                        dataItemInDetailFilter.extract();
                    }
                }

                // Detail filters take data items rather than members or sets, so each identifier's
                // expression moves into a selection data item.
                List<IXQEQueryNode> v5MultipartIdentifiers = detailFilter.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
                for (IXQEQueryNode v5MultipartIdentifier : v5MultipartIdentifiers) {
                    // details filters do not allow members/sets
                    IXQEQueryNode dataItemRefMeasure = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                    ((V5DataItem) dataItemRefMeasure).setIsReferenced();
                    // For example, the second identifier gets "_detailFilter_1", and its
                    // identifier becomes "[_detailFilter_1]".
                    String dataItemIdentifier = "_detailFilter_" + detailFilterDataItemIndice++;
                    dataItemRefMeasure.setPropertyValue("name", dataItemIdentifier);
                    selection.addChild(dataItemRefMeasure);

                    IXQEQueryNode expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);

                    // If metadata context is not found for dynamic hierarchy, build metadata context
                    MetadataContext mc = (MetadataContext) v5MultipartIdentifier.getPropertyValue("metadataContext");
                    // When the identifier carries no metadata context, one is built from its level
                    // metadata for dynamic hierarchies.
                    if (mc == null) {
                        IMetadata md = (IMetadata) v5MultipartIdentifier.getPropertyValue("dmrLevelMetadata");
                        mc = MetadataContext.getMetadataContextForDynamicMetadata(md);
                    }
                    if (mc != null) {
                        expression.setPropertyValue("metadataContext", mc);
                    }

                    dataItemRefMeasure.addChild(expression);
                    expression.setPropertyValue(STR_EXPRESSION, ((V5MultiPartIdentifier) v5MultipartIdentifier).getIdentifier());
                    ((V5MultiPartIdentifier) v5MultipartIdentifier).setIdentifier('[' + dataItemIdentifier + ']');
                    ((V5MultiPartIdentifier) v5MultipartIdentifier).setNameParts(null);
                }

                // The post-auto-aggregation setting is copied only for filters that keep content.
                detailFilter.setPostAutoAggregation(astDetailFilter.getPostAutoAggregation());
            }
        }
    }

    /**
     * Rules in order: slicers are dropped when fetching complete tuples or loading members, and
     * member loading also drops filters marked "DMRSkipMembers". A filter whose dimension differs
     * from a non-null owner is dropped. Measure-dimension filters need a projected measure from
     * that dimension or its target. Filters using dimensional objects that reference no measure
     * hierarchy go through scope checks. Anything left is required.
     */
    public static boolean filterIsRequired(CogMDXDetailFilter astDetailFilter, IMetadata filterOwner, boolean ignoreSlicerForCompleteTuple, List<Measure> projectedMeasures,
                    List<IMetadata> projectedColumns, DMRCube cube, boolean isMemberLoadingQuery) {
        if (astDetailFilter.getPropertyValue("dmrSlicer") == Boolean.TRUE) {
            if (ignoreSlicerForCompleteTuple) {
                return false;
            }

            if (isMemberLoadingQuery) {
                return false;
            }
        }

        if (isMemberLoadingQuery) {
            if (astDetailFilter.getPropertyValue("DMRSkipMembers") == Boolean.TRUE) {
                return false;
            }
        }

        IDimension dimension = astDetailFilter.getDimensionFromModel();
        if (dimension != null && filterOwner != null) {
            if (dimension != filterOwner) {
                return false;
            }
        }

        if (dimension != null && dimension.isMeasuresDimension()) {
            boolean applyThisDetailFilter = false;
            for (Measure aMeasure : projectedMeasures) {
                DMRMeasure measure = (DMRMeasure) aMeasure;
                IDimension measureDimension = measure.getWrappedModelMeasure().getDimension();
                IDimension targetDim = MetadataUtil.getTargetDim(measureDimension);
                // A measure's dimension is compared through its target when the target is a
                // different object of type DIMENSION.
                if (targetDim != measureDimension && targetDim.getObjectType() == MetadataType.DIMENSION) {
                    measureDimension = targetDim;
                }

                if (dimension == measureDimension) {
                    applyThisDetailFilter = true;
                    break;
                }
            }
            if (!applyThisDetailFilter) {
                return false;
            }
        }

        Set<IHierarchy> refHierarchies = astDetailFilter.getReferencedDMRHierarchies();
        // The following 2 options are not supported yet.
        // DetailFilter(Union({[All DSQS0]},{[All DSQS0]}))
        // DetailFilter(Intersect({[All DSQS0]},{[All DSQS0]}))

        // when set usingDimensionalObjs to true, it will introduces:
        // Case a for edge axis, measure detail filter 's hierarchies are not exist in query, this is because , {[All DSQS0]},{[All DSQS0]} will not
        // add dimensional object into parent edges
        Iterator<IHierarchy> it = refHierarchies.iterator();
        boolean isMeasureFilter = false;

        while (it.hasNext()) {
            IHierarchy hier = it.next();
            if (hier.getDimension().getType() == DimensionTypeEnum.MEASURE) {
                isMeasureFilter = true;
            }
        }

        boolean isUsingDimensionalObjs = STR_TRUE.equals(astDetailFilter.getPropertyValue("usingDimensionalObjs"));
        if (isUsingDimensionalObjs && !isMeasureFilter) {
            // Note: Hierarachies from detail filter may not be present in projected columns for a query
            // For tabular(relational) items the entire model is traversed, since there will be no projected columns
            // we return false
            if (isMemberLoadingQuery) {
                // The filter is skipped only when at least one level column exists and the last
                // one examined is neither temporary nor on a referenced dimension; the first
                // temporary or referenced level keeps it. Non-level columns are ignored, so a list
                // with no levels keeps the filter.
                boolean skipFilter = false;
                for (IMetadata metadata : projectedColumns) {
                    if (metadata.getObjectType() != MetadataType.LEVEL) {
                        continue;
                    }
                    ILevel aLevel = (ILevel) metadata;
                    if (isTemporaryLevel(aLevel)) {
                        skipFilter = false;
                        break;
                    }
                    if (isHierarchyProjected(refHierarchies, aLevel.getHierarchy())) {
                        skipFilter = false;
                        break;
                    } else {
                        skipFilter = true;
                    }
                }
                if (skipFilter) { // skip detail filter for property loading ;
                    return false;
                }
            }

            else if ((astDetailFilter.getPropertyValue("dmrSlicer")) != Boolean.TRUE) {
                boolean outOfScope = false;
                //projectedColumnDimension will be like [PROD_DIM1.PROD_DIM1][PROD_LINE], so need to split - not sure this is acceptable but it is fine for now
                if (dimension != null) {
                    // With a known non-measure dimension, the filter is out of scope when it
                    // references hierarchies and none of them is projected or within a projected
                    // measure's scope. No referenced hierarchies keeps it.
                    if ((!dimension.isMeasuresDimension())) {
                        if (!refHierarchies.isEmpty()) {
                            outOfScope = true;
                            for (IHierarchy hier : refHierarchies) {
                                if (isHierarchyProjectedOrInScope(hier, cube, projectedColumns, projectedMeasures)) {
                                    outOfScope = false;
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // The function getReferencedDMRHierarchies only has hierachy information for detail filters
                    // like: filter([Gender].[MEMBERS].[MEMBER LEVEL].[Female], Measures.Characters > 0)
                    // but somtimes detail filter also contains something like: filter ([Time].[Time].[Year].[2000-01-01], ...), this info can
                    // only be retrieved form the tree.
                    IXQEQueryNode[] objects = astDetailFilter.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
                    List<IXQEQueryNode> otherObjects = astDetailFilter.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER, false);
                    // Identifiers are scanned only when no bound multipart identifiers exist. An
                    // identifier without a resolvable level counts as in scope.
                    if (otherObjects.isEmpty() && objects.length > 0) {
                        outOfScope = true;
                        for (IXQEQueryNode obj : objects) {
                            IMetadata levelOrProp = (IMetadata) obj.getPropertyValue("dmrLevelMetadata");
                            ILevel level = null;
                            if (levelOrProp != null) {
                                if (levelOrProp.getObjectType() == MetadataType.QUERY_ITEM) {
                                    level = ((IQueryItem) levelOrProp).getLevel();
                                } else if (levelOrProp.getObjectType() == MetadataType.LEVEL) {
                                    level = (ILevel) levelOrProp;
                                }
                            }
                            if (level == null || isHierarchyProjectedOrInScope(level.getHierarchy(), cube, projectedColumns, projectedMeasures)) {
                                outOfScope = false;
                                break;
                            }
                        }
                    }
                }

                if (outOfScope) {
                    return false;
                }
            }
        }
        return true;
    }

    // returns true if the level is a property wrapper or a technical level in mixed mode
    private static boolean isTemporaryLevel(ILevel aLevel) {
        // Also returns true when the business key query item has a query subject, not only for
        // wrapper levels.
        IQueryItem queryItem = null;
        boolean isTemp = false;
        if (aLevel instanceof DMRLevel) {
            queryItem = ((DMRLevel) aLevel).getBusinessKeyQueryItem();
            isTemp = ((DMRLevel) aLevel).isV5LevelWrapper();
        } else {
            queryItem = DMRLevel.getQueryItemWithRole(aLevel, DMRLevel.BUSINESS_KEY, true);
            isTemp = (aLevel instanceof V5DataItemToLevelWrapper);
        }
        return isTemp || ((queryItem != null) && (queryItem.getQuerySubject() != null));
    }

    /**
     * Matches the hierarchy's V5 unique name against projected levels that are not V5 level
     * wrappers. Failing that, it returns true when any projected measure is wrapped as
     * V5DataItemToMeasureWrapper, or when a measure with a scope relationship on this dimension
     * has a lowest scope level below the root.
     */
    private static boolean isHierarchyProjectedOrInScope(IHierarchy hierarchy, DMRCube cube, List<IMetadata> projectedColumns, List<Measure> projectedMeasures) {
        //projectedColumnDimension will be like [PROD_DIM1.PROD_DIM1][PROD_LINE], so need to split - not sure this is acceptable but it is fine for now
        String v5UniqueNameHier = hierarchy.getV5UniqueName();
        for (IMetadata metadata : projectedColumns) {
            if (metadata.getObjectType() == MetadataType.LEVEL && !(metadata instanceof DMRLevel && ((DMRLevel) metadata).isV5LevelWrapper())) {
                IHierarchy hier = ((ILevel) metadata).getHierarchy();
                String v5UniqueName = hier.getV5UniqueName();
                if (v5UniqueNameHier.equals(v5UniqueName)) {
                    return true;
                }
            }
        }

        for (Measure measure : projectedMeasures) {
            IMeasure wrappedMeasure = (IMeasure) cube.getWrapped(measure);
            if (wrappedMeasure instanceof V5DataItemToMeasureWrapper) {
                return true;
            }
            IScopeRelationship scopeRel = ((DMRMeasure) measure).getScopeRelationship(hierarchy.getDimension());
            if (scopeRel == null) {
                continue;
            }
            ILevel levelScope = scopeRel.getLowestLevel(wrappedMeasure, hierarchy.getLevel(0));
            if (levelScope != null && !levelScope.isRootLevel()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Valid only for metadata placed by buildCubeStreamV5Query; other metadata fails on the null
     * lookup.
     */
    public int metadataOffsetInResult(IMetadata metadata) {
        return metadataToPosition.get(metadata).intValue();
    }

    /**
     * Switches between member loading (keys, captions, properties, sorting) and data loading. It
     * also changes the filter rules and the partial-result choice.
     */
    public void setV5QueryToLoadmembers(boolean value) {
        this.isV5QueryToLoadmembers = value;
    }

    public void setV5QueryToLoadMemberProperties(boolean value) {
        this.isV5QueryToLoadMemberProperties = value;
    }

    public void setV5QueryForDMRExternalAggregate(boolean value) {
        this.isV5QueryForDMRExternalAggregate = value;
    }

    /**
     * Builds the measure's aggregate. Then, for each summary function that has no for clause, has
     * an OLAP construct in its for clause, or has a for-report clause outside a value expression,
     * it puts in a for clause listing the measure's aggregation grain.
     */
    private IXQEQueryNode buildScopedAggregateExpression(PlanningEnvironment environment, IXQEQueryNode selection, IXQEQueryNode groupBody, int columnIdx, Map<IMember, List<ILevel>> measureInfo,
                    ParameterContainer hdl) {

        DMRMeasure dmrMeasure = (DMRMeasure) measureInfo.keySet().iterator().next();

        XQENodeFactory nodeFactory = environment.getNodeFactory();

        // build the aggregate function out of DMRMeasure's specification
        IXQEQueryNode aggrExpression = buildAggregateExpressionNode(environment, selection, groupBody, columnIdx, hdl, dmrMeasure);

        List<IXQEQueryNode> summaryFunctions = aggrExpression.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true);
        Set<ILevel> measureAggrGrain = getMeasureAggregateGrain(measureInfo);

        // TM1 measure aggregated on all-dimension level, manual measure, root-level aggregation
        // is it possible an aggregate with out-scope
        if (measureAggrGrain == null) {
            return aggrExpression;
        }

        // Summary functions are visited in tree order, and the function node itself is included
        // when it is one.
        for (IXQEQueryNode summaryFunction : summaryFunctions) {
            IXQEQueryNode forClause = (IXQEQueryNode) ((V5ValueSummaryFunction) summaryFunction).getForClause();
            if (forClause == null) {
                // impound the for clause into aggregation
                addAggregationLevel(environment, nodeFactory, summaryFunction, selection, dmrMeasure, measureAggrGrain);
                continue;
            }

            // A clause that is not for-report is changed only when one of its direct children is
            // an OLAP construct. Child index 1 holds that clause.
            if (((V5AggregateBreakClause) forClause).getSubType() != V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT) {
                // we somehow override the explicit OLAP construct in for clause
                if (forClauseContainsOLAP(forClause)) {
                    // remove olap construct
                    summaryFunction.detachChild(1);
                    // add corresponding aggregation levels
                    addAggregationLevel(environment, nodeFactory, summaryFunction, selection, dmrMeasure, measureAggrGrain);
                }
            } else {
                // ignore aggregation in value set
                IXQEQueryNode v5ValueExp = summaryFunction.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP);
                // A for-report function inside a value expression ends the loop, leaving it and
                // any later summary functions unchanged.
                if (v5ValueExp != null) {
                    break;
                }

                // remove user-defined for clause
                summaryFunction.detachChild(1);
                // add corresponding aggregation levels
                addAggregationLevel(environment, nodeFactory, summaryFunction, selection, dmrMeasure, measureAggrGrain);
            }
        }

        return aggrExpression;
    }

    /**
     * In tabular mode this references the measure's dataStream column; otherwise it uses the
     * measure's query item expression. A null expression adds no data item and is returned as
     * null.
     */
    private String addQueryItemExpression(DMRMeasure dmrMeasure, int columnIdx, PlanningEnvironment environment, IXQEQueryNode selection, String dataItemName) {

        XQENodeFactory nodeFactory = environment.getNodeFactory();

        String qiExpression;
        if (useTabularStream) {
            int columnIdxRef = metadataToPosition.get(dmrMeasure).intValue();
            qiExpression = DATASTREAM_COLMUN_PREFIX + columnIdxRef + ']';
        } else {
            qiExpression = dmrMeasure.getQueryItemExpression(environment);
        }
        // unsupported query item expression
        if (qiExpression != null) {
            DMRUtilities.createDataItemWithExpression(nodeFactory, selection, dataItemName, qiExpression);
        }

        return qiExpression;
    }

    /**
     * Wraps the measure's binary expression in its aggregate and adds the measure data item. It
     * then replaces each bound model identifier with a column reference, reusing a selection item
     * with the same expression or creating a new one. New names advance a local index: with
     * columnIdx 2, a measure becomes "column3RefMeasure" and a level "columnRefLevel3".
     */
    private IXQEQueryNode buildAggregateExpressionNodesFromBinaryExpression(PlanningEnvironment environment, IXQEQueryNode selection, IXQEQueryNode groupBody, int columnIdx, ParameterContainer hdl,
                    DMRMeasure dmrMeasure, String dataItemName) {

        String aggregateAttribute = dmrMeasure.getV5AggregateAttribute();

        XQENodeFactory nodeFactory = environment.getNodeFactory();

        IXQEQueryNode aggrExpression = dmrMeasure.getBinaryExpression();
        // Copying and rebinding happen only when a mixed-model source was copied. Otherwise the
        // measure's own expression tree is handed to the builder.
        if (hdl.source != null) {
            aggrExpression = nodeFactory.deepCopyNode(aggrExpression);
            // the measure can be built on other measure, so the multipart identifier should
            // be referred in the detailFilter -> V5FilterRootQueryNode
            hdl.reBindReferences(aggrExpression);
        }

        // aggregation should be applied to the binary-operand as well
        AggregateExpressionBuilder builder = new AggregateExpressionBuilder(environment);
        aggrExpression = builder.generateAggregateExpression(aggregateAttribute, aggrExpression);

        String qiExpression = addQueryItemExpression(dmrMeasure, columnIdx, environment, selection, dataItemName);

        // transfer the query item of MeasureWrapper to query item in tabStream data item
        if (qiExpression == null) {
            // Without a measure data item, the bound identifiers are left in the aggregate as they
            // are.
            return aggrExpression;
        }

        IXQEQueryNode[] boundItems = aggrExpression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
        for (IXQEQueryNode boundItem : boundItems) {
            V5BoundModelIdentifier modelID = (V5BoundModelIdentifier) boundItem;
            IMetadata metadata = modelID.getMetadata();

            String qExpression = null;
            String diName = null;
            if (metadata instanceof MeasureWrapper) {
                qExpression = (String) (metadata.getProperty(STR_EXPRESSION));
                if (qExpression == null) {
                    qExpression = metadata.getV5UniqueName();
                }
                qExpression = MetadataUtil.extractExpressionFromModelString(qExpression, environment);

                diName = DMRUtilities.findDataItem(selection, qExpression);
                if (diName == null) {
                    ++columnIdx;
                    String colNamePart1 = COLUMN + columnIdx;
                    diName = colNamePart1 + REF_MEASURE;
                    DMRUtilities.createDataItemWithExpression(nodeFactory, selection, diName, qExpression);
                }
            } else if (metadata instanceof LevelWrapper) {
                DMRLevel dmrLevel = (DMRLevel) cube.getWrapper(metadata);
                qExpression = dmrLevel.getQueryItemExpressionForKey();
                diName = DMRUtilities.findDataItem(selection, qExpression);
                if (diName == null) {
                    ++columnIdx;
                    diName = COLUMN_REF_LEVEL + columnIdx;
                    DMRUtilities.createDataItemWithExpression(nodeFactory, selection, diName, qExpression);
                }
            } else if (metadata instanceof QueryItemOfLevelWrapper) {
                qExpression = MetadataUtil.extractExpressionFromModelString(((QueryItemOfLevelWrapper) metadata).getExpression(), environment);
                diName = DMRUtilities.findDataItem(selection, qExpression);
                if (diName == null) {
                    ++columnIdx;
                    diName = COLUMN_REF_LEVEL + columnIdx;
                    DMRUtilities.createDataItemWithExpression(nodeFactory, selection, diName, qExpression);
                }
            }

            IXQEQueryNode dataItemIdentifier = DMRUtilities.createColumnMeasureRef(nodeFactory, diName);
            boundItem.exchange(dataItemIdentifier);
        }
        return aggrExpression;
    }

    /**
     * For a measure without a binary expression, creates a summary function over the
     * "columnNRefMeasure" item. A UDF measure expression makes the function the same UDF.
     * Otherwise the subtype comes from the aggregate attribute, falling back to the model
     * aggregate for none, calculated or automatic.
     */
    private IXQEQueryNode buildAggregateExpressionNode(PlanningEnvironment environment, IXQEQueryNode selection, IXQEQueryNode groupBody, int columnIdx, ParameterContainer hdl, DMRMeasure dmrMeasure) {

        XQENodeFactory nodeFactory = environment.getNodeFactory();

        // use ref measure name instead of build from query item expression
        String dataItemName = COLUMN + columnIdx + REF_MEASURE;

        IXQEQueryNode aggrExpression = dmrMeasure.getBinaryExpression();

        // if binary expression is null, build expression on query item
        if (aggrExpression == null) {
            String aggregateAttribute = dmrMeasure.getV5AggregateAttribute();

            // create the aggregate function
            aggrExpression = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN);

            // support dynamic measure
            String measureExpr = addQueryItemExpression(dmrMeasure, columnIdx, environment, selection, dataItemName);

            // add measure identifier reference as direct child of aggregate function
            IXQEQueryNode expr = RQPUtilities.createV5ValueExpressionMetadata(measureExpr, environment, null, getMeasureModel(dmrMeasure));
            // The UDF case copies only the subtype and the native name; the measure is still
            // referenced through the RefMeasure column added below.
            if (expr.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN && ((V5ValueSummaryFunction) expr).getSubType() == V5AggregateFunctionSubtype.SUBTYPE_UDF) {
                ((V5ValueSummaryFunction) aggrExpression).setSubType(V5AggregateFunctionSubtype.SUBTYPE_UDF);
                ((V5ValueSummaryFunction) aggrExpression).setNativeName(((V5ValueSummaryFunction) expr).getNativeName());
            } else {
                // set value summary function type by aggregate attributes, only assign subtype based on the aggregateAttribute
                // in order to simplify the measure with external aggregation, the model aggregate will avoid kick in the
                // automatical lowerbound/upperbound for autoAggregation.

                // TODO: consider whether force set the external aggregation here, and it should always be autoAggregation
                // all the external aggregation function will be pass to the SQF.Agg if possible
                if (AggregationUtils.isNoneCalculatedOrAutomaticAggregate(aggregateAttribute)) {
                    aggregateAttribute = dmrMeasure.getV5AggregateForModelAggregate();
                }

                AggregationUtils.convertAggregateNameToV5AggregateFunctionSubtype(environment, dmrMeasure.getUniqueName(), aggregateAttribute, (V5ValueSummaryFunction) aggrExpression, dmrMeasure
                                .getDataType(), cube.getDecomposeCalculatedMeasure());
            }

            // if external aggregation, let qsl handles the aggregation
            IXQEQueryNode dataItemIdentifier = DMRUtilities.createColumnMeasureRef(nodeFactory, dataItemName);
            aggrExpression.addChild(dataItemIdentifier);
        } else {
            // build the dataItem based on Binary Expression
            aggrExpression = buildAggregateExpressionNodesFromBinaryExpression(environment, selection, groupBody, columnIdx, hdl, dmrMeasure, dataItemName);
        }
        return aggrExpression;
    }

    /*
     * checks only the direct children of the for clause for an OLAP construct
     */
    private boolean forClauseContainsOLAP(IXQEQueryNode forClause) {
        for (IXQEQueryNode child : forClause.getChildren()) {
            if (((V5QueryNode) child).isOLAPConstruct()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Add aggregation level to valueSummaryFunction.
     */
    private void addAggregationLevel(PlanningEnvironment environment, XQENodeFactory factory, IXQEQueryNode aggregate, IXQEQueryNode selection, DMRMeasure measure, Set<ILevel> measureAggrGrain) {
        // Adds a new for clause listing one identifier for each distinct pair of key expression
        // and metadata context in the grain. Projected levels use "[columnN]" with their
        // projected-list index. Other levels reuse a selection item with that expression or add
        // "columnRefLevelK". Identifiers are ordered by their TreeMap index, and an empty grain
        // makes a for-report clause instead.
        Set<Pair> alreadyAddedExpression = new HashSet<Pair>();
        V5AggregateBreakClause forClause = (V5AggregateBreakClause) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);
        aggregate.addChild(forClause);

        if (measureAggrGrain.size() > 0) {
            int columnIdxRef = 0;
            TreeMap<Integer, IXQEQueryNode> indexMap = new TreeMap<Integer, IXQEQueryNode>();

            // Add aggregation level
            int selectionIndex = -1;

            for (ILevel forLevel : measureAggrGrain) {
                DMRLevel dmrLevel = (DMRLevel) forLevel;
                String levelExpression = dmrLevel.getQueryItemExpressionForKey();
                MetadataContext c = dmrLevel.getMetadataContext();
                Pair keyP = new Pair(levelExpression, c);
                if (alreadyAddedExpression.contains(keyP)) {
                    continue;
                }

                alreadyAddedExpression.add(keyP);
                V5MultiPartIdentifier dataItemIdentifier = (V5MultiPartIdentifier) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);

                selectionIndex = projectedColumns.indexOf(forLevel);
                if (selectionIndex >= 0) {
                    dataItemIdentifier.setIdentifier('[' + COLUMN + selectionIndex + ']');
                } else {
                    String qExpression = ((DMRLevel) forLevel).getQueryItemExpressionForKey();
                    selectionIndex = DMRUtilities.getDataItemIndex(selection, qExpression);
                    String dataItemRefLevelName = null;
                    if (selectionIndex == -1) {
                        dataItemRefLevelName = COLUMN_REF_LEVEL + (columnIdxRef++);
                        IXQEQueryNode dataItemRefLevel = factory.createNode(V5NodeTypeEnum.DATAITEM);
                        dataItemRefLevel.setPropertyValue("name", dataItemRefLevelName);
                        selection.addChild(dataItemRefLevel);
                        // The new item's index is its position at the end of the selection.
                        selectionIndex = selection.getNumberChildren() - 1;

                        IXQEQueryNode expression = factory.createNode(V5NodeTypeEnum.EXPRESSION);
                        dataItemRefLevel.addChild(expression);

                        if (useTabularStream) {
                            int pos = metadataToPosition.get(forLevel).intValue();
                            expression.setPropertyValue(STR_EXPRESSION, DATASTREAM_COLMUN_PREFIX + pos + ']');
                        } else {
                            expression.setPropertyValue(STR_EXPRESSION, ((DMRLevel) forLevel).getQueryItemExpressionForKey());
                            // Expression locale needs to be set in some cases where in expressions contain unquoted strings
                            if (!setExprLocale) {
                                setExprLocale = setExpressionLocale(environment, getLevelModel(forLevel));
                            }
                        }
                    } else {
                        // Reuses the name of the existing selection item that has the same key
                        // expression.
                        dataItemRefLevelName = ((V5DataItem) selection.getChild(selectionIndex)).getNameProperty();
                    }

                    dataItemIdentifier.setIdentifier('[' + dataItemRefLevelName + ']');
                }

                // reference to dataItem of this level in selection
                indexMap.put(selectionIndex, dataItemIdentifier);
            }

            for (IXQEQueryNode dataItemId : indexMap.values()) {
                forClause.addChild(dataItemId);
            }
        } else {
            forClause.setSubType(V5AggregateBreakClause.SUBTYPE_BREAK_FOR_REPORT);
        }
    }

    /**
     * For each non-root level, takes whichever of the level and its scope level has the smaller
     * index, then adds that level and its parents. For example, level index 3 with scope index 2
     * uses index 2, while level index 1 with scope index 2 keeps index 1.
     */
    private Set<ILevel> getMeasureAggregateGrain(Map<IMember, List<ILevel>> measureInfo) {
        DMRMeasure measure = (DMRMeasure) measureInfo.keySet().iterator().next();
        List<ILevel> levels = measureInfo.get(measure);
        Set<ILevel> measureAggrGrain = new HashSet<ILevel>();

        // Right now, this method includes new grain for each dimension by looking each same dimensional level
        // for TM1 scope, should be all-dimension
        for (ILevel level : levels) {
            if (level.isRootLevel()) {
                continue;
            }

            ILevel scopeToLevel = getLowestLevelFromScope(measure, level);
            if (level.getIndex() <= scopeToLevel.getIndex()) {
                scopeToLevel = level;
            }
            for (ILevel parentLevel : ((DMRLevel) scopeToLevel).getParentLevelToQueryWith()) {
                measureAggrGrain.add(parentLevel);
            }
        }

        return (measureAggrGrain);
    }

    /**
     * use the aggregate rule's dimension ref to get necessary levels
     */
    public static DMRDimension getLowestDimensionInContext(DMRCube dmrCube, List<IMetadata> projColumns, IAggregateRule rule) {
        // A single mapped dimension is returned directly. Otherwise the one whose projected level
        // has the highest index wins, with the first dimension as the default. For example,
        // projected levels at indexes 2 and 4 pick the second dimension. Only the last projected
        // level seen per dimension counts.
        IDimension[] dims = DMRUtilities.getDMRDimensionsFromMFWDimensionUniqueName(rule.getDimensionRef(), dmrCube);

        // if mapped only one dimension, return it
        if (dims.length == 1) {
            return (DMRDimension) dims[0];
        }

        Map<IDimension, ILevel> levelInfo = new HashMap<IDimension, ILevel>();
        // get the projected levels
        for (int projIdx = 0; projIdx < projColumns.size(); projIdx++) {
            IMetadata projMetadata = projColumns.get(projIdx);
            if (projMetadata.getObjectType() == MetadataType.LEVEL) {
                ILevel level = (ILevel) projMetadata;
                IDimension dim = level.getDimension();
                levelInfo.put(dim, level);
            }
        }

        // find the dimension of which level from query is lower
        DMRDimension lowestDim = (DMRDimension) dims[0];
        // Starting at 0 means that a projected root level never replaces the default dimension.
        int lowestLevelIndex = 0;

        for (DMRDimension dim : (DMRDimension[]) dims) {
            ILevel level = levelInfo.get(dim);
            if (level != null) {
                int levelIndex = level.getIndex();
                if (levelIndex > lowestLevelIndex) {
                    lowestDim = dim;
                    lowestLevelIndex = levelIndex;
                }
            }
        }

        return (lowestDim);
    }

    /**
     * return the lowest scope level of a given dimension and measure
     *
     * @param dmrMeasure
     *            The given measure
     * @param levelOfDimension
     *            The given levels which is owner by the dimension
     */
    public static DMRLevel getLowestLevelFromOverrideScope(IMeasure dmrMeasure, ILevel levelOfDimension) {
        // An override is possible only for a DMRMeasure whose FM measure is a MeasureWrapper and a
        // DMRLevel with an FM level. The override index is looked up in the given level's
        // hierarchy.
        if ((dmrMeasure instanceof DMRMeasure) &&
                        (levelOfDimension instanceof DMRLevel)) {

            IMeasure m = ((DMRMeasure) dmrMeasure).getFMMeasue();
            if (!(m instanceof MeasureWrapper)) {
                return null;
            }

            MeasureWrapper mr = (MeasureWrapper) m;
            ILevel lvl = ((DMRLevel) levelOfDimension).getFMLevel();
            if (null == lvl) {
                return null;
            }

            Integer p = mr.getOverrideScope(lvl.getDimension());
            if (p != null) {
                return (DMRLevel) levelOfDimension.getHierarchy().getLevel(p.intValue());
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Fallback order: the override scope first. A missing scope then gives the root, or the lowest
     * level for "tagDimension". Next comes the scope relationship's level, remapped for shortcut
     * dimensions, then that level's wrapper in this cube, and finally the MFW target dimension's
     * scope against the measure's dimension.
     */
    public static DMRLevel getLowestLevelFromScope(IMeasure dmrMeasure, ILevel levelOfDimension) {

        // override scope has priority, !!! it may grand scope.
        DMRLevel rt = getLowestLevelFromOverrideScope(dmrMeasure, levelOfDimension);
        if (rt != null) {
            return rt;
        }

        IDimension dimension = levelOfDimension.getDimension();
        IScopeRelationship scopeRelationship = dmrMeasure.getScopeRelationship(dimension);

        // If scope is missing, scope to the root
        if (scopeRelationship == null) {
            // a tag dimension is scoped to its lowest level
            if (levelOfDimension instanceof DMRLevel && dimension.getName().equals("tagDimension")) {
                int nLevels = dimension.getLevelCount();
                return (DMRLevel) (dimension.getLevel(nLevels - 1));
            } else {
                return (DMRLevel) (dimension.getLevel(0));
            }
        }

        DMRCube theCube = (DMRCube) dimension.getCube();
        ILevel l1 = (ILevel) theCube.getWrapped(levelOfDimension);
        ILevel lowestLevel = scopeRelationship.getLowestLevel((IMeasure) theCube.getWrapped(dmrMeasure), l1);
        // For shortcut access, the level index is reapplied to the first hierarchy when the scope
        // points at another dimension.
        if (dimension.getObjectType() == MetadataType.SHORTCUT || ((DMRDimension) dimension).isAccessedViaShortcut()) {
            IDimension targetDimension = scopeRelationship.getNonMeasureDimension();
            if (!targetDimension.equals(dimension) && (lowestLevel != null)) {
                // just use the first defined hierarchy
                // is this really possible that a measure is defined scope
                // to a dimension other than its target? Should put a
                // check in Framework UI to prohibit this, as it has no
                // use in filtering or sorting a result set
                lowestLevel = (dimension.getHierarchies()).get(0).getLevel(lowestLevel.getIndex());
            }
        }

        // if no scope for this dimension was found, scope to the root
        if (null == lowestLevel) {
            // When no scope level is found in this dimension, the measure is scoped to the root.
            return (DMRLevel) (dimension.getLevel(0));
        }

        ILevel level = (ILevel) theCube.getWrapper(lowestLevel);
        if (null != level) {
            return (DMRLevel) level;
        }

        // When the level has no wrapper in this cube, scope is recomputed through the MFW target
        // dimension. Without a target, the root is used.
        IDimension mfwDimensionTarget = DMRUtilities.getMFWDimensionTarget((DMRDimension) dimension);
        if (mfwDimensionTarget == null) {
            return (DMRLevel) (dimension.getLevel(0));
        }

        scopeRelationship = mfwDimensionTarget.getScopeRelationship(DMRUtilities.getMFWDimension((DMRMeasure) dmrMeasure));

        // If scope is missing, scope to the root
        if (scopeRelationship == null) {
            return (DMRLevel) DMRUtilities.getDMRDimension(mfwDimensionTarget, (CubeWrapper) theCube.getWrapped(theCube)).getLevel(0);
        }

        level = (scopeRelationship.getLowestLevel((IMeasure) theCube.getWrapped(dmrMeasure), (ILevel) theCube.getWrapped(levelOfDimension)));
        return DMRUtilities.getDMRLevel(level, theCube);
    }

    /**
     * used by process result
     */
    public IMetadata[] getProjectedColumns() {
        // Returns a new array, so callers cannot change the column list through it.
        return this.projectedColumns.toArray(new IMetadata[projectedColumns.size()]);
    }

    public boolean isV5ToLoadMembers() {
        return this.isV5QueryToLoadmembers;
    }

    public boolean isV5QueryForDMRExternalAggregate() {
        return isV5QueryForDMRExternalAggregate;
    }

    /**
     * True only outside query-list reports, and only when the measure's allocation rule equals
     * DEFAULT.
     */
    public boolean isConstantAllocationNullPropagation(DMRMeasure measure) {
        if (this.cube.isQueryListReport()) {
            return false;
        }
        AllocationRule rule = measure.getAllocationRule();
        if ((rule != null) && (rule.compareTo(AllocationRule.DEFAULT) == 0)) {
            return true;
        }
        return false;
    }

    /**
     * A value of -1 means no node id and leaves the current value in place.
     */
    public void setXmdxNodeId(Integer xmdxTuleNodeId) {
        if (xmdxTuleNodeId.intValue() != -1) {
            this.xmdxNodeId = xmdxTuleNodeId;
        }
    }

    /**
     * Compares each referenced hierarchy's dimension with the tested one by identity. If the
     * referenced side is not a mono-hierarchy Dimension, a match by V5 unique name needs the
     * tested side to be one and uses the tested side's MFW target. Otherwise the tested side must
     * not be a Dimension, and the referenced side's target is compared.
     */
    private static boolean isHierarchyProjected(Set<IHierarchy> projectedHierarchies, IHierarchy testHierarchy) {
        IDimension testDimension = DMRUtilities.getDimension(testHierarchy);
        boolean result = false;
        for (IHierarchy itHierarchy : projectedHierarchies) {
            IDimension dimension = DMRUtilities.getDimension(itHierarchy);
            if (dimension == testDimension) {
                result = true;
                break;
            }

            boolean oneIsMono = (dimension instanceof Dimension) && "Mono hierarchy dimension".equals(dimension.getDescription());
            if (!oneIsMono) {
                oneIsMono = (testDimension instanceof Dimension) && "Mono hierarchy dimension".equals(testDimension.getDescription());
                // both can be either mfw or shortcut
                testDimension = DMRUtilities.getMFWDimensionTarget(testDimension);
            } else {
                oneIsMono = !(testDimension instanceof Dimension);
                // both can be either mfw or shortcut
                dimension = DMRUtilities.getMFWDimensionTarget(dimension);
            }

            if (oneIsMono && dimension.getV5UniqueName().equals(testDimension.getV5UniqueName())) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * True when no projected level maps to a relational column and every projected DMRMeasure is
     * manual. Other column types are ignored, so an empty projection gives true.
     */
    private boolean containsOnlyManual() {
        for (IMetadata metadata : projectedColumns) {
            if (metadata.getObjectType() == MetadataType.LEVEL) {
                if (((DMRLevel) metadata).isMappedToRelationalColumn()) {
                    return false;
                }
            } else if (metadata instanceof DMRMeasure) {
                if (!(((DMRMeasure) metadata).isManual())) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Under pushdown, works down the pushdown function stack from the top. Each function receives
     * this measure's data item name and the projected-column map before generating its expression,
     * and BottomCount also calls generateInExpression. Afterwards the stack pointer is reset and
     * the remaining aggregate entries are popped.
     */
    protected void generatePushdownExpression(IXQEQueryNode query, IXQEQueryNode selection, IXQEQueryNode groupBody,// query body start
                    PlanningEnvironment planEnv, DMRMeasure dmrMeasure, String dataItemName) {
        if (!isPushdownQuery()) {
            return;
        }

        if (mPushdownManager.peekPushdownFunction() != null) {
            while (mPushdownManager.peekPushdownFunction() != null) {
                // set parameters
                String functionName = mPushdownManager.getTopPushdownFunctionName();
                mPushdownManager.setParameter(functionName, "dataItemName", dataItemName);
                mPushdownManager.setParameter(functionName, "projectedColumnsToDataItem", projectedColumnToDataItem);

                mPushdownManager.generatePushdownV5Expression(measuresSelections, planEnv, query, selection, groupBody);

                if (mPushdownManager.isBottomCount()) {
                    // bottom count requires in expression
                    generateInExpression("BottomCount");
                }
                mPushdownManager.popPushdownFunction();
            }

            mPushdownManager.resetPushdownFunctionStackPointer();

            // pop all refs
            while (mPushdownManager.isAggregate()) {
                mPushdownManager.popPushdownFunction();
            }
        }
    }

    private void generateInExpression(String functionName) {
        ISet contexts = (ISet) mPushdownManager.getParameter(functionName, "contexts");
        if (contexts.size() <= 0) {
            return;
        }

        // Does it equals to the query planner for go's bottomCount, which added only the detail filters?
        // TODO: Does it support contexts like [Region0].[Region1], which has different levels in one hierarchy or dimension?
    }

    public void setIgnoreSlicerWhenFetchingCompleteTuple() {
        ignoreSlicerForCompleteTuple = true;
    }

    /**
     * most of time, the node has to do two things:
     * #1, copy the node from the current query, and re-bind again to the v5query
     * #2, bind to the metadata thrown away by vic model, e.g. used for the tabstream mixedDR query
     *
     * Internally it holds a copy of v5source if needed which should be removed from the prepare query
     */
    public final class ParameterContainer {
        /**
         * Null until copyV5SourceForSubQuery runs. Callers test it before rebinding copied
         * expressions.
         */
        protected IXQEQueryNode source = null;
        protected IXQEQueryNode querySet = null;
        protected XQENodeFactory nodeFactory;
        protected PlanningEnvironment planningEnv;

        public ParameterContainer(PlanningEnvironment env, XQENodeFactory f, IXQEQueryNode qs) {
            planningEnv = env;
            nodeFactory = f;
            querySet = qs;
        }

        /**
         * Copies the wrapper's V5 source into this query set and keeps it for later rebinding.
         */
        public IXQEQueryNode copyV5SourceForSubQuery(V5QuerySet srcQS) {
            this.source = MixedDMRRelUtil.copyV5SourceForSubQuery(nodeFactory, srcQS, querySet);
            return source;
        }

        /**
         * Rebinds the references in the expression against the copied source and this query set.
         */
        public void reBindReferences(IXQEQueryNode expression) {
            MixedDMRRelUtil.reBindReferences(nodeFactory, expression, source, this.querySet);
        }

    };

    /**
     * Returns null; this class builds its query set through buildV5QuerySet.
     */
    @Override
    public V5QuerySet createV5QuerySet(PlanningEnvironment planningEnv) {
        return null;
    }

    /**
     * Joins the query name and metadataName with an underscore.
     */
    @Override
    public String toString() {
        return name + '_' + this.metadataName;
    }

    /**
     * Partial results apply only when loading data rather than members, and only inside a
     * head/tail pushdown context.
     */
    private boolean useRSAPIPartialQueryResult() {
        return !isV5QueryToLoadmembers && isPushdownQuery() && mPushdownManager.isHeadTailInPushdownContext();
    }

    /**
     * Returns "minimum" when the node's governors ask for the minimum for level attributes.
     * Otherwise it returns "none", including when no governors exist.
     */
    private String getAggregateForLevelAttributes(IXQEQueryNode node) {
        boolean bUseMinForLevelAttributes = false;

        Governors governors = node.getGovernors();
        if (governors != null) {
            bUseMinForLevelAttributes = (governors.getSqlGenerationLevAttr() == Governors.SqlGenerationForAttr.MINIMUM);
        }

        if (bUseMinForLevelAttributes) {
            return MINIMUM;
        } else {
            return NONE;
        }
    }

    public void setNumberOfRowsToRetrieve(Integer nRows) {
        this.numberOfRowsToRetrieve = nRows;
    }

    /**
     * Creates the set on first use. Embedded filters on these dimensions are then skipped unless
     * they are mandatory.
     */
    public void addSkipDimensionForEmbeddedFilter(String dimUName) {
        if (null == skipEmbeddedFilterForDim) {
            skipEmbeddedFilterForDim = new HashSet<String>();
        }
        skipEmbeddedFilterForDim.add(dimUName);
    }
}
