/*
 * Maps a V5 Filter node onto an MDX Filter node. passesNodeCondition wants exactly two children, a
 * set and then a boolean expression, and turns the node down when the boolean contains any
 * COGMDX_IN node. apply creates the MDX node with no properties and exchanges it for the V5 node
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
 * Convert a V5 Filter function to a MDX Filter function.
 * 
 */
public final class ConvertV5FilterToMDXFilter extends AbstractV5ToCogMDXTransformation
{
    public ConvertV5FilterToMDXFilter()
    {
        mName        = "Convert the V5 Filter function by the MDX Filter function.";
        mPassNumbers = new int[] {3};
        mTypes       = new int[] {V5ExpNodeTypeEnum.V5_EXP_FILTER_FCN};
    }

    @Override
    public void apply( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final IXQENodeFactory factory = environment.getNodeFactory();
        final IXQEQueryNode   mdxFilterNode = factory.createNode(OLAPNodeTypeEnum.MDX_FILTER);
        node.getParent().exchangeChildNode(node, mdxFilterNode, true);
    }
    
    @Override
    public boolean passesNodeCondition( final IXQEQueryNode node, final PlanningEnvironment environment )
    {
        final XQETrace trace = environment.getTrace();
        boolean status = false;

        // The && chain stops at the count test, so getChild(0) and getChild(1) are reached only
        // when there are exactly two children.
        if (node.getNumberChildren() == 2 && 
            node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) &&
            node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION)
           ) {
            // A single COGMDX_IN node in the array this search returns is enough to refuse the
            // node; an empty array lets it pass.
            final IXQEQueryNode[] cogMDXIns = node.getChild(1).getDescendantsOfType(OLAPNodeTypeEnum.COGMDX_IN, true);
            if( cogMDXIns.length == 0 ) {
                status = true;
                traceNodeCondition(status, "The V5 Filter expression has 2 valid argument expressions.", trace);
            }
            else {
                traceNodeCondition(status, "The V5 Filter expression involve the IN expression.", trace);
            }
        } else {
            traceNodeCondition(status, "The V5 Filter expression doesn't have rigth number of arguments (2) or one or both arguments are not of the rigth expression type.", trace);
        }
        
        return status;
    }
}
