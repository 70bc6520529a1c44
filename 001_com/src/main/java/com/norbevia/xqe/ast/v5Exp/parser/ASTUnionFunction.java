package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse tree node for a union of sets; the "all" property records the ALL keyword.
 */
public class ASTUnionFunction extends SimpleNode
{
	public static final String PROP_BOOLEAN_ALL = "all";
	
	public ASTUnionFunction( int id )
	{
		super( id );
	}

	public ASTUnionFunction( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTUnionFunction( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTUnionFunction( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		return visitor.visit( this, data );
	}

	/**
	 * The flag is stored as a boxed Boolean; until it is set, the property holds nothing.
	 */
	public void setAll( boolean all )
	{
		setPropertyValue(PROP_BOOLEAN_ALL, all);
	}
}
