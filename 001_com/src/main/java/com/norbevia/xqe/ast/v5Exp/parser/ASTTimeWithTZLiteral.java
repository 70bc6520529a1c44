package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * ASTTimeWithTZLiteral SimpleNode to hold the string literal value
 */

public class ASTTimeWithTZLiteral extends SimpleNode
{
	/**
	 * The literal is kept as raw text, zone included, under this key; it is not parsed here.
	 */
	public static final String PROP_STRING_VALUE = "value";

	public ASTTimeWithTZLiteral(int id)
	{
		super(id);

	}

	public ASTTimeWithTZLiteral(V5ExpressionParser p, int id)
	{
		super(p, id);
	}

	/** Factory method for this node type. */
	public static Node jjtCreate(int id)
	{
		return new ASTTimeWithTZLiteral(id);
	}

	/** Factory method for this node type. */
	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTTimeWithTZLiteral(p, id);
	}

	/** Accept a visitor for this node type. */
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
	{
		return visitor.visit(this, data);
	}

	/**
	 * Returns null if setValue was never called; the text is given back as stored.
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
