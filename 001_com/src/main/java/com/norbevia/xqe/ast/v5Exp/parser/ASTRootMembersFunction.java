package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse tree node for a root members function call; it carries no extra state beyond what
 * SimpleNode stores.
 */
public class ASTRootMembersFunction extends SimpleNode
{

	public ASTRootMembersFunction( int id )
	{
		super( id );
	}

	public ASTRootMembersFunction( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTRootMembersFunction( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTRootMembersFunction( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		return visitor.visit( this, data );
	}
}
