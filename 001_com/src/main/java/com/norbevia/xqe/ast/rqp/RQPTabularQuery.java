package com.norbevia.xqe.ast.rqp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundMultiPartIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ScalarFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.MoveGroupingItemsToSubQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.PushDetailExpressionToTabularQuery;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;

import java.util.List;

/**
 * Query node for tabular queries; its static helpers move detail expressions from an enclosing
 * query into that query's default tabular query.
 */
public class RQPTabularQuery extends RQPQuery {
  public final static String PROP_BOOL_CANNOTBECOLLAPSED = "canNotBeCollapsed";
  
  ///Property to indicate whether we should convert summary filter list to detail filter list
  public final static String PROP_SUMMARYFILTERLIST_TOBECONVERTED = "summaryFilterListToBeConvertedToDetailFilter";

  RQPTabularQuery() {
  }

  public int getType() {
    return RQPNodeTypeEnum.RQPTABULARQUERY;
  }

  /**
   * Pushes the detail expressions of the node into the default tabular query of the
   * enclosing query and replaces them with references to the tabular query's data items.
   */
  public static void pushDetailExpressionsToTabularQuery(IXQEQueryNode node,
                                                            PlanningEnvironment environment) {
    // Looks for the nearest 801044 ancestor first, then 801017. If neither exists, the next call
    // throws a NullPointerException.
    RQPQuery parentRQPQuery = (RQPQuery) node.getAncestorOfType(RQPNodeTypeEnum.RQPFACTQUERY);
    if(parentRQPQuery == null){
      parentRQPQuery = (RQPQuery) node.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
    }
    RQPTabularQuery tabularQuery = parentRQPQuery.getDefaultTabularQuery();
    if (pushWholeExpressionToTabularQuery(environment, tabularQuery, node)) {
      return;
    }
    // Scalar function calls that cannot move as a whole become a data item in the tabular query,
    // with a reference left in the parent. Their identifiers are not pushed one by one.
    if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN) {
      //This function call could not be pushed as a whole into the tabular query,
      //so it is placed in a data item of the tabular query and referred to from the parent query.

      MoveGroupingItemsToSubQuery.createRQPDataItemInSubQueryAndRefInParentQuery(environment,
                                                                                 tabularQuery,
                                                                                 node,
                                                                                 ((V5ScalarFunction)node).getName(),
                                                                                 true);
      
      return;
    }
    // Otherwise each identifier descendant is moved on its own; type 201127 identifiers are left
    // in place.
    List <IXQEQueryNode>identifiers = node.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER, true);
    for (IXQEQueryNode identifier : identifiers) {
      if (identifier.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER) {
        continue;
      }
      //Wrap the detail expression in a RQPDataItem and replace the old expression with a 
      //RQPDataItemRef for this dataItem
      String columnName = ((V5BoundMultiPartIdentifier)identifier).getColumnName();
      RQPDataItem tabularItem= tabularQuery.getRQPDataItem(environment, identifier, columnName);
      RQPDataItemRef rqpDataItemRef = RQPDataItemRef.create(environment, tabularQuery.getName(), tabularItem.getName());
      identifier.exchange(rqpDataItemRef);
      // Looked up after the exchange, so the ancestor is found from the new reference's position.
      // A parent lookup setting is copied onto the pushed item.
      RQPDataItem parentItem = (RQPDataItem)rqpDataItemRef.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
      if(parentItem != null && parentItem.getPropertyValue("lookup")!= null){
          tabularItem.setPropertyValue("lookup", parentItem.getPropertyValue("lookup"));
        }
    }
  }

  /**
   * Returns true only when the expression was moved and replaced by a reference. Inside a data
   * item the whole item expression is considered, and the data item's name is the preferred name.
   */
  private static boolean pushWholeExpressionToTabularQuery(PlanningEnvironment environment,
                                                             RQPTabularQuery tabularQuery,
                                                             IXQEQueryNode expression) {
    IXQEQueryNode itemAncestor = expression.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
    String preferredName = null;
    if (itemAncestor != null) {
      expression = ((RQPDataItem)itemAncestor).getExpression();
      preferredName = ((RQPDataItem)itemAncestor).getName();
    }
    if (preferredName == null) {
      preferredName = RQPSummaryQuery.getDataItemName(tabularQuery, expression);
    }
    List<RQPDataItem> groupingItems = getRQPQuery(expression).getProjectionsMarkedAsGroupingColumns();
    // When an equivalent grouping expression lies under the data item, that one is exchanged
    // instead, so grouping and projection point at one pushed item.
    if (itemAncestor != null && groupingItems != null) {
      boolean found = false;
      for (IXQEQueryNode grpItem: groupingItems) {
        List<IXQEQueryNode> sameExps = (List<IXQEQueryNode>)grpItem.getPropertyValue(
                                                              "sameExps");
        if (sameExps == null) {
          continue;
        }
        for (IXQEQueryNode sameExp: sameExps) {
          if (sameExp.isAncestor(itemAncestor)) {
            // Use the equivalent grouping expression that contains the data item as the one to exchange
            expression = sameExp;
            found = true;
            break;
          }
        }
        if (found) {
          break;
        }
      }
    }
    if (PushDetailExpressionToTabularQuery.shouldStayInOuterQuery(expression)) {
      return false;
    }

    // Expressions containing aggregates stay in the outer query.
    if (RQPUtilities.hasAggregateInExpression(expression)) {
      return false;
    }
    // Type 201116 expressions and those containing 801009 nodes are never moved as a whole; the
    // caller then falls back to per-identifier pushing.
    if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER) {
      return false;
    }
    if (expression.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true).length > 0) {
      return false;
    }
    RQPDataItem tabularItem = tabularQuery.getRQPDataItem(environment, expression, preferredName);
    RQPDataItemRef rqpDataItemRef = RQPDataItemRef.create(environment, tabularQuery.getName(), tabularItem.getName());
    expression.exchange(rqpDataItemRef);
    return true;
  }

}
