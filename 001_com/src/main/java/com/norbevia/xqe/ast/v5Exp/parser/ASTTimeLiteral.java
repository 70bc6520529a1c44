package com.norbevia.xqe.ast.v5Exp.parser;

/**
 * ASTTimeLiteral SimpleNode to hold the string literal value
 */

public class ASTTimeLiteral extends SimpleNode
{
	/**
	 * The literal is kept as raw text under this key and is not parsed into a time value here.
	 */
	public static final String PROP_STRING_VALUE = "value";

	public ASTTimeLiteral(int id)
	{
		super(id);

	}

	public ASTTimeLiteral(V5ExpressionParser p, int id)
	{
		super(p, id);
	}

	/** Factory method for this node type. */
	public static Node jjtCreate(int id)
	{
		return new ASTTimeLiteral(id);
	}

	/** Factory method for this node type. */
	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTTimeLiteral(p, id);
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
