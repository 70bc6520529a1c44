package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse tree node for a starts-with test; it adds no state, so the operands live among its
 * children.
 */
public class ASTStartsWithExpression extends SimpleNode
{

	public ASTStartsWithExpression( int id )
	{
		super( id );
	}

	public ASTStartsWithExpression( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTStartsWithExpression( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTStartsWithExpression( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		return visitor.visit( this, data );
	}
}
