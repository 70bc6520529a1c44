/*
 * Represents a value-property function call as a parse-tree node, with constructors, jjtCreate
 * factories and visitor dispatch like the other nodes. Two nested enums name the call's parameter
 * slots and its standard property names.
 */
package com.norbevia.xqe.ast.v5Exp.parser;

public class ASTValuePropertyFunction extends SimpleNode
{
	public static enum  Parameter
	{
		PROPERTY_NAME, VALUE
	} 
	
	/**
	 * getName returns the text form, which differs from Enum.name(): UPPER_CONFIDENCE_LIMITS gives
	 * "UPPERCONFIDENCELIMITS", with the underscores dropped.
	 */
	public static enum StandardProperty
	{
		ERROR("ERROR"),
		UPPER_CONFIDENCE_LIMITS("UPPERCONFIDENCELIMITS"),
		LOWER_CONFIDENCE_LIMITS("LOWERCONFIDENCELIMITS");
		
		/**
		 * This field does not replace Enum.name(), which is final and still returns the constant's
		 * name with underscores.
		 */
		private final String name;       

		StandardProperty(String fName)
		{
	   		name = fName;
		}

   		public String getName()
   		{
   			return name;
   		}
	} 
	
	public ASTValuePropertyFunction( int id )
	{
		super( id );
	}

	public ASTValuePropertyFunction( V5ExpressionParser p, int id )
	{
		super( p, id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( int id )
	{
		return new ASTValuePropertyFunction( id );
	}

	/** Factory method for this node type. */
	public static Node jjtCreate( V5ExpressionParser p, int id )
	{
		return new ASTValuePropertyFunction( p, id );
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept( V5ExpressionParserVisitor visitor, Object data )
	{
		return visitor.visit( this, data );
	}
}
