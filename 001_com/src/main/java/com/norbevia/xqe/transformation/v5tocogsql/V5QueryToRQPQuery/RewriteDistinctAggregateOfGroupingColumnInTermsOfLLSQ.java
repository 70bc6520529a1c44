/*
 * Rewrites a distinct COUNT, AVG, SUM, MIN or MAX whose first operand matches a grouping column of
 * the lowest level summary query (LLSQ) of its query's parent, so that the operand becomes a
 * reference to that grouping column's projected item. passesNodeCondition performs every check
 * and, once per query set, also tags distinct aggregates reached from generic functions with
 * CONVERT_TO_ROW_NUMBER_SYNTAX; a tagged aggregate is then rejected. apply repeats the LLSQ and
 * grouping-column lookup and exchanges the operand, relying on the condition having found a match.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPDataItemSelfRef;
import com.norbevia.xqe.ast.rqp.RQPGroupByList;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPSummaryQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunctionSubtype;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueSummaryFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

import java.util.ArrayList;

/**
 * Rewrite distinct aggregates of grouping columns in terms of lowest level summary query.
 */
public class RewriteDistinctAggregateOfGroupingColumnInTermsOfLLSQ extends RQPTransformation {
  
  /**
   * Property name, also used as its value, marking aggregates left for a ROW_NUMBER rewrite;
   * passesNodeCondition rejects any node that carries it.
   */
  public static final String CONVERT_TO_ROW_NUMBER_SYNTAX = "convertToRowNumberSyntax";
  /**
   * Marker set on a query set once its generic functions have been scanned, so the scan runs once
   * per query set rather than once per candidate aggregate.
   */
  private final static String VISITED_FOR_ROW_NUMBER_CANDIDATES = "visitedForRowNumberCandidates";
  
  // Aggregate functions, bound data item references and RQP data item references
  private static int[] functionArgs = new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, RQPNodeTypeEnum.RQPDATAITEMREF};

  public RewriteDistinctAggregateOfGroupingColumnInTermsOfLLSQ() {
    mName = "RewriteDistinctAggregateOfGroupingColumnInTermsOfLLSQ";
    mPassNumbers = new int[] {71};
    mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN};
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode lcl_node, PlanningEnvironment environment) {
  
    if (!super.passesNodeCondition(lcl_node, environment)) {
      return false;
    }


    XQETrace xqe_trace = environment.getTrace();
    V5ValueSummaryFunction aggr = (V5ValueSummaryFunction) lcl_node;

    if (!aggr.getDistinct()) {
      traceNodeCondition(false, "Not a distinct aggregate.", xqe_trace);
      return false;
    }

    
    RQPQuery queryOfAggregate = RQPQuery.getRQPQuery(lcl_node);
    
    IXQEQueryNode v5QuerySet = lcl_node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);
    // The scan runs on the first distinct aggregate examined in each query set; it expects the
    // aggregate to lie under a query set.
    if(v5QuerySet.getPropertyValue(VISITED_FOR_ROW_NUMBER_CANDIDATES)== null){
        v5QuerySet.setPropertyValue(VISITED_FOR_ROW_NUMBER_CANDIDATES, "visited");
        int[] mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_GENERIC_FCN};
        // Aggregates are collected when they sit directly under a generic function or are reached
        // through bound or unbound data item references, whose referenced items collectAggregates
        // searches recursively.
        IXQEQueryNode[] genericFunctions = v5QuerySet.getDescendantsOfTypes(mTypes, false);
        if(genericFunctions.length>0){
          ArrayList<IXQEQueryNode> aggregateFunctions = new ArrayList<IXQEQueryNode>();
          for (IXQEQueryNode function : genericFunctions) {

            IXQEQueryNode[] descendants = function.getDescendantsOfTypes(functionArgs, false);
            for (IXQEQueryNode descendant : descendants) {
            	
              if (descendant.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) {
                  aggregateFunctions.add(descendant);
              }else if(descendant.getType()==V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE){
                  RQPDataItem rqpDataItem = ((V5BoundDataItemReference)descendant).getRQPDataITem();
                  collectAggregates(rqpDataItem, aggregateFunctions);
                  
              }else{//handle RQP data item refs which are not bound
                  RQPDataItem rqpDataItem = ((RQPDataItemRef) descendant).getReferencedItem();
                  collectAggregates(rqpDataItem, aggregateFunctions);
              }
            }
          }
          for (IXQEQueryNode aggregateFunction : aggregateFunctions) {
            V5ValueSummaryFunction af = (V5ValueSummaryFunction) aggregateFunction;
            
            IXQEQueryNode projectionList = af.getAncestorOfType(RQPNodeTypeEnum.RQPPROJECTIONLIST);

              // An aggregate is tagged only if it is distinct, of a supported kind, inside a
              // projection list, and its query has no summary filters. Example: COUNT(DISTINCT x)
              // projected from a query with a null or empty summary filter list is tagged; the
              // same aggregate in a query with one summary filter is not.
              if(af.getDistinct()  && isAggregateSupportedForDistinct(af) && projectionList != null){
                RQPQuery parentQuery = (RQPQuery) projectionList.getParent();
                IXQEQueryNode summaryFilterList = parentQuery.getSummaryFilterList();
                if(summaryFilterList == null || summaryFilterList.getChildren().length == 0 ){
                  aggregateFunction.setPropertyValue(CONVERT_TO_ROW_NUMBER_SYNTAX, CONVERT_TO_ROW_NUMBER_SYNTAX);
                }
              }
          }
        }
    }

    if (queryOfAggregate.getType() == RQPNodeTypeEnum.RQPTABULARQUERY) {
      traceNodeCondition(false, "Aggregate is already pushed to tabular query.", xqe_trace);
      return false;
    }
    
    // The LLSQ comes from the parent of the aggregate's query; without one, or when the aggregate
    // already lives in it, there is no grouping column to rewrite against.
    RQPQuery parentRQPQuery = RQPQuery.getRQPQuery(lcl_node).getParentRQPQuery();
    RQPQuery llSQ = parentRQPQuery.getLowestLevelSummaryQuery();
    if (llSQ == null || queryOfAggregate == llSQ) {
      traceNodeCondition(false, "Aggregate is already in the LLSQ.", xqe_trace);
      return false;
    }

    if (!isAggregateSupportedForDistinct(aggr)) {
      traceNodeCondition(false, "The transformation is applicable only to MAX,MIN,SUM,AVG,COUNT.", xqe_trace);
      return false;
    }

    if (!aggregateOperandIsGroupingColumn(llSQ, aggr)) {
      traceNodeCondition(false, "First operand of the aggregate is not a grouping column.", xqe_trace);
      return false;
    }
   // Checked after the scan, so an aggregate tagged during this same call is excluded too.
   if( lcl_node.getPropertyValue(CONVERT_TO_ROW_NUMBER_SYNTAX) != null){
     traceNodeCondition(false, "Node tagged for ROW_NUMBER transformation.", xqe_trace);
     return false;
    }

  
    // Not transforming the tree when the LLSQ references the query that contains the aggregate.
    if (llSQ.hasReferencesToQuery(queryOfAggregate)) {
      return false;
    }
    return true;
  }

  /**
   * Adds every value summary function under the data item and follows each bound or unbound data
   * item reference into its referenced item; a null item ends that branch.
   */
  private void collectAggregates(RQPDataItem dataItem, ArrayList<IXQEQueryNode> aggregateFunctions){
  	if(dataItem == null){
  		return;
  	}
  	
      IXQEQueryNode[] descendants = dataItem.getDescendantsOfTypes(functionArgs, false);
      for (IXQEQueryNode descendant : descendants) {
        if (descendant.getType() == V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN) {
            aggregateFunctions.add(descendant);
        }else if(descendant.getType()==V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE){
            RQPDataItem rqpDataItem = ((V5BoundDataItemReference)descendant).getRQPDataITem();
            collectAggregates(rqpDataItem, aggregateFunctions);
            
        }else{//handle RQP data item refs which are not bound
            RQPDataItem rqpDataItem = ((RQPDataItemRef) descendant).getReferencedItem();
            collectAggregates(rqpDataItem, aggregateFunctions);
        }
      }
      
  }

  public static boolean aggregateOperandIsGroupingColumn(RQPQuery llSQ, V5AggregateFunction aggr) {
    IXQEQueryNode firstOperand = aggr.getChild(0);
    // The operand matches when the LLSQ has a group-by entry with the same grouping expression.
    RQPDataItem groupingColumn = findMatchingroupingColumn(llSQ, firstOperand);
    return groupingColumn != null;
  }

  public static boolean isAggregateSupportedForDistinct(V5AggregateFunction aggr) {
    // Only the five listed subtypes return true; any other subtype returns false.
    if (aggr.getSubType() != V5AggregateFunctionSubtype.SUBTYPE_COUNT && aggr.getSubType() != V5AggregateFunctionSubtype.SUBTYPE_AVERAGE && aggr.getSubType() != V5AggregateFunctionSubtype.SUBTYPE_TOTAL
        && aggr.getSubType() != V5AggregateFunctionSubtype.SUBTYPE_MINIMUM && aggr.getSubType() != V5AggregateFunctionSubtype.SUBTYPE_MAXIMUM) {
      return false;
    }
    return true;
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
    IXQEQueryNode firstOperand = node.getChild(0);
    // Recomputes the LLSQ exactly as passesNodeCondition does; groupingColumn is not null-checked
    // because the condition already required a match.
    RQPQuery parentRQPQuery = RQPQuery.getRQPQuery(node).getParentRQPQuery();
    RQPQuery llSQ = parentRQPQuery.getLowestLevelSummaryQuery();
    RQPDataItem groupingColumn = findMatchingroupingColumn(llSQ, firstOperand);
    RQPDataItemRef refToGroupingColumn = RQPDataItemRef.create(environment, groupingColumn);
    // Only the first operand is replaced; the distinct flag and any further children stay. For
    // example, COUNT(DISTINCT expr) becomes COUNT(DISTINCT ref) where ref points at the LLSQ item
    // projected for expr.
    firstOperand.exchange(refToGroupingColumn);
  }

  /**
   * Walks the group-by entries in order and returns the projected item of the first entry whose
   * expression matches the operand, casting each matching entry to a self reference; returns null
   * when the list is missing, empty or has no match.
   */
  private static RQPDataItem findMatchingroupingColumn(RQPQuery llSQ, IXQEQueryNode firstOperand) {
    RQPGroupByList groupBy = llSQ.getGroupByList();
    if (groupBy != null && groupBy.getNumberChildren() != 0) {
      for (IXQEQueryNode gbChild : groupBy.getChildren()) {
        if (RQPSummaryQuery.isSameGroupingColumnExpression(gbChild, firstOperand)) {
          RQPDataItemSelfRef selfRef = (RQPDataItemSelfRef) gbChild;
          return selfRef.getRefProjection();
        }
      }
      return null;
    } else {
      return null;
    }
  }

}
