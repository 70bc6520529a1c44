package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.admin;

import java.util.Properties;

public final class ROLAPConfigurationDefaultProperties
{    
    /**
     * The number of threads to use for validation activities ("qsMaxValidationThreads")
     */
    public static final String  MAX_VALIDATION_THREADS                              = "qsMaxValidationThreads";
    /**
     * Evaluated once at class load, so the default scales with the cores seen then; on a 4-core
     * host it is 8 threads.
     */
    public static final int     DEFAULT_MAX_VALIDATION_THREADS                      = 2 * Runtime.getRuntime().availableProcessors();
    
    /**
     * This is the number of queries that will be analysed by the aggregate
     * advisor ("qsAdvisorMaxNumberWorkloadQueriesConsidered")
     */
    public static final String  ADVISOR_MAX_WORKLOAD_QUERIES                        = "qsAdvisorMaxNumberWorkloadQueriesConsidered";
    public static final int     DEFAULT_ADVISOR_MAX_WORKLOAD_QUERIES                = 100;
    
    /**
     * This is the maximum number of aggregates that the aggregate advisor will
     * recommend for a group in memory ("qsAdvisorMaxNumberInMemoryAggregates")
     */
    public static final String  ADVISOR_MAX_MEM_AGGREGATES                          = "qsAdvisorMaxNumberInMemoryAggregates";
    public static final int     DEFAULT_ADVISOR_MAX_MEM_AGGREGATES                  = 50;
    
    /**
     * This is the maximum number of aggregates that the aggregate advisor will
     * recommend for a group in the Database ("qsAdvisorMaxNumberInDBAggregates")
     */
    public static final String  ADVISOR_MAX_DB_AGGREGATES                           = "qsAdvisorMaxNumberInDBAggregates";
    public static final int     DEFAULT_ADVISOR_MAX_DB_AGGREGATES                   = 25;
    
    /**
     * Flag indicating whether to run advisor with test features enabled or not ("qsAdvisorEnableTestFeatures")
     */
    public static final String  ADVISOR_ENABLE_TEST_FEATURES                        = "qsAdvisorEnableTestFeatures";
    public static final boolean DEFAULT_ADVISOR_ENABLE_TEST_FEATURES                = false;
    
    /**
     * Flag indicating whether to consolidate additional AA recommendations("qsAdvisorConsolidateAggregatesMore")
     */
    public static final String  ADVISOR_CONSOLIDATE_AGGREGATES                      = "qsAdvisorConsolidateAggregatesMore";
    public static final boolean DEFAULT_ADVISOR_CONSOLIDATE_AGGREGATES              = false;
    
    /**
     * This flag allows one to be able to decide whether to run aggregate advisor
     * for non-additive measures ("qsAdvisorExcludeNonAdditiveMeasures")
     */
    public static final String  ADVISOR_EXCLUDE_NON_ADDITIVE_MEASURES               = "qsAdvisorExcludeNonAdditiveMeasures";
    public static final boolean DEFAULT_ADVISOR_EXCLUDE_NON_ADDITIVE_MEASURES       = false;
    
    /**
     * This flag allows one to decide whether to run priming query upon refresh
     * data cache ("qsEnablePrimingQuery")
     */
    public static final String  PRIMING_QUERY                                       = "qsEnablePrimingQuery";
    public static final boolean DEFAULT_ENABLE_PRIMING_QUERY                        = false;
    
    /**
     * This value indicates the threshold percentage for a levelPair (which is
     * usually a (parent, child) pair) cell count against a parsed (HSAS) in-memory
     * aggregate cell count that will trigger priming query for the parent level
     * of such pair. The value of 0 indicates no priming ("qsPrimingQueryThreshold")
     */
    public static final String  PRIMING_QUERY_THRESHOLD                             = "qsPrimingQueryThreshold";
    public static final int     DEFAULT_PRIMING_QUERY_THRESHOLD                     = 0;
    
    /**
     * Timeout used by aggregate advisor session ("qsAdvisorSessionTimeoutInMs")
     */
    public static final String  ADVISOR_SESSION_TIMEOUT_IN_MS 						= "qsAdvisorSessionTimeoutInMs";
    /**
     * 5 * 1000 ms gives 5000 ms, that is five seconds.
     */
    public static final long    DEFAULT_ADVISOR_SESSION_TIMEOUT_IN_MS 				= 5 * 1000; //5sec
    
    /**
     * Start time of the automatic aggregate optimization task ("qsAutomaticAggregateOptimizationStartTime")
     */
    public static final String  AUTOMATIC_AGGREGATE_OPTIMIZATION_START_TIME 		= "qsAutomaticAggregateOptimizationStartTime";
    /**
     * An empty start time is the default, so code reading this key must handle a value with no
     * characters.
     */
    public static final String  DEFAULT_AUTOMATIC_AGGREGATE_OPTIMIZATION_START_TIME = "";
	
    /**
     * Key for how many cube tasks the automatic aggregate optimization may run at once; the
     * default allows one at a time.
     */
    public static final String  AUTOMATIC_AGGREGATE_OPTIMIZATION_MAX_CONCURRENT_CUBE_TASKS = "qsAutomaticAggregateOptimizationMaxConcurrentCubeTasks";
    public static final int     DEFAULT_AUTOMATIC_AGGREGATE_OPTIMIZATION_MAX_CONCURRENT_CUBE_TASKS = 1;
    
    /**
     * Max number of cells along the leaf member count product axes that an aggregate can contain in order to not 
     * have to validate in-memory aggregates before consolidation, done by advisor  ("qsAdvisorMaxNumberOfInMemoryAggregateCells")
     */
    public static final String  ADVISOR_MAX_NUMBER_OF_IN_MEMORY_AGGREGATE_CELLS 	= "qsAdvisorMaxNumberOfInMemoryAggregateCells";
    /**
     * Held as a long; 300,000,000 cells, for example a 20,000 by 15,000 leaf member product, fits
     * the limit exactly.
     */
    public static final long    DEFAULT_ADVISOR_MAX_NUMBER_OF_IN_MEMORY_AGGREGATE_CELLS 				= 300000000L; //300Mil
                                                                               
    /**
     * Number of unique members that are to be stored per hierarchy in-memory
     * for security ("qsSecurityMaxCachedMembers")
     */
    public static final String  SECURITY_MAX_CACHED_MEMBERS                         = "qsSecurityMaxCachedMembers";
    /**
     * Counts unique members per hierarchy, so the total across all hierarchies may be larger.
     */
    public static final int     DEFAULT_SECURITY_MAX_CACHED_MEMBERS                 = 1000000; // 1M
    
    /**
     * Delay (in seconds) applied to the startup of a cube at recovery time ("qsCubeStartDelayOnRecovery")
     */
    public static final String  CUBE_START_DELAY_ON_RECOVERY    = "qsCubeStartDelayOnRecovery";
    /**
     * In seconds, so 300 is five minutes; it must stay within the minimum and maximum bounds
     * declared below.
     */
    public static final int     DEFAULT_CUBE_START_DELAY_ON_RECOVERY =  300; // 5 minutes

    // Virtual Cube Merging behaviour relative to non-existent values
    // for measures
    public static final String  VC_MERGE_NON_EXISTENT_MEASURES_AS_ERRORS            = "qsVirtualCubeMergeNonExistentValuesAsErrors";
    public static final boolean DEFAULT_VC_MERGE_NON_EXISTENT_MEASURES_AS_ERRORS    = false;

    /**
     * Allow rollup of secured hierarchies
     */
    public static final String  ALLOW_SECURED_HIERARCHY_MEMBER_ROLLUP                         = "qsAllowSecuredHierarchyMemberRollup";
    public static final boolean DEFAULT_ALLOW_SECURED_HIERARCHY_MEMBER_ROLLUP                 = false;
    
    /**
     * Return the LUN for a calculated member's parent as calculated member LUN
     */
    public static final String  RETURN_CALCULATED_MEMBER_LUN                        = "qsReturnCalculatedMemberLUN";
    public static final boolean DEFAULT_RETURN_CALCULATED_MEMBER_LUN                = false;

    /**
     * Check for multi-level hierarchy in aggregate set
     */
    public static final String  DETERMINE_MULTILEVELS_IN_AGGR_SET                   = "qsDetermineMultiLevelsInAggregateSet";
    public static final boolean DEFAULT_DETERMINE_MULTILEVELS_IN_AGGR_SET           = true;  
    
    /**
     * Allow the addition of PeriodsToDate for members that are the last child of their parent
     */
    public static final String  ENABLE_ADD_PERIOD_TO_DATE_LAST_CHILD                = "qsEnableAddPeriodToDateLastChild";
    public static final boolean DEFAULT_ENABLE_ADD_PERIOD_TO_DATE_LAST_CHILD        = true;  

    /**
     * Enable Aggregation Rules (Last, First) for Virtual Cube measures
     */
    public static final String  VC_ENABLE_FIRSTLAST_AGGREGATE_RULES                 = "qsEnableAggregationRulesVirtualCube";
    public static final boolean DEFAULT_VC_ENABLE_FIRSTLAST_AGGREGATE_RULES         = true;

    /**
     * Bounds for the recovery start delay in seconds: 0 means no delay and 3600 is one hour.
     */
    public static final int    MIN_CUBE_START_DELAY_ON_RECOVERY    =    0; // 0 seconds
    public static final int    MAX_CUBE_START_DELAY_ON_RECOVERY    = 3600; // 1 hour
    
    /**
     * Separators used to build the single-line settings summary in logAdvancedSettings.
     */
    public static final String COMMA = ",";
    public static final String EQUALS = "=";
    
    /**
     * Builds a one-line "key=value," summary of the configured values in a fixed key order. A key
     * missing from props prints as "null", not as its default. The priming query, priming
     * threshold, security cache and virtual cube first/last rule keys are not included.
     */
    public static String logAdvancedSettings(Properties props) {
        StringBuilder s = new StringBuilder();
        
        s.append("Configured ROLAP advanced settings values: ");
        
        s.append(MAX_VALIDATION_THREADS + EQUALS + props.getProperty(MAX_VALIDATION_THREADS) + COMMA);
        s.append(ADVISOR_MAX_WORKLOAD_QUERIES + EQUALS + props.getProperty(ADVISOR_MAX_WORKLOAD_QUERIES)  + COMMA);
        s.append(ADVISOR_MAX_MEM_AGGREGATES + EQUALS + props.getProperty(ADVISOR_MAX_MEM_AGGREGATES)  + COMMA);
        s.append(ADVISOR_MAX_DB_AGGREGATES + EQUALS + props.getProperty(ADVISOR_MAX_DB_AGGREGATES)  + COMMA);
        s.append(ADVISOR_ENABLE_TEST_FEATURES + EQUALS + props.getProperty(ADVISOR_ENABLE_TEST_FEATURES)  + COMMA);
        s.append(ADVISOR_CONSOLIDATE_AGGREGATES + EQUALS + props.getProperty(ADVISOR_CONSOLIDATE_AGGREGATES)  + COMMA);
        s.append(ADVISOR_EXCLUDE_NON_ADDITIVE_MEASURES + EQUALS + props.getProperty(ADVISOR_EXCLUDE_NON_ADDITIVE_MEASURES) + COMMA);
        s.append(ADVISOR_SESSION_TIMEOUT_IN_MS + EQUALS + props.getProperty(ADVISOR_SESSION_TIMEOUT_IN_MS) + COMMA);
        s.append(AUTOMATIC_AGGREGATE_OPTIMIZATION_START_TIME + EQUALS + props.getProperty(AUTOMATIC_AGGREGATE_OPTIMIZATION_START_TIME) + COMMA);
        s.append(AUTOMATIC_AGGREGATE_OPTIMIZATION_MAX_CONCURRENT_CUBE_TASKS + EQUALS + props.getProperty(AUTOMATIC_AGGREGATE_OPTIMIZATION_MAX_CONCURRENT_CUBE_TASKS) + COMMA);
        s.append(ADVISOR_MAX_NUMBER_OF_IN_MEMORY_AGGREGATE_CELLS + EQUALS + props.getProperty(ADVISOR_MAX_NUMBER_OF_IN_MEMORY_AGGREGATE_CELLS) + COMMA);
        s.append(CUBE_START_DELAY_ON_RECOVERY + EQUALS +  props.getProperty(CUBE_START_DELAY_ON_RECOVERY) + COMMA);
        s.append(VC_MERGE_NON_EXISTENT_MEASURES_AS_ERRORS + EQUALS + props.getProperty(VC_MERGE_NON_EXISTENT_MEASURES_AS_ERRORS) + COMMA);
        s.append(ALLOW_SECURED_HIERARCHY_MEMBER_ROLLUP + EQUALS + props.getProperty(ALLOW_SECURED_HIERARCHY_MEMBER_ROLLUP) + COMMA);
        s.append(RETURN_CALCULATED_MEMBER_LUN + EQUALS + props.getProperty(RETURN_CALCULATED_MEMBER_LUN) + COMMA);
        s.append(DETERMINE_MULTILEVELS_IN_AGGR_SET + EQUALS + props.getProperty(DETERMINE_MULTILEVELS_IN_AGGR_SET) + COMMA);
        // Last entry has no trailing comma, so any key appended after it must add one here.
        s.append(ENABLE_ADD_PERIOD_TO_DATE_LAST_CHILD + EQUALS + props.getProperty(ENABLE_ADD_PERIOD_TO_DATE_LAST_CHILD));
        
        return s.toString();
    }
}
