package com.norbevia.xqe.transformation.v5tocogsql.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.rqp.RMQuery;
import com.norbevia.xqe.ast.rqp.RMQueryList;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPFactManager;
import com.norbevia.xqe.ast.rqp.RQPJoinInfo;
import com.norbevia.xqe.ast.rqp.RQPJoinPath;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPProjectionList;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSql;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.rqp.RQPTNode;
import com.norbevia.xqe.ast.sql.SQLAlias;
import com.norbevia.xqe.ast.sql.SQLColumn;
import com.norbevia.xqe.ast.sql.SQLFromClause;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLSelect;
import com.norbevia.xqe.ast.sql.SQLSetOperator;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QueryNode;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5QueryOperation;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5.result.V5DataItemRef;
import com.norbevia.xqe.ast.v5.result.V5ValueSet;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundQueryItemReference;
import com.norbevia.xqe.ast.v5Exp.V5CaseExpression;
import com.norbevia.xqe.ast.v5Exp.V5CastTarget;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpressionProcessor;
import com.norbevia.xqe.ast.v5Exp.V5IfExpression;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.DataTypeCode;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.data.types.MultisetType;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.data.values.ValueConversionException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.ICalculation;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IEmbeddedFilter;
import com.norbevia.xqe.metadata.IFilter;
import com.norbevia.xqe.metadata.IFolder;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.INamespace;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQueryItemFolder;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IRelationshipShortcut;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.dynamic.DMQuerySubject;
import com.norbevia.xqe.metadata.dynamic.DMRelationship;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.MetadataConnectionContext;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.rsapi.RSAPIDataItem;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.transformation.v5.binding.BindV5MultiPartIdentifierToModel;
import com.norbevia.xqe.transformation.v5.unwinding.UnwindV5BoundModelId;
import com.norbevia.xqe.transformation.v5.util.V5FormatResolver;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.UnwindV5BoundMultipartIdentifier;
import com.norbevia.xqe.transformation.v5tocogsql.util.itemNormalization.ItemNormalization;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathFinder;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.IUndirectedGraph;
import com.norbevia.xqe.transformation.v5tocogsql.util.undirectedgraph.UndirectedGraph;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.Timer;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.pool.XQESAXReaderPool;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqemoser.MoserMetadataConnection;
import com.norbevia.xqemoser.MoserQueryItem;
import com.norbevia.xqemoser.MoserQuerySubject;
import com.norbevia.xqemoser.MoserRelationship;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * RQPUtilities util functions used by query processor
 */
public class RQPUtilities {
    private static final String POUND = "#"; //$NON-NLS-1$
    private static final String COLON = ":"; //$NON-NLS-1$
    private static final String DOUBLE_COLON = "::"; //$NON-NLS-1$
    private static final int THREE = 3;
    public static final String DOT_OPEN_SQUARE_BRACKET = ".["; //$NON-NLS-1$
    public static final String OPEN_SQUARE_BRACKET = "["; //$NON-NLS-1$
    public static final String CLOSE_SQUARE_BRACKET = "]"; //$NON-NLS-1$
    public static final String CLOSE_OPEN_SQUARE_BRACKET = "].["; //$NON-NLS-1$

    public static final String PROP_BOOLEAN_DISTINCT = "distinct"; //$NON-NLS-1$

    private static XQELogger mErrorLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "Exception",
            LogLevel.ERROR);

    /**
     * maximum value for 16-bit unsigned integer.
     */
    public static final int MAX_UNSIGNED_16BIT_INTEGER = 0xffff;

    // Valid separators for exponent in floating point numbers
    public static final String UPPER_CASE_E = "E"; //$NON-NLS-1$
    public static final String LOWER_CASE_E = "e"; //$NON-NLS-1$

    // Splits a number at its decimal point
    public static final String SPLIT_CHARACTER = "\\."; //$NON-NLS-1$

    /**
     * Find the RMQueryList of the closest RQPQuery that has one, traversing up the tree if needed.
     *
     * @param node
     *            IXQEQueryNode whose RMQueryList to get
     * @return The first RMQueryList found along the parent RQPQuery nodes, or null
     */
    public static RMQueryList getRMQueryList(IXQEQueryNode node) {
        // Starts at node itself if it is an RQPQuery, else at its nearest RQPQuery ancestor. It
        // then walks outward through enclosing RQPQuery nodes until one holds a list.
        RQPQuery rqpQuery = null;
        if (node.getType() == RQPNodeTypeEnum.RQPQUERY) {
            rqpQuery = (RQPQuery) node;
        } else {
            rqpQuery = (RQPQuery) node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        }
        if (rqpQuery == null) {
            return null;
        }

        RMQueryList rmQueryList = rqpQuery.getRMQueryList();
        RQPQuery currentQuery = rqpQuery;
        while (rmQueryList == null) {
            // get the next parent upward
            currentQuery = (RQPQuery) currentQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
            if (currentQuery == null) {
                // reached end now return
                return null;
            }
            rmQueryList = currentQuery.getRMQueryList();
        }
        return rmQueryList;
    }

    /**
     * Same outward walk as getRMQueryList, for the fact manager.
     */
    public static RQPFactManager getRQPFactManager(IXQEQueryNode node) {
        RQPQuery rqpQuery = null;
        if (node.getType() == RQPNodeTypeEnum.RQPQUERY) {
            rqpQuery = (RQPQuery) node;
        } else {
            rqpQuery = (RQPQuery) node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        }
        if (rqpQuery == null) {
            return null;
        }

        RQPFactManager rqpFactManager = rqpQuery.getFactManager();
        RQPQuery currentQuery = rqpQuery;
        while (rqpFactManager == null) {
            // get the next parent upward
            currentQuery = (RQPQuery) currentQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
            if (currentQuery == null) {
                // reached end now return
                return null;
            }
            rqpFactManager = currentQuery.getFactManager();
        }
        return rqpFactManager;
    }

    /**
     * Requires a SQLSelect at or above node and a V5QuerySet above node. The select's "refQuery"
     * property names the V5Query to return.
     */
    public static V5Query getRefV5Query(IXQEQueryNode node) {
        SQLSelect sqlSelect = null;
        if (node.getType() == SQLNodeTypeEnum.SQLSELECT) {
            sqlSelect = (SQLSelect) node;
        } else {
            sqlSelect = (SQLSelect) node.getAncestorOfType(SQLNodeTypeEnum.SQLSELECT);
        }
        String refquery = (String) sqlSelect.getPropertyValue("refQuery");
        V5QuerySet v5QuerySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        return v5QuerySet.getV5Query(refquery);
    }

    /**
     * Adds to the group-by node of the sqlSelect. If there is no group-by node, explicitly adds one to sqlSelect.
     *
     * @param sqlSelect
     * @param environment
     * @param groupingItem
     *            Item to be added to the group-by list
     */
    public static void addToGroupByList(IXQEQueryNode sqlSelect, PlanningEnvironment environment,
            IXQEQueryNode groupingItem) {
        addToListNodeOfType(sqlSelect, environment, groupingItem, SQLNodeTypeEnum.SQLGROUPBY, SQLNodeTypeEnum.SQLGROUPBYLIST);
    }

    /**
     * Adds to the order-by node of the sqlSelect. If there is no order-by node, explicitly adds one to sqlSelect.
     *
     * @param sqlSelect
     *            The sqlSelect to get the current order by
     * @param environment
     *            The planning environment the structures should be created from
     * @param orderByItem
     *            Item to be added to the order-by list
     */
    public static void addToOrderByList(IXQEQueryNode sqlSelect, PlanningEnvironment environment,
            IXQEQueryNode orderByItem) {
        addToListNodeOfType(sqlSelect, environment, orderByItem, SQLNodeTypeEnum.SQLSORT, SQLNodeTypeEnum.SQLSORTKEYLIST);
    }

    /**
     * Adds to the Projection node of the sqlSelect. If there is no projection node, explicitly adds one to sqlSelect.
     *
     * @param sqlSelect
     * @param environment
     * @param projectionItem
     *            Item to be added to the projection list
     */
    public static void addToProjectionList(IXQEQueryNode sqlSelect, PlanningEnvironment environment,
            IXQEQueryNode projectionItem) {
        addToListNodeOfType(sqlSelect, environment, projectionItem, SQLNodeTypeEnum.SQLPROJECT, SQLNodeTypeEnum.SQLVALUELIST);
    }

    /**
     * The data source reference is parsed as a unique name and only its last part is used as the
     * name. A reference that cannot be parsed gives null.
     */
    public static IModelDataSource getModelDataSource(IQuerySubject qs) {
        String dsRef = (String) qs.getProperty("dataSourceRef");
        String[] parts;
        try {
            // Parse the V5 name
            parts = UniqueNameParser.parse(dsRef, -1);
        } catch (UniqueNameParserException e) {
            return null;
        }

        dsRef = parts[parts.length - 1];

        return getModelDataSource(qs, dsRef);
    }

    public static IModelDataSource getModelDataSource(IQuerySubject qs, String dsRef) {
        // lookup dsRef in model data source list
        MetadataConnection mdConnection = qs.getConnection();
        List<IModelDataSource> dataSources = mdConnection.getModelDataSources();
        return getModelDataSource(dataSources, dsRef);
    }

    /**
     * Returns the first data source whose name matches exactly, or null. Duplicate names resolve
     * to the earliest in the list.
     */
    public static IModelDataSource getModelDataSource(List<IModelDataSource> dataSources, String dsRef) {
        Iterator<IModelDataSource> dsIter = dataSources.iterator();
        IModelDataSource qsDataSource = null;
        while (dsIter.hasNext()) {
            IModelDataSource dataSource = dsIter.next();
            if (dataSource.getName().equals(dsRef)) {
                qsDataSource = dataSource;
                break;
            }
        }
        return qsDataSource;
    }

    /**
     * Finds the data source with the given schema name and, if a catalog name is given, that catalog name. Returns the
     * data source only if exactly one matches, otherwise null.
     */
    public static IModelDataSource getModelDataSourceUsingSchemaName(List<IModelDataSource> dataSources,
            String schemaName, String catalogName) {
        Iterator<IModelDataSource> dsIter = dataSources.iterator();
        List<IModelDataSource> qsDataSources = new ArrayList<IModelDataSource>();
        while (dsIter.hasNext()) {
            IModelDataSource dataSource = dsIter.next();

            // verify schema name, then catalog name
            if (dataSource.getSchema() != null && dataSource.getSchema().equals(schemaName)) {
                // A null catalog name matches any catalog, so it is more likely to find several
                // data sources and then return null.
                if (catalogName == null) {
                    qsDataSources.add(dataSource);
                } else if (dataSource.getCatalog() != null && dataSource.getCatalog().getName() != null
                        && dataSource.getCatalog().getName().equals(catalogName)) {
                    qsDataSources.add(dataSource);
                }
            }
        }

        // Two or more matches are treated like no match, so an ambiguous schema never picks a data
        // source.
        if (qsDataSources.size() == 1)// only an unambiguous match
        {
            return qsDataSources.get(0);
        } else
            return null;
    }

    /**
     * Adds the node to the list node that is maintained by the node of the given type under sqlSelect
     *
     * @param sqlSelect
     *            The sqlSelect holding the node of the given type
     * @param environment
     *            The planning environment the structures should be created from
     * @param childNode
     *            The node to add to the list node
     * @param nodeType
     *            The type of the node under sqlSelect that holds the list node
     * @param listNodeType
     *            The list node type to add the node
     */
    private static void addToListNodeOfType(IXQEQueryNode sqlSelect, PlanningEnvironment environment,
            IXQEQueryNode childNode, int nodeType, int listNodeType) {

        // When the holder node is missing, both the holder and its list node are created. An
        // existing holder is expected to already contain its list node.
        IXQEQueryNode node = sqlSelect.getFirstChildByType(nodeType);
        IXQEQueryNode listNode = null;
        if (node == null) {
            node = environment.getNodeFactory().createNode(nodeType);
            listNode = environment.getNodeFactory().createNode(listNodeType);
            sqlSelect.addChild(node);
            node.addChild(listNode);
        } else {
            listNode = node.getFirstChildByType(listNodeType);
        }

        listNode.addChild(childNode);

    }

    /**
     * Returns the name of the default aggregate for the given data type.
     */
    public static String getDefaultAggregateNameBasedOnDataType(IDataType dataType) {
        if (dataType == null) {
            //dataType is null for NULL constant
            return "count";
        }
        switch (dataType.getCCLTypeCode()) {
            case DataTypeCode.CCLDTYPEINT8:
            case DataTypeCode.CCLDTYPEUINT8:
            case DataTypeCode.CCLDTYPEINT16:
            case DataTypeCode.CCLDTYPEUINT16:
            case DataTypeCode.CCLDTYPEINT32:
            case DataTypeCode.CCLDTYPEUINT32:
            case DataTypeCode.CCLDTYPEINT64:
            case DataTypeCode.CCLDTYPEUINT64:
            case DataTypeCode.CCLDTYPEFLOAT:
            case DataTypeCode.CCLDTYPEDOUBLE:
            case DataTypeCode.CCLDTYPEDECIMAL:
            case DataTypeCode.CCLDTYPEDTINTERVAL:
            case DataTypeCode.CCLDTYPEYMINTERVAL:
            case DataTypeCode.CCLDTYPENUMERIC:
            case DataTypeCode.CCLDTYPEINTERVAL2:
                return "total";
            case DataTypeCode.CCLDTYPEDATE:
            case DataTypeCode.CCLDTYPETIME:
            case DataTypeCode.CCLDTYPEDATETIME:
            case DataTypeCode.CCLDTYPETIMETZ:
            case DataTypeCode.CCLDTYPETIMESTAMPTZ:
            case DataTypeCode.CCLDTYPEDATE2:
            case DataTypeCode.CCLDTYPETIME2:
            case DataTypeCode.CCLDTYPETIMESTAMP2:
                return "maximum";
            default:
                return "count";
        }
    }

    /**
     * Returns the V5AggregateFunction subtype of the default aggregate for the given data type, matching
     * getDefaultAggregateNameBasedOnDataType.
     *
     * @see com.norbevia.xqe.ast.v5Exp.V5AggregateFunction
     */
    public static int getDefaultAggregateBasedOnDataType(IDataType dataType) {
        if (dataType == null) {
            //dataType is null for NULL constant
            return 2;
        }
        switch (dataType.getCCLTypeCode()) {
            case DataTypeCode.CCLDTYPEINT8:
            case DataTypeCode.CCLDTYPEUINT8:
            case DataTypeCode.CCLDTYPEINT16:
            case DataTypeCode.CCLDTYPEUINT16:
            case DataTypeCode.CCLDTYPEINT32:
            case DataTypeCode.CCLDTYPEUINT32:
            case DataTypeCode.CCLDTYPEINT64:
            case DataTypeCode.CCLDTYPEUINT64:
            case DataTypeCode.CCLDTYPEFLOAT:
            case DataTypeCode.CCLDTYPEDOUBLE:
            case DataTypeCode.CCLDTYPEDECIMAL:
            case DataTypeCode.CCLDTYPEDTINTERVAL:
            case DataTypeCode.CCLDTYPEYMINTERVAL:
            case DataTypeCode.CCLDTYPENUMERIC:
            case DataTypeCode.CCLDTYPEINTERVAL2:
                return 9; // total
            case DataTypeCode.CCLDTYPEDATE:
            case DataTypeCode.CCLDTYPETIME:
            case DataTypeCode.CCLDTYPEDATETIME:
            case DataTypeCode.CCLDTYPETIMETZ:
            case DataTypeCode.CCLDTYPETIMESTAMPTZ:
            case DataTypeCode.CCLDTYPEDATE2:
            case DataTypeCode.CCLDTYPETIME2:
            case DataTypeCode.CCLDTYPETIMESTAMP2:
                return 4; // maximum
            default:
                return 2; // count
        }
    }

    /**
     * "none" maps to the same subtype as minimum. Any unrecognized name gives the fallback subtype
     * 43. aggregateName must not be null.
     */
    public static int convertAggregateNameToV5AggregateFunctionSubtype(String aggregateName) {

        if (aggregateName.equals("sum") || aggregateName.equals("total")) {
            return V5AggregateFunctionSubtype.SUBTYPE_TOTAL;
        } else if (aggregateName.equals("count") || aggregateName.equals("countDistinct")) {
            return V5AggregateFunctionSubtype.SUBTYPE_COUNT;
        } else if (aggregateName.equals("min") || aggregateName.equals("minimum") || aggregateName.equals("none")) {
            return V5AggregateFunctionSubtype.SUBTYPE_MINIMUM;
        } else if (aggregateName.equals("max") || aggregateName.equals("maximum")) {
            return V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM;
        } else if (aggregateName.equals("avg") || aggregateName.equals("average")) {
            return V5AggregateFunctionSubtype.SUBTYPE_AVERAGE;
        } else if (aggregateName.equals("median")) {
            return V5AggregateFunctionSubtype.SUBTYPE_MEDIAN;
        } else if (aggregateName.equals("standardDeviation")) {
            return V5AggregateFunctionSubtype.SUBTYPE_STDDEV;
        } else if (aggregateName.equals("variance")) {
            return V5AggregateFunctionSubtype.SUBTYPE_VARIANCE;
        } else {
            return V5AggregateFunctionSubtype.SUBTYPE_UDF;
        }

    }

    /**
     * Subtypes 0 to 13 and 29 to 43 count as group aggregates. This includes 43, the fallback from
     * convertAggregateNameToV5AggregateFunctionSubtype.
     */
    public static boolean isGroupAggrationFunction(int aggType) {
        switch (aggType) {
            case V5AggregateFunctionSubtype.SUBTYPE_AGGREGATE:
            case V5AggregateFunctionSubtype.SUBTYPE_AVERAGE:
            case V5AggregateFunctionSubtype.SUBTYPE_COUNT:
            case V5AggregateFunctionSubtype.SUBTYPE_COUNTALL:
            case V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM:
            case V5AggregateFunctionSubtype.SUBTYPE_MEDIAN:
            case V5AggregateFunctionSubtype.SUBTYPE_MINIMUM:
            case V5AggregateFunctionSubtype.SUBTYPE_STDDEV:
            case V5AggregateFunctionSubtype.SUBTYPE_STDDEVPOP:
            case V5AggregateFunctionSubtype.SUBTYPE_TOTAL:
            case V5AggregateFunctionSubtype.SUBTYPE_VARIANCE:
            case V5AggregateFunctionSubtype.SUBTYPE_VARIANCEPOP:
            case V5AggregateFunctionSubtype.SUBTYPE_FIRST:
            case V5AggregateFunctionSubtype.SUBTYPE_LAST:
            case V5AggregateFunctionSubtype.SUBTYPE_CORR:
            case V5AggregateFunctionSubtype.SUBTYPE_COVARIANCE_POP:
            case V5AggregateFunctionSubtype.SUBTYPE_COVARIANCE_SAMP:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_AVGX:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_AVGY:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_COUNT:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_INTERCEPT:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_R2:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_SLOPE:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_SXX:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_SXY:
            case V5AggregateFunctionSubtype.SUBTYPE_REGR_SYY:
            case V5AggregateFunctionSubtype.SUBTYPE_STDDEVSAMP:
            case V5AggregateFunctionSubtype.SUBTYPE_VARIANCESAMP:
            case V5AggregateFunctionSubtype.SUBTYPE_UDF: {
                return true;
            }
            default:
                return false;
        }
    }

    /**
     * Finds another data item of the same selection with the given name that has an aggregate expression.
     *
     * @param node
     *            node whose selection is searched
     * @param name
     *            the data item name to match
     * @return the matching data item other than node, or null
     */
    public static IXQEQueryNode findTargetDataItem(IXQEQueryNode node, String name) {
        IXQEQueryNode selectionNode = getV5Selection(node);
        IXQEQueryNode[] dataItems = selectionNode.getChildrenOfType(V5NodeTypeEnum.DATAITEM);
        for (int i = 0; i < dataItems.length; i++) {
            if (name.equals(((V5DataItem) dataItems[i]).getNameProperty())) {
                if (dataItems[i] != node && null != ((V5DataItem) dataItems[i]).getAggregateExpression()) {
                    return dataItems[i];
                }
            }
        }
        return null;
    }

    public static V5Selection getV5Selection(IXQEQueryNode node) {
        IXQEQueryNode queryNode = node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        if (queryNode != null) {
            return (V5Selection) queryNode.getFirstChildByType(V5NodeTypeEnum.SELECTION);
        }

        return null;
    }

    /**
     *
     * @param node
     *            assume this could be type of V5DataItem or V5DataItemRef
     * @return the V5DataItem, or null for other node types
     */
    public static V5DataItem getV5DataItem(IXQEQueryNode node) {
        // A data item reference is resolved by name through the root query's selection, not the
        // selection of its nearest query.
        if (node.getType() == V5NodeTypeEnum.DATAITEMREF) {
            V5DataItemRef dataItemRef = (V5DataItemRef) node;
            String refDataItem = dataItemRef.getDataItemRefProperty();
            return getV5DataItemInSelection(node, refDataItem);
        } else if (node.getType() == V5NodeTypeEnum.DATAITEM) {
            return (V5DataItem) node;
        }
        return null;
    }

    /**
     * Looks up the V5DataItem with the given name in the selection of the root query's referenced V5Query.
     *
     * @param node
     *            a node under the RQPQuery
     * @param dataItemName
     *            the referenced data item name
     * @return the data item found in the selection
     */
    public static V5DataItem getV5DataItemInSelection(IXQEQueryNode node, String dataItemName) {
        // Requires an RQPQuery ancestor with a referenced V5Query. Names are resolved in that
        // query's selection.
        RQPQuery rootQuery = (RQPQuery) node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
        V5Selection v5Selection = rootQuery.getRefV5Query().getV5Selection();
        return v5Selection.getDataItemByRefName(dataItemName);
    }

    /**
     * Given an expression, it will recursivly find any aggregation functions and return true if there is at least one
     * otherwise false
     *
     * @param expressionNode
     *            The expression node to start
     * @return true if there is at least one aggregate function otherwise false
     */
    public static boolean hasAggregateInExpression(IXQEQueryNode expressionNode) {
        if (expressionNode == null) {
            return false;
        }

        // The node itself counts as well as its descendants. The descendant search is bounded at
        // 801017 nodes.
        switch (expressionNode.getType()) {
            case V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN:
            case V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN:
            case V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN:
            case SQLNodeTypeEnum.SQLAGGREGATE:
                return true;
            default:
                // if not found check child if there is any
                int[] descendantTypes = { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, SQLNodeTypeEnum.SQLAGGREGATE };

                if (expressionNode.getDescendantsOfTypes(descendantTypes, false, RQPNodeTypeEnum.RQPQUERY).length > 0) {
                    return true;
                }

                return false;
        }
    }

    /**
     * Given an expression, it will recursivly find any moving running function and return true if there is at least one
     * otherwise false
     *
     * @param expressionNode
     *            The expression node to start
     * @return true if there is at least one moving running function otherwise false
     */
    public static boolean hasMovingRunningInExpression(IXQEQueryNode expressionNode) {
        // Unlike hasAggregateInExpression, expressionNode must not be null here.
        if (expressionNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN) {
            return true;
        }

        return expressionNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, false).length > 0;
    }

    /**
     * creates an v5Expression Object from the relationship object.
     *
     * @param relationship
     *            MdResult object that holds the relationship
     * @param environment
     *            query environment to look up the namespace
     * @param parentNode
     */
    public static IXQEQueryNode createV5ValueExpression(IRelationship relationship, PlanningEnvironment environment,
            IXQEQueryNode parentNode) {
        // The expression is parsed with the relationship as its metadata. This allows macro
        // parameters and package aliases to be resolved against it.
        IXQEQueryNode enode = createV5ValueExpressionMetadata(relationship.getExpression(), environment, parentNode,
                relationship);
        if (enode != null) {
            // For a relationship shortcut, identifiers built from the target relationship's query
            // subject IDs are renamed to the shortcut's query subject IDs. Only the sides whose
            // query subject is itself a shortcut are renamed.
            if (relationship instanceof IRelationshipShortcut) {
                // Shortcuts are treated as Aliases
                // therefore the TARGET relationship is what needs to be used for
                // the actual datasource queryitem UniqueNames
                // However the name for the multipart identifier must be the SHORTCUT name.
                IRelationship targetRelationship = ((IRelationshipShortcut) relationship).getRelationshipRefObject();

                IMetadata leftQuerySubject = relationship.getLeftRefObject();
                if (leftQuerySubject instanceof IShortcut) {
                    replaceQuerySubjectNameByShortcutName(enode, targetRelationship.getLeftRefObject().getID(),
                            leftQuerySubject.getID());

                }
                IMetadata rightQuerySubject = relationship.getRightRefObject();
                if (rightQuerySubject instanceof IShortcut) {
                    replaceQuerySubjectNameByShortcutName(enode, targetRelationship.getRightRefObject().getID(),
                            rightQuerySubject.getID());
                }

            }
            MetadataContext.flagMetadataObjectIfRequired(relationship, enode);
        }
        return enode;
    }

    // switches the metadata connection if needed, expands macros and parses the expression
    public static IXQEQueryNode createV5ValueExpressionMetadata(String expression, PlanningEnvironment environment,
            Object parentNode, IMetadata meta) {
        MetadataConnectionContext metadataConnectionContext = null;
        // The connection context is pushed before parsing and popped in finally, so it is popped
        // even on the early null returns and on exceptions.
        try {
            if (environment.isMultiModelForQueryEnabled() && meta != null) {
                MetadataConnection conn = meta.getConnection();
                if (conn != null) {
                    String modelPath = conn.getModelName();
                    environment.setMetdataConnection(conn);
                    metadataConnectionContext = environment.pushMetadataConnectionContext(modelPath);
                }
            }
            // The null check comes after the push so the pop in finally still happens on this
            // path.
            if (expression == null) {

                return null;
            }

            // extract the expression from the model string
            expression = MetadataUtil.extractExpressionFromModelString(expression, environment);
            if (expression.length() == 0) {

                return null;
            }

            // expand the expression for possible macros
            if (expression.contains("#")) {
                MacroExpander expander = new MacroExpander();
                // for dynamically generated queryItems, embeddedFilters, recursiveFilters and relationship expressions
                // the macro parameters need to be migrated
                if (meta != null) {
                    MetadataContext mc = (MetadataContext) meta.getProperty("metadataContext");
                    if (mc == null) {
                        mc = MetadataContext.getMetadataContextForDynamicMetadata(meta);
                    }
                    // if null, do nothing
                    if (mc != null) {
                        expander.setLocalParameters(mc.getParameters());
                    }
                }
                // The expander uses the query node as context when one is given, otherwise the
                // metadata object.
                if (parentNode != null) {
                    expression = expander.expand(parentNode, environment, expression);
                } else {
                    expression = expander.expand(meta, environment, expression);
                }
            }
            // The locale comes from the connection that is current at this point. That may be the
            // connection pushed above.
            IXQEQueryNode parsedExpr = V5ExpressionProcessor.parse(expression, environment, environment
                    .getMetadataConnection().getDefaultLocale(meta));
            // The alias prefix is added after parsing, so it changes the multi-part identifiers
            // and not the expression text.
            addAliasToMultiPartIdentifier(environment, parsedExpr, meta);
            return parsedExpr;
        } finally {
            if (metadataConnectionContext != null) {
                metadataConnectionContext.close();// to pop
            }
        }

    }

    /*
     * Adds alias(in case of MFW) to the MultiPartIdentifiers
     */
    private static void addAliasToMultiPartIdentifier(PlanningEnvironment environment, IXQEQueryNode parsedExpr,
            IMetadata metadata) {
        if (environment == null || parsedExpr == null || metadata == null) {

            return;
        }

        MetadataConnection mdConnection = environment.getMetadataConnection();

        // Aliases apply only when the planning connection is a Moser connection and the
        // expression's own metadata comes from a different, non-Moser connection.
        if (!(mdConnection instanceof MoserMetadataConnection)) {
            return;
        }

        MetadataConnection metadataMDConnection = metadata.getConnection();
        if (metadataMDConnection != null && !(metadataMDConnection instanceof MoserMetadataConnection)) {
            IXQEQueryNode[] mpIDs = parsedExpr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);
            if (mpIDs == null || mpIDs.length == 0) {
                return;
            }
            String alias = ((MoserMetadataConnection) mdConnection).getAliasMFWMetadataConnection(metadataMDConnection);
            if (alias != null && !alias.isEmpty()) {
                for (IXQEQueryNode id : mpIDs) {
                    V5MultiPartIdentifier mpID = (V5MultiPartIdentifier) id;
                    String[] nameParts = mpID.getNameParts();
                    // Prepends the package alias as a new first name part. For example, parts [NS,
                    // QS, item] with alias A become [A, NS, QS, item]. The native name, the
                    // identifier and the parts are all kept in agreement.
                    String newNameParts[] = new String[nameParts.length + 1];
                    newNameParts[0] = alias;
                    System.arraycopy(nameParts, 0, newNameParts, 1, nameParts.length);
                    String newName = UniqueNameGenerator.createUniqueName(newNameParts);
                    mpID.setNativeName(newName);
                    mpID.setIdentifier(newName);
                    mpID.setNameParts(newNameParts);
                }
            }
        } else {
            // if the metadataMDconnection has null or Moser reference no alias needs to be added
            return;
        }
    }

    public static IXQEQueryNode createV5ValueExpression(String expression, PlanningEnvironment environment,
            IXQEQueryNode parentNode) {
        return createV5ValueExpressionMetadata(expression, environment, parentNode, null);

    }

    /**
     * creates an v5Expression Object from the expresson String.
     *
     * @param expression
     *            expression to construct
     * @param environment
     *            query environment to look up the namespace
     */
    public static IXQEQueryNode createV5ValueExpression(String expression, PlanningEnvironment environment,
            IXQEQueryNode parentNode, Locale expressionLocale) {
        if (expression == null) {
            return null;
        }

        // extract the expression from the model string
        expression = MetadataUtil.extractExpressionFromModelString(expression, environment);
        if (expression.length() == 0) {
            return null;
        }

        // expand the expression for possible macros
        if (expression.contains(POUND)) {
            MacroExpander expander = new MacroExpander();
            expression = expander.expand(parentNode, environment, expression);
        }
        return V5ExpressionProcessor.parse(expression, environment, expressionLocale);
    }

    /**
     * Creates a v5Expression Object from the property 'expression' of Metadata
     *
     * @param metadata
     *            the metadata to get the property 'expression'
     * @param environment
     *            environment to parse the expression
     */
    public static IXQEQueryNode getV5ValueExpression(IMetadata metadata, PlanningEnvironment environment) {
        return getV5ValueExpression(metadata, environment, null);
    }

    /**
     * Creates a v5Expression Object from the property 'expression' of Metadata
     *
     * @param metadata
     *            the metadata to get the property 'expression'
     * @param environment
     *            environment to parse the expression
     * @param parentNode
     */
    public static IXQEQueryNode getV5ValueExpression(IMetadata metadata, PlanningEnvironment environment,
            IXQEQueryNode parentNode) {
        IXQEQueryNode node = null;
        if (metadata == null) {
            return null;
        }
        String untaggedExpression = null;
        // Only query items, calculations, filters, measures and shortcuts yield an expression.
        // Every other object type returns null.
        switch (metadata.getObjectType()) {
            case QUERY_ITEM:
                // in case of Moser Query Items, we can get the binary expression instead of the overall 'expression'.
                // if present, it results in a deep copy instead of parsing the expression
                if (metadata instanceof MoserQueryItem) {
                    MoserQueryItem moserQI = (MoserQueryItem) metadata;
                    if (moserQI.getBinaryExpression() != null) {
                        return environment.getNodeFactory().deepCopyNode((IXQEQueryNode) moserQI.getBinaryExpression());
                    }
                }
                untaggedExpression = ((IQueryItem) metadata).getExpression();
                break;
            case CALCULATION:
                untaggedExpression = ((ICalculation) metadata).getExpression();
                break;
            case EMBEDDED_FILTER:
                untaggedExpression = ((IEmbeddedFilter) metadata).getExpression();
                break;
            case FILTER:
                untaggedExpression = ((IFilter) metadata).getExpression();
                break;
            case SHORTCUT:
                // The shortcut is followed to its target without the parent node, so macros in the
                // target expand against the target metadata.
                return getV5ValueExpression(((IShortcut) metadata).getTarget(), environment);

            case MEMBER:
                if (metadata instanceof IMeasure) {
                    untaggedExpression = ((IMeasure) metadata).getExpression();
                    break;
                } // else no break and fall through, if metadata is not a measure then we won't handle it

            default:
                return null;
        }

        node = createV5ValueExpressionMetadata(untaggedExpression, environment, parentNode, metadata);
        return node;
    }

    /**
     * parse the xml string from reference expression and return the root element.
     *
     * @param expressionString -
     *            the expression input in entity form (xml string)
     * @return - the root recoginized by parser. Possibly null!
     */
    public static Element parseString(String expressionString) {

        // The reader comes from a shared pool. Its merge-adjacent-text flag is saved, set for this
        // read and restored in finally, so the reader is returned to the pool in its original
        // state.
        SAXReader reader = null;
        Document doc = null;
        boolean bMergeAdjacentText = false;
        try {
            //
            // Create a SAXReader using the pool.
            //
            reader = XQESAXReaderPool.getInstance().borrowReader();

            // Reset the saxreader indicating that adjacent text nodes should be
            // merged.
            //
            bMergeAdjacentText = reader.isMergeAdjacentText();
            reader.setMergeAdjacentText(true);
            doc = reader.read(new StringReader(expressionString));
        } catch (Exception e) {
            reader.setMergeAdjacentText(bMergeAdjacentText);
            // log the exception.
            XQELogger spLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
                    "Exception", LogLevel.ERROR);
            spLogger.log(LogLevel.ERROR, e);
            // doc is always still null when read throws, so every read failure is logged and
            // rethrown as a parsing exception.
            if (doc == null) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_ParsingException, e, expressionString);
            }
        } finally {
            //
            // Reset the saxreader indicating that adjacent text nodes currently should
            // not be merged.
            //
            reader.setMergeAdjacentText(bMergeAdjacentText);
            // A failure to return the reader is only logged. It does not hide the parse result or
            // the original exception.
            try {
                //
                // return reader back to pool
                //
                XQESAXReaderPool.getInstance().returnReader(reader);
            } catch (Exception e) {
                // log the exception
                XQELogger spLogger = XQELog.getLogger(ServiceEnumeration.XQE, "XQE",
                        "Exception", LogLevel.ERROR);
                spLogger.log(LogLevel.ERROR, e);
            }
        }

        Element rootElement = doc.getRootElement();
        if (rootElement == null)
            return null;

        return rootElement;
    }

    /*
     * the expression (V5MultiPartIdentifierNodes) must contain model ID in the form [PRETENDpackage].[QS].[item]
     *
     * if the RMquery is for an Alias.. expression needs to be updated model ID to use the alias name [QS].[item]
     *
     */
    public static void updateModelIDsToReferenceCurrentAlias(RMQuery rmQuery, IXQEQueryNode expr) {
        // Only alias RMQueries carry the "isAlias" property. For any other query the model IDs
        // already name the right query subject.
        if (null == rmQuery.getPropertyValue("isAlias"))
            return; // this rmQuery is not an ALIAS... hence no need to update model IDs

        IQuerySubject qs = rmQuery.getQuerySubject();
        String qsName = qs.getV5UniqueName(); // value is: [PRETENDpackage].[QS]

        String[] qsNameParts = null;
        try {
            qsNameParts = UniqueNameParser.parse(qsName);
        } catch (UniqueNameParserException e) {
            throw new XQERuntimeException(e);
        }
        // get alias for MFW connection
        String pkgAlias = getPKGAlias(rmQuery.getPlanningEnvironment(), qs.getConnection());

        // This gets all the model Ids in the expression
        IXQEQueryNode[] modelIds = expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, true);
        for (IXQEQueryNode modelId : modelIds) {
            V5MultiPartIdentifier multiPartIdentifier = (V5MultiPartIdentifier) modelId;

            String[] nameParts = multiPartIdentifier.getNameParts();
            // include check for alias in case of MFW
            int offset = 0;
            if (pkgAlias != null && pkgAlias.equals(nameParts[0])) {
                offset = 1;
            }

            // Example: with qsName [P].[QS] and identifier parts [P, QS, item], the first two
            // parts are replaced by the alias query's parts and the identifier becomes
            // "aliasName.[item]". Any other query subject is left as it is.
            if (qsNameParts[0].equals(nameParts[offset]) && qsNameParts[1].equals(nameParts[1 + offset])) {

                // remove item pre-fix to alias QS
                String[] aliasNameParts = rmQuery.getNameParts(); // alias-name.[item]

                // overwrite the [PRETENDpackage] and [QS]
                nameParts[offset] = aliasNameParts[offset];
                nameParts[1 + offset] = aliasNameParts[1 + offset];

                // overwrite identifier, add prefix to indicate alias in SQL
                multiPartIdentifier.setIdentifier(rmQuery.getName() + "." + OPEN_SQUARE_BRACKET + nameParts[2+offset]
                        + CLOSE_SQUARE_BRACKET);
            }
        }
    }
    /**
     * Method for get pkg alias needed only for MFW
     * @param environment
     * @param qsMC
     * @return the alias of the connection, or null
     */
    protected static String getPKGAlias(IPlanningEnvironment environment, MetadataConnection qsMC) {
        if (environment == null)
            return null;
        MetadataConnection mc = (MetadataConnection) environment.getMetadataConnection();
        if (!(mc instanceof MoserMetadataConnection))
            return null;
        MoserMetadataConnection moserMC = (MoserMetadataConnection) mc;
        return moserMC.getAliasMFWMetadataConnection(qsMC);
    }
    public static IXQEQueryNode createV5ExpressionFromFilter(PlanningEnvironment environment, IEmbeddedFilter filter,
            IXQEQueryNode rmQuery, IXQEQueryNode parentNode) {

        IXQEQueryNode expr = getV5ValueExpression(filter, environment, parentNode);

        /*
         * When embedded Filter does not contain any expression, then use the expression of the referenced stand alone
         * filter.
         */
        if (expr == null) {
            IMetadata standAloneFilter = filter.getRefObject();
            if (standAloneFilter instanceof IFilter) {
                expr = getV5ValueExpression(standAloneFilter, environment, parentNode);
            }
        }
        /*
         * check to see if this embedded filter is referencing a stand alone filter which expression can potentially
         * have alias
         */
        if (expr != null && rmQuery instanceof RMQuery)
            RQPUtilities.updateModelIDsToReferenceCurrentAlias((RMQuery) rmQuery, expr);
        return expr;
    }

    public static IXQEQueryNode createV5ExpressionFromFilter(PlanningEnvironment environment, IEmbeddedFilter filter,
            IXQEQueryNode rmQuery) {
        return createV5ExpressionFromFilter(environment, filter, rmQuery, null);
    }

    public static IXQEQueryNode createV5ExpressionFromFilter(PlanningEnvironment environment, IEmbeddedFilter filter) {
       return createV5ExpressionFromFilter(environment, filter, null, null);
    }

    /*
     * Checks to see if the specified shortcut should processed as an alias for determining datasource id values. This
     * can commonly be used when unwinding multipart identifiers within an expression. the unwound identifiers should
     * only be replaced with model based IDs when not treated as an alias.
     */
    public static boolean isShortcutTreatedAsAliasForUnwinding(String shortcutName, PlanningEnvironment environment) {
        // A shortcut counts as an alias for unwinding in three cases: shortcut processing says so,
        // the shortcut has a real repository join, or it targets a non-measure dimension while the
        // provider keeps dimension shortcuts. The last setting defaults to "true".
        MetadataConnection mdConnection = environment.getMetadataConnection();
        IMetadata metadata = null;
        // A reference that cannot be bound is logged and treated as not an alias, instead of
        // failing planning.
        try {
            metadata = mdConnection.bindMetadataReference(shortcutName);
        } catch (XQERuntimeException e) {
            mErrorLogger.log(e);
            return false;
        }

        /*
         * The provider capability decides whether shortcuts to non measure dimensions are kept as shortcuts.
         */
        IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities(
                "DMR");
        String keepDimensionShortcut = providerCapabilities.getStringValue(
                "keepDimensionShortcutInModelCalculation", "true");
        boolean bKeepDimensionShortcut = "true".equalsIgnoreCase(keepDimensionShortcut);

        boolean explicitShortcutProcessing = RQPUtilities.getShortcutProcessing(environment);

        return RQPUtilities.isShortcutTreatedAsAlias(metadata, explicitShortcutProcessing)
                || RQPUtilities.shortcutHasJoin(metadata, getRQPJoinInfo(environment))
                || bKeepDimensionShortcut && isTargetNonMeasureDimension(metadata);

    }

    /*
     * Determine if the specified instance is a shortcut whose target is a non measure dimension.
     * also handle special case if chain is shortcuts to shortcuts to dim query item
     */
    public static boolean isTargetNonMeasureDimension(IMetadata metadata) {
        if (metadata.getObjectType() != MetadataType.SHORTCUT) {
            return false;
        }
        IShortcut sc = (IShortcut) metadata;
        IMetadata target = sc.getTarget();

        // handle case if chain is shortcuts to shortcuts to dim query item
        if (target.getObjectType() == MetadataType.SHORTCUT) {
            return isTargetNonMeasureDimension(target);
        }
        return ((target.getObjectType() == MetadataType.DIMENSION) && !((IDimension) target).isMeasuresDimension());
    }

    /*
     * Determine if the metadata is a shortcut that should be treated as an alias.
     */
    public static boolean isShortcutTreatedAsAlias(IMetadata metadata, boolean explicitShortcutProcessing) {
        // only shortcuts should be treated as an alias
        if (!(metadata instanceof IShortcut)) {
            return false;
        }

        IShortcut sc = (IShortcut) metadata;
        return sc.isShorcutTreatedAsAlias(explicitShortcutProcessing);
    }

    public static IMetadata getTarget(IMetadata metadata) {
        if (!(metadata instanceof IShortcut)) {
            return metadata;
        }
        IMetadata sc = metadata;
        while (sc instanceof IShortcut) {
            sc = ((IShortcut) sc).getTarget();
        }
        return sc;
    }

    /*
     * Retrieve all joins associated with the shortcut. if the join list contains at least one valid join, make sure to
     * return true.
     */
    public static boolean shortcutHasJoin(IMetadata metadata, RQPJoinInfo rqpJoinInfo) {
        if (!(metadata instanceof IShortcut) || rqpJoinInfo == null) {
            return false;
        }
        IShortcut sc = (IShortcut) metadata;
        List<IMetadata> joins = rqpJoinInfo.getJoinsForQuerySubject(sc);
        if (RQPUtilities.querySubjectIsPartOfRepositoryJoins(joins)) {
            return true;
        }
        return false;
    }

    /*
     * Retrieve the RQPJoinInfo node from the first V5Query, creating it if needed.
     */
    public static RQPJoinInfo getRQPJoinInfo(PlanningEnvironment environment) {
        V5Query query = null;
        IXQEQueryNode root = environment.getRoot();
        if (root != null) {
            query = (V5Query) root.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.QUERY, false);
        }
        if (query == null) {
            return null;
        }
        RQPJoinInfo joinInfo = (RQPJoinInfo) query.getFirstChildByType(RQPNodeTypeEnum.RQPJOININFO);
        if (joinInfo != null) {
            if (!joinInfo.hasRepositoryInfo()) {
                joinInfo.createRepositoryInfo(environment.getMetadataConnection());
            }
            return joinInfo;
        }
        // Create a new joinlist and attach it to the query.
        joinInfo = (RQPJoinInfo) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPJOININFO);
        query.addChild(joinInfo);
        joinInfo.createRepositoryInfo(environment.getMetadataConnection());
        return joinInfo;
    }

    /*
     * Returns true unless the shortcutProcessing governor is set to a value other than explicit.
     */
    public static boolean getShortcutProcessing(PlanningEnvironment environment) {
        // Processing is explicit when the governor is unset. Any value other than "explicit" turns
        // it off.
        boolean explicitShortcutProcessing = true;
        String value = environment.getPlanningPAC().get("_governor", "shortcutProcessing");
        if (value != null) {
            if (!value.equals("explicit")) {
                explicitShortcutProcessing = false;

            }
        }
        return explicitShortcutProcessing;
    }

    /**
     * A summary-query ancestor is enough. Otherwise the node counts only if the nearest projection
     * list sits directly under an RQPQuery.
     */
    public static boolean isUnderRQPSummaryQueryOrRootQueryProjectionList(IXQEQueryNode node) {
        int[] types = { RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY };
        RQPSummaryQuery rqpSummaryQuery = (RQPSummaryQuery) node.getAncestorOfTypes(types);
        if (rqpSummaryQuery != null) {
            return true;
        }
        // find ancestor projection list
        IXQEQueryNode projectionList = node.getAncestorOfType(RQPNodeTypeEnum.RQPPROJECTIONLIST);
        if (projectionList != null) {
            // now check if its on the RQP query
            IXQEQueryNode query = projectionList.getParent();
            if (query != null && query.isOfTypes(new int[] { RQPNodeTypeEnum.RQPQUERY })) {
                return true;
            }
        }
        return false;
    }

    /*
     * Combines the children of the node into a chain of AND nodes.
     */
    public static void logicalAndChildNodes(IXQEQueryNode node, PlanningEnvironment environment) {
        XQENodeFactory factory = environment.getNodeFactory();
        while (node.getNumberChildren() > 1) {
            SQLLogical logicalExpr = (SQLLogical) factory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
            logicalExpr.setSubType(SQLLogical.SubType.AND);
            node.getChild(0).insertParent(logicalExpr);
            node.getChild(1).move(logicalExpr);
        }
    }

    public static boolean hasStandardAggregateInExpression(IXQEQueryNode expr) {
        return expr != null && expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true).length > 0;
    }

    /**
     * Gets the effective data type for the given node
     *
     * @param node
     * @return the data type of the node
     */
    public static IDataType getNodeDataType(IXQEQueryNode node) {
        return V5SimpleNode.getNodeDataType(node);
    }

    /**
     * Finds the range var with the given name under ancestor, searching in document order. Hits
     * are cached in the ancestor's "SQLRangeVarCache" property. Misses are never cached, so a
     * later search can still find a range var that was added afterwards.
     */
    public static SQLRangeVar getRangeVar(IXQEQueryNode ancestor, String name) {
        SQLRangeVar rangeVar = null;
        HashMap<String, SQLRangeVar> nameToSQLRangeVar = null; // Mapping of name to Range Var

        Object property = ancestor.getPropertyValue("SQLRangeVarCache");
        if (property != null) {
            nameToSQLRangeVar = (HashMap<String, SQLRangeVar>) property;
            rangeVar = nameToSQLRangeVar.get(name);
            // A cached entry is returned without checking whether that range var is still under
            // ancestor.
            if (rangeVar != null) {

                return rangeVar;
            }
        }

        for (IXQEQueryNode d : ancestor
                .getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLRANGEVAR, false, SQLNodeTypeEnum.SQLSUBQUERY)) {
            SQLRangeVar s = (SQLRangeVar) d;
            String rangeVarName = s.getName();
            if (rangeVarName.equals(name)) {
                // skip range vars nested in another range var under the ancestor
                IXQEQueryNode parentRangeVar = s.getAncestorOfType(SQLNodeTypeEnum.SQLRANGEVAR);
                if (parentRangeVar != null && parentRangeVar.isAncestor(ancestor)) {
                    continue;
                }

                if (nameToSQLRangeVar == null) {
                    nameToSQLRangeVar = new HashMap<String, SQLRangeVar>();
                    ancestor.setPropertyValue("SQLRangeVarCache", nameToSQLRangeVar);
                }

                nameToSQLRangeVar.put(name, s);
                return s;
            }
        }

        return null;
    }

    /**
     * For a given ancestor of a join node and a query subject, get the range var node that deals with that query
     * subject.
     *
     * @param ancestorOfsqlRelation
     *            the ancestor node of a join node
     * @param qs
     *            the query subject
     * @param rmQueryList
     *            the list holding the RMQuery of the query subject
     * @return the range var found, or null
     */
    public static IXQEQueryNode getSQLRelationForJoin(IXQEQueryNode ancestorOfsqlRelation, IMetadata qs,
            RMQueryList rmQueryList) {
        String rangeVarName = null;

        if (qs instanceof DMQuerySubject) {
            // dimension shortcut qs
            rangeVarName = qs.getName();
            return getRangeVarForSQLJoin(ancestorOfsqlRelation, rangeVarName, false, null);
        } else {
            RMQuery query = rmQueryList.getRMQuery(qs);
            if (query == null) {
                throwExceptionForUnsupportedJoin(ancestorOfsqlRelation, qs);
            }
            rangeVarName = query.getCorrelationName(); // if there is no alias, this is same as getName
            if (query.getType() == RQPNodeTypeEnum.RMMODELQUERYASVIEW) {
                // rangeVar will be left null here... and that is OK
                return getRangeVarForSQLJoin(ancestorOfsqlRelation, rangeVarName, false, null);
            } else {
                SQLRangeVar rangeVar = (SQLRangeVar) query.getFirstChildByType(SQLNodeTypeEnum.SQLRANGEVAR);

                return getRangeVarForSQLJoin(ancestorOfsqlRelation, rangeVarName, true, rangeVar);
            }
        }
    }

    /**
     * For a given ancestor of a join node and a range var name, get the range var node with that name.
     *
     * @param ancestor
     *            the ancestor node of a join node
     * @param name
     *            the range var name
     * @param compareExpression
     *            passed on to the recursive calls
     * @param rangeVar
     *            passed on to the recursive calls
     * @return the range var found, or null
     */
    public static SQLRangeVar getRangeVarForSQLJoin(IXQEQueryNode ancestor, String name, boolean compareExpression,
            SQLRangeVar rangeVar) {
        for (int i = 0; i < ancestor.getNumberChildren(); i++) {
            IXQEQueryNode c = ancestor.getChild(i);
            if (c.getType() == SQLNodeTypeEnum.SQLRANGEVAR) {
                SQLRangeVar s = (SQLRangeVar) c;
                String sqlRangeVarName = (String) s.getPropertyValue("name");
                if (name.equals(sqlRangeVarName)) {
                    return s;
                }
            }
        }

        // compareExpression and rangeVar are passed on unchanged to each level of nesting.
        if (ancestor.getType() == SQLNodeTypeEnum.SQLJOIN) {
            // goes down to the nested join
            IXQEQueryNode childJoin = ancestor.getFirstChildByType(SQLNodeTypeEnum.SQLJOIN);
            if (childJoin == null)
                return null;
            return getRangeVarForSQLJoin(childJoin, name, compareExpression, rangeVar);
        } else
            return null;

    }

    /**
     * Get the SQL fromClause Node from under the tree node. If it does not exist, it will created and added to the given
     * rqpQuery node
     *
     * @param rqpQuery
     *            RQPQuery type node
     * @param factory
     *            XQENodeFactory
     */
    public static SQLFromClause getFromClauseNode(IXQEQueryNode rqpQuery, IXQENodeFactory factory) {
        IXQEQueryNode fromClause = rqpQuery.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
        if (fromClause == null) {
            fromClause = factory.createNode(SQLNodeTypeEnum.SQLFROMCLAUSE);
            rqpQuery.addChild(fromClause);
        }
        return (SQLFromClause) fromClause;
    }

    /*
     * Check to see if the V5DataItem as an aggregate function of "none". If true, then check for moving or running set
     * expressions and finally aggregate functions to determine if needs to go to the autoMember sort node as an
     * autosort item.
     */
    public static boolean isAutoSortItem(V5DataItem v5DataItem) {
        // Only items with aggregate "none" can be auto sort items. Moving or running functions
        // always rule an item out. Plain aggregates rule it out unless one has a for clause, which
        // makes it correlated.
        String aggregateAttr = v5DataItem.getAggregateProperty();
        if (aggregateAttr == null) {
            return false;
        }
        if (!aggregateAttr.equals("none")) {
            return false;
        }

        // check for moving running expressions
        if (RQPUtilities.hasMovingRunningInExpression(v5DataItem)) {
            return false;
        }
        int[] aggrTypes = { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN };
        IXQEQueryNode[] aggrNodes = v5DataItem.getDescendantsOfTypes(aggrTypes, true);
        if (aggrNodes.length == 0) {
            return true;
        }
        // At this point we have some aggregates; only a correlated one makes it an auto sort item
        for (IXQEQueryNode aggrNode : aggrNodes) {
            IXQEQueryNode[] forClauses = aggrNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, false);
            if (forClauses.length > 0) {
                // this aggrNode has a for clause.. so its a correlated aggregate..
                return true;
            }

        }
        return false;
    }

    /*
     * Return a set of V5DataItems in the projection set of the main query.
     */
    public static HashSet<V5DataItem> getV5ProjectionItems(RQPQuery rootQuery) {
        HashSet<V5DataItem> v5DataItemSet = new HashSet<V5DataItem>();
        V5Selection v5Selection = rootQuery.getRefV5Query().getV5Selection();
        IXQEQueryNode[] vSets = rootQuery.getDescendantsOfType(V5NodeTypeEnum.VALUESET, false);
        for (int i = 0; i < vSets.length; i++) {
            V5ValueSet valueSet = (V5ValueSet) vSets[i];
            String refDataItem = valueSet.getRefDataItemProperty();
            if (refDataItem != null) {
                v5DataItemSet.add(v5Selection.getDataItemByRefName(refDataItem));
            }
        }
        IXQEQueryNode[] diRefs = rootQuery.getDescendantsOfType(V5NodeTypeEnum.DATAITEMREF, false);
        for (int j = 0; j < diRefs.length; j++) {
            V5DataItemRef dataItemRef = (V5DataItemRef) diRefs[j];
            String refDataItem = dataItemRef.getDataItemRefProperty();
            if (refDataItem != null) {
                v5DataItemSet.add(v5Selection.getDataItemByRefName(refDataItem));
            }
        }
        return v5DataItemSet;
    }

    public static boolean isIdentifierInAggregateFunction(IXQEQueryNode identifier) {
        return isIdentifierInAggregateFunction(identifier, null);
    }

    /*
     * Check to see if this identifier is within an aggregate function.
     */
    public static boolean isIdentifierInAggregateFunction(IXQEQueryNode identifier, IXQEQueryNode topExprNode) {
        // The nearest of these ancestors decides. A data item (801008 or 101011) is a boundary
        // that ends the search. topExprNode lets the caller's own expression root be left out, so
        // an aggregate at the root does not count.
        int[] types = { V5ExpNodeTypeEnum.V5_EXP_MEMBER_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MEMBER_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, SQLNodeTypeEnum.SQLAGGREGATE, RQPNodeTypeEnum.RQPDATAITEM, V5NodeTypeEnum.SUMMARYFILTER };
        IXQEQueryNode node = identifier.getAncestorOfTypes(types);
        if (node != null && node.getType() != RQPNodeTypeEnum.RQPDATAITEM
                && node.getType() != V5NodeTypeEnum.SUMMARYFILTER) {
            if (node != topExprNode)
                return true;
        }
        return false;
    }

    public static boolean isIdentifierUnderBreakClause(IXQEQueryNode identifier) {
        // The nearest break (for) clause counts only if no data item boundary is met first.
        int[] types = { V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE, RQPNodeTypeEnum.RQPDATAITEM, V5NodeTypeEnum.SUMMARYFILTER };
        IXQEQueryNode node = identifier.getAncestorOfTypes(types);
        if (node != null && node.getType() != RQPNodeTypeEnum.RQPDATAITEM
                && node.getType() != V5NodeTypeEnum.SUMMARYFILTER) {
            return true;
        }
        return false;
    }

    // when changing format of a DataItem, resultSchema data format should change as well, therefore set them to
    // RSAPIDataItem
    public static void setFormatOfRSAPIDataItem(String format, RSAPIDataItem rsapiDataItem, IXQEQueryNode rqpDataItem) {
        // Format and format ID are set together. The RQP item is marked resolved and linked to the
        // RSAPI item so the result schema carries the same format.
        rsapiDataItem.setFormat(format);
        FormatId id = V5FormatResolver.getFormatId(format);
        rsapiDataItem.setFormatID(id);

        rqpDataItem.setPropertyValue("formatResolved", Boolean.TRUE.toString());
        rqpDataItem.setPropertyValue("RSAPIRefDataItem", rsapiDataItem);
    }

    public static SQLSetOperator.SubType getSQLSubType(String setOperation) {
        // default to Union
        if (null == setOperation || (setOperation.equals("UNION"))) {
            return SQLSetOperator.SubType.UNION;
        } else if (setOperation.equals("INTERSECT")) {
            return SQLSetOperator.SubType.INTERSECT;
        } else if (setOperation.equals("EXCEPT")) {
            return SQLSetOperator.SubType.EXCEPT;
        } else {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                    "Unknown setOperation attribute value: " + setOperation);
        }
    }

    /**
     * An expression is detail unless an aggregate, or a reference to a non-detail query, appears
     * in any operand. Conditions of if and case expressions are not checked, only their results.
     */
    public static boolean isDetailExpression(IXQEQueryNode expr) {

        switch (expr.getType()) {
            case V5ExpNodeTypeEnum.V5_EXP_IF_EXP:
                return isDetailIfExpr((V5IfExpression) expr);
            case V5ExpNodeTypeEnum.V5_EXP_CASE_EXP:
                return isDetailCaseExpr((V5CaseExpression) expr);
            case V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN:
                // we have an aggregate in the expression
                return false;
        
            default:
                if (expr.getNumberChildren() > 0) {
                    for (IXQEQueryNode child : expr.getChildren()) {
                        if (!isDetailExpression(child)) {
                            return false;
                        }
                    }
                } else if (expr.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
                    RQPQuery refQuery = ((RQPDataItemRef) expr).getQuery();
                    if (refQuery.getType() != RQPNodeTypeEnum.RQPTABULARQUERY) {
                        // we have a ref to another query..
                        // this node is not really operating on a detail item
                        return false;
                    }
                }
                return true;
        }
    }

    /**
     * test that each result expression of <code>caseExpr</code> contains only detail values.
     *
     * @param caseExpr
     * @return true if all results are detail expressions
     */
    public static boolean isDetailCaseExpr(V5CaseExpression caseExpr) {
        for (int i = 0; i < caseExpr.getNumberChildren(); i++) {
            IXQEQueryNode caseExprChild = caseExpr.getChild(i);
            if (caseExprChild.getType() == V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE) {
                IXQEQueryNode result = caseExprChild.getChild(1); // because the children of a whenClause is
                                                                  // WhenExpr::ThenExpr
                if (!isDetailExpression(result)) {
                    return false;
                }
            }
        }
        // A trailing child that is not a when clause is the else result, so it must be detail as
        // well.
        IXQEQueryNode lastChild = caseExpr.getChild(caseExpr.getNumberChildren() - 1);
        if (V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE != lastChild.getType()) {
            return isDetailExpression(lastChild);
        }
        return true;
    }

    public static boolean isDetailIfExpr(V5IfExpression ifExpr) {
        // start from i == 1 because child(0) is Condition
        for (int i = 1; i < ifExpr.getNumberChildren(); i++) {
            if (!isDetailExpression(ifExpr.getChild(i)))
                return false;
        }
        return true;
    }

    /**
     * Renames three-part identifiers whose first two parts equal querySubjectName. For example,
     * [NS].[QS].[col] with querySubjectName "[NS].[QS]" becomes shortcutName + ".[col]".
     * Identifiers with any other part count are left unchanged. A parse failure is rethrown as a
     * planning exception.
     */
    private static void replaceQuerySubjectNameByShortcutName(IXQEQueryNode expressionRoot, String querySubjectName,
            String shortcutName) {
        IXQEQueryNode[] v5MPI = expressionRoot.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER, false);
        for (IXQEQueryNode d : v5MPI) {
            V5MultiPartIdentifier id = (V5MultiPartIdentifier) d;
            String[] parts;
            try {
                parts = UniqueNameParser.parse(id.getIdentifier(), -1);
            } catch (UniqueNameParserException e) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_ParsingException, e, id.getIdentifier());
            }
            if (parts.length == THREE) {
                StringBuilder sb = new StringBuilder();
                sb.append(OPEN_SQUARE_BRACKET);
                sb.append(parts[0]);
                sb.append(CLOSE_OPEN_SQUARE_BRACKET);
                sb.append(parts[1]);
                sb.append(CLOSE_SQUARE_BRACKET);
                String qsName = sb.toString();
                if (qsName.equals(querySubjectName)) {
                    StringBuilder sb1 = new StringBuilder(shortcutName);
                    sb1.append(DOT_OPEN_SQUARE_BRACKET);
                    sb1.append(parts[2]);
                    sb1.append(CLOSE_SQUARE_BRACKET);
                    id.setIdentifier(sb1.toString());
                }
            }
        }

    }

    /*
     * Create an instance of SQLColumn.
     *
     * @param factory The factory used to create the node.
     * @param tableName The name value to set as the table name property
     * @param columnName The name value to set as the name property
     */

    public static SQLColumn createSQLColumn(IXQENodeFactory factory, String tableName, String columnName) {
        SQLColumn newNode = (SQLColumn) factory.createNode(SQLNodeTypeEnum.SQLCOLUMN);
        newNode.setTableName(tableName);
        newNode.setName(columnName);
        return newNode;
    }

    /**
     * The first child of the range var decides where the alias is looked up. For a plain relation
     * the alias is only looked for when node is an RQP data item ref, and that relation may sit
     * under one wrapper node.
     */
    public static String getAliasName(SQLRangeVar rangeVar, String queryItemName, IXQEQueryNode node) {
        // for the rangeVar node, find the alias that the name maps to
        if (rangeVar == null) {
            return null;
        }
        IXQEQueryNode child = rangeVar.getChild(0);
        if (child == null) {
            return null;
        }
        if (child.getType() == RQPNodeTypeEnum.RQPQUERY) {
            RQPQuery referencedQuery = (RQPQuery) child;
            return getAliasName(referencedQuery, queryItemName);
        } else if (child instanceof SQLProject) {
            return getAliasName((SQLProject) child, queryItemName);
        } else if (child.getType() == SQLNodeTypeEnum.SQLSETOPERATOR) {
            // For this child type the query item name is used as the alias without change.
            return queryItemName;
        } else if (node.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
            if (child.getType() == SQLNodeTypeEnum.SQLTABLESAMPLE) {
                child = child.getChild(0);
            }

            if (child.getType() == SQLNodeTypeEnum.SQLRELATION) {
                Map<String, String> names = ((SQLRelation) child).getProjectedItems();
                if (names.containsKey(queryItemName)) {
                    return names.get(queryItemName);
                }
            }
        }
        return null;
    }

    /*
     * Get the new alias name for the specified query item name if it exist within this query.
     */
    public static String getAliasName(RQPQuery rqpQuery, String queryItemName) {
        // For each alias in the projection list, checks in order whether the name matches its
        // alias name, its original column name, or the name of the column or data item under it.
        // Returns the alias name on the first match.
        RQPProjectionList projList = rqpQuery.getProjectionList();
        IXQEQueryNode[] projections = projList.getChildren();
        for (int i = 0; i < projections.length; i++) {
            if (projections[i].getType() == SQLNodeTypeEnum.SQLALIAS) {
                // check if the aliasname and the queryitemname they're trying to check for is the same.
                SQLAlias alias = (SQLAlias) projections[i];
                String aliasName = alias.getName();
                if (aliasName.equals(queryItemName)) {
                    return aliasName;
                }
                // check if the orig column name for the alias is the same as the queryItemname
                String origName = alias.getOrigColumnName();
                if (origName != null && origName.equals(queryItemName)) {
                    return aliasName;
                }
                IXQEQueryNode aliasChild = alias.getChild(0);
                // also check the name of the column or data item under the alias
                if (aliasChild.getType() == SQLNodeTypeEnum.SQLCOLUMN) {
                    SQLColumn column = (SQLColumn) aliasChild;
                    if (column.getName().equals(queryItemName)) {
                        return aliasName;
                    }
                }
                if (aliasChild.getType() == RQPNodeTypeEnum.RQPDATAITEM) {
                    RQPDataItem dataItem = (RQPDataItem) aliasChild;
                    if (dataItem.getName().equals(queryItemName)) {
                        return aliasName;
                    }
                }
            }
        }

        return null;
    }

    // The project could have a value list (but it doesn't have to)
    public static String getAliasName(SQLProject sqlProject, String queryItemName) {
        // Only the first value list is searched. A bare column is matched by its own name, since
        // it has no alias.
        IXQEQueryNode[] valueListList = sqlProject.getChildrenOfType(SQLNodeTypeEnum.SQLVALUELIST);
        if (valueListList.length > 0) {
            SQLValueList valueList = (SQLValueList) valueListList[0];
            for (int i = 0; i < valueList.getNumberChildren(); i++) {
                IXQEQueryNode child = valueList.getChild(i);
                if (child.getType() == SQLNodeTypeEnum.SQLALIAS) {
                    SQLAlias alias = (SQLAlias) child;
                    // if the 'name' of the alias is the same as the query item name then return the alias (which is the
                    // query item name)
                    if (alias.getName().equals(queryItemName)) {
                        return alias.getName();
                    }

                    if (alias.getOrigColumnName() != null
                            && alias.getOrigColumnName().equals(queryItemName)) {
                        return alias.getName();
                    }

                } else if (child.getType() == SQLNodeTypeEnum.SQLCOLUMN) {
                    // the valuelist name can still be the SQL column name
                    SQLColumn column = (SQLColumn) child;
                    if (column.getName().equals(queryItemName)) {
                        return column.getName();
                    }
                }
            }
        }
        return null;
    }

    /**
     *
     * @param rootQuery
     * @param currentValueSet
     * @return valueSet or null if currentValueSet is last one in rootQuery
     */
    public static V5ValueSet getNestedValueSet(RQPQuery rootQuery, V5ValueSet currentValueSet) {
        // Value sets are taken in document order. The next one after currentValueSet counts as its
        // nested set. A value set not under rootQuery gives null.
        List<IXQEQueryNode> valueSets = rootQuery.getDescendantsOfTypeOrdered(V5NodeTypeEnum.VALUESET, false);
        for (int i = 0; i < valueSets.size(); ++i) {
            if (valueSets.get(i) == currentValueSet) {
                return i == valueSets.size() - 1 ? null : (V5ValueSet) valueSets.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Test if an expression contains Detail Expression.
     *
     */
    public static boolean containsDetailExpr(IXQEQueryNode expression) {
        // A detail reference counts only when it is outside every aggregate below the expression
        // root and outside every break clause.
        IXQEQueryNode[] allDetailExpNodes = getDetailExprNodes(expression);

        for (IXQEQueryNode b : allDetailExpNodes) {
            /*
             * A bound data item reference only counts when it references a query item
             */
            if (b.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
                if (((V5BoundDataItemReference) b).isQueryRefItem()) {
                    if (!isIdentifierInAggregateFunction(b, expression) && !isIdentifierUnderBreakClause(b)) {
                        return true;
                    }
                }
            } else {
                if (!isIdentifierInAggregateFunction(b, expression) && !isIdentifierUnderBreakClause(b)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return the all nodes that are detail expressions
     */
    public static IXQEQueryNode[] getDetailExprNodes(IXQEQueryNode expression) {
        int[] detailExpNodeTypes = { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE, V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE };
        return expression.getDescendantsOfTypes(detailExpNodeTypes, false);
    }

    /**
     * Check if an expression has analytic or moving/running functions none of which is within or contains an
     * aggregate or a reference to one.
     *
     * @param expr
     * @return true if such functions exist and none of them involves an aggregate
     */
    public static boolean containsAnalyticOrMovingRunningOnDetailExpr(IXQEQueryNode expr) {
        int[] v5ExpNodeTypes = { V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN };

        IXQEQueryNode[] functionList = expr.getDescendantsOfTypes(v5ExpNodeTypes, true); // we are open to nested
                                                                                         // functions
        if (functionList.length == 0) {
            return false;
        }

        // One analytic or moving function that is inside an aggregate, or whose operand holds or
        // references one, makes the whole result false.
        for (IXQEQueryNode function : functionList) {

            IXQEQueryNode operand = function.getChild(0);

            if (function.getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) != null
                    || operand.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true).length > 0
                    || containsReferenceToSummaryFunction(operand)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Check if an expression has an analytic function and no aggregate or moving/running functions
     *
     * @param expr,
     *            the root expression of the query item
     * @return true if the expression only has analytic functions
     */
    public static boolean hasOnlyAnalyticInExpression(IXQEQueryNode expr) {

        // 1. must have an analytic node
        if (expr.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, true).length == 0) {
            return false;
        }

        // 2. must have NO agg nodes
        int[] descendantTypes = { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, SQLNodeTypeEnum.SQLAGGREGATE };
        if (expr.getDescendantsOfTypes(descendantTypes, true).length > 0) {
            return false;
        }

        return true;
    }

    /**
     * Check if the expression contains any references to the summary func.
     *
     * @param node
     * @return true if a referenced item contains an aggregate
     */
    private static boolean containsReferenceToSummaryFunction(IXQEQueryNode node) {

        // Looks one level into each referenced item's expression. The referenced item's own
        // references are not followed.
        IXQEQueryNode[] refs = node.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);
        for (IXQEQueryNode r : refs) {
            RQPDataItemRef ref = (RQPDataItemRef) r;
            if (ref.getReferencedItem().getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, true).length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dummy relationships, such as those built for shortcuts in buildGraph, do not count as
     * repository joins. A null or empty list gives false.
     */
    public static boolean querySubjectIsPartOfRepositoryJoins(List<IMetadata> joins) {
        if (joins != null) {
            for (IMetadata j : joins) {
                if (j instanceof IRelationship) {
                    IRelationship join = (IRelationship) j;
                    if (!join.isDummy()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /*
     * Find the new projection alias for the nodeName and subQueryName if it exist.
     */
    public static String findProjectionAlias(String subQueryName, String nodeName, IXQEQueryNode node) {
        // Get The RQP Query and then find the SQL Range Var within that
        // Then get the alias for the range var that has the same name
        RQPQuery parentRQPQuery = (RQPQuery) node.getAncestorOfTypes(new int[] { RQPNodeTypeEnum.RQPQUERY, RQPNodeTypeEnum.RQPFOOTERQUERY, RQPNodeTypeEnum.RQPSUMMARYQUERY, RQPNodeTypeEnum.RQPTABULARQUERY });
        if (parentRQPQuery == null) {
            return null;
        }
        SQLFromClause sqlFromClause = (SQLFromClause) parentRQPQuery.getFirstChildByType(SQLNodeTypeEnum.SQLFROMCLAUSE);
        if (sqlFromClause == null) {
            return null;
        }
        SQLRangeVar rangeVar = RQPUtilities.getRangeVar(sqlFromClause, subQueryName);
        String aliasName = RQPUtilities.getAliasName(rangeVar, nodeName, node);

        // If the alias name is not null that means we found and alias within the rangeVar..
        if (aliasName != null) {
            return aliasName;
        }
        return null;
    }

    /**
     *
     * @param sc
     * @return QS if no shortcut, or Shortcut-chained target
     */
    public static IMetadata getShortcutTarget(IMetadata sc) {
        // Follows the whole shortcut chain, so the result is never a shortcut unless a target in
        // the chain is null.
        IMetadata result = sc; // if its a QS, use itself.
        while (sc instanceof IShortcut) {
            result = ((IShortcut) sc).getTarget();
            sc = result;
        }
        return result;
    }

    public static boolean isAggregateToBeAdjustedForDetailContext(V5AggregateFunction aggregate) {
        final int v5AggregateFunctionSubtype = aggregate.getSubType();
        switch (v5AggregateFunctionSubtype) {
            case V5AggregateFunctionSubtype.SUBTYPE_AGGREGATE:
            case V5AggregateFunctionSubtype.SUBTYPE_AVERAGE:
            case V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM:
            case V5AggregateFunctionSubtype.SUBTYPE_MEDIAN:
            case V5AggregateFunctionSubtype.SUBTYPE_MINIMUM:
            case V5AggregateFunctionSubtype.SUBTYPE_TOTAL:
            case V5AggregateFunctionSubtype.SUBTYPE_FIRST:
            case V5AggregateFunctionSubtype.SUBTYPE_LAST:
                return true;
        }
        return false;
    }

    /**
     * Checks if the node is a constant grouping item
     *
     * @param node
     * @return true if the node and the expressions it references are constant
     */
    public static boolean isConstantGroupingItem(IXQEQueryNode node) {
        // Any identifier, analytic, moving or similar node makes the item non-constant at once.
        // Only plain references are then followed, recursively, and every referenced expression
        // must also be constant.
        int[] types = { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER, V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE, V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBERSET_REFERENCE };
        IXQEQueryNode[] refs = node.getDescendantsOfTypes(types, true);
        if (refs.length != 0) {
            // found some references under the node. Not going to do anything with this one, its got too much stuff
            // under it.
            return false;
        }

        // check for any references
        int types1[] = { V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE, V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, RQPNodeTypeEnum.RQPDATAITEMREF, RQPNodeTypeEnum.RQPDATAITEMSELFREF };
        refs = node.getDescendantsOfTypes(types1, true);
        IXQEQueryNode exp = null;
        for (IXQEQueryNode ref : refs) {
            if (ref.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE) {
                // Items reached through a union query are never constant grouping items.
                if (hasUnionQueryAsSource(ref)) {
                    // an item that traverses a Union Query is not used as a constant grouping item
                    return false;
                }
                exp = ((V5BoundQueryItemReference) ref).getRefDataItem();
            }
            if (ref.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE) {
                exp = ((V5BoundDataItemReference) ref).getReferencedExpression();
            }
            if (ref.getType() == RQPNodeTypeEnum.RQPDATAITEMREF) {
                exp = ((RQPDataItemRef) ref).getReferencedItem();
            }
            if (ref.getType() == RQPNodeTypeEnum.RQPDATAITEMSELFREF) {
                exp = ((RQPDataItemSelfRef) ref).getExpression();
            }
            if (exp != null) {
                if (!isConstantGroupingItem(exp)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean hasUnionQueryAsSource(IXQEQueryNode node) {
        // Before the RQP tree exists, the V5Query is found through the selection's parent. After
        // that, it is found through the root RQP query.
        RQPQuery rqpQuery = RQPNode.getRQPQuery(node);
        V5Query v5Query = null;
        if (rqpQuery == null) {
            // there is no RQP yet, walk up looking for a V5Query node
            IXQEQueryNode selection = node.getAncestorOfType(V5NodeTypeEnum.SELECTION);
            if (selection == null) {
                return false;
            }
            v5Query = (V5Query) selection.getParent(); // means this guy is attached to a V5Query..
        } else {
            rqpQuery = rqpQuery.getRootRQPQuery();
            v5Query = rqpQuery.getRefV5Query();
            if (v5Query == null) {
                return false;
            }
        }
        V5Source v5Source = v5Query.getV5Source();
        IXQEQueryNode[] queryOperations = v5Source.getChildrenOfType(V5NodeTypeEnum.QUERYOPERATION);
        for (IXQEQueryNode queryOperation : queryOperations) {
            V5QueryOperation queryOp = (V5QueryOperation) queryOperation;
            String setOperation = (String) queryOp.getPropertyValue("setOperation");
            // An operation with no setOperation value counts as a union, because getSQLSubType
            // defaults to UNION. An unknown value throws.
            if (getSQLSubType(setOperation) == SQLSetOperator.SubType.UNION) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param planningEnvironment
     * @param itemName
     * @param xqeQueryNode
     */
    public static void appendDefaultToAutomaticWarningMessage(PlanningEnvironment planningEnvironment, String itemName,
            IXQEQueryNode xqeQueryNode) {
        planningEnvironment.getResponseMessageFolder().appendPlanningResponseMessage(
                new ResponseMessage(1, ResponseMessage.ResponseMessageType.RQP_NODE_TYPE_INT,
                        XQEMessageKeys.WRN_DefaultToAutomatic, itemName), xqeQueryNode, planningEnvironment.getRoot());

    }

    public static void throwExceptionForUnsupportedJoin(IXQEQueryNode ancestorOfsqlRelation, IMetadata qs) {
        // Requires at least one join path under the ancestor. The join's name is reported only
        // when its side IDs match the query subject's unique name.
        IXQEQueryNode[] allPaths = ancestorOfsqlRelation.getChildrenOfType(RQPNodeTypeEnum.RQPJOINPATH);
        RQPJoinPath path = (RQPJoinPath) allPaths[0];
        String joinName = "-unknown join-";
        List<IMetadata> joinPath = path.getJoinPath();
        for (IMetadata jn : joinPath) {
            IRelationship join = (IRelationship) jn;
            if (qs.getV5UniqueName().equals(join.getLeftRefObjectId())
                    || qs.getV5UniqueName().equals(join.getRightRefObjectId())) {
                joinName = join.getV5UniqueName();
                break;
            }
        }
        throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedJoinByRelationalPlanning, joinName,
                qs.getV5UniqueName());
    }

    /**
     * Returns the parent of the top SQLValueList node for a given SQLAST
     */
    public static IXQEQueryNode getProjectionNode(IXQEQueryNode sqlAST) {
        SQLValueList sqlValueList = getTopSQLValueList(sqlAST);

        if (sqlValueList != null)
            return sqlValueList.getParent();
        else
            return null;
    }

    /**
     * Find the top SQLValueList node. This function explores the children of SQL Tree and tries to get the returned
     * SQLValueList.
     */
    public static SQLValueList getTopSQLValueList(IXQEQueryNode sqlAST) {
        // Descends through first children only until it reaches an SQL query node, then returns
        // its output list.
        if (!(sqlAST instanceof SQLQueryNode)) {
            if (sqlAST.getNumberChildren() > 0) {
                return getTopSQLValueList(sqlAST.getChild(0));
            } else {
                return null;
            }
        } else {
            return ((SQLQueryNode) sqlAST).getOutputList();
        }
    }

    public static boolean isRelationalSubquery(RQPQuery query) {
        Object propRelSubquery = null;
        RQPSql rqpSql = (RQPSql) query.getAncestorOfType(RQPNodeTypeEnum.RQPSQL);
        if (rqpSql != null) {
            propRelSubquery = rqpSql.getPropertyValue("relationalSubquery");
        }
        // Without a RQPSql ancestor or its property, the query is not a relational subquery.
        Boolean isRelationalSubquery = false;
        if (propRelSubquery != null) {
            isRelationalSubquery = (Boolean) propRelSubquery;
        }
        return isRelationalSubquery;
    }

    public static void removeRQPQueryNodes(IXQEQueryNode node) {
        IXQEQueryNode[] allRqps = RQPQuery.getAllDescendantsOfTypeRQPQueryAndItsSubTypes(node, false);
        for (IXQEQueryNode rqp : allRqps) {
            rqp.extract();
        }
    }

    /**
     * Builds a join graph with one node per query subject ID and one edge per relationship.
     * idToJoin is filled as a side effect, keyed by relationship unique name, for both real and
     * dummy joins.
     */
    public static IUndirectedGraph buildGraph(PlanningEnvironment environment, List<IMetadata> allJoins,
            HashMap<String, IMetadata> idToJoin, List<IMetadata> querySubjectsInQuery) {
        IUndirectedGraph newGraph = null;
        Timer timer = null;
        // The timer runs only when usage tracking is on. Build time and counts are recorded in
        // finally, so they are recorded even if building throws partway through.
        if (UsageTrackingService.isEnabled()) {
            // only start expensive Timer if it will be used
            timer = new Timer();
            timer.start();
        }
        try {
            MetadataConnection mdConn = environment.getMetadataConnection();
            newGraph = new UndirectedGraph(environment.getMetadataConnection().getModelPath());
            List<IMetadata> shortcuts = new ArrayList<IMetadata>();
            for (IMetadata mdObj : allJoins) {
                if (mdObj instanceof IRelationship) {
                    IRelationship joinObj = (IRelationship) mdObj;
                    String joinId = joinObj.getV5UniqueName();
                    idToJoin.put(joinId, joinObj);
                    IMetadata left = joinObj.getLeftRefObject();
                    IMetadata right = joinObj.getRightRefObject();
                    if (left instanceof IShortcut) {
                        shortcuts.add(left);
                    }
                    if (right instanceof IShortcut) {
                        shortcuts.add(right);
                    }
                    // Node IDs come from the source relationship, not from the shortcut objects,
                    // so shortcut sides are joined to their targets by the dummy edges added
                    // below.
                    String[] ids = ItemNormalization.getLeftRightIdsFromSourceRelationship(mdConn, joinObj);
                    String leftID = ids[0];
                    String rightID = ids[1];
                    newGraph.addNode(leftID);
                    newGraph.addNode(rightID);
                    RQPJoinPathFinder.Weight w = RQPJoinPathFinder.Weight.Default;
                    // Only Moser relationships carry their own weight. Every other relationship
                    // uses the default weight.
                    if (mdObj instanceof MoserRelationship) {
                        w = ((MoserRelationship) mdObj).getJoinWeight();
                    }
                    newGraph.addEdge(joinObj.getV5UniqueName(), leftID, rightID, w.getWeight(), false);
                }
            }
            // Query subjects reached through a shortcut also get a dummy join to their target,
            // even when no relationship names that shortcut.
            if (null != querySubjectsInQuery) {
                for (IMetadata querySubjectInQuery : querySubjectsInQuery) {
                    IMetadata shortcut = querySubjectInQuery;
                    if (querySubjectInQuery instanceof IAccessedViaShortcut) {
                        IAccessedViaShortcut asc = (IAccessedViaShortcut) querySubjectInQuery;
                        if (asc.isAccessedViaShortcut()) {
                            shortcut = asc.getShortcut();
                            shortcuts.add(shortcut);
                        }
                    }

                }
            }
            // A shortcut can appear in the list more than once. Each occurrence creates a dummy
            // relationship with the same unique name, and the later one replaces the earlier one
            // in idToJoin.
            if (shortcuts.size() > 0) {
                List<IMetadata> dummyRelationships = createDummyRelationships(environment, shortcuts);
                for (IMetadata mdObj : dummyRelationships) {
                    IRelationship joinObj = (IRelationship) mdObj;
                    String joinId = joinObj.getV5UniqueName();
                    idToJoin.put(joinId, joinObj);

                    String leftID = mdConn.getID(joinObj.getLeftRefObject());
                    String rightID = mdConn.getID(joinObj.getRightRefObject());

                    newGraph.addNode(leftID);
                    newGraph.addNode(rightID);
                    // Dummy edges use the shortcut weight, which lets the path finder tell them
                    // apart from real joins.
                    newGraph.addEdge(joinObj.getV5UniqueName(), leftID, rightID,
                            RQPJoinPathFinder.Weight.Shortcut.getWeight(), false);
                }
            }

        } finally {
            if (timer != null) {
                timer.stop();
                if (newGraph != null) {
                    newGraph.recordBuildTime(timer.getElapsedTimeInMilliseconds());
                    newGraph.recordNodesEdgesCount();
                }
            }
        }
        return newGraph;
    }

    /**
     * Builds a one-to-one dummy relationship between each shortcut and its target, except for
     * shortcuts treated as aliases, which stand as independent query subjects.
     */
    private static List<IMetadata> createDummyRelationships(PlanningEnvironment environment, List<IMetadata> shortcuts) {
        ArrayList<IMetadata> relations = new ArrayList<IMetadata>();
        boolean explicitShortcutProcessing = RQPUtilities.getShortcutProcessing(environment);
        for (IMetadata obj : shortcuts) {
            IShortcut sc = (IShortcut) obj;
            IMetadata target = sc.getTarget();
            IMetadata parent;
            String targetNS = null;
            String shortcutNS = null;
            String targetFolder = null;
            String shortcutFolder = null;
            StringBuilder joinV5UniqueName = new StringBuilder();
            // Records the nearest enclosing folder name and the first enclosing namespace name.
            // The walk stops at that namespace.
            for (parent = target.getParentObject(); parent != null; parent = parent.getParentObject()) {
                if (targetFolder == null && parent instanceof IFolder) {
                    targetFolder = parent.getName();
                }
                if (parent instanceof INamespace) {
                    targetNS = parent.getName();
                    break;
                }
            }
            for (parent = sc.getParentObject(); parent != null; parent = parent.getParentObject()) {
                if (shortcutFolder == null && parent instanceof IFolder) {
                    shortcutFolder = parent.getName();
                }
                if (parent instanceof INamespace) {
                    shortcutNS = parent.getName();
                    break;
                }
            }

            if (isShortcutTreatedAsAlias(sc, explicitShortcutProcessing)) {
                continue;
            }

            // the dummy relationship name is made of the namespaces and the names of the target and the shortcut
            joinV5UniqueName.append(OPEN_SQUARE_BRACKET).append(targetNS).append('-').append(shortcutNS)
                    .append("].[").append(target.getName()).append(" <--> ").append(sc.getName()).append(']');

            DMRelationship aDummyJoin = new DMRelationship(joinV5UniqueName.toString(), target, sc, "one", "one",
                    "one", "one");
            relations.add(aDummyJoin);
        }
        return relations;
    }

    public static boolean isUnderRelationalQuery(IXQEQueryNode node) {
        if (node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY) != null) {
            return true;
        }
        V5Query v5Query = (V5Query) node.getAncestorOfType(V5NodeTypeEnum.QUERY);
        return isRelationalQuery(v5Query);
    }

    public static boolean isRelationalQuery(V5Query v5Query) {
        if (v5Query != null) {
            if (v5Query.isTabular()) {
                return true;
            } else if (v5Query.isRelStyle()) {
                return true;
            } else if (v5Query.isRelationalSubquery()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Replace the ":" by "::" and surround the string with ":"
     *
     * @param paramName
     * @return the parameter marker string
     */
    public static String generateSQLParameterMarkerString(String paramName) {
        // Colons in the name are doubled so the closing colon stays unambiguous. For example,
        // "a:b" becomes ":a::b:".
        return COLON + paramName.replace(COLON, DOUBLE_COLON) + COLON;
    }

    /**
     * Util method to get the value for shortenIdentifierName governors. Returns false by default.
     *
     * @return true if shortenIdentifierName is enabled
     */
    public static boolean getShortenIdentifierName(IPlanningEnvironment environment) {
        MultiRequestContext mrcEnv = environment.getMultiRequestContext();

            // The configuration defaults to false when the setting is absent.
            if (mrcEnv.fetchBooleanConfiguration("queryPlanning.shortenIdentifierName[@enabled]",false )) {
                return true;
            }

        return false;
    }

    /**
     * This returns max supported length of Column name.
     *
     * @param environment
     * @return the maximum length, 0 when identifiers are shortened
     */
    public static int getMaxColumnNameLength(PlanningEnvironment environment) {
        /*
         * Respect the governor of shortenIdentifierName, if it is true, return the length 0.
         */
        if (getShortenIdentifierName(environment)) {
            return 0;
        }
        V5QuerySet rootQuerySet = null;
        // 18 is used when the root is not a query set. Otherwise the query set's value is used.
        int maxColumnNameLength = 18;
        if (environment.getRoot().getType() == V5NodeTypeEnum.QUERYSET) {
            rootQuerySet = (V5QuerySet) environment.getRoot();
            maxColumnNameLength = rootQuerySet.getMaxColumnNameLength();
        }
        return maxColumnNameLength;
    }

    /**
     * This returns max supported length of Table name.
     *
     * @param environment
     * @return the maximum length, 0 when identifiers are shortened
     */
    public static int getMaxTableNameLength(PlanningEnvironment environment) {
        /*
         * Respect the governor of shortenIdentifierName, if it is true, return the length 0.
         */
        if (getShortenIdentifierName(environment)) {
            return 0;
        }
        V5QuerySet rootQuerySet = null;
        int maxTableNameLength = 18;
        if (environment.getRoot().getType() == V5NodeTypeEnum.QUERYSET) {
            rootQuerySet = (V5QuerySet) environment.getRoot();
            maxTableNameLength = rootQuerySet.getMaxTableNameLength();
        }
        return maxTableNameLength;
    }

    public static Governors.LocalCachePolicy getLocalCachePolicyFromGovernors(IPlanningEnvironment environment,
            IXQEQueryNode node) {
        // node governors first, then the governors of the execution environment, then the default
        Governors governor = node.getGovernors();
        if (governor != null) {
            return governor.getLocalCachePolicy();
        }
        ExecutionEnvironment execEnv = ((ExecutionEnvironment) environment.getExecutionEnvironment());
        if (execEnv != null) {
            governor = execEnv.getGovernors();
            if (governor != null) {
                return governor.getLocalCachePolicy();
            }
        }
        return Governors.LocalCachePolicy.LOWEST_SUMMARY_SUBQUERY;
    }

    public static long getDataCacheExpiryFromGovernors(IPlanningEnvironment environment, IXQEQueryNode inputQuery) {
        // node governors first, then the governors of the execution environment, then the default
        Governors governor = inputQuery.getGovernors();
        if (governor != null) {
            return governor.getDataCacheEffectiveExpiry(environment);
        }
        ExecutionEnvironment execEnv = ((ExecutionEnvironment) environment.getExecutionEnvironment());
        if (execEnv != null) {
            governor = execEnv.getGovernors();
            if (governor != null) {
                return governor.getDataCacheEffectiveExpiry(environment);
            }
        }
        // defaults to 0
        return 0;
    }

    public static Governors.DataCacheUsePolicy getDataCacheUsePolicyFromGovernors(IPlanningEnvironment environment,
            IXQEQueryNode inputQuery) {
        // node governors first, then the governors of the execution environment, then the default
        Governors governor = inputQuery.getGovernors();
        if (governor != null) {
            return governor.getDataCacheUsePolicy();
        }
        ExecutionEnvironment execEnv = ((ExecutionEnvironment) environment.getExecutionEnvironment());
        if (execEnv != null) {
            governor = execEnv.getGovernors();
            if (governor != null) {
                return governor.getDataCacheUsePolicy();
            }
        }
        // defaults to USE_IT
        return Governors.DataCacheUsePolicy.USE_IT;
    }

    public static boolean isDataCacheExpiryEnabledFromGovernors(IPlanningEnvironment environment, IXQEQueryNode node) {
        // node governors first, then the governors of the execution environment, then the default
        Governors governor = node.getGovernors();
        if (governor != null) {
            return governor.isDataCacheExpiryEnabled();
        }
        ExecutionEnvironment execEnv = ((ExecutionEnvironment) environment.getExecutionEnvironment());
        if (execEnv != null) {
            governor = execEnv.getGovernors();
            if (governor != null) {
                return governor.isDataCacheExpiryEnabled();
            }
        }
        return false;
    }

    /**
     * Checks in order. First, a shortcut used to reach the query subject and that has real joins.
     * Next, any other shortcut to the same target that has joins. Last, the query subject's own
     * joins. The first match sets the flag.
     */
    public static void setQuerySubjectInvolvedInJoins(RQPJoinInfo joinInfo, IQuerySubject querySubject) {
        // First test if the QS is accessed via a shortcut that has joins.
        // All shortcuts to a given querysubject are treated as equivalent if one of them has joins.
        IMetadata metadata = querySubject;
        if (querySubject instanceof IAccessedViaShortcut) {
            IAccessedViaShortcut asc = (IAccessedViaShortcut) querySubject;
            if (asc.isAccessedViaShortcut()) {
                IShortcut shortcut = asc.getShortcut();
                if (RQPUtilities.querySubjectIsPartOfRepositoryJoins(joinInfo.getJoinsForQuerySubject(shortcut))) {
                    querySubject.setInvolvedInJoins(true);
                    return;
                }
                metadata = shortcut;
            }
        }
        if (joinInfo.otherShortcutsToSameTargetHaveJoins(metadata)) {
            querySubject.setInvolvedInJoins(true);
            return;
        }
        if (RQPUtilities.querySubjectIsPartOfRepositoryJoins(joinInfo.getJoinsForQuerySubject(querySubject))) {
            querySubject.setInvolvedInJoins(true);
            return;
        }

        // always set, so that a value from a previous round is cleared
        querySubject.setInvolvedInJoins(false);
    }

    public static IXQEQueryNode[] getV5BoundIdentifiersFromRelationshipExpression(IRelationship relationship,
            PlanningEnvironment environment) {

        IXQEQueryNode boundRelationshipExpression = getV5BoundRelationshipExpression(relationship, environment);
        if (boundRelationshipExpression == null) {
            return null;
        }
        return boundRelationshipExpression.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
    }

    public static IXQEQueryNode getV5BoundRelationshipExpression(IRelationship relationship,
            PlanningEnvironment environment) {

        IXQEQueryNode node = createV5ValueExpression(relationship, environment, null);
        if (node != null) {
            return bindV5MultiPartIdentifierToModel(node, environment);
        } else {
            return null;
        }
    }

    /*
     * binds the V5MultiPartIdentifiers under the node to the model.
     */
    public static IXQEQueryNode bindV5MultiPartIdentifierToModel(IXQEQueryNode node, PlanningEnvironment environment) {
        // The counter array is handed to the transformation as a shared mutable int.
        int[] counter = { 1 };
        Transformation transformation = new BindV5MultiPartIdentifierToModel(counter);
        // Identifiers are bound in document order. Only those that pass the query condition are
        // changed.
        List<IXQEQueryNode> allV5NodesToBind = node.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER,
                true);
        for (IXQEQueryNode v5Node : allV5NodesToBind) {

            if (transformation.passesQueryCondition(v5Node, environment)) {
                transformation.apply(v5Node, environment);
            }

        }
        return node;
    }

    public static String getExpressionName(IXQEQueryNode item) {
        V5BoundModelIdentifier bId = (V5BoundModelIdentifier) item
                .getFirstDescendantOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
        if (bId != null) {
            String[] parts = null;
            try {
                // Returns the third name part of the first bound identifier, for example "col"
                // from [NS].[QS].[col]. Without one, it returns "ID".
                parts = UniqueNameParser.parse(bId.getIdentifier(), -1);
            } catch (UniqueNameParserException e) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_ParsingException, e, bId.getIdentifier());
            }
            if (parts != null && parts.length >= THREE) {
                return parts[2];
            }
        }
        return "ID";

    }

    public static String buildIdentifier(String firstPart, String secondPart) {
        StringBuilder identifier = new StringBuilder();
        identifier.append('[');
        identifier.append(RQPNameGenerator.makeValidSqlIdentifier(firstPart));
        identifier.append(CLOSE_OPEN_SQUARE_BRACKET);
        identifier.append(RQPNameGenerator.makeValidSqlIdentifier(secondPart));
        identifier.append(']');
        return identifier.toString();
    }

    /**
     * Collect the ancestor query item folders of multiset type, outermost first.
     */
    public static List<IMetadata> getListOfMultisetItems(IMetadata metadata) {
        List<IMetadata> listOfMultisetItems = new ArrayList<IMetadata>();
        IMetadata parent = metadata.getParentObject();
        // Stops at the first ancestor that is not a query item folder. The list is reversed so the
        // outermost multiset comes first.
        while (parent != null && parent instanceof IQueryItemFolder) {
            IDataType dataType = parent.getDataType();
            if (dataType != null) {
                if (dataType.equals(MultisetType.MULTISETTYPE)) {
                    listOfMultisetItems.add(parent);
                }
            }
            parent = parent.getParentObject();
        }
        Collections.reverse(listOfMultisetItems);
        return listOfMultisetItems;
    }

    /**
     * A TreeSet iterates in sorted order, so {"b", "a"} gives "a, b". An empty set gives "".
     */
    public static String getNameListFromSetOfString(TreeSet<String> names) {
        StringBuilder sb = new StringBuilder();
        String delimeter = ", ";
        Iterator<String> iter = names.iterator();
        boolean isTopElement = true;
        while (iter.hasNext()) {
            if (!isTopElement)
                sb.append(delimeter);
            else
                isTopElement = false;
            sb.append(iter.next());
        }
        return sb.toString();
    }

    /**
     * Takes a value and dType and attempts to promote the datatype to a data type that can house the value.
     *
     * @param value
     * @param dType
     * @return the promoted data type, the original one if no promotion is needed or possible, null if dType is null
     *         and the value is not empty
     */
    public static IDataType promoteDataType(IDataType dType, String value) {
        IDataType dataType = dType; // incase we can't promote

        // A null or empty value never triggers a promotion. The input type is returned unchanged,
        // even when it is null.
        if (value == null || value.compareTo("") == 0) {
            return dataType;
        }

        if (dType == null)
            return null;

        // Each numeric case first tries the value in the current type and returns that type if it
        // fits. On a conversion failure it widens the type and falls through to try the wider one.
        // A type already wider than a case label skips straight to the later cases.
        switch (dataType.getCCLTypeCode()) {
            case DataTypeCode.CCLDTYPEINT16:
                try {
                    // check to see if a promotion is really necessary
                    Value dataValue = (Value) dataType.createValue();
                    dataValue.set(value);
                    return dataType;
                } catch (ValueConversionException e) {
                    // else let's promote to integer
                    dataType = DataTypeFactory.getIntegerType();
                }
                // fall through
            case DataTypeCode.CCLDTYPEINT32:
                try {
                    // check to see if a promotion is really necessary
                    Value dataValue = (Value) dataType.createValue();
                    dataValue.set(value);
                    return dataType;
                } catch (ValueConversionException e) {
                    // else let's promote to long
                    dataType = DataTypeFactory.getLongType();
                }
                // fall through
            case DataTypeCode.CCLDTYPEINT64:
                try {
                    // check to see if a promotion is really necessary
                    Value dataValue = (Value) dataType.createValue();
                    dataValue.set(value);
                    return dataType;
                } catch (ValueConversionException e) {
                    // the value does not fit, try a decimal or double below
                }
                // fall through
            case DataTypeCode.CCLDTYPEDECIMAL:
                try {
                    // check to see if a promotion is really necessary
                    Value dataValue1 = (Value) dataType.createValue();
                    dataValue1.set(value);
                    // if we get here
                } catch (ValueConversionException e) {
                    // Exponent notation such as "1.5E10" cannot be held by a fixed-point decimal,
                    // so it goes to double.
                    if (value.contains(RQPUtilities.UPPER_CASE_E) || value.contains(RQPUtilities.LOWER_CASE_E)) {
                        dataType = DataTypeFactory.getDoubleType();
                    } else {
                        // let's try decimal
                        Matcher match = RQPUtilities.PATTERN_FIXED_POINT.matcher(value);
                        if (match.matches()) {
                            // Example: "-123.45" splits into "-123" and "45". With the sign
                            // removed this gives scale 2 and precision 3 + 2 = 5. "+.5" leaves an
                            // empty integer part, so precision is 1 and scale is 1. "12." splits
                            // to just "12" because String.split drops trailing empty strings, so
                            // scale is 0 and precision is 2.
                            final String[] parts = value.split(RQPUtilities.SPLIT_CHARACTER);
                            // Signs are blanked out and trimmed so that they do not count toward
                            // the precision.
                            parts[0] = parts[0].replace('-', ' ');
                            parts[0] = parts[0].replace('+', ' ').trim();
                            int scale = 0;
                            int precision = 0;
                            if (parts.length > 1) {
                                scale = parts[1].length();
                            }
                            precision = parts[0].length() + scale;
                            dataType = DataTypeFactory.getDecimalType(precision, scale);
                        }
                    }
                }
                return dataType;
            // Text types that cannot hold the value are widened to a type sized to the value, for
            // example a 12-character value gives varchar(12).
            case DataTypeCode.CCLDTYPEEXTERNALBUFFER:
                try {
                    Value dataValue = (Value) dataType.createValue();
                    dataValue.set(value);
                    return dataType;
                } catch (ValueConversionException e) {
                    // promote to a varchar of the value's length
                    dataType = DataTypeFactory.getVarcharType(value.length());
                    return dataType;
                }
            case DataTypeCode.CCLDTYPENCHAR:
                try {
                    Value dataValue = (Value) dataType.createValue();
                    dataValue.set(value);
                    return dataType;
                } catch (ValueConversionException e) {
                    // promote to an nchar of the value's length
                    dataType = DataTypeFactory.getNCharType(value.length());
                    return dataType;
                }
            case DataTypeCode.CCLDTYPENVARCHAR:
                try {
                    Value dataValue = (Value) dataType.createValue();
                    dataValue.set(value);
                    return dataType;
                } catch (ValueConversionException e) {
                    // promote to an nvarchar of the value's length
                    dataType = DataTypeFactory.getNVarcharType(value.length());
                    return dataType;
                }
            default:
                dataType = dType;
                return dataType;
        }
    }

    /**
     * Accepts an optional sign followed by digits with an optional fraction, or by a bare
     * fraction, so "-12", "3.", "+.5" and "0.25" match but "1e5" and "." do not.
     */
    static final Pattern PATTERN_FIXED_POINT = Pattern.compile("(-|\\+)?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");

    /**
     * Build a V5Cast node with V5CastTarget child node.
     * @param environment
     * @param exprNode - the expression to be casted to dataType
     * @param dataType - target data type
     * @return the cast node
     */
    public static IXQEQueryNode buildCastNode(IPlanningEnvironment environment, IXQEQueryNode exprNode, IDataType dataType) {
        IXQENodeFactory factory = environment.getNodeFactory();
        // Text and decimal targets without a usable precision (-1 or 0) are cast with precision 1
        // and scale 0.
        if ((dataType.isTextType() || dataType.isDecimal()) && (dataType.getPrecision() == -1 || dataType.getPrecision() == 0)) {
            dataType = DataTypeFactory.getDataType(dataType.getCCLTypeCode(), 1, 0);
        }
        IXQEQueryNode castNode = factory.createNode(V5ExpNodeTypeEnum.V5_EXP_CAST_FCN);
        V5CastTarget dType = (V5CastTarget)factory.createNode(V5ExpNodeTypeEnum.V5_EXP_CASTTARGET);
        dType.setDataType(dataType.getBaseDataType());
        // insertParent runs first so the expression is the first child of the cast and the target
        // is the second.
        exprNode.insertParent(castNode);
        castNode.addChild(dType);
        return castNode;
    }

    /*
     * binds and unwinds the model identifiers until nothing is left to unwind.
     */
    public static void unwindAndBindModelIdentifiers(PlanningEnvironment environment, IXQEQueryNode node) {
        while (true) {
            // 1) bind to the model
            bindV5MultiPartIdentifierToModel(node, environment);
            // 2) unwind bound identifiers
            boolean unwound = unwindBoundV5MultiPartIdentifiers(node, environment);
            if (!unwound) {
                break;
            }
        }
    }

    private static boolean unwindBoundV5MultiPartIdentifiers(IXQEQueryNode node, PlanningEnvironment environment) {
        int[] counter = { 1 };
        Transformation transformation = new UnwindV5BoundModelId(counter);
        boolean unwound = false;

        IXQEQueryNode[] allV5NodesToBind = node.getDescendantsOfTypes(new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER, V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER }, true);
        for (IXQEQueryNode v5Node : allV5NodesToBind) {

            if (transformation.passesNodeCondition(v5Node, environment)) {
                unwound = true;
                transformation.apply(v5Node, environment);
            }
        }
        return unwound;
    }

    public static String getExpressionString(IXQEQueryNode expr) {
        StringBuilder sb = new StringBuilder();
        expr.writeFormattedText(sb);
        String expression = sb.toString();
        return expression;
    }

    /**
     * Gets the RQPQuery associated with the V5Query
     *
     * @param v5QueryName
     * @param environment
     * @return the RQPQuery, or null
     */
    public static RQPQuery getRQPQueryForV5Query(String v5QueryName, PlanningEnvironment environment) {
        IXQEQueryNode rootNode = environment.getRoot();
        // Only a query set root is searched. The RQPQuery must reference the very same V5Query
        // object.
        if (rootNode.getType() == V5NodeTypeEnum.QUERYSET) {
            V5QuerySet queryset = (V5QuerySet) rootNode;
            V5Query v5Query = queryset.getV5Query(v5QueryName);
            if (v5Query != null) {
                // Get all RQPQueries in the RQP tree
                IXQEQueryNode[] rqpQueries = rootNode.getDescendantsOfType(RQPNodeTypeEnum.RQPQUERY, false);
                // Find the RQPQuery associated with the V5Query
                for (IXQEQueryNode rqpQueryNode : rqpQueries) {
                    RQPQuery rqpQuery = (RQPQuery) rqpQueryNode;
                    if (rqpQuery.getRefV5Query() == v5Query) {
                        return rqpQuery;
                    }
                }

            }
        }
        return null;
    }

    /**
     * Check if a RQPQuery has distinct aggregation in the projection
     *
     * @param query
     * @return true if a distinct aggregate is found
     */
    public static boolean hasDistinctAggregateInProjection(RQPQuery query) {
        RQPProjectionList projList = query.getProjectionList();
        if (projList == null)
            return false;
        // Only the projection list is examined, not the rest of the query.
        for (IXQEQueryNode a : projList.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false)) {
            V5ValueSummaryFunction aggr = (V5ValueSummaryFunction) a;
            if (aggr.getDistinct()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unwinds the given node under a temporary node, which is detached at the end of the method
     *
     * @param environment
     * @param toUnwind
     * @param v5Query
     */
    public static void unwindAndBindModelIdentifiers(PlanningEnvironment environment, IXQEQueryNode toUnwind,
            V5Query v5Query) {
        // The expression is placed under a temporary node inside v5Query so that ancestor lookups
        // find a V5Query during binding. It is detached again afterwards, so v5Query is left as it
        // was.
        RQPTNode tempExprNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
        v5Query.addChild(tempExprNode); // gives the expression a V5Query ancestor
        tempExprNode.addChild(toUnwind);
        RQPUtilities.unwindAndBindModelIdentifiers(environment, tempExprNode);
        tempExprNode.detachChildren();
        tempExprNode.detach();

    }

    public static MoserQuerySubject getMinimizedQS(PlanningEnvironment environment, V5BoundModelIdentifier v5BoundID) {
        IQuerySubject remappedQS = null;
        V5Query rootQRDV5Query = RQPNode.getV5Query(v5BoundID);
        if (rootQRDV5Query == null) {
            return null;
        }
        // The minimized map is keyed by connection ID. A query subject reached through a shortcut
        // is looked up by the shortcut's ID.
        @SuppressWarnings("unchecked")
        Map<String, IQuerySubject> asViewMap = (Map<String, IQuerySubject>) rootQRDV5Query
                .getPropertyValue("minimizedQSMap");
        if (asViewMap == null) {
            return null;
        }
        IMetadata qs = v5BoundID.getQuerySubject();
        if (qs instanceof IAccessedViaShortcut) {
            if (((IAccessedViaShortcut) qs).isAccessedViaShortcut()) {
                qs = ((IAccessedViaShortcut) qs).getShortcut();
            }
        }
        remappedQS = asViewMap.get(environment.getMetadataConnection().getID(qs));

        MoserQuerySubject minimizedQS = (MoserQuerySubject) remappedQS;
        return minimizedQS;
    }

    public static IXQEQueryNode createQueryItemInMiniQS(PlanningEnvironment environment, IXQEQueryNode expr,
            V5BoundModelIdentifier v5BoundID, MoserQuerySubject miniQS) {
        V5BoundModelIdentifier bmID;
        String expression = null;
        // A bound model identifier is recreated from its query subject, or from the shortcut used
        // to reach it, plus the item name. Any other expression uses its formatted text.
        if (expr.getNodeType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
            bmID = (V5BoundModelIdentifier) expr;
            IMetadata md = bmID.getMetadata();
            IMetadata qs = getQSOrShortcut(md);
            expression = UniqueNameGenerator.appendUniqueName(qs.getV5UniqueName(), md.getName());
        }

        if (expression == null) {
            StringBuilder sb = new StringBuilder();
            expr.writeFormattedText(sb);
            expression = sb.toString();
        }

        // Metadata other than a query item or calculation uses aggregate "none" and usage
        // "identifier".
        String aggregate = "none";
        String usage = "identifier";
        IMetadata md = v5BoundID.getMetadata();
        if (md instanceof IQueryItem) {
            usage = ((IQueryItem) md).getUsage();
            aggregate = ((IQueryItem) md).getRegularAggregate();
        } else if (md instanceof ICalculation) {
            usage = ((ICalculation) md).getUsage();
            aggregate = ((ICalculation) md).getRegularAggregate();
        }
        IQueryItem qi = miniQS.getOrCreateQueryItem(aggregate, usage, expression, expr, v5BoundID.getColumnName());

        V5BoundModelIdentifier boundIDToRemappedQS = (V5BoundModelIdentifier) environment.getNodeFactory().createNode(
                V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER);
        boundIDToRemappedQS.setMetadata(qi);
        boundIDToRemappedQS.setIdentifier(qi.getV5UniqueName());
        return boundIDToRemappedQS;
    }

    /**
     * Returns null for anything other than a query item. Prefers the shortcut through which the
     * query subject is reached.
     */
    public static IMetadata getQSOrShortcut(IMetadata md) {
        IMetadata qs = null;
        if (md instanceof IQueryItem) {
            qs = ((IQueryItem) md).getQuerySubject();
        }
        if (qs instanceof IAccessedViaShortcut) {
            if (((IAccessedViaShortcut)qs).isAccessedViaShortcut()) {
                qs = ((IAccessedViaShortcut)qs).getShortcut();
            }
        }
        return qs;
    }

    /**
     * Prefixes the model item with the package alias of its connection, in case of multi-packages
     *
     * @param execEnv - excecution context
     * @param modelItem - to be normalized to package alias
     * @return the trimmed model item, prefixed with the alias if there is one
     */
    public static String getTrimmedModelItemWithAlias(IExecutionEnvironment execEnv, String modelItem) {
        String trimmedModelItem = modelItem.toString().trim();

        if (execEnv instanceof ExecutionEnvironment
                && ((ExecutionEnvironment) execEnv).getMetadataConnection() instanceof MoserMetadataConnection) {
            MoserMetadataConnection mdConn = (MoserMetadataConnection) ((ExecutionEnvironment) execEnv)
                    .getMetadataConnection();

            IMetadata md = mdConn.bindMetadataReference(trimmedModelItem);

            MetadataConnection mdMC = md.getConnection();
            if (mdMC != null) {
                String alias = mdConn.getAliasMFWMetadataConnection(mdMC);
                // A four-part name whose first part is already the alias is returned unchanged.
                // Otherwise the alias is prefixed as "alias.".
                if (alias != null) {
                    String[] nameParts = UniqueNameParser.parseNoThrow(trimmedModelItem);
                    if (nameParts.length == 4 && alias.equals(nameParts[0])) {
                        return trimmedModelItem;
                    }
                    trimmedModelItem = alias + "." + trimmedModelItem; //$NON-NLS-1$
                }
            }
        }

        return trimmedModelItem;
    }

    public static boolean exprInOLAPContext(IXQEQueryNode expr) {
        IXQEQueryNode currExpr = expr;
        // The walk stops at the enclosing data item, so OLAP constructs above it are not
        // considered.
        while (currExpr != null && (currExpr.getType() != V5NodeTypeEnum.DATAITEM)) {
            if (currExpr instanceof V5QueryNode && ((V5QueryNode) currExpr).isOLAPConstruct()) {
                return true;
            } else {
                currExpr = currExpr.getParent();
            }
        }
        return false;
    }

    /**
     * This function will tell if a given RQPDataItemRef references a data item that is a measure.
     *
     * The following things are checked to determine if a data item is a measure. 1) We retrieve the RQPDataItem node
     * that is being referenced by the RQPDataItemRef parameter. 2) is RQPDataItem expression a V5BoundModelIdentifier
     * that has Fact Usage. 3) does the RQPDataItemRef have a parent node that is a summary function. 4) is the closest
     * of the checked ancestors of the dataItemRef node a summary function.
     *
     * If any of these things are true, then we know that the node is ultimately referencing a measure.
     *
     * @param dataItemRef
     * @return true if the referenced item is a measure
     */
    public static boolean dataItemReferencesAMeasure(RQPDataItemRef dataItemRef) {
        // A measure is assumed in three cases: the referenced expression is a fact-usage bound
        // identifier, the direct parent is a summary function, or the nearest of the listed
        // expression ancestors is one. Some listed ancestor must exist.
        RQPDataItem dataItem = dataItemRef.getReferencedItem();
        IXQEQueryNode expression = dataItem.getExpression();
        if ((expression instanceof V5BoundModelIdentifier) && (((V5BoundModelIdentifier) expression).isFactUsage())) {
            return true;
        }

        // Checking to see if the dataItemRef node has a parent that is a
        // summary function
        int parentNodeType = dataItemRef.getParent().getType();
        if (parentNodeType == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN
                || parentNodeType == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN
                || parentNodeType == V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN
                || parentNodeType == SQLNodeTypeEnum.SQLAGGREGATE) {
            return true;
        }

        int[] ancestorTypes = { V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN, V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN, SQLNodeTypeEnum.SQLAGGREGATE, V5ExpNodeTypeEnum.V5_EXP_CASE_EXP, V5ExpNodeTypeEnum.V5_EXP_IN_EXP, V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP, V5ExpNodeTypeEnum.V5_EXP_BETWEEN_EXP, V5ExpNodeTypeEnum.V5_EXP_LIKE_EXP, V5ExpNodeTypeEnum.V5_EXP_STARTSWITH_EXP,
                V5ExpNodeTypeEnum.V5_EXP_ENDSWITH_EXP, V5ExpNodeTypeEnum.V5_EXP_CONTAINS_EXP, V5ExpNodeTypeEnum.V5_EXP_INRANGE_EXP, V5ExpNodeTypeEnum.V5_EXP_ISMISSING_EXP, V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP, RQPNodeTypeEnum.RQPDATAITEM };
        IXQEQueryNode ancestor = dataItemRef.getAncestorOfTypes(ancestorTypes);
        // Checking to see if the closest of these ancestors is a summary function
        int nodeType = ancestor.getType();
        if (nodeType == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN || nodeType == V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN
                || nodeType == V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN || nodeType == SQLNodeTypeEnum.SQLAGGREGATE) {
            return true;
        }

        return false;
    }

    public static List<IXQEQueryNode> getAllV5BoundReferences(IXQEQueryNode expr) {
        List<IXQEQueryNode> refs = new ArrayList<IXQEQueryNode>();
        getAllV5BoundReferencesRecursive(expr, refs);
        return refs;
    }

    /**
     * Bound IDs are collected in document order, then each RQP data item ref's referenced
     * expression is followed recursively. A reference cycle would not end.
     */
    private static void getAllV5BoundReferencesRecursive(IXQEQueryNode expr, List<IXQEQueryNode> ids) {
        // get all bound IDs (not any descendents off bound IDs)
        ids.addAll(expr.getDescendantsOfTypeOrdered(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true));

        // get all rqp data item refs
        IXQEQueryNode[] refs = expr.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);
        if (refs != null && refs.length > 0) {
            for (IXQEQueryNode r : refs) {
                RQPDataItemRef ref = (RQPDataItemRef) r;
                RQPUtilities.getAllV5BoundReferencesRecursive(ref.getReferencedItem().getExpression(), ids);
            }
        }
    }

    /**
     * Get all unwound QS that contributed to the expression
     *
     * @param environment
     * @param expression
     * @param rqpQuery
     * @return the query subjects of the unwound expression
     */
    public static Set<IMetadata> getUnwoundQSInExpression(PlanningEnvironment environment, String expression,
            RQPQuery rqpQuery) {
        IXQEQueryNode itemExpr = RQPUtilities.createV5ValueExpression(expression, environment, null);

        return getUnwoundQSInExpression(environment, rqpQuery, itemExpr);
    }

    /**
     * Get all unwound QS that contributed to the expression
     *
     * The expression is put under a temporary node under rqpQuery while it is unwound.
     *
     * @param environment
     * @param rqpQuery
     * @param expr
     * @return the query subjects of the unwound expression
     */
    public static Set<IMetadata> getUnwoundQSInExpression(PlanningEnvironment environment, RQPQuery rqpQuery,
            IXQEQueryNode expr) {
        Set<IMetadata> unwoundQS = new HashSet<IMetadata>();

        // The temporary node gives the expression an RQPQuery ancestor while it is unwound. The
        // finally block removes it even if unwinding throws, so rqpQuery is left as it was.
        RQPTNode tempExprNode = (RQPTNode) environment.getNodeFactory().createNode(RQPNodeTypeEnum.RQPTNODE);
        rqpQuery.addChild(tempExprNode);

        try {

            tempExprNode.addChild(expr);
            RQPUtilities.unwindAndBindMultiPartIdentifiersInExpression(environment, tempExprNode);

            // Each query subject is collected once, because the result is a set.
            for (IXQEQueryNode bmID : tempExprNode.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true)) {
                V5BoundModelIdentifier boundID = (V5BoundModelIdentifier) bmID;
                IQuerySubject qs = boundID.getQuerySubject();
                // some unwound items can have no query subject
                if (qs != null) {
                    unwoundQS.add(qs);
                }
            }

        } finally {
            tempExprNode.detachChildren();
            tempExprNode.detach();
        }

        return unwoundQS;
    }

    /**
     * Binds the V5MultiPartIdentifiers to the model and unwinds them until nothing is left to unwind.
     *
     * @param environment
     * @param node
     */
    private static void unwindAndBindMultiPartIdentifiersInExpression(PlanningEnvironment environment, IXQEQueryNode node) {
        // Binds first and then repeats while the unwinding pass changed something, as in
        // unwindAndBindModelIdentifiers, but with the RQP unwinding transformation.
        do {

            RQPUtilities.bindV5MultiPartIdentifierToModel(node, environment);

        } while (unwindV5MultipartIdentifiersInExpression(node, environment));

    }

    /**
     * Unwinds the bound identifiers under the node.
     *
     * @param node
     * @param environment
     * @return true if anything was unwound
     */
    private static boolean unwindV5MultipartIdentifiersInExpression(IXQEQueryNode node, PlanningEnvironment environment) {
        int[] counter = { 1 };
        UnwindV5BoundMultipartIdentifier transformation = new UnwindV5BoundMultipartIdentifier(counter);
        boolean unwound = false;
        IXQEQueryNode[] allV5NodesToBind = node.getDescendantsOfTypes(new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER, V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER }, true);

        for (IXQEQueryNode v5Node : allV5NodesToBind) {
            if (transformation.passesNodeCondition(v5Node, environment)) {
                unwound = true;
                transformation.apply(v5Node, environment);
            }
        }
        return unwound;
    }
}
