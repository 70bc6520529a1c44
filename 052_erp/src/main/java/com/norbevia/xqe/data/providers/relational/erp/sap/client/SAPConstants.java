/*
 * Shared constants for the SAP client. They cover names of SAP function modules, tables,
 * parameters and fields, text tokens for building RFC_READ_TABLE filter lines, ABAP
 * selection-option codes, batch and pool sizes, log event names and two enums. Classes reach them
 * by implementing the interface, as SAPOptionBuilder does, so names such as SPACE or
 * SAP_OPTIONS_MAX_LENGTH are used unqualified. Every field is implicitly public static final. Each
 * is a compile-time constant except LINE_FEED and the two arrays, which are set when the interface
 * is initialised.
 */
package com.norbevia.xqe.data.providers.relational.erp.sap.client;

public interface SAPConstants {

	public static final int SAP_STRUCTURE = 17;
	public static final int RFC_READ_TABLE_BATCH = 1000;
	/**
	 * Values such as TADIR, TLIBT, TDEVCT, DD02L and DD03L are names of standard SAP repository
	 * and dictionary tables, and the constants beside them are their column names. They must keep
	 * SAP's exact upper-case spelling to match.
	 */
	public static final String SAP_FUNCTIONS_TABLE = "FUNCTIONS";
	public static final String RFC_FUNCTION_GRP_DESC_TABLE = "TLIBT";
	/**
	 * TADIR rows are keyed by PGMID, OBJECT and OBJ_NAME. With PGMID R3TR and OBJECT FUGR, defined
	 * further down, OBJ_NAME holds a function group name.
	 */
	public static final String REPO_DIR = "TADIR";
	public static final String RFC_FUNCTION_GRP_NAME = "OBJ_NAME";
	/**
	 * TDEVCT holds package texts, with the package in DEVCLASS and its description in CTEXT.
	 */
	public static final String READ_RFC_DEVCLASS_DESC = "CTEXT";
	public static final String READ_RFC_DEVCLASS_NAME = "DEVCLASS";
	public static final String READ_RFC_INFO_TABLE = "TDEVCT";
	public static final String READ_MANDATORY_FLAG = "MANDATORY";
	/**
	 * DD03L has one row per table field, carrying FIELDNAME, KEYFLAG, ROLLNAME, DOMNAME and
	 * DECIMALS. DD04T gives the text DDTEXT for each data element named in ROLLNAME, per
	 * DDLANGUAGE.
	 */
	public static final String READ_FIELD_META_TABLE = "DD03L";
	public static final String LANGUAGE_TEXT_TABLE = "DD04T";
	public static final String READ_DECIMALS = "DECIMALS";
	public static final String READ_DOMAIN_NAME = "DOMNAME";
	/**
	 * "X" is ABAP's true value for a flag column, and blank is false. So a field is a key field
	 * when its KEYFLAG equals this value.
	 */
	public static final String MARKED_FIELD = "X";
	public static final String READ_KEY_FLAG = "KEYFLAG";
	public static final String READ_FIELD_NAME = "FIELDNAME";
	public static final String ROLLNAME = "ROLLNAME";
	/**
	 * FUN_TEMPL_READ_TABLE and RFC_READ_TABLE hold the same string, so both name the same standard
	 * function module.
	 */
	public static final String FUN_TEMPL_READ_TABLE = "RFC_READ_TABLE";
	/**
	 * The Y prefix is SAP's customer namespace, so this function module exists only on systems
	 * where it has been installed.
	 */
	public static final String Y_RFC_READ_TABLE = "YRFC_READ_TABLE";
	public static final String FUN_TEMPL_READ_RFC = "RFC_FUNCTION_SEARCH";
	/**
	 * These are import parameters of RFC_READ_TABLE. A page is read by skipping ROWSKIPS rows and
	 * returning at most ROWCOUNT rows; for example, ROWSKIPS 1000 with ROWCOUNT 1000 returns rows
	 * 1001 to 2000.
	 */
	public static final String PARAM_QUERY_TABLE = "QUERY_TABLE";
	public static final String IMPPARAM_ROWCOUNT = "ROWCOUNT";
	public static final String IMPPARAM_ROWSKIPS = "ROWSKIPS";
	public static final String RFC_READ_TABLE = "RFC_READ_TABLE";
	/**
	 * DD02L lists dictionary tables with their TABCLASS (TRANSP, CLUSTER, POOL, VIEW and others),
	 * and DD02T holds their texts in DDTEXT. Both are keyed by TABNAME.
	 */
	public static final String READ_TABLEINFO_TABLENAME = "DD02L";
	public static final String READ_TABLEDESC_TABLENAME = "DD02T";
	public static final String READ_TABLEINFO_FIELDNAME = "FIELDNAME";
	public static final String READ_TABLE_NAME = "TABNAME";
	public static final String LANG_TEXT = "DDTEXT";
	public static final String SAP_CONN_POOL = "Pool";
	public static final String SAP_REPOSITORY = "Repo";

	/**
	 * The tokens from here to ASTERISK are the pieces SAPOptionBuilder assembles into filter
	 * lines. For example, buildWhereClause("NAME", EQUAL, "'A'") joins them with SPACE into "NAME
	 * = 'A'", and addANDOperator puts " AND " between conditions.
	 */
	public static final String EMPTY_STRING = "";
	public static final String DESCRIPTION_DELIMITER = "-";
	public static final String QUOTE = "'";
	public static final String COMMA = ",";
	public static final String OPENING_RND_BRACKET = "(";
	public static final String CLOSING_RND_BRACKET = ")";
	public static final String SPACE = " ";
	public static final String COLON = ":";
	/**
	 * In an ABAP LIKE pattern, % matches any run of characters, so NAME LIKE 'A%' selects names
	 * starting with A.
	 */
	public static final String PERCENTAGE = "%";
	public static final String LIKE = "LIKE";
	public static final String IN = "IN";
	public static final String NOT = "NOT";
	public static final String AND = "AND";
	public static final String OR = "OR";
	public static final String EQUAL = "=";
	public static final String SLASH = "/";
	public static final String DOT = ".";
	public static final String NOT_EQUAL = "<>";
	public static final String GREATER_THAN_EQUAL = ">=";
	public static final String GREATER_THAN = ">";
	public static final String LESS_THAN = "<";
	public static final String LESS_THAN_EQUAL = "<=";
	public static final String ESCAPE_CHAR_DEF = "'ESCAPE':";
	public static final String ASTERISK = "*";

	/**
	 * These are char counterparts of the string tokens. NEWLINE is always '\n', while LINE_FEED
	 * below depends on the platform.
	 */
	public static final char DOT_CHAR = '.';
	public static final char COMMA_CHAR = ',';
	public static final char SPACE_CHAR = ' ';
	public static final char NEG_SIGN_CHAR = '-';
	public static final char NEWLINE = '\n';
	public static final char COLON_CHAR = ':';
	public static final char SEMI_COLON_CHAR = ';';
	public static final char UNDERSCORE = '_';
	public static final String UNDERSCORE_STR = "_";
	public static final char APOSTROPHE_CHAR = '\'';
	public static final char RADIO_BUTTON = 'R';
	public static final char NO_DISPLAY = 'X';

	/**
	 * These are ABAP selection-option codes for the OPTION column of a range row with SIGN, LOW
	 * and HIGH. BT uses both LOW and HIGH, and the others compare against LOW only; for example,
	 * OPTION BT with LOW 10 and HIGH 20 selects 10 through 20 inclusive.
	 */
	public static final String SEL_EQUAL = "EQ";
	public static final String SEL_LESS_THAN = "LT";
	public static final String SEL_GREATER_THAN_EQUAL = "GE";
	public static final String SEL_GREATER_THAN = "GT";
	public static final String SEL_LESS_THAN_EQUAL = "LE";
	public static final String SEL_NOT_EQUAL = "NE";
	public static final String SEL_BETWEEN = "BT";

	/**
	 * Read once at class initialisation from line.separator. It is "\n" on some platforms and
	 * "\r\n" on others, so text built with it differs between hosts.
	 */
	public static final String LINE_FEED = System.getProperty("line.separator");
	public static final String RFC_IMPORT_PREFIX = "Import";
	public static final String RFC_EXPORT_PREFIX = "Export";

	/**
	 * Width of one filter line. SAPOptionBuilder starts a new line whenever the next token does
	 * not fit whole, so a token is never split across lines. For example, a line holding 70
	 * characters cannot take "AND" (3 > 2), so AND begins the next line.
	 */
	public static final int SAP_OPTIONS_MAX_LENGTH = 72;
	public static final String SAP_BUSINESS_COMPONENTS_PID = "000001";

	public static final int BOR_OBJECT_NODE = 0;
	public static final int BOR_INTERFACE_NODE = 1;
	public static final int BOR_EXPANDABLE_NODE = 0;
	public static final String BOR_NODE_SHORT_DESC = "SHORT_TEXT";
	public static final String BOR_NODE_EXT_NAME = "EXT_NAME";
	public static final String BOR_NODE_PARENT = "PARENT";
	public static final String BOR_NODE_NAME = "NAME";
	public static final String BOR_NODE_ID = "ID";
	public static final String SAP_BOR_TREE = "BOR_TREE";
	public static final String SAP_BAPI_DESC = "SHORTTEXT";
	public static final String SAP_BAPI_NAME = "FUNCTION";
	public static final String SAP_BAPI_DETAILS_TABLE = "API_METHODS";
	public static final String SAP_BAPI_FILTER = "OBJECT_NAME";
	/**
	 * Human-readable labels in plain English, unlike the upper-case SAP names around them.
	 */
	public static final String QUERY_AREA_GLOBAL = "Global Area";
	public static final String QUERY_AREA_STANDARD = "Standard Area";
	public static final String SAP_DATA = "DATA";

	public static final String LENGTH = "length";
	public static final String OFFSET = "offset";
	public static final String PRIMARY_KEY = "PRIMARY_KEY";
	public static final String TABLE_INFO_FIELDS[] =
	{
		"AS4USER", "TABCLASS", "AS4DATE"
	};
	public static final String TYPE = "Type";
	public static final String FIELD_NAME = "Field Name";
	public static final String SAP_TABLE_TYPES[] =
	{
		"TRANSP", "CLUSTER", "VIEW", "POOL"
	};
	public static final String SAP_TABLE_CLASS = "TABCLASS";

	public static final String SAP_ABAP_QUERY_AREA_FILTER = "WORKSPACE";
	public static final String SAP_ABAP_FUN_AREA_INFO_TABLE = "FUNCAREACATALOG";
	public static final String SAP_ABAP_QUERY_CATALOG_TABLE = "QUERYCATALOG";
	/**
	 * These lower-case hyphenated keys and the title-case texts beside them do not follow SAP's
	 * naming style. The *_DESC values read as display captions.
	 */
	public static final String SAP_ABAP_QUERY_AREA = "sap-query-area";
	public static final String SAP_ABAP_QUERY_NAME = "sap-query-name";
	public static final String SAP_ABAP_QUERY_NAME_DESC = "SAP Query Name";
	public static final String SAP_ABAP_QUERY_VARIENT_DESC = "Varient Description";
	public static final String SAP_ABAP_QUERY_VARIENT = "sap-query-variant";
	public static final String SAP_ABAP_QUERY_VARIENT_DISPPLAY = "Varient";
	public static final String SAP_ABAP_QUERY_TEXT = "Query Text";
	public static final String SAP_ABAP_QUERY_USER_GROUP = "sap-query-usergroup";
	public static final String SAP_ABAP_QUERY_USER_GROUP_DESC = "SAP User Group";
	/**
	 * Holds the same value as SAP_ABAP_QUERY_AREA_FILTER, so both constants give "WORKSPACE".
	 */
	public static final String SAP_ABAP_QUERY_PARAM_WORKSPACE = "WORKSPACE";
	public static final String SAP_ABAP_QUERY_PARAM_FUNAREA = "GENERIC_FUNCAREA";
	public static final String SAP_ABAP_QUERY_PARAM_QUERYNAME = "GENERIC_QUERYNAME";

	public static final String SAP_ABAP_QUERY_FILTER = "QUERY";
	public static final String SAP_ABAP_USRGRP_FILTER = "USERGROUP";
	public static final String SAP_ABAP_VARIENT_FILTER = "VARIANT";
	public static final String SAP_ABAP_DBACC_FILTER = "DBACC";
	public static final String ABAP_FTEXT = "FTEXT";
	public static final String ABAP_FNAME = "FNAME";
	public static final String ABAP_FDESC = "FDESC";
	public static final String ABAP_FLEN = "FLEN";
	public static final String ABAP_FOLEN = "FOLEN";
	public static final String ABAP_FDEC = "FDEC";
	public static final String ABAP_SPNAME = "SPNAME";
	public static final String ABAP_KIND = "KIND";
	public static final String ABAP_QUERY_NODISPLAY = "NODISPLAY";
	public static final String ABAP_FIELD_LENGTH = "LENGTH";
	public static final String ABAP_FIELD_TYPE = "TYPE";
	public static final String SAP_ABAP_QUERY_SEL_FIELDS_TABLE = "SEL_FIELDS";
	public static final String SAP_ABAP_QUERY_DELETE_FLAG = "QUESTION";

	public static final String EXTERNAL_PRESENTATION = "EXTERNAL_PRESENTATION";
	public static final String DATA_TO_MEMORY = "DATA_TO_MEMORY";

	public static final String SKIP_SELSCREEN = "SKIP_SELSCREEN";
	public static final String ABAP_QUERY_BASIC_FIELDS_TABLE = "LISTDESC";
	public static final String ABAP_QUERY_DATA_TABLE = "LDATA";
	public static final String FIELDLIST = "FIELDLIST";
	public static final String PRODUCT_NAME = "Norbevia";
	public static final String WITH_OBJECT_NAMES = "WITH_OBJECT_NAMES";
	public static final String WITH_TEXTS = "WITH_TEXTS";
	public static final String BAPI_METHOD_FILTER = "METHOD";
	public static final String LANGUAGE = "LANGUAGE";
	public static final String GROUP_NAME = "GROUPNAME";
	public static final String FUNC_NAME = "FUNCNAME";
	public static final String AREAT = "AREAT";
	public static final String AREA = "AREA";

	/**
	 * SPRAS is SAP's usual column name for a language key, and DDLANGUAGE is the same key in
	 * dictionary text tables such as DD02T and DD04T.
	 */
	public static final String LANGUAGE_PARAM = "SPRAS";
	public static final String DDLANGUAGE = "DDLANGUAGE";

	public static final String SYS_USR_GRP = "SYSTGENERATE";
	public static final String WITH_SYSTEM_OBJECTS = "WITH_SYSTEM_OBJECTS";
	public static final String QUERY_TITLE = "QU_TITLE";
	public static final String FUNCAREA = "FUNCAREA";

	public static final String NO_DATA = "NO_DATA";
	public static final String TEXT = "TEXT";
	public static final String FIELDS = "FIELDS";

	/**
	 * Together with PGMID, OBJECT and OBJ_NAME, these values select function-group entries from
	 * TADIR: PGMID R3TR and OBJECT FUGR.
	 */
	public static final String FUNCTION_GRP = "FUGR";
	public static final String RFC_FUCN_GRP_PDMID_VALUE = "R3TR";
	public static final String PGMID = "PGMID";
	public static final String OBJECT = "OBJECT";
	public static final String NAME = "NAME";
	public static final String SELECT_FIELDS = "SELECT_FIELDS";

	/**
	 * The name YYYYMMMDD has three Ms, but its pattern is yyyyMMdd. That gives eight digits with
	 * no separators, the layout of ABAP's internal date type, while YYYY_MM_DD keeps hyphens.
	 */
	public static final String YYYY_MM_DD = "yyyy-MM-dd";
	public static final String YYYYMMMDD = "yyyyMMdd";
	/**
	 * BAPI_USER_GET_DETAIL returns a DEFAULTS structure whose DCPFM field holds the user's decimal
	 * notation setting.
	 */
	public static final String GET_USER_DETAIL_FUN_TEMPL = "BAPI_USER_GET_DETAIL";

	public static final String DECIMAL_POINT_FORMAT = "DCPFM";
	public static final String DEFAULTS = "DEFAULTS";
	public static final String USERNAME = "USERNAME";

	public static final String RFC_CHANGED_ON = "UDAT";
	public static final String RFC_LAST_CHANGED_BY = "UNAM";
	public static final String RFC_AUTHOR = "CNAM";
	public static final String OBSOLETE = "OBSOLETE";
	public static final String RELEASED = "RELEASED";
	public static final String RFC_RELEASE_DATE = "FREEDATE";
	public static final String RFC_PROGRAM_NAME = "PNAME";
	public static final String DATE_FORMAT = "DATE_FORMAT";
	public static final String RFC_GET_SAP_SYSTEM_PARAMETERS = "RFC_GET_SAP_SYSTEM_PARAMETERS";
	public static final String HIGH = "HIGH";
	public static final String LOW = "LOW";
	public static final String OPTION = "OPTION";
	public static final String SIGN = "SIGN";
	public static final String SELNAME = "SELNAME";
	public static final String SELECTION_TABLE = "SELECTION_TABLE";
	public static final String OPTIONS = "OPTIONS";
	public static final String PROGDIR = "PROGDIR";
	public static final String EXPORT_PARAM = "E";
	public static final String IMPORT_PARAM = "I";
	public static final String AND_SYMBOL = "&";
	public static final String RFC_FUNDETAILS_TABLE = "FUNCDOCU";
	public static final String TDLINE = "TDLINE";
	public static final String RFC_PARAMCLASS = "PARAMCLASS";
	public static final String RFC_PARAMETER = "PARAMETER";
	public static final String NO_DATA_SELECTED = "NO_DATA_SELECTED";
	public static final String NO_QUERY = "NO_QUERY";

	public static final int TABLE_QUERY_BATCH_DEFUALT_SIZE = 300000;
	public static final int TABLE_ROW_COUNT_DEFUALT = 50000;
	public static final int TABLE_QUERY_BATCH_QUEUE_SIZE = 20;
	public static final int DEFAULT_THREAD_POOL_SIZE = 10;
	public static final String DEFUALT_LOGON_LANG = "EN";

	/**
	 * These are defaults that match the four jco.destination pool properties
	 * SAPJCODestinationProvider sets from SAPConnectionInfo. JCo reads expiration_time and
	 * expiration_check_period in milliseconds, so used there they mean 10 and 5 minutes.
	 */
	public static final int CONN_POOL_CAPACITY = 5;
	public static final int CONN_POOL_PEAK_LIMIT = 10;
	public static final int CONN_EXP_TIME = 600000;
	public static final int CONN_EXP_PERIOD = 300000;

	/**
	 * RFC_READ_TABLE returns each DATA row as a single 512-character line, so the selected fields
	 * must fit that width together. 4012 is the wider row length paired with YRFC_READ_TABLE.
	 */
	public static final int YRFC_TABLE_ROW_LENGTH = 4012;
	public static final int RFC_TABLE_ROW_LENGTH = 512;

	// logging request events
	public static final String SAP_REQUEST_STARTED = "JCO_REQUEST_STARTED";
	/**
	 * The values differ from the constant names (JCO_ instead of SAP_, FAILED instead of ERROR),
	 * so searches in logs must use the values.
	 */
	public static final String SAP_REQUEST_COMPLETED = "JCO_REQUEST_COMPLETED";
	public static final String SAP_REQUEST_ERROR = "JCO_REQUEST_FAILED";
	public static final String SAP_FIELD_IGNORED = "FIELD_IGNORED";
	public static final String SAP_DATA_PARSING_ERROR = "DATA_PARSING_ERROR";
	public static final String SAP_DATA_REQ_STARTED = "DATA_REQUEST_STARTED";
	public static final String SAP_DATA_REQ_COMPLETED = "DATA_REQUEST_COMPLETED";

	/**
	 * The three levels match the debug, info and error methods of SAPLogger.
	 */
	public enum LOG_LEVEL
	{
		INFO, DEBUG, ERROR;
	}

	public enum FunctTempl
	{
		SAP_ABAP_FUN_AREA_INFO_TMPL,/* ABAP Query Metadata Template */
		SAP_ABAP_QUERY_FUN_TEMPL,/* ABAP Query Template */
		SAP_ABAP_QUERY_SEL_FIELDS_TEMPL,/*
										 * ABAP Query Field Details Template
										 */
		ABAP_QUERY_FIELDS_FUN_TEMPL,/* ABAP Query Fields Template */
		ABAP_QUERY_GEN_FUN_TEMPL,/* Implicitly invoke ABAP Query Template */
		SAP_ABAP_QUERYLIST_FUN_TMPL,/* List of ABAP Query Template */
		SAP_ABAP_QUERY_DELETE_FUN,/* Delete ABAP Query Template */
		RFC_DOC_DETAILS_FUN_TMPL,/* RFC Document Template */
		SAP_BOR_FUN_TEMP,/* Business Object Repository Template */
		SAP_BAPI_FUN_TMPL/* Document BAPI Method */
	};
}
