package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * Parse tree node for arithmetic and concatenation; the SUBTYPE picks the operator.
 */
public class ASTValueExpression extends SimpleNode
{
	public static final int SUBTYPE_CONCATENATE = 0;
	public static final int SUBTYPE_MINUS = 1;
	public static final int SUBTYPE_PLUS = 2;
	public static final int SUBTYPE_DIVIDE = 3;
	public static final int SUBTYPE_MULTIPLY = 4;
	/**
	 * The unary subtypes take one operand, and all the others take two.
	 */
	public static final int SUBTYPE_UNARYPLUS = 5;
	public static final int SUBTYPE_UNARYMINUS = 6;

	

	public ASTValueExpression( int id )
	{
		super( id );
	}

	public ASTValueExpression( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTValueExpression( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTValueExpression( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		return visitor.visit( this, data );
	}
}
