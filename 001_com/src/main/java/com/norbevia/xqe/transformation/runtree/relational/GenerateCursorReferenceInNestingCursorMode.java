/*
 * Limits the inherited cursor-reference rewrite to the nesting-cursors case. The constructor
 * registers the rule for pass 12 on query blocks visited bottom-up. apply and the node condition
 * defer unchanged to GenerateCursorReference. The query condition admits the rewrite only when the
 * governors report a local cache policy of explicitly per query.
 */
package com.norbevia.xqe.transformation.runtree.relational;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogsql.util.RQPUtilities;
import com.norbevia.xqe.util.Governors;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Rule to replace a query block with a cursor reference leaf node for the rewritten query.
 */

public class GenerateCursorReferenceInNestingCursorMode extends GenerateCursorReference {
    public GenerateCursorReferenceInNestingCursorMode() {

        mName        = "Replaces a cursor query block with cursor reference in nesting cursors mode.";

        // The rule runs only in pass 12 and only on SQL query block nodes.
        mPassNumbers = new int[] {12};
        mTypes       = new int[] {SQLNodeTypeEnum.SQLQUERYBLOCK};
        mMode        = QTEAbstractTransformation.Mode.BOTTOM_UP;
    }

    @Override
    public void apply(IXQEQueryNode node, IPlanningEnvironment env) {
        super.apply(node, env);
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode n, IPlanningEnvironment env) {
        return super.passesNodeCondition(n, env);
    }

    @Override
    public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment env) {
        XQETrace trace = env.getTrace();

        // check cache policy
        Governors.LocalCachePolicy cachePolicy = RQPUtilities.getLocalCachePolicyFromGovernors(env, node);
        // Any other policy, including a null result, is traced as a rejection, so the query block
        // is left as it is.
        if (cachePolicy != Governors.LocalCachePolicy.EXPLICITLY_PER_QUERY) {
            traceQueryCondition(false, "Local cache policy doesn't allow nesting cursors.", trace);
            return false;
        }
        
        return true;
    }
}
