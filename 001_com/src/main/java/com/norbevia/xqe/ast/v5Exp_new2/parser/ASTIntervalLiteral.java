package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/** Part of the Abstract Syntax Tree representing a v5 expression. */
public class ASTIntervalLiteral extends SimpleNode
{

	public static final String PROP_STRING_VALUE           = "value";
	/**
	 * Declared here but no accessor in this class reads or writes it.
	 */
	public static final String PROP_STRING_END_FIELD       = "endField";

	public ASTIntervalLiteral(int id)
	{
		super(id);
	}

	public ASTIntervalLiteral(V5ExpressionParser p, int id)
	{
		super(p, id);
	}

	/** create a node */
	public static Node jjtCreate(int id)
	{
		return new ASTIntervalLiteral(id);
	}

	/** create a node */
	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTIntervalLiteral(p, id);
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
		// Returns null when no value has been set.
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
		return new ASTIntervalLiteral(id);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#getFDSDataType()
	 */
	@Override
	public FDSDataTypeEnum getFDSDataType()
	{
		// A fixed time interval type, whatever the stored text holds.
		return FDSDataTypeEnum.TIMEINTERVAL;
	}


}
