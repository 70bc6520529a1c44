package com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rsapi.RSAPINodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLProject;
import com.norbevia.xqe.ast.sql.SQLQueryNode;
import com.norbevia.xqe.ast.sql.util.SQLAbstractFormattedQueryFormatter;
import com.norbevia.xqe.ast.sql.util.SQLPrettyPrintQueryFormatter;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.relational.SQLCapabilities;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;
import com.norbevia.xqe.util.FileHandler;
import com.norbevia.xqe.util.xml.XMLUtils;

import java.util.List;
import java.util.Properties;

/**
 * Extracts the generated SQL from the RQP tree and saves it to a separate xml
 * file.
 */
public class HarvestPlanningSQL extends RQPTransformation {
	// Strings used to populate the harvested xml file.
	private static final String COMMAND = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + "<command>\r\n";
	private static final String CONNECTION = "\t<connection>\r\n"
			+ "\t\t<QFProviderType value=\"OlapQueryProvider\"/>\r\n"
			+ "\t\t<productLocale value=\"en\"/>\r\n" + "\t\t<runLocale value=\"en-us\"/>\r\n"
			+ "\t\t<serviceID value=\"RSVP\"/>\r\n"
			+ "\t\t<sessionID value=\"010:0121d2f0-129c-11dc-9a4f-fc7410014a90:1259391544\"/>\r\n"
			+ "\t\t<contentManagerURI value=\"http://127.0.0.1:9300/p2pd/servlet\"/>\r\n"
			+ "\t\t<requestID value=\"hCCGhhqysC4Cd8d4dj8j92qdvdsj4G9vjdjCC9l4\"/>\r\n"
			+ "\t\t<subRequestID value=\"hCCGhhqysC4Cd8d4dj8j92qdvdsj4G9vjdjCC9l4\"/>\r\n" + "\t</connection>\r\n";
	private static final String EXECUTE = "\t<execute>\r\n" + "\t\t<querySet expressionLocale=\"en-us\">\r\n"
			+ "\t\t\t<modelPath>MODEL_PATH</modelPath>\r\n" + "\t\t\t<queries>\r\n"
			+ "\t\t\t\t<query name=\"Query1\">\r\n" + "\t\t\t\t\t<source>\r\n"
			+ "\t\t\t\t\t\t<sqlQuery name=\"SQL1\" type=\"cogSQL\">\r\n" + "\t\t\t\t\t\t\t<sqlText>\r\n";
	private static final String PROJECTEDITEMS = "\r\n\t\t\t\t\t\t\t</sqlText>\r\n"
			+ "\t\t\t\t\t\t\t<mdProjectedItems>\r\n";
	private static final String PROJECTEDITEM = "\t\t\t\t\t\t\t\t<mdProjectedItem name=\"";
	private static final String SELECTION = "\t\t\t\t\t\t\t</mdProjectedItems>\r\n"
			+ "\t\t\t\t\t\t</sqlQuery>\r\n" + "\t\t\t\t\t</source>\r\n"
			+ "\t\t\t\t\t<selection autoSummary=\"false\">\r\n";
	private static final String DATAITEM = "\t\t\t\t\t\t<dataItem aggregate=\"none\" rollupAggregate=\"none\" name=\"";
	private static final String EXPRESSION = "\t\t\t\t\t\t\t<expression rID=\"1\">[SQL1].[";
	private static final String DATAITEM_END = "\t\t\t\t\t\t</dataItem>\r\n";
	private static final String QRD_BEGIN = "\t\t\t\t\t</selection>\r\n" + "\t\t\t\t</query>\r\n"
			+ "\t\t\t</queries>\r\n" + "\t\t\t<queryResultDefinitions>\r\n"
			+ "\t\t\t\t<queryResultDefinition name=\"Query1.0\" refQuery=\"Query1\">\r\n"
			+ "\t\t\t\t\t<edges>\r\n" + "\t\t\t\t\t\t<edge name=\"1\">\r\n"
			+ "\t\t\t\t\t\t\t<edgeGroups>\r\n" + "\t\t\t\t\t\t\t\t<edgeGroup>\r\n"
			+ "\t\t\t\t\t\t\t\t\t<valueSets>\r\n" + "\t\t\t\t\t\t\t\t\t\t<valueSet name=\"1\">\r\n"
			+ "\t\t\t\t\t\t\t\t\t\t\t<groupBody name=\"1_groupBody\">\r\n";
	private static final String DATAITEMREF = "\t\t\t\t\t\t\t\t\t\t\t\t<dataItemRef refDataItem=\"";
	private static final String QRD_END = "\t\t\t\t\t\t\t\t\t\t\t</groupBody>\r\n"
			+ "\t\t\t\t\t\t\t\t\t\t</valueSet>\r\n" + "\t\t\t\t\t\t\t\t\t</valueSets>\r\n"
			+ "\t\t\t\t\t\t\t\t</edgeGroup>\r\n" + "\t\t\t\t\t\t\t</edgeGroups>\r\n"
			+ "\t\t\t\t\t\t</edge>\r\n" + "\t\t\t\t\t</edges>\r\n" + "\t\t\t\t</queryResultDefinition>\r\n"
			+ "\t\t\t</queryResultDefinitions>\r\n" + "\t\t</querySet>\r\n" + "\t</execute>\r\n"
			+ "</command>\r\n";
	private static final String END_TAG = "\"/>\r\n";

	/**
	 * Constructor
	 */
	public HarvestPlanningSQL() {

		this.mName = "Harvest planning SQL.";
		this.mPassNumbers = new int[] { 68 };
		this.mTypes = new int[] { RQPNodeTypeEnum.RQPSQL };

	}

	/**
	 * Outputs the generate SQL to a separate harvest xml file.
	 * 
	 * @param node The node to transform.
	 * @param pe   The planning environment.
	 */
	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment pe) {
		RequestEnvironment reqEnv = pe.getRequestEnvironment();
		IDataSourceCapabilities capabilities = SQLCapabilities.getInstance();
		Properties props = new Properties();
		props.setProperty("printDbName", "true");
		props.setProperty("XMLEscapeCharacter", "true");
		SQLAbstractFormattedQueryFormatter formatter = new SQLPrettyPrintQueryFormatter(props);

		// Erase the existing contents of the xml file.
		String path = reqEnv.getSqlFilePath();
		// Derives the harvest file from the SQL trace path, e.g. ".../output/rqp/q1.sql" becomes
		// ".../input/relational/harvestSQL/rqp/q1.xml".
		path = path.replace(".sql", ".xml");
		path = path.replace("/output/", "/input/relational/harvestSQL/");
		// The file is rebuilt by appending fragments, so any earlier contents must be removed
		// first.
		FileHandler.deleteFile(path);
		FileHandler.createOutputFolders(path);

		// Output the command to the file.
		FileHandler.appendToFile(path, COMMAND);

		// Output the connection element to the file, falling back to a default
		// connection if it cannot be serialized.
		String connection = null;
		// Any failure serializing the request's connection falls back to the fixed CONNECTION
		// element so the file stays complete.
		try {
			connection = XMLUtils.toString(reqEnv.getExecutionEnvironment().getConnectionElement());
			connection += "\r\n";
		} catch (Exception e) {
			connection = CONNECTION;
		}
		FileHandler.appendToFile(path, connection);

		// Output the execute, model path, and header info for the queries.
		String modelPath = reqEnv.getModelPath();
		String execute = EXECUTE;
		// A null model path would fail here; passesNodeCondition checks it is non-null before
		// apply runs.
		execute = execute.replace("MODEL_PATH", modelPath);
		FileHandler.appendToFile(path, execute);

		// Output the text for the SQL.
		IXQEQueryNode child = node.getChild(0);
		((SQLQueryNode) child).accept(formatter, capabilities);
		// The SQL is written with XML escaping enabled so it can sit inside the sqlText element.
		String formattedSql = formatter.toString();
		FileHandler.appendToFile(path, formattedSql);

		// Get the column names.
		while(child.getType() == SQLNodeTypeEnum.SQLSORT ||
			  child.getType() == SQLNodeTypeEnum.SQLDISTINCT ||
			  child.getType() == SQLNodeTypeEnum.SQLWITH) {
			if (child.getType() == SQLNodeTypeEnum.SQLWITH) {
				child = child.getChild(child.getNumberChildren() - 1);
			}
			else {				
				child = child.getChild(0);
			}
		}
		// Fails with a ClassCastException if the descent ends on a node that is not an SQLProject.
		SQLProject projectNode = (SQLProject) child;
		List<String> columnNames = projectNode.getColumnNames();

		// Output the columns into the 'project' clause.
		String str = PROJECTEDITEMS;
		FileHandler.appendToFile(path, str);
		// The same column names are written in three places: projected items, data items and group
		// body references; each list must cover the same columns in the same order.
		for (String columnName : columnNames) {
			str = PROJECTEDITEM + columnName + END_TAG;
			FileHandler.appendToFile(path, str);
		}
		str = SELECTION;
		FileHandler.appendToFile(path, str);

		// Output the columns into the 'data items' clause.
		for (String columnName : columnNames) {
			// Column names are inserted into attribute values without escaping.
			str = DATAITEM + columnName + "\">\r\n";
			FileHandler.appendToFile(path, str);
			str = EXPRESSION + columnName + "]</expression>\r\n" + DATAITEM_END;
			FileHandler.appendToFile(path, str);
		}

		// Output the closing and beginning xml tags between the 'data items'
		// clause
		// and the 'selected items' clause.
		str = QRD_BEGIN;
		FileHandler.appendToFile(path, str);

		// Output the columns into the 'selected items' clause.
		for (String columnName : columnNames) {
			str = DATAITEMREF + columnName + END_TAG;
			FileHandler.appendToFile(path, str);
		}
		str = QRD_END;
		FileHandler.appendToFile(path, str);

		// Mark the node as having been harvested.
		node.setPropertyValue("harvested", true);

	}

	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment pe) {
		XQETrace trace = pe.getTrace();
		RequestEnvironment reqEnv = pe.getRequestEnvironment();
		boolean status = false;

		// Harvest only once per node, only for SQL trace paths under "/output/rqp/", and only when
		// there are no descendants of type 401005 and a model path exists.
		status = isSQLFilePathSet(pe)
				&& node.getPropertyValue("harvested") == null && node.getDescendantsOfType(RSAPINodeTypeEnum.DATASET , false).length == 0
				&& reqEnv.getModelPath() != null;

		if (status) {
			super.traceQueryCondition(status, "Planning SQL needs to be harvested.", trace);
		} else {
			super.traceQueryCondition(status, "Planning SQL does not need to be harvested.", trace);
		}
		return status;

	}

	
	/**
	 * Checks if the sql file path has been set.
	 * 
	 * @param pe The planning environment.
	 * @return <code>true</code> if the path is set, <code>false</code> otherwise.
	 */
	public static boolean isSQLFilePathSet(PlanningEnvironment pe) {

		RequestEnvironment reqEnv = pe.getRequestEnvironment();
		boolean status = false;

		String path = reqEnv.getSqlFilePath();
		if (path == null || path.equals("")) {
			return false;
		} else {
			// A path outside "/output/rqp/" is treated as not set, so apply's path rewrite always
			// finds "/output/" to replace.
			status = path.contains("/output/rqp/");
		}

		return status;

	}

}
