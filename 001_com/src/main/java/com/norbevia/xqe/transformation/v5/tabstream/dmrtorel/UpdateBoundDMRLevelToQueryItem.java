/*
 * Replaces a bound level identifier inside a pushed detail filter with its relational query item,
 * using UpdateBoundLevelToQueryItem. passesNodeCondition rejects nodes outside a pushed detail
 * filter and then lets the helper decide and give a reason. apply checks member comparison
 * consistency before it replaces the node. The rule shares pass 4 with the measure and member
 * replacement rules.
 */
package com.norbevia.xqe.transformation.v5.tabstream.dmrtorel;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.UpdateBoundLevelToQueryItem;

/**
 * Converts a bound DMR level in a pushed detail filter expression and replaced with its bound relational query item.
 */
public final class UpdateBoundDMRLevelToQueryItem extends Transformation {

    /**
     * Creates a new UpdateBoundDMRLevelToQueryItem instance.
     */
    public UpdateBoundDMRLevelToQueryItem() {
        mName = "Update bound DMR level with query item.";
        // Pass 4 follows the expansion pass (3), so levels produced from hierarchies there are
        // present by now.
        mPassNumbers = new int[] { V5DMRToRelationalTransformationLibrary.REPLACE_WITH_RELATIOANL_PASS_NUMBER };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
    }

    /**
     * Replace the bound DMR level with its run-time query item.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        V5BoundModelIdentifier v5BoundId = (V5BoundModelIdentifier) node;
        // The consistency check runs before the update, while the identifier is still in the tree
        // in its original form.
        UpdateBoundLevelToQueryItem.verifyConsistencyOfMemberComparison(v5BoundId);
        UpdateBoundLevelToQueryItem.updateBoundLevelToQueryItem(node, environment, true);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        if (!DMRToRelUtil.isInPushedDetailFilter(node)) {
            traceNodeCondition(false, "The bound identifier is not within a pushed detail filter.", trace);
            return false;
        } else {
            // The one-element array works as an out-parameter that the helper fills with its
            // reason. That reason is traced only when the condition holds; in every other case a
            // fixed message is traced instead.
            String[] reason = new String[] { "" };
            boolean conditionMet = UpdateBoundLevelToQueryItem.checkNodeCondition(node, reason);
            if (conditionMet) {
                traceNodeCondition(conditionMet, reason[0], trace);
                return conditionMet;
            } else {
                traceNodeCondition(false, "The bound identifier does not need any conversion.", trace);
                return false;
            }
        }
    }

}
