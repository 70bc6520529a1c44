package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.mdx.parser.ASTBooleanFactor;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetProcessor;
import com.norbevia.xqe.runtree.olap.mdx.v5provider.pushdown.PushdownManager;

/**
 * Boolean factor node: an optional NOT applied to its single child.
 */
public class XMdxBooleanFactor extends XMdxBooleanNode{

	private static final long serialVersionUID = 1L;

	private static final String ATTRIBUTE_OPERATOR = "operator"; //$NON-NLS-1$
	private static final String OPERATOR_NOT = "not"; //$NON-NLS-1$

	
	private String operator;
	
	@Override
	public int getType() {
		return XNodeTypeEnum.XMDXBOOLEANFACTOR;
	}
	
	@Override
	public void setParserNode(MDXQueryNode node) {
		super.setParserNode(node);
		ASTBooleanFactor booleanFactor = (ASTBooleanFactor) node;		
		this.operator = booleanFactor.getParameter(ATTRIBUTE_OPERATOR);
		// This throws NullPointerException if the parser node has no operator parameter. The same
		// applies to getOperatorValue, which dereferences operator directly.
		setPropertyValue(ATTRIBUTE_OPERATOR, new String(this.operator));
	}
	
	@Override
	protected IValue executeImpl(XDataContext context) {
		Object result = null;
		InterpreterContext interpreterContext = context.getInterpreterContext();

		// When filter pushdown is active, a 'not isempty' expression is
		// evaluated directly with the ISEMPTY operation on its operand.
		Object factor = null;
		int operatorValue = getOperatorValue();
		PushdownManager pushdownManager = PushdownManager.getPushdownManager(interpreterContext);
		// Under filter pushdown, NOT(IsEmpty(x)) is evaluated as one operation on x using code 33,
		// in place of code 7 applied to the boolean result of IsEmpty.
		if (pushdownManager != null) {
			if (pushdownManager.isFilter()) {
				IXQEQueryNode isEmptyNode = getIsEmptyGrandChildExpression();
				if (isEmptyNode != null) {
					// in this case just return the isEmptyNode executed value
					factor = ((XMdxNode)isEmptyNode).executeXMdxChildNode(0, context);
					// set the operatorValue to ISEMPTY
					operatorValue = ResultSetProcessor.NOT_IS_EMPTY_OPERATOR;
				}
			}
		} 
		
		// If the pushed-down operand evaluates to null, child 0 is evaluated as usual with the
		// node's own operation code.
		if (factor == null) {
			// default case
			factor = executeXMdxChildNode(0, context);
			operatorValue = getOperatorValue();
		}
		try {
			result = performSimpleOp(interpreterContext, factor, operatorValue);
		} catch (InterpreterException e) {
			throw new MDXEngineException(e); 
		}

		return new CubicsValue(result);
	}
	
	/**
	 * Code 7 means NOT. Integer.MAX_VALUE means "no operator", and performSimpleOp then returns
	 * null.
	 */
	public int getOperatorValue() {
		 if (operator.equalsIgnoreCase(OPERATOR_NOT))	 {
			 return ResultSetProcessor.NOT_OPERATOR;
		 }
		 
		 return Integer.MAX_VALUE;		 
	}
	
	private Object performSimpleOp(InterpreterContext interpreterContext, Object operand, int operation ) throws InterpreterException {
		Object result = null;

		// A null operand or a missing operator gives a null result, wrapped in CubicsValue, and no
		// exception.
		if (operand != null && operation != Integer.MAX_VALUE) {

			ICube cube = interpreterContext.getCube();
			ResultSetProcessor rsProcessor = new ResultSetProcessor(cube);
			result = rsProcessor.performSimpleOp(interpreterContext, operand, operation);
			
		}
		
		return result;
		
	}
	
	/**
	 * 
	 * If the filter expression is the NOT operator we look at its first child. When that child is a
	 * boolean expression with a single child, the grandchild is returned only if it is an IS EMPTY
	 * boolean primary, otherwise null. When the first child is not such an expression null is
	 * returned. If the operator is not NOT, null is returned.
	 * 
	 * @return the node holding the IS EMPTY operand, or null
	 */
	private IXQEQueryNode getIsEmptyGrandChildExpression() {
		
		IXQEQueryNode isEmptyNode = null;
		if (operator.equalsIgnoreCase(OPERATOR_NOT)) {
			
			// get the first child node
			IXQEQueryNode firstChild = getChild(0);
			// Type 501077 is checked with getChild(0) and no null check, so NOT is expected to
			// have at least one child.
			if (firstChild.getType() == XNodeTypeEnum.XMDXVALUEEXPRESSIONPRIMARY) {
				if (firstChild.getNumberChildren() == 1) {
					isEmptyNode = firstChild.getChild(0);
					// check to see if this is of type boolean primary and that it's value is 
					// IS EMPTY
					if (isEmptyNode.getType() != XNodeTypeEnum.XMDXBOOLEANPRIMARY
							|| !((XMdxBooleanPrimary)isEmptyNode).operator.equalsIgnoreCase(XMdxBooleanPrimary.IS_EMPTY)) {
						isEmptyNode = null;
					}
				}
			}
		}

		return isEmptyNode;
	}	
	
	/**
	 * Checking to see if this is an isEmptyExpression in which IS EMPTY is the grandchild of this node
	 * @return true if getIsEmptyGrandChildExpression finds a node
	 */
	public boolean isNotIsEmptyExpression() {
		return getIsEmptyGrandChildExpression() != null;
	}
}
