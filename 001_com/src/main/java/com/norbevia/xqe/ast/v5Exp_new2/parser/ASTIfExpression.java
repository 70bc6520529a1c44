package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/** Part of the Abstract Syntax Tree representing a v5 expression. */
public class ASTIfExpression extends SimpleNode
{

	/**
	 * Child 0 is taken to be the condition and child 1 the first result.
	 */
	public ASTIfExpression(int id)
	{
		super(id);
	}

	public ASTIfExpression(V5ExpressionParser p, int id)
	{
		super(p, id);
	}

	/** create a node */
	public static Node jjtCreate(int id)
	{
		return new ASTIfExpression(id);
	}

	/** create a node */
	public static Node jjtCreate(V5ExpressionParser p, int id) 
	{
		return new ASTIfExpression(p,id);
	}

	/*
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#jjtAccept(com.norbevia.xqe.ast.v5Exp_new2.parser.V5ExpressionParserVisitor, java.lang.Object)
	 */
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
	{
		return visitor.visit(this, data);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#createNode()
	 */
	@Override
	protected SimpleNode createNode()
	{
		return new ASTIfExpression(id);
	}

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#getFDSDataType()
	 */
	@Override
	public FDSDataTypeEnum getFDSDataType()
	{
		// the type is taken from the first result expression (child 1).
		return ((SimpleNode)jjtGetChild(1)).getFDSDataType();
	}
	
	

}
