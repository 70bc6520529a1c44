/*
 * Maps a V5 FirstChild node onto the MDX first/last child node type. passesNodeCondition accepts
 * exactly one child in the abstract MDX member category. apply creates an MDX_FIRSTLASTCHILD node,
 * sets its relative member function property to 0 and exchanges it for the V5 node under the same
 * parent.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXFirstLastChild;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * Convert a V5 FirstChild function to a MDX FirstChild function.
 * 
 */
public final class ConvertV5FirstChildToMDXFirstChild extends AbstractV5ToCogMDXTransformation
{
    public ConvertV5FirstChildToMDXFirstChild()
    {
        mName        = "Convert the V5 FirstChild function by the MDX FirstChild function.";
        mPassNumbers = new int[] {3};
        mTypes       = new int[] {V5ExpNodeTypeEnum.V5_EXP_FIRSTCHILD_FCN};
    }

    @Override
    public void apply( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final IXQENodeFactory factory = environment.getNodeFactory();
        // The node type is not specific to FirstChild, and the relative member function property
        // set right after creation is given the value 0 by this rule.
        final IXQEQueryNode   mdxFirstChildNode = factory.createNode( OLAPNodeTypeEnum.MDX_FIRSTLASTCHILD);
        ((MDXFirstLastChild)mdxFirstChildNode).setRelativeMemberFunctionProperty(0);
        node.getParent().exchangeChildNode(node, mdxFirstChildNode, true);
    }
    
    @Override
    public boolean passesNodeCondition( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final XQETrace trace = environment.getTrace();
        boolean status = false;

        // Unlike the hierarchy-based rules, this argument must be a member; a hierarchy or level
        // argument fails.
        if( node.getNumberChildren() == 1 && 
            node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) ) 
        {
            status = true;
            traceNodeCondition(status, "The V5 FirstChild expression has a single member expression as argument.", trace);
        } else {
            traceNodeCondition(status, "The V5 FirstChild expression doesn't have a single argument, or the argument is not a member expression.", trace);
        }
        
        return status;
    }
}
