package com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.rqp.RQPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5QuerySet;
import com.norbevia.xqe.ast.v5.query.V5DataItem;
import com.norbevia.xqe.ast.v5.query.V5Selection;
import com.norbevia.xqe.ast.v5Exp.V5AggregateFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Calculate aggregates keyword when referenced.
 */
public class ResolveDataItemReferenceCalculateAggregate extends Transformation {

  public ResolveDataItemReferenceCalculateAggregate() {
    mName = "ResolveDataItemReferenceCalculateAggregate.";
    mPassNumbers = new int[] { 9 };
    mTypes = new int[] { V5NodeTypeEnum.DATAITEM };
    mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void apply(IXQEQueryNode lcl_node, PlanningEnvironment environment) {
    /*
     * The v5 query might have further modification on the aggregate of a calculate aggregate node. When the item is
     * used again in a calculate aggregation section we will have to take those modifications into consideration.
     */
    V5DataItem node = (V5DataItem) RQPUtilities.findTargetDataItem(
        lcl_node,
        ((V5DataItem) lcl_node).getNameProperty());

    // When the name resolves to a target data item, a deep copy of that item replaces this
    // reference and nothing else is rewritten.
    if (node != null) {
      lcl_node.exchange(environment.getNodeFactory().deepCopyNode(node), false);
      return;
    }

    V5Selection v5sel = RQPUtilities.getV5Selection(lcl_node);
    V5DataItem node2 = v5sel.getDataItemByRefName(((V5DataItem) lcl_node).getNameProperty());

    // A reference that names no data item in the selection is removed from the tree.
    if (node2 == null) {
      lcl_node.extract();
      return;
    }

    // A reference whose selection item is its own parent would expand into itself, so it is
    // removed instead.
    if (node2 == lcl_node.getParent()) {
      lcl_node.extract();
      return;
    }

    // The first child is copied so that resolving references below never alters the selection
    // item's own expression.
    IXQEQueryNode nodeAggExpr = node2.getChild(0);
    nodeAggExpr = environment.getNodeFactory().deepCopyNode(nodeAggExpr);

    IXQEQueryNode[] dataitems = nodeAggExpr.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, true);
    for (int i = 0; i < dataitems.length; ++i) {

      boolean isChildOfGroupAggregation = false;
      // Any enclosing aggregate of type 201031 or 201033 whose subtype is a group aggregation
      // makes this reference removable, since the group aggregation already covers it.
      IXQEQueryNode[] aggregateNodes = dataitems[i].getAncestorsOfTypes(new int[] {V5ExpNodeTypeEnum.V5_EXP_VALUE_SUMMARY_FCN, V5ExpNodeTypeEnum.V5_EXP_VALUE_ANALYTIC_FCN});
      for (int j = 0; j < aggregateNodes.length; ++j) {
        if (RQPUtilities.isGroupAggrationFunction(((V5AggregateFunction)aggregateNodes[j]).getSubType())) {
          isChildOfGroupAggregation = true;
          break;
        }
      }
      if (isChildOfGroupAggregation) {
        dataitems[i].extract();
        continue;
      }

      IXQEQueryNode tmpAggrExpr= null;
      // Inside a 201037 ancestor the detail expression is used; everywhere else the aggregate
      // expression is used.
      boolean useDetailExpression = (dataitems[i].getAncestorOfType(V5ExpNodeTypeEnum.V5_EXP_AGGREGATE_BREAK_CLAUSE) != null);
      if (useDetailExpression) {
        tmpAggrExpr = ((V5DataItem)dataitems[i]).getDetailExpression();
      } else {
        tmpAggrExpr = ((V5DataItem)dataitems[i]).getAggregateExpression(environment);
      }

      // When the reference carries no expression of its own, it is resolved through the target
      // data item found from node2; that lookup is assumed to succeed here.
      if (tmpAggrExpr == null) {
        IXQEQueryNode dataItem = RQPUtilities.findTargetDataItem(node2, ((V5DataItem)dataitems[i]).getNameProperty());
        if (useDetailExpression) {
          tmpAggrExpr = ((V5DataItem)dataItem).getDetailExpression();
        } else {
          tmpAggrExpr = ((V5DataItem)dataItem).getAggregateExpression(environment);
        }
      }
      tmpAggrExpr = environment.getNodeFactory().deepCopyNode(tmpAggrExpr);

      // If the whole copied expression is itself the reference, the local variable is replaced,
      // because the copy has no parent to exchange into.
      if (nodeAggExpr == dataitems[i]) {
        nodeAggExpr = tmpAggrExpr;
      } else {
        dataitems[i].exchange(tmpAggrExpr, false);
      }
    }
    
    AggregateExpressionBuilder aggregateExprBuilder = new AggregateExpressionBuilder(environment);
    // The aggregate property of node2 chooses how the rebuilt expression is wrapped.
    IXQEQueryNode aggregateExpr = aggregateExprBuilder.generateAggregateExpression(node2.getAggregateProperty(), nodeAggExpr);
    node2.setAggregateExpression(aggregateExpr);
    
    /*
     * Since we are moving the aggregate function to the top level v5data item, we have to move
     * the new detail aggregate function to a detail context. In CQL the detail aggregate function 
     *  can reference some presentation expressions.
     */
    replaceChildV5DataItemDetailExpressionWithDetailContext(environment, node2);
    // This runs after the detail expressions are moved, so that the detail context sees the
    // rewritten tree.
    updateDetailContext(environment, v5sel, node2);
    
    // When node2 is the node being transformed it was updated in place; otherwise the reference
    // gets a deep copy of the updated item.
    if (node2 != lcl_node) {
      lcl_node.exchange(environment.getNodeFactory().deepCopyNode(node2), false);
    }
  }
  
  /**
   * Each nested data item's detail expression is swapped for its detail context, and then the data
   * item node is removed from expr.
   */
  private void replaceChildV5DataItemDetailExpressionWithDetailContext(PlanningEnvironment environment, IXQEQueryNode expr) {
    IXQEQueryNode[] dataitems;
    dataitems = expr.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);

    for (int j = 0; j < dataitems.length; j++) {
        ((V5DataItem)dataitems[j]).getDetailExpression().exchange( ((V5DataItem)dataitems[j]).getDetailContext(environment) );
        dataitems[j].extract();
    }
  }
  
  /**
   * Data item references inside node2's detail context are replaced by the detail context of the
   * matching selection item, when one exists, and then removed.
   */
  private void updateDetailContext(PlanningEnvironment environment, V5Selection sel, V5DataItem node2) {
    IXQEQueryNode dc = (IXQEQueryNode) node2.getPropertyValue("detailContext");

    IXQEQueryNode[] drefs;
    drefs = dc.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);

    for (int j = 0; j < drefs.length; j++) {
      V5DataItem di = (V5DataItem)drefs[j];
      V5DataItem refDIInSelection = sel.getDataItemByRefName(di.getNameProperty());
      if (refDIInSelection != null) {
          di.getDetailExpression().exchange( refDIInSelection.getDetailContext(environment) );
      }
      di.extract();
    }

    // If the detail context is itself a single data item, its detail expression becomes the detail
    // context and the wrapper is removed.
    if (dc.getType() == V5NodeTypeEnum.DATAITEM) {
      node2.setDetailContext(((V5DataItem)dc).getDetailExpression());
      dc.extract();
    }
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
    XQETrace xqe_trace = environment.getTrace();

    //Cannot transform because it's already been transformed.
    if (null != ((V5DataItem)node).getAggregateExpression()) {
      return false;
    }

    // Checking to see if the current node has a aggregate property and it has been set to "calculated".
    String aggr = ((V5DataItem)node).getAggregateProperty();
    // Only items whose aggregate property is exactly "calculated" qualify; a null property is
    // rejected.
    if (aggr != null && aggr.equals("calculated")) {

      // Check that the node is within a relational query.
      if (node.isWithinScope(V5NodeTypeEnum.QUERY, OLAPNodeTypeEnum.MDX_QUERY)) {
        V5QuerySet querySet = (V5QuerySet) node.getAncestorOfType(V5NodeTypeEnum.QUERYSET);

        if (querySet == null) {
          return false;
        }

        // The transformation applies only when the query set contains an RQP query of type 801017.
        if (!querySet.hasDescendantOfType(RQPNodeTypeEnum.RQPQUERY, false)) {
          traceNodeCondition(false, "The query is not a relational query.", xqe_trace);
          return false;
        }

        // Trying to find the data item within the selection.
        V5Selection sel = RQPUtilities.getV5Selection(node);
        V5DataItem dataItemInSelection = sel.getDataItemByRefName(((V5DataItem)node).getNameProperty());


        // The node qualifies when it is the selection item or sits directly under it. Otherwise
        // the selection item must already have an aggregate expression, so it is processed first.
        boolean passedInNodeMatchesTheDataItemInSelection = (dataItemInSelection == node);
        passedInNodeMatchesTheDataItemInSelection = passedInNodeMatchesTheDataItemInSelection || (dataItemInSelection == node.getParent()); 
        // If there is a data item in the selection, then it either has aggregate expression or its parent is the same as node.
        if (dataItemInSelection != null && ( passedInNodeMatchesTheDataItemInSelection == false) && (null == dataItemInSelection.getAggregateExpression())) {
            return false;
        }
        
        // It makes no sense to continue if we do not have a data items
        // below us...
        IXQEQueryNode[] descendants = node.getDescendantsOfType(V5NodeTypeEnum.DATAITEM, false);
        if (descendants.length == 0) {
            return false;
        }

        // Verify that the data items below us point to
        // actual dataitems in the projection list and
        // not some external data item.
        for (int i = 0; i < descendants.length; i++) {
            V5DataItem v5DiDescendant = (V5DataItem) descendants[i];
            // A nested reference below a descendant stops the rewrite.
            if (v5DiDescendant.hasDescendantOfType(V5NodeTypeEnum.DATAITEM, false)) {
                // This guy has a v5dataitemref below him
                // it is not safe to transform 
                // this tree. This dataitem is probably not
                // pointing to something in the query
                return false;
            }

            // Descendants without an aggregate expression must resolve to a target data item and
            // must not carry refModelObjectName.
            if (null == v5DiDescendant.getAggregateExpression()) {
                // I have found a dataitem with refmodelobjectname
                // Bypass this transformation as this is the work of
                // others.
                if (null != v5DiDescendant.getPropertyValue("refModelObjectName")) {
                    return false;
                }
                V5DataItem targetDataItem = (V5DataItem) RQPUtilities.findTargetDataItem(node, v5DiDescendant.getNameProperty());

                if (null == targetDataItem) {
                    return false;
                }
            }
        }
        return true;
      } else {
        traceNodeCondition(false, "The node is not a relational query.", xqe_trace);
        return false;
      }
    }
    return false;
  }
}
