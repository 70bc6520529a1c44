package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5RollupAggregateEnum;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Propagates the property value of the rollupAggregate property on a V5DataItem
 * to the simple node below it. If that simple node is a coercion node, the
 * rollupAggregate is also passed down through the chain of single-child
 * coercion nodes.
 */
public final class PropagateDataItemRollupAggregate extends AbstractV5ToCogMDXTransformation
{
  // -------------------------------------
  // Public constructors
  // --------------------

  /**
   * Public constructor requires no arguments
   */
  public PropagateDataItemRollupAggregate()
  {
    mName = "Propagate a data item's rollupAggregate property.";
    // Runs in passes 4 and 8, the same passes as the solveOrder propagation and RemoveV5DataItem,
    // which only removes a data item once this property is gone.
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
    // Grab the rollupAggregate property from the V5DataItem.
    String rollupAggregateName = ((V5DataItem) node).getRollupAggregateProperty();
    // An unrecognised or empty property string maps to UNKNOWN, which skips the propagation below
    // but still removes the property.
    V5RollupAggregateEnum rollupAggregateToPropagate = V5RollupAggregateEnum.valueOfV5String(rollupAggregateName);

    // Skip the propagation if the V5 text rollupAggregate property could not
    // be converted
    if (rollupAggregateToPropagate != V5RollupAggregateEnum.UNKNOWN)
    {
      // The data item's child is taken after stepping over any 201101 nodes, so the target is the
      // first node below them; the cast assumes it is a simple node.
      IXQEQueryNode child = V5ToCogMDXUtilities.getChildOverSet(node.getChild(0), V5ExpNodeTypeEnum.V5_EXP_SET_FCN);
      // The coercion chain is only walked when the top simple node accepted the value, so a
      // refused top node leaves the nodes below untouched.
      if (shouldPropagate(rollupAggregateToPropagate, ((V5SimpleNode) child).getRollupAggregate()))
      {
        ((V5SimpleNode) child).setRollupAggregate(rollupAggregateToPropagate);
        // if coercion node, propagate down through its single child.
        while ((((V5SimpleNode) child).isCoercion()) && (child.getNumberChildren() == 1))
        {
          // The walk stops at the first non-coercion node or at a node with zero or several
          // children; that last node is still offered the value.
          child = child.getChild(0);
          if (shouldPropagate(rollupAggregateToPropagate, ((V5SimpleNode) child).getRollupAggregate()))
          {
            ((V5SimpleNode) child).setRollupAggregate(rollupAggregateToPropagate);
          }
        }
      }
    }
    // Always remove the property so this transform is not re-applied.
    node.removeProperty("rollupAggregate");
  }

  /**
   * Return true if rollupAggregateToPropagate is not CALCULATED. If it is
   * CALCULATED then propagate only if the simple node value is UNDEFINED,
   * UNKNOWN or CALCULATED.
   * 
   * @param rollupAggregateToPropagate The rollupAggregate value to propagate.
   * @param nodeRollupAggregate The current rollupAggregate value on the
   *        simpleNode.
   * @return <code>boolean</code> True if this rollupAggregate property should
   *         be propagated to the node, or <code>false</code> otherwise.
   */
  private boolean shouldPropagate(V5RollupAggregateEnum rollupAggregateToPropagate, V5RollupAggregateEnum nodeRollupAggregate)
  {
    // A CALCULATED value only overwrites a node that has no real aggregate yet (UNDEFINED or
    // UNKNOWN) or is already CALCULATED, so an explicit aggregate on the expression wins over it.
    if (rollupAggregateToPropagate == V5RollupAggregateEnum.CALCULATED)
    {
      V5RollupAggregateEnum[] enumsToPropagate = new V5RollupAggregateEnum[] { V5RollupAggregateEnum.UNDEFINED,
          V5RollupAggregateEnum.UNKNOWN, V5RollupAggregateEnum.CALCULATED };
      for (V5RollupAggregateEnum aEnum : enumsToPropagate)
      {
        if (nodeRollupAggregate.equals(aEnum))
        {
          return true;
        }
      }
      return false;
    }
    else
    {
      // Any value other than CALCULATED always replaces what the node holds.
      return true;
    }
  }

  /**
   * The V5DataItem node must not have any unresolved V5DataItem descendants
   * because this could cause stale propagation information. The data item
   * expression must also not be waiting to be coerced to a member function,
   * and its first child must be a simple node.
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
  {
    XQETrace trace = environment.getTrace();

    V5DataItem v5DataItem = (V5DataItem) node;
    // ******************************
    // Check original node has a rollupAggregate property
    // ******************************
    // Check propagation condition only for nodes that have this property
    // on the node.
    String rollupAggregate = v5DataItem.getRollupAggregateProperty();
    if (rollupAggregate == null)
    {
      // Without the property there is nothing to propagate, and RemoveV5DataItem can remove the
      // item directly.
      traceNodeCondition(false, "The data item does not have a rollupAggregate property.", trace);
      return false;
    }
    else if ((rollupAggregate.length() > 0) && (V5RollupAggregateEnum.valueOfV5String(rollupAggregate) == V5RollupAggregateEnum.UNKNOWN))
    {
      // An empty string skips this branch and is handled by the later checks; apply then sees
      // UNKNOWN and only removes the property.
      IXQEQueryNode originalV5DataItem = v5DataItem.getOriginalV5DataItem();
      if (originalV5DataItem != null)
      {
        V5RollupAggregateEnum originalRollup = V5RollupAggregateEnum.valueOfV5String(((V5DataItem) originalV5DataItem).getRollupAggregateProperty());
        if (originalRollup != V5RollupAggregateEnum.UNKNOWN)
        {
          // ******************************
          // Original rollupAggregate property was good.
          // ******************************
          v5DataItem.setRollupAggregateProperty(((V5DataItem) originalV5DataItem).getRollupAggregateProperty());
          // The original item's string is copied onto this item, so apply reads a value that maps
          // to a known enum.
          traceNodeCondition(true, "The original data item has a rollupAggregate property that can be propagated.", trace);
          return true;
        }
      }
      rollupAggregate = v5DataItem.getRollupAggregateProperty();
      // Reached when there is no original item or its value is also unknown; the current string is
      // re-read so the message shows this item's value.
      node.throwInternalError("The rollupAggregate setting '" + rollupAggregate + "' is either unsupported or invalid.");
      return false;
    }
    else if (node.getFirstDescendantOfTypeOrdered(V5NodeTypeEnum.DATAITEM, false) != null)
    {
      // Nested data items are resolved first, so the value lands on the expression that remains
      // after they are removed.
      traceNodeCondition(false, "The data item contains unresolved V5DataItem nodes.", trace);
      return false;
    }
    else if (CoerceValueExpressionToV5MemberExpression.willBeCoercedToMember((V5DataItem) node))
    {
      traceNodeCondition(false, "The data item expression must first be coerced to a member function.", trace);
      return false;
    }
    else if ((node.getNumberChildren() != 0) && node.getChild(0).isOfCategory(V5ExpNodeTypeEnum.V5_SIMPLE_NODE))
    {
      // Only the first child is checked for the simple node category; other children are never
      // looked at.
      traceNodeCondition(true, "The data item has a rollupAggregate property that can be propagated.", trace);
      return true;
    }
    traceNodeCondition(false, "The target V5DataItem node does not have a single SimpleNode child.", trace);
    return false;
  } 
}
