package com.norbevia.xqe.transformation.v5.coercion;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.v5.V5NodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5BoundModelIdentifier;
import com.norbevia.xqe.ast.v5Exp.V5ExpNodeTypeEnum;
import com.norbevia.xqe.ast.v5Exp.V5TupleFunction;
import com.norbevia.xqe.ast.v5Exp.V5ValueFunction;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionCheck;
import com.norbevia.xqe.ast.v5Exp.util.V5ExpressionTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.query.engine.Transformation;

public abstract class AbstractCoerceValueExpression extends Transformation {

	private static final String CLOSING_BRACKET = ").";
	
	/**
	 * Coerces the given value expression
	 * 
	 * @param valueNode the value node
	 * @param nodeFactory the node factory
	 * @throw {@link XQERuntimeException} if the coercion fails.
	 */
	public static void coerceToValueExpression(IXQEQueryNode valueNode, IXQENodeFactory nodeFactory) {
		
		// The type is taken from the original node, paren containers included, while the wrapping
		// happens on the innermost node.
		V5ExpressionTypeEnum exprType = V5ExpressionCheck.getExpressionType(valueNode);
		
		// Get rid of the paren containers
		IXQEQueryNode exprToCoerce = valueNode;
		
		while (exprToCoerce.getType() == V5NodeTypeEnum.DATAITEM) {
			exprToCoerce = exprToCoerce.getChild(0);
		}
		
		
		// Only members and tuples can be coerced to a value
		
		if (exprType != V5ExpressionTypeEnum.MEMBER && exprType != V5ExpressionTypeEnum.TUPLE) {
			throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
			 									"Invalid operand in call to V5Builder.coerceToValueExpression(" + valueNode.dumpToString() + CLOSING_BRACKET);
		}

		// A member becomes tuple(member) first, because only a tuple is wrapped directly in the
		// value function.
		if (exprType == V5ExpressionTypeEnum.MEMBER) {
			// produce
			// tuple((MEMBER))
			V5TupleFunction v5Tuple = (V5TupleFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_TUPLE_FCN);
			v5Tuple.setIsCoercion(true);

			exprToCoerce.insertParent(v5Tuple);
			exprToCoerce = v5Tuple;
		}
			
		V5ValueFunction valueFunction = (V5ValueFunction)nodeFactory.createNode(V5ExpNodeTypeEnum.V5_EXP_VALUE_FCN);
		valueFunction.setIsCoercion(true);
			
		// Every accepted expression ends as value(...), for example value(tuple(member)) for a
		// member.
		exprToCoerce.insertParent(valueFunction);
	}
	
	/**
	 * this method checks if the nested child node requires coercion to value. A child node which does not
	 * require coercion would already be of Value category or AST.
	 * An exception is thrown if the node should be coerced but cannot be.
	 * 
	 * @param childNode the child node to be checked
	 * @return true if coercion is needed false otherwise
	 */
	static boolean requiresValueCoercion(final IXQEQueryNode childNode) {
		
		// Returns true, returns false without further checks, or throws; false after a failed
		// eligibility check is never seen because the exception comes first.
		boolean requireCoercion = false;
		
		// A node requires value coercion only if it is not itself value and is eligible for coercion.
		if (!V5ExpressionCheck.isValueExpression(childNode)
				 && V5ExpressionCheck.shouldBeCoercedToValue(childNode)) {
			
			requireCoercion = true;

			if (!V5ExpressionCheck.canBeCoercedToValueExpression(childNode)) {
				requireCoercion = false;
				V5ExpressionCheck.throwInvalidCoercionException(childNode, V5ExpressionTypeEnum.VALUE);
			}
		}
		
		return requireCoercion;
	}
	
	/**
	 * this method checks if the first child of the given node, ignoring paren containers,
	 * requires coercion to tuple. An exception is thrown if it cannot be coerced.
	 * 
	 * @param childNode the node whose first child is checked
	 * @return true if coercion is needed false otherwise
	 */
	static boolean requiresTupleCoercion(final IXQEQueryNode childNode) {
		
		// Assumes the node has at least one child; a node with none fails here.
		IXQEQueryNode childNodeChild = childNode.getChild(0);

		while (childNodeChild.getType() == V5NodeTypeEnum.DATAITEM) {
			childNodeChild = childNodeChild.getChild(0);
		}
		
		// no coercion if the expression is already a Tuple expression
		if (childNodeChild.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_TUPLE)) {
			return false;
		}
		
		// By this point, if the expression requires coercion it should be
		// at least one of: a Set, or is a model identifier representing a Member.
		boolean requiresTupleCoercion = false;

		if (childNodeChild.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MODEL_IDENTIFIER)) {

			// The category cast assumes every simple operand here is a bound model identifier with
			// metadata set.
			IMetadata metaData = ((V5BoundModelIdentifier) childNodeChild).getMetadata();

			if (metaData.getObjectType() == MetadataType.MEMBER) {
				// single member is eligible for coercion to tuple
				requiresTupleCoercion = true;
			}
		}

		if (childNodeChild.isOfCategory(V5ExpNodeTypeEnum.V5_ABSTRACT_MEMBER) 
				|| childNodeChild.isOfCategory(V5ExpNodeTypeEnum.V5_EXP_BOUND_MEMBER_UNIQUE_NAME)) {
			requiresTupleCoercion = true;
		}
		
		// Reaching this point means the child is not already a tuple, so anything not coercible is
		// an error rather than a false result.
		if (!requiresTupleCoercion) {
			V5ExpressionCheck.throwInvalidCoercionException(childNodeChild, V5ExpressionTypeEnum.TUPLE);
		}

		return requiresTupleCoercion;
	}
}
