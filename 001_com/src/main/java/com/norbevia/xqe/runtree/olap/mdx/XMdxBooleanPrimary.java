/*
 * Evaluates an MDX boolean primary: either the unary IsEmpty test on one child, or a binary
 * comparison of two children. Both are delegated to a ResultSetProcessor built on the current
 * cube, and the result is wrapped in a CubicsValue. The operator text comes from the parser node
 * or a captured plan element. getOperatonValue maps it to the processor's operation codes, with
 * Integer.MAX_VALUE meaning unrecognised.
 */
package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.ast.mdx.parser.ASTBooleanPrimary;
import com.norbevia.xqe.ast.mdx.parser.MDXQueryNode;
import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSetProcessor;
import com.norbevia.xqe.trace.XQETrace;

import org.dom4j.Element;

public class XMdxBooleanPrimary extends XMdxBooleanNode
{


	private static final long serialVersionUID = 1L;

	/**
	 * Package-private so that XMdxBooleanFactor can test whether a NOT wraps an IsEmpty primary.
	 */
	String operator;
	
	private static final String ATTRIBUTE_OPERATOR = "operator"; //$NON-NLS-1$
	/**
	 * Compared case-insensitively, so "ISEMPTY" also selects the unary test.
	 */
	public static final String IS_EMPTY = "IsEmpty"; //$NON-NLS-1$
	
	@Override
	public int getType() {
		return XNodeTypeEnum.XMDXBOOLEANPRIMARY;
	}
	
	@Override
	public void setParserNode(MDXQueryNode node) {
		super.setParserNode(node);
		ASTBooleanPrimary boolPrimary = (ASTBooleanPrimary) node;		
		this.operator = boolPrimary.getParameter(ATTRIBUTE_OPERATOR);
		setPropertyValue(ATTRIBUTE_OPERATOR, new String(this.operator));
	}
	
	@Override
	public void capture(PlanningEnvironment env, Element inputNode) {
		super.capture(env, inputNode);
		this.operator = inputNode.attributeValue(ATTRIBUTE_OPERATOR);
		setPropertyValue(ATTRIBUTE_OPERATOR, this.operator);
	}
	
	@Override
	public void dumpExtraInfo(XQETrace trace, boolean includeRuntimeSpecifics) {
		dumpProperty(trace, ATTRIBUTE_OPERATOR);
	}
	
	@Override
	protected IValue executeImpl(XDataContext context) {
		Object result = null;

		InterpreterContext interpreterContext = context.getInterpreterContext();
		ICube cube = interpreterContext.getCube();
		ResultSetProcessor rsProcessor   = new ResultSetProcessor(cube);

		try {
		
			// Child 0 is evaluated first in both the unary and the binary form.
			Object booleanPrimary1 = this.executeXMdxChildNode(0, context);
			// With at most one child only IsEmpty is accepted; any other operator raises X01434,
			// naming IsEmpty as the expected operator.
			if (this.getNumberChildren() <= 1) {
				// single child case
				if ( operator.equalsIgnoreCase(IS_EMPTY)) {
					result = rsProcessor.performSimpleOp(interpreterContext, booleanPrimary1, ResultSetProcessor.IS_EMPTY_OPERATOR);
				}
				else
					throw new MDXEngineException("X01434", new String[] {this.operator, IS_EMPTY});  //$NON-NLS-1$
			} else {
				
				// An unrecognised operator is rejected before child 1 is evaluated, so the second
				// operand is never computed for it. The error lists the accepted operators.
				int operation = this.getOperatonValue();
				if (operation == Integer.MAX_VALUE)  
					throw new  InterpreterException("X01434", new String[] {this.operator.toString(), "=, <, >, <=, >=, <>, !=, IS, ISANCESTOR"}); 
								
				Object booleanPrimary2 = this.executeXMdxChildNode(1, context);		
				// The binary form passes both operands and the mapped code to the processor.
				result = rsProcessor.performSimpleOp(interpreterContext, booleanPrimary1, booleanPrimary2, operation);
			
			}					
		
		} catch (InterpreterException e) {
			// Interpreter failures from either form are rethrown as MDXEngineException.
			throw new MDXEngineException(e); 
		}
		
		return new CubicsValue(result);
		
	}
	
	/**
	 * Symbolic operators must match exactly, while "is" and "isancestor" ignore case. "<>" and
	 * "!=" both map to NOT_EQUAL_OPERATOR. For example "IsAncestor" gives ISANCESTOR_OPERATOR,
	 * while "==" or "IsEmpty" fall through to Integer.MAX_VALUE.
	 */
	public int getOperatonValue() {
		// Converts the String value of the operator into an int value.
		int operation = Integer.MAX_VALUE;
		if (operator.equals("=")) { //$NON-NLS-1$
			operation = ResultSetProcessor.EQUAL_OPERATOR;
		} else if (operator.equals("<")) { //$NON-NLS-1$
			operation = ResultSetProcessor.LESS_THAN_OPERATOR;
		} else if (operator.equals(">")) { //$NON-NLS-1$
			operation = ResultSetProcessor.GREATER_THAN_OPERATOR;
		} else if (operator.equals(">=")) { //$NON-NLS-1$
			operation = ResultSetProcessor.GREATER_THAN_OR_EQUAL_OPERATOR;
		} else if (operator.equals("<=")) { //$NON-NLS-1$
			operation = ResultSetProcessor.LESS_THAN_OR_EQUAL_OPERATOR;
		} else if (operator.equals("<>") || operator.equals("!=")) { //$NON-NLS-1$ //$NON-NLS-2$
			operation = ResultSetProcessor.NOT_EQUAL_OPERATOR;
		} else if (operator.equalsIgnoreCase("is")) { //$NON-NLS-1$
			operation = ResultSetProcessor.IS_OPERATOR;
		} else if (operator.equalsIgnoreCase("isancestor")) { //$NON-NLS-1$
			operation = ResultSetProcessor.ISANCESTOR_OPERATOR;
		}
		return operation;
	}
	

}
