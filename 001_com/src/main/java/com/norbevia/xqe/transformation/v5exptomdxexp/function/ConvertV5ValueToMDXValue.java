/*
 * Rewrites a V5 value function into an MDX value node, carrying over the V5 node's rollup
 * aggregate setting. passesNodeCondition accepts exactly one argument of the tuple category;
 * otherwise it traces a single shared message and returns false. apply builds the node, copies the
 * setting, then swaps the node in for aNode under its parent.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXValue;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ValueFunction;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/**
 * This transformation convert the V5 value function to the 
 * MDXValue function.
 */
public final class ConvertV5ValueToMDXValue extends AbstractV5ToCogMDXTransformation
{
    /**
     * Class constructor
     */
    public ConvertV5ValueToMDXValue()
    {
        mName = "Convert the V5 Value function by the MDX Value function."; 
        mPassNumbers = new int[] {3};
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN };
    }
    
    public void apply(IXQEQueryNode aNode, PlanningEnvironment pe)
    {
        IXQENodeFactory  nf      = pe.getNodeFactory();
        IXQEQueryNode    newNode;
        
        /*Replace the node with a MDX Value function*/
        newNode = nf.createNode(OLAPNodeTypeEnum.MDX_VALUE);
        
        // Copy the rollup aggregate attribute from the V5 value function.
        ((MDXValue) newNode).setRollupAggregate(((V5ValueFunction) aNode).getRollupAggregate());
        
        // The copy happens before the swap, so the new node enters the tree already carrying
        // aNode's rollup aggregate.
        aNode.getParent().exchangeChildNode(aNode, newNode, true);
    }
    
    public boolean passesNodeCondition(IXQEQueryNode aNode, 
                                       PlanningEnvironment pe)
    {
        final XQETrace t = pe.getTrace();
        boolean status = false;
        
        // Any child count other than one, including zero, fails. Both failure branches log the
        // same text, so the trace cannot tell a wrong count from a non-tuple argument.
        if (aNode.getNumberChildren() == 1)
        {
            if (aNode.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_TUPLE))
            {
                status = true;
                
                traceNodeCondition(status, 
                    "The V5 Value expression has a single hierarchy exprssion as argument.", t);
            }
            else
            {
                traceNodeCondition(status, 
                    "The V5 Value expression doesn't have a single argument, "+
                    "or the argument is not a tuple expression.", t);
            }//end else
        }//end if
        else
        {
            traceNodeCondition(status, 
                "The V5 Value expression doesn't have a single argument, "+
                "or the argument is not a tuple expression.", t);
        }//end else
        
        return status;
    }
}
