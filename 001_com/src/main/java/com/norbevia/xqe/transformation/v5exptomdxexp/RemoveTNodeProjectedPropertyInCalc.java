package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/***********************************************************************
 *
 * Class <code>RemoveTNodeProjectedPropertyInCalc</code> 
 *   Removes TNodeProjProperty nodes which are not within an edge.
 */

public final class RemoveTNodeProjectedPropertyInCalc extends Transformation
{
    
    /**
     * A node under any ancestor of these types counts as being on an edge and is kept.
     */
    private static final int[] EDGE_NODES =
        { V5NodeTypeEnum.EDGE, OLAPNodeTypeEnum.MDX_EDGE, };
    
    public RemoveTNodeProjectedPropertyInCalc()
    {
        mName = "Remove TNodes for projected member properties which are not on an edge.";
        mPassNumbers = new int[]{ 5 };
        mTypes = new int[]{ OLAPNodeTypeEnum.TNODE_PROJECTED_PROPERTY };
    }
    
    /**
     * Method to apply the transformation to the specified node.
     * @param queryNode the node to transform to its representation in the AST.
     * @param environment the current planning environment.
     */
    public void apply (
        final IXQEQueryNode queryNode, final PlanningEnvironment environment)
    {
        // Child 1 is dropped before extract, so only the remaining children are promoted into the
        // node's place.
        queryNode.detachChild(1);
        queryNode.extract();
    }

    /**
     * Checks if the TNodePropertyProj is not part of an edge, hence it can be removed
     * @param queryNode the query node to check
     * @param environment the current planning environment
     * @return true if this node is not part of an edge.
     */
    public boolean passesNodeCondition (
        final IXQEQueryNode queryNode, final PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();

        boolean status = false;
        // Passes only when no ancestor of either edge type exists anywhere above the node.
        if (queryNode.getAncestorOfTypes(EDGE_NODES) != null)
        {
            traceQueryCondition(status, "The TNodeProjProperty node is within a " +
                    "MDXEdge.", trace);
        }
        else
        {
            status = true;
            traceQueryCondition(status, "The TNodeProjProperty node is not within " +
                    "a MDXEdge.", trace);
        }
        return status;
    }
}
