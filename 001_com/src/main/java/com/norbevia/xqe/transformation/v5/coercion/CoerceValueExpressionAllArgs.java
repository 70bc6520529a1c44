package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

public final class CoerceValueExpressionAllArgs extends AbstractCoerceValueExpression {
	
	/**
	 * Constructor for CoerceValueExpressionAllArgs transformation.
	 * 
	 * @param aPass Pass number this transformation runs on.
	 */
	public CoerceValueExpressionAllArgs(final int aPass) {
		this.mName = "Coerce Value Expressions - All Arguments";
		this.mPassNumbers = new int[] { aPass };
		this.mTypes = new int[1];
		// This replaces the one-element array from the line above, so the transformation handles
		// both 201014 and 201040.
		this.mTypes = new int[] { V5ExpNodeTypeEnum.V5_EXP_VALUEEXP_EXP, V5ExpNodeTypeEnum.V5_EXP_SCALAR_FCN };
	}

	/** 
	 *     
	 * Applies this transformation - coerces the children of the argument node that require value coercion. 
	 * 
	 * @param theNode The node that's being transformed; the ancestor node of the fragment being processed.
	 * @param environment The planning environment.
	 */
	@Override
	public void apply(final IXQEQueryNode theNode, final PlanningEnvironment environment) {
		final IXQENodeFactory nodeFactory = environment.getNodeFactory();
		
		// getNumberChildren is read on every pass, so the loop stays correct if coercion leaves
		// the child count unchanged. A child coerced in place is not revisited.
		for(int idxChild=0;idxChild<theNode.getNumberChildren();++idxChild){
			IXQEQueryNode valueExprNode = theNode.getChild(idxChild);
			if(requiresValueCoercion(valueExprNode)){
				coerceToValueExpression(valueExprNode, nodeFactory);
			}
		}
	}

	/**
	 * Performs actual node condition checking.
	 * 
	 * @param node IXQEQueryNode
	 * @return Returns true if any of the arguments of the current node under transformation requires value coercion.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment) {
		XQETrace trace = environment.getTrace();

		boolean status = false;
		// Stops at the first child needing coercion. A node with no children yields false.
		for(int idxChild=0;idxChild < node.getNumberChildren() && !status;++idxChild){
			status = requiresValueCoercion(node.getChild(idxChild));
		}
		if(!status){
			traceNodeCondition(status, "All the child nodes are value expressions.", trace);
		}else{
			traceNodeCondition(status, "One of the child nodes is not a value expression.", trace);
		}
		

		
		return status;
	}
	
}
