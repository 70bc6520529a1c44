/*
 * Maps a V5 CurrentMember node onto an MDX CurrentMember node. passesNodeCondition accepts the V5
 * node only when it has exactly one child in the abstract MDX hierarchy category, and traces the
 * outcome either way. apply builds a bare MDX node and exchanges it for the V5 node under the same
 * parent.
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
 * Convert a V5 CurrentMember function to a MDX CurrentMember function.
 * 
 */
public final class ConvertV5CurrentMemberToMDXCurrentMember extends AbstractV5ToCogMDXTransformation
{
    /**
     * Fills the inherited fields: the trace name, pass 3 and the one V5 node type this rule
     * targets.
     */
    public ConvertV5CurrentMemberToMDXCurrentMember()
    {
        mName        = "Convert the V5 CurrentMember function by the MDX CurrentMember function.";
        mPassNumbers = new int[] {3};
        mTypes       = new int[] {V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN};
    }

    @Override
    public void apply( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final IXQENodeFactory factory = environment.getNodeFactory();
        // No property is read from the V5 node, so the new node starts with only what the factory
        // gives it.
        final IXQEQueryNode   mdxCurrentMemberNode = factory.createNode( OLAPNodeTypeEnum.MDX_CURRENTMEMBER);
        node.getParent().exchangeChildNode(node, mdxCurrentMemberNode, true);
    }
    
    @Override
    public boolean passesNodeCondition( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final XQETrace trace = environment.getTrace();
        boolean status = false;

        // Zero children, two or more, or a lone child outside the hierarchy category all fail;
        // getChild(0) is reached only once the count is known to be 1.
        if ((node.getNumberChildren() == 1) && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY)) {
            status = true;
            traceNodeCondition(status, "The V5 CurrentMember expression has a single hierarchy exprssion as argument.", trace);
        } else {
            traceNodeCondition(status, "The V5 CurrentMember expression doesn't have a single argument, or the argument is not a hierarchy expression.", trace);
        }
        
        return status;
    }
}
