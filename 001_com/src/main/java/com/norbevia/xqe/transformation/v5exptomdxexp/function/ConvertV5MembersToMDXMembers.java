/*
 * Replaces a V5 Members function node with a new MDX Members node during pass 2, but only when
 * passesNodeCondition finds a single level or hierarchy argument. apply copies the
 * CheckContextFromRSAPIDataset property onto the new node when the V5 node carries it, then swaps
 * the new node into the V5 node's parent.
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
 * Convert the V5 Members function to the MDX Members expression
 */
public final class ConvertV5MembersToMDXMembers extends AbstractV5ToCogMDXTransformation {

	/**
	 * Constructs a ConvertV5MembersToMDXMembers transformation instance
	 */
	public ConvertV5MembersToMDXMembers()
	{
		//
		//  Initialization of the base class
		//
		mName = "Convert the V5 Members function by the MDX Members function."; // $NON-NLS-1$
		mPassNumbers = new int[] {2};
		mTypes =  new int[] {V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN}; //  V5MembersFunction
	}

	public void apply(IXQEQueryNode node, PlanningEnvironment env) 
	{
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		
		IXQEQueryNode mdxMembersNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_MEMBERS);
		
		// The property is copied only when it is set; a null value leaves the new node without it.
		Boolean flag = (Boolean)node.getPropertyValue("CheckContextFromRSAPIDataset");  //$NON-NLS-1$
		if (flag != null) {
		    mdxMembersNode.setPropertyValue("CheckContextFromRSAPIDataset", flag);   //$NON-NLS-1$
		}

		//
		//  Replace the V5 Members function node with the equivalent MDX Members node.
		// 
		node.getParent().exchangeChildNode(node,mdxMembersNode, true);
	}

	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env) {
		XQETrace trace = env.getTrace();
		boolean status = false;
		// Exactly one child is accepted, and it must be a level or a hierarchy expression;
		// anything else is rejected with a trace message.
		if (node.getNumberChildren() == 1 && (node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_LEVEL) || node.getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY)) )
		{
			status = true;
			traceNodeCondition(status, "The V5 Members expression has a single level or hierarchy expression as argument.", trace);  //$NON-NLS-1$
		}
		else 
		{
			traceNodeCondition(status, "The V5 Members expression doesn't have a single argument, or the argument is not a level or hierarchy expression.", trace);  //$NON-NLS-1$
		}
		return status;
	}

}
