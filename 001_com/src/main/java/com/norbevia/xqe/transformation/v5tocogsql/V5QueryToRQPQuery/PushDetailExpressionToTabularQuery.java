/*
 * Pushes detail-level scalar functions and bound identifiers or references down into the default
 * tabular query by delegating to RQPTabularQuery.pushDetailExpressionsToTabularQuery, once
 * passesNodeCondition has ruled out nodes that must stay where they are. The node condition keeps
 * out the right operand of an IN, nodes already under a tabular or bridge tabular query,
 * first/last relational subqueries, embedded filters and references marked as not detail. Scalar
 * functions must also pass the public static canPushScalarFunctionToTabularQuery, which consults
 * the STAY_IN_OUTER_QUERY marker through shouldStayInOuterQuery. The case/if subclass reuses this
 * node condition and this push as its fallback.
 */
package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPQuery;
import com.norbevia.xqe.ast.rqp.RQPTabularQuery;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundDataItemReference;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public class PushDetailExpressionToTabularQuery extends RQPTransformation
{
  
  /**
   * Property name checked on projections and detail filters; any Boolean value stored under it,
   * true or false, keeps enclosed scalar functions out of the tabular query.
   */
  public static final String STAY_IN_OUTER_QUERY = "stayInOuterQuery";

  public PushDetailExpressionToTabularQuery()
  {
    mName = "Push detail expression to tabular query.";
    mPassNumbers = new int[] { 65 };
    mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN,
                         V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER,
                         V5ExpNodeTypeEnum.V5_EXP_BOUND_QUERYITEM_REFERENCE,
                         V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE,
                         V5ExpNodeTypeEnum.V5_EXP_BOUND_SQLQUERYITEM_REFERENCE
                         };
    mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
    mMode = QTEAbstractTransformation.Mode.TOP_DOWN_FAST;
  }

  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    RQPTabularQuery.pushDetailExpressionsToTabularQuery(node, environment);
  }

  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace xqeTrace = environment.getTrace();

    // make sure the target node is under rqpQuery scope
    if (!super.passesNodeCondition(node, environment))
    {
      traceNodeCondition(false, "The V5BoundMultipartIdentifier node is not under RQPQuery structures", xqeTrace);
      return false;
    }
    IXQEQueryNode parent = node.getParent();
    
    // Only the second child of a two-child IN expression is held back; the first child can still
    // be pushed.
    if (parent.getNumberChildren() == 2
        && node.getParent().getType() == V5ExpNodeTypeEnum.V5_EXP_IN_EXP
        && parent.getChild(1) == node)
    {
      traceNodeCondition(false, "The IN predicate argument does not get pushed to the tabular query.", xqeTrace);
      return false;
    }

    RQPQuery rqpQuery = RQPQuery.getRQPQuery(node);
    // Only nodes whose nearest RQP query is neither a tabular query nor a bridge tabular query are
    // candidates; all others reach the final rejection.
    if (rqpQuery.getType() != RQPNodeTypeEnum.RQPTABULARQUERY &&
        !rqpQuery.isBridgeTabularQuery())
    {
      if (rqpQuery.isRelalionalSubqueryForFirstAndLast())
      {
        traceNodeCondition(false, "Skip this transformation in the context of a DMR relationalSubquery for first and last.", xqeTrace);
        return false;
      }
      
      if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN)
      {
        if (!canPushScalarFunctionToTabularQuery(node))
        {
          traceNodeCondition(false, "The projection needs to stay outside fact streams.", xqeTrace);
          return false;
        }
      }
      
      // if the node will be or is pushed to the default tabular query, don't push it again.
      if (node.getAncestorOfType(RQPNodeTypeEnum.RMEMBEDDEDFILTER) != null)
      {
        traceNodeCondition(false, "The V5BoundMultipartIdentifier node will be under the tabular query.", xqeTrace);
        return false;
      }

      // nodes explicitly marked as not detail are not pushed
      if (node.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE)
      {
        // Only an explicit false blocks the push; a missing property or true lets the reference
        // through. This rejection is not traced.
        Boolean b = (Boolean) node.getPropertyValue("isDetail");
        if (b != null && b.booleanValue() == false)
        {
          return false;
        }
      }

      traceNodeCondition(false, "The V5BoundMultipartIdentifier node needs to be pushed to the tabular query", xqeTrace);
      return true;
    }
    traceNodeCondition(false, "The target node is already under the tabular query.", xqeTrace);
    return false;
  }

  /**
   * Returns true only when none of the four checks objects, and they are tried in order:
   * outer-query marker, data item reference, aggregate, calculation reference.
   */
  public static boolean canPushScalarFunctionToTabularQuery(IXQEQueryNode node)
  {
    if(PushDetailExpressionToTabularQuery.shouldStayInOuterQuery(node))
    {
      return false;
    }
    IXQEQueryNode[] descendantsOfType = node.getDescendantsOfType(RQPNodeTypeEnum.RQPDATAITEMREF, true);
    if(descendantsOfType.length > 0)
    {
      // if it has data item reference, it is not pushed down.
      return false;
    }
    
    if(RQPUtilities.hasAggregateInExpression(node))
    {
      // aggregates are not pushed down
      return false;
    }
    
    if(containsCalculationReference(node))
    {
      // if the node contains calc reference (but not query ref item reference), do not push down
      return false;
    }
    return true;
  }
  
  /**
   * Returns true at the first bound data item reference that is not a query-ref item; with no such
   * reference below the node it returns false.
   */
  private static boolean containsCalculationReference(IXQEQueryNode node)
  {
    for(IXQEQueryNode ref : node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_BOUND_DATAITEM_REFERENCE, false))
    {
      V5BoundDataItemReference boundRef = (V5BoundDataItemReference)ref;
      if(!boundRef.isQueryRefItem())
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The nearest detail filter and the nearest data item ancestor are checked separately; a marker
   * on either one is enough.
   */
  public static boolean shouldStayInOuterQuery(IXQEQueryNode node)
  {
    // the enclosing projection or detail filter may be marked to stay in the outer query
    IXQEQueryNode detailFilter = node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
    IXQEQueryNode projection = node.getAncestorOfType(RQPNodeTypeEnum.RQPDATAITEM);
    if( (projection != null && projection.getBooleanPropertyValue(PushDetailExpressionToTabularQuery.STAY_IN_OUTER_QUERY) != null) ||
        (detailFilter != null && detailFilter.getBooleanPropertyValue(PushDetailExpressionToTabularQuery.STAY_IN_OUTER_QUERY) != null) 
       )
    {
      return true;
    }
    return false;
  }
}
