package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundParameter;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5MemberFunction;
import com.norbevia.xqe.ast.v5Exp.V5Parameter;
import com.norbevia.xqe.ast.v5Exp.V5SimpleNode;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * Base class for transformations that coerce V5 AST expressions to set expressions.
 */
public abstract class AbstractCoerceSetExpression extends Transformation {

	private static final String CLOSING_BRACKET = ").";
	
	/**
	 * Coerces the given expression to a set expression
	 * 
	 * @param setExpr the set expression
	 * @param nodeFactory the factory performing node creation
	 * @throw {@link XQERuntimeException} if the coercion fails.
	 */
	public static void coerceToSetExpression(IXQEQueryNode setExpr, IXQENodeFactory nodeFactory) {
		
		IXQEQueryNode exprToCoerce = setExpr;
		
		// Skip the paren containers
		while (exprToCoerce.getType() == V5NodeTypeEnum.DATAITEM) {
			exprToCoerce = exprToCoerce.getChild(0);
		}
		
		// No coercion is needed if the expression is already a Set Expression
		if (exprToCoerce.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_CALCULATION)) {
			return;
		}
		
		// Otherwise, determine the type of coercion needed
		
		boolean requiresMemberToSetCoercion = exprToCoerce.isOfCategories(new int[]{V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER,
	  																                V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE,
	  																                V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME});
		
		boolean requiresHierarchyOrLevelToSetCoercion = exprToCoerce.isOfTypes(new int[]{V5ExpNodeTypeEnum.V5_EXP_HIERARCHY_FCN,
																	   					 V5ExpNodeTypeEnum.V5_EXP_LEVEL_FCN,
																	   					 V5ExpNodeTypeEnum.V5_EXP_LEVELS_FCN});
		
		// A simple operand's own check below overrides this flag, so a model identifier that is
		// neither member, level nor hierarchy fails even if a category matched.
		boolean validCoercion = requiresMemberToSetCoercion || requiresHierarchyOrLevelToSetCoercion;
		
		if (exprToCoerce.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER))  {
			
			V5ExpressionTypeEnum simpleOperandType = V5ExpressionCheck.getExpressionType(exprToCoerce);
			
			if (simpleOperandType == V5ExpressionTypeEnum.MEMBER) {
				requiresMemberToSetCoercion = true;
				validCoercion = true;
			} else if ( simpleOperandType== V5ExpressionTypeEnum.LEVEL 
					    || simpleOperandType == V5ExpressionTypeEnum.HIERARCHY) {
				
				requiresHierarchyOrLevelToSetCoercion = true;
				validCoercion = true;
			} else {
				validCoercion = false;
			}
		}
		
		// Parameters are checked last so a non-literal parameter is always accepted and coerced
		// with the set function, whatever the earlier checks decided.
		if (exprToCoerce.getType() == V5ExpNodeTypeEnum.V5_EXP_BOUND_PARAMETER 
		    && !((V5BoundParameter)exprToCoerce).isLiteral()) {
			// A non-literal bound parameter is coerced with the set function
			requiresMemberToSetCoercion = true;
			validCoercion = true;
		} else if (exprToCoerce.getType() == V5ExpNodeTypeEnum.V5_EXP_PARAMETER
				   && !((V5Parameter)exprToCoerce).isLiteral()) {
			// A non-literal parameter is coerced with the set function
			requiresMemberToSetCoercion = true;
			validCoercion = true;
		}
		
		if (!validCoercion) {
			// Handle any possible invalid combinations missed above
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
					"Invalid operand in call to V5Builder.coerceToSetExpression(" + exprToCoerce.dumpToString() + CLOSING_BRACKET);
		}
		
		// A tuple cannot go straight into the set function, so it is first wrapped in a planner
		// member function and that wrapper becomes the node to coerce.
		if (exprToCoerce.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE)) {
			
			// Wrap the expression in a planner member function
			IXQEQueryNode v5Member = nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_MEMBER_FCN);
			((V5MemberFunction)v5Member).setPlannerV5MemberFn(true);

			// insertParent puts the new node where the expression was in the tree; the wrapper,
			// not the original, must then receive the set parent.
			exprToCoerce.insertParent(v5Member);
			exprToCoerce = v5Member;
		}
		
		// By default the coercion will result in just coercing to a set using the set function
		int keyForNode = V5ExpNodeTypeEnum.V5_EXP_SET_FCN;
		// Hierarchies and levels are coerced with the members function
		if (requiresHierarchyOrLevelToSetCoercion) {
			// Hierarchy or level wins over member when both flags are set, so such nodes get the
			// members function.
			keyForNode = V5ExpNodeTypeEnum.V5_EXP_MEMBERS_FCN;
		}
		// Create a new V5SetFunction or V5MembersFunction instance
		V5SimpleNode setExpression = (V5SimpleNode)nodeFactory.createNode(keyForNode);
		setExpression.setIsCoercion(true);
		
		// The new parent goes above the innermost node, inside any paren containers that were
		// skipped.
		exprToCoerce.insertParent(setExpression);
	}
	
	/**
	 * this method checks if the nested child node requires coercion to set. A child node which does not
	 * require coercion would already be of Set category or AST.
	 * An exception is thrown if the node should be coerced but cannot be.
	 * 
	 * @param childNode the child node to be checked
	 * @return true if coercion is needed false otherwise
	 */
	boolean requiresSetCoercion(IXQEQueryNode childNode) {
		boolean requireCoercion = !V5ExpressionCheck.isSetExpression(childNode)
									&& V5ExpressionCheck.shouldBeCoercedToSet(childNode);
		if (requireCoercion) {
			// The check below either leaves true or throws; the false assignment before the throw
			// is never returned.
			requireCoercion = true;

			if (!V5ExpressionCheck.canBeCoercedToSet(childNode)) {
				requireCoercion = false;
				V5ExpressionCheck.throwInvalidCoercionException(childNode, V5ExpressionTypeEnum.SET);
			}
		}
		
		return requireCoercion;
	}
}
