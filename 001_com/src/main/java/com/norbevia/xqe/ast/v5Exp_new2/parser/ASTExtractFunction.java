/*
 * Parser tree node for an extract call that stores, as an integer property, which date or time
 * field to take, and always reports a numeric data type; visitors dispatch to it through
 * jjtAccept, and createNode gives a fresh node of the same class.
 */
package com.norbevia.xqe.ast.v5Exp_new2.parser;

import com.norbevia.xqe.util.fds.FDSDataTypeEnum;

/** Part of the Abstract Syntax Tree representing a v5 expression. */
public class ASTExtractFunction extends ASTFunction
{
	
	public final static String PROP_INTEGER_EXTRACT        = "extract";
	/**
	 * Field selectors are sequential codes from 0 to 8, not bit flags, so the property holds
	 * exactly one field; zero means no field was given.
	 */
	public final static int EXTRACT_UNSPECIFIED        = 0;
	public final static int EXTRACT_YEAR				   = 1;
	public final static int EXTRACT_MONTH				   = 2;
	public final static int EXTRACT_DAY					   = 3;
	public final static int EXTRACT_HOUR				   = 4;
	public final static int EXTRACT_MINUTE				   = 5;
	public final static int EXTRACT_SECOND				   = 6;
	public final static int EXTRACT_TIMEZONE_HOUR		   = 7;
	public final static int EXTRACT_TIMEZONE_MINUTE		   = 8;
	
	public ASTExtractFunction(int id)
	{
		super(id);
	}
	
	public ASTExtractFunction(V5ExpressionParser p, int id)
	{
		super(p, id);
	}
	
	/** create a node */
	public static Node jjtCreate(int id)
	{
		return new ASTExtractFunction(id);
	}

	/** create a node */
	public static Node jjtCreate(V5ExpressionParser p, int id)
	{
		return new ASTExtractFunction(p, id);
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
	 * Sets the option property.
	 */
	public void setOption(int option)
	{
		// The int is stored unchecked, so a value outside 0 to 8 is kept as it is.
		setPropertyValue(PROP_INTEGER_EXTRACT, option);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#createNode()
	 */
	@Override
	protected SimpleNode createNode()
	{
		// Built from the id alone, without the parser reference.
		return new ASTExtractFunction(id);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.ast.v5Exp_new2.parser.SimpleNode#getFDSDataType()
	 */
	@Override
	public FDSDataTypeEnum getFDSDataType()
	{
		// Numeric for every selector, including the timezone parts.
		return FDSDataTypeEnum.NUMERIC;
	}	

}
