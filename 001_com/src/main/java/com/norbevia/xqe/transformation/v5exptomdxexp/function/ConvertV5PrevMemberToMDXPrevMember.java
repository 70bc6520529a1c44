/*
 * Turns a V5 PrevMember function node that has a single member argument into an MDX
 * relative-member node during pass 3.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXRelativeMember;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public final class ConvertV5PrevMemberToMDXPrevMember extends AbstractV5ToCogMDXTransformation
{
    public ConvertV5PrevMemberToMDXPrevMember()
    {
        mName="Convert the V5 PrevMember function by the MDX PrevMember function.";
        mPassNumbers = new int[]{3};
        mTypes = new int []{V5ExpNodeTypeEnum.V5_EXP_PREVMEMBER_FCN};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();        
        // PrevMember has no dedicated node type here. It is expressed as a relative-member node
        // whose function property is set to 0 before the swap.
        IXQEQueryNode mdxRelativeMemberNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_RELATIVEMEMBER);  
        ((MDXRelativeMember)mdxRelativeMemberNode).setRelativeMemberFunctionProperty(0);        
        // Replaces the V5PrevMember node by MDXPrevMember 
        node.getParent().exchangeChildNode(node, mdxRelativeMemberNode, true);
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;    

        // Only exactly one member-category child is accepted. Every other shape is traced and
        // returns false.
        if (node.getNumberChildren() == 1
            && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) 
        {
            status = true;
            traceNodeCondition(status, "The V5 PrevMember expression has a single member expression as argument.", trace);
        } 
        else 
        {
            traceNodeCondition(status, "The V5 PrevMember expression doesn't have a single argument, or the argument is not a member expression.", trace);
        }
        
        return status;
    }    
}
