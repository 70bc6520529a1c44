/*
 * Pass 3 transformation on bound member-unique-name nodes that lie inside a detail filter flagged
 * as pushed; apply hands the node to ReplaceDMRMemberInDetailFilterExpression. The node condition
 * rejects nodes already marked updatedInDMRMemberFilter and nodes outside a pushed detail filter,
 * and otherwise defers to the check of ExpandDMRMemberFilterExpression.
 */
package com.norbevia.xqe.transformation.v5.tabstream.dmrtorel;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.dmr.ReplaceDMRMemberInDetailFilterExpression;
import com.norbevia.xqe.transformation.v5tocogmdx.binding.ExpandDMRMemberFilterExpression;

/**
 * Replaces a bound DMR member inside a pushed detail filter.
 */
public class ExpandDMRMemberPushedFilterExpression extends Transformation
{
    public ExpandDMRMemberPushedFilterExpression()
    {
        mName = "Expand DMR member in pushed filter expression.";
        mPassNumbers = new int[] { 3 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME };
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        ReplaceDMRMemberInDetailFilterExpression.replaceDMRMember(node, environment);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        String reason = null;
        boolean pass = true;
        
        // Any non-null value of the property, false included, counts as already updated.
        if ( node.getBooleanPropertyValue("updatedInDMRMemberFilter") != null )
        {
            // the node is already updated so it should not be applied again
            reason  = "The MUN has been updated.";
            pass = false;
        }
        else if ( !DMRToRelUtil.isInPushedDetailFilter(node) )
        {
            reason = "The bound DMR member is not within a pushed detail filter.";
            pass = false;
        }
        else
        {
            // One-element array used as an out parameter: the shared check writes its reason text
            // into slot 0 for the trace.
            String[] strs = { "" };
            pass = ExpandDMRMemberFilterExpression.checkNodeCondition(node, strs);
            reason = strs[0];
        }
        traceNodeCondition(pass, reason, trace);
        return pass;
    }
    
}
