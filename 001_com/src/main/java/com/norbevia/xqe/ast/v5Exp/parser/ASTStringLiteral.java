package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * ASTStringLiteral SimpleNode to hold the string literal value
 */

public class ASTStringLiteral extends SimpleNode
{
	/**
	 * Property key under which the literal text is kept in the node's property store.
	 */
	public static final String PROP_STRING_VALUE = "value";

	public ASTStringLiteral(int id)
	{
		super(id);

	}

	public ASTStringLiteral(V5ExpressionParser p, int id)
	{
		super(p, id);
	}

	/** Factory method for this node type. */
	public static Node jjtCreate(int id)
	{
		return new ASTStringLiteral(id);
	}

	/** Factory method for this node type. */
	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTStringLiteral(p, id);
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
	{
		return visitor.visit(this, data);
	}

	/**
	 * Returns null if no value has been set; the cast fails if a non-String was stored under the
	 * same key.
	 */
	public String getValue()
	{
		return (String) getPropertyValue(PROP_STRING_VALUE);
	}

	public void setValue(String value)
	{
		setPropertyValue(PROP_STRING_VALUE, value);
	}

}
