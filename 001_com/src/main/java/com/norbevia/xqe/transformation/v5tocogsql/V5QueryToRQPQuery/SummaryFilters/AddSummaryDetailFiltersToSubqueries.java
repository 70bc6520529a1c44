/*
 * Pass-120 transformation on RQPQuery nodes that copies the detail filters of a parent query down
 * into its summarized subqueries. passesNodeCondition accepts only a query created as subquery for
 * summary filters whose enclosing RQPQuery has more than one subquery source, at least one of them
 * summarized, and a non-empty detail filter list. apply then gathers the parent's summarized
 * subquery sources, plus the summarized sources nested under them found recursively. It adds a
 * deep copy of each parent detail filter to every one and flags it with
 * PROP_HAS_FILTER_CONVERTED_FROM_SUMMARYFILTER.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDetailFilterList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AddSummaryDetailFiltersToSubqueries  extends RQPTransformation {
  /**
   * Set to true on each subquery that receives copied filters.
   */
  public static final String PROP_HAS_FILTER_CONVERTED_FROM_SUMMARYFILTER = "hasFilterConvertedFromSummaryFilter";

  public AddSummaryDetailFiltersToSubqueries() {
    mName = "AddSummaryDetailFiltersToSubqueries";
    mPassNumbers = new int[]{120};
    mTypes = new int[]{RQPNodeTypeEnum.RQPQUERY};
  }
  
  /**
   * Copies the detail filters of the parent query into each of its summarized
   * subqueries and their summarized sources.
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

    RQPQuery rqpQuery = (RQPQuery)node;   //This is the RQPQuery created as subquery for summary filters.
    // The filters and sources come from the nearest enclosing RQPQuery, not from the node itself.
    RQPQuery parentRQPQuery = (RQPQuery) rqpQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
    List<RQPQuery> subquerySources = parentRQPQuery.getSubquerySources();
    List<RQPQuery> onlySummaryQueries = new ArrayList<RQPQuery>();
    
    for (RQPQuery subquery : subquerySources)
    {
      if (subquery.isSummarizedQuery()) onlySummaryQueries.add(subquery);
    }

    List<RQPQuery> summaryQuerySources = new ArrayList<RQPQuery>();
    for (RQPQuery summaryQuery : onlySummaryQueries)
    {
      // Collects summarized queries at any depth beneath the direct summarized sources.
      getSummaryQuerySources(summaryQuery, summaryQuerySources);
    }

    // Merges without duplicates so each subquery gets the filters once. Example: with parent
    // sources A (summarized) and B (not), and A having summarized source C, the targets are A and
    // C.
    for (RQPQuery summaryQuerySource : summaryQuerySources)
    {
      if (summaryQuerySource.isSummarizedQuery() && !onlySummaryQueries.contains(summaryQuerySource))
      {
        onlySummaryQueries.add(summaryQuerySource);
      }
    }

    RQPDetailFilterList detailFilters = (RQPDetailFilterList)parentRQPQuery.getFirstChildByType(RQPNodeTypeEnum.RQPDETAILFILTERLIST);
     
    for (RQPQuery subquery : onlySummaryQueries)
    {
      for (int i = 0; i < detailFilters.getNumberChildren(); i++)
      {
        IXQEQueryNode filterExpression = detailFilters.getChild(i);
        // The flag is set only when at least one filter is copied; the node condition ensures the
        // list is non-empty.
        subquery.setPropertyValue(PROP_HAS_FILTER_CONVERTED_FROM_SUMMARYFILTER, true);
        // Each subquery receives its own deep copy, so the parent's filter nodes are not shared
        // between trees.
        subquery.addToDetailFilterList(environment, environment.getNodeFactory().deepCopyNode(filterExpression));
      }
    }

  }

  /**
   * Descends only through summarized sources. The contains check skips a query reached by a second
   * route, so it is added and traversed once.
   */
  private void getSummaryQuerySources(RQPQuery summaryQuery, List<RQPQuery> sources) {
    for (RQPQuery subquery : summaryQuery.getSubquerySources())
    {
      if (!subquery.isSummarizedQuery()) continue;
      if (!sources.contains(subquery))
      {
        sources.add(subquery);
        getSummaryQuerySources(subquery, sources);
      }
    }
  }

  /**
   * Applies only to a subquery created for summary filters whose parent query has several
   * subqueries, at least one of them summarized, and has detail filters.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

    if (super.passesNodeCondition(node, environment) == false) return false;

    boolean bSummarizedQuery = false;

    XQETrace xqeTrace = environment.getTrace();
    RQPQuery rqpQuery = (RQPQuery)node;
                                            
    //Check if this RQPQuery is created as subquery for SummaryFilters
    if (rqpQuery.isSubqueryForSummaryFilters() == false) {
      traceNodeCondition(false, "RQPQuery is not subquery created for summary filters.", xqeTrace);
      return false;
    }

    RQPQuery parentRQPQuery = (RQPQuery)rqpQuery.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
    List<RQPQuery> subquerySources = parentRQPQuery.getSubquerySources();

    //Check if result has multiple subqueries
    if (subquerySources.size() <= 1)
    {
      traceNodeCondition(false, "The parent query has one subquery so detail filters created for summary filters can be left alone.", xqeTrace);
      return false;
    }

    //Traverse subquerySources in the parent RQPQuery to check if any of them is a "summarizedQuery".
    Iterator<RQPQuery> it = subquerySources.iterator();
    while (it.hasNext()){

      RQPQuery subquery = it.next();
      bSummarizedQuery = subquery.isSummarizedQuery();
      if (bSummarizedQuery) {
        break;
      }
    }

    if (false == bSummarizedQuery) {
      traceNodeCondition(false, "The parent query doesn not contains a summarized Query.", xqeTrace);
      return false;
    }

    // check to see There are detail filters.
    RQPDetailFilterList detailFilters = (RQPDetailFilterList)parentRQPQuery.getFirstChildByType(RQPNodeTypeEnum.RQPDETAILFILTERLIST);
    if (detailFilters == null ||
        detailFilters.getNumberChildren() <= 0) {
      traceNodeCondition(false, "There are no detail filters.", xqeTrace);
      return false;
    }
 
    return true;
  }
}
