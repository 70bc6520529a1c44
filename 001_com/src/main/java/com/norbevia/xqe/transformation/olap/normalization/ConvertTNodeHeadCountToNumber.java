/*
 * Turns the head-count child of a head-suppression node into a fixed number during pass 39.
 * passesNodeCondition lets apply run only while the head count exists and is not yet converted,
 * and only when the suppression node has no parent or sits under a set. apply reads the tuple
 * count from an MDX_SET first child and doubles it when that set projects a nested level
 * calculation. It stores the result as the constant and marks the head count converted, so the
 * condition fails on later visits.
 */
package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyHeadSuppression;
import com.norbevia.xqe.ast.olap.TNodeHeadCount;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.nestedlevelcalculation.Util;

/**
* A Transformation to convert TNodeHeadCount into a constant value containing
* the head count number.
*/
public final class ConvertTNodeHeadCountToNumber extends Transformation {

  /**
  * Default Constructor.
  */
  public ConvertTNodeHeadCountToNumber() {
    mName = "Convert TNodeHeadCount to numeric value.";
    mPassNumbers = new int[] { 39 };
    mTypes = new int[] {
      OLAPNodeTypeEnum.TNODE_APPLY_HEAD_SUPPRESSION };
  }

  /** {@inheritDoc} **/
  public void apply(IXQEQueryNode target, PlanningEnvironment env) {
    // Stays 0 when the first child is not an MDX_SET; in that case no constant is stored below,
    // but the node is still marked converted.
    int numberOfProjectedTuples = 0;
    TNodeHeadCount headCountNode = 
      ((TNodeApplyHeadSuppression) target).getTNodeHeadCount();

    if (target.getChild(0).getType() == OLAPNodeTypeEnum.MDX_SET) {
      AbstractMDXSet childSet = (AbstractMDXSet) target.getChild(0);
      numberOfProjectedTuples = childSet.getNumberOfProjectedTuples();
      
      // Example: a set projecting 3 tuples that contains a nested level calculation gives a head
      // count of 6.
      if (projectsNestedLevelCalculation(childSet)) {
        //Verify if set projects nested level calculation.  If so, then we need to 
        //project both the calculated member and level.
        numberOfProjectedTuples = 2 * numberOfProjectedTuples;
      }
        
      headCountNode.setConstantValue(numberOfProjectedTuples);
    }

    // Set in every case so that passesNodeCondition rejects this node afterwards, even when no
    // constant was stored.
    headCountNode.setBeenConverted(true);
  }
  
  /**
   * Searches below the set's first child, not the set itself, and stops at the first calculated
   * member reference that Util reports as a nested level calculation; sb is passed to Util and
   * never read here.
   */
  private boolean projectsNestedLevelCalculation(IXQEQueryNode childSet) {
    StringBuilder sb = new StringBuilder();
    IXQEQueryNode[] calcRefs = childSet.getChild(0).getDescendantsOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE, true);
    for (IXQEQueryNode calcRef : calcRefs) {
      if (Util.isNestedLevelCalculation((MDXCalculatedMemberReference)calcRef, sb)) {
        return true;
      }
    }
    return false;
  }
  

  /** {@inheritDoc} **/
  public boolean passesNodeCondition(IXQEQueryNode target, PlanningEnvironment environment) {
    XQETrace trace = environment.getTrace();
    TNodeHeadCount headCountNode = 
      ((TNodeApplyHeadSuppression) target).getTNodeHeadCount();
    if ((headCountNode != null) && (!headCountNode.getIsConverted())) {
      // A suppression node with no parent is accepted; only a parent outside the abstract MDX set
      // category blocks the conversion.
      if (target.getParent() != null &&  !target.getParent().isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET)) {
        traceNodeCondition(false, "Invalid parent for TNodeApplyHeadSuppression", trace); 
        return false;
      }
      
      traceNodeCondition(true, "TNodeHeadCount is valid.", trace);
      return true; // valid headCount
    }
    
    traceNodeCondition(false, " Invalid head count or TNodeHeadCount already been converted", trace); 
    return false; 
  }
}
