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

/* Arguments:
 * 
 *    Convert the Ancestor(<expression>, <level>|<int>) to MDXAncestor(<expression>, <level>|<int>)
 *
 *    The MDX function is equivalent to the V5 function.  Therefore,
 *    a simple function replacement will do.
 */
public final class ConvertV5AncestorToMDXAncestor extends AbstractV5ToCogMDXTransformation {

    /**
     * Registers the rule for pass 2 only, on nodes of the type listed in mTypes; apply runs only
     * after passesNodeCondition has accepted the node.
     */
    public ConvertV5AncestorToMDXAncestor() {
        mName = "Convert the V5 Ancestor function by the MDX Ancestor function."; //$NON-NLS-1$
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_ANCESTOR_FCN };
    }
    
    /**
     * Swaps the V5 node for a freshly created MDX node. The arguments are expected to come across
     * unchanged, since both functions take the same argument list.
     */
    public void apply (IXQEQueryNode node, PlanningEnvironment environment) {
    
        // use the node factory to create the Cogno MDX Ancestor expression
        //
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode mdxAncestorNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_ANCESTOR);
        
        // Replace the V5 Ancestor expression node by the MDX node
        //
        node.getParent().exchangeChildNode(node, mdxAncestorNode, true);
    }


    /**
     * Accepts exactly two arguments. The first must pass the 1022 category check. The second must
     * pass the 1023 category check or be coercible to a numeric value. Any other shape is rejected
     * and the reason is traced.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
        
        XQETrace trace = environment.getTrace();
        
	    boolean status = false;

        // check the number of arguments;
        // the first sub-argument must be a MDX member expression.
        // the second sub-argument must be a MDX level expression or a numeric value expression.
        //
        if (node.getNumberChildren() == 2
            && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER) 
            && (node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)
                    || V5ToCogMDXUtilities.isCoercableToNumericValueExpression(node.getChild(1)))) {
                
                // Only the level-style second argument carries hierarchy info to compare; a
                // numeric argument is accepted without a hierarchy check.
                if (node.getChild(1).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL)) {

                    // Make sure the level expression and member expression are from the same hierarchy.
                    //
                    MDXHierInfo firstExprHierInfo = ((AbstractMDXNode)node.getChild(0)).getHierarchyInfo();
                    MDXHierInfo secondExprHierInfo = ((AbstractMDXNode)node.getChild(1)).getHierarchyInfo();
                    
                    // Both arguments must project the same hierarchy, otherwise the ancestor level
                    // would not lie on the member's path.
                    if (firstExprHierInfo.compareProjectedHierarchies(secondExprHierInfo)) {
                        
                        status = true;
                        
	            	    traceNodeCondition(status, "The V5 Ancestor function has valid number of arguments, " +
	            	    		"expression type and referenced hierarchy.", trace); //$NON-NLS-1$
	            	    
	                } else {
	                    traceNodeCondition(status, "The member expression (first arguments) and the " +
	                    		"level expression (second argument) are not from the same hierarchy.", trace); //$NON-NLS-1$
	                }
                }
                else {
                    status = true;
                    
    	    	    traceNodeCondition(status, "The V5 Ancestor function has valid number of arguments and expression type.", trace); //$NON-NLS-1$
                }
        } else {    // else not a valid two argument expression
            traceNodeCondition(status, "The V5 Ancestor expression doesn't have 2 arguments.", trace); //$NON-NLS-1$
        }
        
        return status;
    }

}
