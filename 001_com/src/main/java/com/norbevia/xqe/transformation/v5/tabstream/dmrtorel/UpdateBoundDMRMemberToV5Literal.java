/*
 * In pass 4, replaces a bound member unique name inside a pushed detail filter with a literal
 * holding its business key value. passesNodeCondition limits the rule to pushed detail filters and
 * leaves the rest of the decision to UpdateBoundMemberToV5Literal. apply delegates the replacement
 * to ReplaceDMRMemberWithRelationalLiteral. The rule runs after the children pass (2), which
 * rewrites children-of-member identifiers first.
 */
package com.norbevia.xqe.transformation.v5.tabstream.dmrtorel;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5BoundMemberUniqueName;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.ReplaceDMRMemberWithRelationalLiteral;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.UpdateBoundMemberToV5Literal;

/**
 * Replaces a V5BoundMemberUniqueName by its corresponding literal business key value.
 */
public class UpdateBoundDMRMemberToV5Literal extends Transformation {
    /**
     * Creates a new UpdateBoundDMRMemberToV5Literal instance.
     */
    public UpdateBoundDMRMemberToV5Literal() {
        mName = "Update bound DMR member unique name with literal value.";
        mPassNumbers = new int[] { V5DMRToRelationalTransformationLibrary.REPLACE_WITH_RELATIOANL_PASS_NUMBER };
        // Only bound member unique names are candidates, which is what allows the cast in apply.
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME };
    }

    /**
     * The bound DMR member is replaced by its business key value.
     */
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) {
        ReplaceDMRMemberWithRelationalLiteral.replaceMemberWithItsBusinessKeyValue((V5BoundMemberUniqueName) node, environment);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        XQETrace trace = environment.getTrace();
        
        // Members outside pushed detail filters are rejected before the shared helper is asked.
        if(!DMRToRelUtil.isInPushedDetailFilter(node)){
            traceNodeCondition(false, "The bound DMR member is not within a pushed detail filter.", trace);
            return false;
        }
        
        // The helper fills the one-element array with its reason, and that reason is traced
        // whether or not the condition holds.
        String[] reason = new String[] { "" };
        boolean conditionMet = UpdateBoundMemberToV5Literal.checkNodeCondition(node, reason);
        traceNodeCondition(conditionMet, reason[0], trace);
        return conditionMet;
    }
}
