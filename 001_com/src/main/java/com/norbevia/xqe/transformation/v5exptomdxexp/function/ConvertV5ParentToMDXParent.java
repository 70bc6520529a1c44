/*
 * Replaces a V5 Parent function node with an MDX Parent node in pass 3, but only after
 * passesNodeCondition has found exactly one member-category argument.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public final class ConvertV5ParentToMDXParent extends AbstractV5ToCogMDXTransformation
{
    public ConvertV5ParentToMDXParent()
    {
         mName="Convert the V5 Parent function by the MDX Parent function.";
         mPassNumbers = new int[]{3};
         mTypes = new int []{V5ExpNodeTypeEnum.V5_EXP_PARENT_FCN};         
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();        
        IXQEQueryNode mdxRelativeMemberNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_PARENT);        
        // The true flag moves the V5 node's children, here the single member, onto the new MDX
        // Parent node.
        node.getParent().exchangeChildNode(node, mdxRelativeMemberNode, true);
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;    

        // Zero arguments, two or more arguments, or one argument that is not a member are all
        // rejected with the same trace message.
        if (node.getNumberChildren() == 1
            && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) 
        {
            status = true;
            traceNodeCondition(status, "The V5 Parent expression has a single member expression as argument.", trace);
        } 
        else 
        {
            traceNodeCondition(status, "The V5 Parent expression doesn't have a single argument, or the argument is not a member expression.", trace);
        }
        
        return status;
    }    
}
