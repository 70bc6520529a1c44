/*
 * Static helpers for planning DMR queries, used from several points in query planning. The main
 * path builds a CubeWrapper from the model metadata that a V5 query refers to, or from a whole
 * model. It adds a dimension for every referenced item, then handles measures with aggregate
 * rules, then sets a default measure, and for a query it binds the cube to an MDX_FROM_CUBE node
 * under the query's source. Other helpers walk query trees to find the owning V5Query, native SQL
 * nodes or DMR markers, and map between DMR runtime objects, wrapper objects and model metadata.
 * The rest build V5 filter expressions for members by business key, pick formats, and set
 * local-cache governors for each subquery type. The class holds no state of its own; the methods
 * change the CubeWrapper, Governors or nodes they are given, or add nags to the execution
 * environment.
 */
package com.norbevia.xqe.transformation.dmr;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.ma.MANodeTypeEnum;
import com.norbevia.xqe.ast.olap.MDXFromCube;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RMQueryItem;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5.query.V5Query;
import com.norbevia.xqe.ast.v5.query.V5Source;
import com.norbevia.xqe.ast.v5Exp.AbstractV5BooleanExpression;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5BoundToMetadata;
import com.norbevia.xqe.ast.v5Exp.V5ComparisonExpression;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5InExpression;
import com.norbevia.xqe.ast.v5Exp.V5IsNullExpression;
import com.norbevia.xqe.ast.v5Exp.V5LiteralValue;
import com.norbevia.xqe.ast.v5Exp.V5MultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.ast.v5Exp.V5TupleFunction;
import com.norbevia.xqe.ast.v5Exp.util.V5Builder;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.data.values.Value;
import com.norbevia.xqe.exception.IMessageKey;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.format.FormatId;
import com.norbevia.xqe.format.FormatService;
import com.norbevia.xqe.metadata.IAccessedViaShortcut;
import com.norbevia.xqe.metadata.IAggregateRule;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDbDimension;
import com.norbevia.xqe.metadata.IDbMeasureDimension;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMeasureDimension;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQueryItemOfDimension;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.IScopeRelationship;
import com.norbevia.xqe.metadata.IShortcut;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.metadata.wrapper.AbstractDimensionWrapper;
import com.norbevia.xqe.metadata.wrapper.CalculationWrapper;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.DimensionWrapper;
import com.norbevia.xqe.metadata.wrapper.FilterWrapper;
import com.norbevia.xqe.metadata.wrapper.HierarchyWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.metadata.wrapper.QueryItemWrapper;
import com.norbevia.xqe.metadata.wrapper.ScopeRelationshipWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.NagDMRSubquery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdx;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRDatasource;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRDimension;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMeasure;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.V5QueryOverTabularStream;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQuery;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.util.metadataContext.MetadataContext;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A helper class for utility functions to support the XQE DMR Planning package.
 */
public final class DMRUtilities {

    /**
     * Query name returned by SubqueryType.toString; isQueryDMR compares V5Query "name" properties
     * and dataset reference names against it exactly.
     */
    public static final String DMRQUERY_LOAD_LEVELS =
            "LoadLevels";

    public static final String DMRQUERY_LOAD_MEMBERS_PROPERTY =
            "LoadLevelMembersProperty";

    public static final String DMRQUERY_LOAD_MEMBER_CHILDREN =
            "LoadChildrenMember";

    public static final String DMRQUERY_FETCH_CELL_VALUES =
            "FetchCellValues";

    /**
     * Name for first/last aggregate cell fetches; isQueryDMR also treats it as a DMR marker.
     */
    public static final String DMRQUERY_FETCH_CELL_VALUES_FL_AGGR =
            "FetchCellValuesFLAggregates";

    /**
     * Fallback name from SubqueryType.toString; isQueryDMR matches it as a prefix, so "DMRQuery7"
     * counts while "XDMRQuery" does not.
     */
    public static final String DMR_QUERY =
            "DMRQuery";

    /**
     * Returned only for LOAD_NON_REUSABLE_CUBE; isQueryDMR does not test for it.
     */
    public static final String DMR_NON_REUSABLE_CUBE_LOADING_QUERY =
            "DMR non reusable cube loading query.";

    public static final String QUOTESIGN = "\"";

    public static final int MEMBER_INDEX = 3;

    public static final int QUERYITEM_INDEX = 4;

    /**
     * Number of members after which createINExpressionForMembers starts a new OR-ed IN clause; the
     * worked split is traced there.
     */
    private static final int IN_EXPR_SET_SIZE = 250;

    /**
     * Property key read from a measure in resolveFormatIdForMeasure to find an explicit format
     * string.
     */
    protected static final String FORMAT = "format";

    /**
     * Helper static class for keeping track of the different DMR sub query types
     * that are executed on the data sources.
     */
    public enum SubqueryType {
        /** Load Levels. */
        LOAD_LEVELS,
        /** Load Members Property. */
        LOAD_MEMBERS_PROPERTY,
        /** Load Members. */
        LOAD_MEMBER_CHILDREN,
        /** Fetch cell values. */
        FETCH_CELL_VALUES,
        /** Fetch First Last Aggregates. */
        FETCH_CELL_VALUES_FIRST_LAST_AGGREGATE,
        /** Pushdown filter. */
        PD_FILTER,
        /** Pushdown topcount. */
        PD_TOPCOUNT,
        /** Pushdown bottomcount. */
        PD_BOTTOMCOUNT,
        /** Pushdown head. */
        PD_HEAD,
        /** Pushdown tail. */
        PD_TAIL,
        /** Non-reusable cube. */
        LOAD_NON_REUSABLE_CUBE;

        /**
         * @param pdManager PushdownManager
         * @return SubqueryType Returns the SubqueryType associated with the top most
         * push down function name in the PushdownManager.
         */
        public static SubqueryType getPushdownSubqueryType(PushdownManager pdManager) {
            // Compared case-sensitively with exact names. "Aggregate" shares PD_FILTER with
            // "Filter", and a null or unrecognised top function name falls back to
            // FETCH_CELL_VALUES, so a manager with no pushdown is planned as a plain cell fetch.
            String functionName = pdManager.getTopPushdownFunctionName();
            if (functionName != null) {
                if (functionName.equals("Filter") 
                        || functionName.equals("Aggregate")) {
                    return PD_FILTER;
                } else if (functionName.equals("TopCount")) {
                    return PD_TOPCOUNT;
                } else if (functionName.equals("BottomCount")) {
                    return PD_BOTTOMCOUNT;
                } else if (functionName.equals("Head")) {
                    return PD_HEAD;
                } else if (functionName.equals("Tail")) {
                    return PD_TAIL;
                }
            }
            return FETCH_CELL_VALUES;
        }

        @Override
        public String toString() {
            // These strings become subquery and nag names. The pushdown constants return the MDX
            // function name, so a PD_FILTER chosen for "Aggregate" still reports "Filter". Every
            // constant has a case, so the default branch is reached only if a constant is added
            // without one.
            switch (this) {
            case LOAD_LEVELS:
                return DMRQUERY_LOAD_LEVELS;
            case LOAD_MEMBERS_PROPERTY:
                return DMRQUERY_LOAD_MEMBERS_PROPERTY;
            case LOAD_MEMBER_CHILDREN:
                return DMRQUERY_LOAD_MEMBER_CHILDREN;
            case FETCH_CELL_VALUES:
                return DMRQUERY_FETCH_CELL_VALUES;
            case FETCH_CELL_VALUES_FIRST_LAST_AGGREGATE:
                return DMRQUERY_FETCH_CELL_VALUES_FL_AGGR;
            case PD_FILTER:
                return "Filter";
            case PD_TOPCOUNT:
                return "TopCount";
            case PD_BOTTOMCOUNT:
                return "BottomCount";
            case PD_HEAD:
                return "Head";
            case PD_TAIL:
                return "Tail";
            case LOAD_NON_REUSABLE_CUBE:
                return DMR_NON_REUSABLE_CUBE_LOADING_QUERY;
            default:
                return DMR_QUERY;
            }
        }
    }

    /**
     * Builds one nag per dataset. It records the subquery type, the dataset name and the SQL that
     * the dataset reports, then adds the text of every XSql node found under the dataset before
     * handing the nag to the execution environment.
     */
    public static void addSQLNags(ExecutionEnvironment execution, RSAPIDataset dataset, SubqueryType aType) {
        NagDMRSubquery nag = new NagDMRSubquery();
        nag.setDMRSubQueryType(aType);
        nag.setActualQueryName(dataset.getName());
        nag.setNorbeviaSQL(dataset.getNorbeviaSQL());
    
        // The dataset is the search root. The cast to XSql holds because the search collects only
        // XSql instances, and texts are added in depth-first pre-order.
        for (IXQEQueryNode xSql : findNativeSqlNodes(dataset)) {
            nag.addNativeSQL(((XSql)xSql).getSqlText());
        }
        execution.addNag(nag);
    }

    /**
     * Finds and returns the NativeSQL nodes (XSql) for a dataset
     * @param root Root node of tree to search
     * @return List of native sql nodes, possibly empty
     */
    public static List<IXQEQueryNode> findNativeSqlNodes(IXQEQueryNode root) {
        // A fresh list is filled by the recursive helper; when nothing matches it comes back
        // empty, never null.
        List<IXQEQueryNode> nodeList = new ArrayList<IXQEQueryNode>();
        findNativeSqlNodes(root, nodeList);
        return nodeList;
    }

    /**
     * Recusive helper function to search the tree for the node type and add them to the node list.
     * @param aNode Root node of tree to search
     * @param nodeList
     */
    private static void findNativeSqlNodes(IXQEQueryNode aNode, List<IXQEQueryNode> nodeList) {
        // Pre-order: a node is added before its descendants, and the recursion still descends into
        // an XSql node, so nested XSql nodes are collected too.
        if (aNode instanceof XSql) {
            nodeList.add(aNode);
        }
        for (int i = 0; i < aNode.getNumberChildren(); i++) {
            findNativeSqlNodes(aNode.getChild(i), nodeList);
        }
    }

    /**
     * Returns the cube already bound under the query, or creates and attaches one only when create
     * is true; with create false and no cube present the result is null. The node must resolve
     * through findQuery to a V5Query that has a SOURCE child.
     */
    public static CubeWrapper findCubeWrapper(IXQEQueryNode xqeQueryNode, PlanningEnvironment environment, boolean create) {
        // Find the query
        V5Query query = findQuery(xqeQueryNode);
    
        // there will be one cube per query
        CubeWrapper cubeWrapper = null;
        // Only the first SOURCE child is examined, both here and when a new cube is attached.
        V5Source source = (V5Source) query.getChildrenOfType(V5NodeTypeEnum.SOURCE)[0];
        List<IXQEQueryNode> nodes = source.getDescendantsOfTypeOrdered(OLAPNodeTypeEnum.MDX_FROM_CUBE, false);
        if (nodes == null || nodes.size() == 0) {
            if (create) {
                cubeWrapper = createCubeWrapper(query, environment);
            }
        } else {
            // Only the first MDX_FROM_CUBE in document order counts. A cube bound there that is
            // not a CubeWrapper raises PLN_InvalidCubeWrapper instead of being replaced.
            MDXFromCube mdxFromCube = (MDXFromCube) nodes.get(0);
            if (!(mdxFromCube.getCube() instanceof CubeWrapper)) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_InvalidCubeWrapper);
            }
            cubeWrapper = (CubeWrapper) mdxFromCube.getCube();
    
        }
        return cubeWrapper;
    }

    public static V5Query findQuery(IXQEQueryNode xqeQueryNode) {
        // A V5Query node is its own query; other nodes climb to the nearest ancestor that is
        // either a dataset or a query.
        if (xqeQueryNode.getType() == V5NodeTypeEnum.QUERY) {
            return (V5Query) xqeQueryNode;
        }
    
        IXQEQueryNode ancestor = xqeQueryNode.getAncestorOfTypes(new int[] {RSAPINodeTypeEnum.DATASET, V5NodeTypeEnum.QUERY});
    
        // Null is returned only when the node has neither a query nor a dataset above it.
        if (ancestor == null) {
            return null;
        }
    
        if (ancestor.getType() == V5NodeTypeEnum.QUERY) {
            return (V5Query) ancestor;
        }
    
        // A dataset does not contain its query; it names it, and the name is resolved in the
        // enclosing QUERYSET rather than in the dataset's subtree.
        RSAPIDataset rsapiDataset = (RSAPIDataset) ancestor;
        String queryName = rsapiDataset.getRefQueryName();
    
        V5QuerySet queryset = (V5QuerySet) rsapiDataset.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    
        return queryset.getV5Query(queryName);
    }

    /**
     * Builds a cube over an entire model, not over one query. The model must expose exactly one
     * model data source; zero or several return null before anything is registered.
     */
    public static CubeWrapper createCubeWrapper(ExecutionEnvironment execEnv, String modelPath) {
        // Create new cube wrapper
        MetadataConnection metadataConnection = null;
        metadataConnection = MetadataService.getInstance().getConnection("MFW4J", modelPath, execEnv, true);
        List<IModelDataSource> dataSources = metadataConnection.getModelDataSources();
        if (dataSources == null || dataSources.size() != 1) {
            return null;
        }
        
        IModelDataSource modelDS = dataSources.get(0);
        String cmDataSourceName = modelDS.getCMDataSourceName();
    
        // Registers or fetches the runtime data source under the model name and CM data source
        // name so that later execution can reach it; the returned object is not kept here.
        execEnv.getOrAddDataSource(modelDS.getName(), cmDataSourceName, null, modelDS.getMetadataProperties());
    
        List<IMeasure> measuresWithAggregateRules = new ArrayList<IMeasure>();
    
        CubeWrapper cubeWrapper = new CubeWrapper(metadataConnection, new Governors());
        // The Governors object is new here, so suppression is set to NONE explicitly rather than
        // taken from any query.
        cubeWrapper.getGovernors().setSuppress(Governors.Suppress.NONE.name());
        IModelDataSource ds = dataSources.get(0);
    
        cubeWrapper.setDataSource(ds);
    
        List<IMetadata> allMetadata = metadataConnection.getEntities();
    
        for (IMetadata mfwMetadata : allMetadata) {
            // Every entity is entered in the connection's ID-to-metadata map inside this loop, so
            // the map covers all entities before any aggregate rule is processed below.
            metadataConnection.updateIDToMetadataReferenceMap(mfwMetadata.getID(), mfwMetadata);
    
            createCubeWrapperDimensions(cubeWrapper, metadataConnection, measuresWithAggregateRules, mfwMetadata);
        }
    
        // Process measures with custom aggregate rules to ensure all dimensions are added if needed
        for (IMeasure measure : measuresWithAggregateRules) {
            processMeasuresWithAggregateRules(measure, cubeWrapper, metadataConnection);
        }
    
        // Runs only after all dimensions, including measure dimensions and those added for
        // aggregate rules, are in the cube.
        cubeWrapper.setDefaultMeasure();
    
        return cubeWrapper;
    }

    /**
     * Builds a cube from a given set of dimensions only. Every dimension, measure dimensions
     * included, goes through createDimension; no aggregate rules are processed, no default measure
     * is set and no nags are issued.
     */
    public static CubeWrapper createCubeWrapper(Set<IDimension> dimensions, IModelDataSource ds, MetadataConnection metadataConnection, Governors governors) {
        CubeWrapper cubeWrapper = new CubeWrapper(metadataConnection, governors);
        cubeWrapper.setDataSource(ds);
    
        for (IDimension dim : dimensions) {
            createDimension(dim, cubeWrapper);
        }
    
        return cubeWrapper;
    }

    private static CubeWrapper createCubeWrapper(V5Query query, PlanningEnvironment environment) {

        // Create new cube wrapper
        IXQENodeFactory nodeFactory = environment.getNodeFactory();

        // The MDX_FROM_CUBE node is what a later findCubeWrapper looks for, so once it is attached
        // the same query reuses this cube instead of building another.
        MDXFromCube fromCube = (MDXFromCube) nodeFactory.createNode(OLAPNodeTypeEnum.MDX_FROM_CUBE);
        V5Source source = (V5Source) query.getChildrenOfType(V5NodeTypeEnum.SOURCE)[0];

        MetadataConnection connection = environment.getMetadataConnection();

        // The cube takes the query's own governors, unlike the whole-model variant, which creates
        // fresh ones.
        CubeWrapper cubeWrapper = new CubeWrapper(connection, query.getGovernors());

        // set TopN value on cube wrapper to be accessed later
        String topN = (String) query.getPropertyValue("topNRows");
        // topNRows is read as a String and copied only when present.
        if (topN != null) {
            cubeWrapper.setTopN(topN);
        }

        IModelDataSource ds = getDatasourcefromBoundToMetadta(query);

        // When no bound metadata leads to a model data source, for example a query over typed-in
        // SQL only, a new DMRDatasource is used so the cube still has a data source.
        if (ds == null) {
            ds = new DMRDatasource();
        }

        cubeWrapper.setDataSource(ds);
        // Dimensions come from every bound multipart identifier in the query, before the cube is
        // bound and attached.
        createCubeWrapperDimensions(query, cubeWrapper, connection);

        fromCube.bind(cubeWrapper);
        // Attaching under the first SOURCE child matches where findCubeWrapper searches.
        source.addChild(fromCube);

        return cubeWrapper;
    }

    /**
     * Resolves the model data source in three passes over bound member names, bound model
     * identifiers and parameters. First, any metadata inside a cube returns that cube's data
     * source. Next, any query item whose query subject lists data sources returns the first of
     * them. Last, the first data source of the connection of the last query subject seen is used.
     * Returns null when no node resolves.
     */
    private static IModelDataSource getDatasourcefromBoundToMetadta(V5Query query) {
    	// Scroll the tree to find a metadata identifier, all should return the same datasource (if not, we will get arbitrary one).
    	int [] types = {V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER, V5ExpNodeTypeEnum.V5_EXP_PARAMETER};
    	
    	IXQEQueryNode [] modelIdentifiers = query.getDescendantsOfTypes(types, false);
    	IQuerySubject aQuerySubject = null;
    	
    	if (modelIdentifiers != null) {
    		// first, looking for an ICube
    		for (IXQEQueryNode md : modelIdentifiers) {
            	if (md instanceof V5BoundToMetadata){
            		IMetadata metadata = ((V5BoundToMetadata) md).getMetadata();
            		ICube cube = MetadataUtil.getCube(metadata);
            		if (cube != null) {
            			return cube.getModelDataSource();
            		}
            	}
            }
    		// if we got here, continue going over the sources, returning the ones directly from a query subject, if found
    		for (IXQEQueryNode md : modelIdentifiers) {
            	if (md instanceof V5BoundToMetadata){
            		IMetadata metadata = ((V5BoundToMetadata) md).getMetadata();
            		if (metadata instanceof IQueryItem) {
            			IQuerySubject querySubject = ((IQueryItem)metadata).getQuerySubject();
            			// The subject is recorded even when it has no data sources, so after the
            			// loop it holds the last such subject in tree order for the fallback
            			// below.
            			aQuerySubject = querySubject;
            			List<IModelDataSource> datasources = querySubject.getDataSources();
            			if (datasources != null && (datasources.size() > 0)) {
            				return datasources.get(0);
            			}
            		}
            	}
            }
    		// if we got here, we have a query subject with no source - use the first data source of its connection
    		if (aQuerySubject != null) {
    			return aQuerySubject.getConnection().getModelDataSources().get(0);
    		}
    	}
        return null;
    }
    
    /**
     * Returns the capabilities of the data source of the first SQLQueryBlock found under the
     * query, or null when there is none.
     */
    private static IDataSourceCapabilities  getCapabilitiesFromTypedInSQL(V5Query query) {
    	// Scroll the tree to find the first typed-in SQL query block.
    	int [] types = {SQLNodeTypeEnum.SQLQUERYBLOCK};
    	
    	IXQEQueryNode [] modelIdentifiers = query.getDescendantsOfTypes(types, false);
    	
    	for (IXQEQueryNode md : modelIdentifiers) {
        	if (md instanceof SQLQueryBlock){
        		SQLQueryBlock queryBlock = (SQLQueryBlock)md;
 
        		return queryBlock.getDataSource().getCapabilities();
        	}
    	}
    	return null;
    }
    

    /**
     * Model metadata takes precedence. Typed-in SQL is consulted only when no model data source is
     * found, and the result is null when neither exists.
     */
    public static IDataSourceCapabilities getDatasourceCapabilities(V5Query v5Query, PlanningEnvironment environment) {
    	IModelDataSource dataSource = getDatasourcefromBoundToMetadta(v5Query);
    	if (dataSource == null) {
        	IDataSourceCapabilities capabilities = getCapabilitiesFromTypedInSQL(v5Query);
        	return capabilities;

        } else {
        	return getDatasourceCapabilities(dataSource, environment);
        }

    }

    /**
     * Goes through the request's execution environment, so asking for capabilities can register
     * the data source there as a side effect.
     */
    public static IDataSourceCapabilities getDatasourceCapabilities(IModelDataSource modelDatasource, PlanningEnvironment environment) {
		RequestEnvironment requestEnv = environment.getRequestEnvironment();
		ExecutionEnvironment execEnv = requestEnv.getExecutionEnvironment();
		IDataSource ds = execEnv.getOrAddDataSource(modelDatasource);
        return ds.getCapabilities();

    }
    
    private static void createCubeWrapperDimensions(V5Query query, CubeWrapper cubeWrapper, MetadataConnection connection) {
        // Collects every node in the bound multipart identifier category;
        // createCubeWrapperDimensionsNodes casts each one to V5BoundMultiPartIdentifier.
        List<IXQEQueryNode> nodes = query.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER, false);

        createCubeWrapperDimensionsNodes(nodes, cubeWrapper, connection);
    }
    
    /**
     * Adds a dimension for each node that is bound to non-null metadata, then handles measures
     * with aggregate rules, then sets the default measure. The nodes must all be
     * V5BoundMultiPartIdentifier, because the cast comes before the category check.
     */
    public static void createCubeWrapperDimensionsNodes(List<IXQEQueryNode> nodes, CubeWrapper cubeWrapper, MetadataConnection connection) {
        List<IMeasure> measuresWithAggregateRules = new ArrayList<IMeasure>();

        for (IXQEQueryNode node : nodes) {
            V5BoundMultiPartIdentifier v5BoundMultipartId = (V5BoundMultiPartIdentifier) node;
            if(!node.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_TO_METADATA)){
            	continue;
            }
            
            V5BoundToMetadata v5BoundToMetadata = (V5BoundToMetadata) v5BoundMultipartId;
            IMetadata mfwMetadata = v5BoundToMetadata.getMetadata();
            if(mfwMetadata==null){
            	continue;
            }
            
            String uniqueName = null;
            if (v5BoundToMetadata.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME) {
                uniqueName = v5BoundMultipartId.getNativeName();

                // Take the part of the native name before the link marker.
                int indexOf = uniqueName.indexOf("->");
                uniqueName = uniqueName.substring(0, indexOf);
            }
            else if (v5BoundToMetadata.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER) {

                // A parameter without a model identifier is skipped entirely and contributes no
                // dimension to the cube.
                uniqueName = ((V5Parameter) v5BoundToMetadata).getModelIdentifier();
                if (uniqueName == null) {  
                	// this is not a dependent query item parameter - skip it
                	continue;
                }
            }
            else {
                uniqueName = v5BoundMultipartId.getIdentifier();
            }
            // A measure referenced by several nodes is listed once per node. Handling it again
            // finds the existing dimension wrappers, and createDimension returns early.
            createCubeWrapperDimensions(cubeWrapper, connection, measuresWithAggregateRules, mfwMetadata);
        }

        // Process measures with custom aggregate rules to ensure all dimensions are added if needed
        for (IMeasure measure : measuresWithAggregateRules) {
            // Rules are handled only after every node has added its dimensions, so the hierarchies
            // each DimensionWrapper reports are read once all nodes are in.
            processMeasuresWithAggregateRules(measure, cubeWrapper, connection);
        }

        cubeWrapper.setDefaultMeasure();
    }

    private static void createCubeWrapperDimensions(CubeWrapper cubeWrapper, MetadataConnection connection, List<IMeasure> measuresWithAggregateRules, IMetadata mfwMetadata) {
        IDimension dim = null;
        // Maps each kind of metadata to the dimension it belongs to. Measures dimensions and
        // measures are added to the cube directly; everything else goes through createDimension
        // for namespace and shortcut handling. Object types without a case add nothing and issue
        // no nags.
        switch (mfwMetadata.getObjectType()) {
        case DIMENSION:
            dim = (IDimension) mfwMetadata;
            // A measures dimension bypasses createDimension, so the namespace and shortcut
            // handling there is not applied to it.
            if (dim.isMeasuresDimension()) {
                cubeWrapper.addDimension(dim);
            }
            else {
                createDimension(dim, cubeWrapper);
            }
            break;
        case HIERARCHY:
            IHierarchy hierarchy = (IHierarchy) mfwMetadata;
            dim = hierarchy.getDimension();
            createDimension(dim, cubeWrapper);
            break;
        case LEVEL:
            ILevel level = (ILevel) mfwMetadata;
            dim = level.getDimension();
            createDimension(dim, cubeWrapper);
            break;
        case MEMBER:

            IMember member = (IMember) mfwMetadata;
            // member can be a measure; then it is handled like a measure
            if (!member.isMeasure()) {
                // Non-measure members use their level's dimension and break here; measure members
                // fall through and must also implement IMeasure for the cast below.
                dim = member.getLevel().getDimension();
                createDimension(dim, cubeWrapper);
                break;
            }
            // fall through
        case MEASURE:
            IMeasure measure = (IMeasure) mfwMetadata;
            dim = measure.getDimension();
            cubeWrapper.addDimension(dim);
            // Compared by identity: the target dimension is added as a second dimension only when
            // it is a different object from the measure's own dimension.
            IDimension targetDim = MetadataUtil.getTargetDim(dim);
            if (targetDim != dim) {
                cubeWrapper.addDimension(targetDim);
            }
            if (measure.getAggregateRules().length >= 0) {
                measuresWithAggregateRules.add(measure);
            }
            break;
        case QUERY_ITEM:
        	// Get queryItem and process similar to the level.
        	ILevel levelofQueryItem = ((IQueryItem)mfwMetadata).getLevel();
        	// A query item with no level adds no dimension. It raises
        	// PLN_UnsupportedDegenerateDimension only when its dimension is a measure dimension;
        	// otherwise it returns quietly and the nag checks below are skipped.
        	if (levelofQueryItem == null) {
        	    // Check if this is a degenerated dimension
        	    if ( mfwMetadata instanceof IQueryItemOfDimension ) {
        	        if ( ((IQueryItemOfDimension)mfwMetadata).getDimension() instanceof IMeasureDimension ) {
        	            String dimensionText = ((IQueryItemOfDimension)mfwMetadata).getDimension().toString();
        	            String dimensionId = mfwMetadata.getID();
        	            throw new XQERuntimeException( XQEMessageKeys.PLN_UnsupportedDegenerateDimension, dimensionText, dimensionId );
        	        }
        	    }
        	    return;
        	}
            dim = levelofQueryItem.getDimension();
            createDimension(dim, cubeWrapper);
        	break;
        default:
            break;
        }

        // Check to see if the dimension for this metadata object is a DB Dimension
        // or has a JoinRelationship defined to another dimension
        if (dim != null) {
            // Nags are issued on every call, so a dimension reached through several metadata
            // objects can produce the same nags several times.
            checkForDBDimensionAndIssueNag(dim, connection);
            checkForJoinRelationshipsAndIssueNag(dim, connection);
        }
    }

    private static void checkForDBDimensionAndIssueNag(IDimension dimension, MetadataConnection connection) {
        // Only database dimensions and database measure dimensions get this nag. It goes to the
        // execution environment held by ExecutionEnvironmentContext for the current thread, with
        // the message localised to the product locale and filled with the dimension's V5 unique
        // name.
        if (dimension instanceof IDbMeasureDimension || dimension instanceof IDbDimension) {
            IExecutionEnvironment eEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
            IMessageKey.Param1 messageKey = XQEMessageKeys.PLN_UnsupportedDatabaseDimension;
            Locale locale = XQEMessages.getCurrProductLocale();
            String dimensionName = dimension.getV5UniqueName();
            String nagMsg = XQEMessages.getMessage(messageKey, locale, dimensionName);
            eEnv.addNag(nagMsg);
        }
    }

    /**
     * This method checks if there is a join between the input dimension and any other dimensions. If there is such a join (JoinRelationship),
     * it will generate a nag unless the maximum severity level of the request is below 3.
     * 
     * @param dimension
     * @param connection
     */
    private static void checkForJoinRelationshipsAndIssueNag(IDimension dimension, MetadataConnection connection) {
        IExecutionEnvironment eEnv = ExecutionEnvironmentContext.getExecutionEnvironment();
        // Nothing is scanned when the request's maximum severity is below SEVERITY_INFO_INT.
        if (eEnv.getRequestEnvironment().getMaxSeverityLevel() < ResponseMessage.SEVERITY_INFO_INT) {
            return;
        }

        // Find out if this dim references an IRelationship shortcut
        for (IMetadata relationshipShortcut : connection.getRelationshipShortcuts()) {
            if (relationshipShortcut instanceof IRelationship) {
                // Check if the left or right side of the join matches the dimension
                IRelationship join = (IRelationship) relationshipShortcut;
                if (!join.getLeftRefObjectId().equals(dimension.getID()) && !join.getRightRefObjectId().equals(dimension.getID())) {
                    continue;
                }
                IMessageKey.Param2 messageKey = XQEMessageKeys.PLN_UnsupportedJoinByRelationalPlanning;
                Locale locale = XQEMessages.getCurrProductLocale();
                String joinName = join.getV5UniqueName();
                String dimensionName = dimension.getV5UniqueName();
                String nagMsg = XQEMessages.getMessage(messageKey, locale, joinName, dimensionName);
                eEnv.addNag(nagMsg);
            }
        }

        // Find out if this dim references an IRelationship
        for (IMetadata relationship : connection.getRelationships()) {
            if (relationship instanceof IRelationship) {
                IRelationship join = (IRelationship) relationship;
                // Check if the left or  right side of the join matches the dimension
                if (!join.getLeftRefObjectId().equals(dimension.getID()) && !join.getRightRefObjectId().equals(dimension.getID())) {
                    continue;
                }

                IMessageKey.Param2 messageKey = XQEMessageKeys.PLN_UnsupportedJoinByRelationalPlanning;
                Locale locale = XQEMessages.getCurrProductLocale();
                String joinName = join.getV5UniqueName();
                String dimensionName = dimension.getV5UniqueName();
                String nagMsg = XQEMessages.getMessage(messageKey, locale, joinName, dimensionName);
                eEnv.addNag(nagMsg);
            }
        }
    }

    /**
     * @param measure
     * @param cubeWrapper
     * @param connection
     * 
     * If a measure has a custom aggregate rule, we must make sure the lowest
     * level of the custom aggregate rule is added to the cube
     */
    private static void processMeasuresWithAggregateRules(IMeasure measure, CubeWrapper cubeWrapper, MetadataConnection connection) {
        // For each rule, the referenced dimension is bound, added to the cube, and given the
        // lowest projected level of each relevant hierarchy. A reference that does not resolve to
        // a dimension, even after following a shortcut, is ignored.
        for (IAggregateRule rule : measure.getAggregateRules()) {
            // get the dimension from the rule
            String dimensionRef = rule.getDimensionRef();
            IDimension dimension = null;
            IMetadata metadata = connection.bindMetadataReference(dimensionRef);
            // A shortcut is replaced once by getTargetWithShortcut before the type check, so a
            // rule may name a dimension through a shortcut.
            if (metadata.getObjectType() == MetadataType.SHORTCUT) {
                metadata = ((IShortcut) metadata).getTargetWithShortcut();
            }
            if (metadata.getObjectType() == MetadataType.DIMENSION) {
                dimension = (IDimension) metadata;
                createDimension((IDimension) metadata, cubeWrapper);
                // The DimensionWrapper was created by createDimension on the line above, or
                // already existed, so the lookup returns it.
                DimensionWrapper dimWrapper = (DimensionWrapper) cubeWrapper.getWrapper(metadata);
                List<IHierarchy> projectedHierarchies = dimWrapper.getHierarchies();

                // Hierarchy choice: the wrapper's projected hierarchies if any. Otherwise, for a
                // shortcut dimension, the projected hierarchies of its target's wrapper. If still
                // none, the dimension's first hierarchy, which must exist for get(0).
                if (projectedHierarchies == null) {
                    if (((IAccessedViaShortcut) metadata).isAccessedViaShortcut()) {
                        projectedHierarchies = findShortCutHierarchies(((IDimension) metadata), cubeWrapper);
                        // rule comes from a shortcut, projected Hierarchies are in
                        // shortcut hierarchies target
                        if (projectedHierarchies == null) {
                            createLowestProjectedLevel(dimension.getHierarchies().get(0), measure, dimension, cubeWrapper);
                        }
                        else {
                            for (IHierarchy projectedHierarchy : projectedHierarchies) {
                                createLowestProjectedLevel(projectedHierarchy, measure, dimension, cubeWrapper);
                            }
                        }
                    }
                    else {
                        createLowestProjectedLevel(dimension.getHierarchies().get(0), measure, dimension, cubeWrapper);
                    }

                }
                else {
                    for (IHierarchy projectedHierarchy : projectedHierarchies) {
                        createLowestProjectedLevel(projectedHierarchy, measure, dimension, cubeWrapper);
                    }
                }
            }
        }
    }

    /**
     * @param hierarchy
     * @param measure
     * @param dimension
     * @param cubeWrapper
     * 
     * if a hierarchy is projected, then determine if custom aggregation rules have a lowest level of
     * the 'all' level (null) if not, add the custom rules lowest level ILevel in the custom rule .
     */
    private static void createLowestProjectedLevel(IHierarchy hierarchy, IMeasure measure, IDimension dimension, CubeWrapper cubeWrapper) {
        // Picks the level to register for a measure on one hierarchy. An empty hierarchy does
        // nothing. With no scope relationship, or one that reports no lowest level, the first
        // level is used; otherwise the level it reports.
        if (hierarchy.getLevels().isEmpty()) {
            // hierarchy levels is empty
            return;
        }
        IScopeRelationship scopeRel = measure.getScopeRelationship(dimension);
        ILevel lowestLevel = null;
        if (scopeRel != null) {
            lowestLevel = scopeRel.getLowestLevel(measure, hierarchy.getLevels().get(0));
            if (lowestLevel == null) {
                // lowest level is all level add projected level that model originally added
                lowestLevel = hierarchy.getLevels().get(0);
            }
            else {
                // For a shortcut dimension, the scope relationship answers in the target model.
                // When its non-measure dimension differs from this one, the level is looked up
                // again by index in this hierarchy; a lowest level at index 2 in the target
                // becomes hierarchy.getLevel(2) here.
                if (dimension.isAccessedViaShortcut()) {
                    // the dimension is accessed via a shortcut, lowest level comes back with the original target model,
                    // need to find
                    // equivalent level within hierarchy of input dimension
                    IDimension targetDimension = scopeRel.getNonMeasureDimension();
                    if (!targetDimension.equals(dimension)) {
                        lowestLevel = hierarchy.getLevel(lowestLevel.getIndex());
                    }
                }
            }
        }
        else {
            lowestLevel = hierarchy.getLevels().get(0);
        }
        // The chosen level is handed to cubeWrapper.getWrapper, and the returned wrapper is not
        // kept here.
        cubeWrapper.getWrapper(lowestLevel);
    }

    private static void createDimension(IDimension dimension, CubeWrapper cubeWrapper) {
        // Idempotent: a dimension that already has a wrapper is left alone, which lets callers add
        // the same dimension many times.
        if (cubeWrapper.getWrapper(dimension) != null) {
            return;
        }

        IDimension target = dimension.getDimUnderTargetNamespace();

        // If dimension and target are different, Put a pointer tp the dimension under the
        // target to the dimension
        if (target != dimension) {
            String[] namespaces = target.getParentNamespaces();
            if (cubeWrapper.getWrapper(target) == null) {
                // getChildMetadataObjects is called on each newly created dimension wrapper, and
                // its result is not kept.
                cubeWrapper.createDimension(target, namespaces).getChildMetadataObjects();
            }
            namespaces[namespaces.length - 1] = dimension.getParentNamespace().getName();
            cubeWrapper.createDimension(dimension, namespaces).getChildMetadataObjects();
        }
        else if (dimension.isAccessedViaShortcut()) {
            // A shortcut dimension is created under its own namespaces, then its target is added
            // as well, unless the target is the same object or already has a wrapper.
            String[] namespaces = dimension.getParentNamespaces();
            cubeWrapper.createDimension(dimension, namespaces).getChildMetadataObjects();
            IDimension shortcutTarget = (IDimension) dimension.getShortcut().getTarget();
            if (shortcutTarget != dimension) {
                if (cubeWrapper.getWrapper(shortcutTarget) != null) {
                    return;
                }

                namespaces = shortcutTarget.getParentNamespaces();
                cubeWrapper.createDimension(shortcutTarget, namespaces).getChildMetadataObjects();
            }

        }
        else {
            String[] namespaces = dimension.getParentNamespaces();
            cubeWrapper.createDimension(dimension, namespaces).getChildMetadataObjects();
        }
    }

    /**
     * Returns the projected hierarchies of the shortcut target's wrapper. createDimension's
     * shortcut branch creates that wrapper, and this lookup reads it. Null comes back when the
     * shortcut points at the dimension itself.
     */
    private static List<IHierarchy> findShortCutHierarchies(IDimension mfwDimension, CubeWrapper cubeWrapper) {
        IDimension target = (IDimension) mfwDimension.getShortcut().getTarget();
        if (target != mfwDimension) {
            DimensionWrapper targetWrapper = (DimensionWrapper) cubeWrapper.getWrapper(target);
            // return projected Hierarchies from shortcut target wrapper
            return targetWrapper.getHierarchies();
        }

        return null;
    }

    public static boolean isQueryDMR(IXQEQueryNode queryNode) {
        // A V5Query answers by its DMR flag, and an XMdxLocal counts as DMR when it has no data
        // source or a relational one. Any other node is judged by the tree around it below.
        switch (queryNode.getType()) {
        case V5NodeTypeEnum.QUERY:
            V5Query v5Query = (V5Query) queryNode;
            return v5Query.isDMR();
        case XNodeTypeEnum.XMDXLOCAL:
            XMdxLocal xmdxLocal = (XMdxLocal) queryNode;
            return (xmdxLocal.getDataSource() == null || xmdxLocal.getDataSource().isRelational());
        default:
        }

        V5Query v5Query = (V5Query) queryNode.getAncestorOfType(V5NodeTypeEnum.QUERY);
        RSAPIDataset rsapiDataset = (RSAPIDataset) queryNode.getAncestorOfType(RSAPINodeTypeEnum.DATASET);

        IXQEQueryNode root = null;

        // Root choice: the enclosing V5Query first, then the enclosing dataset, then an MA_REQUEST
        // ancestor for requests that have no V5 query at the root.
        if (v5Query != null) {
            root = v5Query;
        }
        else if (rsapiDataset != null) {
            root = rsapiDataset;
        }
        else {
            // RMQuery has an MDX query as the root query instead of a V5 query, so look for the MARequest node.
            root = queryNode.getAncestorOfType(MANodeTypeEnum.MA_REQUEST);
        }

        boolean isCustomQuery = false;
        if (queryNode.isOfCategory(XNodeTypeEnum.XMDX)) {
            XMdx xMDXQuery = (XMdx) queryNode;
            isCustomQuery = (xMDXQuery.getMDXQuery() instanceof CustomQuery);
        }

        // A missing root is tolerated only for an XMdx node running a CustomQuery; every other
        // case raises an internal error.
        if (root == null && !isCustomQuery) {
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Neither v5Query, rsapiDataset nor MARequest node were found");
        }

        if (root != null) {
            // When the root has no XMdxLocal above it, any XMdxLocal below it with no data source
            // or a relational one makes the node DMR. A root under an XMdxLocal skips this scan.
            XMdxLocal xmdxLocal = (XMdxLocal) root.getAncestorOfType(XNodeTypeEnum.XMDXLOCAL);
            if (xmdxLocal == null) {
                for (IXQEQueryNode node : root.getDescendantsOfType(XNodeTypeEnum.XMDXLOCAL, true)) {
                    xmdxLocal = (XMdxLocal) node;
                    if (xmdxLocal.getDataSource() == null || xmdxLocal.getDataSource().isRelational()) {
                        return true;
                    }
                }
            }
        }

        // check if the common data access steps are DMR query, such queries have marker property on V5Query node
        if (v5Query == null) {
            for (IXQEQueryNode node : queryNode.getDescendantsOfType(V5NodeTypeEnum.QUERY, true)) {
                v5Query = (V5Query) node;
                if (v5Query.isDMR()) {
                    return true;
                }
                else {
                    // Each descendant query must carry a "name" property. Standard names match
                    // exactly and DMR_QUERY matches as a prefix, so "FetchCellValues" matches but
                    // "FetchCellValues2" does not.
                    String queryName = (String) v5Query.getPropertyValue("name");
                    if (queryName.equals(DMRQUERY_LOAD_LEVELS) || queryName.equals(DMRQUERY_LOAD_MEMBERS_PROPERTY)
                            || queryName.equals(DMRQUERY_LOAD_MEMBER_CHILDREN) || queryName.equals(DMRQUERY_FETCH_CELL_VALUES)
                            || queryName.equals(DMRQUERY_FETCH_CELL_VALUES_FL_AGGR) || queryName.startsWith(DMR_QUERY)) {
                        return true;
                    }
                }
            }

            // Here v5Query is the last descendant query visited, non-null whenever any descendant
            // query exists, and then datasets are not examined.
            if (v5Query != null) {
                // do not check RSAPI_DATASET if V5Query is not null
                return false;
            }

            // check in RSAPI_DATASET
            if (rsapiDataset == null) {
                for (IXQEQueryNode node : queryNode.getDescendantsOfType(RSAPINodeTypeEnum.DATASET, true)) {
                    rsapiDataset = (RSAPIDataset) node;
                    // Datasets are examined only when the node has no descendant V5 query, using
                    // the same name rules on the dataset's referenced query name.
                    String queryName = rsapiDataset.getRefQueryName();
                    if (queryName.equals(DMRQUERY_LOAD_LEVELS) || queryName.equals(DMRQUERY_LOAD_MEMBERS_PROPERTY)
                            || queryName.equals(DMRQUERY_LOAD_MEMBER_CHILDREN) || queryName.equals(DMRQUERY_FETCH_CELL_VALUES)
                            || queryName.equals(DMRQUERY_FETCH_CELL_VALUES_FL_AGGR) || queryName.startsWith(DMR_QUERY)) {
                        return true;
                    }
                }

            }
        }

        return false;
    }

    /**
     * Builds an unbound multipart identifier that refers to a data item by a single-part name made
     * from the data item name.
     */
    public static IXQEQueryNode createColumnMeasureRef(XQENodeFactory factory, String dataItemRefName) {
        V5MultiPartIdentifier dataItemIdentifier = (V5MultiPartIdentifier) factory.createNode(V5ExpNodeTypeEnum.V5_EXP_MULTIPART_IDENTIFIER);

        dataItemIdentifier.setIdentifier(createColumnRefIdentifierName(dataItemRefName));

        return dataItemIdentifier;
    }

    /**
     * Single source for the reference text, so identifiers built here and names compared elsewhere
     * use the same UniqueNameGenerator form.
     */
    public static String createColumnRefIdentifierName(String dataItemRefName) {
        return UniqueNameGenerator.createSingleNamePart(dataItemRefName);
    }

    /**
     * Creates a data item carrying only its name; callers add the expression child, as
     * createDataItemWithExpression does.
     */
    public static IXQEQueryNode createColumnMeasure(XQENodeFactory factory, String dataItemRefName) {
        IXQEQueryNode dataItemRefMeasure = factory.createNode(V5NodeTypeEnum.DATAITEM);
        dataItemRefMeasure.setPropertyValue("name", dataItemRefName);
        return dataItemRefMeasure;
    }

    /**
     * The raw expression text is stored unparsed in the "expression" property, which
     * getDataItemIndex later compares by exact string.
     */
    public static IXQEQueryNode createExpression(XQENodeFactory factory, String expression) {
        IXQEQueryNode eNode = factory.createNode(V5NodeTypeEnum.EXPRESSION);
        eNode.setPropertyValue("expression", expression);
        return eNode;
    }

    /**
     * Appends data item(name) -> expression(text) to the selection, the shape that findDataItem
     * and getDataItemIndex search for.
     */
    public static void createDataItemWithExpression(XQENodeFactory factory, IXQEQueryNode selection, String diName, String expression) {
        IXQEQueryNode expressionNode = DMRUtilities.createExpression(factory, expression);

        IXQEQueryNode dataItemRefMeasure = createColumnMeasure(factory, diName);
        dataItemRefMeasure.addChild(expressionNode);
        selection.addChild(dataItemRefMeasure);
    }

    /**
     * Checks if the metadata item is a level whose isManual property is set to true.
     * 
     * @param metadata
     * @return true for such a level otherwise false
     */
    public static boolean isAllLevel(IMetadata metadata) {
        if( metadata instanceof ILevel ) {
            // Boolean.parseBoolean ignores case, so "TRUE" and "true" both mark the level; any
            // other text or a missing property gives false.
            final String isManualProp = (String) ((ILevel) metadata).getProperty( "isManual" );
            if( isManualProp != null && Boolean.parseBoolean( isManualProp ) == true ) {
                return true;
            }
        }
        return false;
    }

    public static void convertAllLevelToRootCaptionOrRootMUNKey(V5BoundToMetadata v5BoundId, PlanningEnvironment environment, String roleType) {
        // Only the business key and member caption roles can be turned into a root literal; any
        // other role raises PLN_RoleNotFound.
        if (!roleType.equals(RoleTypeEnum.BUSINESS_KEY.toV5Keyword()) && !roleType.equals(RoleTypeEnum.MEMBER_CAPTION.toV5Keyword())) {
            throw new XQERuntimeException(XQEMessageKeys.PLN_RoleNotFound, roleType, v5BoundId.getNativeName());
        }

        V5LiteralValue literalValue = getRootCaptionOrRootMUNKeyLiteralValue(v5BoundId, environment, roleType);
        // Metadata that is neither a hierarchy nor a level yields no literal, and the bound
        // identifier is then left in the tree unchanged.
        if (literalValue != null) {
            v5BoundId.exchange(literalValue);
        }
    }

    /**
     * Finds the hierarchy of a bound hierarchy or level and returns a literal for its root member,
     * or null for other metadata. The role must be one of the two checked in
     * convertAllLevelToRootCaptionOrRootMUNKey, because literalValue is read afterwards without a
     * null check.
     */
    public static V5LiteralValue getRootCaptionOrRootMUNKeyLiteralValue(V5BoundToMetadata v5BoundId, PlanningEnvironment environment, String roleType) {
        V5LiteralValue literal = null;
        IMetadata metadata = v5BoundId.getMetadata();
        IHierarchy hier = null;
        if (metadata.getObjectType() == MetadataType.HIERARCHY) {
            hier = (IHierarchy) metadata;
        }
        else if (metadata.getObjectType() == MetadataType.LEVEL) {
            hier = ((ILevel) metadata).getHierarchy();
        }
        if (hier != null) {
            IMember rootMember = hier.getRootMember();
            // A hierarchy without a root member stops planning with PLN_RootMemberNotDefined
            // instead of producing a literal.
            if (rootMember == null) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_RootMemberNotDefined, hier.getName());
            }
            literal = (V5LiteralValue) environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_LITERAL_VALUE);
            String literalValue = null;
            if (roleType.equals(RoleTypeEnum.BUSINESS_KEY.toV5Keyword())) {
                try {
                    // The business key is the last identifier of the root member's unique name; a
                    // parser failure is rethrown wrapped in XQERuntimeException.
                    literalValue = UniqueNameParser.parseLastIdentifier(rootMember.getUniqueName());
                }
                catch (UniqueNameParserException e) {
                    throw new XQERuntimeException(e);
                }
            }
            else if (roleType.equals(RoleTypeEnum.MEMBER_CAPTION.toV5Keyword())) {
                literalValue = rootMember.getCaption();
            }
            // The literal is typed as a varchar exactly as long as its text; a 12-character
            // caption gives a varchar of length 12.
            literal.setDataType(DataTypeFactory.getVarcharType(literalValue.length()));
            literal.setValue(literalValue);
        }
        return literal;
    }

    public static String getMetadataNameForLog(IMetadata m) {
        return m.getUniqueName();
    }

    public static String findDataItem(IXQEQueryNode selectionList, String queryItemExpression) {
        // The index is a position among selectionList's direct children, so the data item found
        // there is the parent of the matching expression.
        int index = getDataItemIndex(selectionList, queryItemExpression);
        if (index != -1) {
            return ((V5DataItem) selectionList.getChild(index)).getNameProperty();
        }

        return null;
    }

    public static int getDataItemIndex(IXQEQueryNode selectionList, String queryItemExpression) {
        // All EXPRESSION descendants are searched, and the first whose text equals
        // queryItemExpression exactly wins; a null argument never matches, so the result is -1.
        IXQEQueryNode[] expressions = selectionList.getDescendantsOfType(V5NodeTypeEnum.EXPRESSION, false);
        for (IXQEQueryNode expression : expressions) {
            String s = (String) expression.getPropertyValue("expression");
            if (s != null && s.equals(queryItemExpression)) {
                // The matching expression's parent must be a V5DataItem that is a direct child of
                // selectionList, as createDataItemWithExpression builds it; otherwise the position
                // is not a child index.
                V5DataItem dataItem = (V5DataItem) expression.getParent();
                return selectionList.getPositionOfChild(dataItem);
            }
        }
        return -1;
    }
    
	/**
     * @param filter
     * @return a boolean that indicates if OLAP function can be converted to Relational expression
     */
    public static boolean allOLAPFunctionsCanBeConvertedToRelationalExpr(IXQEQueryNode filter) {
    	// search for any OLAP "category functions"
        List<IXQEQueryNode> v5Nodes = filter.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER,false);
        // The list holds member nodes first, then set nodes, then tuple functions, not tree order,
        // and it is the list returned by the first call, extended in place.
        v5Nodes.addAll(filter.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_SET, false));
        v5Nodes.addAll(filter.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN, false));

        // this node is valid only if 
        // 1) V5TupleFunction nodes are coercions or have only one node under, holding exactly one bound measure identifier
        // 2) V5MeasureMdcKeys and V5CurrentMember nodes are accepted
        // 3) an ancestor node is not under the first child of an OLAP function on a set dimension
        // Otherwise - not supported
        for (IXQEQueryNode v5AbsNode : v5Nodes) {
            if (v5AbsNode.getType() == V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN ) {
                V5TupleFunction tf = (V5TupleFunction)v5AbsNode;

                // allow Implicit cast functions
                if (tf.isCoercion()) {
                	continue;
            	}
                
                // validate the structure for measureMDCKeys
                IXQEQueryNode[] children = tf.getChildren();
                if (children.length  > 1) {
                	return false;
                }
                // Exactly one bound model identifier must lie under the single child, and it must
                // be a measure. tuple(measure) passes; a tuple with two arguments, or whose child
                // holds two bound identifiers, is rejected.
                List<IXQEQueryNode> v5ModelId = children[0].getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER, true);
                if (v5ModelId.size() != 1) {
                    return false;
                }
                V5BoundModelIdentifier  v5BoundID = (V5BoundModelIdentifier)v5ModelId.get(0);
                if (!v5BoundID.isMeasure()) {
                	return false;
                }
			} else if (v5AbsNode.getType() == V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN ||
                	v5AbsNode.getType() ==  V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN) {
            	// these functions are accepted
            	continue;
			}else if (v5AbsNode.getType() ==  V5ExpNodeTypeEnum.V5_EXP_SET_FCN) {
				// if the root of subtree is "v5FunctionOnSetDimension" and its children "v5BoundModelIdentifier is Dimension "
				// then OK, otherwise, no
				IXQEQueryNode exprNode = v5AbsNode.getParent();

				// Climbs past DATAITEM and EXPRESSION wrappers to the first enclosing node of any
				// other type, which the check below tests for a binary operator.
				while (exprNode.getType() == V5NodeTypeEnum.DATAITEM || exprNode.getType() == V5NodeTypeEnum.EXPRESSION) {
					exprNode = exprNode.getParent();
				}

				// Being inside the first argument of a set-dimension function is rejected.
				if (exprNode.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_BINARY_OPERATOR) && v5AbsNode.isAncestor(exprNode.getChild(0))) {
					return false;
				}
            } else{
            	// Other OLAP cases are not expected
            	return false;
            }
        }
        
        // A filter with no OLAP nodes at all also passes.
        return true;
    }
	
    public static void isDMRExpressionHasSummaryFunction(PlanningEnvironment environment, V5BoundModelIdentifier v5BoundID, IXQEQueryNode tree) {
        // check if Aggregation functions are used within DMR expression.
        if (tree == null) {
            return;
        }
        // Adds a planning response message, and no other result, when the tree contains an
        // aggregate function and the bound identifier lies under a V5PREPLAN node; a null tree
        // does nothing.
        V5AggregateFunction aggrFunc = (V5AggregateFunction) tree.getFirstDescendantOfCategory(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_FUNCTION, true);
        IXQEQueryNode prePlanQuery = v5BoundID.getAncestorOfType(V5NodeTypeEnum.V5PREPLAN);

        if (prePlanQuery != null && aggrFunc != null) {
            // Under a preplan the identifier must also sit inside an RSAPI dataset, whose
            // referenced query name goes into the message.
            RSAPIDataset rsapiDataset = (RSAPIDataset) v5BoundID.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
            String queryName = rsapiDataset.getRefQueryName();

            String item = getContextObjectName(v5BoundID);

            ResponseMessage responseMsg = new ResponseMessage(1, ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
                    XQEMessageKeys.PLN_DMRExpressionWithSummaryFunction, v5BoundID.getIdentifier(), v5BoundID.getExpression(),
                    queryName, item);
            environment.getResponseMessageFolder().appendPlanningResponseMessage(responseMsg);
        }
    }

    private static String getContextObjectName(V5BoundModelIdentifier v5BoundID) {
        // Describes the nearest enclosing data item, model query item or detail filter. With no
        // such ancestor the result is an empty string.
        IXQEQueryNode ancestor = v5BoundID.getAncestorOfTypes(new int[] {
                RQPNodeTypeEnum.RQPDATAITEM, RQPNodeTypeEnum.RMQUERYITEM, V5NodeTypeEnum.DETAILFILTER });
        if (ancestor == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        String item = null;

        if (ancestor instanceof RQPDataItem) {
            RQPDataItem rqpDataItem = (RQPDataItem) ancestor;
            item = (String) rqpDataItem.getPropertyValue("originalV5Name");
            // Example: a data item whose originalV5Name is Revenue yields DataItem: "Revenue". A
            // null item is appended as the text null by StringBuilder.
            sb.append("DataItem: ").append("\"");
        }
        else if (ancestor instanceof RMQueryItem) {
            RMQueryItem rmQueryItem = (RMQueryItem)ancestor;
            IQueryItem iq = (IQueryItem) rmQueryItem.getQueryItem();
            item = iq.getID();
            sb.append("ModelItem: ").append("\"");
        }
        else if (ancestor instanceof V5DetailFilter) {
            V5DetailFilter detailFilter = (V5DetailFilter) ancestor;
            item = detailFilter.getOriginalExpression();
            sb.append("DetailFilter: ").append("\"");
        }

        sb.append(item).append("\"");

        return sb.toString();
    }
    
    /**
     * Get the MFW dimension associated with the DMR dimension.
     * 
     * @param dmrDim DMRDimension
     * @return IDimension
     */
    public static IDimension getMFWDimension( DMRDimension dmrDim ) {
        // Measure dimensions are rejected with an internal error because their mapping goes
        // through a DMRMeasure, handled by the other overload.
        if( dmrDim.isMeasureDimension() ) {
            throw new XQERuntimeException( 
                    XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "Use getMFWDimension(DMRMeasure dmrMeasure) instead." );
        }
        
        DMRCube dmrCube = (DMRCube) dmrDim.getCube();

        // DMR cube and dimension are linked to cube and dimension wrapper
        IDimension dim = (IDimension) dmrCube.getWrapped( dmrDim );
        if( dim instanceof DimensionWrapper ) {
            DimensionWrapper dimWrapper = (DimensionWrapper) dim;
            CubeWrapper cubeWrapper = dimWrapper.getCube();
            return (IDimension) cubeWrapper.getWrapped( dimWrapper );
        }
        
        return null;
    }

    /**
     * Get the MFW dimension associated with the DMR measure.
     * 
     * @param dmrMeasure DMRMeasure
     * @return IDimension
     */
    public static IDimension getMFWDimension( DMRMeasure dmrMeasure ) {
        // The DMRCube maps the measure to a MeasureWrapper; the result is the dimension of the
        // wrapped model measure, or null when no MeasureWrapper is found.
        DMRCube dmrCube = (DMRCube) dmrMeasure.getDimension().getCube();
        IMeasure measure = (IMeasure) dmrCube.getWrapped( dmrMeasure );
        if( measure instanceof MeasureWrapper ) {
            MeasureWrapper measureWrapper = (MeasureWrapper) measure;
            IMeasure mfwMeasure = measureWrapper.getWrapped();
            return mfwMeasure.getDimension();
        }
        
        return null;
    }

    /**
     * Get the MFW measure associated with the DMR measure.
     * 
     * @param dmrMeasure DMRMeasure
     * @return IMeasure
     */
    public static IMeasure getMFWMeasure( DMRMeasure dmrMeasure ) {
        // Same lookup as the measure-dimension overload, but returns the wrapped model measure
        // itself.
        DMRCube dmrCube = (DMRCube) dmrMeasure.getDimension().getCube();
        IMeasure measure = (IMeasure) dmrCube.getWrapped( dmrMeasure );
        if( measure instanceof MeasureWrapper ) {
            MeasureWrapper measureWrapper = (MeasureWrapper) measure;
            return measureWrapper.getWrapped();
        }
        
        return null;
    }

    public static DMRDimension getDMRDimension(IDimension mfwDimension, CubeWrapper cubeWrapper) {
        
        // Reverse direction: the model dimension's wrapper is found, then the same getWrapper call
        // maps that wrapper to its DMR dimension. Null when the first lookup is not a
        // DimensionWrapper.
        IDimension dim = (IDimension) cubeWrapper.getWrapper( mfwDimension );
        if( dim instanceof DimensionWrapper ) {
            DimensionWrapper dimWrapper = (DimensionWrapper) dim;
            return (DMRDimension) cubeWrapper.getWrapper( dimWrapper );
        }
        
        return null;
    }

    public static DMRLevel getDMRLevel(ILevel mfwLevel, DMRCube dmrCube) {

        // The DMRCube wraps a CubeWrapper. The level is found through its wrapper, then located in
        // the DMR cube by dimension, hierarchy and level names, so the DMR objects must carry the
        // same names as the wrappers.
        CubeWrapper cubeWrapper = (CubeWrapper) dmrCube.getWrapped( dmrCube );
        ILevel level = (ILevel) cubeWrapper.getWrapper( mfwLevel );
        if( level instanceof LevelWrapper ) {
            LevelWrapper levelWrapper = (LevelWrapper) level;

            IDimension dimWrapper = level.getDimension();
            IHierarchy hierWrapper = level.getHierarchy();

            IDimension dmrDim = dmrCube.getDimension( dimWrapper.getName() );
            IHierarchy dmrHier =  dmrDim.getHierarchy( hierWrapper.getName() );
            return (DMRLevel) dmrHier.getLevel( levelWrapper.getName() );
        }
        
        return null;
    }

    public static IDimension getMFWDimensionTarget(DMRDimension dmrDim) {
        // A measure dimension whose default member is a DMRMeasure maps to that measure's model
        // dimension, without shortcut resolution. A measure dimension without one reaches
        // getMFWDimension(DMRDimension), which raises an internal error.
        if(dmrDim.isMeasureDimension() && dmrDim.getDefaultMember() != null && 
                dmrDim.getDefaultMember() instanceof DMRMeasure) 
        {
            return getMFWDimension((DMRMeasure) dmrDim.getDefaultMember());
        } 
        else {
            return getMFWDimensionTarget(getMFWDimension(dmrDim));
        }
    }
    
    /**
     * @param mfwDimension mfwDimension
     * @return the target dimension for mfwDimension
     */
    public static IDimension getMFWDimensionTarget(IDimension mfwDimension) {
        
        // Null in gives null out. A shortcut is followed one hop to its target; other dimensions
        // are returned as they are.
        if (mfwDimension == null)
            return null;
        
        if (mfwDimension.isAccessedViaShortcut()) {
            IDimension dimTarget = (IDimension) mfwDimension.getShortcut().getTarget();
            return dimTarget;
        }
        
        return mfwDimension;
    }

    /**
     * Gets the dimension of the hierarchy. The returned dimension maybe a wrapped dimension.
     * 
     * @param hierarchy
     * @return
     */
    public static IDimension getDimension(IHierarchy hierarchy) {
        // Unwraps a DMR dimension to its wrapper, then the wrapper to its model dimension, then
        // resolves a shortcut to its target. A plain model dimension passes through untouched, and
        // its shortcut is not resolved.
        IDimension dimension = hierarchy.getDimension();
        if (dimension instanceof DMRDimension) {
            DMRDimension dmrDimension = (DMRDimension) hierarchy.getDimension();
            DMRCube dmrCube = (DMRCube) dmrDimension.getCube();
            dimension = (IDimension) dmrCube.getWrapped(dmrDimension);
        }
        
        if (dimension instanceof DimensionWrapper) {
            DimensionWrapper dimWrapper = (DimensionWrapper) dimension;
            CubeWrapper cubeWrapper = dimWrapper.getCube();
            IDimension mfwDimension = (IDimension) cubeWrapper.getWrapped(dimWrapper);
            dimension = DMRUtilities.getMFWDimensionTarget(mfwDimension);
        }
        
        return dimension;
    }
    
    /**
     * @param uniqueName uniqueName of a MFW dimension
     * @param cube
     * @return
     */
    public static DMRDimension[] getDMRDimensionsFromMFWDimensionUniqueName(String uniqueName, DMRCube cube) {
        
        // The cube's dimensions are downcast to DMRDimension so the list overload can be used.
        List<DMRDimension> dims = CollectionCast.downcast(cube.getDimensions(), IDimension.class, DMRDimension.class);
        
        return getDMRDimensionsFromMFWDimensionUniqueName(uniqueName, dims);
    }

    /**
     * @param uniqueName uniqueName of a MFW dimension
     * @param dims dimensions to filter from
     * @return
     */
    public static DMRDimension[] getDMRDimensionsFromMFWDimensionUniqueName(String uniqueName, List<DMRDimension> dims) {

        List<DMRDimension> dimensions = new ArrayList<DMRDimension>();

        IDimension directMapping = null;

        // Collects DMR dimensions whose wrapper defines the named model dimension. It also
        // remembers the wrapped dimension of the last wrapper that wraps that name directly; that
        // dimension is needed for the shortcut pass.
        for ( DMRDimension dmrDim : dims ) {
            IDimension aDim = dmrDim.getWrappedDimension();
            if( aDim instanceof AbstractDimensionWrapper) {
                AbstractDimensionWrapper dimWrapper = (AbstractDimensionWrapper)aDim;
                if( dimWrapper.isDirectWrapping(uniqueName) ) {
                    directMapping = dimWrapper.getWrappedDimension();
                }
                if( dimWrapper.isDefiningMFWDimension(uniqueName) ) {
                    dimensions.add(dmrDim);
                }
            }
        }

        // Without a direct wrapper, or when the directly wrapped dimension is not reached through
        // a shortcut, the first pass is the whole answer.
        if( directMapping == null || ! directMapping.isAccessedViaShortcut() ) return dimensions.toArray( new DMRDimension[ dimensions.size() ] );

        IShortcut shortcut = ((IAccessedViaShortcut) directMapping).getShortcut();
        IMetadata target = shortcut.getTarget();
        // A shortcut that does not point at a dimension also ends the search with the first pass.
        if( ! ( target instanceof IDimension ) ) return dimensions.toArray( new DMRDimension[ dimensions.size() ] );
        IDimension mfwDimTarget = (IDimension) target;
        
        // Shortcut case : both dimensions will be tested
        for ( DMRDimension dmrDim : dims ) {
            // Second pass matches by the target dimension's ID rather than by unique name, so DMR
            // dimensions built on either end of the shortcut are returned.
            if( dmrDim.isDefiningMFWDimension(mfwDimTarget.getID()) ) {
                dimensions.add( dmrDim );
            }
        }

        return dimensions.toArray( new DMRDimension[ dimensions.size() ] );
    }

    public static AbstractV5BooleanExpression createFilterForMember(PlanningEnvironment planningEnv, IMember member ) {

        XQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        V5LiteralValue literalValue;
        AbstractV5BooleanExpression filterCondition = null;

        // The column is the member level's key query item expression, so the filter compares
        // business keys, not captions.
        IXQEQueryNode columnExpr = generateColumnExpression(planningEnv, member);

        Value businessKeyValue = member.getBusinessKeyValue();
        // A usable business key gives column = key. A missing or null key gives column IS NULL,
        // because an equality test against null would not match the member.
        if (businessKeyValue != null && !businessKeyValue.isNull()) {
            filterCondition = (AbstractV5BooleanExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_COMPARISON_EXP);
            filterCondition.setSubType(V5ComparisonExpression.SUBTYPE_EQUAL);
            filterCondition.addChild(columnExpr);
			literalValue = V5Builder.createV5LiteralValue(nodeFactory, businessKeyValue);
            filterCondition.addChild(literalValue);
        }
        else {
            filterCondition = (AbstractV5BooleanExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP);
            filterCondition.addChild(columnExpr);
        }
        return filterCondition;

    }
    
    /**
     * @param planningEnv
     * @param members set of members to filter
     * @return
     */
    public static AbstractV5BooleanExpression createINExpressionForMembers(PlanningEnvironment planningEnv, Collection<IMember> members) {
        // The collection must be non-empty, since the first element is read unconditionally. That
        // member's level supplies the column used for every member, so all members are expected to
        // share a level.
        IMember firstMember = members.iterator().next();

        // A single member gets the simpler equality or IS NULL filter instead of an IN list.
        if (members.size() == 1) {
            return createFilterForMember(planningEnv, firstMember);
        }

        XQENodeFactory nodeFactory = planningEnv.getNodeFactory();
        IXQEQueryNode columnExpr = generateColumnExpression(planningEnv, firstMember);

        AbstractV5BooleanExpression filterExpr = null;
        V5InExpression inExpr = null;

        boolean hasNullBusinessKey = false;
        boolean startNewClause = false;

        // i counts every member, including those with null keys, so clause boundaries depend on
        // position in the collection, not on the number of literals added.
        int i = -1;
        for (IMember member : members) {
            ++i;

            Value businessKeyVal = member.getBusinessKeyValue();
            if (businessKeyVal == null || businessKeyVal.isNull()) {
                hasNullBusinessKey = true;
            }
            else {
                // Split the in expressions into OR-ed clauses of limited size.
                if (startNewClause || filterExpr == null) {
                    // The first IN clause owns the original column node. Later clauses get deep
                    // copies, so no column node is shared between clauses.
                    inExpr = (V5InExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_IN_EXP);
                    if (filterExpr == null) {
                        inExpr.addChild(columnExpr);

                        filterExpr = inExpr;
                    }
                    else {
                        inExpr.addChild(nodeFactory.deepCopyNode(columnExpr));

                        // Clauses nest to the left, so three chunks become ((IN1 OR IN2) OR IN3).
                        filterExpr = V5Builder.createV5OrOperator(nodeFactory, filterExpr, inExpr);

                    }
                    startNewClause = false;
                }
            
                V5LiteralValue literalValue = V5Builder.createV5LiteralValue(nodeFactory, businessKeyVal);
                inExpr.addChild(literalValue);
                // With 600 keyed members, positions 0 to 250 fill the first IN (251 values), 251
                // to 500 the second (250), and 501 to 599 the third (99). A null-key member at a
                // multiple of 250 sets no boundary.
                if (i > 0 && (i % IN_EXPR_SET_SIZE) == 0) {
                    startNewClause = true;
                }
            }
        }

        // All null-key members share one IS NULL test, OR-ed last; if every key is null, the
        // result is that test alone.
        if (hasNullBusinessKey) {
            V5IsNullExpression isNullExpr = (V5IsNullExpression) nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_ISNULL_EXP);
            isNullExpr.addChild(nodeFactory.deepCopyNode(columnExpr));
            if (filterExpr == null) {
                filterExpr = isNullExpr;
            }
            else {
                filterExpr = V5Builder.createV5OrOperator(nodeFactory, filterExpr, isNullExpr);
            }
        }

        return filterExpr;
    }
    
    /**
     * The member's level must be a DMRLevel. The V5 value expression is built from that level's
     * key expression and model, then the level's metadata context, when it has one, is applied to
     * it.
     */
    private static IXQEQueryNode generateColumnExpression(PlanningEnvironment planningEnv, IMember member) {

        DMRLevel aLevel = (DMRLevel) member.getLevel();

        IXQEQueryNode columnExpr =
            RQPUtilities.createV5ValueExpressionMetadata(
                    aLevel.getQueryItemExpressionForKey(),
                    planningEnv,
                    null,
                    V5QueryOverTabularStream.getLevelModel(aLevel));

        MetadataContext mc = aLevel.getMetadataContext();
        if (mc != null) {
             mc.setMetadataContextOnV5MultiPartIdentifier(columnExpr);
          }

        return columnExpr;
    }

    public static FormatId resolveFormatIdForMeasure( IMember measure, Value measureValue  ) {
        FormatId formatId = null;
        // An explicit format property on the measure takes precedence and is registered with the
        // FormatService; the value's own format is then ignored.
        String measureFormat = (String) measure.getProperty( FORMAT );
        if(measureFormat != null) {
            FormatService formatService = FormatService.getInstance();
            formatId = formatService.registerV5Format( measureFormat, null );
        } else {
            formatId = measureValue.getFormatId(); 
            // Without a measure format, the value's format is used. A missing or invalid one
            // becomes the default number format only for numeric values, so a non-numeric value
            // can still yield null or INVALID_FORMAT_FID.
            if((formatId == null|| formatId == FormatId.INVALID_FORMAT_FID) && measureValue.isNumeric()) {
                formatId = FormatId.DEFAULT_NUMBER_FORMAT_FID;
            }
        }
        return formatId;
    }

    /**
     * Decides if the local cache should be used or not.
     */
    public static void useRelationalCache(DMRCube cube, PlanningEnvironment environment, Governors governors, SubqueryType type) {
        RequestEnvironment requestEnvironment = environment.getRequestEnvironment();
        int maxSeverityLevel = requestEnvironment.getMaxSeverityLevel();
        // Validate or mixed requests whose maximum severity is exactly SEVERITY_INFO_INT keep
        // their governors as they are.
        if ((requestEnvironment.isValidateRequest() || requestEnvironment.isMixedRequest()) && maxSeverityLevel == ResponseMessage.SEVERITY_INFO_INT) {
            // Leave the cache settings untouched for validate or mixed requests at severity level 3.
            return;
        }
        
        // The two cell-fetch types read the cells setting; every other subquery type, including
        // the pushdown types, reads the members setting.
        if (type.equals(SubqueryType.FETCH_CELL_VALUES) || type.equals(SubqueryType.FETCH_CELL_VALUES_FIRST_LAST_AGGREGATE)) {
            useRelationalCacheForCells(cube, governors);
        }
        else { // LoadChildrenMember : members query, used for getting members for set functions in queries
               // LoadLevels : level members query
               // LoadLevelMembersProperty : members properties query, used for getting captions, business keys, format strings, etc.
               // Filter, TopCount, ..., queries using pushdown functions.
            useRelationalCacheForMembers(cube, governors);
        }
    }
    
    /**
     * Decides if the local cache should be used or not for member queries.
     */
    private static void useRelationalCacheForMembers(DMRCube cube, Governors governors) { 
        // Use the reuseQueryReuseCache value for members
        Governors.DMRUseRelationalCache reuseQueryReuseCacheForMembers = governors.getDMRMembersUseRelationalCache();
        // ALWAYS turns the local cache on with the layout-referenced policy. NEVER turns it off
        // and leaves the policy as it was. CUBE_REUSE_DISABLED turns it on only for a cube that is
        // not reused. Any other setting, or a reused cube, leaves the governors unchanged.
        if (reuseQueryReuseCacheForMembers.equals(Governors.DMRUseRelationalCache.ALWAYS)) {
            governors.setLocalCache(Boolean.TRUE.toString());
            governors.setLocalCachePolicy(Governors.LocalCachePolicy.QUERY_REFERENCED_BY_LAYOUT.toString());
        }
        else if (reuseQueryReuseCacheForMembers.equals(Governors.DMRUseRelationalCache.NEVER)) {
            governors.setLocalCache(Boolean.FALSE.toString());
        }
        else if (reuseQueryReuseCacheForMembers.equals(Governors.DMRUseRelationalCache.CUBE_REUSE_DISABLED)) {
            if (!cube.isReusedCube()) {
                governors.setLocalCache(Boolean.TRUE.toString());
                governors.setLocalCachePolicy(Governors.LocalCachePolicy.QUERY_REFERENCED_BY_LAYOUT.toString());
            }
        }
    }
    
    /**
     * Decides if the local cache should be used or not for cell queries.
     */
    private static void useRelationalCacheForCells(DMRCube cube, Governors governors) {
        // Use the reuseQueryReuseCache value for cells
        Governors.DMRUseRelationalCache reuseQueryReuseCacheForCells = governors.getDMRCellsUseRelationalCache();
        // Same rules as for members, driven by the cells setting instead.
        if (reuseQueryReuseCacheForCells.equals(Governors.DMRUseRelationalCache.ALWAYS)) {
            governors.setLocalCache(Boolean.TRUE.toString());
            governors.setLocalCachePolicy(Governors.LocalCachePolicy.QUERY_REFERENCED_BY_LAYOUT.toString());
        }
        else if (reuseQueryReuseCacheForCells.equals(Governors.DMRUseRelationalCache.NEVER)) {
            governors.setLocalCache(Boolean.FALSE.toString());
        }
        else if (reuseQueryReuseCacheForCells.equals(Governors.DMRUseRelationalCache.CUBE_REUSE_DISABLED)) {
            if (!cube.isReusedCube()) {
                governors.setLocalCache(Boolean.TRUE.toString());
                governors.setLocalCachePolicy(Governors.LocalCachePolicy.QUERY_REFERENCED_BY_LAYOUT.toString());
            }
        }
    }

    /**
     * Gets the masked metadata object. 
     * If the metadata object is masked object, it should be one of: DimensionWrapper, HierarchyWrapper, LevelWrapper, etc.
     * The wrapped metadata is returned if the metadata object is one of the masked objects.
     * The metadata object passed in is returned as the return value if it is not masked.
     * 
     * @param md Metadata object.
     * @return Metadata object.
     */
    public static IMetadata getWrapped(IMetadata md) {
        
        // Removes one layer of wrapping only: a wrapper around another wrapper gives back the
        // inner wrapper. A null argument matches no instanceof test and is returned as it is.
        if (md instanceof AbstractDimensionWrapper) {
            return ((AbstractDimensionWrapper) md).getWrappedDimension();
        
        } else if (md instanceof CalculationWrapper) {
            return ((CalculationWrapper) md).getWrappedCalculation();
        
        } else if (md instanceof FilterWrapper) {
            return ((FilterWrapper) md).getWrappedFilter();
        
        } else if (md instanceof HierarchyWrapper) {
            return ((HierarchyWrapper) md).getWrappedHierarchy();
        
        } else if (md instanceof LevelWrapper) {
            return ((LevelWrapper) md).getWrappedLevel();
        
        } else if (md instanceof MeasureWrapper) {
            return ((MeasureWrapper) md).getWrapped();
        
        } else if (md instanceof QueryItemWrapper) {
            return ((QueryItemWrapper) md).getQueryItem();
        
        } else if (md instanceof ScopeRelationshipWrapper) {
            return ((ScopeRelationshipWrapper) md).getWrappedScopeRelationship();
        
        } else {
            return md;
        
        }
    }

    // private constructor
    private DMRUtilities() {
    }
}
