/*
 * Rewrites bound member unique names found inside pushed detail filters, handing both the test and
 * the rewrite to UpdateBoundChildrenOfMemberToExpression. passesNodeCondition first limits the
 * rule to nodes under a pushed detail filter and only then asks the shared helper whether the node
 * refers to the children of a member. apply runs on nodes that passed that test. The rule belongs
 * to pass 2 of the library, after the wrap pass (1) and before the expansion pass (3).
 */
package com.norbevia.xqe.transformation.v5.tabstream.dmrtorel;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.UpdateBoundChildrenOfMemberToExpression;

/**
 * Converts the bound children of a DMR member in a pushed detail filter into an expression.
 */
public class UpdateBoundChildrenOfDMRMemberToExpression extends Transformation {
    /**
     * Creates a new UpdateBoundChildrenOfDMRMemberToExpression instance.
     */
    public UpdateBoundChildrenOfDMRMemberToExpression() {
        mName = "Update Bound Children Of DMRMember To Expression.";
        // Pass 2 means nodes reach this rule after WrapDMRMetadataObject has handled them in pass
        // 1.
        mPassNumbers = new int[] { V5DMRToRelationalTransformationLibrary.UPDATE_CHILDREN_PASS_NUMBER };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME };
    }

    /**
     * Convert the bound children of member into an expression.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // No checks are repeated here; the node is expected to have passed passesNodeCondition.
        UpdateBoundChildrenOfMemberToExpression.updateBoundChildrenOfMemberToExpression(node, environment);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        // The pushed-filter test runs first, so the shared member check is never run on bound
        // members outside a pushed detail filter, and those members are left unchanged.
        if (!DMRToRelUtil.isInPushedDetailFilter(node)) {
            traceNodeCondition(false, "The bound identifier is not within a pushed detail filter.", trace);
            return false;
        } else if (UpdateBoundChildrenOfMemberToExpression.checkNodeCondition(node)) {
            traceNodeCondition(true, "The bound identifier is for the children of a member to be converted.", trace);
            return true;
        } else {
            traceNodeCondition(false, "The bound identifier do not need any conversion.", trace);
            return false;
        }
    }
}
