/*
 * Replaces a foreign query block that holds a stored-procedure call with an XSql runtime node.
 * passesNodeCondition accepts only call blocks that are foreign and not nested inside another
 * foreign block. apply then renders the block as SQL text, either pretty-printed or plain, and may
 * append that SQL and any dataset comments to a file named by the request environment. It also
 * collects named input parameters for substitution and copies the call's name, schema, catalog,
 * arguments and comments onto the new node before exchanging it for the block. The block's child
 * at index 0 must be the SQLCall.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.QueryFormatter;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLCall;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLParameter;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.util.SQLPlainQueryFormatter;
import com.norbevia.xqe.ast.sql.util.SQLPrettyPrintQueryFormatter;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.hooks.HookEvent;
import com.norbevia.xqe.hooks.HookManager;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.parameters.ParameterInfo;
import com.norbevia.xqe.rsapi.IRSAPIDataset;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.util.FileHandler;

import java.util.List;
import java.util.Properties;

/**
 * Generate an XSql node for a query block holding a SQLCall node.
 */
public class GenerateXSqlForSQLCall extends RQETransformation
{
	/**
	 * Registers the rule for planning pass 2 on SQLQUERYBLOCK nodes; passesNodeCondition narrows
	 * this to call blocks.
	 */
	public GenerateXSqlForSQLCall()
	{
		mName = "Generate XCall node."; 
		mPassNumbers = new int[] { 2 };
		mTypes = new int[] { SQLNodeTypeEnum.SQLQUERYBLOCK };
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment) 
	{
		final XQENodeFactory factory = environment.getNodeFactory();

		SQLQueryBlock qBlock = (SQLQueryBlock) node;
        // The block's name is cleared here, before either formatter below visits the block.
        qBlock.setName(null);
        // The cast relies on the first child being the call; passesNodeCondition only lets through
        // blocks whose block type is SQLCALL.
        SQLCall call = (SQLCall) qBlock.getChild(0);

		// The call's children are captured now and later handed to the node unchanged as the
		// stored procedure arguments.
		IXQEQueryNode[] children = call.getChildren();
		IDataSource dataSource = call.getDataSource();
		IDataSourceCapabilities capabilities = dataSource.getCapabilities();

		XSql xNode = (XSql) factory.createXNode(XNodeTypeEnum.XSQL);
    	xNode.setDataSource(dataSource);
        
        IRequestEnvironment reqEnv = environment.getRequestEnvironment();  
        // This one flag decides which formatter produces the text stored on the node; the file
        // output below is always pretty-printed regardless.
        boolean doPrettyPrint = GenerateXSql.doPrettyPrint(node, environment);
        Properties props = new Properties();
        
        // The same properties object, with nativeSQL set to "true", is given to every formatter
        // used in this method.
        props.setProperty("nativeSQL", Boolean.TRUE.toString());
        
        String comments = null;
        // Comments come only from the nearest dataset ancestor; they stay null when there is no
        // dataset or it has no SQL comments, and otherwise get delimiters suited to the data
        // source's capabilities.
        IRSAPIDataset dataSet = (IRSAPIDataset)node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);
        if (dataSet != null) 
        {
        	comments = dataSet.getSQLComments();
        	if (null != comments)
        	{
        		comments = GenerateXSql.addDelimitersToComment(comments, capabilities);
        	}
        }
        
        QueryFormatter formatter;
        String sqlQuery;
        // The two formatters expose their result differently: the pretty one through toString and
        // the plain one through bufferToString.
        if (doPrettyPrint)
        {
        	formatter = new SQLPrettyPrintQueryFormatter(props);
            qBlock.accept(formatter, dataSource.getCapabilities());
            sqlQuery = formatter.toString();
        }
        else
        {
        	formatter = new SQLPlainQueryFormatter(props);
            qBlock.accept(formatter, dataSource.getCapabilities());
            sqlQuery = formatter.bufferToString();
        }
        
        xNode.setSqlText(sqlQuery);
        
        // File output happens only for a non-null, non-empty path; the pretty-printed text is
        // reused when available, and otherwise the block is formatted a second time with a fresh
        // pretty formatter.
        if (isSQLFilePathSet(reqEnv))
        {
        	//If the query is already pretty printed there's no need to do it again.
        	String sqlForSQLFile;
			if (doPrettyPrint)
			{
				sqlForSQLFile = sqlQuery;
			}
			else
			{
	        	SQLPrettyPrintQueryFormatter formatterForSQLFile = new SQLPrettyPrintQueryFormatter(props);
	        	qBlock.accept(formatterForSQLFile, dataSource.getCapabilities());
	        	sqlForSQLFile = formatterForSQLFile.toString();
			}
			
			String path = reqEnv.getSqlFilePath();
	        // The file gets, in order: three line breaks and a "Native SQL:" header, then the
	        // comments after one line break if there are any, then two line breaks and the SQL.
	        FileHandler.appendToFile(path, "\r\n\r\n\r\nNative SQL:\r\n");
			if (comments != null)
			{
				FileHandler.appendToFile(path, "\r\n");
				FileHandler.appendToFile(path, comments);
			}
			FileHandler.appendToFile(path, "\r\n");
			FileHandler.appendToFile(path, "\r\n");
			FileHandler.appendToFile(path, sqlForSQLFile);
        }
                
        // Each input parameter that has a name becomes a ParameterInfo marked for parameterized
        // SQL; output parameters and unnamed ones are skipped.
        List<IXQEQueryNode> params = node.getDescendantsOfTypeOrdered(SQLNodeTypeEnum.SQLPARAMETER, SQLNodeTypeEnum.SQLQUERYBLOCK);
        for (int i = 0; i < params.size(); i++)
        {
            SQLParameter param = (SQLParameter) params.get(i);
            if (!param.isOutParameter() && (param.getName() != null))
            {                
                ParameterInfo paramInfo = new ParameterInfo(param.getName());
                // Prefix and suffix are copied only when set, so a ParameterInfo otherwise keeps
                // whatever it starts with.
                if (param.getValuePrefix() != null)
                {
                    paramInfo.setValuePrefix(param.getValuePrefix());
                }
                if (param.getValueSuffix() != null)
                {
                    paramInfo.setValueSuffix(param.getValueSuffix());
                }
                paramInfo.setUseParameterizedSQL(true);
                qBlock.addToParamInfoListForSubstitution(paramInfo);
            }
        }
        // The node receives the block's whole substitution list, so entries the block already held
        // are carried over along with those added in the loop.
        xNode.setParamInfoListForSubstitution(qBlock.getParamInfoListForSubstitution());

		ConnectionParameters parameters = new ConnectionParameters();
		parameters.put(new DataSourceParameter(dataSource));
        parameters.put(new RunLocaleParameter(reqEnv.getRunLocale(), false));

		// Procedure identity comes from the call itself, while the arguments are the children
		// captured before any changes were made.
		xNode.setStoredProcedureName(call.getName());
        xNode.setStoredProcedureSchema(call.getSchemaName());
        xNode.setStoredProcedureCatalog(call.getCatalogName());
		xNode.setStoredProcedureArguments(children);
        xNode.setUpdateSubject(call.isUpdateSubject());
        xNode.setCommentText(comments);
        
        // The copy is taken before the exchange below, so the node keeps its own AST of the call,
        // and only when JDBC_PREPARE hooks exist.
        if (HookManager.hooksDefined(HookEvent.JDBC_PREPARE))
        {
            // Store the AST so we can create hook info for this query
        	xNode.setSQLAst((SQLQueryNode)factory.deepCopyNodeNonIndexed(qBlock.getChild(0)));
        }
        
        // The block is swapped out of the tree for the XSql node, which is why every value has to
        // be read from the block first.
        node.exchange(xNode);
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, IPlanningEnvironment environment) 
	{
		SQLQueryBlock qBlock = (SQLQueryBlock) node;
		// For example, a foreign call block under a non-foreign block passes, the same block under
		// a foreign block fails, and a block whose type is not SQLCALL fails before the foreign
		// check.
		boolean status = qBlock.getBlockType() == SQLNodeTypeEnum.SQLCALL;
		XQETrace trace = environment.getTrace();
		if (status)
		{
			SQLQueryBlock pQBlock = (SQLQueryBlock) qBlock.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
			status = (qBlock.isForeign() && (pQBlock == null || !pQBlock.isForeign()));
		}
        // The traced message talks only about foreignness, even when the block failed because it
        // was not a call.
        if (status)
        {
            traceQueryCondition(status, "Query block is foreign.", trace);
        }
        else
        {
            traceQueryCondition(status, "Query block is not foreign.", trace);
        }
		return status;
	}

    /**
     * Returns true only for a non-null, non-empty path, so both null and "" turn off SQL file
     * output.
     */
    public static boolean isSQLFilePathSet(IRequestEnvironment environment)
    {
        String path = environment.getSqlFilePath();
        if (path != null && !path.equals(""))
        {
        	return true;
        }
        
        return false;
    }
}
