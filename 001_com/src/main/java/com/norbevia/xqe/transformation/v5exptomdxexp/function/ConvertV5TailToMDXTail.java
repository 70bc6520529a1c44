/*
 * Rewrites a V5 tail function node into an MDX head/tail function node set to the tail operator.
 * passesNodeCondition accepts the node in two cases and traces its reason whether it accepts or
 * rejects. The first case is one set argument. The second is a set argument followed by one that
 * V5ToCogMDXUtilities reports as coercible to a numeric value expression. apply creates the new
 * node and swaps it in for aNode under its parent, with no checking of its own.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXHeadTailFunction;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/**
 * This transformation convert the V5 tail function to an equivalent MDXTail function.
 */
public final class ConvertV5TailToMDXTail extends AbstractV5ToCogMDXTransformation
{
    /**
     * Class constructor
     */
    public ConvertV5TailToMDXTail()
    {
        mName = "Convert the V5 Tail function by the MDX Tail function."; 
        // The rule is tied to pass 3 and to the single V5 tail function type, the same pass every
        // conversion in this package uses.
        mPassNumbers = new int[] {3};
        mTypes = new int [] { V5ExpNodeTypeEnum.V5_EXP_TAIL_FCN };
    }
    
    public void apply(IXQEQueryNode aNode, PlanningEnvironment pe)
    {
        IXQENodeFactory  nf      = pe.getNodeFactory();
        IXQEQueryNode    newNode;
        
        newNode = nf.createNode(OLAPNodeTypeEnum.MDX_HEADTAIL_FUNCTION);
        // MDX_HEADTAIL_FUNCTION covers both head and tail, so the TAIL operator type set below is
        // what makes this node a tail. It is set after the node has been swapped into aNode's
        // former parent.
        aNode.getParent().exchangeChildNode(aNode, newNode, true);
        
        ((MDXHeadTailFunction)newNode).setOperatorType(MDXHeadTailFunction.TAIL);
    }
    
    public boolean passesNodeCondition(IXQEQueryNode aNode, 
                                       PlanningEnvironment pe)
    {
        final XQETrace t = pe.getTrace();
        boolean status = false;
        
        // Only child counts of 1 and 2 can pass; 0 or 3 arguments fall through to the last branch
        // and return false.
        final int nbrArguments = aNode.getNumberChildren();
        
        if (nbrArguments == 1)
        {
            if (aNode.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
            {
                status = true;
                
                traceNodeCondition(status, 
                    "The Tail function has single valid argument.", t);
            }
            else
            {
                traceNodeCondition(status, "The first argument is not of a valid set expression." , t);
            }//end else
        }//end if
        else
        if (nbrArguments == 2)
        {
            // The second argument need not already be numeric, only coercible as judged by
            // V5ToCogMDXUtilities. A first argument that is not of the set category fails whatever
            // the second is.
            if (aNode.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET) &&
                V5ToCogMDXUtilities.isCoercableToNumericValueExpression(aNode.getChild(1)))
            {
                status = true;
                
                traceNodeCondition(status, 
                    "The Tail function has 2 valid arguments.", t);
            }
            else
            {
                traceNodeCondition(status, 
                    "One of the argument is not of a valid expression type.", t);
            }//end else
        }//end else
        else
        {
            traceNodeCondition(status, 
                "The V5 Tail expression doesn't have valid number of arguments.", t);
        }//end else
        
        return status;
    }
}
