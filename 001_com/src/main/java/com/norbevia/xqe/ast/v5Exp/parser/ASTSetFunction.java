package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse tree node for a set function call; it adds no state beyond SimpleNode.
 */
public class ASTSetFunction extends SimpleNode
{

	public ASTSetFunction( int id )
	{
		super( id );
	}

	public ASTSetFunction( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTSetFunction( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTSetFunction( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		return visitor.visit( this, data );
	}
}
