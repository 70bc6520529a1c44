/*
 * Holds the fixed strings used to write and read the in-database recommendations XML: literal
 * values first, then attribute names, then element names. The class has only public static final
 * String fields and no methods, so each one is a compile-time constant that Java copies into the
 * classes that use it, and changing a value means recompiling those classes too.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.metadata.indatabase.xml;

/**
 * This class contains the constants for the generation and parsing of the In-Database Aggregate Advisor
 * recommendations XML.
 * <p>
 * The XML structure and constants in this class are consistent with the schema defined in the
 * <code>RolapAdvisorDatabaseRecommendations.xsd</code> file.
 * 
 */
public class InDatabaseRecommendationsXMLConstants
{
    // Constants: values
    public static final String ENCODING_UTF8 = "UTF-8"; //$NON-NLS-1$

    /**
     * Two spaces per indent level.
     */
    public static final String INDENT_STRING = "  "; //$NON-NLS-1$

    public static final String RECOMMENDED_TABLE_NAME_PREFIX = "AGG_"; //$NON-NLS-1$

    public static final String VERSION_VALUE = "1.0"; //$NON-NLS-1$

    /**
     * These category values have the same text as CATEGORY_PUBLIC and CATEGORY_PRIVATE in
     * AggregateXMLConstants, so a category read from the aggregate XML compares equal to them.
     */
    public static final String CATEGORY_PUBLIC = "public"; //$NON-NLS-1$

    public static final String CATEGORY_PRIVATE = "private"; //$NON-NLS-1$

    /**
     * This is a full attribute name, "xmlns:" plus the prefix, so it is paired with
     * NAMESPACE_URI_XSI to declare the xsi prefix.
     */
    public static final String NAMESPACE_PREFIX_XSI = "xmlns:xsi"; //$NON-NLS-1$

    public static final String NAMESPACE_URI_XSI = "http://www.w3.org/2001/XMLSchema-instance"; //$NON-NLS-1$

    /**
     * The qualified name depends on the xsi prefix being declared through NAMESPACE_PREFIX_XSI and
     * NAMESPACE_URI_XSI on the same or an enclosing element.
     */
    public static final String XSI_ATTRIBUTE_NO_NAMESPACE_SCHEMA_LOCATION_NAME = "xsi:noNamespaceSchemaLocation"; //$NON-NLS-1$

    /**
     * A bare file name with no path, so under the XML Schema instance rules it is resolved
     * relative to the document's base location.
     */
    public static final String XSI_ATTRIBUTE_NO_NAMESPACE_SCHEMA_LOCATION_VALUE = "RolapAdvisorDatabaseRecommendations.xsd"; //$NON-NLS-1$

    /**
     * In SimpleDateFormat pattern letters this gives a 24-hour timestamp with milliseconds (SSS)
     * and a time zone name (z).
     */
    public static final String DATE_FORMAT_STRING = "yyyy-MM-dd HH:mm:ss.SSS z"; //$NON-NLS-1$

    /**
     * Time of day only, with no date and no milliseconds, in the same 24-hour form with a zone
     * name.
     */
    public static final String TIME_FORMAT_STRING = "HH:mm:ss z"; //$NON-NLS-1$

    /**
     * STRING_START_TIME, ATTRIBUTE_START_TIME and ELEMENT_START_TIME all hold the same text,
     * "startTime".
     */
    public static final String STRING_START_TIME = "startTime"; //$NON-NLS-1$


    // Constants: attributes
    public static final String ATTRIBUTE_VERSION = "version"; //$NON-NLS-1$

    public static final String ATTRIBUTE_CUBE = "cube"; //$NON-NLS-1$

    public static final String ATTRIBUTE_START_TIME = "startTime"; //$NON-NLS-1$

    public static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$

    public static final String ATTRIBUTE_COUNT = "count"; //$NON-NLS-1$

    public static final String ATTRIBUTE_CATEGORY = "category"; //$NON-NLS-1$

    public static final String ATTRIBUTE_DATA_TYPE = "dataType"; //$NON-NLS-1$

    public static final String ATTRIBUTE_RECOMMENDED_TABLE_NAME = "recommendedTableName"; //$NON-NLS-1$

    public static final String ATTRIBUTE_REF_OBJECT = "refObject"; //$NON-NLS-1$

    public static final String ATTRIBUTE_ORDINAL = "ordinal"; //$NON-NLS-1$


    // Constants: elements
    public static final String ELEMENT_IN_DATABASE_RECOMMENDATIONS = "inDatabaseRecommendations"; //$NON-NLS-1$

    public static final String ELEMENT_NEW_DATABASE_RECOMMENDATIONS = "newDatabaseRecommendations"; //$NON-NLS-1$

    public static final String ELEMENT_AGGREGATE_CUBE = "aggregateCube"; //$NON-NLS-1$

    public static final String ELEMENT_AGGREGATE_CUBE_REF = "aggregateCubeRef"; //$NON-NLS-1$

    public static final String ELEMENT_AGGREGATE_DIMENSION_REF = "aggregateDimensionRef"; //$NON-NLS-1$

    public static final String ELEMENT_AGGREGATE_HIERARCHY_REF = "aggregateHierarchyRef"; //$NON-NLS-1$

    public static final String ELEMENT_AGGREGATE_LEVEL_REF = "aggregateLevelRef"; //$NON-NLS-1$

    public static final String ELEMENT_AGGREGATE_LEVEL_KEY_REF = "aggregateLevelKeyRef"; //$NON-NLS-1$

    public static final String ELEMENT_AGGREGATE_MEASURE_REF = "aggregateMeasureRef"; //$NON-NLS-1$

    public static final String ELEMENT_RECOMMENDED_COLUMN = "recommendedColumn"; //$NON-NLS-1$

    public static final String ELEMENT_BASE_CUBE_QUERY_ITEM = "baseCubeQueryItem"; //$NON-NLS-1$

    public static final String ELEMENT_QUERY_ITEM = "queryItem"; //$NON-NLS-1$

    public static final String ELEMENT_CAN_BE_DERIVED_FROM_ANY_OTHER_NEW_RECOMMENDATION = "canBeDerivedFromAnyOtherNewRecommendation"; //$NON-NLS-1$

    public static final String ELEMENT_NUM_RECOMMENDED_IN_MEMORY_AGGREGATES_CAN_COVER = "numRecommendedInMemoryAggregatesCanCover"; //$NON-NLS-1$

    public static final String ELEMENT_EXISTING_AGGREGATE_CUBES = "existingAggregateCubes"; //$NON-NLS-1$

    public static final String ELEMENT_ESTIMATED_ROW_COUNT = "estimatedRowCount"; //$NON-NLS-1$

    /**
     * Unlike the other camel-case element names this one is all capitals, and XML names are
     * case-sensitive, so readers must match "SQL" exactly.
     */
    public static final String ELEMENT_SQL = "SQL"; //$NON-NLS-1$

    public static final String ELEMENT_GENERAL_OPTIONS = "generalOptions"; //$NON-NLS-1$

    public static final String ELEMENT_INCLUDE_WORKLOAD_INFO = "includeWorkloadInfo"; //$NON-NLS-1$

    public static final String ELEMENT_USE_WORKLOAD_ONLY = "useWorkloadOnly"; //$NON-NLS-1$

    public static final String ELEMENT_USER_DEFINED_AGGREGATES_ONLY = "userDefinedAggregatesOnly"; //$NON-NLS-1$

    public static final String ELEMENT_IN_MEMORY_AGGREGATES_LIMIT = "inMemoryAggregatesLimit"; //$NON-NLS-1$

    public static final String ELEMENT_IN_DATABASE_AGGREGATES_LIMIT = "inDatabaseAggregatesLimit"; //$NON-NLS-1$

    public static final String ELEMENT_RUN_TIME_LIMIT = "runTimeLimit"; //$NON-NLS-1$

    public static final String ELEMENT_WORKLOAD_OPTIONS = "workloadOptions"; //$NON-NLS-1$

    public static final String ELEMENT_REPORT_USAGE = "reportUsage"; //$NON-NLS-1$

    public static final String ELEMENT_REPORT_NAMES = "reportNames"; //$NON-NLS-1$

    public static final String ELEMENT_REPORT_NAME = "reportName"; //$NON-NLS-1$

    public static final String ELEMENT_PACKAGE_NAMES = "packageNames"; //$NON-NLS-1$

    public static final String ELEMENT_PACKAGE_NAME = "packageName"; //$NON-NLS-1$

    public static final String ELEMENT_USER_NAMES = "userNames"; //$NON-NLS-1$

    public static final String ELEMENT_USER_NAME = "userName"; //$NON-NLS-1$

    public static final String ELEMENT_DATE_TIME_PERIOD = "dateTimePeriod"; //$NON-NLS-1$

    public static final String ELEMENT_ALL_PERIODS = "allPeriods"; //$NON-NLS-1$

    public static final String ELEMENT_DAYS_OF_WEEK_AND_TIME = "daysOfWeekAndTime"; //$NON-NLS-1$

    public static final String ELEMENT_DAYS_OF_WEEK = "daysOfWeek"; //$NON-NLS-1$

    public static final String ELEMENT_FROM_TIME = "fromTime"; //$NON-NLS-1$

    public static final String ELEMENT_TO_TIME = "toTime"; //$NON-NLS-1$

    public static final String ELEMENT_START_AND_END_TIME = "startAndEndTime"; //$NON-NLS-1$

    /**
     * The same text as ATTRIBUTE_START_TIME. XML keeps element and attribute names apart, so the
     * two uses do not clash.
     */
    public static final String ELEMENT_START_TIME = "startTime"; //$NON-NLS-1$

    public static final String ELEMENT_END_TIME = "endTime"; //$NON-NLS-1$
}
