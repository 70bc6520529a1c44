package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation handles the else argument of a V5 Case Expression. 
 * If it requires coercion, it is coerced to a value expression.
 */
public final class CoerceCaseExpressionElseArg extends AbstractCoerceValueExpression {

	/**
	 * Default CoerceCaseExpressionElseArg Constructor
	 * Initializes the transformation name, pass number and node type.
	 */
	public CoerceCaseExpressionElseArg()
	{
		mName = "Coerce Case Expressions - the else argument";
		mPassNumbers = new int[1];
		mPassNumbers[0] = 6;
		mTypes = new int[]{V5ExpNodeTypeEnum.V5_EXP_CASE_EXP};
	}

	/**
	 * @see IQueryTransformation#apply(IXQEQueryNode, PlanningEnvironment).
	 */
	public void apply(IXQEQueryNode inNode, PlanningEnvironment inEnv)
	{
		IXQENodeFactory nodeFactory = inEnv.getNodeFactory();
		
		// Coerce the last child to a value expression.
		IXQEQueryNode lastChild = inNode.getChild(inNode.getNumberChildren() - 1);

		coerceToValueExpression(lastChild, nodeFactory);
	}

	/**
	 * @see IQueryTransformation#passesNodeCondition(IXQEQueryNode, PlanningEnvironment).
	 */
	public boolean passesNodeCondition(IXQEQueryNode inNode, PlanningEnvironment inEnv)
	{
		XQETrace trace = inEnv.getTrace();
		boolean requiresValueCoercion = false;
		
		// the case expression could have been collapsed, so do not need to do the coercion for the case expression.
		Boolean isCaseCouldBeCollapsed = inNode.getBooleanPropertyValue("isCaseCouldBeCollapsed");
		
		// Compared by identity to Boolean.TRUE, so a missing property or a distinct Boolean
		// instance counts as not collapsible.
		if (isCaseCouldBeCollapsed == Boolean.TRUE){
			traceNodeCondition(requiresValueCoercion, "The case expression could have been collapsed.", trace);
		}else{
			// Get the last child and check whether it needs coercion to a Value Expression
			IXQEQueryNode lastChild = inNode.getChild(inNode.getNumberChildren() - 1);
		
			// Children of type 201019 are skipped; the value coercion check runs only on any other
			// last child.
			if(lastChild!=null && lastChild.getType() != V5ExpNodeTypeEnum.V5_EXP_CASEWHEN_CLAUSE){
				requiresValueCoercion = requiresValueCoercion(lastChild);
			}
		}
 
		if(!requiresValueCoercion){
			traceNodeCondition(requiresValueCoercion, "The last child node don't need coercion.", trace);
		}else{
			traceNodeCondition(requiresValueCoercion, "The last child node is else clause and need coercion.", trace);
		}

		return requiresValueCoercion;
	}
}
