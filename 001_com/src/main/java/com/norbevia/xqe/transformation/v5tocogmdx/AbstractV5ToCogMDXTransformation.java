package com.norbevia.xqe.transformation.v5tocogmdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * Transformations which are responsible for supporting the CogMDX Nodes injected
 * into a V5Request when an MDX query is encountered should extend this class.
 * 
 */
public abstract class AbstractV5ToCogMDXTransformation
    extends Transformation
{

    /**
     * @see Transformation#passesQueryCondition
     *      (IXQEQueryNode, PlanningEnvironment)
     */
    @Override
    public boolean passesQueryCondition(IXQEQueryNode aRoot, PlanningEnvironment aEnv)
    {
        // Not applicable to detail filters pushed to relational planning
        CogMDXDetailFilter mdxDetailFilter = (CogMDXDetailFilter)
            aRoot.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);
        // A detail filter pushed to the relational provider is planned elsewhere, so every CogMDX
        // transformation skips nodes under it.
        if (mdxDetailFilter != null && mdxDetailFilter.pushDetailFilterToRelationalProvider())
        {
            traceNodeCondition(false, 
                    "Not applicable to detail filter expression pushed to relational planning.", 
                    aEnv.getTrace());
            return false;
        }

        // Otherwise the transformation applies only to nodes inside an MDX query.
        return V5ToCogMDXUtilities.isNodeWithinMDXQuery(this, aRoot, aEnv);
    }
}
