package com.norbevia.xqe.transformation.v5tocogsql.util.aggregateAwareness;

import com.norbevia.xqe.ast.sql.SQLRangeVar;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.util.Pair;

import java.util.TreeMap;
import java.util.TreeSet;

/** public interface for the Aggregate Awareness metadata definition */
public interface IAggregateAwareness
{
	/** 
 	* Initialize the metadata definition of aggregate awareness from metadata
 	* @param environment
 	*/
	public void initialize(PlanningEnvironment environment);

	/**
	 * Get sql rang var for the aggregate query subject for the current resolved macros. The sql range var is cloned from
	 * the planned sql range var for the aggregate query subject.
	 * @param environment
	 * @param baseQSUName - unique name of base fact query subject
	 * @param aggregateQSUName - unique name of the aggregate query subject.
 	 * @return
	 */
	public SQLRangeVar cloneAggregateQsSQLRangeVar(final PlanningEnvironment environment, String baseQSUName,  String aggregateQSUName);

	/**
 	 * Add the planned sql range var for the aggregate query subject for a given cache key
	 * @param baseAggregateQSUNames - unique names of the base fact and the aggregate query subject
	 * @param cacheKey - resolved macros
	 * @param sqlRV - planned sql range var
	 */
	public void addPlannedSQLRangeVarAggregateQs(final Pair baseAggregateQSUNames, TreeMap<String, String> cacheKey, SQLRangeVar sqlRV);

	/**
	 * Get a list of the aggregate query subjects which are not planned yet.
	 * @param baseQSUName unique name of the base fact query subject
	 * @return
	 */
	public TreeSet<String> getUnresolvedAggregateQuerySubjects(TreeMap<String, String> cacheKey, String baseQSUName);

	/**
	 * Check if the query subject is the base fact query subject.
	 * @param uName - v5 unique name of query subject
 	 * @return
	 */
	public boolean isBaseFactQuerySubject(String uName);

	/**
	 * Check whether any base fact table definition exists.
	 * @return
	 */
	public boolean hasBaseFactTableDefinition();

	/**
	 * Check if a query item is grouping item
	 * @param baseQSUName - unique name of base fact query subject
	 * @param uName - unique name of a column in one base query subject
	 * @return
	 */
	public boolean isGroupingItem(String baseQSUName, String uName);

	/**
	 * Retrieves the aggregate query subject grouping name for a given base query subject grouping item.
	 * @param baseQSUName
	 * @param baseQSGroupingItemUName
	 * @param aggregateQSUName
	 * @return
	 */
	public String getGroupingItemUNameAggregateQs(String baseQSUName, String baseQSGroupingItemUName, String aggregateQSUName);

	/**
	 * return the aggregate querysubject and the fact item unique names to use
	 * @param uName - base fact qs
	 * @param baseQsFactItemUName - base fact item
	 * @param aggrType  - aggregation type
	 * @param baseQsGroupingItems - grouping list
	 * @return - new QS and fact col.
	 */
	public Pair getAggregateQsAndFactItemUNames(String uName, String baseQsFactItemUName, String aggrType, TreeSet<String> baseQsGroupingItems);
}
