/*
 * Turns each RQPSql node's SQL child into formatted planning SQL text and sends that text to
 * whichever consumers want it: the query plan trace, an SQL file, the dataset's SQL feedback, the
 * message folder, the XQE log collector, or a pending SQL exception. apply first strips wrappers
 * and a single-child WITH node, then formats the SQL once and reuses that one string for every
 * consumer. When the UseSQLParameters governor is LITERAL, the file and feedback copies have
 * parameter markers replaced by literal values through substituteParameterValuesInSqlText. When
 * apply finishes normally it sets the "dumped" property, and passesNodeCondition checks that
 * property so a node is not logged twice.
 */
package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPSql;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.util.SQLPrettyPrintQueryFormatter;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.relational.SQLCapabilities;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.query.engine.Nag;
import com.norbevia.xqe.query.engine.NagCollector;
import com.norbevia.xqe.query.engine.NagExceptionWithNorbeviaSQL;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.parameters.ParameterInSQL;
import com.norbevia.xqe.query.parameters.ParameterInfo;
import com.norbevia.xqe.query.parameters.Parameters;
import com.norbevia.xqe.rsapi.RSAPIDataset;
import com.norbevia.xqe.runtree.relational.XSql;
import com.norbevia.xqe.trace.CollectXQELogs;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXSql;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.transformation.v5tocogsql.util.MDOLogger;
import com.norbevia.xqe.util.FileHandler;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class GenerateRQPSQL extends RQPTransformation
{
	/**
	 * The first SQL block written to an empty file gets HEADER. Each later block gets HEADER1,
	 * whose leading blank lines separate it from the previous block.
	 */
	private static final String HEADER = "Planning SQL:\r\n\r\n";
	private static final String HEADER1 = "\r\n\r\n\r\n\r\nPlanning SQL:\r\n\r\n" ;
	private static final String NEWLINE = "\r\n";

	public GenerateRQPSQL()
	{
		this.mName = "Log/Trace RQP SQL";
		this.mPassNumbers = new int[] { 67 };
		this.mTypes = new int[] { RQPNodeTypeEnum.RQPSQL };
		this.mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		RQPSql rSql = (RQPSql) node;
		
		IXQEQueryNode child = node.getChild(0);

		// At most one TOP and then one SORT are skipped, in that order. A WITH node is therefore
		// only found directly under RQPSql, under TOP, under SORT, or under TOP followed by SORT.
		if (child.getType() == SQLNodeTypeEnum.SQLTOP)
		{
			child = child.getChild(0);
		}
		
		if (child.getType() == SQLNodeTypeEnum.SQLSORT)
		{
			child = child.getChild(0);
		}
		
		// A WITH node with exactly one child is extracted here, before the SQL is formatted below.
		if (child.getType() == SQLNodeTypeEnum.SQLWITH
				&& child.getNumberChildren() == 1)
		{
			child.extract();
		}

		// Look up the enclosing RSAPI dataset
		RSAPIDataset dataSet = (RSAPIDataset) node.getAncestorOfType(RSAPINodeTypeEnum.DATASET);

		RequestEnvironment reqEnv = environment.getRequestEnvironment();

		// Check the conditions for which we need to generate the SQL
		boolean isTracingOn = this.isQueryPlanTraceOn(environment);
		boolean isSQLFilePathSet = isSQLFilePathSet(reqEnv);
		boolean norbeviaSQLFeedbackRequested = dataSet.queryFeedbackIsRequested("NorbeviaCommandText");


		NagCollector nagCollector = reqEnv.getExecutionEnvironment().getNagCollector();
		// Pending SQL exception nags force the SQL to be formatted even when no logging is on, so
		// that the text can be attached to the exception rethrown further down.
		List<Nag> nagExceptions = nagCollector.getNagOfType(Nag.NagType.EXCEPTION_NORBEVIA_SQL);

		if (isTracingOn || isSQLFilePathSet || norbeviaSQLFeedbackRequested || dataSet.getSqlToMessageFolder()
				|| nagExceptions.size()>0 || CollectXQELogs.isLoggingEnabled(reqEnv))
		{
			// Child 0 is read again here rather than reusing child, because the extraction above
			// may have changed the tree.
			SQLQueryNode qNode = (SQLQueryNode) node.getChild(0);

			Properties props = new Properties();
			props.setProperty("printDbName", "true");
			SQLPrettyPrintQueryFormatter formatter = new SQLPrettyPrintQueryFormatter(props);
			formatter.setWithClauseGovernor(node.getGovernors().getSqlWithClause());
			formatter.setForPlanning(true);
			formatter.setReportAsDatasource(node.getGovernors().getReportAsDatasource());
			
			// The formatter uses the shared generic SQL capabilities, not the capabilities of the
			// query's own data source.
			IDataSourceCapabilities capabilities = SQLCapabilities.getInstance();
			
			qNode.accept(formatter, capabilities);
			
			

			String formattedSql = formatter.toString();

			// save to query plan
			if (isTracingOn)
			{
				rSql.setSqlText(formattedSql);
			}
			// save to sql file
			if (isSQLFilePathSet)
			{
				String path = reqEnv.getSqlFilePath();

				// we need substitute sql parameters with literals if the governor is set
				Governors.UseSQLParameters sqlParam = node.getGovernors().getUseSQLParameters();
				// Only the file copy is substituted; the query plan trace keeps the SQL with its
				// parameter markers.
				if (sqlParam == Governors.UseSQLParameters.LITERAL)
				{
					logToSqlFile(path, substituteParameterValuesInSqlText(rSql, formattedSql, environment));
				}
				else
				{
					logToSqlFile(path, formattedSql);
				}

				// also append cursors, if any
				String cursorText = rSql.getPlannedSQLCursors().getFormattedString();
				// Cursor text is appended after two line breaks, and only when it is non-null and
				// non-empty.
				if (cursorText != null && !"".equals(cursorText))
				{
					FileHandler.appendToFile(path, NEWLINE);
					FileHandler.appendToFile(path, NEWLINE);
					FileHandler.appendToFile(path, cursorText);
				}

			}

			// save to cogSQL
			if(norbeviaSQLFeedbackRequested || dataSet.getSqlToMessageFolder())
			{
				// The feedback text is built as the query first and then any cursor text.
				// Substitution is applied to this combined string, so parameters inside the
				// cursors are replaced too.
				String cogSQL= null;
				// query first, followed by cursors
				String cursorText = rSql.getPlannedSQLCursors().getFormattedString();
				if (cursorText != null && !"".equals(cursorText) )
				{
					StringBuilder temp = new StringBuilder();
					temp.append(formattedSql);
					temp.append(NEWLINE);
					temp.append(NEWLINE);
					temp.append(rSql.getPlannedSQLCursors().getFormattedString());
					cogSQL = temp.toString();
				}
				else
				{
					cogSQL = formattedSql;
				}

				// substitute sql parameters with literals if the governor is set
				Governors.UseSQLParameters sqlParam = node.getGovernors().getUseSQLParameters();
				if (sqlParam == Governors.UseSQLParameters.LITERAL)
				{
					cogSQL = substituteParameterValuesInSqlText(rSql, cogSQL, environment);
				}

				dataSet.setNorbeviaSQL(cogSQL);

				if(dataSet.getSqlToMessageFolder())
				{
					MDOLogger.logMDONorbeviaSQL(environment, dataSet, cogSQL);
				}
			}

			// Rethrow the first pending exception with the generated SQL attached
			if(nagExceptions.size() > 0)
			{
				NagExceptionWithNorbeviaSQL firstNagException = (NagExceptionWithNorbeviaSQL) nagExceptions.get(0);
				XQERuntimeException exception = firstNagException.getException();
				exception.getXQEMessage().setPostMessage(formattedSql);
				throw exception;
			}

			CollectXQELogs xqeLogs = new CollectXQELogs(reqEnv.getOrCreateReportLogsDir());
			xqeLogs.logSQL(dataSet.getRefQueryName(),formattedSql);
		}

		// mark the node as processed
		rSql.setPropertyValue("dumped", true);
	}

	protected String substituteParameterValuesInSqlText(RQPSql rSql,
			String cogSQL, PlanningEnvironment environment)
	{
		// These are the names of all request parameters; only SQL markers that match one of these
		// names are treated as parameters.
		ArrayList<String> pnames = new ArrayList<String>();

		//Extract all Parameters and parameter names from the multiRequestContext
		MultiRequestContext multiRequestContext = environment.getMultiRequestContext();
		Parameters parameters = multiRequestContext.getRequestParameters().getParameters();
		pnames.addAll(parameters.keySet());

		IDataSource dataSource = CreateUniqueValidSqlIdentifierForSqlRangeVar.getDataSource(rSql, environment);
		// With no data source there are no capabilities for quoting literals, so the SQL is
		// returned unchanged.
		if (dataSource == null)
			return cogSQL;
		IDataSourceCapabilities capabilities = dataSource.getCapabilities();

        // The escape character defaults to a space. Otherwise it is the second-to-last character
        // of the configured delimiter string. For example, a two-character value gives index 0,
        // its first character, while a one-character value gives index -1 and keeps the space.
        char literalQuoteEscapeChar = ' ';
        if (null != capabilities)
        {
            String escapingChar = capabilities.getStringValue("delimiters.literalQuoteEscape", null);
            if (null != escapingChar)
            {
                int charAt = escapingChar.length() - 2;
                if (charAt >= 0)
                    literalQuoteEscapeChar = escapingChar.charAt(charAt);
            }
        }
		//Retrieve all the parameters in the SQL that match parameters in the list of Parameters.
		List<ParameterInSQL> arrayParamInSQL = XSql.parseSqlForParameters(cogSQL, pnames,literalQuoteEscapeChar);


		// Returning here leaves the capabilities flag below untouched.
		if(arrayParamInSQL.isEmpty())
		{
			//There are no parameters.  No work to do.
			return cogSQL;
		}

		// This flag is set to "true" on the data source capabilities just before the substitution
		// call and cleared to "" after the call returns.
		String substitute = "SUBSTITUTE_PARAMETERS_WITH_SQLLITERAL";
		capabilities.setStringValue(substitute, "true");


		List<ParameterInfo> parameterInfo = GenerateXSql.buildParameterInfo(rSql);

		String substSql = XSql.substituteParameterValuesInSqlText(cogSQL,
				parameters, dataSource, parameterInfo, arrayParamInSQL, false);

		capabilities.setStringValue(substitute, "");

		return substSql;
	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();

		// Once apply has finished with the node, this property is true and the node is skipped.
		Boolean alreadyDumped = (Boolean) node.getPropertyValue("dumped");
		if (alreadyDumped) {
			traceQueryCondition(false, "Logging RQP SQL has already been processed.", trace);
			return false;
		}

		// Any dataset node below the RQPSql node means the query mixes MDX and relational objects,
		// so no SQL is logged for it.
		if (node.getDescendantsOfType(RSAPINodeTypeEnum.DATASET, false).length > 0) {
			traceQueryCondition(false, "RQP SQL will not be logged. The query contains mixed MDX and relational objects.", trace);
			return false;
		}
		
		return true;
	}

	/**
	 * Returns true only for a non-null, non-empty SQL file path on the request.
	 */
	public static boolean isSQLFilePathSet(RequestEnvironment environment)
	{
		String path = environment.getSqlFilePath();
		if (path != null && !path.equals(""))
		{
			return true;
		}

		return false;
	}

	private boolean isQueryPlanTraceOn(PlanningEnvironment environment)
	{
		// Reads the queryPlanning traceEnabled configuration value and treats it as off when it is
		// not configured.
		return environment.getMultiRequestContext().fetchBooleanConfiguration("queryPlanning[@traceEnabled]", false);
	}
	
	private void logToSqlFile(String path, String sqlText)
	{
		// The file's emptiness decides which header is written, so the first block in a file never
		// starts with blank lines.
		if (FileHandler.isEmptyFile(path)) {
			FileHandler.appendToFile(path, HEADER);
		} else {
			FileHandler.appendToFile(path, HEADER1);
		}
		FileHandler.appendToFile(path, sqlText);
	}

}
