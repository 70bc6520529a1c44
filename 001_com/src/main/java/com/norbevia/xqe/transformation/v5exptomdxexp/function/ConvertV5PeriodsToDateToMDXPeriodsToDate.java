/*
 * Converts a V5 PeriodsToDate function node into an MDX PeriodsToDate node during pass 3.
 * passesNodeCondition requires exactly a level followed by a member from the same projected
 * hierarchy. apply then swaps the node and moves both arguments, in their original order, onto the
 * MDX node.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

public final class ConvertV5PeriodsToDateToMDXPeriodsToDate extends AbstractV5ToCogMDXTransformation
{
    public ConvertV5PeriodsToDateToMDXPeriodsToDate()
    {
         mName="Convert the V5 PeriodsToDate function by the MDX PeriodsToDate function.";
         mPassNumbers = new int[]{3};
         mTypes = new int []{V5ExpNodeTypeEnum.V5_EXP_PERIODSTODATE_FCN};                  
    }

    @Override
    public void apply(IXQEQueryNode node, 
            PlanningEnvironment environment)
    {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();        
        // The swap keeps the level-then-member order of the children that passesNodeCondition
        // checked.
        IXQEQueryNode mdxPeriodsToDateNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_PERIODSTODATE);        
        // Replaces the V5PeriodsToDate node by a MDXPeriodsToDate
        node.getParent().exchangeChildNode(node, mdxPeriodsToDateNode, true);
    }    
    
    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;    

        // The order matters: a member followed by a level fails the category tests, even though
        // both argument types are present.
        if (node.getNumberChildren() == 2
            && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL) 
            && node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) 
        {
            MDXHierInfo firstExprHierInfo = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
            MDXHierInfo secondExprHierInfo = ((AbstractMDXNode)node.getChild(1)).getHierarchyInfo();
            // The casts above rely on the category checks, and the two hierarchies are compared
            // only once the shapes are known to be right.
            if (firstExprHierInfo.compareProjectedHierarchies(secondExprHierInfo) == true)
            { 
                status = true;
                traceNodeCondition(status, "The V5 PeriodsToDate expression has 2 valid expressions.", trace);
            } 
            else 
            {
                traceNodeCondition(status, "The level and member expressions are not from the same hierarchy.", trace);
            }
        } 
        else 
        {
            traceNodeCondition(status, "The V5 PeriodsToDate expression doesn't have rigth number of arguments or one or both arguments are not of the rigth expression type (member expression).", trace);
        }
        // Either failure path leaves status false, so apply is not reached for this node.
        return status;
    }
}
