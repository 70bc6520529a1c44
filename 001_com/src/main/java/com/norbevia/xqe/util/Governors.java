/*
 * Holds the governor settings for one query. The constructor gives most fields a default.
 * loadGovernors then reads the model's "_governor" entries through a ParameterAccessCoordinator
 * and hands each value that is present to a setter that parses text. The setters map constant
 * names, numeric codes such as "0" to "3", or boolean words onto enums and Booleans, and most fall
 * back to a default when the text is not recognized. Callers read settings through typed getters
 * or by key through getValue, and dumpToXML and toString serialize them while skipping null or
 * empty values and some defaults. The inner DataCacheExpiry class works out a cache expiry, and
 * two getters replace SERVERDETERMINED with a value from XQE configuration the first time they are
 * called.
 */
package com.norbevia.xqe.util;

import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.util.pool.XQEIntegerPool;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Map;

/**
 * An instance of this class holds all governor settings specified
 * by the user and found in the model.
 */
public class Governors
{
	
	/**
	 * String definition for XQE Governors 
	 */
	private final static String STRING_GOVERNORS = "Governors";
	/**
	 * The colon, comma and parentheses build the toString form, which looks like
	 * Governors(autoSort:MINIMAL,avoidZeroDiv:true) with one key:value pair per written governor.
	 */
	private final static String STRING_COLON = ":";
	private final static String STRING_COMMA = ",";
	private final static String OPEN_PARENTHESIS = "(";
	private final static String CLOSE_PARENTHESIS = ")";
	/** Constants for tri-state String governors */
	private final static String STRING_NEVER = "NEVER";
	/**
	 * These two strings are the getValue text of the NEVER and ALWAYS constants in
	 * DMRUseRelationalCache and FJOUseRelationalCache below, so the enums and these constants
	 * share one spelling.
	 */
	private final static String STRING_ALWAYS = "ALWAYS";

	/** property can be on or off */
	public static final String PROP_OFF = "off";
	public static final String PROP_ON = "on";
    
    /**
     * Each constant pairs a governor with its key. The key is looked up in the model's governor
     * map by loadGovernors, matched against the caller's key by getValue, and written as the
     * element or label name by dumpToXML and toString. loadGovernors walks the constants in
     * declaration order, so that is the order in which the setters run during loading. Keys are
     * compared with String.equals, so a model entry spelled with different case is not found.
     */
    public enum AllGovernors {
		AGGREGATE_OVER_HIGHER_LEVEL_AGGREGATE("aggregateOverHigherLevelAggregate"),
		AUTOSORT("autoSort"), 
		AVOID_ZERODIV("avoidZeroDiv"), 
		CATBYMEASUREDIMQI("categorizeByMeasureDimensionQueryItems"), 
		CROSS_PRODUCT_ALLOWED("crossProductAllowed"), 
		DESIGN_MODE("designMode"),
        DATASET_MODE("datasetMode"), 
		DYNAMICDIMINFO("dynamicDimensionInfo"), 
		EXECUTION_METHOD("executionMethod"),
		EXECUTION_OPTIMIZATION("executionOptimization"), 
		FORMAT_QUERYITEMS_FOR_PARAMETER_MAPS("formatQueryItemsForParameterMaps"), 
		LOCAL_CACHE("localCache"), 
		MAX_QUERY_EXECUTION_TIME("maxQueryExecutionTime"), 
		MAX_ROWS_RETRIEVED("maxRowsRetrieved"), 
		MAX_TABLES_PER_QUERY("maxTablesPerQuery"), 
		MAX_TEXT_BLOB_CHARACTERS("maxTextBlobCharacters"),
		MAX_TABLE_NAME_LENGTH("maxTableNameLength"),
		MEASURE_REFINER("measureRefiner"), 
		NESTED_AGGREGATE_HANDLING("nestedAggregateHandling"),
		NO_DATA_MODE("noDataMode"), 
		OUTERJOIN_ALLOWED("outerJoinAllowed"), 
		PROCESSALLMODEL("processAllModelWhenPublishing"), 
		QUERY_INTENT("queryIntent"), 
		QUERY_PROCESSING("queryProcessing"), 
		REPORT_MEASURE("reportMeasure"), 
		ROLLUP_PROCESSING("rollupProcessing"), 
		SHORTCUTPROCESSING("shortcutProcessing"), 
		SQLGENERATIONDETATTR("SQLgenerationForDeterminantAttributes"), 
		SQLGENERATIONLEVATTR("SQLgenerationForLevelAttributes"), 
		SQLJOINSYNTAX("useSQLJoinSyntax"), 
		SUPPRESS("suppress"), 
		USE_FOR_PARAMETER_INFO("useForParameterInfo"), 
		USE_SQL_WITH_CLAUSE("useSQLWithClause"), 
		USE_V4_INTERPRETATION("useV4Interpretation"), 
		USE_METADATA_CALLBACK("useMetadataCallback"), 
		USE_SQL_PARAMETERS("useSQLParameters"), 
		SUPPRESS_DUPLICATE_MEASURE_VALUES("suppressDuplicateMeasureValues"), 
		USE_SAP_MUN_AS_BUSINESS_KEY("useSAPMUNAsBusinessKey"),
        USE_AGGREGATE_CACHE("useAggregrateCache"),
        OPTIMIZE_MASTER_DETAIL_FOR_ALL_ROWS("optimizeMasterDetailForAllRows"), 
        EXACT_NUMERIC_DIVISION("exactNumericDivision"),
        GROUPBY_OPTIMIZATION("groupByOptimization"),
		CACHE_POLICY_MODEL_SECURITY("cachePolicyModelSecurity"), 
        CACHE_POLICY_DB_ACCESS("cachePolicyDBAccess"),
        CACHE_POLICY_CONNECTION_COMMAND_BLOCKS("cachePolicyConnectionCommandBlocks"), 
        STRICT_GROUP_BY("strictGroupBy"),    
        CONTEXT_SENSITIVE_JOIN_SELECTION("contextSensitiveJoinSelection"), 
        LOCAL_CACHE_POLICY("localCachePolicy"), 
        MASTER_DETAIL_OPTIMIZATION("masterDetailOptimization"), 
        CURSOR_MODE("cursorMode"),
        BURST_KEY_LIST("burstKeyList"),
        BURST_MASTER_QUERY_NAME("burstMasterQuery"),
        REMOVE_AGGOP_WHEN_FLT_PAA_IS_FALSE("removeAggregateOpWhenFltPAAIsFalse"),
        REMOVE_AGGOP_WHEN_DI_AGG_IS_NONE("removeAggregateOpWhenDataItemAggIsNone"),
        ROW_STITCH_FOR_FACT_LESS_QUERY("rowStitchForFactLessQuery"),
        STITCH_WITH_NULLS("stitchWithNulls"),
        NATIVE_SQL_IN_CTE("nativeSQLInCTE"),
        SUPPRESS_MESSAGES("suppressMessages"),
        MAX_OOM_MDX_RESULT("maxOrderOfMagnitudeMDXResult"),
        /**
         * The key is the short form "rads". When this governor ends up true, loadGovernors
         * overrides three other governors after its loop, whatever the model set for them.
         */
        REPORT_AS_DATASOURCE("rads"),
        SQLWINDOWFUNCTION_GENERATION("sqlWindowFunctionGeneration"),
        SUMMARYQUERY_JOIN_OPERATOR("summaryQueryJoinOperator"),
        MULTIFACT_JOIN_OPERATOR("multiFactJoinOperator"),
        DMR_MEMBERS_USE_RELATIONAL_CACHE("dmrMembersUseRelationalCache"),
        DMR_CELLS_USE_RELATIONAL_CACHE("dmrCellsUseRelationalCache"),
        FJO_USE_RELATIONAL_CACHE("fjoUseRelationalCache"),
        DMR_PRELOAD_CELLS_EXECUTION_MODE("dmrPreloadCellsExecutionMode"),
        CONSTANT_FOLDING("constantFolding"),
        TABLE_SAMPLING_TABLE("tableSamplingTable"),
        TABLE_SAMPLING_METHOD("tableSamplingMethod"),
        TABLE_SAMPLING_PERCENT("tableSamplingPercent"),
        TABLE_SAMPLING_ROW_COUNT("tableSamplingRowCount"),
        TABLE_SAMPLING_SEED("tableSamplingSeed"),
        TABLE_SAMPLING_THROW_ON_SUBQUERY("tableSamplingThrowOnSubquery"),
        DATASET_MODULE_TYPE("datasetModuleType"),
        IGNORE_FILTERS_NOT_APPLICABLE("ignoreFiltersNotApplicable"),
        TREAT_EMPTY_DMR_MUN("treatEmptyDMRMUN"),
        DATA_CACHE_EXPIRY("dataCacheExpiry"),
        DATA_CACHE_USE_POLICY("dataCacheUsePolicy"),
        DASHBOARD_CONTEXT("dashboard"),
        ENABLE_PUSHDOWN_LEVEL_LARGER_THAN("enablePushdownLevelLargerThan"),
        IS_STATS_QUERY("isStatsQuery"),
        TREAT_RELATIONAL_XTAB_EXT_AGGR_AS_LIST_FOOTER("treatRelationalXTabExternalAggregateAsListFooter"),
        FJO_MAX_KEYS("fjoMaxKeys"),
        /**
         * Unlike most keys this one starts with a capital letter. For this governor only the
         * presence of the entry matters, because loadGovernors calls setInteractive without
         * reading the value.
         */
        INTERACTIVE("Interactive"),
		GENERATE_SUBQUERY_FOR_CALCS("generateSubqueryForCalcs"),
        PROCESS_NULL_CONSUMERS_AFTER_JOIN("processNullConsumersAfterJoin"),
        USE_VECTORIZED_QUERY_EXECUTION("useVectorizedQueryExecution"),
		DATAITEM_LABEL_BEHAVIOUR("dataItemLabelBehaviour")
		;

    	/**
    	 * Returns the text used as a map key and as the serialized name, for example
    	 * "maxRowsRetrieved" for MAX_ROWS_RETRIEVED.
    	 */
    	public String getKey()
		{
			return govKey;
		}

    	private AllGovernors(String key) 
		{
			govKey = key;
		}
        
    	private final String govKey;
    };

    /**
     * The setters that fill fields of this type also accept the numeric codes 0, 1 and 2, which
     * map to ALLOW, WARN and DENY in declaration order.
     */
    public enum GovernorPermission 
    {
    	ALLOW,
    	WARN,
    	DENY
    };
    
    public enum ShortCutProcessing 
    {
    	EXPLICIT,
    	AUTOMATIC
    };
	
	public enum SqlJoinSyntax 
	{
		SERVERDETERMINED,
		EXPLICIT,
		IMPLICIT
	};
	
	/**
	 * setCatByMeasureDimQi also maps boolean-like words onto ENABLE and DISABLE: TRUE, 1 and ALLOW
	 * enable, while FALSE, 0 and DENY disable.
	 */
	public enum CatByMeasureDimQi
	{
		SERVERDETERMINED, 
		ENABLE,
		DISABLE
	};

	/**
	 * Shared by two fields, one for level attributes and one for determinant attributes, each with
	 * its own setter that parses the same three names.
	 */
	public enum SqlGenerationForAttr
	{
		SERVERDETERMINED, 
		GROUPBY, 
		MINIMUM
	};
	
	public enum UseSQLParameters
	{
		SERVERDETERMINED,
		MARKER,
		LITERAL
	};
	
	public enum SuppressDuplicateMeasureValues 
	{
		SERVERDETERMINED, 
		ENABLE, 
		DISABLE
	}

    public enum AutoSort 
    {
    	NONE,
    	MINIMAL,
    	ALL
    };    

    public enum ExecutionOptimization
    {
    	FIRSTROW,
    	ALLROWS
    };
    
    public enum QueryProcessing
    {
    	DATABASEONLY,
    	LIMITEDLOCAL,
    	MINIMIZELOCAL
    };    
    
    /**
     * setRollupProcessing also takes the codes 0 to 3, which map to these constants in declaration
     * order, so "2" gives DATABASE.
     */
    public enum RollupProcessing
    {
    	UNKNOWN,
    	LOCAL,
    	DATABASE,
    	EXTENDED
    };    

    public enum ExecutionMethod
    {
    	SEQUENTIAL,
    	CONCURRENT
    };
    
    public enum Suppress
    {
    	NONE,
    	NULLS
    };
    
    public enum MeasureRefiner
    {
    	ENABLED, 
    	DISABLED
    }
    
    /**
     * setExactDivision accepts the codes 0, 1 and 2 for these constants in declaration order.
     * Unrecognized text gives CAST_TO_DOUBLE.
     */
    public enum ExactNumericDivision
    {
    	CAST_TO_DOUBLE, 
    	CAST_TO_DOUBLE_CONDITIONAL, 
    	DO_NOT_ADJUST
    }
	
    public enum GroupByOptimization 
	{
		SERVERDETERMINED,
		DISTINCT
	}
	
    /**
     * The codes 0 to 3 select these constants in declaration order. Unrecognized text falls back
     * to AUTOMATIC, which is also the constructor default.
     */
    public enum CachePolicyModelSecurity
    {
    	AUTOMATIC, 
    	USER, 
    	USERCLASS,
    	NONE
    };
    
    /**
     * As with CachePolicyModelSecurity, the codes 0 to 3 select these constants in order.
     * DB_CONNECTION_SIGNON is both the default and the fallback.
     */
    public enum CachePolicyDBAccess
    {
    	DB_CONNECTION_SIGNON,
    	DB_CONNECTION,
    	DB,
    	NONE
    };
    
    /**
     * The setter matches constant names after upper-casing its input, and both DEFAULT and any
     * unrecognized text give DEFAULT.
     */
    public enum OptimizeMasterDetailForAllRows
    {
		ALWAYS, 
		NEVER, 
        DEFAULT
	}

    public enum AggregateOverHigherLevelAggregate
    {
		WARN,
		DENY,
		IGNORE
	}

	/**
	 * SERVERDETERMINED is never handed out by getNestedAggregateHandling. The first call replaces
	 * it with REMOVE or SETREPORTSCOPE, based on XQE configuration, and stores the result.
	 */
	public enum NestedAggregateHandling
	{
		SERVERDETERMINED,
		REMOVE,
		SETREPORTSCOPE
	};

	/**
	 * As with NestedAggregateHandling, getDataItemLabelBehaviour resolves SERVERDETERMINED from
	 * configuration on its first call and keeps the resolved constant in the field.
	 */
	public enum DataItemLabelBehaviour
	{
		SERVERDETERMINED,
		DIRECT_MODELREFS_ONLY,
		DIRECT_AND_INDIRECT_MODELREFS
	};

	/**
	 * Null means the model did not set this governor. dumpAllGovernors and toString skip it then,
	 * and the getter hands the null on to callers.
	 */
	private Boolean processNullConsumersAfterJoin = null;
	/**
	 * Also null until set, for the same reason. Once its setter runs, it holds Boolean.TRUE or
	 * Boolean.FALSE and is never null again.
	 */
	private Boolean useVectorizedQueryExecution;
	private FormatQueryItemsForParameterMaps formatQueryItemsForParameterMaps;
	private ContextSensitiveJoinSelection contextSensitiveJoinSelection;
	private LocalCachePolicy localCachePolicy;
	/**
	 * Stays null unless a burstMasterQuery entry is loaded or the setter is called. dumpGovernor
	 * writes nothing while it is null.
	 */
	private String burstMasterQueryName;
	private MasterDetailOptimization masterDetailOptimization;
	private CursorMode cursorMode;
	/**
	 * These four are primitive booleans that their getters box into Boolean. The constructor sets
	 * only stitchWithNulls to true.
	 */
	private boolean removeAggregateOpWhenFltPAAIsFalse;
	private boolean removeAggregateOpWhenDataItemAggIsNone;
	private boolean rowStitchForFactLessQuery;
	private boolean stitchWithNulls;

	/**
	 * setFormatQueryItemsForParameterMaps turns ON only for the text "on" in any case. Everything
	 * else gives OFF.
	 */
	public enum FormatQueryItemsForParameterMaps
	{
		ON,
		OFF
	};

	public enum ContextSensitiveJoinSelection
	{
		DISABLED,
		EXPLICIT,
		AUTOMATIC
	};

	public enum LocalCachePolicy
	{
		LOWEST_SUMMARY_SUBQUERY,
		QUERY_REFERENCED_BY_LAYOUT,
		EXPLICITLY_PER_QUERY
	};

	/**
	 * Its setter recognizes only the numeric codes "0" and "1". Any other text, including the
	 * constant names, gives DISABLED.
	 */
	public enum MasterDetailOptimization
	{
		DISABLED,
		CACHE_RELATIONAL_DETAIL_QUERY,
	};
	
	/**
	 * Each constant carries a code from "0" to "2". setCursorMode compares the model value with
	 * these codes rather than with constant names.
	 */
	public enum CursorMode 
	{
        CURSOR_MODE_AUTOMATIC ("0"),
        CURSOR_MODE_QUERY_PER_PAGE ("1"),
        CURSOR_MODE_READ_IN_BACKGROUND ("2"),
        ;
		
		/**
		 * Private, but Governors.setCursorMode can read it because a nested enum's members are
		 * accessible from the enclosing class.
		 */
		private String fmCode;
		private CursorMode (String code)
		{
			fmCode = code;
		}
    };

    /**
     * setNativeSQLInCTE matches these names after upper-casing its input, so "keep" or "Keep"
     * selects KEEP.
     */
    public enum NativeSQLInCTE
    {
        AUTOMATIC,
        KEEP,
        DT,
        PT
    };
    /**
     * The constructor assigns AUTOMATIC again, so an instance starts with AUTOMATIC either way.
     */
    private NativeSQLInCTE nativeSQLInCTE = NativeSQLInCTE.AUTOMATIC;
    /**
     * Null until setSuppressMessages splits a model value into this array. copy assigns the same
     * array to the new instance.
     */
    private String[] suppressMessages;
    private String tableSamplingTable;
    /**
     * The only sampling field that starts as null. tableSamplingTable starts as an empty string
     * instead, which dumpAllGovernors and toString rely on when they call length().
     */
    private String tableSamplingMethod;
    private double tableSamplingPercent;
    private int tableSamplingRowCount;
    private int tableSamplingSeed;
    private Boolean tableSamplingThrowOnSubquery;
    private boolean isStatsQuery;
    private String datasetModuleType;
    private boolean ignoreFiltersNotApplicable;
    /**
     * Zero means no limit was given. The dump and toString write this governor only when
     * Double.compare finds it greater than 0.
     */
    private double maxOrderOfMagnitudeMDXResult = 0;
    private SQLWindowFunctionGeneration sqlWindowFunctionGeneration;
    private JoinOperator summaryQueryJoinOperator;
    private JoinOperator multiFactJoinOperator;
    private DMRUseRelationalCache dmrMembersUseRelationalCache;
    private DMRUseRelationalCache dmrCellsUseRelationalCache;
    private FJOUseRelationalCache fjoUseRelationalCache;
    /**
     * Package-private rather than private, so other classes in this package can read or assign it
     * directly as well as through its accessors.
     */
    DMRPreloadCellsExecutionMode dmrPreloadCellsExecutionMode;
    private Boolean constantFolding;
    

    public enum SQLWindowFunctionGeneration
    {
        PARTITION_BY,
        GROUPBY
    };

    /**
     * setSummaryQueryJoinOperator and setMultiFactJoinOperator accept the codes 0, 1 and 2 for
     * these constants in order. IS_NOT_DISTINCT_FROM is the default and is left out of the dump.
     */
    public enum JoinOperator
    {
        IS_NOT_DISTINCT_FROM, // "is not distinct from"
        EQUAL,                //  "="
        EQUAL_ALL_NOTNULL
    };
    
    /**
     * The two DMR setters match NEVER and ALWAYS against the constant names, and
     * CUBE_REUSE_DISABLED against its getValue text "cubeReuseDisabled". All three comparisons
     * ignore case.
     */
    public enum DMRUseRelationalCache
    {
        NEVER(STRING_NEVER), 
        ALWAYS(STRING_ALWAYS), 
        CUBE_REUSE_DISABLED("cubeReuseDisabled");

        public String getValue() {
            return value;
        }
        
        DMRUseRelationalCache (String theValue) {
            this.value = theValue;
        }
        private final String value;
    }
    
    /**
     * Matched like DMRUseRelationalCache. USE_LOCAL_CACHE is recognized by its value
     * "useLocalCache", ignoring case, and unrecognized text gives NEVER.
     */
    public enum FJOUseRelationalCache
    {
        NEVER(STRING_NEVER),
        ALWAYS(STRING_ALWAYS),
        USE_LOCAL_CACHE("useLocalCache");

        public String getValue() {
            return value;
        }
        
        FJOUseRelationalCache (String theValue) {
            this.value = theValue;
        }
        private final String value;
    }
    
    /**
     * The setter compares input with the constant names ignoring case. The lower-case value
     * strings therefore also match, for example "concurrently" selects CONCURRENTLY.
     */
    public enum DMRPreloadCellsExecutionMode
    {
        SERIALLY("serially"),
        CONCURRENTLY("concurrently");

        public String getValue() {
            return value;
        }
        
        DMRPreloadCellsExecutionMode (String theValue) {
            this.value = theValue;
        }
        private final String value;
    }
    
    
	/**
	 * Numeric codes that many setters accept alongside constant names. Upper-casing the input
	 * leaves digits unchanged, so "2" still matches TWO.
	 */
	private static final String ZERO = "0";
	private static final String ONE = "1";
	private static final String TWO = "2";
	private static final String THREE = "3";
    /**
     * These words are upper-case because every setter that uses them upper-cases its input first,
     * so "true", "True" and "TRUE" all match TRUE.
     */
    private static final String ENABLED = "ENABLED";
    private static final String DISABLED = "DISABLED";
    private static final String TRUE = "TRUE";
    private static final String FALSE = "FALSE";
    /**
     * Name of the XML attribute that carries each governor's value in dumpToXML.
     */
    private static final String VALUE = "value";
	/**
	 * Accepted as an off word only by setCachePolicyConnectionCommandBlocks.
	 */
	private static final String OFF = "OFF";
	/**
	 * Lower-case, but always compared with equalsIgnoreCase, so "AUTOMATIC" and "Automatic" count
	 * as the same word in DataCacheExpiry.
	 */
	public final static String AUTOMATIC = "automatic";
    private DMREmptyMUNTreatment treatEmptyDMRMUN;
    /**
     * setTreatEmptyDMRMUN compares the model text with the constant names such as EMPTY_TO_NULL.
     * The value strings are exposed only through getValue.
     */
    public enum DMREmptyMUNTreatment
    {
        ASNULL("as_null"),        
        EMPTY_OR_NULL("empty_or_null"),        
        EMPTY_TO_NULL("empty_to_null"),
        ASEMPTY("as_empty");

        public String getValue() {
            return value;
        }
        
        DMREmptyMUNTreatment (String theValue) {
            this.value = theValue;
        }
        private final String value;
    }
    
    /**
     * Holds the base-10 logarithm of the model's level, not the level itself, so an input of 1000
     * is stored as 3.0. Zero means unset.
     */
    private double enablePushdownLevelOOM = 0;
    
	/**
	 * Non-static inner class, so each instance is tied to the Governors that created it. It keeps
	 * three sources for a cache expiry in seconds or whatever unit callers use: an explicit raw
	 * value, a list per module and a list per query subject. getEffectiveExpiry picks between
	 * them.
	 */
	class DataCacheExpiry
	{
        // null means unspecified
		private String rawValue = null;
        /**
         * Stays null until setModuleExpiries runs. The list is kept by reference, not copied.
         */
        private ArrayList<String> moduleExpiries = null;
        // Query Subjects expiries take precedence over Modules
        private ArrayList<String> querySubjectExpiries = null;

        /**
         * Assigns null again although the field initializer already did, so a new holder starts
         * with nothing specified.
         */
        DataCacheExpiry()
        {
            rawValue = null;
        }
    
        /**
         * A null argument clears any earlier raw value, because equalsIgnoreCase(null) is false.
         * The word "automatic" instead leaves the previous raw value in place.
         */
        public void setValue(String theRawValue)
        {
            // "automatic" is never stored as the raw value
            if(!Governors.AUTOMATIC.equalsIgnoreCase(theRawValue))
            {
                rawValue = theRawValue;                
            }
        }
        
        /**
         * The caller's list is kept as is, so later changes the caller makes to it show up in
         * getEffectiveExpiry.
         */
        public void setQuerySubjectExpiries(ArrayList<String> theQuerySubjectExpiries)
        {
            querySubjectExpiries = theQuerySubjectExpiries;
        }

    	public void setModuleExpiries(ArrayList<String> theModuleExpiries)
        {
            moduleExpiries = theModuleExpiries;
        }

    	/**
    	 * Turns one expiry text into an int. A macro is expanded first. Off words count as 0,
    	 * "automatic" falls back to the explicit raw value, and anything else is parsed as a
    	 * number, giving 0 when that fails.
    	 */
    	private int evaluateValue(IPlanningEnvironment planEnv, String theRawValue)
        {
            String valueToEvaluate = theRawValue;
            // Macro expansion needs a planning environment. With a null planEnv, as getValue
            // passes, a macro string is used as it stands and normally ends up as 0 through the
            // number parse.
            if((theRawValue != null) && !theRawValue.isEmpty() && planEnv != null)
            {
                if(MacroExpander.isMacro(theRawValue))
                {
                    MacroExpander expander = new MacroExpander();
                    // The expanded result can itself be one of the off words, "automatic" or a
                    // number, and the checks that follow handle it exactly like literal text.
                    valueToEvaluate = expander.expand(null, planEnv, theRawValue);
                }
            }
            // these are equivalent values;
            if("off".equalsIgnoreCase(valueToEvaluate) || "none".equalsIgnoreCase(valueToEvaluate) || "no".equalsIgnoreCase(valueToEvaluate) || "not".equalsIgnoreCase(valueToEvaluate) || "0".equalsIgnoreCase(valueToEvaluate) || valueToEvaluate == null || valueToEvaluate.isEmpty())
            {
                // Matched without regard to case: the words off, none, no and not, the text "0",
                // null and the empty string all give an expiry of 0.
                return 0;
            }
            
            // Use auto value only in case the explicit value does not exist or "evaluates" to "automatic"
            if(Governors.AUTOMATIC.equalsIgnoreCase(valueToEvaluate))
            {
                // "automatic", whether stored in a per-module or per-subject entry or produced by
                // a macro, falls back to the explicit raw value. When that is null, or is the value
                // being evaluated, the result is 0.
                if(rawValue != null && rawValue.equals(theRawValue))
                {
                    return 0;
                }
                // At most one extra level of recursion happens. In the recursive call theRawValue
                // is rawValue, so a second "automatic" result hits the equality check above and
                // returns 0.
                return evaluateValue(planEnv, rawValue);
            }
            try
            {
                // intValue truncates toward zero, so "45.9" gives 45 and "1e3" gives 1000.
                Double d = Double.parseDouble(valueToEvaluate);
                return d.intValue();
            }
            catch(NumberFormatException nfe)
            {
            }
            
            // Text that is not a number and not one of the words above, such as "daily", ends up
            // here as 0.
            return 0;
        }

    	/**
    	 * An explicit raw value wins outright. Without one, a non-empty query subject list is
    	 * used, otherwise the module list, and the smallest evaluated entry is returned. With
    	 * nothing set the result is 0.
    	 */
    	public int getEffectiveExpiry(IPlanningEnvironment planEnv)
        {
            if(rawValue != null)
            {
                return evaluateValue(planEnv, rawValue);
            }
            else
            {
                // resolve both module and query subject automatic values by taking the lowest one
                ArrayList<String> expiries = moduleExpiries;
                // The query subject list replaces the module list completely rather than being
                // merged with it. For example, modules ["30"] and subjects ["90"] give 90.
                if(null != querySubjectExpiries && !querySubjectExpiries.isEmpty())
                {
                    expiries = querySubjectExpiries;
                }
                if(null != expiries && !expiries.isEmpty())
                {
                    // -1 marks "no entry seen yet". For example, ["120","45"] gives 45, and
                    // ["120","off"] gives 0 because "off" evaluates to 0.
                    int smallestValue = -1;
                    for(String e : expiries)
                    {
                        int expiryValue = evaluateValue(planEnv, e);
                        if((smallestValue == -1) || (expiryValue < smallestValue))
                        {
                            smallestValue = expiryValue;
                        }
                    }
                    return smallestValue;
                }
                // Reached when both lists are null or empty, which the caller sees as expiry 0.
                return 0;
            }
        }
        
        /**
         * True when an explicit raw value is stored or the module list has at least one entry.
         */
        public boolean isDataCacheExpiryEnabled()
        {
            return rawValue != null || (moduleExpiries != null && moduleExpiries.isEmpty() == false);
        }

	}
    /**
     * setDataCacheUsePolicy matches the getValue text, such as "UseOnlyFreshData", ignoring case.
     * It does not match the constant names.
     */
    public enum DataCacheUsePolicy {
        ONLY_FRESH_DATA ("UseOnlyFreshData"),
        ONLY_CACHE_DATA_OR_THROW ("UseOnlyCachedDataOrReturnError"),
        ONLY_CACHE_DATA_OR_EMPTY_RESULT ("UseOnlyCachedDataOrReturnEmptyResult"),
        USE_IT ("UseIt");
        
        public String getValue() {
            return value;
        }
        
        DataCacheUsePolicy (String theValue) {
            this.value = theValue;
        }
        private final String value;
    };
	/**
	 * The constructor replaces this null right away with a fresh holder, so every instance built
	 * through the constructor has one.
	 */
	private DataCacheExpiry dataCacheExpiry = null;
	private DataCacheUsePolicy dataCacheUsePolicy;
	private Boolean treatRelXTabExtAggrAsListFooter;
    /**
     * Null means no limit was loaded. getFJOMaxKeys then reports DEFAULT_FJO_MAX_KEYS, and the
     * dump and toString leave the governor out.
     */
    private Integer fjoMaxKeys = null;



    /**
     * Used only when fjoMaxKeys is null.
     */
    private static final int DEFAULT_FJO_MAX_KEYS = 10000;
    
    
    
	
	/**
	 * loadGovernors fills these from model text with Integer.parseInt. getValue returns them
	 * boxed, and the dump writes them even when they are 0.
	 */
	private int     maxTablesPerQuery;
	private int     maxRowsRetrieved;
	private int     maxQueryExecTime;
	private int     maxTextBlobChars;
	private int     maxTableNameLength;      

	// enums
	private GovernorPermission   outerJoinAllowed;
	private GovernorPermission   crossProdAllowed;
	private ShortCutProcessing   shortcutProcessing;
	private SqlJoinSyntax        sqlJoinSyntax;
	private CatByMeasureDimQi    catByMeasureDimQi;
	private SqlGenerationForAttr sqlGenerationLevAttr;
	private SqlGenerationForAttr sqlGenerationDetAttr;
    private UseSQLParameters	 useSQLParameters;
    private SuppressDuplicateMeasureValues suppressDuplicateMeasureValues; 
        
    // enums
    private AutoSort             autoSort;
    private ExecutionOptimization executionOptimization;
    private QueryProcessing      queryProcessing;
    private RollupProcessing     rollupProcessing;
    private ExecutionMethod      executionMethod;	    
    private Suppress				 suppress;
    private MeasureRefiner 		 measureRefiner;
    private ExactNumericDivision exactNumericDivision;
	private GroupByOptimization  groupByOptimization;
	private CachePolicyModelSecurity cachePolicyModelSecurity;
	private CachePolicyDBAccess cachePolicyDBAccess;
	private Boolean cachePolicyConnectionCommandBlocks;
	
	/**
	 * Every setter for these fields stores the Boolean.TRUE or Boolean.FALSE constant, never a new
	 * Boolean. That is what the identity comparisons in dumpAllGovernors and toString depend on.
	 */
	private Boolean 	       mdCallback;	
	private Boolean		   	   localCache;
	private Boolean 		   dynamicDimInfo;
	private Boolean            sqlWithClause;
	private Boolean 		   processAllModel;
	private Boolean			   avoidDivByZero;
	private Boolean			   useV4Interpretation;
	private Boolean			   useForParameterInfo;	
	private Boolean			   queryIntent;
	private Boolean			   noDataMode;
	private Boolean			   designMode;
    private Boolean            datasetMode;
	private Boolean			   useSAPMUNAsBusinessKey;
	private Boolean            useAggregateCache;	
    
    private OptimizeMasterDetailForAllRows optimizeMasterDetailForAllRows;
    /**
     * Package-private. Its setter maps unrecognized text to WARN, which is also the constructor
     * default.
     */
    AggregateOverHigherLevelAggregate aggregateOverHigherLevelAggregate;
		
	private String				   reportMeasure;
	private Boolean                strictGroupBy;
	private Boolean                reportAsDatasource;
	private Boolean                dashboardContext;
	/**
	 * No case in loadGovernors sets this. It changes only through
	 * setLocalCacheSpecifiedInQueryHint, and the constructor starts it as false.
	 */
	private Boolean				   localCacheSpecifiedInQueryHint;
	private NestedAggregateHandling nestedAggregateHandling;
	private Boolean interactive;
	private DataItemLabelBehaviour dataItemLabelBehaviour;
	private Boolean generateSubqueryForCalcs;

	/**
	 * Sets the defaults that loadGovernors later overrides for each governor present in the model.
	 * burstKeyList, burstMasterQueryName and suppressMessages are not assigned here and stay null.
	 */
	public Governors()
	{		
		// numerical governor values		
		maxTablesPerQuery           = 0;
		maxRowsRetrieved            = 0;
		maxQueryExecTime            = 0;
		maxTextBlobChars            = 0;
		maxTableNameLength          = 0;
			
		// enums
		outerJoinAllowed            = GovernorPermission.ALLOW;
		// Cross products start denied while outer joins start allowed. Each setter also falls back
		// to its own default on unrecognized text.
		crossProdAllowed            = GovernorPermission.DENY;
		shortcutProcessing          = ShortCutProcessing.EXPLICIT;
		sqlJoinSyntax               = SqlJoinSyntax.SERVERDETERMINED;
		catByMeasureDimQi           = CatByMeasureDimQi.SERVERDETERMINED;
		sqlGenerationLevAttr        = SqlGenerationForAttr.SERVERDETERMINED;
		sqlGenerationDetAttr        = SqlGenerationForAttr.SERVERDETERMINED;
        useSQLParameters			= UseSQLParameters.SERVERDETERMINED;
        suppressDuplicateMeasureValues = SuppressDuplicateMeasureValues.SERVERDETERMINED; 
        autoSort					= AutoSort.MINIMAL;
        executionOptimization       = ExecutionOptimization.FIRSTROW;
        queryProcessing             = QueryProcessing.DATABASEONLY;
        rollupProcessing            = RollupProcessing.UNKNOWN;
	    executionMethod             = ExecutionMethod.SEQUENTIAL;		
	    suppress                    = Suppress.NULLS;
	    // boolean values
	    mdCallback                  = Boolean.TRUE;
		localCache					= Boolean.TRUE;		
	    dynamicDimInfo              = Boolean.FALSE;	    
	    // These three tri-state flags start as null, meaning "not specified". They are written out
	    // only after a model value has been loaded.
	    generateSubqueryForCalcs    = null;
        processNullConsumersAfterJoin = null;
		useVectorizedQueryExecution = null;
        sqlWithClause               = Boolean.TRUE;
	    processAllModel             = Boolean.FALSE;
	    avoidDivByZero              = Boolean.TRUE;
	    useV4Interpretation         = Boolean.FALSE;
	    useForParameterInfo         = Boolean.FALSE;	    
	    useSAPMUNAsBusinessKey      = Boolean.TRUE;
        useAggregateCache           = Boolean.FALSE;
	    queryIntent                 = Boolean.FALSE;
	    noDataMode                  = Boolean.FALSE;
	    designMode                  = Boolean.FALSE;
        datasetMode                 = Boolean.FALSE;
		measureRefiner              = MeasureRefiner.DISABLED;
		// An empty report measure is never written out, because dumpGovernor and governorToString
		// skip empty strings.
		reportMeasure               = "";
        optimizeMasterDetailForAllRows = OptimizeMasterDetailForAllRows.DEFAULT;		
        aggregateOverHigherLevelAggregate = AggregateOverHigherLevelAggregate.WARN;
        exactNumericDivision        = ExactNumericDivision.CAST_TO_DOUBLE;
        groupByOptimization         = GroupByOptimization.SERVERDETERMINED;        
        cachePolicyModelSecurity    = CachePolicyModelSecurity.AUTOMATIC ;
        cachePolicyDBAccess         = CachePolicyDBAccess.DB_CONNECTION_SIGNON ;
        cachePolicyConnectionCommandBlocks         = Boolean.TRUE;
        strictGroupBy               = Boolean.FALSE;
		contextSensitiveJoinSelection = ContextSensitiveJoinSelection.DISABLED;
		localCachePolicy            = LocalCachePolicy.LOWEST_SUMMARY_SUBQUERY;
		masterDetailOptimization    = MasterDetailOptimization.DISABLED;
        
        cursorMode                  = CursorMode.CURSOR_MODE_AUTOMATIC;
        removeAggregateOpWhenFltPAAIsFalse = false;
        removeAggregateOpWhenDataItemAggIsNone = false;
        rowStitchForFactLessQuery = false;
        stitchWithNulls = true;
        nativeSQLInCTE = NativeSQLInCTE.AUTOMATIC;
        maxOrderOfMagnitudeMDXResult = 0;
		reportAsDatasource 			= false;
		sqlWindowFunctionGeneration = SQLWindowFunctionGeneration.PARTITION_BY;
        summaryQueryJoinOperator = JoinOperator.IS_NOT_DISTINCT_FROM;
        multiFactJoinOperator = JoinOperator.IS_NOT_DISTINCT_FROM;
        dmrMembersUseRelationalCache = DMRUseRelationalCache.NEVER;
        dmrCellsUseRelationalCache = DMRUseRelationalCache.NEVER;
        fjoUseRelationalCache = FJOUseRelationalCache.NEVER;
        dmrPreloadCellsExecutionMode = DMRPreloadCellsExecutionMode.SERIALLY;
        constantFolding = Boolean.TRUE;
        tableSamplingTable = "";
        tableSamplingMethod = null;
        tableSamplingPercent = 0.0;
        tableSamplingRowCount = 0;
        // -1 means no sampling seed was given, although the dump still writes it whenever a
        // sampling table or method is set.
        tableSamplingSeed = -1;
        tableSamplingThrowOnSubquery = Boolean.FALSE;
        isStatsQuery = false;
        datasetModuleType = "";
        ignoreFiltersNotApplicable = Boolean.FALSE;
        treatEmptyDMRMUN = DMREmptyMUNTreatment.ASNULL;
        enablePushdownLevelOOM = 0;
        // Each instance gets its own expiry holder here. copy later replaces the holder with the
        // source's.
        dataCacheExpiry = new Governors.DataCacheExpiry();
        dataCacheUsePolicy = DataCacheUsePolicy.USE_IT;
		dashboardContext = false;
		localCacheSpecifiedInQueryHint = false;
		nestedAggregateHandling = NestedAggregateHandling.SERVERDETERMINED;
        formatQueryItemsForParameterMaps = FormatQueryItemsForParameterMaps.OFF;
        treatRelXTabExtAggrAsListFooter = Boolean.TRUE;
        // Null rather than DEFAULT_FJO_MAX_KEYS, so the dump can tell a loaded limit from the
        // default.
        fjoMaxKeys = null;
		interactive = Boolean.FALSE;
		dataItemLabelBehaviour = DataItemLabelBehaviour.SERVERDETERMINED;
	}

	/**
	 * Builds a new instance with its defaults and then overwrites it field by field. Any field
	 * added to the class must also be added here, or the copy keeps the constructor default.
	 * Reference fields are shared rather than cloned.
	 */
	public Governors copy()
	{
		Governors copy = new Governors();
		
		copy.maxTablesPerQuery           = maxTablesPerQuery;
		copy.maxRowsRetrieved            = maxRowsRetrieved;
		copy.maxQueryExecTime            = maxQueryExecTime;
		copy.maxTextBlobChars            = maxTextBlobChars;
		copy.maxTableNameLength          = maxTableNameLength;
			
		// enums
		copy.outerJoinAllowed            = outerJoinAllowed;
		copy.crossProdAllowed            = crossProdAllowed;
		copy.shortcutProcessing          = shortcutProcessing;
		copy.sqlJoinSyntax               = sqlJoinSyntax;
		copy.catByMeasureDimQi           = catByMeasureDimQi;
		copy.sqlGenerationLevAttr        = sqlGenerationLevAttr;
		copy.sqlGenerationDetAttr        = sqlGenerationDetAttr;
		copy.useSQLParameters            = useSQLParameters;
		copy.suppressDuplicateMeasureValues = suppressDuplicateMeasureValues; 
		copy.autoSort                    = autoSort;
		copy.executionOptimization       = executionOptimization;
		copy.queryProcessing             = queryProcessing;
		copy.rollupProcessing            = rollupProcessing;
		copy.executionMethod             = executionMethod;	    
	    copy.suppress                    = suppress;
	    copy.mdCallback                  = mdCallback;
		copy.localCache					 = localCache;
	    copy.dynamicDimInfo              = dynamicDimInfo;
	    copy.generateSubqueryForCalcs    = generateSubqueryForCalcs;
        copy.processNullConsumersAfterJoin = processNullConsumersAfterJoin;
		copy.useVectorizedQueryExecution = useVectorizedQueryExecution;
		copy.sqlWithClause               = sqlWithClause;
	    copy.processAllModel             = processAllModel;
	    copy.avoidDivByZero              = avoidDivByZero;
	    copy.useV4Interpretation         = useV4Interpretation;
	    copy.useForParameterInfo         = useForParameterInfo;	    
	    copy.useSAPMUNAsBusinessKey      = useSAPMUNAsBusinessKey;
        copy.useAggregateCache           = useAggregateCache;
	    copy.queryIntent                 = queryIntent;
	    copy.noDataMode                  = noDataMode;
	    copy.designMode                  = designMode;
        copy.datasetMode                 = datasetMode;
		copy.measureRefiner              = measureRefiner;
		copy.reportMeasure               = reportMeasure;
		copy.optimizeMasterDetailForAllRows = optimizeMasterDetailForAllRows;		
        copy.aggregateOverHigherLevelAggregate = aggregateOverHigherLevelAggregate;
        copy.exactNumericDivision        = exactNumericDivision;
        copy.groupByOptimization         = groupByOptimization;        
        copy.cachePolicyModelSecurity    = cachePolicyModelSecurity ;
        copy.cachePolicyDBAccess         = cachePolicyDBAccess ;
        copy.cachePolicyConnectionCommandBlocks         = cachePolicyConnectionCommandBlocks;
        copy.strictGroupBy               = strictGroupBy;
 		copy.contextSensitiveJoinSelection = contextSensitiveJoinSelection;
		copy.localCachePolicy            = localCachePolicy;
		copy.masterDetailOptimization    = masterDetailOptimization;
		
        copy.cursorMode                  = cursorMode;
        
        copy.removeAggregateOpWhenFltPAAIsFalse = removeAggregateOpWhenFltPAAIsFalse;
        copy.removeAggregateOpWhenDataItemAggIsNone = removeAggregateOpWhenDataItemAggIsNone;
        copy.rowStitchForFactLessQuery   = rowStitchForFactLessQuery;
        copy.stitchWithNulls             = stitchWithNulls;
        copy.maxOrderOfMagnitudeMDXResult= maxOrderOfMagnitudeMDXResult;
		copy.reportAsDatasource      = reportAsDatasource;
		copy.sqlWindowFunctionGeneration = sqlWindowFunctionGeneration;
        copy.summaryQueryJoinOperator = summaryQueryJoinOperator;
        copy.multiFactJoinOperator = multiFactJoinOperator;
        copy.dmrMembersUseRelationalCache = dmrMembersUseRelationalCache;
        copy.dmrCellsUseRelationalCache = dmrCellsUseRelationalCache;
        copy.fjoUseRelationalCache = fjoUseRelationalCache;
        copy.dmrPreloadCellsExecutionMode = dmrPreloadCellsExecutionMode;
        copy.constantFolding = constantFolding;
        copy.nativeSQLInCTE = nativeSQLInCTE;
        copy.suppressMessages = suppressMessages;
        copy.burstKeyList = burstKeyList;
        copy.burstMasterQueryName = burstMasterQueryName;
        copy.tableSamplingTable      = tableSamplingTable;
        copy.tableSamplingMethod     = tableSamplingMethod;
        copy.tableSamplingPercent    = tableSamplingPercent;
        copy.tableSamplingRowCount   = tableSamplingRowCount;
        copy.tableSamplingSeed       = tableSamplingSeed;
		copy.tableSamplingThrowOnSubquery = tableSamplingThrowOnSubquery;
		copy.isStatsQuery            = isStatsQuery;
        copy.datasetModuleType       = datasetModuleType;
		copy.ignoreFiltersNotApplicable = ignoreFiltersNotApplicable;
        copy.treatEmptyDMRMUN          = treatEmptyDMRMUN;
        copy.enablePushdownLevelOOM  = enablePushdownLevelOOM;
        copy.dataCacheUsePolicy = dataCacheUsePolicy;
        // Only the reference is assigned, so both instances use the same DataCacheExpiry, and
        // setModuleExpiries or setDataCacheExpiry on either one changes both.
        copy.dataCacheExpiry = dataCacheExpiry;
		copy.dashboardContext = dashboardContext;
		copy.localCacheSpecifiedInQueryHint = localCacheSpecifiedInQueryHint;
		copy.nestedAggregateHandling = nestedAggregateHandling;
        copy.formatQueryItemsForParameterMaps = formatQueryItemsForParameterMaps;
        copy.treatRelXTabExtAggrAsListFooter = treatRelXTabExtAggrAsListFooter;
        copy.fjoMaxKeys = fjoMaxKeys;
		copy.interactive = interactive;
		copy.dataItemLabelBehaviour = dataItemLabelBehaviour;
		
	    return copy;
	}

	/**
	 * Applies each governor found in the model on top of the current values. Governors missing
	 * from the model keep whatever value they had, and the report-as-datasource overrides are
	 * applied at the end.
	 */
	public void loadGovernors(ParameterAccessCoordinator pac)
	{
		// Get all of the Governors for this model, and the value of each Governor will be saved in a map.  Only those Governors
		// which are actually present in the model will get loaded in to the map; otherwise the map lookup returns null.
		Map<String, String> modelGovernors = pac.getAllEntries("_governor");
		// Iterating the enum rather than the map means model entries whose keys match no constant
		// are never read.
		for(AllGovernors ag:AllGovernors.values())
		{
			String name = ag.getKey();
			String value = modelGovernors.get(name);		// if this governor was not defined in the model, then 'value' will be null
			if(value != null)
			{
				switch (ag)
				{
					case MAX_TABLES_PER_QUERY:
					{
						// Integer.parseInt throws NumberFormatException for text such as "10k".
						// The exception leaves this method, and governors handled earlier in the
						// loop stay applied.
						setMaxTablesPerQuery(Integer.parseInt(value));
						break;
					}
					case MAX_ROWS_RETRIEVED:
					{
						setMaxRowsRetrieved(Integer.parseInt(value));
						break;
					}
					case MAX_QUERY_EXECUTION_TIME:
					{
						setMaxQueryExecTime(Integer.parseInt(value));
						break;
					}
					case MAX_TEXT_BLOB_CHARACTERS:
					{
						setMaxTextBlobChars(Integer.parseInt(value));
						break;
					}
					case MAX_TABLE_NAME_LENGTH:
					{
						setMaxTableNameLength(Integer.parseInt(value));
						break;
					}
					case AUTOSORT:
					{
						setAutoSort(value);
						break;
					}
					case OUTERJOIN_ALLOWED:
					{
						setOuterJoinAllowed(value);
						break;
					}
					case CROSS_PRODUCT_ALLOWED:
					{
						setCrossProdAllowed (value);
						break;
					}
					case SHORTCUTPROCESSING:
					{
						setShortcutProcessing(value);
						break;
					}
					case SQLJOINSYNTAX:
					{
						setSqlJoinSyntax(value);
						break;
					}
					case CATBYMEASUREDIMQI:
					{
						setCatByMeasureDimQi(value);
						break;
					}
					case SQLGENERATIONLEVATTR:
					{
						setSqlGenerationLevAttr(value);
						break;
					}
					case SQLGENERATIONDETATTR:
					{
						setSqlGenerationDetAttr(value);
						break;
					}
					case USE_SQL_PARAMETERS:
					{
						setUseSQLParameters(value);
						break;
					}
					case USE_METADATA_CALLBACK:
					{
						setMdCallback(value);
						break;
					}			
					case LOCAL_CACHE:
					{
						setLocalCache(value);
						break;
					}
					case SUPPRESS_DUPLICATE_MEASURE_VALUES:
					{
						setSuppressDuplicateMeasureValues(value);
						break;
					}
					case DYNAMICDIMINFO:
					{
						setDynamicDimInfo(value);
						break;
					}
					case USE_SQL_WITH_CLAUSE:
					{
						setSqlWithClause(value);
						break;
					}
					case SUPPRESS:
					{
						setSuppress(value);
						break;				
					}
					case PROCESSALLMODEL:
					{
						setProcessAllModel(value);
						break;
					}
					case AVOID_ZERODIV:
					{
						setAvoidDivisionZero(value);
						break;
					}
					case USE_V4_INTERPRETATION:
					{
						setUseV4Interpretation(value);
						break;
					}
					case USE_FOR_PARAMETER_INFO:
					{
						setUseForParameterInfo(value);
						break;
					}
					case EXECUTION_OPTIMIZATION:
					{
						setExecutionOptimization(value);
						break;
					}
					case FORMAT_QUERYITEMS_FOR_PARAMETER_MAPS:
					{
						setFormatQueryItemsForParameterMaps(value);
						break;
					}
					case QUERY_PROCESSING:
					{
						setQueryProcessing(value);
						break;
					}
					case ROLLUP_PROCESSING:
					{
						setRollupProcessing(value);
						break;
					}
					case EXECUTION_METHOD:
					{
						setExecutionMethod(value);
						break;
					}
					case QUERY_INTENT:
					{
						setQueryIntent(value);
						break;
					}					
					case NO_DATA_MODE:
					{
						setNoDataMode(value);
						break;
					}
					case DESIGN_MODE:
					{
						setDesignMode(value);
						break;
					}
                    case DATASET_MODE:
                    {
                        setDatasetMode(value);
                        break;
                    }                    
					case MEASURE_REFINER:
					{
						setMeasureRefiner (value);
						break;
					}
					case REPORT_MEASURE:
					{
						setReportMeasure (value);
						break;
					}
					case USE_SAP_MUN_AS_BUSINESS_KEY:
					{
						setUseSAPMUNAsBusinessKey(value);
						break;
					}
					case USE_AGGREGATE_CACHE:
					{
						setUseAggregateCache(value);
						break;
					}					
					case OPTIMIZE_MASTER_DETAIL_FOR_ALL_ROWS:
					{
						setOptimizeMasterDetailForAllRows (value);
						break;
					}				
					case AGGREGATE_OVER_HIGHER_LEVEL_AGGREGATE:
					{
						setAggregateOverHigherLevelAggregate (value);
						break;
					}
					case EXACT_NUMERIC_DIVISION: 
					{
						setExactDivision (value);
						break;
					}
					case GROUPBY_OPTIMIZATION:
					{
						setGroupByOptimization (value);
						break;
					}
					case CACHE_POLICY_MODEL_SECURITY:
					{
						setCachePolicyModelSecurity (value);
						break;
					}
					case CACHE_POLICY_DB_ACCESS:
					{
						setCachePolicyDBAccess(value);
						break;
					}
					case CACHE_POLICY_CONNECTION_COMMAND_BLOCKS:
                    {
						setCachePolicyConnectionCommandBlocks(value);
                        break;
					}
					case CONTEXT_SENSITIVE_JOIN_SELECTION:
					{
						setContextSensitiveJoinSelection(value);
						break;
					}
					case LOCAL_CACHE_POLICY:
					{
						setLocalCachePolicy (value);
						break;
					}
					case MASTER_DETAIL_OPTIMIZATION:
					{
						setMasterDetailOptimization (value);
						break;
					}
                    case CURSOR_MODE:
                    {
                        setCursorMode(value);
                        break;
                    }
					case BURST_KEY_LIST:
					{
						setBurstKeyList(value);
						break;
					}
					case BURST_MASTER_QUERY_NAME:
					{
						setBurstMasterQueryName(value);
						break;
					}
                    case REMOVE_AGGOP_WHEN_FLT_PAA_IS_FALSE:
                    {
                        setRemoveAggregateOpWhenFltPAAIsFalse(value);
                        break;
                    }                        
                    case REMOVE_AGGOP_WHEN_DI_AGG_IS_NONE:
                    {
                        setRemoveAggregateOpWhenDataItemAggIsNone(value);
                        break;
                    }
                    case ROW_STITCH_FOR_FACT_LESS_QUERY:
                    {
                        setRowStitchForFactLessQuery(value);
                        break;
                    }
                    case STITCH_WITH_NULLS:
                    {
                        setStitchWithNulls(value);
                        break;
                    }
                    case NATIVE_SQL_IN_CTE:
                    {
                        setNativeSQLInCTE(value);
                        break;
                    }
                    case SUPPRESS_MESSAGES:
                    {
                        setSuppressMessages(value);
                        break;
                    }
                    case MAX_OOM_MDX_RESULT:
                    {
                        setMaxOrderOfMagnitudeMDXResult(value);
                        break;
                    }
					case REPORT_AS_DATASOURCE:
                    {
						setReportAsDatasource(value);
                        break;
                    }
					case SQLWINDOWFUNCTION_GENERATION:
					{
						setSQLWindowFunctionGeneration(value);
						break;
					}
                    case SUMMARYQUERY_JOIN_OPERATOR:
					{
						setSummaryQueryJoinOperator(value);
						break;
					}                    
                    case MULTIFACT_JOIN_OPERATOR:
					{
						setMultiFactJoinOperator(value);
						break;
					}
                    case DMR_MEMBERS_USE_RELATIONAL_CACHE:
					{
						setDMRMembersUseRelationalCache(value);
						break;
					}
                    case DMR_CELLS_USE_RELATIONAL_CACHE:
					{
						setDMRCellsUseRelationalCache(value);
						break;
					}
                    case FJO_USE_RELATIONAL_CACHE:
					{
						setFJOUseRelationalCache(value);
						break;
					}
                    case DMR_PRELOAD_CELLS_EXECUTION_MODE:
					{
						setDMRPreloadCellsExecutionMode(value);
						break;
					}
                    case CONSTANT_FOLDING:
					{
						setConstantFolding(value);
						break;
					}
                    case TABLE_SAMPLING_TABLE:
					{
						setTableSamplingTable(value);
						break;
					}
                    case TABLE_SAMPLING_METHOD:
					{
						setTableSamplingMethod(value);
						break;
					}
                    case TABLE_SAMPLING_PERCENT:
					{
						// Double.parseDouble also throws on bad text, for example "ten", and the
						// exception propagates out of the method.
						setTableSamplingPercent(Double.parseDouble(value));
						break;
					}
                    case TABLE_SAMPLING_ROW_COUNT:
					{    
                        // The row count and the seed are parsed with Integer.parseInt, which also
                        // throws on non-integer text such as "5.5".
                        setTableSamplingRowCount(Integer.parseInt(value));
						break;
					}
                    case TABLE_SAMPLING_SEED:
					{
						setTableSamplingSeed(Integer.parseInt(value));
						break;
					}
					case TABLE_SAMPLING_THROW_ON_SUBQUERY:
					{
						setTableSamplingThrowOnSubquery(value);
						break;
					}
					case IS_STATS_QUERY:
					{
						setIsStatsQuery(value);
						break;
					}
					case DATASET_MODULE_TYPE:
					{
						setDatasetModuleType(value);
						break;
					}
					case IGNORE_FILTERS_NOT_APPLICABLE:
					{
						setIgnoreFiltersNotApplicable(value);
						break;
					}                    
                    case TREAT_EMPTY_DMR_MUN:
                    {
						setTreatEmptyDMRMUN(value);
						break;
                    }
                    case ENABLE_PUSHDOWN_LEVEL_LARGER_THAN:
                    {
                        setEnablePushdownLevelOOM(value);
                        break;
                    }
                    case DATA_CACHE_EXPIRY:
                    {
                        setDataCacheExpiry(value);
                        break;
                    }
                    case DATA_CACHE_USE_POLICY:
                    {
						setDataCacheUsePolicy(value);
                        break;
                    }
					case DASHBOARD_CONTEXT:
					{
						setDashboardContext(value);
						break;
					}
					case NESTED_AGGREGATE_HANDLING:
					{
						setNestedAggregateHandling(value);
						break;
					}
                    case TREAT_RELATIONAL_XTAB_EXT_AGGR_AS_LIST_FOOTER:
                    {
                        setTreatRelXTabExtAggrAsListFooter(value);
                        break;
                    }
                    case FJO_MAX_KEYS:
                    {
                        // Parsed as an int before being stored. The text "0" therefore stores a
                        // limit of 0, which getFJOMaxKeys returns as it is rather than falling
                        // back to the default.
                        setFJOMaxKeys(Integer.parseInt(value));
                        break;
					}
					case INTERACTIVE:
					{						
						// Any value, including "false", turns interactive mode on, because only
						// the presence of the key is checked.
						setInteractive();
						break;
					}
					case DATAITEM_LABEL_BEHAVIOUR:
					{
						setDataItemLabelBehaviour(value);
						break;
					}
					case GENERATE_SUBQUERY_FOR_CALCS:
					{
						setGenerateSubqueryForCalcs(value);
						break;
					}
                    case PROCESS_NULL_CONSUMERS_AFTER_JOIN:
                    {
                        setProcessNullConsumersAfterJoin(value);
                        break;
                    }
                    case USE_VECTORIZED_QUERY_EXECUTION:
                    {
                        setUseVectorizedQueryExecution(value);
                        break;
                    }
                    // Constants without a case here, such as STRICT_GROUP_BY, are looked up in the
                    // map but leave their field unchanged.
                    default:
					{
						break;
					}
				}
			}
		}
        
        // Runs after the whole loop, so these three values take precedence over model entries. For
        // example, a model with localCache "true" and rads "true" ends with localCache false.
        if (getReportAsDatasource()) {
            setSuppressDuplicateMeasureValues("true");
            setLocalCache("false");
            setUseSQLParameters("LITERAL");
        } 
    }

    /**
     * The default of 10000 no longer applies once any limit has been set here.
     */
    public void setFJOMaxKeys(int limit) {
        fjoMaxKeys = XQEIntegerPool.getInteger(limit);
    }
    
    /**
     * Auto-unboxes the stored Integer, and returns 10000 while no limit has been loaded.
     */
    public int getFJOMaxKeys() {
        if (fjoMaxKeys != null)
            return fjoMaxKeys;
        return DEFAULT_FJO_MAX_KEYS;
    }
    
    /**
     * Private, and reached only through loadGovernors. The match is exact, so "1" selects
     * CURSOR_MODE_QUERY_PER_PAGE, while " 1" or a constant name does not.
     */
    private void setCursorMode (String value)
    {
    	CursorMode[] modes = CursorMode.values();
    	for (CursorMode current :  modes)
    	{
    		if (current.fmCode.equals(value))
    		{
    			cursorMode = current;
    			return;
    		}
    	}
    	// Text matching no code resets the mode to automatic instead of keeping the earlier value.
    	cursorMode = CursorMode.CURSOR_MODE_AUTOMATIC;
    }

    /**
     * This function translate the governor key to get the value of the corresponding Governors
     * @param key possible key of the governors
     * @return the Object for this governor
     */
    public Object getValue(String key)
    {
		// Tests the key against each constant's key in turn and returns the matching getter's
		// result, with ints and booleans boxed. A null key throws NullPointerException on this
		// first equals call.
		if (key.equals(AllGovernors.MAX_TABLES_PER_QUERY.getKey()))
		{
			return getMaxTablesPerQuery();
		}
		else if (key.equals(AllGovernors.MAX_ROWS_RETRIEVED.getKey()))
		{
			return getMaxRowsRetrieved();
		}
		else if (key.equals(AllGovernors.MAX_QUERY_EXECUTION_TIME.getKey()))
		{
			return getMaxQueryExecTime();
		}
		else if (key.equals(AllGovernors.MAX_TEXT_BLOB_CHARACTERS.getKey()))
		{
			return getMaxTextBlobChars();
		}
		else if (key.equals(AllGovernors.MAX_TABLE_NAME_LENGTH.getKey()))
		{
			return getMaxTableNameLength();
		}
		else if (key.equals(AllGovernors.AUTOSORT.getKey()))
		{
			return getAutoSort();
		}
		else if (key.equals(AllGovernors.OUTERJOIN_ALLOWED.getKey()))
		{
			return getOuterJoinAllowed();
		}
		else if (key.equals (AllGovernors.CROSS_PRODUCT_ALLOWED.getKey()))
		{
			return getCrossProdAllowed();
		}
		else if (key.equals(AllGovernors.SHORTCUTPROCESSING.getKey()))
		{
			return getShortcutProcessing();
		}
		else if (key.equals(AllGovernors.SQLJOINSYNTAX.getKey()))
		{
			return getSqlJoinSyntax();
		}
		else if (key.equals(AllGovernors.CATBYMEASUREDIMQI.getKey()))
		{
			return getCatByMeasureDimQi();
		}
		else if (key.equals(AllGovernors.SQLGENERATIONLEVATTR.getKey()))
		{
			return getSqlGenerationLevAttr();
		}		
		else if (key.equals(AllGovernors.USE_SQL_PARAMETERS.getKey()))
		{
			return getUseSQLParameters();
		}		
		else if (key.equals(AllGovernors.USE_METADATA_CALLBACK.getKey()))
		{
			return getMdCallback();
		}			
		else if (key.equals(AllGovernors.LOCAL_CACHE.getKey()))
		{
			return getLocalCache();
		}	
		else if (key.equals(AllGovernors.SUPPRESS_DUPLICATE_MEASURE_VALUES.getKey()))
		{
			return getSuppressDuplicateMeasureValues();
		}	
		else if (key.equals(AllGovernors.DYNAMICDIMINFO.getKey()))
		{
			return getDynamicDimInfo();
		}
		else if (key.equals(AllGovernors.USE_SQL_WITH_CLAUSE.getKey()))
		{
			return getSqlWithClause();
		}
		else if (key.equals(AllGovernors.SUPPRESS.getKey()))
		{
			return getSuppress();
		}
		else if (key.equals(AllGovernors.PROCESSALLMODEL.getKey()))
		{
			return getProcessAllModel();
		}
		else if (key.equals(AllGovernors.AVOID_ZERODIV.getKey()))
		{
			return getAvoidDivisionZero();
		}
		else if (key.equals(AllGovernors.USE_V4_INTERPRETATION.getKey()))
		{
			return getUseV4Interpretation();
		}
		else if (key.equals(AllGovernors.USE_FOR_PARAMETER_INFO.getKey()))
		{
			return getUseForParameterInfo();
		}
		else if (key.equals(AllGovernors.EXECUTION_OPTIMIZATION.getKey()))
		{
			return getExecutionOptimization();
		}
		else if (key.equals(AllGovernors.FORMAT_QUERYITEMS_FOR_PARAMETER_MAPS.getKey()))
		{
			return getFormatQueryItemsForParameterMaps();
		}
		else if (key.equals(AllGovernors.QUERY_PROCESSING.getKey()))
		{
			return getQueryProcessing();
		}
		else if (key.equals(AllGovernors.ROLLUP_PROCESSING.getKey()))
		{
			return getRollupProcessing();
		}
		else if (key.equals(AllGovernors.EXECUTION_METHOD.getKey()))
		{
			return getExecutionMethod();
		}
		else if (key.equals(AllGovernors.QUERY_INTENT.getKey()))
		{
			return getQueryIntent();
		}			
		else if (key.equals(AllGovernors.NO_DATA_MODE.getKey()))
		{
			return getNoDataMode();
		}
		else if (key.equals(AllGovernors.DESIGN_MODE.getKey()))
		{
			return getDesignMode();
		}
        else if (key.equals(AllGovernors.DATASET_MODE.getKey()))
        {
            return getDatasetMode();
        }
		else if (key.equals(AllGovernors.MEASURE_REFINER.getKey()))
		{
			return getMeasureRefiner();
		}	
		else if (key.equals(AllGovernors.REPORT_MEASURE.getKey()))
		{
			return getReportMeasure();
		}		
		else if (key.equals(AllGovernors.USE_SAP_MUN_AS_BUSINESS_KEY.getKey()))
		{
			return getUseSAPMUNAsBusinessKey();
		}
		else if (key.equals(AllGovernors.USE_AGGREGATE_CACHE.getKey())) 
		{
		    return getUseAggregateCache();					
		}		 
		else if (key.equals(AllGovernors.OPTIMIZE_MASTER_DETAIL_FOR_ALL_ROWS.getKey()))
		{
			return getOptimizeMasterDetailForAllRows();
		}
        else if (key.equals(AllGovernors.AGGREGATE_OVER_HIGHER_LEVEL_AGGREGATE.getKey()))
        {
            return getAggregateOverHigherLevelAggregate();
        }
        else if (key.equals(AllGovernors.EXACT_NUMERIC_DIVISION.getKey()))
		{
			return getExactNumericDivision();
		}
        else if (key.equals(AllGovernors.GROUPBY_OPTIMIZATION.getKey()))
		{
			return getGroupByOptimization();
		}
		else if (key.equals(AllGovernors.CACHE_POLICY_MODEL_SECURITY.getKey()))
		{
			return getCachePolicyModelSecurity();
		}
		else if (key.equals(AllGovernors.CACHE_POLICY_DB_ACCESS.getKey()))
		{
			return getCachePolicyDBAccess();
		}
		else if (key.equals(AllGovernors.CACHE_POLICY_CONNECTION_COMMAND_BLOCKS.getKey()))
		{
			return getCachePolicyConnectionCommandBlocks();
		}
		else if (key.equals(AllGovernors.LOCAL_CACHE_POLICY.getKey()))
		{
			return getLocalCachePolicy();
		}
		else if (key.equals(AllGovernors.MASTER_DETAIL_OPTIMIZATION.getKey()))
		{
			return getMasterDetailOptimization();
		}	
        else if (key.equals(AllGovernors.REMOVE_AGGOP_WHEN_FLT_PAA_IS_FALSE.getKey()))
        {
            return getRemoveAggregateOpWhenFltPAAIsFalse();
        }
        else if (key.equals(AllGovernors.REMOVE_AGGOP_WHEN_DI_AGG_IS_NONE.getKey()))
        {
            return getRemoveAggregateOpWhenDataItemAggIsNone();
        }
        else if (key.equals(AllGovernors.ROW_STITCH_FOR_FACT_LESS_QUERY.getKey()))
        {
            return getRowStitchForFactLessQuery();
        }
        else if (key.equals(AllGovernors.STITCH_WITH_NULLS.getKey()))
        {
            return getStitchWithNulls();
        }
        else if (key.equals(AllGovernors.NATIVE_SQL_IN_CTE.getKey()))
        {
            return getNativeSQLInCTE();
        }
        else if (key.equals(AllGovernors.SUPPRESS_MESSAGES.getKey()))
        {
            return getSuppressMessages();
        }
        else if (key.equals(AllGovernors.MAX_OOM_MDX_RESULT.getKey()))
        {
            return getMaxOrderOfMagnitudeMDXResult();
        }
		else if (key.equals(AllGovernors.REPORT_AS_DATASOURCE.getKey()))
		{
			return getReportAsDatasource();
		}
		else if (key.equals(AllGovernors.SQLWINDOWFUNCTION_GENERATION.getKey()))
		{
			return getWindowFunctionGeneration();
		}
	    else if (key.equals(AllGovernors.SUMMARYQUERY_JOIN_OPERATOR.getKey()))
		{
            return getSummaryQueryJoinOperator();
        }
        else if (key.equals(AllGovernors.MULTIFACT_JOIN_OPERATOR.getKey()))
		{
			return getMultiFactJoinOperator();
		}
        else if (key.equals(AllGovernors.DMR_MEMBERS_USE_RELATIONAL_CACHE.getKey()))
		{
			return getDMRMembersUseRelationalCache();
		}
        else if (key.equals(AllGovernors.DMR_CELLS_USE_RELATIONAL_CACHE.getKey()))
		{
			return getDMRCellsUseRelationalCache();
		}
        else if (key.equals(AllGovernors.FJO_USE_RELATIONAL_CACHE.getKey()))
		{
			return getFJOUseRelationalCache();
		}
        else if (key.equals(AllGovernors.DMR_PRELOAD_CELLS_EXECUTION_MODE.getKey()))
		{
			return getDMRPreloadCellsExecutionMode();
		}
        else if (key.equals(AllGovernors.CONSTANT_FOLDING.getKey()))
		{
			return getConstantFolding();
		}
        else if (key.equals(AllGovernors.TABLE_SAMPLING_TABLE.getKey()))
        {
            return getTableSamplingTable();
        }
        else if (key.equals(AllGovernors.TABLE_SAMPLING_METHOD.getKey()))
        {
            return getTableSamplingMethod();
        }
        else if (key.equals(AllGovernors.TABLE_SAMPLING_PERCENT.getKey()))
        {
            return getTableSamplingPercent();
        }
        else if (key.equals(AllGovernors.TABLE_SAMPLING_ROW_COUNT.getKey()))
        {
            return getTableSamplingRowCount();
        }
        else if (key.equals(AllGovernors.TABLE_SAMPLING_SEED.getKey()))
        {
            return getTableSamplingSeed();
        }
		else if (key.equals(AllGovernors.TABLE_SAMPLING_THROW_ON_SUBQUERY.getKey()))
		{
			return getTableSamplingThrowOnSubquery();
		}
		else if (key.equals(AllGovernors.IS_STATS_QUERY.getKey()))
        {
            return isStatsQuery();
        }
        else if (key.equals(AllGovernors.DATASET_MODULE_TYPE.getKey()))
        {
            return getDatasetModuleType();
        }
		else if (key.equals(AllGovernors.IGNORE_FILTERS_NOT_APPLICABLE.getKey()))
		{
			return getIgnoreFiltersNotApplicable();
		}
        else if (key.equals(AllGovernors.TREAT_EMPTY_DMR_MUN.getKey()))
        {
            return getTreatEmptyDMRMUN();
        }
        else if (key.equals(AllGovernors.ENABLE_PUSHDOWN_LEVEL_LARGER_THAN.getKey()))
        {
            return getEnablePushdownLevelOOM();
        }
        else if (key.equals(AllGovernors.DATA_CACHE_EXPIRY.getKey()))
        {
            // Evaluated with a null planning environment, so macros in expiry values are not
            // expanded here. The result is an Integer, not the DataCacheExpiry object.
            return dataCacheExpiry.getEffectiveExpiry(null);
        }
        else if (key.equals(AllGovernors.DATA_CACHE_USE_POLICY.getKey()))
        {
            return dataCacheUsePolicy;
        }
		else if (key.equals(AllGovernors.DASHBOARD_CONTEXT.getKey()))
		{
			return isDashboardContext();
		}
		else if (key.equals(AllGovernors.NESTED_AGGREGATE_HANDLING.getKey()))
		{
			return getNestedAggregateHandling();		
        }
        else if (key.equals(AllGovernors.TREAT_RELATIONAL_XTAB_EXT_AGGR_AS_LIST_FOOTER.getKey()))
        {
            return getTreatRelXTabExtAggrAsListFooter();
        }
        else if (key.equals(AllGovernors.FJO_MAX_KEYS.getKey()))
        {
            return getFJOMaxKeys();
		}
		else if (key.equals(AllGovernors.DATAITEM_LABEL_BEHAVIOUR.getKey()))
		{
            return getDataItemLabelBehaviour();
		}
		else if (key.equals(AllGovernors.GENERATE_SUBQUERY_FOR_CALCS.getKey()))
		{
			return getGenerateSubqueryForCalcs();
		}
        else if (key.equals(AllGovernors.PROCESS_NULL_CONSUMERS_AFTER_JOIN.getKey()))
        {
            return getProcessNullConsumersAfterJoin();
        }
        else if (key.equals(AllGovernors.USE_VECTORIZED_QUERY_EXECUTION.getKey()))
        {
            return getUseVectorizedQueryExecution();
        }
		// A key that matches no branch gives an empty string rather than null, so callers cannot
		// tell it apart from a governor whose value is an empty string.
		return "";
    }

	public LocalCachePolicy getLocalCachePolicy()
	{
		return localCachePolicy;
	}

	public MasterDetailOptimization getMasterDetailOptimization()
	{
		return masterDetailOptimization;
	}    
	
	public AggregateOverHigherLevelAggregate getAggregateOverHigherLevelAggregate()
	{
		return aggregateOverHigherLevelAggregate;
	}
	
	/**
	 * Upper-cases the model text and compares it with the three constant names. For example,
	 * "deny" gives DENY and "block" gives WARN.
	 */
	public void setAggregateOverHigherLevelAggregate(String value)
	{
		String valueUpper = value.toUpperCase();
		if (AggregateOverHigherLevelAggregate.WARN.toString().equals(valueUpper))
		{
			aggregateOverHigherLevelAggregate = AggregateOverHigherLevelAggregate.WARN;
		}
		else if (AggregateOverHigherLevelAggregate.DENY.toString().equals(valueUpper))
		{
			aggregateOverHigherLevelAggregate = AggregateOverHigherLevelAggregate.DENY;
		}
		else if (AggregateOverHigherLevelAggregate.IGNORE.toString().equals(valueUpper))
		{
			aggregateOverHigherLevelAggregate = AggregateOverHigherLevelAggregate.IGNORE;
		}
		else
		{
			aggregateOverHigherLevelAggregate = AggregateOverHigherLevelAggregate.WARN;
		}
	}

	public int getMaxTablesPerQuery()
	{
		return maxTablesPerQuery;
	}

	/**
	 * No range check is done, so negative or zero limits are stored as given. The same holds for
	 * the other integer setters below.
	 */
	public void setMaxTablesPerQuery(int n)
	{
		maxTablesPerQuery = n;
	}

	public int getMaxRowsRetrieved()
	{
		return maxRowsRetrieved;
	}

	public void setMaxRowsRetrieved(int n)
	{
		maxRowsRetrieved = n;
	}

	public int getMaxQueryExecTime()
	{
		return maxQueryExecTime;
	}

	public void setMaxQueryExecTime(int t)
	{
		maxQueryExecTime = t;
	}

	public int getMaxTextBlobChars()
	{
		return maxTextBlobChars;
	}

	public void setMaxTextBlobChars(int n)
	{
		maxTextBlobChars = n;
	}

	public int getMaxTableNameLength()
	{
		return maxTableNameLength;
	}

	public void setMaxTableNameLength(int n)
	{
		maxTableNameLength = n;
	}

	public GovernorPermission getOuterJoinAllowed()
	{
		return outerJoinAllowed;
	}

	/**
	 * Accepts names or codes: "warn" and "1" both give WARN. Anything unrecognized, such as "3",
	 * resets to ALLOW.
	 */
	public void setOuterJoinAllowed (String value)
	{
		String valueUpper = value.toUpperCase();
		if (GovernorPermission.ALLOW.toString().equals(valueUpper) || valueUpper.equals(ZERO))
		{
			outerJoinAllowed = GovernorPermission.ALLOW;
		}
		else if(GovernorPermission.WARN.toString().equals(valueUpper) || valueUpper.equals(ONE))
		{
			outerJoinAllowed = GovernorPermission.WARN;
		}
		else if (GovernorPermission.DENY.toString().equals(valueUpper) || valueUpper.equals(TWO))
		{
			outerJoinAllowed = GovernorPermission.DENY;
		}
		else
		{
			outerJoinAllowed = GovernorPermission.ALLOW;
		}
	}

	public GovernorPermission getCrossProdAllowed()
	{
		return crossProdAllowed;
	}

	/**
	 * Same parsing as setOuterJoinAllowed, except that unrecognized text resets to DENY rather
	 * than ALLOW.
	 */
	public void setCrossProdAllowed (String value)
	{
		String valueUpper = value.toUpperCase();
		if (GovernorPermission.ALLOW.toString().equals(valueUpper) || valueUpper.equals(ZERO))
		{
			crossProdAllowed = GovernorPermission.ALLOW;
		}
		else if(GovernorPermission.WARN.toString().equals(valueUpper) || valueUpper.equals(ONE))
		{
			crossProdAllowed = GovernorPermission.WARN;
		}
		else if (GovernorPermission.DENY.toString().equals(valueUpper) || valueUpper.equals(TWO))
		{
			crossProdAllowed = GovernorPermission.DENY;
		}
		else
		{
			crossProdAllowed = GovernorPermission.DENY;
		}
	}
	
	public Boolean getUseSAPMUNAsBusinessKey()    
	{
		return useSAPMUNAsBusinessKey;
	}
	
	/**
	 * Only "true" in any case turns this on. Every other value, including "1" or "enabled", stores
	 * FALSE.
	 */
	public void setUseSAPMUNAsBusinessKey(String value)
	{		
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(TRUE))
		{
			useSAPMUNAsBusinessKey = Boolean.TRUE;
		}
		else
		{
			useSAPMUNAsBusinessKey = Boolean.FALSE;
		}
	}
    
    public String getTableSamplingTable()    
	{
		return tableSamplingTable;
	}
    
    /**
     * Stored as given. dumpAllGovernors and toString call length() on it to decide whether to
     * write the sampling governors.
     */
    public void setTableSamplingTable(String value)
	{		
		tableSamplingTable = value;
	}
    
    public String getTableSamplingMethod()    
	{
		return tableSamplingMethod;
	}
    
    public void setTableSamplingMethod(String value)
	{		
		tableSamplingMethod = value;
	} 
    
    public double getTableSamplingPercent()    
	{
		return tableSamplingPercent;
	}
    
    /**
     * The percentage is stored without any range check.
     */
    public void setTableSamplingPercent(double value)
	{		
		tableSamplingPercent = value;
	}    
    
    public int getTableSamplingSeed()    
	{
		return tableSamplingSeed;
	}
    
    public void setTableSamplingSeed(int value)
	{		
		tableSamplingSeed = value;
	}

    public int getTableSamplingRowCount()
    {
        return tableSamplingRowCount;
    }

    public void setTableSamplingRowCount(int value)
    {
        tableSamplingRowCount = value;
    }

    public Boolean getTableSamplingThrowOnSubquery()
	{
		return tableSamplingThrowOnSubquery;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" ignoring case, so "1" or "yes" give false
	 * and a null argument also gives false.
	 */
	public void setTableSamplingThrowOnSubquery(String value)
	{
		tableSamplingThrowOnSubquery = Boolean.parseBoolean(value);
	}

    public boolean isStatsQuery()
    {
        return isStatsQuery;
    }

	/**
	 * Parsed the same way: only "true" in any case sets the flag.
	 */
	public void setIsStatsQuery(String value)
    {
        isStatsQuery = Boolean.parseBoolean(value);
    }

	public boolean getIgnoreFiltersNotApplicable()    
	{
		return ignoreFiltersNotApplicable;
	}
	
	/**
	 * True only for the text "true" in any case. Because the field is primitive, the Boolean
	 * constants are unboxed on assignment.
	 */
	public void setIgnoreFiltersNotApplicable(String value)
	{		
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(TRUE))
		{
			ignoreFiltersNotApplicable = Boolean.TRUE;
		}
		else
		{
			ignoreFiltersNotApplicable = Boolean.FALSE;
		}
	}
	
    public String getDatasetModuleType()    
	{
		return datasetModuleType;
	}
    
    public void setDatasetModuleType(String value)
	{		
		datasetModuleType = value;
	}
    
	public Boolean getUseAggregateCache()
	{
		return useAggregateCache;
	}
	
	/**
	 * Same rule as useSAPMUNAsBusinessKey: only "true" in any case enables the aggregate cache.
	 */
	public void setUseAggregateCache(String value)
	{		
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(TRUE))
		{
			useAggregateCache = Boolean.TRUE;
		}
		else
		{
			useAggregateCache = Boolean.FALSE;
		}
	}

	/**
	 * "always" and "never" are recognized in any case. Both "default" and unrecognized text give
	 * DEFAULT.
	 */
	public void setOptimizeMasterDetailForAllRows(String value)
	{
		String valueUpper = value.toUpperCase();
		if (OptimizeMasterDetailForAllRows.ALWAYS.toString().equals(valueUpper))
		{
			optimizeMasterDetailForAllRows = OptimizeMasterDetailForAllRows.ALWAYS;
		}
		else if (OptimizeMasterDetailForAllRows.NEVER.toString().equals(valueUpper))
		{
			optimizeMasterDetailForAllRows = OptimizeMasterDetailForAllRows.NEVER;
		}
		else if (OptimizeMasterDetailForAllRows.DEFAULT.toString().equals(valueUpper))
		{
			optimizeMasterDetailForAllRows = OptimizeMasterDetailForAllRows.DEFAULT;
		}
		else
		{
			optimizeMasterDetailForAllRows = OptimizeMasterDetailForAllRows.DEFAULT;
		}

	}

    public OptimizeMasterDetailForAllRows getOptimizeMasterDetailForAllRows()
    {
    	return optimizeMasterDetailForAllRows;
    }

	public ShortCutProcessing getShortcutProcessing()
	{
		return shortcutProcessing;
	}

	/**
	 * Only "automatic" in any case selects AUTOMATIC. Every other text gives EXPLICIT.
	 */
	public void setShortcutProcessing (String value)
	{
		String valueUpper = value.toUpperCase();
		if (ShortCutProcessing.EXPLICIT.toString().equals(valueUpper))
		{
			shortcutProcessing = ShortCutProcessing.EXPLICIT;
		}
		else if (ShortCutProcessing.AUTOMATIC.toString().equals(valueUpper))
		{
			shortcutProcessing = ShortCutProcessing.AUTOMATIC;
		}
		else
		{
			shortcutProcessing = ShortCutProcessing.EXPLICIT;
		}
	}

	public SqlJoinSyntax getSqlJoinSyntax()
	{
		return sqlJoinSyntax;
	}

	/**
	 * Unrecognized text gives SERVERDETERMINED, the same constant the constructor starts with.
	 */
	public void setSqlJoinSyntax (String value)
	{
		String valueUpper = value.toUpperCase();
		if (SqlJoinSyntax.SERVERDETERMINED.toString().equals(valueUpper))
		{
			sqlJoinSyntax = SqlJoinSyntax.SERVERDETERMINED;
		}
		else if (SqlJoinSyntax.EXPLICIT.toString().equals(valueUpper))
		{
			sqlJoinSyntax = SqlJoinSyntax.EXPLICIT;
		}
		else if (SqlJoinSyntax.IMPLICIT.toString().equals(valueUpper))
		{
			sqlJoinSyntax = SqlJoinSyntax.IMPLICIT;
		}
		else
		{
			sqlJoinSyntax = SqlJoinSyntax.SERVERDETERMINED;
		}
	}
	
	public CatByMeasureDimQi getCatByMeasureDimQi()
	{
		return catByMeasureDimQi;
	}
	
	/**
	 * For example, "Allow", "1" and "enable" all give ENABLE, "false" gives DISABLE, and "maybe"
	 * gives SERVERDETERMINED.
	 */
	public void setCatByMeasureDimQi (String value)
	{
		String valueUpper = value.toUpperCase();
		if (CatByMeasureDimQi.SERVERDETERMINED.toString().equals(valueUpper))
		{
			catByMeasureDimQi = CatByMeasureDimQi.SERVERDETERMINED;
		}
		
		else if (CatByMeasureDimQi.ENABLE.toString().equals(valueUpper) || valueUpper.equals(TRUE) || valueUpper.equals(ONE) 
				|| valueUpper.equals(GovernorPermission.ALLOW.toString()))
		{
			catByMeasureDimQi = CatByMeasureDimQi.ENABLE;
		}
		else if (CatByMeasureDimQi.DISABLE.toString().equals(valueUpper) || valueUpper.equals(FALSE) || valueUpper.equals(ZERO)
				|| valueUpper.equals(GovernorPermission.DENY.toString()))
		{
			catByMeasureDimQi = CatByMeasureDimQi.DISABLE;
		}
		else
		{
			catByMeasureDimQi = CatByMeasureDimQi.SERVERDETERMINED;
		}
	}

	public SqlGenerationForAttr getSqlGenerationLevAttr()
	{
		return sqlGenerationLevAttr;
	}

	/**
	 * Accepts only the three constant names, in any case. Unrecognized text gives
	 * SERVERDETERMINED.
	 */
	public void setSqlGenerationLevAttr (String value)
	{
		String valueUpper = value.toUpperCase();
		if (SqlGenerationForAttr.SERVERDETERMINED.toString().equals(valueUpper))
		{
			sqlGenerationLevAttr = SqlGenerationForAttr.SERVERDETERMINED;
		}
		else if (SqlGenerationForAttr.GROUPBY.toString().equals(valueUpper))
		{
			sqlGenerationLevAttr = SqlGenerationForAttr.GROUPBY;
		}
		else if (SqlGenerationForAttr.MINIMUM.toString().equals(valueUpper))
		{
			sqlGenerationLevAttr = SqlGenerationForAttr.MINIMUM;
		}
		else
		{
			sqlGenerationLevAttr = SqlGenerationForAttr.SERVERDETERMINED;
		}
	}

	public SqlGenerationForAttr getSqlGenerationDetAttr()
	{
		return sqlGenerationDetAttr;
	}

	/**
	 * Identical parsing to setSqlGenerationLevAttr, but it writes the determinant attribute field.
	 */
	public void setSqlGenerationDetAttr (String value)
	{
		String valueUpper = value.toUpperCase();
		if (SqlGenerationForAttr.SERVERDETERMINED.toString().equals(valueUpper))
		{
			sqlGenerationDetAttr = SqlGenerationForAttr.SERVERDETERMINED;
		}
		else if (SqlGenerationForAttr.GROUPBY.toString().equals(valueUpper))
		{
			sqlGenerationDetAttr = SqlGenerationForAttr.GROUPBY;
		}
		else if (SqlGenerationForAttr.MINIMUM.toString().equals(valueUpper))
		{
			sqlGenerationDetAttr = SqlGenerationForAttr.MINIMUM;
		}
		else
		{
			sqlGenerationDetAttr = SqlGenerationForAttr.SERVERDETERMINED;
		}
	}

	public UseSQLParameters getUseSQLParameters()
	{
		return useSQLParameters;
	}

	/**
	 * loadGovernors calls this with "LITERAL" after its loop when report-as-datasource is on.
	 */
	public void setUseSQLParameters (String value)
	{
		String valueUpper = value.toUpperCase();
		if (UseSQLParameters.SERVERDETERMINED.toString().equals(valueUpper))
		{
			useSQLParameters = UseSQLParameters.SERVERDETERMINED;
		}
		else if (UseSQLParameters.MARKER.toString().equals(valueUpper))
		{
			useSQLParameters = UseSQLParameters.MARKER;
		}
		else if (UseSQLParameters.LITERAL.toString().equals(valueUpper))
		{
			useSQLParameters = UseSQLParameters.LITERAL;
		}
		else
		{	
			useSQLParameters = UseSQLParameters.SERVERDETERMINED;
		}
	}
	
	public SuppressDuplicateMeasureValues getSuppressDuplicateMeasureValues()
	{
		return suppressDuplicateMeasureValues;
	}
	
	/**
	 * For example, "1" or "true" gives ENABLE and "0" gives DISABLE. The "true" passed by the
	 * report-as-datasource block therefore selects ENABLE.
	 */
	public void setSuppressDuplicateMeasureValues(String value)
	{
		String valueUpper = value.toUpperCase();
		if (SuppressDuplicateMeasureValues.SERVERDETERMINED.toString().equals(valueUpper))
		{
			suppressDuplicateMeasureValues = SuppressDuplicateMeasureValues.SERVERDETERMINED;
		} 
		else if (SuppressDuplicateMeasureValues.ENABLE.toString().equals(valueUpper) || TRUE.equals(valueUpper) || ONE.equals(valueUpper))
		{
			suppressDuplicateMeasureValues = SuppressDuplicateMeasureValues.ENABLE;
		}
		else if (SuppressDuplicateMeasureValues.DISABLE.toString().equals(valueUpper) || FALSE.equals(valueUpper) || ZERO.equals(valueUpper))
		{
			suppressDuplicateMeasureValues = SuppressDuplicateMeasureValues.DISABLE;
		} 
		else
		{
			suppressDuplicateMeasureValues = SuppressDuplicateMeasureValues.SERVERDETERMINED;
		}
	} 

	public AutoSort getAutoSort()
	{
		return autoSort;
	}

	/**
	 * "none", "minimal" and "all" are matched in any case. Other text gives MINIMAL, which is also
	 * the default.
	 */
	public void setAutoSort (String value)
	{	
		String valueUpper = value.toUpperCase();
		if (AutoSort.NONE.toString().equals(valueUpper))
		{
			autoSort = AutoSort.NONE;
		}
		else if (AutoSort.MINIMAL.toString().equals(valueUpper))
		{
			autoSort = AutoSort.MINIMAL;
		}
		else if (AutoSort.ALL.toString().equals(valueUpper))
		{
			autoSort = AutoSort.ALL;
		}
		else
		{
			autoSort = AutoSort.MINIMAL;
		}
	}

	public ExecutionOptimization getExecutionOptimization()
	{
		return executionOptimization;
	}

	/**
	 * Only "allrows" in any case selects ALLROWS. All other text gives FIRSTROW.
	 */
	public void setExecutionOptimization (String value)
	{
		String valueUpper = value.toUpperCase();
		if (ExecutionOptimization.FIRSTROW.toString().equals(valueUpper))
		{
			executionOptimization = ExecutionOptimization.FIRSTROW;
		}
		else if (ExecutionOptimization.ALLROWS.toString().equals(valueUpper))
		{
			executionOptimization = ExecutionOptimization.ALLROWS;
		}
		else
		{
			executionOptimization = ExecutionOptimization.FIRSTROW;
		}
	}
	
    public FormatQueryItemsForParameterMaps getFormatQueryItemsForParameterMaps()
    {
        return formatQueryItemsForParameterMaps;
    }
    
    public void setFormatQueryItemsForParameterMaps (String value)
    {
        String valueUpper = value.toUpperCase();
        if (FormatQueryItemsForParameterMaps.ON.toString().equals(valueUpper))
        {
            formatQueryItemsForParameterMaps = FormatQueryItemsForParameterMaps.ON;
        }
        else
        {
            formatQueryItemsForParameterMaps = FormatQueryItemsForParameterMaps.OFF;
        }
    }

	public QueryProcessing getQueryProcessing()
	{
		return queryProcessing;
	}

	/**
	 * Compared with the constant names after upper-casing. Text matching none of them gives
	 * DATABASEONLY.
	 */
	public void setQueryProcessing (String value)
	{
		String valueUpper = value.toUpperCase();
		if (QueryProcessing.DATABASEONLY.toString().equals(valueUpper))
		{
			queryProcessing = QueryProcessing.DATABASEONLY;
		}
		else if (QueryProcessing.LIMITEDLOCAL.toString().equals(valueUpper))
		{
			queryProcessing = QueryProcessing.LIMITEDLOCAL;
		}
		else if (QueryProcessing.MINIMIZELOCAL.toString().equals(valueUpper))
		{
			queryProcessing = QueryProcessing.LIMITEDLOCAL;
		}
		else
		{
			queryProcessing = QueryProcessing.DATABASEONLY;
		}
	}
	
	public RollupProcessing getRollupProcessing()
	{
		return rollupProcessing;
	}
	
	/**
	 * For example, "database" or "2" gives DATABASE, and "4" falls back to UNKNOWN.
	 */
	public void setRollupProcessing (String value) 
	{
		String valueUpper = value.toUpperCase();
		if (RollupProcessing.UNKNOWN.toString().equals(valueUpper) || valueUpper.equals(ZERO))
		{
			rollupProcessing = RollupProcessing.UNKNOWN;
		}
		else if (RollupProcessing.LOCAL.toString().equals(valueUpper) || valueUpper.equals(ONE))
		{
			rollupProcessing = RollupProcessing.LOCAL;
		}
		else if (RollupProcessing.DATABASE.toString().equals(valueUpper) || valueUpper.equals(TWO))
		{
			rollupProcessing = RollupProcessing.DATABASE;
		}
		else if (RollupProcessing.EXTENDED.toString().equals(valueUpper) || valueUpper.equals(THREE))
		{
			rollupProcessing = RollupProcessing.EXTENDED;
		}
		else
		{
			rollupProcessing = RollupProcessing.UNKNOWN;
		}
	}

	public ExecutionMethod getExecutionMethod()
	{
		return executionMethod;
	}

	/**
	 * Only "concurrent" in any case selects CONCURRENT. Everything else gives SEQUENTIAL.
	 */
	public void setExecutionMethod (String value)
	{
		String valueUpper = value.toUpperCase();
		if (ExecutionMethod.SEQUENTIAL.toString().equals(valueUpper))
		{
			executionMethod = ExecutionMethod.SEQUENTIAL;
		}
		else if (ExecutionMethod.CONCURRENT.toString().equals(valueUpper))
		{
			executionMethod = ExecutionMethod.CONCURRENT;
		}
		else
		{
			executionMethod = ExecutionMethod.SEQUENTIAL;
		}
	}

	public Boolean getMdCallback()
	{
		return mdCallback;
	}

	/**
	 * Defaults to on: only "false" or "0" turn the callback off, so "disabled" leaves it on.
	 */
	public void setMdCallback(String value)
	{	
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(FALSE) || valueUpper.equals(ZERO))
		{
			mdCallback = Boolean.FALSE;
		}
		else
		{
			mdCallback = Boolean.TRUE;
		}
	}

	public Boolean getLocalCache()
	{
		return localCache;
	}
	
	/**
	 * When an expiry is configured, the plain localCache flag is ignored and the cache counts as
	 * enabled only for a positive effective expiry. For example, expiry "0" gives false even while
	 * localCache is TRUE.
	 */
	public Boolean isLocalCacheEnabled(IPlanningEnvironment planEnv)
    {
        if(!isDataCacheExpiryEnabled())
        {
            return getLocalCache();
        }
        
        // planEnv is passed through so that macro expiry values can be expanded before the
        // comparison with zero.
        return ((this.getDataCacheEffectiveExpiry(planEnv) > 0) ? true : false);
    }
	
	public Boolean getGenerateSubqueryForCalcs()
	{
		return generateSubqueryForCalcs;
	}
    
    public Boolean getProcessNullConsumersAfterJoin()
	{
        return processNullConsumersAfterJoin;
    }

	public Boolean getUseVectorizedQueryExecution()
	{
		return useVectorizedQueryExecution;
	}

    /**
     * Forwards to the shared expiry holder. A non-empty list here takes precedence over the module
     * list in getEffectiveExpiry.
     */
    public void setQuerySubjectExpiries(ArrayList<String> theQuerySubjectExpiries)
    {
        dataCacheExpiry.setQuerySubjectExpiries(theQuerySubjectExpiries);
    }
	
	/**
	 * Forwards to the holder. A non-empty module list alone also makes isDataCacheExpiryEnabled
	 * return true.
	 */
	public void setModuleExpiries(ArrayList<String>theModuleExpiries)
    {
        dataCacheExpiry.setModuleExpiries(theModuleExpiries);
    }

	/**
	 * On unless the text is "false", "disabled" or "0" in any case. The report-as-datasource block
	 * passes "false" here.
	 */
	public void setLocalCache(String value)
	{	
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(FALSE) || valueUpper.equals(DISABLED) || valueUpper.equals(ZERO))
		{
			localCache = Boolean.FALSE;
		}
		else
		{
			localCache = Boolean.TRUE;
		}
	}
	
    /**
     * Delegates to the holder, so this answers for every instance that shares the holder through
     * copy.
     */
    public boolean isDataCacheExpiryEnabled()
    {
        return dataCacheExpiry.isDataCacheExpiryEnabled();
    }
	
	/**
	 * Enabled by "true", "enabled" or "1". Any other text stores FALSE, after which the field is
	 * no longer null and the governor appears in the dump.
	 */
	public void setGenerateSubqueryForCalcs(String value)
	{
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(TRUE) || valueUpper.equals(ENABLED) || valueUpper.equals(ONE))
		{
			generateSubqueryForCalcs = Boolean.TRUE;
		}
		else
		{
			generateSubqueryForCalcs = Boolean.FALSE;
		}
	}
    
    /**
     * Same three enabling words as setGenerateSubqueryForCalcs. A stored FALSE is still written
     * out, because only null is skipped.
     */
    public void setProcessNullConsumersAfterJoin(String value)
    {
        String valueUpper = value.toUpperCase();
        if (valueUpper.equals(TRUE) || valueUpper.equals(ENABLED) || valueUpper.equals(ONE))
        {
            processNullConsumersAfterJoin = Boolean.TRUE;
        }
        else
        {
            processNullConsumersAfterJoin = Boolean.FALSE;
        }
    }

	/**
	 * Same parsing again: "true", "enabled" or "1" enable vectorized execution and anything else
	 * stores FALSE.
	 */
	public void setUseVectorizedQueryExecution(String value)
    {
        String valueUpper = value.toUpperCase();
        if (valueUpper.equals(TRUE) || valueUpper.equals(ENABLED) || valueUpper.equals(ONE))
        {
            useVectorizedQueryExecution = Boolean.TRUE;
        }
        else
        {
			useVectorizedQueryExecution = Boolean.FALSE;
        }
    }
    
    /**
     * Passes planEnv on so that macros in the expiry values can be expanded.
     */
    public int getDataCacheEffectiveExpiry(IPlanningEnvironment planEnv)
    {
        return this.dataCacheExpiry.getEffectiveExpiry(planEnv);
    }
    
    // 'automatic' leaves the explicit expiry unset
    public void setDataCacheExpiry(String value)
    {
        dataCacheExpiry.setValue(value);
    }
    
	public DataCacheUsePolicy getDataCacheUsePolicy()
	{
		return dataCacheUsePolicy;
	}
	
	// default is USE_IT
    public void setDataCacheUsePolicy(String value)
	{
        // For example, "useonlycacheddataorreturnerror" gives ONLY_CACHE_DATA_OR_THROW. A null
        // value matches nothing, so it ends with USE_IT.
        if(DataCacheUsePolicy.ONLY_FRESH_DATA.getValue().toString().equalsIgnoreCase(value))
		{
            dataCacheUsePolicy = DataCacheUsePolicy.ONLY_FRESH_DATA;
		}
        else if(DataCacheUsePolicy.ONLY_CACHE_DATA_OR_THROW.getValue().toString().equalsIgnoreCase(value))
		{
            dataCacheUsePolicy = DataCacheUsePolicy.ONLY_CACHE_DATA_OR_THROW;
        }
        else if(DataCacheUsePolicy.ONLY_CACHE_DATA_OR_EMPTY_RESULT.getValue().toString().equalsIgnoreCase(value))
        {
            dataCacheUsePolicy = DataCacheUsePolicy.ONLY_CACHE_DATA_OR_EMPTY_RESULT;
        }
		else
        {
            dataCacheUsePolicy = DataCacheUsePolicy.USE_IT;
		}
	}
		
	/**
	 * True only for "true" in any case.
	 */
	public void setDashboardContext(String value)
	{	
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(TRUE))
		{
			dashboardContext = Boolean.TRUE;
		}
		else
		{
			dashboardContext = Boolean.FALSE;
		}
	}
	
	public Boolean isDashboardContext()
	{
		return dashboardContext;
	}

	/**
	 * True only for "true" in any case. loadGovernors never calls this, so a caller must set it
	 * directly.
	 */
	public void setLocalCacheSpecifiedInQueryHint(String value)
	{	
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(TRUE))
		{
			localCacheSpecifiedInQueryHint = Boolean.TRUE;
		}
		else
		{
			localCacheSpecifiedInQueryHint = Boolean.FALSE;
		}
	}
	
	public Boolean isLocalCacheSpecifiedInQueryHint()
	{
		return localCacheSpecifiedInQueryHint;
	}
    
    public Boolean getRemoveAggregateOpWhenFltPAAIsFalse()
	{
        return removeAggregateOpWhenFltPAAIsFalse;
    }
    
    /**
     * On unless the text is "false", "disabled" or "0". The Boolean constants are unboxed into the
     * primitive field.
     */
    public void setRemoveAggregateOpWhenFltPAAIsFalse(String value)
	{
        String valueUpper = value.toUpperCase();
        if (valueUpper.equals(FALSE) || valueUpper.equals(DISABLED) || valueUpper.equals(ZERO))
		{
            removeAggregateOpWhenFltPAAIsFalse = Boolean.FALSE;
        }
        else
		{
            removeAggregateOpWhenFltPAAIsFalse = Boolean.TRUE;
        }
    }

    public Boolean getRemoveAggregateOpWhenDataItemAggIsNone()
	{
        return removeAggregateOpWhenDataItemAggIsNone;
    }

    /**
     * Same off words as the setter above. Any other text, including an empty string, turns the
     * option on.
     */
    public void setRemoveAggregateOpWhenDataItemAggIsNone(String value)
	{
        String valueUpper = value.toUpperCase();
        if (valueUpper.equals(FALSE) || valueUpper.equals(DISABLED) || valueUpper.equals(ZERO))
		{
            removeAggregateOpWhenDataItemAggIsNone = Boolean.FALSE;
        }
        else
		{
            removeAggregateOpWhenDataItemAggIsNone = Boolean.TRUE;
        }
    }

    public Boolean getRowStitchForFactLessQuery()
	{
        return rowStitchForFactLessQuery;
    }

    /**
     * Same rule: the option is on except for the three off words.
     */
    public void setRowStitchForFactLessQuery(String value)
	{
        String valueUpper = value.toUpperCase();
        if (valueUpper.equals(FALSE) || valueUpper.equals(DISABLED) || valueUpper.equals(ZERO))
		{
            rowStitchForFactLessQuery = Boolean.FALSE;
        }
        else
		{
            rowStitchForFactLessQuery = Boolean.TRUE;
        }
    }

    public Boolean getStitchWithNulls()
	{
        return stitchWithNulls;
    }

    /**
     * Same off words. The constructor also starts this flag as true.
     */
    public void setStitchWithNulls(String value)
	{
        String valueUpper = value.toUpperCase();
        if (valueUpper.equals(FALSE) || valueUpper.equals(DISABLED) || valueUpper.equals(ZERO))
		{
            stitchWithNulls = Boolean.FALSE;
        }
        else
		{
            stitchWithNulls = Boolean.TRUE;
        }
    }

	public Boolean getDynamicDimInfo()
	{	
		return dynamicDimInfo;
	}

	/**
	 * Enabled only by "true", "enabled" or "1". Everything else, including "on", stores FALSE.
	 */
	public void setDynamicDimInfo(String value)
	{	
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(TRUE) || valueUpper.equals(ENABLED) || valueUpper.equals(ONE))
		{
			dynamicDimInfo = Boolean.TRUE;
		}
		else
		{
			dynamicDimInfo = Boolean.FALSE;
		}
	}

	public Boolean getSqlWithClause()
	{
		return sqlWithClause;
	}

	/**
	 * On unless the text is "false" or "0". Unlike some setters, "disabled" keeps the WITH clause
	 * on.
	 */
	public void setSqlWithClause(String value)
	{	
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(FALSE) || valueUpper.equals(ZERO))
		{
			sqlWithClause = Boolean.FALSE;
		}
		else
		{
			sqlWithClause = Boolean.TRUE;
		}
	}

	public Suppress getSuppress()
	{
		return suppress;
	}

	/**
	 * Unlike most setters, unrecognized text stores null, so getSuppress can return null and the
	 * dump and toString then omit the governor.
	 */
	public void setSuppress(String value)
	{	
		String valueUpper = value.toUpperCase();
		if (Suppress.NONE.toString().equals(valueUpper))
		{
			suppress = Suppress.NONE;
		}
		else if (Suppress.NULLS.toString().equals(valueUpper))
		{
			suppress = Suppress.NULLS;
		}
		else
		{
			suppress = null;
		}
	}

	public MeasureRefiner getMeasureRefiner()
	{
		return measureRefiner;
	}
	
	/**
	 * Only "enabled" in any case turns the refiner on. Everything else gives DISABLED.
	 */
	public void setMeasureRefiner(String value)
	{
		String valueUpper = value.toUpperCase();
		if (MeasureRefiner.ENABLED.toString().equals(valueUpper))
		{
			measureRefiner = MeasureRefiner.ENABLED;
		}
		else if (MeasureRefiner.DISABLED.toString().equals(valueUpper))
		{
			measureRefiner = MeasureRefiner.DISABLED;
		}
		else
		{
			measureRefiner = MeasureRefiner.DISABLED;
		}
	}

	public Boolean getProcessAllModel()
	{
		return processAllModel;
	}

	/**
	 * True only for "true" in any case.
	 */
	public void setProcessAllModel (String value)
	{	
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(TRUE))
		{
			processAllModel = Boolean.TRUE;
		}
		else
		{
			processAllModel = Boolean.FALSE;
		}
	}

	public Boolean getAvoidDivisionZero() 
	{
		return avoidDivByZero;
	}

	/**
	 * Stays on unless the text is "false", "disabled" or "0".
	 */
	public void setAvoidDivisionZero(String value) 
	{	
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(FALSE) || valueUpper.equals(DISABLED) || valueUpper.equals(ZERO))
		{
			avoidDivByZero = Boolean.FALSE;
		}
		else
		{
			avoidDivByZero = Boolean.TRUE;
		}
	}

	public Boolean getUseV4Interpretation()
	{
		return useV4Interpretation;
	}

	/**
	 * True only for "true" in any case.
	 */
	public void setUseV4Interpretation(String value)
	{	
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(TRUE))
		{
			useV4Interpretation = Boolean.TRUE;
		}
		else
		{
			useV4Interpretation = Boolean.FALSE;
		}
	}

	public Boolean getUseForParameterInfo()
	{
		return useForParameterInfo;
	}

	public void setUseForParameterInfo (String value)
	{	
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(TRUE))
		{
			useForParameterInfo = Boolean.TRUE;
		}
		else
		{
			useForParameterInfo = Boolean.FALSE;
		}
	}

	public Boolean getQueryIntent()
	{
		return queryIntent;
	}

	/**
	 * Becomes true only for the text "metadata" in any case. Every other intent stores FALSE.
	 */
	public void setQueryIntent (String value)
	{
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals("METADATA"))
		{
			queryIntent = Boolean.TRUE;
		}
		else
		{
			queryIntent = Boolean.FALSE;
		}
	}
	
	public Boolean getNoDataMode()
	{
		return noDataMode;
	}

	/**
	 * True only for "true" in any case.
	 */
	public void setNoDataMode (String value)
	{
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(TRUE))
		{
			noDataMode = Boolean.TRUE;
		}
		else
		{
			noDataMode = Boolean.FALSE;
		}
	}
	
	public Boolean getDesignMode()
	{
		return designMode;
	}

	/**
	 * True only for "true" in any case.
	 */
	public void setDesignMode (String value)
	{
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(TRUE))
		{
			designMode = Boolean.TRUE;
		}
		else
		{
			designMode = Boolean.FALSE;
		}
	}
    
    public Boolean getDatasetMode()
    {
        return datasetMode;
    }

    /**
     * True only for "true" in any case.
     */
    public void setDatasetMode (String value)
    {
        String valueUpper = value.toUpperCase();
        if (valueUpper.equals(TRUE))
        {
            datasetMode = Boolean.TRUE;
        }
        else
        {
            datasetMode = Boolean.FALSE;
        }
    }

	public String getReportMeasure()
	{
		return reportMeasure;
	}
	
	/**
	 * Stored as given. An empty string is omitted from the dump and from toString.
	 */
	public void setReportMeasure(String value)
	{
		this.reportMeasure = value;
	}
	
	public ExactNumericDivision getExactNumericDivision()
	{
		return exactNumericDivision;
	}

	/**
	 * For example, "do_not_adjust" or "2" gives DO_NOT_ADJUST. Anything unrecognized resets to
	 * CAST_TO_DOUBLE.
	 */
	public void setExactDivision(String value)
	{
		String valueUpper = value.toUpperCase();
		if(ExactNumericDivision.CAST_TO_DOUBLE.toString().equals(valueUpper) || valueUpper.equals(ZERO))
		{
			exactNumericDivision = ExactNumericDivision.CAST_TO_DOUBLE;
		}
		else if(ExactNumericDivision.CAST_TO_DOUBLE_CONDITIONAL.toString().equals(valueUpper) || valueUpper.equals(ONE))
		{
			exactNumericDivision = ExactNumericDivision.CAST_TO_DOUBLE_CONDITIONAL;
		}
		else if(ExactNumericDivision.DO_NOT_ADJUST.toString().equals(valueUpper)|| valueUpper.equals(TWO))
		{
			exactNumericDivision = ExactNumericDivision.DO_NOT_ADJUST;
		}
		else
		{
			exactNumericDivision = ExactNumericDivision.CAST_TO_DOUBLE;
		}
	}
	
	public GroupByOptimization getGroupByOptimization()
	{
		return groupByOptimization;
	}

	/**
	 * Only "distinct" in any case selects DISTINCT. Other text gives SERVERDETERMINED.
	 */
	public void setGroupByOptimization(String value)
	{
		String valueUpper = value.toUpperCase();
		if(GroupByOptimization.SERVERDETERMINED.toString().equals(valueUpper))
		{
			groupByOptimization = GroupByOptimization.SERVERDETERMINED;
		}
		else if(GroupByOptimization.DISTINCT.toString().equals(valueUpper))
		{
			groupByOptimization = GroupByOptimization.DISTINCT;
		}
		else
		{
			groupByOptimization = GroupByOptimization.SERVERDETERMINED;
		}
	}

	public CachePolicyModelSecurity getCachePolicyModelSecurity()
	{
		return cachePolicyModelSecurity;
	}
	
	/**
	 * The numeric codes are checked before the names. For example, "3" or "none" gives NONE.
	 */
	public void setCachePolicyModelSecurity(String value)
	{
		String valueUpper = value.toUpperCase();
		if(valueUpper.equals(ZERO) || CachePolicyModelSecurity.AUTOMATIC.toString().equals(valueUpper))
		{
			cachePolicyModelSecurity = CachePolicyModelSecurity.AUTOMATIC;
		}
		else if(valueUpper.equals(ONE) || CachePolicyModelSecurity.USER.toString().equals(valueUpper))
		{
			cachePolicyModelSecurity = CachePolicyModelSecurity.USER;
		}
		else if(valueUpper.equals(TWO) || CachePolicyModelSecurity.USERCLASS.toString().equals(valueUpper))
		{
			cachePolicyModelSecurity = CachePolicyModelSecurity.USERCLASS;
		}
		else if(valueUpper.equals(THREE) || CachePolicyModelSecurity.NONE.toString().equals(valueUpper))
		{
			cachePolicyModelSecurity = CachePolicyModelSecurity.NONE;
		}
		else
		{
			cachePolicyModelSecurity = CachePolicyModelSecurity.AUTOMATIC;
		}		
	}
	
	public CachePolicyDBAccess getCachePolicyDBAccess()
	{		
		return cachePolicyDBAccess;
	}
	
	/**
	 * For example, "2" or "db" gives DB. Anything unrecognized resets to DB_CONNECTION_SIGNON.
	 */
	public void setCachePolicyDBAccess(String value)
	{
		String valueUpper = value.toUpperCase();
		if(valueUpper.equals(ZERO) || CachePolicyDBAccess.DB_CONNECTION_SIGNON.toString().equals(valueUpper))
		{
			cachePolicyDBAccess = CachePolicyDBAccess.DB_CONNECTION_SIGNON;
		}
		else if(valueUpper.equals(ONE) || CachePolicyDBAccess.DB_CONNECTION.toString().equals(valueUpper))
		{
			cachePolicyDBAccess = CachePolicyDBAccess.DB_CONNECTION;
		}
		else if(valueUpper.equals(TWO) || CachePolicyDBAccess.DB.toString().equals(valueUpper))
		{
			cachePolicyDBAccess = CachePolicyDBAccess.DB;
		}
		else if(valueUpper.equals(THREE) || CachePolicyDBAccess.NONE.toString().equals(valueUpper))
		{
			cachePolicyDBAccess = CachePolicyDBAccess.NONE;
		}
		else
		{
			cachePolicyDBAccess = CachePolicyDBAccess.DB_CONNECTION_SIGNON;
		}		
	}
	
	/**
	 * The codes 0 to 2 or the constant names are accepted. For example, "1" gives
	 * QUERY_REFERENCED_BY_LAYOUT.
	 */
	public void setLocalCachePolicy(String value)
	{
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(ZERO) || LocalCachePolicy.LOWEST_SUMMARY_SUBQUERY.toString().equals(valueUpper))
		{
			localCachePolicy = LocalCachePolicy.LOWEST_SUMMARY_SUBQUERY;
		}
		else if (valueUpper.equals(ONE) || LocalCachePolicy.QUERY_REFERENCED_BY_LAYOUT.toString().equals(valueUpper))
		{
			localCachePolicy = LocalCachePolicy.QUERY_REFERENCED_BY_LAYOUT;
		}		
		else if (valueUpper.equals(TWO) || LocalCachePolicy.EXPLICITLY_PER_QUERY.toString().equals(valueUpper))
		{
			localCachePolicy = LocalCachePolicy.EXPLICITLY_PER_QUERY;
		}
		else
		{
			localCachePolicy = LocalCachePolicy.LOWEST_SUMMARY_SUBQUERY;
		}		
	}
	
	/**
	 * Only the codes are read: "1" enables the cached relational detail query, and every other
	 * text disables it.
	 */
	public void setMasterDetailOptimization(String value)
	{
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(ZERO))
		{
			masterDetailOptimization = MasterDetailOptimization.DISABLED;
		}
		else if (valueUpper.equals(ONE))
		{
			masterDetailOptimization = MasterDetailOptimization.CACHE_RELATIONAL_DETAIL_QUERY;
		}
		else
		{
			masterDetailOptimization = MasterDetailOptimization.DISABLED;
		}		
	}
	
	/**
	 * Treats an unset (null) value as true. The setter and the constructor never leave it null,
	 * but this guards the unboxing.
	 */
	public boolean getCachePolicyConnectionCommandBlocks()
	{
		if (cachePolicyConnectionCommandBlocks == null)
		{
			return true;
		}
		boolean bVal = cachePolicyConnectionCommandBlocks.booleanValue();
		return bVal;
	}

	/**
	 * The only setter that also treats "off" as an off word, alongside "false", "disabled" and
	 * "0".
	 */
	public void setCachePolicyConnectionCommandBlocks(String value)
	{		
		String valueUpper = value.toUpperCase();
		if (valueUpper.equals(FALSE) || valueUpper.equals(DISABLED) || valueUpper.equals(ZERO) || valueUpper.equals(OFF))
		{
			cachePolicyConnectionCommandBlocks = Boolean.FALSE;
		}
		else
		{
			cachePolicyConnectionCommandBlocks = Boolean.TRUE;
		}
	}

	public boolean getStrictGroupBy()
	{
		return strictGroupBy;
	}

	/**
	 * True only for "true" in any case. No case in loadGovernors calls this setter.
	 */
	public void setStrictGroupBy(String value)
	{
		if (value.toUpperCase().equals(TRUE))
		{
			strictGroupBy = Boolean.TRUE;
		}		
		else
		{
			strictGroupBy = Boolean.FALSE;
		}			
	}
	
	public boolean getReportAsDatasource()
	{
		return reportAsDatasource;
	}

	/**
	 * True only for "true" in any case. loadGovernors checks the result after its loop to apply
	 * the report-as-datasource overrides.
	 */
	public void setReportAsDatasource(String value)
	{
		if (value.toUpperCase().equals(TRUE))
		{
			reportAsDatasource = Boolean.TRUE;
		}
		else
		{
			reportAsDatasource = Boolean.FALSE;
		}
	}

	public ContextSensitiveJoinSelection getContextSensitiveJoinSelection()
	{
		return contextSensitiveJoinSelection;
	}
	
	/**
	 * The three names are matched in any case. Unrecognized text gives DISABLED.
	 */
	public void setContextSensitiveJoinSelection (String value)
	{
		String valueUpper = value.toUpperCase();
		if (ContextSensitiveJoinSelection.DISABLED.toString().equals(valueUpper))
		{
			contextSensitiveJoinSelection = ContextSensitiveJoinSelection.DISABLED;
		}
		else if (ContextSensitiveJoinSelection.AUTOMATIC.toString().equals(valueUpper))
		{
			contextSensitiveJoinSelection = ContextSensitiveJoinSelection.AUTOMATIC;
		}
		else if (ContextSensitiveJoinSelection.EXPLICIT.toString().equals(valueUpper))
		{
			contextSensitiveJoinSelection = ContextSensitiveJoinSelection.EXPLICIT;
		}
		else
		{
			contextSensitiveJoinSelection = ContextSensitiveJoinSelection.DISABLED;
		}
	}

	public DMREmptyMUNTreatment getTreatEmptyDMRMUN()
	{		
		return treatEmptyDMRMUN;
	}
	
	/**
	 * Compared with the constant names ignoring case. For example, "empty_to_null" selects
	 * EMPTY_TO_NULL, and anything unrecognized gives ASNULL.
	 */
	public void setTreatEmptyDMRMUN(String value)
	{		
        if(DMREmptyMUNTreatment.ASNULL.toString().equalsIgnoreCase(value))
		{
            treatEmptyDMRMUN = DMREmptyMUNTreatment.ASNULL;
		}
        else if(DMREmptyMUNTreatment.EMPTY_OR_NULL.toString().equalsIgnoreCase(value))
        {
            treatEmptyDMRMUN = DMREmptyMUNTreatment.EMPTY_OR_NULL;
        }
        else if(DMREmptyMUNTreatment.EMPTY_TO_NULL.toString().equalsIgnoreCase(value))
        {
            treatEmptyDMRMUN = DMREmptyMUNTreatment.EMPTY_TO_NULL;
        }
        else if(DMREmptyMUNTreatment.ASEMPTY.toString().equalsIgnoreCase(value))
        {
            treatEmptyDMRMUN = DMREmptyMUNTreatment.ASEMPTY;
		}
		else
		{
           treatEmptyDMRMUN = DMREmptyMUNTreatment.ASNULL;
		}
	}	  
    
    public double getEnablePushdownLevelOOM() 
    {
        return enablePushdownLevelOOM;
    }

    /**
     * Takes the base-10 logarithm of a positive integer level, so "100" stores 2.0. Zero, negative
     * or non-numeric text leaves the earlier value.
     */
    public void setEnablePushdownLevelOOM(String value) 
    {
        try 
        {
            // parseUnsignedInt rejects a leading minus sign. Values above Integer.MAX_VALUE come
            // back as a negative int and fail the test below.
            int n = Integer.parseUnsignedInt(value);
            if(n > 0) 
            {
                enablePushdownLevelOOM = Math.log10(n);
            }
        }
        catch(NumberFormatException nfe) 
        {
        }
    }
    
	/**
	 * Resolves SERVERDETERMINED lazily from XQE configuration and stores the result. From then on
	 * this instance keeps REMOVE or SETREPORTSCOPE even if the configuration changes.
	 */
	public NestedAggregateHandling getNestedAggregateHandling()
	{
		if (NestedAggregateHandling.SERVERDETERMINED.equals(nestedAggregateHandling))
		{
			String cfgRemoveRedundantAggs;
			XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			// Reads the configuration's removeRedundantAggs setting, with "off" as the default.
			// The comparison below is case-sensitive, so only "on" selects REMOVE.
			cfgRemoveRedundantAggs = config.getStringProperty("general.removeRedundantAggs[@value]", "off");
			if (cfgRemoveRedundantAggs.equals("on"))
			{
				nestedAggregateHandling = NestedAggregateHandling.REMOVE;
			}
			else
			{
				nestedAggregateHandling = NestedAggregateHandling.SETREPORTSCOPE;
			}
		}
		return nestedAggregateHandling;
	}

	/**
	 * Same lazy resolution as getNestedAggregateHandling. Once resolved, the field no longer holds
	 * SERVERDETERMINED, so later calls skip the configuration lookup.
	 */
	public DataItemLabelBehaviour getDataItemLabelBehaviour()
	{
		if (DataItemLabelBehaviour.SERVERDETERMINED.equals(dataItemLabelBehaviour))
		{
			String cfgDataItemLabelBehaviour;
			XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
			// Only the exact text "on" selects labels for indirect model references. Any other
			// configured value gives DIRECT_MODELREFS_ONLY.
			cfgDataItemLabelBehaviour = config.getStringProperty("general.useModelLabelsForIndirectModelRefs[@value]", "off");
			if (cfgDataItemLabelBehaviour.equals("on"))
			{
				dataItemLabelBehaviour = DataItemLabelBehaviour.DIRECT_AND_INDIRECT_MODELREFS;
			}
			else
			{
				dataItemLabelBehaviour = DataItemLabelBehaviour.DIRECT_MODELREFS_ONLY;
			}
		}

		return dataItemLabelBehaviour;
	}

	/**
	 * Setting SERVERDETERMINED here makes the next getDataItemLabelBehaviour call read the
	 * configuration again.
	 */
	public void setDataItemLabelBehaviour(String value)
	{
		String valueUpper = value.toUpperCase();
		if (DataItemLabelBehaviour.SERVERDETERMINED.toString().equals(valueUpper))
		{
			dataItemLabelBehaviour = DataItemLabelBehaviour.SERVERDETERMINED;
		}
		else if (DataItemLabelBehaviour.DIRECT_MODELREFS_ONLY.toString().equals(valueUpper))
		{
			dataItemLabelBehaviour = DataItemLabelBehaviour.DIRECT_MODELREFS_ONLY;
		}
		else if (DataItemLabelBehaviour.DIRECT_AND_INDIRECT_MODELREFS.toString().equals(valueUpper))
		{
			dataItemLabelBehaviour = DataItemLabelBehaviour.DIRECT_AND_INDIRECT_MODELREFS;
		}
		else
		{
			dataItemLabelBehaviour = DataItemLabelBehaviour.SERVERDETERMINED;
		}
	}

	/**
	 * Setting SERVERDETERMINED here, or any unrecognized text, makes the next
	 * getNestedAggregateHandling call consult the configuration again.
	 */
	public void setNestedAggregateHandling (String value)
	{
		String valueUpper = value.toUpperCase();
		if (NestedAggregateHandling.SERVERDETERMINED.toString().equals(valueUpper))
		{
			nestedAggregateHandling = NestedAggregateHandling.SERVERDETERMINED;
		}
		else if (NestedAggregateHandling.REMOVE.toString().equals(valueUpper))
		{
			nestedAggregateHandling = NestedAggregateHandling.REMOVE;
		}
		else if (NestedAggregateHandling.SETREPORTSCOPE.toString().equals(valueUpper))
		{
			nestedAggregateHandling = NestedAggregateHandling.SETREPORTSCOPE;
		}
		else
		{
			nestedAggregateHandling = NestedAggregateHandling.SERVERDETERMINED;
		}
	}

	
	/**
	 * This function dumps the content of all Governors to an XML writer.
	 * @return A string representation of this Governors object in XML format.
	 */
	public String dumpToXML()
	{
		// The XML is collected in memory in a StringWriter, with one Governors element wrapping
		// one child element per written governor.
		StringWriter stringWriter = new StringWriter();
		XMLWriter writer = new XMLWriter();
		writer.addStream(stringWriter);
		writer.setIndentString("  ");
		writer.beginElement(STRING_GOVERNORS, -1);
		// The children must be written between beginElement and endElement so that they nest
		// inside the Governors element.
		dumpAllGovernors(writer);
		writer.endElement();
		return stringWriter.toString();
	}

	/**
	 * This function dumps all the Governors to an XML writer (used by the dumpToXML() function)
	 * @param writer An XML writer to which this Governors object must be written.
	 */
	private void dumpAllGovernors(XMLWriter writer)
	{
		// dump all of the Governors explicitly.
		dumpGovernor(writer, AllGovernors.AUTOSORT.getKey(), autoSort);
		dumpGovernor(writer, AllGovernors.AVOID_ZERODIV.getKey(), avoidDivByZero);
		dumpGovernor(writer, AllGovernors.CATBYMEASUREDIMQI.getKey(), catByMeasureDimQi);
		dumpGovernor(writer, AllGovernors.CROSS_PRODUCT_ALLOWED.getKey(), crossProdAllowed);
		dumpGovernor(writer, AllGovernors.DESIGN_MODE.getKey(), designMode);
        dumpGovernor(writer, AllGovernors.DATASET_MODE.getKey(), datasetMode);
		dumpGovernor(writer, AllGovernors.DYNAMICDIMINFO.getKey(), dynamicDimInfo);
		dumpGovernor(writer, AllGovernors.EXECUTION_METHOD.getKey(), executionMethod);
		dumpGovernor(writer, AllGovernors.EXECUTION_OPTIMIZATION.getKey(), executionOptimization);
		dumpGovernor(writer, AllGovernors.LOCAL_CACHE.getKey(), localCache);
		// The int limits are passed as Integer objects so dumpGovernor can call toString on them.
		// A limit of 0 is still written, as "0".
		dumpGovernor(writer, AllGovernors.MAX_QUERY_EXECUTION_TIME.getKey(), XQEIntegerPool.getInteger(maxQueryExecTime));
		dumpGovernor(writer, AllGovernors.MAX_ROWS_RETRIEVED.getKey(), XQEIntegerPool.getInteger(maxRowsRetrieved));
		dumpGovernor(writer, AllGovernors.MAX_TABLES_PER_QUERY.getKey(), XQEIntegerPool.getInteger(maxTablesPerQuery));
		dumpGovernor(writer, AllGovernors.MAX_TEXT_BLOB_CHARACTERS.getKey(), XQEIntegerPool.getInteger(maxTextBlobChars));
		dumpGovernor(writer, AllGovernors.MAX_TABLE_NAME_LENGTH.getKey(), XQEIntegerPool.getInteger(maxTableNameLength));
		dumpGovernor(writer, AllGovernors.MEASURE_REFINER.getKey(), measureRefiner);
		dumpGovernor(writer, AllGovernors.NO_DATA_MODE.getKey(), noDataMode);
		dumpGovernor(writer, AllGovernors.OUTERJOIN_ALLOWED.getKey(), outerJoinAllowed);
		dumpGovernor(writer, AllGovernors.PROCESSALLMODEL.getKey(), processAllModel);
		dumpGovernor(writer, AllGovernors.QUERY_INTENT.getKey(), queryIntent);
		dumpGovernor(writer, AllGovernors.QUERY_PROCESSING.getKey(), queryProcessing);
		dumpGovernor(writer, AllGovernors.REPORT_MEASURE.getKey(), reportMeasure);
		dumpGovernor(writer, AllGovernors.ROLLUP_PROCESSING.getKey(), rollupProcessing);
		dumpGovernor(writer, AllGovernors.SHORTCUTPROCESSING.getKey(), shortcutProcessing);
		dumpGovernor(writer, AllGovernors.SQLGENERATIONDETATTR.getKey(), sqlGenerationDetAttr);
		dumpGovernor(writer, AllGovernors.SQLGENERATIONLEVATTR.getKey(), sqlGenerationLevAttr);
		dumpGovernor(writer, AllGovernors.SQLJOINSYNTAX.getKey(), sqlJoinSyntax);
		dumpGovernor(writer, AllGovernors.SUPPRESS.getKey(), suppress);
		dumpGovernor(writer, AllGovernors.USE_FOR_PARAMETER_INFO.getKey(), useForParameterInfo);
		dumpGovernor(writer, AllGovernors.USE_METADATA_CALLBACK.getKey(), mdCallback);
		dumpGovernor(writer, AllGovernors.USE_SQL_PARAMETERS.getKey(), useSQLParameters);
		dumpGovernor(writer, AllGovernors.SUPPRESS_DUPLICATE_MEASURE_VALUES.getKey(), suppressDuplicateMeasureValues); 
		dumpGovernor(writer, AllGovernors.USE_SQL_WITH_CLAUSE.getKey(), sqlWithClause);
		dumpGovernor(writer, AllGovernors.USE_V4_INTERPRETATION.getKey(), useV4Interpretation);
		dumpGovernor(writer, AllGovernors.USE_SAP_MUN_AS_BUSINESS_KEY.getKey(), useSAPMUNAsBusinessKey);		
		dumpGovernor(writer, AllGovernors.USE_AGGREGATE_CACHE.getKey(), useAggregateCache);
		dumpGovernor(writer, AllGovernors.EXACT_NUMERIC_DIVISION.getKey(), exactNumericDivision);
		dumpGovernor(writer, AllGovernors.GROUPBY_OPTIMIZATION.getKey(), groupByOptimization);        
		dumpGovernor(writer, AllGovernors.CACHE_POLICY_MODEL_SECURITY.getKey(), cachePolicyModelSecurity);
		dumpGovernor(writer, AllGovernors.CACHE_POLICY_DB_ACCESS.getKey(), cachePolicyDBAccess);
		dumpGovernor(writer, AllGovernors.CACHE_POLICY_CONNECTION_COMMAND_BLOCKS.getKey(), cachePolicyConnectionCommandBlocks);		
		dumpGovernor(writer, AllGovernors.CONTEXT_SENSITIVE_JOIN_SELECTION.getKey(), contextSensitiveJoinSelection);
		dumpGovernor(writer, AllGovernors.LOCAL_CACHE_POLICY.getKey(), localCachePolicy);
		dumpGovernor(writer, AllGovernors.MASTER_DETAIL_OPTIMIZATION.getKey(), masterDetailOptimization);
		dumpGovernor(writer, AllGovernors.CURSOR_MODE.getKey(), cursorMode);
		dumpGovernor(writer, AllGovernors.BURST_KEY_LIST.getKey(), burstKeyList);
		dumpGovernor(writer, AllGovernors.BURST_MASTER_QUERY_NAME.getKey(), burstMasterQueryName);		
		dumpGovernor(writer, AllGovernors.REMOVE_AGGOP_WHEN_FLT_PAA_IS_FALSE.getKey(), removeAggregateOpWhenFltPAAIsFalse);
		dumpGovernor(writer, AllGovernors.REMOVE_AGGOP_WHEN_DI_AGG_IS_NONE.getKey(), removeAggregateOpWhenDataItemAggIsNone);
		dumpGovernor(writer, AllGovernors.ROW_STITCH_FOR_FACT_LESS_QUERY.getKey(), rowStitchForFactLessQuery);
		dumpGovernor(writer, AllGovernors.STITCH_WITH_NULLS.getKey(), stitchWithNulls);
		dumpGovernor(writer, AllGovernors.NATIVE_SQL_IN_CTE.getKey(), nativeSQLInCTE);
		dumpGovernor(writer, AllGovernors.SUPPRESS_MESSAGES.getKey(), suppressMessages);
		dumpGovernor(writer, AllGovernors.REPORT_AS_DATASOURCE.getKey(), reportAsDatasource);
        dumpGovernor(writer, AllGovernors.FORMAT_QUERYITEMS_FOR_PARAMETER_MAPS.getKey(), formatQueryItemsForParameterMaps);
        // The optional governors from here on are written only when they differ from their default
        // or are set, which keeps the dump short.
        if(Double.compare(maxOrderOfMagnitudeMDXResult, 0) > 0)
            dumpGovernor(writer, AllGovernors.MAX_OOM_MDX_RESULT.getKey(), maxOrderOfMagnitudeMDXResult);
		if (sqlWindowFunctionGeneration != SQLWindowFunctionGeneration.PARTITION_BY)
			dumpGovernor(writer, AllGovernors.SQLWINDOWFUNCTION_GENERATION.getKey(), sqlWindowFunctionGeneration);        
        if( summaryQueryJoinOperator != JoinOperator.IS_NOT_DISTINCT_FROM)
            dumpGovernor(writer, AllGovernors.SUMMARYQUERY_JOIN_OPERATOR.getKey(), summaryQueryJoinOperator);                
        if (multiFactJoinOperator != JoinOperator.IS_NOT_DISTINCT_FROM)
            dumpGovernor(writer, AllGovernors.MULTIFACT_JOIN_OPERATOR.getKey(), multiFactJoinOperator);                                            
        
        // The sampling group is written when a table name or a method is set. The table itself is
        // written only when its name is non-empty, while method, percent and seed are always
        // written within the group.
        if(tableSamplingTable.length() > 0 || (tableSamplingMethod != null && tableSamplingMethod.length() > 0)) {
            if(tableSamplingTable.length() > 0)
                dumpGovernor(writer, AllGovernors.TABLE_SAMPLING_TABLE.getKey(), tableSamplingTable);
           
            dumpGovernor(writer, AllGovernors.TABLE_SAMPLING_METHOD.getKey(), tableSamplingMethod);
            dumpGovernor(writer, AllGovernors.TABLE_SAMPLING_PERCENT.getKey(), tableSamplingPercent);
            dumpGovernor(writer, AllGovernors.TABLE_SAMPLING_SEED.getKey(), tableSamplingSeed);
        }
        if(isStatsQuery)
            dumpGovernor(writer, AllGovernors.IS_STATS_QUERY.getKey(), isStatsQuery);
        if(!datasetModuleType.isEmpty())
            dumpGovernor(writer, AllGovernors.DATASET_MODULE_TYPE.getKey(), datasetModuleType);        
        // ignoreFiltersNotApplicable is a primitive, so Boolean.FALSE is unboxed here and the
        // governor is written only when it is true.
        if(ignoreFiltersNotApplicable != Boolean.FALSE)
            dumpGovernor(writer, AllGovernors.IGNORE_FILTERS_NOT_APPLICABLE.getKey(), ignoreFiltersNotApplicable);
        if(treatEmptyDMRMUN != DMREmptyMUNTreatment.ASNULL)
            dumpGovernor(writer, AllGovernors.TREAT_EMPTY_DMR_MUN.getKey(), treatEmptyDMRMUN);
        if(enablePushdownLevelOOM > 0)
            dumpGovernor(writer, AllGovernors.ENABLE_PUSHDOWN_LEVEL_LARGER_THAN.getKey(), enablePushdownLevelOOM);

        dumpGovernor(writer, AllGovernors.DATA_CACHE_EXPIRY.getKey(), dataCacheExpiry);
        dumpGovernor(writer, AllGovernors.DATA_CACHE_USE_POLICY.getKey(), dataCacheUsePolicy);
		dumpGovernor(writer, AllGovernors.DASHBOARD_CONTEXT.getKey(), dashboardContext);		
		// Writes the raw field, so it shows SERVERDETERMINED until getNestedAggregateHandling has
		// resolved it. The next line does the same for the label behaviour.
		dumpGovernor(writer, AllGovernors.NESTED_AGGREGATE_HANDLING.getKey(), nestedAggregateHandling);
		dumpGovernor(writer, AllGovernors.DATAITEM_LABEL_BEHAVIOUR.getKey(), dataItemLabelBehaviour);
		
        // Identity comparison with Boolean.TRUE works because the setter stores only the Boolean
        // constants. The governor is written only when it is FALSE.
        if (treatRelXTabExtAggrAsListFooter != Boolean.TRUE)
            dumpGovernor(writer, AllGovernors.TREAT_RELATIONAL_XTAB_EXT_AGGR_AS_LIST_FOOTER.getKey(), treatRelXTabExtAggrAsListFooter);
        
        if (fjoMaxKeys != null)
            dumpGovernor(writer, AllGovernors.FJO_MAX_KEYS.getKey(), fjoMaxKeys);
		
		// True only after setInteractive has stored Boolean.TRUE, so the default FALSE is never
		// written.
		if (interactive == Boolean.TRUE)
			dumpGovernor(writer, AllGovernors.INTERACTIVE.getKey(), interactive);

        if(generateSubqueryForCalcs != null)
            dumpGovernor(writer, AllGovernors.GENERATE_SUBQUERY_FOR_CALCS.getKey(), generateSubqueryForCalcs);
        
        if(processNullConsumersAfterJoin != null)
            dumpGovernor(writer, AllGovernors.PROCESS_NULL_CONSUMERS_AFTER_JOIN.getKey(), processNullConsumersAfterJoin);

		if(useVectorizedQueryExecution != null)
			dumpGovernor(writer, AllGovernors.USE_VECTORIZED_QUERY_EXECUTION.getKey(), useVectorizedQueryExecution);
    }
	
	/**
	 * A convenience method to dump an XML representation of a single Governor.
	 * @param writer An XML writer to report to.
	 * @param governorKey The key identifier of the governor (name).
	 * @param governorValue The value of the governor to be written.
	 */
	private void dumpGovernor(XMLWriter writer, String governorKey, Object governorValue)
	{
		// Writes one element named after the key with a value attribute. A null value, or one
		// whose toString is empty such as reportMeasure "", writes nothing.
		String strValue;
		if(governorValue != null)
		{
			strValue = governorValue.toString();
			if (strValue != null && !strValue.equals(""))
			{
				writer.beginElement(governorKey, -1);
				writer.attribute(VALUE, strValue);
				writer.endElement();
			}
		}
	}

	@Override
	public String toString()
	{
		// Appends key:value pairs separated by commas in a fixed order, for example
		// Governors(autoSort:MINIMAL,avoidZeroDiv:true,...). The same skip rules for null and
		// empty values apply as in the XML dump.
		StringBuilder governors = new StringBuilder(STRING_GOVERNORS);
		governors.append(OPEN_PARENTHESIS);
		// dump all of the Governors explicitly.
		governorToString(governors, AllGovernors.AUTOSORT.getKey(), autoSort);
		governorToString(governors, AllGovernors.AVOID_ZERODIV.getKey(), avoidDivByZero);
		governorToString(governors, AllGovernors.CATBYMEASUREDIMQI.getKey(), catByMeasureDimQi);
		governorToString(governors, AllGovernors.CROSS_PRODUCT_ALLOWED.getKey(), crossProdAllowed);
		governorToString(governors, AllGovernors.DESIGN_MODE.getKey(), designMode);
        governorToString(governors, AllGovernors.DATASET_MODE.getKey(), datasetMode);
		governorToString(governors, AllGovernors.DYNAMICDIMINFO.getKey(), dynamicDimInfo);
		governorToString(governors, AllGovernors.EXECUTION_METHOD.getKey(), executionMethod);
		governorToString(governors, AllGovernors.EXECUTION_OPTIMIZATION.getKey(), executionOptimization);
		governorToString(governors, AllGovernors.LOCAL_CACHE.getKey(), localCache);
		governorToString(governors, AllGovernors.SUPPRESS_DUPLICATE_MEASURE_VALUES.getKey(), suppressDuplicateMeasureValues);
		governorToString(governors, AllGovernors.MAX_QUERY_EXECUTION_TIME.getKey(), XQEIntegerPool.getInteger(maxQueryExecTime));
		governorToString(governors, AllGovernors.MAX_ROWS_RETRIEVED.getKey(), XQEIntegerPool.getInteger(maxRowsRetrieved));
		governorToString(governors, AllGovernors.MAX_TABLES_PER_QUERY.getKey(), XQEIntegerPool.getInteger(maxTablesPerQuery));
		governorToString(governors, AllGovernors.MAX_TEXT_BLOB_CHARACTERS.getKey(), XQEIntegerPool.getInteger(maxTextBlobChars));
		governorToString(governors, AllGovernors.MAX_TABLE_NAME_LENGTH.getKey(), XQEIntegerPool.getInteger(maxTableNameLength));
		governorToString(governors, AllGovernors.MEASURE_REFINER.getKey(), measureRefiner);
		governorToString(governors, AllGovernors.NO_DATA_MODE.getKey(), noDataMode);
		governorToString(governors, AllGovernors.OUTERJOIN_ALLOWED.getKey(), outerJoinAllowed);
		governorToString(governors, AllGovernors.PROCESSALLMODEL.getKey(), processAllModel);
		governorToString(governors, AllGovernors.QUERY_INTENT.getKey(), queryIntent);
		governorToString(governors, AllGovernors.QUERY_PROCESSING.getKey(), queryProcessing);
		governorToString(governors, AllGovernors.REPORT_MEASURE.getKey(), reportMeasure);
		governorToString(governors, AllGovernors.ROLLUP_PROCESSING.getKey(), rollupProcessing);
		governorToString(governors, AllGovernors.SHORTCUTPROCESSING.getKey(), shortcutProcessing);
		governorToString(governors, AllGovernors.SQLGENERATIONDETATTR.getKey(), sqlGenerationDetAttr);
		governorToString(governors, AllGovernors.SQLGENERATIONLEVATTR.getKey(), sqlGenerationLevAttr);
		governorToString(governors, AllGovernors.SQLJOINSYNTAX.getKey(), sqlJoinSyntax);
		governorToString(governors, AllGovernors.SUPPRESS.getKey(), suppress);
		governorToString(governors, AllGovernors.USE_FOR_PARAMETER_INFO.getKey(), useForParameterInfo);
		governorToString(governors, AllGovernors.USE_METADATA_CALLBACK.getKey(), mdCallback);
		governorToString(governors, AllGovernors.USE_SQL_PARAMETERS.getKey(), useSQLParameters);
		governorToString(governors, AllGovernors.SUPPRESS_DUPLICATE_MEASURE_VALUES.getKey(), suppressDuplicateMeasureValues); 
		governorToString(governors, AllGovernors.USE_SQL_WITH_CLAUSE.getKey(), sqlWithClause);
		governorToString(governors, AllGovernors.USE_V4_INTERPRETATION.getKey(), useV4Interpretation);
		governorToString(governors, AllGovernors.USE_SAP_MUN_AS_BUSINESS_KEY.getKey(), useSAPMUNAsBusinessKey);
		governorToString(governors, AllGovernors.USE_AGGREGATE_CACHE.getKey(), useAggregateCache);
		governorToString(governors, AllGovernors.EXACT_NUMERIC_DIVISION.getKey(), exactNumericDivision);
		governorToString(governors, AllGovernors.GROUPBY_OPTIMIZATION.getKey(), groupByOptimization);		
		governorToString(governors, AllGovernors.CACHE_POLICY_MODEL_SECURITY.getKey(), cachePolicyModelSecurity);
		governorToString(governors, AllGovernors.CACHE_POLICY_DB_ACCESS.getKey(), cachePolicyDBAccess);		
		governorToString(governors, AllGovernors.CACHE_POLICY_CONNECTION_COMMAND_BLOCKS.getKey(), cachePolicyConnectionCommandBlocks);
		governorToString(governors, AllGovernors.NATIVE_SQL_IN_CTE.getKey(), nativeSQLInCTE);
		governorToString(governors, AllGovernors.SUPPRESS_MESSAGES.getKey(), suppressMessages);
		if(Double.compare(maxOrderOfMagnitudeMDXResult, 0) > 0)
		    governorToString(governors, AllGovernors.MAX_OOM_MDX_RESULT.getKey(), maxOrderOfMagnitudeMDXResult);
		if (sqlWindowFunctionGeneration != SQLWindowFunctionGeneration.PARTITION_BY)
		    governorToString(governors, AllGovernors.SQLWINDOWFUNCTION_GENERATION.getKey(), sqlWindowFunctionGeneration);
		if( summaryQueryJoinOperator != JoinOperator.IS_NOT_DISTINCT_FROM)
	        governorToString(governors, AllGovernors.SUMMARYQUERY_JOIN_OPERATOR.getKey(), summaryQueryJoinOperator);
		if (multiFactJoinOperator != JoinOperator.IS_NOT_DISTINCT_FROM)
	        governorToString(governors, AllGovernors.MULTIFACT_JOIN_OPERATOR.getKey(), multiFactJoinOperator);
		// Unlike dumpAllGovernors, the sampling group here is written only when a table name is
		// set. A method without a table is left out.
		if(tableSamplingTable.length() > 0) {
			governorToString(governors, AllGovernors.TABLE_SAMPLING_TABLE.getKey(), tableSamplingTable);
			governorToString(governors, AllGovernors.TABLE_SAMPLING_METHOD.getKey(), tableSamplingMethod);
			governorToString(governors, AllGovernors.TABLE_SAMPLING_PERCENT.getKey(), tableSamplingPercent);
			governorToString(governors, AllGovernors.TABLE_SAMPLING_SEED.getKey(), tableSamplingSeed);
		}
		if(isStatsQuery)
			governorToString(governors, AllGovernors.IS_STATS_QUERY.getKey(), isStatsQuery);
		if(!datasetModuleType.isEmpty())
            governorToString(governors, AllGovernors.DATASET_MODULE_TYPE.getKey(), datasetModuleType);
        if(ignoreFiltersNotApplicable != Boolean.FALSE)
			governorToString(governors, AllGovernors.IGNORE_FILTERS_NOT_APPLICABLE.getKey(), ignoreFiltersNotApplicable);
		if(treatEmptyDMRMUN != DMREmptyMUNTreatment.ASNULL)
			governorToString(governors, AllGovernors.TREAT_EMPTY_DMR_MUN.getKey(), treatEmptyDMRMUN);
        if(enablePushdownLevelOOM > 0)
			governorToString(governors, AllGovernors.ENABLE_PUSHDOWN_LEVEL_LARGER_THAN.getKey(), enablePushdownLevelOOM);
        if (treatRelXTabExtAggrAsListFooter != Boolean.TRUE)
			governorToString(governors, AllGovernors.TREAT_RELATIONAL_XTAB_EXT_AGGR_AS_LIST_FOOTER.getKey(),
					treatRelXTabExtAggrAsListFooter);
		if (fjoMaxKeys != null)
			governorToString(governors, AllGovernors.FJO_MAX_KEYS.getKey(), fjoMaxKeys);
		if (interactive == Boolean.TRUE)
			governorToString(governors, AllGovernors.INTERACTIVE.getKey(), interactive);
		if(generateSubqueryForCalcs != null)
			governorToString(governors, AllGovernors.GENERATE_SUBQUERY_FOR_CALCS.getKey(), generateSubqueryForCalcs);
        if(processNullConsumersAfterJoin != null)
            governorToString(governors, AllGovernors.PROCESS_NULL_CONSUMERS_AFTER_JOIN.getKey(), processNullConsumersAfterJoin);
		if(useVectorizedQueryExecution != null)
			governorToString(governors, AllGovernors.USE_VECTORIZED_QUERY_EXECUTION.getKey(), useVectorizedQueryExecution);
		// Closes the list. If no governor produced text, the result is "Governors()".
		governors.append(CLOSE_PARENTHESIS);
		return governors.toString();
	}
	
	/**
	 * Appends one key:value pair, with a comma before it unless the buffer still holds only
	 * "Governors(". Null and empty values are skipped entirely, separator included.
	 */
	private void governorToString(StringBuilder strBuff, String governorKey, Object governorValue)
	{
		String strValue = null;
		if(governorValue != null)
		{
			strValue = governorValue.toString();
			if (strValue != null && !strValue.equals(""))
			{
				// Converting the whole buffer on each call is how the first pair is told apart
				// from later ones. The first pair gets no leading comma.
				if (!strBuff.toString().equals("Governors("))
					strBuff.append(STRING_COMMA);
				strBuff.append(governorKey);
				strBuff.append(STRING_COLON);
				strBuff.append(strValue);
			}
		}
	}

	/**
	 * Declared here rather than with the other fields, but still copied by copy and written by the
	 * dump.
	 */
	private String burstKeyList;

	public CursorMode getCursorMode() 
	{		
		return cursorMode;
	}

	public String getBurstKeyList()
	{
		return burstKeyList;
	}
	
	/**
	 * Private, so the key list is set only while loadGovernors reads the model. The text is stored
	 * as given, without splitting.
	 */
	private void setBurstKeyList (String keyList)
	{
		burstKeyList = keyList;
	}
	
	public String getBurstMasterQueryName()
	{
		return burstMasterQueryName;
	}
	
	public void setBurstMasterQueryName(String queryName)
	{
		this.burstMasterQueryName = queryName;
	}
	
    // unknown values leave the setting unchanged
    public void setNativeSQLInCTE(String value) {
        // A null value throws NullPointerException at toUpperCase. Recognized names are matched in
        // any case.
        String upperValue = value.toUpperCase();
        if(NativeSQLInCTE.AUTOMATIC.toString().equals(upperValue))
            nativeSQLInCTE = NativeSQLInCTE.AUTOMATIC;
        else if(NativeSQLInCTE.KEEP.toString().equals(upperValue))
            nativeSQLInCTE = NativeSQLInCTE.KEEP;
        else if(NativeSQLInCTE.DT.toString().equals(upperValue))
            nativeSQLInCTE = NativeSQLInCTE.DT;
        else if(NativeSQLInCTE.PT.toString().equals(upperValue))
            nativeSQLInCTE = NativeSQLInCTE.PT;
    }
    
    public NativeSQLInCTE getNativeSQLInCTE() {
        return nativeSQLInCTE;
    }
 
    // default is null
    public void setSuppressMessages(String value) {
        // Splits on the two-character separator ";;". For example, "A;;B" gives ["A","B"], and
        // text without the separator gives a one-element array.
        this.suppressMessages = value.split(";;");
    }

    public String[] getSuppressMessages() {
        return this.suppressMessages;
    }

    /**
     * Null is ignored, and text that fails to parse leaves the earlier value. A negative or zero
     * result is stored but never written out.
     */
    public void setMaxOrderOfMagnitudeMDXResult(String value) {
        if(value != null){
            try {
                this.maxOrderOfMagnitudeMDXResult = Double.parseDouble(value);
            }
            catch(NumberFormatException nfe)
            {
            }
        }
    }

    public double getMaxOrderOfMagnitudeMDXResult() {
        return this.maxOrderOfMagnitudeMDXResult;
    }
    
	/**
	 * Unlike most setters, the match is case-sensitive and unrecognized text changes nothing. For
	 * example, "1" or "GROUPBY" selects GROUPBY, while "groupby" keeps the current value.
	 */
	public void setSQLWindowFunctionGeneration (String value)   {
		if (value.equals(ZERO) || value.equals(SQLWindowFunctionGeneration.PARTITION_BY.toString()))
		{
			sqlWindowFunctionGeneration = SQLWindowFunctionGeneration.PARTITION_BY;
		}
		else if (value.equals(ONE) || value.equals(SQLWindowFunctionGeneration.GROUPBY.toString()))
		{
			sqlWindowFunctionGeneration = SQLWindowFunctionGeneration.GROUPBY;
		}
	}
	
	public SQLWindowFunctionGeneration getWindowFunctionGeneration()  {
		return sqlWindowFunctionGeneration;
	}

    /**
     * Case-sensitive: "0", "1" and "2" or the exact constant names are accepted. Anything else
     * leaves the operator unchanged.
     */
    public void setSummaryQueryJoinOperator (String value)   {
        if (value.equals(ZERO) || value.equals(JoinOperator.IS_NOT_DISTINCT_FROM.toString())) {
            summaryQueryJoinOperator = JoinOperator.IS_NOT_DISTINCT_FROM;
        }
        else if (value.equals(ONE) || value.equals(JoinOperator.EQUAL.toString())) {
            summaryQueryJoinOperator = JoinOperator.EQUAL;
        }
        else if (value.equals(TWO) || value.equals(JoinOperator.EQUAL_ALL_NOTNULL.toString())) {
            summaryQueryJoinOperator = JoinOperator.EQUAL_ALL_NOTNULL;
        }
    }
    
    public JoinOperator getSummaryQueryJoinOperator()  {
        return summaryQueryJoinOperator;
    }

	/**
	 * Same rules as setSummaryQueryJoinOperator, applied to the multi-fact join operator.
	 */
	public void setMultiFactJoinOperator(String value) {
		if(value.equals(ZERO) || value.equals(JoinOperator.IS_NOT_DISTINCT_FROM.toString())) {
			multiFactJoinOperator = JoinOperator.IS_NOT_DISTINCT_FROM;
		}
		else if(value.equals(ONE) || value.equals(JoinOperator.EQUAL.toString())) {
			multiFactJoinOperator = JoinOperator.EQUAL;
		}
		else if(value.equals(TWO) || value.equals(JoinOperator.EQUAL_ALL_NOTNULL.toString())) {
			multiFactJoinOperator = JoinOperator.EQUAL_ALL_NOTNULL;
		}
	}

	public JoinOperator getMultiFactJoinOperator() {
		return multiFactJoinOperator;
	}

    /**
     * For example, "always" gives ALWAYS and "CUBEREUSEDISABLED" gives CUBE_REUSE_DISABLED. A null
     * value throws at the first equalsIgnoreCase call.
     */
    public void setDMRMembersUseRelationalCache(String value)   {
        if (value.equalsIgnoreCase(DMRUseRelationalCache.NEVER.toString())) {
            dmrMembersUseRelationalCache = DMRUseRelationalCache.NEVER;
        }
        else if (value.equalsIgnoreCase(DMRUseRelationalCache.ALWAYS.toString())) {
            dmrMembersUseRelationalCache = DMRUseRelationalCache.ALWAYS;
        }
        else if (value.equalsIgnoreCase(DMRUseRelationalCache.CUBE_REUSE_DISABLED.getValue().toString())) {
            dmrMembersUseRelationalCache = DMRUseRelationalCache.CUBE_REUSE_DISABLED;
        }
        else
        {
            dmrMembersUseRelationalCache = DMRUseRelationalCache.NEVER;
        }
    }
    
    public DMRUseRelationalCache getDMRMembersUseRelationalCache()  {
        return dmrMembersUseRelationalCache;
    }
    
    /**
     * Identical matching to setDMRMembersUseRelationalCache, but it writes the cells field.
     */
    public void setDMRCellsUseRelationalCache(String value)   {
        if (value.equalsIgnoreCase(DMRUseRelationalCache.NEVER.toString())) {
            dmrCellsUseRelationalCache = DMRUseRelationalCache.NEVER;
        }
        else if (value.equalsIgnoreCase(DMRUseRelationalCache.ALWAYS.toString())) {
            dmrCellsUseRelationalCache = DMRUseRelationalCache.ALWAYS;
        }
        else if (value.equalsIgnoreCase(DMRUseRelationalCache.CUBE_REUSE_DISABLED.getValue().toString())) {
            dmrCellsUseRelationalCache = DMRUseRelationalCache.CUBE_REUSE_DISABLED;
        }
        else
        {
            dmrCellsUseRelationalCache = DMRUseRelationalCache.NEVER;
        }
    }
    
    public DMRUseRelationalCache getDMRCellsUseRelationalCache()  {
        return dmrCellsUseRelationalCache;
    }

    /**
     * "never" and "always" match the constant names and "uselocalcache" matches the value text.
     * Other text gives NEVER.
     */
    public void setFJOUseRelationalCache(String value)   {
        if (value.equalsIgnoreCase(FJOUseRelationalCache.NEVER.toString())) {
            fjoUseRelationalCache = FJOUseRelationalCache.NEVER;
        }
        else if (value.equalsIgnoreCase(FJOUseRelationalCache.ALWAYS.toString())) {
            fjoUseRelationalCache = FJOUseRelationalCache.ALWAYS;
        }
        else if (value.equalsIgnoreCase(FJOUseRelationalCache.USE_LOCAL_CACHE.getValue().toString())) {
            fjoUseRelationalCache = FJOUseRelationalCache.USE_LOCAL_CACHE;
        }
        else
        {
            fjoUseRelationalCache = FJOUseRelationalCache.NEVER;
        }
    }
    
    public FJOUseRelationalCache getFJOUseRelationalCache()  {
        return fjoUseRelationalCache;
    }

    /**
     * The names are matched ignoring case. Unrecognized text gives SERIALLY.
     */
    public void setDMRPreloadCellsExecutionMode(String value)   {
        if (value.equalsIgnoreCase(DMRPreloadCellsExecutionMode.SERIALLY.toString())) {
            dmrPreloadCellsExecutionMode = DMRPreloadCellsExecutionMode.SERIALLY;
        }
        else if (value.equalsIgnoreCase(DMRPreloadCellsExecutionMode.CONCURRENTLY.toString())) {
            dmrPreloadCellsExecutionMode = DMRPreloadCellsExecutionMode.CONCURRENTLY;
        }
        else
        {
            dmrPreloadCellsExecutionMode = DMRPreloadCellsExecutionMode.SERIALLY;
        }
    }
    
    public DMRPreloadCellsExecutionMode getDMRPreloadCellsExecutionMode()  {
        return dmrPreloadCellsExecutionMode;
    }
    
    /**
     * Folding stays on unless the text is "false", "disabled" or "0".
     */
    public void setConstantFolding(String value)   {
        String valueUpper = value.toUpperCase();
        if (valueUpper.equals(FALSE) || valueUpper.equals(DISABLED) || valueUpper.equals(ZERO))
        {
            constantFolding = Boolean.FALSE;
        }
        else
        {
            constantFolding = Boolean.TRUE;
        }
    }
    
    public Boolean getConstantFolding() {
        return constantFolding;
    }

    public Boolean getTreatRelXTabExtAggrAsListFooter() {
        return treatRelXTabExtAggrAsListFooter;
    }
    
    /**
     * On unless the text is one of the three off words. A stored FALSE is the only value the dump
     * writes.
     */
    public void setTreatRelXTabExtAggrAsListFooter(String value)   {
        String valueUpper = value.toUpperCase();
        if (valueUpper.equals(FALSE) || valueUpper.equals(DISABLED) || valueUpper.equals(ZERO))
        {
            treatRelXTabExtAggrAsListFooter = Boolean.FALSE;
        }
        else
        {
            treatRelXTabExtAggrAsListFooter = Boolean.TRUE;
        }
    }

	/**
	 * Returns FALSE unless setInteractive has been called, since the constructor sets the field
	 * and nothing resets it.
	 */
	public Boolean isInteractive()
	{
		return interactive;
	}

	/**
	 * No reverse setter exists, so once on, interactive mode stays on for this instance and any
	 * later copies.
	 */
	public void setInteractive()
	{
		interactive = Boolean.TRUE;
	}
 }
