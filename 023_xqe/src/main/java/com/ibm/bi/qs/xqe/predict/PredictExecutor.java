package com.ibm.bi.qs.xqe.predict;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5Edge;
import com.norbevia.xqe.ast.v5.result.V5EdgeGroup;
import com.norbevia.xqe.ast.v5.result.V5EdgeSuppression;
import com.norbevia.xqe.ast.v5.result.V5GroupBody;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.resultset.interfaces.IV5ResultSet;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.ParameterAccessCoordinator;
import com.ibm.bi.predict.fastpattern.result.CaptionedMessage;
import com.ibm.bi.predict.fastpattern.result.MessageEntry;
import com.ibm.bi.predict.result.Message;
import com.ibm.bi.qs.common.QueryServiceMessageKeys;
import com.ibm.bi.qs.common.exceptions.QueryServiceException;
import com.ibm.bi.qs.model.api.ColumnMetadata;
import com.ibm.bi.qs.model.api.DataSet;
import com.ibm.bi.qs.model.api.DataSetType;
import com.ibm.bi.qs.model.api.data.common.generated.DataFilter;
import com.ibm.bi.qs.model.api.data.common.generated.Filter;
import com.ibm.bi.qs.model.api.data.common.generated.FilterOperator;
import com.ibm.bi.qs.model.api.data.predict.generated.Sampling;
import com.ibm.bi.qs.service.ServletRequestContext;
import com.ibm.bi.qs.xqe.v5.BaseExecutor;
import com.ibm.bi.qs.xqe.v5.FilterGenerator;
import com.ibm.bi.qs.xqe.v5.TransformationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.apache.commons.json.OrderedJSONObject;

/**
 * Base for predict executors: builds a single-edge V5 query over the input columns, runs it as a
 * sampling query and turns predict messages into JSON.
 */
public abstract class PredictExecutor extends BaseExecutor {

    protected static final String SAMPLED_DATA = "sampledData";
    protected static final String ID = "id";

    private static final String CAPTION = "caption";
    private static final String COLUMNS = "columns";
    private static final String ENTRIES = "entries";
    private static final String SHORT = "short";
    private static final String LONG = "long";

    private static final String ZERO = "0";

    // TODO: Why do these need to be Integer rather than int?
    private static final Integer DEFAULT_SAMPLING_ROW_COUNT = 11000;
    private static final Integer DEFAULT_SAMPLING_SEED = 12347;
    private Map<String, ColumnMetadata> columns;
    private List<Filter> dataFilters;

    // Used as the request PAC when the request environment has none.
    private ParameterAccessCoordinator requestPAC = null;

    private int rowSize = -1;

    public PredictExecutor(DataSet dataset, String requestType, ServletRequestContext servletRequestContext) {
        super(servletRequestContext, requestType, dataset);

        // Metadata keyed by column id. A later column with the same id replaces an earlier one.
        columns = new HashMap<String, ColumnMetadata>();
        List<ColumnMetadata> columnList = dataset.getColumnMetadata();
        for (ColumnMetadata col : columnList) {
            columns.put(col.getColumnId(), col);
        }
    }// ctor

    /**
     * Use the provided filters plus a filter that drops rows where the target is null.
     */
    public void setupDataFilters(List<Filter> queryDataFilters, String targetId) {
        // A null list is replaced by a new one so the target filter can still be added. A list
        // that is passed in is changed in place and then kept.
        if (queryDataFilters == null) {
            // No filters were passed in.
            queryDataFilters = new ArrayList<Filter>();
        }

        // Filter out null values for the target column.
        Filter filter = new Filter();
        // POST type, so the not-null test on the target runs as a post filter.
        filter.setType(Filter.Type.POST);
        DataFilter dataFilter = new DataFilter();
        dataFilter.setOperator(FilterOperator.ISNOTNULL);
        dataFilter.setItemId(targetId);
        filter.setExpression(dataFilter);

        queryDataFilters.add(filter);

        dataFilters = queryDataFilters;
    }

    /**
     * The list is kept as given; null or empty means no detail filters are added to the query.
     */
    public void setupDataFilters(List<Filter> queryDataFilters) {
        dataFilters = queryDataFilters;
    }

    /**
     * Execute the predict sampling query and return a PredictDataAccessResultSet. If the sample turns out to be
     * too small, the sampling settings are adjusted, the query is planned again and run once more without the
     * size check.
     */
    protected PredictDataAccessResultSet executeSamplingQuery() {

        try {
            // The first run throws SampleTooSmallException if the sample is too small. The retry
            // changes the sampling settings, plans the query again and runs with the check off, so
            // there is never more than one retry.
            return executeSamplingQueryImpl(timeLimit, true /* throwOnSmallSample */);
        } catch (SampleTooSmallException e) {
            adjustBasedOnSampleTooSmall(e.getActualRows());
            // The query must be planned again after the adjustment, or the retry would run the
            // same plan.
            planExecution();
            return executeSamplingQueryImpl(timeLimit, false);
        }
    }

    /**
     * Execute the planned sampling query and return a PredictDataAccessResultSet.
     * 
     * @param timeLimit Currently unused.
     */
    protected PredictDataAccessResultSet executeSamplingQueryImpl(Integer timeLimit, boolean throwOnSmallSample) {

        // planExecution must have run first; plannedQuery is its only source.
        assert null != plannedQuery;

        RequestEnvironment reqEnv = envHelper.getRequestEnvironment();
        IV5ResultSet[] v5ResultSets = null;
        try {
            ParameterAccessCoordinator reqPAC = reqEnv.getRequestPAC();
            // An existing request PAC is kept. This executor's own PAC (which may be null) is set
            // only when there is none.
            if (reqPAC == null) {
                reqEnv.setRequestPAC(this.requestPAC);
            }

            super.bindParameterValues(reqEnv);
            super.createDataSourceConnections(reqEnv);

            v5ResultSets = super.executeV5Request(reqEnv, plannedQuery);

            // The result set is built from the first RSAPIDataset node in the plan and from the
            // first V5 result set only.
            RSAPIDataset rsDataset = (RSAPIDataset) plannedQuery.getFirstDescendantOfTypeOrdered(RSAPINodeTypeEnum.DATASET,
                            false);

            return new PredictDataAccessResultSet(rsDataset, v5ResultSets[0], this /* sampling query */,
                            throwOnSmallSample );
        } catch (SampleTooSmallException ste) {
            // Rethrown as is so executeSamplingQuery can catch it and retry; the finally block
            // still releases the result set.
            throw ste;
        } finally {
            if (v5ResultSets != null) {
                // Released on every path, including after the PredictDataAccessResultSet has been
                // built, so that object must not rely on the V5 result set staying open.
                for (IV5ResultSet v5ResultSet : v5ResultSets) {
                    if (v5ResultSet != null) {
                        v5ResultSet.release();
                    }
                }
            }
        }
    }

    /**
     * Return one identifier per predict column. Every identifier must be present in the column metadata.
     */
    protected abstract List<String> getInputIds();

    /**
     * Create a JSONArray with entries for each of the provided messages. Included for each message is
     * an id, a caption and a list of column identifiers.
     */
    protected JSONArray messagesToJSON(List<Message> messages) throws JSONException {

        // The output keeps the order of the input list. An empty list gives an empty array.
        JSONArray messagesJson = new JSONArray();
        for (Message message : messages) {
            OrderedJSONObject messageJson = new OrderedJSONObject();
            messageJson.put(ID, message.getMessageCode().name());
            messageJson.put(CAPTION, message.getCaption());

            JSONArray columns = new JSONArray();
            for (String columnId : message.getColumnIds()) {
                columns.add(columnId);
            }
            messageJson.put(COLUMNS, columns);
            messagesJson.add(messageJson);
        }

        return messagesJson;
    }

    /**
     * Create a JSONArray with entries for each of the provided captioned messages. Included for each message is
     * an id, a caption and a list of message entries.
     */
    JSONArray captionedMessagesToJSON(List<CaptionedMessage> messages) throws JSONException {

        JSONArray messagesJson = new JSONArray();
        for (CaptionedMessage message : messages) {
            OrderedJSONObject messageJson = new OrderedJSONObject();
            messageJson.put(ID, message.getId());
            messageJson.put(CAPTION, message.getCaption());

            JSONArray entriesJson = new JSONArray();
            // Added before it is filled; the array is added by reference, so later additions still
            // show up in the message.
            messageJson.put(ENTRIES, entriesJson);

            for (MessageEntry entry : message.getEntries()) {
                JSONObject anEntryJson = new JSONObject();
                anEntryJson.put(SHORT, entry.getShortMsg());
                anEntryJson.put(LONG, entry.getLongMsg());
                entriesJson.add(anEntryJson);
            } // for entries

            messagesJson.add(messageJson);
        } // for messages

        return messagesJson;
    }

    protected String getLabel(String id) {
        ColumnMetadata metadata = getColumnMetadata(id);
        // getColumnMetadata throws instead of returning null, so an unknown id ends in an
        // exception and this branch is never reached.
        if (metadata == null) {
            return null;
        }
        return metadata.getLabel();
    }

    /**
     * Return the ColumnMetadata for the provided column, or create (and add to the hash map) an empty
     * meta data object if the column isn't known.
     */
    ColumnMetadata getOrAddColumnMetadata(String columnName) {
        // An unknown name gets an empty ColumnMetadata that stays in the map, so a later
        // getColumnMetadata call for it no longer throws.
        ColumnMetadata metadata = columns.get(columnName);
        if (metadata == null) {
            metadata = new ColumnMetadata();
            columns.put(columnName, metadata);
        }

        return metadata;
    }

    /**
     * Return the ColumnMetadata for the provided column, or throw a QueryServiceException
     * if the column isn't known.
     */
    ColumnMetadata getColumnMetadata(String columnName) {
        // Throws MISSING_QUERY_COLUMN with the column and data set names instead of returning
        // null.
        ColumnMetadata metadata = columns.get(columnName);
        if (metadata == null) {
            throw new QueryServiceException(QueryServiceMessageKeys.MISSING_QUERY_COLUMN, columnName, dataset.getName());
        }

        return metadata;
    }

    @Override
    protected V5QuerySet generateV5QuerySet(PlanningEnvironment planEnv, String sampleMethod) {

        // Define v5QuerySet and v5Query:
        XQENodeFactory nodeFactory = planEnv.getNodeFactory();
        V5QuerySet v5QuerySetNode = (V5QuerySet) nodeFactory.createNode(V5NodeTypeEnum.QUERYSET);
        v5QuerySetNode.addToIndex();

        // Only package data sets are built without module qualification.
        Boolean isModule = Boolean.TRUE;
        // Package data sets are built with isModule false; every other type counts as a module
        // here and below.
        if (dataset.getType().equals(DataSetType.PACKAGE)) {
            isModule = Boolean.FALSE;
        }

        V5Query primaryQuery = TransformationUtils.buildV5QueryNode(nodeFactory, null, null, isModule, null);
        // the query name is set inside.
        v5QuerySetNode.addChild(primaryQuery);

        V5Selection v5Selection = (V5Selection) primaryQuery.getFirstChildByType(V5NodeTypeEnum.SELECTION);

        // Turn off auto summary.
        String nullEdgeSuppression = "false";
        v5Selection.setAutoSummary(false);

        // Add a QueryResultDefinition
        V5QueryResultDefinition v5rsdef = (V5QueryResultDefinition) nodeFactory
                        .createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
        // And give it the name of the query it will be used by.
        v5rsdef.setStringPropertyValue("name", (String) primaryQuery.getPropertyValue("name") + ".0");
        v5rsdef.setStringPropertyValue("refQuery", (String) primaryQuery.getPropertyValue("name"));

        // Sampling is added only when a sample method is given, and before the result definition
        // is added to the query set.
        if (sampleMethod != null) {
            setupSampling(sampleMethod, primaryQuery, v5QuerySetNode, v5rsdef);
        }
        v5QuerySetNode.addChild(v5rsdef);

        V5ValueSet v5ValueSet = null;
        V5Edge v5Edge = (V5Edge) nodeFactory.createNode(V5NodeTypeEnum.EDGE, v5rsdef);

        V5EdgeSuppression v5EdgeSuppression = (V5EdgeSuppression) nodeFactory
                        .createNode(V5NodeTypeEnum.EDGESUPPRESSION);
        // All suppression is turned off, so rows with nulls, zeros, division by zero or overflow
        // stay in the sample.
        v5EdgeSuppression.setBooleanPropertyValue("nulls", nullEdgeSuppression);
        v5EdgeSuppression.setBooleanPropertyValue("zero", "false");
        v5EdgeSuppression.setBooleanPropertyValue("divByZero", "false");
        v5EdgeSuppression.setBooleanPropertyValue("overflow", "false");
        v5Edge.addChild(v5EdgeSuppression);
        v5Edge.setIntegerPropertyValue("edgeID", ZERO);
        v5Edge.setStringPropertyValue("name", ZERO);

        v5rsdef.addChild(v5Edge);

        V5EdgeGroup v5EdgeGroup = (V5EdgeGroup) nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
        v5Edge.addChild(v5EdgeGroup);

        v5ValueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
        v5ValueSet.setNameProperty("VS");
        v5EdgeGroup.addChild(v5ValueSet);

        V5GroupBody v5GroupBody = (V5GroupBody) nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
        v5ValueSet.addChild(v5GroupBody);

        // Data items are named "1", "2", … in the order of getInputIds, and the result set columns
        // follow that order.
        int dataItemCount = 1;
        for (String inputId : getInputIds()) {
            generateColumnV5DataItem(String.valueOf(dataItemCount), inputId, primaryQuery, v5GroupBody, nodeFactory);
            dataItemCount++;
        }

        RequestEnvironment reqEnv = planEnv.getRequestEnvironment();

        // Add modelPath property
        String path = this.dataset.getModuleConnectionPath();
        v5QuerySetNode.setStringPropertyValue("modelPath", path);
        // for module model type, modelType property of query set node needs to be set
        if (!this.dataset.getType().equals(DataSetType.PACKAGE)) {
            v5QuerySetNode.setStringPropertyValue("modelType", "module");
        }
        v5QuerySetNode.setPropertyValue("expressionLocale", LocaleConverter.localeToStr(reqEnv.getExpressionLocale()));

        // The query hints are set only when there is at least one filter, so filters that cannot
        // be applied are ignored and do not fail the query.
        if (this.dataFilters != null && this.dataFilters.isEmpty() == false) {
            Locale expressionLocale = planEnv.getRequestEnvironment().getExpressionLocale();

            for (Filter currFilter : this.dataFilters) {
                IXQEQueryNode currDetailFilter = FilterGenerator.generateFilter(nodeFactory, primaryQuery, dataset,
                                new ArrayList<>(), currFilter, expressionLocale);
                primaryQuery.addChild(currDetailFilter);
            }

            primaryQuery.setBooleanPropertyValue("containsQueryHint", Boolean.TRUE.toString());
            primaryQuery.setBooleanPropertyValue(V5Query.QueryHint.IGNORE_FILTERS_NOT_APPLICABLE.getPropertyName(),
                            Boolean.TRUE.toString());
        }

        return v5QuerySetNode;
    }

    /**
     * Generate a V5DataItem named id for the column dataItemId and reference it from the group body.
     */
    private void generateColumnV5DataItem(String id, String dataItemId, V5Query v5Query, V5GroupBody v5GroupBody,
                    XQENodeFactory nodeFactory) {

        // TODO: Handle global parameters here
        ColumnMetadata column = getColumnMetadata(dataItemId);

        /* The V5 query refers by name to the identifier in the user model. */
        String dataItemName = id;
        V5MultiPartIdentifier identifier = TransformationUtils.createMultiPartIdentifier(column, nodeFactory);

        TransformationUtils.buildDataItem(v5Query, dataItemName, null, identifier, nodeFactory);

        /* The result set definition refers to the data items in the query by their names. */
        buildV5DataItemRef(v5GroupBody, nodeFactory, dataItemName);
    }

    /**
     * Generate a data item reference and add it to the group body.
     */
    private void buildV5DataItemRef(V5GroupBody v5GroupBody, XQENodeFactory nodeFactory, String dataItemName) {

        V5DataItemRef v5DataItemRef = (V5DataItemRef) nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
        v5DataItemRef.setPropertyValue("refDataItem", dataItemName);
        v5GroupBody.addChild(v5DataItemRef);
    }

    @Override
    public void planExecution() {
        // The row size is recorded only if the plan has an XSql node; otherwise it keeps its last
        // value, starting at -1.
        this.plannedQuery = planQuery(true, true);
        XSql xsql = (XSql) this.plannedQuery.getFirstDescendantOfTypeOrdered(XNodeTypeEnum.XSQL, false);
        if (xsql != null) {
            RowsetInfo rowsetInfo = (RowsetInfo) (Object) xsql.getCalculatedRowsetInfo();
            this.rowSize = rowsetInfo.getRowLengthNoDefault();
        }
    }

    /**
     * Return the predict row size, or -1 if it is unknown.
     */
    int getSampleRowSize() {
        return rowSize;
    }

    /**
     * Set the sampling settings from the specified sampling block, using defaults for missing values.
     * 
     * @param sampling The sampling block for the predict operation.
     */
    protected void setupSampling(Sampling sampling) {

        // Each missing field in the sampling block falls back on its own: row count 11000, seed
        // 12347, no result limit.
        Integer rowCount = DEFAULT_SAMPLING_ROW_COUNT;
        Integer seed = DEFAULT_SAMPLING_SEED;
        Integer resultLimit = null;

        if (sampling != null) {
            if (sampling.getRowCount() != null) {
                rowCount = sampling.getRowCount();
            }

            if (sampling.getSeed() != null) {
                seed = sampling.getSeed();
            }

            if (sampling.getResultLimit() != null) {
                resultLimit = sampling.getResultLimit();
            }
        }

        setSamplingSettings(rowCount, null, seed, resultLimit, true);
    }

    @Override
    protected Date getLastModifiedFromQueryPlan() {
        // Only a PlannedV5QuerySet carries a last-modified date; any other plan, or no plan, gives
        // null.
        if (plannedQuery != null && plannedQuery instanceof PlannedV5QuerySet) {
            return ((PlannedV5QuerySet) plannedQuery).getLastModified();
        }

        return null;
    }

    @Override
    public String getExecutionPlan() {
        return null;
    }

    @Override
    public DataSet getDataSet() {
        return dataset;
    }
}// PredictExecutor
