package com.norbevia.xqe.ast.v5Exp_new2.parser;

/** Part of the Abstract Syntax Tree representing a v5 expression. */
public class ASTEndsWithExpression extends ASTBooleanExpression
{

	/**
	 * The Boolean result type comes from ASTBooleanExpression; only the visitor dispatch and copy
	 * are defined here.
	 */
	public ASTEndsWithExpression(int id)
	{
		super(id);
	}

	public ASTEndsWithExpression(V5ExpressionParser p, int id)
	{
		super(p, id);
	}

	/** create a node */
	public static Node jjtCreate(int id)
	{
		return new ASTEndsWithExpression(id);
	}

	/** create a node */
	public static Node jjtCreate(V5ExpressionParser p, int id) 
	{
		return new ASTEndsWithExpression(p,id);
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
		// Copies keep only the id; the parser reference is not passed on.
		return new ASTEndsWithExpression(id);
	}


}
