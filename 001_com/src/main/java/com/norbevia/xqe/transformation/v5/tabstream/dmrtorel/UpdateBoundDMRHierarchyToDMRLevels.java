/*
 * Replaces a bound model identifier that carries hierarchy wrapper metadata and sits inside a
 * pushed detail filter with levels, using UpdateBoundHierarchyToLevels. passesNodeCondition
 * accepts a node only when it is in a pushed detail filter and its metadata is a HierarchyWrapper.
 * apply then finds the enclosing detail filter and passes its expression to the helper along with
 * the node. It runs in the expansion pass (3), after wrapping (1) and child updates (2), and
 * before pass 4, where bound levels are replaced with query items.
 */
package com.norbevia.xqe.transformation.v5.tabstream.dmrtorel;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5.query.V5DetailFilter;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.wrapper.HierarchyWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.UpdateBoundHierarchyToLevels;

/**
 * Replace occurrences of hierarchy wrapped in DMR metadata object used in pushed detail filter. This does not convert to relational,
 * which is handled by another transformation.
 */
public class UpdateBoundDMRHierarchyToDMRLevels extends Transformation {
    /**
     * Creates a new UpdateBoundDMRHierarchyToDMRLevels instance.
     */
    public UpdateBoundDMRHierarchyToDMRLevels() {
        mName = "Update bound DMR hierarchy with DMR levels.";
        // Pass 3 comes before REPLACE_WITH_RELATIOANL_PASS_NUMBER (4), so any level identifiers
        // made here can still be handled by UpdateBoundDMRLevelToQueryItem.
        mPassNumbers = new int[] { V5DMRToRelationalTransformationLibrary.EXPAND_DMR_OBJECTS_PASS_NUMBER };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // The nearest DETAILFILTER ancestor is used, and its first child is taken as the filter
        // expression the helper works on.
        V5DetailFilter detailFilter = (V5DetailFilter) node.getAncestorOfType(V5NodeTypeEnum.DETAILFILTER);
        IXQEQueryNode filterExpression = detailFilter.getChild(0);
        UpdateBoundHierarchyToLevels.updateBoundHierarchyToLevels(environment.getNodeFactory(), node, filterExpression);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        if (!DMRToRelUtil.isInPushedDetailFilter(node)) {
            traceNodeCondition(false, "The bound identifier is not within a pushed detail filter.", trace);
            return false;
        }

        // The cast depends on mTypes listing only bound model identifiers. A node whose metadata
        // is null or is not a hierarchy wrapper fails the condition.
        IMetadata metadata = ((V5BoundModelIdentifier) node).getMetadata();
        if (metadata != null && metadata instanceof HierarchyWrapper) {
            traceNodeCondition(true, "The bound identifier is for a hierarchy to be converted.", trace);
            return true;
        } else {
            traceNodeCondition(false, "The bound identifier do not need any conversion.", trace);
            return false;
        }
    }
}
