/*
 * Removes a ROLAP relative time member's calculated member from the tree during pass 5 while
 * keeping it reachable from the target. apply detaches the member's definition, stores the
 * calculated member reference in the calcMember property of the target, and then detaches the
 * reference, leaving the target with no children. passesNodeCondition requires exactly one child,
 * so a node already processed is not processed again.
 */
package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXCurrentMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
* Hide the ROLAP relative time members.
*/  
public final class HideROLAPRelativeTimeMember extends Transformation {

    /** Name of the property that holds the calculated member. */
  public static final String PROP_CALCULATED_MEMBER = "calcMember";

    /**
     * Constructor.
     */
    public HideROLAPRelativeTimeMember() {
        mName = "Hide ROLAP relative time members.";
        mPassNumbers = new int[] { 5 };
        mTypes = new int[] {
            OLAPNodeTypeEnum.COGMDX_ROLAP_RELATIVE_TIME_MEMBER };
    }

    /** {@inheritDoc} **/
    public void apply(IXQEQueryNode target, PlanningEnvironment env) {
        MDXCalculatedMemberReference calcMember = (MDXCalculatedMemberReference) target.getChild(0);
        calcMember.getDefinition().detach();
        // The reference is kept here because after the next line it is no longer a child of the
        // target.
        target.setPropertyValue(PROP_CALCULATED_MEMBER, calcMember);
        calcMember.detach();
    }

    /** {@inheritDoc} **/
    public boolean passesNodeCondition(IXQEQueryNode target, PlanningEnvironment env) {

      XQETrace trace = env.getTrace();

      if (target.getNumberChildren() != 1) {
        traceNodeCondition(false,
            "The transformation has already been applied.", trace);
        return false;
      }

      // Runs before the first child is cast to a calculated member reference.
      target.throwOnInvalidChildCategories();

      MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference) target
        .getChild(0);
      
      IXQEQueryNode[] currentMemberRef = calcRef.getDefinition().getDescendantsOfType(OLAPNodeTypeEnum.MDX_CURRENTMEMBER, false);
      // The transformation waits while any current member in the definition still meets the node
      // condition of RemoveMDXCurrentMemberFromValueExpressionTuples, so that normalization
      // happens on the definition before it is hidden.
      for (IXQEQueryNode child : currentMemberRef) {
        if (RemoveMDXCurrentMemberFromValueExpressionTuples.nodeCondition((MDXCurrentMember) child, null)) {
          traceNodeCondition(false,
                "Current member normalization must occur first.", trace);
          return false;
        }
      }
      
      traceNodeCondition(true, "The transformation can be applied.", trace);
      return true;
    }
}
