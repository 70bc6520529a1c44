/*
 * Converts a foreign SQL query block bound to a Flint data source into an XFlintSql run-tree node
 * during planning pass 2. passesNodeCondition selects the outermost such block. apply then renames
 * its relations to Flint table names and renders the native SQL, pretty or plain. It can append
 * that text to a SQL file and fetch an explain plan when tracing, and it gathers parameters,
 * column metadata, promoted data sources and sampling settings into the new node. Finally it swaps
 * that node into the tree. Relation renaming runs before any text is formatted, so every rendered
 * statement is built from the renamed relations.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFid;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.SQLRelation;
import com.norbevia.xqe.ast.sql.SQLValueList;
import com.norbevia.xqe.ast.sql.util.SQLPlainQueryFormatter;
import com.norbevia.xqe.ast.sql.util.SQLPrettyPrintQueryFormatter;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCConnection;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.hooks.HookEvent;
import com.norbevia.xqe.hooks.HookManager;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.QueryEngineLoggingUtils;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.parameters.ParameterInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultsets.tabular.ColumnInfo;
import com.norbevia.xqe.resultsets.tabular.RowsetInfo;
import com.norbevia.xqe.rsapi.IRSAPIDataset;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XFlintSql;
import com.norbevia.xqe.runtree.relational.decoration.XValueDecoration;
import com.norbevia.xqe.runtree.relational.vectorization.XVectorContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItem;
import com.norbevia.xqe.transformation.relational.binding.SQLQueryItemList;
import com.norbevia.xqe.transformation.relational.util.RQEUtil;
import com.norbevia.xqe.transformation.v5tocogsql.util.MDOLogger;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.FileHandler;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqe.util.ParameterAccessCoordinator;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Transformation for SQLQUERYBLOCK nodes; the constructor fixes its pass and target type, and the
 * public static helpers below can be called without an instance.
 */
public final class GenerateXSqlForFlint extends RQETransformation {

    /**
     * Written to the SQL file before each statement; the leading CRLF pairs separate it from
     * earlier output.
     */
    protected static final String HEADER = "\r\n\r\n\r\nNative SQL:\r\n";
	/**
	 * Separator used when joining the logical name into a Flint table name and when replacing dots
	 * and whitespace in it.
	 */
	private static final String UNDERSCORE = "_";
	
    /**
     * Sets the inherited name, pass number 2 and the single target node type, SQLQUERYBLOCK, that
     * this transformation works on.
     */
    public GenerateXSqlForFlint() {
        mName = "Generate XFlintSql node.";
        mPassNumbers = new int[] {2};
        mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
    }

    @Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) {
        XQENodeFactory factory = environment.getNodeFactory();
        SQLQueryBlock qBlock = (SQLQueryBlock) node;
        XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getOrCreateXQEConfiguration();
        // The lateral flag and name are read before being reset: the flag later blocks caching and
        // the name is handed to convertRelationIntoDerivedTable.
        boolean isLateral = qBlock.isLateralDerivedTable();
        String qBlockName = qBlock.getName();
        qBlock.setName(null);
        qBlock.setLateral(false);
        
        // For BigSQL, when the block sits directly under an RSAPI dataset, the grandparent is
        // taken as the query set and receives this block's query item list before the simplicity
        // hint is computed.
        if (environment.isBigSQL()) {
            IXQEQueryNode parent = node.getParent();
            if (parent.getType() == RSAPINodeTypeEnum.DATASET) {
                V5QuerySet querySet = (V5QuerySet) parent.getParent();
                querySet.setQueryItemList(((SQLQueryBlock) node).getQueryItemList());
            }

            addLocalAccessModeHint(qBlock);
        }
        
        // Must run before either formatter below, so the generated SQL uses the ft-prefixed names
        // instead of the original table names.
        modifySQLRelationNodesTableNames(qBlock);

        IDataSource dataSource = qBlock.getDataSource();
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();

        final IRequestEnvironment reqEnv = environment.getRequestEnvironment();
        // Decided before any formatting so the pretty printer is attempted first and plain
        // formatting serves as the fallback.
        boolean doPrettyPrint = doPrettyPrint(node, environment);
        
        // Shared by both formatters: native SQL output, database name not printed.
        Properties props = new Properties();
        props.setProperty("nativeSQL", "true");
        props.setProperty("printDbName", "false");
        String comments = null;

        // Null for non-RSAPI queries; every later use of dataSet is guarded against that case.
        RSAPIDataset dataSet = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);

        if (dataSet != null) {
            //
            // In the case of RSAPI queries, get a copy of the native SQL comments
            //
            comments = dataSet.getSQLComments();
            // addDelimitersToComment returns an empty string when the data source defines no
            // comment delimiters, so comments can end up empty rather than null.
            if (null != comments) {
                comments = addDelimitersToComment(comments, capabilities);
            }
            
            //
            // If the sample option is present, set a recording flag at the dataset.
            //
            if (node.hasDescendantOfType(SQLNodeTypeEnum.SQLTABLESAMPLE, false)) {
            	dataSet.setHasSampledData();
            }
        }
        
        // A block whose only child is a bare relation is wrapped as a derived table, using the
        // name captured before it was cleared.
        if (qBlock.getChildren().length == 1 && qBlock.getChild(0).getType() == SQLNodeTypeEnum.SQLRELATION) {
			RQEUtil.convertRelationIntoDerivedTable(qBlock, qBlockName, factory);
        }
        //
        // Generate native SQL using readable formatting
        //
        String sqlQuery = null;
        // Pretty text is dropped when its length reaches limits.maxStatementLength; with a limit
        // of 4000, a 4000-character pretty statement becomes null and the plain formatter runs
        // instead. A limit of 0, the default, disables the check, and the plain text is never
        // length-checked.
        if (doPrettyPrint) {
        	QueryFormatter formatter = new SQLPrettyPrintQueryFormatter(props);
        	qBlock.accept(formatter, dataSource.getCapabilities());
            sqlQuery = formatter.toString();
            int maxQueryLength = dataSource.getCapabilities().getIntegerValue("limits.maxStatementLength", 0);
            if (maxQueryLength > 0) {
                if (sqlQuery.length() >= maxQueryLength) {
                    sqlQuery = null; // too long, discard it.
                }
            }
        }
        
        //
        // Generate native SQL using plain formatting.
        //
        if (sqlQuery == null) {
        	QueryFormatter formatter = new SQLPlainQueryFormatter(props);
        	qBlock.accept(formatter, dataSource.getCapabilities());
            sqlQuery = formatter.bufferToString();
        }

        // File layout per statement: header, blank line, the delimited comments if present, line
        // break, the SQL, then two line breaks.
        if (isSQLFilePathSet(reqEnv)) {
            String path = reqEnv.getSqlFilePath();
            FileHandler.appendToFile(path, HEADER);
            FileHandler.appendToFile(path, "\r\n");

            // append sql statement
            if (comments != null) {
                FileHandler.appendToFile(path, comments);
            }
            FileHandler.appendToFile(path, "\r\n");

            FileHandler.appendToFile(path, sqlQuery);

            FileHandler.appendToFile(path, "\r\n");
            FileHandler.appendToFile(path, "\r\n");
        }
                
        // Logs the final SQL text, pretty or plain, whichever survived the length check.
        MDOLogger.logMDONativeSQL(environment, dataSet, sqlQuery);

        // Parameters whose immediate parent is a relation are skipped here.
        List<IXQEQueryNode> params = node.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLPARAMETER, SQLNodeTypeEnum.SQLQUERYBLOCK);
        // Each remaining parameter becomes a ParameterInfo with its name, optional prefix and
        // suffix, and parameterized-SQL flag. These are added to the block in traversal order and
        // later copied to the XFlintSql node.
        for ( int i=0; i < params.size(); i++) {
            SQLParameter param = (SQLParameter)params.get(i);
            if (param.getParent().getType() != SQLNodeTypeEnum.SQLRELATION) {
                ParameterInfo paramInfo = new ParameterInfo(param.getName());
                if (param.getValuePrefix() != null) {
                    paramInfo.setValuePrefix(param.getValuePrefix());
                }
                if (param.getValueSuffix() != null) {
                    paramInfo.setValueSuffix(param.getValueSuffix());
                }
                paramInfo.setUseParameterizedSQL(param.getUseParameterizedSQL());
                qBlock.addToParamInfoListForSubstitution(paramInfo);
            }
        }
        
        // Caching requires all of the following: no enclosing subquery, quantifier or QEP store; a
        // block that was not lateral; a reusable enclosing query set; and governors with local
        // caching enabled. A block nested in an SQLSUBQUERY is therefore never cacheable, and
        // neither is any block without an RSAPI dataset, because governors stay null.
        IXQEQueryNode ancestor = node.getAncestorOfTypes(new int[] { SQLNodeTypeEnum.SQLSUBQUERY, SQLNodeTypeEnum.SQLQUANTIFIER, QEPNodeTypeEnum.QEPSTORE });
        V5QuerySet querySet = (V5QuerySet)node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        Governors governors = null;
        if (dataSet != null) {
            governors = dataSet.getGovernors();
        }
        boolean cacheable = (ancestor == null) && !isLateral && (querySet != null && !querySet.isNonReusable()) && governors != null && governors.isLocalCacheEnabled(environment);
            
        List<String> columnNames = qBlock.getColumnNames();
        
        String dbPlan = null;

        // The explain plan is fetched only when planning or execution tracing is on. A pooled
        // connection is borrowed for it and returned afterwards.
        if (QueryEngineLoggingUtils.isPlanningTraceEnabled(reqEnv) ||
            QueryEngineLoggingUtils.isExecutionTraceEnabled(reqEnv)) {
            IExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
            IPooledConnection pooledConnection = ConnectionUtil.getPooledConnection(execEnv, dataSource);
            Object conn = pooledConnection.getConnection();
            // Obtain the database explain plan for JDBC connections.
            if (conn instanceof JDBCConnection) {
                JDBCConnection connection = (JDBCConnection) conn;
                try {
                    dbPlan = connection.explain(sqlQuery);
                }
                catch (SQLException e) {
                    dbPlan = String.format("<exception><![CDATA[%s]]></exception>", e.getLocalizedMessage());
                }
            }
            pooledConnection.returnConnection();
        }
        
        // Determine the column metadata returned for this query
        IRowsetInfo calculatedRowsetInfo = new RowsetInfo();
        SQLQueryItemList columns = qBlock.getQueryItemList();
        if (columns != null) {
            Iterator<SQLQueryItem> iterator = columns.iterator();
            while (iterator.hasNext()) {
                calculatedRowsetInfo.addColumnInfo(new ColumnInfo(iterator.next()));
            }            
        }else {
            // Without a query item list, the columns of the select are taken from the output list
        	SQLValueList vlist = qBlock.getOutputList();
        	if (vlist != null) {
                IXQEQueryNode[] selectables = vlist.getChildren();
                for (int i =0; i < selectables.length; i++) {
                    // All columns have default dummy name 'C1'
	                calculatedRowsetInfo.addColumnInfo(new ColumnInfo("C1",((SQLQueryNode)selectables[i]).getDataType()));
	            }	
        	}
        }
        
        // Passed the raw dataset comments, not the delimited copy, because
        // generateNativeQuerySpecificationText adds the delimiters itself.
        String querySpecificationSQL = generateNativeQuerySpecificationText(qBlock,
            dataSet != null ? dataSet.getSQLComments() : null);
        
        // Every property gathered above is copied onto the new node before it enters the tree.
        XFlintSql xNode = (XFlintSql) factory.createXNode(XNodeTypeEnum.XFLINTSQL);
        xNode.setDataSource(dataSource);
		xNode.setPromotedDatasources(extractFlintPromotedDatasources(qBlock));
        xNode.setColumnNames(columnNames);
        xNode.setSqlText(sqlQuery);
        xNode.setDBQueryPlan(dbPlan);
        xNode.setParamInfoListForSubstitution(qBlock.getParamInfoListForSubstitution());
        xNode.setCacheable(cacheable);
        xNode.setCalculatedRowsetInfo(calculatedRowsetInfo);
        xNode.setQuerySpecificationSQL(querySpecificationSQL);
        xNode.setCommentText(comments);
        xNode.setNullOrdering(qBlock.getNullOrdering());
        // Can throw when more than one relation in the block is sampled.
        processSamplingProperties(qBlock, xNode);
        
        // The stats flag is copied only when true, so the node keeps its own default otherwise.
        if (governors != null) {
            // copy over the "isStatsQuery" property from the governor tag
			if (governors.isStatsQuery()) {
				xNode.setIsStatsQuery(governors.isStatsQuery());
			}
		}
        
        // A vectorization context sized to the column count is attached only when an enclosing
        // XValueDecoration is vectorized and is not this block's direct parent.
        XValueDecoration valueDecorationNode = (XValueDecoration) node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
        if (valueDecorationNode != null && node.getParent() != valueDecorationNode) {
            // Need to determine if vectorization is required
            if (valueDecorationNode.isVectorized()) {
                xNode.setVectorizationContext(new XVectorContext(calculatedRowsetInfo.getNumColumns()));
            }
        }
        
        //
        // If there is a JDBC_PREPARE hook defined or connection attributes are enabled,
        // attach an SQL clone carrying the application context.
        //
        if (HookManager.hooksDefined(HookEvent.JDBC_PREPARE) || xqeConfig.connectionAttributesEnabled()) {
        	xNode.setSQLAst((SQLQueryNode)factory.deepCopyNodeNonIndexed(qBlock.getChild(0)));
        	xNode.getSQLAst().setPropertyValue(	"applicationContext",
        										addApplicationContext(xNode.getSQLAst(), environment));
        }

        // With a reusable query the block itself stays and only its first child is replaced, so
        // GenerateCursorReference can work on the same node; otherwise the whole block is
        // replaced.
        if (qBlock.getReusableQuery() != null) {
        	//
        	// The query has a reusable query reference: the Flint sql node replaces the
        	// first child of the query block and a cursor reference is generated.
        	//
        	qBlock.getChild(0).exchange(xNode);
            GenerateCursorReference.doTransformation(node, environment);
            
            /* 
             * Move the native query text into the appropriate structure
             */
            if ((reqEnv.isValidateRequest() || reqEnv.isMixedRequest()) && 
                 reqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_KEY_TRANSF_INT) {
                // dataSet is only used when an RSAPI dataset ancestor exists.
                if (dataSet != null && dataSet.queryFeedbackIsRequested("nativeCommandText")) {
                    dataSet.getExecutionSQLCursors().addSQLCursorText(
                        qBlock.getReusableQuery().toString(), sqlQuery);
                }
            }
        }
        else {
            node.exchange(xNode);
        }
        
        /* Check for link filter */
    	IXQEQueryNode[] comparisonNodes = qBlock.getDescendantsOfType(SQLNodeTypeEnum.SQLCOMPARISON, false);
    	for (IXQEQueryNode comparison:comparisonNodes) {
    		String linkName = ((SQLComparison)comparison).getMasterDetailLinkName();
    		if (linkName != null) {
    			xNode.addDetailQueryFilterName(linkName);
    			break;
    		}
    	}    	    
    }

    /**
     * Returns null unless the block has an RSAPI dataset ancestor that requested
     * nativeQuerySpecificationText feedback. Otherwise it always uses the pretty formatter with
     * the querySQL property, plus the delimited comment when one was given. With no delimiters
     * configured, that comment property is an empty string.
     */
    private String generateNativeQuerySpecificationText(
            SQLQueryBlock qBlock,
            String comment) {


    	IRSAPIDataset dataSet = (IRSAPIDataset)qBlock.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
    	if (dataSet == null) {
    		return null;
    	}

        if (!dataSet.queryFeedbackIsRequested("nativeQuerySpecificationText")) {
            return null;
        }

        IDataSource dataSource = qBlock.getDataSource();
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();

        // Get a copy of the native SQL comments
        Properties props = new Properties();
        props.setProperty("querySQL", "true");
        if (null != comment) {
        	// The comment passed in is the raw dataset comment, so delimiters are added here.
        	comment = addDelimitersToComment(comment, capabilities);
        	props.setProperty("comment", comment);
	    }
        
    	// Generate native SQL using readable formatting.
        QueryFormatter formatter = new SQLPrettyPrintQueryFormatter(props);
    	qBlock.accept(formatter, dataSource.getCapabilities());
        String querySpecificationSql = formatter.toString();

        return querySpecificationSql;
    }
    
    
    
    @Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        SQLQueryBlock qBlock = (SQLQueryBlock) node;
        SQLQueryBlock pBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
        IDataSource dataSource = qBlock.getDataSource();

        boolean status = (dataSource != null) 
                		&& DataSourceTypeEnum.isFlint(dataSource.getType())
                		&& (qBlock.getBlockType() != SQLNodeTypeEnum.SQLCALL) && qBlock.isForeign()
				        && (pBlock == null || !pBlock.isForeign());
        if (status) {
            traceQueryCondition(status, "Query block is foreign.", trace);
        }
        else {
            traceQueryCondition(status, "Query block is not foreign.", trace);
        }

        return status;
    }
   
    /**
     * A null or empty path both mean no SQL file output.
     */
    public static boolean isSQLFilePathSet(IRequestEnvironment environment) {
        String path = environment.getSqlFilePath();
        if (path == null || path.equals("")) {
            return false;
        }
        return true;
    }

    
    public static String addDelimitersToComment(String comment,	IDataSourceCapabilities capabilities) {
        StringBuilder builder = new StringBuilder();
        String commentBegin = capabilities.getStringValue("delimiters.commentBegin", null);
        String commentEnd = capabilities.getStringValue("delimiters.commentEnd", null);
        if (commentBegin == null || commentEnd == null || commentBegin.isEmpty() || commentEnd.isEmpty()) {
            return "";
        }
        builder.append(commentBegin);
        builder.append(" ");
        builder.append(comment);
        builder.append(" ");
        builder.append(commentEnd);
        builder.append(" ");
        comment = builder.toString();
        return comment;
    }

	/**
	 * BigSQL never pretty prints. When a SQL file path is set or there is no RSAPI dataset, the
	 * configuration decides and defaults to true. Validate requests at the two listed severities
	 * and datasets requesting nativeCommandText always pretty print. Anything else follows the
	 * configuration, defaulting to false.
	 */
	public static boolean doPrettyPrint(IXQEQueryNode node, IPlanningEnvironment environment) {
	    if (environment.isBigSQL()) {
	        return false;
	    }
	    String prettyPrint = "queryExecution.prettyPrintNativeSQL[@enabled]";
	    RequestEnvironment reqEnv = (RequestEnvironment)environment.getRequestEnvironment();
	    RSAPIDataset dataSet = (RSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        if (isSQLFilePathSet(reqEnv) || dataSet == null) {
	        return (environment.getMultiRequestContext()).fetchBooleanConfiguration(prettyPrint, true);
	    }
	    if (reqEnv.isValidateRequest() && 
	        (reqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_KEY_TRANSF_INT
	            || reqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT)) {
	        //
	        // In the case of validate requests at these severity levels, always pretty print.
	        //
	        return true;
	    }
	    if (dataSet.queryFeedbackIsRequested("nativeCommandText")) {
	        //
	        // if NativeCommandText feedback is request - then pretty print
	        //
	        return true;
	    }
	    
	    return (environment.getMultiRequestContext()).fetchBooleanConfiguration(prettyPrint, false);
	}	
	/**
	 * Looks past an optional TOP for a project over a relation or join. Any aggregate or subquery
	 * in its output list, or any UDF function, marks the block as not simple. When the shape does
	 * not match, the flag is left as it was.
	 */
	private void addLocalAccessModeHint(SQLQueryBlock qBlock) {
        IXQEQueryNode root = qBlock.getChild(0);
        if (root.getType() == SQLNodeTypeEnum.SQLTOP) {
            root = root.getChild(0);
        }
        if (root.getType() == SQLNodeTypeEnum.SQLPROJECT
                && GenerateXSql.relationProjected(root.getChild(0))) {
            // This query block node has a simple structure: project followed by a relation or join node.
            // We need to check whether this project has functions or subqueries.
            boolean isSimple = true;
            IXQEQueryNode vList = ((SQLProject) root).getOutputList();

            // Check subqueries first
            IXQEQueryNode[] nodes = vList.getDescendantsOfTypes(new int[] {SQLNodeTypeEnum.SQLAGGREGATE, SQLNodeTypeEnum.SQLSUBQUERY}, false);
            if (nodes.length > 0) {
                isSimple = false;
            } else {
                // Check functions one by one
                nodes = vList.getDescendantsOfTypes(new int[] {SQLNodeTypeEnum.SQLFUNCTION}, false);
                for (IXQEQueryNode funcNode : nodes) {
                    if (((SQLFunction) funcNode).getSubType() == SQLFunction.SubType.UDF) {
                        isSimple = false;
                        break;
                    }
                }
            }
            qBlock.setIsSimple(isSimple);
        }
    }

	/**
	 * Each value is a macro expanded against the given AST; the application class and version are
	 * fixed strings rather than expansions.
	 */
	private Properties addApplicationContext(SQLQueryNode 		ast, 
												IPlanningEnvironment pEnv) {
        
		Properties 					context 		= new Properties();
        MacroExpander 				expander		= new MacroExpander();
        RequestEnvironment 			reqEnv 			= (RequestEnvironment)pEnv.getRequestEnvironment();
        ParameterAccessCoordinator 	pac 			= reqEnv.getParameterAccessCoordinator((PlanningEnvironment)pEnv);

		context.setProperty("user", 			expander.expand(ast, pEnv, pac, "#$account.defaultName#", 5));
		context.setProperty("reportName", 		expander.expand(ast, pEnv, pac, "#$report#", 			 5));
		context.setProperty("reportPath", 		expander.expand(ast, pEnv, pac, "#$reportPath#", 		 5));
		context.setProperty("queryName", 		expander.expand(ast, pEnv, pac, "#$queryName#",    		 5));
		context.setProperty("modelPath",		expander.expand(ast, pEnv, pac, "#$modelPath#", 		 5));
		context.setProperty("hostName",			expander.expand(ast, pEnv, pac, "#$REMOTE_ADDR#", 		 5));
		context.setProperty("serverName",		expander.expand(ast, pEnv, pac, "#$SERVER_NAME#",  		 5));
		context.setProperty("packageName",		expander.expand(ast, pEnv, pac, "#$packageName#", 		 5));
		context.setProperty("applicationClass",	" BI");
		context.setProperty("version",			"A2");

		return context;
	}
    
	/**
	 * Renames each non-WITH relation to "ft" plus its model data source name, then an underscore
	 * and the logical name when one exists. Dots and whitespace runs then become underscores;
	 * model name sales.db with logical name My DS yields ftsales_db_My_DS. Table and external
	 * names are cleared so only this name remains.
	 */
	private void modifySQLRelationNodesTableNames(SQLQueryBlock currentQBlock) {

		IXQEQueryNode[] nodes = currentQBlock.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
		for (IXQEQueryNode node : nodes) {
			SQLRelation sqlRelNode = (SQLRelation) node; 
			
			// skip for WITH ClauseQueryRef relations
			if (!sqlRelNode.isWithClauseQueryRef()){ 
				IDataSource ds = sqlRelNode.getDataSource();
				String logicalName = (String) ds.getMetadataProperties().get("dsLogicalName");
				String flintTableName = "ft" + sqlRelNode.getModelDatasourceName();
				
				if (null != logicalName) {
					
					flintTableName += (UNDERSCORE + logicalName);
				}
				
				flintTableName = flintTableName.replaceAll("\\.", UNDERSCORE);
				// \s+ collapses a run of whitespace into a single underscore, while each dot is
				// replaced individually.
				flintTableName = flintTableName.replaceAll("\\s+", UNDERSCORE);
				
				sqlRelNode.setName(flintTableName);
                sqlRelNode.setTableName(null);
                sqlRelNode.setExternalName(null);
                
                // For relations with a sampling hint, every FID under the enclosing range variable
                // loses its table name as well.
                if (sqlRelNode.getBooleanPropertyValue("SamplingQueryHintApplied", false)) {
                	// For tablesamples, all FID table names need to be removed, since they may be referencing alias names
                	IXQEQueryNode rangeVar = sqlRelNode.getAncestorOfType(SQLNodeTypeEnum.SQLRANGEVAR);
                	if (null != rangeVar) {
                		IXQEQueryNode fids[] = rangeVar.getDescendantsOfType(SQLNodeTypeEnum.SQLFID, true);
                		for (IXQEQueryNode fid : fids) {
                			SQLFid currentFid = (SQLFid) fid;
                			currentFid.setTableName(null);
                		}
                	}
                	
                	
                }
                
			}
		}
	}

	/**
	 * One pair of model data source name and data source per non-WITH relation, in descendant
	 * order; duplicates are kept as they appear.
	 */
	private List<Pair<String, IDataSource>> extractFlintPromotedDatasources(SQLQueryBlock currentQBlock) {
		final List<Pair<String, IDataSource>> result = new LinkedList<>();

		IXQEQueryNode[] nodes = currentQBlock.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
		for (IXQEQueryNode node : nodes) {
			SQLRelation sqlRelNode = (SQLRelation) node;
			
			// skip for WITH ClauseQueryRef relations
			if (!sqlRelNode.isWithClauseQueryRef()) {
				result.add(Pair.of(sqlRelNode.getModelDatasourceName(), sqlRelNode.getDataSource()));
			}
		}
		
		return result;
	}

    /**
     * Copies the sampling percent and seed from the single relation carrying tableSamplingPercent.
     * Relations without it are skipped, and a second sampled relation raises
     * PLN_UnsupportedFeature because the node holds only one percent.
     */
    private void processSamplingProperties(SQLQueryBlock currentQBlock, XFlintSql xFlintSql) {
        IXQEQueryNode[] nodes = currentQBlock.getDescendantsOfType(SQLNodeTypeEnum.SQLRELATION, false);
        for (IXQEQueryNode node : nodes) {
            SQLRelation sqlRelNode = (SQLRelation) node;
            
            // skip for WITH ClauseQueryRef relations
            if (!sqlRelNode.isWithClauseQueryRef()){
                Double samplingPercent = sqlRelNode.getDoublePropertyValue("tableSamplingPercent");
                if (samplingPercent == null)
                    continue;
                // If this is second time through we have multiple table samples - we don't handle that case in Flint. 
                if (xFlintSql.getSamplingPercent()!=null)
                    throw new XQERuntimeException(XQEMessageKeys.PLN_UnsupportedFeature, "Multiple Table Samples with Flint");
                
                xFlintSql.setSamplingPercent(samplingPercent);
                xFlintSql.setSamplingSeed(sqlRelNode.getIntegerPropertyValue("tableSamplingSeed"));
            }
        }
    }

}
