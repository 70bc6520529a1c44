package com.norbevia.xqe.runtree.olap.mdx;

import com.norbevia.xqe.data.values.IValue;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.mdx.data.values.CubicsValue;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.Block;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.CustomSetQuery;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ICalculationEngine;

/**
 * Registers a pushdown query as a named set. 
 */
public class XMdxPushdownQuery extends XMdxNode {
	
	private static final long serialVersionUID = 1L;


	/**
	 * Custom property to indicate if a string is a literal.
	 */
	public static final String PROPERTY_LITERAL = "literal"; 
	
	/**
	 * The name for the query.
	 */
	public static final String PROPERTY_NAME = "name"; //$NON-NLS-1$

	public XMdxPushdownQuery() {
	}
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.IXQEQueryNode#getType()
	 */
	public int getType() {
		return XNodeTypeEnum.XMDXPUSHDOWNQUERY;
	}
	
	@Override
	protected IValue executeImpl(XDataContext context) {
		//Get the name of the set. The query will represent the expression of the set.
		Block setNameB = (Block) executeXMdxChildNode(0, context);
		// The first child must evaluate to a Block; its first value's text becomes the set name.
		String setName = setNameB.first().toString();
		
		//Get the expression of the set.
		XMdxStringValueExpression expressionNode = (XMdxStringValueExpression) this.getChild(1);
		
		//This registers the sub query as a named set.
        
        ICalculationEngine calculationEngine = context.getInterpreterContext().getCalculationEngine();
        CustomSetQuery customSet = new CustomSetQuery(setName, expressionNode);
        calculationEngine.addNamedSet(customSet);
        
		// The node yields no value; its effect is registering the set with the calculation engine.
		return new CubicsValue(null);
		
	}

}
