/*
 * Connects to one SAP system through a JCo destination and runs table reads, ABAP queries and
 * other remote functions against it. The constructor registers the connection parameters with the
 * destination provider and gets the destination and its function repository. From the
 * destination's attributes it then fixes the language, the server character set and the user's
 * date format, the last cached statically per system, host, client and user. Each query method
 * looks up a function template, builds a JCoFunction, fills its import and table parameters, and
 * runs it through executeRemoteFunction. A static thread pool, created by initialize and shut down
 * by releaseResources, is shared by every instance.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

import com.norbevia.xqe.data.providers.relational.erp.ERPException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.sap.conn.jco.JCoAttributes;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoField;
import com.sap.conn.jco.JCoFieldIterator;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoRepository;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 
 * The class does the following
 * 	- Opens a SAP connection (using provided parameters)
 *  - Calls the table read function (name can be overridden using advanced connection property),
 *  	ABAP queries and other remote functions
 *  - Gives access to other utility functions such as getting user's date format, which is not otherwise readily accessible
 *
 *
 */

public final class SAPClient implements SAPConstants {
	private static final SAPLogger logger = SAPLoggerFactory.getLogger(SAPClient.class);
	/**
	 * Static, so one pool serves every client; getExecutorService returns whatever the latest
	 * initialize call created.
	 */
	private static ExecutorService executorService;
	/**
	 * All three are assigned once in the constructor and never change afterwards.
	 */
	private final String isoLanguage, serverCharSet, dateFormat;
	/**
	 * Volatile so that a wrapper stored by setBorWrapper on one thread is seen by getBorWrapper on
	 * another.
	 */
	private volatile SAPBORWrapper borWrapper;
	private final SAPAdvancedProperties advProps;
	private final SAPConnectionInfo connInfo;
	/**
	 * Default of 300000, replaced in the constructor only when the advanced property parses as an
	 * int.
	 */
	private int tableQueryBatchSize = 300000;
	/**
	 * Default of 50000, replaced in the constructor only when the advanced row count parses as an
	 * int.
	 */
	private int tableRowCount = 50000;
	private JCoDestination _destination;
	private JCoRepository _repository;
	/**
	 * Static cache keyed by system, host, client and user name, so each user on each system
	 * keeps its own date format.
	 */
	private static Map<String,String> usersDefaultDatesMap = new ConcurrentHashMap<String, String>();

	/**
	 * Initialize executer service with fixed number of threads.
	 *
	 * @param maxNoOfThreads
	 */
	public static void initialize(int maxNoOfThreads) {
		if (maxNoOfThreads <= 0) {
			// A zero or negative count falls back to 10, so initialize(0) and initialize(-3) both
			// create a pool of 10 threads.
			maxNoOfThreads = 10;
		}
		// Each call replaces the static pool that every client shares.
		executorService = Executors.newFixedThreadPool(maxNoOfThreads);
	}

	/**
	 *
	 * @param connInfo
	 * @param advProps
	 */
	public SAPClient(SAPConnectionInfo connInfo, SAPAdvancedProperties advProps) {
		this.advProps = advProps;
		this.connInfo = connInfo;
		try {
			// obtain a destination provider and keep a reference to it
			SAPJCODestinationProvider destProvder = SAPJCODestinationProvider.getInstance();
			// Registers this connInfo's properties and returns the destination name;
			// releaseResources later removes them using the same connInfo.
			String destname = destProvder.addDestinationProperties(connInfo);
			_destination = destProvder.getDestination(destname);
			// Every later function-template lookup in getFunctionTemplate goes through this
			// repository.
			_repository = _destination.getRepository();
		} catch (ERPException e) {
			logger.error("Error in creating the destination", e);
			throw new ERPException(XQEMessageKeys.ERP_ConnectionError , e);
		} catch (JCoException e) {
			logger.error("Error in creating the destination", e);
			throw new ERPException(XQEMessageKeys.ERP_ConnectionError , e);
		}

		try {
			JCoAttributes attr = _destination.getAttributes();
			String lang = connInfo.getLanguage();
			// A non-null language from connInfo wins even when it is empty; only null falls back
			// to the destination's ISO language.
			if (lang != null) {
				isoLanguage = lang;
			} else {
				isoLanguage = attr.getISOLanguage();
			}
			String pcharSet = attr.getPartnerCharset().toLowerCase();

			// table lookup server charset is null for unicode
			if (pcharSet.indexOf("unicode") < 0 && pcharSet.indexOf("utf") < 0) {
				serverCharSet = attr.getPartnerCharset();
			} else {
				serverCharSet = null;
			}
			// try to get the dataformat from the map - if found use it else make the
			// call and get the value.

			String user = connInfo.getUser();
			// Key shaped like "SYS/host/100/USER"; a cache hit avoids a remote call for each new
			// client of the same user on the same system.
			String dateKey = attr.getSystemID() + "/" + attr.getPartnerHost() + "/" + attr.getClient() + "/" + user;
			if (usersDefaultDatesMap.containsKey(dateKey)) {
				dateFormat = usersDefaultDatesMap.get(dateKey);
			} else {
				// This remote call needs _destination and _repository, so destination setup above
				// must come first.
				dateFormat = getUserDefaultDateFormat();
				usersDefaultDatesMap.put(dateKey, dateFormat);
			}
			String batch = advProps.getTableQueryBatchSize();
			// A null or empty value keeps the default; an unparsable one is logged and the default
			// stays.
			if (batch != null && !batch.equals("")) {
				try {
					tableQueryBatchSize = Integer.parseInt(advProps.getTableQueryBatchSize());
				} catch (NumberFormatException e) {
					logger.error("Error in parsing table query batch size " + tableQueryBatchSize);
				}
			}
			String rowCountStr = advProps.getRowCount();
			// Same rule as the batch size: null, empty or unparsable input keeps the default of
			// 50000.
			if (rowCountStr != null && !rowCountStr.equals("")) {
				try {
					tableRowCount = Integer.parseInt(advProps.getRowCount());
				} catch (NumberFormatException e) {
					logger.error("Error in parsing table table row count " + tableRowCount);
				}
			}

			if (logger.isDebug()) {
				StringBuilder sb = new StringBuilder();
				sb.append("Partner release ");
				sb.append(attr.getPartnerRelease());
				sb.append(", Kernal release ");
				sb.append(attr.getKernelRelease());
				sb.append(", Partner character set ");
				sb.append(attr.getPartnerCharset());
				sb.append(", Partner encoding ");
				sb.append(attr.getPartnerEncoding());
				sb.append(", Partner byets/char ");
				sb.append(attr.getPartnerBytesPerChar());
				sb.append(", Own byets/char ");
				sb.append(attr.getOwnBytesPerChar());
				sb.append(", Own encoding ");
				sb.append(attr.getOwnEncoding());
				sb.append(", Own charset ");
				sb.append(attr.getOwnCharset());
				sb.append(", Adapter advanced configuration properties");
				sb.append(", Table read function ");
				sb.append(advProps.getReadTableFunctionName());
				sb.append(", Parse decimal enabled ");
				sb.append(advProps.isParseDecimalValues());
				sb.append(", Table row length ");
				sb.append(advProps.getTableReadFunDataFieldMaxLength());
				sb.append(", Table query batch size ");
				sb.append(advProps.getTableQueryBatchSize());
				sb.append(", Table row count ");
				sb.append(advProps.getRowCount());
				sb.append(", ABAP DB Access Limit ");
				sb.append(advProps.getAbapQueryDbAccesses());
				sb.append(", TableQueryBatchSize: ");
				sb.append(tableQueryBatchSize);
				logger.debug(sb.toString());
			}
		} catch (JCoException e) {
			// A JCoException while reading the attributes is wrapped without a message key.
			throw new ERPException(e);
		}
	}

	public void shutDown() {
		// Only unregisters the provider; unlike releaseResources it leaves the shared pool
		// running.
		SAPDestinationManager.unregisterDestinationProvider();
	}

	/*
	 * Gets data from specified table
	 * Batching logic is applied before calling this method.
	 */
	protected JCoParameterList getData(String[] fields, String[] options, Map<String, String> importparams, boolean isRFCFunctionGroup) {
		JCoFunctionTemplate ftmpl = null;
		String funTemplName = null;

		// The flag selects the fixed RFC_FUNCTION_SEARCH function; otherwise the read function
		// name comes from the advanced properties.
		if (isRFCFunctionGroup) {
			funTemplName = "RFC_FUNCTION_SEARCH";
		} else {
			// RFC Driver
			funTemplName = advProps.getReadTableFunctionName();
		}

		ftmpl = getFunctionTemplate(funTemplName);
		JCoFunction func = ftmpl.getFunction();

		JCoParameterList imports = func.getImportParameterList();
		// Each import entry is set by parameter name as a string; a null map leaves the imports
		// untouched.
		if (importparams != null) {
			for (Map.Entry<String, String> entrySet : importparams.entrySet()) {
				String paramName = entrySet.getKey();
				String paramvalue = entrySet.getValue();
				imports.setValue(paramName, paramvalue);
			}
		}

		JCoParameterList parameterList = func.getTableParameterList();
		JCoTable fieldsTable, optionTable;

		if (fields != null) {
			// One FIELDS row per requested field, in array order.
			fieldsTable = parameterList.getTable("FIELDS");
			// populates Fields Table
			for (int i = 0; i < fields.length; i++) {
				fieldsTable.appendRow();
				fieldsTable.setValue("FIELDNAME", fields[i]);
			}
		}

		if (options != null) {
			optionTable = parameterList.getTable("OPTIONS");
			int nOptionsLength = options.length;
			// Strips one pair of enclosing parentheses when the first option opens with "(" and
			// the last closes with ")" and that pair encloses the whole condition. This edits the
			// caller's array in place. With a single
			// element such as "(A = 1)", both edits apply to the same entry and give "A = 1".
			if (nOptionsLength >= 1 && options[0].startsWith("(") && options[nOptionsLength - 1].endsWith(")")
					&& isEnclosedInParentheses(options)){
				options[0] = options[0].substring(1, options[0].length());
				options[nOptionsLength - 1] = options[nOptionsLength - 1].substring(0, options[nOptionsLength - 1].length() - 1);
			}
			// Each option string becomes one OPTIONS row, in order, after any outer parentheses
			// were removed.
			for (int i = 0; i < options.length; i++) {
				optionTable.appendRow();
				optionTable.setValue("TEXT", options[i]);
			}
		}

		if (logger.isDebug()) {
			StringBuilder sb = new StringBuilder();
			sb.append("In get data Fields: ");
			if (fields != null) {
				for (String field : fields) {
					sb.append(field);
					sb.append(",");
					sb.append(" ");
				}
			}
			sb.append(" Options: ");
			if (options != null) {
				for (String s : options) {
					sb.append(s);
					sb.append(",");
					sb.append(" ");
				}
			}
			sb.append(" Import Parameters: ");
			sb.append(importparams);
			sb.append(" Function template name ");
			sb.append(funTemplName);
			logger.debug(sb.toString());
		}
		// The returned table parameter list is the one the executed function filled, so the caller
		// reads the result tables from it.
		executeRemoteFunction(func);
		return parameterList;
	}

	/**
	 * Joins the options into one text and tracks parenthesis depth, ignoring characters between
	 * single quotes; returns true only if the depth first falls back to zero at the final
	 * character.
	 */
	private static boolean isEnclosedInParentheses(String[] options) {
		StringBuilder sb = new StringBuilder();
		for (String s : options) {
			sb.append(s);
		}
		String text = sb.toString();
		int depth = 0;
		boolean inQuote = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\'') {
				inQuote = !inQuote;
			} else if (!inQuote && c == '(') {
				depth++;
			} else if (!inQuote && c == ')') {
				depth--;
				// For "(A = 1) AND (B = 2)" the depth reaches zero at index 6 with text left, so
				// the result is false and the parentheses stay.
				if (depth == 0 && i < text.length() - 1) {
					return false;
				}
			}
		}
		// An unbalanced text such as "((A = 1)" ends at depth 1 and returns false.
		return depth == 0;
	}

	/**
	 * 
	 * @param function
	 * @throws ERPException
	 */
	public void executeRemoteFunction(JCoFunction function) {
		// Any exception, including runtime ones from JCo, is logged and rethrown as an RFC
		// invocation error.
		try {
			if (logger.isDebug()) {
				logger.debug("JCO_REQUEST_STARTED");
			}
			function.execute(_destination);
			if (logger.isDebug()) {
				logger.debug("JCO_REQUEST_COMPLETED");
			}
		} catch (Exception e) {
			 logger.error("JCO_REQUEST_FAILED", e);
			throw new ERPException(XQEMessageKeys.ERP_RFCInvocationError, e);
		}
	}

	/**
	 * 
	 * @param tablename
	 * @param fields
	 * @param options
	 * @return
	 */
	public SAPQueryTable executeTableQuery(String tablename,
			List<SAPFieldMetadata> fields, List<String> options) {
		// Only builds the invocation object with this client; the table read happens later through
		// it.
		return new SAPTableQueryInvocation(tablename, fields, options, this);
	}

	/*
	 * Override table name (for this query), fields list, options list, import parameters
	 * also override row count and row skip if specified (needed by batching
	 * logic of the caller)
	 */
	protected JCoParameterList getTableData(String tablename, List<String> columns, List<String> optiionslist, int rowCount, int rowSkips) {
		if (logger.isDebug()) {
			logger.debug("Executing table query for table " + tablename);
		}
		// Row count and skip count go to SAPUtil as decimal strings, for example 50000 and 100000,
		// to build the import parameters.
		Map<String, String> importparams = SAPUtil.getImporParams(tablename, new Integer(rowCount).toString(), new Integer(rowSkips).toString());
		String[] options = null;

		if (optiionslist != null) {
			options = optiionslist.toArray(new String[optiionslist.size()]);
		}

		// Copies the column names into an array in list order; columns must be non-null.
		String[] fields = new String[columns.size()];
		int index = 0;
		for (String col : columns) {
			fields[index] = col;
			index++;
		}

		// False selects the configurable table read function rather than RFC_FUNCTION_SEARCH.
		return getData(fields, options, importparams, false);
	}

	public SAPABAPQueryTable executeABAPQuery(String queryArea, String userGrp,
			String queryName, String varient, List<SAPSelectionField> selFields) {
		if (logger.isDebug()) {
			StringBuilder sb = new StringBuilder();
			sb.append("In executeABAPQuery() Query area: ");
			sb.append(queryArea);
			sb.append(", User group: ");
			sb.append(userGrp);
			sb.append(", Query name: ");
			sb.append(queryName);
			sb.append(", Varient: ");
			sb.append(varient);
			sb.append(", Selection Fields:");
			if (selFields != null){
				for ( SAPSelectionField sfield : selFields ){
					sb.append(sfield.toString());
					sb.append(",");
				}
			}
			logger.debug(sb.toString());
		}
		JCoFunctionTemplate queryTempl = getFunctionTemplate(SAPConstants.FunctTempl.SAP_ABAP_QUERY_FUN_TEMPL);
		JCoFunction function = queryTempl.getFunction();
		JCoParameterList iparams = function.getImportParameterList();
		JCoParameterList tparams = function.getTableParameterList();
		JCoTable selparams = tparams.getTable("SELECTION_TABLE");

		// Each selection field becomes one SELECTION_TABLE row; this loop needs selFields to be
		// non-null.
		for ( SAPSelectionField sfield : selFields){
			selparams.appendRow();
			selparams.setValue("SELNAME", sfield.getSelectName());
			selparams.setValue("SIGN", sfield.getSign());
			selparams.setValue("OPTION", sfield.getOption());
			selparams.setValue("LOW", sfield.getLow());
			selparams.setValue("HIGH", sfield.getHigh());
		}
		// SAPUtil maps the query area to the single character sent as WORKSPACE.
		char workplace = SAPUtil.getWorkPlace(queryArea);
		iparams.setValue("WORKSPACE", workplace);
		iparams.setValue("USERGROUP", userGrp);
		iparams.setValue("QUERY", queryName);
		iparams.setValue("VARIANT", varient);

		// The DB access limit comes straight from the advanced properties.
		String dbaccess = getABAPQueryDBAccessLimit();
		iparams.setValue("DBACC", dbaccess);
		iparams.setValue("SKIP_SELSCREEN", "X");
		iparams.setValue("DATA_TO_MEMORY", "X");
		iparams.setValue("EXTERNAL_PRESENTATION", "X");

		try {
			function.execute(_destination);
		} catch (Exception e) {
			// Only a message that names NO_QUERY and not NO_DATA_SELECTED is treated as a missing
			// query. Only NO_DATA_SELECTED is logged at debug level with the table parameters still
			// returned; any other failure is raised.
			String message = e.getMessage();
			if (message.indexOf("NO_DATA_SELECTED") < 0 && message.indexOf("NO_QUERY") >= 0) {
				throw new ERPException(XQEMessageKeys.ERP_QueryNotExistError, e, queryName);
			} else if (message.indexOf("NO_DATA_SELECTED") < 0) {
				logger.error("JCO_REQUEST_FAILED", e);
				throw new ERPException(XQEMessageKeys.ERP_RFCInvocationError, e);
			} else {
				logger.debug(message, e);
			}
		}
		// Reached after success or after a NO_DATA_SELECTED failure, so the caller can get a table
		// with no result rows.
		JCoParameterList tableParams = function.getTableParameterList();
		SAPABAPQueryTable querytable = new SAPABAPQueryTable(tableParams, this);
		return querytable;
	}


	/**
	 * Called only from the constructor on a cache miss; runs RFC_GET_SAP_SYSTEM_PARAMETERS and
	 * returns its DATE_FORMAT export.
	 */
	private String getUserDefaultDateFormat() {
		String dtFormat = null;
		JCoFunction sapSysParameters = getFunctionTemplate("RFC_GET_SAP_SYSTEM_PARAMETERS").getFunction();

		if (logger.isDebug()) {
			logger.debug("Fetching user default date format details.");
		}

		executeRemoteFunction(sapSysParameters);
		JCoParameterList expparams = sapSysParameters.getExportParameterList();
		dtFormat = expparams.getString("DATE_FORMAT");

		if (logger.isDebug()) {
			logger.debug("Default date format " + dtFormat);
		}

		return dtFormat;
	}

	protected String getServerCharSet() {
		// Null when the partner charset is Unicode or UTF, otherwise the partner charset as
		// reported.
		return serverCharSet;
	}

	protected String getIsoLanguage() {
		return isoLanguage;
	}

	/**
	 *
	 * @param funTemplName
	 * @return
	 * @throws ERPException
	 */
	protected JCoFunctionTemplate getFunctionTemplate(String funTemplName) {
		JCoFunctionTemplate funTemplate = null;
		try {
			// A lookup failure becomes an ERPException that carries the function name for the
			// message.
			funTemplate = _repository.getFunctionTemplate(funTemplName);
		} catch (JCoException e) {
			logger.error(" Function Template Error", e);
			throw new ERPException(XQEMessageKeys.ERP_FunctionTemplateError, e,
					funTemplName);
		}
		return funTemplate;
	}

	protected JCoFunctionTemplate getFunctionTemplate(
			SAPConstants.FunctTempl type) {
		String funTempName = "";

		// Maps each template kind to a fixed remote function name, then uses the string overload.
		switch (type) {
		case SAP_ABAP_FUN_AREA_INFO_TMPL:
			funTempName = "RSAQ_REMOTE_FUNCAREA_CATALOG";
			break;
		case SAP_ABAP_QUERY_FUN_TEMPL:
			funTempName = "RSAQ_REMOTE_QUERY_CALL";
			break;
		case SAP_ABAP_QUERY_SEL_FIELDS_TEMPL:
			funTempName = "RSAQ_REMOTE_QUERY_FIELDLIST";
			break;
		case ABAP_QUERY_FIELDS_FUN_TEMPL:
			funTempName = "RSAQ_REMOTE_FUNCAREA_FIELDLIST";
			break;
		case ABAP_QUERY_GEN_FUN_TEMPL:
			funTempName = "RSAQ_REMOTE_QUERY_GENERATION";
			break;
		case SAP_ABAP_QUERYLIST_FUN_TMPL:
			funTempName = "RSAQ_REMOTE_QUERY_CALL_CATALOG";
			break;
		case SAP_ABAP_QUERY_DELETE_FUN:
			funTempName = "RSAQ_REMOTE_QUERY_DELETE";
			break;
		case SAP_BOR_FUN_TEMP:
			funTempName = "RPY_BOR_TREE_INIT";
			break;
		case SAP_BAPI_FUN_TMPL:
			funTempName = "SWO_QUERY_API_METHODS";
			break;
		default:
			break;
		}
		return getFunctionTemplate(funTempName);
	}

	protected String getABAPQueryDBAccessLimit() {
		return advProps.getAbapQueryDbAccesses();
	}

	protected SAPBORWrapper getBorWrapper() {
		// Null until setBorWrapper is called.
		return borWrapper;
	}

	protected void setBorWrapper(SAPBORWrapper borWrapper) {
		this.borWrapper = borWrapper;
	}
	
	public SAPRFCInvocation executeRFCQuery(SAPRFCInvocation rfcInv) {
		if (logger.isDebug()) {
			logger.debug("executeRFCQuery " + rfcInv.toString());
		}
		JCoFunctionTemplate queryTempl = getFunctionTemplate(rfcInv.getRfc());
		JCoFunction function = queryTempl.getFunction();
		Map<String, String> importParamsFilters = rfcInv.getImportParams();
		JCoParameterList importParameterList = function.getImportParameterList();
		// Each import key goes through SAPUtil.extractFieldName, and the name it returns picks a
		// structure field or a plain parameter.
		for ( Map.Entry<String, String> entry : importParamsFilters.entrySet()){
			String fieldName = entry.getKey();
			String fieldValue = entry.getValue();
			String sapFieldName = SAPUtil.extractFieldName(fieldName);
			// A space splits structure from field: "ADDR CITY" sets field CITY of structure ADDR;
			// if no field matches, the value is not set.
			int i = sapFieldName.indexOf(' ');

			if ( i > -1 ){	// structure variable
				String structname = sapFieldName.substring(0, i);
				String colname = sapFieldName.substring(i+1);
				JCoStructure structure = importParameterList.getStructure(structname);
				JCoFieldIterator fieldIterator = structure.getFieldIterator();
				while ( fieldIterator.hasNextField() ){
					JCoField field = fieldIterator.nextField();
					if ( field.getName().equals(colname) ){
						field.setValue(fieldValue);
						break;
					}
				}
			}else {	// simple variable
				importParameterList.setValue(sapFieldName, fieldValue);
			}
		}

		JCoParameterList tableParameterList = function.getTableParameterList();
		Map<String, List<SAPRFCInvocation.RFCTableRowFilter>> tableParamfilters = rfcInv.getTableParams();
		for ( Map.Entry<String, List<SAPRFCInvocation.RFCTableRowFilter>> entry : tableParamfilters.entrySet()){
			String tablename = entry.getKey();
			// Column filter keys start with the table name and a space, so for table "ITEMS" the
			// key "ITEMS MATNR" gives substring(6), which is "MATNR".
			int tableNameLen = tablename.length();
			JCoTable table = tableParameterList.getTable(tablename);
			List<SAPRFCInvocation.RFCTableRowFilter> rows = entry.getValue();

			for ( SAPRFCInvocation.RFCTableRowFilter row : rows ){
				Map<String, String> columFilterMap = row.getColumFilters();
				// One appended row per filter entry, with each of its column filters set on that
				// row.
				table.appendRow();
				for ( Map.Entry<String, String> filter : columFilterMap.entrySet() ){
					String key = filter.getKey();
					String columnname = key.substring(tableNameLen+1);		// table name + space = tableNameLen+1
					String colvalue = filter.getValue();
					table.setValue(columnname, colvalue);
				}
			}
		}

		executeRemoteFunction(function);
		// The same invocation object is returned after it has taken its results from the executed
		// function.
		rfcInv.setData(function);
		return rfcInv;
	}
	
	protected ExecutorService getExecutorService() {
		return executorService;
	}
	
	public String getDateFormat() {
		return dateFormat;
	}
	
	protected int getTableRowCount() {
		return tableRowCount;
	}
	
	protected int getTableQueryBatchSize() {
		return tableQueryBatchSize;
	}
	
	
	/**
	 * Overrides the parsed row count and batch size after construction.
	 */
	protected void updateJunitProp(int rowCount ,int  batchSize){
		tableRowCount =rowCount ;
		tableQueryBatchSize = batchSize;
	}
	public void releaseResources() {
		// Removes this client's destination properties, then shuts down the shared static pool,
		// which stops it from taking new tasks from any client.
		SAPJCODestinationProvider.getInstance().removeDestinationProperties(connInfo);
		ThreadPoolExecutor threadPool = (ThreadPoolExecutor) getExecutorService();
		threadPool.shutdown(); 
	}

	public Map<String, String> getDateTimeDefaultValuesMap ( ) {
		// These three accessors read the advanced properties on each call rather than caching
		// them.
		return advProps.getSapDefaultDateTimeValuesMap();
	}
	
	public boolean isParseDecimalValues( ) {
		return advProps.isParseDecimalValues();
	}
	
	public int getTableReadFunDataFieldMaxLength( ) {
		return advProps.getTableReadFunDataFieldMaxLength();
	}
}
