/*
 * Defines the event-group names that XQETrace methods take to categorize messages, all as public
 * static final String constants. The names form a dot-separated hierarchy: a child group's value
 * is its parent's value plus a suffix, for example QUERY_SERVICE plus ".Metadata" gives
 * "QueryService.Metadata". Most children are built by concatenating the parent constant, so
 * renaming a parent renames its children too. Some children are written out as full literals
 * instead, and those keep their text if the parent changes. Every value is a constant expression,
 * so each one can also serve as a switch case label.
 */
package com.norbevia.xqe.trace;

/**
 * Static definitions of the EventGroup strings used in XQETrace to categorize messages.
 */
public class EventGroup {
    
    /**
     * Shared suffixes, kept private so callers only see the composed names. One suffix can end
     * groups under different parents: ".ResultSet" ends both QUERY_SERVICE_RS
     * ("QueryService.ResultSet") and PROVIDER_DATA_QUERY_RESULTSET ("DataQuery.ResultSet").
     */
    private static final String DOT_RESULT_SET = ".ResultSet";
    /**
     * Used only by QUERY_SERVICE_CONN. CONNECTION_POOL and the other CONNECTION children write
     * their own suffix literals instead.
     */
    private static final String DOT_CONNECTION = ".Connection";
    private static final String DOT_SQL = ".SQL";
    /**
     * Used twice: QUERY_SERVICE_MDX becomes "QueryService.MDX" and PROVIDER_DATA_QUERY_MDX becomes
     * "DataQuery.MDX".
     */
    private static final String DOT_MDX = ".MDX";
    
    // **************************************************************************************************
    //
    // Specified EventGroup names - check trace control specification for use
    //
    // **************************************************************************************************
    public static final String PROVIDER = "Provider";
    /**
     * The value is "Unspecified", which differs in case from ComponentType.UNSPECIFIED
     * ("UNSPECIFIED"). The two constants cannot be swapped, because they hold different strings.
     */
    public static final String UNSPECIFIED = "Unspecified";
    /**
     * Parent of the six QUERY_SERVICE_* groups below. Each of them is this value plus a suffix, so
     * a change here moves all six.
     */
    public static final String QUERY_SERVICE = "QueryService";
    public static final String QUERY_SERVICE_META = QUERY_SERVICE + ".Metadata";
    /**
     * Gives "QueryService.Provider", a separate group from the top-level PROVIDER value
     * "Provider".
     */
    public static final String QUERY_SERVICE_PROVIDER = QUERY_SERVICE + ".Provider";
    public static final String QUERY_SERVICE_MDX = QUERY_SERVICE + DOT_MDX;
    public static final String QUERY_SERVICE_SQL = QUERY_SERVICE + DOT_SQL;
    public static final String QUERY_SERVICE_CONN = QUERY_SERVICE + DOT_CONNECTION;
    /**
     * Gives "QueryService.ResultSet". This is not the top-level RESULT_SET group, whose value is
     * plain "ResultSet".
     */
    public static final String QUERY_SERVICE_RS = QUERY_SERVICE + DOT_RESULT_SET;
    public static final String INIT_TERM = "InitTerm";
    public static final String CONSOLE = "Console";
    public static final String CONFIGURATION = "Configuration";
    public static final String CONFIGURATION_SERVICE = "ConfigurationService";
    public static final String CONNECTION = "Connection";
    /**
     * The three CONNECTION children are "Connection.Pool", "Connection.Factory" and
     * "Connection.Selector".
     */
    public static final String CONNECTION_POOL = CONNECTION + ".Pool";
    public static final String CONNECTION_FACTOR = CONNECTION + ".Factory";
    public static final String CONNECTION_SELECTOR = CONNECTION + ".Selector";
    public static final String REQUEST_ADAPTER = "RequestAdapter";
    public static final String REQUEST_ADAPTER_V5_REQUEST = REQUEST_ADAPTER + ".V5Request";
    public static final String REQUEST_ADAPTER_V5_RESPONSE = REQUEST_ADAPTER + ".V5Response";
    public static final String EXCEPTION = "Exception";
    public static final String THIRD_PARTY = "3rdParty";
    public static final String EXEC_ENV_CONTEXT = "ExecutionEnvironmentContext";
    public static final String RESOURCES = "Resources";
    public static final String CANCEL = "Cancel";
    public static final String JDBC = "JDBC";
    public static final String ODATA = "ODATA";
    public static final String JDBC_API_TRACE = "JDBCAPITrace";
    public static final String JOINPATH = "JoinPath";
    public static final String MIB = "MIB";
    public static final String UPDATE = "Update";
    public static final String TIMING = "Timing";
    public static final String FUNCTION = "Function";
    public static final String RUNTREE = "Runtree";
    /**
     * A top-level group. Its text matches DOT_RESULT_SET without the leading dot, but it is a
     * separate constant.
     */
    public static final String RESULT_SET = "ResultSet";
    public static final String RESULT_SDK = "ResultSDK";
    public static final String RSAPI = "RSAPI";
    public static final String FILE_CLEANER_SERVICE = "FileCleanerService";
    public static final String CM_QUERY = "CMQuery";
    /**
     * CM_QUERY children resolve to "CMQuery.Request", "CMQuery.Response" and
     * "CMQuery.Performance".
     */
    public static final String CM_QUERY_REQUEST = CM_QUERY + ".Request";
    public static final String CM_QUERY_RESPONSE = CM_QUERY + ".Response";
    public static final String CM_QUERY_PERFORMANCE = CM_QUERY + ".Performance";
    public static final String CACHE_MANAGER = "CacheManager";
    public static final String QUERY_REUSE_MANAGER = "QueryReuseManager";
    public static final String HTTP_CLIENT = "HTTPClient";
    public static final String DATASET_MANAGER = "DatasetManager";
    public static final String FLINT_MANAGER = "FlintManager";
    public static final String MODULE_MANAGER = "ModuleManager";
    /**
     * Resolves to "ModuleManager.StaleChecker".
     */
    public static final String MODULE_STALE_CHECKER = MODULE_MANAGER + ".StaleChecker";
    public static final String MOSER_COMMAND = "MoserCommand";
    public static final String MOSER_FM_CONVERTION = "MoserFMConvertion";
    public static final String QUERY_ENGINE = "QueryEngine";
    public static final String MULTI_REQUEST_CONTEXT = "MultiRequestContext";
    public static final String CUBE_REUSE = "CubeReuse";
    public static final String TUPLESTORAGE = "TupleStorage";

    /**
     * The value has no "Provider" prefix despite the constant's name. Its children are therefore
     * "DataQuery.Cancel", "DataQuery.MDX" and "DataQuery.ResultSet".
     */
    public static final String PROVIDER_DATA_QUERY = "DataQuery";
    public static final String PROVIDER_DATA_QUERY_CANCEL = PROVIDER_DATA_QUERY + ".Cancel";
    public static final String PROVIDER_DATA_QUERY_MDX = PROVIDER_DATA_QUERY + DOT_MDX;
    public static final String PROVIDER_DATA_QUERY_RESULTSET = PROVIDER_DATA_QUERY + DOT_RESULT_SET;

    /**
     * The value is the top-level "Metadata", distinct from QUERY_SERVICE_META
     * ("QueryService.Metadata"). Its children are "Metadata.Restrictions", "Metadata.Cache" and
     * "Metadata.Records".
     */
    public static final String PROVIDER_METADATA = "Metadata";
    public static final String PROVIDER_METADATA_RESTRICTIONS = PROVIDER_METADATA + ".Restrictions";
    public static final String PROVIDER_METADATA_CACHE = PROVIDER_METADATA + ".Cache";
    public static final String PROVIDER_METADATA_RECORDS = PROVIDER_METADATA + ".Records";

    /**
     * A separate top-level group. It does not nest under PROVIDER_METADATA_CACHE
     * ("Metadata.Cache").
     */
    public static final String OLAP_METADATA_CACHE = "OlapMetadataCache";
    public static final String OLAP_METADATA_CACHE_SERVICE = "OlapMetadataCacheService";
    public static final String XINDICE_CACHE_MANAGER = "XindiceCacheManager";
    public static final String MDX_ENGINE = "MDXEngine";
    /**
     * MDX_ENGINE children resolve to "MDXEngine.ResultSetCache" and "MDXEngine.ExpressionCache".
     */
    public static final String MDX_ENGINE_RESULT_SET_CACHE = MDX_ENGINE + ".ResultSetCache";
    public static final String MDX_ENGINE_EXPRESSION_CACHE = MDX_ENGINE + ".ExpressionCache";

    public static final String PRIMING_QUERY = "PrimingQuery";

    /**
     * Built from RESOURCES, which is declared earlier in the class. Their values are
     * "Resources.Dataset", "Resources.Session", "Resources.Monitor" and "Resources.QueryContext".
     */
    public static final String RESOURCES_DATASET = RESOURCES + ".Dataset";
    public static final String RESOURCES_SESSION = RESOURCES + ".Session";
    public static final String RESOURCES_MONITOR = RESOURCES + ".Monitor";
    public static final String RESOURCES_QUERYCONTEXT = RESOURCES + ".QueryContext";

    /**
     * Odbo.QFW Provider Bridge
     */
    public static final String QFWBRIDGE = "QFWBridge";
    /**
     * These two are full literals rather than QFWBRIDGE plus a suffix. Renaming QFWBRIDGE would
     * therefore leave them as "QFWBridge.Connection" and "QFWBridge.Query".
     */
    public static final String QFWBRIDGE_CONNECTION = "QFWBridge.Connection";
    public static final String QFWBRIDGE_QUERY = "QFWBridge.Query";

    public static final String SECBRIDGE = "SecBridge";

    public static final String USAGETRACKER = "UsageTracker";

    public static final String DELTA = "Delta";

    public static final String QUERYPROCESSING = "QueryProcessing";

    public static final String MEMBERSTORAGE = "MemberStorage";
    
    /**
     * ROLAP Cube operations. All events that are logged as part of cube builds and management use this category.
     *
     */
    public static final String ROLAP_CUBES = "ROLAPCubes";
    /**
     * ROLAP Cube loading operations. Any log related to data load as part of building a fact table or part of ondemand cube refresh.
     *
     */
    public static final String ROLAP_CUBES_LOADER = "ROLAPCubes.Loader";

    /**
     * ROLAP Cube management related events.
     *
     */
    public static final String ROLAP_CUBES_MANAGEMENT = "ROLAPCubes.Management";

    /**
     * ROLAP Cube reservation related events.
     *
     */
    public static final String ROLAP_CUBES_RESERVATION = "ROLAPCubes.Reservation";


    /**
     * ROLAP Cube security related events.
     *
     */
    public static final String ROLAP_CUBES_SECURITY = "ROLAPCubes.Security";

    /**
     * ROLAP Cube security audit related events.
     *
     */
    public static final String ROLAP_CUBES_SECURITY_AUDIT = "ROLAPCubes.SecurityAudit";

    /**
    * ROLAP Cube aggregate cache related events.
    *
    */
    public static final String ROLAP_CUBES_AGGREGATE_CACHE = "ROLAPCubes.AggregateCache";

    /**
     * ROLAP Cube incremental updates related events.
     *
     */
    public static final String ROLAP_CUBES_INCREMENTAL_UPDATES = "ROLAPCubes.IncrementalUpdates";
    /**
     * ROLAP Cube validation operations related events.
     *
     */
    public static final String ROLAP_CUBES_VALIDATION = "ROLAPCubes.Validation";

    /**
     * ROLAP Cube information related events.
     *
     */
    public static final String ROLAP_CUBES_INFO = "ROLAPCubes.Info";
    
    /**
     * ROLAP cube audit trail logs
     */
    public static final String ROLAP_CUBES_AUDIT = "ROLAPCubes.Audit";

    /**
     * FM API related events.
     *
     */
    public static final String ROLAP_CUBES_FMAPI = "ROLAPCubes.FMAPI";

    /**
     * ROLAP Query execution events.
     *
     */

    public static final String ROLAP_QUERY = "ROLAPQuery";
    /**
     * ROLAP Query performance events.
     *
     */

    public static final String ROLAP_QUERY_PERFORMANCE = "ROLAPQuery.Performance";
    
    /**
     * ROLAP Query aggregate strategy events.
     *
     */

    public static final String ROLAP_QUERY_AGGREGATE_STRATEGY = "ROLAPQuery.AggregateStrategy";
    /**
     * ROLAP Aggeget Advisor related events.
     *
     */
    public static final String ROLAP_AGGREGATE_ADVISOR = "ROLAPAggregateAdvisor";
    /**
     * ROLAP Aggeget Advisor related events.
     *
     */
    public static final String ROLAP_AGGREGATE_ADVISOR_MANAGEMENT = "ROLAPAggregateAdvisor.Management";
    /**
     * ROLAP automatic aggregate optimization event logs
     *
     */
    public static final String ROLAP_CUBES_AUTOMATIC_AGGREGATE_OPTIMIZATION = "ROLAPCubes.AutomaticAggregateOptimization";

    /**
     * ROLAP Aggregate workload
     *
     */
    public static final String ROLAP_AGGREGATE_WORKLOAD = "ROLAP.AggregateWorkload";
    
    /**
     * ROLAP virtual cube layer related events
     *
     */
    public static final String ROLAP_VIRTUAL_CUBES = ROLAP_CUBES + ".Virtual";

    /**
     * ROLAP pipeline related events.
     *
     */
    public static final String ROLAP_PIPELINE = "ROLAPPipeline";
    /**
     * ROLAP MemberCache related events.
     *
     */
    public static final String ROLAP_MEMBERCACHE = "ROLAP.MemberCache";

    public static final String LOCK_MANAGEMENT = "LockManagement";

    /**
     * The value is the top-level "ResultSetCache". This is not the same group as
     * MDX_ENGINE_RESULT_SET_CACHE ("MDXEngine.ResultSetCache").
     */
    public static final String RS_CACHE = "ResultSetCache";

    public static final String HOOKS = "Hooks";

    public static final String CUBELET_STATS = "CubeletStatistics";
    
    public static final String QUERY_STRATEGY_STATS = "QueryStrategyStatistics";

    public static final String BLOCK_ITERATION = "BlockIteration";

    public static final String NAG = "Nag";

    public static final String INTERACTIVE_HTML_HELPER = "InteractiveHtmlHelper";

	public static final String ERP = "ERP";

	public static final String DISP = "Disp";
	
    public static final String PARAMETERS = "Parameters";
    
    public static final String MEMORY = "Memory";
    
    public static final String PRELOADCELLS = "PreLoadCells"; 
    
    public static final String MASTER_DETAIL_OPTIMIZATION = "MasterDetailOptimization";
    
    public static final String AGGREGATEAWARENESS = "AggregateAwareness";
    
    /**
     * The value contains a dot, but no constant for the parent "ParameterMapQueryItem" is declared
     * in this class.
     */
    public static final String PARAMETER_MAP_QUERY_ITEM_FRESHNESS = "ParameterMapQueryItem.Freshness";

    /**
     * "CM" is its own group, unrelated by value to CM_QUERY ("CMQuery") and that group's children.
     */
    public static final String CM = "CM";

    public static final String SINGLECUBELOADING = "SingleCubeLoading";

    public static final String FJO = "FJO";

    public static final String METADATACONTEXT = "MetadataContext";
    
    public static final String CLOBS = "Clobs";

    /** Fact dataset builder events. */
    public static final String DATASET_BUILDER = "DatasetBuilder";

}
