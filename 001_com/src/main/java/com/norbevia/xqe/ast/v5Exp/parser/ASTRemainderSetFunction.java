package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse tree node for a remainder set function call; it carries no state of its own, and its
 * children and properties live in SimpleNode.
 */
public class ASTRemainderSetFunction extends SimpleNode
{

	public ASTRemainderSetFunction( int id )
	{
		super( id );
	}

	public ASTRemainderSetFunction( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTRemainderSetFunction( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTRemainderSetFunction( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		return visitor.visit( this, data );
	}
}
