/*
 * Represents a string function call as a parse-tree node, built through the constructors or the
 * jjtCreate factories and sent to the visitor by jjtAccept. The SUBTYPE_ constants are int codes
 * for the string operations, and the class itself never reads them.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTStringFunction extends SimpleNode
{
	/**
	 * The codes run 0 to 7 without gaps or repeats, so they can index an array of length 8.
	 */
	public static final int SUBTYPE_UPPER = 0;
	public static final int SUBTYPE_LOWER = 1;
	public static final int SUBTYPE_SUBSTRING = 2;
	public static final int SUBTYPE_POSITION = 3;
	public static final int SUBTYPE_INDEX = 4;
	public static final int SUBTYPE_CHAR_LENGTH = 5;
	public static final int SUBTYPE_OCTET_LENGTH = 6;
	public static final int SUBTYPE_REVERSE = 7;
	
	public ASTStringFunction( int id )
	{
		super( id );
	}

	public ASTStringFunction( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTStringFunction( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTStringFunction( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		return visitor.visit( this, data );
	}
}
