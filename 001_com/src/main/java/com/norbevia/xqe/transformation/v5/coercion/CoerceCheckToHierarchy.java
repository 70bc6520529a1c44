/*
 * Reports an argument of the root-member, root-members, current-member, default-member, levels and
 * member functions that is not a hierarchy expression. passesNodeCondition finds the position of
 * that argument and returns true only when there is one. apply then raises the invalid-coercion
 * error for that child, and nothing in the tree is rewritten.
 */
package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

public class CoerceCheckToHierarchy extends Transformation {

	/**
	 * Child index of the hierarchy argument of a member function; the other registered functions
	 * hold it at child 0.
	 */
	public static final int MEMBER_HIERARCHY_CHILD = 3;
	
	public CoerceCheckToHierarchy() {
		mName =  "Coerce Check To Hierarchy";
		mPassNumbers = new int[1];
		mPassNumbers[0] = 6;
		
		mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_ROOTMEMBER_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_ROOTMEMBERS_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_CURRENTMEMBER_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_DEFAULTMEMBER_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_LEVELS_FCN,
				           V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN};
	}

	@Override
	public void apply(IXQEQueryNode inNode, PlanningEnvironment inEnv) {

		// Recomputes the same position that passesNodeCondition found, since the position is not
		// carried between the two calls.
		int childPos = requiresCoercionCheckToHierarchy(inNode);
		IXQEQueryNode childNode = inNode.getChild(childPos);
		// Call the v5ExpressionCheck to give a message and throw an appropriate exception.
		V5ExpressionCheck.throwInvalidCoercionException(childNode, V5ExpressionTypeEnum.HIERARCHY);
	}
	
	public int requiresCoercionCheckToHierarchy(IXQEQueryNode inNode) {
		
		// Stays -1 when the argument is absent or is already a hierarchy expression, which both
		// callers read as no problem.
		int potentialProblemNodePosition = -1;
		
		// Only the child holding the hierarchy is checked
		int firstChildPos = 0;
		if (inNode.getType() == V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN) {
			firstChildPos = MEMBER_HIERARCHY_CHILD;
		}
		
		// Guards against a missing argument: a member function with three or fewer children has no
		// child 3, so the result stays -1.
		if (firstChildPos + 1 <= inNode.getNumberChildren()) {
			IXQEQueryNode node = inNode.getChild(firstChildPos);

			IXQEQueryNode childNode = node;

			// Paren containers are unwrapped so the check sees the real expression under them.
			while (childNode.getType() == V5NodeTypeEnum.DATAITEM) {
				childNode = childNode.getChild(0);
			}

			boolean hierExpr = V5ExpressionCheck.isHierarchyExpression(childNode);
			
			// check if the node is of the correct expression type for the context
			if (!hierExpr) {
				potentialProblemNodePosition = firstChildPos;
			}
		}
		return potentialProblemNodePosition;
	}
	
	@Override
	public boolean passesNodeCondition(IXQEQueryNode inNode, PlanningEnvironment inEnv) {
		XQETrace trace = inEnv.getTrace();
		
		int nodePos = requiresCoercionCheckToHierarchy(inNode);
		
		if(nodePos==-1){
			traceNodeCondition(false, "There are no issues with checking for Hierarchy context", trace);
		}else{
			traceNodeCondition(true, "Child at position " + String.valueOf(nodePos) + " can not be coerced to HIERARCHY.", trace);
		}
		
		// True means a bad child was found and the transformation must fire.
		return (!(nodePos == -1));
	}
}
