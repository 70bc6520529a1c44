/*
 * Rewrites a case or if expression that sits directly under a value-summary aggregate and itself
 * contains aggregates, so that it becomes a detail item of the default tabular query.
 * passesNodeCondition screens the node through the superclass checks and its own. apply gives each
 * inner aggregate an SQL window partitioned by the grouping projections of the enclosing query. It
 * then tries to replace the whole expression with a reference to a new tabular item. If that
 * fails, it restores a saved copy and falls back to the generic detail push. Registered for pass
 * 64, while the superclass is registered for pass 65.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLPartition;
import com.norbevia.xqe.ast.sql.SQLWindow;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

import java.util.List;

public class PushDetailCaseAndIfExpressionToTabularQuery extends PushDetailExpressionToTabularQuery
{
  public PushDetailCaseAndIfExpressionToTabularQuery()
  {
    mName = "Push detail case/if expression to tabular query.";
    mPassNumbers = new int[] { 64 };
    mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_CASE_EXP, V5ExpNodeTypeEnum.V5_EXP_IF_EXP };
    mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    
    // sumQuery is the query holding the node; the projections it marks as grouping columns become
    // the partition keys of every window added below.
    RQPQuery sumQuery = RQPNode.getRQPQuery(node);
    List<RQPDataItem> grpProjs = sumQuery.getProjectionsMarkedAsGroupingColumns();
    
    IXQEQueryNode aggrs[] = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false);
    
    // The copy is taken before addScope changes the aggregates, so the fallback restores the
    // expression without the added windows.
    IXQEQueryNode backup = environment.getNodeFactory().deepCopyNode(node);
    
    for (IXQEQueryNode aggr : aggrs)
    {
      addScope(aggr, grpProjs, environment);
    }
    
    // pushWholeExpressionToTabularQuery returns false when the node is outside any data item or
    // contains a data item reference; then the saved tree is put back and handed to the generic
    // detail push.
    if (!pushWholeExpressionToTabularQuery(environment, node))
    {
      node.exchange(backup);
      RQPTabularQuery.pushDetailExpressionsToTabularQuery(backup, environment);
    }
    
    // the default tabular query must not be collapsed
    RQPQuery tabularQuery = sumQuery.getParentRQPQuery().getDefaultTabularQuery();
    // This runs on both the success and the fallback path, and the query is taken from the parent
    // of sumQuery.
    tabularQuery.setPropertyValue("canNotBeCollapsed", true);
  }

  /**
   * Returns true only after the expression has been swapped for a reference to a new item of the
   * default tabular query; every rejection leaves the tree untouched. When called from apply, the
   * expression is always a case or if node, so the two type-guarded checks below never reject it.
   */
  private static boolean pushWholeExpressionToTabularQuery(PlanningEnvironment environment, IXQEQueryNode expression)
  {
    // Prefers the nearest enclosing fact query and falls back to the nearest plain RQP query.
    RQPQuery parentRQPQuery = (RQPQuery) expression.getAncestorOfType(RQPNodeTypeEnum.RQPFACTQUERY);
    if (parentRQPQuery == null)
    {
      parentRQPQuery = (RQPQuery) expression.getAncestorOfType(RQPNodeTypeEnum.RQPQUERY);
    }
    RQPTabularQuery tabularQuery = parentRQPQuery.getDefaultTabularQuery();
    
    IXQEQueryNode itemAncestor = expression.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
    
    if (itemAncestor == null)
    {
      return false;
    }

    RQPDataItem projection = (RQPDataItem) itemAncestor;
    
    if (V5ExpNodeTypeEnum.V5_EXP_CASE_EXP != expression.getType()
        && V5ExpNodeTypeEnum.V5_EXP_IF_EXP != expression.getType()
        && !projection.isGroupingItem())
    {
      return false;
    }

    if (V5ExpNodeTypeEnum.V5_EXP_CASE_EXP != expression.getType() 
        && V5ExpNodeTypeEnum.V5_EXP_IF_EXP != expression.getType()
        && RQPUtilities.hasAggregateInExpression(expression))
    {
      return false;
    }

    if (expression.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)
    {
      return false;
    }

    // An expression that already contains a data item reference is not moved whole.
    IXQEQueryNode[] descendantsOfType = expression.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);

    if (descendantsOfType.length > 0)
    {
      return false;
    }

    // The new tabular item gets the enclosing projection's name as its preferred name, and the
    // expression is replaced in place by a reference built from the tabular query name and the
    // item name.
    RQPDataItem tabularItem = tabularQuery.getRQPDataItem(environment, expression, projection.getName());
    RQPDataItemRef rqpDataItemRef = RQPDataItemRef.create(environment, tabularQuery.getName(), tabularItem.getName());
    expression.exchange(rqpDataItemRef);
    return true;
  }

  /**
   * Attaching an empty window makes the aggregate a windowed aggregate. With no grouping
   * projections the window gets no partition. Otherwise it gets one partition key per grouping
   * projection, so projections grouping on Region and Year give two keys, copies of those two
   * expressions.
   */
  private void addScope(IXQEQueryNode aggr, List<RQPDataItem> grpProjs, PlanningEnvironment environment)
  {
    IXQENodeFactory nodeFactory = environment.getNodeFactory();
    SQLWindow sqlWindow = (SQLWindow) nodeFactory.createNode(SQLNodeTypeEnum.SQLWINDOW);
    aggr.addChild(sqlWindow);

    if (grpProjs.isEmpty())
    {
      return;
    }
    SQLPartition sqlPartition = (SQLPartition) nodeFactory.createNode(SQLNodeTypeEnum.SQLPARTITION);
    sqlWindow.addChild(sqlPartition);
    for (IXQEQueryNode grpProj : grpProjs)
    {
      // A projection's child 0 is its expression. A data item reference is followed to the item it
      // refers to, and that item's own child 0 is copied. Deep copies keep the window from sharing
      // nodes with the projections.
      IXQEQueryNode projExp = grpProj.getChild(0);
      IXQEQueryNode partitionByItem = projExp;
      if (RQPNodeTypeEnum.RQPDATAITEMREF == projExp.getType())
      {
        partitionByItem = ((RQPDataItemRef) projExp).getReferencedItem();
      }
      if (partitionByItem.getNodeType() == RQPNodeTypeEnum.RQPDATAITEM)
      {
        sqlPartition.addChild(nodeFactory.deepCopyNode(partitionByItem.getChild(0)));
      }
      else
      {
        sqlPartition.addChild(nodeFactory.deepCopyNode(partitionByItem));
      }
    }
  }

  /**
   * Checks run in a fixed order and the first failure is traced and returns false. The superclass
   * check comes first, so the rules of PushDetailExpressionToTabularQuery, such as not already
   * under a tabular query and not in an embedded filter, apply here too.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace xqeTrace = environment.getTrace();
    if (!super.passesNodeCondition(node, environment))
    {
      traceNodeCondition(false, "The Case/If node is not under under RQPQuery structures or is alreay under tabular query", xqeTrace);
      return false;
    }
    IXQEQueryNode parent = node.getParent();
    if (V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN != parent.getType())
    {
      traceNodeCondition(false, "The Case/If node is not aggregated.", xqeTrace);
      return false;
    }
    if (!node.hasDescendantOfType(V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, false))
    {
      traceNodeCondition(false, "The Case/If node does not contain aggregate.", xqeTrace);
      return false;
    }
    if (!RQPUtilities.isDetailExpression(node))
    {
      traceNodeCondition(false, "The Case/If node does not return detail result.", xqeTrace);
      return false;
    }
    // Grouping items are never pushed to the tabular query.
    IXQEQueryNode rqpDataItem = node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
    if (rqpDataItem != null && ((RQPDataItem) rqpDataItem).isGroupingItem())
    {
      traceNodeCondition(false, "The Case/If node is inside one of the grouping columns.", xqeTrace);
      return false;
    }
    
    // If there are no identifiers other than bound parameters in the expression, it is not pushed to tabular
    List<IXQEQueryNode> identifiers = node.getDescendantsOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MULTIPART_IDENTIFIER, true);
    // Example: identifiers [bound parameter p, model identifier m] give a count of 1 and pass,
    // while [bound parameter p] alone gives 0 and is rejected.
    int numberOfIdentifiersThatAreNotBoundParameter = 0;
    for (IXQEQueryNode identifier : identifiers)
    {
      if (identifier.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER)
      {
        continue;
      }
      numberOfIdentifiersThatAreNotBoundParameter++;
    }
    if (numberOfIdentifiersThatAreNotBoundParameter == 0)
    {
      traceNodeCondition(false, "The Case/If node does not have any bound identifiers.", xqeTrace);
      return false;
    }
    
    traceNodeCondition(true, "The Case/If node needs to be pushed to the tabular query", xqeTrace);
    return true;
  }
}
