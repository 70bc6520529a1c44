/*
 * Gives the unreferenced solve order from SolveOrderUtil to calculated member definitions that no
 * edge references, in pass 6 and only on the initial iteration. passesNodeCondition skips
 * definitions that already hold that value or have an absolute solve order. It also skips those
 * for which CMSolveOrderTiesComparator finds a calculated member reference. apply then writes the
 * value, so the first check rejects the node on later visits.
 */
package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.CMSolveOrderTiesComparator;
import com.norbevia.xqe.transformation.olap.util.SolveOrderUtil;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
* Initialize solve orders for calculations not referenced from the query Should
* be done after NormalizeSolveOrders.
*/
public final class InitializeUnReferencedSolveOrders extends Transformation {

  /**
  * Default Constructor.
  */
  public InitializeUnReferencedSolveOrders() {
    mName = "Initialize solve orders for calculations not referenced from the query";
    // Pass 6 is one above the pass 5 used by NormalizeSolveOrders.
    mPassNumbers = new int[] { 6 };
    mTypes = new int[] { OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION };
    mApplicableIterations = QTEAbstractTransformation.ApplicableIterations.INITIAL;
  }

  /** {@inheritDoc} **/
  public void apply(IXQEQueryNode target, PlanningEnvironment environment) {
    SolveOrderUtil.setSolveOrder(target, SolveOrderUtil
      .getUnreferencedSolveOrder());
  }

  /** {@inheritDoc} **/
  public boolean passesNodeCondition(IXQEQueryNode target,
    PlanningEnvironment environment) {

    XQETrace trace = environment.getTrace();

    if (SolveOrderUtil.getSolveOrder(target) == SolveOrderUtil
      .getUnreferencedSolveOrder()) {
      traceNodeCondition(false, "The solve order is already normalized.", trace);
      return false;
    }

    MDXCalculatedMemberDefinition calcDef = (MDXCalculatedMemberDefinition) target;
    // Absolute solve orders are left untouched here, as they are in NormalizeSolveOrders.
    if (calcDef.isAbsoluteSolveOrder()) {
      traceNodeCondition(false,
        "The solve order is an absolute solve order.", trace);
      return false;
    }

    // A non-null result means a reference to this definition was found, so its solve order is
    // kept.
    if (CMSolveOrderTiesComparator.findCalcRef(calcDef) != null) {
      traceNodeCondition(false,
        "The calculation is referenced from an edge.", trace);
      return false;
    }

    traceNodeCondition(true,
      "The calculation is not referenced from an edge.", trace);
    return true;
  }
}
