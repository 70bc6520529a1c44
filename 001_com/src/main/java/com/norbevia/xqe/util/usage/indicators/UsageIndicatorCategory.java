/*
 * Fixed set of usage indicator categories, each constant bound to a lowercase camel-case string
 * that its constructor stores and getName returns.
 */
package com.norbevia.xqe.util.usage.indicators;

/**
 * Groups of usage indicators; the name is the category's name in the usage data files.
 */
public enum UsageIndicatorCategory
{
    XQE_SUMMARY("xqeSummary"),
    REPORT("report"),
    ENVIRONMENT("environment"),
    RESOURCES("resources"),
    ERROR("error"),
    WARNING("warning"),
    DATA_SOURCE_TYPE("dataSourceType"),
    JDBC("jdbc"),
    JDBC_CONNECTIONS_ESTABLISHED("jdbcConnectionsEstablished"),
    JDBC_CONNECT_TIME("jdbcConnectTime"),
    PLAN_TIME("planTime"),
    EXECUTE_TIME("executeTime"),
    PLANCACHE("planCache"),
    RESULT_SET_CACHE("resultSetCache"),
    JOINFILTERCACHE("joinFilterCache"),
    CACHED_QUERIES_CREATED("cachedQueriesCreated"),
    CACHED_QUERIES_REUSED("cachedQueriesReused"),
    REUSED_QUERY_CACHE_HITS("reusedQueryCacheHits"),
    REUSED_QUERY_CACHE_MISSES("reusedQueryCacheMisses"),
    TRANSFORMATION("transformation"),
    REPORTS_PER_TRANSFORMATION("reportsPerTransformation"),
    TRANSFORMATION_PASS_TIME("transformationPassTime"),
    TRANSFORMATION_FAIL_TIME("transformationFailTime"),
    TRANSFORMATION_APPLY_TIME("transformationApplyTime"),
    LIBRARY_PASS_TIME("libraryPassTime"),
    LIBRARY_FAIL_TIME("libraryFailTime"),
    COMPONENT_EXECUTION_TIME("componentExecutionTime"),
    COMPONENT_METHODS("componentMethods"),
    DMRPREPLAN("dmrPrePlan"),
    DMRCONCURRENTPRELOAD("dmrConcurrentPreload"),
    UDGRAPHBUILDCOUNT("udGraphBuildCount"),
    UDGRAPHBUILDTIME("udGraphBuildTime"),
    UDGRAPHNODESCOUNT("udGraphNodesCount"),
    UDGRAPHEDGESCOUNT("udGraphEdgesCount"),
    UDGRAPHGETSHORTESTPATHCOUNT("udGraphGetShortestPathCount"),
    /**
     * The enum itself does not check that these strings differ from one another, so a new constant
     * should be given a string no other constant uses.
     */
    UDGRAPHGETSHORTESTPATHTIME("udGraphGetShortestPathTime");

    /**
     * This field is separate from the constant's Java name, which Enum.name() still returns in
     * upper case.
     */
    private final String name;

    private UsageIndicatorCategory(String name)
    {
        this.name = name;
    }

    /**
     * Returns the string given to the constructor: for JDBC_CONNECT_TIME it gives
     * "jdbcConnectTime", while name() would give "JDBC_CONNECT_TIME".
     */
    public String getName()
    {
        return name;
    }
}
