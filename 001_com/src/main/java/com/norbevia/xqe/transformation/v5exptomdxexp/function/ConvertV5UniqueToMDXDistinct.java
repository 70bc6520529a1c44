/*
 * Rewrites a V5 unique function node into an MDX distinct node. passesNodeCondition accepts only a
 * single argument of the set category and traces why it accepts or rejects. apply creates the
 * distinct node and swaps it in for aNode under its parent without checking arguments again.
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
 * This transformation class convert a V5 UniqueFunction to 
 * MDX Distinct function. 
 *
 */
public final class ConvertV5UniqueToMDXDistinct extends AbstractV5ToCogMDXTransformation
{
    /**
     * Class constructor
     */
    public ConvertV5UniqueToMDXDistinct()
    {
        mName = "Convert the V5 Unique function by the MDX Unique function."; 
        mPassNumbers = new int[] {3};
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_UNIQUE_FCN };
    }
    
    public void apply(IXQEQueryNode aNode, PlanningEnvironment pe)
    {
        IXQENodeFactory  nf      = pe.getNodeFactory();
        IXQEQueryNode    newNode;
        
        newNode = nf.createNode(OLAPNodeTypeEnum.MDX_DISTINCT);
        // No properties are set, unlike the head/tail or top/bottom conversions; the distinct node
        // type alone carries the meaning.
        aNode.getParent().exchangeChildNode(aNode, newNode, true);
    }
    
    public boolean passesNodeCondition(IXQEQueryNode aNode, 
                                       PlanningEnvironment pe)
    {
        final XQETrace t = pe.getTrace();
        boolean status = false;
        
        final int nbrArguments = aNode.getNumberChildren();
        
        // Zero, two or more arguments go to the last branch; a single argument fails only when it
        // is not of the set category.
        if (nbrArguments == 1)
        {
            if (aNode.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
            {
                status = true;
                
                traceNodeCondition(status, 
                    "The Unique function has single valid argument.", t);
            }
            else
            {
                traceNodeCondition(status, "The first argument of the Unique function is not a valid set expression." , t);
            }//end else
        }//end if
        else
        {
            traceNodeCondition(status, 
                "The V5 Unique function doesn't have one argument.", t);
        }//end else
        
        return status;
    }
}
