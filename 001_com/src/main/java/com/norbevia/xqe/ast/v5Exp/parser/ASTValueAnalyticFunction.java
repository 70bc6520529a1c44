package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Extends ASTAggregateFunction, so it takes on the aggregate node's properties while visitors
 * still dispatch to it as its own type.
 */
public class ASTValueAnalyticFunction extends ASTAggregateFunction
{

	public ASTValueAnalyticFunction( int id )
	{
		super( id );
	}

	public ASTValueAnalyticFunction( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTValueAnalyticFunction( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTValueAnalyticFunction( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		return visitor.visit( this, data );
	}
}
