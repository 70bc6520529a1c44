/*
 * Builds the reply to the getDataSourceExceptions command. It reads an optional list of query
 * subject IDs to skip from the function spec and registers the data sources of the other query
 * subjects in the execution environment. For each data source in that environment, it then
 * resolves the connection, then the signon, then connects. Ambiguous connections, ambiguous
 * signons and logon failures become entries in a JSON "errors" array. The array is pretty-printed
 * into the text of a single item element inside the response and result elements.
 */
package com.norbevia.xqe.transformation.moser;

import com.norbevia.xqe.data.json.JSONUtil;
import com.norbevia.xqe.data.model.AmbiguousConnectionException;
import com.norbevia.xqe.data.model.AmbiguousSignonException;
import com.norbevia.xqe.data.model.DataSourceException;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.planner.QueryPlanner;
import com.norbevia.xqe.transformation.relational.binding.SQLBinderUtil;
import com.norbevia.xqe.util.ConnectionUtil;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Moser command that checks for datasource exceptions.
 *
 */
public class CollectDatasourceExceptions {
	/**
	 * JSON keys of the error document: each error holds a code, an optional subcode, a message and
	 * a parameters array with exactly one object.
	 */
	private static final String ERRORS = "errors";
	private static final String CODE = "code";
	private static final String MESSAGE = "message";
	private static final String PARAMETERS = "parameters";
	private static final String DATASOURCE_NAME = "dataSourceName";
	private static final String CONNECTIONS = "connections";
	private static final String NAME = "name";
	private static final String DATASOURCE_CONNECTION_NAME = "dataSourceConnectionName";
	private static final String SIGNONS = "signons";
	private static final String SIGNON = "signon";
	private static final String SUBCODE = "subcode";

	public static final String RESPONSE = "getDataSourceExceptionsResponse";
	public static final String RESULT = "getDataSourceExceptionsResult";
	/**
	 * Name of the function spec value that holds a JSON array of query subject IDs to leave out of
	 * the check.
	 */
	private static final String EXCLUDED_TABLES = "excludedTables";

	/**
	 * Generate the response for the {@code getDataSourceExceptions} command.
	 *
	 * @param exeEnv the Execution environment used for executing the call.
	 * @param functionSpec the function spec containing the metadata reference.
	 * @return the XML Element containing the JSON response for the command.
	 */
	public static Element generateResponse(ExecutionEnvironment exeEnv,
			Element functionSpec) {
		MetadataConnection mdConnection = MoserCommandUtil.getMetadataConnection(exeEnv, functionSpec);
		// Null here means nothing is excluded; an absent, empty or unparseable value all give
		// null.
		Set<String> excl = getExcludeTables(functionSpec);

		JSONObject dsErrors = collectDataSourceExceptions(exeEnv, mdConnection, excl);

		Element elemResponse = DocumentHelper.createElement(RESPONSE);
		Element result = DocumentHelper.createElement(RESULT);
		elemResponse.add(result);

		Element itemEle = DocumentHelper.createElement("item");
		result.add(itemEle);

		itemEle.setText(JSONUtil.prettyPrint(dsErrors.toString()));

		return elemResponse;
	}

	/**
	 * Returns null rather than an empty set for a missing value, an empty string, "[]" or
	 * malformed JSON, and callers test for null. Each array element is cast directly to String.
	 */
	protected static Set<String> getExcludeTables(Element functionSpec) {
		String json = MoserCommandUtil.getNamedValue(functionSpec, EXCLUDED_TABLES);
		if (json == null || json.isEmpty()) return null;

		try {
			JSONArray jsonArray = JSONArray.parse(json);
			if (jsonArray == null || jsonArray.isEmpty()) return null;

			HashSet<String> rt = new HashSet<>();
			for (Object o : jsonArray) {
				rt.add((String)o);
			}
			return rt;
		} catch (IOException e) {
			// malformed JSON?
			return null;
		}
	}

	/*
	Gathers the data sources of the query subjects that are not excluded, then tries to resolve the connection
	and signon of each data source and to connect, returning the failures as a JSON object with an error list.
	*/
	private static JSONObject collectDataSourceExceptions(ExecutionEnvironment exeEnv, MetadataConnection mdConnection,
			Set<String> excl) {
		// The errors array is put into the object before it is filled; later additions still show
		// because the object holds the array itself.
		JSONObject jObj = new JSONObject();

		JSONArray errors = new JSONArray();
		jObj.put(ERRORS, errors);

		// Used only to expand macros in each data source's CM name in the loop below, with the
		// metadata connection attached so the expansion sees this model.
		IPlanningEnvironment planningEnv = QueryPlanner.setupEnvironment(exeEnv.getRequestEnvironment());
		planningEnv.setMetdataConnection(mdConnection);

		// Must run before the loop so the model's data sources are among those returned by
		// exeEnv.getDataSources().
		collectCMDatasourcesFromQuerySubjects(exeEnv, mdConnection, excl);

		for (IDataSource ds: exeEnv.getDataSources()) {
			SQLBinderUtil.expandDataSourceCMDataSourceNameWithMacro(planningEnv, ds);
			IDataSourceConnection dsConn = null;
			try {
				dsConn = ds.getDataSourceConnection();
			} catch (AmbiguousConnectionException ace) {
				addError(errors, ace, ds.getCMDataSourceName(), CONNECTIONS, ace.getConnectionNames());
				continue;
			}

			// A data source with no resolved connection is skipped without reporting anything.
			if (dsConn == null)
				continue;

			IDataSourceConnectionSignon signon = null;
			try {
				signon = dsConn.getSignon();
			} catch (AmbiguousSignonException ase) {
				// The returned parameter object also gets the connection name, so the client knows
				// which connection has the ambiguous signons.
				JSONObject parameter = addError(errors, ase, ds.getCMDataSourceName(), SIGNONS, ase.getSignonNames());
				if (dsConn != null) {
					parameter.put(DATASOURCE_CONNECTION_NAME, dsConn.getName());
				}
				continue;
			}

			// Only LogonFailureException is caught here; the connect step is reached only when
			// both connection and signon resolved without ambiguity.
			try {
				ConnectionUtil.connect(exeEnv, ds);
			} catch (LogonFailureException lfe) {
				// The returned value is the parameter object, so the connection and signon names
				// sit beside dataSourceName in parameters[0]; signon may be null when getSignon
				// returned none.
				JSONObject error = addError(errors, lfe, ds.getCMDataSourceName(), null, null);
				error.put(DATASOURCE_CONNECTION_NAME, dsConn.getName());
				if (signon != null) {
					error.put(SIGNON, signon.getName());
				}
			}

		}

		return jObj;
	}

	/**
	 * Walks every metadata entity, skipping non query subjects, excluded IDs and subjects with no
	 * data sources; any handling of repeated data sources is left to getOrAddDataSource.
	 */
	public static void collectCMDatasourcesFromQuerySubjects(ExecutionEnvironment exeEnv,
			MetadataConnection mdConnection, Set<String> excl) {
		for (IMetadata md: mdConnection.getEntities()) {
			if (!(md instanceof IQuerySubject)) continue;
			
			IQuerySubject qs = (IQuerySubject)md;
			if (excl != null && excl.contains(qs.getID())) continue;

			List<IModelDataSource> modelDSs = qs.getDataSources();
			if (modelDSs == null || modelDSs.isEmpty()) continue;
			for (IModelDataSource modelDS: modelDSs) {
				exeEnv.getOrAddDataSource(modelDS);
			}
		}
	}
	
	/**
	 * Example: an ambiguous connection on "DS" with names [a, b] gives {code, message,
	 * parameters:[{dataSourceName:"DS", connections:[{name:"a"},{name:"b"}]}]}. When listName is
	 * non-null, names is iterated and must not be null. A subcode is added only for logon
	 * failures.
	 */
	public static JSONObject addError(JSONArray errors, DataSourceException dse, String dsName, String listName, List<String> names) {
		JSONObject error = new JSONObject();
		errors.add(error);
		error.put(CODE, dse.getFaultCode());
		if (dse instanceof LogonFailureException) {
			error.put(SUBCODE, ((LogonFailureException)dse).getSubCode().getFaultSubCode());
		}
		error.put(MESSAGE, dse.getLocalizedMessage());
		JSONArray parameters = new JSONArray();
		error.put(PARAMETERS, parameters);
		JSONObject parameter = new JSONObject();
		parameters.add(parameter);
		parameter.put(DATASOURCE_NAME, dsName);
		if (listName != null) {
			JSONArray list = new JSONArray();
			parameter.put(listName, list);
			for (String name: names) {
				JSONObject listElem = new JSONObject();
				list.add(listElem);
				listElem.put(NAME, name);
			}
		}
		return parameter;
	}
}
