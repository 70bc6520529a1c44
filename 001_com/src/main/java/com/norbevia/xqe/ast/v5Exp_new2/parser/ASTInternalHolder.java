package com.norbevia.xqe.ast.v5Exp_new2.parser;

/** SimpleNode holder for internal use only. */
public class ASTInternalHolder extends SimpleNode
{

	/**
	 * Has no type or properties of its own; it only groups nodes and takes part in visits and
	 * copies.
	 */
	public ASTInternalHolder(int id)
	{
		super(id);
	}

	public ASTInternalHolder(V5ExpressionParser p, int id)
	{
		super(p, id);
	}

	/** create a node */
	public static Node jjtCreate(int id)
	{
		return new ASTInternalHolder(id);
	}

	/** create a node */
	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTInternalHolder(p, id);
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
		return new ASTInternalHolder(id);
	}


}
