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
import com.norbevia.xqe.transformation.v5tocogmdx.V5ToCogMDXUtilities;

/*
 * Arguments:
 * 
 *    Convert the Ancestors(<expression>, <level>|<int>) to MDXAncestors(<expression>, <level>|<int>)
 *
 *    This just a straight replacement since the semantics of both the V5 and MDX function are identical.
*/

public final class ConvertV5AncestorsToMDXAncestors extends AbstractV5ToCogMDXTransformation {

    /**
     * Registers the rule for pass 2 only, on nodes of the type listed in mTypes; apply runs only
     * after passesNodeCondition has accepted the node.
     */
    public ConvertV5AncestorsToMDXAncestors() {
    
        mName = "Convert the V5 Ancestors function by the MDX Ancestors function."; //$NON-NLS-1$
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_ANCESTORS_FCN };
    }

        
    /**
     * Does a plain node swap with no properties copied, since the V5 and MDX Ancestors take the
     * same arguments.
     */
    public void apply (IXQEQueryNode node, PlanningEnvironment environment) {
    
        // use the node factory to create the Cogno MDX Ancestors expression
        //
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode mdxAncestorsNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_ANCESTORS);
        
        // Replace the V5 Ancestors expression node by the MDX node
        //
        node.getParent().exchangeChildNode(node, mdxAncestorsNode, true);
    }


    /**
     * Applies the same acceptance rules as the Ancestor conversion. There must be exactly two
     * arguments: first a 1022 category, second a 1023 category or a numeric value. On failure it
     * returns false and traces the reason.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

    	XQETrace trace = environment.getTrace();
    	
        boolean status = false;
        
        // check the number of arguments;
        // the first sub-argument must be a MDX member expression.
        // the seconde sub-argument must be a MDX level expression or a numeric value expression.
        //
        if (node.getNumberChildren() == 2
            && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) 
            && (node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)
                        || V5ToCogMDXUtilities.isCoercableToNumericValueExpression(node.getChild(1)))) {
                
                // A numeric distance has no hierarchy, so only the level-style argument goes
                // through the hierarchy comparison below.
                if (node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)) {
                    
                    // Make sure the level expression and member expression are from the same hierarchy.
                    //
                    MDXHierInfo firstExprHierInfo = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
                    MDXHierInfo secondExprHierInfo = ((AbstractMDXNode)node.getChild(1)).getHierarchyInfo();
                    
                    // A level from a different projected hierarchy than the member is rejected,
                    // and status stays false.
                    if (firstExprHierInfo.compareProjectedHierarchies(secondExprHierInfo)) {
                        
                        status = true;
                
	            	    traceNodeCondition(status, "The V5 Ancestors function has valid number of arguments, " +
	            	    		"expression type and referenced hierarchy.", trace); //$NON-NLS-1$
	            	    
	                } else {
	                    traceNodeCondition(status, "The member expression (first arguments) and the " +
	                    		"level expression (second argument) are not from the same hierarchy.", trace); //$NON-NLS-1$
	                }
                }
                else {
                    status = true;
                    
    	    	    traceNodeCondition(status, "The V5 Ancestors function has valid number of arguments and expression type.", trace); //$NON-NLS-1$
	                
                }
        } else {    // else not a valid two argument expression
            traceNodeCondition(status, "The V5 Ancestors expression doesn't have 2 arguments.", trace); //$NON-NLS-1$
        }
        
        return status;
    }

}
