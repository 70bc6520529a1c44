/*
 * Holds the names that define the aggregate load info XML log: its elements and attributes, the
 * namespace and prefix, and the timestamp pattern.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

public class AggregateLoadInfoLogConstants {
    
    /**
     * Millisecond-precision SimpleDateFormat pattern for the load start and end times. Text
     * written with it can only be parsed back with the same pattern.
     */
    public static final String AGGREGATE_LOAD_DATE_TIME_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss.SSS";
    
    public static final String NAMESPACE = "http://www.ibm.com/olap/rolap/advisor";
    public static final String PREFIX = "olap";
    
    /**
     * Root element, which carries the cube and version attributes. Inside it sit one manager task
     * info, then a task infos list of task info elements. Each task info may hold an exception
     * info, whose cause is nested as an exceptionCauseInfo element, and so on down the chain.
     */
    public static final String ELEMENT_AGGREGATE_LOAD_INFO_LOG = "aggregateLoadInfoLog";
    public static final String ATTRIBUTE_CUBE = "cube";
    public static final String ATTRIBUTE_VERSION = "version";
	
	public static final String ELEMENT_AGGREGATE_LOAD_MANAGER_TASK_INFO = "aggregateLoadManagerTaskInfo";
	public static final String ELEMENT_LOAD_START_TIME = "loadStartTime";
	public static final String ELEMENT_LOAD_END_TIME = "loadEndTime";
	public static final String ELEMENT_AGGREGATE_XML = "aggregateXML";	
	public static final String ELEMENT_AGGREGATE_LOAD_TASK_INFOS = "aggregateLoadTaskInfos";
	
	public static final String ELEMENT_AGGREGATE_LOAD_TASK_INFO = "aggregateLoadTaskInfo";
	public static final String ELEMENT_AGGREGATE_NAME = "aggregateName";
	public static final String ELEMENT_AGGREGATE_LOAD_TIME = "aggregateLoadTime";
	public static final String ELEMENT_AGGREGATE_SIZE_IN_BYTES = "aggregateSizeInBytes";
	public static final String ELEMENT_AGGREGATE_SIZE_IN_CELLS = "aggregateSizeInCells";
	
	public static final String ELEMENT_AGGREGATE_LOAD_EXCEPTION_INFO = "aggregateLoadExceptionInfo";
	public static final String ELEMENT_EXCEPTION_CLASS_NAME = "exceptionClassName";
	public static final String ELEMENT_EXCEPTION_MESSAGE = "exceptionMessage";
	public static final String ELEMENT_EXCEPTION_CAUSE_INFO = "exceptionCauseInfo";
}
