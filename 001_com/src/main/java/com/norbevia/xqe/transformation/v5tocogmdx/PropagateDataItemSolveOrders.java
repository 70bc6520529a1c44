package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Propagates the property value of solveOrder on a V5DataItem node to every
 * V5MemberFunction descendant without a previously defined solveOrder value.
 */
public final class PropagateDataItemSolveOrders extends AbstractV5ToCogMDXTransformation
{

  // -------------------------------------
  // Public constructors
  // --------------------

  /**
   * Public constructor requires no arguments
   */
  public PropagateDataItemSolveOrders()
  {
    mName = "Propagate a data item's solve order.";
    // Passes 4 and 8 match the rollupAggregate transform, so both properties are cleared before
    // RemoveV5DataItem can remove the item.
    mPassNumbers = new int[] { 4, 8 };
    mTypes = new int[] { V5NodeTypeEnum.DATAITEM }; // V5DataItem
  }

  // -------------------------------------
  // Transformation Implementation
  // --------------------

  /**
   * @param node IXQEQueryNode
   */
  @Override
  public void apply(IXQEQueryNode node, PlanningEnvironment environment)
  {
    // Grab solveOrder property value (can't be null since we can only match
    // nodes that have this property).
    Integer solveOrder = ((V5DataItem) node).getSolveOrderProperty();

    // Propagate the property value to all V5MemberFunctions
    IXQEQueryNode[] memberFcn = node.getDescendantsOfType(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN, false);
    for (int i = 0; i < memberFcn.length; i++)
    {
      V5MemberFunction v5member = (V5MemberFunction) memberFcn[i];
      // A solve order already set on a member function is kept; only unset ones get the data
      // item's value, so an inner setting wins.
      if (v5member.getSolveOrder() == null)
      {
        // The same Integer value is given to every matching descendant, so they all share one
        // solve order.
        v5member.setSolveOrder(solveOrder);
      }
    }

    // Always remove the property so this transform is not re-applied.
    node.removeProperty("solveOrder");
  }

  /**
   * The V5DataItem node must not have any unresolved V5DataItem descendants
   * because this could cause stale propagation information. The data item
   * expression must also not be waiting to be coerced to a member function.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();

    // This null check is what apply relies on when it reads the property without testing for null.
    if(((V5DataItem) node).getSolveOrderProperty() == null)
    {
      traceNodeCondition(false, "The data item does not have a solveOrder property.", trace);
      return false;
    }
    else if (node.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.DATAITEM, false) != null)
    {
      traceNodeCondition(false, "The data item contains unresolved V5DataItem nodes.", trace);
      return false;
    }
    else if (CoerceValueExpressionToV5MemberExpression.willBeCoercedToMember((V5DataItem) node))
    {
      traceNodeCondition(false, "The data item expression must first be coerced to a member function.", trace);
      return false;
    }
    else
    {
      // The trace text spelling is kept as it stands.
      traceNodeCondition(true, "The data item has a solvOrder property that can be propagated.", trace);
      return true;
    }
  } 
}
