/*
 * In planning pass 32, each V5Parameter expression node has its metadata resolved once: the
 * condition skips parameters already marked as resolved, and apply calls resolveMetadata and then
 * flags the tree as modified.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class ResolveV5ParameterMetadata extends Transformation
{
    public ResolveV5ParameterMetadata()
    {
        mName = "Resolve and set V5Parameter metadata.";
        mPassNumbers = new int[]
            { 32 };
        mTypes = new int[]
            { V5ExpNodeTypeEnum.V5_EXP_PARAMETER };
    }

    @Override
    public void apply(IXQEQueryNode p_node, PlanningEnvironment p_environment)
    {
        ((V5Parameter)p_node).resolveMetadata();
        // Reports to the planning environment that the tree changed during this pass.
        p_environment.setTreeHasBeenModified();
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode p_node,
                                       PlanningEnvironment p_environment)
    {
        XQETrace trace = p_environment.getTrace();

        // Any non-null value counts as already resolved, whatever it holds.
        if (((V5Parameter)p_node).getIsMetadataResovledProperty() != null)
        {
            traceNodeCondition(false,
                    "The metadata of this V5Parameter is already set.", trace);
            return false;
        }

        traceNodeCondition(true,
                "Need to resolve the metadata of the parameter from its ancestor.",
                trace);
        return true;
    }

}
