package com.norbevia.xqe.transformation.v5exptomdxexp.function;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.MDXChildren;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ChildrenFunction;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.v5tocogmdx.AbstractV5ToCogMDXTransformation;

/* 
 * Arguments:
 * 
 *    Convert the V5 Children function to MDX Children function,
 *    carrying over the context independent flag.
*/

public final class ConvertV5ChildrenToMDXChildren extends AbstractV5ToCogMDXTransformation {

    /**
     * Registers the rule for pass 2 only, on nodes of the type listed in mTypes.
     */
    public ConvertV5ChildrenToMDXChildren() {

        mName = "Convert the V5 Children function by the MDX Children function."; //$NON-NLS-1$
        mPassNumbers = new int[] { 2 };
        mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_CHILDREN_FCN };
    }


    /**
     * Besides the node swap, the context independent flag is carried over to the new node.
     * Dropping it would change how the children are resolved.
     */
    public void apply (IXQEQueryNode node, PlanningEnvironment environment) { 
       
        // use the node factory to create the Norbevia MDX Children expression
        //
        IXQENodeFactory nodeFactory = environment.getNodeFactory();
        IXQEQueryNode mdxChildrenNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_CHILDREN);
        
        // The flag is only ever set here, never cleared, so the new node keeps its default when
        // the V5 node is not flagged.
        if (((V5ChildrenFunction)node).isFlaggedContextIndependent()) {
            ((MDXChildren)mdxChildrenNode).flagContextIndependent();
        }
        
        // Replace the V5 children expression node by the MDX node
        //
        node.getParent().exchangeChildNode(node, mdxChildrenNode, true);
   }


    /**
     * Requires exactly one argument in the 1022 category; zero or several arguments fail.
     */
    public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {

    	XQETrace trace = environment.getTrace();
    	
	    boolean status = false;

        // check the number of arguments;
        // the sub-argument must be a MDX member expression.
        //
        if (node.getNumberChildren() == 1 && node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_MEMBER)) {
                status = true;
                
                traceNodeCondition(status, "The V5 Children expression has a single member expression as argument.", trace); //$NON-NLS-1$
	    }
        else {
    	        traceNodeCondition(status, "The V5 Children expression doesn't have a single argument, or " +
    	        		"the argument is not a member expression.", trace); //$NON-NLS-1$
        }
        
	    return status;
    }
    
    /*
     * Dump the Specification reference for the transformation
     *
     * @param trace reference to the XQETrace tracing interface
     */
    public void dumpSpecificationReferences(XQETrace trace) {
        // dump the specification version for reference purpose
        trace.beginElement("specification", -1); //$NON-NLS-1$
        // These trace attributes identify the syntax specification entry that this rule
        // implements.
        trace.attribute("type", "syntax"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.attribute("category", "function"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.attribute("element", "children"); //$NON-NLS-1$ //$NON-NLS-2$
        trace.endElement();
        return;
    }
}
