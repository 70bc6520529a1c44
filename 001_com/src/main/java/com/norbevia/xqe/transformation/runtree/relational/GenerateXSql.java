/*
 * Turns a foreign SQL query block into an XSql run-tree node that carries the native SQL text and
 * its execution metadata. apply runs in pass 2 on each SQLQUERYBLOCK that passesNodeCondition
 * accepts. It formats the block into native SQL, optionally appends that SQL to a trace file, and
 * builds the parameter substitution list. It then decides whether results may use the local cache,
 * optionally fetches the database explain plan, and derives the rowset layout. Finally it swaps
 * the XSql node into the tree, replacing either the whole block or only its first child before a
 * cursor reference is built. The public static helpers are also usable on their own.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.qep.QEPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLComparison;
import com.norbevia.xqe.ast.sql.SQLFunction;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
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
import com.norbevia.xqe.runtree.relational.XSql;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Transformation passed for establishing the terminal xsql node.
 *  X
 *  |
 *  X
 *  or
 *  X
 *  |
 *  CursorRef
 */
public final class GenerateXSql extends RQETransformation
{
    /**
     * Written before each statement appended to the SQL trace file, using CRLF line endings like
     * the other separators written there.
     */
    protected static final String HEADER = "\r\n\r\n\r\n" + "Native SQL:\r\n";
    
    /**
     * Registers the transformation so the engine applies it only in pass 2 and only to
     * SQLQUERYBLOCK nodes.
     */
    public GenerateXSql()
    {
        mName = "Generate XSql node.";
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
    }
    
    /**
     * Expects an SQLQueryBlock that passesNodeCondition accepted, so the block's data source is
     * non-null and SQL-capable. The order matters: formatting, parameter info, the cache decision
     * and rowset info all read the block before it is exchanged for the XSql node.
     */
    public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQENodeFactory factory = environment.getNodeFactory();        
        SQLQueryBlock qBlock = (SQLQueryBlock) node;
        
        XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getOrCreateXQEConfiguration();
        
        // The lateral flag and the name are read before they are cleared on the block, because
        // later steps still need them: the name feeds the derived-table conversion and the lateral
        // flag blocks caching.
        boolean isLateral = qBlock.isLateralDerivedTable();
        String qBlockName = qBlock.getName();
        qBlock.setName(null);
        qBlock.setLateral(false);
            
        // For BigSQL, when the parent is an RSAPI dataset, the grandparent is cast to V5QuerySet
        // and receives this block's query item list. A block with any other parent skips that step
        // but still gets the access-mode hint.
        if (environment.isBigSQL())
        {
            IXQEQueryNode retVal = node.getParent();
            if (retVal.getType() == RSAPINodeTypeEnum.DATASET){
                V5QuerySet qps = (V5QuerySet)retVal.getParent();
                qps.setQueryItemList(((SQLQueryBlock)node).getQueryItemList());
            }        
            addLocalAccessModeHint(qBlock);
        }
        IDataSource dataSource = qBlock.getDataSource();
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();

        IRequestEnvironment reqEnv = environment.getRequestEnvironment();
        // Decided once and reused below; BigSQL always yields plain formatting.
        boolean doPrettyPrint = doPrettyPrint(node, environment);
        
        // The same properties object, marked for native SQL, is shared by the pretty and plain
        // formatters.
        Properties props = new Properties();
        
        props.setProperty("nativeSQL", "true");

        String comments = null;
        RSAPIDataset dataSet = null;
        // The dataset ancestor is optional. Without it there are no SQL comments, no governors (so
        // no caching), no sampled-data flag and no command-text feedback.
        dataSet = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        if (dataSet != null)
        {
            comments = dataSet.getSQLComments();
            if (null != comments)
            {
                // addDelimitersToComment returns an empty string when the data source defines no
                // comment delimiters, so comments can become empty rather than stay null.
                comments = addDelimitersToComment(comments, capabilities);
            }
            if (node.hasDescendantOfType(SQLNodeTypeEnum.SQLTABLESAMPLE, false))
            {
                dataSet.setHasSampledData();
            }
        }

        // determine if we need to convert the WITH into a derived table
        if ((qBlock.getChildren().length == 1) && (qBlock.getChild(0).getType() == SQLNodeTypeEnum.SQLRELATION))
        {
            // convert the sql relation into the from clause derived table
            RQEUtil.convertRelationIntoDerivedTable(qBlock, qBlockName, factory);
        }

        String sqlQuery = null;
        // Pretty printing is tried first. If limits.maxStatementLength is positive and the text
        // reaches it, the text is discarded and the plain formatter runs instead. Example: with a
        // limit of 1000, a 1200-character pretty result falls back to plain text. A limit of 0 or
        // an absent limit never rejects.
        if (doPrettyPrint)
        {
            QueryFormatter formatter = new SQLPrettyPrintQueryFormatter(props);
            qBlock.accept(formatter, dataSource.getCapabilities());
            sqlQuery = formatter.toString();
            int maxQueryLength = dataSource.getCapabilities().getIntegerValue("limits.maxStatementLength", 0);
            if (maxQueryLength > 0 && sqlQuery.length() >= maxQueryLength)
            {           
                sqlQuery = null;
            }
        }
        
        if (sqlQuery == null)
        {
            QueryFormatter formatter = new SQLPlainQueryFormatter(props);
            qBlock.accept(formatter, dataSource.getCapabilities());
            sqlQuery = formatter.bufferToString();
        }
        // Appends the header, the delimited comments if any, and the SQL to the request's trace
        // file, separated by CRLF lines.
        if (isSQLFilePathSet(reqEnv))
        {
            String path = reqEnv.getSqlFilePath();
            FileHandler.appendToFile(path, HEADER);
            FileHandler.appendToFile(path, "\r\n");
            if (comments != null)
            {
                FileHandler.appendToFile(path, comments);
            }
            FileHandler.appendToFile(path, "\r\n");
            FileHandler.appendToFile(path, sqlQuery);
            FileHandler.appendToFile(path, "\r\n");
            FileHandler.appendToFile(path, "\r\n");
        }

        // Log the query if MDO is executing the query.
        MDOLogger.logMDONativeSQL(environment, dataSet, sqlQuery);
        
        // The list is stored on the block and copied to the XSql node later. It may be null when
        // the block has no parameters.
        List<ParameterInfo> paramInfo = buildParameterInfo(qBlock);
        qBlock.setParamInfoListForSubstitution(paramInfo);
        
        // Determine if the sql block is cacheable
        IXQEQueryNode ancestor = node.getAncestorOfTypes(new int[] { SQLNodeTypeEnum.SQLSUBQUERY, SQLNodeTypeEnum.SQLQUANTIFIER, QEPNodeTypeEnum.QEPSTORE });
        // Any ancestor subquery, quantifier or QEP store makes the block non-cacheable, as does a
        // missing query set.
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
        Governors governors = null;
        if (dataSet != null)
        {
        	governors = dataSet.getGovernors();
        }
        
        
        // Every condition must hold: not nested under those ancestors, not lateral, a reusable
        // query set, governors from the dataset with local cache enabled, and not a validate
        // request. Plans holding no-cache objects under range variables then switch caching off
        // again.
        boolean cacheable = (ancestor == null) && !isLateral && (querySet != null) && !querySet.isNonReusable() && (governors != null)
                && governors.isLocalCacheEnabled(environment) && !reqEnv.isValidateRequest();

        if (cacheable)
        {
            // Look for plans which can cause us to disable the local data cache use
            if (RQEUtil.hasNoCacheObjects(node, new int[] { SQLNodeTypeEnum.SQLRANGEVAR }))
                cacheable = false;
        }

        List<String> columnNames = qBlock.getColumnNames();

        String dbPlan = null;
        
        // Explain plans are fetched only when planning or execution tracing is on. A pooled
        // connection is borrowed and returned afterwards. Non-JDBC connections leave the plan
        // null. A SQLException becomes an exception element with a CDATA message instead of
        // failing the transformation.
        if (QueryEngineLoggingUtils.isPlanningTraceEnabled(reqEnv)
                || QueryEngineLoggingUtils.isExecutionTraceEnabled(reqEnv))
        {
            IExecutionEnvironment execEnv = reqEnv.getExecutionEnvironment();
            IPooledConnection pooledConnection = ConnectionUtil.getPooledConnection(execEnv, dataSource);
            Object conn = pooledConnection.getConnection();
            if (conn instanceof JDBCConnection)
            {
                JDBCConnection connection = (JDBCConnection) conn;
                try
                {
                    dbPlan = connection.explain(sqlQuery);                    
                } catch (SQLException e)
                {
                    dbPlan = String.format("<exception><![CDATA[%s]]></exception>", e.getLocalizedMessage());
                }
            }
            pooledConnection.returnConnection();
        }

        // Column layout comes from the query item list when present. Otherwise each output-list
        // entry adds a column named C1 with that entry's data type. When both are absent, the
        // rowset info has no columns.
        IRowsetInfo calculatedRowsetInfo = new RowsetInfo();
        SQLQueryItemList columns = qBlock.getQueryItemList();
        if (columns != null)
        {
            Iterator<SQLQueryItem> iterator = columns.iterator();
            while (iterator.hasNext())
            {
                calculatedRowsetInfo.addColumnInfo(new ColumnInfo(iterator.next()));
            }
        }
        else // no query item list, fall back to the output list
        {
            SQLValueList vlist = qBlock.getOutputList();
            if (vlist != null)
            {
                IXQEQueryNode[] selectables = vlist.getChildren();
                for (int i = 0; i < selectables.length; i++)
                {
                    calculatedRowsetInfo.addColumnInfo(new ColumnInfo("C1", ((SQLQueryNode)selectables[i]).getDataType()));
                }
            }

        }
        
        // Null unless a dataset ancestor requests nativeQuerySpecificationText feedback.
        String querySpecificationSQL = generateNativeQuerySpecificationText(qBlock, comments);

        // A space means no escape character. Otherwise the second-to-last character of
        // delimiters.literalQuoteEscape is used. Example: a two-character value takes index 0, its
        // first character; a one-character value gives index -1, so the space stays.
        char literalQuoteEscapeChar = ' ';
        if (null != capabilities)
        {
            String escapingChar = capabilities.getStringValue("delimiters.literalQuoteEscape", null);
            if (null != escapingChar)
            {
                int charAt = escapingChar.length() - 2;
                if (charAt >= 0)
                {
                    literalQuoteEscapeChar = escapingChar.charAt(charAt);
                }
            }
        }

        XSql xNode = (XSql) factory.createXNode(XNodeTypeEnum.XSQL);
        xNode.setDataSource(dataSource);
        xNode.setColumnNames(columnNames);
        xNode.setSqlText(sqlQuery);
        xNode.setDBQueryPlan(dbPlan);
        xNode.setParamInfoListForSubstitution(qBlock.getParamInfoListForSubstitution());
        xNode.setCacheable(cacheable);
        
        xNode.setCalculatedRowsetInfo(calculatedRowsetInfo);
        xNode.setQuerySpecificationSQL(querySpecificationSQL);
        xNode.setCommentText(comments);
        xNode.setNullOrdering(qBlock.getNullOrdering());
        xNode.setQuoteEscape(literalQuoteEscapeChar);

        // A vectorization context sized to the column count is attached only when a vectorized
        // value-decoration ancestor exists and is not this block's direct parent.
        XValueDecoration valueDecorationNode = (XValueDecoration) node.getAncestorOfType(XNodeTypeEnum.XVALUEDECORATION);
        if (valueDecorationNode != null && (node.getParent() != valueDecorationNode && valueDecorationNode.isVectorized()))
        {
            xNode.setVectorizationContext(new XVectorContext(calculatedRowsetInfo.getNumColumns()));
        }

        // When JDBC prepare hooks exist or connection attributes are enabled, a deep copy of the
        // block's first child is kept on the XSql node. The copy survives the exchange below, and
        // the application context is attached to it as a property.
        if (HookManager.hooksDefined(HookEvent.JDBC_PREPARE) || xqeConfig.connectionAttributesEnabled())
        {
            xNode.setSQLAst((SQLQueryNode) factory.deepCopyNodeNonIndexed(qBlock.getChild(0)));
            xNode.getSQLAst().setPropertyValue("applicationContext", addApplicationContext(xNode.getSQLAst(), environment));
        }

        // With a reusable query, only the block's first child is replaced by the XSql node and the
        // block is then turned into a cursor reference. Without one, the whole block is replaced.
        if (qBlock.getReusableQuery() != null)
        {
            qBlock.getChild(0).exchange(xNode);
            GenerateCursorReference.doTransformation(node, environment);
            // In validate or mixed requests at the transformation-internal severity, and only when
            // the dataset asks for nativeCommandText, the SQL text is recorded against the
            // reusable query's string form.
            if ((reqEnv.isValidateRequest() || reqEnv.isMixedRequest()) && reqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_KEY_TRANSF_INT)
            {
                // dataSet is only used when an RSAPI dataset ancestor exists.
                if (dataSet != null && dataSet.queryFeedbackIsRequested("nativeCommandText"))
                {
                    dataSet.getExecutionSQLCursors().addSQLCursorText(qBlock.getReusableQuery().toString(), sqlQuery);
                }
            }
            // Non-validate requests on the reusable-query path mark the node to overwrite the
            // database type.
            if (!reqEnv.isValidateRequest())
                xNode.setOverwriteDBType(true);
        }
        else
        {
            node.exchange(xNode);            
        }

        // look for comparisons with a master detail link name
        IXQEQueryNode[] comparisonNodes = qBlock.getDescendantsOfType(SQLNodeTypeEnum.SQLCOMPARISON, false);
        // Scans the block's comparisons in order and records only the first master-detail link
        // name found.
        for (IXQEQueryNode comparison : comparisonNodes)
        {
            String linkName = ((SQLComparison) comparison).getMasterDetailLinkName();
            if (linkName != null)
            {
                xNode.addDetailQueryFilterName(linkName);
                break;
            }
        }
    }

    /**
     * Build up a list of ParameterInfo objects for a given query node and any of it's subqueries.
     * 
     * @param node
     *            - The query node to start walking down from (parent of an SQL tree (for example))
     * @return the parameter infos, or null if the node has no parameters
     */
    public static List<ParameterInfo> buildParameterInfo(IXQEQueryNode node)
    {
        // The following code determines if any parameter is a descendant of a like function
        List<IXQEQueryNode> likes = node.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLLIKE, node.getType());
        // Parameters under LIKE nodes with three or more children are collected first. Later each
        // parameter is flagged if it appears in this collection.
        List<IXQEQueryNode> allParamsUnderLikes = new ArrayList<IXQEQueryNode>();
        for (int j = 0; j < likes.size(); j++)
        {
            if (likes.get(j).getChildren().length >= 3)
            {
                List<IXQEQueryNode> paramsUnderLike = likes.get(j).getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLPARAMETER, false);
                allParamsUnderLikes.addAll(paramsUnderLike);
            }
        }

        // Parameters are gathered in tree order, so the resulting list follows their order in the
        // SQL.
        List<IXQEQueryNode> params = node.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLPARAMETER, SQLNodeTypeEnum.SQLQUERYBLOCK);

        // Returns null rather than an empty list when no parameters exist. If every parameter sits
        // directly under a relation, an empty list is returned instead.
        if (params != null && params.size() > 0)
        {
            List<ParameterInfo> ret = new ArrayList<ParameterInfo>();
            for (int i = 0; i < params.size(); ++i)
            {
                SQLParameter param = (SQLParameter) params.get(i);
                // Parameters whose direct parent is a relation get no ParameterInfo entry.
                if (param.getParent().getType() != SQLNodeTypeEnum.SQLRELATION)
                {
                    ParameterInfo paramInfo = new ParameterInfo(param.getName());
                    // Prefix and suffix are copied only when set, so ParameterInfo keeps its own
                    // defaults otherwise.
                    if (param.getValuePrefix() != null)
                    {
                        paramInfo.setValuePrefix(param.getValuePrefix());
                    }

                    if (param.getValueSuffix() != null)
                    {
                        paramInfo.setValueSuffix(param.getValueSuffix());
                    }

                    // Was any parameter found to be a descendant of a like function
                    // Only set to true if this parameter is possibly used in a like function.
                    if (allParamsUnderLikes.contains(param))
                    {
                        paramInfo.setIsParamDescendantOfLike(true);
                    }
                    
                    // The parameterized-SQL choice is taken from each parameter, so a single block
                    // can mix bound and inlined values.
                    paramInfo.setUseParameterizedSQL(param.getUseParameterizedSQL());
                                        
                    ret.add(paramInfo);
                }
            }
            return ret;
        }
        return null;
    }
    
    /**
     * Produces pretty-printed text marked with querySQL, with the delimited comment passed as a
     * formatter property. It returns null when there is no dataset ancestor or the dataset did not
     * request nativeQuerySpecificationText.
     */
    private String generateNativeQuerySpecificationText(SQLQueryBlock qBlock, String comment)
    {
        IRSAPIDataset dataSet = (IRSAPIDataset) qBlock.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        if (dataSet == null)
        {
            return null;
        }
        if (dataSet.queryFeedbackIsRequested("nativeQuerySpecificationText") == false)
        {
            return null;
        }

        IDataSource dataSource = qBlock.getDataSource();
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();
        Properties props = new Properties();
        props.setProperty("querySQL", "true");

        if (null != comment)
        {
            // addDelimitersToComment turns any delimiters already inside the text into spaces
            // before wrapping it again.
            comment = addDelimitersToComment(comment, capabilities);
            props.setProperty("comment", comment);
        }

        String querySpecificationSql = null;
        QueryFormatter formatter = new SQLPrettyPrintQueryFormatter(props);
        qBlock.accept(formatter, dataSource.getCapabilities());
        querySpecificationSql = formatter.toString();
        return querySpecificationSql;
    }
    
    /**
     * Accepts only the outermost foreign block: the data source must exist and be an SQL provider,
     * the block must not be a CALL, and no enclosing query block may also be foreign. Either
     * result is traced with a short reason.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        
        SQLQueryBlock qBlock = (SQLQueryBlock) node;
        SQLQueryBlock pBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
                        
        IDataSource dataSource = qBlock.getDataSource();
        boolean status = dataSource != null && DataSourceTypeEnum.isSQLProvider(dataSource.getType())
                        && qBlock.getBlockType() != SQLNodeTypeEnum.SQLCALL && qBlock.isForeign() && (pBlock == null || !pBlock.isForeign());
        
        if (status)
            traceQueryCondition(status, "Query block is foreign.", trace);
        else
            traceQueryCondition(status, "Query block is not foreign.", trace);
        
        return status;
    }
    
    /**
     * Treats a null or empty path as not set, so no trace file is written.
     */
    public static boolean isSQLFilePathSet(IRequestEnvironment environment)
    {
        String path = environment.getSqlFilePath();
        if (path == null || path.equals(""))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    public static String addDelimitersToComment(String comment, IDataSourceCapabilities capabilities)
    {
        StringBuilder builder = new StringBuilder();
        String commentBegin = capabilities.getStringValue("delimiters.commentBegin", null);
        String commentEnd = capabilities.getStringValue("delimiters.commentEnd", null);
        if (commentBegin == null || commentEnd == null || commentBegin.isEmpty() || commentEnd.isEmpty())
            return "";
        comment = comment.replace(commentBegin, " ").replace(commentEnd, " ");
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
     * BigSQL never pretty prints. With a trace file path or no dataset, the configuration flag
     * decides and defaults to true. Otherwise validate requests at transformation-internal or info
     * severity, or requested nativeCommandText feedback, force pretty printing. Failing those, the
     * flag decides and defaults to false.
     */
    public static boolean doPrettyPrint(IXQEQueryNode node, IPlanningEnvironment environment)
    {
        if (environment.isBigSQL())
        {
            return false;
        }
        
        String prettyPrint = "queryExecution.prettyPrintNativeSQL[@enabled]";
        RequestEnvironment reqEnv = (RequestEnvironment) environment.getRequestEnvironment();
        RSAPIDataset dataSet = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        if (isSQLFilePathSet(reqEnv) || dataSet == null)
        {
            return environment.getMultiRequestContext().fetchBooleanConfiguration(prettyPrint, true);
        }
        else
        {
            if (reqEnv.isValidateRequest() && (reqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_KEY_TRANSF_INT || reqEnv.getMaxSeverityLevel() == ResponseMessage.SEVERITY_INFO_INT))
            {
                return true;
            }
            else if (dataSet.queryFeedbackIsRequested("nativeCommandText"))
            {
                return true;
            }
            else
            {
                return environment.getMultiRequestContext().fetchBooleanConfiguration(prettyPrint, false);
            }
        }
    }
    
    /**
     * Marks the query block as simple when it projects directly from a relation
     * and its output list has no aggregate, analytic or user-defined functions.
     * @param qBlock
     */
    private void addLocalAccessModeHint(SQLQueryBlock qBlock)
    {
        // A TOP node is looked through, so TOP over a projection is judged like the projection
        // itself.
        IXQEQueryNode root = qBlock.getChild(0);
        if (root.getType() == SQLNodeTypeEnum.SQLTOP)
        {
            // look through to the child
            root = root.getChild(0);
        }
        
        // Don't add hints for queries without DB tables.
        if (root.getType() == SQLNodeTypeEnum.SQLPROJECT && GenerateXSql.relationProjected(root.getChild(0)))
        {
            boolean isSimple = true;
            SQLProject project = ((SQLProject) root);
            IXQEQueryNode vList = project.getOutputList();
            
            // Mark query as not simple if there are aggregate or analytic functions
            IXQEQueryNode[] nodes = vList.getDescendantsOfTypes(new int[] { SQLNodeTypeEnum.SQLAGGREGATE, SQLNodeTypeEnum.SQLSUBQUERY }, false);
            if (nodes.length <= 0)
            {
                // Mark as not simple if the output list contains user-defined functions
                nodes = vList.getDescendantsOfTypes(new int[] { SQLNodeTypeEnum.SQLFUNCTION }, false);
                for (IXQEQueryNode funcNode : nodes)
                {
                    if (((SQLFunction)funcNode).getSubType() == SQLFunction.SubType.UDF)
                    {
                        isSimple = false;
                        break;
                    }
                }
            }
            else
            {
                isSimple = false;
            }
            qBlock.setIsSimple(isSimple);
        }
    }
    
    /**
     * Range variables are looked through recursively, so a chain of range variables ending in a
     * relation or table sample counts as projected. Any other node returns false.
     */
    public static boolean relationProjected(IXQEQueryNode projectedNode)
    {
        // Look through this node type to its child
        if (projectedNode.getType() == SQLNodeTypeEnum.SQLRANGEVAR)
        {
            return relationProjected(projectedNode.getChild(0));
        }
        if (projectedNode.getType() == SQLNodeTypeEnum.SQLRELATION 
                || projectedNode.getType() == SQLNodeTypeEnum.SQLTABLESAMPLE){
            return true;
        }
        return false;
    }
    
    /**
     * Creates a properties object containing metadata about the user and report.  This properties object
     * is used in the JDBC driver to provide greater insight about the container causing DB traffic.
     * 
     * @param ast the abstract syntax tree for the SQL statement
     * @param pEnv the planning environment object
     * @return the properties object containing the application context
     */
    private Properties addApplicationContext(
            SQLQueryNode ast, 
            IPlanningEnvironment pEnv) {
        
        // Each value is a macro expanded against the SQL tree with the request's parameter
        // coordinator. The last two entries are fixed literals. The result is stored on the copied
        // AST for the JDBC driver to read.
        Properties context = new Properties();
        MacroExpander expander = new MacroExpander();
        RequestEnvironment reqEnv = (RequestEnvironment)pEnv.getRequestEnvironment();
        
        // The coordinator needs the concrete PlanningEnvironment, so pEnv must be that class or
        // the cast fails.
        ParameterAccessCoordinator pac = reqEnv.getParameterAccessCoordinator((PlanningEnvironment) pEnv);
        
        context.setProperty("user", expander.expand(ast, pEnv, pac, "#$account.defaultName#", 5));
        context.setProperty("reportName", expander.expand(ast, pEnv, pac, "#$report#", 5));
        context.setProperty("reportPath", expander.expand(ast, pEnv, pac, "#$reportPath#", 5));
        context.setProperty("queryName", expander.expand(ast, pEnv, pac, "#$queryName#", 5));
        context.setProperty("modelPath", expander.expand(ast, pEnv, pac, "#$modelPath#", 5));
        context.setProperty("hostName", expander.expand(ast, pEnv, pac, "#$REMOTE_ADDR#", 5));
        context.setProperty("serverName", expander.expand(ast, pEnv, pac, "#$SERVER_NAME#", 5));
        context.setProperty("packageName", expander.expand(ast, pEnv, pac, "#$packageName#", 5));
        context.setProperty("applicationClass", " BI");
        context.setProperty("version", "A2");
        
        return context;
    }
}
