/*
 * Replaces a V5 siblings-function node with an MDX siblings node during pass 3. This happens only
 * when passesNodeCondition finds exactly one child that has already been converted to an MDX
 * member expression.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public final class ConvertV5SiblingsToMDXSiblings extends AbstractV5ToCogMDXTransformation {
    
    public ConvertV5SiblingsToMDXSiblings()
    {
        mName = "Convert the V5 Siblings function by the MDX Siblings function.";
        mPassNumbers  = new int[]{ 3 };
        mTypes = new int[]{ V5ExpNodeTypeEnum.V5_EXP_SIBLINGS_FCN };
    }
    
    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
                
        // The siblings node is created with no children and takes the V5 node's place under the
        // same parent.
        IXQEQueryNode mdxSiblingsNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SIBLINGS);

        node.getParent().exchangeChildNode(node, mdxSiblingsNode, true);
    }
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;

        // No argument, two or more arguments, or a single argument that is not yet an MDX member
        // all fail. Only the reason is traced.
        if (node.getNumberChildren()==1 &&
            node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER))
        {
            status = true;
            traceNodeCondition(status, "The V5 Siblings expression has a single member expression as argument.", trace);
        }
        else
        {
            traceNodeCondition(status, "The V5 Siblings expression doesn't have a single argument, or the argument is not a member expression.", trace);
        }

        return status;
    }
}
