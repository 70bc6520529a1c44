package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/** Part of the Abstract Syntax Tree representing a v5 expression. */
public class ASTIntegerLiteral extends SimpleNode
{

	/**
	 * The integer text is kept as a string, so values beyond the int or long range are not lost
	 * here.
	 */
	public static final String PROP_STRING_VALUE           = "value";

	public ASTIntegerLiteral(int id)
	{
		super(id);
	}

	public ASTIntegerLiteral(V5ExpressionParser p, int id)
	{
		super(p, id);
	}

	public static Node jjtCreate(int id)
	{
		return new ASTIntegerLiteral(id);
	}

	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTIntegerLiteral(p, id);
	}

	/*
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#jjtAccept(com.norbevia.xqe.ast.v5Exp_new2.parser.V5ExpressionParserVisitor, java.lang.Object)
	 */
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
	{
		return visitor.visit(this, data);
	}

	/* 
	 * Gets the value of the 'value' property. The result is <code>String</code>.
	 * 
	 * @return String
	 */
	public String getValue()
	{
		// Returns null when no value has been set.
		return (String)getPropertyValue(PROP_STRING_VALUE);
	}

	/* 
	 * Sets the value of the 'value' property.
	 */
	public void setValue(String value)
	{
		setPropertyValue(PROP_STRING_VALUE, value);
	}	

	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#createNode()
	 */
	@Override
	protected SimpleNode createNode()
	{
		// Copies keep only the id; the parser reference is not passed on.
		return new ASTIntegerLiteral(id);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#getFDSDataType()
	 */
	@Override
	public FDSDataTypeEnum getFDSDataType()
	{
		// A fixed integer type, whatever the stored text holds.
		return FDSDataTypeEnum.INTEGER;
	}

}
