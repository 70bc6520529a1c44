/*
 * Distinguishes aggregate-load queries from queries run for user reports.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

public enum QueryType
{
    AGGREGATE_LOAD_QUERY,
	USER_REPORT_QUERY
}
