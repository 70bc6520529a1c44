/*
 * Names shared by the query summary XML. They cover the header's version, encoding and indent; the
 * xsi namespace and schema location written on the root; and the element and attribute names for
 * the root, each summary entry, its levels and its measures. Two file names for the summary
 * document are also kept here.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

public class QuerySummaryXMLConstants
{
	/**
	 * File names for the summary document; one of them is named for tests.
	 */
	public static final String QUERY_SUMMARY_FILE_NAME = "query_summary.xml";
	public static final String QUERY_SUMMARY_FILE_PROVIDED_BY_TEST_NAME = "query_summary_test.xml";

	public static final String ENCODING_UTF8 = "UTF-8";
	public static final String INDENT_STRING = "  ";
	public static final String VERSION_VALUE = "1.0";

	public static final String NAMESPACE_PREFIX_XSI = "xmlns:xsi";
	public static final String NAMESPACE_URI_XSI =
		"http://www.w3.org/2001/XMLSchema-instance";

	public static final String XSI_ATTRIBUTE_NO_NAMESPACE_SCHEMA_LOCATION_NAME =
		  "xsi:noNamespaceSchemaLocation";
	public static final String XSI_ATTRIBUTE_NO_NAMESPACE_SCHEMA_LOCATION_VALUE =
		  "QuerySummaryInfoLog.xsd";

	public static final String ELEMENT_QUERY_SUMMARY_INFO_LOG = "querySummaryInfoLog";
	public static final String ATTRIBUTE_WEIGHTED_EXECUTION_COUNTS_UPDATE_DATE = "weightedExecutionCountsUpdateDate";

	public static final String ELEMENT_QUERY_SUMMARY_INFO = "querySummaryInfo";
	public static final String ATTRIBUTE_EXECUTION_COUNT = "executionCount";
	public static final String ATTRIBUTE_WEIGHTED_EXECUTION_COUNT = "weightedExecutionCount";
	public static final String ATTRIBUTE_EXECUTION_TIME = "executionTime";

	public static final String ELEMENT_LEVELS = "levels";
	public static final String ELEMENT_LEVEL = "level";
	public static final String ATTRIBUTE_DIMENSION_NAME = "dimension";
	public static final String ATTRIBUTE_HIERARCHY_NAME = "hierarchy";

	public static final String ELEMENT_MEASURES = "measures";
	public static final String ELEMENT_MEASURE = "measure";
	/**
	 * Used for both level names and measure names by the writer.
	 */
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_HIT_COUNT = "hitCount";

	/**
	 * The lastUsed attribute holds a formatted date string, not a raw time value.
	 */
	public static final String ATTRIBUTE_LAST_USED_TIME = "lastUsed";

}
