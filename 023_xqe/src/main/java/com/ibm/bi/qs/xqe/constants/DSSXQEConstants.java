package com.ibm.bi.qs.xqe.constants;

/**
 * Holds constants related to DSS (Data Set Service)
 */
public class DSSXQEConstants {

    public final static String QS_QUERY_PLANNING_TRACE = "qsQueryPlanningTrace";

    public static final String QS_QUERY_EXECUTION_TRACE = "qsQueryExecutionTrace";

    // Server Configuration XPath
    public static final String DASHBOARD_DSS_LOCAL_CACHE = "Dashboard.dssLocalCache";
    /**
     * XPath into the server configuration; the bracketed part selects the enabled attribute of the
     * local cache element.
     */
    public static final String DSS_XQE_LOCAL_CACHE = "queryExecution.dataSetServiceLocalCache[@enabled]";

}
