package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/** Part of the Abstract Syntax Tree representing a v5 expression. */
public class ASTDateLiteral extends SimpleNode
{

	/**
	 * The literal text is stored as a string under this key, not as a parsed date; any conversion
	 * happens wherever the value is read.
	 */
	public static final String PROP_STRING_VALUE           = "value";

	public ASTDateLiteral(int id)
	{
		super(id);
	}

	public ASTDateLiteral(V5ExpressionParser p, int id)
	{
		super(p, id);
	}

	/** create a node */
	public static Node jjtCreate(int id)
	{
		return new ASTDateLiteral(id);
	}

	/** create a node */
	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTDateLiteral(p, id);
	}

	/*
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#jjtAccept(com.norbevia.xqe.ast.v5Exp_new2.parser.V5ExpressionParserVisitor, java.lang.Object)
	 */
	@Override
	public Object jjtAccept(V5ExpressionParserVisitor visitor, Object data)
	{
		return visitor.visit(this, data);
	}

	/** 
	 * Gets the value of the value property.
	 * @return a string value.
	 */
	public String getValue()
	{
		// Returns null when no value has been set; the cast fails if another type was stored under
		// this key.
		return (String)getPropertyValue(PROP_STRING_VALUE);
	}

	/** 
	 * Sets the value of the value property.
	 * @param value a string value.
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
		return new ASTDateLiteral(id);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#getFDSDataType()
	 */
	@Override
	public FDSDataTypeEnum getFDSDataType()
	{
		// A fixed type, whatever the stored text holds.
		return FDSDataTypeEnum.DATE;
	}


}
