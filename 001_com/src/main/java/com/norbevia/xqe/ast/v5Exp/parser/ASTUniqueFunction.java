package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse tree node for a unique function call; it adds no state beyond SimpleNode.
 */
public class ASTUniqueFunction extends SimpleNode
{

	public ASTUniqueFunction( int id )
	{
		super( id );
	}

	public ASTUniqueFunction( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTUniqueFunction( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTUniqueFunction( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		return visitor.visit( this, data );
	}
}
