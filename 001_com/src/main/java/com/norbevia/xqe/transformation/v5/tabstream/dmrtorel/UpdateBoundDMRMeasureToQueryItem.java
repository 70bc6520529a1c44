/*
 * Replaces a bound model identifier with measure wrapper metadata inside a pushed detail filter
 * with its relational query item, using UpdateBoundMeasureToQueryItem. passesNodeCondition checks
 * two things in order: that the node is in a pushed detail filter, and that its metadata is a
 * MeasureWrapper. apply makes no further checks. The rule runs in pass 4, alongside the level and
 * member replacement rules, after wrapping and expansion are done.
 */
package com.norbevia.xqe.transformation.v5.tabstream.dmrtorel;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.wrapper.MeasureWrapper;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.UpdateBoundMeasureToQueryItem;

/**
 * Converts a bound DMR measure in a pushed detail filter expression and replaced with its bound relational query item.
 */
public final class UpdateBoundDMRMeasureToQueryItem extends Transformation {

    /**
     * Creates a new UpdateBoundDMRMeasureToQueryItem instance.
     */
    public UpdateBoundDMRMeasureToQueryItem() {
        mName = "Update bound DMR measure with query item.";
        // Sharing pass 4 with UpdateBoundDMRLevelToQueryItem is possible because the two rules
        // take disjoint metadata: this one accepts only MeasureWrapper metadata.
        mPassNumbers = new int[] { V5DMRToRelationalTransformationLibrary.REPLACE_WITH_RELATIOANL_PASS_NUMBER };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
    }

    /**
     * Replace the bound DMR measure with its run-time query item.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        // The node is expected to be a bound model identifier with measure wrapper metadata, as
        // checked in passesNodeCondition.
        UpdateBoundMeasureToQueryItem.updateBoundMeasureToQueryItem(node, environment);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        // Identifiers outside pushed detail filters are rejected before their metadata is read.
        if (!DMRToRelUtil.isInPushedDetailFilter(node)) {
            traceNodeCondition(false, "The bound identifier is not within a pushed detail filter.", trace);
            return false;
        }

        // If the metadata is null or of another wrapper type, the condition fails and the node
        // stays as it is.
        IMetadata metaData = ((V5BoundModelIdentifier) node).getMetadata();
        if (metaData != null && metaData instanceof MeasureWrapper) {
            traceNodeCondition(true, "The bound identifier is for a measure to be converted.", trace);
            return true;
        } else {
            traceNodeCondition(false, "The bound identifier do not need any conversion.", trace);
            return false;
        }
    }
}
