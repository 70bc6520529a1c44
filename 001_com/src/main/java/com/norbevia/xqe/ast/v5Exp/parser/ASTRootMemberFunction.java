package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse tree node for a root member function call; it carries no extra state beyond what
 * SimpleNode stores.
 */
public class ASTRootMemberFunction extends SimpleNode
{

	public ASTRootMemberFunction( int id )
	{
		super( id );
	}

	public ASTRootMemberFunction( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTRootMemberFunction( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTRootMemberFunction( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		return visitor.visit( this, data );
	}
}
