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

/*
 * Arguments:
 * 
 *    Convert the V5 Cousin function to the MDX Cousin function.
 *   
*/

public final class ConvertV5CousinToMDXCousin extends AbstractV5ToCogMDXTransformation {

    /**
     * Registers the rule for pass 2 only, on nodes of the type listed in mTypes.
     */
    public ConvertV5CousinToMDXCousin() {

        mName = "Convert the V5 Cousin function by the MDX Cousin function."; //$NON-NLS-1$
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_COUSIN_FCN };
    }


    /**
     * Does a plain node swap; no properties need carrying over.
     */
    public void apply (IXQEQueryNode node, PlanningEnvironment environment) {

        // use the node factory to create the Cogno MDX COUSIN expression
        //
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode mdxCousinNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_COUSIN);
        
        // Replace the V5 cousin expression node by the Cogno MDX node
        //
        node.getParent().exchangeChildNode(node, mdxCousinNode, true);
    }

    /**
     * Requires exactly two arguments, both in the 1022 category and projecting the same hierarchy.
     * If the argument count or either category is wrong, the hierarchy check is never reached.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        
    	XQETrace trace = environment.getTrace();
    	
	    boolean status = false;

        // check the number of arguments;
        // Cousin requires two member expressions.
        //
        if (node.getNumberChildren() == 2
            && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) 
            && node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
                
                // Make sure that both member expression are from the same hierarchy
                //
                MDXHierInfo firstExprHierInfo = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
                MDXHierInfo secondExprHierInfo = ((AbstractMDXNode)node.getChild(1)).getHierarchyInfo();
                
                // A cousin is only defined within a single hierarchy, so mismatched hierarchies
                // fail the condition.
                if (firstExprHierInfo.compareProjectedHierarchies(secondExprHierInfo)) {
                    
                    status = true;
                    
        	        traceNodeCondition(status, "The V5 Cousin expression has 2 member expressions.", trace); //$NON-NLS-1$
                }
                else {
        	        traceNodeCondition(status, "The both member expression are not from the same hierarchy.", trace); //$NON-NLS-1$
                }
	    } 
        else {
    	        traceNodeCondition(status, "The V5 Cousin expression doesn't have rigth" +
    	        		" number of arguments or one or both arguments are not of the " +
    	        		"rigth expression type (member expression).", trace); //$NON-NLS-1$
        }
        
	    return status;
    }

}
