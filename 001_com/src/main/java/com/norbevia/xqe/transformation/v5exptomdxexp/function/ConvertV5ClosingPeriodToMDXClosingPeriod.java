package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.MDXOpeningClosingPeriod;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/*
 * Arguments:
 * 
 *    Convert V5 ClosingPeriod(<level>, <member>) to MDX OpeningClosingPeriod(<level>, <member>);
 *    
 */

public final class ConvertV5ClosingPeriodToMDXClosingPeriod extends AbstractV5ToCogMDXTransformation {

    /**
     * Registers the rule for pass 2 only, on nodes of the type listed in mTypes.
     */
    public ConvertV5ClosingPeriodToMDXClosingPeriod() {
      
        mName = "Convert the V5 ClosingPeriod function by the MDX ClosingPeriod function."; //$NON-NLS-1$
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_CLOSINGPERIOD_FCN };
    }
    
    
    /**
     * A single MDX node type serves both opening and closing period, so the function property must
     * be set before the swap to select the closing form.
     */
    public void apply (IXQEQueryNode node, PlanningEnvironment environment) {
        
        // use the node factory to create the Norbevia MDX ClosingPeriod expression
        //
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode mdxOpeningPeriodNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_OPENINGCLOSINGPERIOD);
        
        // mark the node as a ClosingPeriod
        ((MDXOpeningClosingPeriod)mdxOpeningPeriodNode).setFunctionProperty(1);
        
        // Replace the V5 ClosingPeriod expression node by the Cogno MDX node
        //
        node.getParent().exchangeChildNode(node, mdxOpeningPeriodNode, true);
        
    }

    /**
     * Accepts one or two arguments. The first must be in the 1023 category. An optional second
     * argument must be in the 1022 category and share the first argument's projected hierarchy.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        
    	XQETrace trace = environment.getTrace();
    	
	    boolean status = false;

        // check the number of arguments. Can have 1 or 2 children.
        int nbrChildren = node.getNumberChildren();
        
        if (nbrChildren >= 1 && nbrChildren <= 2) { 
            
            // The first argument must be a MDX level expression.
            //
            if (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)) {
                             
                // With a single argument there is nothing to compare, so it is accepted as is.
                if (nbrChildren == 2) {

                	// The second argument must be a MDX member expression.
                	//
                	if (node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
	                    
                        // Both expressions must be from the same hierarchy
	                    //
	                    MDXHierInfo firstExprHierInfo = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
	                    MDXHierInfo secondExprHierInfo = ((AbstractMDXNode)node.getChild(1)).getHierarchyInfo();
	                    
	                    // Level and member from different hierarchies are rejected, and status
	                    // stays false.
	                    if (firstExprHierInfo.compareProjectedHierarchies(secondExprHierInfo)) {
                            status = true;
                    	    traceNodeCondition(status, "The V5 ClosingPeriod expression is valid and has 2 argument.", trace); //$NON-NLS-1$
	                    } else {
	                        traceNodeCondition(status, "the mdx level and member expression are not from the same hierarchy.", trace); //$NON-NLS-1$
	                    }
	            } else {
                    traceNodeCondition(status, "The V5 ClosingPeriod expression second argument is not a mdx member expression.", trace); //$NON-NLS-1$
                }
                } else {
                    status = true;
                    traceNodeCondition(status, "The V5 ClosingPeriod expression is valid and has single mdx level expression as argument.", trace); //$NON-NLS-1$
                }
            } else {
                traceNodeCondition(status, "The V5 ClosingPeriod expression first argument is not a mdx level expression.", trace); //$NON-NLS-1$
            }
        } else {
            traceNodeCondition(status, "The V5 ClosingPeriod expression doesn't" +
            		" have 1 or 2 arguments: Invalid V5 Query.", trace); //$NON-NLS-1$
        }
        
        return status;
        
    }

}
