/*
 * Computes column statistics (minimum, maximum, non-null count, null count, distinct count and an
 * overall row count) for data items that all come from one table of a data set, and returns them
 * as JSON. The constructor validates the spec and sorts its items into two work lists. Items
 * needing MIN, MAX or a count go to a single "global" aggregate query; items needing
 * COUNT_DISTINCT each get their own query. executeImpl plans and runs the global query first, then
 * the distinct-count queries, and each result row is decoded by processRow into a per-id
 * DataItemStatsResult. constructJSONResult derives null counts from the shared count(*) value and
 * writes the response; the query builders and processRow rely on the same order of aggregate
 * columns.
 */
package com.ibm.bi.qs.xqe.stats;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Expression;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.ExternalBufferType;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.values.NumericValue;
import com.norbevia.xqe.data.values.RowValue;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.ContextValue;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdge;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.ibm.bi.qs.common.QueryServiceLogger;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.AggregateType;
import com.ibm.bi.qs.model.api.ColumnMetadata;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.DataSetType;
import com.ibm.bi.qs.model.api.data.queryspec.generated.QueryHints;
import com.ibm.bi.qs.model.api.data.stats.generated.DataItem;
import com.ibm.bi.qs.model.api.data.stats.generated.OverallStat;
import com.ibm.bi.qs.model.api.data.stats.generated.Stat;
import com.ibm.bi.qs.model.api.data.stats.generated.StatsSpec;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.qs.xqe.v5.BaseExecutor;
import com.ibm.bi.qs.xqe.v5.TransformationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.OrderedJSONObject;
import org.apache.commons.lang3.StringUtils;

/**
 * Executor for requests of type Stats.
 * 
 */
public class StatsExecutor extends BaseExecutor
{

    /**
     * Orders data items by itemId and doubles as a validity check: it throws NullPointerException
     * for a null item, a null or empty id, or a null itemId, which validateStatsSpec turns into an
     * invalid-spec error.
     */
    private static class DataItemComparator implements Comparator<DataItem>
    {
        @Override
        public int compare(DataItem o1, DataItem o2)
        {
            Objects.requireNonNull(o1);
            Objects.requireNonNull(o2);

            // An empty id is treated like a null one, so "" fails validation during sorting rather
            // than later.
            if (StringUtils.isEmpty(o1.getId()) || StringUtils.isEmpty(o2.getId()))
            {
                throw new NullPointerException();
            }

            Objects.requireNonNull(o1.getItemId());
            Objects.requireNonNull(o2.getItemId());

            // Plain string order on itemId, so "colB" sorts before "colA" is false and "colA"
            // comes first; duplicate itemIds compare as 0 and are reported later as duplicates.
            return o1.getItemId().compareTo(o2.getItemId());
        }
    }

    private static final String GLOBAL_STATS_QUERY_ERR = "Cannot process global stat query result. Reason: Unsupported stat."; //$NON-NLS-1$
    private static final String GLOBAL_STATS_PLANNING_MSG = "%s - Global Stats Query planning time: %.3f secs."; //$NON-NLS-1$
    private static final String GLOBAL_STATS_EXEC_MSG = "%s - Global Stats Query execution time: %.3f secs."; //$NON-NLS-1$
    private static final String COUNT_DISTINCT_STAT_PLANNING_MSG = "%s - Count Distinct Query planning time: %.3f secs."; //$NON-NLS-1$
    private static final String COUNT_DISTINCT_STAT_EXEC_MSG = "%s - Count Distinct Query execution time: %.3f secs."; //$NON-NLS-1$
    private static final String OVERALL_STAT_QUERIES_SUMMARY_MSG = "%s - Total Stat Queries executed: %d | Total Time: %.3f secs."; //$NON-NLS-1$

    /**
     * Nanoseconds per second as a double, so elapsed-time division keeps fractions: 1,500,000,000
     * ns / 1e9 gives 1.500 in the log messages.
     */
    private static final double ONE_SECOND_TO_NANOS = TimeUnit.SECONDS.toNanos(1) * 1.0; //Double
    private static final String ZERO = "0"; //$NON-NLS-1$
    /**
     * The only accepted spec version; the match is exact, so "1.0" or " 1" are rejected.
     */
    private static final String VERSION_NUMBER = "1"; //$NON-NLS-1$
    private static final String MODULE_STR = "module";//$NON-NLS-1$
    public static final String COUNT_STAR_STRING = "countStar"; //$NON-NLS-1$
    public static final String COUNT_STAR_REF_STRING = "countStarRef"; //$NON-NLS-1$
    public static final String SECONDARY_QUERY_NAME = "secondaryQuery"; //$NON-NLS-1$
    private static final String FALSE_STR = "false"; //$NON-NLS-1$
    private static final String TRUE_STR = "true"; //$NON-NLS-1$

    public static final String REQUEST_TYPE = StatsExecutor.class.getSimpleName();
    private static final DataItemComparator DATAITEMS_COMPARATOR = new DataItemComparator();
    private static final String LINE_SEPARATOR = System.lineSeparator();
    /**
     * Used in processRow to test whether an item requested both MIN and MAX at once.
     */
    private static final List<Stat> MIN_MAX_STATS = Arrays.asList(Stat.MIN, Stat.MAX);
    /**
     * One hints instance shared by every query this class builds, set up once with the local cache
     * hint turned off so stats queries are not served from that cache.
     */
    private static final QueryHints QUERY_HINTS = new QueryHints();
    static
    {
        QUERY_HINTS.setAdditionalProperty(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(), "no"); //$NON-NLS-1$
    }
    private final StatsSpec statsSpec;

    //-------------------------------------------------------------------------------------------------------
    //Stat results members
    private long countStarStat = -1;
    /**
     * Table (query subject) of the requested items; only used to label timing log messages.
     */
    private String querySubjectName = StringUtils.EMPTY;

    /**
     * True once any item asks for COUNT_NULL on a nullable column; that case needs count(*) so
     * null count can be derived as rows minus non-null values.
     */
    private boolean requiresCountStarStatForCountNullEstimation = false;

    /**
     * Items needing MIN, MAX or a count, in sorted itemId order; this order fixes the column
     * layout of the global query and its decoding in processRow.
     */
    private final ArrayList<DataItem> globalStatsQueryEntries = new ArrayList<>();
    /**
     * Items needing COUNT_DISTINCT; each one triggers its own planned and executed query.
     */
    private final ArrayList<DataItem> separateStatsQueryEntries = new ArrayList<>();

    /**
     * Column metadata keyed by column id, which equals the item's itemId because items are bound
     * by that match.
     */
    private final Map<String, ColumnMetadata> metadataColumns = new HashMap<>();
    private final Map<String, DataItem> id2DataItemMap = new HashMap<>();
    private final Map<String, String> id2ItemIdMap = new HashMap<>();
    /**
     * One result holder per item id, filled by processRow and serialised by constructJSONResult;
     * its HashMap iteration order sets the order of "dataItems" in the output.
     */
    private final Map<String, DataItemStatsResult> diStatResults = new HashMap<>();

    /**
     * Validation must run first: it rejects null or duplicate ids and fills default stats, which
     * the three map-building steps after it depend on.
     */
    public StatsExecutor(StatsSpec theStatsSpec, DataSet dataSet, ServletRequestContext servletRequestContext)
    {
        super(servletRequestContext, REQUEST_TYPE, dataSet);
        this.statsSpec = theStatsSpec;
        this.validateStatsSpec();
        this.populateId2DataItemMap();
        this.populateDataItemStatsResults();
        this.populateId2ItemIdMap();
        super.setConnections(statsSpec.getConnections());
    }

    /**
     * Reads as COUNT, or COUNT_NULL on a nullable column, since && binds tighter than ||. A
     * non-nullable column needs no count for COUNT_NULL because its null count is fixed at 0 in
     * constructJSONResult.
     */
    static boolean requiresCountEstimation(DataItem di, ColumnMetadata columnMd)
    {
        return di.getStats().contains(Stat.COUNT)
                || di.getStats().contains(Stat.COUNT_NULL) && columnMd.isNullable();
    }

    /**
     * Validates the content of the provided StatsSpec. Populates additional datastructures for further processing
     * and error reporting. This method takes one loop over the dependent data items.
     */
    private void validateStatsSpec()
    {
        boolean isValid = true;
        StringJoiner sj = new StringJoiner(LINE_SEPARATOR);

        // All problems found are gathered in the joiner and thrown together at the end, except
        // sorting failures, which throw at once.
        String version = statsSpec.getVersion();
        if (null == version)
        {
            isValid = false;
            sj.add("Version is a required field."); //$NON-NLS-1$
        }
        else
        {
            // compareTo is 0 only for an identical string, so this is an exact match on "1".
            if (VERSION_NUMBER.compareTo(version) != 0)
            {
                isValid = false;
                sj.add("Only statsSpecs of Version 1 are supported for the moment."); //$NON-NLS-1$
            }
        }

        Set<String> tableNames = new HashSet<>();
        Set<String> uniqueDataItems = new HashSet<>();
        Set<String> nonUniqueDataItems = new HashSet<>();
        Set<String> uniqueIds = new HashSet<>();
        Set<String> nonUniqueIds = new HashSet<>();

        List<DataItem> dataItems = statsSpec.getDataItems();
        try
        {
            // Sorts the spec's own list in place, so later loops and maps see items in itemId
            // order; a comparator failure means an id or itemId is missing and the spec is
            // rejected immediately.
            Collections.sort(dataItems, DATAITEMS_COMPARATOR);
        }
        catch (NullPointerException e)
        {
            sj.add("Non-nullable \"id\" and \"itemId\" values are expected for each provided \"dataItem\" entity."); //$NON-NLS-1$
            throw new QueryServiceException(QueryServiceMessageKeys.REST_ERROR_STATS_INVALID_SPEC,
                    sj.toString());
        }

        for (DataItem dataItem : dataItems)
        {
            String dataItemId = dataItem.getItemId();
            // An item is bound to the metadata column whose column id equals its itemId; an
            // unmatched item is reported and skipped, so it never enters any work list.
            Optional<ColumnMetadata> optionalColumnMd = dataset.getColumnMetadata().stream()
                    .filter(columnMd -> StringUtils.equals(columnMd.getColumnId(), dataItemId)).findAny();

            // Sorting compares nothing when there is a single item, so a lone item with a null id
            // is caught here instead.
            if (!optionalColumnMd.isPresent() || null == dataItem.getId())
            {
                isValid = false;
                sj.add(String.format("DataItem '%s' cannot be bound to any metadata column.", //$NON-NLS-1$
                        dataItemId));
                continue;
            }

            // Filled before the duplicate checks, so a duplicated itemId simply overwrites the
            // same entry.
            this.metadataColumns.put(optionalColumnMd.get().getColumnId(), optionalColumnMd.get());

            // Set.add returns false on a repeat, so the second and later occurrences of a value
            // are collected for one error message.
            if (!uniqueDataItems.add(dataItemId))
            {
                nonUniqueDataItems.add(dataItemId);
            }
            if (!uniqueIds.add(dataItem.getId()))
            {
                nonUniqueIds.add(dataItem.getId());
            }
            // Collects every table touched; more than one fails validation below.
            tableNames.add(optionalColumnMd.get().getQuerySubjectID());

            //Check user-specified stats on current dataItem
            List<Stat> dataItemStats = dataItem.getStats();

            //No Stats provided. Check suggested. If none suggested, create an empty list.
            if (null == dataItemStats || dataItemStats.isEmpty())
            {
                // A fresh list is stored back on the item so every later stage, including
                // constructJSONResult, sees the defaults as if the client had sent them.
                dataItemStats = new ArrayList<>();
                dataItem.setStats(dataItemStats);

                // Defaults come from the column's suggested stats and are added in the fixed order
                // MIN, MAX, COUNT_NULL, COUNT, COUNT_DISTINCT; a column suggesting none leaves the
                // item with an empty list and no work.
                List<String> suggestedStats = Arrays.asList(
                        metadataColumns.get(dataItem.getItemId()).getSuggestedStats());

                if (suggestedStats.contains(Stat.MIN.value()))
                {
                    dataItemStats.add(Stat.MIN);
                }
                if (suggestedStats.contains(Stat.MAX.value()))
                {
                    dataItemStats.add(Stat.MAX);
                }
                if (suggestedStats.contains(Stat.COUNT_NULL.value()))
                {
                    dataItemStats.add(Stat.COUNT_NULL);
                }
                if (suggestedStats.contains(Stat.COUNT.value()))
                {
                    dataItemStats.add(Stat.COUNT);
                }
                if (suggestedStats.contains(Stat.COUNT_DISTINCT.value()))
                {
                    dataItemStats.add(Stat.COUNT_DISTINCT);
                }
            }

            // Once true the flag stays true; without this guard a later item without COUNT_NULL
            // would reset it to false.
            if (!requiresCountStarStatForCountNullEstimation)
            {
                this.requiresCountStarStatForCountNullEstimation = dataItemStats.contains(Stat.COUNT_NULL) &&
                        metadataColumns.get(dataItem.getItemId()).isNullable();
            }

            //Populate global stats query entries
            if (dataItemStats.contains(Stat.MIN) ||
                    dataItemStats.contains(Stat.MAX) ||
                    requiresCountEstimation(dataItem, metadataColumns.get(dataItem.getItemId())))
            {
                // Any one of MIN, MAX or a needed count puts the item in the global query, where
                // injectAggregatesForGlobalQueryEntry adds only the aggregates it asked for.
                globalStatsQueryEntries.add(dataItem);
            }

            //Populate separate stats queries entries
            if (dataItemStats.contains(Stat.COUNT_DISTINCT))
            {
                // An item may sit in both lists, for example with MIN and COUNT_DISTINCT.
                separateStatsQueryEntries.add(dataItem);
            }
        }

        //Check for duplicates
        if (!nonUniqueDataItems.isEmpty())
        {
            isValid = false;
            sj.add(String.format("Detected duplicate dataItems: %s.", nonUniqueDataItems.toString())); //$NON-NLS-1$
        }
        if (!nonUniqueIds.isEmpty())
        {
            isValid = false;
            sj.add(String.format("Detected duplicate ids: %s.", nonUniqueIds.toString())); //$NON-NLS-1$
        }

        // Stats for one request must come from a single table because one global query computes
        // them all.
        if (tableNames.size() > 1)
        {
            isValid = false;
            sj.add(String.format("Requesting stats for dataItems derived from different tables is not supported: '%s.", //$NON-NLS-1$
                    Arrays.toString(tableNames.toArray())));
        }
        // All collected messages are joined by line separators into one exception.
        if (!isValid)
        {
            throw new QueryServiceException(QueryServiceMessageKeys.REST_ERROR_STATS_INVALID_SPEC,
                    sj.toString());
        }

        // With exactly one table, its name is the single element; with no valid items the first
        // metadata column's table is used, and the name stays empty if there is no metadata.
        if (!tableNames.isEmpty())
        {
            querySubjectName = tableNames.toArray()[0].toString();
        }
        else if (!dataset.getColumnMetadata().isEmpty())
        {
            querySubjectName = dataset.getColumnMetadata().get(0).getQuerySubjectID();
        }
    }

    /**
     * Populates an id to DataItem entities Map
     */
    private void populateId2DataItemMap()
    {
        // Runs after validation has rejected duplicate and null ids, which Collectors.toMap would
        // otherwise turn into an exception.
        id2DataItemMap.putAll(statsSpec.getDataItems().stream()
                .collect(Collectors.toMap(DataItem::getId, Function.identity())));
    }

    /**
     * Pre-populates a DataItemStatsResult for each DataItem in the specification
     */
    private void populateDataItemStatsResults()
    {
        statsSpec.getDataItems().stream()
                .forEach(di ->
                {
                    // Every item gets a holder, including items with no stats; such items still
                    // appear in the output with default values.
                    DataItemStatsResult result = diStatResults.put(di.getId(), new DataItemStatsResult());
                });
    }

    /**
     * Populates a map of ids to itemIds
     */
    private void populateId2ItemIdMap()
    {
        statsSpec.getDataItems().stream()
                .forEach(di ->
                {
                    // Keeps the itemId for each id so the output can echo both values.
                    String s = id2ItemIdMap.put(di.getId(), di.getItemId());
                });
    }

    /**
     * Returns the live list, not a copy; changes by a caller affect query building and decoding.
     */
    public List<DataItem> getGlobalStatsQueryEntries()
    {
        return globalStatsQueryEntries;
    }

    public List<DataItem> getSeparateStatsQueryEntries()
    {
        return separateStatsQueryEntries;
    }

    public Map<String, ColumnMetadata> getMetadataColumns()
    {
        return metadataColumns;
    }

    public Map<String, DataItem> getId2DataItemMap()
    {
        return id2DataItemMap;
    }

    public Map<String, DataItemStatsResult> getDIStatResults()
    {
        return diStatResults;
    }

    public boolean requiresCountStarStatForCountNullEstimation()
    {
        return requiresCountStarStatForCountNullEstimation;
    }

    /**
     * No global query runs only when no item needs MIN, MAX or a count, no overall stat is
     * requested and count(*) is not needed for null counts.
     */
    boolean isGlobalStatsQueryNecessary()
    {
        return !globalStatsQueryEntries.isEmpty()
                || (null != statsSpec.getOverallStats() && !statsSpec.getOverallStats().isEmpty())
                || this.requiresCountStarStatForCountNullEstimation;
    }

    /**
     * instanceof is false for null, so only buffer-based (text) types pass.
     */
    private static boolean isTextType(IDataType xqeDataType)
    {
        return null != xqeDataType && xqeDataType instanceof ExternalBufferType;
    }

    /**
     * Adds count(*) as the first reference in the group body; processRow relies on it taking the
     * lowest positions below offsetGlobalStats.
     */
    private void injectCountStarExpression(XQENodeFactory nodeFactory, V5Query v5Query, V5GroupBody v5GroupBody)
    {
        //A simple count(*) dataItem in the query 
        V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
        // Counts all rows of the table regardless of nulls, unlike count(column) below.
        v5Expression.setExpression("count(rows)"); //$NON-NLS-1$
        TransformationUtils.buildDataItem(v5Query, COUNT_STAR_STRING,
                AggregateType.CALCULATED, v5Expression, nodeFactory);

        //dataItemRef
        V5DataItemRef v5DataItemRef = (V5DataItemRef) nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
        // A calculated item only becomes a result column once the group body references it by
        // name.
        v5DataItemRef.setPropertyValue("refDataItem", COUNT_STAR_STRING); //$NON-NLS-1$
        v5GroupBody.addChild(v5DataItemRef);
    }

    /**
     * Adds up to three calculated items named id_MIN, id_MAX and id_CN, always in that order;
     * processRow decodes positions assuming exactly this order, so reordering here breaks result
     * mapping.
     */
    private void injectAggregatesForGlobalQueryEntry(XQENodeFactory nodeFactory, V5Query v5Query,
            V5GroupBody v5GroupBody,
            DataItem currentDataItem)
    {

        ColumnMetadata columnMd = metadataColumns.get(currentDataItem.getItemId());

        if (currentDataItem.getStats().contains(Stat.MIN))
        {
            //MIN calculated dataItem
            String dataItemName = currentDataItem.getId() + "_MIN"; //$NON-NLS-1$
            V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
            v5Expression.setExpression(String.format("minimum(%s)", columnMd.getColumnId())); //$NON-NLS-1$
            TransformationUtils.buildDataItem(v5Query, dataItemName,
                    AggregateType.CALCULATED, v5Expression, nodeFactory);

            //dataItemRef
            V5DataItemRef v5DataItemRef = (V5DataItemRef) nodeFactory
                    .createNode(V5NodeTypeEnum.DATAITEMREF);
            v5DataItemRef.setPropertyValue("refDataItem", dataItemName); //$NON-NLS-1$
            v5GroupBody.addChild(v5DataItemRef);
        }
        if (currentDataItem.getStats().contains(Stat.MAX))
        {
            //MAX calculated dataItem
            String dataItemName = currentDataItem.getId() + "_MAX"; //$NON-NLS-1$
            V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
            v5Expression.setExpression(String.format("maximum(%s)", columnMd.getColumnId())); //$NON-NLS-1$
            TransformationUtils.buildDataItem(v5Query, dataItemName,
                    AggregateType.CALCULATED, v5Expression, nodeFactory);

            //dataItemRef
            V5DataItemRef v5DataItemRef = (V5DataItemRef) nodeFactory
                    .createNode(V5NodeTypeEnum.DATAITEMREF);
            v5DataItemRef.setPropertyValue("refDataItem", dataItemName); //$NON-NLS-1$
            v5GroupBody.addChild(v5DataItemRef);
        }
        // count(column) counts only non-null values, which is why null count can later be derived
        // as count(*) minus this value.
        if (requiresCountEstimation(currentDataItem, columnMd))
        {
            //COUNT calculated dataItem
            String dataItemName = currentDataItem.getId() + "_CN"; //$NON-NLS-1$
            V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
            v5Expression.setExpression(String.format("count(%s)", columnMd.getColumnId())); //$NON-NLS-1$
            TransformationUtils.buildDataItem(v5Query, dataItemName,
                    AggregateType.CALCULATED, v5Expression, nodeFactory);

            //dataItemRef
            V5DataItemRef v5DataItemRef = (V5DataItemRef) nodeFactory
                    .createNode(V5NodeTypeEnum.DATAITEMREF);
            v5DataItemRef.setPropertyValue("refDataItem", dataItemName); //$NON-NLS-1$
            v5GroupBody.addChild(v5DataItemRef);
        }
    }

    /**
     * In the case where arises the need a countStar aggregate be calculated, while no need for an aggregate column to
     * be calculated on a specific metadata column, a secondary query is injected. The secondary query hosts a single
     * dataItem of type AggregateType.NONE. The DataItem simply references the calculated aggregate column
     * of the main query.
     * 
     * @param nodeFactory
     * @param v5QuerySetNode
     * @param v5Query
     * @param qrd
     * @param v5GroupBody
     */
    private void injectHiddenAggregateForGlobalQueryEntry(XQENodeFactory nodeFactory,
            V5QuerySet v5QuerySetNode, V5Query v5Query, V5QueryResultDefinition qrd, V5GroupBody v5GroupBody)
    {

        //Pick a numeric metadata column for the hidden aggregate calculated expr.
        //If no numeric is found,  pick a text one.
        //Otherwise, pick the first
        ColumnMetadata columnMd = dataset.getColumnMetadata().stream()
                .filter(e -> null != e.getXQEDataType() && e.getXQEDataType().isNumeric()).findFirst().orElse(null);
        // Fallback when no column has a numeric type: the first text column.
        if (null == columnMd)
        {
            columnMd = dataset.getColumnMetadata().stream()
                    .filter(e -> isTextType(e.getXQEDataType())).findFirst().orElse(null);
        }
        if (null == columnMd)
        {
            // Last resort: the first metadata column whatever its type.
            columnMd = dataset.getColumnMetadata().get(0);
        }

        //Create hidden minimum(X) calculated item expr
        String dataItemName = "hidden_MIN";//$NON-NLS-1$
        // This minimum only gives the main query an aggregate alongside count(*); its value is
        // never decoded, since the result definition is switched to the secondary query.
        V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
        v5Expression.setExpression(String.format("minimum(%s)", columnMd.getColumnId())); //$NON-NLS-1$
        TransformationUtils.buildDataItem(v5Query, dataItemName,
                AggregateType.CALCULATED, v5Expression, nodeFactory);

        //Create the secondary query
        V5Query v5SecondaryQuery = TransformationUtils.buildV5QueryNode(nodeFactory, SECONDARY_QUERY_NAME,
                v5Query, Boolean.FALSE, QUERY_HINTS);
        // The secondary query gets the same hints as the main one: no SQL WITH clause and marked
        // as a stats query.
        v5SecondaryQuery.setPropertyValue(V5Query.QueryHint.USE_SQL_WITH_CLAUSE.getPropertyName(), FALSE_STR);

        //Mark the secondary query as stats query as well
        v5SecondaryQuery.setPropertyValue(V5Query.QueryHint.IS_STATS_QUERY.getPropertyName(), TRUE_STR);
        v5QuerySetNode.addChild(v5SecondaryQuery);
        v5QuerySetNode.setUnreferencedQueriesRemoved();
        v5QuerySetNode.setUnreferencedQRDsRemoved();

        V5Selection v5SecondarySelection = (V5Selection) v5SecondaryQuery
                .getFirstChildByType(V5NodeTypeEnum.SELECTION);
        // Auto summary is off because the secondary query only passes through the already
        // aggregated count(*) value.
        v5SecondarySelection.setAutoSummary(false);

        // The bound reference points at the main query's countStar item; its identifier becomes
        // the expression of the secondary query's single pass-through item.
        V5BoundDataItemReference v5BoundItemRef = TransformationUtils.createBoundDataItemReference(v5Query,
                COUNT_STAR_STRING, nodeFactory, true);
        dataItemName = COUNT_STAR_REF_STRING;
        V5Expression v5SecondaryExpression = (V5Expression) nodeFactory
                .createNode(V5NodeTypeEnum.EXPRESSION);
        v5SecondaryExpression.setExpression(v5BoundItemRef.getIdentifier());
        TransformationUtils.buildDataItem(v5SecondaryQuery, dataItemName,
                AggregateType.NONE, v5SecondaryExpression, nodeFactory);

        // The result definition is repointed from the main query to the secondary query, keeping
        // the same "name.0" naming pattern.
        qrd.setStringPropertyValue("name", (String) v5SecondaryQuery //$NON-NLS-1$
                .getPropertyValue("name") + ".0"); //$NON-NLS-1$ $NON-NLS-2$
        qrd.setStringPropertyValue("refQuery", (String) v5SecondaryQuery //$NON-NLS-1$
                .getPropertyValue("name")); //$NON-NLS-1$

        // References already placed on the main query (such as countStar) are removed so the
        // result definition exposes only countStarRef.
        for (IXQEQueryNode dataItemRef : v5GroupBody.getChildrenOfType(V5NodeTypeEnum.DATAITEMREF))
        {
            dataItemRef.detach();
        }

        //Dataitem ref
        V5DataItemRef v5DataItemRef = (V5DataItemRef) nodeFactory
                .createNode(V5NodeTypeEnum.DATAITEMREF);
        // countStarRef becomes the one referenced column, so its value arrives at position 0,
        // below offsetGlobalStats in processRow.
        v5DataItemRef.setPropertyValue("refDataItem", dataItemName); //$NON-NLS-1$
        v5GroupBody.addChild(v5DataItemRef);
    }

    /**
     * Adds a single count(distinct(column)) item named id_CD and its reference; it is the only
     * data column, which processRow reads as column 0.
     */
    private void injectCountDistinctExpression(XQENodeFactory nodeFactory, V5Query v5Query,
            V5GroupBody v5GroupBody,
            DataItem currentDataItem)
    {
        ColumnMetadata columnMd = metadataColumns.get(currentDataItem.getItemId());

        //Calculated dataItem
        String dataItemName = currentDataItem.getId() + "_CD"; //$NON-NLS-1$
        V5Expression v5Expression = (V5Expression) nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
        v5Expression.setExpression(String.format("count(distinct(%s))", columnMd.getColumnId())); //$NON-NLS-1$
        TransformationUtils.buildDataItem(v5Query, dataItemName,
                AggregateType.CALCULATED, v5Expression, nodeFactory);

        //Dataitem ref
        V5DataItemRef v5DataItemRef = (V5DataItemRef) nodeFactory
                .createNode(V5NodeTypeEnum.DATAITEMREF);
        v5DataItemRef.setPropertyValue("refDataItem", dataItemName); //$NON-NLS-1$
        v5GroupBody.addChild(v5DataItemRef);
    }

    /**
     * Builds the global stats query set: a query plus a result definition whose tree is edge "0",
     * one edge group, value set "VS" and a group body of references. count(*) is added first, then
     * each global entry's aggregates in list order, and finally the member unique name and caption
     * expressions.
     */
    V5QuerySet generateGlobalStatsV5QuerySet(PlanningEnvironment planningEnv)
    {
        XQENodeFactory nodeFactory = planningEnv.getNodeFactory();

        //Create querySet node
        V5QuerySet v5QuerySetNode = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
        v5QuerySetNode.addToIndex();

        //Create V5Query node
        V5Query v5Query = TransformationUtils.buildV5QueryNode(nodeFactory, null, null,
                !dataset.getType().equals(DataSetType.PACKAGE), QUERY_HINTS);
        // The stats query is built without an SQL WITH clause and tagged as a stats query.
        v5Query.setPropertyValue(V5Query.QueryHint.USE_SQL_WITH_CLAUSE.getPropertyName(), FALSE_STR);
        v5Query.setPropertyValue(V5Query.QueryHint.IS_STATS_QUERY.getPropertyName(), TRUE_STR);
        V5Selection v5Selection = (V5Selection) v5Query.getFirstChildByType(V5NodeTypeEnum.SELECTION);
        // Auto summary is turned on for the main query, unlike the secondary query of the
        // hidden-aggregate case.
        v5Selection.setAutoSummary(true);

        //QRD node
        V5QueryResultDefinition qrd = (V5QueryResultDefinition) nodeFactory
                .createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        // The result definition is named after its query with ".0" appended, so a query named q1
        // gives q1.0, and refQuery links it to that query.
        qrd.setStringPropertyValue("name", //$NON-NLS-1$
                v5Query.getPropertyValue("name") + ".0"); //$NON-NLS-1$ $NON-NLS-2$
        qrd.setStringPropertyValue("refQuery", //$NON-NLS-1$
                (String) v5Query.getPropertyValue("name")); //$NON-NLS-1$

        //Edge node
        V5Edge v5Edge = (V5Edge) nodeFactory.createNode(V5NodeTypeEnum.EDGE, qrd);
        qrd.addChild(v5Edge);
        // A single edge with id and name "0"; gatherStatsResults later reads edge 0 of the result.
        v5Edge.setIntegerPropertyValue("edgeID", ZERO); //$NON-NLS-1$
        v5Edge.setStringPropertyValue("name", ZERO); //$NON-NLS-1$

        //Edge Group node
        V5EdgeGroup v5EdgeGroup = (V5EdgeGroup) nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        v5Edge.addChild(v5EdgeGroup);

        //Value Set node
        V5ValueSet v5ValueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
        v5ValueSet.setNameProperty("VS"); //$NON-NLS-1$
        v5EdgeGroup.addChild(v5ValueSet);

        //GroupBody node
        V5GroupBody v5GroupBody = (V5GroupBody) nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
        v5ValueSet.addChild(v5GroupBody);

        // count(*) is needed for the overall COUNT stat and also to derive null counts; injecting
        // it before any other item keeps it at the front of the row.
        if ((statsSpec.getOverallStats() != null && statsSpec.getOverallStats().contains(OverallStat.COUNT))
                || requiresCountStarStatForCountNullEstimation)
        {
            injectCountStarExpression(nodeFactory, v5Query, v5GroupBody);
        }

        for (DataItem dataItem : globalStatsQueryEntries)
        {
            injectAggregatesForGlobalQueryEntry(nodeFactory, v5Query, v5GroupBody, dataItem);
        }

        //No per-column aggregate requested: inject a hidden one through a secondary query
        if (globalStatsQueryEntries.isEmpty())
        {
            // With no per-column aggregate the result definition is rerouted through a secondary
            // query that exposes only count(*).
            injectHiddenAggregateForGlobalQueryEntry(nodeFactory, v5QuerySetNode, v5Query, qrd, v5GroupBody);
        }

        //Include expr nodes
        v5GroupBody.addChild(TransformationUtils.createV5PropertyExpression(nodeFactory,
                RoleTypeEnum.MEMBER_UNIQUE_NAME));
        // The caption expression is added after the unique-name expression, both after all data
        // item references.
        v5GroupBody.addChild(TransformationUtils.createV5PropertyExpression(nodeFactory,
                RoleTypeEnum.MEMBER_CAPTION));

        //Add v5 items to the querySet
        v5QuerySetNode.addChild(v5Query);
        v5QuerySetNode.addChild(qrd);

        RequestEnvironment reqEnv = planningEnv.getRequestEnvironment();
        // The model path comes from the data set; "modelType" is set to module only for
        // non-package data sets.
        v5QuerySetNode.setStringPropertyValue("modelPath", dataset.getModuleConnectionPath()); //$NON-NLS-1$

        if (!dataset.getType().equals(DataSetType.PACKAGE))
        {
            v5QuerySetNode.setStringPropertyValue("modelType", MODULE_STR); //$NON-NLS-1$
        }
        v5QuerySetNode.setPropertyValue("expressionLocale", //$NON-NLS-1$
                LocaleConverter.localeToStr(reqEnv.getExpressionLocale()));
        // The request environment takes its model path and type from the query set so planning
        // resolves the same model.
        reqEnv.setModelPath(v5QuerySetNode.getModelPath());
        reqEnv.setModelType(v5QuerySetNode.getModelType());

        return v5QuerySetNode;
    }

    /**
     * Plans the global query inside an entered execution context with the multi-request reference
     * count raised; both are undone in finally whether planning succeeds or throws.
     */
    private IXQEQueryNode planGlobalStatsV5Request()
    {
        RequestEnvironment reqEnv = envHelper.getRequestEnvironment();
        ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
        MultiRequestContext multiRequestContext = execEnv.getMultiRequestContext();

        //Setup environment contexts
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(execEnv);
        // Raised before the try so the finally block's decrement always has a matching increment.
        multiRequestContext.incrementRefCount();

        try
        {
            //Setup request environments
            PlanningEnvironment planEnv = setupPlanningEnvironment(reqEnv);

            V5QuerySet querySet = this.generateGlobalStatsV5QuerySet(planEnv);

            // Data source connections are created after the query set is built and before
            // planning.
            createDataSourceConnections(reqEnv);

            //Plan the request
            return QueryPlanner.getInstance().planQuery(querySet, planEnv);
        }
        catch (Throwable t)
        {
            // Any failure, including errors, is logged and rethrown in the form logXQEError
            // returns.
            throw logXQEError(t);
        }
        finally
        {
            // Reverse order of setup: the count is lowered, then the execution context is exited.
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }
    }

    /**
     * Same query skeleton as generateGlobalStatsV5QuerySet, but the group body holds only one
     * distinct-count item for the given data item.
     */
    V5QuerySet generateCountDistinctV5QuerySet(PlanningEnvironment planningEnv, DataItem dataItem)
    {
        XQENodeFactory nodeFactory = planningEnv.getNodeFactory();

        //Create querySet node
        V5QuerySet v5QuerySetNode = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
        v5QuerySetNode.addToIndex();

        //Create V5Query node
        V5Query v5Query = TransformationUtils.buildV5QueryNode(nodeFactory, null, null,
                !dataset.getType().equals(DataSetType.PACKAGE), QUERY_HINTS);
        v5Query.setPropertyValue(V5Query.QueryHint.USE_SQL_WITH_CLAUSE.getPropertyName(), FALSE_STR);
        v5Query.setPropertyValue(V5Query.QueryHint.IS_STATS_QUERY.getPropertyName(), TRUE_STR);
        V5Selection v5Selection = (V5Selection) v5Query.getFirstChildByType(V5NodeTypeEnum.SELECTION);
        v5Selection.setAutoSummary(true);

        //QRD node
        V5QueryResultDefinition qrd = (V5QueryResultDefinition) nodeFactory
                .createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        qrd.setStringPropertyValue("name", //$NON-NLS-1$
                v5Query.getPropertyValue("name") + ".0"); //$NON-NLS-1$ $NON-NLS-2$
        qrd.setStringPropertyValue("refQuery", //$NON-NLS-1$
                (String) v5Query.getPropertyValue("name")); //$NON-NLS-1$

        //Edge node
        V5Edge v5Edge = (V5Edge) nodeFactory.createNode(V5NodeTypeEnum.EDGE, qrd);
        qrd.addChild(v5Edge);
        v5Edge.setIntegerPropertyValue("edgeID", ZERO); //$NON-NLS-1$
        v5Edge.setStringPropertyValue("name", ZERO); //$NON-NLS-1$

        //Edge Group node
        V5EdgeGroup v5EdgeGroup = (V5EdgeGroup) nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        v5Edge.addChild(v5EdgeGroup);

        //Value Set node
        V5ValueSet v5ValueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
        v5ValueSet.setNameProperty("VS"); //$NON-NLS-1$
        v5EdgeGroup.addChild(v5ValueSet);

        //GroupBody node
        V5GroupBody v5GroupBody = (V5GroupBody) nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
        v5ValueSet.addChild(v5GroupBody);

        // This single reference is the first data column, read by processRow as column 0.
        injectCountDistinctExpression(nodeFactory, v5Query, v5GroupBody, dataItem);

        //Include expr nodes
        v5GroupBody.addChild(TransformationUtils.createV5PropertyExpression(nodeFactory,
                RoleTypeEnum.MEMBER_UNIQUE_NAME));
        v5GroupBody.addChild(TransformationUtils.createV5PropertyExpression(nodeFactory,
                RoleTypeEnum.MEMBER_CAPTION));

        //Add v5 items to the querySet
        v5QuerySetNode.addChild(v5Query);
        v5QuerySetNode.addChild(qrd);

        RequestEnvironment reqEnv = planningEnv.getRequestEnvironment();
        v5QuerySetNode.setStringPropertyValue("modelPath", dataset.getModuleConnectionPath()); //$NON-NLS-1$

        if (!dataset.getType().equals(DataSetType.PACKAGE))
        {
            v5QuerySetNode.setStringPropertyValue("modelType", MODULE_STR); //$NON-NLS-1$
        }
        v5QuerySetNode.setPropertyValue("expressionLocale", //$NON-NLS-1$
                LocaleConverter.localeToStr(reqEnv.getExpressionLocale()));
        reqEnv.setModelPath(v5QuerySetNode.getModelPath());
        reqEnv.setModelType(v5QuerySetNode.getModelType());

        return v5QuerySetNode;
    }

    /**
     * Same planning wrapper as planGlobalStatsV5Request, applied to one distinct-count query.
     */
    private IXQEQueryNode planCountDistinctV5Request(DataItem dataItem)
    {
        RequestEnvironment reqEnv = envHelper.getRequestEnvironment();
        ExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
        MultiRequestContext multiRequestContext = execEnv.getMultiRequestContext();

        //Setup environment contexts
        ExecutionEnvironmentContext executionEnvironmentContext = ExecutionEnvironmentContext.enter(execEnv);
        multiRequestContext.incrementRefCount();

        try
        {
            //Setup request environments
            PlanningEnvironment planEnv = setupPlanningEnvironment(reqEnv);

            V5QuerySet querySet = this.generateCountDistinctV5QuerySet(planEnv, dataItem);

            createDataSourceConnections(reqEnv);

            //Plan the request
            return QueryPlanner.getInstance().planQuery(querySet, planEnv);
        }
        catch (Throwable t)
        {
            throw logXQEError(t);
        }
        finally
        {
            multiRequestContext.decrementRefCount();
            executionEnvironmentContext.exit();
        }
    }

    /**
     * Nothing is planned ahead; executeImpl plans each stats query right before executing it.
     */
    @Override
    public void planExecution() {}

    /**
     * Imports the current row of the resultSet into the current DataItemStatsResult.
     * 
     * @param dataItem
     * @param stat
     * @param currentRow
     */
    void processRow(DataItem dataItem, Stat stat, RowValue currentRow)
    {
        // A null dataItem marks a row of the global query, where columns are mapped back to items
        // by position; otherwise the row comes from a distinct-count query.
        if (null == dataItem)
        {
            //This resultSet belongs to an aggregating query for global-scope stats
            int offsetGlobalStats = (statsSpec.getOverallStats() != null &&
                    statsSpec.getOverallStats().contains(OverallStat.COUNT))
                            || this.requiresCountStarStatForCountNullEstimation ? 1 : 0;
            // binnedIndexes[i] is the highest column position belonging to the i-th global entry.
            // Example with count(*) and entries A{MIN,MAX,COUNT} then B{MAX}: positions are 0
            // count(*), 1-3 for A, 4 for B, giving bins {3, 4}.
            long[] binnedIndexes = new long[globalStatsQueryEntries.size()];

            // Hold the ceiling value for the current bin
            int ceilIdx = offsetGlobalStats;
            for (int i = 0; i < binnedIndexes.length; i++)
            {
                DataItem globalStatsDataItem = globalStatsQueryEntries.get(i);
                if (globalStatsDataItem.getStats().contains(Stat.MIN) &&
                        globalStatsDataItem.getStats().contains(Stat.MAX) &&
                        requiresCountEstimation(globalStatsDataItem,
                                metadataColumns.get(globalStatsDataItem.getItemId())))
                {
                    // Three aggregates: the bin spans ceilIdx to ceilIdx+2.
                    ceilIdx += 2;
                }
                else if ((globalStatsDataItem.getStats().contains(Stat.MIN) &&
                        globalStatsDataItem.getStats().contains(Stat.MAX)) ||
                        (globalStatsDataItem.getStats().contains(Stat.MIN) &&
                                requiresCountEstimation(globalStatsDataItem,
                                        metadataColumns.get(globalStatsDataItem.getItemId()))) ||
                        (globalStatsDataItem.getStats().contains(Stat.MAX) &&
                                requiresCountEstimation(globalStatsDataItem,
                                        metadataColumns.get(globalStatsDataItem.getItemId()))))
                {
                    // Exactly two aggregates: the bin spans two positions.
                    ceilIdx++;
                }
                // One aggregate leaves the bin at a single position; the increment below starts
                // the next entry's bin.
                binnedIndexes[i] = ceilIdx;
                ceilIdx++;
            }

            //Import values into stats result collector
            for (int row = 0; row < currentRow.getNumColumns(); row++)
            {
                ContextValue contextValue = (ContextValue) currentRow.getColumn(row);
                Value value = (Value) contextValue.getValue();
                int rowPos = contextValue.getDataItemIndex();

                // Positions below the offset hold count(*), which exists only when the offset is
                // 1.
                if (rowPos < offsetGlobalStats)
                {
                    //Must import COUNT(*) stat
                    this.countStarStat = ((NumericValue) value).getLong();
                    continue;
                }

                // Walks to the first bin whose upper bound is at least rowPos; in the example,
                // position 4 skips bin 3 and lands on B.
                int globalStatsQEIdx = 0;
                //What query entry do we have the stat for?
                for (; rowPos > binnedIndexes[globalStatsQEIdx]; globalStatsQEIdx++);

                DataItem globalStatsDataItem = globalStatsQueryEntries.get(globalStatsQEIdx);

                // Distance from the bin's last position: 0 is the last aggregate, 1 the one
                // before, 2 the first. For A, positions 1, 2, 3 give mod 2 (MIN), 1 (MAX), 0
                // (count).
                long mod = binnedIndexes[globalStatsQEIdx] - rowPos;
                // The last slot holds the count when one was injected, else MAX, else MIN,
                // matching the MIN, MAX, count injection order.
                if (0 == mod)
                {
                    //Is this a Count or the last provided of 3 stats?
                    if (requiresCountEstimation(globalStatsDataItem,
                            metadataColumns.get(globalStatsDataItem.getItemId())))
                    {
                        diStatResults.get(globalStatsDataItem.getId())
                                .setCount(((NumericValue) value).getLong());
                    }
                    else if (globalStatsDataItem.getStats().contains(Stat.MAX))
                    {
                        diStatResults.get(globalStatsDataItem.getId()).setMax(value.toJSON());
                    }
                    else if (globalStatsDataItem.getStats().contains(Stat.MIN))
                    {
                        diStatResults.get(globalStatsDataItem.getId()).setMin(value.toJSON());
                    }
                    else
                    {
                        throw new IllegalStateException(GLOBAL_STATS_QUERY_ERR);
                    }
                }
                else if (1 == mod)
                {
                    //Here Min or Max stat values
                    if (globalStatsDataItem.getStats().containsAll(MIN_MAX_STATS)
                            && requiresCountEstimation(globalStatsDataItem,
                                    metadataColumns.get(globalStatsDataItem.getItemId())))
                    {
                        // With all three aggregates, the middle slot is MAX.
                        diStatResults.get(globalStatsDataItem.getId()).setMax(value.toJSON());
                    }
                    else if (globalStatsDataItem.getStats().containsAll(MIN_MAX_STATS))
                    {
                        // With MIN and MAX only, the slot before the last is MIN; with one of them
                        // plus a count it is that one.
                        diStatResults.get(globalStatsDataItem.getId()).setMin(value.toJSON());
                    }
                    else if (globalStatsDataItem.getStats().contains(Stat.MAX))
                    {
                        diStatResults.get(globalStatsDataItem.getId()).setMax(value.toJSON());
                    }
                    else if (globalStatsDataItem.getStats().contains(Stat.MIN))
                    {
                        diStatResults.get(globalStatsDataItem.getId()).setMin(value.toJSON());
                    }
                    else
                    {
                        throw new IllegalStateException(GLOBAL_STATS_QUERY_ERR);
                    }
                }
                else if (2 == mod)
                {
                    //Must be the Min
                    diStatResults.get(globalStatsDataItem.getId()).setMin(value.toJSON());
                }
                else
                {
                    // A position more than two before its bin's end cannot come from the injected
                    // layout.
                    throw new IllegalStateException(GLOBAL_STATS_QUERY_ERR);
                }
            }
        }
        else
        {
            //Import Count Distinct value
            ContextValue contextValue = (ContextValue) currentRow.getColumn(0);
            // Distinct-count queries expose a single data column, so only column 0 is read.
            Value value = (Value) contextValue.getValue();

            // Only COUNT_DISTINCT has a separate query; any other stat value is rejected.
            if (Stat.COUNT_DISTINCT.equals(stat))
            {
                diStatResults.get(dataItem.getId())
                        .setCountDistinct(((NumericValue) value).getLong());
            }
            else
            {
                throw new IllegalStateException("Cannot process separate stat query result. Reason: Unsupported stat."); //$NON-NLS-1$
            }
        }
    }

    /**
     * Reads every row of edge 0 through processRow until the iterator returns null; the iterator
     * is released in finally even if decoding throws.
     */
    private void gatherStatsResults(DataItem dataItem, Stat stat, RSAPIDataset rsDataset,
            IV5ResultSet v5ResultSet) throws JSONException
    {
        RSAPIEdge edge = rsDataset.getEdge(0);
        XIterator edgeIterator = v5ResultSet.getV5EdgeIterator(edge);

        RowValue currentRow = null;
        try
        {
            // The first row is fetched before the loop, so processRow also sees it before the null
            // check.
            currentRow = (RowValue) edgeIterator.next();
            do
            {
                this.processRow(dataItem, stat, currentRow);
                currentRow = (RowValue) edgeIterator.next();
            }
            while (null != currentRow);
        }
        finally
        {
            // Released in all cases so the iterator's resources are returned even on a decoding
            // error.
            edgeIterator.release();
            edgeIterator = null;
        }
    }

    /**
     * Executes a planned v5Request and gathers its stats results
     * 
     * @param aPlannedQuery
     * @throws JSONException
     */
    private void executeStatsQuery(DataItem dataItem, Stat stat, IXQEQueryNode aPlannedQuery) throws JSONException
    {
        RequestEnvironment reqEnv = envHelper.getRequestEnvironment();
        IV5ResultSet[] v5ResultSets = null;

        try
        {
            // Connections are created again at execution time, as planning did before.
            createDataSourceConnections(reqEnv);

            // The planned request is run; only the first result set and first dataset are read,
            // since each stats query has one result definition.
            v5ResultSets = executeV5Request(reqEnv, aPlannedQuery);

            //Only the first dataset is read
            RSAPIDataset rsDataset = (RSAPIDataset) aPlannedQuery.getFirstDescendantOfTypeOrdered(
                    RSAPINodeTypeEnum.DATASET, false);

            // dataItem and stat pass through unchanged so processRow can tell a global row (null)
            // from a distinct-count row.
            gatherStatsResults(dataItem, stat, rsDataset, v5ResultSets[0]);
        }
        finally
        {
            // Result sets are released even if reading throws; null entries are skipped.
            if (null != v5ResultSets)
            {
                // Only the first result set is read; every one is released.
                for (IV5ResultSet v5ResultSet : v5ResultSets)
                {
                    if (null != v5ResultSet)
                    {
                        v5ResultSet.release();
                    }
                }
            }
        }
    }

    /**
     * Writes "version", then "overallStats" if any overall stat was requested, then one
     * "dataItems" entry per id, filling derived values before each entry is serialised.
     */
    void constructJSONResult(OrderedJSONObject result) throws JSONException
    {
        result.put("version", VERSION_NUMBER); //$NON-NLS-1$

        //OverallStats
        if (null != statsSpec.getOverallStats() && !statsSpec.getOverallStats().isEmpty())
        {
            // append adds the overall stats as an array element holding the count(*) value, or -1
            // if no global query set it.
            result.append("overallStats", new OverallStatsResult(countStarStat).toJSON()); //$NON-NLS-1$
        }

        //Construct dataItems JSON
        for (Map.Entry<String, DataItemStatsResult> statEntry : diStatResults.entrySet())
        {
            DataItem currentDataItem = id2DataItemMap.get(statEntry.getKey());

            // Null count is derived: with 100 rows and count(column) of 93, 100 - 93 gives 7.
            if (currentDataItem.getStats().contains(Stat.COUNT_NULL) &&
                    metadataColumns.get(currentDataItem.getItemId()).isNullable())
            {
                long countValue = statEntry.getValue().getCount();
                statEntry.getValue().setCountNull(countStarStat - countValue);
            }
            else if (currentDataItem.getStats().contains(Stat.COUNT_NULL))
            {
                // A non-nullable column has no nulls, so its null count is 0 with no query needed.
                statEntry.getValue().setCountNull(0);
            }

            if (!currentDataItem.getStats().contains(Stat.COUNT))
            {
                // A count computed only to derive null counts is reset to -1 when COUNT itself was
                // not requested.
                statEntry.getValue().setCount(-1);
            }

            OrderedJSONObject jsonObject = new OrderedJSONObject();
            jsonObject.put("id", statEntry.getKey()); //$NON-NLS-1$
            jsonObject.put("itemId", id2ItemIdMap.get(statEntry.getKey())); //$NON-NLS-1$
            jsonObject.put("stats", statEntry.getValue().toJSON()); //$NON-NLS-1$
            // append collects the entries into a "dataItems" array.
            result.append("dataItems", jsonObject); //$NON-NLS-1$
        }
    }

    /**
     * Runs the global query first (if needed) so count(*) and per-column aggregates are in place,
     * then one distinct-count query per entry, then builds the JSON; each phase's planning and
     * execution times and a final summary are logged.
     */
    @Override
    public OrderedJSONObject executeImpl()
    {
        OrderedJSONObject result = new OrderedJSONObject();
        long numOfStatQueries = 0;
        // The stats queries are planned here rather than in the base class, which hands the HTTP
        // request on to the request environment the same way (the module is read from its server).
        envHelper.getRequestEnvironment().setHttpServletRequest(servletRequestContext.getHttpServletRequest());
        try
        {
            // Overall time spans all planning, execution and JSON building, for the summary line.
            long overallBegin = System.nanoTime();
            //Plan Global Stats query
            if (isGlobalStatsQueryNecessary())
            {
                long begin = System.nanoTime();
                // Planning and execution are timed separately and logged with the table name.
                IXQEQueryNode plannedV5GlobalStatsRequest = planGlobalStatsV5Request();
                long end = System.nanoTime();
                QueryServiceLogger.info(this, String.format(GLOBAL_STATS_PLANNING_MSG, querySubjectName,
                        ((end - begin) / ONE_SECOND_TO_NANOS)));

                //Execute planned Global stats request
                begin = System.nanoTime();
                // null dataItem and stat make processRow treat this result as the global query.
                executeStatsQuery(null, null, plannedV5GlobalStatsRequest);
                end = System.nanoTime();
                QueryServiceLogger.info(this, String.format(GLOBAL_STATS_EXEC_MSG, querySubjectName,
                        ((end - begin) / ONE_SECOND_TO_NANOS)));

                numOfStatQueries++;
            }

            // Each item in the list gets its own query, so N distinct-count items add N queries to
            // the total.
            for (int i = 0; i < separateStatsQueryEntries.size(); i++)
            {
                DataItem currentDataItem = separateStatsQueryEntries.get(i);

                if (currentDataItem.getStats().contains(Stat.COUNT_DISTINCT))
                {
                    //Plan count distinct query
                    long begin = System.nanoTime();
                    IXQEQueryNode countDistinctRequest = planCountDistinctV5Request(currentDataItem);
                    long end = System.nanoTime();
                    QueryServiceLogger.info(this, String.format(COUNT_DISTINCT_STAT_PLANNING_MSG,
                            currentDataItem.getItemId(), ((end - begin) / ONE_SECOND_TO_NANOS)));

                    //Execute planned count distinct query 
                    begin = System.nanoTime();
                    executeStatsQuery(currentDataItem, Stat.COUNT_DISTINCT, countDistinctRequest);
                    end = System.nanoTime();
                    QueryServiceLogger.info(this, String.format(COUNT_DISTINCT_STAT_EXEC_MSG,
                            currentDataItem.getItemId(), ((end - begin) / ONE_SECOND_TO_NANOS)));

                    numOfStatQueries++;
                }
            }
            // Runs after every query, because null counts depend on count(*) from the global
            // query.
            this.constructJSONResult(result);
            //Total Stat queries executed and total time
            long overallEnd = System.nanoTime();
            QueryServiceLogger.info(this, String.format(OVERALL_STAT_QUERIES_SUMMARY_MSG, querySubjectName,
                    numOfStatQueries, ((overallEnd - overallBegin) / ONE_SECOND_TO_NANOS)));

            return result;
        }
        catch (JSONException jsone)
        {
            // JSON building failures become an internal-error QueryServiceException; other
            // exceptions pass through unchanged.
            throw new QueryServiceException(jsone, QueryServiceMessageKeys.INTERNAL_ERROR,
                    "Error generating stats JSON result."); //$NON-NLS-1$
        }
    }

    /**
     * Stats responses report no last-modified date from a query plan.
     */
    @Override
    protected Date getLastModifiedFromQueryPlan()
    {
        return null;
    }
}
