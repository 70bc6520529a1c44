package com.norbevia.xqemoser;

import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.util.eviction.ConcurrentSimpleDLinkLRUMap;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.concurrent.ScheduledFuture;
import java.util.regex.Pattern;
import javax.xml.datatype.DatatypeFactory;

/**
 * Final holder of the shared names, messages, patterns and static state for building and reading
 * modules and their parquet data sets; it is not meant to be subclassed.
 */
public final class MoserModuleUtil {
    public static final String FLINT_ENCRYPTION_ON_VALUE = "ON";
    public static final String FLINT_ENCRYPTION_OFF_VALUE = "OFF";

    /**
     * Each message is a String.format template, so callers must pass exactly the listed arguments
     * in order; every %.3f needs a floating-point value such as seconds as a double, and an
     * integer there makes String.format throw.
     */
    public static final String FLINT_PQV1_GEN_MSG="New data set (%s, %s, %s).",
            FLINT_PQV1_ENCRYPTION_MSG="Encryption is %s for data set (%s, %s, %s).",
            FLINT_PQV1_GEN_SUCCESS_MSG="New data set (%s, %s, %s) successful.",
            FLINT_AVRO_TO_PQV1_CONVERSION_TIME_MSG = "Stream data set (%s, %s, %s) (%.3f secs).",
            FLINT_PQV0_TO_AVRO_CONVERSION_TIME_MSG = "Build data set (%s, %s, %s) (%.3f secs).",
            FLINT_PQV1_OVERALL_CONVERSION_TIME_MSG = "Total time (%s, %s, %s) (%.3f secs).",
            FLINT_PREPARE_DATASET_MSG = "Prepare data set (%s, %s, %s) (%.3f secs).",
            FLINT_TOUCH_DATASET_ERROR_MSG = "Cannot touch the flint dataset associated with the following metadata connection: (%s, %s).",
            FLINT_PQ_FILE_NOT_FOUND_ERROR_MSG = "Cannot find the parquet file associated with the flint dataset: (%s, %s).",
            FLINT_PREPARE_DATASET_ENCRYPTION_MSG = "Encryption is %s for prepared data set (%s, %s, %s).",
            FLINT_PROMOTION_FAILED_MSG = "Promoting to flint connection failed.\nReason: ";

    /**
     * A compile-time constant, so any branch tested on it is fixed when the code is compiled.
     */
    private static final boolean FLINT_USE_AVRO = true;

    public static final String FLINT_SERVER_ENABLED_KEY = "queryExecution.flintServer[@enabled]";
    public static final String FLINT_LAZY_CONVERSION="queryExecution.flintServer.lazyConversion[@enabled]";

    static final String FALSE_BOOLEAN_STR = "false";
    static final String OPTION_ENCRYPTED_PAGES_FLAG="com.ibm.ba.parquet.encrypted-pages";
    static final String OPTION_ENCRYPTED_PAGE_FLAG="com.ibm.ba.parquet.encrypted-page-flag";
    static final String OPTION_CRYPTO_PROVIDER="com.ibm.ba.parquet.crypto-provider";
    static final String CAM_CRYPTO_PROVIDER="com.ibm.ba.flint.crypto.provider.JCAMCryptoProvider";

    public static final String  DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    
    /**
     * The quoted 'Z' is literal text, not a zone offset, so nothing about the time zone is written
     * or read; values must already be in the zone the reader expects.
     */
    public static final DateFormat DATEFORMAT = new SimpleDateFormat(DATE_FORMAT_PATTERN);
    /**
     * Same pattern as DATEFORMAT so both APIs give the same text shape; unlike the
     * SimpleDateFormat instance, a DateTimeFormatter is immutable and can be shared across threads
     * as is.
     */
    public static final DateTimeFormatter DATETIMEFORMATTER = DateTimeFormatter.ofPattern(DATE_FORMAT_PATTERN);
    private static final int FLINT_BATCH_SIZE = 10000;
    
    private static final char SLASH_CHAR = '/';

    public static final String USESPEC_TYPE = "type"; 
    
    public static final String TYPE_MODULE = "module";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_DATABASE = "database";
    public static final String TYPE_DATASET  = "dataset";
    public static final String TYPE_LWOLAP = "lwOLAP";
    public static final String TYPE_REPORT = "report";
    
    private static final String DOT_BASE = ".base";
    public static final String DOT_PHYSICALMODULE = ".physicalmodule";
    
    protected static final String PHYSICALMODULE = "physicalmodule";
    protected static final String TRANSIENT_MODULE = "transientModule";

    public static final String COLON = ":";
    public static final String STORE_ID = "storeID";
    public static final String SEARCHPATH = "searchPath";
    
    public static final String MOSER_DOUBLE_QUOTE = "\"";
    /**
     * A plain dot for building names; use STR_DOT_REGX, not this, when splitting.
     */
    public static final String MOSER_DOT = ".";
    public static final String MOSER_EMPTY_STRING = "";
    
    public static final String MOSER_USE = "use";
    protected static final String MOSER_USESPEC = "useSpec";     

    public static final String MOSER_QS = "querySubject";
    public static final String MOSER_ID = "identifier";
    public static final String MOSER_CONTAINER = "container";

    public static final String MOSER_EXPR_LOCALE = "expressionLocale";
    public static final String MOSER_DATA_CACHE_EXPIRY = "dataCacheExpiry";
    public static final String MOSER_DATASOURCE = "dataSource";
    public static final String MOSER_NAME = "name";

    public static final String MOSER_CMDATASOURCE = "cmDataSource";
    public static final String MOSER_CONNECTION = "connection";
    public static final String MOSER_CONNECTIONSTRING = "connectionString";
    public static final String MOSER_FALLBACK_CONNECTIONSTRING = "fallbackConnectionString";
    public static final String MOSER_DBTYPE = "databaseType";
    public static final String MOSER_CATALOG = "catalog";
    public static final String MOSER_SCHEMA = "schema";
    
    public static final String MOSER_QUERYITEM = "queryItem";
    public static final String MOSER_USAGE = "usage";
    public static final String MOSER_QUERYSUBJECTUSAGE = "querySubjectUsage";
    public static final String MOSER_SELECTLISTCONTROL = "selectListControl";
    private static final String MOSER_GENERATESQL = "generateSQL";
    public static final String MOSER_RELATIONSHIP = "relationship";
    public static final String MOSER_CALCULATION = "calculation";
    private static final String MOSER_LEFT = "left"; 
    private static final String MOSER_RIGHT = "right";   
    public static final String MOSER_REF = "ref";
    private static final String MOSER_MINCARD = "mincard";
    private static final String MOSER_MAXCARD = "maxcard";
    
    public static final String MOSER_TABLE = "table";
    public static final String MOSER_MEASUREDIMENSION = "dimension/measure";
    public static final String MOSER_REGULARDIMENSION = "dimension/regular";
    public static final String MOSER_COLUMN = "column";
    public static final String MOSER_MULTISET = "multiset";
    public static final String MOSER_STRUCT = "struct";
    public static final String MOSER_TABLEITEM = "tableItem";
    public static final String MOSER_PROPERTY = "property";
    
    public static final String MOSER_DATATYPE = "datatype";
    public static final String MOSER_NULLABLE = "nullable";
    public static final String MOSER_EXPRESSION = "expression";
    public static final String MOSER_REGULARAGGREGATETYPE = "regularAggregate";

    private static final String MOSER_LINK = "link";
// action links
    private static final String MOSER_LEFTREF = "leftRef";
    private static final String MOSER_RIGHTREF = "rightRef";

// filters, automatic facts   
    public static final String MOSER_FACETDEFINITION = "facetDefinition";
    public static final String MOSER_ENABLED = "enabled";
    private static final String MOSER_TRUE = "true";
    
    public static final String MOSER_AUTOMATIC = "automatic";

    private static final String MOSER_SORTLIST = "sortList";
    private static final String MOSER_SORTITEM = "sortItem";
    private static final String MOSER_ORDER = "order";
    private static final String MOSER_NULLPLACEMENT = "nullPlacement";
    private static final String MOSER_FIRST = "first";
    private static final String MOSER_LAST = "last";

    protected static final String MOSER_ATTRIBUTE = "attribute";
    private static final String VARCHAR2000 = "varchar(2000)";

    public static final String STR_DB_QUERY = "dbQuery";
    public static final String STR_MODEL_QUERY = "modelQuery";
    
    /**
     * The parquet location is appended after "URL=", so this prefix must stay the last part before
     * the path.
     */
    public static final String PREFIX_PARQUET_CONNECTION_STR = ";LOCAL;PARQUET;URL=";
    
    private static final String MOSER_JOIN_FILTER_TYPE = "joinFilterType";
    public static final String MOSER_FILTER = "filter";
    public static final String MOSER_SECURITY_FILTER = "securityFilter";
    public static final String MOSER_SECURITY_OBJECT = "securityObject";
    
    protected static final String MOSER_POSTAUTOAGGREGATION = "postAutoAggregation";
    
    public static final String MOSER_LABEL = "label";
    public static final String MOSER_DESCRIPTION = "description";
    public static final String MOSER_SCREEN_TIP = "screenTip";
    public static final String MOSER_FORMAT = "format";
    
    private static final String STR_SESSION_TEMP="_sessionTemp"; 

    /**
     * String.split takes a regular expression; an unescaped "." matches any character, so every
     * character becomes a separator and split returns an empty array.
     */
    public static final String STR_DOT_REGX = "\\.";
    
    private static final String BACK_SLASH = "\\";
    private static final String DATA_DESCRIPTOR = "dataDescriptor";
    private static final String DATA = "data";
    public static final String DOT_DATA=".data";
    public static final String DOT_PARQUET=".parquet";
    public static final String DOT_TMP=".tmp";
    public static final String FORWARD_SLASH = "/";
    
    private static final String ID = "id";
    private static final String MOSER_PRIMARYKEY = "primaryKey";
    private static final String MOSER_KEYEDCOLUMN = "keyedColumn";
    public static final String MOSER_FOLDER = "folder";
    public static final String MOSER_ITEM = "item"; 
    public static final String MOSER_LEVEL = "level"; 
    
    public static final String MOSER_PARENTCHILDHIERARCHY = "hierarchy/parent-child";
    public static final String MOSER_LEVELHIERARCHY = "hierarchy/level";
    public static final String MOSER_SOURCE_CATEGORY = "sourceCategory";
    
    public static final String MOSER_REFTOHIERARCHY = "refToHierarchy";
    public static final String MOSER_IS_MULTIROOT = "hierarchyHasMultipleRoots";
            
    public static final String MOSER_ROOTMEMBER = "rootMember";
    public static final String MOSER_HIDDEN = "hidden";
    public static final String MOSER_AGGREGATE_MODE = "aggregateMode";
    
    public static final String MOSER_STATIC = "static";
    public static final String MOSER_DYNAMIC = "dynamic";
    public static final String MOSER_COUNT = "count";
    public static final String TRUE = "true";
    
    private static final String DEFAULT_NAME = "defaultName";
    
    private static final String ITEMS = "items";
    private static final String OUTPUT = "output";
    private static final String REPORT_VERSION = "reportVersion";
    private static final String MODIFICATION_TIME = "modificationTime";

//cache data source constants
    private static final String MOSER_DB_UID = "user";  
    private static final String MOSER_DB_PW = "password"; 
    private static final String ENCRYPTION_PREFIX = "{enc}";
    /**
     * Length of ENCRYPTION_PREFIX, since "{enc}" is five characters, so substring(5) leaves only
     * the encrypted payload; change both together.
     */
    private static final int ENCRYPTION_OFFSET = 5;
    
    private static final String MOSER_JDBC= "jdbc";
    private static final String ENCRYPTION_KEYPAIR= "keyPair";
    private static final String MOSER_JDBCURL= "jdbcUrl";
    private static final String MOSER_CSVURL= "csvUrl";
    private static final String MOSER_DRIVERCLASSNAME= "driverClassName";
    private static final String MOSER_CONNECTIONPROPERTIES= "connectionProperties";
    
//datasource constants
    private static final String DS_UID="userID";
    private static final String DS_PW="password";
    private static final String DS_ANONYMOUS="Anonymous";
        
    public static final String MOSER_QS_CLASSIFIED = "classifier";
    public static final String MOSER_DRILLGROUP = "drillGroup";
    public static final String MOSER_SEGMENT = "segment";
    public static final String MOSER_ALL = "all";
    
    private static final String MOSER_ITEMHIERARCHY = "itemHierarchy"; 
    public static final String MOSER_UNDERSCORE = "_";
    private static final String MOSER_CALCULATED_MEMBER = "calculatedMember";
    private static final String MOSER_LOCALREF = "localRef";
    public static final String MOSER_NONE = "none";
//JMD datatypes
    protected static final String  JMD_DT_INTERVAL_YEAR = "INTERVAL_YEAR";
    protected static final String  JMD_DT_INTERVAL_YEAR_TO_MONTH = "INTERVAL_YEAR_TO_MONTH";
    protected static final String  JMD_DT_INTERVAL_MONTH = "INTERVAL_MONTH";
    protected static final String  JMD_DT_INTERVAL_DAY = "INTERVAL_DAY";
    protected static final String  JMD_DT_INTERVAL_DAY_TO_HOUR = "INTERVAL_DAY_TO_HOUR";
    protected static final String  JMD_DT_INTERVAL_DAY_TO_MINUTE = "INTERVAL_DAY_TO_MINUTE";
    protected static final String  JMD_DT_INTERVAL_DAY_TO_SECOND = "INTERVAL_DAY_TO_SECOND";
    protected static final String  JMD_DT_INTERVAL_HOUR = "INTERVAL_HOUR";
    protected static final String  JMD_DT_INTERVAL_HOUR_TO_MINUTE = "INTERVAL_HOUR_TO_MINUTE";
    protected static final String  JMD_DT_INTERVAL_HOUR_TO_SECOND = "INTERVAL_HOUR_TO_SECOND";
    protected static final String  JMD_DT_INTERVAL_MINUTE = "INTERVAL_MINUTE";
    protected static final String  JMD_DT_INTERVAL_MINUTE_TO_SECOND = "INTERVAL_MINUTE_TO_SECOND";
    protected static final String  JMD_DT_INTERVAL_SECOND = "INTERVAL_SECOND";
    protected static final String  JMD_DT_TIMESTAMP_TZ = "TIMESTAMP_TZ";
    protected static final String  JMD_DT_TIME_TZ = "TIME_TZ";
    protected static final String  JMD_DT_NVARCHAR_MAX = "NVARCHAR(MAX)";
//Watson Analytics specific constants
    private static final String  MOSER_WA_ASSETID = "wa_assetId";
    public static final String MOSER_VALUE = "value";
    public static final String MOSER_WA_CONNECTIONINFO = "connectionInfo";
    private static final String MOSER_SPACE = " ";

    private static final String MOSER_ITEM_NORMALIZATION = "itemNormalization";
    private static final String MOSER_ITEM_NORMALIZATION_GROUP = "itemNormalizationGroup";
    private static final String MOSER_ITEMREF = "itemRef";
    private static final String MOSER_PARENTGROUPREF = "parentGroupRef";
    
    protected static final String MOSER_USAGE_FACT = "fact";
    private static final String MOSER_KEY = "key";
    private static final String MOSER_KEYCONSTRAINT = "keyConstraint";
    private static final String MOSER_KEYUNIQUE = "unique";
    private static final String MOSER_KEYCOMPOSITION = "keyComposition";
    private static final String MOSER_KEYINDEPENDENT = "independent";
// SQL operator datatype    
    private static final String MOSER_SQLOPERATOR="sqlOperator";
// Datasource    
    public static final String MOSER_DATASOURCEREF="datasourceRef";
    public static final String MOSER_SQLTYPE="sqlType";
    public static final String MOSER_SQLTEXT="sqlText";
        
    public static final String SQLTYPE_NORBEVIA = "norbevia";
    public static final String SQLTYPE_NATIVE = "native";
    public static final String SQLTYPE_PASSTHROUGH = "passThrough";
    
    public static final String MOSER_EXTERNALNAME="externalName";    
// LWOLAP    
    protected static final String MOSER_PARAMETERMAP="parameterMap";    
    protected static final String MOSER_METADATATREEVIEW="metadataTreeView";    
    protected static final String MOSER_NAMEDSET="namedSet";    
    protected static final String MOSER_QUERYOPERATION="queryOperation";    
    protected static final String MOSER_JOINOPERATION="joinOperation";
    protected static final String MOSER_QUERYREF="queryRef"; 
    
    public static final String MOSER_ID_FOREXPRESSION="idForExpression";
    public static final String MOSER_TARGET="shortcutTargetQuerySubjectRef";
    public static final String MOSER_PROJECTEDITEM="projectedItem";
    
    //query subject properties
    public static final String MOSER_QS_USAGE_TIME="time";
    public static final String MOSER_SPLIT_DEFINITION = "splitDefinition";
    
    protected static final String MOSER_ORIGINAL_REF="originalRef";
    protected static final String MOSER_COMPARISON_OPERATOR="comparisonOperator";
    public static final String MOSER_EQUALTO="equalTo";
    /**
     * The operator strings carry their own surrounding spaces so operands can be concatenated
     * directly, for example "a" + " = " + "b" gives "a = b".
     */
    protected static final String MOSER_V5_EQUAL=" = ";
    public static final String MOSER_GREATERTHAN="greaterThan";
    protected static final String MOSER_V5_GREATERTHAN=" > ";
    public static final String MOSER_LESSTHAN="lessThan";
    protected static final String MOSER_V5_LESSTHAN=" < ";
    public static final String MOSER_GREATERTHAN_EQUALTO="greaterThanOrEqualTo";
    protected static final String MOSER_V5_GREATERTHAN_EQUALTO=" >= ";
    public static final String MOSER_LESSTHAN_EQUALTO="lessThanOrEqualTo";
    protected static final String MOSER_V5_LESSTHAN_EQUALTO=" <= ";
    public static final String MOSER_NOTEQUALTO="notEqualTo";
    protected static final String MOSER_V5_NOTEQUALTO=" <> ";
    public static final String MOSER_EQUALTO_BOTHNULL="equalToOrBothNull";
    /**
     * Spaces on both sides keep joined conditions apart, as in "(x = y) AND (z = w)".
     */
    protected static final String MOSER_V5_AND=" AND ";
    protected static final String MOSER_V5_OR=" OR ";
    protected static final String MOSER_V5_OPEN_PARENTHESIS="(";
    protected static final String MOSER_V5_CLOSE_PARENTHESIS=")";
    /**
     * Leading and trailing spaces let this follow an operand directly, as in "x" + " is NULL ".
     */
    protected static final String MOSER_V5_ISNULL=" is NULL ";
    public static final String MOSER_NOTEQUALTO_ONENULL="notEqualToOrOneNull";
    protected static final String MOSER_V5_ISNOTNULL=" is not NULL ";
    protected static final String MOSER_WKC="wkc";
    protected static final String MOSER_WKC_CONN_NAME="wkcConnectionName";
    
    /**
     * This prefix is eight characters long, so ENCRYPTION_OFFSET cannot be used to strip it.
     */
    protected static final String CA_ENCRYPTION_PREFIX = "{CA_enc}"; 
    

    /**
     * Static final fields without an initializer must be assigned exactly once in the class's
     * static initializer, or the class does not compile.
     */
    public static final Object MOSER_CUBE;


    public static final Object MOSER_CUBE_DESCRIPTION;
    
    public static final Object MOSER_CUBE_IS_OPTIMIZED;
    
    public static final Object MOSER_DEFAULT_MEASURE;
    
    public static final Object MOSER_SCHEMA_UPDATED_DATE;
    
    public static final Object MOSER_UPDATED_DATE;

    public static final Object MOSER_CREATED_DATE;
    
    public static final Object MOSER_CURRENT_PERIOD;
    
    public static final Object PROMPT_INFO;

// Prompt types
    public static final Object PROMPT_TYPE;
 
 // Prompt CascadeOnRef - reference to the prompt on which this prompt cascades
    public static final Object PROMPT_CASCADE_ON_REF;
 
 //Prompt type specific properties - FilterItemRef 
    public static final Object PROMPT_FILTER_ITEM_REF;
 
 //Prompt type specific properties - DisplayItemRef 
    public static final Object PROMPT_DISPLAY_ITEM_REF;
 
 
 //Prompt type specific properties - UseItemRef 
    public static final Object PROMPT_USE_ITEM_REF;
 
    
  //dynamic query datasource id      
    public static final String DYNAMIC_DS_XQE_CATALOG="_XQE_catalog";
    public static final String DYNAMIC_DS_XQE_SCHEMA="_XQE_schema";
    public static final String XQE_EMBEDDED_MODULE="_XQE_embedded_Module";
    
    private static final HashSet<String> FACET_DT; 
    public static final String MOSER_DS_LOGICAL_NAME = "dsLogicalName";

    private static final String STR_CONNECTION_STRING = "connectionString";

    private static final String STR_LAST_MODIFIED = "lastModified";

    public static final String STR_VERSION = "version";

	private static final String PQ_VERSION_KEY = "parquet.version";
    
	private static final String STR_PARQUET_PATH = "parquet_file_path";
	
	/**
	 * Static final, so the value is set once during class initialization and cannot change
	 * afterwards.
	 */
	private static final int DEFAULT_MAX_TMP_AGE;

	/**
	 * The default, maximum and minimum idle times are set together during class initialization.
	 */
	private static final int DEFAULT_FLINT_DATASET_IDLE_SECONDS_VALUE; 
	private static final int MAX_FLINT_DATASET_IDLE_SECONDS_VALUE; 
	private static final int MIN_FLINT_DATASET_IDLE_SECONDS_VALUE; 
	
	public static final String STR_NUMROWS = "numRows";
	
	//Since it is a scheduledFuture, it could be subject to delays.
	private static volatile ScheduledFuture<?> scheduledCacheCleanup;
	
	/**
	 * Final so every thread synchronizes on the same monitor for the whole life of the class.
	 */
	private static final Object cleanupLock;
	
	public static final String TYPE_PACKAGE = "package";
	
	/**
	 * Size used for the lock map.
	 */
	private static final int DEFAULT_LOCK_SIZE=500;
	
	//Locks on the same instance of parquet module.
	private static ConcurrentSimpleDLinkLRUMap<String, Object> sidLOCK;
	
    /**
     * Not final, unlike DEFAULT_MAX_TMP_AGE, so the value in use can be reassigned after class
     * initialization.
     */
    protected static int maxTmpAge; 
	
	private static final Pattern XSD_DATE_TIME_PATTERN;
	
	/**
	 * Final, so every reader shares the one configuration reference assigned during class
	 * initialization.
	 */
	private static final XQEConfiguration CONFIG;
	private static final String SET_OPERATION_PROP = "setOperation";
	private static final String DUPLICATES_PROP = "duplicates";

	private static DatatypeFactory datatypeFactory;
}
