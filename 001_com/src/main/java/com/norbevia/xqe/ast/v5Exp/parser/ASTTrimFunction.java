/*
 * Represents a trim call as a parse-tree node that records two settings as named properties.
 * setOption stores an int under the key "trim", and setMatchCharSpecified stores a boolean under
 * "matchCharSpecified". Any code reading these values back must use the same PROP_ keys, so
 * changing a key string changes what that code finds.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTTrimFunction extends SimpleNode
{ 
	public static final String PROP_INTEGER_TRIM = "trim";
	public static final String PROP_BOOLEAN_MATCHCHARSPECIFIED = "matchCharSpecified";
	
	/**
	 * These TRIM_ codes are the values meant for setOption; TRIM_UNSPECIFIED is 0.
	 */
	public static final int TRIM_UNSPECIFIED 	= 0;
	public static final int TRIM_TRAILING 		= 1;
	public static final int TRIM_LEADING 		= 2;
	public static final int TRIM_BOTH 			= 3;
	
	
	public ASTTrimFunction( int id )
	{
		super( id );
	}

	public ASTTrimFunction( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTTrimFunction( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTTrimFunction( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		return visitor.visit( this, data );
	}
	
	/**
	 * The option is stored as given, with no check against the four TRIM_ codes.
	 */
	public void setOption( int option )
	{
		setPropertyValue( PROP_INTEGER_TRIM, option );
	}	
	
	public void setMatchCharSpecified( boolean matchCharSpecified )
	{
		setPropertyValue( PROP_BOOLEAN_MATCHCHARSPECIFIED, matchCharSpecified );
	}		
}
