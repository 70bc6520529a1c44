package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.VariantType;
import com.norbevia.xqe.data.values.ExactNumericValue;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.query.engine.QueryEnvironmentHelper;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIEdgeIterator;
import com.norbevia.xqe.rsapi.RSAPIPartialDataset;
import com.norbevia.xqe.rsapi.RSAPIRow;
import com.norbevia.xqe.runtree.PlannedV5QuerySet;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.ROLAPContext;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.RolapQueryHelper;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin.ROLAPCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.management.AdvisorCancelHandler;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.trace.TraceContext;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.primitive.HashMapIntObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryHelper
{
    private static final String ALL_ROWS = "allRows"; 
    private static final String MODEL_XML = "./" + "model.xml";

    private static final String REQUEST_ID_FOR_AGGREGATE_QUERY   = "requestIDForAggregateQuery";
    
    private static final String CUBE_NAME_VAR = "$CUBE_NAME$";
    private static final String AGGR_NAME_VAR = "$AGGR_NAME$";
    private static final String QUERY_NAME_VAR = "$QUERY_NAME$";
    private static final String ITEM_NAME_VAR = "$ITEM_NAME$";
    private static final String LEVEL_NAME_VAR = "$LEVEL_NAME$";
    private static final String EXPRESSION_VAR = "$EXPRESSION$";
    
    private static final String UNDERSCORE = "_";
    private static final String OPENSQRBRACKET_STR = "[";
    private static final String CLOSESQRBRACKET_STR = "]";
    private static final String DOT_STR = ".";

    private static final String FACT_COUNT_BASE_QUERY_NAME_TEMPLATE = "FactCountQuery" + UNDERSCORE + "for" + UNDERSCORE + CUBE_NAME_VAR;
    private static final String AGGR_QUERY_NAME_TEMPLATE = "AggrQuery" + UNDERSCORE + "for" + UNDERSCORE + CUBE_NAME_VAR + UNDERSCORE + AGGR_NAME_VAR;
    private static final String MEMBER_COUNT_BASE_QUERY_NAME_TEMPLATE = "MemberCountBaseQuery" + UNDERSCORE + "for" + UNDERSCORE + CUBE_NAME_VAR + UNDERSCORE + LEVEL_NAME_VAR;
    
    private static final String COUNT_STR = "Count";
    private static final String COLUMNCOUNT_STR = "columnCount";
    private static final String COUNT_ROWS = "count(rows ";
    private static final String COUNT_QUERY_REF_ITEM_TEMPLATE = COUNT_ROWS + OPENSQRBRACKET_STR + QUERY_NAME_VAR + CLOSESQRBRACKET_STR + DOT_STR + OPENSQRBRACKET_STR + ITEM_NAME_VAR + CLOSESQRBRACKET_STR + ")";
    private static final String QUERY_REF_ITEM_TEMPLATE = OPENSQRBRACKET_STR + QUERY_NAME_VAR + CLOSESQRBRACKET_STR + DOT_STR + OPENSQRBRACKET_STR + ITEM_NAME_VAR + CLOSESQRBRACKET_STR;
    private static final String COUNT_ROWS_EXPRESSION_TEMPLATE = COUNT_ROWS + EXPRESSION_VAR + ")";
    
    private static final String DATAITEM_AGGREGATE_NONE = "none";
    
    public static final String DATA_TYPE_UNKNOWN  = "UNKNOWN";
    
    /**
     * Creates a V5QuerySet to build a query or queries with and calls relquery planner to plan the building.
     * @param queryBuilder builds the V5QuerySet to be planned
     * @return the plannedQuerySet after all query planning.
     */
    public static final PlannedV5QuerySet planV5QuerySet(String cubeName, QuerySetBuilder queryBuilder)
    {
        TraceContext traceCtx = TraceContext.enter();
        MetadataConnection metadataConnection = null;

    	try
        {
	        QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
	        ROLAPCube cube = ROLAPCubeManager.getInstance().getCube(cubeName);
	        // The account manager must be set for the current thread before the environment is set
	        // up and planning starts.
	        envHelper.setCMRequestExecutor(cube.getAccountManager()); //set account manager for the current thread before calling planning
	        envHelper.setInternalUse(true);
	        envHelper.setUpEnvironment(true);
	        ExecutionEnvironment execEnv = envHelper.getExecutionEnvironment();
	        RequestEnvironment reqEnv = envHelper.getRequestEnvironment();
	
	        // Marks the current thread as running a relational query before any planning is done
	        // in it.
	        ROLAPContext.setRelQueryExecuting();
	        try 
	        {
	            setupRequestEnvironment(reqEnv, cubeName);
	            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
	            // The model is opened from the cube's own model path, as the cube's queries open it.
	            metadataConnection = MetadataService.getInstance().getConnection(
	                    "MFW4J", 
	                    cube.getSchema().getCommonCubeModel().getModelPath(), execEnv, false);
	            planEnv.setMetdataConnection(metadataConnection);
	            
	            V5QuerySet v5QuerySet = queryBuilder.build(planEnv);
	            PlannedV5QuerySet plannedQuerySet = QueryPlanner.getInstance().planQuery(v5QuerySet, planEnv);
	            return plannedQuerySet;
	            
	        }
	        finally 
	        {
	            //Cleanup request environment's thread local info
	            envHelper.tearDownEnvironment();         
	        }
        }
        finally
        {
            // The trace context is always exited, matching the enter at the top of the method.
            traceCtx.exit();
        }
    }

    /**
     * Plans an aggregate query over the specified data items and captures its SQL text, its column types and the
     * mapping of data item and meta names to column names.
     * @param dataItemsInfo the data items of the aggregate query; element 0 is the name, element 1 the expression and the optional element 2 the aggregate
     * @return the SQL information of the aggregate
     */
    public static AggregateSQLInfo captureSQLInfoForAggregate(String cubeName, 
                                                              String aggrName, 
                                                              List<String[]> dataItemsInfo, 
                                                              List<String> metaNames, 
                                                              List<String> filters,
                                                              HashMapIntObject<Map<String, String>> metaIndexMetaNameColumnNameMap,
                                                              Map<String, Map<String, Map<String, String>>> dimensionNameHierarchyNameMetaNameColumnNameMap)
    {
        //create an aggregate query based on dataItemsInfo
        AggregateQuerySetBuilder aggrQuerySetBuilder = new AggregateQuerySetBuilder(cubeName, aggrName, dataItemsInfo, filters);

        //plan the query build by aggrQuerySetBuilder;
        PlannedV5QuerySet plannedQuery = planV5QuerySet(cubeName, aggrQuerySetBuilder);

        //capture the column aliases of the planned query
        List<SQLAlias> sqlAlias = null;
        // Only the first value decoration node is used; its alias list gives the column names in
        // the order of the rowset columns.
        IXQEQueryNode[] valueDecorationNodes = plannedQuery.getDescendantsOfType(XNodeTypeEnum.XVALUEDECORATION, false);
        if(valueDecorationNodes != null && valueDecorationNodes.length > 0)
        {
            XValueDecoration valueDecoration = (XValueDecoration) valueDecorationNodes[0]; 
            sqlAlias = valueDecoration.getAliasList();
        }
        
        //capture the SQL text for aggregate; capture the mapping of local and column names
        IXQEQueryNode[] sqls = plannedQuery.getDescendantsOfType(XNodeTypeEnum.XSQL, false);
        if(sqls != null && sqls.length > 0)
        {
            XSql sqlNode = (XSql) sqls[0];
            IRowsetInfo rowsetInfo = sqlNode.getCalculatedRowsetInfo();
            
            // Insertion order is kept so that the column set lists columns in rowset order.
            LinkedHashMap<String, String> columnSetInfo = new LinkedHashMap<String, String>();
            
            //<local name from local data item, column name>
            Map<String, String> cubeAttributeobjectNameToColumnNameMap = new HashMap<String,String>();
            
            for(int i = 0; i < rowsetInfo.getNumColumns(); i++) 
            {
                IColumnInfo columnInfo = rowsetInfo.getColumnInfo(i);
                IDataType dataType = columnInfo.getDataType();
                String columnDataType = dataType.getSQLText();
                // Variant columns carry no usable SQL type, so they are recorded as
                // DATA_TYPE_UNKNOWN instead of the variant SQL text.
                if(columnDataType.equals(VariantType.VARIANT.getSQLText())) {
                    columnDataType = DATA_TYPE_UNKNOWN;
                }
                
                String columnName = null;
                // When the alias list is missing or shorter than the rowset, the column gets a
                // generated name: the third column becomes "__Column3".
                if(sqlAlias != null && i < sqlAlias.size())
                    columnName = sqlAlias.get(i).getName();
                else
                    columnName = "__Column" + (i+1);
                columnSetInfo.put(columnName, columnDataType);
                        
                // The i-th rowset column is paired with the i-th data item, so the planned SQL
                // must keep the data items' order; more columns than data items would throw
                // IndexOutOfBoundsException.
                String[] dataItem = dataItemsInfo.get(i);
                String uniqueAttributeName = dataItem[0];
                cubeAttributeobjectNameToColumnNameMap.put(uniqueAttributeName, columnName);
                
                //<meta name, column name> for the meta index of this column
                String metaName = null;
                // metaNames may be shorter than the rowset; columns past its end, or with a null
                // entry, get no meta name mapping.
                if(i < metaNames.size())
                    metaName = metaNames.get(i);
                if(metaName != null)
                {
                    // Only meta indexes that already have a map in metaIndexMetaNameColumnNameMap
                    // are filled; this method never creates a missing map.
                    Map<String, String> metaNameColumnNameMap = metaIndexMetaNameColumnNameMap.get(i);
                    if(metaNameColumnNameMap != null)
                        metaNameColumnNameMap.put(metaName, columnName);
                }
            }
            
            // dimensionNameHierarchyNameMetaNameColumnNameMap is passed through as given; this
            // method does not fill it.
            return new AggregateSQLInfo(sqlNode.getQuerySpecificationSQL(), columnSetInfo, dimensionNameHierarchyNameMetaNameColumnNameMap, cubeAttributeobjectNameToColumnNameMap);
            
        }
        else
            throw new XQERuntimeException(XQEMessageKeys.ROL_UnableToCaptureSQLForAggregate, aggrName, cubeName);
    }

    /**
     * Returns the one cell value in the dataset resulting from running a query created from a specified querySetBuilder.
     * The value in the cell will be the single value returned in the dataset.
     * The long value of that cell value will be returned by this method.
     * @param queryBuilder builds the V5QuerySet that will be run
     * @return the long value of the single cell of the query result
     */
    public static final long getCellValueForExecutedV5QuerySet(Advisor advisor, String cubeName, QuerySetBuilder queryBuilder)
    {
        TraceContext traceCtx = TraceContext.enter();
        MetadataConnection metadataConnection = null;

        try
        {
            QueryEnvironmentHelper envHelper = new QueryEnvironmentHelper();
            ROLAPCube cube = ROLAPCubeManager.getInstance().getCube(cubeName);
            envHelper.setCMRequestExecutor(cube.getAccountManager()); //set account manager for the current thread before calling planning
            envHelper.setInternalUse(true);
            envHelper.setUpEnvironment(true);
            ExecutionEnvironment execEnv = envHelper.getExecutionEnvironment();
            RequestEnvironment reqEnv = envHelper.getRequestEnvironment();

            ROLAPContext.setRelQueryExecuting();

            AdvisorCancelHandler advisorCancelHandler = advisor.getAdvisorCancelHandler();
            String queryName = queryBuilder.getMainQueryName();
            try
            {
                // The query is registered under the builder's main query name so that the advisor
                // can cancel it while it runs; it is unregistered in the finally block below.
                advisorCancelHandler.registerAdvisorQuery(queryName, execEnv);
	            
	            setupRequestEnvironment(reqEnv, cubeName);
	            PlanningEnvironment planEnv = QueryPlanner.setupEnvironment(reqEnv);
	            metadataConnection = MetadataService.getInstance().getConnection(
	                    "MFW4J", 
	                    cube.getSchema().getCommonCubeModel().getModelPath(), execEnv, false);
	            planEnv.setMetdataConnection(metadataConnection);
	            
	            V5QuerySet v5QuerySet = queryBuilder.build(planEnv);
	            //the query set is dumped before it is planned
	            String v5QuerySetDump = v5QuerySet.dumpToString();
	            PlannedV5QuerySet plannedQuerySet = QueryPlanner.getInstance().planQuery(v5QuerySet, planEnv);
	            // Fails the whole call when the planner chose local aggregation; the dump was
	            // taken before planning so the message shows the query as built, not as rewritten.
	            detectLocalProcessing(cubeName, queryBuilder, v5QuerySetDump, plannedQuerySet);
	            RSAPIDataset dataset = RolapQueryHelper.getDataset(queryBuilder.getMainQueryName(), plannedQuerySet);
	            long value = 0;
	            RSAPIPartialDataset partialDataset = null;
	            RSAPIEdgeIterator edgeIterator = null;
	            if(dataset != null)
	            {
	                try {
	                    // Only the first cell of edge 0 is fetched, since the query set is built
	                    // to return a single count value.
	                    partialDataset = QueryEngine.getInstance().getPartialDataset(dataset, new int[] {0}, new int[] {0}, true, false, execEnv);
	                    edgeIterator = partialDataset.edgeIterator(0);
	                    while (edgeIterator.hasNext()) 
	                    {
	                        RSAPIRow r = edgeIterator.next();
	                        IValue[] values = r.getColumns();
	                                                    
	                        // A row with no columns, or whose first value is not an
	                        // ExactNumericValue, is skipped; if no row qualifies the result stays
	                        // 0.
	                        if(values.length > 0)
	                        {
	                            if(values[0] instanceof ExactNumericValue )
	                            {
	                                ExactNumericValue exactNumericValue = (ExactNumericValue) values[0];
	                                // Stops at the first exact numeric value; later rows are
	                                // ignored.
	                                value = exactNumericValue.getLong();
	                                break;
	                            }
	                        }
	                    }
	                } finally {
	                    // The nested finally blocks release the iterator, then the partial
	                    // dataset, then the result set, so each is released even if an earlier
	                    // release throws.
	                    try {
	                        if (edgeIterator != null) {
	                            edgeIterator.close();
	                            edgeIterator = null;
	                        }
	                    } finally {
	                        try {
	                            if (partialDataset != null) {
	                                partialDataset.release();
	                                partialDataset = null;
	                            }
	                        } finally {
	                            if (dataset != null) {
	                                dataset.releaseResultset(execEnv);
	                                dataset = null;
	                            }
	                        }
	                    }
	                }
	            }
	            return value;
	        }
            finally
            {
                // Unregistering comes before tearing down the environment, so the cancel handler
                // never holds an execution environment that has been torn down.
                advisorCancelHandler.unregisterAdvisorQuery(queryName);
                envHelper.tearDownEnvironment();         
            }
        }
        finally
        {
            traceCtx.exit();
        }
    }
    
    /**
     * Returns the SQL text of the first SQL node; the value is not used by the caller, only the
     * exception matters.
     */
    private static String detectLocalProcessing(String cubeName, QuerySetBuilder queryBuilder, String v5QueryDump, PlannedV5QuerySet plannedQuerySet)
    {
        String sql = null;
        
        //without an SQL node the aggregation is not done in the database but locally
        IXQEQueryNode[] sqls = plannedQuerySet.getDescendantsOfType(XNodeTypeEnum.XSQL, false);
        if(sqls != null && sqls.length > 0)
        {
            XSql sqlNode = (XSql) sqls[0];
            sql = sqlNode.getSqlText();
        }
        else
        {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    String.format("The following V5 query built by %s against the cube %s is expected to be converted to SQL that performs aggregation in the database but it was actually converted to SQL that retrieves data and performs aggregation locally:%s%s", 
                            queryBuilder.getClass().getSimpleName(), cubeName, System.getProperty("line.separator"), v5QueryDump));
        }
        return sql;
    }

    
    /**
     * Every advisor query shares the same fixed request ID; the sub-request ID is cleared.
     */
    private static void setupRequestEnvironment(RequestEnvironment reqEnv, String cubeName)
    {
        reqEnv.setRequestID(REQUEST_ID_FOR_AGGREGATE_QUERY);
        reqEnv.setSubRequestID(null);
        reqEnv.setOperationName("command");
        reqEnv.setCubeName(cubeName);
    }

    
    /**
     * Base class for the builders of the query sets that the advisor plans or runs.
     */
    public static abstract class QuerySetBuilder
    {
        /**
         * Builds the V5 Query Set to be analyzed
         * @param planEnv the planning environment to be used when building the V5 Query Set
         * @return the V5 Query Set
         */
        public abstract V5QuerySet build(PlanningEnvironment planEnv);
        
        
        /**
         * Returns the name of the main query of the query set built by this builder.  The main query is the query that
         * it makes sense to get metadata for, and the one that it makes sense to run with "count(rows query-name.query-item-name)
         * in order to find out the number of rows in the result. If this is a nested query, it returns the name
         * of the outer query that might be returned from build method of this class. 
         * @return the name of the main query of the query set built by this builder if any, or empty string otherwise
         */
        public String getMainQueryName()
        {
            // An empty name means the builder has no main query; the cancel handler registers the
            // query under that name and the dataset is looked up by it.
            return "";
        }
    }

    
    /**
     * Adds one aggregate query named queryName to an existing query set; it does not add a result
     * definition.
     */
    private static class AggregateQueryBuilder extends QuerySetBuilder
    {

        private String queryName;
        private V5QuerySet v5QuerySet;
        private List<String[]> dataItemsInfo;
        private List<String> filters;

        /**
         * Each entry of theDataItemsInfo holds the name at index 0, the expression at index 1 and
         * an optional aggregate at index 2.
         */
        AggregateQueryBuilder(String theQueryName, V5QuerySet theV5QuerySet, List<String[]> theDataItemsInfo, List<String> theFilters)
        {
            this.queryName = theQueryName;
            this.v5QuerySet = theV5QuerySet;
            this.dataItemsInfo = theDataItemsInfo;
            this.filters = theFilters;
        }

        public String getMainQueryName()
        {
            return queryName;
        }
        
        /**
         * Adds to the V5QuerySet one query having a selection with one dataItem per entry of dataItemsInfo, plus one detail filter per non-empty filter
         * @param planEnv the planning environment to be used when building the query
         * @return the built V5QuerySet
         */
        public V5QuerySet build(PlanningEnvironment planEnv)
        {
            RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
            XQENodeFactory nodeFactory = planEnv.getNodeFactory();

            // The expression locale and model path are set on the query set and the model path on
            // the request, before any query node is added.
            v5QuerySet.setPropertyValue("expressionLocale", LocaleConverter.localeToStr(reqEnv.getExpressionLocale()));
            v5QuerySet.setPropertyValue("modelPath", MODEL_XML);

            reqEnv.setModelPath(MODEL_XML);

            IXQEQueryNode query = nodeFactory.createNode(V5NodeTypeEnum.QUERY);
            query.setPropertyValue("name", queryName);
            query.setPropertyValue(V5Query.QueryHint.EXECUTION_OPTIMIZATION.getPropertyName(), ALL_ROWS);
            // "minimizeLocal" asks the planner to push processing into the database;
            // detectLocalProcessing fails the run when this does not happen.
            query.setPropertyValue(V5Query.QueryHint.QUERY_PROCESSING.getPropertyName(), "minimizeLocal");
            query.setPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(), false);
            query.setPropertyValue("containsQueryHint", true);                   
            v5QuerySet.addChild(query);
            
            IXQEQueryNode selection = nodeFactory.createNode(V5NodeTypeEnum.SELECTION);
            selection.setPropertyValue("autoSummary", true);
            query.addChild(selection);

            IXQEQueryNode source = nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
            source.setPropertyValue("relational", true);
            query.addChild(source);
            for( int i = 0; i < dataItemsInfo.size(); i++ )
            {
                String[] info = dataItemsInfo.get(i);
                IXQEQueryNode dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                dataItem.setPropertyValue("name", info[0]);
                // Without a third element no aggregate is set, so the data item keeps its default
                // aggregation.
                if(info.length > 2)
                    dataItem.setPropertyValue("aggregate", info[2]);
                selection.addChild(dataItem);
                IXQEQueryNode expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
                expression.setPropertyValue("expression", info[1]);
                dataItem.addChild(expression);
            }

            // A null or empty filter list adds no filter; null or empty filter strings in the list
            // are skipped too.
            if( null != filters && 0 != filters.size() )
            {
                for(String filter : filters)
                {
                    if( null != filter && !filter.isEmpty() )
                    {
                        V5DetailFilter detailFilter = (V5DetailFilter)nodeFactory.createNode(V5NodeTypeEnum.DETAILFILTER);
                        // Filters are applied before auto aggregation, so they restrict the detail
                        // rows, not the aggregated ones.
                        detailFilter.setPostAutoAggregation(false);
                        query.addChild(detailFilter);
                        IXQEQueryNode filterExpression = nodeFactory.createNode(V5NodeTypeEnum.FILTEREXPRESSION);
                        filterExpression.setPropertyValue("expression", filter);
                        detailFilter.addChild(filterExpression);
                    }
                }
            }
            
            return v5QuerySet;
        }
    }


    /**
     * QueryBuilder that builds an aggregate query together with a result definition that requests its native query specification text
     */
    public static class AggregateQuerySetBuilder extends QuerySetBuilder
    {

        private String cubeName;
        private String aggrName;
        private List<String[]> dataItemsInfo;
        private List<String> filters = null;

        /**
         * AggregateQuerySetBuilder constructor
         */
        public AggregateQuerySetBuilder(String theCubeName, String theAggrName, List<String[]> theDataItemsInfo, List<String> theFilters)
        {
            this.cubeName = theCubeName;
            this.aggrName = theAggrName;
            this.dataItemsInfo = theDataItemsInfo;
            this.filters = theFilters;
        }

        @Override
        public String getMainQueryName()
        {
            // The name is built from the cube and aggregate names, e.g. cube "Sales" and aggregate
            // "A1" give "AggrQuery_for_Sales_A1".
            return AGGR_QUERY_NAME_TEMPLATE.replace(CUBE_NAME_VAR, this.cubeName).replace(AGGR_NAME_VAR, this.aggrName);
        }
        
        public V5QuerySet build(PlanningEnvironment planEnv)
        {
            V5QuerySet v5QuerySet = null;
            XQENodeFactory nodeFactory = planEnv.getNodeFactory();

            v5QuerySet = (V5QuerySet) nodeFactory.createV5Node("querySet");
            planEnv.getNodeIndex().addNode(v5QuerySet);
            
            String queryName = getMainQueryName();
            
            // The query is added to the same query set, and the result definition below refers to
            // it by the same name.
            AggregateQueryBuilder aggregateV5QueryBuilder = new AggregateQueryBuilder(queryName, v5QuerySet, dataItemsInfo, filters);
            v5QuerySet = aggregateV5QueryBuilder.build(planEnv);
            
            /*
             * Create a RST node
             */
            IXQEQueryNode groupBody = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
            groupBody.setPropertyValue("name", queryName);
            
            for (int i = 0; i < dataItemsInfo.size(); i++)
            {
                IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
                String dataItemName = dataItemsInfo.get(i)[0];
                dataItemRef.setPropertyValue("refDataItem", dataItemName);
                groupBody.addChild(dataItemRef);
            }
            
            V5QueryResultDefinition qrd = (V5QueryResultDefinition)nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
            qrd.setPropertyValue("name", queryName);
            qrd.setPropertyValue("refQuery", queryName);
            // Requests the native query specification text, which captureSQLInfoForAggregate reads
            // from the SQL node.
            qrd.addQueryFeedback("nativeQuerySpecificationText");
            
            v5QuerySet.addChild(qrd);
            
            IXQEQueryNode edge = nodeFactory.createNode(V5NodeTypeEnum.EDGE);
            edge.setPropertyValue("name", queryName);  
            
            qrd.addChild(edge);
            
            IXQEQueryNode edgeGroup = nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
            edge.addChild(edgeGroup);
            
            V5ValueSet valueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
            valueSet.setNameProperty(queryName);  
            valueSet.addChild(groupBody);
            
            edgeGroup.addChild(valueSet);
                
            return v5QuerySet;
        }
    }

    
    /**
     * QueryBuilder that allows building of a V5DataSource of an aggregate query that also does the extra counting required to find the number of distinct rows that the query returns
     */
    public static class CountAggregateResultQuerySetBuilder extends QuerySetBuilder
    {
        private List<String[]> levelDataItemsInfo;
        private String[] measureDataItemInfo;
        private List<String> filters;

        /**
         * CountAggregateResultQuerySetBuilder constructor
         */
        public CountAggregateResultQuerySetBuilder(List<String[]> theLevelDataItemsInfo, String[] theMeasureDataItemInfo, List<String> theFilters)
        {
            this.levelDataItemsInfo = theLevelDataItemsInfo;
            this.measureDataItemInfo = theMeasureDataItemInfo;
            this.filters = theFilters;
        }

        public String getMainQueryName()
        {
            // The name is fixed, so it does not depend on the cube or the level data items.
            return "CountAggregateResult" + UNDERSCORE + "query";
        }

        /**
         * Builds a nested set of queries: 1 AggregateQuery query plus 1 query (ResultCountQuery) that does the SQL count of rows of the AggregateQuery plus a top query (SingleCount) that gets the SQL count in a cell of the dataset
         *  
         * The AggregateQuery selects the level data items plus a data item named measureDataItemInfo[0] whose expression
         * is "count(rows measureDataItemInfo[1])"
         * 
         * @return the built V5QuerySet
         */
        public V5QuerySet build(PlanningEnvironment planEnv)
        {
            V5QuerySet v5QuerySet = null;
            XQENodeFactory nodeFactory = planEnv.getNodeFactory();

            v5QuerySet = (V5QuerySet) nodeFactory.createV5Node("querySet");
            planEnv.getNodeIndex().addNode(v5QuerySet);
            
            String baseQueryName = this.getMainQueryName();
            // measureDataItemInfo needs at least two elements: the name of the count column and
            // the expression whose rows are counted.
            String countRowsColumnName = measureDataItemInfo[0];
            // E.g. the expression "[Sales].[Qty]" gives "count(rows [Sales].[Qty])".
            String countRowsColumnExpression = COUNT_ROWS_EXPRESSION_TEMPLATE.replace(EXPRESSION_VAR, measureDataItemInfo[1]);
            
            //the aggregate query selects the level data items plus the counted measure column
            List<String[]> dataItemsInfo = new ArrayList<String[]>();
            // A new list is used so that the caller's levelDataItemsInfo is left unchanged when
            // the count column is appended.
            dataItemsInfo.addAll(levelDataItemsInfo);
            String[] countRowsColumn = new String[2];
            countRowsColumn[0] = countRowsColumnName;
            countRowsColumn[1] = countRowsColumnExpression;
            dataItemsInfo.add(countRowsColumn);
            
            AggregateQueryBuilder aggregateV5QueryBuilder = new AggregateQueryBuilder(baseQueryName, v5QuerySet, dataItemsInfo, filters);
            v5QuerySet = aggregateV5QueryBuilder.build(planEnv);
            
            
            // The outer count refers to the appended count column of the base query by its name.
            ResultCountQueryBuilder resultCountQuery = new ResultCountQueryBuilder(baseQueryName, v5QuerySet, countRowsColumnName);
            v5QuerySet = resultCountQuery.build(planEnv);
            
            return v5QuerySet;
        }
        
    }

    /**
     * Adds the CountResultQuery and SingleCount queries to an existing query set; these fixed
     * names must be unique within that set.
     */
    private static class ResultCountQueryBuilder extends QuerySetBuilder
    {

        private String baseQueryName;
        private V5QuerySet v5QuerySet;
        private String columnRef;

        ResultCountQueryBuilder(String theBaseQueryName, V5QuerySet theV5QuerySet, String theColumnRef)
        {
            this.baseQueryName = theBaseQueryName;
            this.v5QuerySet = theV5QuerySet;
            this.columnRef = theColumnRef;
        }
        
        /**
         * Adds to the query set a query (CountResultQuery) that does the SQL count of rows of the base query, a top query (SingleCount)
         * that gets that count in a cell of the dataset, and the result definition of the top query.
         * 
         * The columnRef data item of the base query is used when creating the "count(rows [baseQuery].[columnRef])" expression.
         * 
         * @return the built V5QuerySet
         */
        public V5QuerySet build(PlanningEnvironment planEnv)
        {
            XQENodeFactory nodeFactory = planEnv.getNodeFactory();
            
            String countResultQueryName = "CountResultQuery";
            
            IXQEQueryNode countQuery = nodeFactory.createNode(V5NodeTypeEnum.QUERY);
            countQuery.setPropertyValue("name", countResultQueryName);
            // Both queries set the same hints, including "minimizeLocal", so that the count is
            // also done in the database.
            countQuery.setPropertyValue(V5Query.QueryHint.AVOID_ZERODIV.getPropertyName(), true);
            countQuery.setPropertyValue("containsQueryHint", true);                   
            countQuery.setPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(), false);
            countQuery.setPropertyValue(V5Query.QueryHint.EXECUTION_OPTIMIZATION.getPropertyName(), ALL_ROWS);
            countQuery.setPropertyValue(V5Query.QueryHint.QUERY_PROCESSING.getPropertyName(), "minimizeLocal");

            // This query reference node is created but not attached to any query.
            IXQEQueryNode queryRef = nodeFactory.createNode(V5NodeTypeEnum.QUERYREF);            
            queryRef.setPropertyValue("refQuery", baseQueryName);//name of the base query

            IXQEQueryNode countSource = nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
            countQuery.addChild(countSource);
            
            IXQEQueryNode countQuerySelection = nodeFactory.createNode(V5NodeTypeEnum.SELECTION);            
            countQuerySelection.setPropertyValue("autoSummary", true);
            IXQEQueryNode dataItem1 = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            dataItem1.setPropertyValue("name", COLUMNCOUNT_STR);
            IXQEQueryNode expression1 = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);

            // E.g. base query "Q" and column "C" give "count(rows [Q].[C])".
            expression1.setPropertyValue("expression", COUNT_QUERY_REF_ITEM_TEMPLATE.replace(QUERY_NAME_VAR, baseQueryName).replace(ITEM_NAME_VAR, this.columnRef));

            dataItem1.addChild(expression1);
            countQuerySelection.addChild(dataItem1);
            countQuery.addChild(countQuerySelection);
            v5QuerySet.addChild(countQuery);//the count query is a child of the root query set
            
            //top most query (SingleCount) reading the count computed by the CountResultQuery
            String singleCountQueryName = "SingleCount";            
            IXQEQueryNode singleCountQuery = nodeFactory.createNode(V5NodeTypeEnum.QUERY);
            singleCountQuery.setPropertyValue("name", singleCountQueryName);
            singleCountQuery.setPropertyValue(V5Query.QueryHint.AVOID_ZERODIV.getPropertyName(), true);
            singleCountQuery.setPropertyValue("containsQueryHint", true);                   
            singleCountQuery.setPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(), false);
            singleCountQuery.setPropertyValue(V5Query.QueryHint.EXECUTION_OPTIMIZATION.getPropertyName(), ALL_ROWS);
            singleCountQuery.setPropertyValue(V5Query.QueryHint.QUERY_PROCESSING.getPropertyName(), "minimizeLocal");

            IXQEQueryNode countResultQueryRef = nodeFactory.createNode(V5NodeTypeEnum.QUERYREF); 
            countResultQueryRef.setPropertyValue("refQuery", countResultQueryName);
            
            IXQEQueryNode countResultSource = nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
            singleCountQuery.addChild(countResultSource);
            
            IXQEQueryNode singleCountQuerySelection = nodeFactory.createNode(V5NodeTypeEnum.SELECTION);
            // Auto summary is off so that SingleCount passes the count value through unchanged as
            // the single cell.
            singleCountQuerySelection.setPropertyValue("autoSummary", false);
            
            IXQEQueryNode dataItemCount = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            dataItemCount.setPropertyValue("name", COUNT_STR);
            IXQEQueryNode expressionCount = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);

            // References the count column of CountResultQuery, e.g.
            // "[CountResultQuery].[columnCount]".
            expressionCount.setPropertyValue("expression", QUERY_REF_ITEM_TEMPLATE.replace(QUERY_NAME_VAR, countResultQueryName).replace(ITEM_NAME_VAR, COLUMNCOUNT_STR));
            dataItemCount.addChild(expressionCount);
            singleCountQuerySelection.addChild(dataItemCount);
            singleCountQuery.addChild(singleCountQuerySelection);
            v5QuerySet.addChild(singleCountQuery);
            
            String qrdName = "rsd" + singleCountQueryName;            
            V5QueryResultDefinition qrd = (V5QueryResultDefinition)nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
            qrd.setPropertyValue("name", qrdName);
            qrd.setPropertyValue("refQuery", singleCountQueryName);
            v5QuerySet.addChild(qrd);
            
            IXQEQueryNode edge = nodeFactory.createNode(V5NodeTypeEnum.EDGE);
            edge.setPropertyValue("name", qrdName);            
            qrd.addChild(edge);
            
            IXQEQueryNode edgeGroup = nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
            edge.addChild(edgeGroup);
            
            V5ValueSet valueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
            valueSet.setNameProperty("valueSet");  
            IXQEQueryNode groupBody = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
            groupBody.setPropertyValue("name", "groupBody");
            IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
            dataItemRef.setPropertyValue("refDataItem", COUNT_STR);
            groupBody.addChild(dataItemRef);
            valueSet.addChild(groupBody);
            
            edgeGroup.addChild(valueSet);
            
            return v5QuerySet;
        }
    }
    
    /**
     * Adds one query that selects the level data items without aggregation, whose rows are counted
     * afterwards.
     */
    private static class LevelQueryBuilder extends QuerySetBuilder
    {

        private String queryName;
        private V5QuerySet v5QuerySet;
        private List<String[]> dataItemsInfo;

        LevelQueryBuilder(String theQueryName, V5QuerySet theV5QuerySet, List<String[]> theDataItemsInfo)
        {
            this.queryName = theQueryName;
            this.v5QuerySet = theV5QuerySet;
            this.dataItemsInfo = theDataItemsInfo;
        }

        public String getMainQueryName()
        {
            return queryName;
        }
        
        /**
         * Adds to the V5QuerySet one query having a selection with one non-aggregated dataItem per entry of dataItemsInfo
         * @param planEnv the planning environment to be used when building the query
         * @return the built V5QuerySet
         */
        public V5QuerySet build(PlanningEnvironment planEnv)
        {
            RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
            XQENodeFactory nodeFactory = planEnv.getNodeFactory();

            v5QuerySet.setPropertyValue("expressionLocale", LocaleConverter.localeToStr(reqEnv.getExpressionLocale()));
            v5QuerySet.setPropertyValue("modelPath", MODEL_XML);

            reqEnv.setModelPath(MODEL_XML);

            IXQEQueryNode query = nodeFactory.createNode(V5NodeTypeEnum.QUERY);
            query.setPropertyValue("name", queryName);
            query.setPropertyValue(V5Query.QueryHint.EXECUTION_OPTIMIZATION.getPropertyName(), ALL_ROWS);
            query.setPropertyValue(V5Query.QueryHint.QUERY_PROCESSING.getPropertyName(), "minimizeLocal");
            query.setPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(), false);
            query.setPropertyValue("containsQueryHint", true);                   
            v5QuerySet.addChild(query);
            
            IXQEQueryNode selection = nodeFactory.createNode(V5NodeTypeEnum.SELECTION);
            selection.setPropertyValue("autoSummary", true);
            query.addChild(selection);

            IXQEQueryNode source = nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
            source.setPropertyValue("relational", true);
            query.addChild(source);
            for (String[] info : dataItemsInfo)
            {
                IXQEQueryNode dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
                String dataItemName = info[0];                
                dataItem.setPropertyValue("name", dataItemName);
                // The aggregate "none" keeps the level values as they are, so that the outer count
                // sees one row per distinct member combination.
                dataItem.setPropertyValue("aggregate", DATAITEM_AGGREGATE_NONE);
                selection.addChild(dataItem);
                IXQEQueryNode expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
                expression.setPropertyValue("expression", info[1]);
                dataItem.addChild(expression);
            }
            
            return v5QuerySet;
        }
    }
    
    
    /**
     * QueryBuilder that allows building of a V5DataSource of a query that also does the extra counting required to find the number of distinct rows that the query returns
     */
    public static class CountLevelMembersQuerySetBuilder extends QuerySetBuilder
    {

        private String cubeName;
        private String levelName;
        private List<String[]> levelDataItemsInfo;

        public CountLevelMembersQuerySetBuilder(String theCubeName, String theLevelName, List<String[]> theLevelDataItemsInfo)
        {
            this.cubeName = theCubeName;
            this.levelName = theLevelName;
            this.levelDataItemsInfo = theLevelDataItemsInfo;
        }

        public String getMainQueryName()
        {
            // E.g. cube "Sales" and level "Year" give "MemberCountBaseQuery_for_Sales_Year".
            return MEMBER_COUNT_BASE_QUERY_NAME_TEMPLATE.replace(CUBE_NAME_VAR, this.cubeName).replace(LEVEL_NAME_VAR, this.levelName);
        }
        
        /**
         * Builds a nested set of queries: 1 LevelQuery query plus 1 query (ResultCountQuery) that does the SQL count of rows of the LevelQuery plus a top query (SingleCount) that gets the SQL count in a cell of the dataset
         *  
         * The rows are counted on the first level data item.
         * 
         * @return the built V5QuerySet
         */
        public V5QuerySet build(PlanningEnvironment planEnv)
        {
            V5QuerySet v5QuerySet = null;
            XQENodeFactory nodeFactory = planEnv.getNodeFactory();

            v5QuerySet = (V5QuerySet) nodeFactory.createV5Node("querySet");
            planEnv.getNodeIndex().addNode(v5QuerySet);
            
            String baseQueryName = getMainQueryName();
            
            LevelQueryBuilder levelQueryBuilder = new LevelQueryBuilder(baseQueryName, v5QuerySet, levelDataItemsInfo);
            v5QuerySet = levelQueryBuilder.build(planEnv);
            
            // The rows are counted on the first level data item, so levelDataItemsInfo must not be
            // empty.
            ResultCountQueryBuilder resultCountQuery = new ResultCountQueryBuilder(baseQueryName, v5QuerySet, levelDataItemsInfo.get(0)[0]);
            v5QuerySet = resultCountQuery.build(planEnv);
            
            return v5QuerySet;
        }
        
    }

    /**
     * QueryBuilder that allows building of a V5DataSource of a query that counts the rows of a fact expression
     */
    public static class CountFactQuerySetBuilder extends QuerySetBuilder
    {

        private String cubeName;
        private String[] dataItemInfo;

        /**
         * CountFactQuerySetBuilder constructor
         * @param theFactDataItemInfo the data item name and its expression
         */
        public CountFactQuerySetBuilder(String theCubeName, String[] theFactDataItemInfo)
        {
            this.cubeName = theCubeName;
            this.dataItemInfo = theFactDataItemInfo;
        }

        public String getMainQueryName()
        {
            return FACT_COUNT_BASE_QUERY_NAME_TEMPLATE.replace(CUBE_NAME_VAR, this.cubeName);
        }
        
        /**
         * Builds a V5QuerySet having one query plus a selection in the query plus one dataItem in the selection, and
         * the result definition of that query.
         * The dataItemInfo[0] is the data item name and the dataItemInfo[1] is the expression whose rows are counted
         * with "count(rows dataItemInfo[1])" in that data item.
         * 
         * @return the built V5QuerySet
         */
        public V5QuerySet build(PlanningEnvironment planEnv)
        {
            RequestEnvironment reqEnv = planEnv.getRequestEnvironment();
            XQENodeFactory nodeFactory = planEnv.getNodeFactory();
            V5QuerySet v5QuerySet = (V5QuerySet)nodeFactory.createV5Node("querySet");
            planEnv.getNodeIndex().addNode(v5QuerySet);
            String queryName = this.getMainQueryName();
            
            v5QuerySet.setPropertyValue("expressionLocale", LocaleConverter.localeToStr(reqEnv.getExpressionLocale()));
            v5QuerySet.setPropertyValue("modelPath", MODEL_XML);

            reqEnv.setModelPath(MODEL_XML);

            IXQEQueryNode query = nodeFactory.createNode(V5NodeTypeEnum.QUERY);
            query.setPropertyValue("name", queryName);
            query.setPropertyValue(V5Query.QueryHint.EXECUTION_OPTIMIZATION.getPropertyName(), ALL_ROWS);
            query.setPropertyValue(V5Query.QueryHint.QUERY_PROCESSING.getPropertyName(), "minimizeLocal");
            query.setPropertyValue(V5Query.QueryHint.LOCAL_CACHE.getPropertyName(), false);
            query.setPropertyValue("containsQueryHint", true);                   
            v5QuerySet.addChild(query);
            
            IXQEQueryNode selection = nodeFactory.createNode(V5NodeTypeEnum.SELECTION);
            selection.setPropertyValue("autoSummary", true);
            query.addChild(selection);

            IXQEQueryNode source = nodeFactory.createNode(V5NodeTypeEnum.SOURCE);
            source.setPropertyValue("relational", true);
            query.addChild(source);

            IXQEQueryNode dataItem = nodeFactory.createNode(V5NodeTypeEnum.DATAITEM);
            String dataItemName = dataItemInfo[0];
            String dataItemExpression = dataItemInfo[1];
            dataItem.setPropertyValue("name", dataItemName);
            // The aggregate is "none" because the expression already holds the count(rows ...)
            // aggregation.
            dataItem.setPropertyValue("aggregate", DATAITEM_AGGREGATE_NONE);
            selection.addChild(dataItem);
            IXQEQueryNode expression = nodeFactory.createNode(V5NodeTypeEnum.EXPRESSION);
            // E.g. the expression "[F].[Amt]" gives "count(rows [F].[Amt])".
            expression.setPropertyValue("expression", COUNT_ROWS_EXPRESSION_TEMPLATE.replace(EXPRESSION_VAR, dataItemExpression));
            dataItem.addChild(expression);
            
            /*
             * Create the result definition: rsd -> edge -> edgeGroup -> valueSet -> attribute body referencing the data item
             */
            
            IXQEQueryNode groupBody = nodeFactory.createNode(V5NodeTypeEnum.GROUPBODY);
            groupBody.setPropertyValue("name", queryName);
            
            IXQEQueryNode dataItemRef = nodeFactory.createNode(V5NodeTypeEnum.DATAITEMREF);
            dataItemRef.setPropertyValue("refDataItem", dataItemName);
            groupBody.addChild(dataItemRef);
            
            V5QueryResultDefinition qrd = (V5QueryResultDefinition)nodeFactory.createNode(V5NodeTypeEnum.QUERYRESULTDEFINITION);
            qrd.setPropertyValue("name", queryName);
            qrd.setPropertyValue("refQuery", queryName);
            
            v5QuerySet.addChild(qrd);
            
            IXQEQueryNode edge = nodeFactory.createNode(V5NodeTypeEnum.EDGE);
            edge.setPropertyValue("name", queryName);  
            
            qrd.addChild(edge);
            
            IXQEQueryNode edgeGroup = nodeFactory.createNode(V5NodeTypeEnum.EDGEGROUP);
            edge.addChild(edgeGroup);
            
            V5ValueSet valueSet = (V5ValueSet) nodeFactory.createNode(V5NodeTypeEnum.VALUESET);
            valueSet.setNameProperty(queryName);  
            valueSet.addChild(groupBody);
            
            edgeGroup.addChild(valueSet);

            return v5QuerySet;
        }
    }

}
