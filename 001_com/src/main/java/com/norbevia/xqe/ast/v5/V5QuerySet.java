package com.norbevia.xqe.ast.v5;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.result.V5QueryResultDefinition;
import com.norbevia.xqe.ast.v5.utils.V5Version;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.source.ISource;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.util.Governors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * The root node of an XML query. The <code>V5QuerySet</code> contains a number of query sections.
 * <p>
 * Given the following XML fragment:
 * 
 * <pre>
 *      <v5ns:querySet expressionLocale="en">
 *         <v5ns:requestHints>
 *            <v5ns:localCache enabled="false"/>
 *            <v5ns:cachePolicyDBAccess value="optional"/>
 *         </v5ns:requestHints>
 *         <v5ns:modelPath>CQM(SAMPLES.GOSALES.GOSALES)</v5ns:modelPath>
 *         <v5ns:V5Query>
 *            ...
 *         </v5ns:V5Query>
 *         <v5ns:V5QueryResultDefinition>
 *            ...
 *         </v5ns:V5QueryResultDefinition>
 *      </v5ns:querySet>
 * </pre>
 */
public class V5QuerySet extends V5QueryNode {
    /**
     * The type name for V5QuerySet. Used for debugging and printing error messages.
     */
    public static final String NODE_TYPE_NAME = "V5QuerySet";

    /**
     * The name of the V5 XML element that this class captures.
     */
    public static final String V5_NODE_NAME = "querySet";

    /**
     * String property name for the expression locale.
     */
    public static final String PROP_STRING_EXPRESSION_LOCALE = "expressionLocale";

    /**
     * String property name for the model path.
     */
    public static final String PROP_STRING_MODEL_PATH = "modelPath";
    public static final String PROP_STRING_ORG_MODEL_PATH = "orgModelPath";

    /**
     * String property name for the report name.
     */
    public static final String PROP_STRING_REPORT_NAME = "reportName";

    /**
     * Boolean property that indicates V5 optimization has removed all unreferenced QueryResultDefinitions.
     */
    public static final String PROP_BOOLEAN_UNREFERENCED_QRDS_REMOVED = "unreferencedQRDsRemoved";

    /**
     * Boolean property that indicates V5 optimization has removed all unreferenced Queries.
     */
    public static final String PROP_BOOLEAN_UNREFERENCED_QUERIES_REMOVED = "unreferencedQueriesRemoved";

    /**
     * Object property holding the tree walker for unreferenced query items.
     */
    public static final String PROP_OBJECT_UNREFERENCED_QUERY_ITEMS_TREE_WALKER = "unreferencedQueryItemsTreeWalker";

    /**
     * Map of V5Parameters for all queries.
     */
    public static final String PROP_OBJECT_V5PARAMETERS_MAP = "v5ParametersMap";

    /**
     * A list of query items of the query.
     */
    public static final String PROP_OBJECT_QUERY_ITEMS = "queryItems";

    /**
     * RetrieveDataset array property name.
     */
    private static final String PROP_OBJECT_ARRAY_RETRIEVE_DATASETS = "retrieveDatasetArray";

    /**
     * Query Result Definitions element name.
     */
    private static final String QUERY_RESULT_DEFINITIONS = "queryResultDefinitions";

    /**
     * The property element local name.
     */
    private static final String PROPERTY = "property";

    /**
     * The requestHints element local name.
     */
    public static final String REQUEST_HINTS = "requestHints";

    /**
     * The enabled attribute name.
     */
    private static final String ENABLED = "enabled";

    /**
     * The name attribute name.
     */
    private static final String NAME = "name";

    /**
     * The value attribute name.
     */
    private static final String VALUE = "value";

    /**
     * nonReusable boolean property name.
     */
    private static final String PROP_NON_REUSABLE = "nonReusable";

    /**
     * V5 version property name.
     */
    public static final String V5_VERSION = "v5Version";

    /**
     * True when the V5 spec contains request hints.
     */
    private static final String PROP_CONTAINS_REQUEST_HINT = "containsRequestHint";

    /**
     * Property name that determines if a query is MultiDimensionalSubquery.
     */
    public static final String MULTIDIM_SUBQUERY = "MultiDimensionalSubquery";

    /**
     * propery to map the query name to the query node
     */
    public static final String PROP_MAP_QUERYNAME_TO_QUERYNODE = "queryNameToQueryNode";

    /**
     * propery to collect the set of resolved queries
     */
    public static final String PROP_RESOLVED_QUERIES = "resolvedQueries";

    /**
     * propery to store query dependency
     */
    public static final String PROP_QUERY_DEPENDENCY_MAP = "queryDependencyMap";

    /**
     * property to store all datasources in the querySet
     */
    public static final String PROP_DATASOURCES = "dataSources";

    /**
     * property to indicate the maximum column name length for this query set.
     */
    public static final String PROP_MAXCOLUMNNAMELENGTH = "maxColumnNameLengthProp";

    /**
     * property to indicate the maximum table name length for this query set.
     */
    public static final String PROP_MAXTABLENAMELENGTH = "maxTableNameLengthProp";

    /**
     * Boolean property that indicates whether this planning turn is the first planning turn for the original query
     * plan.
     */
    public static final String PROP_INITIALQUERYSET = "initialQuerySet";

    /**
     * String property for model type
     */
    public static final String PROP_STRING_MODEL_TYPE = "modelType";

    /**
     * Property signals whether executing sql query or not
     */
    public static final String PROP_EXECUTING_SQL_QUERY = "executing_sql_query";

    /**
     * Property is a sql query FilterManager instance of leftover predicates from dimensional query.
     */
    public static final String PROP_SQL_QUERY_FM = "sqlQueryFM";

    /**
     * maintained signals what source types are used during query planning.
     */
    public static final String PROP_USED_SOURCES = "usedSources";

    /**
     * Double property that indicates the normalized percentage of rows selected by a sampling.
     */
    public static final String PROP_DOUBLE_SAMPLEPERCENT = "samplePercent";

    /**
     * Integer property that indicates the effective number of rows selected by a sampling.
     */
    public static final String PROP_INTEGER_SAMPLEROWCOUNT = "sampleRowCount";

    /**
     * Integer property that indicates the effective seed value for row sampling.
     */
    public static final String PROP_INTEGER_SAMPLESEED = "sampleSeed";

    /**
     * Property that indicates whether QueryPlanner sees a package with filtermanager.
     */
    private static final String PROP_QUERY_REFERS_TO_FM_PACKAGE = "queryRefersToFMPackage";

    /**
     * Property that indicates whether query is for REST
     */
    private static final String PROP_FOR_REST = "forREST";

    /**
     * Property that holds the promptHandling mode
     */
    public static final String PROP_PROMPT_HANDLING = "promptHandling";

    /**
     * Names of the request hints that can be contained in the requestHints element.
     */
    public enum RequestHint {
        /** noDataMode */
        NO_DATA_MODE("noDataMode"),
        /** designMode */
        DESIGN_MODE("designMode"),
		/** executionOptimization */
		EXECUTION_OPTIMIZATION("executionOptimization"),
		/** localCache */
		LOCAL_CACHE("localCache"),
		/** parameterMap */
		PARAMETER_MAP("parameterMap"),
		/** includeEmptyCells */
		INCLUDE_EMPTY_CELLS("includeEmptyCells"),
		/** suppressDuplicateMeasureValues */
		SUPPRESS_DUPLICATE_MEASURE_VALUES("suppressDuplicateMeasureValues"),
		/** maxTableNameLength */
		MAX_TABLE_NAME_LENGTH("maxTableNameLength"),
		/** optimizeMasterDetailForAllRows */
		OPTIMIZE_MASTER_DETAIL_FOR_ALL_ROWS("optimizeMasterDetailForAllRows"),
		/** cachePolicyConnectionCommandBlocks */
		CACHE_POLICY_CONNECTION_COMMAND_BLOCKS("cachePolicyConnectionCommandBlocks"),
		/** cachePolicyDBAccess */
		CACHE_POLICY_DB_ACCESS("cachePolicyDBAccess"),
		/** useSQLJoinSyntax */
		SQLJOINSYNTAX("useSQLJoinSyntax"),
		/** localCachePolicy */
		LOCAL_CACHE_POLICY("localCachePolicy"),
		/** masterDetailOptimization */
		MASTER_DETAIL_OPTIMIZATION("masterDetailOptimization"),
		/** burstKeyList */
		BURST_KEY_LIST("burstKeyList"),
		/** burstMasterQuery */
		BURST_MASTER_QUERY_NAME("burstMasterQuery"),
		/** Governor key REMOVE_AGGOP_WHEN_FLT_PAA_IS_FALSE */
		REMOVE_AGGOP_WHEN_FLT_PAA_IS_FALSE(Governors.AllGovernors.REMOVE_AGGOP_WHEN_FLT_PAA_IS_FALSE.getKey()),
		/** Governor key REMOVE_AGGOP_WHEN_DI_AGG_IS_NONE */
		REMOVE_AGGOP_WHEN_DI_AGG_IS_NONE(Governors.AllGovernors.REMOVE_AGGOP_WHEN_DI_AGG_IS_NONE.getKey()),
		/** ROW_STITCH_FOR_FACT_LESS_QUERY */
		ROW_STITCH_FOR_FACT_LESS_QUERY(Governors.AllGovernors.ROW_STITCH_FOR_FACT_LESS_QUERY.getKey()),
		/** Governor key STITCH_WITH_NULLS */ 
		STITCH_WITH_NULLS(Governors.AllGovernors.STITCH_WITH_NULLS.getKey()),
		/** Use detail attribute from the source for WSQL generation. */
		SQLGENERATIONDETATTR(Governors.AllGovernors.SQLGENERATIONDETATTR.getKey()),
		/** Use  attribute from the source for WSQL generation. */
		SQLGENERATIONLEVATTR(Governors.AllGovernors.SQLGENERATIONLEVATTR.getKey()),
		/** ENABLE NativeQuery in CTE flag */
		NATIVE_SQL_IN_CTE(Governors.AllGovernors.NATIVE_SQL_IN_CTE.getKey()),
		/**Enables message suppression for QueryPlanner */
		SUPPRESS_MESSAGES(Governors.AllGovernors.SUPPRESS_MESSAGES.getKey()),
		/**
		 * Execution mode for preloading cells.
		 */
		DMR_PRELOAD_CELLS_EXECUTION_MODE(Governors.AllGovernors.DMR_PRELOAD_CELLS_EXECUTION_MODE.getKey()),	    
		/** datasetMode */
		DATASET_MODE("datasetMode");

        private final String name;

        RequestHint(String propName) {
            this.name = propName;
        }

        public String getPropertyName() {
            return name;
        }

    }

    /**
     * 
     * @see com.norbevia.xqe.ast.XQEPlanTreeNode#getType()
     */
    @Override
    public int getType() {
        // The node type code of a query set. This class uses the same code with getAncestorOfType
        // to find enclosing query sets.
        return V5NodeTypeEnum.QUERYSET;
    }

    @Override
    public String getNodeTypeName() {
        return NODE_TYPE_NAME;
    }

    /**
     * 
     * @see com.norbevia.xqe.ast.v5.V5QueryNode#capture(PlanningEnvironment, org.dom4j.Element)
     */
	@SuppressWarnings("deprecation")
	@Override
    public void capture(PlanningEnvironment env, Element inputNode) throws V5InvalidAttributeException,
            V5InvalidElementException {
        XQENodeFactory factory = env.getNodeFactory();
        boolean readV5SpecFormat = env.isReadV5SpecFormat();

        String attname;
        int size = inputNode.attributeCount();
        for (int i = 0; i < size; ++i) {
            Attribute att = inputNode.attribute(i);
            attname = att.getName();
            if (attname.equals(PROP_STRING_EXPRESSION_LOCALE)) {
                setStringPropertyValue(attname, att.getValue());
            } else if (attname.equals(V5_VERSION) ||
                       attname.equals(PROP_INTEGER_SAMPLEROWCOUNT) ||
                       attname.equals(PROP_INTEGER_SAMPLESEED)) {
                setIntegerPropertyValue(attname, att.getValue());
            } else if (attname.equals(PROP_DOUBLE_SAMPLEPERCENT)) {
                // Double.valueOf throws NumberFormatException on a non-numeric value, so a
                // malformed samplePercent aborts capture.
                setPropertyValue(attname, Double.valueOf(att.getValue()));
            } else if (attname.equals(PROP_FOR_REST)) {
                setPropertyValue(attname, Boolean.valueOf(att.getValue()));
            } else if (readV5SpecFormat && attname.equals("id")) {
                setStringPropertyValue(attname, att.getValue());
            } else if (!readV5SpecFormat) {
                if (attname.equals(PROP_STRING_MODEL_PATH)) {
                    setStringPropertyValue(PROP_STRING_MODEL_PATH, att.getValue());
                } else if (attname.equals(PROP_BOOLEAN_UNREFERENCED_QUERIES_REMOVED)
                        || attname.equals(PROP_BOOLEAN_UNREFERENCED_QRDS_REMOVED)) {
                    setPropertyValue(attname, Boolean.parseBoolean(att.getValue()));
                } else if (attname.equals(PROP_STRING_MODEL_TYPE)) {
                    setStringPropertyValue(PROP_STRING_MODEL_TYPE, att.getValue());
                    env.getRequestEnvironment().setModelType(att.getValue());
                }
            } else {
                if (attname.equals(PROP_PROMPT_HANDLING)) {
                    setPropertyValue(attname, att.getValue());
                } else {
                    throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidAttribute, attname,
                            inputNode.getName());
                }
            }
        }

        if (!readV5SpecFormat) {
            // The root is assigned before capturing any children of the query set.
            env.setRoot((IXQEQueryNode) this);
        }

        Element child;
        String childname;

        List<Element> children = inputNode.elements();
        size = children.size();
        // maps original data item ids to their data items
        Map<String, V5DataItem> V5IdToV5QueryNodeMap = new HashMap<String, V5DataItem>();
        for (int i = 0; i < size; ++i) {

            child = children.get(i);
            childname = child.getName();

            if (!readV5SpecFormat) {
                if (childname.equals("V5Query") || childname.equals("V5QueryResultDefinition")) {

                    V5QueryNode node = factory.createV5Node(childname);
                    if (node != null) {
                        addChild(node);
                        node.capture(env, child);
                        if (V5NodeTypeEnum.QUERY == node.getNodeType()) {
                            V5Query query = (V5Query) node;
                            V5Selection v5Selection = query.getV5Selection();
                            IXQEQueryNode[] dataItems = v5Selection.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
                            for (IXQEQueryNode iDataItem : dataItems) {
                                V5DataItem dataItem = (V5DataItem) iDataItem;
                                V5IdToV5QueryNodeMap.put((String) dataItem.getPropertyValue("orgId"), dataItem);
                            }
                        }
                    }
                }

            } else {

                if (childname.equals("queries") || childname.equals(QUERY_RESULT_DEFINITIONS)) {

                    List<Element> grandchildren = child.elements();
                    int gsize = grandchildren.size();
                    for (int j = 0; j < gsize; ++j) {

                        Element grandchild = grandchildren.get(j);
                        String grandchildname = grandchild.getName();

                        V5QueryNode node = factory.createV5Node(grandchildname);
                        if (node != null) {
                            addChild(node);
                            node.capture(env, grandchild);
                        }
                    }

                } else if (childname.equals(REQUEST_HINTS)) {
                    List<Element> grandchildren = child.elements();
                    int gsize = grandchildren.size();
                    for (int j = 0; j < gsize; ++j) {
                        Element grandchild = grandchildren.get(j);
                        String grandchildname = grandchild.getName();

                        if (grandchildname.equals(RequestHint.NO_DATA_MODE.getPropertyName())
								|| grandchildname.equals(RequestHint.DESIGN_MODE.getPropertyName())
								|| grandchildname.equals(RequestHint.DATASET_MODE.getPropertyName())) {
                            // The value is taken from the enabled attribute, while the other
                            // boolean hints below read the value attribute.
                            setBooleanPropertyValue(grandchildname, grandchild.attributeValue(ENABLED));
                            setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());

                        } else if (grandchildname.equals(RequestHint.EXECUTION_OPTIMIZATION.getPropertyName())) {
                            setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                            setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());

                        } else if (grandchildname.equals(RequestHint.LOCAL_CACHE.getPropertyName())) {
                            // ignored

                        } else if (grandchildname.equals(RequestHint.MAX_TABLE_NAME_LENGTH.getPropertyName())) {
                            setIntegerPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                            setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());

                        } else if (grandchildname.equals(RequestHint.SUPPRESS_DUPLICATE_MEASURE_VALUES
                                .getPropertyName())) {
                            setBooleanPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                            setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());

                        } else if (grandchildname.equals(RequestHint.INCLUDE_EMPTY_CELLS.getPropertyName())) {
                            // includeEmptyCells is only logged. No property is stored and capture
                            // continues.
                            XQEDebugLog.err.println("Invalid V5 element: " + grandchildname);

                        } else if (grandchildname.equals(RequestHint.OPTIMIZE_MASTER_DETAIL_FOR_ALL_ROWS
                                .getPropertyName())) {
                            setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                            setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());

                        } else if (grandchildname.equals(RequestHint.CACHE_POLICY_CONNECTION_COMMAND_BLOCKS
                                .getPropertyName())) {
                            setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                            setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());

                        } else if (grandchildname.equals(RequestHint.CACHE_POLICY_DB_ACCESS.getPropertyName())) {
                            setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                            setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());

                        } else if (grandchildname.equals(RequestHint.PARAMETER_MAP.getPropertyName())) {
                            setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());

                            // Only a parameter map named "_env" is accepted; any other name aborts
                            // capture.
                            if (!grandchild.attributeValue(NAME).equals("_env")) {
                                throw new V5InvalidAttributeException(XQEMessageKeys.V5_InvalidParameterMapName,
                                        grandchild.attributeValue(NAME));
                            }

                        } else if (grandchildname.equals(RequestHint.SQLJOINSYNTAX.getPropertyName())) {
                            setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                            setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());

                        } else if (grandchildname.equals(RequestHint.LOCAL_CACHE_POLICY.getPropertyName())) {
                            setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                            setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());
                        } else if (grandchildname.equals(RequestHint.MASTER_DETAIL_OPTIMIZATION.getPropertyName())) {
                            setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                            setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());
                        } else if (grandchildname.equals(RequestHint.BURST_KEY_LIST.getPropertyName())) {
                        	setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                        	setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());
                        } else if (grandchildname.equals(RequestHint.BURST_MASTER_QUERY_NAME.getPropertyName())) {
                        	setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                        	setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString()); 
                        } else if(grandchildname.equals(RequestHint.REMOVE_AGGOP_WHEN_FLT_PAA_IS_FALSE.getPropertyName())){
                        	setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                        	setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());
                        } else if(grandchildname.equals(RequestHint.REMOVE_AGGOP_WHEN_DI_AGG_IS_NONE.getPropertyName())){
                        	setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                        	setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());
                        } else if (grandchildname.equals(RequestHint.ROW_STITCH_FOR_FACT_LESS_QUERY.getPropertyName())) {
                        	setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                        	setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());
						} else if (grandchildname.equals(RequestHint.STITCH_WITH_NULLS.getPropertyName())) {
							setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                        	setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());
						} else if (grandchildname.equals(RequestHint.SQLGENERATIONDETATTR.getPropertyName())) {
							setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                        	setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());
						} else if (grandchildname.equals(RequestHint.SQLGENERATIONLEVATTR.getPropertyName())) {
							setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                        	setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());                        	
						} else if (grandchildname.equals(RequestHint.NATIVE_SQL_IN_CTE.getPropertyName())) {
							setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                        	setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());
						} else if (grandchildname.equals(RequestHint.SUPPRESS_MESSAGES.getPropertyName())) {
							setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
							setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());
						} else if (grandchildname.equals(RequestHint.DMR_PRELOAD_CELLS_EXECUTION_MODE
									.getPropertyName())) {
							setStringPropertyValue(grandchildname, grandchild.attributeValue(VALUE));
                        	setBooleanPropertyValue(PROP_CONTAINS_REQUEST_HINT, Boolean.TRUE.toString());
						} else {
                            V5InvalidElementException e = new V5InvalidElementException(
                                    XQEMessageKeys.V5_InvalidElement, grandchildname, childname);
                            // These non-spec settings only produce a nag instead of an error
                            if (grandchildname.equals("conservativeATClauseGeneration")
                                    || grandchildname.equals("useSQLParameters")) {
                                ExecutionEnvironment ee = env.getExecutionEnvironment();
                                ee.addNag(e.getLocalizedMessage());
                            } else {
                                throw e;
                            }
                        }
                    }
                } else if (childname.equals("modelPath")) {
                    String modelPath = child.getText();
                    setStringPropertyValue(childname, modelPath);
                    env.getRequestEnvironment().setModelPath(modelPath);
                    String modelType = child.attributeValue("type");
                    if (modelType != null) {
                        setStringPropertyValue(PROP_STRING_MODEL_TYPE, modelType);
                        env.getRequestEnvironment().setModelType(modelType);
                    }

                } else if (childname.equals("reportName")) {
                    // reportName is accepted and ignored
                } else {
                    throw new V5InvalidElementException(XQEMessageKeys.V5_InvalidElement, childname, inputNode.getName());
                }
            }
        }
        if (!readV5SpecFormat) {
            // set the reference from each V5BoundDataItemReference to its V5DataItem
            V5BoundDataItemReference boundDIRef;
            // Runs after all children are captured so that references to data items in later
            // queries resolve too. A reference whose id is null or has no match is left without a
            // data item.
            IXQEQueryNode[] boundDataItems = this.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false);
            for (IXQEQueryNode iDataItem : boundDataItems) {
                boundDIRef = (V5BoundDataItemReference) iDataItem;
                String refDIId = (String) boundDIRef.getPropertyValue("refDataItemId");
                if (refDIId != null) {
                    V5DataItem dataItem = V5IdToV5QueryNodeMap.get(refDIId);
                    if (dataItem != null) {
                        boundDIRef.setRefDataItem(dataItem);
                    }
                }
            }
        }
        /*
         * Capture the query feedback.
         */
        Element queryFeedback = inputNode.getParent().element("queryFeedback");

        if (queryFeedback != null) {
            Iterator<Element> it = queryFeedback.elementIterator(PROPERTY);

            while (it.hasNext()) {

                Element propertyElement = it.next();
                String nameValue = propertyElement.attributeValue(NAME);
                // go to next element if there's no name.
                if (nameValue == null || nameValue.equals("")) {
                    continue;
                }
                String queryNameValue = propertyElement.attributeValue("queryName");

                // Feedback without a queryName applies to every QRD child. Feedback with a
                // queryName that matches no QRD is dropped.
                if (queryNameValue == null || queryNameValue.equals("")) {
                    for (IXQEQueryNode child2 : this.getChildrenOfType(V5NodeTypeEnum.QUERYRESULTDEFINITION)) {
                        V5QueryResultDefinition v5QRD = (V5QueryResultDefinition) child2;
                        v5QRD.addQueryFeedback(nameValue);
                    }

                } else {
                    V5QueryResultDefinition qrd = getQRD(queryNameValue);
                    if (qrd != null) {
                        qrd.addQueryFeedback(nameValue);
                    }
                }
            }
            it = queryFeedback.elementIterator("migrationBaseVersion");
            // Only the first migrationBaseVersion element is used.
            if (it.hasNext()) {
                Element migrationBaseVersionElement = it.next();
                env.getRequestEnvironment().setMigrationBaseVersion(
                        RequestEnvironment.convertMigrationBaseVersion(migrationBaseVersionElement.getText()));
            }
        }

        // The configuration value is a fallback, used only when the request did not define a
        // migration base version and the configured value is something other than NOT_DEFINED.
        if (env.getRequestEnvironment().getMigrationBaseVersion() == RequestEnvironment.MigrationBaseVersionEnum.NOT_DEFINED) {
            Object migrateBaseVersionInConfig = env.getMultiRequestContext().fetchXQEConfigurationProperty(
                    "queryPlanning.migrationBaseVersion.[@value]",
                    RequestEnvironment.MigrationBaseVersionEnum.NOT_DEFINED.name());
            if (migrateBaseVersionInConfig != null
                    && !((String) migrateBaseVersionInConfig).equals(RequestEnvironment.MigrationBaseVersionEnum.NOT_DEFINED.name())) {

                env.getRequestEnvironment().setMigrationBaseVersion(
                        RequestEnvironment.convertMigrationBaseVersion((String) migrateBaseVersionInConfig));
            }
        }

        // initialize unreferenced QRDs removed property
        setPropertyValue(PROP_BOOLEAN_UNREFERENCED_QRDS_REMOVED, Boolean.FALSE);
    }

    /**
     * Looks up a query of this query set by name.
     * 
     * @param refquery
     *            the query name
     * @return the query, or null if not found
     */
    public V5Query getV5Query(String refquery) {
        V5Query v5Query = null;
        // The name-to-query map is consulted first. On a miss, or when no map exists, the children
        // are scanned linearly by their name property.
        HashMap<String, V5Query> queries = (HashMap<String, V5Query>) getPropertyValue(PROP_MAP_QUERYNAME_TO_QUERYNODE);
        if (queries != null) {
            v5Query = queries.get(refquery);
            if (v5Query != null) {
                return v5Query;
            }
        }
        
        String v5QueryName = null;
        for (int i = 0; i < this.getNumberChildren(); i++) {
            IXQEQueryNode v5QueryNode = getChild(i);
            if (V5NodeTypeEnum.QUERY == v5QueryNode.getNodeType()) {
                v5QueryName = (String) v5QueryNode.getPropertyValue("name");
                if (refquery.equals(v5QueryName)) {
                    return (V5Query) v5QueryNode;
                }
            }
        }
        return null;
    }

    public V5Query getV5QueryExternal(String queryName) {
    	V5Query query = getV5Query(queryName);
    	if(query == null){
    		// Searches enclosing query sets outward until a match is found or no ancestor query
    		// set remains.
    		V5QuerySet querySetParent = (V5QuerySet)getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    		if(querySetParent != null){
    			query = querySetParent.getV5QueryExternal(queryName);
    		}
    	}
    	return query;
    }
    /**
     * The version of the V5 expression syntax the query set is written in: ONE when the
     * v5Version attribute is absent.
     *
     * @param feature the feature asking, named in the error for an unknown version number (may be
     *            null)
     */
    public V5Version getV5Version(String feature) {
        Integer version = getIntegerPropertyValue(V5_VERSION);
        if (version == null) {
            return V5Version.ONE;
        }
        V5Version v5version = V5Version.valueOf(version.intValue());
        if (v5version == V5Version.UNKNOWN) {
            throwInternalError("Unknown V5 version number: " + version.intValue()
                    + (feature == null ? "" : " (" + feature + ")"));
        }
        return v5version;
    }

    /**
     * 
     * 
     * @return The model path.
     */
    public String getModelPath() {
        return (String) getPropertyValue(PROP_STRING_MODEL_PATH);
    }

    public String getModelType() {
        return (String) getPropertyValue(PROP_STRING_MODEL_TYPE);
    }
    /**
     * 
     * 
     * @return -1 if the query set has no children, otherwise the result of the super class check.
     * @see com.norbevia.xqe.ast.XQEPlanTreeNode#isValidPlannedQuery()
     */
    @Override
    public int isValidPlannedQuery() {
        IXQEQueryNode[] children = getChildren();
        // A query set left with no children after planning is reported as invalid.
        if (0 == children.length) {
            // no children left
            return -1;
        }

        return super.isValidPlannedQuery();
    }

    /**
     * Sets whether the query should not be reused when answer sets are built.
     * 
     * @param value
     *            true if the query should not be reused.
     */
    public void setNonReusable(boolean value) {

        setPropertyValue(PROP_NON_REUSABLE, value);
    }

    /**
     * 
     * 
     * @return True if and only if the querySet is nonReusable.
     */
    public boolean isNonReusable() {
        Boolean result = (Boolean) getPropertyValue(PROP_NON_REUSABLE);

        if (result == null) {
            return false;
        }
        return result.booleanValue();
    }

    /**
     * @param qrdName
     *            The name of the V5QueryResultDefinition to get.
     * @return The V5QueryResultDefinition with name.
     */
    public V5QueryResultDefinition getQRD(String qrdName) {
        V5QueryResultDefinition v5QueryResultDefinition = null;
        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while (childIterator.hasNext()) {
            IXQEQueryNode child = childIterator.next();
            if (child.getType() == V5NodeTypeEnum.QUERYRESULTDEFINITION) {
                if (((V5QueryResultDefinition) child).getName().equals(qrdName)) {
                    v5QueryResultDefinition = (V5QueryResultDefinition) child;
                    break;
                }
            }
        }
        return v5QueryResultDefinition;
    }

    /**
     * @return Whether or not this querySet contains any queryResultDefinitions.
     */
    public boolean hasNoQRDs() {
        boolean hasNoQRDs = true;
        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while (childIterator.hasNext()) {
            IXQEQueryNode child = childIterator.next();
            if (child.getType() == V5NodeTypeEnum.QUERYRESULTDEFINITION) {
                hasNoQRDs = false;
                break;
            }
        }
        return hasNoQRDs;
    }

    /**
     * Sets the boolean property that all unreferenced queries have been removed.
     */
    public void setUnreferencedQueriesRemoved() {
        setPropertyValue(PROP_BOOLEAN_UNREFERENCED_QUERIES_REMOVED, Boolean.TRUE);
    }

    /**
     * Determines if the unreferenced queries have already been removed.
     * 
     * @return true if all unreferenced queries have been removed.
     */
    public boolean getUnreferencedQueriesRemoved() {
        Boolean unreferencedQueriesRemoved = (Boolean) getPropertyValue(PROP_BOOLEAN_UNREFERENCED_QUERIES_REMOVED);
        if (unreferencedQueriesRemoved == null) {
            return false;
        }
        return unreferencedQueriesRemoved.booleanValue();
    }

    /**
     * Determines if the unreferenced QRDs have already been removed.
     * 
     * @return true if all unreferenced QRDss have been removed.
     */
    public boolean getUnreferencedQRDsRemoved() {
        Boolean unreferencedQRDsRemoved = (Boolean) getPropertyValue(PROP_BOOLEAN_UNREFERENCED_QRDS_REMOVED);
        if (unreferencedQRDsRemoved == null) {
            return false;
        }
        return unreferencedQRDsRemoved.booleanValue();
    }

    /**
     * Sets the boolean property that all unreferenced QRDs have been removed.
     */
    public void setUnreferencedQRDsRemoved() {
        setPropertyValue(PROP_BOOLEAN_UNREFERENCED_QRDS_REMOVED, Boolean.TRUE);
    }

    public void setUnreferencedQueryItemsTreeWalker(Object walker) {
        setPropertyValue(PROP_OBJECT_UNREFERENCED_QUERY_ITEMS_TREE_WALKER, walker);
    }

    public Object getUnreferencedQueryItemsTreeWalker() {
        return getPropertyValue(PROP_OBJECT_UNREFERENCED_QUERY_ITEMS_TREE_WALKER);
    }

    /**
     * Determines which QRDs are neither referenced from the RetrieveDataset nor, directly or indirectly, as detail of
     * a referenced QRD.
     * 
     * @return A set of unreferenced QRDs.
     */
    public Set<V5QueryResultDefinition> getUnreferencedQRDs() {
        Set<V5QueryResultDefinition> referencedQRDs = new HashSet<V5QueryResultDefinition>();
        Set<V5QueryResultDefinition> unreferencedQRDs = new HashSet<V5QueryResultDefinition>();
        // Seeds the two sets. Every QRD child lands in exactly one of them, and when no
        // RetrieveDataset names are set, all QRDs start out as referenced.
        getQRDsDirectlyReferencedFromRetrieveDataset(referencedQRDs, unreferencedQRDs);
        do {
            // Repeats until a pass promotes nothing new, so detail chains of any depth are
            // reached. For example, with A named in the RetrieveDataset, A having B as a detail,
            // and B having C as a detail, the first pass moves B out of the unreferenced set and
            // the second pass moves C. The third pass finds nothing and the loop ends.
            referencedQRDs = getQRDsDirectlyReferencedAsDetail(referencedQRDs, unreferencedQRDs);
        } while (unreferencedQRDs.removeAll(referencedQRDs));
        return unreferencedQRDs;
    }

    /**
     * @param v5Query
     *            A query.
     * @return The QRDs whose query has the same name as the given query.
     */
    public List<V5QueryResultDefinition> getReferencedQRDs(V5Query v5Query) {
        List<V5QueryResultDefinition> v5QueryResultDefinitions = new ArrayList<V5QueryResultDefinition>();
        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        String queryName = v5Query.getV5QueryName();
        while (childIterator.hasNext()) {
            IXQEQueryNode child = childIterator.next();
            // Matches by query name, not by node identity, so each QRD's getV5Query() is expected
            // to be non-null.
            if (child.getType() == V5NodeTypeEnum.QUERYRESULTDEFINITION) {
                V5QueryResultDefinition qrd = (V5QueryResultDefinition) child;
                if (qrd.getV5Query().getV5QueryName().equals(queryName)) {
                    v5QueryResultDefinitions.add(qrd);
                }
            }
        }
        return v5QueryResultDefinitions;
    }

    /**
     * Extracts information from the property nodes. The values will be saved as properties on the QuerySet. Parsing
     * occurs on the name and value attributes of the property element. If the name or value attribute is missing, an
     * internal error will occur. This method will not verify if the property is a V5 spec property. Duplicate
     * properties will have their values overwritten.
     * 
     * @param rootElement
     *            from which the property elements will be enumerated.
     */
    @SuppressWarnings("unchecked")
	public void recordPropertyElements(Element rootElement) {
        List<Element> properties = rootElement.elements(PROPERTY);
        for (Element property : properties) {
            String name = property.attributeValue("name");
            String value = property.attributeValue("value");
            // A missing name or value raises an internal error. Values are stored as plain
            // strings, and a repeated name overwrites the earlier value.
            if (name == null || value == null) {
                throwInternalError("Property does not have name or value pair");
            }

            setPropertyValue(name, value);

        }
    }

    /**
     * 
     * @param retrieveDatasetArray
     *            An array of referenced QRD names. The array is sorted by this method.
     */
    public void setRetrieveDatasetArray(String[] retrieveDatasetArray) {
        // Sorts the caller's array in place. The sort is required because
        // isQRDDirectlyReferencedFromRetrieveDataset looks names up with Arrays.binarySearch,
        // which gives undefined results on an unsorted array.
        Arrays.sort(retrieveDatasetArray);
        setPropertyValue(PROP_OBJECT_ARRAY_RETRIEVE_DATASETS, retrieveDatasetArray);
    }

    public String[] getRetrieveDatasetArray() {
        Object property = getPropertyValue(PROP_OBJECT_ARRAY_RETRIEVE_DATASETS);
        if (property == null) {
            return new String[] {};
        } else {
            return (String[]) property;
        }
    }

    /**
     * 
     * @param referencedQRDs
     *            A set to which the QRDs referenced from the RetrieveDataset are added.
     * @param unreferencedQRDs
     *            A set to which all other QRDs are added.
     */
    private void getQRDsDirectlyReferencedFromRetrieveDataset(Set<V5QueryResultDefinition> referencedQRDs,
            Set<V5QueryResultDefinition> unreferencedQRDs) {
        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while (childIterator.hasNext()) {
            IXQEQueryNode child = childIterator.next();
            if (child.getType() == V5NodeTypeEnum.QUERYRESULTDEFINITION) {
                V5QueryResultDefinition v5QueryResultDefinition = (V5QueryResultDefinition) child;
                if (isQRDDirectlyReferencedFromRetrieveDataset(v5QueryResultDefinition)) {
                    referencedQRDs.add(v5QueryResultDefinition);
                } else {
                    unreferencedQRDs.add(v5QueryResultDefinition);
                }
            }
        }
    }

    /**
     * This method returns the name of the report query if the query set contains query result definitions and the
     * report query is referenced from a query result definition. Otherwise, it returns the query name referenced by
     * the first RSAPI dataset.
     * 
     * @return query name from querySet's query result definitions or RSAPI datasets
     */
    public String getQueryNameReferencedFromRetrieveDataset() {
        Iterator<IXQEQueryNode> childIterator = getChildrenIterator();
        while (childIterator.hasNext()) {
            IXQEQueryNode child = childIterator.next();
            // QRDs are checked in child order, and the first one that passes the RetrieveDataset
            // test wins.
            if (child.getType() == V5NodeTypeEnum.QUERYRESULTDEFINITION) {
                V5QueryResultDefinition v5QueryResultDefinition = (V5QueryResultDefinition) child;
                if (isQRDDirectlyReferencedFromRetrieveDataset(v5QueryResultDefinition)) {
                    return v5QueryResultDefinition.getV5Query().getV5QueryName();
                }
            }
        }

        //if none of the qrds are report queries then pick the first dataset's query name.
        childIterator = getChildrenIterator();
        while (childIterator.hasNext()) {
            IXQEQueryNode child = childIterator.next();
            // Fallback for when no QRD qualifies: the first RSAPIDataset child in child order is
            // used.
            if (child.getType() == RSAPINodeTypeEnum.DATASET) {
                RSAPIDataset dataset = (RSAPIDataset) child;
                return dataset.getRefQueryName();
            }
        }
        return null;
    }

    /**
     * @param referencedQRDs
     *            A set of referenced QRDs.
     * @param unreferencedQRDs
     *            A set of unreferenced QRDs.
     * @return A set of Unreferenced QRDs that were referenced by other referenced QRDs
     */
    private static Set<V5QueryResultDefinition> getQRDsDirectlyReferencedAsDetail(
            Set<V5QueryResultDefinition> referencedQRDs, Set<V5QueryResultDefinition> unreferencedQRDs) {
        Set<V5QueryResultDefinition> result = new HashSet<V5QueryResultDefinition>();
        for (V5QueryResultDefinition unreferencedQRD : unreferencedQRDs) {
            // Look in the referenced QRDs for an entry that references the unreferenced QRD as detail.
            for (V5QueryResultDefinition referencedQRD : referencedQRDs) {
                // One referencing QRD is enough, so the inner search stops at the first match.
                if (referencedQRD.referencesDetailQRD(unreferencedQRD)) {
                    result.add(unreferencedQRD);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 
     * @param v5QueryResultDefinition
     *            A QueryResultDefinition.
     * @return True if no RetrieveDataset names are set or the QRD name is one of them.
     */
    private boolean isQRDDirectlyReferencedFromRetrieveDataset(V5QueryResultDefinition v5QueryResultDefinition) {

        String[] retrieveDatasetArray = getRetrieveDatasetArray();
        boolean result;
        // An empty array means no restriction was set, so every QRD counts as referenced.
        if (retrieveDatasetArray.length == 0) {
            result = true;
        } else {
            // Relies on the array having been sorted by setRetrieveDatasetArray.
            result = Arrays.binarySearch(retrieveDatasetArray, v5QueryResultDefinition.getName()) >= 0;
        }
        return result;
    }

    /**
     * 
     * 
     * @return True if we have encountered RequestHint in the XML.
     */
    public boolean containsRequestHints() {
        Object obj = getPropertyValue(PROP_CONTAINS_REQUEST_HINT);
        if (obj == null) {
            return false;
        } else {
            // The property is stored by capture whenever a recognised hint that sets it is read.
            return (Boolean) obj;
        }
    }

    public boolean isNoDataMode() {
        Boolean isNoDataMode = getBooleanPropertyValue(RequestHint.NO_DATA_MODE.getPropertyName());
        // An absent hint counts as false.
        return (isNoDataMode == null) ? false : (isNoDataMode.equals(Boolean.TRUE));

    }

    /**
     * @return True if MultiDimensionalSubquery property exists and is set to true, false otherwise.
     */
    public boolean isMultidimensionalSubquery() {
        Object b = getPropertyValue(MULTIDIM_SUBQUERY);
        if (b == null) {
            return false;
        } else {
            // Compares by identity with Boolean.TRUE rather than by equals.
            return b == Boolean.TRUE ? true : false;
        }
    }

    /**
     * 
     * 
     * @return The value of Q.v5ParametersMap
     */
    public Map<String, List<V5Parameter>> getV5ParametersMap() {
        return (Map<String, List<V5Parameter>>) getPropertyValue(PROP_OBJECT_V5PARAMETERS_MAP);
    }

    /**
     * 
     * 
     * @param map
     *            The new value of Q.v5ParametersMap
     */
    public void setV5ParametersMap(Map<String, List<V5Parameter>> map) {
        setPropertyValue(PROP_OBJECT_V5PARAMETERS_MAP, map);
    }

    /**
     * Convenience method to get the parent V5QuerySet.
     * 
     * @param node
     *            the query node from whom the parent query set is to be retrieved from
     * @return The root query set object.
     */
    public static V5QuerySet getRootQuerySet(PlanningEnvironment environment, IXQEQueryNode node) {
        if (environment != null) {
            IXQEQueryNode root = environment.getRoot();
            // The planning environment's root is preferred when it is a query set. Otherwise the
            // nearest ancestor query set is used, and that result is null when there is none.
            if (root.getType() == V5NodeTypeEnum.QUERYSET) {
                return (V5QuerySet) root;
            }
        }
        return (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

    }

    /**
     * Convenience method to get the parent V5QuerySet.
     * 
     * @param node
     *            the query node from whom the parent query set is to be retrieved from
     * @return The root query set object.
     */
    public static V5QuerySet getRootQuerySet(IXQEQueryNode node) {
        return (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

    }

    /**
     * @param queryName
     *            The name of a query already planned that does not need to be planned again.
     */
    public void addResolvedQuery(String queryName) {
        List<String> resolvedQueries = (List<String>) getPropertyValue(PROP_RESOLVED_QUERIES);
        if (resolvedQueries == null) {
            resolvedQueries = new ArrayList<String>();
            setPropertyValue(PROP_RESOLVED_QUERIES, resolvedQueries);
        }
        // Duplicates are kept; the list is created lazily and stored before the first name is
        // added.
        resolvedQueries.add(queryName);
    }

    /**
     * @param queryName
     *            The name of the query to put in the querynamemap;
     * @param v5Query
     *            the query node
     */
    public void addQueryInQueryMap(String queryName, V5Query v5Query) {
        HashMap<String, V5Query> queryMap = (HashMap<String, V5Query>) getPropertyValue(PROP_MAP_QUERYNAME_TO_QUERYNODE);
        if (queryMap == null) {
            queryMap = new HashMap<String, V5Query>();
            setPropertyValue(PROP_MAP_QUERYNAME_TO_QUERYNODE, queryMap);
        }
        // A repeated name replaces the earlier query in the map, which getV5Query consults before
        // scanning the children.
        queryMap.put(queryName, v5Query);
    }

    /**
     * @param v5QueryName
     *            The query
     * @return The set of queries that must be resolved before the query can be resolved.
     */
    public TreeSet<String> getDependentQueriesOf(String v5QueryName) {
        TreeMap<String, TreeSet<String>> queryDependencyMap = (TreeMap<String, TreeSet<String>>) getPropertyValue(PROP_QUERY_DEPENDENCY_MAP);
        if (queryDependencyMap != null) {
            // Returns null both when no dependency map exists and when the query has no entry in
            // it.
            return queryDependencyMap.get(v5QueryName);
        }
        return null;
    }

    /**
     * Sets the maximum length for any column name that will be generated. The default if this method is never called is
     * 18. If this method is called the length actually set will be the minimum of this value and any other prior call
     * to this method for this query set object.
     * 
     * @param maxColumnNameLength
     *            The maximum column name length
     */
    public void setMaxColumnNameLength(int maxColumnNameLength) {
        Integer maxLength = getIntegerPropertyValue(PROP_MAXCOLUMNNAMELENGTH);
        // The stored limit can only decrease. For example, calls with 30, then 20, then 25 leave
        // 20 stored, and the getter returns 18 when nothing was ever set.
        if (maxLength == null || maxColumnNameLength < maxLength.intValue()) {
            Integer value = Integer.valueOf(maxColumnNameLength);
            setIntegerPropertyValue(PROP_MAXCOLUMNNAMELENGTH, value.toString());
        }
    }

    /**
     * @return The maximum column name length for this query set.
     */
    public int getMaxColumnNameLength() {
        Integer maxLength = getIntegerPropertyValue(PROP_MAXCOLUMNNAMELENGTH);
        if (maxLength == null) {
            // The default used when setMaxColumnNameLength was never called.
            return 18;
        }
        return maxLength.intValue();
    }

    /**
     * Sets the maximum length for any table name that will be generated. The default if this method is never called is
     * 18. If this method is called the length actually set will be the minimum of this value and any other prior call
     * to this method for this query set object.
     * 
     * @param maxTableNameLength
     *            The maximum table name length
     */
    public void setMaxTableNameLength(int maxTableNameLength) {
        Integer maxLength = getIntegerPropertyValue(PROP_MAXTABLENAMELENGTH);
        // The stored limit can only decrease, in the same way as the column name limit. For
        // example, calls with 30, then 20, then 25 leave 20 stored.
        if (maxLength == null || maxTableNameLength < maxLength.intValue()) {
            Integer value = Integer.valueOf(maxTableNameLength);
            setIntegerPropertyValue(PROP_MAXTABLENAMELENGTH, value.toString());
        }
    }

    /**
     * @return The maximum table name length for this query set.
     */
    public int getMaxTableNameLength() {
        Integer maxLength = getIntegerPropertyValue(PROP_MAXTABLENAMELENGTH);
        if (maxLength == null) {
            // The default used when setMaxTableNameLength was never called.
            return 18;
        }
        return maxLength.intValue();
    }

    /**
     * Adds an IDataSource to the collection of Datasources referenced by this query set.
     * 
     * @param dataSource
     *            the IDataSource
     * @return true if the datasource didn't exist in the collection.
     */
    public boolean addDataSource(IDataSource dataSource) {
        Set<IDataSource> dataSourceProperty = (Set<IDataSource>) getPropertyValue(PROP_DATASOURCES);
        // The set is created lazily with the first data source. The return value reports whether
        // the source was newly added.
        if (dataSourceProperty == null) {
            dataSourceProperty = new HashSet<IDataSource>();
            dataSourceProperty.add(dataSource);
            setPropertyValue(PROP_DATASOURCES, dataSourceProperty);
            return true;
        }
        // only insert the datasource if it is not already in the set.
        else if (!dataSourceProperty.contains(dataSource)) {
            dataSourceProperty.add(dataSource);
            return true;
        }
        return false;
    }

    /**
     * The collection of Datasources referenced by this query set or null if not available
     * 
     * @return the datasources
     */
    public Set<IDataSource> getDataSources() {
        return (Set<IDataSource>) getPropertyValue(PROP_DATASOURCES);
    }

    /**
     * Set method for the QueryItemList associated with this QuerySet.
     * 
     * @param qItems
     *            the QueryItemList
     */
    public void setQueryItemList(SQLQueryItemList qItems) {
        setPropertyValue(PROP_OBJECT_QUERY_ITEMS, qItems);
    }

    /**
     * Get method for the QueryItemList associated with this QuerySet.
     * 
     * @return the QueryItemList
     */
    public SQLQueryItemList getQueryItemList() {
        return (SQLQueryItemList) getPropertyValue(PROP_OBJECT_QUERY_ITEMS);
    }

    /**
     * Retrieves all the Queries which reference the given sub query
     * 
     * @param subQueryName
     *            - sub query name
     * @param environment
     *            - planning environment
     * @return - returns all the referencing Query nodes
     */
    public List<V5Query> getReferencingQueries(String subQueryName, PlanningEnvironment environment) {
        ArrayList<V5Query> ret = new ArrayList<V5Query>();
        IXQEQueryNode[] queries = this.getChildrenOfType(V5NodeTypeEnum.QUERY);
        for (IXQEQueryNode current : queries) {
            V5Query query = (V5Query) current;
            Set<String> subQueries = query.getSubQueryNames(environment);
            // Each query reports its own subquery names for the given environment, and only
            // queries whose set contains the name are returned.
            if (subQueries.contains(subQueryName)) {
                ret.add(query);
            }
        }
        return ret;
    }

    public boolean isExecutingSqlQuery() {
        // Only the presence of the property matters; setExecutingSqlQuery never stores anything
        // other than true.
        if (getPropertyValue(PROP_EXECUTING_SQL_QUERY) != null) {
            return true;
        } else {
            return false;
        }
    }

    public void setExecutingSqlQuery() {
        setPropertyValue(PROP_EXECUTING_SQL_QUERY, true);
    }

    /**
     * @param src
     *            src that is being used for this query
     */
    public void addSource(ISource src) {
        TreeSet<ISource> usedSrcs = (TreeSet<ISource>) getPropertyValue(PROP_USED_SOURCES);
        if (usedSrcs == null) {
            // A TreeSet keeps the sources ordered and without duplicates, so ISource must be
            // comparable.
            usedSrcs = new TreeSet<ISource>();
            setPropertyValue(PROP_USED_SOURCES, usedSrcs);
        }

        usedSrcs.add(src);
    }

    /**
     * This method does not try to prune sources which are used, but later determined lost.
     * 
     * @return the used sources
     */
    public List<ISource> getSources() {
        TreeSet<ISource> usedSrcs = (TreeSet<ISource>) getPropertyValue(PROP_USED_SOURCES);
        if (usedSrcs == null)
            return null;
        else
            return new ArrayList<ISource>(usedSrcs);
    }

    /**
     * Sets PROP_QUERY_REFERS_TO_FM_PACKAGE to true if query indeed refers to an FM package.
     * 
     * @param queryRefersToFMPackage
     *            -
     */
    public void setQueryRefersToFMPackage(boolean queryRefersToFMPackage) {

        setPropertyValue(PROP_QUERY_REFERS_TO_FM_PACKAGE, Boolean.valueOf(queryRefersToFMPackage));

    }

    public boolean getQueryRefersToFMPackage() {
        Boolean queryRefersToFMPackage = (Boolean) getPropertyValue(PROP_QUERY_REFERS_TO_FM_PACKAGE);

        if (queryRefersToFMPackage == null) {
            return false;
        }
        return queryRefersToFMPackage.booleanValue();

    }

    public void setForREST(boolean value) {
        // don't add the property if it's false:
        if (!value) {
            // Removing the property rather than storing false keeps it out of the property set;
            // isForREST treats absence as false.
            this.removeProperty(PROP_FOR_REST);
        } else {
            setPropertyValue(PROP_FOR_REST, Boolean.valueOf(true));
        }
    }

    public boolean isForREST() {
        // Compares by identity with Boolean.TRUE rather than by equals.
        return (this.getPropertyValue(PROP_FOR_REST) != null) && this.getPropertyValue(PROP_FOR_REST) == Boolean.TRUE
                ? true
                : false;
    }

    /**
     * Sets PROP_PROMPT_HANDLING 
     * @param promptHandlingMode
     */
    public void setPromptHandling(String promptHandlingMode) {
    	setPropertyValue(PROP_PROMPT_HANDLING, promptHandlingMode);
        
    }
    
/**
 * 
 * @return the promptHandling mode
 */
    public String getPromptHandling() {
    
        return (String)getPropertyValue(PROP_PROMPT_HANDLING);
             
    }
    
    
    public boolean getIsPromptHandlingNoFault(){
    	// Matches the exact lowercase string "nofault"; a null mode yields false.
    	return "nofault".equals(getPromptHandling());
    }
    
    
    /**
     * returns the governors of the query referenced from the retrieve dataset
     * @return the governors, or null if there is no such query
     */
    public Governors getGovernorOfRetrieveDatasetV5Query(){
    	String queryName = getQueryNameReferencedFromRetrieveDataset();
    	// Returns null both when no query name is found and when the name is empty.
    	if(StringUtils.isEmpty(queryName)){
    		return null;
    	}
    	V5Query query = getV5Query(queryName);
    	if(query == null){
    		return null;
    	}
    	Governors gov = query.getGovernors();
    	return gov;
    }
    
}
