package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5LogicalExpression;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.SQLQueryMetrics;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.AggregateTypeEnum;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.query.parameters.Parameter;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.query.parameters.RequestParameters;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Set;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.tuplelist.ITupleIterator;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPBaseCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.WorkloadLogger;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateDimensionRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateHierarchyRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateLevelRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAggregateMeasureRef;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaAttribute;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaLevel;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMdSchema;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaMeasure;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaObject;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.model.ROLAPMetaQueryItem;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.AggregationUtils;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.util.RolapV5Builder;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.incremental.IncrementManager;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderAggregateCombination;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQuery;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.V5ProviderQueryResult;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.ArrayCast;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.primitive.HashMapIntObject;
import com.norbevia.xqe.util.primitive.IteratorInt;
import com.norbevia.xqe.zipi.ZipiBridge;
import com.norbevia.xqe.zipi.ZipiContext;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.ibm.norbevia.pogo.zipi.ZipiTimer;

import java.io.StringWriter;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ROLAPQuery extends V5ProviderQuery implements IROLAPQuery {
    private static XQELogger sLogger = XQELog
            .getLogger(ServiceEnumeration.XQE,
                       "XQE",
                       ROLAPQuery.class.getSimpleName(),
                       LogLevel.TRACE);

    private static XQELogger aggrLogger = XQELog
            .getLogger(ServiceEnumeration.XQE,
                       "XQE",
                       "ROLAPQuery.AggregateStrategy",
                       LogLevel.TRACE);

    public static final String XQEQUERYNODE_BOOL_PROP_FALSE = "false";

    public static final String XQEQUERYNODE_BOOL_PROP_TRUE = "true";

    /**
     * The name of this ROLAPQuery.
     */
    private String name = null;


    /**
     * true if the ROLAPQuery selects all lowest-level attributes.
     */
    private boolean isLowestLevels = false;

    /**
     * The attributes selected by this ROLAPQuery.
     */
    private final ListMultimap<QueryTarget, ROLAPMetaAttribute> levelKeySelections;
    /**
     * The Filter for level keys.
     */
    protected HashMap<ROLAPMetaAttribute, Collection<IValue>> levelKeyFilters;

    protected Map<ROLAPMetaAttribute, String> aggrCubeLevelKeyToQueryItem;

    /**
     * This array listing can contain
     * both level keys (ROLAPMetaAttributes) and regular ROLAPMetaObjects
     * that are attributes.
     */
    private final List<ROLAPMetaObject> sortAttributes;
    /**
     * This array lists the measures being selected by this ROLAPQuery.
     */
    protected ArrayList<ROLAPMeasure> measureSelections;

    private final ROLAPMetaMdSchema metaMdSchema;

    private ArrayList<String[]> dataItemsInfo;

    private ArrayList<String[]> aggTableDataItemsInfo;

    private Map<String, String> dataItemNameToAggregateType;

    // True if this query is using an external aggregate table
    private boolean usingExternalAggregateTable = false;

    // True if result will be union of fact and aggregate table queries
    private boolean aggregateFactUnionQuery = false;

    private IMember[] outputTuple = null;

    private final ROLAPBaseCube cube;

    protected ArrayList<ROLAPCompoundKeyMapping> compoundKeyMappings = null;
    protected final ArrayList<ROLAPCompoundKeyMapping> pchCompoundKeyMappings =
            new ArrayList<ROLAPCompoundKeyMapping>();

    /**
     * The ID used for memento traces.
     */
    private final String id;

    /**
     * Analysis of the aggregate cubes considered for this query.
     */
    private AggregateAnalysisInfo aggregateInfo = null;

    public static final int IN_EXPR_SET_SIZE = 250;

    public static final String BEGIN_IN_EXPR = " in (";

    public static final String END_OR_EXPR = ") or ";

    public static final String IS_NULL_EXPR = " is NULL";

    public static final String OR_EXPR = " or ";

    public static final String AND_EXPR = " and ";

    public static final String BETWEEN_EXPR = " between ";

    public static final String PARAMETER_MARKER = "?";

    public static final String PARAMETER_NAME_PMIN = "pMin";

    public static final String PARAMETER_NAME_PMAX = "pMax";

    public static final String PARAMETER_NAME_PREFIX = "p";

    private static final int MIN_BETWEEN_ELEMENTS = 1000;

    /**
     * There are different reasons why a cube cannot be selected.
     */
    private static enum ReasonForRejection {
        MEASURE_MISMATCH,
        LEVEL_MISMATCH,
        CANT_ROLLUP_WITH_NON_ADDITIVE_MEASURE,
        AGGREGATE_SLICE_MISMATCH
    }

    /**
     * List to keep list of extra multi-level predicate filters.
     * multi-level predicate filters can be from different dimensions,
     * hence the predicates are stored per unique dimension name.
     * for multi-level predicates, store the list of string predicates.
     * each predicate in the list is a conjunction between the predicates.
     * the list is a disjunction of these predicates.
     */
    protected HashMap<String, ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>>> extraFilterList =
            null;

    /**
     * Map of levels to hierarchies. Used for aggregation across specified levels.
     */
    protected HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>> extraAggregationFilters = null;
    /**
     * Set the extra filters used for aggregation of a subset of levels.
     * @param extraAggregateFilters  - the filters to set
     */
    public void setExtraAggregateFilters(HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>> extraAggregateFilters) {
        this.extraAggregationFilters = extraAggregateFilters;
    }

    /**
     * Aggregate combination to be computed.
     */
    protected HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>> aggregationCombinationFilters = null;

    /**
     * Set the aggregation combination filters
     * @param aggregateCombinationFilters the aggregateCombinationFilters to set
     */
    public void setAggregateCombinationFilters(HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>> aggregateCombinationFilters) {
        this.aggregationCombinationFilters = aggregateCombinationFilters;
    }

    /**
     * get the aggregate combination filters
     * @return
     */
    public HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>> getAggregateCombinationFilters(){
        return aggregationCombinationFilters;
    }
    /**
     * The SQL expression for a value filter on this query.
     */
    private final List<String> valueFilterExpressions = new ArrayList<String>();

    /**
     * A list of members to be excluded from this query
     */
    private final List<IROLAPCommonMember> mExcludedMembers;

    /**
     * The aggregate member filter.
     */
    private V5ProviderAggregateCombination flAggregateMemberFilter = null;

    /**
     * The per hierarchy member list for aggregate member filter.
     */
    private List<List<IMember>> flAggregateMemberPerHierarchy = null;

    private WorkloadLogger workloadLogger = null;

    private final SQLQueryMetrics queryMetrics = new SQLQueryMetrics();

    /**
     *  Set of levels for which grouping is needed.
     */
    private HashSet<ILevel> aggregateLevels = new HashSet<ILevel>();

    /**
     * @param aggregateLevels the aggregateLevels to set
     */
    public void setAggregateLevels(HashSet<ILevel> aggregateLevels) {
        this.aggregateLevels = aggregateLevels;
    }

    /**
     * Filters used as part of join expression from dimension to fact table.
     * Eg.: usstates."COUNTRY_KEY" IN (1,2,3).
     */
    protected List<String> dimFactJoinFilters = null;

    private Integer xmdxNodeId = Integer.valueOf(0);

    /**
     * While evaluating aggregations for a list of levels should we only return
     * aggregate columns.
     */
    private boolean computeAggregationOnly;

    /**
     * While evaluating aggregations for a list of levels should we return
     * context aggregate tuples.
     */
    private boolean returnContextTuple;

    /**
     * Should the ROLAPQuery use the fact table and not any aggregate cubes.
     */
    private final boolean useFactTableOnly;

    /**
     * Does this query include the incremental filter for the query predicate
     * or it is being used for some other kind of processing.
     */
    private final boolean includeIncrementalPredicate;

    private HashSet<ROLAPMetaAttribute> levelKeyFiltersToBeParameterized = null;

    /**
     * Get the cube that this query is correlated to
     * @return
     */
    public ROLAPBaseCube getQueryCube(){
        return cube;
    }

    protected void addLevelKeyFilterToBeParameterized(ROLAPMetaAttribute levelKey) {
        if (levelKeyFiltersToBeParameterized == null) {
            levelKeyFiltersToBeParameterized = new HashSet<ROLAPMetaAttribute>();
        }
        levelKeyFiltersToBeParameterized.add(levelKey);
    }

    private boolean shouldUseParameters(ROLAPMetaAttribute levelKey) {
        if (levelKeyFiltersToBeParameterized != null) {
            return levelKeyFiltersToBeParameterized.contains(levelKey);
        }
        return false;
    }

    /**
     * Returns name to use to get the dataset from report data. If query has
     * parameter markers, its dataset is found under the name "QueryP",
     * so we need to use this name instead of the
     * real query name. Otherwise, use query name.
     * @param queryName
     * @return
     */
    private String getNameToUseInV5(String queryName) {
        // Once any level-key filter is parameterized, the dataset is published under "QueryP". The
        // lookup in tryToExecute happens after the query set is built, so it sees every
        // parameterization made during the build.
        if (levelKeyFiltersToBeParameterized != null) {
            return "QueryP";
        } else {
            return queryName;
        }
    }

    /**
     * The set of unbound parameters used by v5 query
     */
    private Parameters filterParameters = null;

    /**
     * Construct a ROLAPQuery with the given unique query name.
     *
     * @param queryName - The unique name of the ROLAPQuery to be constructed.
     * @param schema - The metadata model schema which this query passes
     * to V5 Execution Engine.
     * @param aCube - The ROLAPBaseCube on which this query is run.
     * @param computeAggOnly - only aggregate values are returned
     * @param factTableOnly - do not use aggregate cubes
     * @param includeIncrementalFilter - include the incremental filter
     */
    public ROLAPQuery(final String queryName,
            final ROLAPMetaMdSchema schema,
            final ROLAPBaseCube aCube,
            final boolean computeAggOnly,
            final boolean factTableOnly,
            final boolean includeIncrementalFilter) {
        name = queryName;
        metaMdSchema = schema;
        cube = aCube;
        computeAggregationOnly = computeAggOnly;
        useFactTableOnly = factTableOnly;
        // The incremental predicate is kept only when the cube's increment manager has incremental
        // updates enabled.
        this.includeIncrementalPredicate =
        includeIncrementalFilter &&
        cube.getIncrementManagerInContext().isIncrementalUpdatesEnabled();
        levelKeySelections =
        (ListMultimap<QueryTarget, ROLAPMetaAttribute>)(ListMultimap<?, ?>)ArrayListMultimap.create();
        levelKeyFilters = new LinkedHashMap<ROLAPMetaAttribute, Collection<IValue>>();
        extraFilterList = new HashMap<String, ArrayList<Map<ROLAPMetaAttribute,HashSet<IValue>>>>();
        sortAttributes = new ArrayList<ROLAPMetaObject>();
        measureSelections = new ArrayList<ROLAPMeasure>();
        dimFactJoinFilters = new ArrayList<String>();
        this.mExcludedMembers = new ArrayList<IROLAPCommonMember>();
        // A fresh UID keeps memento traces and workload log entries apart between query instances.
        id = new UID().toString();
        if (this.cube.getWorkloadLogger().isLoggingQueries()) {
            this.workloadLogger = this.cube.getWorkloadLogger();
        }
    }

    public ROLAPQuery(final String queryName,
            final ROLAPMetaMdSchema schema,
            final ROLAPBaseCube aCube,
            final boolean computeAggOnly){
        this (queryName, schema, aCube, computeAggOnly, false, true);
    }

    /**
     * Are we only interseted in aggregea values for the levels of the query
     * @return true if only aggregate values need to be returned
     */
    public boolean isComputeAggregationOnly() {
        return computeAggregationOnly;
    }

    /**
     * Set the computeAggregate property
     * @param value
     */
    public void setComputeAggregationOnly(boolean value){
        this.computeAggregationOnly = value;
    }

    /**
     * The caller needs an answer set for all the attributes in
     * addition to the aggregation value for the meausres
     * @param value: set to true if the output should have the tuple along
     * with the measures
     */
    public void setReturnContextTuple(boolean value) {
        returnContextTuple = value;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The query ID is used for memento traces.
     *
     * @return RolapQuery ID
     */
    public String getID() {
        return id;
    }

    @Override
    public List<ROLAPMetaAttribute> getAttributeSelections(final QueryTarget target) {
        // Returns the COMMON selections together with those of the given target.
        List<ROLAPMetaAttribute> combinedAttributesForTarget =
                levelKeySelections.get(QueryTarget.COMMON);
        if (target != QueryTarget.COMMON) {
            combinedAttributesForTarget =
                    new ArrayList<ROLAPMetaAttribute>(combinedAttributesForTarget);
            combinedAttributesForTarget.addAll(levelKeySelections.get(target));
        }
        return combinedAttributesForTarget;
    }

    @Override
    public int addAttributeAvoidingDuplicates(final ROLAPMetaAttribute metaAttribute,
                                              final QueryTarget target) {
        return metaAttribute.addAttributeAvoidingDuplicates(this, target);
    }

    @Override
    public void addSortAttribute(final ROLAPMetaObject attribute) {
        if (!sortAttributes.contains(attribute)) {
            sortAttributes.add(attribute);
        }
    }

    /**
     * Adds a measure to be returned as part of the ROLAPQuery.
     *
     * @param measure - The measure added to this ROLAPQuery.
     */
    public void addMeasure(final ROLAPMeasure measure) {
        measureSelections.add(measure);
    }

    public ArrayList<ROLAPMeasure> getMeasureSelection() {
        return measureSelections;
    }

    @Override
    public int getMeasuresOffset() {
        // Measures follow all COMMON attribute columns in each result row.
        return getAttributeCount();
    }

    public void setDataItemInfo(final ArrayList<String[]> dataitems, boolean forAggregateTable) {
        if (forAggregateTable) {
            this.aggTableDataItemsInfo = dataitems;
        } else {
            this.dataItemsInfo = dataitems;
        }
    }

    public ArrayList<String[]> getDataItemInfo(boolean forAggregateTable) {
        if (forAggregateTable) {
            return this.aggTableDataItemsInfo;
        } else {
            return this.dataItemsInfo;
        }
    }

    @Override
    public IROLAPQueryResultIterator execute() {
        V5ProviderQueryResult result = execute(null);
        return result == null ? null : result.getProviderQueryResultIter();
    }

    @Override
    public V5ProviderQueryResult execute(final ExecutionEnvironment execEnv) {
        // The timer is stopped in every outcome. It may be null, in which case nothing is timed.
        ZipiTimer zipiTimer =
            ZipiBridge.startTimer("DCDataQuery",
                                  ZipiContext.getQRDName());
        try {
            return tryToExecute(execEnv);
        } finally {
            if (zipiTimer != null) {
                zipiTimer.stop();
            }
        }
    }

    private V5ProviderQueryResult tryToExecute(final ExecutionEnvironment execEnv) {
        ROLAPLog.logOpStart(LogLevel.INFO,
                            "ROLAPQuery.Performance",
                            "Started data query.");
        try {
            QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
            envHelper.setInternalUse(false);
            envHelper.setUpEnvironment(false);

            ExecutionEnvironment newExecEnv =
                                 envHelper.getExecutionEnvironment();
            RequestEnvironment newReqEnv =
                                 envHelper.getRequestEnvironment();
            MultiRequestContext context = newExecEnv.getMultiRequestContext();
            RequestParameters origParams = context.getRequestParameters();
            // The shared request parameters are cleared for this internal query and restored in
            // the finally block. The caller's parameters therefore never leak into this query, and
            // are never lost if it fails.
            context.clearRequestParameters();
            try {
                long executionStartTime = 0;
                if (this.workloadLogger != null) {
                    // log starting time of query execution
                    executionStartTime = System.currentTimeMillis();
                }
                setupRequestEnvironment(newReqEnv);
                RolapV5Builder.setupConnectionElement(newExecEnv);
                PlanningEnvironment planEnv =
                    QueryPlanner.setupEnvironment(newReqEnv);
                planEnv.setMetdataConnection(this.getMetadataConnection());
                V5QuerySet querySet = createV5QuerySet(planEnv);
                logAggregateInfo(planEnv.getRequestEnvironment().getReportName());
                if (querySet != null) {
                    if (this.workloadLogger != null) {
                        logWorkloadInfo(newReqEnv);
                    }
                    PlannedV5QuerySet plannedQuerySet = planQuerySet(planEnv, querySet);
                    RSAPIDataset dataset =
                                 RolapQueryHelper.getDataset(getNameToUseInV5(name),
                                                             plannedQuerySet);
                    V5ProviderQueryResult queryResult = null;
                    if (dataset != null) {
                        queryResult =
                        new V5ProviderQueryResult(ROLAPQueryResultIteratorFactory
                                                    .getIterator(dataset,
                                                                 newExecEnv));
                    }

                    // do not cache the plan if there are unresolved parameters,
                    // parameters with null or nil values, or optional parameters
                    Parameters parameters = newReqEnv.getRequestParameters();
                    // A plan is cached only when all of its parameters are resolved, non-null and
                    // required. A cached plan tied to such parameter values could otherwise be
                    // reused for a request they do not fit.
                    boolean hasUnresolvedParameters = parameters.getUnresolvedParameters().size() > 0;
                    if (!(hasUnresolvedParameters
                        || parameters.containsParameterWithNullOrNilValue()
                        || parameters.hasOptionalParameter())){
                        // Store it so the same plan tree can be cached and reused, if needed..
                        QueryEngine.getInstance()
                                   .getCacheManager()
                                   .storePlanTree(plannedQuerySet, newReqEnv, planEnv.getMetadataConnection());
                    }
                    if (this.workloadLogger != null) {
                        // log time required to execute the query in the datasource
                        long executionTime = System.currentTimeMillis() - executionStartTime;
                        this.workloadLogger.logQueryExecutionTime(newReqEnv, this.id, executionTime);
                    }
                    // A null return means either that no query set could be built, for example
                    // because no measure is usable, or that no dataset was found under the
                    // expected name.
                    if (null != dataset) {
                        return queryResult;
                    }
                }
                return null;
            } finally {
                envHelper.tearDownEnvironment();
                context.setRequestParameters(origParams);
            }
        } finally {
            ROLAPLog.logOpEnd(LogLevel.INFO,
                              "ROLAPQuery.Performance",
                              "Finished data query.");
        }
    }

    private PlannedV5QuerySet planQuerySet(PlanningEnvironment planEnv,
                                           V5QuerySet querySet) {
        ZipiTimer zipiTimer =
            ZipiBridge.startTimer("DCPlanningQuerySet",
                                  ZipiContext.getQRDName());
        try {
            return tryToPlanQuerySet(planEnv, querySet);
        } finally {
            if (zipiTimer != null) {
                zipiTimer.stop();
            }
        }
    }

    private PlannedV5QuerySet tryToPlanQuerySet(PlanningEnvironment planEnv,
                                 V5QuerySet querySet) {
        ROLAPLog.logOpStart(LogLevel.INFO,
            "ROLAPQuery.Performance", "Started planning querySet.");
        PlannedV5QuerySet plannedQuerySet;
        try {
            plannedQuerySet =
                QueryPlanner.getInstance()
                            .planQueryAllowPlanReuse(querySet, planEnv);
        } finally {
            ROLAPLog.logOpEnd(LogLevel.INFO,
                "ROLAPQuery.Performance", "Finished planning querySet.");
        }
        return plannedQuerySet;
    }

    /**
     * Counts one aggregate-table hit out of one access when a cube was chosen, and zero hits
     * otherwise. Nothing is counted when no aggregate cubes exist.
     */
    private void logAggregateInfo(String reportName) {
        if(this.aggregateInfo != null){
            if(this.aggregateInfo.selectedAggregate != null){
                cube.getMetrics().recordAggrTableAccess (1L, 1L);
            }else{
                cube.getMetrics().recordAggrTableAccess (0L, 1L);
            }
            if (aggrLogger.isOn()) {
                this.aggregateInfo.setV5ReportName(reportName);
                aggrLogger.log(this.aggregateInfo.getAggregateAnalysisAsXML());
            }
        }
    }

    private void logWorkloadInfo(RequestEnvironment newReqEnv) {
        HashMap<ROLAPLevel, HashSet<IROLAPCommonMember>> levelMemberMap =
            new HashMap<ROLAPLevel, HashSet<IROLAPCommonMember>>();

        // Include levels involved in slice filters; their members are not logged.
        if (this.compoundKeyMappings != null) {
            for (ROLAPCompoundKeyMapping keyMapping : this.compoundKeyMappings) {
                levelMemberMap.put(keyMapping.getLevel(),
                                   new HashSet<IROLAPCommonMember>(0));
            }
        }
        
        // In aggregation-only mode, the levels of the aggregation filters are also logged without
        // members.
        if (this.computeAggregationOnly) {
            ArrayList<ROLAPLevel> levels = new ArrayList<ROLAPLevel>();
            ROLAPLevel[] levelsArray = null;
            // Grab all levels of Aggregate filters in extraAggregationFilters
            levelsArray = getLevels(this.extraAggregationFilters);
            if (levelsArray != null) {
                levels.addAll(Arrays.asList(levelsArray));
            }
            // Grab all levels of Aggregate combination filters in
            // aggregationCombinationFilters
            levelsArray = getLevels(this.aggregationCombinationFilters);
            if (levelsArray != null) {
                levels.addAll(Arrays.asList(levelsArray));
            }

            for (ROLAPLevel level : levels) {
                if (!levelMemberMap.containsKey(level)) {
                    levelMemberMap.put(level, new HashSet<IROLAPCommonMember>(0));
                }
            }
        }

        if (this.usingExternalAggregateTable) {
            String aggregateName = null;
            if (null != this.aggregateInfo
                    && this.aggregateInfo.selectedAggregate != null) {
                aggregateName = this.aggregateInfo.selectedAggregate.getName();
            }
            this.workloadLogger
                .logQueryAgainstDatabaseAggregateTable(newReqEnv, aggregateName, this.id,
                        this.measureSelections, levelMemberMap);
        } else {
            this.workloadLogger.logQueryAgainstDatabase(newReqEnv,
                    this.id, this.measureSelections, levelMemberMap);
        }
    }


    @Override
    public V5QuerySet createV5QuerySet(final PlanningEnvironment planEnv) {
        RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
        XQETrace trace = planEnv.getTrace();

        // The query-trace bit is saved and removed while the tree is built, then put back only if
        // it was set before.
        boolean loggingOn = (trace.getTraceLevel() & 0x100) != 0;
        trace.removeTraceLevel(256);
        MetricsService.startCollectingMetric(reqEnv,
                                             "v5QueryToBinaryTree");
        V5QuerySet v5QuerySet = null;

        generateDataItems();
        if (getDataItemInfo(usingExternalAggregateTable) != null) {
            if (aggregateFactUnionQuery) {
                v5QuerySet = buildV5QuerySetAggrNrt(planEnv);
            } else {
                v5QuerySet = buildV5QuerySet(planEnv);
            }

            if (sLogger.isOn()) {
                String msg =
                    String.format("Built V5QuerySet for query %s: \n%s",
                                  this.name, v5QuerySet.dumpToString());
                sLogger.log(msg);
            }

            // Parameters collected while building filters become the request parameters, so the
            // planner can bind the "?p1?"-style markers.
            if (this.filterParameters != null) {
                planEnv.getRequestEnvironment().setRequestParameters(
                                                this.filterParameters);
            }
            planEnv.setRoot(v5QuerySet);
        }

        MetricsService.endCollectingMetric(reqEnv,
                                           "v5QueryToBinaryTree");
        if (loggingOn) {
            // Restore query tracing if it was turned on to begin with.
            trace.addTraceLevel(256);
        }
        // Building is complete, so the planner's modified-tree flag is reset.
        planEnv.resetTreeHasBeenModified(); // done modifying tree
        return v5QuerySet;
    }

    /**
     * Build a V5QuerySet that queries the external aggregate table and the fact table and union the results
     * @param planEnv
     * @return
     */
    public V5QuerySet buildV5QuerySetAggrNrt(PlanningEnvironment planEnv){
        XQENodeFactory nodeFactory = planEnv.getNodeFactory();

        if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.INFO)) {
            ROLAPLog.log("ROLAPQuery.Performance",
                         "Executing aggregate query \"" +
                         this.name +
                         "\" as a union of fact and aggregate table queries.");
        }

        String modelPath = this.metaMdSchema.getCommonCubeModel().getModelPath();
        V5QuerySet v5QuerySet = RolapV5Builder.addNewV5QuerySetToPlanner(planEnv, modelPath, nodeFactory);

        // build v5 query that queries the aggregate table
        String v5QueryName = getNameToUseInV5 (this.name) + "_agg";
        V5Query query1 = buildBasicQueryNode (planEnv, nodeFactory, v5QuerySet,
                v5QueryName, null, QueryTarget.AGG_TABLE, false);

        // The aggregate column map is hidden while the fact query is built, so fact filters use
        // fact columns. It is put back at the end because the aggregate query was already built
        // with it.
        Map<ROLAPMetaAttribute, String> tmpAggrMap = this.aggrCubeLevelKeyToQueryItem;
        this.aggrCubeLevelKeyToQueryItem = null;

        // build v5 query that queries the fact table
        v5QueryName = getNameToUseInV5 (this.name) + "_fact";
        V5Query query2 = buildBasicQueryNode(planEnv, nodeFactory, v5QuerySet, v5QueryName,
                null, QueryTarget.FACT_TABLE, false);

        // add the incremental predicate to the fact table query
        String expression = this.cube.getIncrementManagerInContext().getFactQueryFilterExpression(true);
        RolapV5Builder.addDetailFilterForStringExpression(nodeFactory, query2, expression);

        // build union query
        IXQEQueryNode queries[] = new IXQEQueryNode[]{query1, query2};
        String unionQueryName = RolapV5Builder.getUnionQueryName(queries);
        // build union groupBody
        IXQEQueryNode groupBody = RolapV5Builder.addGroupBodyNode(nodeFactory, unionQueryName);
        // The union projects the fact query's data items. Their names match the aggregate query's
        // because both come from the same selections.
        List<IXQEQueryNode> dataItemsToProject = query2.getDescendantsOfTypeOrdered (V5NodeTypeEnum.DATAITEM, false);
        V5Query unionQuery =
            (V5Query) RolapV5Builder.addUnionQueryNode(nodeFactory, v5QuerySet, true,
                    dataItemsToProject, dataItemNameToAggregateType, groupBody, queries);
        // The node id is attached only when it is positive and tracing is enabled. The default 0
        // and the ignored -1 leave nodes unmarked.
        if (this.xmdxNodeId.intValue() > 0 &&
             isTraceEnabled(planEnv)) {
            unionQuery.setPropertyValue ("xmdxNodeId", this.xmdxNodeId);
        }
        IXQEQueryNode selection = unionQuery.getFirstDescendantOfTypeOrdered (V5NodeTypeEnum.SELECTION, false);
        addPostAggregationFiltersToV5Query (planEnv, nodeFactory, unionQuery, selection, groupBody);
        RolapV5Builder.buildAndInsertQRD(nodeFactory, v5QuerySet, unionQueryName, groupBody);

        this.aggrCubeLevelKeyToQueryItem = tmpAggrMap;
        return v5QuerySet;
    }

    /**
     * Build a V5QuerySet that queries the fact table or the external aggregate table
     * @param planEnv
     * @return
     */
    @Override
    public V5QuerySet buildV5QuerySet(PlanningEnvironment planEnv){
        XQENodeFactory nodeFactory = planEnv.getNodeFactory();

        String modelPath = this.metaMdSchema.getCommonCubeModel().getModelPath();
        V5QuerySet v5QuerySet = RolapV5Builder.addNewV5QuerySetToPlanner(planEnv, modelPath, nodeFactory);

        String v5QueryName = getNameToUseInV5 (this.name);
        IXQEQueryNode groupBody = RolapV5Builder.addGroupBodyNode(nodeFactory, v5QueryName);

        QueryTarget target = QueryTarget.FACT_TABLE;
        if (usingExternalAggregateTable) {
            target = QueryTarget.AGG_TABLE;
        }

        V5Query query = buildBasicQueryNode (planEnv, nodeFactory, v5QuerySet, v5QueryName,
                groupBody, target, true);

        // The incremental filter on the fact table is only added when the
        // aggregate table is not used and the incremental predicate is included.
        if (!usingExternalAggregateTable && includeIncrementalPredicate
                && (cube.getIncrementManagerInContext() != null)) {
            String expression =
                cube.getIncrementManagerInContext().getFactQueryFilterExpression(false);
            if (expression != null) {
                RolapV5Builder.addDetailFilterForStringExpression(nodeFactory, query,
                        expression);
            }
       }

        RolapV5Builder.buildAndInsertQRD(nodeFactory, v5QuerySet, v5QueryName, groupBody);
        return v5QuerySet;
    }

    /**
     * buld the basic query node for a data item of an fact, aggr table data request
     * @param planEnv
     * @param nodeFactory
     * @param v5QuerySet
     * @param v5QueryName
     * @param groupBody
     * @param target
     * @param includePostAggregationFilters
     * @return
     */
    public V5Query buildBasicQueryNode(PlanningEnvironment planEnv,
            XQENodeFactory nodeFactory, V5QuerySet v5QuerySet,
            String v5QueryName, IXQEQueryNode groupBody, QueryTarget target, boolean includePostAggregationFilters){
        V5Query query = RolapV5Builder.addQueryNode(nodeFactory, v5QuerySet, v5QueryName);
        IXQEQueryNode selection = RolapV5Builder.addSelectionNode(nodeFactory, query, true);
        RolapV5Builder.addRelationalSourceNode(nodeFactory, query);

        if (xmdxNodeId.intValue() > 0 &&
                isTraceEnabled(planEnv)) {
            query.setPropertyValue ("xmdxNodeId", xmdxNodeId);
         }

        // Data items come from the aggregate-table list or the fact list, depending on the target.
        boolean aggTable = target == QueryTarget.AGG_TABLE;
        addDataItemsToV5Query(planEnv, nodeFactory,
                selection, groupBody, getDataItemInfo(aggTable), target);
        addPreAggregationFiltersToV5Query(nodeFactory, query,
                selection, groupBody, target);

        if(includePostAggregationFilters){
            addPostAggregationFiltersToV5Query (planEnv, nodeFactory, query, selection, groupBody);
        }

        return query;
    }
    /**
     * Data items are laid out with level-key attributes first and measures from getMeasuresOffset
     * on. Item i at or past that offset is measure i - offset. This holds because
     * generateDataItems removes a dropped measure from measureSelections and from the items
     * together.
     */
    private void addDataItemsToV5Query(PlanningEnvironment planEnv,
            XQENodeFactory nodeFactory, IXQEQueryNode selection, IXQEQueryNode groupBody,
            ArrayList<String[]> dataItems, QueryTarget target) {
        // Create dataItemRef and expressions
        int measuresOffset = getMeasuresOffset();
        for (int i = 0; i < dataItems.size(); i++) {
            String[] info = dataItems.get(i);
            IXQEQueryNode dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            dataItem.setPropertyValue("name", info[0]);

            // Use the default aggregate of the data item, if given
            if (info.length > 2) {
                dataItem.setPropertyValue("aggregate", info[2]);
            }
            selection.addChild(dataItem);

            // Any semi-aggregate calculated measures need to be manually aggregated
            boolean isSemiAggregateMeasure = false;
            // Semi-aggregate measures get an explicit aggregate expression instead of the plain
            // query item, but not against an aggregate table, whose columns are already
            // aggregated.
            if (i >= measuresOffset &&
                measureSelections.size() > 0 &&
                !usingExternalAggregateTable) {
                ROLAPMeasure measure = measureSelections.get(i - measuresOffset);
                isSemiAggregateMeasure = measure.isSemiAggregate();
                if (isSemiAggregateMeasure) {
                    V5ValueSummaryFunction aggrExpression =
                            AggregationUtils.buildAggregateExpression(planEnv, selection,
                                    dataItem, getAttributeSelections(target),
                                    measure);
                    dataItem.addChild(aggrExpression);
                }
            }

            if (!isSemiAggregateMeasure) {
                IXQEQueryNode expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
                expression.setPropertyValue("expression", info[1]);
                dataItem.addChild(expression);
            }

            // In order to be able to separate levels from measures in v5, we need to include
            // level in a grouping statement.
            if (!computeAggregationOnly ||
                i >= measuresOffset ||
                returnContextTuple) {
                // groupBody is null for the branches of a union query. Grouping for those is done
                // on the union instead.
                if (groupBody != null) {
                    IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                    dataItemRef.setPropertyValue("refDataItem", info[0]);
                    groupBody.addChild(dataItemRef);
                }
            }

        }
    }

    /**
     * add the pre-aggregation filters to the query
     * @param nodeFactory
     * @param query
     * @param selection
     * @param groupBody
     * @param target
     */
    private void addPreAggregationFiltersToV5Query (XQENodeFactory nodeFactory, V5Query query,
                                      IXQEQueryNode selection, IXQEQueryNode groupBody, QueryTarget target) {

        // Create WHERE clause with filters
        for (Map.Entry<ROLAPMetaAttribute, Collection<IValue>> entry :
            levelKeyFilters.entrySet()) {
            final ROLAPMetaAttribute levelKey = entry.getKey();
            final Collection<IValue> levelKeyValues = entry.getValue();
            RolapV5Builder.addDetailFilterForStringExpression(
                               nodeFactory,
                               query,
                               getFilterString(levelKey, levelKeyValues, false));
        }

        // We only change from OR to BETWEEN statements for PchCompoundKeyMappings
        ListMultimap<ROLAPMetaAttribute, IValue> combinedPchFilters
                = (ListMultimap<ROLAPMetaAttribute, IValue>) (ListMultimap<?, ?>)
                ArrayListMultimap.create();

        // Key filters from all parent-child mappings are merged per attribute. Each attribute then
        // gets one filter built from all of its values.
        for(ROLAPCompoundKeyMapping pchMap : pchCompoundKeyMappings) {
            Map<ROLAPMetaAttribute, Collection<IValue>> filters =
                    pchMap.getPchLevelKeyFilters(target);
            for(Map.Entry<ROLAPMetaAttribute, Collection<IValue>> filter
                    : filters.entrySet()) {
                combinedPchFilters.putAll(filter.getKey(), filter.getValue());
            }
        }

        // BETWEEN is allowed for parent-child key filters only when more than one compound key
        // mapping exists and no level key attributes are selected.
        final boolean allowBetweenClause = compoundKeyMappings != null
                && compoundKeyMappings.size() > 1
                && (levelKeySelections == null || levelKeySelections.size() == 0);
        for (Map.Entry<ROLAPMetaAttribute, Collection<IValue>> entry :
                combinedPchFilters.asMap().entrySet()) {
            final ROLAPMetaAttribute levelKey = entry.getKey();
            final Collection<IValue> levelKeyValues = entry.getValue();
            // These filters are always parameterized. Marking them here also makes
            // getNameToUseInV5 answer "QueryP" from now on.
            addLevelKeyFilterToBeParameterized (levelKey);
            RolapV5Builder.addDetailFilterForStringExpression(
                           nodeFactory,
                           query,
                           getFilterString(levelKey, levelKeyValues, allowBetweenClause));
        }

        /* add multi-level predicate filters */
        addMultilevelPredicateFilters(nodeFactory, query);

        /* add filters for averages of averages */
        generateFLFilters (query, nodeFactory);

        addMemberExclusionDetailFilters(nodeFactory, query);
        if (computeAggregationOnly) {
            if (this.extraAggregationFilters != null) {
                IteratorInt hierIt = this.extraAggregationFilters.keySetIterator();
                while (hierIt.hasNext()) {
                    int hierNdx = hierIt.next();
                    ArrayList<ROLAPCompoundKeyMapping> aggCKMs =
                            this.extraAggregationFilters.get(hierNdx);
                    if (!usingExternalAggregateTable) {
                        // For recursive hierarchies, the first requested member's descendants are
                        // added as extra selections. The filter then covers that member's whole
                        // subtree. Only the first member is expanded, and not against an aggregate
                        // table.
                        for (ROLAPCompoundKeyMapping aggCKM : aggCKMs) {
                            ROLAPLevel level = aggCKM.getLevel();
                            if (level != null && level.hasRecursiveHierarchy()) {
                                IROLAPCommonMember parentMember;
                                Iterator<IROLAPCommonMember> it =
                                        aggCKM.getRequestedMembers().iterator();
                                if (it.hasNext()) {
                                    parentMember = it.next();
                                    HashSet<IMember> mbrSet =
                                            new HashSet<IMember>(
                                                ((IMemberCubics)parentMember).getDescendants());
                                    Iterator<IMember> descIt = mbrSet.iterator();
                                    while (descIt.hasNext()) {
                                        IROLAPCommonMember descendantMember =
                                                (IROLAPCommonMember) descIt.next();
                                        aggCKM.addMemberSelection((IMember) descendantMember);
                                    }
                                }
                            }
                        }
                    }
                    // When tuple filters are present they replace the per-hierarchy detail
                    // filters. They are applied once, at the end, as one OR of tuples.
                    if (tupleFiltersExpressions == null) {
                        addAggregateDetailFilters(nodeFactory, query, aggCKMs);
                        if (returnContextTuple) {
                            addAggregateCombinationSelections(nodeFactory, selection, null, aggCKMs);
                        }
                    }
                }
            }
            
            if (this.aggregationCombinationFilters != null) {
                IteratorInt hierIt = this.aggregationCombinationFilters.keySetIterator();
                while (hierIt.hasNext()) {
                    int hierNdx = hierIt.next();
                    ArrayList<ROLAPCompoundKeyMapping> aggMembers =
                            this.aggregationCombinationFilters.get(hierNdx);
                    if (tupleFiltersExpressions == null){
                        addAggregateDetailFilters(nodeFactory, query, aggMembers);
                    }
                    // Combination columns are projected and grouped even when tuple filters
                    // replace the detail filters.
                    addAggregateCombinationSelections(nodeFactory, selection,
                            groupBody, aggMembers);
                }
            }
            
            if (tupleFiltersExpressions != null) {
                generateTupleBasedFilters (query, nodeFactory);
            }
        }

        // if the aggregate table is used, then do not add the dimension to
        // fact join filters
        if (!usingExternalAggregateTable) {
            for (String filterExpression : dimFactJoinFilters) {
                query.addChild (getDetailFilterForExpression(nodeFactory, filterExpression));
            }
        }
    }

    /**
     * add the post aggregation filters
     * @param planEnv
     * @param nodeFactory
     * @param query
     * @param selection
     * @param groupBody
     */
    private void addPostAggregationFiltersToV5Query(PlanningEnvironment planEnv,
            XQENodeFactory nodeFactory, V5Query query, IXQEQueryNode selection,
            IXQEQueryNode groupBody){
        // Pushdown expressions and user value filters are added after the pre-aggregation filters.
        // In a union query they go on the union rather than on each branch.
        if (isPushdownQuery()) {
            mPushdownManager.generatePushdownV5Expression(CollectionCast
                    .upcast(this.measureSelections, IMember.class),
                    planEnv, query, selection, groupBody);
        }
        // Finally, add the user-defined filter expression
        for (String expression : valueFilterExpressions) {
            RolapV5Builder.addDetailFilterForStringExpression (nodeFactory, query, expression);
        }

    }

    /**
     * Add the multi-level predicate filters to the query.
     * @param nodeFactory
     * @param query
     */
    private void addMultilevelPredicateFilters(XQENodeFactory nodeFactory, V5Query query) {
        // Each dimension gets one detail filter: an OR of predicates, each of which ANDs one IN
        // list per level key. Example: [{k1:{1}}, {k1:{2}, k2:{a}}] becomes (k1 in (1)) or ((k1 in
        // (2)) and (k2 in ('a'))).
        Iterator<String> it = this.extraFilterList.keySet().iterator();
        while (it.hasNext()) {
            // get the predicate string for the dim
            String dim = it.next();
            ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>> predicatelist =
                    this.extraFilterList.get(dim);
            // for each multi-level predicate, create a detail filter.
            V5DetailFilter detailFilter = (V5DetailFilter)
                    nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
            detailFilter.setPostAutoAggregation(false);
            query.addChild(detailFilter);
            // for multiple multilevel predicates ored together they must
            // be wrapped in a single V5DetailFilterNode
            List<IXQEQueryNode> oredExpressions = new ArrayList<IXQEQueryNode>();
            for (int i = 0; i < predicatelist.size(); i++) {
                Map<ROLAPMetaAttribute, HashSet<IValue>> predicateMap = predicatelist.get(i);
                // and if more than one predicate
                List<IXQEQueryNode> andedExpressions = new ArrayList<IXQEQueryNode>();
                Iterator<ROLAPMetaAttribute> pit = predicateMap.keySet().iterator();
                while (pit.hasNext()) {
                    ROLAPMetaAttribute levelKey = pit.next();
                    Collection<IValue> levelKeyValues = predicateMap.get(levelKey);
                    IXQEQueryNode filterExpression =
                            nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
                    filterExpression.setPropertyValue("expression",
                                                      getFilterString(levelKey,
                                                               levelKeyValues,
                                                               false));
                    andedExpressions.add(filterExpression);
                }
                // and the expressions in a group
                IXQEQueryNode filterExpression = getAndExpression(nodeFactory, andedExpressions);
                // and the or the expressions together
                oredExpressions.add(filterExpression);
            }
            // or together all the predicates
            IXQEQueryNode filterExpression = getOrExpression(nodeFactory, oredExpressions);
            detailFilter.addChild(filterExpression);
        }
    }

    private void addMemberExclusionDetailFilters(XQENodeFactory nodeFactory,
                                                 IXQEQueryNode query) {
        // Now, we need to add the excluded set as well
            if (!this.mExcludedMembers.isEmpty()){
                ArrayList<ROLAPCompoundKeyMapping> memberMaps =
                    new ArrayList<ROLAPCompoundKeyMapping>(this.mExcludedMembers.size());

                for (IROLAPCommonMember mem : this.mExcludedMembers){
                    ROLAPCompoundKeyMapping map = new ROLAPCompoundKeyMapping(true);
                    map.addMemberSelection((IMember) mem);
                    memberMaps.add(map);
                }

                IXQEQueryNode expr =
                    createNonOverfetchingLevelKeyExpression(nodeFactory,
                                                                 memberMaps);
                expr = getNotExpression(nodeFactory, expr);
                V5DetailFilter dtf = createDetailFilter(nodeFactory, expr);

                query.addChild(dtf);
            }
    }

    /**
     * add the aggregate combination selection list
     * @param nodeFactory
     * @param selection
     * @param groupBody
     * @param aggMembers
     */
    private void addAggregateCombinationSelections (XQENodeFactory nodeFactory, IXQEQueryNode selection,
                                                    IXQEQueryNode groupBody, ArrayList<ROLAPCompoundKeyMapping> aggMembers){
        // append the dimensions to the aggregate list
        for (int i=0; i < aggMembers.get(0).mProjectedColumns.size(); i++){
            final ROLAPMetaAttribute levelKey = aggMembers.get(0).mProjectedColumns.get(i);
            final String levelKeyName = levelKey.getName();
            IXQEQueryNode dataItem =
                            nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                        dataItem.setPropertyValue("name", levelKeyName);

                        String column = null;
                        if (aggrCubeLevelKeyToQueryItem != null) {
                            column = this.aggrCubeLevelKeyToQueryItem.get(levelKey);
                        }
                        if (column == null) {
                            column = levelKey.getQueryItem();
                        }
                        IXQEQueryNode expression =
                            nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
                        expression.setPropertyValue("expression", column);
                        dataItem.addChild(expression);
                        selection.addChild(dataItem);
                        if (groupBody != null) {
                            IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                            dataItemRef.setPropertyValue("refDataItem",
                                    levelKeyName);
                            groupBody.addChild(dataItemRef);
                        }
        }


    }

    /**
     * Add a detail filter for aggregate queries
     * @param nodeFactory
     * @param query
     * @param aggCKMs
     */
    private void addAggregateDetailFilters(XQENodeFactory nodeFactory,
                                         IXQEQueryNode query, ArrayList<ROLAPCompoundKeyMapping> aggCKMs){
        IXQEQueryNode orExpression =
            createNonOverfetchingLevelKeyExpression(nodeFactory, aggCKMs);
        V5DetailFilter detailFilter =
            createDetailFilter(nodeFactory, orExpression);
            query.addChild(detailFilter);
    }

    /**
     * generates non-overfetching expressions for all level keys of
     * all levels in all mappings of the given list
     *
     * it assumes that for each level all level keys are involved, i.e.
     * size of allKeyValues[] == number(!) of level keys (<=> number of
     * HashSets must be >= number of keyColumnItems)
     *
     * @param memberCKMs ArrayList<ROLAPCompoundKeyMapping>: all mappings of a level
     * @return IXQEQueryNode: the expression
     */
    private IXQEQueryNode createNonOverfetchingLevelKeyExpression(
                                    XQENodeFactory nodeFactory,
                                    ArrayList<ROLAPCompoundKeyMapping> memberCKMs){
        List<IXQEQueryNode> andExpressions = new ArrayList<IXQEQueryNode>();
        ROLAPLevel level = null;
        List<ROLAPMetaAttribute> projectedColumns = null;

        // Builds one OR of AND groups, where each group is a conjunction of IN lists over the
        // projected key columns. Each pass handles the level of the first remaining mapping and
        // defers mappings of other levels to the next pass, so every level gets its own groups.
        // The list must not be empty, and each member's key array must be as long as that level's
        // projected columns.
        ArrayList<ROLAPCompoundKeyMapping> nextMemberCKMs = memberCKMs;
        // we need to do this loop as long as we encounter mappings of different levels
        while (!nextMemberCKMs.isEmpty()) {
            memberCKMs = nextMemberCKMs;
            level = memberCKMs.get(0).getLevel();
            projectedColumns = memberCKMs.get(0).mProjectedColumns;

            // We will prepare again for processing the next mapping in the list.
            nextMemberCKMs = new ArrayList<ROLAPCompoundKeyMapping>();
            // Holds one value set per key column of the current level. The sets are emptied
            // whenever a group is closed.
            HashSet<IValue>[] keyValues = (HashSet<IValue>[])ArrayCast.uncheckedCast(new HashSet[projectedColumns.size()]);
            for (int i=0; i<keyValues.length; i++) {
                keyValues[i] = new HashSet<IValue>();
            }
            for (ROLAPCompoundKeyMapping aggCKM : memberCKMs) {
                if (aggCKM.getLevel() != level) {        // collect mappings for next level call
                    nextMemberCKMs.add(aggCKM);
                    continue;
                }
                for (IROLAPCommonMember member : aggCKM.getRequestedMembers()) {
                    IValue[] levelKeys = member.getLevelKeys().getKeyValues();
                    // to avoid overfetching: do not mix members that
                    // have different key values at more than one place
                    if (!addLevelKeysToAndExpression(keyValues, levelKeys)) {
                        andExpressions.add(getAndExpression(nodeFactory, projectedColumns, keyValues));
                        for (int i=0; i<keyValues.length; i++) {
                            keyValues[i] = new HashSet<IValue>();
                        }
                    }
                    // use the current member in the AND construct
                    for (int i=0;i< levelKeys.length; i++) {
                        keyValues[i].add(levelKeys[i]);
                    }
                }
            }

            // Closes the last open group of this level. Groups of all levels are ORed together
            // after the loop.
            andExpressions.add(getAndExpression(nodeFactory, projectedColumns, keyValues));
        }
        IXQEQueryNode orExpression = getOrExpression(nodeFactory, andExpressions);
        return orExpression;
    }

    /**
     * checks whether the values from levelKeys can be added to the specified HashSets
     *
     * if any one of the new level keys would cause more than one filter expression,
     * FALSE is returned
     *
     * preconditions: keyValues.length == levelKeys.length, levelKeys.length > 0
     *
     * @param keyValues HashSet<IValue>[]: current level keys
     * @param levelKeys IValue[]: new level keys
     * @return boolean: true if processing succeeded, false otherwise
     */
    private boolean addLevelKeysToAndExpression(HashSet<IValue>[] keyValues,
                                                IValue[] levelKeys) {
        // Reports whether one more member's key values can join the current AND group without
        // widening it in more than one key position. ANDing several IN lists matches their cross
        // product, so two growing positions would also match key combinations that belong to no
        // requested member. Example: with sets {A},{1}, the member (A,2) grows only position 1, so
        // it returns true and the sets become {A},{1,2}. The member (B,3) would then grow both
        // positions, so it returns false.
        int count=0;
        // A position counts as growing if its set already holds several values, or if it holds one
        // value that differs from the new one. An empty set never counts, so the first member
        // always fits.
        for (int i=0; i<levelKeys.length; i++) {
            boolean contained = keyValues[i].contains(levelKeys[i]);
            if (keyValues[i].size() > 1) {
                // current expression would grow
                count++;
            } else if ((keyValues[i].size() == 1) && !contained){
                // the new value would change the expression
                count++;
            }
            if (count > 1)
                return false;
        }
        return true;
    }

    /**
     * Runs once per query. If items exist for the current target, the earlier result is reused.
     */
    private void generateDataItems() {
        if (getDataItemInfo(usingExternalAggregateTable) != null) {
            return;
        }

        // An aggregate cube is tried first. If one answers the query and no union with the fact
        // table is needed, fact items are never built.
        if(!this.cube.getConfigIsDisableExternalAggregates()){
            // decide whether the query can be answered from an aggregate cube
            ArrayList<String[]> aggrDataItems = resolveAggregates();
            if (aggrDataItems != null) {
                setDataItemInfo(aggrDataItems, true);
                usingExternalAggregateTable = true;
                if(!aggregateFactUnionQuery) return;
            }
        }

        // done after aggregates are resolved
        if (this.flAggregateMemberPerHierarchy == null && this.flAggregateMemberFilter != null) {
            this.flAggregateMemberPerHierarchy = this.flAggregateMemberFilter.getPerHierarchyMemberList(null);
        }

        ArrayList<String[]> dataItems = new ArrayList<String[]>();

        dataItemNameToAggregateType = new HashMap<String, String>(
                measureSelections.size());
        // generate column selections to retrieve into
        // the ROLAPResultSet
        if (!usingExternalAggregateTable) {
            QueryTarget target = QueryTarget.COMMON;
            //add grouping attributes
            for(ROLAPCompoundKeyMapping mapping : this.pchCompoundKeyMappings) {
                mapping.addPchProjectionGroupingAttributes(this, target);
            }
        }
        Iterator<ROLAPMetaAttribute> it =
            getAttributeSelections(QueryTarget.FACT_TABLE).iterator();
        while (it.hasNext()) {
            ROLAPMetaAttribute attrib = it.next();
            String queryItem = attrib.getQueryItem();
            // avoid duplicated data item names
            String qualName = createUniqueDataItemName (dataItems, attrib);
            dataItems.add(new String[]{ qualName, queryItem });
        }

        String queryItem;
        int numMeasures = measureSelections.size();
        Iterator<ROLAPMeasure> measureIt = measureSelections.iterator();
        while (measureIt.hasNext()) {
            ROLAPMeasure measure = measureIt.next();

            ROLAPMetaMeasure metaMeasure = measure.getROLAPMetaMeasure();
            queryItem = metaMeasure.getQueryItem();
            String dataItemName = metaMeasure.getName();

            // We need to publish a default aggregation for the dataitem
            AggregateTypeEnum aggrType =
                measure.getRegularAggregate();
            String aggTypeStr = aggrType.toV5Type();
            // A measure of unknown aggregate type can be answered only at fact granularity, where
            // each cell has one row, so MIN returns that row's value. Above that level the measure
            // is dropped from the query.
            if (aggrType == AggregateTypeEnum.UNKNOWN) {
                // If this is a custom aggregate measure and we are at the
                // lowest levels of aggregation, let's use the fact table
                if (isLowestLevels) {
                    aggTypeStr = AggregateTypeEnum.MIN.toV5Type();
                    dataItems.add(new String[] { dataItemName, queryItem, aggTypeStr });
                } else {
                    // remove this measure from the set
                    // as we cannot satisfy the request
                    if (sLogger.isOn(LogLevel.INFO)) {
                        sLogger.log(LogLevel.INFO,
                            String.format(
                                "Removing custom aggregate measure, %s, "+
                                "because it was not found in an aggregate cube "+
                                "and is not at fact table granularity.",
                                measure));
                    }
                    numMeasures--;
                    measureIt.remove();
                }
            }
            else {
                dataItems.add(new String[] {dataItemName, queryItem });
            }

            dataItemNameToAggregateType.put (dataItemName, aggTypeStr);
        }

        // If every measure was dropped, no items are stored. createV5QuerySet then builds nothing
        // and execute returns null.
        if (numMeasures > 0) {
            // we have a usable cube
            setDataItemInfo(dataItems, false);
        }
    }

    /**
     * Creates a data item name for the attribute that is not yet used in the given list.
     * @param previousDataItemNames
     * @param attrib
     * @return
     */
    public static String createUniqueDataItemName (List<String[]> previousDataItemNames, ROLAPMetaAttribute attrib){
        // Appends "_n", counting up from 1, until the name is not first in any earlier entry.
        // Example: if "X" and "X_1" are taken, "X_2" is returned.
        String baseQualName = attrib.getParentQualifiedQueryName();
        boolean uniqueNameGenerated = false;
        int count =0;
        String qualName = baseQualName;
        while(!uniqueNameGenerated){
            if(ROLAPQuery.doesNameExist (qualName, previousDataItemNames)){
                count ++;
                qualName = baseQualName + "_" + String.valueOf(count);
            } else{
                uniqueNameGenerated = true;
            }
        }
        return qualName;
    }

    /**
     * does the given name exist in this list
     * @param name
     * @param previousDataItemNames
     * @return
     */
    private static boolean doesNameExist (String name, List<String[]> previousDataItemNames){
        Iterator<String[]> it = previousDataItemNames.iterator();
        while (it.hasNext()){
            String[] currentName = it.next();
            if (name.equals(currentName[0])){
                return true;
            }
        }
        return false;
    }


    /**
     * Decide if the query is to be executed using an aggregate cube.
     *
     * @return the data items for the aggregate table, or null
     */
    private ArrayList<String[]> resolveAggregates() {

        ArrayList<String[]> aggDataItems = null;
        ArrayList<ROLAPMetaAggregateCube> candidateList = new ArrayList<ROLAPMetaAggregateCube>();
        ROLAPMetaCube metaCube = cube.getModelCube();

        ROLAPMetaAggregateCube[] aggrCubes =
                metaCube.getAggregateCubes();
        if (aggrCubes == null ||
            aggrCubes.length == 0){
            if (aggrLogger.isOn()) {
                aggrLogger.log(
                    String.format("Aggregate cubes are not present for this cube."));
            }
            return null;
        }
        // create an aggregate analysis info block
        this.aggregateInfo = new AggregateAnalysisInfo();

        if(!isQueryAllowedToLeverageAggregateCubes (this.measureSelections)){
            return null;
        }

        // Check each aggregate cube to see if we can use it
        for (ROLAPMetaAggregateCube aggrCube : aggrCubes) {
            // Slice coverage is always checked here, so a candidate must also hold every requested
            // member.
            if (doesAggregateSatisfyQuery(aggrCube, measureSelections.toArray(new ROLAPMeasure[]{}), true)) {
                candidateList.add (aggrCube);
            }
        }

        // The query can be satisfied by choosing an aggregate cube
        if(candidateList.size() > 0){
            // Decide which ones is better (based on heuristic)
            ROLAPMetaAggregateCube aggrCube = decideBetterAggregate (candidateList);
            // create an aggregate query using this aggregate cube
            aggDataItems = translateQueryToUseAggregate (aggrCube);
        }
        return aggDataItems;
    }

    /**
     * Choose the better aggregate cube from the satsfying cubes.
     * @param candidateList: a list of contending aggregate cubes
     * @return the chosen aggregate
     */
    private ROLAPMetaAggregateCube decideBetterAggregate (ArrayList<ROLAPMetaAggregateCube> candidateList){

        ROLAPMetaAggregateCube betterAggr = null;
        if(candidateList.size() == 1){
            betterAggr = candidateList.get(0);
            aggregateInfo.setSelectedAggregate (betterAggr, "Only matching aggregate cube found.");
            return betterAggr;
        }

        // Take a heuristic approach by finding the aggregate with the lowest
        // lowest levels cardinality
        double minLowestLevelsCardinality = 0.0;
        double currentLowestLevelsCardinality = 0.0;
        boolean uniqueCardinailty = true;
        boolean sameCardinalityOrdinalTie = false;
        for (int idx=0; idx<candidateList.size(); idx++) {
            ROLAPMetaAggregateCube aggrCube =
                candidateList.get(idx);
            currentLowestLevelsCardinality = aggrCube.getLowestLevelsCardinality (cube);
            // The first candidate always becomes the provisional best. A strictly smaller
            // cardinality clears both tie flags.
            if(idx == 0 ||  currentLowestLevelsCardinality < minLowestLevelsCardinality) {
                betterAggr = aggrCube;
                minLowestLevelsCardinality = currentLowestLevelsCardinality;
                uniqueCardinailty = true;
                sameCardinalityOrdinalTie = false;
            }
            else{
                if(minLowestLevelsCardinality == currentLowestLevelsCardinality){
                    uniqueCardinailty = false;
                    // The Aggregate cube with the lowest ordinal will win
                    if (aggrCube.getOrdinal() < betterAggr.getOrdinal()){
                        betterAggr = aggrCube;
                        sameCardinalityOrdinalTie = false;
                    }else{
                        sameCardinalityOrdinalTie = true;
                    }
                }
            }
        }

        if(uniqueCardinailty){
            aggregateInfo.setSelectedAggregate (betterAggr, "Aggregate with minimum lowest levels cardinality.");
        }else{
            if(sameCardinalityOrdinalTie){
                aggregateInfo.setSelectedAggregate (betterAggr, "First aggregate with minimum lowest levels cardinality and lowest ordinal.");
            }else{
                aggregateInfo.setSelectedAggregate (betterAggr, "Aggregate with minimum lowest levels cardinality and lowest ordinal.");
            }
        }
        return betterAggr;
    }

    /**
     * Check whether the ROLAPQuery is allow to leverage an aggregate cube.
     * @param measureList   the list of measures that the ROLAPQuery selects.
     * @return
     */
    private boolean isQueryAllowedToLeverageAggregateCubes(List<ROLAPMeasure> measureList){
        // Fact-only queries never use aggregates. Ordinary queries may use them. Aggregation-only
        // queries may not when a semi-aggregate measure has rules other than first/last.
        if(useFactTableOnly) return false;
        if(!computeAggregationOnly) return true;

        for(ROLAPMeasure measure : measureList){
            if(measure.isSemiAggregate() && measure.containsNonFirstLastAggregateRule()){
                aggregateInfo.setReasonForNoneConsidered ("Cannot route semi-aggregate measures to aggreate cubes for external aggregations pushed to the datasource");
                return false;
            }
        }
        return true;
    }
    /**
     * Does the aggregate cube qualify as a candidate to satisfy the query
     * @param aggregateCube - the metadata for the aggregate being evaluated
     * @return
     */
    protected boolean doesAggregateSatisfyQuery(ROLAPMetaAggregateCube aggregateCube,
            ROLAPMeasure[] measureList, boolean checkSliceCoverage){
        if (this.aggregateInfo == null) {
            this.aggregateInfo = new AggregateAnalysisInfo();
        }

        return doesAggregateSatisfyQuery(aggregateCube, measureList,
                checkSliceCoverage, this.compoundKeyMappings, this.cube, this);
    }

    /**
     * Does the aggregate cube qualify as a candidate to satisfy the query
     * @param ROLAPMetaAggregateCube  aggregateCube   - the metadata for the aggregate being evaluated
     * @param ROLAPMeasure[]          measureList     - the measures to be checked
     * @param boolean                 checkSliceCoverage - check coverage
     * @param ArrayList<ROLAPCompoundKeyMapping>  compoundKeyMappings - an ArrayList of ROLAPCompoundKeyMappings
     * @param ROLAPBaseCube           cube     - the base cube
     * @param ROLAPQuery              query     - the query receiving the result
     * @return
    */
    protected static boolean doesAggregateSatisfyQuery(ROLAPMetaAggregateCube aggregateCube,
            ROLAPMeasure[] measureList, boolean checkSliceCoverage,
            ArrayList<ROLAPCompoundKeyMapping> compoundKeyMappings,
            ROLAPBaseCube cube, ROLAPQuery query){
        AggregateAnalysisInfo aggregateInfo  = null;
        boolean computeAggregationOnly = false;
        if (query  != null) {
            computeAggregationOnly = query.computeAggregationOnly;
            aggregateInfo =  query.aggregateInfo;
        }

        boolean allAdditiveMeasures = true;
        boolean requiresMeasureRewrite = false;
        for (ROLAPMeasure measure : measureList) {

            boolean measureMatches = false;

            ROLAPMetaAggregateMeasureRef aggrMeasureRef =
                aggregateCube.getAggregateMeasure(measure);
            if (aggrMeasureRef != null) {
                AggregateTypeEnum rolapAggrType =
                    measure.getRegularAggregate();
                // COUNT, SUM, MIN and MAX stay correct when partial results are combined again.
                // AVG, VAR, STDDEV and unknown types do not. A calculated measure counts as
                // additive unless the cube marks its content "no".
                switch (rolapAggrType) {
                case COUNT:
                case SUM:
                case MIN:
                case MAX:
                    // allAdditiveMeasures is still true.
                    break;
                case AVG:
                case VAR:
                case STDDEV:
                case UNKNOWN:
                    allAdditiveMeasures=false;
                    break;
                case CALCULATED:
                    if ((aggrMeasureRef.getAggregateContent()).equalsIgnoreCase("no")) {
                        allAdditiveMeasures=false;
                    }
                    break;
                default:
                    allAdditiveMeasures = false;
                }

                // Semi aggregate measures are only additive when they are the
                // only measure and use first/last aggregate rules only
                if (measure.isSemiAggregate()) {
                    if (measureList.length == 1) {
                        if (measure.containsNonFirstLastAggregateRule()){
                            allAdditiveMeasures = false;
                        }
                    }
                    else {
                        allAdditiveMeasures = false;
                    }
                }

                measureMatches = true;
            }

            if (!measureMatches) {
                // Maybe we can roll this measure up
                // by using average with the sum and count aggregate
                if (measure.getRegularAggregate() == AggregateTypeEnum.AVG) {
                    ROLAPMetaAggregateMeasureRef aggrSum =
                        getSpecifiedAggregateMeasure(aggregateCube,
                                                     measure,
                                                     AggregateTypeEnum.SUM,
                                                     cube);
                    ROLAPMetaAggregateMeasureRef aggrCount =
                        getSpecifiedAggregateMeasure(aggregateCube,
                                                     measure,
                                                     AggregateTypeEnum.COUNT,
                                                     cube);
                    if (aggrSum != null && aggrCount != null) {
                        // We can match, rewrite the query to use the measures
                        allAdditiveMeasures = true;
                        requiresMeasureRewrite = true;
                    }
                    else {
                        // This aggregate cube cannot be used
                        addRejectedAggregates(aggregateInfo,
                                              aggregateCube,
                                              ReasonForRejection.MEASURE_MISMATCH,
                                              measure.getName());
                        return false;
                        }
                }
                else {
                    // This aggregate cube won't work
                    addRejectedAggregates(aggregateInfo,
                                          aggregateCube,
                                          ReasonForRejection.MEASURE_MISMATCH,
                                          measure.getName());
                    return false;
                }
            }
        } // end measure loop


        // When the query may be a union of aggregate and fact table queries,
        // the results have to be rolled up, so only additive measures that
        // need no rewrite can be used.
        boolean potentialAggFactUnionQuery = IncrementManager.queryWillIncludeTidRange(cube);
        // When the query may become an aggregate-plus-fact union, both branches are re-aggregated,
        // so non-additive measures and rewritten AVG measures make this cube unusable.
        if(potentialAggFactUnionQuery && (!allAdditiveMeasures || requiresMeasureRewrite)){
            addRejectedAggregates(aggregateInfo,
                                  aggregateCube,
                                  ReasonForRejection.CANT_ROLLUP_WITH_NON_ADDITIVE_MEASURE,
                                  null);
            return false;
        }

        // don't need to rolls up, fine with any aggregates
        // as long as measures can be retrieved
        if (compoundKeyMappings == null && !computeAggregationOnly) {
            // all additive measures are returned when nothing is requested
           if (allAdditiveMeasures) {
                if(checkSliceCoverage){
                    // check if all other dimension is at default
                    if(doesAggregateSatisfyAllLevelsNotSeenInQuery (aggregateCube,
                                            allAdditiveMeasures, aggregateInfo, new HashSet<ROLAPMetaAggregateHierarchyRef>())) {
                        addQualifiedAggregates (aggregateInfo, aggregateCube);
                        return true;
                    }else{
                        return false;
                    }
                }
                // add to the aggregate list
                addQualifiedAggregates (aggregateInfo, aggregateCube);
                return true;
            }
            else {
                // A cube with no agg level does not need rollup
                if(aggregateCube.getAggregateDimensionRefs().length == 0){
                    addQualifiedAggregates (aggregateInfo, aggregateCube);
                    return true;
                }else{                    
                    addRejectedAggregates(aggregateInfo,
                                          aggregateCube,
                            ReasonForRejection.CANT_ROLLUP_WITH_NON_ADDITIVE_MEASURE,
                            null);
                    return false;
                }
            }
        }

        // Find out if all levels in mapping
        // are available on this aggregate cube
        if (compoundKeyMappings != null) {
            if(!doesAggregateSatisfyAllLevels (aggregateCube, checkSliceCoverage,
                                                        allAdditiveMeasures, compoundKeyMappings, aggregateInfo)){
                return false;
            }
        }
        // for aggregate computation, the filters contain the list of levels
        // for which the aggregation needs to be computed. We need to check
        // to see if the aggregate cube can be used to compute those levels
        if (computeAggregationOnly) {
            ArrayList<ROLAPCompoundKeyMapping> mappings= new ArrayList<ROLAPCompoundKeyMapping>();
            if (query != null && query.extraAggregationFilters != null) {
                IteratorInt hierIt = query.extraAggregationFilters.keySetIterator();
                while (hierIt.hasNext()) {
                    int hierNdx = hierIt.next();
                    ArrayList<ROLAPCompoundKeyMapping> aggMembers =
                            query.extraAggregationFilters.get(hierNdx);
                    // Without slice checking only level availability matters, so one mapping per
                    // hierarchy is enough. With checking, every mapping's members must be tested.
                    if (!checkSliceCoverage) {
                        mappings.add(aggMembers.get(0));
                    }
                    else {
                        mappings.addAll(aggMembers);
                    }
                }
            }

            if (query != null && query.aggregationCombinationFilters != null) {
                IteratorInt hierIt = query.aggregationCombinationFilters.keySetIterator();
                while (hierIt.hasNext()) {
                    int hierNdx = hierIt.next();
                    ArrayList<ROLAPCompoundKeyMapping> aggMembers =
                            query.aggregationCombinationFilters.get(hierNdx);
                    if (!checkSliceCoverage) {
                        mappings.add(aggMembers.get(0));
                    }
                    else {
                        mappings.addAll(aggMembers);
                    }
                }
            }

            if (!mappings.isEmpty()) {
                if(!doesAggregateSatisfyAllLevels (aggregateCube, checkSliceCoverage,
                        allAdditiveMeasures, mappings, aggregateInfo)){
                    return false;
                }
            }
        }

        addQualifiedAggregates (aggregateInfo, aggregateCube);
        return true;
    }

    /**
     * Checks that all levels of the mappings are available in the aggregate cube
     * and, if requested, that the requested members are covered by its slices.
     * @param aggregateCube
     * @param checkSliceCoverage
     * @param allAdditiveMeasure
     * @param mappings
     * @param aggregateInfo
     * @return
     */
    private static boolean doesAggregateSatisfyAllLevels (ROLAPMetaAggregateCube aggregateCube,
            boolean checkSliceCoverage, boolean allAdditiveMeasure,
            ArrayList<ROLAPCompoundKeyMapping> mappings,
            AggregateAnalysisInfo aggregateInfo){
        HashSet<ROLAPMetaAggregateHierarchyRef> aggrHierarchySeenInQuery = new HashSet<ROLAPMetaAggregateHierarchyRef>();
        for (ROLAPCompoundKeyMapping mapping : mappings){
            ROLAPLevel level = mapping.getLevel();
            boolean levelMatches = false;
            ROLAPMetaAggregateLevelRef aggrLevelRef =
                    aggregateCube.getAggregateLevel(level);
            if (aggrLevelRef != null) {
                // A non-additive measure can be read only at the cube's lowest aggregate level.
                // Any higher level would need a roll-up.
                if (!allAdditiveMeasure &&
                        !aggregateCube.isLowestAggregateLevel (level)) {
                    // Non-additive measures cannot be rolled up from a
                    // level that is not the lowest aggregate level.
                    addRejectedAggregates(aggregateInfo,
                            aggregateCube,
                            ReasonForRejection.CANT_ROLLUP_WITH_NON_ADDITIVE_MEASURE,
                            null);
                    return false;
                } else {
                    levelMatches = true;
                }
            }

            if (!levelMatches){
                addRejectedAggregates(aggregateInfo,
                        aggregateCube,
                        ReasonForRejection.LEVEL_MISMATCH,
                        level.getUniqueName());
                return false; // short-circuit execution
            }

            ROLAPMetaAggregateHierarchyRef aggrHierarchy =
                    (ROLAPMetaAggregateHierarchyRef) aggrLevelRef.getParent();
            // The slice test depends on where the slice level sits relative to the requested
            // level. At the same level, each member must be in the slice. At a deeper level, each
            // member's descendants at that level must be. At a higher level, the member's ancestor
            // at that level must be.
            if (checkSliceCoverage && aggrHierarchy.getAggregateSlice() != null) {
                IHierarchy hierarchy = level.getHierarchy();
                ILevel sliceLevel =
                    aggrHierarchy.getAggregateSliceLevel(hierarchy);
                if(sliceLevel == null) {
                    // we have a slice on a different hierarchy
                    addRejectedAggregates(aggregateInfo,
                                          aggregateCube,
                                          ReasonForRejection.AGGREGATE_SLICE_MISMATCH,
                                          level.getUniqueName());
                    return false;
                } else if (sliceLevel.getIndex() == level.getIndex()) {
                    // the slice and request are the same level summerization
                    for (IROLAPCommonMember member: mapping.getRequestedMembers()) {
                        if (!aggrHierarchy.getAggregateSlice().containsMember((IMember) member)) {
                            addRejectedAggregates(aggregateInfo,
                                                  aggregateCube,
                                                  ReasonForRejection.AGGREGATE_SLICE_MISMATCH,
                                                  ((IMember) member).getUniqueName());
                            return false;
                        }
                    }
                } else if (sliceLevel.getIndex() > level.getIndex()){
                    // slice is on a lower level so lets go down
                    for (IROLAPCommonMember member: mapping.getRequestedMembers()) {
                        ArrayList<IMember> descendants =
                            ((ROLAPMemberProxy)member).getDescendants(sliceLevel);
                        for (IMember descendantMember: descendants) {
                            if (!aggrHierarchy.getAggregateSlice().containsMember(descendantMember)) {
                                    addRejectedAggregates(aggregateInfo,
                                                          aggregateCube,
                                                          ReasonForRejection.AGGREGATE_SLICE_MISMATCH,
                                                          descendantMember.getUniqueName());
                            return false;
                            }
                        }
                    }
                } else {
                    // the slice is at a higher level than the requested level,
                    // so lets go up to the slice level and see if that is in
                    // the slice
                    for (IROLAPCommonMember member: mapping.getRequestedMembers()) {
                        IMember parent = ((IMember) member).getParent();
                        // Walks up to the ancestor at the slice level, ending at null if the
                        // member has none.
                        while(parent != null && !parent.getLevel().equals(sliceLevel)) {
                            parent = parent.getParent();
                        }

                        if (!aggrHierarchy.getAggregateSlice().containsMember(parent)) {
                            addRejectedAggregates(aggregateInfo,
                                                  aggregateCube,
                                                  ReasonForRejection.AGGREGATE_SLICE_MISMATCH,
                                                                  parent.getUniqueName());
                            return false;
                        }
                    }
                }
            }
            if (checkSliceCoverage){
                // Records the hierarchies the query touches, so the remaining ones can be checked
                // for defaults afterwards.
                aggrHierarchySeenInQuery.add(aggrHierarchy);
            }
        }
        if(checkSliceCoverage){
            // check if all other dimension is at default
            if(!doesAggregateSatisfyAllLevelsNotSeenInQuery (aggregateCube,
                                    allAdditiveMeasure, aggregateInfo, aggrHierarchySeenInQuery)){
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the aggregate hierarchies not referenced by the query: they can
     * only be rolled up with additive measures and must not have a slice.
     * @param aggregateCube
     * @param allAdditiveMeasures
     * @param aggregateInfo
     * @param aggrHierarchySeenInQuery
     * @return true if the aggregate cube is not rejected for any of these hierarchies.
     */
    private static boolean doesAggregateSatisfyAllLevelsNotSeenInQuery (
            ROLAPMetaAggregateCube aggregateCube, boolean allAdditiveMeasures,
            AggregateAnalysisInfo aggregateInfo, HashSet<ROLAPMetaAggregateHierarchyRef> aggrHierarchySeenInQuery){
        // check if all other dimension is at default
        for (ROLAPMetaAggregateDimensionRef dimRef :
                                aggregateCube.getAggregateDimensionRefs()) {

            for (ROLAPMetaAggregateHierarchyRef aggrHierarchy :
                                    dimRef.getAggregateHierarchyRefs()) {
                // A hierarchy the query does not mention must be rolled up completely. That needs
                // additive measures and no slice, since a slice would leave out some members.
                if (!aggrHierarchySeenInQuery.contains(aggrHierarchy)) {
                    if(allAdditiveMeasures){
                        if (aggrHierarchy.getAggregateSlice() != null) {
                            // not dimensional matching as we expected
                            addRejectedAggregates(aggregateInfo,
                                              aggregateCube,
                                              ReasonForRejection.AGGREGATE_SLICE_MISMATCH,
                                              aggrHierarchy.getName());
                            return false;
                        }
                    }else{
                        // Non-additive measures cannot be rolled up.
                        addRejectedAggregates(aggregateInfo,
                                aggregateCube,
                                ReasonForRejection.CANT_ROLLUP_WITH_NON_ADDITIVE_MEASURE,
                                null);
                        return false;
                    }
                 }
             }
         }
         return true;
     }

    private static void addQualifiedAggregates(AggregateAnalysisInfo aggregateInfo,
                                               ROLAPMetaAggregateCube aggrCube){
        if (aggregateInfo != null){
            aggregateInfo.addQualifiedAggregates(aggrCube);
        }
    }

    private static void addRejectedAggregates(AggregateAnalysisInfo aggregateInfo,
                                              ROLAPMetaAggregateCube aggrCube, ReasonForRejection reason, String objectName){
        if(aggregateInfo != null){
            aggregateInfo.addRejectedAggregates (aggrCube, reason, objectName);
        }
    }

    /**
     * Generate the data items that will be used by the aggregate query
     * @param aggregateCube - The metadata for the cube we have selected
     */
    private ArrayList<String[]> translateQueryToUseAggregate(
                                    ROLAPMetaAggregateCube aggregateCube){

        ArrayList<String[]> aggDataItems = new ArrayList<String[]>();
        // The aggregate-plus-fact union is used only when the incremental predicate is requested
        // and the cube's query includes a tid range.
        aggregateFactUnionQuery = includeIncrementalPredicate &&
                                  IncrementManager.queryWillIncludeTidRange(cube);
        // Maps level keys to aggregate-table columns. Filter and projection builders prefer these
        // columns over fact query items.
        this.aggrCubeLevelKeyToQueryItem = new HashMap<ROLAPMetaAttribute, String>();

        // Quick Slice
        if (this.flAggregateMemberFilter != null) {
            this.flAggregateMemberPerHierarchy = this.flAggregateMemberFilter.getPerHierarchyMemberList(aggregateCube);
            for (List<IMember> membersOfHierarchy : this.flAggregateMemberPerHierarchy) {

                ROLAPLevel level =
                                (ROLAPLevel) membersOfHierarchy.get(0).getLevel();
                translateLevelToUseAggregate(aggregateCube, level, null);
            }
        }

        // Dimensionality filters and requested levels
        if (this.compoundKeyMappings != null) {
            for (ROLAPCompoundKeyMapping mapping : this.compoundKeyMappings) {
                ROLAPLevel level = mapping.getLevel();
                // Parent-child levels are skipped here and handled with the parent-child mappings
                // below.
                if (level.getHierarchy().isParentChild()) {
                    continue;
                }
                ROLAPMetaAggregateLevelRef aggrLevelRef = aggregateCube.getAggregateLevel(level);
                if (aggrLevelRef != null) {
                    translateLevelKeysToUseAggregate (level, aggrLevelRef, aggDataItems);
                    translateParentLevelToUseAggregate (aggregateCube, level);
                }
            }
        }

        if(pchCompoundKeyMappings != null) {
            QueryTarget columnProjectionTarget = QueryTarget.COMMON;
            for (ROLAPCompoundKeyMapping mapping : pchCompoundKeyMappings) {
                ROLAPLevel level = mapping.getLevel();
                ROLAPMetaAggregateLevelRef aggrLevelRef = aggregateCube.getAggregateLevel(level);
                if (aggrLevelRef != null) {
                    ArrayList<String[]> aggDataItemsToAppend = null;
                    // A parent-child level's key columns are projected only when the mapping says
                    // so, but its column mapping is always recorded.
                    if(mapping.shouldProjectPchColumn(columnProjectionTarget)) {
                        aggDataItemsToAppend = aggDataItems;
                    }
                    translateLevelKeysToUseAggregate(level, aggrLevelRef, aggDataItemsToAppend);
                    translateParentLevelToUseAggregate(aggregateCube, level);
                    mapping.addPchProjectionGroupingAttributes(this, columnProjectionTarget);
                }
            }
        }


        if (computeAggregationOnly) {
            // Aggregation only filters
            if (this.extraAggregationFilters != null) {
                IteratorInt hierIt = this.extraAggregationFilters.keySetIterator();
                while (hierIt.hasNext()) {
                    int hierNdx = hierIt.next();
                    ArrayList<ROLAPCompoundKeyMapping> aggMembers =
                            this.extraAggregationFilters.get(hierNdx);
                    ROLAPLevel level = aggMembers.get(0).getLevel();
                    translateLevelToUseAggregate(aggregateCube, level, null);
                }
            }

            // Combinations to be calculated filters
            if (this.aggregationCombinationFilters != null) {
                IteratorInt hierIt = this.aggregationCombinationFilters.keySetIterator();
                while (hierIt.hasNext()) {
                    int hierNdx = hierIt.next();
                    ArrayList<ROLAPCompoundKeyMapping> aggMembers =
                            this.aggregationCombinationFilters.get(hierNdx);
                    ROLAPLevel level = aggMembers.get(0).getLevel();
                    // Only combination levels are projected. Extra aggregation levels are mapped
                    // for filtering but not returned.
                    translateLevelToUseAggregate(aggregateCube, level, aggDataItems);
                }
            }
        }

        // Now, let's generate List of measures to be returned.
        for (ROLAPMeasure measure : measureSelections) {
            ROLAPMetaAggregateMeasureRef aggrMeasureRef =
                aggregateCube.getAggregateMeasure(measure);
            if (aggrMeasureRef != null) {
                AggregateTypeEnum rolapAggrType = measure.getRegularAggregate();
                switch (rolapAggrType) {
                // Counts stored in the aggregate are summed ("total") when rolled up, since
                // counting the aggregate rows would give a wrong result.
                case COUNT:
                    // Add item as total in the cube query
                    aggDataItems.add(new String[] {
                                        aggrMeasureRef.getName(),
                                        aggrMeasureRef.getQueryItem(),
                                        "total"});
                    break;
                case SUM:
                case MIN:
                case MAX:
                    aggDataItems.add(new String[] {
                                        aggrMeasureRef.getName(),
                                        aggrMeasureRef.getQueryItem()});
                    break;
                case CALCULATED:
                    // Aggregated Value ...
                    if ((aggrMeasureRef.getAggregateContent()).equalsIgnoreCase("yes")) {
                        aggDataItems.add(new String[] {
                                            aggrMeasureRef.getName(),
                                            aggrMeasureRef.getQueryItem()});
                    }
                    else {
                        // Calculated values not stored as aggregable, and all other non-additive
                        // types, use "minimum", which returns the stored value unchanged at the
                        // cube's own grain.
                        aggDataItems.add(new String[] {
                                            aggrMeasureRef.getName(),
                                            aggrMeasureRef.getQueryItem(),
                                            "minimum" });
                    }
                    break;
                default:
                    aggDataItems.add(new String[] {
                                        aggrMeasureRef.getName(),
                                        aggrMeasureRef.getQueryItem(),
                                        "minimum" });
                }
            }

            else if (measure.getRegularAggregate() == AggregateTypeEnum.AVG) {
                // Add the expression for Average
                ROLAPMetaAggregateMeasureRef aggrSum =
                        getSpecifiedAggregateMeasure(aggregateCube,
                                                     measure,
                                                     AggregateTypeEnum.SUM);
                ROLAPMetaAggregateMeasureRef aggrCount =
                        getSpecifiedAggregateMeasure(aggregateCube,
                                                     measure,
                                                     AggregateTypeEnum.COUNT);
                // AVG is rebuilt from the sum and count columns as "sum/total(count)". Example:
                // sums of 10 and 20 with counts of 2 and 3 give 30/5 = 6, rather than the average
                // of averages, 5.5.
                aggDataItems.add(new String[] {
                                    measure.getName(),
                                    aggrSum.getQueryItem() +
                                    "/" +
                                    "total" +
                                    "(" +
                                    aggrCount.getQueryItem() +
                                    ")",
                                    "calculated"});
            }
        }


        return aggDataItems;
    }

    private void translateLevelKeysToUseAggregate(ROLAPLevel level, ROLAPMetaAggregateLevelRef aggrLevelRef, ArrayList<String[]> aggDataItems) {
        int idx = 0;
        List<ROLAPMetaAttribute> attributes =
            level.getMetaLevel().getLevelKeys();
        // Aggregate query items are paired with the level's keys by position, so both lists must
        // use the same key order.
        for (ROLAPMetaQueryItem queryItem :
            aggrLevelRef.getQueryItems()){
            if(aggDataItems != null){
                String qualName = createUniqueDataItemName(aggDataItems, attributes.get(idx));
                aggDataItems.add(new String[] {qualName, queryItem.getRefObject()});
            }
            this.aggrCubeLevelKeyToQueryItem.put(attributes.get(idx),
                                                 queryItem.getRefObject());
            idx++;
        }
    }

    private void translateParentLevelToUseAggregate(
                    ROLAPMetaAggregateCube aggregateCube,
                    ROLAPLevel level) {
        // Now, if we are able to retrieve the levels for
        // parent/phantom levels, we can apply filter
        // on AGG table.
        ROLAPLevel currentLevel = level;
        // Ancestor levels present in the aggregate are mapped as well, so filters on parent or
        // phantom levels resolve to aggregate columns.
        while (currentLevel.getPreviousLevel() != null){
            currentLevel = (ROLAPLevel)currentLevel.getPreviousLevel();
            ROLAPMetaLevel metaLevel =
                                currentLevel.getMetaLevel();
            if (metaLevel != null) {
                ROLAPMetaAggregateLevelRef currentAggrLevelRef =
                    aggregateCube.getAggregateLevel(currentLevel);
                if (currentAggrLevelRef != null) {
                    int idx = 0;
                    List<ROLAPMetaAttribute> attributes =
                        metaLevel.getLevelKeys();

                    for (ROLAPMetaQueryItem queryItem :
                            currentAggrLevelRef.getQueryItems()) {
                        aggrCubeLevelKeyToQueryItem.put(
                                attributes.get(idx),
                                queryItem.getRefObject());
                        idx++;
                    }
                }
            }
        }
    }

    private void translateLevelToUseAggregate(
                       ROLAPMetaAggregateCube aggregateCube,
                       ROLAPLevel level,
                       ArrayList<String[]> aggDataItems) {
        ROLAPMetaAggregateLevelRef aggrLevelRef =
            aggregateCube.getAggregateLevel(level);
        if (aggrLevelRef != null) {
            translateLevelKeysToUseAggregate (level, aggrLevelRef, aggDataItems);
            translateParentLevelToUseAggregate (aggregateCube, level);
        }
    }

    /**
     * For a given aggregate, find the ROLAPMetaAggregateMeasureRef associated
     * with the same aggregateType.
     * @param aggregateCube  The aggregate that holds aggregated items
     * @param aggrType  The aggregate cube content type we are looking for
     * @return the valid ROLAPMetaAggregateMeasureRef found, null otherwise
     */
    public static ROLAPMetaAggregateMeasureRef getSpecifiedAggregateMeasure(
           ROLAPMetaAggregateCube aggregateCube,
           ROLAPMeasure inputMeasure,
           AggregateTypeEnum aggrType, ROLAPBaseCube cube) {
       String inputQIExpr = inputMeasure.getRelationalQueryItemExpression();
       for (ROLAPMetaAggregateMeasureRef aggrMeasureRef :
           aggregateCube.getAggregateMeasureRefs()) {
           ROLAPMeasure measure = (ROLAPMeasure)
                   cube.getMeasure(aggrMeasureRef.getName());
           // A candidate matches only when it has the requested aggregate type and the same
           // non-null relational expression as the input measure.
           if (measure.getRegularAggregate() == aggrType) {
               String queryItemExpr = measure.getRelationalQueryItemExpression();
               if (queryItemExpr != null && queryItemExpr.equals(inputQIExpr))
                   return aggrMeasureRef;
           }
       }
       return null;
   }

    /**
     * For a given aggregate, find the ROLAPMetaAggregateMeasureRef associated
     * with the same aggregateType.
     * @param aggregateCube  The aggregate that holds aggregated items
     * @param aggrType  The aggregate cube content type we are looking for
     * @return the valid ROLAPMetaAggregateMeasureRef found, null otherwise
     */
    private ROLAPMetaAggregateMeasureRef getSpecifiedAggregateMeasure(
            ROLAPMetaAggregateCube aggregateCube,
            ROLAPMeasure inputMeasure,
            AggregateTypeEnum aggrType) {
        return getSpecifiedAggregateMeasure(aggregateCube, inputMeasure,
                aggrType, this.cube);
    }

    /**
     * Collects qualified, rejected and selected aggregate cubes for one query and renders them as
     * XML for the aggregate strategy log. It is an inner class because it reads the enclosing
     * query's measures and mappings.
     */
    private class AggregateAnalysisInfo{

        private String v5ReportName = "";
        private final ArrayList<ROLAPMetaAggregateCube> qualifiedAggregates =
                new ArrayList<ROLAPMetaAggregateCube>();
        private final ArrayList<RejectedElement> rejectedAggregates =
                new ArrayList<RejectedElement>();

        private ROLAPMetaAggregateCube selectedAggregate = null;

        private String reasonForChoosing = "";

        private String reasonNoneConsidered = null;

        private final XQETrace trace = new XQETrace ();

        private static final String NAME = "name";
        private static final String LEVEL = "level";
        private static final String DIMENSION = "dimension";
        private static final String HIERARCHY = "hierarchy";
        private static final String MEASURE = "measure";
        private static final String MEMBER = "member";
        private static final String AGGREGATE_CUBE = "aggregateCube";
        private static final String ORDINAL = "ordinal";
        private static final String LOWEST_LEVEL_CARDINALITY="lowestLevelsCardinality";
        private static final String VALUE = "value";
        private static final String REASON = "reason";

        private StringWriter aggregateBuffer = null;

        private long sqlQueryExecTime=-1L;

        public void collectStartSQLQueryExecTime(){
            sqlQueryExecTime=System.currentTimeMillis();
        }

        public void collectSQLQueryExecTime(){
            sqlQueryExecTime-=System.currentTimeMillis();
        }

        private class RejectedElement {
            private final ROLAPMetaAggregateCube aggrCube;
            private final ReasonForRejection reason;  // measure mismatch, level mismatch, aggrSlice mismatch
            private final String levelOrMeasureOrMemberName;
            RejectedElement(ROLAPMetaAggregateCube aggregateCube, ReasonForRejection type, String objectName){
                aggrCube = aggregateCube;
                reason = type;
                levelOrMeasureOrMemberName = objectName;
            }
            public ROLAPMetaAggregateCube getAggregateCube(){
                return aggrCube;
            }
            public ReasonForRejection getReason(){
                return reason;
            }
            public String getLevelOrMeasureOrMemberName(){
                return levelOrMeasureOrMemberName;
            }
        }

        protected void setV5ReportName(String report){
            this.v5ReportName = report;
        }

        protected void addQualifiedAggregates(ROLAPMetaAggregateCube aggrCube){
            this.qualifiedAggregates.add (aggrCube);
        }

        protected void addRejectedAggregates(ROLAPMetaAggregateCube aggrCube, ReasonForRejection reason,
                                             String objectName) {
            this.rejectedAggregates.add (new RejectedElement (aggrCube, reason, objectName));
        }

        protected void setSelectedAggregate(ROLAPMetaAggregateCube aggrCube, String reason) {
            this.selectedAggregate = aggrCube;
            this.reasonForChoosing = reason;
        }

        protected void setReasonForNoneConsidered(String noneConsidered){
            this.reasonNoneConsidered = noneConsidered;
        }

        /**
         * Each call starts a new buffer and opens the root element, which the closing call at the
         * end ends again.
         */
        protected String getAggregateAnalysisAsXML(){
            startTraceForAggregateAnalysis();
            printOriginalQuery();
            trace.beginElement ("aggregatesConsidered", -1);
            if(this.reasonNoneConsidered != null){
                trace.attribute(VALUE, this.reasonNoneConsidered);
            }
            for(ROLAPMetaAggregateCube aggregateCube : this.qualifiedAggregates){
                printQualifiedAggregateCube (aggregateCube);
            }
            trace.endElement ();

            if(this.selectedAggregate != null){
                printSelectedAggregate ();
            }

            trace.beginElement ("aggregatesNotMatching", -1);
            for(RejectedElement rejected : this.rejectedAggregates){
                printRejectedAggregateCube (rejected);
            }
            trace.endElement ();

            return endTraceForAggregateAnalysis ();
        }

        private void startTraceForAggregateAnalysis() {
            this.aggregateBuffer = new StringWriter();
            this.trace.addStream(this.aggregateBuffer);
            this.trace.beginElement ("aggregateAnalysis", -1);
            this.trace.beginElement ("v5Report", -1);
            this.trace.attribute(NAME, this.v5ReportName);
            this.trace.endElement ();
        }

        private String endTraceForAggregateAnalysis() {
            if (trace == null) return "";
            trace.endElement ();
            return this.aggregateBuffer.toString();
        }

        private void printOriginalQuery() {
            if (trace == null) return;
            trace.beginElement ("originalQuery", -1);
            trace.beginElement ("measures", -1);
            Iterator<ROLAPMeasure> it = measureSelections.iterator();
            while (it.hasNext()) {
                ROLAPMeasure measure = it.next();
                trace.beginElement (MEASURE, -1);
                trace.attribute(NAME, measure.getName());
                trace.endElement ();
            }
            trace.endElement ();

            if (compoundKeyMappings != null ||
                extraAggregationFilters != null ||
                aggregationCombinationFilters != null ) {
                trace.beginElement ("levels", -1);
                printLevels (getLevels (compoundKeyMappings));
                if (computeAggregationOnly) {
                    printLevels (getLevels (extraAggregationFilters));
                    printLevels (getLevels (aggregationCombinationFilters));
                }
                trace.endElement ();
            }
            trace.endElement ();
        }

        private void printLevels(ROLAPLevel[] levels) {
            if (trace == null) return;
            if (levels == null) return;

            for (ROLAPLevel level : levels) {
                printLevel (level);
            }
        }

        private void printLevel(ROLAPLevel level) {
            if (trace == null) return;

            IHierarchy hierarchy = level.getHierarchy();
            IDimension dim = level.getDimension();
            trace.beginElement (LEVEL, -1);
            trace.attribute (NAME, level.getName());
            trace.attribute (DIMENSION, dim.getName());
            trace.attribute (HIERARCHY, hierarchy.getName());
            trace.endElement ();
        }

        private void printQualifiedAggregateCube(ROLAPMetaAggregateCube aggregateCube){
            if(trace == null) return;
            trace.beginElement (AGGREGATE_CUBE, -1);
            trace.attribute (NAME, aggregateCube.getName());
            trace.attribute (ORDINAL, aggregateCube.getOrdinal());
            trace.attribute(LOWEST_LEVEL_CARDINALITY,
                            aggregateCube.getLowestLevelsCardinality(cube));
            trace.endElement ();
        }

        private void printRejectedAggregateCube(RejectedElement aggregateElement){
            if(trace == null) return;
            trace.beginElement (AGGREGATE_CUBE, -1);
            trace.attribute (NAME, aggregateElement.getAggregateCube().getName());

            trace.beginElement (ORDINAL, -1);
            trace.attribute(VALUE, aggregateElement.getAggregateCube().getOrdinal());
            trace.endElement();

            trace.beginElement (REASON, -1);
            switch (aggregateElement.getReason()){
            case LEVEL_MISMATCH:
                trace.attribute(VALUE, "levelNotMatching");
                trace.beginElement(LEVEL, -1);
                trace.attribute(NAME, aggregateElement.getLevelOrMeasureOrMemberName());
                trace.endElement();
                break;
            case MEASURE_MISMATCH:
                trace.attribute(VALUE, "measureNotMatching");
                trace.beginElement(MEASURE, -1);
                trace.attribute(NAME, aggregateElement.getLevelOrMeasureOrMemberName());
                trace.endElement();
                break;
            case CANT_ROLLUP_WITH_NON_ADDITIVE_MEASURE:
                trace.attribute(VALUE, "cantRollupWithNonAdditiveMeasure");
                break;
            case AGGREGATE_SLICE_MISMATCH:
                trace.attribute(VALUE, "aggregateSliceNotMatchingMember");
                trace.beginElement(MEMBER, -1);
                trace.attribute(NAME, aggregateElement.getLevelOrMeasureOrMemberName());
                trace.endElement();
                break;
            default:
                break;
            }
            trace.endElement ();
            trace.endElement ();
        }

        private void printSelectedAggregate() {
            if(trace == null) return;
            trace.beginElement ("aggregateSelected", -1);
            trace.beginElement (AGGREGATE_CUBE, -1);
            trace.attribute(NAME, this.selectedAggregate.getName());
            trace.attribute ("reasonForChoosing", this.reasonForChoosing);
            trace.attribute ("SQLExecTimeInMS", this.sqlQueryExecTime);
            trace.endElement ();
            trace.endElement ();
        }
    }

    public void addFilter(ROLAPMetaAttribute filterAttrib, Collection<IValue> selections) {
        levelKeyFilters.put(filterAttrib, selections);
    }

    public void addFilter(final ROLAPMetaAttribute filterAttrib,
                          final Collection<IValue> selections,
                          final boolean useParameters) {
        levelKeyFilters.put(filterAttrib, selections);
        if (useParameters) {
            addLevelKeyFilterToBeParameterized (filterAttrib);
        }
    }

    public void addValueFilterExpression(String expression) {
        this.valueFilterExpressions.add(expression);
    }

    public void addJoinFilter(String filterExpression){
        this.dimFactJoinFilters.add (filterExpression);
    }

    public int getColumnCount() {
        return getAttributeCount() + measureSelections.size();
    }

    public int getAttributeCount() {
        // Only COMMON attributes count toward the column layout. Target-specific attributes are
        // excluded.
        return levelKeySelections.get(QueryTarget.COMMON).size();
    }

    @Override
    public void addAttribute(final ROLAPMetaAttribute attrib,
                             QueryTarget target) {
        levelKeySelections.put(target, attrib);
    }

    //adds a list of predicate info for a dimension
    public void addExtraFilterList(String dim,
            ArrayList<Map<ROLAPMetaAttribute, HashSet<IValue>>> predicatelist) {
        this.extraFilterList.put(dim,predicatelist);
    }


    private void setupRequestEnvironment(RequestEnvironment reqEnv) {
        RolapV5Builder.setRequestEnvironmentCubeInfo(reqEnv, cube);
        reqEnv.setSubRequestID (id);
    }

    /**
     * Creates a filter string to pass to RolapV5Builder::addDetailFilterForStringExpression
     * @param levelKey
     * @param levelKeyvalues
     * @param allowBetweenClause - generate between clause
     * @return
     */
    private String getFilterString(ROLAPMetaAttribute levelKey,
                                   Collection<IValue> levelKeyvalues,
                                   final boolean allowBetweenClause) {
        // Quoting is decided from the first non-null value's data type; only text and date values
        // are quoted. If every value is null, quoting stays on, but then only "is NULL" is
        // emitted.
        boolean useQuotes = true;
        Iterator<IValue> it = levelKeyvalues.iterator();
        while(it.hasNext()) {
            IValue value = it.next();
            if (value != null) {
                IDataType dt = value.getDataType();
                useQuotes = dt.isTextType() || dt.isDate() ? true : false;
                break;
            }
        }
        Parameters parameters = null;
        // Parameterized filters never quote, because values travel as parameter values rather than
        // SQL literals.
        if (shouldUseParameters(levelKey)) {
            if (this.filterParameters == null) {
                this.filterParameters = new Parameters();
            }
            parameters = this.filterParameters;
            // the value is not quoted if a parameter is being added
            useQuotes = false;
        }
        // BETWEEN is used only for more than MIN_BETWEEN_ELEMENTS values, and only when the caller
        // allows it. It matches every value between the minimum and the maximum, not just the
        // listed ones.
        if (levelKeyvalues.size() > MIN_BETWEEN_ELEMENTS && allowBetweenClause){
            return createBetweenExpressionForMembers (levelKey, levelKeyvalues,
                                               useQuotes, parameters);
        }

        return createINExpressionForMembers(levelKey,
                                            levelKeyvalues,
                                            useQuotes,
                                            this.aggrCubeLevelKeyToQueryItem,
                                            parameters);
    }

    private String createBetweenExpressionForMembers(
           ROLAPMetaAttribute levelKey,
           Collection<IValue> levelKeyValues,
           boolean useQuotes, Parameters parameters){
       StringBuilder exprBuilder = new StringBuilder();
       String column = null;

       if (aggrCubeLevelKeyToQueryItem != null) {
           column = aggrCubeLevelKeyToQueryItem.get(levelKey);
       }
       if (column == null) {
           column = levelKey.getQueryItem();
       }

       boolean useParameters = parameters != null;
       exprBuilder.append('(');

       boolean appendIsNull = false;
       IValue minValue = null;
       IValue maxValue = null;

       Iterator<IValue> it = levelKeyValues.iterator();
       while (it.hasNext()){
           IValue testValue = it.next();

           // Nulls are left out of the min/max search and re-added as an "is NULL" alternative.
           if(testValue == null || testValue.isNull()){
               appendIsNull = true;
               continue;
           }

           if (minValue == null){
               minValue = testValue;
               maxValue = testValue;
               continue;
           }

           // The range bounds are found with IValue.compareTo, so they follow that type's ordering
           // rather than string order.
           if(testValue.compareTo (maxValue) > 0){
               maxValue = testValue;
           }

           if(testValue.compareTo (minValue) < 0){
               minValue = testValue;
           }
       }

       // If every value is null, only "(col is NULL)" is produced.
       if (minValue != null ){
           exprBuilder.append(column);
           exprBuilder.append(BETWEEN_EXPR);
           if (useQuotes) {
               exprBuilder.append('\'')
                          .append(escapeSQLString(minValue.toString()))
                          .append('\'');
           } else if (useParameters) {
               // The bounds use names built from PARAMETER_NAME_PMIN and
               // PARAMETER_NAME_PMAX plus a number, so each range has its own parameters.
               addParameterToExpression (exprBuilder, parameters,
                       PARAMETER_NAME_PMIN + (parameters.size() + 1), minValue.toString());
           } else {
               exprBuilder.append(escapeSQLString(minValue.toString()));
           }

           exprBuilder.append(AND_EXPR);
           if (useQuotes) {
               exprBuilder.append('\'')
                          .append(escapeSQLString(maxValue.toString()))
                          .append('\'');
           } else if (useParameters) {
               addParameterToExpression (exprBuilder, parameters,
                       PARAMETER_NAME_PMAX + (parameters.size() + 1), maxValue.toString());
           } else {
               exprBuilder.append(escapeSQLString(maxValue.toString()));
           }
       }

       if (appendIsNull){
           if(minValue != null){
               exprBuilder.append(OR_EXPR);
           }

           exprBuilder.append(column)
                      .append(IS_NULL_EXPR);
       }

       exprBuilder.append(')');

       return exprBuilder.toString();
    }

    /**
     * @param exprBuilder
     * @param parameters
     * @param parameterName
     * @param value
     */
    private void addParameterToExpression(StringBuilder exprBuilder,
                                          Parameters parameters,
                                          String parameterName,
                                          String value) {
        // Builds a single-valued parameter and writes its marker as "?name?" into the expression.
        Parameter parameter;
        parameter = new Parameter(parameterName);
        parameter.getParameterValueItems().clear();
        parameter.getParameterValueItems().setAssociatedParameter(parameter);

        exprBuilder.append(PARAMETER_MARKER);
        exprBuilder.append(parameterName);
        exprBuilder.append(PARAMETER_MARKER);

        parameter.addValue(value);
        parameters.addParameter(parameterName, parameter);
    }

    /**
     * Creates IN expressions for level key values, split into buckets of
     * IN_EXPR_SET_SIZE values.
     * @param levelKey
     * @param levelKeyValues
     * @param useQuotes
     * @param aggrCubeQueryItems
     * @return
     */
    public static String createINExpressionForMembers(
           ROLAPMetaAttribute levelKey,
           Collection<IValue> levelKeyValues,
           boolean useQuotes, Map<ROLAPMetaAttribute, String> aggrCubeQueryItems){
        return createINExpressionForMembers(levelKey, levelKeyValues, useQuotes, aggrCubeQueryItems, null);
    }

    /**
     * Creates IN expressions for level key values, split into buckets of
     * IN_EXPR_SET_SIZE values. If parameters are given, the values are
     * passed as parameters instead of literals.
     * @param levelKey
     * @param levelKeyValues
     * @param useQuotes
     * @param aggrCubeQueryItems
     * @param parameters
     * @return
     */
    public static String createINExpressionForMembers(
           ROLAPMetaAttribute levelKey,
           Collection<IValue> levelKeyValues,
           boolean useQuotes, Map<ROLAPMetaAttribute, String> aggrCubeQueryItems,
           Parameters parameters){
       StringBuilder tempExprBuilder = new StringBuilder();
       StringBuilder finalExprBuilder = new StringBuilder();
       int countOrs = 0;
       boolean appendIsNull = false;
       int inCntr = 0;

       boolean useParameters = parameters != null;
       boolean addNewParameterToQuery = useParameters;
       String column = null;

       // Aggregate-table column names take precedence when this level key has been mapped to an
       // aggregate cube. Otherwise the fact query item is used.
       if (aggrCubeQueryItems != null) {
           column = aggrCubeQueryItems.get(levelKey);
       }
       if (column == null) {
           column = levelKey.getQueryItem();
       }

       finalExprBuilder.append('(');
       tempExprBuilder.append(column);

       if (useQuotes) {
           tempExprBuilder.append(BEGIN_IN_EXPR).append('\'');
       } else {
           tempExprBuilder.append(BEGIN_IN_EXPR);
       }

       Parameter parameter = new Parameter();
       String parameterName = "";

       Iterator<IValue> it = levelKeyValues.iterator();
       while (it.hasNext()) {
           IValue value = it.next();


           if (null == value || value.isNull()) {
               appendIsNull = true;
               continue;
           }

           // Values are split into buckets of IN_EXPR_SET_SIZE joined by OR, so no single IN list
           // exceeds 250 entries. Example: 600 non-null values give "(col in (250 values) or col
           // in (250 values) or col in (100 values))". Null values never count toward a bucket.
           if (inCntr > 0 && inCntr % IN_EXPR_SET_SIZE == 0) {
               if (useQuotes) {
                   // end current bucket
                   tempExprBuilder.append('\'')
                                  .append(END_OR_EXPR);

                   // add column name
                   tempExprBuilder.append(column);

                   // add a new IN expression
                   tempExprBuilder.append(BEGIN_IN_EXPR)
                                  .append('\'');
               } else {
                   // end current bucket
                   tempExprBuilder.append(END_OR_EXPR);

                   // add column name
                   tempExprBuilder.append(column);

                   // add a new IN expression
                   tempExprBuilder.append(BEGIN_IN_EXPR);

                   // When parameters are used, each bucket becomes one parameter marker. The
                   // finished bucket's parameter is registered here, before the next one is named,
                   // so the next name reads the updated parameter count.
                   if (useParameters){
                       parameters.addParameter(parameterName, parameter);
                       addNewParameterToQuery = true;
                   }
               }
               countOrs++;
           }
           // this is just a separator for items within one bucket
           else if (inCntr > 0 && !useParameters) {
               if (useQuotes) {
                   tempExprBuilder.append("';'");
               } else {
                   tempExprBuilder.append(";");
               }
           }

           inCntr++;

           if(useParameters) {
               // Create parameter instance and write to string
               if(addNewParameterToQuery){
                   StringBuilder nameBuilder = new StringBuilder();
                   nameBuilder.append(ROLAPQuery.PARAMETER_NAME_PREFIX);
                   // Parameter names are "p" plus one more than the parameters already registered.
                   // Example: with p1 and p2 registered, the next bucket gets p3. This stays
                   // unique only because every bucket is registered before the next name is built.
                   nameBuilder.append(String.valueOf(parameters.size() + 1));
                   parameterName = nameBuilder.toString();

                   parameter = new Parameter(parameterName);
                   parameter.getParameterValueItems().clear();
                   parameter.getParameterValueItems().setAssociatedParameter(parameter);

                   // Capacity is the smaller of the value count and one bucket's size.
                   int estMaxCapacity = levelKeyValues.size();
                   if(estMaxCapacity > IN_EXPR_SET_SIZE){
                       estMaxCapacity = IN_EXPR_SET_SIZE;
                   }
                   parameter.getParameterValueItems()
                            .ensureCapacity(estMaxCapacity);

                   tempExprBuilder.append(PARAMETER_MARKER);
                   tempExprBuilder.append(parameterName);
                   tempExprBuilder.append(PARAMETER_MARKER);

                   addNewParameterToQuery = false;
               }

               if (parameter != null) {
                   parameter.addValue(value.toString());
               }
           }
           else{
               tempExprBuilder.append(escapeSQLString(value.toString()));
           }
       }

       // With no non-null values, no IN clause is emitted at all, which avoids an empty "in ()".
       // All-null input yields "(col is NULL)". Empty input yields "()".
       if (inCntr != 0) {
           // we have to close the in expression
           if (useQuotes) {
               tempExprBuilder.append('\'').append(')');
           } else {
               tempExprBuilder.append(')');
               // Registers the last parameter bucket. Earlier buckets were registered when they
               // filled.
               if(useParameters){
                   parameters.addParameter(parameterName, parameter);
               }
           }
           finalExprBuilder.append(tempExprBuilder);
       }

       // Null values become a separate "is NULL" test, because SQL IN never matches NULL.
       if (appendIsNull) {
           if (inCntr != 0) {
               // there were other values
               finalExprBuilder.append(OR_EXPR);
           }
           finalExprBuilder.append(column)
                           .append(IS_NULL_EXPR);
       }

       finalExprBuilder.append(')');
       return finalExprBuilder.toString();
    }


   /**
    * Escape the apostrophes in the string by doubling them.
    *
    * @param s The String to be escaped
    * @return The escaped String object
    */
    public static String escapeSQLString(String s)
    {

      // Null input gives "". Example: "it's" becomes "it''s".
      StringBuilder str = new StringBuilder();

      int len = 0;
      if (s != null) len = s.length();
      for ( int i = 0; i < len; i++ )
      {
        char ch = s.charAt( i );

        switch (ch)
        {
           case '\'':                       // Escape apostrophe
                str.append("''");
              break;

          default:
              str.append (ch);
              break;
        }
      }

      return str.toString();
    }

    /**
     * This determines the type of values in keyValues
     * and based on that will tell if we should use quotes or not.
     * @param keyValues  The values to determine the type of
     * @return true if we should use quotes
     */
    private boolean useQuotesForExpression (HashSet<IValue> keyValues) {
        // Returns true for text or date values, judged by the first non-null value only. With no
        // non-null value it also returns true.
        boolean useQuotes = true;
        Iterator<IValue> it = keyValues.iterator();
        while(it.hasNext()) {
            IValue value = it.next();
            if (value != null) {
                IDataType dt = value.getDataType();
                useQuotes = dt.isTextType() || dt.isDate() ? true : false;
                break;
            }
        }
        return useQuotes;
    }

    private IXQEQueryNode getNotExpression(XQENodeFactory nodeFactory, IXQEQueryNode childExpression) {
        V5LogicalExpression notExpr =
            (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        notExpr.setSubType(V5LogicalExpression.SUBTYPE_NOT);
        notExpr.addChild(childExpression);
        return notExpr;
    }

    /**
     * Builds a right-nested chain of binary ORs. Example: a, b, c become OR(a, OR(b, c)). A single
     * child is returned unchanged, and the list must not be empty.
     */
    private IXQEQueryNode getOrExpression(XQENodeFactory nodeFactory, List<IXQEQueryNode> childExpressions) {
        if (childExpressions.size() == 1) {
            return childExpressions.get(0);
        }

        V5LogicalExpression orExpr =
            (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        orExpr.setSubType(V5LogicalExpression.SUBTYPE_OR);
        V5LogicalExpression rootOrExpr = orExpr;
        for (int i=0; i < childExpressions.size(); i++) {
           orExpr.addChild(childExpressions.get(i));
           if (i >= childExpressions.size() - 2) {
               orExpr.addChild(childExpressions.get(i+1));
               break;
           }

           V5LogicalExpression rightChild =
               (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
           rightChild.setSubType(V5LogicalExpression.SUBTYPE_OR);
           orExpr.addChild(rightChild);
           orExpr = rightChild;
        }

        return rootOrExpr;
    }

    /**
     * Same right-nested shape as the OR chain, using AND.
     */
    private IXQEQueryNode getAndExpression(XQENodeFactory nodeFactory, List<IXQEQueryNode> childExpressions) {
        if (childExpressions.size() == 1) {
            return childExpressions.get(0);
        }

        V5LogicalExpression andExpr =
            (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
        andExpr.setSubType(V5LogicalExpression.SUBTYPE_AND);
        V5LogicalExpression rootAndExpr = andExpr;
        for (int i=0; i < childExpressions.size(); i++) {
           andExpr.addChild(childExpressions.get(i));
           if (i >= childExpressions.size() - 2) {
               andExpr.addChild(childExpressions.get(i+1));
               break;
           }

           V5LogicalExpression rightChild =
               (V5LogicalExpression)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_LOGICAL_EXP);
           rightChild.setSubType(V5LogicalExpression.SUBTYPE_AND);
           andExpr.addChild(rightChild);
           andExpr = rightChild;
        }

        return rootAndExpr;
    }

    /**
     * ANDs one IN expression per key column, mapped to aggregate columns where a mapping exists.
     */
    private IXQEQueryNode getAndExpression(XQENodeFactory nodeFactory,
            List<ROLAPMetaAttribute> projectedColumns, HashSet<IValue>[] keyValues) {
        List<IXQEQueryNode> childExpressions = new ArrayList<IXQEQueryNode>();
        for (int i=0; i<keyValues.length; i++) {
            boolean useQuotes = useQuotesForExpression(keyValues[i]);
            IXQEQueryNode filterExpression = getFilterExpression(nodeFactory,
                    createINExpressionForMembers(projectedColumns.get(i), keyValues[i], useQuotes, this.aggrCubeLevelKeyToQueryItem));
            childExpressions.add(filterExpression);
        }
        return getAndExpression(nodeFactory, childExpressions);
    }

    private IXQEQueryNode getFilterExpression(XQENodeFactory nodeFactory, String filterExpression) {
        IXQEQueryNode filterExpressionNode = nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
        filterExpressionNode.setPropertyValue("expression", filterExpression);
        return filterExpressionNode;
    }

    private V5DetailFilter getDetailFilterForExpression(XQENodeFactory nodeFactory,
                                                         String filterExpression) {
        IXQEQueryNode filterExpressionNode = getFilterExpression(nodeFactory, filterExpression);
        V5DetailFilter detailFilter = createDetailFilter(nodeFactory, filterExpressionNode);
        return detailFilter;
    }

    private V5DetailFilter createDetailFilter(XQENodeFactory nodeFactory, IXQEQueryNode filterExpressionNode) {
        V5DetailFilter detailFilter = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
        detailFilter.setPostAutoAggregation(false);
        detailFilter.addChild(filterExpressionNode);
        return detailFilter;
    }

    public void setXmdxNodeId(Integer xmdxTupleNodeId){
        // -1 is ignored, so a previously set node id is kept.
        if(xmdxTupleNodeId.intValue () != -1){
            this.xmdxNodeId = xmdxTupleNodeId;
        }
    }

    @Override
    public MetadataConnection getMetadataConnection() {
        return cube.getConnection();
    }

    @Override
    public void setPushdownManager(final PushdownManager pushdownManager) {
        super.setPushdownManager(pushdownManager);
        ExecutionEnvironment execEnv =
                (ExecutionEnvironment)
                ExecutionEnvironmentContext.getExecutionEnvironment();
        String reportName = execEnv.getRequestEnvironment().getReportName();

        if (ROLAPLog.isOn("ROLAPQuery.Performance", LogLevel.TRACE)) {
            String function = this.mPushdownManager.getTopPushdownFunctionName();
            ROLAPLog.log("ROLAPQuery.Performance",
                         "Executing query \"" +
                         reportName +
                         ":" +
                         this.getName() +
                         "\" as pushdown of " +
                         function);
        }
    }

    /**
     * Get an array list of levels from ROLAPCompoundKeyMapping
     *
     * @param mappings -  mappings of levels and members
     *
     * @return ROLAPLevel[] levels
     */
    private ROLAPLevel[] getLevels(ArrayList<ROLAPCompoundKeyMapping> mappings) {
        ROLAPLevel[] levels = null;
        if (mappings == null) {
            return null;
        }
        int index = 0;
        levels = new ROLAPLevel[mappings.size()];
        for (ROLAPCompoundKeyMapping mapping : mappings) {
            levels[index++] = mapping.getLevel();
        }
        return levels;
    }

    /**
     * Get an array list of levels from HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>>
     *
     * @param filters - filters of levels and mappings of members
     *
     * @return ROLAPLevel[] levels
     */
    private ROLAPLevel[] getLevels(HashMapIntObject<ArrayList<ROLAPCompoundKeyMapping>> filters) {
        ROLAPLevel[] levels = null;
        if (filters != null) {
            int index = 0;

            levels = new ROLAPLevel[ filters.size() ];
            IteratorInt hierIt = filters.keySetIterator();

            while (hierIt.hasNext()) {
                int hierNdx = hierIt.next();
                ArrayList<ROLAPCompoundKeyMapping> aggMembers =
                        filters.get(hierNdx);
                // Takes one level per hierarchy from its first mapping.
                levels[index++] = aggMembers.get(0).getLevel();
            }
        }
        return levels;
    }

    @Override
    public void setMeasuresOffset(int theMeasuresOffset) {

    }

    /**
     * Adds a member to be excluded from this query
     * @param mem
     */
    public void addExclusionFilter(IROLAPCommonMember mem){
        this.mExcludedMembers.add(mem);
    }

    /*
     * Generate an expression that is based on tuple constraints (mainly from aggregation only operations)
     */
    protected void generateTupleBasedFilters (IXQEQueryNode query, XQENodeFactory nodeFactory){
        List<IXQEQueryNode> tupleFilterExprs = new ArrayList<IXQEQueryNode>();
        for (Set set : tupleFiltersExpressions) {
            ITupleIterator it = set.getTupleList().iterator();
            while (it.hasNext()) {
                ITuple tuple = it.next();
                IXQEQueryNode filterExprPerTuple = getFilterExpressionPerTuple (nodeFactory, tuple);
                tupleFilterExprs.add (filterExprPerTuple);
            }
        }

        if(tupleFilterExprs.isEmpty()) return;
        IXQEQueryNode filterExpr = getOrExpression (nodeFactory, tupleFilterExprs);
        V5DetailFilter rootFilter = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
        rootFilter.addChild (filterExpr);
        query.addChild(rootFilter);
    }

    /**
     * generate a filter expression for a tuple
     * @param nodeFactory
     * @param tuple
     */
    private IXQEQueryNode getFilterExpressionPerTuple (XQENodeFactory nodeFactory, ITuple tuple){
        List<IXQEQueryNode> andExpressions = new ArrayList<IXQEQueryNode>();
        // Each tuple becomes an AND of its members' key filters. Members without meta-level data
        // add nothing.
        for (IMember mem : tuple.getMembers()) {
            IROLAPCommonMember member = (IROLAPCommonMember)mem;
            ROLAPLevel aLevel = (ROLAPLevel)mem.getLevel();
            ROLAPMetaLevel  metaLevel = aLevel.getMetaLevel ();
            if (metaLevel != null) {
                IValue[] levelKeys = member.getLevelKeys().getKeyValues();
                HashSet<IValue>[] keyValues = (HashSet<IValue>[])ArrayCast.uncheckedCast(new HashSet[ levelKeys.length]);

                for (int i=0; i< levelKeys.length; i++) {
                    keyValues[i]= new HashSet<IValue>();
                    keyValues[i].add(levelKeys[i]);
                }
                andExpressions.add (getAndExpression (nodeFactory, metaLevel.getLevelKeys(), keyValues));
            }
        }
        return getAndExpression(nodeFactory, andExpressions);
    }

    /**
     * Sets the aggregate member filter for this query.  The filter
     * is used in combination with other query predicates to construct
     * the SQL query.
     * @param memberFilter
     */
    public void setFLAggregateMemberFilter (V5ProviderAggregateCombination memberFilter) {
        this.flAggregateMemberFilter = memberFilter;
    }

    /*
     * Generate an expression for aggregate of averages.  For each hierarchy
     * the member predicates are or'd together, and the predicates of the
     * hierarchies are and'd together.
     */
    private void generateFLFilters (IXQEQueryNode query, XQENodeFactory nodeFactory) {
        // If there are no members, there is no work to be done
        if (this.flAggregateMemberPerHierarchy == null) {
            return;
        }
        List<IXQEQueryNode> andExpressions = new ArrayList<IXQEQueryNode>();
        for (List<IMember> membersOfHierarchy : this.flAggregateMemberPerHierarchy) {
            List<IXQEQueryNode> oredExpressions = new ArrayList<IXQEQueryNode>();

            HashSet<IValue>[] keyValues = null;
            List<ROLAPMetaAttribute> keys = null;

            for (IMember aMember : membersOfHierarchy) {
                IROLAPCommonMember member = (IROLAPCommonMember) aMember;
                // Keys and sets come from the first member's level. All members of one hierarchy
                // are expected to share that level.
                if (keys == null) {
                    final ROLAPMetaLevel roLevel = ((ROLAPLevel)aMember.getLevel()).getMetaLevel();
                    keys = roLevel.getLevelKeys();
                    keyValues = (HashSet<IValue>[])ArrayCast.uncheckedCast(new HashSet[ keys.size() ]);
                    for (int i=0; i<keyValues.length; i++) {
                        keyValues[i] = new HashSet<IValue>();
                    }
                }
                // A member with no level keys is skipped entirely.
                if (member.getLevelKeys() == null) {
                    // Padding Member
                    continue;
                }

                boolean bIsPadding = false;
                IValue[] levelKeys = member.getLevelKeys().getKeyValues();
                for (IValue aKeyValue : levelKeys) {
                    if (aKeyValue.isNull()) {
                        // Padding Member
                        bIsPadding = true;
                        break;
                    }
                }
                // A padding member, with a null key, gets its own exact AND group. Merging it into
                // the shared IN sets would allow other combinations to match.
                if (bIsPadding) {
                    // Must special-case padding members as they allow
                    // a value to be repeated by more than one padding row
                    HashSet<IValue>[] paddingKeyValues = (HashSet<IValue>[])ArrayCast.uncheckedCast(new HashSet[ keys.size() ]);
                    for (int i=0;i< levelKeys.length; i++) {
                        paddingKeyValues[i]= new HashSet<IValue>();
                        paddingKeyValues[i].add(levelKeys[i]);
                    }
                    oredExpressions.add (getAndExpression (nodeFactory, keys, paddingKeyValues));
                }
                else {
                    for (int i=0;i< levelKeys.length; i++) {
                        keyValues[i].add(levelKeys[i]);
                    }
                }
            }

            // The shared group is added only if some member was not a padding group. For example,
            // when every member is padding, no extra group is added.
            if (membersOfHierarchy.size() != oredExpressions.size()) {
                oredExpressions.add (getAndExpression (nodeFactory, keys, keyValues));
            }

            // or together all the predicates
            andExpressions.add (getOrExpression(nodeFactory, oredExpressions));
        }

        if (andExpressions.isEmpty()) {
            return;
        }

        IXQEQueryNode filterExpr = getAndExpression (nodeFactory, andExpressions);
        V5DetailFilter rootFilter = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
        rootFilter.addChild (filterExpr);
        query.addChild(rootFilter);
    }

    public void setIsAtLowestLevels(boolean queryAtLowestLevels) {
        this.isLowestLevels = queryAtLowestLevels;
    }

    /**
     * Query uses an external aggregate table.
     * @return  true if query uses aggregate table
     */
    protected boolean usingExternalAggregateTable() {
        return this.usingExternalAggregateTable;
    }

    public IMember[] getOutputTuple() {
        return outputTuple;
    }

    public void setOutputTuple(IMember[] outputTuple) {
        this.outputTuple = outputTuple;
    }

    /**
     * Set Workload logger for the query
     * @param theWorkloadLogger
     */
    public void setWorkloadLogger(WorkloadLogger theWorkloadLogger) {
        this.workloadLogger = theWorkloadLogger;
    }

    /**
     * Get the query metrics for the query
     * @return
     */
    public SQLQueryMetrics getQueryMetrics(){
        return this.queryMetrics;
    }


}
