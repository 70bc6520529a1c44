/*
 * Holds the fixed string names of a request interface: command names such as execute, validate and
 * cancel, the element and attribute names that carry connection, credential, query, parameter,
 * locale and feedback data, and the names of a group of function requests. Every member is a
 * public static final constant, and the private constructor keeps the class from being
 * instantiated, so callers only read these values. The trailing NON-NLS markers tell Eclipse-style
 * tooling that a string is a fixed key and must not be externalized for translation.
 */
package com.norbevia.xqe.query.engine;

/**
 * This class defines constants for V5 service interface.
 */
public final class V5Constants {

	/**
	 * Key of the command entry; the group that follows holds command names, where spelling and
	 * case must match exactly, for example Metadata starts with a capital letter while the others
	 * are lower camel case.
	 */
	public static final String COMMAND = "command"; //$NON-NLS-1$
	
	public static final String EXECUTE = "execute"; //$NON-NLS-1$
	public static final String EXECUTE_DETAIL_QUERY = "executeDetailQuery"; //$NON-NLS-1$
	public static final String MIGRATE = "migrate"; //$NON-NLS-1$
	public static final String VALIDATE = "validate"; //$NON-NLS-1$
	public static final String CANCEL = "cancel"; //$NON-NLS-1$
	public static final String GET_PARAMETERS = "getParameters"; //$NON-NLS-1$
	public static final String METADATA = "Metadata";
	public static final String FMCOMMAND = "fmCommand";
	public static final String DESCRIBEDATASOURCEQUERY = "describeDataSourceQuery";
	public static final String TESTCONNECTION = "testConnection";
	public static final String UPDATE = "update";
	public static final String PREPAREQUERYSET = "prepareQuerySet";
	public static final String RELEASEQUERYSET = "releaseQuerySet";

	/**
	 * Connection and credential names; CREDENTIAL and CREDENTIALS differ only by a trailing s and
	 * hold different strings, so choosing the wrong one gives a different key.
	 */
	public static final String CONNECTION = "connection"; //$NON-NLS-1$
	public static final String CREDENTIAL = "credential"; //$NON-NLS-1$
	public static final String CREDENTIALS = "credentials";
	public static final String APITOKEN = "apiToken";
	public static final String ENCRYPTEDVALUE = "encryptedValue";
	public static final String CAM_PASSPORT = "CAMPassport"; //$NON-NLS-1$

	/**
	 * Names that tag a request and its sub-request, with the name for retrieving a dataset beside
	 * them.
	 */
	public static final String REQUEST_ID = "requestID"; //$NON-NLS-1$
	public static final String SUB_REQUEST_ID = "subRequestID"; //$NON-NLS-1$
	public static final String RETRIEVE_DATASET = "retrieveDataset"; //$NON-NLS-1$

	public static final String PROPERTY = "property"; //$NON-NLS-1$

	/**
	 * Query set names; singular and plural forms such as missingMember and missingMembers, or
	 * query and queries, are separate strings and cannot be swapped.
	 */
	public static final String INCLUDE_EMPTY_CELLS = "includeEmptyCells"; //$NON-NLS-1$
	public static final String MISSING_MEMBERS = "missingMembers"; //$NON-NLS-1$
	public static final String MISSING_MEMBER = "missingMember"; //$NON-NLS-1$
	public static final String QUERY_SET = "querySet"; //$NON-NLS-1$
	public static final String QUERIES = "queries"; //$NON-NLS-1$
	public static final String QUERY = "query"; //$NON-NLS-1$
	public static final String MODQUERY = "modQuery";
	public static final String QUERY_REF = "queryRef"; //$NON-NLS-1$
	public static final String REF_DATA_ITEM = "refDataItem"; //$NON-NLS-1$
	public static final String MEMBER_UNIQUE_NAME = "memberUniqueName"; //$NON-NLS-1$

	public static final String PARAMETERS = "parameters"; //$NON-NLS-1$
	public static final String GLOBAL_PARAMETERS = "globalParameters"; //$NON-NLS-1$
	public static final String PARAMETER_VALUES = "parameterValues";
	public static final String UPDATE_SET = "updateSet"; //$NON-NLS-1$
	public static final String UPDATE_SUBJECT = "updateSubject"; //$NON-NLS-1$

	public static final String VALUE = "value"; //$NON-NLS-1$

	public static final String NAME = "name"; //$NON-NLS-1$
	public static final String PRIORITY = "priority"; //$NON-NLS-1$
	public static final String KEY = "key"; //$NON-NLS-1$
	/**
	 * These are the lowercase strings true and false, not booleans; they equal what
	 * Boolean.toString returns for each value.
	 */
	public static final String TRUE = "true"; //$NON-NLS-1$
	public static final String FALSE = "false"; //$NON-NLS-1$
	public static final String RESPONSE = "response";
	public static final String CONNECTION_STRING = "connectionString"; //$NON-NLS-1$
	public static final String USERNAME = "username"; //$NON-NLS-1$
	public static final String PASSWORD = "password"; //$NON-NLS-1$
	public static final String CUBEPASSWORD = "cubePassword"; //$NON-NLS-1$

	public static final String ID = "id"; //$NON-NLS-1$
	public static final String PREPARE = "prepare"; //$NON-NLS-1$
	public static final String DATASOURCE = "dataSource"; //$NON-NLS-1$
	public static final String SEARCHPATH = "searchPath"; //$NON-NLS-1$
	public static final String NAMESPACE = "namespace"; //$NON-NLS-1$
	public static final String DATASOURCE_TYPE = "dataSourceType"; //$NON-NLS-1$
	public static final String SIGNON = "signon"; //$NON-NLS-1$
	public static final String QFPROVIDERTYPE = "QFProviderType"; //$NON-NLS-1$
	public static final String MODEL_PATH = "modelPath"; //$NON-NLS-1$


	/**
	 * Product, run, expression and authoring locale are four distinct keys, and only the first
	 * three carry a NON-NLS marker.
	 */
	public static final String INFO = "info";//$NON-NLS-1$
	public static final String REPORT = "report";//$NON-NLS-1$
	public static final String PRODUCT_LOCALE = "productLocale"; //$NON-NLS-1$
	public static final String RUN_LOCALE = "runLocale"; //$NON-NLS-1$
	public static final String EXPRESSION_LOCALE = "expressionLocale"; //$NON-NLS-1$
	public static final String AUTHORING_LOCALE = "authoringLocale";

	public static final String V5PREPLAN = "V5PrePlan"; //$NON-NLS-1$
	public static final String V5COMMANDPLANKEY = "V5CommandPlanKey"; //$NON-NLS-1$

	public static final String QUERYFEEDBACK = "queryFeedback"; //$NON-NLS-1$
	public static final String INFORMATIONAL = "informational"; //$NON-NLS-1$
	public static final String QUERYNAME = "queryName"; //$NON-NLS-1$

	public static final String COGNOSCOMMANDTEXT = "NorbeviaCommandText"; //$NON-NLS-1$
	public static final String NATIVECOMMANDTEXT = "nativeCommandText"; //$NON-NLS-1$
	public static final String NATIVEQUERYSPECIFICATIONTEXT = "nativeQuerySpecificationText"; //$NON-NLS-1$

	public static final String MIGRATIONBASEVERSION = "migrationBaseVersion";

	public static final String ENDIAN_TESTER_ATTRIBUTE_NAME = "littleEndian";
	
	/**
	 * Only the name of the entry; the string holds no default value for the setting.
	 */
	public static final String USE_QUERY_PLANS = "useQueryPlans";
	
	// Moser properties
	public static final String MOSERCOMMAND = "moserCommand";
	public static final String MOSERFUNCTION = "moserFunction";
	public static final String MOSERFUNCTIONTYPE = "moserFunctionType";
	
	// Moser Functions
	public static final String GETFACETVALUES = "getFacetValues";
	public static final String GETTABLEVALUES = "getTableValues";
	public static final String GETTABLESTATISTICS = "getTableStatistics";
	public static final String GETPACKAGEMETADATA = "getPackageMetadata";
	public static final String GETOLAPMETADATA = "getOlapMetadata";
	public static final Object GETJOINVALUES = "getJoinValues";
	
	/**
	 * Further names beside the function group; their values are plain lower camel case strings
	 * like the command names above.
	 */
	public static final String VALIDATE_CALCULATION = "validateCalculation";
	public static final String CANCEL_TASK = "cancelTask";
	
	public static final String METADATAPATH = "metadataPath";
	public static final String PATH = "path";
	public static final String MODULE = "module";
	public static final String REQUESTSTR = "requestString";
	
	public static final String FEEDBACK_DATASETINFO_EX = "datasetInfoExtended";
	
	public static final String VALIDATE_ALL = "validateAll";
	
	/**
	 * Names of catalog, schema, function list, table and identifier requests; the field name
	 * GETLISTFUNC differs from its value getFunctionList, so matches must use the value.
	 */
	public static final String GET_CATALOGS_SCHEMAS = "getCatalogsSchemas";
	public static final String GETLISTFUNC = "getFunctionList";
	public static final String GET_TABLES = "getTables";
	public static final String IMPORT_TABLES = "importTables";
	public static final String GET_NORMALIZED_IDENTIFIERS = "getNormalizedIdentifiers";
	public static final String EXPAND_MACROS = "expandMacros";
	
	public static final String GET_DATASOURCE_EXCEPTIONS = "getDataSourceExceptions";
	public static final String CATALOG = "catalog";
	public static final String CUBE = "cube";
	
	public static final String EXTRACT_IDENTIFIERS = "extractIdentifiers";

	public static final String FEEDBACK_USED_PARAMETER_VALUE = "usedParameterValue";

	/**
	 * Private and empty, and nothing in the class calls it, so no instance is ever created.
	 */
	private V5Constants() {
	}
}
