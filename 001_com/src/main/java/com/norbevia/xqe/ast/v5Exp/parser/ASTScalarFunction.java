/*
 * Represents a scalar numeric function call as a parse-tree node. The two constructors and the
 * matching static jjtCreate factories build it with or without a parser reference, and jjtAccept
 * hands it to the visitor overload for this type. The SUBTYPE_ constants are plain int codes for
 * the functions, and nothing in this class reads or stores them.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTScalarFunction extends SimpleNode
{
	/**
	 * The codes run from 0 to 19 with no gaps or repeats, so a new code should take 20 to keep
	 * them unique; CEIL (1) and CEILING (2) are separate codes.
	 */
	public static final int SUBTYPE_ABS = 0;
	public static final int SUBTYPE_CEIL = 1;
	public static final int SUBTYPE_CEILING = 2;
	public static final int SUBTYPE_EXP = 3;
	public static final int SUBTYPE_FLOOR = 4;
	public static final int SUBTYPE_LN = 5;
	public static final int SUBTYPE_MOD = 6;
	public static final int SUBTYPE_POWER = 7;
	public static final int SUBTYPE_ROUND = 8;
	public static final int SUBTYPE_SQRT = 9;
	public static final int SUBTYPE_ARCTAN = 10;
	public static final int SUBTYPE_ARCCOS = 11;
	public static final int SUBTYPE_ARCSIN = 12;
	public static final int SUBTYPE_TANHYP = 13;
	public static final int SUBTYPE_COSHYP = 14;
	public static final int SUBTYPE_SINHYP = 15;
	public static final int SUBTYPE_TAN = 16;
	public static final int SUBTYPE_COS = 17;
	public static final int SUBTYPE_SIN = 18;
	public static final int SUBTYPE_LOG10 = 19;


	public ASTScalarFunction( int id )
	{
		super( id );
	}

	public ASTScalarFunction( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTScalarFunction( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTScalarFunction( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		// Overload resolution on the static type picks the visitor's method for ASTScalarFunction
		// at compile time, so that overload must exist on the visitor.
		return visitor.visit( this, data );
	}
}
