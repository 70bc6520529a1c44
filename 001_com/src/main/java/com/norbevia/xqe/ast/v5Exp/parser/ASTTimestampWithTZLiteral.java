package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * ASTTimestampWithTZLiteral SimpleNode to hold the string literal value
 */

public class ASTTimestampWithTZLiteral extends SimpleNode
{
	/**
	 * The literal is kept as raw text, zone included, under this key; no timestamp parsing is done
	 * here.
	 */
	public static final String PROP_STRING_VALUE = "value";

	public ASTTimestampWithTZLiteral(int id)
	{
		super(id);

	}

	public ASTTimestampWithTZLiteral(V5ExpressionParser p, int id)
	{
		super(p, id);
	}

	/** Factory method for this node type. */
	public static Node jjtCreate(int id)
	{
		return new ASTTimestampWithTZLiteral(id);
	}

	/** Factory method for this node type. */
	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTTimestampWithTZLiteral(p, id);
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
