package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse tree node for a top percent function call; it adds no state beyond SimpleNode.
 */
public class ASTTopPercentFunction extends SimpleNode
{

	public ASTTopPercentFunction( int id )
	{
		super( id );
	}

	public ASTTopPercentFunction( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTTopPercentFunction( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTTopPercentFunction( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		return visitor.visit( this, data );
	}
}
