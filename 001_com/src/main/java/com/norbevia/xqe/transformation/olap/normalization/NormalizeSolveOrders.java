/*
 * Renumbers the solve orders of all calculated member definitions and report summary expressions
 * in a query as evenly spaced values during pass 5. The first node to pass passesNodeCondition
 * triggers apply, which processes the whole query at once. apply then marks the query normalized,
 * so every other node in that query is rejected afterwards. Nodes with the undefined or maximum
 * solve order, or an absolute solve order, are left unchanged by both methods.
 */
package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;

/**
* Normalize solve orders.
*/
public final class NormalizeSolveOrders extends Transformation {

  /**
  * Default Constructor.
  */
  public NormalizeSolveOrders() {
    mName = "Normalize solve orders.";
    mPassNumbers = new int[] { 5 };
    mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION,
      OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR };
  }

  /** {@inheritDoc} **/
  public void apply(IXQEQueryNode target, PlanningEnvironment environment) {
    MDXQuery queryNode = (MDXQuery) target
      .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    int[] calcTypes = { OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION,
      OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR };
    IXQEQueryNode[] calcMemberDefNodes = queryNode
      .getDescendantsOfTypes(calcTypes, false);

    // Sorting by solve order places equal values next to each other, so each distinct value
    // receives a single normalized step.
    calcMemberDefNodes = SolveOrderUtil
      .sortCMBySolveOrder(calcMemberDefNodes);

    // Starting at the undefined value ensures the first eligible node differs from it and gets the
    // first step, since nodes with the undefined value are skipped.
    int lastV5SOIndex = SolveOrderUtil.getUndefinedMDXSolveOrder();
    int lastMDXSOIndex = 0;
    for (int i = 0; i < calcMemberDefNodes.length; i++) {
      int solveOrder = SolveOrderUtil.getSolveOrder(calcMemberDefNodes[i]);
      if ( solveOrder == SolveOrderUtil.getUndefinedMDXSolveOrder()
        || solveOrder == SolveOrderUtil.getMaxMDXSolveOrder()
        || SolveOrderUtil.isAbsoluteSolveOrder(calcMemberDefNodes[i]) ) {
        continue;
      }

      // increase when the solve order changes.
      if (lastV5SOIndex != solveOrder) {
        lastMDXSOIndex = lastMDXSOIndex
          + SolveOrderUtil.getIncNormalizedSolveOrder();
      }
      SolveOrderUtil.setSolveOrder(calcMemberDefNodes[i], lastMDXSOIndex);
      lastV5SOIndex = solveOrder;
    }

    queryNode.setSolveOrdersNormalized();
  }

  /** {@inheritDoc} **/
  public boolean passesNodeCondition(IXQEQueryNode target,
    PlanningEnvironment environment) {

    XQETrace trace = environment.getTrace();

    MDXQuery queryNode = (MDXQuery) target
      .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
    if (queryNode.isSolveOrdersNormalized()) {
      traceNodeCondition(false,
        "The solve orders have already been normalized.", trace);
      return false;
    }

    int solveOrder = SolveOrderUtil.getSolveOrder(target);
    if ( solveOrder == SolveOrderUtil.getMaxMDXSolveOrder()
      || solveOrder == SolveOrderUtil.getUndefinedMDXSolveOrder()
      || SolveOrderUtil.isAbsoluteSolveOrder(target) ) {
      traceNodeCondition(false,
        "The solve order for the node does not need to be normalized.", trace);
      return false;
    }

    traceNodeCondition(false, "Solve orders can be normalized.", trace);
    return true;
  }
}
