/*
 * Defines the element kinds a workload log parser maps element names to. unknownElement is the
 * value held before any name is resolved; the others are grouped as statistics, report, aggregate
 * workload and hierarchy elements.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

public class WorkloadLoggerTypes
{

	//---------------

	public enum ElementEnum
	{
		 unknownElement
		// Statistics related
		,statisticsNumberOfRows
		,statisticsCacheHit
		,statisticsAccess
		,statisticsQueryExecutionTime
		,statisticsAggregateName
		,statisticsElement
		// Report related
		,reportElementPackageName
		,reportElementServerGroup
		,reportElementDispatcher
		,reportElementUserName
		,reportElementReportName
		,reportElementRequestID
		,reportElementSubRequestID
		,reportElementDateTime
		,reportElementReportExecutionTime
		,reportElementAggregateWorkload
		// aggregateWorkload related
		,aggregateWorkloadElementMeasure
		,aggregateWorkloadElementHierarchy
		// Rest
		,hierarchyLevelElement
		,hierarchyElement
		,reportElementReport
	}
	
}
