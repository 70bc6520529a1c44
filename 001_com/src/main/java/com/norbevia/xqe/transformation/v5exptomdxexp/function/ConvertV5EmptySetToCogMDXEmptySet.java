/*
 * Replaces a V5 EmptySet node with a CogMDX EmptySet node once passesNodeCondition has seen
 * exactly one child of the abstract MDX hierarchy category. The check and its trace mirror the
 * CurrentMember rule. apply sets no property on the new node before exchanging it for the V5 node
 * under the same parent.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Convert a V5 EmptySet function to a MDX EmptySet function.
 * 
 */
public final class ConvertV5EmptySetToCogMDXEmptySet extends AbstractV5ToCogMDXTransformation
{
    /**
     * Sets the inherited fields: the trace name, pass 3 and the V5 EmptySet node type.
     */
    public ConvertV5EmptySetToCogMDXEmptySet()
    {
        mName        = "Convert the V5 EmptySet function to the CogMDX EmptySet function.";
        mPassNumbers = new int[] {3};
        mTypes       = new int[] {V5ExpNodeTypeEnum.V5_EXP_EMPTYSET_FCN};
    }

    @Override
    public void apply( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final IXQENodeFactory factory = environment.getNodeFactory();
        final IXQEQueryNode   mdxRelativeMemberNode = factory.createNode( OLAPNodeTypeEnum.COGMDX_EMPTYSET);
        node.getParent().exchangeChildNode(node, mdxRelativeMemberNode, true);
    }

    @Override
    public boolean passesNodeCondition( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final XQETrace trace = environment.getTrace();
        boolean status = false;

        // An EmptySet call with no argument fails here, since the count must be exactly 1.
        if ((node.getNumberChildren() == 1) && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY)) {
            status = true;
            traceNodeCondition(status, "The V5 EmptySet expression has a single hierarchy expression as argument.", trace);
        } else {
            traceNodeCondition(status, "The V5 EmptySet expression doesn't have a single argument, or the argument is not a hierarchy expression.", trace);
        }
        
        return status;
    }
}
