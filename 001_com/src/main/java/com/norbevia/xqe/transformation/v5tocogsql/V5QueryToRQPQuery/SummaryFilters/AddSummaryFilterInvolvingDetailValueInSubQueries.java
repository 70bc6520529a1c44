/*
 * Pass-120 transformation on tabular queries that carry a
 * "summaryFilterListToBeConvertedToDetailFilter" property; it turns those summary filters into
 * detail filters. When the tabular query is the only source of its parent RQPQuery, each filter is
 * copied as a detail filter of the parent. Otherwise each summarized source whose own direct
 * sources include a tabular query receives the copies. The property is then removed, so the node
 * condition fails on later visits.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryFilterList;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RQPTransformation;

import java.util.List;

public class AddSummaryFilterInvolvingDetailValueInSubQueries extends RQPTransformation {
  public AddSummaryFilterInvolvingDetailValueInSubQueries() {
    mName = "AddSummaryFilterInvolvingDetailValueInSubQueries";
    mPassNumbers = new int[]{120};
    mTypes = new int[]{RQPNodeTypeEnum.RQPTABULARQUERY};
  }

  /**
   * Copy the summary filter involving detail value in sub-queries, if necessary.
   * 
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {

    // Each child of this list wraps a filter, and child(0) is the expression that gets copied.
    RQPSummaryFilterList summaryFilterList = (RQPSummaryFilterList) node.getPropertyValue("summaryFilterListToBeConvertedToDetailFilter");
    
    RQPQuery rqpQuery = ((RQPQuery)node).getParentRQPQuery();
    List<RQPQuery> subquerySources = rqpQuery.getSubquerySources();
    for (RQPQuery subQuery : subquerySources) {
      // The parent receives the copies only when there is exactly one source and it is tabular;
      // with several sources, only the summarized branch below can apply.
      if (subQuery.getType() == RQPNodeTypeEnum.RQPTABULARQUERY && subquerySources.size() == 1) {
        // The tabular query is the only source: the summary filters become detail filters
        // of the parent query itself.
        for(IXQEQueryNode filterExp : summaryFilterList.getChildren()) {
          rqpQuery.addToDetailFilterList(environment, environment.getNodeFactory().deepCopyNode(filterExp.getChild(0)));
        }
        
      } else if (subQuery.isSummarizedQuery() && referencesTabularQuery(subQuery)) {
        for(IXQEQueryNode filterExp : summaryFilterList.getChildren()) {
          subQuery.addToDetailFilterList(environment, environment.getNodeFactory().deepCopyNode(filterExp.getChild(0)));
        }
      }
    }

    // clear the property
    node.removeProperty("summaryFilterListToBeConvertedToDetailFilter");
  }

  /**
   * Checks direct sources only, one level down.
   */
  private boolean referencesTabularQuery(RQPQuery summarizedQuery) {
    List<RQPQuery> subquerySources = summarizedQuery.getSubquerySources();
    for (RQPQuery query : subquerySources) {
      if (query.getType() == RQPNodeTypeEnum.RQPTABULARQUERY) return true;
    }
    return false;
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

    if (super.passesNodeCondition(node, environment) == false) return false;

    XQETrace xqeTrace = environment.getTrace();

    // Only presence is checked; the list's contents are not inspected here.
    Object propertyValue = node.getPropertyValue("summaryFilterListToBeConvertedToDetailFilter");
    if (propertyValue == null) {
      traceNodeCondition(false, "RQPTabularQuery doesn't have summary filters to be copied in sub-queries.", xqeTrace);
      return false;
    }
    traceNodeCondition(true, "RQPTabularQuery has summary filters to be copied in sub-queries.", xqeTrace);
    return true;
  }
}
