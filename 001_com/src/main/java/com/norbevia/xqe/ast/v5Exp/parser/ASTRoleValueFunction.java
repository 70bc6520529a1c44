package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse tree node for a role value function call; it adds no fields, so all data is held by
 * SimpleNode.
 */
public class ASTRoleValueFunction extends SimpleNode
{

	public ASTRoleValueFunction( int id )
	{
		super( id );
	}

	public ASTRoleValueFunction( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTRoleValueFunction( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTRoleValueFunction( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		return visitor.visit( this, data );
	}
}
