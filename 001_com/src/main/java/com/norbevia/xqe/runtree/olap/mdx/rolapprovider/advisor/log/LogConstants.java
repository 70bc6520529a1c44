package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

/**
 * The report date pattern resolves to "yyyy-MM-dd'T'HH:mm:ssZ". The trailing Z is
 * SimpleDateFormat's zone-offset letter and produces text such as "+0000", not a literal "Z".
 */
public class LogConstants {

    /**
     * The name of the workload log file.  Current assumption is that the log file will be
     * in the log directory for the cube.  
     */
    public static final String WORKLOAD_LOG_FILE_NAME = "workload_log.xml";
    
    /**
     * The <code>SimpleDateFormat</code> string for the report date elements.  The format
     * used is ISO 8601 (xsd:dateTime).
     */
    public static final String REPORT_DATE_TIME_FORMAT_STRING = 
        String.format("%s'T'%sZ", "yyyy-MM-dd", "HH:mm:ss");
    
    /**
     * The OLAP namespace. 
     */
    public static final String NAMESPACE = "http://olap-vendor.example/olap/rolap/advisor";
    
    /**
     * The OLAP log prefix.
     */
    public static final String PREFIX = "olap";
    
    /** The XML element aggregateWorkloads. */
    public static final String ELEMENT_AGGREGATE_WORKLOADS = "aggregateWorkloads";
    
    /** The XML attribute cube. */
    public static final String ATTRIBUTE_CUBE = "cube"; 
    
    /** The XML attribute version. */
    public static final String ATTRIBUTE_VERSION = "version"; 
    
    /** The XML element aggregateName. */
    public static final String ELEMENT_AGGREGATE_NAME = "aggregateName";
    
    /** The XML element serverGroup */
    public static final String ELEMENT_SERVER_GROUP = "serverGroup";
    
    /** The XML element numberOfRows. */
    public static final String ELEMENT_NUMBER_OF_ROWS = "numberOfRows";
    
    /** The XML element cacheHit. */
    public static final String ELEMENT_CACHE_HIT = "cacheHit";  
    
    /** The XML element accessType. */
    public static final String ELEMENT_ACCESS_TYPE = "accessType";
    
    /** The XML element executionTime. */
    public static final String ELEMENT_EXECUTION_TIME = "executionTime";
    
    /** The XML element measure. */
    public static final String ELEMENT_MEASURE = "measure";
    
    // String constants used for the element names
    public static final String STATISTICS_STRING = "statistics";
    public static final String REPORT_STRING = "report";
    public static final String AGGREGATE_WORKLOAD_STRING = "aggregateWorkload";
    public static final String HIERARCHY_STRING = "hierarchy";
    public static final String NAME = "name";
    
    
    /**
     * The access types are powers of two and can be combined as bit flags. For example,
     * in-database aggregate (2) plus data cache (8) gives 10. Zero means no flag is set.
     */
    public static final int ACCESS_TYPE_NO_ACCESS = 0;

    public static final int ACCESS_TYPE_DATABASE = 1;

    public static final int ACCESS_TYPE_IN_DATABASE_AGGREGATE = 2;

    public static final int ACCESS_TYPE_IN_MEMORY_AGGREGATE = 4;
    
    public static final int ACCESS_TYPE_DATA_CACHE = 8;
}
