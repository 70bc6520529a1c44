package com.norbevia.xqe.runtree.olap.mdx.functions.manager;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.olap.mdx.MDXEngineException;
import com.norbevia.xqe.runtree.olap.mdx.XMdxExpressionList;
import com.norbevia.xqe.runtree.olap.mdx.XMdxNode;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;

/**
 * Input to the execution of a function which allows passing the parameters of 
 * a function from the execution engine to the function execution.
 * This RuntreeParameterFetcher class is only used in cases where the interpreter
 * framework is used as part of an ongoing evaluation against the xcube.   
 *  
 */
public class RuntreeParameterFetcher extends ParameterFetcher {

	private final XMdxExpressionList expressionList;
	private XDataContext context;

	protected RuntreeParameterFetcher(Function function, XMdxExpressionList expressionList, 
									  InterpreterContext interpreterContext,
									  Object data) {
		// data must be an XDataContext; its "mdxContext" property becomes the default evaluation
		// data for the base class.
		super(function, null, null, interpreterContext, ((XDataContext) data).getProperty("mdxContext"));
		this.expressionList = expressionList;
		this.context = (XDataContext) data;
	}

	/**
	 * Get the number of parameters for a function
	 * 
	 * @return number of parameters
	 */
	public int getParameterCount() {
		// Parameters come from the expression list, not from a syntax node, so the base class node
		// stays null.
		if (expressionList == null)
			return 0;
		return expressionList.getNumberChildren();
	}

	public Object getParameterDefinition(int index) {
		return expressionList.getChild(index);
	}

	/**
	 * Get the value of a given parameter to the function.
	 * 
	 * @param index
	 *            position of the parameter, starting from 0
	 * @param evaluationData
	 *            the context in which the parameters should be evaluated in
	 * @param useParamCache
	 *            whether to try to use the cached parameters or re-evaluate
	 *            each time
	 * @return value of the parameter evaluated with the given context if the
	 *         parameter refers to non ordinal calculated members, the result
	 *         will either be a record object or a Scalar XQE value
	 * @throws InterpreterException
	 *             in case of any problem evaluating the parameters
	 */
	public Object getParameter(int index, Object evaluationData, boolean useParamCache)
			throws InterpreterException {
		Object result = null;

		stopClock();
		int paramCount = getParameterCount();
		if (index < paramCount && index > -1) {
			if (parameters == null) {
				parameters = new Object[paramCount];
				fetched = new boolean[paramCount];
			}

			if (fetched[index] && useParamCache) {
				result = parameters[index];
			} else {
				XMdxNode xNode = (XMdxNode) expressionList.getChild(index);
				
				// The shared context's "mdxContext" property is overwritten on every evaluation
				// and left set to the last value afterwards.
				if (evaluationData instanceof NullPlaceHolder) {
					context.setProperty("mdxContext", null);
					result = xNode.execute(context);
				} else {
					context.setProperty("mdxContext", evaluationData);
					result = xNode.execute(context);
				}
				parameters[index] = result;
				fetched[index] = true;
				result = parameters[index];
			}

			startClock();
			
			// CubicsValue results are unwrapped after caching, so the cache holds the wrapper and
			// callers get the inner object.
			if (result instanceof CubicsValue)
				result = ((CubicsValue) result).getCubicsObject();
			
		} else {
			// Same error key and arguments as the base class, but raised as MDXEngineException;
			// this needs a function, or getName fails.
			throw new MDXEngineException("X01517", new String[] { "> " + paramCount, getFunction().getName() });
		}
		return result;
	}

	public IXQEQueryNode getFunctionNode() {
		return expressionList.getParent();
	}

}
