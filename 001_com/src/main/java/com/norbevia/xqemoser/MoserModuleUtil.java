/*
 * Turns the JSON definition of a Moser module into in-memory metadata and prepares the parquet and
 * flint data behind its data sources. loadMoserModule is the entry point: it imports used modules,
 * then builds data sources, query subjects, relationships, calculations, filters and parameter
 * maps. References it cannot settle yet are queued as ExpressionResolveContext objects, and
 * postResolve handles them once the whole module is registered. Data source setup decrypts
 * connection values, downloads parquet outputs into a shared dataset cache guarded by per-output
 * locks, and may promote a parquet source to a flint dataset, restoring the parquet connection
 * when Thrift, XQE or I/O errors occur. Shared static state covers the lock map, the cleanup
 * schedule and a date format that is parsed under its own monitor.
 */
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
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.IQuerySubject;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.UniqueNameParser;
import com.ibm.bi.platform.moser.common.utils.FormatConverter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import javax.xml.datatype.DatatypeConfigurationException;
import org.apache.commons.lang3.StringEscapeUtils;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.model.ProviderException;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.IDataProvider;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.SimpleDataSource;
import com.norbevia.xqe.data.providers.SimpleDataSourceConnection;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.exception.XQEException;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQEMessages;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.util.datasets.FlintUtils;
import com.norbevia.xqe.util.datasets.IDatasetManager;
import com.norbevia.xqe.util.datasets.IFlintServerManager;
import com.norbevia.xqemoser.report.MoserReportUtil;
import com.norbevia.xqemoser.time.MoserTimeUtil;
import com.norbevia.xqerdp.flint.FlintApiFacade;
import com.norbevia.xqerdp.flint.FlintConnection;
import com.ibm.bi.org.apache.hadoop.io.CryptoProvider;
import com.ibm.bi.platform.datasetutils.parquet.ParquetVersionEnum;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.stream.Stream;
import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import com.norbevia.xqe.util.datasets.FlintServerManager;
import com.norbevia.xqe.util.datasets.FlintServerManagerConfig;
import com.norbevia.xqe.util.datasets.IFlintServerManagerConfig;
import com.norbevia.xqe.util.datasets.MetadataInfo;
import com.ibm.ba.flint.thrift.core.CacheLevel;
import com.ibm.ba.flint.thrift.dataset.AnalyzeOptions;
import com.ibm.ba.flint.thrift.dataset.CacheOptions;
import com.ibm.ba.flint.thrift.dataset.DatasetSpec;
import com.ibm.ba.flint.thrift.dataset.NoSuchDatasetException;
import com.ibm.ba.flint.thrift.sources.AnySource;
import com.ibm.ba.flint.thrift.sources.ParquetSource;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import org.apache.thrift.TException;
import com.norbevia.xqe.ast.sql.parser.ParseException;
import com.norbevia.xqe.config.ConfigService;
import com.norbevia.xqe.data.types.RowType;
import com.norbevia.xqe.metadata.provider.MetadataService;
import com.norbevia.xqe.runtree.relational.dataset.parquet.ParquetDatasetReadSupport;
import com.norbevia.xqe.util.primitive.ArrayListInt;
import com.ibm.ba.flint.avro.AvroRowWriter;
import com.ibm.ba.flint.thrift.buffer.RowBufferSpec;
import com.ibm.ba.flint.thrift.sinks.AnySink;
import com.ibm.ba.flint.thrift.sinks.ConflictAction;
import com.ibm.ba.flint.thrift.sinks.FileSink;
import com.ibm.ba.flint.thrift.sinks.SaveOptions;
import com.ibm.ba.flint.thrift.types.Row;
import com.ibm.ba.flint.thrift.types.Schema;
import com.ibm.json.java.OrderedJSONObject;
import java.time.format.DateTimeParseException;
import java.util.Date;
import org.apache.avro.util.ByteBufferOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.parquet.format.converter.ParquetMetadataConverter;
import org.apache.parquet.hadoop.ParquetFileReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.hadoop.metadata.FileMetaData;
import org.apache.parquet.hadoop.metadata.ParquetMetadata;
import org.apache.parquet.schema.MessageType;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.trace.OperationEnum;
import com.norbevia.xqe.util.datasets.DatasetManager;
import com.ibm.bi.platform.datasetutils.parquet.DatasetParquetReadHelper;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import com.norbevia.xqe.ast.sql.parser.SQLProcessor;
import com.norbevia.xqe.data.types.IDataType;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.StringSubstitutionEngine;
import com.ibm.bi.platform.moser.common.utils.ItemScanner;
import com.norbevia.xqe.data.types.DataTypeFactory;
import com.norbevia.xqe.metadata.ISecurityObject;
import com.norbevia.xqe.metadata.ISortItem;
import com.norbevia.xqe.metadata.MetadataConstants;
import com.norbevia.xqemoser.time.MoserTimeQuerySubject;
import java.util.Collections;
import com.norbevia.xqe.metadata.IDeterminant;
import com.norbevia.xqe.metadata.IRelationship;
import com.norbevia.xqe.metadata.MetadataUtil;
import java.util.PrimitiveIterator;
import java.util.stream.IntStream;
import com.norbevia.xqe.metadata.IFacet;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.transformation.v5tocogsql.util.joinRefinement.RQPJoinPathFinder;
import com.norbevia.xqe.data.types.IntervalType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.source.BaseModuleSource;
import com.norbevia.xqe.source.DataSet2Source;
import com.norbevia.xqe.source.DatasourceSource;
import com.norbevia.xqe.source.ISource;
import com.norbevia.xqe.source.ModuleSource;
import com.norbevia.xqe.source.UploadedFileSource;
import javax.xml.datatype.XMLGregorianCalendar;

public final class MoserModuleUtil {
    /**
     * Words for the encryption state, matching the ON and OFF text that goes into the encryption
     * log messages of generateFlintPQDirAndFiles.
     */
    public static final String FLINT_ENCRYPTION_ON_VALUE = "ON";
    public static final String FLINT_ENCRYPTION_OFF_VALUE = "OFF";

    /**
     * Log formats for flint data set work. In the build, stream, total and prepare messages the
     * three %s slots take the logical name, the store id and the flint dataset name, and %.3f
     * takes elapsed seconds. The touch and file-not-found formats take a dataset name or file path
     * plus the data source.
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

    private static final boolean FLINT_USE_AVRO = true;

    /**
     * Configuration keys read with CONFIG.getStringProperty. Callers in this class default the
     * enabled switch to "true" and lazy conversion to "false", and parse both with
     * Boolean.parseBoolean, so any text other than "true" (case ignored) counts as off.
     */
    public static final String FLINT_SERVER_ENABLED_KEY = "queryExecution.flintServer[@enabled]";
    public static final String FLINT_LAZY_CONVERSION="queryExecution.flintServer.lazyConversion[@enabled]";

    static final String FALSE_BOOLEAN_STR = "false";
    /**
     * Parquet option keys sent to the flint server. The encrypted-pages key is set only on the
     * file sink in generateFlintPQDirAndFiles; the page flag and crypto provider keys are set both
     * there and on the read source in prepareDataset.
     */
    static final String OPTION_ENCRYPTED_PAGES_FLAG="com.ibm.ba.parquet.encrypted-pages";
    static final String OPTION_ENCRYPTED_PAGE_FLAG="com.ibm.ba.parquet.encrypted-page-flag";
    static final String OPTION_CRYPTO_PROVIDER="com.ibm.ba.parquet.crypto-provider";
    static final String CAM_CRYPTO_PROVIDER="com.ibm.ba.flint.crypto.provider.JCAMCryptoProvider";

    /**
     * Layout of CM modification times. The literal 'Z' is matched as text and not read as a zone,
     * so the values are parsed as local date-times with millisecond precision and no offset is
     * applied.
     */
    public static final String  DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    
    /**
     * Shared by every caller of convertToDate. The DateTimeFormatter beside it holds the same
     * pattern and needs no locking because it is immutable.
     */
    public static final DateFormat DATEFORMAT = new SimpleDateFormat(DATE_FORMAT_PATTERN);
    public static final DateTimeFormatter DATETIMEFORMATTER = DateTimeFormatter.ofPattern(DATE_FORMAT_PATTERN);
    /**
     * Row page size for flint row buffers; generateFlintPQDirAndFiles uses the same number 10000
     * as a literal.
     */
    private static final int FLINT_BATCH_SIZE = 10000;
    
    private static final char SLASH_CHAR = '/';

    /**
     * Key of the module type in a useSpec. addModuleSource and addPhysicalModuleSource switch on
     * its values module, file, database, dataset, lwOLAP and report.
     */
    public static final String USESPEC_TYPE = "type"; 
    
    public static final String TYPE_MODULE = "module";
    public static final String TYPE_FILE = "file";
    public static final String TYPE_DATABASE = "database";
    public static final String TYPE_DATASET  = "dataset";
    public static final String TYPE_LWOLAP = "lwOLAP";
    public static final String TYPE_REPORT = "report";
    
    /**
     * Suffix removed from a module id before ".physicalmodule" is appended in processUse and
     * processPhysical, so "a.b.base" becomes "a.b.physicalmodule".
     */
    private static final String DOT_BASE = ".base";
    public static final String DOT_PHYSICALMODULE = ".physicalmodule";
    
    /**
     * Identifier and container written into the physical module JSON that loadMoserModule builds
     * when a module carries query subjects and data sources directly.
     */
    protected static final String PHYSICALMODULE = "physicalmodule";
    protected static final String TRANSIENT_MODULE = "transientModule";

    public static final String COLON = ":";
    public static final String STORE_ID = "storeID";
    public static final String SEARCHPATH = "searchPath";
    
    public static final String MOSER_DOUBLE_QUOTE = "\"";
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

    /**
     * definitionType values: dbQuery for subjects over a table or typed-in SQL, modelQuery for
     * subjects built from the items of other objects.
     */
    public static final String STR_DB_QUERY = "dbQuery";
    public static final String STR_MODEL_QUERY = "modelQuery";
    
    /**
     * Prefix of local parquet connection strings. Code in this class strips it with
     * substring(prefix length) to get the file path, so those strings must start with it exactly.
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
     * Regular expression for a literal dot, for use with String.split.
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
    /**
     * Marks a value encrypted for the request key pair. ENCRYPTION_OFFSET is the length of this
     * prefix, five characters, which the substring(5) calls skip before decrypting.
     */
    private static final String ENCRYPTION_PREFIX = "{enc}";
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
        
    /**
     * sqlType values a typed-in SQL query may carry. generateTypedInSQL copies whatever value it
     * is given into the type attribute, so these are not enforced.
     */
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
    /**
     * Link operator names from the JSON, each paired with the spaced operator text that
     * generateComparisonExpression emits for it. Names are matched there with case ignored.
     */
    protected static final String MOSER_COMPARISON_OPERATOR="comparisonOperator";
    public static final String MOSER_EQUALTO="equalTo";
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
    protected static final String MOSER_V5_AND=" AND ";
    protected static final String MOSER_V5_OR=" OR ";
    protected static final String MOSER_V5_OPEN_PARENTHESIS="(";
    protected static final String MOSER_V5_CLOSE_PARENTHESIS=")";
    protected static final String MOSER_V5_ISNULL=" is NULL ";
    public static final String MOSER_NOTEQUALTO_ONENULL="notEqualToOrOneNull";
    protected static final String MOSER_V5_ISNOTNULL=" is not NULL ";
    protected static final String MOSER_WKC="wkc";
    protected static final String MOSER_WKC_CONN_NAME="wkcConnectionName";
    
    /**
     * Marks a value that decryptValue decrypts through CryptoProvider, as opposed to the key-pair
     * form above.
     */
    protected static final String CA_ENCRYPTION_PREFIX = "{CA_enc}"; 
    

    public static final Object MOSER_CUBE = "cube";


    public static final Object MOSER_CUBE_DESCRIPTION = "cubeDescription";
    
    public static final Object MOSER_CUBE_IS_OPTIMIZED = "cubeIsOptimized";
    
    public static final Object MOSER_DEFAULT_MEASURE = "cubeDefaultMeasure";
    
    public static final Object MOSER_SCHEMA_UPDATED_DATE = "cubeSchemaUpdatedOn";
    
    public static final Object MOSER_UPDATED_DATE = "cubeDataUpdatedOn";

    public static final Object MOSER_CREATED_DATE = "cubeCreatedOn";
    
    public static final Object MOSER_CURRENT_PERIOD = "cubeCurrentPeriod";
    
    public static final Object PROMPT_INFO = "promptInfo";

// Prompt types
    public static final Object PROMPT_TYPE = "promptType";
 
 // Prompt CascadeOnRef - reference to the prompt on which this prompt cascades
    public static final Object PROMPT_CASCADE_ON_REF = "promptCascadeOnRef";
 
 //Prompt type specific properties - FilterItemRef 
    public static final Object PROMPT_FILTER_ITEM_REF = "promptFilterItemRef";
 
 //Prompt type specific properties - DisplayItemRef 
    public static final Object PROMPT_DISPLAY_ITEM_REF = "promptDisplayItemRef";
 
 
 //Prompt type specific properties - UseItemRef 
    public static final Object PROMPT_USE_ITEM_REF = "promptUseItemRef";
 
    
  //dynamic query datasource id      
    public static final String DYNAMIC_DS_XQE_CATALOG="_XQE_catalog";
    /**
     * Module property names that override the catalog and schema of every data source of a used
     * physical module; see setDynamicDSProperty.
     */
    public static final String DYNAMIC_DS_XQE_SCHEMA="_XQE_schema";
    /**
     * Module property that loadMoserModule copies into the module's own properties map.
     */
    public static final String XQE_EMBEDDED_MODULE="_XQE_embedded_Module";
    
    /**
     * Data type names for which facets are enabled automatically. resolveEnabledByDataType matches
     * IDataType.getTypeName() against this set exactly, so the case of each entry matters.
     */
    private static final HashSet<String> FACET_DT = new HashSet<>(); 
    public static final String MOSER_DS_LOGICAL_NAME = "dsLogicalName";

    private static final String STR_CONNECTION_STRING = "connectionString";

    private static final String STR_LAST_MODIFIED = "lastModified";

    public static final String STR_VERSION = "version";

	private static final String PQ_VERSION_KEY = "parquet.version";
    
	private static final String STR_PARQUET_PATH = "parquet_file_path";
	
	/**
	 * Ten minutes in seconds (600), the default for maxTmpAge when
	 * metadataService.moserTemporaryFileMaxAge is not configured.
	 */
	private static final int DEFAULT_MAX_TMP_AGE = (int) TimeUnit.MINUTES.toSeconds(10);

	/**
	 * Idle-time bounds for flint datasets, in seconds. The default and the maximum are both 12
	 * hours (43200) and the minimum is 1 hour (3600); prepareDataset clamps the configured value
	 * into this range.
	 */
	private static final int DEFAULT_FLINT_DATASET_IDLE_SECONDS_VALUE = (int) TimeUnit.HOURS.toSeconds(12); 
	private static final int MAX_FLINT_DATASET_IDLE_SECONDS_VALUE = (int) TimeUnit.HOURS.toSeconds(12); 
	private static final int MIN_FLINT_DATASET_IDLE_SECONDS_VALUE = (int) TimeUnit.HOURS.toSeconds(1); 
	
	/**
	 * Property key for the known row count. prepareDataset passes it to flint as a custom row
	 * count.
	 */
	public static final String STR_NUMROWS = "numRows";
	
	//Since it is a scheduledFuture, it could be subject to delays.
	private static volatile ScheduledFuture<?> scheduledCacheCleanup = null;
	
	/**
	 * Guards the one-time scheduling in getDatasetDirectory. The volatile future above lets the
	 * first null check run without the lock, and the check is repeated inside it so only one
	 * cleanup task is ever scheduled.
	 */
	private static final Object cleanupLock = new Object();
	
	public static final String TYPE_PACKAGE = "package";
	
	/**
	 * Same value as the literal default for metadataService.moserLoadDataFileLockSize in the
	 * static block. That setting sizes the sidLOCK map below, which hands out one lock object per
	 * output id through putIfAbsent, so threads loading the same parquet output synchronize on the
	 * same monitor.
	 */
	private static final int DEFAULT_LOCK_SIZE=500;
	
	//Locks on the same instance of parquet module.
	private static ConcurrentSimpleDLinkLRUMap<String, Object> sidLOCK = null;
	
    /**
     * Maximum age of temporary files, in seconds, loaded from
     * metadataService.moserTemporaryFileMaxAge in the static block.
     */
    protected static int maxTmpAge = 0; 
	
	/**
	 * Checks the xsd:dateTime shape before DatatypeFactory parses it. It requires a four-digit
	 * year, then month and day, a 'T', a time without a dot, an optional three-digit fraction, and
	 * then 'Z' or a ±hh:mm offset. A fraction of any other length is rejected.
	 */
	private static final Pattern XSD_DATE_TIME_PATTERN = Pattern
			.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}T[^.]+([.][0-9]{3}|)(Z|[+-][0-9]{2}:[0-9]{2})");
	
	/**
	 * XQE configuration read once at class load; every flint switch and limit in this class comes
	 * from it.
	 */
	private static final XQEConfiguration CONFIG = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
	private static final String SET_OPERATION_PROP = "setOperation";
	private static final String DUPLICATES_PROP = "duplicates";

	/**
	 * Created in the static block. It stays null when DatatypeFactory.newInstance fails, and that
	 * failure is only logged at trace level.
	 */
	private static DatatypeFactory datatypeFactory = null;

	/**
	 * One deferred resolution job, collected during loading and consumed by postResolve.
	 * objResolve is the object to finish and parentChain holds its owners: index 0 is the query
	 * subject, except for sort items, where index 0 is the query item and index 1 the query
	 * subject. jsonDef and jsonType carry the raw JSON and its kind ("drillGroup", "itemHierarchy"
	 * or "splitDefinition") when needed. userPassport and cookiesToMoser are used to load imported
	 * modules.
	 */
	public static final class ExpressionResolveContext
	{
		private IMetadata objResolve;
		private ArrayList<IMetadata> parentChain;
		private MoserModule moserModule;
		private String userPassport;
		private Map<String, String> cookiesToMoser;
		private JSONObject jsonDef;
		private String jsonType;
	}
	
	/**
	 * State for deriving a determinant of a model query subject from the items it copies. bStop
	 * ends collection, and srcQS is the single source query subject all items must come from.
	 * srcKeys and srcAttrs hold the names found in that source's only determinant, while
	 * primaryKeyQIs and attributeQIs gather the matching items. calcUniqueIds lists the unique ids
	 * of items that processItem must build as calculations instead of query items.
	 */
	private static final class DeterminantDef
	{
		private boolean bStop;
		private IQuerySubject srcQS;
		private Set<String> srcKeys;
		private Set<String> srcAttrs;
		private TreeSet<IQueryItem> primaryKeyQIs;
		private TreeSet<IQueryItem> attributeQIs;
		private String detName;
		private String userPassport;
		private Map<String, String> cookiesToMoser;
		private Set<String> calcUniqueIds = null;
	}



	static {
		FACET_DT.add("char");
		FACET_DT.add("nvarchar");
		FACET_DT.add("varchar");
		FACET_DT.add("nchar");
		FACET_DT.add("long");
		FACET_DT.add("integer");
		FACET_DT.add("smallint");
		FACET_DT.add("tinyint");
		FACET_DT.add("decimal");
		FACET_DT.add("date");
		FACET_DT.add("time");
		FACET_DT.add("timestamp");
		FACET_DT.add("timestamp with time zone");
		FACET_DT.add("time with time zone");
		FACET_DT.add("interval year to month");
		FACET_DT.add("interval day to time");
		// The lock map capacity and the temporary file age come from configuration, with 500 and
		// 600 seconds as their defaults.
		sidLOCK = new ConcurrentSimpleDLinkLRUMap<>(CONFIG.getIntegerProperty( "metadataService.moserLoadDataFileLockSize", 500));
		maxTmpAge = CONFIG.getIntegerProperty( "metadataService.moserTemporaryFileMaxAge", DEFAULT_MAX_TMP_AGE);

		
		// A failure leaves datatypeFactory null and is logged only when tracing is on;
		// getTimeGregorian relies on this factory.
		try {
			datatypeFactory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			if(MoserModuleManager.loggingEnabled())
				MoserModuleManager.log(LogLevel.TRACE, e.getLocalizedMessage());
		}

	}
	
	private MoserModuleUtil()
	{
	}

	/**
	 * Canonicalises a name that parses as a unique name by joining its parsed parts with dots.
	 * Anything that does not parse comes back unchanged, so plain text passes through untouched.
	 */
	public static String normalizeName(String name)
	{
		//test if name is a valid unique name
		String[] parts = UniqueNameParser.parseNoThrow(name);
		if( parts == null )
		{
			return name;
		}
		return buildNameFromParts(parts);
	}
	
	/**
	 * Joins the parts with '.' and adds no quoting, so {"Q","item"} gives "Q.item" and an empty
	 * array gives the empty string. Brackets inside a part are kept, unlike in partsToString.
	 */
	protected static String buildNameFromParts( String[] parts )
	{
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<parts.length;++i)
		{
			if( i > 0 )
			{
				sb.append(".");
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}
	

	/**
	 * Whether the id is for a session temporary module.
	 */
	public static boolean isSessionTempID(String moduleId) {
		// A null id is not session temporary. Otherwise any storeID("...") wrapper is removed
		// first, so both x_sessionTemp and storeID("x_sessionTemp") count.
		return (moduleId != null) && extractStoreIDPrefix(moduleId).endsWith("_sessionTemp");
	}

	/**
	 * Extract the store id prefix.<br>
	 * In case of moduleId is in which case it will extract _DS600703993405125414.canvas out of "storeID("_DS600703993405125414.canvas.fm.base")"
	 * 
	 * @param moduleId
	 *            the md id/store id
	 * @return the prefix for the store id.
	 */
	public static String extractStoreIDPrefix(String moduleId) {
		// Only the first storeID(" opener and the first ") closer are removed, so an id without
		// the wrapper is returned as it is. A null id throws here, which isSessionTempID avoids by
		// checking first.
		if (moduleId.startsWith("storeID(")) {
			moduleId = moduleId.replaceFirst("storeID\\(\"", "");
			moduleId = moduleId.replaceFirst("\"\\)", "");
		}
		return moduleId;
	}

	private static boolean notEmptyArray(JSONArray array)
	{
		return ((array != null) && (! array.isEmpty()));
	}

	/**
	 * Builds one module from its JSON. bTop marks the module the caller asked for, as opposed to
	 * modules loaded while its imports are resolved. Only top modules get hierarchy building in
	 * postResolve and a list of entry object ids.
	 */
	public static IMoserModule loadMoserModule(MoserMetadataConnection metadataConnection, String moduleId, JSONObject jObj,
			String userPassport, Map<String, String> cookiesToMoser, JSONObject moduleInfo, boolean bTop, MoserEnv env, FormatConverter fc)
	{
		MoserModule module = new MoserModule(metadataConnection);
		module.setModuleInfo(moduleInfo);
		module.setModificationTime(metadataConnection.getModuleManager().getLastModified());
		module.setUniqueName(moduleId);

		JSONArray relationships = null;
		JSONArray calculations = null;
		JSONArray filters = null;
		String label = null;


		// The raw sections are read up front. Which import section is present decides how the
		// module links to its sources below.
		JSONArray uses = (JSONArray) jObj.get("use");
		JSONArray useSpecs = (JSONArray) jObj.get("useSpec");
		JSONArray dataSources = (JSONArray) jObj.get("dataSource");
		JSONArray querySubjects = (JSONArray) jObj.get("querySubject");
		JSONArray parameterMaps = (JSONArray) jObj.get("parameterMap");
		
		String waAssetId = null;
		JSONArray moduleProps = (JSONArray) jObj.get("property");
		// Only two module properties matter here: wa_assetId selects where connection details for
		// the data sources come from, and the embedded-module flag is copied onto the module's own
		// properties.
		if( notEmptyArray(moduleProps) )
		{
			for(int i=0;i<moduleProps.size();++i)
			{
				JSONObject prop = (JSONObject) moduleProps.get(i);
				String propName = (String) prop.get("name");
				switch( propName )
				{
				case "wa_assetId":
					waAssetId = (String) prop.get("value");
				break;

				case "_XQE_embedded_Module":
					module.properties.put(propName, prop.get("value"));
				break;
				
				default:
				break;
				}
			}
		}
		
		
		// Imports are handled before anything else so that query subjects in this module can find
		// items of the modules they use. useSpec wins over use, and use wins over inline data
		// sources; only one of the three runs.
		if (notEmptyArray(useSpecs)) {
			processUseSpecs(moduleId, module, useSpecs, userPassport, cookiesToMoser, env);
			// A useSpec module whose source embedded module is still unresolved is typed EMBEDDED.
			if( MoserEmbeddedModuleWrapper.getSourceModuleIdForUnResolvedEmbeddedModule(module) != null )
			{
				module.setModuleType(IMoserModule.ModuleType.EMBEDDED);
			}
		} 
		else if (notEmptyArray(uses)) 
		{
			processUse(moduleId, module, uses, userPassport, cookiesToMoser, env);
			module.setModuleType(IMoserModule.ModuleType.BASE);
		}
		else if (notEmptyArray(querySubjects) && notEmptyArray(dataSources) ) 
		{
			//build a physical module definition directly from the json
			jObj.remove("dataSource");
			
			// Inline data sources are moved into a synthesized physical module. The key is removed
			// from jObj and dataSources is set to null, so processDataSource further down does not
			// also attach them to this module.
			final JSONObject jPhysicalModule = new JSONObject();
			jPhysicalModule.put("container", "transientModule");
			jPhysicalModule.put("identifier", "physicalmodule");
			final String lb = (String) jObj.get("label");
			if( lb != null )
				jPhysicalModule.put("label", lb);
			
			
			if( waAssetId != null )
			{
				JSONArray jProps = new JSONArray();
				JSONObject jProp = new JSONObject();
				jProp.put("name", "wa_assetId");
				jProp.put("value", waAssetId);
				jProps.add(jProp);
				jPhysicalModule.put("property", jProps);
			}
			// When module properties exist they replace the wa_assetId-only array just built; the
			// full list already includes that entry, since waAssetId was read from it.
			if ( notEmptyArray(moduleProps) )
			{
				jPhysicalModule.put("property", moduleProps);
			}
			jPhysicalModule.put("dataSource", dataSources);
			dataSources = null;
			
			processPhysical(moduleId, module, jPhysicalModule, userPassport, cookiesToMoser, env);
			module.setModuleType(IMoserModule.ModuleType.BASE);
			
		}

		
		// A second pass over every key picks up identity, locale and the sections processed later;
		// keys with null values are skipped.
		for (Object key : jObj.keySet()) {
			final String kName = (String) key;
			Object v = jObj.get(key);

			if (v == null) {
				continue;
			}
			if (kName.equals("identifier")) {
				module.setIdentifier( (String)v);
			}
			else if (kName.equals("container")) {

				module.setContainer( (String)v );
			}
			else if (kName.equals("expressionLocale")) 
			{
				module.setExpressionLocale( (String)v );
			}
			else if (kName.equals("relationship")) {

				relationships = (JSONArray) v;
			}
			else if (kName.equals("calculation")) {

				calculations = (JSONArray) v;
			}
			else if (kName.equals("filter")) {

				filters = (JSONArray) v;
			}
			else if (kName.equals("label")) {
				label = (String)v;
			}
		}

		if( label != null )
		{
			module.setLabel(label);
		}
		// Reached with data sources only when neither import path consumed them; processDataSource
		// also marks the module PHYSICAL.
		if (notEmptyArray(dataSources)) {
			processDataSource(moduleId, module, dataSources, userPassport, cookiesToMoser, waAssetId, jObj, env);
		}
		
		
	
		// Collects references that can only be settled after all objects of this module are
		// created and registered.
		final List<ExpressionResolveContext> objectToResolve = new ArrayList<>();
		
		// Query subjects are created before relationships, because relationships look their ends
		// up by unique name; calculations and filters follow.
		if (notEmptyArray(querySubjects)) {
			processQuerySubject(module, querySubjects, userPassport, objectToResolve, cookiesToMoser, bTop, env, fc);
		}
		if (notEmptyArray(relationships)) {
			processRelationship(module, relationships);
		}

		if (notEmptyArray(calculations)) {
			processCalculations(module, calculations, objectToResolve, fc, bTop, env, userPassport, cookiesToMoser);
		}

		if (notEmptyArray(filters)) {
			processFilters(module, filters, objectToResolve);
		}

		if (notEmptyArray(parameterMaps)) {
			processParameterMaps(module, parameterMaps);
		}

		// Runs after all sections, so forward references between query subjects, items and sort
		// lists find their targets.
		postResolve(metadataConnection, objectToResolve, bTop, env);
		
		if(MoserModuleManager.loggingEnabled())
			MoserModuleManager.log(LogLevel.INFO, module.toString());

		module.setCacheKey( (String) jObj.get("cacheKey"));

		//note: the bTop is used to flag all entry objects and the uniqueid of the entry objects will be stored in module.allTopObjId
		if( bTop )
		{
			//we are processing the top most module, not the used ones recursively
			for (Object key : jObj.keySet()) {
				final String kName = (String) key;
				final Object v = jObj.get(key);
				if (v == null) {
					continue;
				}
				// Entry objects are the top-level entries of these sections. Their identifiers go
				// into allTopObjId as given (not prefixed with the module name), and entries
				// without an identifier are skipped.
				if (kName.equals("querySubject") ||
						kName.equals("filter") ||
						kName.equals("calculation") ||
						kName.equals("relationship") ||
						kName.equals("parameterMap") ||
						kName.equals("metadataTreeView") ||
						kName.equals("drillGroup")||
						kName.equals("namedSet") ) {
					//we found an entry object
					JSONArray lst = (JSONArray) v;
					if( notEmptyArray(lst) ) {
						for(int i=0;i<lst.size();++i) {
							JSONObject topObj = (JSONObject) lst.get(i);
							String aID = (String) topObj.get("identifier");
							if( aID != null ) {
								module.allTopObjId.add( aID );
							}
						}
					}
				}
			}
		}
		
		//check for parameters
		MoserParameterUtil.loadParameters(jObj, module);
		
		return module;
	}

	/**
	 * Checksum used to name data sources. The string is encoded with the platform default charset,
	 * and the unsigned CRC-32 value is returned in decimal, so equal inputs give equal names.
	 */
	private static String getCRC32(String str)
	{
		CRC32 crc = new CRC32();
		crc.update(str.getBytes());
		return Long.toString(crc.getValue());
	}
	

	/**
	 * Returns null for a missing or empty format, for an empty conversion result, and for any
	 * exception from the converter, so callers only apply a non-empty value. The locale is passed
	 * as its toString form, or as null when absent.
	 */
	protected static String convertJSONFormatToXMLFormat(FormatConverter fc, String jFormat, Locale exprLC )
	{
		if( jFormat == null || jFormat.isEmpty() )
		{
			return null;
		}
		try
		{
			String sExprLC = null;
			if( exprLC != null )
			{
				sExprLC = exprLC.toString();
			}
			String xmlFormat = fc.revertAndAddXMLLang(jFormat, sExprLC );
			if(xmlFormat == null || xmlFormat.isEmpty() )
			{
				return null;
			}
			
			//the FormatConverter does not do the xml encoding
			return StringEscapeUtils.escapeXml(xmlFormat);
			
		}
		catch( Exception e )
		{
			if(MoserModuleManager.loggingEnabled())
				MoserModuleManager.log(LogLevel.TRACE, e.getLocalizedMessage());
			return null;
		}
	}
	
	/**
	 * Creates module-level calculations in JSON order, with position i becoming their index. Each
	 * one is registered under module unique name + "." + identifier, for example "M.profit", and
	 * is queued for postResolve when a resolve list is given.
	 */
	protected static void processCalculations(MoserModule module, JSONArray calculations,
			List<ExpressionResolveContext> objectToResolve, FormatConverter fc, boolean bTop, MoserEnv env, String userPassport, Map<String, String> cookiesToMoser) {
		if(MoserModuleManager.loggingEnabled())
			MoserModuleManager.log(LogLevel.TRACE, "processCalculations of moduleId="+ module.getIdentifier());
		for (int i = 0; i < calculations.size(); i++) {
			JSONObject calculation = (JSONObject) calculations.get(i);
			String name = (String) calculation.get("identifier");
			String expr = (String) calculation.get("expression");
			String regAgg = (String) calculation.get("regularAggregate");
			String label = (String) calculation.get("label");
			String formatStr = (String) calculation.get("format");

			MoserCalculation calc = new MoserCalculation(module.getMetadataConnection().getNextId(), name, i);
			calc.setParentModule(module);
			module.addCalculation(calc);
			calc.setDefaultLocale(module.getExpressionLocale());

			// The plain unique id joins names with a dot, while the v5 unique name is built
			// escaped by UniqueNameGenerator.
			calc.setUniqueID(module.getUniqueName() + "." + calc.getName());
			calc.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(module.getUniqueName(), calc.getName()));
			calc.setExpression(expr);
			if( regAgg != null )
			{
				calc.setRegularAggregate(regAgg);
			}
			if( label != null )
			{
				calc.setLabel(label);
			}
			String xmlFormat = convertJSONFormatToXMLFormat(fc, formatStr, module.getExpressionLocale() );
			if( xmlFormat != null && !xmlFormat.isEmpty() )
			{
				calc.format = xmlFormat;
			}
			module.registerExpressionObject(calc.getUniqueID(), calc);

			if( objectToResolve != null )
			{
				ExpressionResolveContext context = new ExpressionResolveContext();
				context.objResolve = calc;
				context.moserModule = module;
				objectToResolve.add(context);
			}
			
			// Nested items of a calculation go through processItem with no query subject and the
			// calculation as parent. Each calculation gets a fresh DeterminantDef with bStop
			// false.
			JSONArray items = (JSONArray) calculation.get("item");
			if ( notEmptyArray(items) ) 
			{
				final DeterminantDef det = new DeterminantDef();
				det.bStop = false;
				det.userPassport = userPassport;
				det.cookiesToMoser = cookiesToMoser;
				processItem(module, null, items, objectToResolve, det, bTop, calc, env, fc);
			}

		}
	}

	/**
	 * Same scheme as processCalculations, applied to module-level filters: a running position,
	 * unique id module + "." + identifier, registration for lookup, and one resolve context per
	 * filter.
	 */
	protected static void processFilters(MoserModule module, JSONArray filters,
			List<ExpressionResolveContext> objectToResolve) {
		if(MoserModuleManager.loggingEnabled())
			MoserModuleManager.log(LogLevel.TRACE, "processFilters of moduleId="+ module.getIdentifier());
		int filterPos = 0;
		for (Object filterObj : filters) {
			JSONObject filt = (JSONObject) filterObj;
			String name = (String) filt.get("identifier");
			String expr = (String) filt.get("expression");

			MoserFilter filter = new MoserFilter(module.getMetadataConnection().getNextId(), name, filterPos );
			++filterPos;
			filter.setParentModule(module);
			module.addFilter(filter);
			filter.setDefaultLocale(module.getExpressionLocale());

			filter.setUniqueID(module.getUniqueName() + "." + filter.getName());
			filter.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(module.getUniqueName(), filter.getName()));
			filter.setExpression(expr);
			module.registerExpressionObject(filter.getUniqueID(), filter);
			if( objectToResolve != null )
			{
				ExpressionResolveContext context = new ExpressionResolveContext();
				context.objResolve = filter;
				context.moserModule = module;
				objectToResolve.add(context);
			}
		}
	}


	//
	//import the module specified by a use keyword
	//
	protected static void processUse(String moduleId, MoserModule module, JSONArray incModules, String userPassport,
			Map<String, String> cookiesToMoser, MoserEnv env) {
		// Each entry is a module id with ':' separators. A reference ending in physicalmodule is
		// redirected to this module's own physical module: with moduleId "a:b.base",
		// "x:physicalmodule" becomes "a.b.physicalmodule". Modules that do not load (null) are
		// skipped without error.
		for (Object moduleRef : incModules) 
		{
			String importUseModuleId = (String) moduleRef;

			String importModuleId = importUseModuleId.replaceAll(":", ".");
			if( importModuleId.endsWith(".physicalmodule") )
			{
				String id = moduleId.replaceAll(":", ".");
				if( id.endsWith(".base") )
				{
					id = id.substring(0, id.length()-".base".length());
				}
				importModuleId = id + ".physicalmodule";
			}
			
			ModuleIdPair idPair = new ModuleIdPair(importUseModuleId, importModuleId, null);
			MoserModule subModule = (MoserModule) module.getMetadataConnection().getModule(idPair, userPassport, cookiesToMoser, env);
			if (subModule != null) 
			{
				module.addImportModule(idPair);
				// The imported physical module takes its source, dynamic catalog/schema and data
				// cache expiry from this module's module info map.
				Map<String, Object> useSpec = module.getModuleInfo();
				addPhysicalModuleSource(subModule, importModuleId, useSpec, env);

			}
		}
	}
	
	
	//
	//import the module specified by a physical module keyword
	//
	protected static void processPhysical(String moduleId, MoserModule module, JSONObject physical, String userPassport,
            Map<String, String> cookiesToMoser, MoserEnv env) {
		
	   // Names the synthesized physical module after this module, so "a:b.base" becomes
	   // "a.b.physicalmodule". It is built from the given JSON through the metadata connection
	   // rather than fetched, and is then attached like a used module.
	   String importUseModuleId = moduleId;
	   String importModuleId = importUseModuleId.replaceAll(":", ".");
       if( importModuleId.endsWith(".base") )
       {
           importModuleId = importModuleId.substring(0, importModuleId.length()-".base".length());
       }
       importModuleId = importModuleId + ".physicalmodule";
       
       ModuleIdPair idPair = new ModuleIdPair(importUseModuleId, importModuleId, null);
       MoserModule subModule = (MoserModule) module.getMetadataConnection().getPhysicalModuleFromPhysicalDefinition(idPair, physical, userPassport, cookiesToMoser, env);
       if (subModule != null) 
       {
           module.addImportModule(idPair);
           Map<String, Object> useSpec = module.getModuleInfo();
           addPhysicalModuleSource(subModule, importModuleId, useSpec, env);
       }
	}


    /**
     * Imports each useSpec by its storeID, keyed by its identifier alias. Packages are registered
     * on the connection, reports are loaded through MoserReportUtil, and everything else is loaded
     * as a module and given a source, a cache expiry and a type. The spec is recorded on the
     * module before loading, so it is kept even when loading fails.
     */
    protected static void processUseSpecs(String moduleId, MoserModule module, JSONArray useSpecs, String userPassport,
            Map<String, String> cookiesToMoser, MoserEnv env)
    {
        if (MoserModuleManager.loggingEnabled()) MoserModuleManager.log(LogLevel.TRACE, "processUseSpecs of moduleId=" + moduleId);
        Iterator iUseSpecs = useSpecs.iterator();

        // process useSpecs - import modules
        while (iUseSpecs.hasNext()) {
            JSONObject importUseSpec = (JSONObject) iUseSpecs.next();

            module.addUseSpec(importUseSpec);

            if (MoserModuleManager.loggingEnabled())
                MoserModuleManager.log(LogLevel.TRACE, "importUseSpec=" + importUseSpec.toString());

            String useSpecAlias = (String) importUseSpec.get("identifier");
            // Both ids of the pair are the storeID. The alias is the useSpec identifier, which
            // references in the form alias.subject use.
            ModuleIdPair idPair = new ModuleIdPair((String) importUseSpec.get("storeID"), (String) importUseSpec.get("storeID"),
                    useSpecAlias);

            try
            {
                String dataCacheExpiry = (String) importUseSpec.get("dataCacheExpiry");
                MoserModuleManager mm = module.getMetadataConnection().getModuleManager();
                String tp = (String) importUseSpec.get("type");
                // A package is registered with a HashMap copy of the whole spec and is not added
                // as an import module.
                if ("package".equals(tp))
                {
                    module.getMetadataConnection().addPackage(useSpecAlias, (String) importUseSpec.get("searchPath"),
                            dataCacheExpiry, new HashMap(importUseSpec), env);
                }
                else if ("report".equals(tp))
                {
                    // A report is loaded as a report module and recorded as an import only when
                    // loading returns one.
                    idPair.moduleType = IMoserModule.ModuleType.REPORT;
                    IMoserModule moduleReport = MoserReportUtil.loadReport(module.getMetadataConnection(), mm, idPair,
                            userPassport, cookiesToMoser, importUseSpec, env);
                    if (moduleReport != null) {
                        module.addImportModule(idPair);
                    }
                }
                else
                {
                    MoserModule subModule = (MoserModule) mm.getModuleById(idPair, userPassport, cookiesToMoser,
                            importUseSpec, false, env);
                    if (subModule != null)
                    {
                        module.addImportModule(idPair);
                        addModuleSource(subModule, (String) importUseSpec.get("storeID"),
                                (String) importUseSpec.get("type"), (String) importUseSpec.get("searchPath"));
                        if (dataCacheExpiry != null)
                        {
                            subModule.setDataCacheExpiry(dataCacheExpiry);
                        }
                        subModule.setType((String) importUseSpec.get("type"));
                    }
                }
            }
            catch (XQERuntimeException e)
            {
                // adds a nag message and continues if metadata was not retrieved for the referenced module.
                if (XQEMessageKeys.MD_MetadataConnectionFailed.equals(e.getMessageKey())
                        || XQEMessageKeys.GEN_ModelDoesNotExist.equals(e.getMessageKey())
                        || e instanceof ProviderException)
                {
                    // Without an execution environment the nag message and the missing-module note
                    // are skipped and loading continues. Any other error propagates.
                    ExecutionEnvironment exeEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
                    if(exeEnv != null)
                    {
                        String searchPath = (String) importUseSpec.get("searchPath");
                        String nagMessage = XQEMessages.getMessage(XQEMessageKeys.MD_MetadataConnectionFailed,
                            XQEMessages.getCurrProductLocale(), searchPath);
                    module.getMetadataConnection().addNagMessage(nagMessage);
                    module.addMissingModule(searchPath);
                    }
                }
                else
                {
                    throw e;
                }
            }
        }
    }

    /**
     * Creates one query subject per JSON entry, with position i becoming its index, and hands the
     * rest of the work to an initializer chosen by classifier.
     */
    protected static void processQuerySubject(IMoserModule module, JSONArray querySubjects, String userPassport,
            List<ExpressionResolveContext> c, Map<String, String> cookiesToMoser, boolean bTop, MoserEnv env, FormatConverter fc)
    {
        if (MoserModuleManager.loggingEnabled())
        {
            MoserModuleManager.log(LogLevel.TRACE, "processQuerySubject of moduleId=" + module.getIdentifier());
        }

        // process querySubjects
        for (int i = 0; i < querySubjects.size(); i++)
        {
            JSONObject jQS = (JSONObject) querySubjects.get(i);

            String qsUsage = (String) jQS.get("querySubjectUsage");

            // Process Time
            if (qsUsage != null && qsUsage.startsWith("time"))
            {
                // Any usage starting with "time" produces a time query subject built entirely by
                // MoserTimeUtil, so none of the steps below apply to it.
                MoserTimeUtil.createTimeQuerySubject(jQS, module, userPassport, c, cookiesToMoser, bTop, env, fc);
                continue;
            }

            String name = (String) jQS.get("identifier");

            // plain query subject unless a classifier says otherwise
            QsClassifierType type = QsClassifierType.QUERY_SUBJECT;

            String classified = (String) jQS.get("classifier");

            if (classified != null)
            {
                try
                {
                    // An unknown classifier is logged as a warning, and the subject stays a plain
                    // QUERY_SUBJECT.
                    type = QsClassifierType.fromValue(classified);
                }
                catch (IllegalArgumentException e)
                {
                    MoserModuleManager.log(LogLevel.WARN,
                            "Wrong classifier set to query subject in " + module.getIdentifier());
                }
            }

            // set hidden property qs or time
            Boolean isHidden = (Boolean) jQS.get("hidden");

            MoserQuerySubject qs = new MoserQuerySubject(
                    module.getMetadataConnection().getNextId(), name, i);
            qs.setParentModule((MoserModule)module);
            ((MoserModule)module).addQuerySubject(qs);
            qs.setDefaultLocale(((MoserModule)module).getExpressionLocale());

            if (Boolean.TRUE.equals(isHidden))
            {
            	qs.setIsHidden(true);
            }

            switch (type)
            {
                case OPERATION_QUERY_SUBJECT:
                {
                    initializeOperationQuerySubject(module, qs, jQS, userPassport, c, cookiesToMoser, bTop, env, fc);
                    break;
                }
                case SQL_QUERY_SUBJECT:
                {
                    initializeQuerySubjectTypedInSQL(module, qs, jQS, userPassport, c, cookiesToMoser, bTop, env, fc);
                    break;
                }
                // Every other classifier, including plain subjects, is stored as is and
                // initialized as a model query. The operation and SQL initializers set their own
                // classifiers.
                default:
                {
                    qs.setClassifier(type);
                    initializeQuerySubject(module, qs, jQS, userPassport, c, cookiesToMoser, bTop, env, fc);
                    break;
                }
            }

        }

    }

    /* process dataSources */
    protected static void processDataSource(String moduleId, MoserModule module, JSONArray dataSources, String userPassport,
            Map<String, String> cookiesToMoser, String waAssetId, JSONObject jObjOrig, MoserEnv env)
    {
        // Modules that carry data sources are physical modules. Each data source name is replaced
        // during initialization, usually by a checksum.
        module.setModuleType(IMoserModule.ModuleType.PHYSICAL);
        if (MoserModuleManager.loggingEnabled())
        {
            MoserModuleManager.log(LogLevel.TRACE, "processDataSource of moduleId=" + moduleId);
        }
        for (int i = 0; i < dataSources.size(); i++)
        {
            JSONObject jDS = (JSONObject) dataSources.get(i);
            String name = (String) jDS.get("name");
            MoserDataSource ds = new MoserDataSource(
                    module.getMetadataConnection().getNextId(), name);
            module.addDataSource(ds);

            // false means tables are created together with query subjects over them.
            initializeDataSource(moduleId, module, ds, jDS, userPassport, cookiesToMoser, waAssetId, false, jObjOrig,
                    env);
        }
    }

    /**
     * Prefers the connection info fetched for an asset id. When real has the key, its value is
     * returned even if it is null, and jDS is not consulted.
     */
    protected static String replaceWithReal(JSONObject jDS, String key, JSONObject real)
    {
        if (real != null && real.containsKey(key))
            return (String) real.get(key);
        else
            return (String) jDS.get(key);
    }
    
    /**
     * Decrypts a value split on ':' into Base64 chunks. Each chunk is decrypted separately with
     * the given key, using the key's own algorithm for the cipher, and appended as UTF-8, so "A:B"
     * yields plain(A)+plain(B); empty chunks are ignored. Any failure becomes a
     * LogonFailureException for an invalid connection string.
     */
    private static String decryptConnection(PrivateKey privateKey, String encrypted) 
    {
        try {
            Cipher cipher = Cipher.getInstance(privateKey.getAlgorithm());
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            StringBuilder resp = new StringBuilder();
            String[] parts = encrypted.split(":");
            for(String part : parts)
            {
                if (part!=null && !part.isEmpty())
                {
                    resp.append(new String(cipher.doFinal(Base64.getDecoder().decode(part)), StandardCharsets.UTF_8));
                }
            }
            return resp.toString();
         } catch (Exception e) {
             throw new LogonFailureException(LogonFailureException.SubCodeEnum.INVALID_CONN_STRING, e);
        }
    }
    
    /**
     * Base64-decodes the value and decrypts it through CryptoProvider. On any failure the input is
     * returned unchanged, so a value that was never encrypted passes through.
     */
    protected static String decryptValue(String encrypted) 
    {
        try {
            byte[] dataBytes = Base64.getDecoder().decode(encrypted);
            return new String(CryptoProvider.decrypt(dataBytes), StandardCharsets.UTF_8);
         } catch (Exception e) {
            if (MoserModuleManager.loggingEnabled())
                MoserModuleManager.log(LogLevel.TRACE, e.getLocalizedMessage());
            return encrypted;
        }
    }
    
    /**
     * Reads the key pair that the current HTTP request carries as its "keyPair" attribute. Returns
     * null when there is no execution environment, no request or no key pair.
     */
    private static PrivateKey getPrivateKey()
    {
        ExecutionEnvironment exeEnv = (ExecutionEnvironment) ExecutionEnvironmentContext.getExecutionEnvironment();
        if(exeEnv != null)
        {
            HttpServletRequest httpServletRequest = exeEnv.getRequestEnvironment().getHttpServletRequest();
            if(httpServletRequest != null)
            {
                KeyPair kp = (KeyPair) httpServletRequest.getAttribute("keyPair");
                if (kp != null) 
                {
                    return kp.getPrivate();
                }

            }
        }
        return null;
    }
    
    /**
     * Builds a connection string from a "jdbc" object. jdbcUrl is required, while driver class and
     * connection properties are optional; each is decrypted when it starts with the encryption
     * prefix.
     */
    private static String buildConnectionString(PrivateKey pk, JSONObject source) 
    {
       String jdbcUrl = (String) source.get("jdbcUrl");
       if(jdbcUrl.startsWith("{enc}")) jdbcUrl = decryptConnection(pk, jdbcUrl.substring(5)); 

       String driverClassName = (String) source.get("driverClassName");
       if(driverClassName != null && driverClassName.startsWith("{enc}")) driverClassName = decryptConnection(pk, driverClassName.substring(5)); 

       String connectionProperties = (String) source.get("connectionProperties");
       if(connectionProperties != null && connectionProperties.startsWith("{enc}")) connectionProperties = decryptConnection(pk, connectionProperties.substring(5)); 
       
       return JDBCStringBuilder.buildConnectionString(jdbcUrl, driverClassName, connectionProperties);
    }


    /**
     * Checks if the hadoop parquet file associated with a logical file is accessible.
     * The function logs the logical file name, location, size, last access time, and last modification time.
     *
     * @param logicalName The logical file name.
     * @param props The parquet file properties.
     */
    public static void checkPQFileAccessible(String logicalName, Map<String, Object> props)
    {
        // Only logs. A missing connection string or a failed file check is reported at ERROR, and
        // the method returns normally.
        String pqConnectionString = (String) props.get("connectionString");
        if ((null == pqConnectionString))
        {
            MoserModuleManager.log(LogLevel.ERROR,
                    String.format("Invalid connection string for logical parquet file '%s': %s", logicalName,
                            pqConnectionString));
            return;
        }

        // Strips the local parquet prefix and turns the path into an unencrypted Hadoop URI before
        // asking the file system about it.
        String filePathLocation = pqConnectionString.substring(";LOCAL;PARQUET;URL=".length());
        String flintDSURIString = FlintUtils.getUnencryptedHadoopURIString(filePathLocation);
        try
        {
            Configuration config = FlintUtils.getHadoopConfiguration();
            Path filePath = new Path(flintDSURIString);
            FileSystem fs = filePath.getFileSystem(config);
            if (!fs.isFile(filePath))
                throw new IllegalStateException("The path location does to correspond to a parquet file.");

            FileStatus fileStatus = fs.getFileStatus(filePath);
            Instant accessInstant =  Instant.ofEpochMilli(fileStatus.getAccessTime());
            Instant modificationInstant =  Instant.ofEpochMilli(fileStatus.getModificationTime());
            MoserModuleManager.log(LogLevel.INFO,
                    String.format("Valid logical file '%s' detected at location '%s'. Size: %d bytes - Access Time: %s - Modification Time: %s",
                            logicalName, flintDSURIString, fileStatus.getLen(), accessInstant, modificationInstant));
        }
        catch (Exception e)
        {
            MoserModuleManager.log(LogLevel.ERROR,
                    String.format("Error accessing logical file '%s' at location '%s'. Reason: %s",
                            logicalName, flintDSURIString, e.getMessage()),
                    e);
        }

    }


  /**
   * Touches (updates the metadata, e.g. lastUsed attribute) of all datasets associated with a given virtual view.
   *
   * @param mDS virtual view, which corresponds to flint dataset(s) to be touched
   * @throws XQEException if a connection to the flint server cannot be obtained
   * @throws IOException if {@code mDS} does not point to an existing parquet file
   */
  public static void touchFlintDataset(MoserDataSource mDS, IExecutionEnvironment execEnv) throws XQEException, IOException
  {
      // The data source must already point at the flint server. Its connection string is compared
      // with the one the server manager builds now, and a mismatch throws.
      IDatasetManager datasetMgr = MoserModuleManager.getDatasetManager();
      IFlintServerManager flintServerMgr = datasetMgr.getFlintServerManagerInstance();
      String flintConnectionString = flintServerMgr.constructConnectionString(Long.MIN_VALUE);
      String flintDatasetName = FlintUtils.generateFlintDatasetName(mDS.getName(), (String) mDS.getMetadataProperties().get("dsLogicalName"));
      if (mDS.getMetadataProperties().get("connectionString").toString().compareTo(flintConnectionString) != 0)
          throw new IllegalStateException(String.format("Cannot touch the flint dataset associated with the following metadata connection: (%s, %s).", flintDatasetName, mDS.toString()));

      ConnectionParameters parameters = new ConnectionParameters();
      SimpleDataSourceConnection simpleDSConn = new SimpleDataSourceConnection(flintConnectionString, null);
      SimpleDataSource simpleDS = new SimpleDataSource(mDS.getName(), null, simpleDSConn, mDS.getMetadataProperties());

      IPooledConnection flintPooledConnection = null;
      try
      {
          // The parquet file is found through fallbackConnectionString, which
          // tryToPromoteDSForFlint fills with the original parquet connection.
          String pqConnectionString = mDS.getMetadataProperties().get("fallbackConnectionString").toString();
          String filePathLocation = pqConnectionString.substring(";LOCAL;PARQUET;URL=".length());
          String flintDSURIString = FlintUtils.getUnencryptedHadoopURIString(filePathLocation);
          Configuration config = FlintUtils.getHadoopConfiguration();
          Path filePath = new Path(flintDSURIString);
          FileSystem fs = filePath.getFileSystem(config);
          if (!fs.isFile(filePath) || !fs.exists(filePath))
              throw new IOException(String.format("Cannot find the parquet file associated with the flint dataset: (%s, %s).", flintDSURIString, flintDatasetName));

          // A pooled flint connection is borrowed for the touch and is always returned in the
          // finally block.
          IDataProvider flintProvider = ProviderManager.getInstance().getProvider("FLINT");
          parameters.put(new DataSourceParameter(simpleDS));
          flintPooledConnection = flintProvider.borrowConnection(parameters, execEnv);
          FlintConnection flintConnection = (FlintConnection) flintPooledConnection.getConnection();
          flintConnection.connect(null);
          FlintApiFacade apiFacade = flintConnection.getApiFacade();
          if (!apiFacade.touchDataset(flintDatasetName))
              throw new IllegalStateException(String.format("Cannot touch the flint dataset associated with the following metadata connection: (%s, %s).", flintDatasetName, mDS.toString()));

          // After a successful touch the parquet file gets the current time as access and
          // modification time, and the self-join partition files next to it get the same time.
          long now = System.currentTimeMillis();
          fs.setTimes(filePath, now, now);

          // Directory part of the path, up to the last '/'.
          String fileDirLocation = filePathLocation.substring(0, filePathLocation.lastIndexOf('/'));
          touchFlintDatasetSelfJoinFiles(apiFacade, fileDirLocation, mDS.getName(), (String) mDS.getMetadataProperties().get("dsLogicalName"), now, fs);
      }
      finally
      {
          if (flintPooledConnection != null)
          {
              flintPooledConnection.returnConnection();
          }
      }
  }


  /**
   * Lists the regular files of the local directory and touches the flint dataset of every file
   * named like a self-join partition. The partition number in group 3 is appended to the logical
   * name through Integer.valueOf, so "Sales" with group "02" gives "Sales2", the same name
   * tryToPromoteDSForFlint uses when preparing it.
   */
  private static void touchFlintDatasetSelfJoinFiles(FlintApiFacade apiFacade, String directory, String id, String logicalName, long lastModified, FileSystem fs)
          throws IOException
  {
      try (Stream<java.nio.file.Path> ls = Files.list(Paths.get(directory)))
      {
          ls.filter(candidate -> Files.isRegularFile(candidate))
                  .filter(candidate -> Files.isRegularFile(candidate))
                  .forEach(file -> {
                      String fileName = file.getFileName().toString();
                      Matcher matcher = FlintUtils.HARD_LINK_PATTERN.matcher(fileName);
                      // fall back to the copied-file naming
                      if (!matcher.matches())
                          matcher = FlintUtils.COPY_FILE_PATTERN.matcher(fileName);
                      // Files matching neither naming are ignored. A failed touch or setTimes is
                      // thrown as IllegalStateException, because the lambda cannot throw the
                      // checked IOException.
                      if (matcher.matches())
                      {
                          String newLogicalName = logicalName + Integer.valueOf(matcher.group(3));
                          String flintDatasetName = FlintUtils.generateFlintDatasetName(id, newLogicalName);
                          if (!apiFacade.touchDataset(flintDatasetName))
                              throw new IllegalStateException(String.format("Cannot touch the flint dataset associated with the following metadata connection: (%s, %s).", flintDatasetName, id));

                          String flintDSURIString = FlintUtils.getUnencryptedHadoopURIString(directory + '/' + fileName);
                          try
                          {
                              fs.setTimes(new Path(flintDSURIString), lastModified, lastModified);
                          }
                          catch (IOException ioe)
                          {
                              throw new IllegalStateException(String.format("Cannot touch the flint dataset associated with the following metadata connection: (%s, %s).", flintDatasetName, id));
                          }
                      }
                  });
      }
  }


  /**
   * Switches a columnar data source to flint when possible. It returns either a new flint-backed
   * SimpleDataSource or the original data source unchanged. The metadata properties are copied
   * first because tryToPromoteDSForFlint rewrites the connection keys of the map it is given.
   */
  public static IDataSource promoteSQLRelationDSForFlint(IDataSource dataSource, IExecutionEnvironment execEnv)
  {
      if(DataSourceTypeEnum.isColumnar(dataSource.getType()))
      {
          // A throwaway MoserDataSource with id 1 carries the interface value.
          // tryToPromoteDSForFlint sets it to FLINT on success and back to PARQUET on a handled
          // failure.
          MoserDataSource mDS = new MoserDataSource(1L, dataSource.getName());
          mDS.setCMDataSource(mDS.getName());
          mDS.setInterface("PARQUET");
          Map<String, Object> properties = new HashMap<>();
          for(Map.Entry<String, Object> entry: dataSource.getMetadataProperties().entrySet())
          {
              properties.put(entry.getKey(), entry.getValue());
          }
          String pqVersion = (String) properties.get("version");
          String logicalName = (String) properties.get("dsLogicalName");
          
            //read parquet file from CM
            String pqConnStr = (String) properties
                    .get("connectionString");
            // The output id is the file name without directory and without a .data or .parquet
            // extension. For version-1 files the trailing version text is removed as well, so "X"
            // + version + ".data" gives "X".
            String pqFileLocation = pqConnStr.replace(";LOCAL;PARQUET;URL=", "");
            String outputId = pqFileLocation.substring(pqFileLocation.lastIndexOf('/') + 1);
            if(outputId.endsWith(".data"))
            {
            	outputId = outputId.substring(0,outputId.lastIndexOf(".data"));
            }
            else if(outputId.endsWith(".parquet"))
            {
            	outputId = outputId.substring(0,outputId.lastIndexOf(".parquet"));
            }
            if(null != pqVersion && pqVersion.equals(ParquetVersionEnum.VERSION_1.getValue()) && outputId.endsWith(pqVersion))
            {
                outputId = outputId.substring(0,outputId.lastIndexOf(pqVersion));
            }

          File dataFile = new File(pqFileLocation);
          // A missing local file is downloaded first. loadPQFromCMToDiskShared returns at once if
          // a thread that held the same lock has already written the file.
          if (!dataFile.exists())
          {
              // one lock per output id, so that CM is not hit several times for the same file
              Object lck = new Object();
              Object otherLck = sidLOCK.putIfAbsent(outputId, lck);
              if (otherLck != null)
                  lck = otherLck;
              synchronized (lck)
              {
                  // Cookies are copied into a sorted map for the content service client; a request
                  // without cookies gives an empty map.
                  Map<String, String> cookies = new TreeMap<>();
                  final IRequestEnvironment reqEnv = execEnv.getRequestEnvironment();
                  Map<String, String> ck = reqEnv.getCookies();
                  if (ck != null)
                  {
                      cookies.putAll(ck);
                  }

                  ContentServiceClient csr = new ContentServiceClient(execEnv.getRequestEnvironment().getCAMPassport(), cookies);

                  loadPQFromCMToDiskShared(dataFile, csr, outputId, pqVersion);
              }

          }
          // skipConversion is true here, so the parquet file is never rebuilt. An existing flint
          // dataset is only touched, or else prepared over the file as it is.
          if(Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer[@enabled]", "true")))
          {
              tryToPromoteDSForFlint(mDS, properties, execEnv, LocalDateTime.now(), pqVersion, false, logicalName, true);
              // The interface reads FLINT only when promotion succeeded. The returned source then
              // uses the flint connection string now held in the copied properties.
              if("FLINT".equals(mDS.getInterface()))
              {
                  SimpleDataSourceConnection simpleDSConn = new SimpleDataSourceConnection((String) mDS.getProperty("connectionString"), null);
                  return new SimpleDataSource(mDS.getName(), mDS.getInterface(), simpleDSConn, properties);
              }
          }
      }
      return dataSource;
  }

	
	/**
	 * Points a parquet data source at the flint server. On success props.connectionString holds
	 * the flint connection, fallbackConnectionString holds the parquet one, and the interface is
	 * FLINT. Thrift, XQE and I/O failures undo those three changes, mark the borrowed connection
	 * not reusable and return quietly. lastModifiedLDT is compared with recorded upload times to
	 * detect stale files.
	 */
	public static void tryToPromoteDSForFlint(MoserDataSource mDS, Map<String, Object> props, IExecutionEnvironment execEnv, LocalDateTime lastModifiedLDT, String pqVersion,
			boolean shouldBeEncrypted, String logicalName, boolean skipConversion) {
		IDatasetManager datasetMgr = MoserModuleManager.getDatasetManager();
		IFlintServerManager flintServerMgr = datasetMgr.getFlintServerManagerInstance();
		long uniqueLoggingID = flintServerMgr.getUniqueLoggingId();
		String flintConnectionString = null;
		try {
			IFlintServerManagerConfig flintServerMgrConfig = flintServerMgr.getConfig();
			// Under the WAIT policy the connection string is built with Long.MIN_VALUE instead of
			// this call's logging id.
			if(FlintServerManagerConfig.FlintConnectionsPolicy.WAIT != flintServerMgrConfig.getFlintConnectionsPolicy()) {
				flintConnectionString = flintServerMgr.constructConnectionString(uniqueLoggingID);
			} else {
				flintConnectionString = flintServerMgr.constructConnectionString(Long.MIN_VALUE);
			}
		} catch (IllegalStateException ise) {
			// The server is not running, and determineActionOnFlintServerNotRunning may start it,
			// wait for it or fail. Its IllegalStateException under the FALLBACK policy leaves the
			// data source on parquet, while the XQERuntimeException of the ERROR policy propagates
			// to the caller.
			MoserModuleManager.log(LogLevel.WARN,ise.getMessage());
			try {
				flintConnectionString = determineActionOnFlintServerNotRunning((FlintServerManager)flintServerMgr, uniqueLoggingID);
			} catch(IllegalStateException iseOnAction){
				MoserModuleManager.log(LogLevel.WARN, iseOnAction.getLocalizedMessage());
				//early exit from attempt to promote to flint
				return;
			}
		}
		String flintDatasetName = FlintUtils.generateFlintDatasetName(mDS.getName(),logicalName);
		// Map.put returns the previous value, so this one line swaps in the flint connection and
		// keeps the parquet connection for the fallback key.
		String pqConnectionString = (String)props.put("connectionString", flintConnectionString);
		props.put("fallbackConnectionString",pqConnectionString);
		mDS.setInterface("FLINT");
		ConnectionParameters parameters = new ConnectionParameters();
		SimpleDataSourceConnection simpleDSConn = new SimpleDataSourceConnection(flintConnectionString, null);
		SimpleDataSource simpleDS = new SimpleDataSource(mDS.getName(), null, simpleDSConn, props);
		IPooledConnection flintPooledConnection = null;
		try {
			IDataProvider flintProvider = ProviderManager.getInstance().getProvider("FLINT");
			parameters.put(new DataSourceParameter(simpleDS));
			flintPooledConnection = flintProvider.borrowConnection(parameters, execEnv);
			FlintConnection flintConnection = (FlintConnection)flintPooledConnection.getConnection();
			flintConnection.connect(null); // Ensure the connection is started
			// storeID is the file name between the last '/' and the last '.', so
			// ";LOCAL;PARQUET;URL=/d/abc.data" gives "abc".
			String storeID = pqConnectionString.substring(pqConnectionString.lastIndexOf('/')+1,pqConnectionString.lastIndexOf('.'));
			String filePathLocation = pqConnectionString.substring(";LOCAL;PARQUET;URL=".length());
			String flintDSURIString = FlintUtils.getUnencryptedHadoopURIString(filePathLocation);
			FlintApiFacade apiFacade = flintConnection.getApiFacade();
			// By Java precedence the condition reads: not skipping, and either no version at all,
			// or a file that is not version 1 while lazy conversion is enabled. Only then is the
			// file converted into a flint parquet directory.
			if(!skipConversion && 
					(pqVersion == null || !ParquetVersionEnum.VERSION_1.getValue().equals(pqVersion) &&
					Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer.lazyConversion[@enabled]",
					"false")))){
				String flintDSDirPath = getDatasetDirectory()+flintDatasetName;
				// A _SUCCESS file in the dataset directory marks a finished conversion.
				File f = new File(flintDSDirPath+'/'+"_SUCCESS");
				MetadataInfo mdInfo = datasetMgr.getMetadataInfo(storeID); 
				flintDSURIString = FlintUtils.getUnencryptedHadoopURIString(flintDSDirPath);
				// The condition is checked once without the lock and again under the per-dataset
				// conversion lock, so only one thread converts while the others reuse its result.
				if(!f.exists() ||
				   (lastModifiedLDT != null && 
				    lastModifiedLDT.compareTo(mdInfo.getUploadedFileTimestamp())>0)) {
					ReentrantLock lock = datasetMgr.getPQConversionLock(flintDatasetName);
					lock.lock();
					try {
						MetadataInfo newMDInfo = datasetMgr.getMetadataInfo(storeID);
						// The dataset is up to date when the marker exists and the caller's time
						// is not newer than the recorded upload. If the caller's time is strictly
						// older, the caller holds stale data and MSR_StaleDataAccess is thrown.
						if(f.exists() &&
								(lastModifiedLDT == null || 
								lastModifiedLDT.compareTo(newMDInfo.getUploadedFileTimestamp())<=0)   ) {
							if(lastModifiedLDT != null &&
									lastModifiedLDT.compareTo(newMDInfo.getUploadedFileTimestamp())<0 ) {
								throw new XQERuntimeException(XQEMessageKeys.MSR_StaleDataAccess, storeID, 
										newMDInfo.getUploadedFileTimestamp(), lastModifiedLDT.toString());
							}
						}
						else {
							// Otherwise the old dataset is dropped (a missing one is fine) and the
							// directory is rebuilt from the parquet file.
							try {
								apiFacade.removeDataset(flintDatasetName); 
							} catch (NoSuchDatasetException noSuchDatasetEx){
								MoserModuleManager.log(LogLevel.INFO, "Trying to remove an non-existing dataset: "+noSuchDatasetEx);
							}
							String pqFilePath = pqConnectionString.substring(";LOCAL;PARQUET;URL=".length());
							generateFlintPQDirAndFiles(pqFilePath, apiFacade, flintDSURIString, logicalName,
									storeID, flintDatasetName, shouldBeEncrypted);
						}
				    }finally {
				    	lock.unlock();
				    }
				}
			}
			// flintDSURIString still names the parquet file unless the conversion branch ran. In
			// that case it names the dataset directory, and isFile is false for it.
			Configuration config = FlintUtils.getHadoopConfiguration();
			Path filePath = new Path(flintDSURIString);
			FileSystem fs = filePath.getFileSystem(config);
			if(fs.isFile(filePath)) {
				// A plain parquet file with a known version other than version 1 is legacy.
				// Promotion is abandoned and the parquet connection restored.
				if(null != pqVersion && !ParquetVersionEnum.VERSION_1.getValue().equals(pqVersion)) {
					props.put("connectionString", pqConnectionString);
					props.remove("fallbackConnectionString");
					mDS.setInterface("PARQUET");
					MoserModuleManager.log(LogLevel.WARN,"Promoting to flint connection failed.\nReason: "+
							String.format("Logical File (%s) with storeID (%s) is in LEGACY format.",logicalName, storeID));
					return;
				}
			}
			// touchDataset returns false when flint has no such dataset, so the dataset is then
			// prepared over the file or directory.
			if(!apiFacade.touchDataset(flintDatasetName)) {
				prepareDataset(apiFacade, flintDatasetName, flintDSURIString, logicalName, storeID, props);
			}
			String fileDirLocation = filePathLocation.substring(0, filePathLocation.lastIndexOf('/'));
			// Every regular file in the parquet file's directory is checked against the partition
			// file namings. Matches are prepared with the parent's props, so they get the same
			// row-count hint.
			try (Stream<java.nio.file.Path> ls = Files.list(Paths.get(fileDirLocation))) {
				List<java.nio.file.Path> files = ls
					.filter(path -> Files.isRegularFile(path))
					.collect(Collectors.toList());

				for (java.nio.file.Path file : files) {
					// determine if file is a result of the SJ optimization
					// this is a partition of the original data set and is loaded as a separate data set
					String fileName = file.getFileName().toString();
					
					// For Flint file format, we use hard link to avoid copy data or use copy and keep updated latest timestamp 
					Matcher matcher = FlintUtils.HARD_LINK_PATTERN.matcher(fileName);
					if(!matcher.matches()) {
						matcher = FlintUtils.COPY_FILE_PATTERN.matcher(fileName);
					}
					if (matcher.matches()) {
						// Group 3 of the match is the partition number, so logical name "Sales"
						// and "3" give "Sales3".
						String newLogicalName = logicalName + Integer.valueOf(matcher.group(3));
						String flintDatasetNameSJ = FlintUtils.generateFlintDatasetName(mDS.getName(), newLogicalName);
						if(!apiFacade.touchDataset(flintDatasetNameSJ)) {
							prepareDataset(
								apiFacade, 
								flintDatasetNameSJ,
								FlintUtils.getUnencryptedHadoopURIString(file.toString()),
								newLogicalName,
								storeID,
								props
							);
						}
						// Set the partition file's access and modification times to now
						long time = System.currentTimeMillis();
						fs.setTimes(new Path(FlintUtils.getUnencryptedHadoopURIString(file.toString())), time, time);
					}
				}
			}

			// Last, the parquet file or dataset directory itself gets the current time as access
			// and modification time.
			long modificationTime = System.currentTimeMillis();
			fs.setTimes(filePath, modificationTime, modificationTime);
			
		} catch(TException te) {
			// Restores the parquet connection so the data source keeps working without flint.
			props.put("connectionString", pqConnectionString);
			props.remove("fallbackConnectionString");
			mDS.setInterface("PARQUET");
			if(null!=flintPooledConnection){
				flintPooledConnection.setNotReusable();
			}
			MoserModuleManager.log(LogLevel.WARN,"Promoting to flint connection failed.\nReason: "+te.getLocalizedMessage());
			return;
		} catch(XQEException xqee) {
			props.put("connectionString", pqConnectionString);
			props.remove("fallbackConnectionString");
			mDS.setInterface("PARQUET");
			if(null!=flintPooledConnection){
				flintPooledConnection.setNotReusable();
			}
			MoserModuleManager.log(LogLevel.WARN,"Promoting to flint connection failed.\nReason: "+xqee.getLocalizedMessage());
			return;
		} catch(IOException ioe) {
			props.put("connectionString", pqConnectionString);
			props.remove("fallbackConnectionString");
			mDS.setInterface("PARQUET");
			if(null!=flintPooledConnection){
				flintPooledConnection.setNotReusable();
			}
			MoserModuleManager.log(LogLevel.WARN, "Promoting to flint connection failed.\nReason: "+ioe.getLocalizedMessage());
			return;
		} finally {
			// The borrowed connection goes back to the pool on every path, including after
			// setNotReusable.
			if(null != flintPooledConnection ) {
				flintPooledConnection.returnConnection();
			}
		}
	}

	/**
	 * Prepare the flint dataset over the given parquet source, using the configured
	 * dataset idle seconds.
	 */
	public static void prepareDataset(FlintApiFacade apiFacade, String flintDatasetName, String flintDSURIString, String logicalName, String storeID, Map<String, Object> props ) {
		MoserModuleManager.log(LogLevel.INFO, String.format("Attempting to prepare flint dataset: %s", flintDatasetName));
		// The configured idle seconds are clamped to 3600..43200, and a value that does not parse
		// as an int falls back to 43200. For example, "100000" becomes 43200, "1800" becomes 3600,
		// and "abc" becomes 43200.
		String datasetIdleSecondsValue = null;
		int datasetIdleSeconds;
		try {
			datasetIdleSecondsValue = CONFIG.getStringProperty("queryExecution.flintServer.datasetIdleSeconds[@value]",
					String.valueOf(DEFAULT_FLINT_DATASET_IDLE_SECONDS_VALUE));
			datasetIdleSeconds = Integer.parseInt(datasetIdleSecondsValue);
			if(datasetIdleSeconds > MAX_FLINT_DATASET_IDLE_SECONDS_VALUE) {
				MoserModuleManager.log(
					LogLevel.INFO,
					String.format(
						"Value '%s' for property '%s' exceeds the max allowed '%s' - defaulting to '%s'",
						datasetIdleSecondsValue,
						"queryExecution.flintServer.datasetIdleSeconds[@value]",
						MAX_FLINT_DATASET_IDLE_SECONDS_VALUE,
						MAX_FLINT_DATASET_IDLE_SECONDS_VALUE
					)
				);
				datasetIdleSeconds = MAX_FLINT_DATASET_IDLE_SECONDS_VALUE;
			} else if(datasetIdleSeconds < MIN_FLINT_DATASET_IDLE_SECONDS_VALUE) {
				MoserModuleManager.log(
					LogLevel.INFO,
					String.format(
						"Value '%s' for property '%s' lower than min allowed '%s' - defaulting to '%s'",
						datasetIdleSecondsValue,
						"queryExecution.flintServer.datasetIdleSeconds[@value]",
						MIN_FLINT_DATASET_IDLE_SECONDS_VALUE,
						MIN_FLINT_DATASET_IDLE_SECONDS_VALUE
					)
				);
				datasetIdleSeconds = MIN_FLINT_DATASET_IDLE_SECONDS_VALUE;
			}
		} catch (Exception e) {
			MoserModuleManager.log(
				LogLevel.INFO,
				String.format(
					"Invalid value '%s' for property '%s' - defaulting to '%s'",
					datasetIdleSecondsValue,
					"queryExecution.flintServer.datasetIdleSeconds[@value]",
					DEFAULT_FLINT_DATASET_IDLE_SECONDS_VALUE
				)
			);
			datasetIdleSeconds = DEFAULT_FLINT_DATASET_IDLE_SECONDS_VALUE;
		}
		// The source is read with the encrypted-page flag and crypto provider set and with caching
		// off. The known row count is added when props has one.
		Map<String, String> encryptionOptions = new HashMap<String, String>();
		encryptionOptions.put("com.ibm.ba.parquet.encrypted-page-flag","true");
		encryptionOptions.put("com.ibm.ba.parquet.crypto-provider", "com.ibm.ba.flint.crypto.provider.JCAMCryptoProvider");
		AnySource source = AnySource.parquet(new ParquetSource(Arrays.asList(flintDSURIString)).setOptions(encryptionOptions));
		CacheOptions cacheOpts = new CacheOptions().setLevel(CacheLevel.NONE);
		AnalyzeOptions analyzeOptions = new AnalyzeOptions();
		// use the known row count as the custom row count
		if (props.containsKey("numRows")) {
			// numRows must be a Long here; initializeDataSource fills it from the output
			// descriptor or from Long.parseLong.
			analyzeOptions.setCustomRowCount((Long)props.get("numRows"));
		}
		DatasetSpec spec = new DatasetSpec(flintDatasetName, source).setIdleSeconds(datasetIdleSeconds).setAnalyzeOptions(analyzeOptions);
		long start = System.nanoTime();
		apiFacade.prepareDataset(spec, cacheOpts);
		long end = System.nanoTime();
		// Elapsed nanoseconds divided by one billion give seconds for the log, so 2500000000 ns
		// prints 2.500.
		MoserModuleManager.log(LogLevel.INFO,String.format("Prepare data set (%s, %s, %s) (%.3f secs).", logicalName, storeID,
				flintDatasetName,(end-start)*1.0f/TimeUnit.SECONDS.toNanos(1)));
	}

	/**
	 * This method is called when the flint server is not running and then the determination is made by the
	 * configuration from the Flint server manager configuration as the action to take.
	 * Possible actions then are one of:
	 * -- WAIT's for the Flint server startup or, 
	 * -- propagate an exception and fail the query, or,
	 * -- declares it "Flint not available" by throwing an illegal state exception.
	 */
	protected static String determineActionOnFlintServerNotRunning(FlintServerManager theFlintServerMgr, long uniqueLoggingID) {
		 String returnString;
		 FlintServerManagerConfig flintServerMgrCnfg = theFlintServerMgr.getConfig();
		 switch(flintServerMgrCnfg.getFlintConnectionsPolicy()) {
			// FALLBACK may try to start a lazily loaded server, but it never waits and always
			// throws IllegalStateException, so this query stays on parquet.
			case FALLBACK:
				if(flintServerMgrCnfg.isFlintEnabled() && FlintServerManagerConfig.FlintServerLoadingPolicy.LAZY == flintServerMgrCnfg.getFlintServerLoadingPolicy()) {
					try {
						theFlintServerMgr.startFlintServer();
					} catch (IllegalStateException ise) {
						MoserModuleManager.log(LogLevel.WARN,ise.getLocalizedMessage());
					}
				}
				// We haven't waited for the flint server to come up, so we'll treat this a "flint not available" on this query.
				throw new IllegalStateException("Flint Server not running and Flint Connection Policy set to 'FALLBACK'. Falling back to PQ V1 local execution.");
			case ERROR:
				// Flint server not running and Flint Connection Policy set as ERROR then this error is fatal for the query.
				throw new XQERuntimeException(XQEMessageKeys.FLT_ComputeServiceNotRunningError);
			// WAIT tries to start a lazily loaded server, sleeps for the configured maximum wait,
			// and then falls through to the retry below.
			case WAIT:
				if(flintServerMgrCnfg.isFlintEnabled() && FlintServerManagerConfig.FlintServerLoadingPolicy.LAZY == flintServerMgrCnfg.getFlintServerLoadingPolicy()) {
					try {
						theFlintServerMgr.startFlintServer();
					} catch (IllegalStateException ise) {
						MoserModuleManager.log(LogLevel.WARN,ise.getLocalizedMessage());
					}
				}
				//we'll back off a bit
				try {
					Thread.sleep(flintServerMgrCnfg.getFlintConnectionsMaxWaitTime().toMillis());
				} catch(InterruptedException ie) {
					//just eat this exception and try to determine the flint connection string anyway
					MoserModuleManager.log(LogLevel.WARN,ie);
				}
			// Other policies retry at once.
			default:
				break;
		}
		//try determining the connection string once more, after some time has elapsed and see what happens
		try {
			returnString = theFlintServerMgr.constructConnectionString(uniqueLoggingID);
		} catch(IllegalStateException ise) {
			//make an exception for where (or what) the original caller was looking for and 
			//re-throw from here.
			throw new XQERuntimeException(XQEMessageKeys.FLT_ComputeServiceNotRunningError, ise);
		}
		return returnString;
	}


	/**
	 * Converts a local parquet file into a flint parquet dataset. Rows are read with
	 * ParquetDatasetReadSupport, converted to flint types, and sent as Avro pages into a server
	 * row buffer; the buffer is then saved as parquet at the dataset path, overwriting what is
	 * there. The row buffer is removed, and the reader and stream are closed, on every exit.
	 */
	@Deprecated
	protected static void generateFlintPQDirAndFiles(String pathToPQFile, FlintApiFacade apiFacade, String flintDatasetPathURIString, String dsLogicalName, String dsCMObjectId, String flintDatesetName, boolean isEncrypted)
			throws TException {
		String rowBufferId = null;
		ParquetReader<Object[]> reader = null;
		ByteBufferOutputStream bbos = null;
		try {
            MoserModuleManager.log(LogLevel.INFO, String.format("New data set (%s, %s, %s).", dsLogicalName, dsCMObjectId, flintDatesetName));
            long startOverall = System.nanoTime();
            // Internalize the Parquet file
            Configuration config = FlintUtils.getHadoopConfiguration();
            Path file = new Path(pathToPQFile);
			File parquetFile = new File(file.toString());
			if (!parquetFile.exists()) {
				MoserModuleManager.log(LogLevel.ERROR, file.toString() + " does not exist");
				throw new XQERuntimeException(XQEMessageKeys.EXE_DataSetNotFound);
			}
			// The source file's modification time is set to now, truncated to whole seconds.
			parquetFile.setLastModified (Instant.now().getEpochSecond() * 1000);
			
			ParquetMetadata metadata = ParquetFileReader.readFooter(config, file,
					ParquetMetadataConverter.NO_FILTER);
			FileMetaData fileMetadata = metadata.getFileMetaData();
			MessageType fileSchema = fileMetadata.getSchema();
			Map<String, String> extraMetadata = fileMetadata.getKeyValueMetaData();

			ParquetReader.Builder<Object[]> builder = null;
			// The projection covers the file's full schema, so every column is read.
			config.set("parquet.dq.projection", fileSchema.toString());

			MoserModuleManager.log(LogLevel.INFO, "fileSchema: " + fileSchema.toString());
			MoserModuleManager.log(LogLevel.INFO, "extraMetadata: " + extraMetadata.toString());

			builder = ParquetReader.builder(new ParquetDatasetReadSupport (), file).withConf(config);
			reader = builder.build();

			Object[] inputRow = reader.read();
			
			MoserModuleManager.log(LogLevel.INFO, "First row read.");

			// The row type stored in the file's key-value metadata drives the flint schema. Date
			// and timestamp column indexes are collected so that each row can be converted.
			RowType rowType = ParquetDatasetReadSupport.getRowType(extraMetadata);
			
			ArrayListInt dateColumns = new ArrayListInt();
			ArrayListInt timestampColumns = new ArrayListInt();
			Schema flintSchema = FlintUtils.generateFlintSchema(fileSchema, rowType, dateColumns, timestampColumns);
			
			RowBufferSpec spec = new RowBufferSpec(flintSchema);
			rowBufferId = apiFacade.createRowBuffer(spec);
			
			List<Row> rowsList = null;
			AvroRowWriter avroWriter = null;
			int rowStoreRelativePageId = 0;
			int avroRowCount = 0;
			
			// One output stream is reused for every page. getBufferList hands over the buffered
			// bytes and empties the stream, and a new AvroRowWriter is started on it for the next
			// page.
			bbos = new ByteBufferOutputStream();
			avroWriter = new AvroRowWriter(flintSchema, bbos);
			
			// Rows are sent to the row buffer in pages of 10000
			while (inputRow != null) {
				// A page is flushed before the 10001st row is written. With 25000 rows, pages 0
				// and 1 hold 10000 rows each, and the final flush sends page 2 with 5000.
				if (avroRowCount == 10000) {
					avroWriter.close();
    				apiFacade.putRowBufferAvro(rowBufferId, rowStoreRelativePageId, bbos.getBufferList());
					rowStoreRelativePageId++;
    				avroRowCount = 0;
    				avroWriter = new AvroRowWriter(flintSchema, bbos);
    			} else if (rowsList != null && rowsList.size() == 10000) {
    				apiFacade.putRowBufferList(rowBufferId, rowStoreRelativePageId, rowsList);
					rowStoreRelativePageId++;
    				rowsList.clear();
				}
				
				// Convert PQ data types to Flint types
				FlintUtils.convertPQRowToFlintRow (inputRow, dateColumns, timestampColumns);
				
				avroWriter.writeArray (inputRow);
				avroRowCount++;
				
				inputRow = reader.read();
			}
						
			// The last partial page is sent here; an empty input sends no page at all.
			if (avroRowCount > 0) {
				avroWriter.close();
				apiFacade.putRowBufferAvro(rowBufferId, rowStoreRelativePageId, bbos.getBufferList());
				rowStoreRelativePageId++;
				avroRowCount = 0;
			} else if (rowsList != null && rowsList.isEmpty() == false) {
				apiFacade.putRowBufferList(rowBufferId, rowStoreRelativePageId, rowsList);
				rowStoreRelativePageId++;
				rowsList.clear();
			}

			// Write out the Flint dataset
			
            long endPQV0toAvro = System.nanoTime();
            
			AnySink sink = new AnySink();
			FileSink fileSink = new FileSink("parquet", flintDatasetPathURIString);
			Map<String, String> fileSinkOptions = new HashMap<String, String>();
			// isEncrypted decides whether pages are encrypted; the page flag and provider options
			// are always set.
			String encryptionFlag = Boolean.toString(isEncrypted);
			fileSinkOptions.put("com.ibm.ba.parquet.encrypted-pages", encryptionFlag);
			fileSinkOptions.put("com.ibm.ba.parquet.encrypted-page-flag", "true");
			fileSinkOptions.put("com.ibm.ba.parquet.crypto-provider", "com.ibm.ba.flint.crypto.provider.JCAMCryptoProvider");
			fileSink.setOptions(fileSinkOptions);
			if (isEncrypted == true) {
				MoserModuleManager.log(LogLevel.INFO, String.format("Encryption is %s for data set (%s, %s, %s).", "ON", dsLogicalName, dsCMObjectId, flintDatesetName));
			} else {
				MoserModuleManager.log(LogLevel.INFO, String.format("Encryption is %s for data set (%s, %s, %s).", "OFF", dsLogicalName, dsCMObjectId, flintDatesetName));
			}
			sink.setFile(fileSink);
			SaveOptions sinkConfig = new SaveOptions();
			// OVERWRITE replaces any earlier files at the dataset path.
			sinkConfig.setConflictAction(ConflictAction.OVERWRITE);
			
            long startAvroToPQV1 = System.nanoTime();
			
            apiFacade.saveRowBuffer(rowBufferId, sink, sinkConfig);
			
            long endAvroToPQV1 = System.nanoTime();
            long endOverall = System.nanoTime();
            // Build time spans reading and buffering, stream time covers only the save, and total
            // time covers both.
            MoserModuleManager.log(LogLevel.INFO, String.format("Build data set (%s, %s, %s) (%.3f secs).", dsLogicalName, dsCMObjectId, flintDatesetName, ((endPQV0toAvro - startOverall) * 1.0f) / TimeUnit.SECONDS.toNanos(1)) );
            MoserModuleManager.log(LogLevel.INFO, String.format("Stream data set (%s, %s, %s) (%.3f secs).", dsLogicalName, dsCMObjectId, flintDatesetName, ((endAvroToPQV1 - startAvroToPQV1) * 1.0f) / TimeUnit.SECONDS.toNanos(1)) );
            MoserModuleManager.log(LogLevel.INFO, String.format("Total time (%s, %s, %s) (%.3f secs).", dsLogicalName, dsCMObjectId, flintDatesetName, ((endOverall - startOverall) * 1.0f) / TimeUnit.SECONDS.toNanos(1)) );

            MoserModuleManager.log(LogLevel.INFO, String.format("New data set (%s, %s, %s) successful.", dsLogicalName, dsCMObjectId, flintDatesetName));
		} catch (ParseException e) {
			// Read and parse failures are logged and rethrown wrapped in an XQERuntimeException.
			MoserModuleManager.log(LogLevel.ERROR, "Error parsing data file.");
			throw new XQERuntimeException(e);
		} catch (IOException e) {
			MoserModuleManager.log(LogLevel.ERROR, "Error reading data file.");
			throw new XQERuntimeException(e);
		} finally {
			// The server-side row buffer is removed even on failure. The reader and stream are
			// closed quietly, so close errors do not hide the original exception.
			if (rowBufferId != null) {
				apiFacade.removeRowBuffer(rowBufferId);
			}
			IOUtils.closeQuietly(reader);
			IOUtils.closeQuietly(bbos);
		}
	}

	/**
	 * Asks the module manager for the parquet location produced from a CSV source, passing the
	 * module label and the full original module JSON.
	 */
	private static String getCSVToParquetLocation(MoserModule module, Map<String, String> cookiesToMoser, JSONObject jObjOrig, MoserEnv env) {
		MoserModuleManager mm = module.getMetadataConnection().getModuleManager();
		return mm.getCSVToParquet(module.getLabel(), jObjOrig.toString(), cookiesToMoser, env);
	}

	/**
	 * Fills a data source from its JSON and decides its interface. A CSV source becomes parquet
	 * and may be promoted to flint; a PARQUET database type loads the CM output into the dataset
	 * cache; a bare connection string without a type is a relative parquet path; anything else is
	 * a JDBC source. The name is replaced by a CRC32 checksum of the connection details, and the
	 * collected properties become the metadata properties.
	 */
	protected static void initializeDataSource(String cmObjectId, MoserModule module, MoserDataSource ds, JSONObject jDS, String userPassport,
			Map<String, String> cookiesToMoser, 
			String waAssetId,
			boolean bOnlyTable, JSONObject jObjOrig, MoserEnv env) {
		
		JSONObject dbConnectionInfo = null;
		
		// With an asset id, connection details come from the module manager and override the JSON
		// values in replaceWithReal.
		if (waAssetId != null) {
			MoserModuleManager mm = module.getMetadataConnection().getModuleManager();
			dbConnectionInfo = mm.getDataSourceConnectionInfo(waAssetId, cookiesToMoser, env);
		}
		
		JSONArray tables = null;
		String nonEncodedDSName = null;
		String cmDataSource = null;

		Map<String, Object> props = new HashMap<>();
		props.put("queryType", "relational");
		String dbType = replaceWithReal(jDS, "databaseType", dbConnectionInfo);
		
		PrivateKey pk = null;
		// When a data source driver base path is configured, the database type becomes JDBC and
		// the key pair of the current request is fetched for decryption.
		if (MetadataService.getInstance().getDsDriverBasePath() != null) {
			dbType = "JDBC";
			pk = getPrivateKey();
		}
		String dbUID = replaceWithReal(jDS, "user", dbConnectionInfo);
		String dbPW = replaceWithReal(jDS, "password", dbConnectionInfo);
		String dbConnectionString = replaceWithReal(jDS, "connectionString", dbConnectionInfo);
		String dbConnection = replaceWithReal(jDS, "connection", dbConnectionInfo);
		String csvUrl = replaceWithReal(jDS, "csvUrl", dbConnectionInfo);
		
		// Values starting with the key-pair prefix are decrypted with the request key. Passwords
		// may instead carry the CryptoProvider prefix.
		if (dbUID != null && dbUID.startsWith ("{enc}"))
			dbUID = decryptConnection (pk, dbUID.substring(5));
		if (dbPW != null) {
			if (dbPW.startsWith ("{enc}")) {
				dbPW = decryptConnection (pk, dbPW.substring(5));
			} else if(dbPW.startsWith("{CA_enc}")) {
				dbPW = decryptValue(dbPW.substring("{CA_enc}".length()));
			}
		}

		if (dbConnectionString != null && dbConnectionString.startsWith ("{enc}"))
			dbConnectionString = decryptConnection(pk, dbConnectionString.substring(5));
		// A "jdbc" object replaces any connection string read above.
		if(jDS != null && jDS.containsKey("jdbc"))
			dbConnectionString = buildConnectionString(pk, (JSONObject)jDS.get("jdbc"));
		
		// A CSV source: the credentials become Anonymous, the version is fixed at version 1, and
		// the name is the checksum of the CSV URL. Flint promotion is tried when flint is enabled.
		if (csvUrl != null) {
			ds.setInterface("PARQUET");
			
			String connectionString = getCSVToParquetLocation(module, cookiesToMoser, jObjOrig, env);
    		String dsLogicalName = module.getLabel();
    		
    		props.put("connectionString", connectionString);
			ds.setName(getCRC32 (csvUrl));
			ds.setCMDataSource(ds.getName());
			ds.setIsContentManager(false);
			props.put("userID", "Anonymous");
			props.put("password", "Anonymous");
			props.put("dsLogicalName", dsLogicalName);
			props.put("version", ParquetVersionEnum.VERSION_1.getValue());
			checkPQFileAccessible(dsLogicalName, props);
			if (Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer[@enabled]", "true"))) {
				tryToPromoteDSForFlint(ds, props, env.getExecutionEnvironment(), LocalDateTime.now(), ParquetVersionEnum.VERSION_1.getValue(), false, dsLogicalName, false);
			}
			
			dbConnectionString = null;	// Skip term processing below.
			dbType = null;
		}
		
		if (dbType != null) {
			ds.setInterface(dbType);
			
			// For PARQUET, preLoadOutput locates the CM output (and in lazy mode downloads it),
			// and the file's connection string becomes the data source connection.
			if ("PARQUET".equals(dbType)) {
				ContentServiceClient csr = new ContentServiceClient(userPassport, cookiesToMoser);
				
				boolean shouldBeEncrypted = ConfigService.getInstance().getDatasetServiceEnableEncryption();
				nonEncodedDSName = ds.getName();
				
        		JSONObject jObj = preLoadOutput (csr, cmObjectId, module.getLabel(), nonEncodedDSName);

        		// Without lazy conversion, a dataset service set to version 1 asks for older files
        		// to be upgraded instead of converting them here.
        		if (Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer.lazyConversion[@enabled]", "false")) == false) {
        			if(ParquetVersionEnum.VERSION_1.getValue().equals(ConfigService.getInstance().getDatasetServicePQVersion())) {
        				upgradeParquetFileRequest(jObj, userPassport, cookiesToMoser);
        			}
        		}

        	
        		String pqFilePath = (String)jObj.get("connectionString");
    		
        		Date d = convertToDate((String)jObj.get("lastModified"));
        		// The module keeps the earliest last-modified date of its parquet outputs. The
        		// stored date is replaced only when it is null or later than this one.
        		Date lastModified = module.getDatasetLastModifiedDate();
    			if (lastModified == null || lastModified.compareTo(d) > 0) {
    				module.setDatasetLastModifiedDate(d);
    			}
			
        		// The logical name is module label + "_" + original data source name, for example
        		// "Sales_ds1". The data source name itself becomes the checksum of the parquet
        		// connection string, which updateMetadataInfo also uses for the flint path.
        		String dsLogicalName = module.getLabel() + "_" + nonEncodedDSName;
			
        		props.put("connectionString", pqFilePath);
        		props.put("dsLogicalName", dsLogicalName);
				props.put("version", jObj.get("version"));
    			
        		Object numRows = jObj.get("numRows");
        		props.put("numRows", numRows);
    			
    			ds.setName(getCRC32 (pqFilePath));
    			ds.setCMDataSource(ds.getName());
    			ds.setInterface("PARQUET");
				ds.parquetFilePath = (String)jObj.get ("parquet_file_path");

				// Flint promotion runs here only when flint and lazy conversion are both enabled.
				// It passes the output's modification time for the stale-data check.
				if (Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer[@enabled]", "true")) == true &&
					Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer.lazyConversion[@enabled]", "false")) == true) {
						String pqVersion = (String)jObj.get("version");
						LocalDateTime modLDT = convertToLocalDateTime((String)jObj.get("lastModified"));
						tryToPromoteDSForFlint(ds, props, env.getExecutionEnvironment(), modLDT, pqVersion, shouldBeEncrypted, dsLogicalName, false);
        		}
				dbConnectionString = null;
    		}
		}
		
    	if (dbConnectionString != null) {
			// No database type but a connection string means a parquet path stored relative to the
			// dataset directory, unless dataset.connectionStringIsRelativePath is false.
			if (dbType == null) {
				XQEConfiguration xqeConfig = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
				boolean isRelativePath = xqeConfig.getBooleanProperty("dataset.connectionStringIsRelativePath[@enabled]", true);

				if(isRelativePath) {
					// The store id is put back into the path, and the default data file path, or
					// else the dataset service directory, is put in front of it.
					dbConnectionString = unObfuscatePath(cmObjectId, dbConnectionString);
					module.getMetadataConnection();
					dbConnectionString = makeConnectionStringAbsolute (MoserModuleManager.getDefaultDataFilePath (), dbConnectionString);
				}

				nonEncodedDSName = ds.getName();
				
				props.put("connectionString", dbConnectionString);
	    		props.put("dsLogicalName", nonEncodedDSName);
	    		// The version and row count come from JVM system properties here, since no CM
	    		// descriptor is read; numRows must then parse as a long.
	    		props.put("version", System.getProperty("parquet.version", null));
	    		String numRows = System.getProperty("numRows");
	    		if (numRows != null) {
	    			props.put("numRows", Long.parseLong(numRows));
	    		}
				
				// The checksum name is recorded as the CM data source. With flint enabled the name
				// goes back to the original data source name before promotion, and promotion runs
				// only with lazy conversion.
				ds.setName(getCRC32(dbConnectionString));
				ds.setCMDataSource(ds.getName());
				ds.setInterface("PARQUET");

				if (Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer[@enabled]", "true")) == true) {
	    			ds.setName(nonEncodedDSName);
	    			String pqVersion = System.getProperty("parquet.version", null);
					if (Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer.lazyConversion[@enabled]", "false")) == true) {
						tryToPromoteDSForFlint(ds, props, env.getExecutionEnvironment(), null, pqVersion, false, nonEncodedDSName, false);
    				}
    			}
			} else {	
				// Any other type is a JDBC source. The type from the JSON is replaced by JD-NZ for
				// that URL prefix and by JDBC otherwise.
				if (dbConnectionString.startsWith("URL=jdbc:netezza:"))
					dbType = "JD-NZ";
				else
					dbType = "JDBC";
				ds.setInterface(dbType);
	
				// A "connection" value, when present, takes the place of the connection string.
				if (dbConnection != null) {
					dbConnectionString = dbConnection;
				}
				props.put("connectionString", dbConnectionString);
				if (dbUID != null && dbUID.isEmpty() == false) {
					props.put("userID", dbUID);
				}
				if (dbPW != null && dbPW.isEmpty() == false) {
					props.put("password", dbPW);
				}
				ds.setIsContentManager(false);
				
				// The name is the checksum of connection string, user and password concatenated; a
				// null user or password adds the text "null".
				StringBuilder sb = new StringBuilder();
				sb.append(dbConnectionString);
				sb.append(dbUID);
				sb.append(dbPW);
				ds.setName(getCRC32(sb.toString()));
				ds.setCMDataSource(ds.getName());
				
				// A connection string equal to "wkc" marks the data source invalid instead of
				// failing here.
				if("wkc".equals(dbConnectionString)) {
					markInvalidDS(ds, dbConnectionString);
				}
			}
		}
    		
		// The remaining keys are read here. cmDataSource overrides the default set above, catalog
		// and schema are stored on the data source (and, for sources that are not content-manager
		// sources, in the properties), and tables are kept for last.
		for (Object k : jDS.keySet()) {
    		String kName = (String)k;
    		Object v = jDS.get(k);
    		if (v == null) {
    			continue;
    		}
    		
			if (kName.equals ("cmDataSource")) {
				cmDataSource = (String)v;
				ds.setCMDataSource (cmDataSource);
			} else if (kName.equals("catalog")) {
				MoserCatalog cat = new MoserCatalog(module.getMetadataConnection().getNextId(), replaceWithReal(jDS, "catalog", dbConnectionInfo));
				ds.setCatalog(cat);
				
				if (ds.isContentManager() == false) {
		    		props.put("catalog", cat.getName());
				}
			} else if (kName.equals("schema")) {
				String schema = replaceWithReal(jDS, "schema", dbConnectionInfo);
				// The schema may be encrypted with the request key, like the other connection
				// values.
				if (schema.startsWith("{enc}")) {
					schema = decryptConnection(pk, schema.substring(5));
				}
				
				ds.setSchema(schema);
				
				if (ds.isContentManager() == false) {
		    		props.put("schema", schema);
				}
			} else if (kName.equals("table")) {
				tables = (JSONArray)v;
			}
		}
		
		// Without an explicit CM data source, the checksum name doubles as one.
		if (ds.getCMDataSourceName() == null) {
			ds.setCMDataSource(ds.getName());
		}
		// props always holds at least queryType, so the metadata properties are always set.
		if (!props.isEmpty()) {
			ds.setMetadataProperties(props);
		}
		
		// Tables are processed after the name is final, because their query subject unique ids
		// include the data source name.
		if (tables != null) {
			processTables(module, ds, tables, bOnlyTable);
		}
	}

	/**
	 * Stores an error on the data source instead of throwing. The connection string is parsed as
	 * JSON to read wkcConnectionName, and the plain name "wkc" is used when parsing fails or the
	 * field is not a string.
	 */
	protected static void markInvalidDS(MoserDataSource ds, String dbConnectionString) {
		String connName = "wkc";
		try {
			JSONObject jObj = OrderedJSONObject.parse(dbConnectionString);
			Object wkcConnName = jObj.get("wkcConnectionName");
			if(wkcConnName instanceof String) {
				connName = (String)wkcConnName;
			}
		} catch (Exception e) {
			// Fall back to the default connection name
			if(MoserModuleManager.loggingEnabled()) {
				MoserModuleManager.log(LogLevel.TRACE, e.getLocalizedMessage());
			}
		}
		ds.error = new XQERuntimeException(XQEMessageKeys.MSR_InvalideDataSource, connName);
	}

	/**
	 * Parses with DATE_FORMAT_PATTERN, and a parse failure becomes an XQERuntimeException.
	 */
	private static LocalDateTime convertToLocalDateTime(String utcDate) {
		try {
			return LocalDateTime.parse(utcDate, DATETIMEFORMATTER);
		} catch (DateTimeParseException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * The shared SimpleDateFormat is used while holding its own monitor; the pattern matches
	 * convertToLocalDateTime.
	 */
	private static Date convertToDate(String utcDate) {
		try {
			synchronized (DATEFORMAT) {
				return DATEFORMAT.parse(utcDate);
			}
		} catch (java.text.ParseException e) {
			throw new XQERuntimeException(e);
		}
	}

	/**
	 * Stores in jsonResult, and returns, the local parquet connection string for the file's
	 * absolute path, with backslashes turned into '/'.
	 */
	private static String setConnectionString(JSONObject jsonResult, File dataFile) {
		String connectionStr = ";LOCAL;PARQUET;URL="
				+ dataFile.getAbsolutePath().replace("\\", "/");
		jsonResult.put("connectionString", connectionStr);
		return connectionStr;
	}

	/**
	 * Spreads cache files over subdirectories taken from the output id, skipping its first
	 * character: id "i1234abc" gives dir + "12/3/". The id needs at least four characters.
	 */
	private static String buildBasePath(String dir, String outputId) {
		StringBuilder path = new StringBuilder();
		path.append(dir).append(outputId.substring(1, 3)).append("/").append(outputId.substring(3, 4)).append("/");
		return path.toString();
	}

    
	/**
	 * Locates the CM output of a dataset module and returns a descriptor with id, lastModified,
	 * version, numRows, parquet_file_path and connectionString. The data file lives under the
	 * dataset cache directory. It is downloaded here only in lazy conversion mode; otherwise the
	 * descriptor just names where the file would be.
	 */
	private static JSONObject preLoadOutput(ContentServiceClient csr, String objectId, String objectName, String outputName)
	{
		String cacheDir = getDatasetDirectory();
		//Extract the storeId
		String storeId = extractStoreId(objectId);
		//Get the version information for the store Id
		JSONObject version = getVersion(csr, storeId);
		if ( version == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.MSR_ErrorLoadDataFile, storeId);
		}
		String versionId = (String) version.get("id");
		JSONObject output = getOutput(csr, versionId, outputName);
		// An output missing from the latest version may still be produced by a refresh, so a
		// recently modified version is polled before giving up.
		if ( output == null)
		{
			output = waitForOutputToBeRefreshed(csr, version, outputName);
		}
		if ( output == null ) throw new XQERuntimeException(XQEMessageKeys.MSR_ErrorLoadDataFile, storeId);
		String outputId = (String)output.get("id");
		//The unique path
		String basePath = buildBasePath(cacheDir, outputId);
		//
		JSONObject jsonResult = new JSONObject();
		String outputLastModified = (String)output.get("modificationTime");
		JSONObject dataDescriptor = (JSONObject)output.get("dataDescriptor");
		// String.valueOf turns a missing version into the text "null".
		String pqVersion = String.valueOf(dataDescriptor.get("version"));
		Long numRows = (Long)dataDescriptor.get("numRows");
		jsonResult.put("id", outputId);
		jsonResult.put("lastModified", outputLastModified);
		jsonResult.put("version", pqVersion);
		jsonResult.put("numRows", numRows);

		File dataFile;
		LocalDateTime modLDT = convertToLocalDateTime(outputLastModified);
		// Version-1 files get the version text appended before .data, which keeps them apart from
		// older files of the same output.
		if (!ParquetVersionEnum.VERSION_1.getValue().equals(pqVersion))
			dataFile = new File(basePath + outputId + ".data");
		else
			dataFile = new File(basePath + outputId + pqVersion + ".data");
		String parquet_file_path = dataFile.getAbsolutePath();
		jsonResult.put("parquet_file_path", parquet_file_path);
		
		String connStr= setConnectionString(jsonResult, dataFile);		
		// A file already on disk is reused. With flint and lazy conversion on, its recorded
		// metadata is checked first.
		if ( dataFile.exists() )
		{
			if ( Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer[@enabled]","true")) &&
				 Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer.lazyConversion[@enabled]","false")) )
			{
				IDatasetManager datasetMgr = MoserModuleManager.getDatasetManager();
				MetadataInfo metaInfo = datasetMgr.getMetadataInfo(outputId);
				String logicalName = objectName+"_"+outputName;
				/*
				At this point we know that the parquet file is present on disk. However we may still need to
				update the MetadataInfo object in datasetManager if any one of the following conditions is true:
				1. The metaInfo object is missing (null)
				2. The metaInfo is stale AND the modified time of the parquet file bears a later time value than 
				   whats present on the metadataInfo object.
				*/
				if ( metaInfo != null && modLDT.compareTo(metaInfo.getUploadedFileTimestamp()) < 0)
				{
					// Content of the data file appears to be older than the metaInfo object
					throw new XQERuntimeException(XQEMessageKeys.MSR_StaleDataAccess,outputId,
												  metaInfo.getUploadedFileTimestamp(), outputLastModified);
				}
				// The metadata is recorded only when it is missing or older than this output's
				// time; an equal time leaves it as is.
				if ((metaInfo == null) || (modLDT.compareTo(metaInfo.getUploadedFileTimestamp()) > 0))
				{
					updateMetadataInfo(outputId,logicalName,connStr,modLDT);
				}
			}
			return jsonResult;
		}

        // In lazy mode a missing file is downloaded under the per-output lock, and its metadata is
        // recorded for flint.
        if (Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer.lazyConversion[@enabled]","false")))
        {
        	//One lock object per output id, shared by all threads loading it
        	Object lck = new Object();
	    	Object otherLck = sidLOCK.putIfAbsent(outputId, lck);
	    	if (otherLck != null)
	    	{
	    		lck = otherLck;
	    	}
	    	synchronized(lck)
	    	{
	    		loadPQFromCMToDiskShared(dataFile, csr, outputId, pqVersion);
		        if (Boolean.parseBoolean(CONFIG.getStringProperty("queryExecution.flintServer[@enabled]","true")))
		        {
					String logicalName = objectName + "_" + outputName;
		        	updateMetadataInfo(outputId,logicalName,connStr,modLDT);
		        }
	    	}
        }
    	return jsonResult;
	}

    /**
     * <p>
     * @param parquetDescriptor
     * @param cmPassport
     * @param cookies
     * </p>
     <pre>{@code
        Purpose is to request for an upgrade of the parquet dataset file to the V1 i.e(PQ V1) format by the MoserModule
      }</pre>
 	 */
    private static void upgradeParquetFileRequest(JSONObject parquetDescriptor, String cmPassport, Map<String, String> cookies)
	{
    	MoserModuleManager.log(LogLevel.INFO, "Attempting to request for upgrade for the parquet file with descriptor: " 
    			+ parquetDescriptor.toString());
		String storeID = (String) parquetDescriptor.get("id");
		String pqVersion = (String) parquetDescriptor.get("version");
		// Only files below version 1 are sent for upgrade. A DatasetManager must be configured,
		// and a per-store lock plus the manager's requested mark limit the request to one per
		// store id.
		if (!ParquetVersionEnum.VERSION_1.getValue().equals(pqVersion))
		{ //Only require upgrade of parquet files version less than VERSION_1 format

			DatasetManager datasetManager = (DatasetManager) MoserModuleManager.getDatasetManager();
			if (null == datasetManager)
			{
	    		MoserModuleManager.log(LogLevel.WARN, String.format("Upgrade request for parquet file with store id (%s) cannot " +
	    				"be processed because Dataset Manager is not enabled.", storeID));
	    		return;
			}
			ReentrantLock lock = datasetManager.getPQUpgradeRequestToMoserLock(storeID);
			lock.lock();
			try
			{//Need to acquire the lock to ensure that only one thread is able to request for an upgrade 
			 //for the parquet file at any given time
				
				if (datasetManager.hasConversionBeenRequested(storeID))
				{//Once a parquet file has been requested for upgrade to the MoserModule -> then no need making 
				 //said request again.
					MoserModuleManager.log(LogLevel.INFO, String.format("Already requested upgrade for parquet file" +
			    			" with store id: %s.", storeID));
					return;
				}
			
				ParquetsUpgradeClient pqUpgradeClient = new ParquetsUpgradeClient(cmPassport, cookies);
				HTTPClientResponse response = pqUpgradeClient.doUpgradeRequest(storeID, ParquetVersionEnum.VERSION_1.getValue());
				// HTTP 202 (accepted) marks the store id as requested. Any other answer is only
				// logged, so a later load asks again.
				if (202 == response.getRespondeCode())
				{
					datasetManager.markForConversion(storeID); //mark this as requested
					MoserModuleManager.log(LogLevel.INFO, String.format("Upgrade request accepted successfully for parquet file" +
								" with store id: %s.", storeID));
				} else
				{
		    		MoserModuleManager.log(LogLevel.WARN, String.format("Upgrade request failed for parquet file" +
		    			" with store id (%s). The response is: %s.", storeID, response.toString()));
				}
			} finally
			{
				lock.unlock();
			}
		} else
		{
    		MoserModuleManager.log(LogLevel.INFO, String.format("The parquet file with storeID (%s) is already in the desired format.", storeID));
		}

	}

    /**
     * <p>
     * Builds the metadata info object for a stored file and persists it in the dataset manager. It holds:
     * </p>
     * <ul>
     * 		<li>last modified date of a cm file</li>
     * 		<li>the absolute path of the pq file taken from the connection string</li>
     * 		<li>the flintServer dataset path </li>
     * 	</ul>
	 * @param storeID
	 * @param fileName 
	 * @param connectionString 
	 * @param lastModified 
     */
    private static void updateMetadataInfo(String storeID, String fileName, String connectionString, LocalDateTime lastModified)
	{
    	MoserModuleManager.log(LogLevel.INFO, "Attempting to persist metadata info for file with storeID: " + storeID);
		IDatasetManager datasetMgr = MoserModuleManager.getDatasetManager();
		
    	//Generate the MetadataInfo object and store it in the dataset manager
		MetadataInfo metaInfo = new MetadataInfo(storeID,fileName,lastModified);

		// The parquet path is the connection string without its prefix. The flint path is the
		// dataset directory plus the dataset name built from the checksum of the connection
		// string, which matches the name initializeDataSource gives the data source. A refused
		// persist throws.
		metaInfo.setCAPQAbsolutePath(connectionString.substring(";LOCAL;PARQUET;URL=".length()));

		metaInfo.setFlintPQAbsolutePath(getDatasetDirectory() + FlintUtils.generateFlintDatasetName
				 						  (getCRC32(connectionString),fileName));
		if (!datasetMgr.persistMetadataInfo(storeID,metaInfo))
		{
			throw new XQERuntimeException(XQEMessageKeys.MSR_PersistMDInfoFailure, storeID);
		}
	}

	/**
	 * Polls once a second for the named output, but only if the version changed within the
	 * configured threshold. The number of polls is the maximum wait divided by 1000 ms, so 5500 ms
	 * gives 5 tries; an interrupt skips that poll but still counts as a try. Returns null when
	 * nothing appears.
	 */
	private static JSONObject waitForOutputToBeRefreshed(ContentServiceClient csr, JSONObject version, String outputName) {
		long maxWaitTime = ConfigService.getInstance().getMaxWaitTimeDataset2Refresh();
		if ( MoserModuleManager.loggingEnabled() )
		{
			MoserModuleManager.log(LogLevel.INFO,"Check if module is being refreshed. " +
					"Waiting at most "+maxWaitTime+"ms");
		}
		String versionId = (String) version.get("id");
		if ( !versionModifiedRecently(version)) {
			if ( MoserModuleManager.loggingEnabled() )
			{
				MoserModuleManager.log(LogLevel.INFO,"Dataset not modified recently.");
			}
			return null;
		}
		int numTries = 0;
		JSONObject response = null;
		long sleepTime = 1000;  // sleep time in millis
		long maxTries = maxWaitTime/sleepTime; //(maxWaitTime)/sleepTime
		long startTime = System.currentTimeMillis();
		while (numTries < maxTries) {
			try {
				Thread.sleep(sleepTime);
				response = getOutput(csr, versionId, outputName);
			} catch (InterruptedException e) {
				if ( MoserModuleManager.loggingEnabled() )
				{
					MoserModuleManager.log(LogLevel.INFO,e);
				}
			}
			if ( response != null) {
				break;
			}
			numTries++;
		}
		long endTime = System.currentTimeMillis();
		if ( response != null) {
			if ( MoserModuleManager.loggingEnabled() )
			{
				MoserModuleManager.log(LogLevel.INFO,"Module is refreshed. Waited "+
						(endTime - startTime)+"milliseconds.");
			}
		} else {
			if ( MoserModuleManager.loggingEnabled() )
			{
				MoserModuleManager.log(LogLevel.INFO,"Module still not refreshed after waiting "
						+(endTime - startTime)+"ms.");
			}
		}
		return response;
	}

	/**
	 * A missing or malformed modification time reads as 0, so such a version normally counts as
	 * not recently modified.
	 */
	private static boolean versionModifiedRecently(JSONObject version) {
		String modificationTime = (String) version.get("modificationTime");
		long lastModified = getTimeInMillis(modificationTime);
		long currentTime = System.currentTimeMillis();
		if ( currentTime-lastModified <= ConfigService.getInstance().
				getDatasetLastModifiedThreshold()) {
			return true;
		}
		return false;
	}

    /**
     * Creates the file from CM shared between processes (to avoid concurrent writing to a single file).
     * @param dataFile  The file to be created.
     * @param csr : Content Service client
     * @param outputId : Output Id
     * @param dataDescriptorPQVersion : parquet version given by the output data descriptor
     */
    private static void loadPQFromCMToDiskShared(File dataFile, ContentServiceClient csr, String outputId, 
    											 String dataDescriptorPQVersion)
    {
    	// The download goes to a temp file in the target folder. It is moved into place only if no
    	// other writer finished first and its parquet version matches the descriptor.
    	if (dataFile.exists())
    	{
    		return; //already there no more work to be done..
    	}

    	//Create the directory if it does not exist
		File folder = dataFile.getParentFile();
		File tmpFile=null;
		try
		{
			folder.mkdirs();
    		// The temp file sits in the target folder, so the final move stays within one
    		// directory.
    		tmpFile = File.createTempFile(outputId, ".tmp", folder);
    		/*Loads the data file from CM in appropriate location for the tmp file */
    		loadDataFileFromCMOnDisk(tmpFile, csr, outputId);
    		if (dataFile.exists())
    		{
    			FileUtils.deleteQuietly(tmpFile);
    		} else
    		{
    			 // A version mismatch throws, and the catch below then deletes the temp file.
    			 comparePQVersionAgainstOutputDataDescriptorVersion(tmpFile, dataDescriptorPQVersion);
    			// Don't want other threads finding temp file in the cache
    			Files.move(tmpFile.toPath(), dataFile.toPath());
    		}
		} catch (Exception e)
		{
			if (tmpFile != null)
			{
				FileUtils.deleteQuietly(tmpFile);
			}
			if (!dataFile.exists())
			{//Throw the exception only if the file -> dataFile still does not exist. This will help prevent 
			 //situations arising from race conditions in which the dataFile was actually written
			 //successfully by another thread.
				throw new XQERuntimeException(XQEMessageKeys.MSR_ErrorLoadDataFile, e, outputId);
			}			
		}

    }
    /**
     * Compares the PQ version of the PQ File provided with the Data Descriptor 
     * version.
     * @param pqFile
     * @param theDataDescriptorPQVersion
     * @return
     * @throws IOException
     */
    private static boolean comparePQVersionAgainstOutputDataDescriptorVersion(File pqFile, String theDataDescriptorPQVersion) throws IOException
    {
    	// Reads parquet.ca.version from the footer, treating a missing key as LEGACY. Only a
    	// version-1 descriptor is checked: the file must then also be version 1, or an internal
    	// error is thrown. For any other descriptor the result is true.
    	boolean result=true;
    	Configuration conf = FlintUtils.getHadoopConfiguration();
		DatasetParquetReadHelper pqHelper = new DatasetParquetReadHelper();
		pqHelper.readFooter(new Path(pqFile.toString()), conf);
		String pqFileVersion = pqHelper.getKeyValueMetadata().getOrDefault("parquet.ca.version",ParquetVersionEnum.LEGACY.getValue());
		if(ParquetVersionEnum.VERSION_1.getValue().compareTo(theDataDescriptorPQVersion) == 0)
		{ //In this scenario D.D. had a parquet version of VERSION_1: we need to make sure the PQ
			//file is also in the same VERSION_1 format. 
			if (theDataDescriptorPQVersion.compareTo(pqFileVersion) != 0)
			{//However if PQ file version is non VERSION_1 then we have an issue and
			 //we are unable to proceed.
				result = false;
			}
		}
		if(!result)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, 
					String.format("Unexpected Dataset Descriptor: expected (%s) found (%s).",
							pqFileVersion, theDataDescriptorPQVersion));
		}
    	return result;
    }
	/**
	 * Writes the data of the given output from CM into the data file
	 * 
	 * @param dataFile
	 * @throws IOException
	 */
	private static void loadDataFileFromCMOnDisk(File dataFile, ContentServiceClient csr, String outputId) throws IOException
	{
		// Streams the output's data through a buffered stream into the file; both streams are
		// closed even when the download fails.
		if ( MoserModuleManager.loggingEnabled() )
			MoserModuleManager.log(LogLevel.INFO, OperationEnum.START, "start loading data file for "
					+ outputId);
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try 
		{
			fos = new FileOutputStream(dataFile);
			bos = new BufferedOutputStream(fos);
			// Get the stream to the .data content
			csr.getData(outputId,bos);
		}finally {
			if ( bos != null) bos.close();
			if ( fos != null) fos.close();
		}
		if ( MoserModuleManager.loggingEnabled() )
			MoserModuleManager.log(LogLevel.INFO, OperationEnum.END, "end loading data file for "
				+ outputId);
	}
    
	/**
	 * Returns the configured dataset cache directory. The first call also cleans that directory
	 * with the CLEAN_TEMPORARY option and schedules MoserCacheCleanupRunnable on the worker pool.
	 * Every call registers the directory with the cleanup runnable.
	 */
	public static String getDatasetDirectory()
	{
		if ( MoserModuleManager.loggingEnabled() )
		{
			MoserModuleManager.log(LogLevel.INFO,"Getting dataset directory.");
		}
		ConfigService config = ConfigService.getInstance();
		String datasetCacheDirectory = config.getDatasetCacheDirectory();

		if (scheduledCacheCleanup == null)
		{
			synchronized (cleanupLock)
			{
				if (scheduledCacheCleanup == null)
				{
					long cleanupFrequency = config.getDatasetCleanupFrequency();
					if ( MoserModuleManager.loggingEnabled() )
					{
						MoserModuleManager.log(LogLevel.INFO, "Initializing dataset cache cleanup thread to run every " + Long.toString(cleanupFrequency) + " seconds.");
					}
					MoserCacheCleanupRunnable r = MoserCacheCleanupRunnable.getInstance();
					r.deleteDirectories(datasetCacheDirectory, MoserCacheCleanupRunnable.CleanOption.CLEAN_TEMPORARY);
					// The first run comes after one full interval, and each later run starts the
					// same delay after the previous one ends.
					scheduledCacheCleanup = XQEService.getWorkerPool().scheduleWithFixedDelay(r, cleanupFrequency, cleanupFrequency, TimeUnit.SECONDS);
				}
			}
		}

		MoserCacheCleanupRunnable.getInstance().addDirectory(datasetCacheDirectory);
		return datasetCacheDirectory;
	}


	/**
	 * Asks the content service for the items' reportVersion list and returns its first entry. No
	 * response throws MSR_ErrorLoadDataFile, a status of 400 or more throws GEN_InvalidResponse,
	 * and an empty answer returns null.
	 */
	private static JSONObject getVersion(ContentServiceClient csr, String storeId)
	{
		HTTPClientResponse response = csr.getJSON(storeId, "items", "reportVersion");
		if (response == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.MSR_ErrorLoadDataFile,storeId);
		}
		if (response.getRespondeCode() >= 400 )
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_InvalidResponse,response.getRespondeCode(),response.toString());
		}
		JSONObject output = response.getJSONObjectResponse();
		if (output == null) return null;
		//
		JSONArray data =(JSONArray)output.get("data");
		if (data == null || data.isEmpty() ) return null;
		//
		return (JSONObject)data.get(0);
	}

	/**
	 * Lists the outputs of a version with their data descriptor and default name. A single output
	 * is returned whatever its name; with several, the one whose defaultName equals outputName is
	 * returned, or else null.
	 */
	private static JSONObject getOutput(ContentServiceClient csr, String storeId, String outputName)
	{
		HTTPClientResponse response = csr.getJSON(storeId, "items", "output","dataDescriptor" ,"defaultName");
		if (response == null)
		{
			throw new XQERuntimeException(XQEMessageKeys.MSR_ErrorLoadDataFile,storeId);
		}
		if (response.getRespondeCode() >= 400)
		{
			throw new XQERuntimeException(XQEMessageKeys.GEN_InvalidResponse,response.getRespondeCode(),response.toString());
		}
		JSONObject result = response.getJSONObjectResponse();
		if (result == null) return null;
		//
		JSONArray outputs =(JSONArray)result.get("data");
		if ( outputs.size() == 1)
		{
			return (JSONObject)outputs.get(0);
		}
		// Find the output based on the name.
		for (Object o : outputs)
		{
			JSONObject output = (JSONObject) o;
			if (outputName.equals(output.get("defaultName")))
			{
				return output;
			}
		}
		return null;
	}

	/**
	 * Drops the text after the last '.', so "abc.def.ghi" gives "abc.def"; an id without a '.'
	 * comes back whole.
	 */
	private static String extractStoreId(String moduleId)
	{
		return StringUtils.substringBeforeLast(moduleId, ".");
	}

	/**
	 * Rebuilds the real path of a relative parquet connection string by inserting the logical
	 * store id after its first '/'. The id is the module id with ':' as '.', minus "datasets." and
	 * ".physicalmodule"; these are regex replacements, so '.' matches any character.
	 * "datasets:abc:physicalmodule" gives "abc", and "URL=/\f.data" becomes "URL=/abc/f.data".
	 */
	private static String unObfuscatePath(String moduleId, String value)
	{
		String id = moduleId;

		// Find the LCM storeId in the logical path
		id = id.replace(':', '.');
		id = id.replaceFirst("datasets.","");
		id = id.replaceFirst(".physicalmodule","");
		// Unobfuscate the path by feeding that logical storeId with the obfuscated path
		return value.replace('\\', '/').replaceFirst("/", "/" + id);
	}

	/**
	 * Inserts the base path right after the local parquet prefix, using the dataset service
	 * directory when no path is given. "/data" and "URL=/abc/f.data" give "URL=/data/abc/f.data".
	 */
	private static String makeConnectionStringAbsolute (String providedPath, String value)
	{
		// Without a provided path, fall back to the dataset service directory
		if (providedPath == null)
		{
			providedPath = ConfigService.getInstance().getDatasetServiceDirectory();
		}
		// Make absolute.
		return value.replaceFirst(";LOCAL;PARQUET;URL=",";LOCAL;PARQUET;URL="+providedPath);
	}

	/**
	 * Creates the physical table of each JSON table. Unless bOnlyTable is set, it also creates a
	 * database query subject over the table, named after it, with unique id module + "." + data
	 * source + "." + table. With bOnlyTable, tables already on the data source are skipped.
	 */
	protected static void processTables(MoserModule module, MoserDataSource ds, JSONArray tables, boolean bOnlyTable) {
        for (int i = 0; i < tables.size(); i++) {
            JSONObject jTable = (JSONObject) tables.get(i); // table object
            String tableName = (String) jTable.get("name");
            String extTableName = (String) jTable.get("externalName");
            String dataCacheExpiry = (String) jTable.get("dataCacheExpiry");

            // externalName defaults to the table name.
            if (extTableName == null) {
                extTableName = tableName;
            }

            MoserQuerySubject qs = null;
            if (!bOnlyTable) {
                qs = new MoserQuerySubject(module.getMetadataConnection().getNextId(), tableName, i);
                qs.setParentModule(module);
                qs.setParentDataSource(ds);
                qs.setQuerySubjectDataCacheExpiry(dataCacheExpiry);
                module.addQuerySubject(qs);

                qs.setDefinitionType("dbQuery");
                qs.setQuerySubjectType(IQuerySubject.QuerySubjectTypeEnum.DBQSASVIEW);
                qs.setUniqueID(module.getUniqueName() + "." + ds.getName() + "." + qs.getName());
                qs.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(module.getUniqueName() + "." + ds.getName(), qs.getName()));
                String sqlText = generateCogSQL(qs.getName());
                qs.setSql(sqlText);

                qs.setClassifier(QsClassifierType.SQL_QUERY_SUBJECT);
            } else {
                if (ds.getTableByName(tableName) != null) {
                    continue;
                }
            }
            MoserPhysicalTable tb = new MoserPhysicalTable(module.getMetadataConnection().getNextId(),
                    tableName);
            ds.addTable(tableName, tb);
            tb.setExternalName(extTableName);

            String pkName = null;
            HashSet<String> pkColumnNames = null;

            //primary Keys
            JSONArray jPKs = (JSONArray) jTable.get("primaryKey");
            // Key columns are read only when exactly one primaryKey entry exists; a key without a
            // name is called "primaryKey".
            if (jPKs != null && jPKs.size() == 1 ) {
                JSONObject jPK = (JSONObject) jPKs.get(0);
                JSONArray jKeyedCols = (JSONArray) jPK.get("keyedColumn");

                if (jKeyedCols != null && !jKeyedCols.isEmpty()) {
                    pkColumnNames = new HashSet<>();

                    for (Object keyCol : jKeyedCols) {
                        pkColumnNames.add((String) keyCol);
                    }
                }
                //no name?
                pkName = (String) jPK.get("name");
                if (pkName == null) {
                    pkName = "primaryKey";
                }
            }

            //columns
            JSONArray jColumns = (JSONArray) jTable.get("column");
            if (jColumns != null) {
                processColumn(module, qs, tb, jColumns, pkName, pkColumnNames);
            }
            //table items
            JSONArray jTableItems = (JSONArray) jTable.get("tableItem");
            if (jTableItems != null) {
                processTableItem(module, qs, tb, jTableItems, pkName, pkColumnNames);
            }
        }
    }

    /**
     * Puts the table name in double quotes inside the fixed sql, column and table markup that
     * selects all columns.
     */
    protected static String generateCogSQL(String tableName)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<sql type=\"norbevia\">select <column>*</column> from <table>");
        sb.append("\"");
        sb.append(tableName);
        sb.append("\"");
        sb.append("</table></sql>");

        return sb.toString();
    }

    /**
     * Adds one column per JSON entry; key and attribute sets are collected per call.
     */
    protected static void processColumn(MoserModule module,MoserQuerySubject qs, MoserPhysicalTable  tb, JSONArray jColumns, String pkName,
            Set<String> pkColumnNames) {
        TreeSet<IQueryItem> primaryKeyQIs = new TreeSet<IQueryItem>();
        TreeSet<IQueryItem> attributeQIs = new TreeSet<IQueryItem>();

        for (Object o : jColumns) {
            JSONObject jCol = (JSONObject) o;
            processColumn(module, qs, tb, pkColumnNames, primaryKeyQIs, attributeQIs, jCol);
        }
    }

    /**
     * Table items wrap columns. Only the "column" entry of each item is processed, and other
     * entries are ignored.
     */
    protected static void processTableItem(MoserModule module,MoserQuerySubject qs, MoserPhysicalTable  tb, JSONArray jTableItems, String pkName,
            Set<String> pkColumnNames) {
        TreeSet<IQueryItem> primaryKeyQIs = new TreeSet<IQueryItem>();
        TreeSet<IQueryItem> attributeQIs = new TreeSet<IQueryItem>();

        for (Object o : jTableItems) {
            JSONObject tableItem = (JSONObject) o;

            for (Object e : tableItem.entrySet()) {
                @SuppressWarnings("unchecked")
				Map.Entry<String, JSONObject> entry = (Map.Entry<String, JSONObject>) e;
                if ("column".equals(entry.getKey())) {
                    processColumn(module, qs, tb, pkColumnNames, primaryKeyQIs, attributeQIs, entry.getValue());
                }
            }
        }
    }


    /**
     * Always adds a physical column. A query item is created as well only when a query subject
     * exists; it gets index -1 and unique id qs + "." + name, and is sorted into key or attribute
     * items when key columns are known.
     */
    private static void processColumn(MoserModule module, MoserQuerySubject qs,
        MoserPhysicalTable tb, Set<String> pkColumnNames, TreeSet<IQueryItem> primaryKeyQIs, 
        TreeSet<IQueryItem> attributeQIs, JSONObject jCol)
    {
        String name = (String)jCol.get("name");
        MoserQueryItem qi = null;
        if ( qs != null)
        {
            
            qi = new MoserQueryItem(module.getMetadataConnection().getNextId(), name, -1);        
            qi.setQuerySubject(qs);
            qi.setParent(qs);
            
            qi.setUniqueID(qs.getUniqueID() + "." + qi.getName());
            qi.setV5UniqueName(UniqueNameGenerator.appendUniqueName(qs.getV5UniqueName(), qi.getName()));

            qs.addQueryItem(qi);
            module.registerExpressionObject(qi.getUniqueID(), qi);

            if ( pkColumnNames != null )
            {
                if ( pkColumnNames.contains(name) )
                    primaryKeyQIs.add(qi);        
                else
                    attributeQIs.add(qi);
            }
        }
        MoserPhysicalColumn cl = new MoserPhysicalColumn(module.getMetadataConnection().getNextId(), name);
        tb.addColumn(cl);

        initializeColumn(qi, cl, jCol);
    }

    /**
     * Applies datatype and nullable to both the column and its query item. JMD names are mapped to
     * SQL names first, and a data type that fails to parse is replaced by varchar(2000) and parsed
     * again.
     */
    protected static void initializeColumn(MoserQueryItem qi, MoserPhysicalColumn cl, JSONObject jCol)
    {
        for ( Object k : jCol.keySet())
        {
            String kName = (String)k;
            Object v = jCol.get(k);

            if ( v == null)
                continue;
            if ( kName.equals("datatype"))
            {
                // "datatype" : "time"
                String dtTxt = ((String)v).toLowerCase(Locale.ENGLISH); 
                IDataType dt = null; 
                while (dt == null)
                {
                    try
                    {
                        dt = SQLProcessor.parseDataType(MoserModuleUtil.getSQLDataTypeFromJMDDataType(dtTxt));
                    }
                    catch (ParseException e)
                    {
                        // set default data type VARCHAR(2000)
                        dtTxt = "varchar(2000)";
                    }
                }
                
                if ( qi != null)
                    qi.setDataType(dt);
                cl.setDataType(dt);
            }
            else if ( kName.equals("nullable"))
            {
                Boolean f = (Boolean)v; 
                if ( qi != null)
                    qi.setIsNullable(f);
                cl.setIsNullable(f);
            }
        }
    }
    
    /**
     * Sets up a model query subject with unique id module unique name + "." + name, for example
     * "M.Sales", and then reads its body.
     */
    public static void initializeQuerySubject(IMoserModule module, MoserQuerySubject qs, JSONObject jQS, 
        String userPassport, List<ExpressionResolveContext> c, Map<String, String> cookiesToMoser, 
        boolean bTop, MoserEnv env, FormatConverter fc)
    {
        qs.setDefinitionType("modelQuery");
        qs.setQuerySubjectType(IQuerySubject.QuerySubjectTypeEnum.MODELQUERYSUBJECT);
    
        qs.setUniqueID(((MoserModule)module).getUniqueName() + "." + qs.getName());
        qs.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(((MoserModule)module).getUniqueName(), qs.getName()));
    
        initializeQuerySubjectDef( module, qs, jQS, userPassport, c, cookiesToMoser, bTop, env, fc);        
    }

    /**
     * Reads the body of a model query subject: items or, without them, query items, then embedded
     * and security filters and item normalization. DeterminantDef starts stopped and is opened
     * only while items are processed.
     */
    protected static void initializeQuerySubjectDef(IMoserModule module, MoserQuerySubject qs, JSONObject jQS,
        String userPassport, List<ExpressionResolveContext> c, Map<String, String> cookiesToMoser, 
        boolean bTop, MoserEnv env, FormatConverter fc)
    {
        JSONArray items = null;
        JSONArray queryItems = null;
        JSONArray filters = null;
        JSONArray securityFilters = null;
        JSONObject itemNormalization = null;

        String label = null;

        for ( Object k : jQS.keySet())
        {
            String kName = (String)k;
            Object v = jQS.get(k);
    
            if ( kName.equals("queryItem"))
                queryItems = (JSONArray)v;
            else if ( kName.equals("querySubjectUsage"))
                qs.setQuerySubjectUsage(convertQuerySubjectUsageToEnum((String)v));
            else if ( kName.equals("selectListControl") ){
                qs.selectListControl = convertSelectListControlToEnum((String)v);
            }
            else if ( kName.equals("generateSQL"))
                qs.setGeneratedSQLOption((String)v);
            else if ( kName.equals("ref"))
                qs.setRefs((JSONArray)v);
            else if (kName.equals("originalRef")){
            	qs.setOriginalRefs((JSONArray)v);
            }
            else if (kName.equals("filter"))
                filters = (JSONArray)v;
            else if ( kName.equals("securityFilter"))
                securityFilters = (JSONArray)v;
            else if ( kName.equals("label"))
                label = (String)v;
            else if ( kName.equals("item"))
                items = (JSONArray)v;
            else if (kName.equals("itemNormalization"))
            	itemNormalization = (JSONObject) v;
            else if ( kName.equals("dataCacheExpiry"))
            	qs.setQuerySubjectDataCacheExpiry((String) v);
            
        }
    
        if ( label != null)
            qs.setLabel(label);
    
        DeterminantDef det = new DeterminantDef();    
        det.bStop = true;
        det.userPassport = userPassport;
        det.cookiesToMoser = cookiesToMoser;
    
        // item takes precedence over queryItem. For top modules, items whose expressions depend on
        // post-aggregate calculations are found first, so processItem builds them as calculations.
        if ( items != null )
        {
            // Calculate items
            det.bStop = false;
            if (bTop)
              det.calcUniqueIds = getQueryItemsTreatedAsCalculation(((MoserModule)module).getUniqueName(), qs.getUniqueID(), items);

            processItem(module, qs, items, c, det, bTop, null, env, fc);
        }
        else if ( queryItems != null )
        {
            det.bStop = false;
            processQueryItem(module, qs, queryItems, c, det, bTop, env, fc);
        }
    
        if ( filters != null)
        {
            det.bStop = true;
            processEmbeddedFilters(module, qs, filters, c);
        }
        if ( securityFilters != null)
            processSecurityFilters(module, qs, securityFilters, c);

        // item normalization
        if ( itemNormalization != null )
        {
        	resolveItemNormalization(qs, itemNormalization);
        }
    
     // Save the query subject as a ExpressionResolveContext
        QsClassifierType classifier = qs.getClassifier();
        // Only operation and join subjects are queued, together with their JSON, so that
        // postResolve can bind their source query subjects.
        if ( c != null && (classifier == QsClassifierType.OPERATION_QUERY_SUBJECT || classifier == QsClassifierType.JOIN_QUERY_SUBJECT))
        {
            ExpressionResolveContext o = new ExpressionResolveContext();
            o.objResolve = qs;
            o.parentChain = new ArrayList<IMetadata>();
            o.moserModule = (MoserModule)module;
            o.userPassport = det.userPassport;
            o.cookiesToMoser = det.cookiesToMoser;
            o.jsonDef = jQS;
    
            c.add(o); 
        }
    }

    /**
     * Finds items that must be treated as calculations because they use a post-aggregate
     * calculation, directly or through other items. The seeds are items with regularAggregate
     * "calculated" and items under a two-part split. Each round then adds the items whose
     * expressions name an item found in the previous round: if a is calculated, b uses a and c
     * uses b, round one adds b and round two adds c. Returns their full unique ids, or null when
     * there are none.
     */
    protected static Set<String> getQueryItemsTreatedAsCalculation(
      String moduleUID, String qsUID, JSONArray items)
    {
      HashSet<String> calcsId4Expr = new HashSet<String>();
      HashSet<String> calcsId = new HashSet<String>();
      HashMap<String, JSONObject> others = new HashMap<String, JSONObject>();
      // Length of the module prefix plus the dot, so substring(prefixLen) turns "M.Q.x" into "Q.x"
      // for module "M".
      int prefixLen = moduleUID.length() + 1;
      getInitialCalculationIds(prefixLen, qsUID, false, items, calcsId4Expr, calcsId, others);
      // There is nothing to propagate when no calculation exists or no other item could depend on
      // one.
      if (calcsId4Expr.isEmpty() || others.isEmpty())
      {
        return null;
      }
      HashMap<String, Pair> othersToIds = new HashMap<String, Pair>();
      for (Iterator<Map.Entry<String, JSONObject>> it = others.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry<String, JSONObject> entry = it.next();
        JSONObject jQI = entry.getValue();
        String expr = (String)jQI.get("expression");
        if (null == expr)
        {
          continue;
        }
        List<String[]> ids = ItemScanner.collectIdentifiers(expr);
        if (ids.isEmpty())
        {
          continue;
        }
        Pair p = new Pair(jQI.get("identifier"), ids);
        othersToIds.put(entry.getKey(), p);
      }
      if (othersToIds.isEmpty())
      {
        return null;
      }
      Set<String> rt = new HashSet<String>();
      Set<Pair> tmp = null;
      // Each round replaces the seed sets with the items just found and removes those items from
      // the candidates, so the loop ends when a round finds nothing.
      while (!(tmp = getCalculations(othersToIds, calcsId4Expr, calcsId)).isEmpty())
      {
        calcsId4Expr.clear();
        calcsId.clear();
        for (Iterator<Pair> it=tmp.iterator(); it.hasNext();)
        {
          Pair p = it.next();
          String fullId = (String)p.getSecond();
          String id = (String)p.getFirst();
          String id4Expr = fullId.substring(prefixLen);
          rt.add(fullId);
          calcsId4Expr.add(id4Expr);
          calcsId.add(id);
          othersToIds.remove(fullId);
        }
      }
      if (rt.isEmpty())
      {
        return null;
      }
      return rt;
    }

    /**
     * Returns (identifier, full unique id) pairs for the candidates whose expressions use any id
     * in the seed sets.
     */
    protected static Set<Pair> getCalculations(Map<String, Pair> othersToIds, Set<String> calcsId4Expr, Set<String> calcsId)
    {
      HashSet<Pair> r = new HashSet<Pair>();
      for (Iterator<Map.Entry<String, Pair>> it = othersToIds.entrySet().iterator(); it.hasNext();)
      {
        Map.Entry<String, Pair> entry = it.next();
        String fullId = entry.getKey();
        Pair p = entry.getValue();
        String id = (String)p.getFirst();
        List<String[]> usedIds = (List)p.getSecond();
        if (idsUsed(usedIds, calcsId4Expr, calcsId))
        {
          r.add(new Pair(id, fullId));
        }
      }
      return r;
    }

    /**
     * A one-part reference is matched against bare identifiers. A longer one is joined with dots
     * and matched against QS-qualified ids, so ["Q","a"] is checked as "Q.a".
     */
    protected static boolean idsUsed(List<String[]> usedIds, Set<String> calcsId4Expr, Set<String> calcsId)
    {
      for (String[] usedId : usedIds)
      {
        if (usedId.length == 1)
        {
          if (calcsId.contains(usedId[0]))
          {
            return true;
          }
        }
        else
        {
          String id4expr = buildNameFromParts(usedId);
          if (calcsId4Expr.contains(id4expr))
          {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Walks items recursively through folders and nested items. Items with regularAggregate
     * "calculated", and any item under a parent with a two-part split reference (bSplit), are
     * seeds: their id without the module prefix goes to calcsId4Expr, and for calculated items the
     * bare identifier also goes to calcsId. Other items become candidates keyed by full unique id.
     */
    protected static void getInitialCalculationIds(int prefix, String parentUID, boolean bSplit, JSONArray items, Set<String> calcsId4Expr, Set<String> calcsId, Map<String, JSONObject> others)
    {
      for (int i=0; i<items.size(); ++i)
      {
        JSONObject jITM = (JSONObject)items.get(i);
        JSONObject jQI = (JSONObject)jITM.get("queryItem");
        JSONObject jFolder = null;
        if (jQI == null)
          jFolder = (JSONObject)jITM.get("folder");
        if (jFolder != null)
        {
          JSONArray jItems = (JSONArray)jFolder.get("item");
          if (jItems != null)
          {
            getInitialCalculationIds(prefix, parentUID, bSplit, jItems, calcsId4Expr, calcsId, others);
          }
        }
        else if (jQI != null)
        {
          String qiId = (String)jQI.get("identifier");
          String uID = parentUID + "." + qiId;
          if (bSplit || isPostAggregateCalculation(jQI))
          {
            calcsId4Expr.add(uID.substring(prefix));
            if (!bSplit)
            {
              calcsId.add(qiId);
            }
          }
          else
          {
            others.put(uID, jQI);
          }
          boolean bS = false;
          JSONArray sp = (JSONArray)jQI.get("splitDefinition");
          if (notEmptyArray(sp))
          {
            JSONObject aSP = (JSONObject)sp.get(0);
            String spRef = (String)aSP.get("ref");
            String[] nameParts = spRef.split("\\.");
            // Only the first split definition counts. A reference with exactly two dot-separated
            // parts marks all children as split items.
            bS = (nameParts.length == 2);
          }
          JSONArray jItems = (JSONArray)jQI.get("item");
          if (jItems != null)
          {
            getInitialCalculationIds(prefix, uID, bS, jItems, calcsId4Expr, calcsId, others);
          }
        }
      }
    }

    /**
     * Builds a QS-qualified id by walking up the parents to the enclosing query subject, keeping
     * the names of query items, calculations and the subject. Folders are skipped, so item x in
     * folder F of subject Q gives "Q.x".
     */
    protected static String getId(IMetadata o)
    {
      ArrayList lst = new ArrayList();
      for (IMetadata p=o; p != null; p=p.getParentObject()){
        if ((p instanceof MoserQueryItem) || (p instanceof MoserCalculation) || (p instanceof MoserQuerySubject))
        {
          lst.add(0,  p.getName());
        }
        if (p instanceof MoserQuerySubject)
        {
          break;
        }
      }
      return partsToString((String[])lst.toArray(new String[0]));
    }

    /**
     * Joins parts with '.', removing one pair of surrounding square brackets from each part, so
     * {"[Q]","x"} gives "Q.x".
     */
    protected static String partsToString(String[] parts)
    {
      StringBuilder sb = new StringBuilder();
      for (int i=0; i<parts.length; ++i)
      {
        if (i>0)
        {
          sb.append(".");
        }
        if ( (parts[i].startsWith("[")) && (parts[i].endsWith("]")) )
        {
          sb.append(parts[i].substring(1, parts[i].length() - 1));
        }
        else
        {
          sb.append(parts[i]);
        }
      }
      return sb.toString();
    }

    /**
     * Accepts only fact usage (case ignored), and only expressions whose identifiers all name
     * items of the same query subject. Identifiers not starting with the subject name are
     * qualified with it first, so "amount" in Q is checked as "Q.amount".
     */
    protected static boolean validateCalculatedQueryItemExpr(String qsId, String expr, String u, Set<String> idsCopy)
    {
      if (!"fact".equalsIgnoreCase(u))
      {
        return false;
      }
      List<String[]> objs= ItemScanner.collectIdentifiers(expr);
      for (Iterator<String[]> it=objs.iterator(); it.hasNext();)
      {
        String[] p = it.next();
        String id = partsToString(p);
        String first = p[0];
        if ( (first.startsWith("[")) && (first.endsWith("]")) )
        {
          first = first.substring(1, first.length() - 1);
        }
        if (!qsId.equals(first))
        {
          id = qsId + "." + id;
        }
        if (!idsCopy.contains(id))
        {
          return false;
        }
      }
      return true;
    }

    /**
     * Returns the error to report, or null when the check passes or does not apply (no enclosing
     * query subject or no usage). The calculation itself is left out of the id set, so it cannot
     * refer to itself.
     */
    public static XQERuntimeException preCheckCalculatedQueryItem(MoserCalculation calc, String calculationExpression)
    {
      MoserQuerySubject qs = getParentQuerySubject(calc);
      if (qs == null)
      {
        return null;
      }
      if (calc.usage == null)
      {
        return null;
      }
      Set<String> ids = new HashSet<String>();
      for (Iterator<MoserQueryItem> it = qs.queryItems.iterator(); it.hasNext();)
      {
        ids.add(getId((MoserQueryItem)it.next()));
      }
      for (Iterator<MoserCalculation> it = qs.calculations.iterator(); it.hasNext();)
      {
        MoserCalculation c = it.next();
        if (c.equals(calc))
        {
          continue;
        }
        ids.add(getId(c));
      }
      String u = calc.getUsage();
      if (!validateCalculatedQueryItemExpr(qs.getName(), calculationExpression, u, ids))
      {
        XQERuntimeException e = new XQERuntimeException( XQEMessageKeys.MSR_InvalideCalculatedQueryItem, calc.getName(), qs.getName());
        return e;
      }
      return null;
    }

    /**
     * Runs the same check for a new expression with the given usage against all items and
     * calculations of qs, returning an error or null.
     */
    public static XQERuntimeException preCheckCalculatedExpression(MoserQuerySubject qs, String calculationExpression, String usage)
    {
      Set<String> ids = new HashSet<String>();
      for (Iterator<MoserQueryItem> it = qs.queryItems.iterator(); it.hasNext();)
      {
        ids.add(getId((MoserQueryItem)it.next()));
      }
      for (Iterator<MoserCalculation> it = qs.calculations.iterator(); it.hasNext();)
      {
        ids.add(getId((MoserCalculation)it.next()));
      }
      if (!validateCalculatedQueryItemExpr(qs.getName(), calculationExpression, usage, ids))
      {
        XQERuntimeException e = new XQERuntimeException(XQEMessageKeys.MSR_InvalideCalculatedExpression, qs.getName());
        return e;
      }
      return null;
    }
    
    public static MoserQuerySubject getParentQuerySubject(IMetadata o)
    {
      for (IMetadata p = o; p != null; p = p.getParentObject())
      {
        if ((p instanceof MoserQuerySubject))
        {
          return (MoserQuerySubject)p;
        }
      }
      return null;
    }
    
    /**
     * A subject typed in SQL becomes a plain model query bound to a database query subject that
     * holds the SQL, so its items resolve against the projected columns.
     */
    protected static void initializeQuerySubjectTypedInSQL(IMoserModule module, MoserQuerySubject qs, JSONObject jQS,
        String userPassport, List<ExpressionResolveContext> c, Map<String, String> cookiesToMoser, 
        boolean bTop, MoserEnv env, FormatConverter fc)
    {
        qs.setClassifier(QsClassifierType.QUERY_SUBJECT);
        qs.setDefinitionType("modelQuery");
        qs.setQuerySubjectType(IQuerySubject.QuerySubjectTypeEnum.MODELQUERYSUBJECT);
    
        qs.setUniqueID(((MoserModule)module).getUniqueName() + "." + qs.getName());
        qs.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(((MoserModule)module).getUniqueName(), qs.getName()));
        
        // Create a DBQuerySubject for the SQL
        JSONObject sqlQuery = (JSONObject)jQS.get("sqlQuery");
        qs.addSourceQuerySubjectsForBinding(createDBQuerySubjectForSQLQuery(module, sqlQuery, qs, env, fc));
   
        // Process filter, securityFilter, etc.
        initializeQuerySubjectDef( module, qs, jQS, userPassport, c, cookiesToMoser, bTop, env, fc);
    }
    
    /**
     * Builds the database query subject nested under parentQS, with unique id parent + "." +
     * identifier and index -1. generateTypedInSQL supplies its SQL and passes back the first
     * referenced data source through the one-element array. Each projected item is created and
     * initialized without a resolve list or determinant.
     */
    protected static MoserQuerySubject createDBQuerySubjectForSQLQuery(IMoserModule module, JSONObject sqlQuery,
        MoserQuerySubject parentQS, MoserEnv env, FormatConverter fc)
    {
        String id = (String)sqlQuery.get("identifier");
        MoserQuerySubject qs = new MoserQuerySubject(module.getMetadataConnection().getNextId(), id, -1);
        qs.setParentModule((MoserModule)module);
        qs.setQuerySubjectType(IQuerySubject.QuerySubjectTypeEnum.DBQSASVIEW);
        qs.setDefinitionType("dbQuery");
    
        qs.setUniqueID(parentQS.getUniqueID() + "." + qs.getName());
        qs.setV5UniqueName(UniqueNameGenerator.appendUniqueName(parentQS.getV5UniqueName(), qs.getName()));
    
        String[] cmDS = new String[1];
        cmDS[0] = null;
        qs.setSql(generateTypedInSQL(module, sqlQuery, cmDS));
        if ( cmDS[0] != null)
            qs.cmDataSourceName = cmDS[0];
        
        qs.setClassifier(QsClassifierType.SQL_QUERY_SUBJECT);
    
        // Project items
        JSONArray projItems = (JSONArray)sqlQuery.get("projectedItem");
        if ( notEmptyArray(projItems))
        {
            for ( int i = 0; i < projItems.size(); i ++)
            {    
                JSONObject aProjItem = (JSONObject)projItems.get(i);
    
                String name = (String)aProjItem.get("identifier");
                MoserQueryItem qi = new MoserQueryItem(module.getMetadataConnection().getNextId(), name, i);
                qi.setQuerySubject(qs);
                qs.addQueryItem(qi);
                
                qi.setDefaultLocale(((MoserModule)module).getExpressionLocale());
                qi.setUniqueID(qs.getUniqueID() + "." + qi.getName());
                qi.setV5UniqueName(UniqueNameGenerator.appendUniqueName(qs.getV5UniqueName(), qi.getName()));

                initializeQueryItem(module, qi, aProjItem, qs, null, null, false, env, fc);
    
                ((MoserModule)module).registerExpressionObject(qi.getUniqueID(), qi);
            }
        }
        return qs;
    }
    

    
    /**
     * Wraps the SQL text, escaped through StringSubstitutionEngine, in an sql element with an
     * optional type attribute; type native and text T give <sql type="native">T</sql>. The first
     * datasourceRef entry is passed back through cmDS[0].
     */
    protected static String generateTypedInSQL(IMoserModule module, JSONObject sqlQuery, String[] cmDS)
    {
        // <sql type="...">...</sql>
        String sqlText=null;
        String sqlType=null;
        for ( Object k : sqlQuery.keySet())
        {
            String kName = (String)k;
            Object v = sqlQuery.get(k);
            if ( kName.equals("sqlText"))    
                sqlText = (String)v;
            else if ( kName.equals("sqlType"))
                sqlType = (String)v;
            else if ( kName.equals("datasourceRef"))
            {
                JSONArray dsRef = (JSONArray)v;
                if ( notEmptyArray(dsRef))
                    cmDS[0] = (String)dsRef.get(0);
            }
        }
    
        StringBuilder sb = new StringBuilder();
        sb.append("<sql");
    
        if ( sqlType != null)
        {
            sb.append(" type=");
    
            sb.append("\"");
            sb.append(sqlType);
            sb.append("\"");
        }
        sb.append(">");
    
        if ( sqlText != null)
            sb.append(StringSubstitutionEngine.escapeString(sqlText));
    
        sb.append("</sql>");
    
        return sb.toString();
    }
    /**
     * Creates one embedded filter per JSON entry, registers it as qs unique id + "." + identifier,
     * and queues it with the subject as parent.
     */
    private static void processEmbeddedFilters(IMoserModule module, MoserQuerySubject qs, JSONArray filters,
        List<ExpressionResolveContext> c)
    {
        if (MoserModuleManager.loggingEnabled())
        {
            MoserModuleManager.log(LogLevel.TRACE, "processEmbeddedFilters of moduleId=" + module.getIdentifier());
        }
        
        for ( int i = 0; i < filters.size(); i ++)
        {    
            JSONObject filter = (JSONObject)filters.get(i);
    
            String name = (String)filter.get("identifier");
            MoserEmbeddedFilter eFilter = new MoserEmbeddedFilter(module.getMetadataConnection().getNextId(), name);
            eFilter.setQuerySubject(qs);
    
            String fExpression = (String)filter.get("expression");
            if ( fExpression != null)
            {
                eFilter.setExpression(fExpression);    
                eFilter.setDefaultLocale(((MoserModule)module).getExpressionLocale());
            }
    
            // save the embedded filter as a ExpressionResolveContext
            if ( c != null)
            {
                ExpressionResolveContext o = new ExpressionResolveContext();
                o.objResolve = eFilter;
                o.parentChain = new ArrayList<IMetadata>();
                o.parentChain.add(qs);
                o.moserModule = (MoserModule)module;
                c.add(o); 
            }
            
            Boolean b = (Boolean) filter.get("postAutoAggregation");
            if (Boolean.TRUE.equals(b))
            {
            	eFilter.setPostAutoAggregation(true);
            }
    
            qs.addEmbeddedFilter(eFilter);
    
            ((MoserModule)module).registerExpressionObject(qs.getUniqueID()+ "." + name, eFilter);
        }
    }
    private static void processSecurityFilters(IMoserModule module, MoserQuerySubject qs, JSONArray filters,
        List<ExpressionResolveContext> c)
    {
        if (MoserModuleManager.loggingEnabled())
        {
            MoserModuleManager.log(LogLevel.TRACE, "processSecurityFilters of moduleId: " + module.getIdentifier());
        }
        
        for (Iterator<Object> iterator = filters.iterator(); iterator.hasNext();) {
            Object current = iterator.next();
            processSecurityObjects((JSONObject)current, qs, module, c);
        }
    }


	/**
	 * Creates one embedded security filter per cmSearchPath entry of the filter's security object;
	 * all of them share the filter expression and the display path. Filters without a
	 * securityObject are skipped. Each filter name is qs unique id + "." + filter id, and it is
	 * registered under qs unique id + "." + that name.
	 */
	private static void processSecurityObjects(
			final JSONObject filter,
			MoserQuerySubject qs,
			IMoserModule module,
			List<ExpressionResolveContext> contexts) {

		// if no security object has been
		// defined in the querysubject return with no action.
		if(!filter.containsKey("securityObject")) {
			return;
		}

		JSONObject securityObj = (JSONObject)filter.get("securityObject");
		String filterId = (String) filter.get("identifier");
		String securityObjName = (String) securityObj.get("displayPath");

		JSONArray arrSecurityObj = (JSONArray) securityObj.get("cmSearchPath");

		// for loop processes each security object creating
		// an embedded filter for each object.
		for(Object current : arrSecurityObj) {
			ArrayList<ISecurityObject> objs = new ArrayList<ISecurityObject>();

			String name = qs.uniqueId + "." + filterId;
			MoserEmbeddedFilter eFilter = new MoserEmbeddedFilter(
					module.getMetadataConnection().getNextId(),
					name);
			eFilter.setQuerySubject(qs);

			String fExpression = (String) filter.get("expression");
			if(fExpression !=null) {
				eFilter.setExpression(fExpression);
				eFilter.setDefaultLocale((( MoserModule ) module).getExpressionLocale());
			}

			if(contexts != null) {
				ExpressionResolveContext ctx = new ExpressionResolveContext();

				ctx.objResolve = eFilter;
				ctx.parentChain = new ArrayList<IMetadata>();
				ctx.parentChain.add(qs);
				ctx.moserModule = (MoserModule)module;

				contexts.add(ctx);
			}

			objs.add(new MoserSecurityObject(module.getMetadataConnection().getNextId(),
					securityObjName, (String) current));

			eFilter.setSecurityObject(objs);

			qs.addSecurityFilter(eFilter);
			( ( MoserModule ) module ).registerExpressionObject(qs.getUniqueID() + "." + name, eFilter);
		}
	}

	/**
	 * bridge and summaryQuery are recognised exactly; anything else, including null, is AUTOMATIC.
	 */
	protected static IQuerySubject.QuerySubjectUsageEnum convertQuerySubjectUsageToEnum(String qsUsage) {
		if("bridge".equals(qsUsage)) {
			return IQuerySubject.QuerySubjectUsageEnum.BRIDGE;
		} else if("summaryQuery".equals(qsUsage)) {
			return IQuerySubject.QuerySubjectUsageEnum.SUMMARY_QUERY;
		} else {
			return IQuerySubject.QuerySubjectUsageEnum.AUTOMATIC;
		}
	}

	/**
	 * Matching ignores case; anything else, including null, is AUTOMATIC.
	 */
	protected static IQuerySubject.SelectListControl convertSelectListControlToEnum(String v) {
		if("usedQueryItems".equalsIgnoreCase(v)) {
			return IQuerySubject.SelectListControl.USEDQUERYITEMS;
		} else if("allQueryItems".equalsIgnoreCase(v)) {
			return IQuerySubject.SelectListControl.ALLQUERYITEMS;
		}
		return IQuerySubject.SelectListControl.AUTOMATIC;
	}

	/**
	 * Handles a flat query item list. Each item gets index i, the subject as parent and unique id
	 * qs + "." + name, and is registered after its initialization.
	 */
	protected static void processQueryItem(IMoserModule module, 
				MoserQuerySubject qs, 
				JSONArray jQIs, 
				List<ExpressionResolveContext> c, 
				DeterminantDef detDef, 
				boolean bTop, MoserEnv env, FormatConverter fc) 
	{
		for(int i = 0; i < jQIs.size(); ++i) {
			JSONObject jQI = (JSONObject)jQIs.get(i);
			String name = (String)jQI.get("identifier"); 
			
			MoserQueryItem qi = new MoserQueryItem(module.getMetadataConnection().getNextId(), name, i);
			qi.setQuerySubject(qs);
			qi.setParent(qs);
			qs.addQueryItem(qi);
			qi.setDefaultLocale((( MoserModule ) module).getExpressionLocale());
			qi.setUniqueID(qs.getUniqueID() + "." + qi.getName());
			qi.setV5UniqueName(UniqueNameGenerator.appendUniqueName(qs.getV5UniqueName(), qi.getName()));
			
			initializeQueryItem(module, qi, jQI, qs, c, detDef, bTop, env, fc);
			(( MoserModule ) module).registerExpressionObject(qi.getUniqueID(), qi);
		}
	}

	/**
	 * Returns the nearest query item or calculation above obj, stopping at the query subject. It
	 * returns null for objects directly under a subject and for null.
	 */
	public static IMetadata getParentQueryItemOrCalculation(IMetadata obj) {
		IMetadata tmp = obj;
		while(tmp!=null) {
			if(tmp instanceof MoserQueryItem || tmp instanceof MoserCalculation) {
				return tmp;
			} else if(tmp instanceof MoserQuerySubject) {
				return null;
			}
			tmp = tmp.getParentObject();
		}
		return null;
	}

	protected static String getSplitRef(IMetadata obj) {
		if(obj instanceof MoserQueryItem) {
			return ((MoserQueryItem) obj).splitRef;
		} else if (obj instanceof MoserCalculation) {
			return ((MoserCalculation) obj).splitRef;
		}
		return null;
	}

	public static String getUniqueId(IMetadata obj) {
		if(obj instanceof MoserQueryItem) {
			return ((MoserQueryItem) obj).getUniqueID();
		} else if (obj instanceof MoserCalculation) {
			return ((MoserCalculation) obj).getUniqueID();
		}
		return null;
	}

	public static String getV5UniqueName(IMetadata obj) {
		if(obj instanceof MoserQueryItem) {
			return ((MoserQueryItem) obj).getV5UniqueName();
		} else if (obj instanceof MoserCalculation) {
			return ((MoserCalculation) obj).getV5UniqueName();
		}
		return null;
	}

	/**
	 * Returns the ref of the first split definition, or null when it is absent, empty or "none"
	 * (case ignored).
	 */
	protected static String getSplitRefFromSplitDefinition(JSONObject jQI) {
		JSONArray sp = (JSONArray)jQI.get("splitDefinition");
		if(notEmptyArray(sp)) {
			JSONObject aSP = (JSONObject)sp.get(0);
			String spRef = (String)aSP.get("ref");
			if(spRef!=null && !spRef.isEmpty() && !"none".equalsIgnoreCase(spRef)) {
				return spRef;
			}
		}
		return null;
	}

	/**
	 * Builds the item tree of a query subject or calculation. Each entry holds one of queryItem,
	 * calculation, drillGroup, itemHierarchy, filter or folder, and when several are present only
	 * the first in that order is used. Children of a query item with a two-part split ref become
	 * transient relative-time calculations. Other query items become query items, or calculations
	 * when they are post-aggregate or listed in calcUniqueIds.
	 */
	protected static void processItem(IMoserModule module, 
			MoserQuerySubject qs, 
			JSONArray jITMs, 
			List<ExpressionResolveContext> c, 
			DeterminantDef detDef, 
			boolean bTop,
			IMetadata parentObj,
			MoserEnv env, FormatConverter fc)
	{
		for(int i = 0; i < jITMs.size(); ++i) {
			JSONObject jITM = (JSONObject)jITMs.get(i);

			JSONObject jQI = null;
			JSONObject jDrillGrp = null;
			JSONObject jItemHierarchy = null;
			JSONObject jFilter = null;
			JSONObject jFolder = null;
			JSONObject jCalc = null;

			for (Iterator<?> itItm = jITM.keySet().iterator(); itItm.hasNext();) {
				String kName = (String)itItm.next();
				Object v = jITM.get(kName);
				if(kName.equals("queryItem")) {
					jQI = (JSONObject)v;
				}
				else if(kName.equals("drillGroup")) {
					jDrillGrp = (JSONObject)v;
				}
				else if(kName.equals("itemHierarchy")) {
					jItemHierarchy = (JSONObject)v;	
				}
				else if(kName.equals("folder")) {
					jFolder = (JSONObject)v;						
				}
				else if(kName.equals("filter")) {
					jFilter = (JSONObject)v;						
				}
				else if(kName.equals("calculation")) {
					jCalc = (JSONObject)v;						
				}
			}

			if(jQI!=null) {
				Boolean isHidden = (Boolean)jQI.get("hidden");
				
				IMetadata parentQIorCalc = getParentQueryItemOrCalculation(parentObj);
				String parentSplitRef = getSplitRef(parentQIorCalc);
				if(parentSplitRef != null) { // sub item of a split parent
					String[] nameParts = parentSplitRef.split("\\.");
					// With any split ref that does not have two parts, the child is skipped.
					if(nameParts.length==2) {
						// runtime time hierarchy item
						MoserCalculation calc = MoserTimeUtil.initializeItemCalculation(module, qs, jQI, parentQIorCalc, i);
						calc.isRelativeTime = Boolean.TRUE; 
	            
						if(Boolean.TRUE.equals(isHidden)) {
							calc.setIsHidden(true);
						}	
						calc.setIsTransient(true);
						qs.calculations.add(calc);	
					}
				} 
				else {
					
					boolean bcalc = isPostAggregateCalculation(jQI);
					// A child's unique id is its parent item's or calculation's id plus its
					// identifier, or the subject's id plus its identifier when directly under the
					// subject, for example "M.Q.a.b".
					if(!bcalc && (detDef.calcUniqueIds != null)) {
						String qiId = (String)jQI.get("identifier");
						String qiUId = null;
						if(parentQIorCalc != null) {
							qiUId = getUniqueId(parentQIorCalc) + "." + qiId;
						} else {
							qiUId = qs.getUniqueID() + "." + qiId;
						}
						bcalc = detDef.calcUniqueIds.contains(qiUId);
					}
					
					if(!bcalc) {
						String name = (String)jQI.get("identifier");
						MoserQueryItem qi = new MoserQueryItem(module.getMetadataConnection().getNextId(), name, i);
						
						if(Boolean.TRUE.equals(isHidden)) {
							qi.setIsHidden(true);
						}				
						
						qi.setQuerySubject(qs);
						qs.addQueryItem(qi);

						qi.setDefaultLocale((( MoserModule ) module).getExpressionLocale());
						
						// Folders act as parents for navigation, but unique ids skip folders,
						// because getParentQueryItemOrCalculation walks past them.
						if(parentObj!=null) {
							qi.setParent(parentObj);
						} else {
							qi.setParent(qs);
						}

						if(parentQIorCalc != null) {
							qi.setUniqueID(getUniqueId(parentQIorCalc) + "." + qi.getName());
							qi.setV5UniqueName(UniqueNameGenerator.appendUniqueName(
									getV5UniqueName(parentQIorCalc),
									qi.getName()));
						}
						else {
							qi.setUniqueID(qs.getUniqueID() + "." + qi.getName());
							
							qi.setV5UniqueName(UniqueNameGenerator.appendUniqueName((qs.getV5UniqueName()), qi.getName()));
						}
						
						initializeQueryItem(module, qi, jQI, qs, c, detDef, bTop, env, fc);
						(( MoserModule ) module).registerExpressionObject(qi.getUniqueID(), qi);
					} 
					else {
						MoserCalculation calc = MoserTimeUtil.initializeItemCalculation(module, qs, jQI, parentQIorCalc, i);
						
						if(Boolean.TRUE.equals(isHidden)) {
							calc.setIsHidden(true);
						}	
						
						// Calculations keep their usage, split ref and converted format, and their
						// children are processed with bTop false.
						qs.calculations.add(calc);
						calc.usage = (String)jQI.get("usage");
						calc.splitRef = getSplitRefFromSplitDefinition(jQI);
						String fmt = (String)jQI.get("format");
						if(fmt!=null) {
							String xmlFormat = convertJSONFormatToXMLFormat(fc, fmt, ( ( MoserModule ) module ).getExpressionLocale());
							if(xmlFormat!=null && !xmlFormat.isEmpty()) {
									calc.format = xmlFormat;
							}
						}
						JSONArray childJItem = (JSONArray)jQI.get("item");
						if(notEmptyArray(childJItem)) {
							processItem(module, qs, childJItem, c, detDef, false, calc, env, fc);
						}
					}
				}
			} 
			else if(jCalc!=null) {
				// A calculation entry without a query item is added to the module, not to the
				// subject.
				MoserCalculation calc = MoserTimeUtil.initializeItemCalculation(module, null, jCalc, null, i);
				
				Boolean isHidden = (Boolean)jCalc.get("hidden");
				if(Boolean.TRUE.equals(isHidden)) {
					calc.setIsHidden(true);
				}	
	            
				(( MoserModule ) module).addCalculation(calc);
				calc.usage = (String)jCalc.get("usage");
			}
			else if(jDrillGrp!=null) {
				// Drill groups and item hierarchies become dimensions named subject + "_" +
				// identifier. Their levels are built in postResolve for top modules, so they are
				// only queued here.
				String dimName = qs.getName() + "_" + (String)jDrillGrp.get("identifier");
				MoserDimension dim = new MoserDimension(module.getMetadataConnection().getNextId(), dimName);
				
				ExpressionResolveContext ctx = new ExpressionResolveContext();

				ctx.objResolve = dim;
				ctx.parentChain = new ArrayList<IMetadata>();
				ctx.parentChain.add(qs);
				ctx.moserModule = ( ( MoserModule ) module );
				ctx.jsonDef = jDrillGrp;
				ctx.jsonType = "drillGroup";
				c.add(ctx);
			}
			else if(jItemHierarchy!=null) {
				String dimName = qs.getName() + "_" + (String)jItemHierarchy.get("identifier");
				MoserDimension dim = new MoserDimension(module.getMetadataConnection().getNextId(), dimName);
				
				ExpressionResolveContext ctx = new ExpressionResolveContext();

				ctx.objResolve = dim;
				ctx.parentChain = new ArrayList<IMetadata>();
				ctx.parentChain.add(qs);
				ctx.moserModule = ( ( MoserModule ) module );
				ctx.jsonDef = jItemHierarchy;
				ctx.jsonType = "itemHierarchy";
				c.add(ctx);
			} else if (jFilter != null) {
				// Item filters are handled by MoserTimeUtil with the current parent.
				MoserTimeUtil.initializeItemFilter(module, qs, jFilter, parentObj, i);
			} else if (jFolder != null) {
				// Folders are created and their items processed with the folder as parent; index i
				// is the position among siblings.
				String folderName = (String) jFolder.get("identifier");

				MoserQueryItemFolder newParentQIFld = new MoserQueryItemFolder(module.getMetadataConnection().getNextId(), folderName, i);
				newParentQIFld.setQuerySubject(qs);
				qs.addQueryItemFolder(newParentQIFld);
				
				if(parentObj!=null) {
					newParentQIFld.setParent(parentObj);
				} else {
					newParentQIFld.setParent(qs);
				}
			
				JSONArray jItems = (JSONArray) jFolder.get("item");
				if (jItems != null) {
					processItem(module, qs, jItems, c, detDef, bTop, newParentQIFld, env, fc);
				}
			}
		}
	}

	protected static boolean isPostAggregateCalculation(JSONObject jQI) {
		String regAgg = (String)jQI.get("regularAggregate"); // "calculated" is on post aggregate
		return "calculated".equalsIgnoreCase(regAgg);
	}


	/**
	 * Applies the JSON properties to a query item in one pass, then resolves its ref or
	 * expression, its facet, its calculated members and its nested items. The first split
	 * definition is stored. A one-part split ref is queued as a splitDefinition context without
	 * JSON, which makes postResolve call createQSforSplitDefinition.
	 */
	protected static void initializeQueryItem(IMoserModule module, 
			MoserQueryItem qi, 
			JSONObject jQI, 
			MoserQuerySubject qs,
			List<ExpressionResolveContext> c,
			DeterminantDef det,
			boolean bTop, MoserEnv env, 
			FormatConverter fc)
	{						
		JSONObject facetDef = null;
		String expr = null;
		String ref = null;
		JSONArray calcMembers = null;
		FormatConverter converter = null;
		JSONArray jItems = null;

		for (Iterator<?> itQICfgs = jQI.keySet().iterator(); itQICfgs.hasNext();) {
			String kName = (String)itQICfgs.next();
			Object v = jQI.get(kName);

			if(v==null) {
				continue;
			}

			if(kName.equals("usage")) {	
				qi.setUsage((String)v);
			} else if(kName.equals("datatype")) {	

				String dtTxt = ((String)v).toLowerCase(Locale.ENGLISH);
				// An unknown type falls back to varchar(2000) when DataTypeFactory returns null.
				IDataType dt = DataTypeFactory.getType(getSQLDataTypeFromJMDDataType(dtTxt));
				if (dt == null)
					dt = DataTypeFactory.getType("varchar(2000)");

				qi.setDataType(dt);
			} else if(kName.equals("nullable")) {
				Boolean isNullable = (Boolean)v;
				qi.setIsNullable(isNullable);
			} else if(kName.equals("ref")) {
				ref = (String)v;
			} else if(kName.equals("expression")) {
				expr = (String)v;
			} else if(kName.equals("regularAggregate")) {
				qi.setRegularAggregate((String)v);
			} else if(kName.equals("label")) {
				qi.setLabel((String)v);
			} else if(kName.equals("format")) {
				final String xmlFormat = convertJSONFormatToXMLFormat(fc, (String) v, ((MoserModule) module).getExpressionLocale());

				if (xmlFormat != null && !xmlFormat.isEmpty()) {
					qi.setFormat(xmlFormat);
				}
			} else if(kName.equals("facetDefinition")) {
				facetDef = (JSONObject)v;
			} else if(kName.equals("calculatedMember")) {
				calcMembers = (JSONArray)v;
			} else if(kName.equals("externalName")) {
				qi.setUniqueName((String)v);
			} else if(kName.equals("splitDefinition")) {
				JSONArray sp = (JSONArray)v;
				if(notEmptyArray(sp)) {
					JSONObject aSP = (JSONObject)sp.get(0);
					qi.setSplitRef((String)aSP.get("ref"));
					String[] nameParts = qi.splitRef.split("\\.");
					if(nameParts.length==1) {
						ExpressionResolveContext ctx = registerQueryItemToResolve(c, qi, qs, module);
						ctx.jsonType = "splitDefinition";
					}
				}
			} else if(kName.equals("item")) {
				jItems = (JSONArray)v;
			}
		} //ignoring other keys

		// The original expression is kept before resolution may overwrite the expression;
		// isMoserCalculation compares the two later.
		qi.setOriginalExpression(expr);

		// Facets are resolved only for items defined by a ref or expression. Otherwise embedded
		// modules keep the raw facet definition.
		if(((ref!=null && !ref.trim().isEmpty())) || ((expr!=null && !expr.trim().isEmpty()))) {
			processRefOrExpressionInQueryItem(module, qi, ref, expr, qs, c, det, env);
			resolveFacet(qi.usage, qi.datatype, qi, facetDef, qs, module, c);
		} else if(facetDef!=null && module.getModuleType()==IMoserModule.ModuleType.EMBEDDED) {
			qi.facetDefinition = facetDef;
		}

		// For calculated members, time subjects let MoserTimeUtil handle them. In top modules,
		// items whose usage equals MetadataConstants.FACT own their members directly, while any
		// other item gives its level's hierarchy as owner; v5 names are hierarchy or item name +
		// "." + member id.
		if(qs instanceof MoserTimeQuerySubject) {
			MoserTimeUtil.initializeTimePeriod(module, (MoserTimeQuerySubject)qs, qi, calcMembers);		
		} else if(bTop && calcMembers!=null && calcMembers.size()>0) {
			boolean bCalculatedMember = true;
			
			if(MetadataConstants.FACT.equals(qi.getUsage())) {
				bCalculatedMember = false;
			}
			
			MoserLevel lvl = null;
			MoserHierarchy hier = null;
			if(bCalculatedMember) {
				lvl = qi.getOrCreateLevel();
				hier = (MoserHierarchy)lvl.getHierarchy();
			}
			for(int i = 0; i < calcMembers.size(); ++i) {
				JSONObject calc = (JSONObject)calcMembers.get(i);
				String calcId = (String)calc.get("identifier");
				MoserMember cMember = new MoserMember(module.getMetadataConnection().getNextId(), calcId);
				cMember.expr = (String)calc.get("expression");
				
				if(bCalculatedMember) {
					hier.calculatedMembers.add(cMember);
					cMember.hier = hier;
					cMember.v5UniqueName = hier.getV5UniqueName() + "." + calcId;
				} else {
					cMember.ownerQueryItem = qi;
					cMember.v5UniqueName = qi.getV5UniqueName() + "." + calcId;
				}
				cMember.uniqueId = qi.getUniqueID() + "." + calcId;
				
				
				(( MoserModule ) module).registerExpressionObject(cMember.getUniqueID(), cMember);				
				
                String label = (String)calc.get("label");
                if(label != null) {
					cMember.caption = label;
                }
			}
		}

		// Nested items are processed with bTop false, so they get no calculated members outside
		// time subjects.
		if(notEmptyArray(jItems)) {
			processItem(module, qs, jItems, c, det, false, qi, env, fc);
		}
	}

	/**
	 * Decides whether the item's facet is enabled and how it sorts. "true", or any value other
	 * than "automatic", sets it explicitly, while "automatic" or no value defers to usage and data
	 * type. Enabled facets take the JSON sort items, or by default sort ascending on the item
	 * itself with nulls last.
	 */
	protected static void resolveFacet(String usage, IDataType dt, MoserQueryItem qi, JSONObject facetDef, MoserQuerySubject qs, IMoserModule module, List<ExpressionResolveContext> c) {
		Boolean enabled = null;
		JSONObject sortList = null;
		boolean explicitlySetByModeler = false;

		if(facetDef != null) {
			for (Iterator<?> itFCfgs = facetDef.keySet().iterator(); itFCfgs.hasNext();) {
				String kName = (String)itFCfgs.next();
				Object v = facetDef.get(kName);
	
				if(v==null) {
					continue;
				}
	
				if(kName.equals("enabled")) {	
					String sEnabled = (String)v;
					if("true".equals(sEnabled)) {
						enabled = Boolean.TRUE;
						explicitlySetByModeler = true;
					} else if("automatic".equals(sEnabled)) {
						enabled = resolveEnabledByUsageAndDataType(usage, dt);
					} else {
						enabled = Boolean.FALSE;
						explicitlySetByModeler = true;
					}
				} else if(kName.equals("sortList")) {
					sortList = (JSONObject)v;
				}
			}
			if(enabled==null) {
				enabled = resolveEnabledByUsageAndDataType(usage, dt);
			}
		} else {
			enabled = resolveEnabledByUsageAndDataType(usage, dt);
		}
		
		MoserFacet facet;
		// Identity comparison works because every path yields Boolean.TRUE or Boolean.FALSE, the
		// canonical instances that autoboxing produces.
		if(enabled==Boolean.FALSE) {
			facet = new MoserFacet(false, Collections.<MoserSortItem>emptyList());
		} else {
			ArrayList<MoserSortItem> sItems = new ArrayList<MoserSortItem>();
			if(sortList!=null && !sortList.isEmpty()) {
				explicitlySetByModeler = true; // a non-empty sort list counts as set by the modeler
				for (Iterator<?> itSortLst = sortList.keySet().iterator(); itSortLst.hasNext();) {
					String kName = (String)itSortLst.next();
					Object v = sortList.get(kName);
	
					if(v==null) {
						continue;
					}
	
					if(kName.equals("sortItem")) {	
						JSONArray lst = (JSONArray)v;
						for(int i = 0; i < lst.size(); ++i) {
							JSONObject jS = (JSONObject)lst.get(i);
							MoserSortItem sortItem = processSortItem(jS, qi, qs, module, c);
							sItems.add(sortItem);
						}
					}
				}
			}
			else {
				MoserSortItem defaultSort = new MoserSortItem(qi.getUniqueID(), ISortItem.SortType.ASCENDING,
						ISortItem.NullPlacementType.NULL_LAST);
				sItems.add(defaultSort);
			}
			facet = new MoserFacet(true, sItems);
		}
		// createMoserLevel reads this flag and copies sort items only from facets set explicitly.
		if(explicitlySetByModeler) {
			facet.setExplicitlySetByModeler(true);
		}
		qi.setFacet(facet);
	}

	/**
	 * Facet state from the item's own usage and data type, without any JSON.
	 */
	public static Boolean resolveEnabled(IQueryItem qi) {
		String usage = qi.getUsage();
		return isFacetEnabled(qi, usage);
	}

	/**
	 * Enabled only for attribute or identifier usage combined with a data type listed in FACET_DT.
	 */
	protected static Boolean resolveEnabledByUsageAndDataType(String usage, IDataType dt) {
		if(!resolveEnabledByUsage(usage)) { 
			return Boolean.FALSE;
		}
		return resolveEnabledByDataType(dt);
	}


/**
     * RegularAggregate resolveEnabledByUsage
     *
     * @param usage
     * @return boolean true enabled, false disabled
     */
    protected static boolean resolveEnabledByUsage(String usage) {
        boolean b = "attribute".equals(usage) || "identifier".equals(usage);
        return b;
    }

    /**
     *
     * RegularAggregate resolveEnabledByDataType
     * @param dt
     * @return boolean true enabled, false disabled
     */
    protected static boolean resolveEnabledByDataType(IDataType dt) {
        if (dt == null) {
            return false;
        }
        String dtName = dt.getTypeName();
        return FACET_DT.contains(dtName);

    }

    /**
     * Whether facets are enabled for the object, by usage and data type.
     * @param mdObj
     * @param usage
     * @return Boolean TRUE if enabled, FALSE otherwise
     */
    public static Boolean isFacetEnabled(IMetadata mdObj, String usage) {
        if (!resolveEnabledByUsage(usage)) {
            return Boolean.FALSE;
        }
        return resolveEnabledByDataType(mdObj.getDataType());
    }
	
	
	/**
	 * process sort items in json
	 * @param jS
	 * @param qi
	 * @return
	 */
	protected static MoserSortItem processSortItem(JSONObject jS, MoserQueryItem qi, MoserQuerySubject qs, IMoserModule module, List<ExpressionResolveContext> c) {
		boolean bNeedResolve = true;
		String ref = null;
		String order = null;
		String nullPlace = null;
		
		for (Object k : jS.keySet()) {
			String kName = (String) k;
			Object v = jS.get(k);
			if (v == null)
				continue;
			
			if (kName.equals("ref")) {
				ref = (String) v;
				if (qi.getName().equals(ref)) {
					ref = qi.getUniqueID();
					bNeedResolve = false;
				}
			} else if (kName.equals("order")) {
				order = (String) v;
			}
			else if (kName.equals("nullPlacement")) {
				nullPlace = (String) v;
			}
		}
		
		ISortItem.SortType sortType = null;
		if ("ascending".equals(order)) {
			sortType = ISortItem.SortType.ASCENDING;
		}else if ("descending".equals(order)) {
			sortType = ISortItem.SortType.DESCENDING;
		}
		
		ISortItem.NullPlacementType nullPlacementEnum = null;
		if ("first".equals(nullPlace)) {
			nullPlacementEnum = ISortItem.NullPlacementType.NULL_FIRST;
		}else if ("last".equals(nullPlace)) {
			nullPlacementEnum = ISortItem.NullPlacementType.NULL_LAST;
		}

		
		MoserSortItem rt = new MoserSortItem(ref, sortType, nullPlacementEnum);
		if (c != null && bNeedResolve && module != null && module.getModuleType() != IMoserModule.ModuleType.EMBEDDED) {
			ExpressionResolveContext o = new ExpressionResolveContext();
			o.objResolve = rt;
			o.parentChain  = new ArrayList<IMetadata>();
			o.parentChain.add(qi);
			o.parentChain.add(qs);
			o.moserModule = (MoserModule) module;			
			c.add(o);
		}
		return rt;
	}	
	
	/**
	 * Stores the raw expression and queues the item only when a resolve list exists, but stops
	 * determinant collection in every case.
	 */
	protected static void registerUnresolvedExpression(IMoserModule module, MoserQueryItem qi, String expr, MoserQuerySubject qs, List<ExpressionResolveContext> c, DeterminantDef det) {
		if (c != null) {
			qi.setExpression(expr);
			registerQueryItemToResolve(c, qi, qs, module);
		}
		det.bStop = true;		
	}

	/**
	 * Points the item at the source's v5 unique name and fills in the properties it lacks from the
	 * source.
	 */
	protected static void resolveExpressionFromSourceObject(MoserQueryItem qi, DeterminantDef det, IMetadata srcObj) {
		qi.setExpression(srcObj.getV5UniqueName());
		deriveFromSource(qi, srcObj);
		if (det != null)
			updateDeterminantDef(qi, srcObj, det);
	}

	/**
	 * Removes prefix plus dot from the front, so ("imp.Q", "imp.Q.a") gives "a"; other strings
	 * come back unchanged.
	 */
	protected static String trimPrefix(String prefix, String str) {
		String p = prefix + ".";
		if (str.startsWith(p)) {
			return str.substring(p.length());
		}
		return str;
	}
	
	/**
	 * Looks up refInQI in the module that refInQS leads to through import aliases. With alias imp,
	 * refInQS "imp.Q" gives the submodule and the leftover "Q", so "imp.Q.a" is searched as
	 * submodule unique name + ".Q.a". A match is added to rt, and nothing happens when no alias
	 * matches.
	 */
	protected static void getSourceObjectFromSourceModule(IMoserModule module, String refInQS, String refInQI, HashSet<IMetadata> rt, String pass, Map<String, String> cookies, MoserEnv env) {
		refInQS = refInQS.trim();
		String[] nameParts = refInQS.split("\\.");
		String[] rtRef = new String[] {null};
		MoserModule subModule = (MoserModule) getImportModuleByAlias(module, nameParts, pass, cookies, rtRef, env);
		if (subModule != null) {
			String id = trimPrefix(refInQS, refInQI);
			if (rtRef[0] != null)
				id = subModule.getUniqueName() + '.' + rtRef[0] + "." + id;
			else
				id = subModule.getUniqueName() + '.' + id;
			IMetadata itm = subModule.getExpressionObjectByUNameThis(id);
			if (itm != null)
				rt.add(itm);
			return;
		}		
	}
	
	/**
	 * True when no one-part name was used, when no context is given, or when the names match.
	 */
	protected static boolean checkContext(String onePartnameParts, IMetadata ctx) {
		if (onePartnameParts == null)
			return true;
		if (ctx == null) {
			return true;
		}
		return onePartnameParts.equals(ctx.getName());
	}
	
	/**
	 * Searches every binding source, and a match in more than one source is ambiguous and yields
	 * null. A match made by a bare name must also equal the context's name.
	 */
	private static IMetadata findObjectFromSourceQuerySubjectsForBinding(MoserQuerySubject qs, String ref, IMetadata context) {
		if (qs.sourceQSforBinding == null)
			return null;
		
		String[] onePartnameParts = new String[1];
		IMetadata obj = null;
		
		for (MoserQuerySubject sQS: qs.sourceQSforBinding) {
			IMetadata o = getSourceObjectFromSourceQuerySubject(sQS, ref, onePartnameParts);
			if (o != null) {
				if (obj == null) {
					obj = o;
				}else {
					return null; // ambiguous: found in more than one source
				}
			}
		}

		if (obj == null)
			return null;
		
		if (onePartnameParts[0] != null && context != null && !onePartnameParts[0].equals(context.getName())) {
			return null;
		}
		
		return obj;
	}
	
	/**
	 * Resolves a ref in three ways, in order: against binding source subjects such as the one a
	 * subject typed in SQL gets; through the subject's refs into imported modules; or through
	 * import aliases in the ref itself. Found once, the item takes the source; not found, it is
	 * queued for postResolve; found several times, or alias matched with no object, the item is
	 * invalid and collection stops.
	 */
	protected static void processRefInQueryItem(IMoserModule module, MoserQueryItem qi, String ref, MoserQuerySubject qs, List<ExpressionResolveContext> c, DeterminantDef det, MoserEnv env) {
		if (qs.sourceQSforBinding != null) {
			IMetadata objProjectItem = findObjectFromSourceQuerySubjectsForBinding(qs, ref, qi);
			if (objProjectItem != null) {
				resolveExpressionFromSourceObject(qi, det, objProjectItem);
			}else {
				registerUnresolvedExpression(module, qi, ref, qs, c, det);
			}
			return;
		}
		
		Set<String> refs = qs.getRefs();
		if (refs != null && !refs.isEmpty()) {
			HashSet<IMetadata> srcObjs = new HashSet<IMetadata>();
			if (refs.size() == 1) {
				String rf = refs.iterator().next();
				getSourceObjectFromSourceModule(module, rf, ref, srcObjs, det.userPassport, det.cookiesToMoser, env);
				if (srcObjs.isEmpty()) {
					registerUnresolvedExpression(module, qi, ref, qs, c, det);
				}else if (srcObjs.size() == 1) {
					resolveExpressionFromSourceObject(qi, det, srcObjs.iterator().next());
				}
				else {
					det.bStop = true;
					qi.setValid(false);
				}
				return;
			}
			
			for (String r: refs) {
				getSourceObjectFromSourceModule(module, r, ref, srcObjs, det.userPassport, det.cookiesToMoser, env);
			}
			if (srcObjs.isEmpty()) {
				registerUnresolvedExpression(module, qi, ref, qs, c, det);
			}else if (srcObjs.size() == 1) {
				resolveExpressionFromSourceObject(qi, det, srcObjs.iterator().next());
			}
			else {
				det.bStop = true;
				qi.setValid(false);
			}
			return;
		}
		
		String[] qiNameParts = ref.split("\\.");
		String[] rtRef = new String[] {null};
		MoserModule subModule = (MoserModule) getImportModuleByAlias(module, qiNameParts, det.userPassport, det.cookiesToMoser, rtRef, env);
		if (subModule != null) {
			IMetadata srcObj = subModule.getExpressionObjectByUNameThis(ref);
			if (srcObj != null) {
				resolveExpressionFromSourceObject(qi, det, srcObj);
			}
			else {
				det.bStop = true;
				qi.setValid(false);
			}
			return;
		}
		
		registerUnresolvedExpression(module, qi, ref, qs, c, det);
	}	
	
	/**
	 * A valid identifier must start with a letter (or underscore) and followed
     * by zero or more letter, digit, 
     * or underscore. Note that in this case, any non-ascii Unicode alphanumeric 
     * character is allowed in an identifier.
	 * @param identifier
	 * @return
	 */
	public static boolean isValidIdentifier(String identifier) {
		if (identifier == null || identifier.isEmpty())
			return false;
		
		// Works on code points, so letters outside the Basic Multilingual Plane count: "_a1"
		// passes, while "1a" and "a-b" fail.
		IntStream characters = identifier.codePoints();
		PrimitiveIterator.OfInt it = characters.iterator();
		int c = it.nextInt();
		if (!(Character.isLetter(c) || c  == '_')) {
			return false;
		}
		while (it.hasNext()){
			c = it.nextInt();
			if (!(Character.isLetterOrDigit(c) || c  == '_')){
				return false;
			}
		}
			
		return true;
	}
	
	/**
	 * Accepts only dotted names made of valid identifiers: "Q.amount" passes, but "Q.amount + 1"
	 * fails, and so does an empty part as in "a..b".
	 */
	protected static boolean isSimpleReferenceString(String expr) {
		String[] nameParts = expr.split("\\.");
		for (String str : nameParts) {
    		if (!isValidIdentifier(str)) {
    			return false;
    		}
		}
		return true;
	}
	
	/**
	 * True when the original expression is not a simple reference and resolution left it
	 * unchanged, so it stayed a computed expression.
	 */
	public static boolean isMoserCalculation(MoserQueryItem moserQueryItem) {
		return !isSimpleReferenceString(moserQueryItem.getOriginalExpression()) && moserQueryItem.getOriginalExpression().equals(moserQueryItem.getExpression());
	}
	
	
	
	/**
	 * this method will process ref or expression of a query item.
	 */
	protected static void processRefOrExpressionInQueryItem(IMoserModule module, MoserQueryItem qi, String ref, String expr, MoserQuerySubject qs, List<ExpressionResolveContext> c, DeterminantDef det, MoserEnv env) {
		// A module with exactly one import that has data sources maps items straight to physical
		// columns, keeping a quoted literal expression as it is.
		if (isBaseModule(module, det.userPassport, det.cookiesToMoser, env)) {
			String quot = "'";
			if (expr != null && expr.startsWith(quot) && expr.endsWith(quot)) {
				qi.setExpression(expr);
				return;
			}
			resolveToPhysical(module, qi, expr, qs, det, c, ref, env);
			return;
		}	
			
			
		// For other modules a non-blank ref wins over the expression.
		boolean bIsRef = false;
		String str;
		if (ref != null && !ref.trim().isEmpty()) {
			str = ref.trim();
			bIsRef = true;
		}else {
			str = expr.trim();
		}

		List<ModuleIdPair> imports = ((MoserModule)module).getImports();
		
		if (imports.isEmpty() && qs.sourceQSforBinding == null) {
			// not have module imports or source QS for binding
			registerUnresolvedExpression(module, qi, str, qs, c, det);
			return;
		}

		// Only a simple dotted reference can be looked up; any other expression waits for
		// postResolve.
		if (!bIsRef) {
			if (!isSimpleReferenceString(str)) {
				registerUnresolvedExpression(module, qi, expr, qs, c, det);
				return;
			}
		}
		
		processRefInQueryItem(module, qi, str, qs, c, det, env);
	}
	
	/**
	 * Copies the data type from any source, and usage, nullability and aggregate from a source
	 * query item, but only where the item has none of its own.
	 */
	private static void deriveFromSource(MoserQueryItem qi, IMetadata src) {
		if (qi.getDataType() == null) {
			IDataType srcDT = src.getDataType();
			if (srcDT != null)	
				qi.setDataType(srcDT);
		}
		if (qi.getUsage() == null && src instanceof MoserQueryItem) {
			String srcUsage = ((MoserQueryItem) src).getUsage();
			if (srcUsage != null)	
				qi.setUsage(srcUsage);
		}
		Boolean isN = qi.getIsNullable();
		if (isN == null && src instanceof MoserQueryItem) {
			Boolean srcIsN = ((MoserQueryItem) src).getIsNullable();
			if (srcIsN != null)	
				qi.setIsNullable(srcIsN);
		}
		String agg = qi.getRegularAggregate();
		if (agg == null && src instanceof MoserQueryItem) {
			String srcAgg = ((MoserQueryItem) src).getRegularAggregate();
			if (srcAgg != null)	
				qi.setRegularAggregate(srcAgg);
		}
	}

	/**
	 * Only subjects with exactly one ref are mapped. Each imported module's data sources are
	 * searched for submodule + "." + data source + "." + ref + "." + column, for example
	 * "P.ds1.Sales.amount", and the first match wins.
	 */
	private static void resolveToPhysical(IMoserModule module, MoserQueryItem qi, String expr, MoserQuerySubject qs, DeterminantDef det, List<ExpressionResolveContext> c, String ref, MoserEnv env) {
		Set<String> refs = qs.getRefs();
		
		if (refs != null && refs.size() == 1) {
			String refToSrc = ref;
			if (refToSrc == null)
				refToSrc = expr;
			String rf = refs.iterator().next();//get the only element
			List<ModuleIdPair> imports = ((MoserModule)module).getImports();
			for (ModuleIdPair md: imports) {
				MoserModule subModule = (MoserModule) module.getMetadataConnection().getModule(md, det.userPassport, det.cookiesToMoser, env);
				List<MoserDataSource> dss = subModule.getDataSourcesInThis();
				if (dss.isEmpty()){
					continue;
				}
				for (MoserDataSource ds: dss) {
					String id = subModule.getUniqueName() + '.' + ds.getName() + "." + rf + "." +  refToSrc;
					IMetadata src = subModule.getExpressionObjectByUNameThis(id);
					if (src != null) {
						qi.setExpression(src.getV5UniqueName());
						deriveFromSource(qi, src);
						updateDeterminantDef(qi, src, det);
						return;
					}
				}
			}
		}
		
		// a reference that could not be resolved is an error; an expression is resolved later
		if (ref != null) {
			throw new XQERuntimeException(XQEMessageKeys.MSR_ReferenceMissing, expr);
		}
		if (expr != null)
			registerUnresolvedExpression(module, qi, expr, qs, c, det);
	}
	
	/**
	 * Adds the item to the key or attribute set of the single source determinant. Collection stops
	 * when the source is not a query item, when its subject does not have exactly one determinant,
	 * when it comes from a different subject than earlier items, or when its name is neither a key
	 * nor an attribute there.
	 */
	private static void updateDeterminantDef(MoserQueryItem qi, IMetadata src, DeterminantDef det) {
		if (det.bStop)
			return;
		if (!(src instanceof MoserQueryItem)) {
			det.bStop = true;
			return;
		}
		MoserQueryItem srcQI = (MoserQueryItem) src;
		IQuerySubject parentQS = srcQI.getQuerySubject();
		if (parentQS != null && parentQS.getDeterminants().size() == 1) {
			if (det.srcQS == null || det.srcQS == parentQS) {
				det.srcQS = parentQS;
				IDeterminant srcDet = parentQS.getDeterminants().get(0);
				det.detName = srcDet.getName();
				if (det.srcKeys == null) {
					det.srcKeys = new HashSet<String>();
					det.srcAttrs = new HashSet<String>();
					for (IQueryItem srcKeyQI: srcDet.getKeys()) {
						det.srcKeys.add(srcKeyQI.getName());
					}
					for (IQueryItem srcAttrQI: srcDet.getAttributes()) {
						det.srcAttrs.add(srcAttrQI.getName());
					}
				}
				String srcName=src.getName();
				if (det.srcKeys.contains(srcName)) {
					if (det.primaryKeyQIs == null)
						det.primaryKeyQIs = new TreeSet<IQueryItem>();
					det.primaryKeyQIs.add(qi);
				}
				else if (det.srcAttrs.contains(srcName)) {
					if (det.attributeQIs == null)
						det.attributeQIs = new TreeSet<IQueryItem>();
					det.attributeQIs.add(qi);
				}
				else {
					det.bStop = true;
				}
			}
			else {
				det.bStop = true;
			}
		}
		else {
			det.bStop = true;
		}
	}
	
	/**
	 * Queues a query item with its subject as parent and returns the context so the caller can set
	 * jsonType.
	 */
	private static ExpressionResolveContext registerQueryItemToResolve(List<ExpressionResolveContext> c, MoserQueryItem qi, MoserQuerySubject qs, IMoserModule module) {
		ExpressionResolveContext o = new ExpressionResolveContext();
		o.objResolve = qi;
		o.parentChain  = new ArrayList<IMetadata>();
		o.parentChain.add(qs);
		o.moserModule = (MoserModule) module;			
		c.add(o);
		return o;		
	}
	
	/**
	 * Parameter maps are loaded as a whole into the module's parameter map container.
	 */
	protected static void processParameterMaps(MoserModule module, JSONArray parameterMaps) {
		if(MoserModuleManager.loggingEnabled()) {
			MoserModuleManager.log(LogLevel.TRACE, "processParameterMaps of moduleId=" + module.getIdentifier());
		}
		module.getParameterMaps().loadFromModule(parameterMaps);
	}
	
	/**
	 * Relationships whose ends are missing, or do not name query subjects of this module, are
	 * dropped without error.
	 */
	protected static void processRelationship(MoserModule module, JSONArray relationships) {
		if(MoserModuleManager.loggingEnabled()) {
			MoserModuleManager.log(LogLevel.TRACE, "processRelationship of moduleId=" + module.getIdentifier());
		}
		
		for (int i = 0; i < relationships.size(); i++) {
			JSONObject jR = (JSONObject) relationships.get(i);

			String name = (String) jR.get("identifier");

			MoserRelationship r = createRelationshipWithCheck(module, jR, name);
			if (r != null) {
				r.setParentModule(module);
				module.addRelationship(r);
			}
		}
		
	}
	
	/**
	 * Returns null unless both left and right exist and reference query subjects of this module.
	 * Otherwise it builds the relationship, sets its unique id from name, and flags both subjects
	 * as involved in joins.
	 */
	protected static MoserRelationship createRelationshipWithCheck(MoserModule module, JSONObject jR, String name ) {
		JSONObject jLeft = (JSONObject) jR.get("left");
		JSONObject jRight = (JSONObject) jR.get("right");
		
		if (jLeft == null || jRight == null) {
			return null;
		}
		
		IMetadata leftQS = module.getQuerySubjectByUName((String) jLeft.get("ref"));
		IMetadata rightQS = module.getQuerySubjectByUName((String) jRight.get("ref"));
		
		if (leftQS == null || rightQS == null) {
			return null;
		}
		
		MoserRelationship r = createRelationship(module, jR);
		
		r.setUniqueID(module.getUniqueName() + "." + name);
		
		r.setDefaultLocale(module.getExpressionLocale());
		
		//mark query subject as involved in joins
		if(leftQS instanceof MoserQuerySubject)
		{
			((MoserQuerySubject)leftQS).setInvolvedInJoins(true);
		}
		if(rightQS instanceof MoserQuerySubject)
		{
			((MoserQuerySubject)rightQS).setInvolvedInJoins(true);
		}
		
		return r;
	}
	
	/**
	 * Binds each end either from packages, when the ref is a package id, or by unique name in this
	 * module, and then records the original refs.
	 */
	public static MoserRelationship createRelationship(MoserModule module, JSONObject jR) {
		JSONObject jLeft = (JSONObject) jR.get("left");
		String leftId = (String) jLeft.get("ref");

		IMetadata leftQS; 
		if (MetadataUtil.isIdForPackage(leftId)) {
			leftQS = module.getMetadataConnection().bindMetadataFromPackages(leftId, null);
		}else {		
			leftQS = module.getQuerySubjectByUName(leftId);
		}	
		
		JSONObject jRight = (JSONObject) jR.get("right");
		String rightId = (String) jRight.get("ref");

		IMetadata rightQS; 
		if (MetadataUtil.isIdForPackage(rightId)) {
			rightQS = module.getMetadataConnection().bindMetadataFromPackages(rightId, null);
		}else {		
			rightQS = module.getQuerySubjectByUName(rightId);
		}

		String name = (String) jR.get("identifier");

		MoserRelationship r = new MoserRelationship(module.getMetadataConnection().getNextId(), name);
		
		initializeRelationship(module, r, jR, leftQS, rightQS);
		
		r.leftOrgId = leftId;
		r.rightOrgId = rightId;
		
		return r;
	}
	
	/**
	 * Both ends must be bound. Each side's mincard and maxcard give its cardinality, the links
	 * build the join expression, and joinFilterType is converted when present.
	 */
	protected static void initializeRelationship(MoserModule module, MoserRelationship r, JSONObject jR, IMetadata leftQS, IMetadata rightQS) {
		JSONObject jLeft = (JSONObject) jR.get("left");
		r.setLeftRefObject(leftQS);
		r.setLeftRefObjectId(leftQS.getID());
		r.setLeftCardinality(convertToCardinalityEnum((String)jLeft.get("mincard"), (String)jLeft.get("maxcard")));

		JSONObject jRight = (JSONObject) jR.get("right");

		r.setRightRefObject(rightQS);
		r.setRightRefObjectId(rightQS.getID());
		r.setRightCardinality(convertToCardinalityEnum((String)jRight.get("mincard"), (String)jRight.get("maxcard")));

		JSONArray link = (JSONArray) jR.get("link");
		if (link != null && link.size() > 0) {
			createJoinExpressionForLink(module, r, leftQS, rightQS, link);
		}
		String joinFilterType = (String) jR.get("joinFilterType");
		if (joinFilterType != null) {
			r.setJoinFilterType(IRelationship.JoinFilterType.toJoinFilterType(joinFilterType));
		}
	}
	
	//compose comparison expression from link with unique id
	protected static void createJoinExpressionForLink(MoserModule module, MoserRelationship r, IMetadata leftQS, IMetadata rightQS, JSONArray link) {
		StringBuilder sb = new StringBuilder();
		
		boolean bLeftMoser = leftQS instanceof MoserBaseMetadata;
		boolean bRightMoser = rightQS instanceof MoserBaseMetadata;
				
		for (int i = 0; i < link.size(); i++) {
			if (i > 0) {
				sb.append(" AND ");
			}

			JSONObject jn = (JSONObject) link.get(i);

			String leftItem = (String) jn.get("leftRef");
			String leftId;
			if (bLeftMoser) {
				leftId = UniqueNameGenerator.appendUniqueName(leftQS.getV5UniqueName(), leftItem);
			}else {
				String alias = module.getMetadataConnection().getAliasMFWMetadataConnection(leftQS.getConnection());
				leftId = alias + "." + leftQS.getV5UniqueName() + "." + leftItem;
			}
			
			String rightItem = (String) jn.get("rightRef");
			String rightId;
			if (bRightMoser) {
				rightId = UniqueNameGenerator.appendUniqueName(rightQS.getV5UniqueName(), rightItem);
			}else {
				String alias = module.getMetadataConnection().getAliasMFWMetadataConnection(rightQS.getConnection());
				rightId = alias + "." + rightQS.getV5UniqueName() + "." + rightItem;
			}
		
			
			sb.append(generateComparisonExpression(jn, leftId, rightId));

			if (r.links == null) {
				r.links = new ArrayList<MoserRelationship.MoserLink>();
			}			
			r.links.add(new MoserRelationship.MoserLink(leftItem, rightItem,
			                                         (String)jn.get("comparisonOperator")));

		}
		r.setExpression(sb.toString());
	}

	/**
	 * Missing, empty, equalTo and unknown operators give "=". The null-aware variants expand to OR
	 * groups, so equalToOrBothNull gives "(L = R OR (L is NULL  AND R is NULL ))".
	 */
	protected static String generateComparisonExpression(JSONObject link, String leftId, String rightId)
	{
		String sOp = (String)link.get("comparisonOperator");
		if (sOp == null || sOp.isEmpty() || sOp.equalsIgnoreCase("equalTo"))
				return leftId + " = " + rightId;
		if (sOp.equalsIgnoreCase("greaterThan"))
			return leftId + " > " + rightId;
		if (sOp.equalsIgnoreCase("lessThan"))
			return leftId + " < " + rightId;
		if (sOp.equalsIgnoreCase("greaterThanOrEqualTo"))
			return leftId + " >= " + rightId;
		if (sOp.equalsIgnoreCase("lessThanOrEqualTo"))
			return leftId + " <= " + rightId;
		if (sOp.equalsIgnoreCase("notEqualTo"))
			return leftId + " <> " + rightId;
		if (sOp.equalsIgnoreCase("equalToOrBothNull"))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			sb.append(leftId).append(" = ").append(rightId).append(" OR ");
			sb.append("(").append(leftId).append(" is NULL ").append(" AND ");
			sb.append(rightId).append(" is NULL ").append(")");
			sb.append(")");
			return sb.toString();
		}
		if (sOp.equalsIgnoreCase("notEqualToOrOneNull"))
		{
			StringBuilder sb = new StringBuilder();
			sb.append("(");
			sb.append(leftId).append(" <> ").append(rightId).append(" OR ");
			sb.append("(").append(leftId).append(" is NULL ").append(" AND ");
			sb.append(rightId).append(" is not NULL ").append(")");
			sb.append(" OR ");
			sb.append("(").append(leftId).append(" is not NULL ").append(" AND ");
			sb.append(rightId).append(" is NULL ").append(")");
			sb.append(")");
			return sb.toString();
		}

		// fallback to "="
		return leftId + " = " + rightId;
	}
	/**
	 * Accepts zero or one for the minimum and one or many for the maximum; any other pair, and
	 * null values, fail.
	 */
	protected static Enum<IRelationship.Cardinality> convertToCardinalityEnum(String minCard, String maxCard)
	{
		if (minCard.equals("zero"))
		{
			if (maxCard.equals("one"))
				return IRelationship.Cardinality.ZERO_ONE;
			if (maxCard.equals("many"))
				return IRelationship.Cardinality.ZERO_MANY;
		}
		if (minCard.equals("one"))
		{
			if (maxCard.equals("one"))
				return IRelationship.Cardinality.ONE_ONE;
			if (maxCard.equals("many"))
				return IRelationship.Cardinality.ONE_MANY;
		}
		throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "getCardinality():  Unexpected cardinality.");
	}
	public static String buildFullQualifiedIdentifier(MoserModule module, String originalName)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(module.getUniqueName());
		sb.append(".");
		sb.append(originalName);
		return sb.toString();
	}
	/**
	 * Settles queued references in three passes. The first binds sort items and the sources of
	 * operation and join subjects, collecting the join subjects. The second handles query items:
	 * split definitions, and simple references inside join subjects resolved against their
	 * sources. The third, for top modules only, turns drill groups and item hierarchies into
	 * hierarchies with levels. Sources must be bound before items of join subjects can be looked
	 * up.
	 */
	protected static void postResolve(MoserMetadataConnection metadataConnection, List<ExpressionResolveContext> objectToResolve, boolean bTop, MoserEnv env)
	{
		HashSet<IQuerySubject> joinedQSs = new HashSet<IQuerySubject>();
		for (ExpressionResolveContext c : objectToResolve)
		{
			if (c.objResolve instanceof MoserSortItem)
			{
				resolveSortItemReference(c, env);
			}
			else if (c.objResolve instanceof MoserQuerySubject)
			{
				resolveQuerySubjectSourceRefs(c, env);
				if (((MoserQuerySubject)c.objResolve).getClassifier() == QsClassifierType.JOIN_QUERY_SUBJECT)
					joinedQSs.add((IQuerySubject)c.objResolve);
			}
		}

		// resolve query items (split definitions and references into the sources of join query subjects)
		for (ExpressionResolveContext c : objectToResolve)
		{
			if (c.objResolve instanceof MoserQueryItem)
			{
				MoserQueryItem qi = (MoserQueryItem)c.objResolve;
				MoserQuerySubject qs = (MoserQuerySubject)c.parentChain.get(0);
				if ("splitDefinition".equals(c.jsonType))
				{
					if (c.jsonDef != null)
					{
						MoserTimeUtil.initializeSplitDefinition(c.moserModule, qs, qi, (JSONArray) c.jsonDef.get("splitDefinition"));
					}
					else
					{
						MoserTimeUtil.createQSforSplitDefinition(c.moserModule, qs, qi);
					}
				}
				else
				{
					// A reference found in exactly one source of the join is adopted. One found in
					// several sources is ambiguous and the item is marked invalid; one not found
					// stays unchanged.
					String expr = qi.getExpression();
					if (	joinedQSs.contains(qs)	&&
							isSimpleReferenceString(expr)
							)
					{
						HashSet<IMetadata> srcObjs = new HashSet<IMetadata>();
						for (IQuerySubject srcQS : qs.getSourceQuerySubject())
						{
							IMetadata srcObj = getSourceObjectFromSourceQuerySubject((MoserQuerySubject)srcQS, expr, null);
							if (srcObj != null)
								srcObjs.add(srcObj);
						}
						if (srcObjs.size() == 1)
						{
							resolveExpressionFromSourceObject(qi, null, srcObjs.iterator().next());
						}
						else if (srcObjs.size() > 1)
						{
							qi.setValid(false);
						}
					}
				}
			}
		}

		if (bTop)
		{
			// build hierarchies and levels for the dimensions
			for (ExpressionResolveContext c : objectToResolve)
			{
				if (c.objResolve instanceof MoserDimension)
				{
					MoserDimension dim = (MoserDimension)c.objResolve;
					MoserQuerySubject qs = (MoserQuerySubject)c.parentChain.get(0);
					// getting the identifier and the query subject 
					String hierId = (String)c.jsonDef.get("identifier");
					// create default hierarchy
					MoserHierarchy hier = createMoserHierarchy(metadataConnection, dim, hierId, qs, c.moserModule);
					
					// Item hierarchies list their levels as localRef objects (a ref plus an
					// optional identifier) or as plain ref names, while drill groups use segment
					// objects. Levels are numbered from 1 because the root level "all" comes
					// first, and the last level created is the leaf.
					if ("itemHierarchy".equals(c.jsonType))
					{
						// iterate through all the levels defined
						boolean bLocalRefs = true;
						JSONArray objs = (JSONArray)c.jsonDef.get("localRef");
						if (objs == null)
						{ 
							bLocalRefs = false;
							objs = (JSONArray)c.jsonDef.get("ref");
						}
						MoserLevel qiLvl = null;
						int[] index = new int [] {1};
						for (Object o : objs)
						{
							String refQI;
							String lvlId;
							if (bLocalRefs)
							{
								JSONObject jObj = (JSONObject)o;
								refQI = (String)jObj.get("ref");

								lvlId = (String)jObj.get("identifier");
								if (lvlId == null)
									lvlId = refQI;
							}
							else
								lvlId = refQI = (String)o;

							// getting the query item reference
							MoserQueryItem refQIObj = (MoserQueryItem)getQueryItemByName(qs, refQI);
							// Every level must reference an item of the subject.
							if (refQIObj == null)
							{
								throw new XQERuntimeException(XQEMessageKeys.MSR_ReferenceMissing, refQI);
							}
							

							qiLvl = createMoserLevel(metadataConnection, hier, lvlId, index, refQIObj, qs, c.moserModule);
						}
						qiLvl.bLeaf = true;

						// calculatedMember
						JSONArray calcMembers = (JSONArray)c.jsonDef.get("calculatedMember");
						// Hierarchy calculated members get v5 name hierarchy v5 name + "." + id
						// and unique id hierarchy id + "." + id.
						if (calcMembers != null && calcMembers.size() > 0)
						{
							for (int i = 0; i < calcMembers.size(); ++i)
							{
								JSONObject calc = (JSONObject)calcMembers.get(i);
								String calcId = (String)calc.get("identifier");
								MoserMember cMember = new MoserMember(metadataConnection.getNextId(), calcId);
								cMember.expr = (String)calc.get("expression");
								hier.calculatedMembers.add(cMember);
								cMember.v5UniqueName = hier.getV5UniqueName() + "." + calcId;
								cMember.uniqueId = hier.getUniqueID() + "." + calcId;
								c.moserModule.registerExpressionObject(cMember.getUniqueID(), cMember);

								String label = (String)calc.get("label");
								if (label != null)
									cMember.caption = label;
								cMember.hier = hier;
							}
						}
					}
					else
					{
						// iterate through all the levels defined
						JSONArray refs = (JSONArray)c.jsonDef.get("segment");

						MoserLevel qiLvl = null;
						int[] index = new int [] {1};
						for (Object o : refs)
						{
							// getting the reference query item
							JSONObject ref = (JSONObject)o;
							String refQI = (String)ref.get("ref");
							MoserQueryItem refQIObj = (MoserQueryItem)getQueryItemByName(qs, refQI);
							if (refQIObj == null)
							{
								throw new XQERuntimeException(XQEMessageKeys.MSR_ReferenceMissing, refQI);
							}

							String lvlId = (String)ref.get("identifier");
							
							qiLvl = createMoserLevel(metadataConnection, hier, lvlId, index, refQIObj, qs, c.moserModule);
						}
						qiLvl.bLeaf = true;
					}
				}
			}
		}
	}

	/**
	 * Adds the dimension to the connection's cube, which is created on first use. The dimension
	 * gets a default hierarchy with unique id subject + "." + id, a manual root level "all", and a
	 * default member "all" on that level.
	 */
	protected static MoserHierarchy createMoserHierarchy(MoserMetadataConnection metadataConnection, 
			MoserDimension dim, String hierId, 
			MoserQuerySubject qs, MoserModule module)
	{
		// adding the dimension to the default cube
		if (metadataConnection.cube == null)
			metadataConnection.cube = new MoserCube(metadataConnection);
		metadataConnection.cube.addDimension(dim);

		// setting a default hierarchy
		MoserHierarchy hier = new MoserHierarchy(metadataConnection.getNextId(), hierId);
		hier.setUniqueID(qs.getUniqueID() + "." + hier.getName());
		dim.defaultHierarchy = hier;
		hier.parentDimension = dim;
		hier.simpleV5UniqueName = qs.getName() + "." + hier.getName();
		if (module != null)
			module.registerExpressionObject(hier.getUniqueID(), hier);

		// now adding the root level to the hierarchy
		MoserLevel allLvl = new MoserLevel(metadataConnection.getNextId(), "all");
		allLvl.properties.put("isManual", "true");
		allLvl.setUniqueID(hier.getUniqueID() + "." + allLvl.getName());
		if (module != null)
			module.registerExpressionObject(allLvl.getUniqueID(), allLvl);
		hier.levels.add(allLvl);
		allLvl.parentHierarchy = hier;
		allLvl.bRoot = true;
		
		// creating default members
		MoserMember allMUN = new MoserMember(metadataConnection.getNextId(), "all");
		hier.defaultMember = allMUN;
		allMUN.level = allLvl;
		
		return hier;
	}

	/**
	 * Appends a level with the next index from the shared counter, plus a key item copied from the
	 * referenced query item with business key and caption roles. If that item's facet was set
	 * explicitly with sort items, each sort target is copied into the level once (tracked by
	 * unique id), and a level sort item points at it.
	 */
	protected static MoserLevel createMoserLevel(MoserMetadataConnection metadataConnection, 
			MoserHierarchy hier, 
			String lvlId, int[] index, MoserQueryItem refQIObj, 
			MoserQuerySubject qs,
			MoserModule module)
	{
		MoserLevel qiLvl = new MoserLevel(metadataConnection.getNextId(), lvlId);

		qiLvl.setUniqueID(hier.getUniqueID() + "." + qiLvl.getName());
		if (module != null)
			module.registerExpressionObject(qiLvl.getUniqueID(), qiLvl);

		hier.levels.add(qiLvl);
		qiLvl.parentHierarchy = hier;
		qiLvl.levelIndex = index[0];
		++index[0];
		// "copy" the first query item as level key
		MoserQueryItemOfLevel lvlQI = new MoserQueryItemOfLevel(metadataConnection.getNextId(), refQIObj.getName());
		lvlQI.nullable = refQIObj.isNullable();
		qiLvl.queryItems.add(lvlQI);
		lvlQI.level = qiLvl;
		lvlQI.dataType = refQIObj.getDataType();							
		lvlQI.roles.add(RoleTypeEnum.BUSINESS_KEY.toV5Keyword());
		lvlQI.roles.add(RoleTypeEnum.MEMBER_CAPTION.toV5Keyword());
		lvlQI.expression = refQIObj.getV5UniqueName();
		// explicit sort order for the level key?
		
		IFacet facet = refQIObj.getFacet();
		if (	facet != null && 
				facet.isEnabled() && 
				facet.isExplicitlySetByModeler() && 
				facet.getSortItems().length > 0)
		{
			HashMap<String, MoserQueryItemOfLevel> seen = new HashMap<String, MoserQueryItemOfLevel>();
			seen.put(refQIObj.getUniqueID(), lvlQI);
			for (ISortItem s : facet.getSortItems())
			{
				String refSortQI = s.getRefObject();
				MoserQueryItemOfLevel lvlQISort = seen.get(refSortQI);
				if (lvlQISort == null)
				{
					MoserQueryItem refQIObjSort = (MoserQueryItem)getQueryItemByUniqueID(qs, refSortQI);
					if (refQIObjSort == null)
					{
						throw new XQERuntimeException(XQEMessageKeys.MSR_ReferenceMissing, refSortQI);
					}
					lvlQISort = new MoserQueryItemOfLevel(metadataConnection.getNextId(), refQIObjSort.getName());
					lvlQISort.nullable = refQIObjSort.isNullable();
					seen.put(refSortQI, lvlQISort);
					qiLvl.queryItems.add(lvlQISort);
					lvlQISort.level = qiLvl;
					lvlQISort.dataType = refQIObjSort.getDataType();							
					lvlQISort.expression = refQIObjSort.getV5UniqueName();
				}
				MoserSortItem lvlSortItem = new MoserSortItem(UniqueNameGenerator.createUniqueName(lvlQISort.getName()), s.getSort(), s.getNullPlacement());
				lvlSortItem.refQueryItemOfLevel = lvlQISort;
				qiLvl.sortItems.add(lvlSortItem);
			}
		}

		return qiLvl;
	}


	/**
	 * Returns the first item or measure with exactly that name, or null.
	 */
	protected static IMetadata getQueryItemByName(MoserQuerySubject qs, String name)
	{
		for (IMetadata qi : qs.getQueryItemsAndMeasures())
		{
			if (qi.getName().equals(name))
				return qi;
		}

		return null;
	}

	protected static IMetadata getQueryItemByUniqueID(MoserQuerySubject qs, String uId)
	{
		for (IMetadata qi : qs.getQueryItemsAndMeasures())
		{
			if (qi.getUniqueID().equals(uId))
				return qi;
		}

		return null;
	}

	/**
	 * Returns the metadata object (ref query item/calculation) that could be referenced by the 1-part or 2-part form of the expression
	 * e.g. expression would be "product_brand" for Sales (product)."product_brand"
	 * e.g. or "Sales (product)"."product_brand"
	 *   the source QS would be "Sales (product)"
	 */
	protected static IMetadata getSourceObjectFromSourceQuerySubject(MoserQuerySubject srcQS, String expr, String[] onePartName)
	{
		// Names with more than two parts never match, and a two-part name matches only when its
		// first part is this subject's name. onePartName is filled only when the one-part form
		// matched.
		expr =  expr.trim();
		String[] nameParts = expr.split("\\.");
		if (nameParts.length > 2)
			return null;

		if (nameParts.length == 2)
		{
			if (srcQS.getName().equals(nameParts[0]))
			{
				// expr look like <QS name>.<item name>
				for (IMetadata srcQI : getIdentifiableItems(srcQS))
				{
					if (srcQI.getName().equals(nameParts[1]))
					{
						return srcQI;
					}
				}
			}
		}
		else
		{
			// expr look like <item name>
			for (IMetadata srcQI : getIdentifiableItems(srcQS))
			{
				if (srcQI.getName().equals(nameParts[0]))
				{
					if (onePartName != null)
						onePartName[0] = nameParts[0];
					return srcQI;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Query items and measures, followed by calculations.
	 */
	private static List<IMetadata> getIdentifiableItems(MoserQuerySubject srcQS)
	{
		List<IMetadata> items = srcQS.getQueryItemsAndMeasures();
		items.addAll(srcQS.getCalculations());
		return items;
	}
	
	/**
	 * Resolves the source query subjects of an operation or join query subject
	 * and, for a join query subject, its preferred joins.
	 */	
	protected static void resolveQuerySubjectSourceRefs(ExpressionResolveContext c, MoserEnv env)
	{
		MoserQuerySubject qs = (MoserQuerySubject)c.objResolve;
		JSONObject jQS = c.jsonDef;
		JSONObject operation = null;
		QsClassifierType classifier = qs.getClassifier();
		if (classifier == QsClassifierType.OPERATION_QUERY_SUBJECT)
		{
			operation = (JSONObject)jQS.get("queryOperation");
		}
		else if (classifier == QsClassifierType.JOIN_QUERY_SUBJECT)
		{
			operation = (JSONObject)jQS.get("joinOperation");
		}
		else
		{
			return; // no references to resolve
		}
		
		// sourceQuerySubject
		JSONArray queryRef = (JSONArray)operation.get("queryRef");
		if (notEmptyArray(queryRef))
		{
			// Each queryRef is tried first as alias.subject in an imported module, then as a
			// subject or relationship of this module; only subjects are added as sources.
			for (int i = 0; i < queryRef.size(); ++i)
			{
				String r = (String)queryRef.get(i);
				IMetadata srcObj = getSourceQuerySubjectRelationshipFromSourceModule(c.moserModule, c.userPassport, c.cookiesToMoser, r, env);
				if (srcObj == null)
				{
					srcObj = c.moserModule.getQuerySubjectOrRelationshipThis(r);
				}
				if (srcObj instanceof IQuerySubject)
					qs.addSourceQuerySubject(srcObj);
			}
		}

		// Preferred joins are named subject + "_" + identifier and weighted BothEndsInFolder.
		// Joins whose ends are not subjects of this module are dropped.
		if (classifier == QsClassifierType.JOIN_QUERY_SUBJECT)
		{
			// handle preferred join link
			JSONArray joins = (JSONArray)operation.get("relationship");
			if (notEmptyArray(joins))
			{
				for (int i = 0; i < joins.size(); ++i)
				{
					JSONObject jR = (JSONObject)joins.get(i);
					String name = qs.getName() + "_" + (String)jR.get("identifier");
					MoserRelationship r = createRelationshipWithCheck(c.moserModule, jR, name);
					if (r != null) {
						r.setJoinWeight(RQPJoinPathFinder.Weight.BothEndsInFolder);
						qs.addPreferredJoin(r);
					}
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////
	//
	// JSON "itemNormalization" helper
	//
	///////////////////////////////////////////////////////////
	protected static void resolveItemNormalization(MoserQuerySubject qs, JSONObject itemNorm)
	{
		// Builds normalization groups in two passes. The first creates all identified groups, so a
		// parentGroupRef may point at a later group; the second fills each group. A group without
		// an identifier gets a new object that no other group can reference.
		JSONArray jGroups = (JSONArray)itemNorm.get("itemNormalizationGroup");
		if (jGroups == null)
			return;
		ArrayList<MoserItemNormalizationGroup> groups = new ArrayList<MoserItemNormalizationGroup>();
		if (notEmptyArray(jGroups))
		{
			HashMap<String, MoserItemNormalizationGroup> idToGroups = new HashMap<String, MoserItemNormalizationGroup>();
			for (int i = 0; i < jGroups.size(); ++i)
			{
				JSONObject jGP = (JSONObject)jGroups.get(i);
				String id = (String)jGP.get("identifier");
				if (id != null)
				{
					idToGroups.put(id, new MoserItemNormalizationGroup(id));
				}
			}
			for (int i = 0; i < jGroups.size(); ++i)
			{
				// For each group
				
				JSONObject jGP = (JSONObject)jGroups.get(i);
				String id = (String)jGP.get("identifier");
				MoserItemNormalizationGroup grp;
				if (id != null)
				{
					grp = idToGroups.get(id);
				}
				else
				{
					grp = new MoserItemNormalizationGroup(id);
				}
				
				MoserQueryItem kItem = null;
				boolean keyUnique = false;
				boolean keyUseParent = true;
				// read key
				JSONObject jKey = (JSONObject)jGP.get("key");
				// keyConstraint "unique" marks a unique key, and keyComposition "independent"
				// turns off use of the parent key. A missing key item throws.
				if (jKey != null)
				{
					String ref = (String)jKey.get("itemRef");
					IMetadata md = getQueryItemByName(qs, ref);
					if (md == null)
						throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "referenced item in key is missing: " + ref);
					else
						kItem = (MoserQueryItem)md;
					String sKeyConstraint = (String)jKey.get("keyConstraint");
					String sKeyComposition = (String)jKey.get("keyComposition");
					if ("unique".equals(sKeyConstraint))
						keyUnique = true;
					
					if ("independent".equals(sKeyComposition))
						keyUseParent = false;
				}
				
				// read attributes
				ArrayList<MoserQueryItem> itemRef = new ArrayList<MoserQueryItem>();
				ArrayList<MoserItemNormalizationGroup> parentRef = new ArrayList<MoserItemNormalizationGroup>();
				HashMap<MoserQueryItem, String> sqlOP = null;
				// The key item comes first in itemRef. SQL operators are collected only for groups
				// with a key, defaulting to "automatic".
				if (kItem != null)
				{
					itemRef.add(kItem);
					sqlOP = new HashMap<MoserQueryItem, String>();
				}

				JSONArray jAttrs = (JSONArray)jGP.get("attribute");
				// A group needs a key or at least one attribute. Attribute refs naming no item are
				// skipped silently, unlike key and parent refs, which throw.
				if ((jAttrs == null || jAttrs.size() == 0) && kItem == null)
					throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "empty itemNormalizationGroup.");
				if (jAttrs != null)
				{
					for (int j = 0; j < jAttrs.size(); ++j)
					{
						JSONObject jItemRef = (JSONObject)jAttrs.get(j);
						String ref = (String)jItemRef.get("itemRef");
						IMetadata md = getQueryItemByName(qs, ref);
						if (md != null)
						{
							itemRef.add((MoserQueryItem)md);
							if (sqlOP != null)
							{
								String strSQLOp = (String)jItemRef.get("sqlOperator");
								if (strSQLOp == null)
									strSQLOp = "automatic"; 
								sqlOP.put((MoserQueryItem)md, strSQLOp);
							}
						}
					}
				}
				JSONArray jParentRef = (JSONArray)jGP.get("parentGroupRef");
				if (jParentRef != null)
				{
					for (int j = 0; j < jParentRef.size(); ++j)
					{
						String ref = (String)jParentRef.get(j);
						MoserItemNormalizationGroup parentgrp = idToGroups.get(ref);
						if (parentgrp == null)
							throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL, "referenced group in parentGroupRef is missing: " + ref);
						else
						{
							parentRef.add(parentgrp);
							// A group referenced as a parent is not a leaf.
							parentgrp.bLeaf = false;
						}
					}
				}

				grp.setMoserItemNormalizationGroup(kItem, keyUseParent, itemRef, parentRef, keyUnique, sqlOP);
				
				groups.add(grp);
			}
		}

		// Without any group, the subject keeps no normalization.
		if (!groups.isEmpty())
			qs.itemNormalization = new MoserItemNormalization(groups, qs.getQueryItemsAndMeasures()); 
	}

	/**
	 * Splits ref at dots, walks import aliases from the start, and looks up the rest in the module
	 * reached, so "imp.Sales" finds Sales in module imp. Without an alias prefix, or when every
	 * part is an alias, it returns null.
	 */
	protected static IMetadata getSourceQuerySubjectRelationshipFromSourceModule(IMoserModule module, String userPassport, Map<String, String> cookies, String ref, MoserEnv env)
	{
		String refInQS = ref.trim();
		// possible formats: 
		//			import-module-alias.querysubject
		//			import-module-alias2.relationship
		// SDK format:
		//			split by '.' ==> first element is the name of the imported module (alias)
		//			the rest is the querysubject or relationship (current or imported).
		String[] nameParts = refInQS.split("\\.");
		String[] rtRef = new String [] {null};

		MoserModule subModule = (MoserModule)getImportModuleByAlias(module, nameParts, userPassport, cookies, rtRef, env);
		if (subModule != null && rtRef[0] != null)
		{
			return subModule.getQuerySubjectOrRelationshipThis(rtRef[0]);
		}
		return null;
	}

    
    /*
     * Process reference of a SortItem. Structure of the SortItem is changed in processing
     */
    private static void resolveSortItemReference(
    		ExpressionResolveContext c, MoserEnv env)
    {
        // Tries three unique names in turn: module + subject + ref; then the ref resolved as one
        // or two parts within the subject; then module + ref, as for calculations. Failure throws
        // MSR_ReferenceMissing unless the operation is validateAll, which leaves bRefResolved
        // false.
        MoserSortItem sort = (MoserSortItem) c.objResolve;
        sort.bRefResolved = true;

        String ref = sort.getRefObject();

        // Sub dimension is used as the sorting item the unique name is configured in here
        String idForSearch = c.moserModule.getUniqueName() + "." + c.parentChain.get(1).getName() + "." + ref;

        // Get object with unique name
        if (c.moserModule.getExpressionObjectByUNameThis(idForSearch) != null) {
        	sort.setRefObject(idForSearch);
            return;
        }

        if (c.parentChain.get(1) instanceof MoserQuerySubject) {
            // Model Query Subject is allowed to use unqualified ref name for sorting
            MoserQuerySubject qs = (MoserQuerySubject) c.parentChain.get(1);
            IMetadata qi = MoserModuleUtil.getSourceObjectFromSourceQuerySubject(qs, ref, null);
            if (qi != null) {
            	sort.setRefObject(qi.getUniqueID());
                return;
            }
            
        } 
        
        // Top Level Query Subject or custom sort list which use the unique name of the calculation as the ref
        idForSearch = c.moserModule.getUniqueName() + "." + ref;

        // Get object with unique name
        if (c.moserModule.getExpressionObjectByUNameThis(idForSearch) != null) {
        	sort.setRefObject(idForSearch);
            return;
        }
        
        // cannot resolve focus reference
        sort.bRefResolved = false;
        String opName = env.getExecutionEnvironment().getRequestEnvironment().getOperationName();
        if (!"validateAll".equals(opName)) {
            // In validateAll, do not throw exception, just return.
        	throw new XQERuntimeException(XQEMessageKeys.MSR_ReferenceMissing, ref);
        }
        return;
    }

	/**
	 * True only for a module with exactly one import whose module loads and has data sources of
	 * its own.
	 */
	protected static boolean isBaseModule(IMoserModule module, String userPassport, Map<String,String> cookiesToMoser, MoserEnv env)
	{
		List<ModuleIdPair> imports = ((MoserModule)module).getImports();
		
		if (imports == null || imports.size() != 1)
			return false;
		
		for (ModuleIdPair md : imports) {
			MoserModule subModule = (MoserModule) (module.getMetadataConnection()).getModule(md, userPassport, cookiesToMoser, env);
			if (subModule == null)
				return false;
			List<MoserDataSource> dss = subModule.getDataSourcesInThis();
			
			if (!dss.isEmpty())
				return true;
			
		}
		
		return false;
	}
	
	/**
	 * Follows aliases through nested imports as far as the parts match, returns the last module
	 * reached, and puts the unmatched rest in rtRef[0]. A leading "SKIP_SELF" is ignored, so
	 * ["SKIP_SELF","a","Q","x"] with alias a gives module a and rtRef "Q.x".
	 */
	public static IMoserModule getImportModuleByAlias(IMoserModule module, String[] nameParts, String userPassport, Map<String, String> cookiesToMoser, String rtRef[], MoserEnv env)
	{
		IMoserModule rt = null;
		IMoserModule current = module;
		
		int i = 0;
		if ("SKIP_SELF".equals(nameParts[0]))
			i = 1;
		
		for (; i < nameParts.length; i++){
			IMoserModule src = getImportByAlias(current, nameParts[i], userPassport, cookiesToMoser, env);
			if (src == null)
				break;
			
			rt = src;
			current = src;
		}
		
		if (rtRef != null && rt != null && i < nameParts.length) {
			StringBuilder sb  = new StringBuilder();
			for (int j = i; j < nameParts.length; j++) {
				if (j > i) 
					sb.append(".");
				
				sb.append(nameParts[j]);
			}
			
			rtRef[0] = sb.toString();
		}
		
		return rt;
	}
	
	/**
	 * Returns the first import whose alias equals the given one, loaded through the metadata
	 * connection, or null when none matches.
	 */
	private static IMoserModule getImportByAlias(IMoserModule module, String alias, String userPassport, Map<String, String> cookiesToMoser, MoserEnv env)
	{
		// Get ID of this module import
		List<ModuleIdPair> allImports = ((MoserModule)module).getImports();
		ModuleIdPair found = null;
		for (ModuleIdPair m : allImports) {
			if (alias.equals(m.getAlias())) {
				found = m;
				break;
			}
		}
		
		if (found == null)
			return null;

		return ( module.getMetadataConnection() ).getModule(found, userPassport, cookiesToMoser, env);
	}

	// Set the source of this Moser module, unless it is already set.
	public static void addModuleSource(MoserModule module, String storeId, String type, String searchPath)
	{
		if (module.getSource() != null)
			return;				// already set, no point to overwrite type
		
		String label = module.getLabel();
		
		// an ISource to represent the "My package"
		ISource src;
		// Database, file, dataset and lwOLAP modules get a BaseModuleSource, and anything else a
		// ModuleSource; both carry the module's last-modified time.
		if ("database".equals(type) || "file".equals(type) || "dataset".equals(type) || "lwOLAP".equals(type)) {
			src = new BaseModuleSource(label, storeId, searchPath, getModuleLastModified(module));
		} else {
			// base on Metadata
			src = new ModuleSource(label, storeId, searchPath, getModuleLastModified(module));
		}
		
		module.setSource(src);
	}
	
	/**
	 * For exactly one data source, returns cm:interface:name.catalog.schema, where a missing
	 * catalog or schema prints as "null"; otherwise returns "dataSource".
	 */
	protected static String getDataSourceName(MoserModule module)
	{		
		List<MoserDataSource> srcs = module.getDataSources();

		if (srcs != null && srcs.size() == 1) {
			MoserDataSource src = srcs.get(0);
			StringBuilder sb  = new StringBuilder();

			sb.append(src.getCMDataSourceName());
			sb.append(":");
			sb.append(src.getInterface());
			sb.append(":");
			sb.append(src.getName());
			sb.append(".");
			sb.append(src.getCatalog());
			sb.append(".");
			sb.append(src.getSchema());

			return sb.toString();
		}

		return "dataSource";
	}

	/**
	 * The _XQE_catalog and _XQE_schema properties override the catalog and schema of every data
	 * source. An empty value clears them, and an absent one leaves them alone.
	 */
	protected static void setDynamicDSProperty(MoserModule module, Map<String, Object> useSpec) {
		JSONArray dynProps = (JSONArray) useSpec.get("property");
		if (!notEmptyArray(dynProps)) {
			return;
		}
		String dynCat = null;
		String dynSchema = null;
		for (Object o : dynProps) {
			JSONObject jObj = (JSONObject) o;
			String nm = (String) jObj.get("name");
			if ("_XQE_catalog".equals(nm)) {
				dynCat = (String) jObj.get("value");
			} else if ("_XQE_schema".equals(nm)){
				dynSchema = (String) jObj.get("value");
			}
		}
		if (dynCat == null && dynSchema == null) {
			return;
		}
		
		for (MoserDataSource ds : module.datasources) {
			if (dynSchema != null) {
				if (!dynSchema.isEmpty()) {
					ds.setSchema(dynSchema);
				} else {
					ds.setSchema(null);
				}
			}
			if (dynCat != null) {
				if (!dynCat.isEmpty()) {
					ds.setCatalog(new MoserCatalog(module.getMetadataConnection().getNextId(), dynCat));
				} else {
					ds.setCatalog(null);
				}
			}
		}
	}
	
	/**
	 * Applies the dynamic catalog and schema, then sets a source by type. Database and lwOLAP get
	 * a DatasourceSource whose last-modified time is 0, or the current time for a
	 * MoserModuleReader; dataset and file get sources with the module's time. Other types keep the
	 * current source. A dataCacheExpiry in the spec is copied over.
	 */
	public static void addPhysicalModuleSource(MoserModule module, String storeId, Map<String, Object> useSpec, MoserEnv env)
	{
		setDynamicDSProperty(module, useSpec);
		String type = (String) useSpec.get("type");
		ISource src = null;
		String dsName = MoserModuleUtil.getDataSourceName(module);
		
		if ("database".equals(type) || "lwOLAP".equals(type)) {
			long lastModified = 0;
			if (env.getModuleReader() instanceof MoserModuleReader) {
				// For MoserModuleReader, use the current time as the last modified time.
				lastModified = System.currentTimeMillis();
			}
			src = new DatasourceSource(dsName, storeId, (String) useSpec.get("searchPath"), lastModified, true);
		} else if ("dataset".equals(type)) {
			src = new DataSet2Source(dsName, storeId, (String) useSpec.get("searchPath"), getModuleLastModified(module));
		} else if ("file".equals(type)) {
			src = new UploadedFileSource(dsName, storeId, (String) useSpec.get("searchPath"), getModuleLastModified(module));
		}
		
		if (src != null) {
			module.setSource(src);
		}
		
        String dataCacheExpiry = (String)useSpec.get("dataCacheExpiry");
        if ( null != dataCacheExpiry ) {
            module.setDataCacheExpiry(dataCacheExpiry);
        }
	}
	
	
	/*
	 * get module lastModified timestamp. If the module has a lastModified property, use it.
	 * Otherwise, use currentTimeMillis as an workaround
	 */
	protected static long getModuleLastModified(MoserModule module)
	{
		String lastModified = module.getModificationTime();
		if (lastModified == null) {
			return System.currentTimeMillis();
		}
		
		// Parsing uses US day and month names, so the result does not depend on the server locale;
		// a new format object per call means no locking is needed.
		try {
			SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
			
			Date dt = format.parse(lastModified);
			return dt.getTime();
			
		} catch (java.text.ParseException e) {
			return System.currentTimeMillis();
		}
	}

	/*
	 * get a GregorianCalendar object from an xsd:datetime string
	 */
    public static XMLGregorianCalendar getTimeGregorian(String xsdDateTime)
    {
    	// make sure that xsd:dateTime is wellformed and then parse it. DatatypeFactory does not enforce the syntax
    	if (xsdDateTime == null || xsdDateTime.isEmpty())
    		return null;
    	
    	// Returns null for null, empty or malformed input; a well-formed value goes to the factory
    	// created at class load.
    	if ( ! XSD_DATE_TIME_PATTERN.matcher(xsdDateTime).matches() )
    	{
    		return null;
    	}
    	
    	return datatypeFactory.newXMLGregorianCalendar(xsdDateTime);
    }

    /*
     * get long value from an xsd:datetime string. Return 0 if the string is invalid or missing
     */   
    public static long getTimeInMillis(String xsdDateTime)
    {
    	XMLGregorianCalendar cal = getTimeGregorian(xsdDateTime);
    	if (cal == null) {
    		return 0;
    	}
    	
    	return cal.toGregorianCalendar().getTimeInMillis();
    }
    
    /*
     * Find a reference object in a QS, within the given search scopes.
     * The function will first search objects declared inside the Model QS specified by qs; if not found, continue to search in the
     * source QSs of qs. If not found, search other objects in this module.
     */
	protected static IMetadata getReferencedMetadataInQuerySubject(MoserQuerySubject qs, String ref, IMetadata context, MoserQuerySubject.SearchScope[] scope, MoserEnv env)
	{
		if(scope == null || scope.length == 0)
		{
			return null;
		}
		
		HashSet<MoserQuerySubject.SearchScope> s = new HashSet<MoserQuerySubject.SearchScope>(Arrays.asList(scope));
		
		if (s.contains(MoserQuerySubject.SearchScope.QUERYSUBJECT)) {
			IMetadata md = getSourceObjectFromSourceQuerySubject(qs, ref, null);
			
			// A match that is the context itself is skipped, so an item does not resolve to
			// itself, unless this is the only scope, in which case the match is returned anyway.
			if (md != null && !md.equals(context)) {
				return md;
			}
			
			if(scope.length == 1)
			{
				return md;
			}
		}
		
		if (s.contains(MoserQuerySubject.SearchScope.SOURCE_QUERYSUBJECT)) {
			IMetadata md = getReferencedMetadataInSourceQuerySubject(qs, ref, context, env);
			if (md != null)
				return md;
		}
		
		if (s.contains(MoserQuerySubject.SearchScope.MODULE)) {
			// Make sure we search for either <QS>.<xxx> or <xxx>. Invalid format is possible
			String[] parts = ref.split("\\.");
			// References that do not start with this subject's name are qualified with it before
			// the module lookup.
			String newRef = ref;
			if (!qs.getName().equals(parts[0])) {
				newRef = qs.getName() + "." + ref;
			}
			IMetadata md = qs.getReferencedMetadataInModule(newRef);
			if (md != null) {
				return md;
			}
		}
			
		return null;
	}

	/*
	 * Resolve the reference ref in this QS to source objects within the source QSs of qs.
	 * It will not search objects within the model QS definition.
	 */
	protected static IMetadata getReferencedMetadataInSourceQuerySubject(MoserQuerySubject qs, String ref, IMetadata context, MoserEnv env)
	{
		// First find a match attrs/keys from source QSs
		IMetadata obj = findObjectFromSourceQuerySubjectsForBinding(qs, ref, context);
		
		if (obj != null)
			return obj;
		
		// Second, search source modules
		if (context != null && ! ref.equals(context.getName()))	// If context given, we only resolve itself
			return null;

		// Only a result that is unique across all refs is returned. The module connection's
		// passport and cookies are used to load imports.
		Set<String> refs = qs.getRefs();
		if (refs == null)
			return null;
		
		HashSet<IMetadata> srcObjs = new HashSet<IMetadata>();
		
		MoserMetadataConnection mc = qs.parentModule.getMetadataConnection();

		for (String r : refs) {
			// example: @.@.aliasImport.aliasQS
			getSourceObjectFromSourceModule(qs.parentModule, r, ref, srcObjs, mc.theConnectionPassport, mc.cookies, env);
		}
		
		if (srcObjs.size() == 1)
			return srcObjs.iterator().next();

		return null;
	}
	
	// Resolve a name (possibly semi-qualified), and return a List of level attributes.
	protected static List<MoserQueryItem> getHierarchyQueryItems(MoserQuerySubject qs, String hierName, int length)
	{
		// Accepts hierarchy or hierarchy.level, optionally led by the subject name. A hierarchy
		// found by unique name gives its level items. A single unmatched part falls back to an
		// item of that name, returned as a one-item list.
		String [] parts = hierName.split("\\.");
		
		String [] nameParts;
		if (parts.length > 1 && parts[0].equals(qs.getName())) {
			// 2 parts in the format like [QsName].[abc...]
			nameParts = new String [parts.length - 1];
			System.arraycopy(parts, 1, nameParts, 0, parts.length - 1); 
		} else {
			nameParts = parts;
		}
		
		if (nameParts.length < 1 || nameParts.length > 2) {
			return null;
		}
		String uName = qs.getUniqueID() + "." + nameParts[0];
		IMetadata meta = qs.parentModule.getExpressionObjectByUNameThis(uName);
		
		if (meta != null) {
			return getQueryItemsFromHierarchy(qs, meta, nameParts, length);
		}
		
		if (nameParts.length > 1) {
			return null;
		}
		
		meta = getQueryItemByName(qs, nameParts[0]);
		if (meta instanceof MoserQueryItem) {
			
			List<MoserQueryItem> rt = new ArrayList<MoserQueryItem>();
			rt.add((MoserQueryItem) meta);
			return rt;
		}
		
		return null;
	}
	
	/**
	 * Levels start at index 1, after the root "all". The named level, or else the last level, sets
	 * the end, and the first length levels are returned as the items found by level name. With
	 * levels all, Year, Quarter, Month and "H.Quarter", end is 2: length 2 gives Year and Quarter,
	 * and length 3 gives null.
	 */
	protected static List<MoserQueryItem> getQueryItemsFromHierarchy(
			MoserQuerySubject qs, IMetadata meta, String[] nameParts, int length
			) {
		
		if (! (meta instanceof MoserHierarchy))
			return null;
		MoserHierarchy hier = (MoserHierarchy) meta;		
		
		// nameParts could be 1 or 2 parts, each identifies name of the hierarchy or a level.
		int end = -1;
		if (nameParts.length == 2) {
			// get index of the level identified by this name
			for (int i = 1; i < hier.levels.size(); i++) {
				if (nameParts[1].equals(hier.levels.get(i).getName())) {
					end = i;
					break;
				}
			}
		} else {
			end = hier.levels.size() - 1;
		}
		
		if (end < 1 ) {
			// The level not found
			return null;
		}
		
		// get list of attribute in each level
		if (length > end) {
			// check required length match
			return null;
		}
		
		List<MoserQueryItem> rt = new ArrayList<MoserQueryItem>();
		for (int i = 1; i <= length; i++) {
			MoserLevel lvl = hier.levels.get(i);
			IMetadata qi = getQueryItemByName(qs, lvl.getName());
			if (qi instanceof MoserQueryItem) {
				rt.add((MoserQueryItem) qi);
			} else {
				return null;
			}
		}
		
		return rt;
	}
	
	public static boolean isLWOLAP(MetadataConnection metadataConnection) { 
		return (metadataConnection instanceof MoserMetadataConnection &&  ((MoserMetadataConnection)metadataConnection).getModule().isLWOLAP()); 
	}
		
	public static MetadataConnection getLWOLAPModulePackageConnection(MetadataConnection metadataConnection) {
		return ((MoserMetadataConnection) metadataConnection).getLWOLAPModulePackageConnection();
	}
	
	/**
	 * Maps JMD names to SQL type names with case ignored. Interval names swap underscores for
	 * spaces, so "interval_day_to_second" becomes "interval day to second", and the two _TZ names
	 * become WITH TIME ZONE forms; other names pass through.
	 */
	protected static String getSQLDataTypeFromJMDDataType(String dt)
	{		
		if ("INTERVAL_YEAR".equalsIgnoreCase(dt) 
				|| "INTERVAL_YEAR_TO_MONTH".equalsIgnoreCase(dt) 
				|| "INTERVAL_MONTH".equalsIgnoreCase(dt) 
				|| "INTERVAL_DAY".equalsIgnoreCase(dt) 
				|| "INTERVAL_DAY_TO_HOUR".equalsIgnoreCase(dt) 
				|| "INTERVAL_DAY_TO_MINUTE".equalsIgnoreCase(dt) 
				|| "INTERVAL_DAY_TO_SECOND".equalsIgnoreCase(dt) 
				|| "INTERVAL_HOUR".equalsIgnoreCase(dt) 
				|| "INTERVAL_HOUR_TO_MINUTE".equalsIgnoreCase(dt) 
				|| "INTERVAL_HOUR_TO_SECOND".equalsIgnoreCase(dt)
				|| "INTERVAL_MINUTE".equalsIgnoreCase(dt)
				|| "INTERVAL_MINUTE_TO_SECOND".equalsIgnoreCase(dt)
				|| "INTERVAL_SECOND".equalsIgnoreCase(dt)
				) {
			return dt.replaceAll("_", " ");
		}
		else if ("TIMESTAMP_TZ".equalsIgnoreCase(dt))
		{
			return "TIMESTAMP WITH TIME ZONE";			
		}
		else if ("TIME_TZ".equalsIgnoreCase(dt))
		{
			return "TIME WITH TIME ZONE";			
		}
		else
			return dt;
	}
	
	/*
	 * Return connection info from a JSON array in the form of:
	 * "key1":<value1>,"key2":<value2>...
	 *
	 * The JSON will be like this:
	 * "connectionString":";LOCAL;JD-D2;URL=jdbc:db2://db.example:50000/BLUDB;DRIVER_NAME=com.ibm.db2.jcc.DB2Driver",
	 * "databaseType":"D2",
	 * "password":"XXXX",
	 * "user":"sample_user"
	 */

	public static JSONObject processConnectionInfo(JSONArray connectionInfo)
	{
		if (!notEmptyArray(connectionInfo)) {
			return null;
		}
		JSONObject rt = new JSONObject();

		// Entries are merged into one object, and later entries overwrite earlier keys.
		for (Object o : connectionInfo) {
			JSONObject cInfo = (JSONObject) o;
			for (Object k : cInfo.keySet()) {
				String kName = (String) k;
				Object v = cInfo.get(k);
				processConnectionInfoEntry(rt, kName, v);
			}
		}
		return rt;
	}
	
	private static void processConnectionInfoEntry(JSONObject dataSource, String key, Object value)
	{
		// providerType always sets databaseType "D2", whatever its value. The JDBC string loses
		// its backslashes and gets a fixed prefix and driver-name suffix. Keys other than these
		// four are dropped.
		if ("providerType".equals(key)) {
			dataSource.put("databaseType", "D2");
		} else if ("jdbcConnectionString".equals(key)) {
			StringBuilder connectionString = new StringBuilder(";LOCAL;JD-D2;URL=");
			connectionString.append(((String) value).replace("\\", ""));
			connectionString.append(";DRIVER_NAME=com.ibm.db2.jcc.DB2Driver");
			dataSource.put("connectionString", connectionString.toString());
		} else if ("user".equals(key)) {
			dataSource.put("user", value);
		} else if ("password".equals(key)) {
			dataSource.put("password", value);
		}
	}
	
	/*
	 * Get the JMD datatype name for a common_sql data type
	 */
	public static String convertToJMDDataType(IDataType columnDt)
	{
		// Reverse of getSQLDataTypeFromJMDDataType. string maps to NVARCHAR(MAX), the time zone
		// types map to their _TZ names, intervals have spaces replaced by underscores, and the
		// result is upper-cased with English rules.
		String typeName = columnDt.getTypeName();

		if ("string".equals(typeName)) {
			return "NVARCHAR(MAX)";
		} else if ("time with time zone".equals(typeName)) {
			return "TIME_TZ";
		} else if ("timestamp with time zone".equals(typeName)) {
			return "TIMESTAMP_TZ";
		} else {
			String jmdDT = columnDt.toString();
			if (columnDt instanceof IntervalType) {
				jmdDT = jmdDT.replaceAll(" ", "_");
			}
			return jmdDT.toUpperCase(Locale.ENGLISH);
		}
	}
	
	 /**
     * Compare two string, null is equal
     */
    public static boolean stringEquals(String s1, String s2)
    {
        if (s1 != null && s2 != null) {
            return s1.equals(s2);
        } else if (s1 == null && s2 == null) {
            return true;
        } else {
            return false;
        }
    }
    
    /*
	 * Initialize a operational QS using JSON definition
	 */
	protected static void initializeOperationQuerySubject(IMoserModule module, MoserQuerySubject qs, JSONObject jQS, String userPassport,
			List<MoserModuleUtil.ExpressionResolveContext> c, Map<String,String> cookiesToMoser, boolean bTop, MoserEnv env, FormatConverter fc)
	{
		// setOperation and duplicates are copied from queryOperation as properties; the
		// operation's source refs are bound later in resolveQuerySubjectSourceRefs.
		qs.setClassifier(QsClassifierType.OPERATION_QUERY_SUBJECT);
		qs.setDefinitionType("modelQuery");
		qs.setQuerySubjectType(IQuerySubject.QuerySubjectTypeEnum.QUERYOPERATION);
		
		JSONObject operation = (JSONObject) jQS.get("queryOperation");
		qs.setProperty("setOperation", operation.get("setOperation"));
		qs.setProperty("duplicates", operation.get("duplicates"));
		
		qs.setUniqueID(((MoserModule)module).getUniqueName() + "." + qs.getName());
		qs.setV5UniqueName(UniqueNameGenerator.createEscapedUniqueName(((MoserModule)module).getUniqueName(), qs.getName()));
		// initialize QSDef. 
		
		initializeQuerySubjectDef(module, qs, jQS, userPassport, c, cookiesToMoser, bTop, env, fc);	
	}
	
	/**
	 * Text that already parses as a unique name is kept. For text that does not parse, each
	 * dot-separated part is bracketed, so x.y would become [x].[y].
	 */
	public static String getNormalizedIdentifier(String identifier) {
		String[] nameParts = UniqueNameParser.parseNoThrow(identifier);
		if (nameParts != null) {
			return identifier;
		} else {
			nameParts = identifier.split("\\.");
			if (nameParts != null && nameParts.length >= 1) {
				StringBuffer newExpr = new StringBuffer();
				int i = 0;
				for (String part : nameParts) {
					if (i > 0)
						newExpr.append(".");
					newExpr.append("[").append(part).append("]");
					++i;
				}
				return newExpr.toString();
			}
			
			return identifier;
		}
	}
	
	/**
	 * Drops a leading session temporary module part, so "m_sessionTemp.Q.a" becomes "Q.a"; other
	 * ids are unchanged.
	 */
	public static String getNormalizedUniqueId(String uniqueId) {
		String[] nameParts = uniqueId.split("\\.");
		if (nameParts.length >= 2 && isSessionTempID(nameParts[0])) {
			return buildNameFromParts(Arrays.copyOfRange(nameParts, 1, nameParts.length));
		} else {
			return uniqueId;
		}
	}
}
