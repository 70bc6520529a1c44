/*
 * Rewrites a V5 ParallelPeriod function node into an MDX ParallelPeriod node during pass 3.
 * passesNodeCondition gates apply and accepts three argument shapes: a level alone, a level with a
 * numeric expression, or a level, a value coercible to numeric and a member whose projected
 * hierarchy matches the level's. apply swaps the V5 node for the new MDX node, carrying its
 * children across, and supplies a lag of 1 when only the level was given.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXNumericConstant;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

public final class ConvertV5ParallelPeriodToMDXParallelPeriod extends AbstractV5ToCogMDXTransformation
{
    public ConvertV5ParallelPeriodToMDXParallelPeriod()
    {
        mName="Convert the V5 ParallelPeriod function by the MDX ParallelPeriod function.";
        // Registers the transformation for planning pass 3 and for V5 ParallelPeriod nodes only.
        mPassNumbers = new int[]{3};
        mTypes = new int []{V5ExpNodeTypeEnum.V5_EXP_PARALLELPERIOD_FCN};
    }

    @Override
    public void apply(IXQEQueryNode node, PlanningEnvironment environment) 
   {
        IXQENodeFactory nodeFactory = environment.getNodeFactory();      
        IXQEQueryNode mdxParallelPeriod = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_PARALLELPERIOD); 
        // Replaces the V5ParallelPeriod node by MDXParallelPeriod 
        node.getParent().exchangeChildNode(node, mdxParallelPeriod, true);
        // Only the single-argument form has one child after the swap, so ParallelPeriod(level)
        // becomes ParallelPeriod(level, 1). The two- and three-argument forms keep the lag they
        // already have.
        if(mdxParallelPeriod.getNumberChildren() == 1)
        {
          // insert default lagValue
          MDXNumericConstant constant = MDXBuilder.buildMDXNumericConstant(nodeFactory, 1);
          mdxParallelPeriod.addChild(constant);    
        }
    }

    @Override
    public boolean passesNodeCondition(IXQEQueryNode node, 
            PlanningEnvironment environment) 
    {
        XQETrace trace = environment.getTrace();
        boolean status = false;
        int nbrChildren = node.getNumberChildren();

        // The one- and two-argument cases test categories only. No hierarchy comparison is made,
        // because there is no member argument to compare.
        if (nbrChildren == 1 
            && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)) 
        {
            // 1 child	: level
            status = true;
            traceNodeCondition(status, "The V5 ParallelPeriod expression has a single valid level expression.", trace);
        } 
        else if(nbrChildren == 2 
            && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL) 
            && node.getChild(1).isOfCategory (OLAPNodeTypeEnum.ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION)) 
        {
            // 2 children    : level and numeric value
            status = true;
            traceNodeCondition(status, "The V5 ParallelPeriod expression has valid level an numeric value expressions.", trace);
        } 
        else 
        {
            int maxNumberArgs = 3;

            // Unlike the two-argument case, the middle argument here only has to be coercible to a
            // numeric value expression, not already of that category.
            if (nbrChildren == maxNumberArgs
                && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)
                && V5ToCogMDXUtilities.isCoercableToNumericValueExpression(node.getChild(1))
                && node.getChild(2).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) 
            {
                // The casts rely on the category checks just above, which confirm that child 0 is
                // a level and child 2 is a member.
                MDXHierInfo firstExprHierInfo = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
                MDXHierInfo thirdExprHierInfo = ((AbstractMDXNode)node.getChild(2)).getHierarchyInfo();
                // A level and member from different hierarchies are rejected: status stays false
                // and the mismatch is traced.
                if (firstExprHierInfo.compareProjectedHierarchies(thirdExprHierInfo) == true)
                { 
                    // 3 children:    level, numeric-value and member in this order
                    status = true;
                    traceNodeCondition(status, "The V5 ParallelPeriod expression has valid arguments from a single hierarchy.", trace);
                } 
                else 
                {
                    traceNodeCondition(status, "The V5 ParallelPeriod expression has level and member expressions from different hierarchies ", trace);
                }                
            } 
            else 
            {
                traceNodeCondition(status, "The V5 ParallelPeriod expression has invalid number of arguments or from invalid expression type.", trace);
            }            
        }
        // Any other child count, including zero or more than three, falls through to the final
        // else and returns false.
        return status;
    }
}
