/*
 * Maps a V5 DefaultMember node onto an MDX DefaultMember node and carries over its no-member
 * property. passesNodeCondition admits the node only when it has exactly one child in the abstract
 * MDX hierarchy category, and traces the result. apply creates the MDX node, copies the flag and
 * exchanges the new node for the V5 node under the same parent.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXDefaultMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5DefaultMemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Convert a V5 DefaultMember function to a MDX DefaultMember function.
 * 
 */
public final class ConvertV5DefaultMemberToMDXDefaultMember extends AbstractV5ToCogMDXTransformation
{
    public ConvertV5DefaultMemberToMDXDefaultMember()
    {
        mName        = "Convert the V5 DefaultMember function by the MDX DefaultMember function.";
        mPassNumbers = new int[] {3};
        mTypes       = new int[] {V5ExpNodeTypeEnum.V5_EXP_DEFAULTMEMBER_FCN};
    }

    @Override
    public void apply( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final IXQENodeFactory factory = environment.getNodeFactory();
        // The factory result is cast to MDXDefaultMember so that the no-member setter can be
        // reached; the requested type is MDX_DEFAULTMEMBER.
        final MDXDefaultMember mdxDefaultMemberNode = (MDXDefaultMember)factory.createNode( OLAPNodeTypeEnum.MDX_DEFAULTMEMBER );
        // The flag is copied as it is, true or false, unlike the Drilldown and Except rules, which
        // copy their flag only when it is true.
        mdxDefaultMemberNode.setPropertyIsNoMember(((V5DefaultMemberFunction)node).getPropertyIsNoMember());
        node.getParent().exchangeChildNode(node, mdxDefaultMemberNode, true);
    }
    
    @Override
    public boolean passesNodeCondition( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final XQETrace trace = environment.getTrace();
        boolean status = false;

        // Uses the same shape test as the CurrentMember rule: one child, of the hierarchy
        // category, or else false.
        if ((node.getNumberChildren() == 1) && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY)) {
            status = true;
            traceNodeCondition(status, "The V5 DefaultMember expression has a single hierarchy exprssion as argument.", trace);
        } else {
            traceNodeCondition(status, "The V5 DefaultMember expression doesn't have a single argument, or the argument is not a hierarchy expression.", trace);
        }
        
        return status;
    }
    
}
