/*
 * In pass 1 of the library, replaces DMR metadata in bound member unique names and bound model
 * identifiers inside pushed detail filters with wrapped relational metadata. WrapMetadataObject
 * both decides whether a node qualifies and does the wrapping. Later passes read this wrapper
 * metadata: for example, the hierarchy and measure rules test for HierarchyWrapper and
 * MeasureWrapper.
 */
package com.norbevia.xqe.transformation.v5.tabstream.dmrtorel;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.WrapMetadataObject;

/**
 * This replaces a DMR metadata object in with a wrapped Relational metadata object.
 */
public class WrapDMRMetadataObject extends Transformation {

    /**
     * Creates a new WrapDMRMetadataObject instance.
     */
    public WrapDMRMetadataObject() {
        mName = "Replaces a metadata object in with a wrapped metadata object.";
        mPassNumbers = new int[] { V5DMRToRelationalTransformationLibrary.WRAP_DMR_OBJECTS };
        // Both identifier kinds that later passes rewrite are registered here, so each can be
        // wrapped before those passes run.
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME, V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER };
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();

        // The pushed detail filter test comes first, so metadata outside such filters is never
        // wrapped.
        if (!DMRToRelUtil.isInPushedDetailFilter(node)) {
            traceNodeCondition(false, "The bound DMR member is not within a pushed detail filter.", trace);
            return false;
        }

        // The helper writes its reason into the single array slot, and that reason is traced for
        // both outcomes.
        String[] reason = new String[] { "" };
        boolean conditionMet = WrapMetadataObject.checkNodeCondition(node, reason);
        traceNodeCondition(conditionMet, reason[0], trace);
        return conditionMet;
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        WrapMetadataObject.wrapMetadataObject(node, environment);
    }

}
