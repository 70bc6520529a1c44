/*
 * Moves an aggregate, analytic or moving/running function whose arguments mix aggregate and detail
 * subexpressions into the default tabular query of the parent query, leaving a reference to the
 * new tabular item in its place. This applies only when the parent query has autoSummary off and
 * the node lies inside a projection. For a rollup aggregate with no for clause, apply first builds
 * one from the aggregate's scope, so the break keys travel with it. Registered for pass 44.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPDataItem;
import com.norbevia.xqe.ast.rqp.RQPDataItemRef;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.v5Exp.V5AggregateBreakClause;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class PushExprContainsDetailAndAggregateExprToTabularQuery extends RQPTransformation 
{
  public PushExprContainsDetailAndAggregateExprToTabularQuery()
  {
    mName   = "PushAggregateExprContainsDetailAndAggregateExprToTabularQuery";
    mPassNumbers = new int[] {44};
    mTypes = new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN,
                        V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN,
                        V5ExpNodeTypeEnum.V5_EXP_MOVING_RUNNING_FCN}; 
    mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST; 
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    RQPQuery queryOfAggregate  = RQPQuery.getRQPQuery(node);
    // The tabular query belongs to the parent of the aggregate's query, the same query whose
    // autoSummary setting passesNodeCondition checks.
    RQPTabularQuery tabularQuery = queryOfAggregate.getParentRQPQuery().getDefaultTabularQuery();
    // passesNodeCondition has already required this data item ancestor; its name is the preferred
    // name of the new tabular item.
    RQPDataItem itemAncestor = (RQPDataItem)node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
    String preferredName = itemAncestor.getName();
    
    V5AggregateFunction aggregate = (V5AggregateFunction)node;
    if (aggregate.getRollupAggregateNode())
    {
      // An existing for clause is kept as it is; only a missing one is built.
      V5AggregateBreakClause forClause = aggregate.getForClause();
      if (forClause == null)
      {
        forClause = (V5AggregateBreakClause)environment.getNodeFactory().createNode(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE);

        // Each scope item's first data item reference is followed to the item it refers to, and a
        // copy of that item's expression becomes one break key. A scope referring to Region and
        // Year gives a for clause with copies of both expressions.
        IXQEQueryNode [] scope = DetectNoOpAggregates.getScope(aggregate, environment);
        for (IXQEQueryNode scopeItem : scope)
        {
          RQPDataItemRef diRef = (RQPDataItemRef)scopeItem.getFirstChildByType(RQPNodeTypeEnum.RQPDATAITEMREF);
          IXQEQueryNode pbExpr = environment.getNodeFactory().deepCopyNode(diRef.getReferencedItem().getExpression());
          forClause.addChild(pbExpr);
        }
        aggregate.addChild(forClause);
      }
    }
    
    RQPDataItem tabularItem = tabularQuery.getRQPDataItem(environment, node, preferredName);
    RQPDataItemRef rqpDataItemRef = RQPDataItemRef.create(environment, tabularQuery.getName(), tabularItem.getName());
    node.exchange(rqpDataItemRef);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();
    if (!super.passesNodeCondition(node, environment))
    {
      traceNodeCondition(false, "The expression node is not under under RQPQuery structures", trace);
      return false;
    }

    RQPQuery queryOfAggregate  = RQPQuery.getRQPQuery(node);
    if (queryOfAggregate.getParentRQPQuery().isAutoSummaryTRUE())
    {
      traceNodeCondition(false, "The transformation is applicable only for query with autoSummary=false", trace);
      return false;
    }

    RQPDataItem itemAncestor = (RQPDataItem)node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
    if (itemAncestor == null)
    {
      traceNodeCondition(false, "The expression node is not from the projection list", trace);
      return false;
    }

    if (!expContainsDetailAndAggregateExpr(environment, node))
    {
      traceNodeCondition(false, "The expression node does not contain both aggregate and detail expression", trace);
      return false;
    }
    return true;
  }

  /**
   * Both must hold. The aggregate test looks only below the node's children, so the node being an
   * aggregate itself does not count; the detail test is left to RQPUtilities.containsDetailExpr.
   */
  public boolean expContainsDetailAndAggregateExpr(PlanningEnvironment environment, IXQEQueryNode expression)
  {
    return isExpressionContainsAggregateExpr(expression) && RQPUtilities.containsDetailExpr(expression);
  }

  /**
   * Example: for total(x + total(y)) the child x + total(y) holds an aggregate, so the result is
   * true; for total(x) with x a plain column no child does, so the result is false.
   */
  private boolean isExpressionContainsAggregateExpr(IXQEQueryNode expr)
  {
    for (int i = 0; i < expr.getNumberChildren(); ++i )
    {
      if (RQPUtilities.hasAggregateInExpression(expr.getChild(i)))
      {
        return true;
      }
    }
    return false;
  }
}
